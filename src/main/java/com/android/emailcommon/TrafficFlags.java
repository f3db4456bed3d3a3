package com.android.emailcommon;

import com.android.emailcommon.provider.Account;

import android.content.Context;

/** Tags for the network statistics of the app's traffic: the account, and what it was for. */
public class TrafficFlags {
    private static final int ACCOUNT_MASK = 0x0000FFFF;
    public static final int DATA_EMAIL = 0x00000000;
    private static final int REASON_SYNC = 0x00100000;

    public static int getSyncFlags(Context context, Account account) {
        return ((int) account.mId & ACCOUNT_MASK) | REASON_SYNC;
    }
}
