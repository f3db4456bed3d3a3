/*
 * Sends an Exchange ActiveSync Settings command that sets a device recovery password, then maps
 * the server's reply to a result code. sendRecoveryPassword stores the password in a field and
 * then runs performOperation. getRequestEntity reads that field while it builds the Settings body,
 * so the field must be set before the operation runs. handleResponse turns the parsed reply into
 * RESULT_OK or a failure code, and handleProvisionError declines provisioning for this command.
 */
package com.motorola.exchange.eas;

import android.content.Context;

import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.android.exchange.eas.EasOperation;
import com.android.mail.utils.LogUtils;
import com.motorola.exchange.adapter.SettingsDevicePasswordParser;

import java.io.IOException;

import org.apache.http.HttpEntity;

public class EasDevicePasswordSettings extends EasOperation {

    private static final String TAG = "EasDevicePwdSettings";

    /**
     * Returned by handleResponse when the parser's parse() reports success.
     */
    private static final int RESULT_OK = 1;

    long mAccountId = -1;

    /**
     * Set by sendRecoveryPassword and read by addRecoveryPasswordToSerializer while the request
     * body is built.
     */
    String mRecoveryPassword = null;


    public EasDevicePasswordSettings(Context context, long accountId) {
        super(context, accountId);
        mAccountId = accountId;
    }

    @Override
    protected String getCommand() {
        return "Settings";
    }

    public int sendRecoveryPassword(String recoveryPassword) {
        mRecoveryPassword = recoveryPassword;

        //-- Perform request operation
        LogUtils.d(TAG, "sendRecoveryPassword:  recoveryPassword: "
                + (recoveryPassword != null ? "****" : recoveryPassword));

        // The log line above prints **** for a non-null password and the literal null otherwise,
        // so the password text itself never reaches the log.
        return performOperation();
    }


    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        //-- Building the request
        Serializer s = new Serializer();

        //-- Create Settings document
        s.start(Tags.SETTINGS_SETTINGS); // Settings
        addRecoveryPasswordToSerializer(s);
        s.end().done();

        return makeEntity(s);
    }

    private void addRecoveryPasswordToSerializer(Serializer serializer) throws IOException {
        // A missing account id or password is only logged as a warning; the request body is still
        // built.
        if (mAccountId == -1 || mRecoveryPassword == null) {
            LogUtils.w(TAG, "addRecoveryPasswordToSerializer warning!!!, mAccountId: " + mAccountId
                    + ", mRecoveryPassword: " + (mRecoveryPassword != null ? "****" : mRecoveryPassword));
        }

        serializer.start(Tags.SETTINGS_DEVICE_PASSWORD); // DevicePassword
        serializer.start(Tags.SETTINGS_SET); // Set

        if (mRecoveryPassword != null) {
            serializer.data(Tags.SETTINGS_PASSWORD, mRecoveryPassword);
        } else {
            serializer.tag(Tags.SETTINGS_PASSWORD);//tag with empty content if the provided password is null
        }

        // These close Set and then DevicePassword; the outer Settings element is closed by the
        // end() call in getRequestEntity.
        serializer.end();// Set
        serializer.end();// DevicePassword
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        SettingsDevicePasswordParser parser = new SettingsDevicePasswordParser(
                response.getInputStream());
        int result = RESULT_OTHER_FAILURE;// unknown status

        // When parse() returns false, the parser's status decides the code, and a status that is
        // neither a provisioning nor an access-denied status leaves RESULT_OTHER_FAILURE.
        if (parser.parse()) {
            result = RESULT_OK;
        } else {
            int status = parser.getStatus();
            LogUtils.d(TAG, "handleResponse, Status: " + status);

            if (CommandStatusException.CommandStatus.isNeedsProvisioning(status)) {
                result = RESULT_PROVISIONING_ERROR;
            } else if (CommandStatusException.CommandStatus.isDeniedAccess(status)) {
                result = RESULT_FORBIDDEN;
            }

            //TODO: parse other relevant error statues and report them correspondingly
        }

        return result;
    }

    @Override
    protected boolean handleProvisionError() {
        LogUtils.d(TAG, "handleProvisionError, " + false);
        return false;
    }
}
