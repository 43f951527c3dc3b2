/*
 * Holds a tag's raw bytes, built from hex through TlvDecoder, and compares tags by byte content so
 * that equal tags match in TlvTree.find and in hash-based collections.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv;

import java.util.Arrays;

/**
 * A BER-TLV tag, given as hex ("9F02").
 */
public class TlvTag {
    private final byte[] bytes;

    public TlvTag(String hex) {
        this(TlvDecoder.hexToBytes(hex));
    }

    TlvTag(byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] bytes() {
        return bytes;
    }

    /** A constructed tag (bit 6 of the first byte) holds further TLV objects. */
    boolean isConstructed() {
        // Reads bytes[0], so an empty tag throws here. A first byte of 0x70 has 0x20 set and gives
        // true, while 0x9F gives false.
        return (bytes[0] & 0x20) != 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TlvTag && Arrays.equals(bytes, ((TlvTag) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return TlvDecoder.bytesToHex(bytes);
    }
}
