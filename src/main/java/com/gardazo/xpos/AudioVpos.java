/*
 * Singleton that exchanges data with a card device over audio: a play thread pulls encoded audio
 * from the kernel and writes it to an AudioTrack, while a record thread reads microphone PCM and
 * feeds it to the kernel for decoding. openConnection loads decode parameters, initialises the
 * kernel and starts both threads. sendBytes runs configure once per open, then sends and polls the
 * kernel status until it reads 3. readRawBytes proceeds only after such a successful write and
 * collects kernel output until a whole 'M' frame is present. close and failures in either worker
 * set stopRequested and the need-quit flag, which end the polling loops.
 */
package com.gardazo.xpos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;

import java.util.Hashtable;

public class AudioVpos extends Vpos {
    /**
     * One kernel instance shared by both worker threads and the command methods, so its state
     * spans open, configure, send and read.
     */
    private A01Kernel kernel = null;
    private boolean isOpen = false;

    private static AudioVpos instance = null;

    private AudioTrack audioTrack;
    private Thread playThread = null;
    private Thread recordThread = null;

    private AudioRecord audioRecord;
    private int recBufSize;

    /**
     * Volatile because stopRecorder writes it on the caller's thread while RecordAudioTask's loop
     * reads it on its own thread.
     */
    private volatile boolean recordStopped = false;
    private volatile boolean playStopped = false;

    /**
     * True only after sendBytes or configure sees the status it waits for; readRawBytes returns an
     * empty array while it is false.
     */
    private boolean writeOk = false;
    /**
     * Set on construction and on every fresh open, so the first sendBytes after opening runs
     * configure; cleared once configure succeeds.
     */
    private boolean needConfig = false;

    private final int frequency = 44100;
    private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    private static final boolean debugMode = true;

    /**
     * Multiplies AudioTrack's minimum buffer size in startPlayer; applyConfig replaces it with the
     * "PLAY_BUF_SIZE_COO" value.
     */
    private int playBufMultiplier = 2;

    private BassBoost bassBoost = null;
    private byte[] configParams = new byte[0];


    private int trackBufferSize;

    private AudioVpos() {
        kernel = A01Kernel.getInstance();
        needConfig = true;
    }

    /**
     * Lazily creates the single instance; after resetInstance the next call builds a new one with
     * needConfig set again.
     */
    public static AudioVpos getInstance() {
        if (null == instance) {
            instance = new AudioVpos();
        }
        return instance;
    }

    /**
     * Each cast unboxes a Hashtable value, so a missing key or a value of another type throws
     * here, before openConnection starts any audio. Key strings are used exactly as spelled.
     */
    private void applyConfig() {
        Hashtable<String, Object> decodeParams = AudioControl.getDecodeParams();
        playBufMultiplier = (int) decodeParams.get("PLAY_BUF_SIZE_COO");
        int mode = (int) decodeParams.get("audio_decode_config_index");
        int Threshold_positive = (int) decodeParams.get("positive");
        int Threshold_negetive = (int) decodeParams.get("negatvie");
       
        audioControl = (boolean) decodeParams.get("audioControl");
        configParams = (byte[]) decodeParams.get("paras");

        Tip.w("PLAY_BUF_SIZE_COO=" + playBufMultiplier + ", positive=" + Threshold_positive + ", negatvie=" + Threshold_negetive + ", audioControl=" + audioControl);
        Tip.w("paras[" + mode + "]: " + Util.byteArray2Hex(configParams));
        kernel.java_set_jump_threshold_positive(Threshold_positive, Threshold_negetive);
    }

    @Override
    protected void connect(String address) {

    }

    @Override
    protected String getBluetoothAddress() {
        return null;
    }

