/*
 * Runs a singleton serial-port link to a card-reader device: it opens a UART through SerialPort
 * with a baud rate chosen by device model, and starts a background reader that appends every
 * incoming chunk to the shared 2048-byte rxBuffer. The read methods then poll rxBuffer and rxCount
 * until a whole frame is there. Normal frames start with 'M', carry a length in bytes 1 and 2, and
 * are payload + 4 bytes long. Update-mode frames start with 'D' 'P'. write() empties the buffer,
 * sends the bytes and only then sets the writing flags that the read methods require. close()
 * clears the streams and quit flags that the reader and the polling loops check.
 */
package com.gardazo.xpos;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.gardazo.xpos.utils.DeviceModelUtils;
import com.gardazo.xpos.utils.ExecutorHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartPort extends Vpos {
    /**
     * Created on the first getInstance() call and reused afterwards, so every caller shares one
     * port, buffer and set of flags.
     */
    private static UartPort instance = null;
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public volatile OutputStream outputStream = null;
    private volatile boolean isOpen = false;
    /**
     * Device path used by openPort() through getUartAddress(); setUartAddress() only takes effect
     * at the next open.
     */
    private String uartAddress = "/dev/ttyS1";
    /**
     * Loop counter used only by readFlashResponse() to space out its progress log.
     */
    private int count;
    /**
     * Set by close() and cleared by open(); the reader checks it so that a stream failure caused
     * by close() does not call close() a second time.
     */
    private volatile boolean closing;

    private UartPort() {
    }

    public static UartPort getInstance() {
        if (instance == null) {
            instance = new UartPort();
        }
        return instance;
    }

    /**
     * Builds the SerialPort, takes both streams, marks the port open and then hands a ReadThread
     * to the shared executor. isOpen must be true before the reader is submitted, because the
     * reader returns as soon as it sees isOpen false. A SecurityException or IOException from
     * opening leaves isOpen false and starts no reader.
     */
    private boolean openPort() {
        try {
            Tip.w("VPosUart uart_s: " + uartAddress);
            // D20-model devices run at 1,000,000 baud and all others at 115200.
            int baudarteValue = DeviceModelUtils.isD20Model() ? 1000000 : 115200;
            serialPort = new SerialPort(true,
                    "/system/xbin/su",
                    new File(getUartAddress()),
                    baudarteValue, 0);
            if (serialPort == null) {
                return false;
            }
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            Tip.w("VPosUart uart_s: start");
            isOpen = true;
            ExecutorHolder.getExecutor().execute(new ReadThread());
            return true;
        } catch (SecurityException e) {
            Tip.d("UART SerialPort SecurityException");
            return false;
        } catch (IOException e) {
            Tip.d("UART SerialPort IOException");
            return false;
        }
    }

    /**
     * Background reader that polls the input stream about once per millisecond and moves each
     * chunk into rxBuffer. When a caller has registered an expected response, it also updates
     * responseMatched. It stops when isOpen turns false, when inputStream is null, or on any
     * exception; on an exception it closes the port unless a close is already running.
     */
    private class ReadThread extends Thread {
        @Override
        public synchronized void run() {
            byte[] buffer = new byte[1024];
            Tip.i("read status333 = " + isInterrupted());

            try {
                while (!isInterrupted()) {
                    try {
                        if (!isOpen) {
                            Log.d("pos", "readThread> update>结束" + isOpen);
                            return;
                        }
                        if (inputStream == null) {
                            Log.d("pos", "readThread> update>inread == null");
                            return;
                        }

                        if (isInterrupted()) {
                            Tip.w("the thread is " + isInterrupted());
                            return;
                        }

                        // available() is checked first, so read() only runs when bytes are waiting
                        // and the loop keeps returning to its isOpen check.
                        int leng = inputStream.available();
                        if (leng > 0) {

                            int length = inputStream.read(buffer, 0, 1024);
                            if (length > 0) {
                                int len = length;
                                byte[] temp = new byte[length];
                                System.arraycopy(buffer, 0, temp, 0, length);
                                Tip.d("MESSAGE_READ>>" + len + ", " + Util.byteArray2Hex(temp));
                                // The leading 0 bytes of a chunk arriving into an empty buffer
                                // are dropped and the rest kept, so zero bytes never start a frame.
                                int start = 0;
                                while (rxCount == 0 && start < length && buffer[start] == 0)
                                    start++;
                                // Example: into an empty buffer, a chunk 00 00 4D 00 01 … gives
                                // start 2, so copying begins at 4D. An all-zero chunk gives start
                                // == length and appends nothing.
                                if (start < length) {
                                    appendToRxBuffer(java.util.Arrays.copyOfRange(buffer, start, length), length - start);
                                    Tip.d("MESSAGE_READ>>  读入完毕");
                                    // The whole buffer is rendered as hex and compared
                                    // case-insensitively, so the match holds only while the buffer
                                    // holds exactly the expected bytes. With "4d0001" expected,
                                    // the buffer 4D 00 01 matches, but one extra trailing byte
                                    // makes it false.
                                    if (!TextUtils.isEmpty(expectedResponse)) {
                                        String s = Util.byteArray2Hex(rxBuffer, rxCount);
                                        responseMatched = s.toUpperCase().equals(expectedResponse.toUpperCase());
                                    }

                                }
                            }
                        }
                        sleepMillis(1);
                    } catch (Exception e) {
                        // close() sets closing before it closes the streams, so the read failure
                        // that this causes ends the reader without recursing into close().
                        if (!closing) {
                            close();
                        }
                        return;
                    }
                }
                return;
            } catch (Exception e) {
                Tip.e("read error = " + e.toString());
                return;
            }
        }
    }

    /**
     * Handles a command frame sent by the device. A null, empty or one-byte result from
     * parseRxFrame() means no single complete frame is ready, so the buffer is trimmed and nothing
     * is dispatched. Otherwise receiving is switched off while the command is parsed and passed to
     * the listener. Command 0x33 reports a cancelled trade, 0x28 reports a CANCEL result, and any
     * other command goes to onGetPosComm. Receiving is switched back on only when the parsed
     * command is non-null and non-empty.
     */
    private void doTrade() {
        byte[] b = parseRxFrame();

        if (b == null) {
            Tip.d("没有连接");
            trimRxBuffer();
            return;
        }
        if (b.length == 0) {
            Tip.d("b.length == 0");
            trimRxBuffer();
            return;
        }
        if (b.length == 1) {
            Tip.d("b.length ==1");
            trimRxBuffer();
            return;
        }
        setReceiver(false);
        Tip.i("doTrade()setReceiver(false);");
        CommandFrame uc = parseCommand(b);
        if (uc != null && !uc.isEmpty()) {
            byte commandID = uc.getCommandId();
            // Payload offsets in uc: byte 2 is mod and byte 3 is the amount length, followed by
            // the amount text, the posid length and the posid bytes. Example: an amountLen of 3
            // puts the amount at 4..6, the posid length at 7 and the posid from 8.
            int mod = Util.byteArrayToInt(uc.subBytes(2, 1));

            int amountLen = Util.byteArrayToInt(uc.subBytes(3, 1));
            String amount = new String(uc.subBytes(4, amountLen));
            int posidLen = Util.byteArrayToInt(uc.subBytes(4 + amountLen, 1));
            String posid = Util.byteArray2Hex(uc.subBytes(4 + amountLen + 1, posidLen));
            Tip.d("mod:" + mod + "");

            Tip.d("commandID:" + commandID + "");
            if (listener != null) {
                if (commandID == 0x33) {
                    listener.onTradeCancelled();
                    listener.afterTradeCancelled();
                } else {
                    if (commandID == 0x28) {
                        listener.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                    } else {
                        listener.onGetPosComm(mod, amount, posid);
                    }
                }
            }
            Tip.d("MESSAGE_READ:" + Util.byteArray2Hex(b));
            setReceiver(true);
        }
    }

    /**
     * Result kept between parseRxFrame() calls; a call that makes no decision returns the previous
     * value.
     */
    byte[] lastFrame = new byte[0];
    int expectedLength = 0;

    /**
     * Checks whether rxBuffer holds exactly one frame. When the length matches, it stores a copy
     * of the frame in lastFrame. When more bytes are buffered than one frame needs, it stores a
     * one-byte marker. With too few bytes, or 3 bytes or fewer, or a first byte other than 'M', it
     * returns lastFrame unchanged. A quit request or an exception resets the result to empty.
     */
    private byte[] parseRxFrame() {
        try {

            int len = rxCount;
            if (len > 0 && len != lastRxCount) {
                byte[] prbuf = new byte[len];
                System.arraycopy(rxBuffer, 0, prbuf, 0, len);//立即复制数据
            }
            lastRxCount = len;//缓存原数据长度，跟上面做比较
            if (len > 3) {
                Tip.i("部分数据判断");

                // a frame must start with 'M'
                if (rxBuffer[0] != 0x4d) {
                    return lastFrame;
                }

                // A Java cast of a byte is signed, so a low length byte of 0x80..0xFF reads as
                // negative; adding 256 gives 128..255. Example: 4D 01 2C gives 44 + 256 + 4 = 304
                // expected bytes.
                expectedLength = (int) rxBuffer[2];
                Tip.i("应该读取的数据长度" + expectedLength);
                if (expectedLength < 0) {
                    expectedLength = expectedLength + 256;
                }
                expectedLength = expectedLength + (int) rxBuffer[1] * 256;
                expectedLength = expectedLength + 4;

                Tip.i("dotrade() = " + expectedLength + " len = " + len);

                if (expectedLength == len) {
                    lastFrame = new byte[len];
                    System.arraycopy(rxBuffer, 0, lastFrame, 0, len);
                } else if (expectedLength < len) {
                    lastFrame = new byte[1];
                }
            }

            if (isNeedQuit()) {
                Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                lastFrame = new byte[0];
            }

        } catch (Exception e) {
            Tip.i("异常返回数据位0");
            lastFrame = new byte[0];
            e.printStackTrace();
        }
        return lastFrame;
    }

    /**
     * An interrupt is printed and swallowed, so the sleep can end early and the thread's interrupt
     * flag is left cleared.
     */
    private void sleepMillis(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean open() {

        if (isOpen) {
            Tip.i("the serial port has been opened");
            return isOpen;
        }
        closing = false;
        isOpen = openPort();
        Tip.d("[VPosUart] open: " + isOpen);
        return isOpen;
    }

    @Override
    public void close() {
        Tip.d("[VPosUart] close");

        Tip.d("[VPosUart] close   satrt");
        setNeedQuitRead(true);//结束读写操作
        readStopped = true;//线程读取方法是否停止
        closing = true;

        if (serialPort != null) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
                inputStream = null;
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
                outputStream = null;
            }
            try {
                serialPort.close();
            } catch (Exception e) {
            }
            serialPort = null;
        }

        isOpen = false;
        Tip.d("[VPosUart] close   end");
    }

    private boolean responseMatched = false;
    private String expectedResponse;

    @Override
    public boolean checkResponse(final String cheresponse) {
        if (!TextUtils.equals(expectedResponse, cheresponse)) {
            responseMatched = false;
        }
        expectedResponse = cheresponse;
        return responseMatched;
    }

    /**
     * Shared between the reader thread and the read methods; appendToRxBuffer() and trimRxBuffer()
     * change it while holding its monitor.
     */
    private byte[] rxBuffer = new byte[2048];//缓存管理
    /**
     * Number of valid bytes at the start of rxBuffer; every read method checks it to decide
     * whether enough data has arrived.
     */
    private volatile int rxCount = 0;
    /**
     * Loop flag for readResponse(); close() sets it to end that loop.
     */
    private boolean readStopped = true;
    private int lastRxCount = 0;

    /**
     * Appends at rxCount and clamps the copy to the remaining capacity, so bytes beyond 2048 are
     * dropped. Example: with rxCount 2000, a 100-byte chunk copies 48 bytes and leaves rxCount at
     * 2048; later appends copy nothing.
     */
    private void appendToRxBuffer(byte[] src, int length) {
        synchronized (rxBuffer) {
            int start = Math.max(rxCount, 0);
            int n = Math.min(length, rxBuffer.length - start);
            if (n <= 0) {
                return;
            }
            System.arraycopy(src, 0, rxBuffer, start, n);
            rxCount = start + n;
        }
    }

    /**
     * Reads from the given stream itself instead of relying on the background reader. It resets
     * the buffer count, appends each available chunk and tries the update or normal parser. It
     * stops on a non-empty frame or a quit request, pausing 10 ms between polls.
     */
    private byte[] readResponse(InputStream in) throws IOException {

        rxCount = 0;
        setNeedQuitRead(false);
        byte[] res = new byte[0];
        int len = 0;

        readStopped = false;
        lastRxCount = 0;
        while (!readStopped) {
            len = in.available();
            if (len != 0) {
                byte[] buffer = new byte[1024];
                int bytes = in.read(buffer, 0, 1024);
                appendToRxBuffer(buffer, bytes);
                Tip.d("len = " + len + ", read_buf_len = " + rxCount+", isUpdate() = "+isUpdate());
                if(isUpdate()) {
                    res = readUpdateResponse();
                }else {
                    res = readFrame();
                }

                if (isNeedQuit()) {
                    return res;
                }

                if (res != null && res.length > 0) {
                    break;
                }

            }

            if (isNeedQuit()) {
                return res;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }

        return res;
    }

    /**
     * When true and update mode is off, read2() returns raw buffered bytes through
     * readFlashResponse() instead of parsing a framed reply.
     */
    boolean flashReadMode = false;

    @Override
    public void setFlashReadMode(boolean b) {
        flashReadMode = b;
    }

    @Override
    public byte[] read2() {
        Tip.d("[VPosUart] read");
        multiFrame = false;

        try {
            if (isUpdate()) {
                Tip.d("Read uart:readUpdateResponse");
                return readUpdateResponse();
            }else if(flashReadMode) {
                Tip.d("Read uart:readFlashReadResponse");
                return readFlashResponse();
            }else {
                Tip.d("Read uart: readNormalResponse");
                return readNormalResponse();
            }

        } catch (Exception e) {
            Tip.w("read() uart exception = " + e.toString());
        }
        return new byte[0];
    }

    /**
     * Runs only after a write. It spins until at least 3 bytes are buffered, then waits 2 ms so
     * more can arrive, and returns a copy of everything buffered with no frame check. A quit
     * request returns empty.
     */
    private byte[] readFlashResponse() {
        byte[] b = new byte[0];
        try {
            if (!isWriteFinished() && !writing) {
                return b;
            }
            do {
                sleepMillis(0);
                if ((rxCount) >= 3) {

                    sleepMillis(2);
                    byte[] outData = new byte[rxCount];
                    System.arraycopy(rxBuffer, 0, outData, 0, rxCount);
                    Tip.d("Read: " + Util.byteArray2Hex(outData));
                    return outData;
                }
                count++;
                // 7500 / 3 is 2500, so the quotient reaches 2 at count 5000; the counter is then
                // reset and one progress line is logged about every 5000 polls.
                if (count / (7500 / 3) == 2) {
                    count = 0;
                    Tip.d("readFlashReadResponse> readFlashReadResponse>运行中");
                }
            } while (!isNeedQuit());
            Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
            b = new byte[0];
            return b;
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
            Tip.w("Read:" + Util.byteArray2Hex(b));
            return b;
        }
    }

    /**
     * Spins on rxCount until the buffer holds one complete 'M' frame, or that frame followed by a
     * complete second frame. A quit request returns empty, and so does a buffer that does not
     * start with 'M'.
     */
    private byte[] readNormalResponse() {
        byte[] b = new byte[0];
        try {
            // Read data
            if (!isWriteFinished() && !writing) {
                Tip.e("retutn ==");
                return b;
            }
            int need_read_len = 0;
            int len = 0;
            int old_len = 0;
            do {
                len = rxCount;

                if (len > 0 && len != old_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(rxBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                if (len > 3) {
                    // a frame must start with 'M'
                    if (rxBuffer[0] != 0x4d) {
                        break;
                    }

                    need_read_len = (int) rxBuffer[2];
                    if (need_read_len < 0) {
                        need_read_len = need_read_len + 256;
                    }
                    // Same length rule as parseRxFrame(): the low byte is made unsigned, then the
                    // high byte times 256 and the 4 frame bytes are added.
                    need_read_len = need_read_len + (int) rxBuffer[1] * 256 + 4;
                    partialFrame = false;

                    if (need_read_len == len) {
                        // it's complete length.
                        Tip.i("need read len");
                        b = new byte[len];
                        System.arraycopy(rxBuffer, 0, b, 0, len);
                        break;
                    } else if (need_read_len < len) {
                        Tip.w("到的数据比需求多" + need_read_len + " len = " + len);
                        if (rxBuffer[need_read_len] == 0x4d) {
                            multiFrame = true;
                            partialFrame = true;
                            if (need_read_len + 2 >= len
                                    || Util.byteToInt(rxBuffer[need_read_len + 2]) + 4 > (len - need_read_len)) {
                                if (isNeedQuit()) {
                                    Tip.w("uart read >> isNeedQuit");
                                    return new byte[0];
                                }
                                continue;
                            }
                            b = new byte[len];
                            System.arraycopy(rxBuffer, 0, b, 0, len);
                        }
                        break;
                    }
                }
                if (isNeedQuit()) {
                    Tip.w("uart read >> isNeedQuit");
                    b = new byte[0];
                    return b;
                }

            } while (true);

        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        Tip.w("Read normal uart = " + Util.byteArray2Hex(b));
        return b;
    }
    /**
     * Update-mode frames start with 'D' 'P'. Bytes 4 and 5 hold the payload length, and the whole
     * frame is len + 12 bytes. Byte 11 is a checksum equal to the XOR of every other byte.
     * Example: len 3 means waiting for 15 buffered bytes. This only runs after a write,
     * because writing must be true.
     */
    private byte[] readUpdateResponse() {
        byte[] b = new byte[0];
        try {
            // Read data
            if (!writing) {
                Tip.d("Read:!isWrite");
                return b;
            }

            byte[] lens = new byte[2];
            byte[] outData;
            byte crc = 0;
            int len = 0;
            do {
                if (isNeedQuit()) {
                    return new byte[0];
                }
                if (rxCount == 0)//等待数据读取
                    continue;

                if (rxCount >= 6) {
                    int p = 4;
                    Tip.d("head[0]  == "+rxBuffer[0]);
                    if (rxBuffer[0] != 0x44) {//==D
                        Tip.d("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (rxBuffer[1] != 0x50) {
                        Tip.d("head[1] != 'P'");
                        return new byte[0];
                    }
                    for (int i = 0; i < lens.length; i++) {
                        if (isNeedQuit()) {
                            Tip.d("超时超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lens[i] = rxBuffer[p++];
                    }
                    len = Util.byteArrayToInt(lens);


                }
                // When len is nonzero, at least 13 bytes are required first. While len is 0, the
                // next check needs only 12 bytes, so a 'DP' frame declaring length 0 completes at
                // 12 bytes.
                if (rxCount < 13 && len != 0)
                    continue;

                // The loop ends once len + 12 bytes are buffered, or on a quit request.
                if (rxCount >= len + 12) {
                    break;
                }
            } while (true);

            outData = new byte[len + 12];
            System.arraycopy(rxBuffer, 0, outData, 0, len + 12);
            Tip.d("Read: " + Util.byteArray2Hex(outData));
            // Index 11 is skipped because it holds the check value itself; a mismatch returns an
            // empty array.
            for (int i = 0; i < outData.length; i++) {
                if (i == 11)
                    continue;
                crc ^= outData[i];
            }
            Tip.d("crc: " + crc + ", check: " + outData[11]);
            if (crc != outData[11]) {
                Tip.d("-------crc error------------- " + crc);
                return new byte[0];
            }
            return outData;
        } catch (Exception e) {
            Tip.e("Read:" + e.toString());
            return new byte[0];
        }
    }
    /**
     * Wraps the normal frame reader, and discards even a complete frame when a quit request is
     * pending.
     */
    private byte[] readFrame() {
        byte[] b = new byte[0];
        b = readNormalResponse();
        if(isNeedQuit()) {
            Tip.d("[VPosUart] read need exit");
            return new byte[0];
        }
        if(b.length>0) {
            Tip.i("READ: " + Util.byteArray2Hex(b));
        }else {
            Tip.i("[VPosUart] UART read frame failed");
        }
        return b;
    }
    @Override
    protected void trimRxBuffer() {
        synchronized (rxBuffer) {
            int needLen = Integer.valueOf(Util.byteArray2Hex(rxBuffer).substring(4,6),16)*2;
            if ((rxCount*2) > (needLen + 8) && !multiFrame ) {
                // keep the bytes that follow the first frame
                int needIndext = (rxCount*2 - (rxCount*2 - needLen - 8));
                byte[] buffer = Util.HexStringToByteArray(Util.byteArray2Hex(rxBuffer).substring(needIndext));
                System.arraycopy(buffer, 0, rxBuffer, 0, buffer.length);
                // rxCount is set to the number of bytes that followed the first frame.
                rxCount = rxCount - needIndext / 2;
            }else {
                rxCount = 0;
                for(int i = 0; i < 4; i++) {
                    rxBuffer[i] = 0;
                }
            }
        }
    }

    /**
     * Returns the live array, not a copy, so its contents change as the reader appends and trims.
     */
    public byte[] getRxBuffer() {
        return rxBuffer;
    }
    /**
     * Set true only after a write is flushed; the read methods return nothing until a write has
     * happened.
     */
    private boolean writing = false;
    /**
     * When set, trimRxBuffer() discards the whole buffer instead of keeping the bytes after the
     * first frame.
     */
    private boolean multiFrame = false;
    private volatile int retryCount = 0;
    private volatile boolean ctsWaiting = false;

    @Override
    public void write(byte[] b) {
        Tip.d("VPosUart write:" + Util.byteArray2Hex(b));

        writing = false;          //将写入状态设置为false
        multiFrame = true;
        setWriteFinished(false);
        setReceiver(false);//不接收
        trimRxBuffer();             //截取缓存失败或者部分保留

        try {
            // On a D20 device with a listener, and outside update mode, the device is first driven
            // through QPOSService.d20Rst(0). After 5 ms, if d20RstRead() reads "0", it is driven
            // to 1 and the code waits a further 20 ms before sending.
            if (listener != null && DeviceModelUtils.isD20Model()) {
                if (!isUpdate()) {
                    QPOSService.d20Rst(0);//复位设备
                    try {
                        Thread.sleep(5);//睡眠
                        if (QPOSService.d20RstRead().equals("0")) {
                            QPOSService.d20Rst(1);
                            Thread.sleep(20);//睡眠
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if("D60".equalsIgnoreCase(Build.MODEL) || "MP600".equalsIgnoreCase(Build.MODEL)){
                    // Polls the CTS state, waiting 1 ms between reads, until it reads "0". The
                    // loop gives up on its 21st pass, and then nothing is written and the method
                    // returns.
                    int k = 0;
                    byte writeByte[] = new byte[2048];
                    boolean ctsOk = QPOSService.d20CtsStateRead().equals("0");
                    while (!ctsOk) {
                        sleepMillis((1));
                        Tip.d("cts ==1 delayed");
                        ctsOk = QPOSService.d20CtsStateRead().equals("0");
                        if (ctsOk)
                            break;

                        if(k++ == 20) {
                            break;
                        }
                    }
                    if(ctsOk)
                    {
                        // The message is sent at the start of one 2048-byte block, with 0xFF
                        // filling the rest of the block.
                        for (int i = 0; i < 2048; i++) {
                            writeByte[i] = (byte) 0xFF;
                        }
                        System.arraycopy(b, 0, writeByte, 0, b.length);
                        outputStream.write(writeByte);
                    } else {
                        Tip.d("VPosUart cts not ready, nothing written");
                        return;
                    }

                }else {
                    Tip.d("VPosUart start write:");
                    // Sends one byte at a time, and outside update mode each byte waits, without
                    // sleeping, until CTS reads "0". The index moves on only after a byte is
                    // written.
                    for (int i = 0; i < b.length; ) {
                        if(!isUpdate()){
                            if (!QPOSService.d20CtsStateRead().equals("0")) {
                                continue;
                            }
                        }
                        if (outputStream != null) {
                            outputStream.write(b, i, 1);
                            i++;
                        } else {
                            listener.onRequestQposDisconnected();
                            Tip.d("VPosUart outwrite ==NULL");
                            return;
                        }
                    }
                    Tip.d("VPosUart end write:");
                }

            } else {
                // Other devices, or calls with no listener, send the whole array in one write.
                if (outputStream != null) {
                    outputStream.write(b);
                } else {
                    listener.onRequestQposDisconnected();
                    return;
                }
            }
            if (outputStream != null) {
                outputStream.flush();
                ctsWaiting = false;
                retryCount = 0;
                writing = true;
                setWriteFinished(true);
            } else {
                listener.onRequestQposDisconnected();
                return;
            }
        } catch (IOException e) {
            Tip.e("write IOException");
        } catch (NullPointerException e) {
            Tip.e("NullPointerException = " + e.toString());
            return;
        }

    }

    protected void reset() {
    }

    /**
     * Changes only the stored path; an already open port keeps its device until it is closed and
     * opened again.
     */
    @Override
    protected void setUartAddress(String address) {
        Tip.w("VPosUart setBluetoothAddress +++ " + address);
        uartAddress = address;
    }

    @Override
    protected String getUartAddress() {
        Tip.w("VPosUart getBluetoothAddress +++");
        return uartAddress;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    protected void destroy() {
        close();
    }
}
