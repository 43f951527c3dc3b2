/*
 * Stand-in for the card reader (the QPOS device) at the far end of a serial line. It reads the
 * 'M' frames that the SDK writes ('M', two bytes giving the length after the first four, command id, command code, sub code,
 * timeout, two data-length bytes, data, XOR check byte) and answers each command that the console
 * demos' jobs send, as a reader would, with a result frame (command id 0x24, code and sub code
 * echoed, result byte 0, data):
 *   0x22/0x00  reader info (also the re-poll after a bad swipe): ASCII "key=value;" fields
 *   0x11/0x30  device info as MPOSService asks it: length-prefixed versions, battery and flags
 *   0x16/0x20  card trade: a swiped magnetic card, track data in the encrypted-track layout; or,
 *              when the card sits in the chip slot, 0x01 (chip card)
 *   0x16/0x30  EMV start on the chip: first GENERATE AC, an ARQC that goes online, with the card's
 *              and the transaction's data as TLV; a chip of several applications first answers
 *              result 2 and their labels, and 0x16/0x31 (the index picked) then starts on that one
 *   0x16/0x40  issuer's answer: second GENERATE AC on its response code (tag 8A), a TC when it
 *              is "00", else an AAC
 *   0x17/0xB0  trade log of the swiped trades: 00 clear, 01 count (one byte), 02 a trade (four-byte
 *              index from 0): its index, then its card data as the trade gave it, 03 clear one
 *              (index), 04 clear the last; the status goes back in the sub code, 00 done, 01 not
 *              with the request echoed
 *   0x10/0x71  PIN: an ISO 9564 format 0 PIN block for the card number sent (for its own card's
 *              when none or a masked one is sent), with its KSN
 *   reset      (command id 0x20): ends the trade under way, answered with command id 0x20
 *   0x10/0x00  the reader's ids, length-prefixed: PSAM id, POS id, merchant id and vendor code
 *              (none set), device number, PSAM number, CSN (none), the status of master keys 0-4
 *              (01 loaded by 0x10/0xE2, 00 the factory key), keypad (01)
 *   0x10/0xE2  master key: the key under the master key it replaces (the factory key in a slot
 *              never loaded), its check value (8 bytes), the key index; kept when the check value
 *              starts as the clear key's (result 0), else result 0x08
 *   0x10/0xF0  work keys (PIN, track, MAC key blocks: length, key under the master key, check
 *              value; then the master key's index, when given): result 0 when each key's check
 *              value is that of the clear key (the clear key encrypting zeros), 0x08 when one
 *              differs; an all-FF check value is not checked. The MAC key is kept for that index
 *   0x11/0x10  MAC of whole blocks under the MAC key of index 0: single DES CBC (ANSI X9.9) under
 *              its left half; 0x11/0x12 the same data and a key index byte: the ANSI X9.19 MAC
 *              under the double-length MAC key; result 1 when no MAC key is loaded
 *   0x10/0xF2  DUKPT initial keys: two reserved bytes, the key group, then for track, EMV and PIN
 *              data the KSN (10 bytes), the IPEK under master key 0 (16) and its check value (8):
 *              result 0 when each check value starts as the clear IPEK's, 0x08 when one differs
 *   0x16/0x60  chip power on: status (01 powered, 00 no card in the slot), a KSN, the chip's ATR
 *              length twice and its ATR; 0x16/0x80 powers it off
 *   0x16/0x70  APDU to the chip: SELECT of the chip's application gets its FCI and 9000, SELECT of
 *              another 6A82, any other instruction 6D00; 0x17/0x10 the same to the card in the
 *              contactless field, 0x17/0x20 powers the field off
 *   0x17/0xA0  EMV application table, 0x17/0xA1 CAPK table: an operation byte (01 clear, 02 add,
 *              03 delete, 05 update, 06 read back) and TLV; an application is keyed by its AID
 *              (9F06), an application update without an AID goes to every application, a CAPK
 *              by RID (9F06) and index (9F22) and is refused (result 1) when its checksum (DF03)
 *              is not the SHA-1 of RID, index, modulus (DF02) and exponent (DF04)
 *   0x17/0x80  Mifare Classic card in the field: 01 poll (card type, ATQA, SAK, UID), 02 key A/B
 *              authentication of a block's sector (UID and the sector key FFFFFFFFFFFF), 03 read
 *              of a block of the authenticated sector (block 0 holds UID, BCC, SAK, ATQA), 04
 *              write of 16 bytes to such a block (block 0 is read-only); each reply is the operation byte, a status byte (00 done, 01 refused) and its data
 *   0x17/0xD0  Felica card in the field: 01 power on (response code 01, IDm, PMm, system code), 02 a
 *              Felica command (length-prefixed): Request Response (04, IDm) gets 05, IDm, mode 00,
 *              Polling (00) gets 01, IDm, PMm; 03 power off; each reply the op and a status byte
 *   0x23/0x30  LED by type (fixed colour by name, or RGB as six hex digits), direction, status,
 *              timings: the status goes back in the sub code, 00 lit as asked, 01 an unknown colour
 *   0x11/0x30  device info before a firmware update: boot, firmware and hardware versions and the
 *              serial number, length-prefixed, then the charging and low-battery flags (00 no)
 *   0x11/0x21  data encryption: two reserved bytes, padding mode, key index, two length bytes, the
 *              data; DES-EDE ECB under the reader's data key (one key, whatever the index); the
 *              status goes back in the sub code, 00 with the cipher text, 01 when the data is not
 *              whole 8-byte blocks or its length is not the one given
 *   0x10/0xF3  session key (two bytes: order, key type 03 PIN or 04 data): a fresh 16-byte key for
 *              the party whose RSA key the reader holds: region, that key's modulus and exponent
 *              (two-byte lengths), the session key under the transport key (single DES, key all
 *              zeros), its check value (three bytes); status 00 in the sub code
 *   0x41/0x10  custom display: an alignment byte, the text, a 00 end; result 0 when shown
 *   0x17/0x50  memory (business) card write, 0x17/0x40 read: two reserved bytes, card type,
 *              02, vendor id (two bytes), a length-prefixed parameter, on a write a PIN-update
 *              flag, 00, the start address, the length (two bytes) and on a write the data; the
 *              card holds 256 bytes, a read answers the bytes asked
 *   0x16/0x90  parameter segment (00 EMV applications, 01 CAPKs, 02 and 03 user data) opened for
 *              a read (00) or a write (01) of a size (four bytes); a write makes an EMV segment
 *              that size (user data is kept, a segment growing to hold what is written at its
 *              offset), and the reply is the segment's size; 0x16/0xA0 writes a chunk (four-byte offset,
 *              two-byte length, data) to it, 0x16/0xA1 reads one (offset, length), 0x16/0x91
 *              closes it
 *   0x20/0xD0  shutdown time set (two bytes, seconds), 0x20/0xE0 read; 0x22/0x70 sleep time set
 *              (four bytes), 0x22/0x80 read; the status goes back in the sub code
 *   0x11/0x13  CBC MAC under the data key, in frames: two reserved bytes, key index, mode, last
 *              frame flag, two length bytes, then (after the first frame) the 8-byte chaining
 *              value the reader gave, and the data (whole blocks); each frame is answered with
 *              the last cipher block, the chaining value or, on the last frame, the MAC
 *   0x11/0xA1  certificate store: type (01 device, 02 server signing, 03 server encryption, 04
 *              chain), two-byte offset, two-byte length, data; 0x11/0xA2 reads a certificate
 *              from an offset in chunks of up to 128 bytes, result 2 while more follow, 0 with
 *              the last, 1 when there is none
 *   0x16/0x51  tags of the chip trade under way: three bytes (encryption, card type), the tag
 *              count, the tags one after another; the reply holds each tag the chip gave as TLV
 *   0x17/0x30  amount confirmation: the cardholder presses the confirm key (0E)
 *   0x23/0x20  key check value: two reserved bytes, key index, key type (00 the master key of
 *              that index, 02 the data key), length; that many bytes of the key encrypting zeros
 *   0x10/0xF5  TR-31 key block: key slot, two length bytes, the block in ASCII; result 0 with the
 *              block's key usage (length-prefixed) when both lengths hold, else 1; 0x11/0x60 the
 *              KSN loaded after it: four bytes of KSN set, three length-prefixed KSNs of 10 or 12
 *              bytes, result 0 when so
 * Firmware blocks come in the update frames that a firmware image holds: 'D', 'P', two bytes,
 * the data length (two bytes), the block's four-byte offset, a reserved byte, an XOR check byte
 * over all the others, the data. A block is taken when its check holds and its offset is the
 * number of bytes taken so far; the reply is an update frame with status 0 (taken), 2 (bad
 * check) or 6 (out of order) at byte 6 and the count of blocks taken as its data.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
    /** The chip's application and the key its application cryptograms are made under (DES-EDE, K1 K2 K1). */
    static final String AID = "A0000003330101";
    /** The chip's answer to reset: T=0, TB1 and TC1 zero, five historical bytes. */
    static final byte[] ATR = hex("3B6500002063CB6A00");
    private static final byte[] CARD_KEY = hex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
    /** The terminal master key that the work keys come encrypted under (DES-EDE, K1 K2 K1). */
    private static final byte[] MASTER_KEY = hex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
    /** The reader's PSAM and POS ids. */
    private static final byte[] PSAM_ID = hex("0000000000000001");
    private static final byte[] POS_ID = hex("5153490020261214");
    /** The master keys loaded, and the MAC keys kept, by key index. */
    private final Map<Integer, byte[]> masterKeys = new HashMap<>();
    private final Map<Integer, byte[]> macKeys = new HashMap<>();

    /** The key the reader encrypts the app's data under (DES-EDE, K1 K2 K1). */
    private static final byte[] DATA_KEY = hex("11111111111111112222222222222222");

    /** The party (the acquirer's host) that the session keys the reader makes are sent to, by its RSA key. */
    public static final KeyPair SESSION_KEY_RECEIVER = rsaKeyPair();

    private final InputStream in;
    private final OutputStream out;
    private final boolean chipInserted;
    /** The chip's applications (AID, label); with more than one the cardholder picks one. */
    private static final String[][] CHIP_APPS = {{AID, "CREDIT"}, {"A0000003330102", "DEBIT"}};
    private final int chipApps;
    /** The application picked, and the EMV start request that waits for the pick. */
    private int app = 0;
    private byte[] pendingStart;
    /** Whether the next CBC MAC frame carries the chaining value. */
    private boolean macChained;
    private int counter = 0;
    /** The chip's application transaction counter and the transaction the chip is working on. */
    private int atc = 0;
    private byte[] transaction;
    /** The card's and the transaction's data the chip last gave. */
    private byte[] lastIcc = new byte[0];
    /** The EMV applications (by AID) and CA public keys (by RID and index) the reader holds. */
    private final Map<String, Map<String, byte[]>> apps = new HashMap<>();
    private final Map<String, Map<String, byte[]>> capks = new HashMap<>();
    /** The Mifare Classic card: UID, ATQA, SAK, the sector keys, and the sector authenticated (-1 none). */
    static final byte[] MIFARE_UID = hex("A1B2C3D4");
    private static final byte[] MIFARE_ATQA = hex("0004");
    private static final byte MIFARE_SAK = 0x08;
    private static final byte[] MIFARE_KEY = hex("FFFFFFFFFFFF");
    private int mifareSector = -1;
    private final Map<Integer, byte[]> mifareBlocks = new HashMap<>();
    /** The Felica card's IDm, PMm and system code. */
    static final byte[] FELICA_IDM = hex("012E4CD5A2B3C4D5");
    private static final byte[] FELICA_PMM = hex("0120220427674EFF");
    private static final byte[] FELICA_SYSTEM = hex("0003");
    /** The firmware blocks and bytes taken so far. */
    private int firmwareBlocks = 0;
    private int firmwareBytes = 0;
    /** The shutdown time (two bytes) and sleep time (four bytes), in seconds. */
    private byte[] shutdownTime = hex("0258");
    private byte[] sleepTime = hex("0000003C");
    /** The certificates stored, by type. */
    private final Map<Integer, byte[]> certificates = new HashMap<>();
    /** The parameter segments by number, and the one opened. */
    private final Map<Integer, byte[]> segments = new HashMap<>();
    private int segment = -1;
    /** The trade log: the card data of each swiped trade. */
    private final List<byte[]> tradeLog = new ArrayList<>();
    /** The memory (business) card in the reader. */
    private final byte[] memoryCard = new byte[256];

    public ReaderStandIn(InputStream in, OutputStream out) {
        this(in, out, false);
    }

    /** With chipInserted the card is in the chip slot and the trade is an EMV one. */
    public ReaderStandIn(InputStream in, OutputStream out, boolean chipInserted) {
        this(in, out, chipInserted ? 1 : 0);
    }

    /** A chip holding chipApps applications (0: no chip, the card is swiped). */
    public ReaderStandIn(InputStream in, OutputStream out, int chipApps) {
        this.in = in;
        this.out = out;
        this.chipInserted = chipApps > 0;
        this.chipApps = Math.min(chipApps, CHIP_APPS.length);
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
        } while (b != 'M' && b != 'D');
        if (b == 'D') return readUpdateFrame(in);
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

    /** The rest of an update frame whose 'D' has been read: header to byte 11, then the data. */
    public static byte[] readUpdateFrame(InputStream in) throws IOException {
        byte[] head = new byte[12];
        head[0] = 'D';
        for (int n = 1; n < 12; ) {
            int r = in.read(head, n, 12 - n);
            if (r < 0) return null;
            n += r;
        }
        byte[] f = new byte[12 + (((head[4] & 0xFF) << 8) | (head[5] & 0xFF))];
        System.arraycopy(head, 0, f, 0, 12);
        for (int n = 12; n < f.length; ) {
            int r = in.read(f, n, f.length - n);
            if (r < 0) return null;
            n += r;
        }
        return f;
    }

    /** The reply frame for one command frame; a frame with a bad check byte gets no reply. */
    byte[] answer(byte[] frame) {
        if (frame.length >= 12 && frame[0] == 'D') {
            return firmwareBlock(frame);
        }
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
            return reply(code, sub, 0, chipInserted ? new byte[]{0x01, 0x00} : swipe());
        } else if (code == 0x16 && sub == 0x30 && chipInserted && chipApps > 1) {
            pendingStart = data;
            return reply(code, sub, 2, appList());
        } else if (code == 0x16 && sub == 0x30 && chipInserted) {
            app = 0;
            return reply(code, sub, 0, emvStart(data));
        } else if (code == 0x16 && sub == 0x31 && pendingStart != null && data.length == 1 && (data[0] & 0xFF) < chipApps) {
            app = data[0];
            byte[] start = pendingStart;
            pendingStart = null;
            return reply(code, sub, 0, emvStart(start));
        } else if (code == 0x16 && sub == 0x40 && chipInserted && transaction != null) {
            return reply(code, sub, 0, emvOnlineResult(data));
        } else if (code == 0x17 && sub == 0xB0 && data.length > 0) {
            int op = data[0], i = data.length == 5 ? new BigInteger(1, copy(data, 1, 4)).intValue() : -1;
            boolean one = (op == 2 || op == 3) && i >= 0 && i < tradeLog.size();
            if (!(op == 0 || op == 1 || one || (op == 4 && !tradeLog.isEmpty()))) return reply(code, 1, 0, data);
            byte[] r = op == 1 ? new byte[]{(byte) tradeLog.size()} : new byte[0];
            if (op == 2) {
                r = new byte[tradeLog.get(i).length + 1];
                r[0] = (byte) i;
                System.arraycopy(tradeLog.get(i), 0, r, 1, r.length - 1);
            } else if (op == 0) {
                tradeLog.clear();
            } else if (op != 1) {
                tradeLog.remove(op == 3 ? i : tradeLog.size() - 1);
            }
            return reply(code, 0, 0, r);
        } else if (code == 0x10 && sub == 0x71) {
            return reply(code, sub, 0, pinReply(data));
        } else if (frame[3] == 0x20) {
            // the reset (command id 0x20) ends the trade under way and is answered with its id
            pendingStart = null;
            byte[] r = reply(code, sub, 0, new byte[0]);
            r[3] = 0x20;
            r[r.length - 1] = xor(r, r.length - 1);
            return r;
        } else if (code == 0x10 && sub == 0xF0) {
            return reply(code, sub, workKeysCheck(data) ? 0 : 0x08, new byte[0]);
        } else if (code == 0x10 && sub == 0x00) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (byte[] id : new byte[][]{PSAM_ID, POS_ID, {}, {}, ascii("SN0001"), ascii("PSAM0001"), {}}) field(o, id);
            for (int i = 0; i < 5; i++) field(o, new byte[]{(byte) (masterKeys.containsKey(i) ? 1 : 0)});
            field(o, new byte[]{1});
            return reply(code, sub, 0, o.toByteArray());
        } else if (code == 0x10 && sub == 0xE2 && data.length > 9 && (data.length - 9) % 8 == 0) {
            byte[] key = des(masterKey(data[data.length - 1]), copy(data, 0, data.length - 9), Cipher.DECRYPT_MODE);
            boolean ok = Arrays.equals(copy(des(key, new byte[8], Cipher.ENCRYPT_MODE), 0, 3), copy(data, data.length - 9, 3));
            if (ok) masterKeys.put((int) data[data.length - 1], key);
            return reply(code, sub, ok ? 0 : 0x08, new byte[0]);
        } else if (code == 0x11 && (sub == 0x10 || sub == 0x12) && data.length >= 8 && data.length % 8 <= (sub == 0x12 ? 1 : 0)) {
            byte[] key = macKeys.get(data.length % 8 == 1 ? (int) data[data.length - 1] : 0);
            byte[] msg = copy(data, 0, data.length / 8 * 8);
            if (key == null) return reply(code, sub, 1, new byte[0]);
            if (sub == 0x10) return reply(code, sub, 0, cbcMac(copy(key, 0, 8), new byte[8], msg));
            // X9.19: single DES CBC under the left half to the last block, that block under the whole key
            byte[] last = copy(msg, msg.length - 8, 8);
            byte[] iv = msg.length > 8 ? cbcMac(copy(key, 0, 8), new byte[8], copy(msg, 0, msg.length - 8)) : new byte[8];
            for (int i = 0; i < 8; i++) last[i] ^= iv[i];
            return reply(code, sub, 0, des(key, last, Cipher.ENCRYPT_MODE));
        } else if (code == 0x10 && sub == 0xF2 && data.length == 3 + 3 * 34) {
            return reply(code, sub, ipekCheck(data) ? 0 : 0x08, new byte[0]);
        } else if (code == 0x16 && sub == 0x60) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(chipInserted ? 1 : 0);
            o.write(nextKsn(), 0, 10);
            o.write(ATR.length);
            field(o, ATR);
            return reply(code, sub, 0, o.toByteArray());
        } else if ((code == 0x17 && sub == 0x20) || (code == 0x16 && sub == 0x80)) {
            return reply(code, sub, 0, new byte[0]);
        } else if ((code == 0x16 && sub == 0x70) || (code == 0x17 && sub == 0x10)) {
            byte[] r = apdu(data);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(1);
            o.write(r.length);
            field(o, r);
            return reply(code, sub, 0, o.toByteArray());
        } else if (code == 0x11 && sub == 0x30) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            field(o, ascii("1.0"));
            field(o, ascii("1.0.0"));
            field(o, ascii("stand-in"));
            field(o, ascii("SN0001"));
            field(o, new byte[]{0});
            field(o, new byte[]{0});
            return reply(code, sub, 0, o.toByteArray());
        } else if (code == 0x23 && sub == 0x30) {
            return reply(code, led(data) ? 0x00 : 0x01, 0, new byte[0]);
        } else if (code == 0x11 && sub == 0x21) {
            int n = data.length >= 6 ? ((data[4] & 0xFF) << 8) | (data[5] & 0xFF) : -1;
            boolean ok = n > 0 && n % 8 == 0 && n == data.length - 6;
            return reply(code, ok ? 0 : 1, 0, ok ? des(DATA_KEY, copy(data, 6, n), Cipher.ENCRYPT_MODE) : new byte[0]);
        } else if (code == 0x10 && sub == 0xF3 && data.length >= 2 && (data[1] == 0x03 || data[1] == 0x04)) {
            return reply(code, 0, 0, sessionKey());
        } else if (code == 0x17 && (sub == 0x40 || sub == 0x50) && data.length >= 9) {
            byte[] read = memoryCard(data, sub == 0x50);
            return reply(code, sub, read == null ? 1 : 0, read == null ? new byte[0] : read);
        } else if (code == 0x16 && sub == 0x90 && data.length == 7) {
            segment = data[1];
            int size = new BigInteger(1, copy(data, 2, 4)).intValue();
            byte[] seg = segments.getOrDefault(segment, new byte[0]);
            if (data[0] == 1) segments.put(segment, Arrays.copyOf(seg, segment < 2 ? size : Math.max(size, seg.length)));
            return reply(code, sub, 0, hex(String.format("%08X", segments.getOrDefault(segment, new byte[0]).length)));
        } else if (code == 0x16 && (sub == 0xA0 || sub == 0xA1) && data.length >= 6 && segments.containsKey(segment)) {
            byte[] seg = segments.get(segment);
            int offset = new BigInteger(1, copy(data, 0, 4)).intValue(), n = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
            if (sub == 0xA0 && segment >= 2 && offset + n > seg.length) segments.put(segment, seg = Arrays.copyOf(seg, offset + n));
            if (offset + n > seg.length || (sub == 0xA0 && data.length != 6 + n)) return reply(code, sub, 1, new byte[0]);
            if (sub == 0xA1) return reply(code, sub, 0, copy(seg, offset, n));
            System.arraycopy(data, 6, seg, offset, n);
            return reply(code, sub, 0, new byte[0]);
        } else if (code == 0x16 && sub == 0x91 && data.length == 2 && data[1] == segment) {
            segment = -1;
            return reply(code, sub, 0, new byte[0]);
        } else if ((code == 0x20 && sub == 0xD0 && data.length == 2) || (code == 0x22 && sub == 0x70 && data.length == 4)) {
            if (code == 0x20) shutdownTime = data; else sleepTime = data;
            return reply(code, 0, 0, new byte[0]);
        } else if ((code == 0x20 && sub == 0xE0) || (code == 0x22 && sub == 0x80)) {
            return reply(code, 0, 0, code == 0x20 ? shutdownTime : sleepTime);
        } else if (code == 0x11 && sub == 0x13 && data.length >= 7) {
            int skip = macChained ? 8 : 0;
            byte[] iv = macChained ? copy(data, 7, 8) : new byte[8];
            byte[] mac = cbcMac(DATA_KEY, iv, copy(data, 7 + skip, data.length - 7 - skip));
            macChained = data[4] == 0 && mac != null;
            return mac == null ? reply(code, sub, 1, new byte[0]) : reply(code, sub, 0, mac);
        } else if (code == 0x11 && sub == 0xA1 && data.length >= 5) {
            int offset = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF), n = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
            byte[] c = offset == 0 ? new byte[0] : certificates.getOrDefault((int) data[0], new byte[0]);
            if (n != data.length - 5 || offset > c.length) return reply(code, sub, 1, new byte[0]);
            c = Arrays.copyOf(c, offset + n);
            System.arraycopy(data, 5, c, offset, n);
            certificates.put((int) data[0], c);
            return reply(code, sub, 0, new byte[0]);
        } else if (code == 0x11 && sub == 0xA2 && data.length == 3) {
            byte[] c = certificates.get((int) data[0]);
            int offset = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            if (c == null || offset >= c.length) return reply(code, sub, 1, new byte[0]);
            int n = Math.min(128, c.length - offset);
            return reply(code, sub, offset + n == c.length ? 0 : 2, copy(c, offset, n));
        } else if (code == 0x16 && sub == 0x51 && data.length >= 4) {
            Map<String, byte[]> icc = parseTlv(lastIcc);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int p = 4; p < data.length; ) {
                int n = (data[p] & 0x1F) == 0x1F ? 2 : 1;
                String tag = hexString(copy(data, p, Math.min(n, data.length - p)));
                if (icc.containsKey(tag)) tlv(o, tag, icc.get(tag));
                p += n;
            }
            return reply(code, sub, 0, o.toByteArray());
        } else if (code == 0x17 && sub == 0x30) {
            return reply(code, sub, 0, new byte[]{0x0E});
        } else if (code == 0x23 && sub == 0x20 && data.length == 5 && (data[3] == 0 || data[3] == 2)) {
            byte[] kcv = des(data[3] == 0 ? masterKey(data[2]) : DATA_KEY, new byte[8], Cipher.ENCRYPT_MODE);
            return reply(code, sub, 0, copy(kcv, 0, Math.min(data[4], 8)));
        } else if (code == 0x41 && sub == 0x10) {
            boolean shown = data.length >= 2 && data[data.length - 1] == 0
                    && (data[0] == 0x00 || data[0] == 0x20 || data[0] == 0x40 || data[0] == (byte) 0x80);
            return reply(code, sub, shown ? 0 : 1, new byte[0]);
        } else if (code == 0x17 && sub == 0xD0 && data.length > 0) {
            return reply(code, sub, 0, felica(data));
        } else if (code == 0x17 && sub == 0x80 && data.length > 0) {
            return reply(code, sub, 0, mifare(data));
        } else if (code == 0x17 && (sub == 0xA0 || sub == 0xA1) && data.length > 0) {
            byte[] r = emvTable(sub == 0xA0 ? apps : capks, sub == 0xA1, data);
            return reply(code, sub, r == null ? 1 : 0, r == null ? new byte[0] : r);
        } else if (code == 0x10 && sub == 0xF5 && data.length > 9) {
            String block = new String(data, 3, data.length - 3, StandardCharsets.US_ASCII);
            boolean ok = ((data[1] & 0xFF) << 8 | (data[2] & 0xFF)) == block.length() && block.substring(1, 5).equals(String.format("%04d", block.length()));
            return reply(code, sub, ok ? 0 : 1, ok ? new byte[]{2, (byte) block.charAt(5), (byte) block.charAt(6)} : new byte[]{0});
        } else if (code == 0x11 && sub == 0x60 && data.length > 5) {
            int n = data[4] & 0xFF;
            return reply(code, sub, data.length == 4 + 3 * (1 + n) && (n == 10 || n == 12) ? 0 : 1, new byte[0]);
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
        tradeLog.add(o.toByteArray());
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
        field(o, pinBlock(PIN, cardNo.matches("[0-9]+") ? cardNo : PAN));
        return o.toByteArray();
    }

    /**
     * The request: EMV option, transaction type, date and time (yyyyMMddHHmmss) and a marker (FF:
     * four amount bytes and four currency bytes follow, else six and two), then the amount as
     * length-prefixed ASCII. The chip answers the first GENERATE AC with an ARQC (go online).
     */
    private byte[] emvStart(byte[] req) {
        boolean shortAmount = (req[9] & 0xFF) == 0xFF;
        int p = 10 + (shortAmount ? 4 : 6);
        int currencyLen = shortAmount ? 4 : 2;
        byte[] currency = copy(req, p + currencyLen - 2, 2);
        p += currencyLen;
        String amount = new String(req, p + 1, (req[p] & 0xFF) - 1, StandardCharsets.US_ASCII).trim();
        while (amount.length() < 12) amount = "0" + amount;
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        atc++;
        // amount, currency, date, type, unpredictable number, ATC: the data the cryptograms cover
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(hex(amount), 0, 6);
        t.write(currency, 0, 2);
        t.write(req, 3, 3);
        t.write(req[1]);
        t.write(unpredictable, 0, 4);
        t.write(atc >> 8);
        t.write(atc);
        transaction = t.toByteArray();
        lastIcc = iccData(0x80, cryptogram(transaction));
        return emvResult(0x03, 0x00, lastIcc);
    }

    /** The issuer's answer as TLV; response code (8A) "00" gets a TC, any other an AAC. */
    private byte[] emvOnlineResult(byte[] tlv) {
        byte[] arc = new byte[2];
        for (int p = 0; p + 2 <= tlv.length; p += 2 + (tlv[p + 1] & 0xFF)) {
            if ((tlv[p] & 0xFF) == 0x8A) arc = copy(tlv, p + 2, 2);
        }
        boolean approved = arc[0] == '0' && arc[1] == '0';
        byte[] data = new byte[transaction.length + 2];
        System.arraycopy(transaction, 0, data, 0, transaction.length);
        System.arraycopy(arc, 0, data, transaction.length, 2);
        byte[] icc = iccData(approved ? 0x40 : 0x00, cryptogram(data));
        transaction = null;
        return approved ? emvResult(0x01, 0x03, icc) : emvResult(0x02, 0x05, icc);
    }

    /** Kind byte, plain-TLV mode, result (01 approved, 02 declined, 03 online), pack type, no scripts or forced acceptance, the ICC data. */
    private static byte[] emvResult(int result, int packType, byte[] icc) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        o.write(0x00);
        o.write(result);
        o.write(packType);
        o.write(0);
        o.write(0);
        o.write(icc.length >> 8);
        o.write(icc.length);
        o.write(icc, 0, icc.length);
        return o.toByteArray();
    }

    /** The chip's applications to pick from: their count, then each: two reserved bytes, the length-prefixed label. */
    private byte[] appList() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(chipApps);
        for (int i = 0; i < chipApps; i++) {
            o.write(0);
            o.write(0);
            field(o, ascii(CHIP_APPS[i][1]));
        }
        return o.toByteArray();
    }

    /** The card's data and the transaction's, with the cryptogram and its kind (9F27). */
    private byte[] iccData(int cid, byte[] ac) {
        String pan = PAN.length() % 2 == 0 ? PAN : PAN + "F";
        String track2 = PAN + "D" + EXPIRY + SERVICE_CODE;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        tlv(o, "4F", hex(CHIP_APPS[app][0]));
        tlv(o, "5A", hex(pan));
        tlv(o, "57", hex(track2.length() % 2 == 0 ? track2 : track2 + "F"));
        tlv(o, "5F20", ascii(HOLDER));
        tlv(o, "5F24", hex(EXPIRY + "31"));
        tlv(o, "9F02", copy(transaction, 0, 6));
        tlv(o, "5F2A", copy(transaction, 6, 2));
        tlv(o, "9A", copy(transaction, 8, 3));
        tlv(o, "9C", copy(transaction, 11, 1));
        tlv(o, "9F37", copy(transaction, 12, 4));
        tlv(o, "9F36", copy(transaction, 16, 2));
        tlv(o, "95", new byte[5]);
        tlv(o, "9F27", new byte[]{(byte) cid});
        tlv(o, "9F26", ac);
        return o.toByteArray();
    }

    /** Takes one firmware block of an update frame and answers with an update frame. */
    private byte[] firmwareBlock(byte[] f) {
        int offset = ((f[6] & 0xFF) << 24) | ((f[7] & 0xFF) << 16) | ((f[8] & 0xFF) << 8) | (f[9] & 0xFF);
        byte check = 0;
        for (int i = 0; i < f.length; i++) if (i != 11) check ^= f[i];
        int status = 0;
        if (check != f[11]) {
            status = 2;
        } else if (offset != firmwareBytes && offset != 0) {
            status = 6;
        } else {
            if (offset == 0) {
                firmwareBlocks = 0;
                firmwareBytes = 0;
            }
            firmwareBlocks++;
            firmwareBytes += f.length - 12;
        }
        byte[] r = new byte[14];
        r[0] = 'D';
        r[1] = 'P';
        r[2] = f[2];
        r[3] = f[3];
        r[5] = 2;
        r[6] = (byte) status;
        r[12] = (byte) (firmwareBlocks >> 8);
        r[13] = (byte) firmwareBlocks;
        for (int i = 0; i < r.length; i++) if (i != 11) r[11] ^= r[i];
        return r;
    }

    /** Writes the data to, or reads the bytes asked from, the memory card; null when out of range. */
    private byte[] memoryCard(byte[] req, boolean write) {
        // past the parameter, a write's PIN-update flag and the 00: the address, then the length
        int p = 8 + (req[6] & 0xFF) + (write ? 1 : 0);
        int q = write ? -1 : req.length - 2;
        for (int i = p; write && q < 0 && i + 2 <= req.length; i++) {
            if (i + 2 + (((req[i] & 0xFF) << 8) | (req[i + 1] & 0xFF)) == req.length) q = i;
        }
        if (q < p) return null;
        int address = q == p ? 0 : new BigInteger(1, copy(req, p, q - p)).intValue();
        int n = ((req[q] & 0xFF) << 8) | (req[q + 1] & 0xFF);
        if (address + n > memoryCard.length) return null;
        if (!write) return copy(memoryCard, address, n);
        System.arraycopy(req, q + 2, memoryCard, address, n);
        return new byte[0];
    }

    /** Whether the LEDs can light in the colour asked: type 0 a named colour, type 1 RRGGBB. */
    private static boolean led(byte[] req) {
        if (req.length < 2 || req.length < 2 + (req[1] & 0xFF)) return false;
        String colour = new String(req, 2, req[1] & 0xFF, StandardCharsets.US_ASCII).toLowerCase();
        if (req[0] == 0) return Arrays.asList("red", "green", "blue", "yellow", "white").contains(colour);
        return req[0] == 1 && colour.matches("[0-9a-f]{6}");
    }

    /** Operation byte, status, data: power on, one Felica command, power off. */
    private static byte[] felica(byte[] req) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(req[0]);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        if (req[0] == 0x01) {
            r.write(0x01);
            r.write(FELICA_IDM, 0, 8);
            r.write(FELICA_PMM, 0, 8);
            r.write(FELICA_SYSTEM, 0, 2);
            o.write(0);
            field(o, r.toByteArray());
        } else if (req[0] == 0x02 && req.length >= 5) {
            // two length bytes, then the command: its length byte, command code, parameters
            int cmd = req[4] & 0xFF;
            boolean forCard = req.length >= 13 && Arrays.equals(copy(req, 5, 8), FELICA_IDM);
            if (cmd == 0x04 && forCard) {
                r.write(0x05);
                r.write(FELICA_IDM, 0, 8);
                r.write(0x00);
            } else if (cmd == 0x00) {
                r.write(0x01);
                r.write(FELICA_IDM, 0, 8);
                r.write(FELICA_PMM, 0, 8);
            }
            if (r.size() == 0) {
                o.write(1);
            } else {
                o.write(0);
                o.write(0);
                o.write(r.size() + 1);
                o.write(r.size() + 1);
                o.write(r.toByteArray(), 0, r.size());
            }
        } else {
            o.write(req[0] == 0x03 ? 0 : 1);
        }
        return o.toByteArray();
    }

    /** Operation byte, status, data: poll, authenticate and read on the Mifare Classic card. */
    private byte[] mifare(byte[] req) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int op = req[0] & 0xFF;
        o.write(op);
        if (op == 0x01) {
            mifareSector = -1;
            o.write(0);
            o.write(0x01);
            o.write(MIFARE_ATQA, 0, 2);
            o.write(MIFARE_SAK);
            field(o, MIFARE_UID);
            o.write(0);
        } else if (op == 0x02 && req.length >= 4) {
            // key type, block, UID length, UID, key
            int block = req[2] & 0xFF, uidLen = req[3] & 0xFF;
            boolean ok = req.length >= 4 + uidLen + 6
                    && Arrays.equals(copy(req, 4, uidLen), MIFARE_UID)
                    && Arrays.equals(copy(req, 4 + uidLen, 6), MIFARE_KEY);
            mifareSector = ok ? block / 4 : -1;
            o.write(ok ? 0 : 1);
        } else if (op == 0x03 && req.length >= 2 && (req[1] & 0xFF) / 4 == mifareSector) {
            int block = req[1] & 0xFF;
            byte[] b = new byte[16];
            if (block == 0) {
                System.arraycopy(MIFARE_UID, 0, b, 0, 4);
                for (int i = 0; i < 4; i++) b[4] ^= MIFARE_UID[i];
                b[5] = MIFARE_SAK;
                System.arraycopy(MIFARE_ATQA, 0, b, 6, 2);
            } else if (mifareBlocks.containsKey(block)) {
                b = mifareBlocks.get(block);
            }
            o.write(0);
            o.write(block);
            field(o, b);
        } else if (op == 0x04 && req.length == 18 && req[1] != 0 && (req[1] & 0xFF) / 4 == mifareSector) {
            mifareBlocks.put(req[1] & 0xFF, copy(req, 2, 16));
            o.write(0);
        } else {
            o.write(1);
        }
        return o.toByteArray();
    }

    /** The chip's answer to a command APDU (CLA INS P1 P2 Lc data). */
    private static byte[] apdu(byte[] c) {
        if (c.length >= 5 && (c[1] & 0xFF) == 0xA4 && c[2] == 0x04) {
            byte[] aid = copy(c, 5, Math.min(c[4] & 0xFF, c.length - 5));
            if (!Arrays.equals(aid, hex(AID))) return hex("6A82");
            ByteArrayOutputStream fci = new ByteArrayOutputStream();
            tlv(fci, "84", aid);
            tlv(fci, "A5", tlvBytes("50", ascii("CREDIT")));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            tlv(o, "6F", fci.toByteArray());
            o.write(0x90);
            o.write(0x00);
            return o.toByteArray();
        }
        return hex("6D00");
    }

    /**
     * Clears, adds, deletes, updates or reads (its TLV) an entry of the table; an application
     * update without an AID updates every application. Null when the request is refused.
     */
    private static byte[] emvTable(Map<String, Map<String, byte[]>> table, boolean capk, byte[] req) {
        int op = req[0] & 0xFF;
        if (op == 0x01) {
            table.clear();
            return new byte[0];
        }
        Map<String, byte[]> t = parseTlv(copy(req, 1, req.length - 1));
        byte[] rid = t.get("9F06");
        if (!capk && rid == null && op == 0x05) {
            for (Map<String, byte[]> app : table.values()) app.putAll(t);
            return table.isEmpty() ? null : new byte[0];
        }
        if (rid == null || (capk && t.get("9F22") == null)) return null;
        String key = hexString(rid) + (capk ? hexString(t.get("9F22")) : "");
        if (op == 0x03) return table.remove(key) == null ? null : new byte[0];
        if (op == 0x06) {
            if (!table.containsKey(key)) return null;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> e : table.get(key).entrySet()) tlv(o, e.getKey(), e.getValue());
            return o.toByteArray();
        }
        if (op != 0x02 && op != 0x05) return null;
        if (op == 0x05 && table.containsKey(key)) {
            Map<String, byte[]> merged = new LinkedHashMap<>(table.get(key));
            merged.putAll(t);
            t = merged;
        }
        if (capk) {
            byte[] modulus = t.get("DF02"), exponent = t.get("DF04"), check = t.get("DF03");
            if (modulus == null || exponent == null) return null;
            if (check != null) {
                try {
                    MessageDigest sha = MessageDigest.getInstance("SHA-1");
                    sha.update(rid);
                    sha.update(t.get("9F22"));
                    sha.update(modulus);
                    sha.update(exponent);
                    if (!Arrays.equals(sha.digest(), check)) return null;
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        table.put(key, t);
        return new byte[0];
    }

    /** Tag (one or two bytes) to value; lengths in one byte or 81/82 form. */
    private static Map<String, byte[]> parseTlv(byte[] b) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        int p = 0;
        while (p < b.length) {
            int tagLen = (b[p] & 0x1F) == 0x1F ? 2 : 1;
            String tag = hexString(copy(b, p, Math.min(tagLen, b.length - p)));
            p += tagLen;
            if (p >= b.length) break;
            int len = b[p++] & 0xFF;
            if (len == 0x81) {
                len = b[p++] & 0xFF;
            } else if (len == 0x82) {
                len = ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
                p += 2;
            }
            if (p + len > b.length) break;
            m.put(tag, copy(b, p, len));
            p += len;
        }
        return m;
    }

    private static byte[] tlvBytes(String tag, byte[] v) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        tlv(o, tag, v);
        return o.toByteArray();
    }

    private static String hexString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02X", v));
        return s.toString();
    }

    /** The master key of a key index: the one loaded, else the factory key. */
    private byte[] masterKey(int index) {
        return masterKeys.getOrDefault(index, MASTER_KEY);
    }

    /**
     * Each of the three blocks: a length byte, the key (8 or 16 bytes) under the master key, its
     * check value (the rest); then the master key's index, when given. True, the MAC key kept,
     * when every check value starts with the clear key's.
     */
    private boolean workKeysCheck(byte[] req) {
        int p = 0;
        int[] at = {req.length, req.length, req.length};
        for (int k = 0; k < 3 && p < req.length; k++) {
            at[k] = p;
            p += 1 + (req[p] & 0xFF);
        }
        int index = p < req.length ? req[p] : 0;
        byte[] mac = null;
        for (int k = 0; k < 3; k++) {
            int len = at[k] < req.length ? req[at[k]] & 0xFF : 0;
            if (len == 0) continue;
            int keyLen = len - (len % 8 == 0 ? 8 : len % 8);
            byte[] check = copy(req, at[k] + 1 + keyLen, len - keyLen);
            byte[] key = des(masterKey(index), copy(req, at[k] + 1, keyLen), Cipher.DECRYPT_MODE);
            byte[] kcv = des(key, new byte[8], Cipher.ENCRYPT_MODE);
            boolean unchecked = true;
            for (byte b : check) unchecked &= b == (byte) 0xFF;
            for (int i = 0; i < 3 && !unchecked; i++) {
                if (check[i] != kcv[i]) return false;
            }
            if (k == 2) mac = key;
        }
        if (mac != null) macKeys.put(index, mac);
        return true;
    }

    /** Each of the three KSN, IPEK, check value blocks after the group: the check value starts as the clear IPEK's. */
    private boolean ipekCheck(byte[] req) {
        for (int p = 3; p < req.length; p += 34) {
            byte[] kcv = des(des(masterKey(0), copy(req, p + 10, 16), Cipher.DECRYPT_MODE), new byte[8], Cipher.ENCRYPT_MODE);
            for (int i = 0; i < 3; i++) {
                if (req[p + 26 + i] != kcv[i]) return false;
            }
        }
        return true;
    }

    /** Region, the receiver's modulus and exponent, a fresh key under the transport key, its check value. */
    private static byte[] sessionKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        RSAPublicKey receiver = (RSAPublicKey) SESSION_KEY_RECEIVER.getPublic();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        field(o, ascii("CN"));
        for (BigInteger v : new BigInteger[]{receiver.getModulus(), receiver.getPublicExponent()}) {
            byte[] b = v.toByteArray();
            if (b[0] == 0) b = copy(b, 1, b.length - 1);
            o.write(b.length >> 8);
            o.write(b.length);
            o.write(b, 0, b.length);
        }
        field(o, des(new byte[8], key, Cipher.ENCRYPT_MODE));
        field(o, copy(des(key, new byte[8], Cipher.ENCRYPT_MODE), 0, 3));
        return o.toByteArray();
    }

    private static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DES-EDE ECB of whole blocks under a single, double or triple length key. */
    private static byte[] des(byte[] key, byte[] data, int mode) {
        try {
            byte[] k = new byte[24];
            for (int i = 0; i < 24; i++) k[i] = key[i % key.length];
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last block of DES-EDE CBC over whole blocks; null when the data is not whole blocks. */
    private static byte[] cbcMac(byte[] key, byte[] iv, byte[] data) {
        if (data.length == 0 || data.length % 8 != 0) return null;
        try {
            byte[] k = new byte[24];
            for (int i = 0; i < 24; i++) k[i] = key[i % key.length];
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
            byte[] e = c.doFinal(data);
            return copy(e, e.length - 8, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DES-EDE CBC MAC under the card key over the data, zero padded: the application cryptogram. */
    private static byte[] cryptogram(byte[] data) {
        return cbcMac(CARD_KEY, new byte[8], Arrays.copyOf(data, (data.length + 7) / 8 * 8));
    }

    private static void tlv(ByteArrayOutputStream o, String tag, byte[] v) {
        byte[] t = hex(tag);
        o.write(t, 0, t.length);
        field(o, v);
    }

    private static byte[] copy(byte[] b, int from, int n) {
        byte[] c = new byte[n];
        System.arraycopy(b, from, c, 0, n);
        return c;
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