    @Override
    public boolean openConnection() {
        // applyConfig runs before the isOpen check, so parameters are reloaded even when the
        // connection is already open and the call returns true at once.
        applyConfig();
        if(isOpen){
            return true;
        }
        // A fresh open resets the kernel and clears writeOk, and sets needConfig so the next send
        // configures first.
        kernel.java_mobile_init();
        isOpen = true;
        writeOk=false;
        needConfig = true;
        Tip.d("AudioVpos: open");
        try {
            startPlayer(frequency, channelConfig, audioEncoding, 0.9F);
            startRecorder(frequency, channelConfig, audioEncoding);
            return true;
        } catch (Exception e) {
            Tip.d("AudioVpos: open Exception");
            e.printStackTrace();
            // If startPlayer created the track but threw before its thread existed, no
            // PlayAudioTask owns the track, so it is released here; otherwise the task releases it
            // when it exits.
            if (playThread == null && audioTrack != null) {
                audioTrack.release();
            }
            stopRecorder();
            stopPlayer();
            isOpen = false;
            return false;
        }
    }

    @Override
    protected boolean isConnected() {
        return isOpen;
    }

    @Override
    protected void disconnectDevice() {

    }

    @Override
    public void close() {
        Tip.d("AudioVpos: close");
        // stopRequested ends the wait loops in configure and sendBytes, and the need-quit flag
        // ends readRawBytes' loop; both are set before the threads are joined.
        stopRequested = true;
        setNeedQuit(true);
        stopRecorder();
        stopPlayer();
        isOpen = false;
        setWrite(false);
    }

