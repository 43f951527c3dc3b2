/*
 * Pulls audio bytes from the owner's kernel in a loop and writes each non-empty chunk to the given
 * AudioTrack until the owner's playStopped flag is set, then releases the track. If anything
 * throws, the owner is instead marked as quitting, stopped, closed and not running.
 */
package com.gardazo.xpos;

import android.media.AudioTrack;

/**
 * 语音播放线程
 *
 */

class AudioPlayThread implements Runnable {
    final AudioPosDevice owner;
    private AudioTrack player;

    protected AudioPlayThread(AudioPosDevice owner,AudioTrack audioTrack) {
        this.owner=owner;
        this.player = audioTrack;

    }

    @Override
    public void run() {
        try {
            // playStopped is cleared by startPlayback before this thread starts, so a stop
            // requested before the loop begins still ends it.
            byte[] s = null;
            while (!owner.playStopped) {
                s = owner.kernel.java_mobile_pull_audio_data();
                // Null or empty pulls are skipped, and the loop asks the kernel again without
                // pausing.
                if(s!=null&&s.length>0)
                {
                    PosLog.logError("play audio len = "+s.length);
                    // Each chunk is bracketed by play() and, after a 100 ms sleep, stop(), so the
                    // track is idle between chunks.
                    player.play();
                    int size = player.write(s, 0, s.length); // 播放音频
                    if (size != s.length) {
                        // 音频播放异常处理
                        PosLog.logError("[VposAudio] audio play error: " + size);
                    }
                    Thread.sleep(100);
                    player.stop();
                }
            }

            player.release(); // 停止音频播放
            PosLog.logDebug("VposAudio: PlayAudioThread worker stopped");
        } catch (Exception e) {
            e.printStackTrace();
            PosLog.logDebug("VposAudio: PlayAudioThread Exception");
            owner.quitRequested = true;
            owner.setStopFlag(true);
            owner.opened = false;
            owner.setRunning(false);
        }

        // The reference is dropped on both the normal and the exception path.
        this.player=null;
    }
}
