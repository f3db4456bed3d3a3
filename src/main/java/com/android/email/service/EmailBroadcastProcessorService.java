package com.android.email.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.android.email.SecurityPolicy;

/**
 * Runs the work that broadcast receivers hand over, off the main thread: device policy messages
 * go to SecurityPolicy.onDeviceAdminReceived.
 */
public class EmailBroadcastProcessorService extends IntentService {
    public static final String ACTION_DEVICE_POLICY_ADMIN =
            "com.android.email.devicepolicy";
    public static final String EXTRA_DEVICE_POLICY_ADMIN = "message_code";

    public EmailBroadcastProcessorService() {
        super(EmailBroadcastProcessorService.class.getName());
    }

    /** Has the service pass a device policy message to SecurityPolicy. */
    public static void processDevicePolicyMessage(Context context, int message) {
        Intent intent = new Intent(context, EmailBroadcastProcessorService.class);
        intent.setAction(ACTION_DEVICE_POLICY_ADMIN);
        intent.putExtra(EXTRA_DEVICE_POLICY_ADMIN, message);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_DEVICE_POLICY_ADMIN.equals(intent.getAction())) {
            SecurityPolicy.onDeviceAdminReceived(this,
                    intent.getIntExtra(EXTRA_DEVICE_POLICY_ADMIN, -1));
        }
    }
}
