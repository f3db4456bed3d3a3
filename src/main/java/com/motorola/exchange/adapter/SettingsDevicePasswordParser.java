/*
 * Reads the Settings element once, keeping the top-level Status and the Status nested in
 * DevicePassword and skipping every other child. It then folds the two into a single code, which
 * parse() and getStatus() both report.
 */
package com.motorola.exchange.adapter;

import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Tags;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the reply to Settings/DevicePassword/Set: the Settings Status, then the DevicePassword
 * Status. parse() is true when both are 1; getStatus() gives the first that is not.
 */
public class SettingsDevicePasswordParser extends Parser {
    private static final int SETTINGS = Tags.SETTINGS_SETTINGS;
    private static final int STATUS = Tags.SETTINGS_STATUS;
    private static final int DEVICE_PASSWORD = Tags.SETTINGS_DEVICE_PASSWORD;

    /**
     * Stays -1 until a top-level Status is read. If the reply has none, parse() returns false and
     * getStatus() gives -1.
     */
    private int mStatus = -1;

    public SettingsDevicePasswordParser(InputStream in) throws IOException {
        super(in);
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != SETTINGS) {
            throw new IOException("Not a Settings reply");
        }
        // Stays -1 when DevicePassword or its inner Status is absent, so a Settings Status of 1 on
        // its own still ends as -1 and fails.
        int passwordStatus = -1;
        while (nextTag(SETTINGS) != END) {
            if (tag == STATUS) {
                mStatus = getValueInt();
            } else if (tag == DEVICE_PASSWORD) {
                while (nextTag(DEVICE_PASSWORD) != END) {
                    if (tag == STATUS) {
                        passwordStatus = getValueInt();
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
        // Only a successful outer status is replaced. For example, Settings 1 with DevicePassword
        // 5 gives 5 and false, while Settings 2 keeps 2 whatever the inner status.
        if (mStatus == 1) {
            mStatus = passwordStatus;
        }
        return mStatus == 1;
    }
}
