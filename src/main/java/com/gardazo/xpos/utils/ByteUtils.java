package com.gardazo.xpos.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Static helpers for byte buffers holding zero-terminated strings, GBK text, BCD and hex digits,
 * integers and BER-TLV entries. Most methods return quietly (null, 0, or the buffer untouched) on
 * null or out-of-range arguments instead of throwing.
 */
public class ByteUtils {
    // Endian constants
    public static final int BIG_ENDIAN = 0;
    public static final int LITTLE_ENDIAN = 1;

    // Alignment constants for padString
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;

    /**
     * Compares len bytes of data1 and data2.
     * @return 0 if equal, 1 if data1 &gt; data2, -1 if data1 &lt; data2.
     */
    public static int compareBytes(byte[] data1, byte[] data2, int len) {
        if (data1 == null && data2 == null) {
            return 0;
        }
        if (len < 0) {
            return -1;
        }
        // An array shorter than len sorts below one that holds len bytes. A null data1 sorts below
        // any data2.
        if (data1 == null && data2 != null
                || (data1.length < len && data2.length >= len)) {
            return -1;
        }
        if (data2 == null
                || (data1.length >= len && data2.length < len)) {
            return 1;
        }
        for (int i = 0; i < len; i++) {
            try {
                // Bytes compare as unsigned, so 0x80 sorts above 0x7F.
                if ((data1[i] & 0xFF) > (data2[i] & 0xFF)) {
                    return 1;
                } else if ((data1[i] & 0xFF) < (data2[i] & 0xFF)) {
                    return -1;
                }
            } catch (Exception e) {
                // Reached only when both arrays are shorter than len and no difference came first.
                // It returns 1 whichever array ends first.
                return 1;
            }
        }
        return 0;
    }

    /**
     * Compares a byte array with a string (using GBK encoding for the string).
     * @see #compareBytes(byte[], byte[], int)
     */
    public static int compareBytesToString(byte[] data1, String data2, int len) {
        return compareBytes(data1, getGbkBytes(data2), len);
    }

    /**
     * Copies at most len bytes from src to dest, limited by the shorter array length.
     */
    public static void copyBytes(byte[] dest, byte[] src, int len) {
        if (dest == null || src == null || len < 0) {
            return;
        }
        int actualLen = len;
        if (src.length < len) {
            actualLen = src.length;
        }
        if (dest.length < actualLen) {
            actualLen = dest.length;
        }
        System.arraycopy(src, 0, dest, 0, actualLen);
    }

    /**
     * Copies at most len bytes of the GBK-encoded string into dest.
     */
    public static void copyStringBytes(byte[] dest, String src, int len) {
        if (dest == null || src == null || src.length() == 0 || len < 0) {
            return;
        }
        byte[] srcBytes = getGbkBytes(src);
        int actualLen = len;
        if (srcBytes.length < actualLen) {
            actualLen = srcBytes.length;
        }
        if (dest.length < actualLen) {
            actualLen = dest.length;
        }
        System.arraycopy(srcBytes, 0, dest, 0, actualLen);
    }

    /**
     * Copies the entire GBK-encoded string into dest (length of the string).
     */
    public static void copyStringAll(byte[] dest, String src) {
        if (dest == null || src == null) {
            return;
        }
        copyStringBytes(dest, src, src.length());
    }

    /**
     * Copies the entire src array into dest (length of src).
     */
    public static void copyBytesAll(byte[] dest, byte[] src) {
        if (dest == null || src == null) {
            return;
        }
        copyBytes(dest, src, src.length);
    }

    /**
     * Copies len bytes from src starting at srcBegin to dest starting at destBegin.
     */
    public static void copyRange(byte[] dest, int destBegin, byte[] src, int srcBegin, int len) {
        if (dest == null || src == null || len < 0) {
            return;
        }
        if (destBegin < 0 || srcBegin < 0) {
            return;
        }
        // A range that does not fit makes the call a no-op with no signal. Callers that copy into
        // a fresh array then read zeros.
        if (dest.length < destBegin + len) {
            return;
        }
        if (src.length < srcBegin + len) {
            return;
        }
        System.arraycopy(src, srcBegin, dest, destBegin, len);
    }

    /**
     * Copies len bytes of the GBK-encoded string into dest starting at destBegin.
     */
    public static void copyRangeFromString(byte[] dest, int destBegin, String src, int len) {
        if (dest == null || src == null || len < 0) {
            return;
        }
        byte[] srcBytes = getGbkBytes(src);
        copyRange(dest, destBegin, srcBytes, 0, len);
    }

    /**
     * Fills len bytes of data with ch starting at position begin.
     */
    public static void fillRange(byte[] data, int begin, byte ch, int len) {
        if (data == null || len < 0) {
            return;
        }
        int end = begin + len;
        if (data.length < end) {
            return;
        }
        for (int i = begin; i < end; i++) {
            data[i] = ch;
        }
    }

    /**
     * Fills the first len bytes of data with ch.
     */
    public static void fillBytes(byte[] data, byte ch, int len) {
        fillRange(data, 0, ch, len);
    }

    /**
     * Moves len bytes within data from offset from to offset to, via a temporary array.
     */
    public static void moveRange(byte[] data, int to, int from, int len) {
        if (data == null || len < 0) {
            return;
        }
        if (to + len > data.length || from + len > data.length) {
            return;
        }
        // Going through temp keeps the source bytes intact when the two ranges overlap.
        byte[] temp = new byte[len];
        copyRange(temp, 0, data, from, len);
        copyRange(data, to, temp, 0, len);
    }

