package com.bbpos.codec;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.bbpos.bbdevice.Checksums;
import com.bbpos.bbdevice001.AudioSignalEncoder;
import com.bbpos.bbdevice001.Checksum;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.bbpos.AudioJackReader;

/**
 * The EmvSwipe audio-jack reader at the far end of the host's audio shadows. It reads each command
 * the phone plays (at the bit rate ControllerConfig.ratio, each bit ending high for 0 and low for 1,
 * after the leading zeros and the 0x01 start byte: code, sub code, 2-byte length, payload, CRC-8; 0xF1 acknowledgements are
 * ignored) and answers on the microphone in real time at the bit rate the session command's first
 * payload byte names (2000, 4000, else 7350 baud): the session command with its version, the device
 * information command with its data (firmware 3.4, 3.9 V on battery), terminal settings kept by
 * tag (update, then read back; an unknown tag is not found); every other command with
 * its acknowledgement, and the EMV flow on: EMV start -> amount asked, amount -> terminal time
 * asked, terminal time -> online step (PAN 4761730000000010), online result -> the text to display,
 * batch data and the result (approved when tag 8A is "00", else declined); an application picked ->
 * PIN asked; an APDU -> the card's status word; CAPKs kept by location (updated in chunks, then
 * listed); data in chunks enciphered under DATA_KEY (3DES ECB), answered part by part with the KSN.
 * swipe() and insert() present a card once the check-card command is acknowledged.
 */
