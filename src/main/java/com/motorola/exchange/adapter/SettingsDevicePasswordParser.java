package com.motorola.exchange.adapter;

import com.android.exchange.adapter.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the reply to Settings/DevicePassword/Set: the Settings Status, then the DevicePassword
 * Status. parse() is true when both are 1; getStatus() gives the first that is not.
 */
public class SettingsDevicePasswordParser extends Parser {
    private static final int SETTINGS = 1157;
    private static final int STATUS = 1158;
    private static final int DEVICE_PASSWORD = 1172;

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
        if (mStatus == 1) {
            mStatus = passwordStatus;
        }
        return mStatus == 1;
    }
}
