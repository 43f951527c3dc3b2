/*
 * Drives a point-of-sale device over the phone's audio path through one shared instance: a play
 * thread pulls audio bytes from the kernel and plays them through an AudioTrack, and a record
 * thread feeds microphone samples into the kernel decoder. isConnected loads config, initialises
 * the kernel and starts both threads. write runs configure first while needConfig is set, then
 * sends a message and polls kernel status until it is acknowledged. readPacket only proceeds when
 * that acknowledgement set dataReady, then polls decoded bytes until a whole frame arrives. close
 * sets cancelled and the quit flag so those polling loops exit, then stops and joins both threads.
 */
package com.gardazo.xpos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;

import java.util.Hashtable;

public class AudioPos extends Vpos {
    /**
     * Obtained once in the constructor; sending, status polls, audio pulls and decoding all go
     * through it, from the caller's thread and from both worker threads.
     */
    private A01Kernel kernel = null;
    private boolean isOpen = false;
    /**
     * Built lazily by getInstance; resetInstance clears it so the next getInstance call creates a
     * fresh object.
     */
    private static AudioPos instance = null;


    private AudioTrack audioTrack;
    private Thread playThread = null;
    private Thread recordThread = null;
    private AudioRecord audioRecord;
    private int recBufSize ;
    /**
     * Volatile because the worker loops read these while the stop methods set them from another
     * thread before joining.
     */
    private volatile boolean recordStopped = false;
    private volatile boolean playStopped = false;
    /**
     * Set only when configure sees status 0x04 or write sees 0x03; write clears it again before
     * sending, so in practice a read needs the last write to have been acknowledged.
     */
    private boolean dataReady = false;
    /**
     * Set on construction and on each fresh open; cleared only after configure succeeds, so a
     * failed configure is retried on the next write.
     */
    private boolean needConfig = false;
    /**
     * 44.1 kHz, mono, 16-bit PCM, shared by the track and the recorder.
     */
    private final int frequency = 44100;
    private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Combined with audioControlFlag in startPlayback to decide whether a BassBoost effect is
     * attached.
     */
    private static final boolean enabled = true;   // if false, disabled Bass

    private AudioPos() {
        this.kernel = A01Kernel.getInstance();
        this.needConfig = true;
    }

    public  static  AudioPos getInstance(){
        if (instance == null){
            instance = new AudioPos();
        }
        return  instance;
    }

    protected void resetInstance(){
        instance = null;
    }

    @Override
    protected void openDevice(String address) {

    }

    @Override
    protected String getConnectedAddress() {
        return null;
    }

    @Override
    protected void destroy() {

    }

    /*
    load the device configuration parameters
    */
    private int playBufMultiplier = 2 ;
    private BassBoost bassBoost = null;
    /**
     * Sent to the kernel by configure through java_mobile_para_cfg; empty until loadConfig runs.
     */
    private byte[] parameters = new byte[0];

    /**
     * The (int) and (boolean) casts unbox, so a missing key throws NullPointerException here;
     * positive and negative go to the kernel as jump thresholds, and decodeIndex is only logged.
     */
    private void loadConfig(){
        Hashtable<String, Object> sdkConfig = SdkConfig.getAudioConfig();
        this.playBufMultiplier = (int) sdkConfig.get("PLAY_BUF_SIZE_COO");
        int decodeIndex = (int) sdkConfig.get("audio_decode_config_index");

        int positive = (int) sdkConfig.get("positive");
        int negative = (int) sdkConfig.get("negatvie");
        audioControlFlag = (boolean) sdkConfig.get("audioControl");

        this.parameters = (byte[]) sdkConfig.get("paras");

        PosLog.logWarning("PLAY_BUF_SIZE_COO=" + this.playBufMultiplier + ", positive="+ positive+", negatvie=" + negative+", audioControl="+ audioControlFlag );
        PosLog.logWarning("paras[" + decodeIndex + "]: " + Util.byteArray2Hex(this.parameters));
        kernel.java_set_jump_threshold_positive(positive, negative);

    }


