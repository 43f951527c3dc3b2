/*
 * Static helpers that convert between hex strings, byte arrays and big- or little-endian integers,
 * plus logging the SDK version and sleeping.
 */
package com.pos.sdk.utils;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;

/**
 * Hex, byte order and timing helpers of the POS SDK.
 */
public class PosUtils {

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Reads two characters per byte, so an odd last character is dropped; non-hex text throws
        // NumberFormatException.
        int n = hex.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF stops negative bytes from printing sign-extended; the output is
            // upper case.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Logs the SDK version a manager class runs with. */
    public static void checkVersion(String tag) {
        PosLog.d(tag, "POS SDK version " + PosConstants.SDK_VERSION);
    }

    public static void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    public static int bytesToShortBe(byte[] b) {
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    public static int bytesToIntBe(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static byte[] intToBytesLe(int v) {
        // Least significant byte first: 0x01020304 becomes 04 03 02 01.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
