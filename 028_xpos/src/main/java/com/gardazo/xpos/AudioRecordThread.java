/*
 * Records from the given AudioRecord at urgent audio priority and passes each read to the owner's
 * kernel decoder until the owner's recordStopped flag is set, then stops and releases the
 * recorder. If anything throws, the owner is marked as quitting, stopped, closed and not running.
 */
package com.gardazo.xpos;

import android.media.AudioRecord;
import android.os.Process;

/**
 * 录音线程
 *
 */
class AudioRecordThread implements Runnable {
    final AudioPosDevice  owner;
    private AudioRecord recorder;
    private int bufferSize;

    protected AudioRecordThread(AudioPosDevice owner,AudioRecord ar, int bs) {
        this.owner=owner;
        this.recorder = ar;
        this.bufferSize = bs;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            this.recorder.startRecording(); // 录音
            while (!owner.recordStopped) {
                byte[] samples = new byte[this.bufferSize];
                // read returns a byte count or a negative error code, and only positive counts are
                // decoded. For example, a 300-byte read into a 1024-byte buffer passes on a
                // 300-byte copy.
                int size = recorder.read(samples, 0, this.bufferSize);
                if (size > 0) {
                    byte[] pers = new byte[size];
                    System.arraycopy(samples, 0, pers, 0, size);

                    owner.kernel.java_mobile_decode_audio(pers);
                }
            }

            recorder.stop();
            recorder.release(); // 停止录音
            PosLog.logDebug("VposAudio: RecorderThread worker stopped");
        } catch (Exception e) {
            e.printStackTrace();
            PosLog.logDebug("VposAudio: RecorderThread Exception");
            owner.quitRequested = true;
            owner.setStopFlag(true);
            owner.opened = false;
            owner.setRunning(false);
        }

        this.recorder=null;
    }
}
