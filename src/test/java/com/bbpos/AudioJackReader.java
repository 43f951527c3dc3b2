package com.bbpos;

import java.util.ArrayDeque;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * A reader on the headset jack, at the far end of the host's audio shadows: it hears what the phone
 * plays (onAudioDataWritten) and answers on the microphone, which returns its samples in real time
 * (a read of n samples takes n / 44100 s; silence when nothing is queued).
 */
public abstract class AudioJackReader implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource, AutoCloseable {
    private final ArrayDeque<Short> microphone = new ArrayDeque<Short>();

    protected AudioJackReader() {
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
    }

    /** Queues the first end bytes of an 8-bit signal (every other byte: one channel), then that many samples of silence. */
    protected void speak(byte[] pcm, int end, int silence) {
        synchronized (microphone) { // a reply is heard whole
            for (int i = 0; i < end; i += 2) {
                // Unsigned 8-bit centres on 128, and scaling by 200 stays within short range: byte
                // 255 gives 25400, byte 0 gives -25600.
                microphone.add((short) (((pcm[i] & 0xFF) - 128) * 200));
            }
            for (int i = 0; i < silence; i++) {
                microphone.add((short) 0);
            }
        }
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        try {
            // Paces reads like real hardware: 4410 samples sleep 100 ms.
            Thread.sleep(size * 1000L / 44100);
        } catch (InterruptedException e) {
            // An interrupted read returns no samples and leaves the queue untouched.
            return 0;
        }
        synchronized (microphone) {
            for (int i = 0; i < size; i++) {
                Short sample = microphone.poll();
                // An empty queue reads as silence, so every read fills size samples.
                buffer[offset + i] = sample == null ? 0 : sample;
            }
        }
        return size;
    }

    @Override
    public void close() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }
}
