package com.android.mail.compose;

import android.view.View;

/**
 * Interface to expose attachment deletion requests to this package
 */
interface AttachmentDeletionInterface  {

    /**
     * Run any code when attachment deletion happens
     * @param deleteListener the code to be run on attachment deletion
     */
    public void addDeleteListener(final View.OnClickListener deleteListener);
}