    @Override
    public byte[] readRawBytes() {
       try {
           if (!writeOk) {
               Tip.d("AudioVpos: write error");
               return new byte[0];
           }
           byte preArr[] = new byte[3];
           byte backArr[] = new byte[0];

           int preLen = 0;
           int backLen = 0;
           int len = 0;

           byte[] rArrs = new byte[2048];
           int errorCount = 0;

           try {
               Thread.sleep(100);
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
           Tip.d("AudioVpos: read >>>>" + isNeedQuit());
           // Prepares the kernel for receiving before the first poll.
           kernel.java_mobile_init_receive();
           do {
               // Checked on every pass, so close or a worker failure stops the read within one
               // poll interval.
               if (isNeedQuit()) {
                   Tip.d("AudioVpos: read is need Quit");
                   return new byte[0];
               }
               try {
                   Thread.sleep(500);
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
               byte[] backArr1 = kernel.java_mobile_get_string();
               if(backArr1 != null && backArr1.length > 0){
                   errorCount = 0;
                   // A chunk that does not fit after the bytes already held abandons the read
                   // rather than truncating it.
                   if (backArr1.length > rArrs.length - backLen) {
                       Tip.d("AudioVpos: read data exceeds buffer");
                       return new byte[0];
                   }
                   System.arraycopy(backArr1, 0, rArrs, backLen, backArr1.length);
                   backLen += backArr1.length;
               }else if(errorCount >= 0){
                   errorCount = 0;
                   kernel.java_mobile_conntinue_receive();
               } else{
                   errorCount++;
               }

               // 'M' followed by a two-byte length; the whole frame adds the 3 header bytes and one trailing byte
               if ((backLen > 3) && (rArrs[0] == 'M') ){
                   Tip.d("backlen = " + backLen);
                   System.arraycopy(rArrs, 0, preArr, 0, 3);
                   // Java bytes are signed, so a negative low length byte gets 256 added to
                   // restore its unsigned value.
                   if (preArr[2] < 0) {
                       preLen = 256;
                   } else {
                       preLen = 0;
                   }
                   // Example: header 'M', 0x01, 0x80 gives 256 + (-128) = 128, plus 1 * 256 = 384,
                   // so len = 384 + 1 + 3 = 388.
                   preLen += preArr[2];
                   preLen += preArr[1] * 256;
                   Tip.d("len = " + preLen);
                   len = preLen + 1 + 3;
                   if (preLen < 0 || len > rArrs.length) {
                       Tip.d("AudioVpos: read invalid frame length");
                       return new byte[0];
                   }
                }
           } while (len == 0 || backLen < len);

           // Exactly len bytes are copied out; any bytes received past the frame's end are
           // dropped.
           backArr = new byte[len];
           System.arraycopy(rArrs, 0, backArr, 0, len);
           return backArr;
       } catch (Exception e) {
           Tip.d("AudioVpos: read Exception");
       }
       return new byte[0];
    }

    /**
     * Sends configParams and polls every 100 ms until the kernel status is 4. On the eleventh poll
     * without success it resends the parameters, for three rounds in all. For example, conncount
     * goes 3 → 2 (resend), 2 → 1 (resend), 1 → 0 (no resend, return false), so about 33 polls.
     */
    private boolean configure() {
        Tip.d("AudioVpos: config>>>>>>>>>>>>>>>>>>>s");
        writeOk = false;
        stopRequested = false;
        try {
            kernel.java_mobile_init();
            kernel.java_mobile_para_cfg(configParams);
            int count = 0;
            int conncount = 3;
            while(conncount!=0) {
                if (stopRequested) {
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The returned string is discarded; only the status read next decides the outcome.
                kernel.java_mobile_get_string();
                int state = kernel.java_mobile_pull_status();
                if (state == 4) {
                    Tip.d("AudioVpos: config state = " + state);
                    writeOk = true;
                    return true;
                } else {
                    if (count++ == 10) {
                        Tip.d("AudioVpos: config error time out");
                        count = 0;
                        if(--conncount!=0){
                            Tip.d("AudioVpos: config java_mobile_continue_send_data ");
                            kernel.java_mobile_para_cfg(configParams);
                        }
                    }
                }
            }
            return  false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean stopRequested = false;
    @Override
    public void sendBytes(byte[] msgArr) {
        Tip.w("Write: " + Util.byteArray2Hex(msgArr));

        setWrite(false);
        Tip.d("AudioVpos: write>>>>>>>>>>>>>>>>");
        try {

            if (needConfig) {
                if(!configure()){
                    writeOk = false;
                    return;
                }
                needConfig = false;
            }
            writeOk = false;
            // Cleared here, so a close that happened before this call does not abort the send, but
            // a close during the loop does.
            stopRequested = false;

            kernel.java_mobile_init();
            kernel.java_mobile_send_data(msgArr);

            int count = 0;
            int conncount = 6;
            while(conncount!=0) {
                if (stopRequested) {
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                kernel.java_mobile_get_string();
                int state = kernel.java_mobile_pull_status();
                if (state == 3) {
                    Tip.w("AudioVpos: write state = " + state);
                    writeOk = true;
                    setWrite(true);
                    return;
                } else {
                    if (count++ == 10) {
                        Tip.w("AudioVpos: write error time out");
                        count = 0;
                        if(--conncount!=0) {
                            Tip.w("AudioVpos: write java_mobile_continue_send_data ");
                            kernel.java_mobile_continue_send_data();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Tip.d("AudioVpos: write Exception");
        }
        writeOk = false;
    }

    /**
     * Loops until playStopped. For each non-empty buffer from the kernel it starts the track,
     * writes the whole buffer, waits 100 ms and stops the track. An empty pull goes straight back
     * to pulling.
     */
    private class PlayAudioTask implements Runnable {
        private AudioTrack track;

        protected PlayAudioTask(AudioTrack track) {
            this.track = track;
        }

        @Override
        public void run() {
            try {
                    while (!playStopped) {
                        byte[] array = kernel.java_mobile_pull_audio_data();
                        if (array != null && array.length > 0) {
                            Tip.w("play audio len = " + array.length);
                            track.play();
                            int res = track.write(array, 0, array.length);
                            if (res != array.length) {
                                Tip.w("[AudioVpos] audio play error: " + res);
                             }
                            // An interrupt from stopPlayer during this sleep throws
                            // InterruptedException into the catch block below, which marks the
                            // connection closed.
                            Thread.sleep(100);
                            track.stop();

                        }
                }
                track.release();
                Tip.d("AudioVpos: PlayAudioThread worker stopped");
            } catch (Exception e) {
                e.printStackTrace();
                Tip.d("AudioVpos: PlayAudioThread Exception");
                // Sets the same flags as close, so any send or read waiting on this connection
                // leaves its loop.
                stopRequested = true;
                setNeedQuit(true);
                isOpen = false;
                setWrite(false);
            }
            track = null;
        }
    }

    private class RecordAudioTask implements Runnable {
        /**
         * Runs at urgent-audio priority and reads up to bufferSize bytes per call. Only the filled
         * part of each read is copied and passed to the kernel decoder, because read may return
         * fewer bytes than requested.
         */
        private AudioRecord recorder;
        private int bufferSize;

        protected RecordAudioTask(AudioRecord recorder, final int bufferSize) {
            this.recorder = recorder;
            this.bufferSize = bufferSize;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                recorder.startRecording();
                while (!recordStopped) {
                    byte[] buffer = new byte[bufferSize];
                    int bufferReadResult = recorder.read(buffer, 0, bufferSize);
                    if (bufferReadResult > 0) {
                        byte[] tmpBuf = new byte[bufferReadResult];
                        System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
                        kernel.java_mobile_decode_audio(tmpBuf);
                    }
                }
                recorder.stop();
                recorder.release();
                Tip.d("AudioVpos: RecorderThread worker stopped");
            } catch (Exception e) {
                e.printStackTrace();
                Tip.d("AudioVpos: RecorderThread Exception");
                stopRequested = true;
                setNeedQuit(true);
                isOpen = false;
                setWrite(false);
            }
            recorder = null;
        }
    }

    private void startPlayer(int frequency, int channelConfiguration,
                             int audioEncoding, float playerVolumeSize) {
        // The track buffer is the platform minimum times playBufMultiplier. When audioControl is
        // set, a BassBoost with strength 0 is attached to the track's session.
        trackBufferSize = AudioTrack.getMinBufferSize(frequency,
                channelConfiguration, audioEncoding);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
                channelConfiguration, audioEncoding, trackBufferSize * playBufMultiplier,
                AudioTrack.MODE_STREAM);

        if(audioControl) {
            Tip.d("----------------audio control is working now!----------------");
            bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
            bassBoost.setStrength((short) 0);
            bassBoost.setEnabled(true);
        }


        playStopped = false;
        playThread = new Thread(
                new PlayAudioTask(audioTrack));
        playThread.start();
    }

    /**
     * Sets the stop flag, interrupts and joins, so the worker has finished before the references
     * are dropped. The worker, not this method, releases the AudioTrack.
     */
    private void stopPlayer() {
        playStopped = true;
        if (playThread != null) {
            try {
                playThread.interrupt();
                playThread.join();
                playThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(bassBoost != null) {
            bassBoost.release();
        }
        audioTrack = null;
    }

    private void startRecorder(int frequency, int channelConfiguration,
                               int audioEncoding) {
        // The recorder buffer is at least 4096 bytes, and the task reads ten times that per call;
        // for example, a minimum of 3528 is raised to 4096, giving 40960-byte reads.
        recBufSize = AudioRecord.getMinBufferSize(frequency,
                channelConfiguration, audioEncoding);
        Tip.d("startRecorder recBufSize=" + recBufSize);
        if(recBufSize < 4096){
            recBufSize = 4096;
        }

        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC, frequency,
                channelConfiguration, audioEncoding, recBufSize);

        recordStopped = false;
        recordThread = new Thread(
                new RecordAudioTask(audioRecord, recBufSize*10));
        recordThread.start();
    }

    private void stopRecorder() {
        // The flag and the join mirror stopPlayer; the record task stops and releases its
        // AudioRecord before the join returns.
        recordStopped = true;
        if (recordThread != null) {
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

    protected void resetInstance() {
        instance = null;
    }
}