public class AudioReaderStandIn extends AudioJackReader {
    private volatile int rate = 4000;
    /** Replies go out with a wrong checksum, as over an ill-set audio link. */
    public volatile boolean garbled;
    /**
     * Keyed by the tag's bytes as text, since byte arrays compare by identity.
     */
    private final Map<String, byte[]> settings = new HashMap<String, byte[]>();
    private final Map<Byte, byte[]> capks = new HashMap<Byte, byte[]>();
    /**
     * One buffer collects chunks for both CAPK updates and encryption, so the two must not
     * interleave.
     */
    private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    public static final byte[] DATA_KEY = "0123456789ABCDEF".getBytes();

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
        // Bit j ends at frame (j + 1) * 44100 / ratio (the bit rate auto-config settled); its
        // last frame is high for 0 and low for 1.
        int[] bits = new int[(int) (pcm.length / 2 * ControllerConfig.ratio / 44100)];
        for (int j = 0; j < bits.length; j++) {
            // At ratio 4000, bit 0 ends at frame 11 (44100 / 4000 = 11.025), and its level is read
            // from frame 10.
            bits[j] = (pcm[2 * ((int) ((j + 1) * 44100 / ControllerConfig.ratio) - 1)] & 0xFF) < 128 ? 1 : 0;
        }
        // Skips the leading zeros; the first 1 is the last bit of the 0x01 start byte, which k++
        // below steps past.
        int k = 0;
        while (k < bits.length && bits[k] == 0) {
            k++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (k++; k + 8 <= bits.length; k += 8) {
            int b = 0;
            for (int i = 0; i < 8; i++) {
                b = (b << 1) | bits[k + i];
            }
            out.write(b);
        }
        byte[] frame = out.toByteArray();
        // Six bytes is the least a command can be: 4-byte header, one payload byte, CRC. The
        // phone's own 0xF1 acknowledgements get no answer.
        if (frame.length < 6 || frame[0] == (byte) 0xF1) {
            return;
        }
        // Header plus payload length is also the CRC's index: a 2-byte payload gives length 6, CRC
        // at frame[6].
        int length = 4 + ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF));
        // Truncated frames, empty payloads and bad CRCs are dropped without any reply.
        if (frame.length <= length || length < 5 || Checksum.compute(Arrays.copyOf(frame, length)) != frame[length]) {
            return;
        }
        if (frame[0] == 80) {
            // The rate is set before answering, so the session reply already goes out at the new
            // rate.
            rate = frame[4] == 2 || frame[4] == 3 ? 2000 : frame[4] == 0 || frame[4] == 1 ? 4000 : 7350;
            answer(0x51, new byte[] {7, 8, 0});
        } else if (frame[0] == 8) {
            answer(0x09, new byte[] {0, 0x7B, 1, 0, 2, 1, 3, 4, 0, 0, 0x40, 0x66});
        } else if (frame[0] == 70) {
            byte[] tlv = Arrays.copyOfRange(frame, 5, length);
            // A tag is two bytes when its first byte's low five bits are all set: 0x9F & 0x1F =
            // 0x1F, so 9F1A is one key.
            settings.put(Arrays.toString(Arrays.copyOf(tlv, (tlv[0] & 0x1F) == 0x1F ? 2 : 1)), tlv);
            answer(0x47, new byte[] {0});
        } else if (frame[0] == 72) {
            // The payload after its first byte is the tag; a missing one answers 1, a stored one 0
            // plus the whole TLV.
            byte[] tlv = settings.get(Arrays.toString(Arrays.copyOfRange(frame, 5, length)));
            answer(0x49, tlv == null ? new byte[] {1} : concat(new byte[] {0}, tlv));
        } else {
            // Commands other than the four above are acknowledged (F1, code, 0) before any reply.
            send(new byte[] {(byte) 0xF1, frame[0], 0});
            if (frame[0] == (byte) 0x86) {
                answer(0x05, new byte[0]);
            } else if (frame[0] == 4) {
                answer(0x81, new byte[0]);
            } else if (frame[0] == (byte) 0x80) {
                // Tag 5A, length 8: the PAN 4761730000000010.
                answer(0x0F, new byte[] {1, 1, 0x5A, 0x08, 0x47, 0x61, 0x73, 0x00, 0x00, 0x00, 0x00, 0x10});
            } else if (frame[0] == 6 && frame[4] != 0) {
                answer(0x0B, new byte[0]);
            } else if (frame[0] == 120) {
                // The card selects an application (instruction A4); any other instruction is not supported.
                byte[] reply = {1, 1, 0, 2, frame[7] == (byte) 0xA4 ? (byte) 0x90 : 0x6D, 0};
                // Only the low byte of the CRC-16 over the length and status word is sent.
                answer(0x79, concat(reply, new byte[] {(byte) Checksums.crc16(Arrays.copyOfRange(reply, 2, 6))}));
            } else if (frame[0] == 18) {
                // 8A 02 3030 is tag 8A holding ASCII "00"; the display text goes out before batch
                // data and the result.
                boolean approved = FrameEncoder.toHex(Arrays.copyOfRange(frame, 4, length)).contains("8A023030");
                answer(0x21, new byte[] {(byte) (approved ? 3 : 7)});
                answer(0x15, new byte[] {1, 1, (byte) 0x9F, 0x27, 0x01, 0x40});
                answer(0x11, new byte[] {(byte) (approved ? 0 : 2)});
            } else if (frame[0] == 104 || frame[0] == 66) {
                // A chunk: count, number (from 1), bytes.
                chunks.write(frame, 7, length - 7);
                if (frame[0] == 104 && frame[6] == frame[5]) {
                    capks.put(chunks.toByteArray()[4], chunks.toByteArray());
                    answer(0x69, new byte[] {0});
                } else if (frame[0] == 66) {
                    // Every part is answered with count and number; only the last adds the KSN and
                    // the ciphertext of all data collected.
                    byte[] part = {frame[5], frame[6]};
                    if (frame[6] == frame[5]) {
                        part = concat(part, concat(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x02}, crypt(Cipher.ENCRYPT_MODE, chunks.toByteArray())));
                    }
                    answer(0x43, concat(part, new byte[] {(byte) Checksums.crc16(part)}));
                }
                // Emptied after the last chunk so the next transfer starts fresh.
                if (frame[6] == frame[5]) {
                    chunks.reset();
                }
            } else if (frame[0] == 96) {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (byte[] capk : capks.values()) {
                    list.write(new byte[] {(byte) 0xFF, (byte) 0x82, 0x42, (byte) 0x82, (byte) (capk.length >> 8), (byte) capk.length}, 0, 6);
                    list.write(capk, 0, capk.length);
                }
                answer(0x61, concat(new byte[] {1, 1}, list.toByteArray()));
            }
        }
    }

    /**
     * The chip card's applications offered for choice: one message each after a first without a
     * name. Picking one (not cancelling) asks for the PIN.
     */
    public void askApplication(String... names) {
        // names.length + 1 messages: with two names, three numbered 1 to 3 of 3, the first with an
        // empty name; each name ends in a zero byte.
        for (int i = 0; i <= names.length; i++) {
            byte[] name = (i == 0 ? "" : names[i - 1]).getBytes();
            answer(0x07, concat(new byte[] {1, 1, (byte) (names.length + 1), (byte) (i + 1)}, concat(name, new byte[] {0})));
        }
    }

    /** A chip card inserted: the check-card result with outcome 1. */
    public void insert() {
        answer(0x7B, new byte[] {1, 1, 1});
    }

    /**
     * A card swiped: the check-card result (outcome 4) in one part, with a swipe block of format
     * 0x16 (masked PAN 4111XXXXXXXX1111, expiry 2512, holder DOE/JOHN, KSN, 64 encrypted bytes).
     */
    public void swipe() {
        // Three leading bytes, the third the outcome 4, then the 108-byte block at offsets 3, 11
        // and 37: 8 header bytes, 26-byte track field, 10-byte KSN; the last 64 stay zero.
        byte[] result = new byte[3 + 108];
        result[0] = 1;
        result[1] = 1;
        result[2] = 4;
        System.arraycopy(new byte[] {0x16, 16, 0x41, 0x11, 0x11, 0x11, 0x25, 0x12}, 0, result, 3, 8);
        System.arraycopy("DOE/JOHN^2512101".getBytes(), 0, result, 11, 16);
        System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01}, 0, result, 37, 10);
        answer(0x7B, result);
    }

    /** 3DES ECB under DATA_KEY, in the mode given (Cipher.ENCRYPT_MODE or DECRYPT_MODE). */
    public static byte[] crypt(int mode, byte[] data) {
        try {
            // NoPadding: the data's length must be a multiple of 8 bytes, or doFinal throws and is
            // wrapped below.
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            // The 16-byte key plus its first 8 bytes gives the 24-byte K1 K2 K1 key DESede needs.
            des.init(mode, new SecretKeySpec(concat(DATA_KEY, Arrays.copyOf(DATA_KEY, 8)), "DESede"));
            return des.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private void answer(int code, byte[] payload) {
        byte[] body = new byte[payload.length + 4];
        body[0] = (byte) code;
        body[2] = (byte) (payload.length >> 8);
        body[3] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 4, payload.length);
        send(body);
    }

    private void send(byte[] body) {
        byte[] frame = Arrays.copyOf(body, body.length + 1);
        // Flipping the lowest CRC bit makes every reply fail the phone's check while the rest
        // stays intact.
        frame[body.length] = (byte) (Checksum.compute(body) ^ (garbled ? 1 : 0));
        byte[] pcm = AudioSignalEncoder.generateWaveform(frame, rate, false, 10, 0, 0);
        // The signal ends after the closing zero byte; silence follows.
        int end = Math.min(pcm.length, 2 * (int) Math.ceil((10 + 2 + frame.length) * 8 * 44100.0 / rate));
        speak(pcm, end, 1000);
    }

}
