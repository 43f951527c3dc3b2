/*
 * Stateless static wrappers over java.util.Base64.
 */
package com.gardazo.xpos;

import java.util.Base64;

/**
 * Base64 text for RsaUtil's keys, signatures and cipher text. Encodes without line breaks;
 * decoding skips line breaks, so keys copied from PEM text decode as well.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        // The MIME decoder ignores every character outside the Base64 alphabet, not only line
        // breaks.
        return Base64.getMimeDecoder().decode(text);
    }
}
