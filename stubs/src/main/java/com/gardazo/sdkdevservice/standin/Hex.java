/* Stand-in for the terminal's device-SDK service (not the project's code); see the class comment. */
package com.gardazo.sdkdevservice.standin;

/**
 * Hex helper of the terminal service stand-ins.
 */
final class Hex {
    private Hex() {
    }

    static String of(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b != null) {
            for (byte x : b) {
                sb.append(String.format("%02X", x & 0xFF));
            }
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
