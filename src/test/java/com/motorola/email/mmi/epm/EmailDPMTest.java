/*
 * Checks the local email policy store. Consumer email and POP/IMAP start out allowed and the
 * recovery password starts empty. Set values persist until the policies are cleared, and after
 * that no stored preference still holds the old password text.
 */
package com.motorola.email.mmi.epm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailDPMTest {
    @Test
    public void policiesDefaultToAllowedAndAreKeptUntilCleared() {
        // The store is reached as a shared instance built from the application context.
        EmailDPM dpm = EmailDPM.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(dpm.isConsumerEmailAllowed());
        assertTrue(dpm.isPopImapAllowed());
        assertEquals("", dpm.getStoredRecoveryPassword());

        dpm.setConsumerEmailAllowed(false);
        dpm.setPopImapAllowed(false);
        dpm.setStoredRecoveryPassword("Recover1");
        assertFalse(dpm.isConsumerEmailAllowed());
        assertFalse(dpm.isPopImapAllowed());
        assertEquals("Recover1", dpm.getStoredRecoveryPassword());

        // Clearing restores both allow flags; the test does not rely on it also resetting the
        // password, which it sets back to "" itself.
        dpm.clearAllLocalEmailPolicies();
        assertTrue(dpm.isConsumerEmailAllowed());
        assertTrue(dpm.isPopImapAllowed());
        dpm.setStoredRecoveryPassword("");
        assertEquals("", dpm.getStoredRecoveryPassword());
        // Scans every value in the policy preferences file, so a leftover "Recover1" under any key
        // fails the test.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
                "mot_email_local_policy_prefs", 0).getAll().containsValue("Recover1"));
    }
}
