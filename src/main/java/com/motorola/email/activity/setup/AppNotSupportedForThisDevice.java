package com.motorola.email.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.android.email.R;

/**
 * Shown instead of account setup when the app is not installed as part of the device.
 */
public class AppNotSupportedForThisDevice extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setTextSize(18);
        message.setText(R.string.app_not_supported);
        setContentView(message);
    }
}
