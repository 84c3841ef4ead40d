package com.pingplusplus.android.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ATest {

    @Test
    public void encryptedTextDecryptsOnlyWithItsKey() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] encrypted = a.a(key, "charge ch_123 สวัสดี");
        assertEquals("charge ch_123 สวัสดี", a.a(key, encrypted));
        try {
            String other = a.a("fedcba9876543210".getBytes(), encrypted);
            assertEquals(false, "charge ch_123 สวัสดี".equals(other));
        } catch (javax.crypto.BadPaddingException expected) {
            // a wrong key usually breaks the padding
        }
    }
}
