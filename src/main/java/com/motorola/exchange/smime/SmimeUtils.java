/*
 * Reads and toggles two independent S/MIME default bits, encryption and signature, in an account's
 * mSmimeFlags. Setters use OR to set a bit and AND with the complement to clear it, so other bits
 * are left as they were. They change only the given object and do not save it.
 */
package com.motorola.exchange.smime;

import com.android.emailcommon.provider.Account;
import com.motorola.emailcommon.smime.SmimeConstants;

public class SmimeUtils {
    public static boolean isSMIMEEncryptionDefault(Account account) {
        return ((account.mSmimeFlags & SmimeConstants.MOTOROLA_FLAGS_SMIME_ENCRYPTION_DEFAULT) != 0);
    }

    public static void setSMIMEEncryptionDefault(Account account, boolean enabled) {
        if (enabled) {
            account.mSmimeFlags |= SmimeConstants.MOTOROLA_FLAGS_SMIME_ENCRYPTION_DEFAULT;
        } else {
            account.mSmimeFlags &= ~SmimeConstants.MOTOROLA_FLAGS_SMIME_ENCRYPTION_DEFAULT;
        }
    }

    public static boolean isSMIMESignatureDefault(Account account) {
        return ((account.mSmimeFlags & SmimeConstants.MOTOROLA_FLAGS_SMIME_SIGNATURE_DEFAULT) != 0);
    }

    public static void setSMIMESignatureDefault(Account account, boolean enabled) {
        if (enabled) {
            account.mSmimeFlags |= SmimeConstants.MOTOROLA_FLAGS_SMIME_SIGNATURE_DEFAULT;
        } else {
            account.mSmimeFlags &= ~SmimeConstants.MOTOROLA_FLAGS_SMIME_SIGNATURE_DEFAULT;
        }
    }
}
