package com.motorola.exchange.smime;

import com.android.emailcommon.provider.Account;

/**
 * Bit 1 of mSmimeFlags marks encryption as default and bit 2 marks signing as default. Each setter
 * changes only its own bit on the in-memory account.
 */
public class SmimeUtils {
    public static boolean isSMIMEEncryptionDefault(Account account) {
        return ((account.mSmimeFlags & 1) != 0);
    }

    public static void setSMIMEEncryptionDefault(Account account, boolean enabled) {
        if (enabled) {
            account.mSmimeFlags |= 1;
        } else {
            account.mSmimeFlags &= ~1;
        }
    }

    public static boolean isSMIMESignatureDefault(Account account) {
        return ((account.mSmimeFlags & 2) != 0);
    }

    public static void setSMIMESignatureDefault(Account account, boolean enabled) {
        if (enabled) {
            account.mSmimeFlags |= 2;
        } else {
            account.mSmimeFlags &= ~2;
        }
    }
}
