/*
 * Audio-jack transport, kept as a single instance, that exchanges bytes through an A01Kernel
 * object. open starts an AudioTrack playback thread and an AudioRecord capture thread. write
 * passes bytes to the kernel and polls its status until the send is acknowledged. read polls the
 * kernel for decoded bytes and cuts out one frame. The first write after open first runs a
 * configuration exchange with parameter bytes from DeviceUtil. write, read and close share the
 * dataReady, quitRequested and timedOut flags, and close sets the latter two so that any loop
 * still running returns.
 */
package com.gardazo.xpos;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.BassBoost;

import java.util.Hashtable;

public class AudioPosDevice extends ApduChannel {
    private int minBufferSize;
    A01Kernel kernel = null;
    boolean opened = false;
    /**
     * Created lazily by getInstance. clearInstance drops it so that the next getInstance builds a
     * fresh one.
     */
    private static AudioPosDevice instance = null;
    private AudioTrack audioTrack;
    private Thread playThread = null;
    private Thread recordThread = null;
    private AudioRecord audioRecord;
    private int recBufferSize;
    /**
     * Set true by stopRecording and stopPlayback before they interrupt and join the matching
     * thread. Both flags are volatile because the thread tasks receive this instance.
     */
    volatile boolean recordStopped = false;
    volatile boolean playStopped = false;
    /**
     * True only after configure reached status 4 or write reached status 3. read returns an empty
     * array while it is false.
     */
    private boolean dataReady = false;
    /**
     * Set by the constructor and by open. write runs configure first and clears the flag only when
     * configuration succeeds.
     */
    private boolean needConfig = false;
    private final int frequency = 44100;
    private final int encodingFormat = 2;
    private final int channelConfig = 2;
    private static final boolean debugEnabled = true;
    /**
     * Multiplies the AudioTrack minimum buffer size. For example, a minimum of 4000 bytes times 2
     * gives 8000.
     */
    private int playBufMultiplier = 2;
    private BassBoost bassBoost = null;
    private byte[] paraBytes = new byte[0];
    boolean quitRequested = false;

    private AudioPosDevice() {
        kernel = A01Kernel.getInstance();
        needConfig = true;
    }

    public static AudioPosDevice getInstance() {
        if (instance == null) instance = new AudioPosDevice();
        return instance;
    }

    /**
     * Every key must be present, because a null value fails when it is unboxed to int or boolean.
     * The positive and negative thresholds go straight to the kernel.
     */
    private void loadAudioConfig() {
        Hashtable audioConfigTab = DeviceUtil.getAudioConfig();
        playBufMultiplier = (Integer) audioConfigTab.get("PLAY_BUF_SIZE_COO");
        int another_config = (Integer) audioConfigTab.get("audio_decode_config_index");
        int glPositive = (Integer) audioConfigTab.get("positive");
        int glNegatvie = (Integer) audioConfigTab.get("negatvie");
        audioControl = (Boolean) audioConfigTab.get("audioControl");
        paraBytes = (byte[]) audioConfigTab.get("paras");
        PosLog.logError("PLAY_BUF_SIZE_COO=" + playBufMultiplier + ", positive=" + glPositive + ", negatvie=" + glNegatvie + ", audioControl=" + audioControl);
        PosLog.logError("paras[" + another_config + "]: " + HexUtil.bytesToHex(paraBytes));
        kernel.java_set_jump_threshold_positive(glPositive, glNegatvie);
    }

    @Override
    public boolean open() {
        // Runs before the opened check, so every call reloads the settings and thresholds, even
        // when the device is already open.
        loadAudioConfig();
        if (opened) return true;
        kernel.java_mobile_init();
        opened = true;
        dataReady = false;
        needConfig = true;
        PosLog.logDebug("VposAudio: open");
        try {
            startPlayback(frequency, channelConfig, encodingFormat, 0.9f);
            startRecording(frequency, channelConfig, encodingFormat);
            return true;
        } catch (Exception e) {
            PosLog.logDebug("VposAudio: open Exception");
            e.printStackTrace();
            // stopPlayback only clears the reference, so a track created before the playback
            // thread started is released here.
            if (playThread == null && audioTrack != null) {
                audioTrack.release();
            }
            stopRecording();
            stopPlayback();
            opened = false;
        }
        return false;
    }

