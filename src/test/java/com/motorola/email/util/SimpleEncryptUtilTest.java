/*
 * Tests SimpleEncryptUtil round trips. encrypt puts the policy in braces in front of its output,
 * and decryptBasedOnPolicy lets that prefix win over the policy the caller passes. Text without a
 * readable prefix is decrypted under the passed policy or, if it is not cipher text, returned as
 * it was.
 */
package com.motorola.email.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleEncryptUtilTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void encryptedTextCarriesItsPolicyAndDecryptsWhateverPolicyTheCallerNames() {
        for (int policy : new int[] {SimpleEncryptUtil.STORE_ENCRYPTED,
                SimpleEncryptUtil.STORE_CBC_ENCRYPTED}) {
            // For policy p the result starts with "{p}". That is why decrypting with STORE_CLEAR
            // still recovers "p@ssw0rd" for both encrypting policies.
            String secret = SimpleEncryptUtil.encrypt("p@ssw0rd", KEY, policy);
            assertTrue(secret.startsWith("{" + policy + "}"));
            assertEquals("p@ssw0rd",
                    SimpleEncryptUtil.decryptBasedOnPolicy(SimpleEncryptUtil.STORE_CLEAR, secret, KEY));
        }
    }

    @Test
    public void cbcUsesAFreshIvEachTime() {
        // Two encryptions of the same text with the same key must give different strings under the
        // CBC policy.
        assertNotEquals(SimpleEncryptUtil.encrypt("same", KEY, SimpleEncryptUtil.STORE_CBC_ENCRYPTED),
                SimpleEncryptUtil.encrypt("same", KEY, SimpleEncryptUtil.STORE_CBC_ENCRYPTED));
    }

    @Test
    public void unprefixedTextFollowsTheGivenPolicy() {
        // substring(3) strips a three-character prefix, which assumes "{" + policy + "}" with a
        // one-digit policy. The bare hex then decrypts only because STORE_ENCRYPTED is passed. A
        // null key is used on both sides.
        String hex = SimpleEncryptUtil.encrypt("hello", null, SimpleEncryptUtil.STORE_ENCRYPTED)
                .substring(3);
        assertEquals("hello",
                SimpleEncryptUtil.decryptBasedOnPolicy(SimpleEncryptUtil.STORE_ENCRYPTED, hex, null));
        assertEquals("plain",
                SimpleEncryptUtil.decryptBasedOnPolicy(SimpleEncryptUtil.STORE_CLEAR, "plain", KEY));
        // Text that is not cipher text comes back as it was.
        assertEquals("{x}abc",
                SimpleEncryptUtil.decryptBasedOnPolicy(SimpleEncryptUtil.STORE_CLEAR, "{x}abc", KEY));
    }
}
