/*
 * Turns a command into an audio waveform ready to send. buildFrame lays out the command byte, the
 * subcommand byte, a two-byte big-endian payload length, the payload and then a checksum;
 * buildCommand lays out a 0xF1 lead byte, the command byte, the subcommand byte and a checksum.
 * Both pass the bytes to resample, which reads AudioConfig and ControllerConfig at each call and
 * hands everything to AudioSignalEncoder.generateWaveform. The remaining helpers convert between
 * bytes and uppercase hex text.
 */
package com.bbpos.codec;

import com.bbpos.bbdevice001.AudioSignalEncoder;
import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.bbdevice001.Checksum;
import com.bbpos.bbdevice001.CommandCodes;
import java.io.ByteArrayOutputStream;

final class FrameEncoder {

    protected static final byte[] MAGIC_BYTES = new byte[] { (byte) 0xCD, (byte) 0xD1, (byte) 0xCD,
            (byte) 0x1F };
    /**
     * Maps a nibble value from 0 to 15 to its uppercase hex character.
     */
    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray(); // for hex output
    protected static CalibrationListener device;

    /**
     * At 11025 Hz both lengths grow by 3.675 and round up, e.g. a sample length of 10 becomes 37.
     * A rate between 2999 and 3001 uses the low-rate amplitude. The rate and the amplitude are the
     * ones auto-config settles (ControllerConfig.ratio, 3000 or 11025, and ControllerConfig.gain,
     * the 11025 Hz pattern set it searches).
     */
    private static byte[] resample(byte[] payload) {
        // The sample length is two bit lengths. Both lengths are read from AudioConfig on every
        // call, so a change there applies to the next frame built.
        int sampleLength = AudioConfig.samplesPerBit * 2;
        int frameLength = AudioConfig.frameSamples;
        // This is an exact double comparison, so only a rate of exactly 11025.0 is scaled.
        if (ControllerConfig.ratio == 11025.0d) {
            sampleLength = (int) Math.ceil(sampleLength * 3.675);
            frameLength = (int) Math.ceil(frameLength * 3.675);
        }
        // The open window from 2999 to 3001 also catches a rate that is near 3000 but not exact;
        // every other rate, 11025 included, uses ControllerConfig.gain.
        if (ControllerConfig.ratio > 2999 && ControllerConfig.ratio < 3001) {
            return AudioSignalEncoder.generateWaveform(payload, ControllerConfig.ratio, false, sampleLength, frameLength,
                    AudioConfig.lowRateAmplitude);
        }
        return AudioSignalEncoder.generateWaveform(payload, ControllerConfig.ratio, false, sampleLength, frameLength,
                ControllerConfig.gain);
    }

    /**
     * Builds an audio frame with type, subtype, and data.
     */
    protected static byte[] buildFrame(final byte cmd, final byte subcmd, final byte[] payload) {
        ByteArrayOutputStream outA = new ByteArrayOutputStream();
        outA.write(cmd);
        outA.write(subcmd);
        // The high length byte goes first: a 300-byte payload writes 0x01 and then 0x2C. A null
        // payload writes two zero bytes and no data. The byte casts keep only 16 bits of the
        // length.
        outA.write(payload == null ? 0 : (byte) (payload.length >> 8));
        outA.write(payload == null ? 0 : (byte) payload.length);
        if (payload != null)
            outA.write(payload, 0, payload.length);

        ByteArrayOutputStream outB = new ByteArrayOutputStream();
        outB.write(cmd);
        outB.write(subcmd);
        outB.write(payload == null ? 0 : (byte) (payload.length >> 8));
        outB.write(payload == null ? 0 : (byte) payload.length);
        if (payload != null)
            outB.write(payload, 0, payload.length);

        // write(int) keeps only the low eight bits of the checksum value, so exactly one checksum
        // byte follows the header and payload.
        outA.write(Checksum.compute(outB.toByteArray()));

        // This copy exists only to be shown as hex text; the waveform is built from outA.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(outB.toByteArray(), 0, outB.size());
        out.write(Checksum.compute(outB.toByteArray()));
        new StringBuilder("out:").append(toHex(out.toByteArray())).toString();
        CommandCodes.trace();
        new StringBuilder("out:").append(toHex(out.toByteArray())).toString();
        CalibrationListener.trace();
        return resample(outA.toByteArray());
    }

    /**
     * Builds a small frame.
     */
    protected static byte[] buildCommand(final byte cmd, final byte subcmd) {
        ByteArrayOutputStream outA = new ByteArrayOutputStream();
        // The frame is four bytes: 0xF1, cmd, subcmd and a one-byte checksum over those three.
        outA.write((byte) 0xF1);
        outA.write(cmd);
        outA.write(subcmd);

        ByteArrayOutputStream outB = new ByteArrayOutputStream();
        outB.write((byte) 0xF1);
        outB.write(cmd);
        outB.write(subcmd);

        outA.write(Checksum.compute(outB.toByteArray()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(outB.toByteArray(), 0, outB.size());
        out.write(Checksum.compute(outB.toByteArray()));
        new StringBuilder("out:").append(toHex(out.toByteArray())).toString();
        CommandCodes.trace();
        new StringBuilder("out:").append(toHex(out.toByteArray())).toString();
        CalibrationListener.trace();
        return resample(outA.toByteArray());
    }

    // Hex conversion helpers.
    protected static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    protected static String toHex(final byte[] a) {
        // Each byte becomes two characters; the 0xff mask stops sign extension, so {0x0A, (byte)
        // 0xFF} gives "0AFF".
        char[] chars = new char[a.length << 1];
        for (int i = 0; i < a.length; i++) {
            int octet = a[i] & 0xff;
            chars[i << 1] = HEX_DIGITS[octet >>> 4];
            chars[(i << 1) + 1] = HEX_DIGITS[octet & 0xf];
        }
        return new String(chars);
    }

    /**
     * Gives a single byte as two characters, for example (byte) -1 gives "FF".
     */
    protected static String byteToHex(final byte b) {
        char[] chars = new char[2];
        int octet = b & 0xff;
        chars[0] = HEX_DIGITS[octet >>> 4];
        chars[1] = HEX_DIGITS[octet & 0xf];
        return new String(chars);
    }
}
