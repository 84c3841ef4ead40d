/*
 * Checks that AESHelper.encrypt and decrypt round-trip non-ASCII text with a 16-byte key, and that
 * a different key does not recover it.
 */
package com.pingplusplus.android.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AESHelperTest {

    @Test
    public void encryptedTextDecryptsOnlyWithItsKey() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] encrypted = AESHelper.encrypt(key, "charge ch_123 สวัสดี");
        assertEquals("charge ch_123 สวัสดี", AESHelper.decrypt(key, encrypted));
        // A wrong key must not yield the original text; either a BadPaddingException or some other
        // string passes.
        try {
            String other = AESHelper.decrypt("fedcba9876543210".getBytes(), encrypted);
            assertEquals(false, "charge ch_123 สวัสดี".equals(other));
        } catch (javax.crypto.BadPaddingException expected) {
            // a wrong key usually breaks the padding
        }
    }
}