    /**
     * Returns the length of the C-string (zero-terminated) in buf.
     */
    public static int cStringLength(byte[] buf) {
        // A null or all-zero buffer has length 0. With no zero byte, the whole array counts.
        boolean allZero = isAllZero(buf);
        if (allZero) {
            return 0;
        }
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == 0) {
                return i;
            }
        }
        return buf.length;
    }

    /**
     * Returns the length of the C-string starting from begin position.
     */
    public static int cStringLengthFrom(byte[] buf, int begin) {
        if (begin < 0) {
            return 0;
        }
        // If begin is past the end, the sub-array is null, which counts as all zero, so the result
        // is 0.
        byte[] sub = subBytesFrom(buf, begin);
        boolean allZero = isAllZero(sub);
        if (allZero) {
            return 0;
        }
        for (int i = 0; i < sub.length; i++) {
            if (sub[i] == 0) {
                return i;
            }
        }
        return sub.length;
    }

    /**
     * Compares two C-strings using their zero-terminated lengths.
     * @return -1 if data1 &lt; data2, 0 if equal, 1 if data1 &gt; data2
     */
    public static int compareCStrings(byte[] data1, byte[] data2) {
        if (data1 == null && data2 == null) {
            return 0;
        }
        if (data1 == null && data2 != null) {
            return -1;
        }
        if (data1 != null && data2 == null) {
            return 1;
        }
        int len1 = cStringLength(data1);
        int len2 = cStringLength(data2);
        int len;
        if (len1 > len2) {
            len = len1;
        } else {
            len = len2;
        }
        // Bytes compare as signed here, so 0x80..0xFF sort below ASCII. The loop runs to the
        // longer C-string length, so the shorter string's terminator compares as 0 and "AB" sorts
        // before "ABC".
        for (int i = 0; i < len; i++) {
            try {
                if (data1[i] > data2[i]) {
                    return 1;
                } else if (data1[i] < data2[i]) {
                    return -1;
                }
            } catch (Exception e) {
                // The shorter array ran out. The string with the longer C-string length sorts
                // higher.
                if (len1 > len2) {
                    return 1;
                }
                return -1;
            }
        }
        return 0;
    }

    /**
     * Copies src to dest in len bytes, terminating with 0 at the end of dest.
     */
    public static void copyCStringN(byte[] dest, byte[] src, int len) {
        if (dest == null || src == null || len < 0) {
            return;
        }
        int actualLen = len;
        if (src.length < actualLen) {
            actualLen = src.length;
        }
        if (dest.length < actualLen) {
            actualLen = dest.length;
        }
        System.arraycopy(src, 0, dest, 0, actualLen);
        // The terminator goes right after the copy, or replaces the last byte when the copy filled
        // dest. Example: src "ABCD" into a 4-byte dest leaves "ABC" plus a zero.
        if (actualLen < dest.length) {
            dest[actualLen] = 0;
        } else {
            dest[dest.length - 1] = 0;
        }
    }

    /**
     * Copies the zero-terminated bytes of src to dest, terminating with 0.
     */
    public static void copyCStringAll(byte[] dest, byte[] src) {
        if (dest == null || src == null) {
            return;
        }
        int srcLen = cStringLength(src);
        copyBytes(dest, src, srcLen);
        // As in copyCStringN, a copy that fills dest loses its last byte to the terminator.
        if (srcLen < dest.length) {
            dest[srcLen] = 0;
        } else {
            dest[dest.length - 1] = 0;
        }
    }

    /**
     * Copies the GBK-encoded src into dest as a zero-terminated string.
     */
    public static void copyCStringFromString(byte[] dest, String src) {
        if (dest == null || src == null) {
            return;
        }
        copyCStringAll(dest, getGbkBytes(src));
    }

    /**
     * Copies len bytes from src to dest starting at destBegin, with 0 termination.
     */
    public static void copyRangeTerminated(byte[] dest, int destBegin, byte[] src, int srcBegin, int len) {
        if (dest == null || src == null || len < 0) {
            return;
        }
        if (destBegin < 0 || srcBegin < 0) {
            return;
        }
        if (dest.length < len + destBegin) {
            return;
        }
        if (src.length < len + srcBegin) {
            return;
        }
        System.arraycopy(src, srcBegin, dest, destBegin, len);
        if (destBegin + len < dest.length) {
            dest[destBegin + len] = 0;
        } else {
            dest[dest.length - 1] = 0;
        }
    }

    /**
     * Copies len bytes from src to dest until a zero byte is encountered.
     */
    public static byte[] copyUntilZero(byte[] dest, byte[] src, int len) {
        if (len > dest.length || len < 0) {
            return null;
        }
        boolean stop = false;
        // src must hold at least len bytes. From the first zero in src up to len, every dest byte
        // is set to 0, so that tail is cleared, not copied.
        for (int i = 0; i < len; i++) {
            if (!stop && src[i] != 0) {
                dest[i] = src[i];
            } else {
                stop = true;
                dest[i] = 0;
            }
        }
        return dest;
    }

    /**
     * Appends src C-string after dest C-string, terminating with 0.
     */
    public static void appendCString(byte[] dest, byte[] src) {
        if (dest == null || src == null) {
            return;
        }
        int destLen = cStringLength(dest);
        int srcLen = cStringLength(src);
        // A result longer than dest leaves dest unchanged. One exactly dest.length long loses its
        // last byte to the terminator.
        if (destLen + srcLen > dest.length) {
            return;
        }
        System.arraycopy(src, 0, dest, destLen, srcLen);
        if (destLen + srcLen < dest.length) {
            dest[destLen + srcLen] = 0;
        } else {
            dest[dest.length - 1] = 0;
        }
    }

    /**
     * Returns the suffix of buf starting from the first occurrence of ch byte.
     */
    public static byte[] tailFromByte(byte[] buf, byte ch) {
        if (buf == null) {
            return null;
        }
        int len = cStringLength(buf);
        // Only bytes before the first zero are searched. The returned suffix runs to the end of
        // the whole array.
        for (int i = 0; i < len; i++) {
            if (buf[i] == ch) {
                return subBytesFrom(buf, i);
            }
        }
        return null;
    }

    /**
     * Appends the GBK-encoded string to dest C-string.
     */
    public static void appendStringCString(byte[] dest, String src) {
        if (dest == null || src == null) {
            return;
        }
        appendCString(dest, getGbkBytes(src));
    }

    /**
     * Finds the first position in dest whose remaining C-string equals src and returns the suffix starting there.
     * @return The suffix bytes, or null if not found.
     */
    public static byte[] tailFromSequence(byte[] dest, byte[] src) {
        if (dest == null || src == null) {
            return null;
        }
        for (int i = 0; i < dest.length; i++) {
            // Each suffix is compared as a C-string. A match needs the rest of dest, up to its
            // terminator, to equal src's C-string; src being only a prefix is not enough.
            if (compareCStrings(subBytesFrom(dest, i), src) == 0) {
                return subBytesFrom(dest, i);
            }
        }
        return null;
    }

    /**
     * Returns a sub-array of len bytes from src starting at begin.
     */
    public static byte[] subBytes(byte[] src, int begin, int len) {
        if (src == null || len < 0) {
            return null;
        }
        int end = begin + len;
        if (end > src.length) {
            return null;
        }
        byte[] result = new byte[len];
        for (int i = begin; i < end; i++) {
            result[i - begin] = src[i];
        }
        return result;
    }

    /**
     * Returns a sub-array from begin to the end of src.
     */
    public static byte[] subBytesFrom(byte[] src, int begin) {
        if (src == null) {
            return null;
        }
        return subBytes(src, begin, src.length - begin);
    }

    /**
     * Converts the string to bytes using the given charset name.
     */
    public static byte[] getBytesWithCharset(String str, String charset) {
        byte[] data = new byte[0];
        if (str == null) {
            return data;
        }
        try {
            // An unsupported charset leaves the empty array, so callers get a zero-length result,
            // not an exception.
            data = str.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
        }
        return data;
    }

    /**
     * Converts a string to a GBK-encoded byte array.
     */
    public static byte[] getGbkBytes(String str) {
        return getBytesWithCharset(str, "gbk");
    }

    /**
     * Converts a zero-terminated byte array to a Java String using the given charset.
     */
    public static String bytesToStringWithCharset(byte[] data, String charset) {
        if (data == null) {
            return null;
        }
        String result = null;
        try {
            // Decoding stops at the first zero byte. An unsupported charset returns null.
            result = new String(subBytes(data, 0, cStringLength(data)), charset);
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * Converts a GBK-encoded byte array to a Java String.
     */
    public static String bytesToGbkString(byte[] data) {
        return bytesToStringWithCharset(data, "gbk");
    }

    /**
     * Converts a single byte to a string.
     */
    public static String byteToString(byte data) {
        byte[] b = new byte[1];
        b[0] = data;
        return bytesToGbkString(b);
    }

    /**
     * Pads the string with ch up to length len: ALIGN_LEFT appends the padding,
     * any other value prepends it.
     */
    public static String padString(String s, char ch, int len, int align) {
        // Strings at or over len come back unchanged. s must not be null.
        if (len > s.length()) {
            int alen = len - s.length();
            for (int i = 0; i < alen; i++) {
                if (align == ByteUtils.ALIGN_LEFT) {
                    s = s + ch;
                } else {
                    s = ch + s;
                }
            }
        }
        return s;
    }

    /**
     * Returns true if all bytes in data are zero.
     */
    public static boolean isAllZero(byte[] data) {
        if (data == null) {
            return true;
        }
        int zero = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                zero++;
            }
        }
        if (zero == data.length) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if data is an ASCII digit byte ('0'-'9').
     */
    public static boolean isDigitByte(byte data) {
        if (data >= 0x30 && data <= 0x39) {
            return true;
        }
        return false;
    }

    /**
     * Converts an integer to byte[4].
     */
    public static byte[] intToBytes4(int n, int endian) {
        byte[] data = new byte[4];
        // BIG_ENDIAN puts the most significant byte first: 0x12345678 gives 12 34 56 78. Any other
        // endian value gives 78 56 34 12.
        if (endian == BIG_ENDIAN) {
            data[3] = (byte) (n & 0xFF);
            data[2] = (byte) ((n >> 8) & 0xFF);
            data[1] = (byte) ((n >> 16) & 0xFF);
            data[0] = (byte) ((n >> 24) & 0xFF);
        } else {
            data[0] = (byte) (n & 0xFF);
            data[1] = (byte) ((n >> 8) & 0xFF);
            data[2] = (byte) ((n >> 16) & 0xFF);
            data[3] = (byte) ((n >> 24) & 0xFF);
        }
        return data;
    }

    /**
     * Converts an integer to a byte array of len bytes with specified endianness.
     */
    public static byte[] intToBytesSized(int value, int size, int endian) {
        if (size < 0) {
            return null;
        }
        byte[] b = new byte[size];
        if (endian == BIG_ENDIAN) {
            for (int i = size - 1; i >= 0; i--) {
                // Uses % and / rather than shifts, so negative values differ from intToBytes4: -1
                // in 4 big-endian bytes gives 00 00 00 FF. Bytes beyond size are dropped: 0x12345
                // in 2 bytes gives 23 45.
                b[i] = (byte) (value % 256);
                value = value / 256;
            }
        } else {
            for (int i = 0; i < size; i++) {
                b[i] = (byte) (value % 256);
                value = value / 256;
            }
        }
        return b;
    }

    /**
     * Converts a 4-byte array to an integer.
     */
    public static int bytesToInt4(byte[] data, int align) {
        if (data == null) {
            return 0;
        }
        // Any length other than exactly 4 gives 0, the same as null.
        if (data.length != 4) {
            return 0;
        }
        int n = 0;
        if (align == BIG_ENDIAN) {
            n = (data[3] & 0xFF)
                    | ((data[2] & 0xFF) << 8)
                    | ((data[1] & 0xFF) << 16)
                    | ((data[0] & 0xFF) << 24);
        } else {
            n = (data[0] & 0xFF)
                    | ((data[1] & 0xFF) << 8)
                    | ((data[2] & 0xFF) << 16)
                    | ((data[3] & 0xFF) << 24);
        }
        return n;
    }

    /**
     * Converts a byte array of len bytes to an integer.
     */
    public static int bytesToIntSized(byte[] data, int size, int align) {
        if (data == null || size < 0) {
            return 0;
        }
        int len = 0;
        if (align == BIG_ENDIAN) {
            // Big-endian reads the first min(size, data.length) bytes: {01, 02} gives 258. Past
            // four bytes, only the low 32 bits remain.
            for (int i = 0; i < data.length && i < size; i++) {
                len = len * 256 + (data[i] & 0xFF);
            }
        } else {
            // Little-endian starts at index size - 1, so a size larger than data.length returns 0.
            // {01, 02} with size 2 gives 513.
            for (int i = size - 1; i < data.length && i >= 0; i--) {
                len = len * 256 + (data[i] & 0xFF);
            }
        }
        return len;
    }

    /**
     * Converts a byte array of len bytes starting at begin to an integer.
     */
    public static int bytesToIntAt(byte[] data, int begin, int size, int align) {
        if (data == null || size < 0) {
            return 0;
        }
        byte[] b = new byte[size];
        // An out-of-range field leaves b zeroed, which gives 0.
        copyRange(b, 0, data, begin, size);
        return bytesToIntSized(b, size, align);
    }

    /**
     * Returns true if the string consists only of ASCII digits.
     */
    public static boolean isNumericString(String str) {
        // The * also matches the empty string.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Converts len bytes of ASCII digit data starting at begin to a long integer.
     */
    public static long asciiDigitsToLongAt(byte[] data, int begin, int len) {
        long out = 0;
        if (data == null) {
            return out;
        }
        if (cStringLength(data) == 0 || len <= 0) {
            return out;
        }
        byte[] b = new byte[len];
        copyRange(b, 0, data, begin, len);
        if (cStringLength(b) == 0) {
            return out;
        }
        // A zero byte inside the field fails the digit check and gives 0. A padded field read
        // through the At variants therefore returns 0.
        String ls = new String(b);
        if (!isNumericString(ls)) {
            return out;
        }
        try {
            // A value above Long.MAX_VALUE fails to parse and also gives 0.
            out = Long.parseLong(ls);
        } catch (NumberFormatException e) {
            return 0;
        }
        return out;
    }

    /**
     * Converts a zero-terminated ASCII digit byte array to a long integer.
     */
    public static long asciiDigitsToLong(byte[] data) {
        return asciiDigitsToLongAt(data, 0, cStringLength(data));
    }

    /**
     * Converts a GBK-encoded string of ASCII digits to a long integer.
     */
    public static long stringDigitsToLong(String str) {
        return asciiDigitsToLong(getGbkBytes(str));
    }

    /**
     * Converts an integer to a byte[4] with the given endianness.
     * Delegates to intToBytesSizedCopy.
     */
    public static byte[] intToBytes4Default(int n, int align) {
        return intToBytesSizedCopy(n, 4, align);
    }

    /**
     * Converts an integer to a byte array of len bytes with specified endianness.
     * Duplicate of intToBytesSized, same behavior.
     */
    public static byte[] intToBytesSizedCopy(int value, int size, int endian) {
        if (size < 0) {
            return null;
        }
        byte[] b = new byte[size];
        if (endian == BIG_ENDIAN) {
            for (int i = size - 1; i >= 0; i--) {
                b[i] = (byte) (value % 256);
                value = value / 256;
            }
        } else {
            for (int i = 0; i < size; i++) {
                b[i] = (byte) (value % 256);
                value = value / 256;
            }
        }
        return b;
    }

    /**
     * Converts a byte array of up to 4 bytes to an integer.
     * Delegates to bytesToIntWithSize.
     */
    public static int bytesToIntLen4(byte[] data, int align) {
        return bytesToIntWithSize(data, 4, align);
    }

    /**
     * Converts a byte array of len bytes to an integer.
     * Duplicate of bytesToIntSized, same behavior.
     */
    public static int bytesToIntWithSize(byte[] data, int size, int endian) {
        if (data == null || size < 0) {
            return 0;
        }
        int len = 0;
        if (endian == BIG_ENDIAN) {
            for (int i = 0; i < data.length && i < size; i++) {
                len = len * 256 + (data[i] & 0xFF);
            }
        } else {
            for (int i = size - 1; i < data.length && i >= 0; i--) {
                len = len * 256 + (data[i] & 0xFF);
            }
        }
        return len;
    }

    /**
     * Converts a hex string to a big-endian integer.
     */
    public static int bcdStringToInt(String str) {
        byte[] data = packHexString(str);
        if (data == null) {
            return 0;
        }
        // Example: "1A2B" gives 0x1A2B = 6699. An odd-length "ABC" gives 0xABC0 because of the
        // padding nibble.
        return bytesToIntWithSize(data, data.length, BIG_ENDIAN);
    }

    /**
     * Reads a field from data at begin of len bytes as an integer with the given endianness.
     */
    public static int readIntField(byte[] data, int begin, int len, int endian) {
        if (data == null || len < 0) {
            return 0;
        }
        byte[] b = new byte[len];
        copyRange(b, 0, data, begin, len);
        return bytesToIntWithSize(b, len, endian);
    }

    /**
     * Converts len bytes starting at begin of ASCII digit data to an integer.
     */
    public static int asciiDigitsToInt(byte[] data, int begin, int len) {
        int out = 0;
        if (data == null) {
            return out;
        }
        if (cStringLength(data) == 0 || len <= 0) {
            return out;
        }
        byte[] b = new byte[len];
        copyRange(b, 0, data, begin, len);
        if (cStringLength(b) == 0) {
            return out;
        }
        String ls = new String(b);
        if (!isNumericString(ls)) {
            return out;
        }
        try {
            // A value above Integer.MAX_VALUE, such as 2147483648, gives 0.
            out = Integer.parseInt(ls);
        } catch (NumberFormatException e) {
            return 0;
        }
        return out;
    }

    /**
     * Converts a zero-terminated ASCII digit byte array to an integer.
     */
    public static int asciiDigitsToIntAll(byte[] data) {
        return asciiDigitsToInt(data, 0, cStringLength(data));
    }

    /**
     * Converts a GBK string of ASCII digits to an integer.
     */
    public static int stringToIntViaBytes(String str) {
        return asciiDigitsToIntAll(getGbkBytes(str));
    }

    /**
     * Adds two ASCII decimal digit arrays in place, returns dest.
     */
    public static byte[] addDecimalDigits(byte[] dest, int destBegin, int destlen,
            byte[] src, int srcBegin, int srclen) {
        if (dest == null || (destlen <= 0 || destlen > dest.length)) {
            return dest;
        }
        if (src == null || (srclen <= 0 || srclen > src.length)) {
            return dest;
        }
        if (srclen > dest.length) {
            return dest;
        }
        byte[] destArray = new byte[destlen];
        copyRange(destArray, 0, dest, destBegin, destlen);
        byte[] srcArray = new byte[srclen];
        copyRange(srcArray, 0, src, srcBegin, srclen);
        byte[] out = new byte[destlen];
        int a = 0;
        for (int i = 0; i < destlen; i++) {
            if (i < srclen) {
                // Only the low nibble of each byte is used, so '7' (0x37) counts as 7 and a 0x00
                // byte as 0. Digits are added right-aligned, with src's last digit against dest's
                // last digit.
                int n = (destArray[destlen - i - 1] & 0x0F)
                        + (srcArray[srclen - i - 1] & 0x0F)
                        + a;
                out[destlen - i - 1] = (byte) (0x30 + (n % 10));
                // n is at most 9 + 9 + 1 = 19, so the carry is 0 or 1. A carry out of the leftmost
                // digit is dropped, so "999" plus 1 gives "000".
                if (n > 9) {
                    a = 1;
                } else {
                    a = 0;
                }
            } else {
                int n = (destArray[destlen - i - 1] & 0x0F) + a;
                out[destlen - i - 1] = (byte) (0x30 + (n % 10));
                a = n > 9 ? 1 : 0;
            }
        }
        copyRange(dest, destBegin, out, 0, destlen);
        return dest;
    }

    /**
     * Increments a decimal digit array by 1 in place.
     */
    public static byte[] addOneDecimal(byte[] dest, int begin, int len) {
        if (dest == null || len <= 0) {
            return dest;
        }
        // m is len bytes of 0x00 ending in '1', so the sum covers every digit of the field: "129"
        // becomes "130".
        byte[] m = new byte[len];
        m[len - 1] = '1';
        return addDecimalDigits(dest, begin, len, m, 0, len);
    }

    /**
     * Converts an integer to a BCD-encoded byte array of len bytes.
     */
    public static byte[] intToBcd(int n, int len) {
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            // Two decimal digits per byte, least significant byte last: intToBcd(1234, 3) gives 00
            // 12 34. Digits that do not fit are dropped: 12345 in 2 bytes gives 23 45.
            int m = n % 100;
            b[i] = (byte) ((m / 10) * 0x10 + (m % 10));
            n = n / 100;
        }
        return b;
    }

    /**
     * Extracts an integer from BCD-encoded data starting at begin of len bytes.
     */
    public static int bcdToInt(byte[] srcData, int begin, int len) {
        if (srcData == null || (begin < 0 || len <= 0)) {
            return 0;
        }
        if (begin + len > srcData.length) {
            return 0;
        }
        int n = 0;
        byte[] b = new byte[len];
        copyRange(b, 0, srcData, begin, len);
        for (int i = 0; i < len; i++) {
            // Subtracting six per high nibble turns a BCD byte into its decimal value: 0x59 is 89
            // - 5 * 6 = 59. Five or more bytes can exceed the int range.
            n = n * 100 + ((b[i] & 0xFF) - ((b[i] & 0xF0) >> 4) * 6);
        }
        return n;
    }

    /**
     * Extracts an integer from BCD-encoded data of len bytes.
     */
    public static int bcdToIntLen(byte[] srcData, int len) {
        return bcdToInt(srcData, 0, len);
    }

    /**
     * Converts a long integer to a BCD-encoded byte array of len bytes.
     */
    public static byte[] longToBcd(long n, int len) {
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            long m = n % 100;
            b[i] = (byte) ((m / 10) * 0x10 + (m % 10));
            n = n / 100;
        }
        return b;
    }

    /**
     * Extracts a long integer from BCD-encoded data starting at begin of len bytes.
     */
    public static long bcdToLong(byte[] srcData, int begin, int len) {
        if (srcData == null || (begin < 0 || len <= 0)) {
            return 0;
        }
        if (begin + len > srcData.length) {
            return 0;
        }
        long n = 0;
        byte[] b = new byte[len];
        copyRange(b, 0, srcData, begin, len);
        for (int i = 0; i < len; i++) {
            // Same conversion as bcdToInt. Up to 9 bytes (18 digits) fit in a long.
            n = n * 100 + ((b[i] & 0xFF) - ((b[i] & 0xF0) >> 4) * 6);
        }
        return n;
    }

    /**
     * Extracts a long integer from BCD-encoded data of len bytes.
     */
    public static long bcdToLongLen(byte[] srcData, int len) {
        return bcdToLong(srcData, 0, len);
    }

    /**
     * Converts a single hex ASCII character to its nibble value.
     */
    private static byte hexCharToNibble(byte asc) {
        // asc: '0'-'9', 'A'-'F', 'a'-'f', other characters
        byte out;
        if (asc >= '0' && asc <= '9') {
            out = (byte) (asc - '0');
        } else if (asc >= 'A' && asc <= 'F') {
            out = (byte) (asc - 'A' + 10);
        } else if (asc >= 'a' && asc <= 'f') {
            out = (byte) (asc - 'a' + 10);
        } else {
            // Any other character keeps its low four bits, so 'G' (0x47) becomes 7 and no input is
            // rejected.
            out = (byte) (asc & 0x0F);
        }
        return out;
    }

    /**
     * Packs len ASCII hex bytes starting at begin into compact hex bytes.
     */
    public static byte[] packAsciiHexAt(byte[] asc, int begin, int len) {
        if (asc == null || len <= 0) {
            return null;
        }
        byte[] ascData;
        if ((ascData = subBytesFrom(asc, begin)) == null) {
            return null;
        }
        // Two hex characters per byte. An odd count pads the last low nibble with 0: "ABC" with
        // len 3 gives AB C0.
        int outLen = (len + 1) / 2;
        byte[] bcd = new byte[outLen];
        for (int i = 0, cnt = 0; cnt < outLen; cnt++) {
            bcd[cnt] = hexCharToNibble(ascData[i++]);
            byte u = (byte) ((i >= len) ? 0 : hexCharToNibble(ascData[i++]));
            bcd[cnt] = (byte) (u + (bcd[cnt] << 4));
        }
        return bcd;
    }

    /**
     * Packs len ASCII hex bytes into compact hex bytes.
     */
    public static byte[] packAsciiHexLen(byte[] asc, int len) {
        return packAsciiHexAt(asc, 0, len);
    }

    /**
     * Packs zero-terminated ASCII hex bytes into compact hex bytes.
     */
    public static byte[] packAsciiHex(byte[] asc) {
        return packAsciiHexLen(asc, cStringLength(asc));
    }

    /**
     * Packs a GBK hex string into compact hex bytes.
     */
    public static byte[] packHexString(String asc) {
        return packAsciiHex(getGbkBytes(asc));
    }

    /**
     * Converts BCD-encoded data starting at begin of len bytes to a hex string.
     */
    public static String bcdToHexStringAt(byte[] bcd, int begin, int len) {
        if (bcd == null) {
            return null;
        }
        // Null input gives null, but an empty or out-of-range request gives the empty string.
        if (bcd.length == 0 || begin < 0 || len <= 0 || bcd.length < begin + len) {
            return "";
        }
        byte hex;
        byte[] asc = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            hex = (byte) ((bcd[i + begin] & 0xF0) >> 4); // High nibble
            hex = (byte) (hex & 0x0F);
            asc[i * 2] = (byte) ((hex > 0x9) ? hex + 'A' - 0x0A : hex + '0');
            hex = (byte) (bcd[i + begin] & 0x0F); // Low nibble
            asc[i * 2 + 1] = (byte) ((hex > 0x9) ? hex + 'A' - 0x0A : hex + '0');
        }
        return bytesToGbkString(asc);
    }

    /**
     * Converts BCD-encoded data of len bytes to a hex string.
     */
    public static String bcdToHexStringLen(byte[] bcd, int len) {
        if (bcd == null) {
            return null;
        }
        return bcdToHexStringAt(bcd, 0, len);
    }

    /**
     * Converts BCD-encoded data to a hex string (all bytes).
     */
    public static String bcdToHexString(byte[] bcd) {
        if (bcd == null) {
            return null;
        }
        return bcdToHexStringLen(bcd, bcd.length);
    }

    /**
     * Converts a single BCD byte to a hex string.
     */
    public static String bcdByteToHexString(byte bcd) {
        return bcdToHexStringLen(new byte[]{bcd}, 1);
    }

    /**
     * Converts a byte array to an uppercase hex string.
     */
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        int i = 0;
        StringBuffer hsb = new StringBuffer(data.length);
        for (i = 0; i < data.length; i++) {
            String s = Integer.toHexString(data[i] & 0xFF);
            // Pads one-digit values, so 0x0A becomes "0A" and every byte takes two characters.
            if (s.length() < 2) {
                hsb.append(0);
            }
            hsb.append(s.toUpperCase());
        }
        return hsb.toString();
    }

    /**
     * Encodes a TLV (tag-length-value) entry starting at offset.
     * @return The number of bytes written.
     */
    public static int encodeTlv(byte[] data, int offset, int tag, byte[] value, int vlen) {
        // data must have room for the whole entry from offset on.
        if (data == null) {
            return 0;
        }
        if (offset > data.length) {
            return 0;
        }
        if (value != null && vlen > value.length) {
            return 0;
        }
        int numLen = 0;

        // Tag, without leading zero bytes
        byte[] tagbcd = intToBytes4(tag, BIG_ENDIAN);
        for (int i = 0; i < tagbcd.length; i++) {
            // Keeps at least the last byte, so tag 0 still writes one 00 byte. Example: 0x00009F02
            // becomes 9F 02.
            if (tagbcd[i] != 0 || i >= tagbcd.length - 1) {
                tagbcd = subBytesFrom(tagbcd, i);
                break;
            }
        }
        copyRange(data, offset, tagbcd, 0, tagbcd.length);
        numLen += tagbcd.length;
        offset += tagbcd.length;

        // Length, with a length-of-length prefix above 127
        byte[] lenbcd = intToBytes4(vlen, BIG_ENDIAN);
        for (int i = 0; i < lenbcd.length; i++) {
            if (lenbcd[i] != 0 || i >= lenbcd.length - 1) {
                lenbcd = subBytesFrom(lenbcd, i);
                break;
            }
        }
        // Examples: vlen 300 is written 82 01 2C, vlen 200 is 81 C8, and vlen 127 is the single
        // byte 7F.
        if (vlen > 127) {
            data[offset] = (byte) ((lenbcd.length & 0xff) | 0x80);
            numLen += 1;
            offset += 1;
        }
        copyRange(data, offset, lenbcd, 0, lenbcd.length);
        numLen += lenbcd.length;
        offset += lenbcd.length;

        // Value
        if (value != null && vlen != 0) {
            copyRange(data, offset, value, 0, vlen);
            numLen += vlen;
        }
        return numLen;
    }

    /**
     * Encodes a TLV entry with a single-byte value starting at offset.
     * @return The number of bytes written.
     */
    public static int encodeTlvByte(byte[] data, int offset, int tag, byte value) {
        byte[] b = new byte[1];
        b[0] = value;
        return encodeTlv(data, offset, tag, b, 1);
    }

    /**
     * Encodes a TLV entry with a string value (GBK) starting at offset.
     * @return The number of bytes written.
     */
    public static int encodeTlvString(byte[] data, int offset, int tag, String value) {
        byte[] b = getGbkBytes(value);
        int len = b.length;
        return encodeTlv(data, offset, tag, b, len);
    }

    /**
     * Decodes a TLV entry from data at offset.
     * @param tagSize   output array to receive tag size
     * @param lengthSize output array to receive length size
     * @param valueSize output array to receive value size
     * @return The number of bytes consumed, or 0 on failure.
     */
    public static int decodeTlv(byte[] data, int offset, int[] tag, int[] tagSize,
            int[] lengthSize, byte[] value, int[] valueSize) {
        // Parses one BER-TLV entry. On failure it returns 0, and the output arrays may already
        // hold partial results.
        if (data == null || tag == null || tagSize == null) {
            return 0;
        }
        if (offset < 0 || offset >= data.length) {
            return 0;
        }
        if (lengthSize == null) {
            return 0;
        }
        if (value == null || valueSize == null) {
            return 0;
        }

        // Extract tag
        int tm = 0;
        int i_tag = offset;
        byte[] tagBcd = new byte[4];

        // BER tag rule: when the low five bits of the first byte are all set, the tag goes on
        // while the next bytes have their high bit set, and the first byte without it ends the
        // tag. At most four tag bytes are kept. A longer tag, or one that runs past the end of
        // data, gives 0. Example: 9F 02 gives tag 0x9F02 and tagSize 2.
        if ((data[i_tag] & 0x1F) == 0x1F) {
            // Multi-byte tag
            tagBcd[tm++] = data[i_tag++];
            while (i_tag < data.length && (data[i_tag] & 0x80) == 0x80) {
                if (tm >= tagBcd.length - 1) {
                    return 0;
                }
                tagBcd[tm++] = data[i_tag++];
            }
            if (i_tag >= data.length) {
                return 0;
            }
            tagBcd[tm++] = data[i_tag++];
        } else {
            // Single-byte tag
            tagBcd[0] = data[i_tag++];
            tm = 1;
        }
        int tagLen = tm;
        tagSize[0] = tagLen;
        int t = bytesToIntSized(tagBcd, tagLen, BIG_ENDIAN);
        tag[0] = t;
        // A zero tag, such as 00 padding after the last entry, fails the decode, though tag[0] and
        // tagSize[0] are already written. The scanning loops below stop on this 0.
        if (t == 0) {
            return 0;
        }

        // Extract length
        if (i_tag >= data.length) {
            return 0;
        }
        int len = 0;
        int lenSize = 0;
        byte[] tempLen = new byte[8];

        // With the high bit set, the low nibble says how many length bytes follow. There may be at
        // most 4, and all must lie inside data. Example: 82 01 2C means two length bytes, len 300,
        // lengthSize 3. A lone 0x80 gives len 0.
        if ((data[i_tag] & 0x80) == 0x80) {
            // Multi-byte length
            lenSize = data[i_tag] & 0x0F;
            if (lenSize > 4 || lenSize >= data.length - i_tag) {
                return 0;
            }

            copyRange(tempLen, 0, data, i_tag, lenSize + 1);
            lengthSize[0] = lenSize + 1;

            tagLen += lenSize + 1;
            i_tag += lenSize + 1;

            byte[] tempbyte = new byte[4];
            // Right-aligns the length bytes in a four-byte big-endian buffer (align 0 is
            // BIG_ENDIAN), so 01 2C becomes 00 00 01 2C.
            copyRange(tempbyte, 4 - lenSize, tempLen, 1, lenSize);
            len = bytesToInt4(tempbyte, 0);
        } else {
            // Single-byte length
            len = data[i_tag];
            tempLen[0] = data[i_tag];
            lengthSize[0] = 1;
            tagLen += 1;
            i_tag += 1;
        }
        // An entry whose length field ends exactly at the end of data is rejected, even with len
        // 0.
        if (i_tag >= data.length) {
            return 0;
        }
        // A four-byte length with its top bit set comes out negative and fails here. The value
        // must also fit in both the rest of data and the caller's value buffer.
        if (len < 0 || len > data.length - i_tag || len > value.length) {
            return 0;
        }

        // Extract value
        copyRange(value, 0, data, i_tag, len);
        valueSize[0] = len;
        tagLen += len;
        // Total bytes consumed (tag + length field + value), so callers add it to the offset to
        // reach the next entry.
        return tagLen;
    }

    /**
     * Finds a TLV entry with the given tag within len bytes and returns its value.
     * @param value output buffer for the found value
     * @return The length of the found value, or 0 if not found.
     */
    public static int findTlvValue(byte[] data, int len, int tag, byte[] value) {
        int a = 0;
        // a is the size of the entry just decoded. The scan ends at the first entry that fails to
        // decode, which includes a zero tag byte.
        for (int i = 0; i < len; i += a) {
            int[] tagv = new int[1];
            int[] vlen = new int[1];
            int[] tagSize = new int[1];
            // A value longer than 2048 bytes makes decodeTlv fail, which ends the scan as if the
            // tag were absent. A found tag with an empty value also returns 0.
            byte[] vd = new byte[2048];
            int[] vs = new int[1];
            a = decodeTlv(data, i, tagv, tagSize, vlen, vd, vs);
            if (a <= 0) {
                break;
            }
            if (tagv[0] == tag) {
                // copyBytes clips the copy to the size of value, but the full value length is
                // still returned.
                copyBytes(value, vd, vs[0]);
                return vs[0];
            }
        }
        return 0;
    }

    /**
     * Finds the offset of the first TLV entry with tag == 0.
     */
    public static int indexOfZeroTag(byte[] data, int len) {
        int a = 0;
        for (int i = 0; i < len; i += a) {
            int[] tagv = new int[1];
            int[] vlen = new int[1];
            int[] tagSize = new int[1];
            byte[] vd = new byte[2048];
            int[] vs = new int[1];
            a = decodeTlv(data, i, tagv, vlen, tagSize, vd, vs);
            if (vlen[0] > 0 && tagv[0] == 0) {
                return i;
            }
            if (a <= 0) {
                break;
            }
            if (tagv[0] == 0) {
                return i;
            }
        }
        return len;
    }

    /**
     * Removes the first TLV entry with the given tag from data.
     * @param len total length of the TLV data
     * @return The total bytes removed (tag + length + value), or 0 if not found.
     */
    public static int removeTlv(byte[] data, int len, int tag) {
        int a = 0;
        for (int i = 0; i < len; i += a) {
            int[] tagv = new int[1];
            int[] vlen = new int[1];
            int[] tagSize = new int[1];
            byte[] vd = new byte[2048];
            int[] vs = new int[1];
            a = decodeTlv(data, i, tagv, vlen, tagSize, vd, vs);
            if (a <= 0) {
                break;
            }
            if (tagv[0] == tag) {
                // The arguments were passed by position, so vlen[0] holds the tag size and
                // tagSize[0] the length-field size. b is therefore the whole entry length.
                int b = vlen[0] + tagSize[0] + vs[0];
                // System.arraycopy copies overlapping ranges as if through a temporary buffer, so
                // the tail can shift left in place. Example: len 10, a 4-byte entry at 2: bytes
                // 6..9 move to 2..5, then 6..9 are zeroed, and a later scan stops at the zero tag.
                copyRange(data, i, data, i + b, len - i - b);
                fillRange(data, len - b, (byte) 0, b);
                return b;
            }
        }
        return 0;
    }

    /**
     * Returns the serialized byte size of a Serializable object.
     * @return The byte length of the serialized object, or 0 on failure.
     */
    public static int serializedSize(Object object) {
        if (object == null) {
            return 0;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
        } catch (IOException e) {
            return 0;
        }
        return baos.toByteArray().length;
    }

    /**
     * Serializes a Serializable object to a byte array.
     * @return The serialized bytes, or null on failure.
     */
    public static byte[] serializeObject(Object object) {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // Closing a ByteArrayOutputStream has no effect. The ObjectOutputStream close after it
            // still flushes into baos before toByteArray.
            baos.close();
            oos.close();
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * Deserializes a byte array into a Serializable object.
     * @return The deserialized object, or null on failure.
     */
    public static Object deserializeObject(byte[] data) {
        if (data == null) {
            return null;
        }
        ObjectInputStream ois;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            ois = new ObjectInputStream(bais);
            Object o = ois.readObject();
            bais.close();
            ois.close();
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the current date/time formatted with the given pattern.
     */
    public static String formatNow(String sdate) {
        DateFormat df = new SimpleDateFormat(sdate);
        // An empty pattern falls back to the locale's default SimpleDateFormat pattern.
        if (sdate == null || sdate.length() == 0) {
            df = new SimpleDateFormat();
        }
        Date d = new Date();
        return df.format(d);
    }

    /**
     * Converts a date string from one format to another.
     * @return The reformatted date string, or null on failure.
     */
    public static String reformatDate(String sdate, String oldpat, String newpat) {
        if (sdate == null) {
            return null;
        }
        DateFormat sdf1 = new SimpleDateFormat(oldpat);
        if (oldpat == null || oldpat.length() == 0) {
            sdf1 = new SimpleDateFormat();
        }
        DateFormat sdf2 = new SimpleDateFormat(newpat);
        if (newpat == null || newpat.length() == 0) {
            sdf2 = new SimpleDateFormat();
        }
        String ss = null;
        try {
            // Input that does not parse with oldpat yields null.
            ss = sdf2.format(sdf1.parse(sdate));
        } catch (ParseException pe) {
        }
        return ss;
    }

    /**
     * Converts a date from byte array format (GBK) from one format to another.
     * @return The reformatted date string, or null on failure.
     */
    public static String reformatDateBytes(byte[] sdate, String oldpat, String newpat) {
        return reformatDate(bytesToGbkString(sdate), oldpat, newpat);
    }

    /**
     * Returns true if sdate matches the given date-format pattern.
     */
    public static boolean isDateInFormat(String sdate, String day) {
        if (sdate == null) {
            return false;
        }
        DateFormat sdf1 = new SimpleDateFormat(day);
        if (day == null || day.length() == 0) {
            sdf1 = new SimpleDateFormat();
        }
        try {
            // SimpleDateFormat parses leniently and may stop before the end of the text, so
            // out-of-range fields or extra characters still parse. Requiring the re-formatted
            // result to equal the input rejects those.
            return sdate.equals(sdf1.format(sdf1.parse(sdate)));
        } catch (ParseException pe) {
        }
        return false;
    }

    /**
     * Formats a cent amount string (e.g. "1000") as a decimal string (e.g. "10.00").
     */
    public static String formatAmount(String am) {
        if (am == null || am.length() == 0) {
            return "0.00";
        }
        try {
            NumberFormat df1 = new DecimalFormat("0.00");
            double d = 0;
            if (am.length() > 0) {
                // The string is taken as cents: "1000" gives "10.00" and "5" gives "0.05".
                // Anything that does not parse gives "0.00".
                d = (Double.parseDouble(am)) / 100;
            }
            return df1.format(d);
        } catch (Exception e) {
            return "0.00";
        }
    }

    /**
     * Formats a GBK-encoded amount byte array as a decimal string.
     */
    public static String formatAmountBytes(byte[] am) {
        return formatAmount(bytesToGbkString(am));
    }

    /**
     * Formats a long cent amount as a decimal string.
     */
    public static String formatAmountLong(long am) {
        return formatAmount(String.valueOf(am));
    }

    /**
     * Removes all occurrences of ch from src.
     */
    private static String removeChar(String src, char ch) {
        String d = "";
        for (int i = 0; i < src.length(); i++) {
            if (src.charAt(i) == ch) {
                continue;
            }
            d += src.charAt(i);
        }
        return d;
    }

    /**
     * Converts a decimal amount string to a long cent value (removes '.').
     */
    public static long amountToLong(String amount) {
        // Every '.' is removed and nothing is scaled: "10.50" gives 1050 but "10.5" gives 105, so
        // the input needs exactly two decimals. A non-numeric result throws NumberFormatException.
        amount = removeChar(amount, '.');
        return Long.parseLong(amount);
    }

    /**
     * Replaces all occurrences of och with nch in the C-string.
     */
    public static void replaceByte(byte[] str, byte och, byte nch) {
        if (str == null || str.length == 0) {
            return;
        }
        // Only bytes before the first zero are replaced.
        int h = cStringLength(str);
        while (h > 0) {
            h--;
            if (str[h] == och) {
                str[h] = nch;
            }
        }
    }

    /**
     * Trims leading and trailing whitespace from the GBK-encoded str in place.
     */
    public static void trimBytes(byte[] str) {
        if (str == null || str.length == 0) {
            return;
        }
        // String.trim drops leading and trailing characters up to U+0020, control characters
        // included. The result is written back zero-terminated, and bytes after the new terminator
        // keep their old values.
        String type = bytesToGbkString(str).trim();
        copyCStringFromString(str, type);
    }

    /**
     * Pads FirstStr on the left with ch until its length reaches secondlen.
     */
    public static String padLeftChar(char ch, int secondlen, String FirstStr) {
        StringBuffer stringBuffer = new StringBuffer();
        // A string already at or over secondlen is returned unchanged.
        for (int i = FirstStr.length(); i < secondlen; i++) {
            stringBuffer.append(ch);
        }
        stringBuffer.append(FirstStr);
        return stringBuffer.toString();
    }

    /**
     * Prepends String ch to FirstStr once for each character its length falls short of secondlen.
     */
    public static String padLeftString(String ch, int secondlen, String FirstStr) {
        StringBuffer stringBuffer = new StringBuffer();
        // One copy of ch is added per missing character, so a multi-character ch overshoots: "ab"
        // with "00" and 4 gives "0000ab".
        for (int i = FirstStr.length(); i < secondlen; i++) {
            stringBuffer.append(ch);
        }
        stringBuffer.append(FirstStr);
        return stringBuffer.toString();
    }

    /**
     * Prepends String ch to FirstStr, len times.
     */
    public static String prependString(String ch, int len, String FirstStr) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < len; i++) {
            stringBuffer.append(ch);
        }
        stringBuffer.append(FirstStr);
        return stringBuffer.toString();
    }

    /**
     * Appends String ch to the end of FirstStr, len times.
     */
    public static String appendFill(String ch, int len, String FirstStr) {
        StringBuilder stringBuffer = new StringBuilder(FirstStr);
        for (int i = 0; i < len; i++) {
            stringBuffer.append(ch);
        }
        return stringBuffer.toString();
    }

    /**
     * Pads FirstStr on the right with ch until length secondlen.
     */
    public static String padRightString(String ch, int secondlen, String FirstStr) {
        StringBuilder stringBuffer = new StringBuilder(FirstStr);
        // The loop stops once the length reaches secondlen, so a multi-character ch can overshoot
        // by up to ch.length() - 1. ch must be non-empty for the loop to end.
        while (stringBuffer.length() < secondlen) {
            stringBuffer.append(ch);
        }
        return stringBuffer.toString();
    }

    /**
     * Removes trailing occurrences of ch from the end of str.
     */
    public static byte[] trimTrailingByte(byte[] str, byte ch) {
        if (str == null || str.length == 0) {
            return null;
        }
        int sl = str.length;
        while (sl > 0) {
            // Trailing matches are also zeroed in the caller's array, as well as left out of the
            // returned copy: "AB  " with ' ' returns "AB".
            if (str[sl - 1] == ch) {
                str[sl - 1] = 0;
                sl -= 1;
            } else {
                break;
            }
        }
        byte[] s = new byte[sl];
        copyBytes(s, str, sl);
        return s;
    }

    /**
     * Sizes of at least 1 GB or 1 MB get that unit. The KB branch needs more than 1024 bytes, so
     * exactly 1024 prints "1024 B". Above 100 units the decimal is dropped: 1536 gives "1.5 KB"
     * and 157286400 gives "150 MB". The decimal separator follows the default locale.
     */
    public String formatFileSize(long filesize) {
        long kb = 1024;
        long mb = 1048576;
        long gb = 1073741824L;

        if (filesize >= gb) {
            return String.format("%.1f GB", (float) filesize / gb);
        } else if (filesize >= mb) {
            float f = (float) filesize / mb;
            return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (filesize > kb) {
            float f = (float) filesize / kb;
            return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else {
            return String.format("%d B", filesize);
        }
    }
}
