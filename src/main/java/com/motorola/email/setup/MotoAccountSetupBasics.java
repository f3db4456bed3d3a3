/*
 * Builds the intents that start email account setup and manages a show-password toggle. Each
 * intent builder sends devices where the app is unsupported to the not-supported screen, otherwise
 * takes the intent from AccountSetupFinal, and on Verizon builds swaps it for an email-chooser
 * action carrying a flow mode. saveShowPasswordState writes the toggle state under
 * SHOW_PASSWORD_STATE, and setShowPasswordView reads it back on restore.
 */
package com.motorola.email.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.email.activity.setup.AccountSetupFinal;
import com.motorola.email.activity.setup.AppNotSupportedForThisDevice;
import com.motorola.emailcommon.DeviceInfoUtils;

public class MotoAccountSetupBasics {

    public static final String EXTRA_FLOW_MODE = "FLOW_MODE";

    public static final String ACCOUNT_MANAGER_TYPE_IMAP_POP3 = "com.android.email";
    public static final String EXTRA_FLOW_ACCOUNT_TYPE = "FLOW_ACCOUNT_TYPE";

    private static final String VERIZON = "verizon";
    public static final String SHOW_PASSWORD_STATE ="show_password_state" ;

    private MotoAccountSetupBasics() {
    }

    public static Intent actionNewAccountIntent(Context context) {
		Intent intent;
        if (!DeviceInfoUtils.isAppSupportedForThisDevice(context)) {
			intent = new Intent(context, AppNotSupportedForThisDevice.class);
		} else {
			intent = AccountSetupFinal.actionNewAccountIntent(context);
        	if (DeviceInfoUtils.isVerizonBuild()) {
        		// The AccountSetupFinal intent is replaced outright, so only the flow mode extra
        		// reaches the chooser.
        		intent = new Intent("com.motorola.setup.email.LAUNCH_EMAILCHOOSER");
        		intent.putExtra(MotoAccountSetupBasics.EXTRA_FLOW_MODE, AccountSetupFinal.FLOW_MODE_NORMAL);
			}
        }
        return intent;
    }


    public static Intent actionNewAccountWithResultIntent(Context context) {
    	Intent intent;
        if (!DeviceInfoUtils.isAppSupportedForThisDevice(context)) {
			intent = new Intent(context, AppNotSupportedForThisDevice.class);
		} else {
			intent = AccountSetupFinal.actionNewAccountWithResultIntent(context);
        	if (DeviceInfoUtils.isVerizonBuild()) {
        		intent = new Intent("com.motorola.setup.email.LAUNCH_EMAILCHOOSER");
        		intent.putExtra(MotoAccountSetupBasics.EXTRA_FLOW_MODE, AccountSetupFinal.FLOW_MODE_WITH_RESULT);
			}
        }
        return intent;
    }


    public static Intent actionGetCreateAccountIntent(Context context, String accountManagerType) {
		Intent intent;
        if (!DeviceInfoUtils.isAppSupportedForThisDevice(context)) {
			intent = new Intent(context, AppNotSupportedForThisDevice.class);
		} else {
			intent = AccountSetupFinal.actionGetCreateAccountIntent(context, accountManagerType);
        	// Only the IMAP/POP3 account type is redirected; other types keep the
        	// AccountSetupFinal intent. A null accountManagerType throws here on Verizon builds.
        	if (DeviceInfoUtils.isVerizonBuild()
        			&& accountManagerType.equals(
        					MotoAccountSetupBasics.ACCOUNT_MANAGER_TYPE_IMAP_POP3)) {
        		intent = new Intent("com.motorola.setup.email.LAUNCH_EMAILCHOOSER");
        		intent.putExtra(MotoAccountSetupBasics.EXTRA_FLOW_MODE, AccountSetupFinal.FLOW_MODE_ACCOUNT_MANAGER);
        		// The account type is passed along because the chooser starts from a bare action
        		// and would otherwise lose it.
        		intent.putExtra(MotoAccountSetupBasics.EXTRA_FLOW_ACCOUNT_TYPE, accountManagerType);
			}
        }
        return intent;
	}

    public static void setShowPasswordView(CompoundButton showPassword,final EditText passwordText, Bundle savedInstanceState) {
    	// password hiding/showing toggle
    	showPassword.setVisibility(View.VISIBLE);
    	showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The selection is read before setInputType and reapplied after it, so the cursor
				// stays where the user left it when toggling visibility.
				int start = passwordText.getSelectionStart();
				int end = passwordText.getSelectionEnd();
				if (isChecked) {
					passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				passwordText.setSelection(start, end);
			}
		});

    	// The listener is attached first so that restoring the checked state through setChecked
    	// also switches the field's input type. On a first launch the bundle is null and the
    	// toggle keeps its default.
    	if (savedInstanceState != null) {
    		showPassword.setChecked(savedInstanceState.getBoolean(SHOW_PASSWORD_STATE, false));
    	}
    }

    /**
     * outState must be non-null; the value is read back by setShowPasswordView on the next
     * creation.
     */
    public static void saveShowPasswordState(Bundle outState, boolean showPasswordState) {
    	outState.putBoolean(SHOW_PASSWORD_STATE, showPasswordState);
	}
}
