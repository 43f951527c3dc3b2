package com.bbpos.cswiper;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.bbpos.bbdevice001.AudioSignalEncoder;
import com.bbpos.bbdevice001.Checksum;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.bbpos.AudioJackReader;

/**
 * The audio-jack swiper at the far end of the host's audio shadows: it reads each command from the
 * signal the phone plays (Manchester bits after a lead-in and a 0x01 start byte: code, length,
 * payload, CRC-8; legacy commands are code and CRC-8) and answers as tones on the microphone,
 * which returns 10 ms of samples per read in real time. KSN and device info commands get theirs,
 * exchanged data is echoed, swipe commands get an ACK, and swipe() sends card data.
 */
class SwiperStandIn extends AudioJackReader {
    static final String KSN = "FFFF9876543210E00001";
    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
        byte[] command = readFrame(pcm);
        if (command == null) {
            return;
        }
        int code = command[0] & 0xFF;
        if (code == CommandBuilder.CommandType.GET_KSN_BY_COMMAND.getCode()) {
            answer(ResponseParser.TlvTag.KSN.getValue(), AudioLinkLayerSettings.hexToBytes(KSN));
        } else if (code == CommandBuilder.CommandType.GET_DEVICE_INFO.getCode()) {
            answer(ResponseParser.TlvTag.DEVICE_INFO.getValue(), "firmwareVersion=1.10.2;productID=0".getBytes());
        } else if (code == CommandBuilder.CommandType.EXCHANGE_DATA.getCode()) {
            answer(ResponseParser.TlvTag.EXCHANGE_DATA.getValue(), Arrays.copyOfRange(command, 3, command.length));
        } else if (code >= CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK.getCode() && code <= CommandBuilder.CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER.getCode()) {
            answer(ResponseParser.TlvTag.ACK.getValue(), new byte[] {1, 0, 0});
        }
    }

    void swipe(String fields) {
        byte[] text = fields.getBytes();
        byte[] value = new byte[text.length + 1];
        System.arraycopy(text, 0, value, 1, text.length);
        answer(ResponseParser.TlvTag.FORMAT_ID_34.getValue(), value);
    }

    /** Bit k lies in 44100 Hz frames [k * 22.05, (k + 1) * 22.05); its first half is high for 1. */
    private static byte[] readFrame(byte[] pcm) {
        int bits = (int) (pcm.length / 2 / 22.05);
        int k = 0;
        while (k < bits && !bitAt(pcm, k)) {
            k++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (k++; k + 8 <= bits; k += 8) {
            int b = 0;
            for (int i = 0; i < 8; i++) {
                b = (b << 1) | (bitAt(pcm, k + i) ? 1 : 0);
            }
            out.write(b);
        }
        byte[] bytes = out.toByteArray();
        if (bytes.length < 2) {
            return null;
        }
        int code = bytes[0] & 0xFF;
        boolean legacy = code == CommandBuilder.CommandType.GET_KSN.getCode() || code == CommandBuilder.CommandType.ENABLE_SWIPE.getCode()
                || code == CommandBuilder.CommandType.PIN_ENTRY.getCode();
        int length = legacy ? 1 : bytes.length > 3 ? 3 + ((bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF)) : bytes.length;
        if (bytes.length <= length || Checksum.compute(Arrays.copyOf(bytes, length)) != bytes[length]) {
            return null;
        }
        return Arrays.copyOf(bytes, length);
    }

    private static boolean bitAt(byte[] pcm, int k) {
        return (pcm[2 * ((int) (k * 22.05) + 5)] & 0xFF) > 128;
    }

    private void answer(byte tag, byte[] value) {
        byte[] frame = new byte[value.length + 4];
        frame[0] = tag;
        frame[1] = (byte) (value.length >> 8);
        frame[2] = (byte) value.length;
        System.arraycopy(value, 0, frame, 3, value.length);
        frame[frame.length - 1] = Checksum.compute(Arrays.copyOf(frame, frame.length - 1));
        byte[] pcm = AudioSignalEncoder.generateWaveform(frame, AudioLinkLayerSettings.BIT_RATE, false, 10, 2, 0);
        speak(pcm, pcm.length, 0);
    }

}
