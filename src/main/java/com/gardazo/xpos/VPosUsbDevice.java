/*
 * Exchanges byte frames with a serial device and runs two audio worker loops that connect the
 * phone's speaker and microphone to an external codec. The port is opened through su at 115200
 * baud on a path that connect can change. sendBytes writes a frame and records whether the write
 * succeeded. readRawBytes then reads only after a successful write, with readFrame polling the
 * stream into a shared 2048-byte buffer. Each poll, the buffer is parsed as either an upgrade
 * packet ("DP" header with an XOR check) or an "M" frame, depending on isUpdating(). The inherited
 * need-quit flag ends reading when it is set by parse failures, close or audio errors.
 */
package com.gardazo.xpos;

import android.media.AudioRecord;
import android.media.AudioTrack;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VPosUsbDevice extends Vpos{

    /**
     * Lazily created singleton; getInstance has no synchronization, so concurrent first calls
     * could each create an object.
     */
    private static VPosUsbDevice instance = null;
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    private boolean opened = false;
    /**
     * Device node opened by openSerialPort; connect replaces it, so connect must run before
     * openConnection to use another path.
     */
    private String devicePath = "/dev/ttyACM0";

    private VPosUsbDevice(){

    }

    public static VPosUsbDevice getInstance() {
        if (instance == null) {
            instance = new VPosUsbDevice();
        }

        return instance;
    }

    protected void resetInstance() {
    }

    private boolean openSerialPort(){
        try {
            // The device is opened through su, with 115200 baud and flags 0; SecurityException and
            // IOException are logged and reported as false rather than thrown.
            serialPort = new SerialPort(true,"/system/xbin/su",new File(devicePath),115200,0);
            inputStream = serialPort.getInputStream() ;
            outputStream= serialPort.getOutputStream() ;

            return true;
        } catch (SecurityException e) {
            Tip.d("UART SerialPort SecurityException");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Tip.d("UART SerialPort IOException");
            return false;
        }
    }

    @Override
    public boolean openConnection() {

        // Repeated calls while open return true without reopening the port.
        if (opened) {
            return opened;
        }

        opened = openSerialPort();

        Tip.d("[VPosUsb] open: " + opened);

        return opened;
    }

    @Override
    public void close() {
        Tip.d("[VPosUsb] close");

        // Setting need-quit and stopped first makes a readFrame loop running on another thread
        // return at its next check, before the streams it reads are closed.
        setNeedQuit(true);
        stopped = true;

        // The streams are closed before the port, and each close swallows its exception, so every
        // reference is still nulled even if a close fails.
        if (serialPort != null) {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) { }
                outputStream = null;
            }
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { }
                inputStream = null;
            }
            try {
                serialPort.close();
            } catch(Exception e) { }

            serialPort = null;
        }

        opened = false;
    }

    /**
     * Accumulates bytes across polls of one readFrame call; read_buf_len counts the valid prefix
     * and is reset to zero at the start of each frame.
     */
    private byte[] read_buf = new byte[2048];
    private int read_buf_len = 0;
    private boolean stopped = true;
    /**
     * Buffer length seen on the previous readMFrame call.
     */
    private int last_readCnt = 0;

    /**
     * 从流中读取一个独立的字节包，读取超时，读取错误、CRC校验失败返回空包
     *
     * @param	in 输入字节流
     * @return 字节包
     */
    private byte[] readFrame(InputStream in) throws IOException
    {
        // Each frame starts with an empty buffer and a cleared quit flag, so bytes left from an
        // earlier frame are discarded.
        read_buf_len = 0;
        setNeedQuit(false);

        byte[] frame = new byte[0];
        int len = 0;
        stopped = false;
        last_readCnt = 0;

        while( !stopped )
        {
            // available() is used so the loop never blocks in read; with no data it only checks
            // the quit flag and sleeps.
            len = in.available();
            if( len == 0 )
            {
                if( isNeedQuit() )
                    return frame;
            }
            else
            {
                byte[] read_buf_temp = new byte[1024];
                int size = in.read(read_buf_temp, 0, 1024);

                //进行数据拼接
                System.arraycopy(read_buf_temp, 0, read_buf, read_buf_len, size);
                // The whole accumulated buffer is reparsed from offset 0 on every poll, so a frame
                // split across several reads is recognised once its last byte arrives.
                read_buf_len += size;
                Tip.d("len = " + len + ", read_buf_len = " + read_buf_len + ", isUpdating() = " + isUpdating());

                if( isUpdating() )
                {
                    frame = readPacket();//升级读取
                }
                else
                {
                    frame = readData();
                }

                if( isNeedQuit() )
                    return frame;

                // Incomplete frames come back empty, so the loop keeps polling; only a complete
                // frame or a quit ends it.
                if(frame != null && frame.length>0)
                    return frame;
            }
            if( isNeedQuit() )
                return frame;

            // Polls roughly every 10 ms.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return frame;
    }


    @Override
    public byte[] readRawBytes()
    {
        Tip.d("[VPosUsb] read");

        // Because sendBytes clears this flag before each write, a failed write makes the following
        // read return an empty array immediately instead of waiting for a reply.
        if (!writeSucceeded) {
            Tip.d("[VPosUsb] write error");
            return new byte[0];
        }

        byte[] packet = new byte[0];

        try {
            // Any exception from the stream or parsing is turned into an empty packet for the
            // caller.
            packet = readFrame(inputStream);
        } catch (Exception e) {
            packet = new byte[0];
        }

        return packet;
    }

    /**
     * VPOS升级指令读取
     * @return  byte[]-可用字节数组
     */
    private byte[] readPacket() {
        byte[] return_packet = new byte[0];

        try {

            byte[] length_buf = new byte[2];
            int packet_len = 0;
            int start_pos = 0;

            // The header and length are only checked once 6 bytes exist; with fewer, packet_len
            // stays 0 and the size test below still requires 12 bytes.
            if (read_buf_len >= 6) {
                if (read_buf[0] != 'D') {
                    Tip.d("head[0] != 'D'");

                    setNeedQuit(true);
                    return new byte[0];
                }

                if (read_buf[1] != 'P') {
                    Tip.d("head[1] != 'P'");

                    setNeedQuit(true);
                    return new byte[0];
                }

                start_pos = 4;

                // Bytes 4 and 5 hold the payload length; bytes 2 and 3 are skipped.
                for (int i = 0; i < length_buf.length; i++) {
                    if (isNeedQuit()) {
                        Tip.d("超时超时超时超时超时6");

                        return new byte[0];
                    }

                    length_buf[i] = read_buf[start_pos++];
                }

                packet_len = Util.byteArrayToInt(length_buf);
            }

            // Needs packet_len + 12 bytes; for example, a length of 100 completes at 112
            // bytes.
            if (((read_buf_len >= 13 || packet_len == 0) && (read_buf_len >= packet_len + 12))) {
                // Only packet_len + 12 bytes are copied; any extra bytes after them in read_buf
                // are ignored.
                return_packet = new byte[packet_len + 12];
                System.arraycopy(read_buf, 0, return_packet, 0, packet_len + 12);
            } else {
                return return_packet;
            }

            Tip.d("Read: " + Util.byteArray2Hex(return_packet));

            // The check byte at index 11 is the XOR of every other byte of the packet; for
            // example, bytes 0x44, 0x50 and all others zero need 0x14 at index 11.
            byte crc_tmp = 0x00;
            for (int i = 0; i < return_packet.length; i++) {
                if (i != 11) {//跳过check
                    crc_tmp ^= return_packet[i];
                }
            }

            Tip.d("crc: " + crc_tmp + ", check: " + return_packet[11]);

            // A mismatch sets need-quit, so readFrame returns the empty packet instead of waiting
            // for more bytes.
            if (crc_tmp != return_packet[11]) {//校验失败返回空指令数组

                Tip.d("-------crc error------------- " + crc_tmp);

                setNeedQuit(true);
                return_packet = new byte[0];

                return return_packet;
            }
        } catch (Exception e) {
            Tip.w("Read:" + e.toString());

            setNeedQuit(true);
            return_packet = new byte[0];

            e.printStackTrace();
        }

        return return_packet;


    }

    private byte[] readData() {
        byte[] packet;
        packet = new byte[0];

        packet = readMFrame();

        // A quit raised during parsing overrides a frame, so the caller gets an empty array.
        if (isNeedQuit()) {
            Tip.d("[VPosUsb] read need exit");

            return new byte[0];
        }

        if (packet.length > 0) {
            Tip.d("READ: " + Util.byteArray2Hex(packet));
        } else {
            Tip.d("[VPosUsb] UART read frame failed");
        }

        return packet;
    }

    private byte[] readMFrame() {
        byte[] return_packet = new byte[0];

        try {
            int packet_len = 0;
            int packet_low = 0;

            int cur_len = read_buf_len;

            if (cur_len > 0 && cur_len != last_readCnt) {
                byte[] prbuf = new byte[cur_len];
                System.arraycopy(read_buf, 0, prbuf, 0, cur_len);
            }
            last_readCnt = cur_len;

            // Four bytes are needed before the header and two length bytes can be read.
            if ( cur_len <= 3 ) {
                return return_packet;
            }

            if ((read_buf[0] != 'M')) {
                setNeedQuit(true);
                return new byte[0];
            }

            // Byte 2 is taken as unsigned and byte 1 as the high byte, then 4 bytes are added for
            // the marker, the two length bytes and one more byte; for example, 'M', 0x00, 0x05
            // gives 5 + 4 = 9, so the frame completes when exactly 9 bytes are buffered.
            packet_len = read_buf[2];
            if (packet_len < 0) {
                packet_len += 256;
            }

            packet_low = read_buf[1];

            packet_len += packet_low * 256;
            packet_len += 4;

            // Exact length returns the frame, fewer bytes wait for the next poll, and more bytes
            // than announced are treated as a broken frame and end the read.
            if (packet_len == cur_len) {
                return_packet = new byte[cur_len];
                System.arraycopy(read_buf, 0, return_packet, 0, cur_len);

                return return_packet;
            } else if (packet_len >= cur_len) {
                return return_packet;
            }

            setNeedQuit(true);

            return new byte[0];
        } catch (Exception e) {
            return_packet = new byte[0];

            setNeedQuit(true);
            e.printStackTrace();
        }

        return return_packet;
    }

    private boolean writeSucceeded = false;

    @Override
    public void sendBytes(byte[] bytes) {
        // Both flags are cleared before writing so they remain false if the write throws.
        writeSucceeded = false;

        setWrite(false);

        try {
            outputStream.write(bytes);
            outputStream.flush();

            Tip.d("[VPosUsb] WRITE: " + Util.byteArray2Hex(bytes));
            writeSucceeded = true;

            setWrite(true);
        } catch (IOException e) {
            Tip.d("write IOException");
        }
    }


    @Override
    protected void connect(String address) {
        this.devicePath = address;
    }

    @Override
    protected String getBluetoothAddress() {
        return devicePath;
    }

    /**
     * Always reports connected, whatever the port state.
     */
    @Override
    protected boolean isConnected() {
        return true;
    }

    /**
     * Disconnecting is the same as close, including setting the quit flag.
     */
    @Override
    protected void disconnectDevice() {
        close();
    }

    /**
     * Audio-path state read and set by PlayThread and RecordThread; the codec is the A01Kernel.
     */
    private volatile boolean playStopped = true;
    private volatile boolean recordStopped = true;
    private volatile boolean audioError = false;
    private volatile boolean audioRunning = false;

    private void setPlayStopped(boolean b) { playStopped = b; }
    private boolean isPlayStopped() { return playStopped; }
    private void setRecordStopped(boolean b) { recordStopped = b; }
    private boolean isRecordStopped() { return recordStopped; }
    private void setAudioError(boolean b) { audioError = b; }
    private void setAudioRunning(boolean b) { audioRunning = b; }
    private A01Kernel getAudioCodec() { return A01Kernel.getInstance(); }

    private class PlayThread implements Runnable
    {
        private AudioTrack audioTrack;

        protected PlayThread(AudioTrack audioTrack)
        {
            this.audioTrack = audioTrack;
        }

        @Override
        public void run()
        {
            try
            {
                // Playback runs until playStopped is set true; this sets it false on entry.
                setPlayStopped(false);

                while( !isPlayStopped() )
                {
                    // Each non-empty chunk pulled from the codec is played on its own: start,
                    // write, wait 100 ms, then stop. An empty or null pull loops again at once.
                    byte[] buffer = getAudioCodec().java_mobile_pull_audio_data();
                    if( buffer!= null && buffer.length > 0 )
                    {
                        Tip.d("play audio len = "+buffer.length);
                        audioTrack.play();//开始播放

                        int test = audioTrack.write(buffer, 0, buffer.length);
                        if(test != buffer.length) {
                            Tip.d("[VposAudio] audio play error: "+test);
                        }

                        Thread.sleep(100);

                        audioTrack.stop();//停止播放
                    }
                }

                // The track is released only on normal loop exit.
                audioTrack.release();

                Tip.i("VposAudio: PlayAudioThread worker stopped");
            }
            catch(Exception e)
            {
                e.printStackTrace();

                Tip.i("VposAudio: PlayAudioThread Exception");

                // A failure flags the audio error, stops any pending serial read through need-quit
                // and clears the running and write flags.
                setAudioError(true);
                setNeedQuit(true);

                setAudioRunning(false);
                setWrite(false);
            }

            audioTrack = null;
        }
    }

    private class RecordThread implements Runnable
    {
        private AudioRecord audioRecord;
        private int bufferSize;
        protected RecordThread(AudioRecord audioRecord, int recBufSize)
        {
            this.audioRecord = audioRecord;
            this.bufferSize = recBufSize;
        }

        @Override
        public void run()
        {
            // setThreadPriority(int) applies to the calling thread, which here is the recording
            // thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try
            {
                audioRecord.startRecording();

                setRecordStopped(false);

                while( !isRecordStopped() )
                {
                    // A fresh buffer is used on each pass, and only the bytes actually read are
                    // copied into an exact-size array, so the codec never sees unfilled trailing
                    // bytes.
                    byte[] buffer = new byte[bufferSize];
                    int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                    if( bufferReadResult > 0 )
                    {
                        byte[] tmpBuf = new byte[bufferReadResult];
                        System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);

                        getAudioCodec().java_mobile_decode_audio(tmpBuf);
                    }
                }

                // Recording is stopped and released only when recordStopped is set true; the catch
                // block sets the same error flags as PlayThread.
                audioRecord.stop();
                audioRecord.release();

                Tip.i("VposAudio: RecorderThread worker stopped");
            }
            catch(Exception e)
            {
                e.printStackTrace();

                Tip.i("VposAudio: RecorderThread Exception");

                setAudioError(true);
                setNeedQuit(true);

                setAudioRunning(false);
                setWrite(false);
            }

            audioRecord = null;
        }
    }
}
