/*
 * Walks a byte buffer of TLV objects one at a time. The constructor and nextObject move offset,
 * parse() records the tag and where the value lies, and isValidObject tells whether that worked.
 * constructTlvObject does the reverse, encoding a tag, a length and a value into one object.
 */
package com.pos.sdk.utils;

/**
 * TLV objects of the POS SDK: a one-byte tag (two bytes when its low five bits are all set, as in BER), a
 * BER length and the value. Builds single objects and walks a buffer of them.
 */
public class PosTlv {
    private final byte[] data;
    private int offset;
    private int tag;
    private int valueOffset;
    /**
     * -1 means no valid object is current; getData and nextObject depend on it.
     */
    private int valueLen = -1;

    public PosTlv(byte[] data) {
        this.data = data;
        this.offset = 0;
        parse();
    }

    private void parse() {
        valueLen = -1;
        if (data == null || offset >= data.length) {
            return;
        }
        int p = offset;
        int t = data[p++] & 0xFF;
        // A first byte of 0x9F has its low five bits set, so with 0x02 after it the tag becomes
        // 0x9F02.
        if ((t & 0x1F) == 0x1F) {
            if (p >= data.length) return;
            t = (t << 8) | (data[p++] & 0xFF);
        }
        if (p >= data.length) return;
        int l = data[p++] & 0xFF;
        // A length byte above 0x80 gives the count of length bytes in its low seven bits: 0x82
        // 0x01 0x00 means 256.
        if (l > 0x80) {
            int n = l & 0x7F;
            l = 0;
            for (int i = 0; i < n; i++) {
                if (p >= data.length) return;
                l = (l << 8) | (data[p++] & 0xFF);
            }
        }
        // An object whose value runs past the end of the buffer leaves valueLen at -1, which stops
        // the walk.
        if (p + l > data.length) return;
        tag = t;
        valueOffset = p;
        valueLen = l;
    }

    public boolean isValidObject() {
        return valueLen >= 0;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getData() {
        // Call only after isValidObject returns true, because a negative valueLen makes the
        // allocation throw.
        byte[] out = new byte[valueLen];
        System.arraycopy(data, valueOffset, out, 0, valueLen);
        return out;
    }

    /** Moves to the object that follows the current one. */
    public void nextObject() {
        if (valueLen < 0) {
            return;
        }
        offset = valueOffset + valueLen;
        parse();
    }

    public static byte[] constructTlvObject(int tag, byte[] value) {
        byte[] t = tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
        int n = value == null ? 0 : value.length;
        // 200 value bytes encode as 0x81 0xC8, and 300 as 0x82 0x01 0x2C.
        byte[] l = n < 0x80 ? new byte[]{(byte) n}
                : n <= 0xFF ? new byte[]{(byte) 0x81, (byte) n}
                : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
        byte[] out = new byte[t.length + l.length + n];
        System.arraycopy(t, 0, out, 0, t.length);
        System.arraycopy(l, 0, out, t.length, l.length);
        if (n > 0) {
            System.arraycopy(value, 0, out, t.length + l.length, n);
        }
        return out;
    }

    public static byte[] constructTlvObject(int tag, byte value) {
        return constructTlvObject(tag, new byte[]{value});
    }

    public static byte[] constructTlvObject(int tag, short value) {
        return constructTlvObject(tag, new byte[]{(byte) (value >> 8), (byte) value});
    }

    public static byte[] constructTlvObject(int tag, int value) {
        return constructTlvObject(tag, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
