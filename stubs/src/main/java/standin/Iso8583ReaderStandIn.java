/*
 * Stand-in for a reader that builds ISO 8583 messages: the reader of ReaderStandIn, plus
 *   0x16/0x20  a trade request whose return-PAN field (after the save-log field) is 01, plain
 *              PAN: the swiped card comes back as card kind 00, mode 00, track 1 (ASCII) and
 *              track 2 (packed BCD, separator D), each length-prefixed. Any other request gets the
 *              base reader's answer.
 *   0x17/0xB0  a SALE message (kind 00): the field list (flag, count, field numbers, then 01)
 *              and the fields as tag (field number), length of the length, length, ASCII value.
 *              The answer is 00 and the message: MTI 0200, bitmap (a second one when a field
 *              above 64 is present), then the fields in order, those that the list names (every
 *              field when the list is empty): 2, 32, 35 with a one-byte BCD length, 48, 59, 62
 *              with a two-byte BCD length, 52 (PIN block) as its bytes, the others as they are.
 *              A REVERSAL (kind 01) or SETTLEMENT (02) of the last sale: the field count and the
 *              field numbers, the MAC field (128, 64) followed by its value (length of the
 *              length, length, value), a settlement's 37 and 38 by theirs (length, value). The
 *              answer is MTI 0400 or 0500 with the listed fields, the values given or else the
 *              sale's; result 01 when no sale was built or the kind is another.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Iso8583ReaderStandIn extends ReaderStandIn {

    public Iso8583ReaderStandIn(InputStream in, OutputStream out) {
        super(in, out);
    }

    @Override
    byte[] answer(byte[] frame) {
        byte check = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        if (frame.length < 10 || frame[0] != 'M' || check != frame[frame.length - 1]) {
            return super.answer(frame);
        }
        int code = frame[4] & 0xFF, sub = frame[5] & 0xFF;
        int dataLen = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
        byte[] d = Arrays.copyOfRange(frame, 9, 9 + Math.min(dataLen, frame.length - 10));
        if (code == 0x16 && sub == 0x20 && plainPanAsked(d)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0x00);
            o.write(0x00);
            byte[] t1 = TRACK1.getBytes(StandardCharsets.US_ASCII);
            o.write(t1.length);
            o.write(t1, 0, t1.length);
            byte[] t2 = bcd(TRACK2.replace('=', 'D'));
            o.write(t2.length);
            o.write(t2, 0, t2.length);
            return reply(code, sub, 0, o.toByteArray());
        }
        if (code == 0x17 && sub == 0xB0) {
            if (d.length > 3 && d[0] == 0x00) return reply(code, sub, 0, sale(d));
            return d.length > 1 && (d[0] == 1 || d[0] == 2) && lastSale != null
                    ? reply(code, sub, 0, ofLastSale(d)) : reply(code, sub, 1, new byte[0]);
        }
        return super.answer(frame);
    }

    /** Walks the trade request's length-prefixed fields to the return-PAN field, if present. */
    private static boolean plainPanAsked(byte[] d) {
        try {
            int p = 0;
            p += 1 + (d[p] & 0xFF);          // amount
            p += 1;                          // card trade mode
            p += 1 + (d[p] & 0xFF);          // amount icon / PIN key
            p += 1;                          // trade mode
            for (int i = 0; i < 3; i++) {    // time, random, extra
                p += 1 + (d[p] & 0xFF);
            }
            p += 6;                          // key index, input and display amount, trade type, currency
            for (int i = 0; i < 5; i++) {    // custom display, format id, batch id, decimal point, save log
                p += 1 + (d[p] & 0xFF);
            }
            return d.length - p > 8 && d[p] == 1 && d[p + 1] == 0x01;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /** The fields of the last sale built, by number. */
    private Map<Integer, byte[]> lastSale;

    private byte[] ofLastSale(byte[] d) {
        Map<Integer, byte[]> values = new TreeMap<>();
        int p = 2;
        for (int n = d[1] & 0xFF; n > 0; n--) {
            int f = d[p++] & 0xFF, len = -1;
            if (f == (d[0] == 1 ? 128 : 64)) {
                p++;
                len = d[p++] & 0xFF;
            } else if (d[0] == 2 && (f == 37 || f == 38)) {
                len = d[p++] & 0xFF;
            }
            byte[] v = len < 0 ? lastSale.get(f) : Arrays.copyOfRange(d, p, p += len);
            if (v != null) values.put(f, v);
        }
        return message(d[0] == 1 ? 0x04 : 0x05, values);
    }

    private byte[] sale(byte[] d) {
        int p = 2;
        TreeSet<Integer> listed = new TreeSet<>();
        for (int n = d[p++] & 0xFF; n > 0; n--) {
            listed.add(d[p++] & 0xFF);
        }
        p++; // 01 after the list
        Map<Integer, byte[]> values = new TreeMap<>();
        while (p + 2 <= d.length) {
            int tag = d[p++] & 0xFF, len = 0;
            for (int n = d[p++] & 0xFF; n > 0; n--) {
                len = (len << 8) | (d[p++] & 0xFF);
            }
            values.put(tag, Arrays.copyOfRange(d, p, p + len));
            p += len;
        }
        if (!listed.isEmpty()) {
            values.keySet().retainAll(listed);
        }
        lastSale = values;
        return message(0x02, values);
    }

    /** A 00, the MTI (0m00) in BCD, the bitmap, the fields in order. */
    private static byte[] message(int mti, Map<Integer, byte[]> values) {
        byte[] bitmap = new byte[values.keySet().stream().anyMatch(f -> f > 64) ? 16 : 8];
        if (bitmap.length == 16) {
            bitmap[0] |= (byte) 0x80;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        o.write(mti);
        o.write(0x00);
        for (int f : values.keySet()) {
            bitmap[(f - 1) / 8] |= (byte) (0x80 >> ((f - 1) % 8));
        }
        o.write(bitmap, 0, bitmap.length);
        for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
            int f = e.getKey();
            byte[] v = e.getValue();
            if (f == 52) {
                v = bcd(new String(v, StandardCharsets.US_ASCII));
            } else if (f == 2 || f == 32 || f == 35) {
                o.write(bcd(String.format("%02d", v.length)), 0, 1);
            } else if (f == 48 || f == 59 || f == 62) {
                o.write(bcd(String.format("%04d", v.length)), 0, 2);
            }
            o.write(v, 0, v.length);
        }
        return o.toByteArray();
    }

    /** Hex digits packed two to a byte, an odd count padded with F. */
    private static byte[] bcd(String digits) {
        String s = digits.length() % 2 == 0 ? digits : digits + "F";
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
