/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import com.gardazo.xpos.Util;
import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BER-TLV reading and writing for the EMV kernel stand-in: tags as upper-case hex, constructed
 * templates (70, 77, A5, BF0C, 6F) walked into, lengths in the short and 81/82 forms.
 */
final class BerTlv {
    private BerTlv() {
    }

    /** Puts every primitive tag of data into out (later values replace earlier ones). */
    static void parseInto(byte[] data, Map<String, byte[]> out) {
        for (Map.Entry<String, byte[]> e : list(data)) {
            if ((Integer.parseInt(e.getKey().substring(0, 2), 16) & 0x20) != 0) {
                parseInto(e.getValue(), out);
            } else {
                out.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The objects at the top level of data, in order, constructed ones not walked into. */
    static List<Map.Entry<String, byte[]>> list(byte[] data) {
        List<Map.Entry<String, byte[]>> out = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tagStart = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= data.length) {
                break;
            }
            String tag = Util.byteArray2Hex(java.util.Arrays.copyOfRange(data, tagStart, i));
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + len > data.length) {
                break;
            }
            out.add(new AbstractMap.SimpleEntry<>(tag, java.util.Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return out;
    }

    /** One TLV: the tag, its length in the shortest form, the value. */
    static byte[] encode(String tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = Util.HexStringToByteArray(tag);
        out.write(t, 0, t.length);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /**
     * The data a DOL asks for, each field from values: shorter values padded with leading zeros,
     * longer ones cut to the field's length, absent ones all zeros.
     */
    static byte[] dolData(byte[] dol, Map<String, byte[]> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (dol != null && i < dol.length) {
            int tagStart = i;
            if ((dol[i++] & 0x1F) == 0x1F) {
                while (i < dol.length && (dol[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= dol.length) {
                break;
            }
            String tag = Util.byteArray2Hex(java.util.Arrays.copyOfRange(dol, tagStart, i));
            int len = dol[i++] & 0xFF;
            byte[] v = values.get(tag);
            byte[] field = new byte[len];
            if (v != null) {
                int n = Math.min(len, v.length);
                System.arraycopy(v, v.length - n, field, len - n, n);
            }
            out.write(field, 0, len);
        }
        return out.toByteArray();
    }
}
