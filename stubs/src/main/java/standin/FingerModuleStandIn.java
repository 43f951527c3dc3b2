/*
 * Stand-in for a reader with a fingerprint module behind it: the reader of PrinterStandIn, plus
 * the pass-through command 0x41/0xA0 that carries module frames.
 *   The command data is a block index (FF: the last block) and a module frame: 00 00 02, a frame
 *   type (61: the only frame), a sequence byte, the payload, a CRC-16 (polynomial 0x1021, low byte
 *   first) over the payload, and the trailer 1B 03. The sequence byte and payload are byte-stuffed:
 *   11 as 1B 12, 13 as 1B 14, 1B as 1B 1B.
 *   The module answers in the same frame layout, type E1 (single answer frame), the sequence byte
 *   echoed. Its one command is the information request 05 01 00 2F: the answer holds three tagged
 *   strings, 29 product, 2B sensor, 2A software, each with a two-byte length, low byte first.
 *   A frame whose CRC fails gets result 0xB6; an unknown command result 0xFF.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FingerModuleStandIn extends PrinterStandIn {

    static final String PRODUCT = "Product Name:FPM-10 Board:B2 OEM S/N:FP20261214 OEM P/N:PN-7";
    static final String SENSOR = "Capacitive 160x160";
    static final String SOFTWARE = "FW 3.2.1";
    private static final byte[] INFO = {0x05, 0x01, 0x00, 0x2F};

    public FingerModuleStandIn(InputStream in, OutputStream out) {
        super(in, out);
    }

    @Override
    synchronized byte[] answer(byte[] frame) {
        if (frame.length < 10 || frame[0] != 'M' || (frame[4] & 0xFF) != 0x41 || (frame[5] & 0xFF) != 0xA0) {
            return super.answer(frame);
        }
        int dataLen = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
        byte[] d = Arrays.copyOfRange(frame, 9, 9 + Math.min(dataLen, frame.length - 10));
        // block index, 00 00 02 61, stuffed sequence and payload, CRC (2), 1B 03
        if (d.length < 10 || (d[0] & 0xFF) != 0xFF || d[4] != 0x61) {
            return reply(0x41, 0xA0, 0xFF, new byte[0]);
        }
        byte[] body = unstuff(Arrays.copyOfRange(d, 5, d.length - 4));
        byte seq = body[0];
        byte[] payload = Arrays.copyOfRange(body, 1, body.length);
        int crc = (d[d.length - 4] & 0xFF) | ((d[d.length - 3] & 0xFF) << 8);
        if (crc != crc16(payload)) {
            return reply(0x41, 0xA0, 0xB6, new byte[0]);
        }
        if (!Arrays.equals(payload, INFO)) {
            return reply(0x41, 0xA0, 0xFF, new byte[0]);
        }
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        tagged(info, 0x29, PRODUCT);
        tagged(info, 0x2B, SENSOR);
        tagged(info, 0x2A, SOFTWARE);
        byte[] answer = info.toByteArray();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[]{0x00, 0x00, 0x02, (byte) 0xE1}, 0, 4);
        stuff(o, new byte[]{seq});
        stuff(o, answer);
        int c = crc16(answer);
        o.write(c & 0xFF);
        o.write(c >> 8);
        o.write(0x1B);
        o.write(0x03);
        return reply(0x41, 0xA0, 0, o.toByteArray());
    }

    private static void tagged(ByteArrayOutputStream o, int tag, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        o.write(tag);
        o.write(b.length & 0xFF);
        o.write(b.length >> 8);
        o.write(b, 0, b.length);
    }

    private static void stuff(ByteArrayOutputStream o, byte[] b) {
        for (byte x : b) {
            if (x == 0x11 || x == 0x13 || x == 0x1B) {
                o.write(0x1B);
                o.write(x == 0x1B ? 0x1B : x + 1);
            } else {
                o.write(x);
            }
        }
    }

    private static byte[] unstuff(byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0x1B && i + 1 < b.length) {
                i++;
                o.write(b[i] == 0x1B ? 0x1B : b[i] - 1);
            } else {
                o.write(b[i]);
            }
        }
        return o.toByteArray();
    }

    private static int crc16(byte[] b) {
        int crc = 0;
        for (byte x : b) {
            crc ^= (x & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
