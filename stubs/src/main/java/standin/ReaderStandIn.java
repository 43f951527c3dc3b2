/*
 * Stand-in for the card reader (the QPOS device) at the far end of a serial line. It reads the
 * 'M' frames that the SDK writes ('M', two bytes giving the length after the first four, command id, command code, sub code,
 * timeout, two data-length bytes, data, XOR check byte) and answers each command that the console
 * demos' jobs send, as a reader would, with a result frame (command id 0x24, code and sub code
 * echoed, result byte 0, data):
 *   0x22/0x00  reader info (also the re-poll after a bad swipe): ASCII "key=value;" fields
 *   0x11/0x30  device info as MPOSService asks it: length-prefixed versions, battery and flags
 *   0x16/0x20  card trade: a swiped magnetic card, track data in the encrypted-track layout
 *   0x10/0x71  PIN: an ISO 9564 format 0 PIN block for the card number sent, with its KSN
 *   0x20/0x00  cancel: acknowledged
 * Any other command is answered with result 0x01 (not supported). The device is a file path, for
 * example one end of a socat pseudo-terminal pair whose other end the SDK opens as its port.
 * Usage: java standin.ReaderStandIn DEVICE_PATH
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ReaderStandIn implements Runnable {

    /** The card that is swiped: track 1 and track 2 as the stripe holds them. */
    static final String PAN = "6228480402564890018";
    static final String EXPIRY = "2912";
    static final String SERVICE_CODE = "220";
    static final String HOLDER = "ZHANG/SAN";
    static final String TRACK1 = "B" + PAN + "^" + HOLDER + "^" + EXPIRY + SERVICE_CODE + "0000000000";
    static final String TRACK2 = PAN + "=" + EXPIRY + SERVICE_CODE + "0000000";
    /** The PIN that the cardholder keys in on the reader's pad. */
    static final String PIN = "123456";
    /** Base of the key serial numbers; the last bytes count the transactions. */
    private static final byte[] KSN_BASE = hex("FFFF9876543210E00000");

    private final InputStream in;
    private final OutputStream out;
    private int counter = 0;

    public ReaderStandIn(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("reader stand-in on " + args[0]);
        new ReaderStandIn(new FileInputStream(args[0]), new FileOutputStream(args[0])).run();
    }

    /** Reads frames until the line closes, answering each. */
    @Override
    public void run() {
        try {
            byte[] frame;
            while ((frame = readFrame()) != null) {
                byte[] reply = answer(frame);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // line closed
        }
    }

    /** One whole frame, or null at the end of the stream. Bytes before an 'M' are skipped. */
    private byte[] readFrame() throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) return null;
        } while (b != 'M');
        int hi = in.read(), lo = in.read();
        if (hi < 0 || lo < 0) return null;
        int rest = (hi << 8) | lo;
        byte[] frame = new byte[rest + 4];
        frame[0] = 'M';
        frame[1] = (byte) hi;
        frame[2] = (byte) lo;
        int n = 3;
        while (n < frame.length) {
            int r = in.read(frame, n, frame.length - n);
            if (r < 0) return null;
            n += r;
        }
        return frame;
    }

    /** The reply frame for one command frame; a frame with a bad check byte gets no reply. */
    byte[] answer(byte[] frame) {
        if (frame.length < 10 || xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            return null;
        }
        int code = frame[4] & 0xFF, sub = frame[5] & 0xFF;
        int dataLen = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
        byte[] data = new byte[Math.min(dataLen, frame.length - 10)];
        System.arraycopy(frame, 9, data, 0, data.length);
        if (code == 0x22 && sub == 0x00) {
            return reply(code, sub, 0, ascii("model=QPOS stand-in;firmware=1.0.0;batteryLevel=100;isCharging=false;"));
        } else if (code == 0x11 && sub == 0x30) {
            return reply(code, sub, 0, deviceInfo());
        } else if (code == 0x16 && sub == 0x20) {
            return reply(code, sub, 0, swipe());
        } else if (code == 0x10 && sub == 0x71) {
            return reply(code, sub, 0, pinReply(data));
        } else if (code == 0x20 && sub == 0x00) {
            return reply(code, sub, 0, new byte[0]);
        }
        return reply(code, sub, 1, new byte[0]);
    }

    /**
     * Device info as MPOSService asks it (0x11/0x30), length-prefixed fields: boot loader,
     * firmware and hardware versions, battery voltage (mV), charging, USB, tracks 1-3 supported,
     * data encryption mode, work keys updated, keypad, battery percentage.
     */
    private byte[] deviceInfo() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        field(o, ascii("0.9"));
        field(o, ascii("1.0.0"));
        field(o, ascii("QPOS-SI"));
        field(o, new byte[]{0x0F, (byte) 0xA0});
        for (int flag : new int[]{0, 0, 1, 1, 0, 0, 1, 1}) field(o, new byte[]{(byte) flag});
        field(o, new byte[]{100});
        return o.toByteArray();
    }

    /**
     * Card kind 0x00 (magnetic stripe), mode 0x12, then the length-prefixed fields: tracks 1-3,
     * format id, masked PAN, expiry, service code, holder name, PIN block (none), track KSN, PIN
     * KSN, track random, PIN random, PSAM number, the three track lengths, encrypted PAN.
     */
    private byte[] swipe() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        o.write(0x12);
        field(o, ascii(TRACK1));
        field(o, ascii(TRACK2));
        field(o, new byte[0]);
        field(o, ascii("30"));
        field(o, ascii(mask(PAN)));
        field(o, ascii(EXPIRY));
        field(o, ascii(SERVICE_CODE));
        field(o, ascii(HOLDER));
        field(o, new byte[0]);
        field(o, nextKsn());
        field(o, nextKsn());
        field(o, hex("1A2B3C4D"));
        field(o, hex("5E6F7081"));
        field(o, ascii("PSAM0001"));
        o.write(TRACK1.length());
        o.write(TRACK2.length());
        o.write(0);
        field(o, ascii(PAN));
        return o.toByteArray();
    }

    /**
     * The request carries, after "0000", encrypt type, key index, max length, then the
     * length-prefixed prompt, card number and extra data. The reply: two status bytes, two
     * reserved bytes, the length-prefixed KSN and PIN block.
     */
    private byte[] pinReply(byte[] req) {
        int p = 5;
        int promptLen = p < req.length ? req[p] & 0xFF : 0;
        p += 1 + promptLen;
        int cardLen = p < req.length ? req[p] & 0xFF : 0;
        String cardNo = p + 1 + cardLen <= req.length
                ? new String(req, p + 1, cardLen, StandardCharsets.US_ASCII) : "";
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(0);
        o.write(0);
        o.write(0);
        field(o, nextKsn());
        field(o, pinBlock(PIN, cardNo.isEmpty() ? PAN : cardNo));
        return o.toByteArray();
    }

    /** ISO 9564 format 0: PIN field XOR the 12 rightmost PAN digits without the check digit. */
    static byte[] pinBlock(String pin, String pan) {
        StringBuilder pf = new StringBuilder("0").append(pin.length()).append(pin);
        while (pf.length() < 16) pf.append('F');
        String digits = pan.substring(0, pan.length() - 1);
        while (digits.length() < 12) digits = "0" + digits;
        byte[] a = hex(pf.toString());
        byte[] b = hex("0000" + digits.substring(digits.length() - 12));
        for (int i = 0; i < 8; i++) a[i] ^= b[i];
        return a;
    }

    static String mask(String pan) {
        StringBuilder s = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) s.append('*');
        return s.append(pan.substring(pan.length() - 4)).toString();
    }

    private byte[] nextKsn() {
        byte[] ksn = KSN_BASE.clone();
        counter++;
        ksn[ksn.length - 2] |= (byte) (counter >> 8);
        ksn[ksn.length - 1] = (byte) counter;
        return ksn;
    }

    static byte[] reply(int code, int sub, int result, byte[] data) {
        byte[] f = new byte[data.length + 10];
        int rest = f.length - 4;
        f[0] = 'M';
        f[1] = (byte) (rest >> 8);
        f[2] = (byte) rest;
        f[3] = 0x24;
        f[4] = (byte) code;
        f[5] = (byte) sub;
        f[6] = (byte) result;
        f[7] = (byte) (data.length >> 8);
        f[8] = (byte) data.length;
        System.arraycopy(data, 0, f, 9, data.length);
        f[f.length - 1] = xor(f, f.length - 1);
        return f;
    }

    private static byte xor(byte[] f, int n) {
        byte c = 0;
        for (int i = 0; i < n; i++) c ^= f[i];
        return c;
    }

    private static void field(ByteArrayOutputStream o, byte[] v) {
        o.write(v.length);
        o.write(v, 0, v.length);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