    @Override
    public boolean isConnected() {
        // Runs on every call, even when already open, so a later configure uses the latest
        // parameters.
        loadConfig();

        if (isOpen) {
            return true;
        }
        kernel.java_mobile_init();
        isOpen = true;
        dataReady = false;
        needConfig = true;
        PosLog.logDebug("VposAudio: open");
        try {
            // Playback starts before recording; if either throws, false is returned.
            this.startPlayback(frequency, channelConfig, audioFormat, 0.9f);
            this.startRecorder(frequency, channelConfig, audioFormat);
            return true;
        }catch (Exception e){
            PosLog.logDebug("VposAudio: open Exception");
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close() {

        PosLog.logDebug("VposAudio: close");
        // Makes any configure or write polling loop return at its next check; the quit flag ends
        // readPacket's loop.
        this.cancelled  = true;
        this.setNeedQuit(true);
        this.stopRecorder();
        this.stopPlayback();
        isOpen = false;
        this.setWriteFlag(false);
    }

    /*
    READ - returns a data packet once one has been received
    */
    @Override
    public byte[] readPacket() {
        try {
            // Without an acknowledged write there is no reply to wait for, so an empty array is
            // returned at once.
            if (!dataReady) {
                PosLog.logDebug("VposAudio: write error");
                return new byte[0];
            }
            final int HEAD_LEN = 3;
            byte[] head = new byte[HEAD_LEN];
            int len = 0;
            byte[] others = new byte[0];
            int backLen = 0;
            // Accumulates chunks from java_mobile_get_string; backLen is how many bytes are
            // filled.
            byte[] rArrs = new byte[2048];
            int count = 0;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PosLog.logDebug("VposAudio: read >>>>" + this.isNeedQuit());
            // Resets the kernel's receive state before polling for the reply.
            kernel.java_mobile_init_receive();

            // Leaves only on the quit flag, a complete frame, or an exception, polling every 500
            // ms.
            while (true) {
                if (this.isNeedQuit()) {
                    PosLog.logDebug("VposAudio: read is need Quit");
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] b = kernel.java_mobile_get_string();
                if (b != null && b.length > 0) {
                    count = 0;
                    System.arraycopy(b, 0, rArrs, backLen, b.length);
                    backLen += b.length;
                } else {
                    // An empty poll asks the kernel to continue receiving.
                    if (count >= 0) {
                        count = 0;
                        kernel.java_mobile_conntinue_receive();
                    } else {
                        count++;
                    }
                }
                // A frame starts with 0x4D, then a length whose high byte is at index 1 and low
                // byte (made unsigned) at index 2; total size is length plus 3 header bytes plus
                // 1. Example: 4D 01 80 gives low -128 to 128, plus 256 = 384, so 388 bytes.
                if (backLen > HEAD_LEN && rArrs[0] == 0x4D) {
                    PosLog.logDebug("backlen = " + backLen);
                    System.arraycopy(rArrs, 0, head, 0, HEAD_LEN);
                    len = head[HEAD_LEN - 1];
                    if (len < 0)
                        len = 256 + len;
                    len += (head[HEAD_LEN - 2] * 0x100);
                    PosLog.logDebug("len = " + len);
                    len = len + 1 + HEAD_LEN;
                }

                // Only the frame's own bytes are returned; anything received past len is dropped.
                if (len != 0 && backLen >= len) {
                    others = new byte[len];
                    System.arraycopy(rArrs, 0, others, 0, len);
                    return others;
                }


            }
        } catch (Exception e) {
            PosLog.logDebug("VposAudio: read Exception");
        }
        return new byte[0];
    }

    /*
    CONFIGURATION
    */

    private boolean configure(){
        PosLog.logDebug("VposAudio: config>>>>>>>>>>>>>>>>>>>s");
        dataReady = false;
        this.cancelled = false;
        int count = 3;
        int index =  0;
        try {
            kernel.java_mobile_init();
            kernel.java_mobile_para_cfg(this.parameters);
            while (true) {
                if (count == 0) {
                    return false;
                }
                if (this.cancelled) {
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The returned bytes are discarded; the call runs before each status pull.
                kernel.java_mobile_get_string();
                int state = kernel.java_mobile_pull_status();
                if (state == 0x04) {
                    PosLog.logDebug("VposAudio: config state = " + state);
                    dataReady = true;
                    break;
                } else {
                    if (index++ == 10) {
                        PosLog.logDebug("VposAudio: config error time out");
                        index = 0;
                        count--;
                        if (count != 0) {
                            PosLog.logDebug("VposAudio: config java_mobile_continue_send_data ");
                            kernel.java_mobile_para_cfg(this.parameters);
                        }
                    }
                }
            }
            return true;
        }catch (Exception e){
            return false;
        }

    }
    private boolean cancelled = false;
    /*
    Write
    */

@Override
    public void write(byte[] msgArr) {
        PosLog.logWarning("Write: " + Util.byteArray2Hex(msgArr));
        // Cleared first so the flag reflects only this call's outcome.
        this.setWriteFlag(false);
        PosLog.logDebug("VposAudio: write>>>>>>>>>>>>>>>>");
        int index = 0;

        int count = 6;
        try {
            // Configuration happens once per open; if it fails nothing is sent and dataReady stays
            // false.
            if (this.needConfig){
                boolean f = this.configure();
                if (!f){
                    dataReady = false;
                    return;
                }else {
                    this.needConfig = false;
                }
            }
                dataReady = false;
                this.cancelled = false;
                kernel.java_mobile_init();
                kernel.java_mobile_send_data(msgArr);
                // Same 11-poll rounds as configure, but six of them (about 6.6 s), resending with
                // java_mobile_continue_send_data between rounds; only status 0x03 sets dataReady
                // and the write flag.
                for (;;) {
                    if (count == 0) {
                        break;
                    }
                    if (this.cancelled) {
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    kernel.java_mobile_get_string();
                    int state = kernel.java_mobile_pull_status();
                    if (state == 0x03) {
                        PosLog.logWarning("VposAudio: write state = " + state);
                        dataReady = true;
                        this.setWriteFlag(true);
                        return;
                    } else {
                        if (index++ == 10) {
                            PosLog.logWarning("VposAudio: write error time out");
                            index = 0;
                            count--;
                            if (count != 0) {
                                PosLog.logWarning("VposAudio: write java_mobile_continue_send_data ");
                                kernel.java_mobile_continue_send_data();
                            }
                        }
                    }
                }
        }
        catch (Exception e){
            PosLog.logDebug("VposAudio: write Exception");
        }

        // Reached on timeout or exception, so readPacket will refuse to read.
        dataReady = false;
    }

    /*
    AUDIO TRACK THREADING
    */

    private class PlayAudioTask implements Runnable {
        private AudioTrack track;
        protected PlayAudioTask(AudioTrack audioTrack) {
            this.track = audioTrack;
        }

        @Override
        public void run() {
            try {
                while (!playStopped) {
                    byte[] b = kernel.java_mobile_pull_audio_data();
                    if (b != null && b.length > 0) {
                        PosLog.logWarning("play audio len = " + b.length);
                        track.play();
                        int a1 = track.write(b, 0, b.length);
                        // A short write is only logged; the remaining bytes are not retried.
                        if (a1 != b.length) {
                            PosLog.logWarning("[VposAudio] audio play error: " + a1);
                        }
                        Thread.sleep(100);
                        track.stop();
                    }
                }
                track.release();
                PosLog.logDebug("VposAudio: PlayAudioThread worker stopped");
            } catch (Exception e) {
                e.printStackTrace();
                PosLog.logDebug("VposAudio: PlayAudioThread Exception");
                cancelled  = true;
                setNeedQuit(true);
                isOpen = false;
                setWriteFlag(false);
            }
            track = null;
        }
    }

    /*
    AUDIO RECORD
     */

    private class RecordAudioTask implements Runnable {
        private AudioRecord recorder;
        private int recBufSize;

        protected RecordAudioTask(AudioRecord audioRecord, int size) {
            this.recorder = audioRecord;
            this.recBufSize = size;
        }

        @Override
        public void run() {
            // Raises this thread to urgent-audio priority so microphone reads keep pace.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                recorder.startRecording();
                while (!recordStopped) {
                    // The buffer is ten times the recorder's own buffer size (set in
                    // startRecorder); only the bytes actually read are copied and passed to the
                    // decoder.
                    byte[] audioData = new byte[this.recBufSize];
                    int bufferReadResult = recorder.read(audioData, 0, this.recBufSize);
                    // Zero or negative results (error codes) are skipped rather than decoded.
                    if (bufferReadResult > 0) {
                        byte[] tmpBuf = new byte[bufferReadResult];
                        System.arraycopy(audioData, 0, tmpBuf, 0, bufferReadResult);
                        kernel.java_mobile_decode_audio(tmpBuf);
                    }
                }
                recorder.stop();
                recorder.release();
                PosLog.logDebug("VposAudio: RecorderThread worker stopped");
            } catch (Exception e) {
                e.printStackTrace();
                PosLog.logDebug("VposAudio: RecorderThread Exception");
                cancelled  = true;
                setNeedQuit(true);
                isOpen = false;
                setWriteFlag(false);
            }
            recorder = null;
        }
    }

    /*
    set playback
    */
    private int minPlayBufSize;
    private void startPlayback(int audioFrequency, int audioChannelConfig, int audioFormat, float volume) {
        // The track buffer is the platform minimum times playBufMultiplier, e.g. a minimum of 4000
        // bytes with multiplier 2 gives 8000.
        this.minPlayBufSize = AudioTrack.getMinBufferSize(audioFrequency, audioChannelConfig, audioFormat);
        this.audioTrack = new AudioTrack (
                AudioManager.STREAM_MUSIC,  //setting --media volume
                audioFrequency,
                audioChannelConfig,
                audioFormat,
                minPlayBufSize * playBufMultiplier,
                AudioTrack.MODE_STREAM);

        if (enabled && audioControlFlag) {
            PosLog.logDebug("----------------audio control is working now!----------------");
            // Attached to the track's audio session at strength 0.
            bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
            bassBoost.setStrength((short) 0);
            bassBoost.setEnabled(true);
        }

        // Reset before the thread starts, or a previous stop would end the new loop at once.
        playStopped = false;
        playThread = new Thread(new PlayAudioTask(audioTrack));
        playThread.start();
    }


    private void stopPlayback() {
        // The flag ends the loop; interrupt cuts short its 100 ms sleep; join waits until the
        // track is released.
        playStopped  = true;

        if(playThread !=null){
            try {
                playThread.interrupt();
                playThread.join();
                playThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bassBoost != null) {
            bassBoost.release();
        }
        audioTrack = null;
    }

    /*
    set record
    */
    private void startRecorder(int audioFrequency, int audioChannelConfig, int audioFormat) {
        this.recBufSize = AudioRecord.getMinBufferSize(audioFrequency, audioChannelConfig, audioFormat);
        PosLog.logDebug("startRecorder recBufSize=" + this.recBufSize);
        // The minimum buffer is raised to at least 4096 bytes, and the read task uses ten times
        // this, e.g. 40960.
        if (this.recBufSize < 4096){
            this.recBufSize  = 4096  ;
        }
        this.audioRecord = new AudioRecord (
                MediaRecorder.AudioSource.MIC,
                audioFrequency,
                audioChannelConfig,
                audioFormat,
                this.recBufSize
        );

        recordStopped = false;
        recordThread = new Thread(new RecordAudioTask(audioRecord,this.recBufSize*10));
        recordThread.start();
    }

    private void stopRecorder() {
        // The record thread stops and releases the AudioRecord itself after its loop exits; join
        // waits for that.
        recordStopped  = true;

        if(recordThread !=null){
            try {
                recordThread.interrupt();
                recordThread.join();
                recordThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        audioRecord = null;
    }



    @Override
    protected boolean checkConnection() {
        return isOpen;
    }
}
