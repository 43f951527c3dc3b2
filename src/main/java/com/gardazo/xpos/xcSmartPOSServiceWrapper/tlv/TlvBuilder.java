package com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv;

import java.io.ByteArrayOutputStream;

/**
 * Builds BER-TLV bytes from objects added in order.
 */
public class TlvBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TlvBuilder add(TlvEntry entry) {
        byte[] t = entry.tag().bytes();
        byte[] v = entry.bytes();
        out.write(t, 0, t.length);
        int n = v.length;
        if (n >= 0x100) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n >= 0x80) {
            out.write(0x81);
        }
        out.write(n & 0xFF);
        out.write(v, 0, n);
        return this;
    }

    public TlvBuilder put(TlvTag tag, byte[] value) {
        return add(new TlvEntry(tag, value));
    }

    public byte[] build() {
        return out.toByteArray();
    }
}
