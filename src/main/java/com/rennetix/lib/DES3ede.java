/*
 * Enciphers text with triple-DES under a hex key after padding it with zero bytes, and deciphers
 * it back by stripping trailing zeros. Both methods return null on any failure instead of
 * throwing.
 */
package com.rennetix.lib;

import java.nio.charset.StandardCharsets;

/**
 * Triple-DES (EDE, ECB) of text under a 48-hex-digit key: ED enciphers text to hex, DD deciphers
 * hex back to text. The text is padded with zero bytes to whole blocks.
 */
public class DES3ede {

    public static String ED(String hexKey, String text) {
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            // Rounds the length up to a whole 8-byte block: 13 bytes become 16, 16 stay 16, and
            // empty text gives 0.
            byte[] block = new byte[(plain.length + 7) / 8 * 8];
            System.arraycopy(plain, 0, block, 0, plain.length);
            return DESKey.bytesToHex(ACSDES.cipher(block, ACSDES.getSubkeys(DESKey.hexToBytes(hexKey)), "E"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String DD(String hexKey, String hex) {
        try {
            byte[] plain = ACSDES.cipher(DESKey.hexToBytes(hex), ACSDES.getSubkeys(DESKey.hexToBytes(hexKey)), "D");
            int len = plain.length;
            // Trailing zero bytes are taken as padding, so text that itself ends in NUL characters
            // loses them on the way back.
            while (len > 0 && plain[len - 1] == 0) {
                len--;
            }
            return new String(plain, 0, len, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
