package com.android.email.activity;

import android.view.View;

/** Small view helpers for the settings screens. */
public class UiUtilities {
    /** The child view with the given id; a missing view is a layout error and throws. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int viewId) {
        final View view = parent.findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException("view not found: " + viewId);
        }
        return (T) view;
    }
}