    @Override
    public void close() {
        PosLog.logDebug("VposAudio: close");
        // Both flags are set so that the configure and write loops (quitRequested) and the read
        // loop (timedOut) return promptly.
        quitRequested = true;
        setTimedOut(true);
        stopRecording();
        stopPlayback();
        opened = false;
        setConnected(false);
    }

    @Override
    public byte[] read() {
        try {
            // Reading only makes sense after a write the device acknowledged, which sets
            // dataReady.
            if (!dataReady) {
                PosLog.logDebug("VposAudio: write error");
                return new byte[0];
            }
            int followDataTime = 3;
            byte[] currentMessage = new byte[followDataTime];
            int packetLen = 0;
            int backlen = 0;
            byte[] buf = new byte[2048];
            int count = 0;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            PosLog.logDebug("VposAudio: read >>>>" + isTimedOut());
            // Each pass sleeps 500 ms and appends any new kernel bytes to a 2048-byte buffer.
            // Without new bytes, the kernel is asked to continue receiving. Only a complete frame,
            // an overflow, an invalid length or timedOut ends the loop.
            kernel.java_mobile_init_receive();
            while (true) {
                if (isTimedOut()) {
                    PosLog.logDebug("VposAudio: read is need Quit");
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] newMessage = kernel.java_mobile_get_string();
                if (newMessage != null && newMessage.length > 0) {
                    count = 0;
                    if (newMessage.length > buf.length - backlen) {
                        PosLog.logDebug("VposAudio: read overflow");
                        return new byte[0];
                    }
                    System.arraycopy(newMessage, 0, buf, backlen, newMessage.length);
                    backlen += newMessage.length;
                } else if (count >= 0) {
                    count = 0;
                    kernel.java_mobile_conntinue_receive();
                } else {
                    ++count;
                }
                // A frame starts with byte 77 and carries a length in bytes 1 and 2, with byte 2
                // read as unsigned. The total is that length plus 3 header bytes plus 1. For
                // example, header 77, 0x01, 0x10 gives len 272 and packetLen 276. A negative byte
                // 1 makes len negative, and the frame is rejected.
                if (backlen > 3 && buf[0] == 77) {
                    PosLog.logDebug("backlen = " + backlen);
                    System.arraycopy(buf, 0, currentMessage, 0, followDataTime);
                    int len = currentMessage[2] < 0 ? currentMessage[2] + 256 : currentMessage[2];
                    len += currentMessage[1] * 256;
                    PosLog.logDebug("len = " + len);
                    packetLen = len + 1 + followDataTime;
                    if (len < 0 || packetLen > buf.length) {
                        PosLog.logDebug("VposAudio: read invalid len");
                        return new byte[0];
                    }
                }
                // Returns as soon as the whole frame is buffered. Any bytes past packetLen are
                // dropped.
                if (packetLen != 0 && backlen >= packetLen) {
                    byte[] data = new byte[packetLen];
                    System.arraycopy(buf, 0, data, 0, packetLen);
                    return data;
                }
            }
        } catch (Exception e) {
            PosLog.logDebug("VposAudio: read Exception");
        }
        return new byte[0];
    }

