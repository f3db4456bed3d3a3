package com.motorola.email.setup;

/**
 * One row of the provider chooser: its icon and title resources, the description shown under the
 * title and the provider's domain (null for rows without one).
 */
public class ListItem {
    private final Integer mImageId;
    private final Integer mTitleId;
    private final String mDesc;
    private final String mDomain;

    public ListItem(Integer imageId, Integer titleId, String desc, String domain) {
        mImageId = imageId;
        mTitleId = titleId;
        mDesc = desc;
        mDomain = domain;
    }

    public Integer getImageId() {
        return mImageId;
    }

    public Integer getTitleId() {
        return mTitleId;
    }

    public String getDesc() {
        return mDesc;
    }
}
