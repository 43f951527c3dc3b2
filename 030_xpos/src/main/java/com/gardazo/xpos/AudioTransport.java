/*
 * Carries packets over the phone's audio jack: a singleton that keeps a playback thread and a
 * recording thread moving 16-bit PCM between AudioTrack/AudioRecord and the shared A01Kernel
 * codec. The player plays whatever audio the kernel produces, and the recorder feeds microphone
 * samples back into the kernel for decoding. write() sends the first config row once, then a
 * message, and polls kernel status until status 3 appears, which sets dataReady. read() works only
 * after such a write: it polls the kernel for decoded bytes and returns one frame starting with
 * 'M'. The order is open, write, read; close cancels any pending wait and joins both threads.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioTransport extends PacketTransport {
    /**
     * Codec engine taken once in the constructor; both worker threads and the read/write polling
     * loops call into this same object.
     */
    private A01Kernel kernel = null;
    /**
     * Keeps a second open() from starting another pair of audio threads; cleared by close() or by
     * a failed open().
     */
    private boolean opened = false;
    private static AudioTransport instance = null;

    // Player
    private AudioTrack audioTrack;
    private Thread playThread = null;

    // Recorder
    private Thread recordThread = null;
    private AudioRecord audioRecord;

    private int bufferSize;
    private int recBufSize;
    /**
     * The stop flags are volatile because they are set on the caller's thread and read by the
     * worker loops on their own threads.
     */
    private volatile boolean recordStop = false;
    private volatile boolean playStop = false;

    /**
     * Set true only when configure() sees status 4 or write() sees status 3; read() returns an
     * empty array unless it is set.
     */
    private boolean dataReady = false;
    /**
     * True after construction and after every open(), so the next write() sends the config row
     * again before its message.
     */
    private boolean needConfig = false;

    /**
     * Both directions use 44100 Hz mono 16-bit PCM.
     */
    private final int frequency = 44100;
    private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Selects the row of configs passed to java_mobile_para_cfg; 0 by default, 2 after
     * setAudioDecodeParaConfig sees brand "lge".
     */
    private int configIndex = 0;
    private byte[][] configs = {{0x09, 0x01, 0x12, 0x01, 0x00, 0x7F, 0x20, 0x02, 0x09, 0x10},
            {0x09, 0x01, 0x12, 0x01, 0x01, 0x7F, 0x7F, 0x02, 0x09, 0x10},
            {0x12, 0x01, 0x24, 0x01, 0x00, 0x7F, 0x7F, 0x04, 0x12, 0x20}};

    private Context mContext = null;
    /**
     * Set by close() and checked on each 100 ms tick of the configure/write polling loops so a
     * pending wait ends early; both loops reset it when they start.
     */
    private boolean cancelled = false;

    private AudioTransport() {
        kernel = A01Kernel.getInstance();

        needConfig = true;
        configIndex = 0;
    }

    /**
     * Creates the object on first use; after resetInstance() the next call builds a fresh one with
     * needConfig true and configIndex 0.
     */
    public static AudioTransport getInstance() {
        if (instance == null) {
            instance = new AudioTransport();
        }
        return instance;
    }

    /**
     * Only the brand is used, compared case-insensitively, and brand must not be null; model and
     * config are ignored, and any other brand leaves configIndex as it was.
     */
    protected void setAudioDecodeParaConfig(String brand, String model, byte[] config) {
        DebugLog.debug("VposAudio: setAudioDecodeParaConfig");
        if (brand.toLowerCase().equals("lge")) {
            DebugLog.debug("lge");
            configIndex = 2;
        }
    }

    @Override
    public boolean open() {
        // A repeated open() returns true without re-initializing the kernel or touching the
        // threads.
        if (opened) {
            return true;
        }
        kernel.java_mobile_init();
        opened = true;
        dataReady = false;
        needConfig = true;
        DebugLog.debug("VposAudio: open");
        // The player starts before the recorder; if either constructor or thread start throws,
        // both are torn down and open() reports false.
        try {
            startPlayer(frequency, channelConfig, audioFormat, 0.9f);
            startRecorder(frequency, channelConfig, audioFormat);
            return true;
        } catch (Exception e) {
            DebugLog.debug("VposAudio: open Exception");
            e.printStackTrace();
            // If the failure came before the play thread existed, no thread owns the track, so it
            // is released here; once the thread runs, it releases the track itself.
            if (playThread == null && audioTrack != null) {
                audioTrack.release();
            }
            stopRecorder();
            stopPlayer();
            opened = false;
            return false;
        }
    }

    @Override
    public void close() {
        DebugLog.debug("VposAudio: close");
        // cancelled is set first so a write() or configure() still polling exits at its next tick,
        // and the quit flag makes read() return an empty array.
        cancelled = true;
        setNeedQuit(true);

        // Each stop call joins its worker thread, which stops and releases its own audio device
        // before ending.
        stopRecorder();
        stopPlayer();

        opened = false;
    }

    @Override
    public byte[] read() {
        try {
            // Without a successful write() no response is expected, so the read ends at once.
            if (!dataReady) {
                DebugLog.debug("VposAudio: write error");
                return new byte[0];
            }
            byte[] buf = new byte[3];
            int datalen = 0;
            byte[] temp = new byte[0];
            int backLen = 0, renewCount = 0;
            // 2048-byte accumulator for one response; a chunk that would overflow it ends the read
            // with an empty array.
            byte[] rArrs = new byte[2048];

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            DebugLog.debug("VposAudio: read >>>>" + isNeedQuit());
            // Receiving is armed once before the polling loop starts.
            kernel.java_mobile_init_receive();
            // Polls every 500 ms with no time limit; it leaves only on the quit flag, a buffer
            // overflow, a bad length, a complete frame, or an exception.
            while (true) {

                if (isNeedQuit()) {
                    DebugLog.debug("VposAudio: read is need Quit");
                    return new byte[0];
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                temp = kernel.java_mobile_get_string();
                if (temp != null && temp.length > 0) {
                    renewCount = 0;
                    DebugLog.debug("read data: " + ByteUtil.toHexString(temp));

                    if (temp.length > rArrs.length - backLen) {
                        DebugLog.debug("VposAudio: read data exceeds buffer");
                        return new byte[0];
                    }
                    System.arraycopy(temp, 0, rArrs, backLen, temp.length);
                    backLen += temp.length;
                } else if (renewCount >= 0) {
                    renewCount = 0;
                    kernel.java_mobile_conntinue_receive();
                } else {
                    renewCount++;
                }

                // Frame header is 'M', high length byte, low length byte; the total is the payload
                // length plus 3 header bytes plus 1. Example: 'M', 0x01, 0xF0 gives 240 + 256 =
                // 496, so 500 bytes are awaited.
                if (backLen > 3) {
                    if (rArrs[0] == 'M') {
                        DebugLog.debug("backlen = " + backLen);
                        System.arraycopy(rArrs, 0, buf, 0, 3);
                        datalen = buf[2];
                        if (datalen < 0) {
                            datalen = 256 + datalen;
                        }
                        datalen += buf[1] * 256;
                        DebugLog.debug("len = " + datalen);
                        datalen++;
                        datalen += 3;
                    }
                }
                // datalen stays 0 until a header starting with 'M' is seen; bytes beyond the frame
                // length are dropped.
                if (datalen != 0) {

                    if (datalen < 0 || datalen > rArrs.length) {
                        DebugLog.debug("VposAudio: read invalid length");
                        return new byte[0];
                    }
                    // The frame is copied out once the accumulated bytes reach the full length,
                    // even if that takes several polls.
                    if (backLen >= datalen) {
                        temp = new byte[datalen];
                        System.arraycopy(rArrs, 0, temp, 0, datalen);
                        break;
                    }
                }
            }

            DebugLog.debug("[read(" + temp.length + "):" + ByteUtil.toHexString(temp) + "]");
            return temp;
        } catch (Exception e) {
            DebugLog.debug("VposAudio: read Exception");
        }

        return new byte[0];
    }

    /**
     * Sends the selected config row and polls every 100 ms for status 4; an attempt ends on the
     * 11th failed poll (count 0 through 10), and there are 3 attempts with the row resent between
     * them, about 3.3 s at most. Returns false on cancel, timeout or exception.
     */
    private boolean configure() {
        DebugLog.debug("VposAudio: config>>>>>>>>>>>>>>>>>>>s");
        dataReady = false;
        cancelled = false;
        try {
            kernel.java_mobile_init();
            kernel.java_mobile_para_cfg(configs[configIndex]);
            int count = 0;
            int loopCount = 3;
            while (loopCount != 0) {
                if (cancelled) {
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Its result is discarded; only the status read right after it is used.
                kernel.java_mobile_get_string();
                int state = kernel.java_mobile_pull_status();
                if (state == 4) {
                    DebugLog.debug("VposAudio: config state = " + state);
                    dataReady = true;
                    return true;
                } else if (count++ == 10) {
                    DebugLog.debug("VposAudio: config error time out");
                    count = 0;
                    loopCount--;
                    if (loopCount != 0) {
                        DebugLog.debug("VposAudio: config java_mobile_continue_send_data ");
                        kernel.java_mobile_para_cfg(configs[configIndex]);
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * On the first write after open it configures the link, returning early on failure. It then
     * sends msg and waits for status 3 over 6 attempts of 11 polls each (about 6.6 s), calling
     * java_mobile_continue_send_data between attempts. Success or failure shows only through
     * dataReady, which read() checks.
     */
    @Override
    public void write(byte[] msg) {
        DebugLog.debug("VposAudio: write>>>>>>>>>>>>>>>>");
        try {
            if (needConfig) {
                boolean ok = configure();
                if (ok == false) {
                    dataReady = false;
                    return;
                } else {
                    needConfig = false;
                }
            }
            // Cleared before sending so a read() after a failed or cancelled write returns empty
            // instead of a stale response.
            dataReady = false;
            cancelled = false;
            kernel.java_mobile_init();
            kernel.java_mobile_send_data(msg);
            DebugLog.debug("[write(" + msg.length + "):" + ByteUtil.toHexString(msg) + "]");
            int count = 0;
            int loopCount = 6;// 判断声音流程
            while (loopCount != 0) {
                if (cancelled) {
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
                    DebugLog.debug("VposAudio: write state = " + state);
                    dataReady = true;
                    return;
                } else if (count++ == 10) {
                    DebugLog.debug("VposAudio: write error time out");
                    count = 0;
                    loopCount--;
                    if (loopCount != 0) {
                        DebugLog.debug("VposAudio: write java_mobile_continue_send_data ");
                        kernel.java_mobile_continue_send_data();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.debug("VposAudio: write Exception");
        }
        dataReady = false;
    }

    /**
     * Pulls encoded audio from the kernel and plays each chunk by play, write, stop; when the
     * kernel has no data it loops again at once. On exit it releases the track it was given.
     */
    private class PlayerThread implements Runnable {
        private AudioTrack track;

        protected PlayerThread(AudioTrack track) {
            this.track = track;
        }

        @Override
        public void run() {
            try {
                while (!playStop) {
                    byte[] b = kernel.java_mobile_pull_audio_data();
                    if (b != null && b.length > 0) {
                        DebugLog.debug("play audio len = " + b.length);
                        track.play();
                        track.write(b, 0, b.length);
                        track.stop();
                    }
                }
                track.release();
                DebugLog.debug("VposAudio: PlayAudioThread worker stopped");
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("VposAudio: PlayAudioThread Exception");
            }
            track = null;
        }
    }

    /**
     * Runs at urgent-audio priority, reads up to bufSize bytes of microphone PCM per pass and
     * passes them to the kernel decoder until recordStop is set, then stops and releases the
     * recorder.
     */
    private class RecorderThread implements Runnable {
        private AudioRecord recorder;
        private int bufSize;

        protected RecorderThread(AudioRecord recorder, int recBufSize) {
            this.recorder = recorder;
            this.bufSize = recBufSize;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                recorder.startRecording();
                while (!recordStop) {
                    byte[] buffer = new byte[bufSize];
                    int bufferReadResult = recorder.read(buffer, 0, bufSize);
                    if (bufferReadResult > 0) {
                        // Trimmed copy so the decoder receives only the bytes actually read, not
                        // the rest of the buffer.
                        byte[] tmpBuf = new byte[bufferReadResult];
                        System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
                        kernel.java_mobile_decode_audio(tmpBuf);
                    }

                }
                recorder.stop();
                recorder.release();
                DebugLog.debug("VposAudio: RecorderThread worker stopped");
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("VposAudio: RecorderThread Exception");
            }
            recorder = null;
        }
    }

    private void startPlayer(int frequency, int channelConfiguration, int audioEncoding, float playerVolumeSize) {
        // bufferSize is twice the platform minimum, and the track gets ten times that, so 20 times
        // the minimum.
        bufferSize = 2 * AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, bufferSize * 10,
                AudioTrack.MODE_STREAM);

        playStop = false;
        playThread = new Thread(new PlayerThread(audioTrack));
        playThread.start();
    }

    private void stopPlayer() {
        // The flag ends the worker loop, and join waits until the thread has released the track
        // before the reference is dropped.
        playStop = true;
        if (playThread != null) {
            try {
                playThread.interrupt();
                playThread.join();
                playThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        audioTrack = null;
    }

    private void startRecorder(int frequency, int channelConfiguration, int audioEncoding) {
        recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        DebugLog.debug("startRecorder recBufSize=" + Integer.toString(recBufSize));
        // The read chunk is at least 4096 bytes, and the recorder's internal buffer is ten times
        // the chunk.
        if (recBufSize < 4096) {
            recBufSize = 4096;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, recBufSize * 10);

        recordStop = false;
        recordThread = new Thread(new RecorderThread(audioRecord, recBufSize));
        recordThread.start();
    }

    private void stopRecorder() {
        recordStop = true;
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

    /**
     * Appends buf to a file of the given name under /sdcard/, creating the directory and the file
     * when absent; it returns without writing if external storage is not mounted, and errors are
     * only logged.
     */
    private void saveToSdCard(byte[] buf, String filename) {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            Log.i("voicemodem", "SD card is not avaiable/writeable right now.");
            return;
        }
        String pathName = "/sdcard/";
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateString = formatter.format(currentTime);
        String fileName = filename;

        File path = new File(pathName);
        File file = new File(pathName + fileName);

        try {
            if (!path.exists()) {
                Log.i("voicemodem", "Create the path:" + pathName);
                path.mkdir();
            }
            if (!file.exists()) {
                Log.i("voicemodem", "Create the file:" + fileName);
                file.createNewFile();
            }
            FileOutputStream stream = new FileOutputStream(file, true);
            stream.write(buf);
            stream.close();
        } catch (Exception e) {
            Log.e("voicemodem", "Error on writeFilToSD.");
            e.printStackTrace();
        }
    }

    /**
     * Same append as saveToSdCard, but under the external storage directory and always to one
     * fixed file name.
     */
    private void saveFskEncodedToSd(byte[] buf) {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            Log.i("voicemodem", "SD card is not avaiable/writeable right now.");
            return;
        }
        String pathName = Environment.getExternalStorageDirectory()
                + "/";
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateString = formatter.format(currentTime);
        String fileName = "VoiceModem_fskencoded_";

        File path = new File(pathName);
        File file = new File(pathName + fileName);

        try {
            if (!path.exists()) {
                Log.i("voicemodem", "Create the path:" + pathName);
                path.mkdir();
            }
            if (!file.exists()) {
                Log.i("voicemodem", "Create the file:" + fileName);
                file.createNewFile();
            }
            FileOutputStream stream = new FileOutputStream(file, true);
            stream.write(buf);
            stream.close();
        } catch (Exception e) {
            Log.e("voicemodem", "Error on writeFilToSD.");
            e.printStackTrace();
        }
    }

    /**
     * Drops the singleton so the next getInstance() builds a new object; it does not close the
     * current one.
     */
    protected void resetInstance() {
        instance = null;
    }

    @Override
    protected boolean initialize(Context con) {
        mContext = con;
        return true;
    }

    @Override
    protected void setDeviceAddress(String address) {
    }

    @Override
    protected String getDeviceName() {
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