    /**
     * Sends the parameter bytes, then polls every 100 ms for status 4. idleCount++ == 10 triggers
     * on every 11th poll, so the three tries cover about 33 polls, or 3.3 s. The parameters are
     * re-sent before each of the two later tries.
     */
    private boolean configure() {
        PosLog.logDebug("VposAudio: config>>>>>>>>>>>>>>>>>>>s");
        dataReady = false;
        quitRequested = false;
        try {
            kernel.java_mobile_init();
            kernel.java_mobile_para_cfg(paraBytes);
            int idleCount = 0;
            int tryCount = 3;
            while (tryCount != 0) {
                if (quitRequested) return false;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] newMessage = kernel.java_mobile_get_string();
                int state = kernel.java_mobile_pull_status();
                if (state == 4) {
                    PosLog.logDebug("VposAudio: config state = " + state);
                    dataReady = true;
                    return true;
                }
                if (idleCount++ == 10) {
                    PosLog.logDebug("VposAudio: config error time out");
                    idleCount = 0;
                    --tryCount;
                    if (tryCount != 0) {
                        PosLog.logDebug("VposAudio: config java_mobile_continue_send_data ");
                        kernel.java_mobile_para_cfg(paraBytes);
                    }
                }
            }
            return false;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Clears connected first and sets it true only on status 3. Polling matches configure but
     * allows six tries, about 66 polls or 6.6 s, and calls continue_send_data between tries. Every
     * failure path leaves dataReady false, so the next read returns empty.
     */
    @Override
    public void write(byte[] writeData) {
        PosLog.logError("Write: " + HexUtil.bytesToHex(writeData));
        setConnected(false);
        PosLog.logDebug("VposAudio: write>>>>>>>>>>>>>>>>");
        try {
            if (needConfig) {
                if (!configure()) {
                    dataReady = false;
                    return;
                }
                needConfig = false;
            }
            dataReady = false;
            quitRequested = false;
            kernel.java_mobile_init();
            kernel.java_mobile_send_data(writeData);
            int idleCount = 0;
            int tryCount = 6;
            while (tryCount != 0) {
                if (quitRequested) return;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                byte[] newMessage = kernel.java_mobile_get_string();
                int state = kernel.java_mobile_pull_status();
                if (state == 3) {
                    PosLog.logError("VposAudio: write state = " + state);
                    dataReady = true;
                    setConnected(true);
                    return;
                }
                if (idleCount++ == 10) {
                    PosLog.logError("VposAudio: write error time out");
                    idleCount = 0;
                    --tryCount;
                    if (tryCount != 0) {
                        PosLog.logError("VposAudio: write java_mobile_continue_send_data ");
                        kernel.java_mobile_continue_send_data();
                    }
                }
            }
        } catch (Exception e) {
            PosLog.logDebug("VposAudio: write Exception");
        }
        dataReady = false;
    }

    /**
     * BassBoost is attached only when audioControl is set, at strength 0. minBufferSize is scaled
     * by playBufMultiplier from the loaded configuration.
     */
    private void startPlayback(int sampleRate, int channelConfig, int encodingFormat, float audioLevel) {
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encodingFormat);
        audioTrack = new AudioTrack(3, sampleRate, channelConfig, encodingFormat, minBufferSize * playBufMultiplier, 1);
        if (audioControl) {
            PosLog.logDebug("----------------audio control is working now!----------------");
            bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
            bassBoost.setStrength((short) 0);
            bassBoost.setEnabled(true);
        }
        playStopped = false;
        playThread = new Thread(new AudioPlayThread(this, audioTrack));
        playThread.start();
    }

    private void stopPlayback() {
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
        if (bassBoost != null) bassBoost.release();
        audioTrack = null;
    }

    private void startRecording(int sampleRate, int channelConfig, int encodingFormat) {
        recBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encodingFormat);
        PosLog.logDebug("startRecorder recBufSize=" + Integer.toString(recBufferSize));
        // The capture buffer is at least 4096 bytes. The record thread gets ten times that, for
        // example 40960 bytes.
        if (recBufferSize < 4096) {
            recBufferSize = 4096;
        }
        audioRecord = new AudioRecord(1, sampleRate, channelConfig, encodingFormat, recBufferSize);
        recordStopped = false;
        recordThread = new Thread(new AudioRecordThread(this, audioRecord, recBufferSize * 10));
        recordThread.start();
    }

    private void stopRecording() {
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

    protected void clearInstance() {
        instance = null;
    }

    /**
     * Address-based connect does not apply to the audio link, so this does nothing and getAddress
     * returns null.
     */
    @Override
    protected void connect(String address) {

    }

    @Override
    protected String getAddress() {
        return null;
    }

    @Override
    protected boolean isOpen() {
        return opened;
    }

    @Override
    protected void destroy() {

    }
}
