/*
 * Pairs a TLV tag with its value bytes, and shows the value either as hex through TlvDecoder or as
 * characters.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv;

/**
 * One TLV object: its tag and value bytes.
 */
public class TlvEntry {
    private final TlvTag tag;
    private final byte[] value;

    public TlvEntry(TlvTag tag, byte[] value) {
        this.tag = tag;
        // A null value becomes an empty array, so value(), rawValue() and bytes() never see null.
        this.value = value == null ? new byte[0] : value;
    }

    public TlvTag tag() {
        return tag;
    }

    /** The value as hex. */
    public String value() {
        return TlvDecoder.bytesToHex(value);
    }

    /** The value as text (for values the kernel sends as characters, such as a KSN). */
    public String rawValue() {
        // Uses the platform default charset, so any non-ASCII bytes decode differently from one
        // device to another.
        return new String(value);
    }

    byte[] bytes() {
        return value;
    }
}
