/*
 * Stand-in for the outside library com.lib.commonlib (not served by any registry):
 * bytesToHexString writes bytes as lowercase hex.
 */
package com.lib.commonlib.utils.bytes;

public class ByteTools {

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
