/*
 * Stand-in for the RFCOMM EMV card reader (a device) with one chip card inserted. It reads the
 * terminal's frames (01 00 LEN APDU LRC) from the socket stream and answers: Start Transaction
 * (DE D1) with an online authorisation request (template E4) carrying the card data and an ARQC,
 * Continue Transaction (DE D2) with approval (E3, TC) when the issuer's 8A is "3030" and a decline
 * (E5, AAC) otherwise, Abort (DE D0) with 9000. Cryptograms are a DES MAC under the card's key.
 */
package com.rennetix.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RfcommReader implements Runnable {

    private final InputStream fromTerminal;
    private final OutputStream toTerminal;
    private final String pan;
    private final String holderName;
    private final byte[] cardKey = new byte[24];
    private final SecureRandom random = new SecureRandom();
    private int atc;
    private Map<String, String> transaction;
    private volatile boolean running;
    private Thread thread;

    public RfcommReader(InputStream fromTerminal, OutputStream toTerminal, String pan, String holderName) {
        this.fromTerminal = fromTerminal;
        this.toTerminal = toTerminal;
        this.pan = pan;
        this.holderName = holderName;
        // The card key is drawn at random for each reader instance, so no issuer holds it and the
        // cryptograms built from it cannot be checked by one, unlike a real card, whose key is
        // personalised by its issuer.
        random.nextBytes(cardKey);
    }

    public void start() {
        running = true;
        thread = new Thread(this, "rfcomm-reader");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                byte[] apdu = readFrame();
                if (apdu != null) {
                    answer(apdu);
                }
            } catch (IOException e) {
                // the pipe reports a writer thread that has ended; the next write revives it
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** Returns the APDU of the next frame whose LRC holds, or null for a bad frame. */
    private byte[] readFrame() throws IOException {
        byte[] head = readFully(3);
        byte[] apdu = readFully(head[2] & 0xFF);
        byte[] lrc = readFully(1);
        int x = 0;
        for (byte b : head) x ^= b;
        for (byte b : apdu) x ^= b;
        return (x & 0xFF) == (lrc[0] & 0xFF) ? apdu : null;
    }

    private byte[] readFully(int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = fromTerminal.read(buf, off, n - off);
            if (r < 0) throw new IOException("closed");
            off += r;
        }
        return buf;
    }

    private void answer(byte[] apdu) throws IOException {
        if ((apdu[0] & 0xFF) != 0xDE) {
            reply("6E00");
            return;
        }
        Map<String, String> data = apdu.length > 5 ? parse(hex(apdu).substring(10)) : new LinkedHashMap<>();
        if (data.containsKey("E0")) {
            data = parse(data.get("E0"));
        }
        switch (apdu[1] & 0xFF) {
            case 0xD1:
                startTransaction(data);
                break;
            case 0xD2:
                continueTransaction(data);
                break;
            case 0xD0:
                transaction = null;
                reply("9000");
                break;
            default:
                reply("6D00");
        }
    }

    private void startTransaction(Map<String, String> terminal) throws IOException {
        atc++;
        transaction = new LinkedHashMap<>();
        transaction.put("82", "3C00");
        transaction.put("50", hex("VISA CREDIT".getBytes(StandardCharsets.US_ASCII)));
        transaction.put("5A", pan);
        transaction.put("5F20", hex(holderName.getBytes(StandardCharsets.US_ASCII)));
        transaction.put("5F24", "281231");
        transaction.put("5F2A", "0356");
        transaction.put("95", "0000008000");
        transaction.put("9A", terminal.get("9A"));
        transaction.put("9F21", terminal.get("9F21"));
        transaction.put("9C", terminal.get("9C"));
        transaction.put("9F02", terminal.get("9F02"));
        transaction.put("9F10", "06010A03A00000");
        transaction.put("9F36", String.format("%04X", atc));
        byte[] un = new byte[4];
        random.nextBytes(un);
        transaction.put("9F37", hex(un));
        transaction.put("9F26", cryptogram("80"));
        transaction.put("9F27", "80");
        transaction.put("9F34", "1E0300");
        transaction.put("DFAE5A", pan.substring(0, 6) + "FFFFFF" + pan.substring(pan.length() - 4));
        reply(template("E4", transaction, "82", "50", "5A", "5F20", "5F24", "5F2A", "95", "9A", "9C", "9F02",
                "9F10", "9F21", "9F26", "9F27", "9F34", "9F36", "9F37", "DFAE5A") + "9000");
    }

    private void continueTransaction(Map<String, String> issuer) throws IOException {
        if (transaction == null) {
            reply("6985");
            return;
        }
        boolean approved = "3030".equals(issuer.get("8A"));
        String cid = approved ? "40" : "00";
        transaction.put("8A", issuer.get("8A") == null ? "5A33" : issuer.get("8A"));
        transaction.put("9F27", cid);
        transaction.put("9F26", cryptogram(cid));
        if (approved) {
            reply(template("E3", transaction, "82", "50", "5F20", "5F24", "95", "9A", "9C", "9F02", "9F10",
                    "9F26", "9F27", "9F36", "9F37", "DFAE5A") + "9000");
        } else {
            reply(template("E5", transaction, "8A", "9F02", "9F26", "9F27", "95", "9F36") + "9000");
        }
        transaction = null;
    }

    /** MAC (DES-EDE CBC, last block) over amount, unpredictable number, ATC and the cryptogram kind. */
    private String cryptogram(String cid) {
        try {
            // The MAC input here is only amount, unpredictable number, ATC and the cryptogram
            // kind, while a real EMV card computes its cryptogram over the wider set of terminal
            // and card data that its CDOL names.
            String data = transaction.get("9F02") + transaction.get("9F37") + transaction.get("9F36") + cid;
            byte[] in = bytes(data);
            byte[] block = new byte[(in.length + 7) / 8 * 8];
            System.arraycopy(in, 0, block, 0, in.length);
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cardKey, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = c.doFinal(block);
            return hex(out).substring(out.length * 2 - 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String template(String tag, Map<String, String> values, String... tags) {
        StringBuilder body = new StringBuilder();
        for (String t : tags) {
            String v = values.get(t);
            if (v != null) {
                body.append(t).append(String.format("%02X", v.length() / 2)).append(v);
            }
        }
        int len = body.length() / 2;
        return tag + (len > 127 ? "81" : "") + String.format("%02X", len) + body;
    }

    private void reply(String apduHex) throws IOException {
        byte[] apdu = bytes(apduHex);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x01);
        frame.write(0x00);
        frame.write(apdu.length);
        frame.write(apdu);
        int x = 0;
        for (byte b : frame.toByteArray()) x ^= b;
        frame.write(x);
        toTerminal.write(frame.toByteArray());
        toTerminal.flush();
    }

    /** BER-TLV at one level: tag -> value hex. */
    static Map<String, String> parse(String hex) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = 0;
        while (i + 4 <= hex.length()) {
            int t = i;
            if ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                i += 2;
                while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0) i += 2;
            }
            i += 2;
            String tag = hex.substring(t, i);
            int len = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if (len == 0x81) {
                len = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
            }
            if (i + len * 2 > hex.length()) break;
            map.put(tag, hex.substring(i, i + len * 2));
            i += len * 2;
        }
        return map;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
}
