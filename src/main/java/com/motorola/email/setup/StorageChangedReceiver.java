/*
 * On each broadcast it receives, starts StorageChangedService, which does the certificate rechecks
 * in the background.
 */
package com.motorola.email.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StorageChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, StorageChangedService.class);
        context.startService(i);
    }
}
