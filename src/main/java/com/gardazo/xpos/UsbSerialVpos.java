/*
 * Runs a USB OTG serial link to an attached device as a single shared Vpos. It opens either a
 * Ch34xDriver, polled by its own ReadThread, or the first port of a UsbSerialDriver picked by
 * driverType, served by a SerialInputOutputManager on a one-thread executor. Both read paths
 * append incoming bytes to one shared 10 KiB receiveBuffer, with bufferLength as its fill level,
 * and both run doTrade while the receiver flag is set, so unsolicited 'M' frames are decoded and
 * passed to mposListener. sendBytes clears the buffer before writing, so readRawBytes can then
 * wait for the reply starting at index 0. setUsbDevice must supply a device before openConnection,
 * and close or an I/O manager error ends the link through disconnect.
 */
package com.gardazo.xpos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.gardazo.xpos.otg.Cp21xxDriver;
import com.gardazo.xpos.otg.Ch340Driver;
import com.gardazo.xpos.otg.Ch34xDriver;
import com.gardazo.xpos.otg.CdcAcmDriver;
import com.gardazo.xpos.otg.FtdiSerialDriver;
import com.gardazo.xpos.otg.ProlificDriver;
import com.gardazo.xpos.otg.SerialInputOutputManager;
import com.gardazo.xpos.otg.UsbSerialDriver;
import com.gardazo.xpos.otg.UsbSerialPort;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The port, the open flag and the instance are static, so a second object would share the same
 * link state.
 */
public class UsbSerialVpos extends Vpos {
    /**
     * Lock taken only by close while it disconnects and clears isOpen.
     */
    private Object obj = new Object();
    /**
     * Kept across opens until disconnect or a failed open sets it back to null; the CH34XU path
     * never assigns it.
     */
    private static UsbSerialPort serialPort = null;        //连接的串口
    private SerialInputOutputManager ioManager = null;    //串口IO事件通知
    /**
     * A chunk that would overflow is dropped whole, not in part: with 10,200 bytes held, a
     * 100-byte chunk gives 10,300, which is over 10,240, so none of it is kept.
     */
    private static final int RECEIVE_BUFFER_SIZE = 10 * 1024;

    private byte[] receiveBuffer = new byte[RECEIVE_BUFFER_SIZE];
    /**
     * Volatile because the I/O thread or ReadThread grows it while the read loops poll it from the
     * caller's thread.
     */
    private volatile int bufferLength = 0;                   //接收的数据长度
    private static boolean isOpen = false;
    /**
     * Result of the last writeString; the read methods use it to decide whether a reply is worth
     * waiting for.
     */
    private boolean writeSucceeded = false;
    /**
     * Defaults to CDCACM, which openSerial also uses for any type it does not list.
     */
    private QPOSService.UsbOTGDriver driverType = QPOSService.UsbOTGDriver.CDCACM;
    private static UsbSerialVpos instance = null;

    /**
     * Read on the next open and by disconnect, so changing it while a port is open makes
     * disconnect take the other driver's close path.
     */
    public void setDriver(QPOSService.UsbOTGDriver driver) {
        this.driverType = driver;
    }

    private UsbSerialVpos() {
    }

    /**
     * Creates the instance lazily with no locking, so the first call should come from a single
     * thread.
     */
    public static UsbSerialVpos obtain() {
        if (instance == null) {
            instance = new UsbSerialVpos();
        }
        return instance;
    }

    private final SerialInputOutputManager.Listener ioListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
            Tip.d("Runner stopped.");

            setNeedQuit(true);
            disconnect();

            if (closeListener != null) {
                closeListener.onClose();
            }
        }

        @Override
        public void onNewData(byte[] data) {
            Tip.w("onNewData: " + Util.byteArray2Hex(data));

            // Data goes through the singleton, so the listener only works once obtain has
            // created it.
            instance.appendData(data);
        }
    };
    private boolean responseMatched = false;
    private String expectedResponse;

    /**
     * Storing a different expected hex string clears the match flag; the result is true only once
     * a later chunk makes the whole buffer, as hex and ignoring case, equal the expected string.
     * writeString also clears it.
     */
    public boolean matchesResponse(String expected) {
        if (!TextUtils.equals(expected, this.expectedResponse)) {
            this.responseMatched = false;
        }
        this.expectedResponse = expected;
        return this.responseMatched;
    }

    /**
     * Makes readRawBytes use readUpdateResponse, unless isUpdating already chose the update packet
     * reader.
     */
    boolean updateMode = false;

    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * Runs on the I/O manager's thread for each chunk that SerialInputOutputManager delivers.
     */
    private void appendData(byte[] data) {
        if (data != null && data.length > 0 && (bufferLength + data.length) <= RECEIVE_BUFFER_SIZE) {

            int len = data.length;

            synchronized (receiveBuffer) {
                System.arraycopy(data, 0, receiveBuffer, bufferLength, len);
                bufferLength += len;
            }

            // Compares the entire buffer, not just this chunk, so the match holds only when the
            // reply is complete and has nothing extra.
            if (!TextUtils.isEmpty(expectedResponse)) {
                String recvMsg = Util.byteArray2Hex(receiveBuffer, bufferLength);
                responseMatched = recvMsg.toUpperCase().equals(expectedResponse.toUpperCase());
            }

            // needQuit is cleared before doTrade because readFrame treats a raised quit flag as no
            // frame.
            if (isReceiver()) {
                setNeedQuit(false);
                doTrade();
            }
        }
    }

    private int packetLength = 0;
    private int lastLength = 0;
    private byte[] response = new byte[0];

    /**
     * Non-blocking check used by doTrade; it keeps the last complete frame in response until
     * doTrade resets it.
     */
    private byte[] readFrame() {

        try {
            // The CH34XU path never sets serialPort, so only the other drivers can be reported as
            // not connected here.
            if ((this.driverType != QPOSService.UsbOTGDriver.CH34XU && serialPort == null)) {
                Tip.d("mConnService is null");
                return null;
            } else {
                int length = bufferLength;
                if (length > 0 && length != lastLength) {
                    byte[] prbuf = new byte[length];
                    System.arraycopy(receiveBuffer, 0, prbuf, 0, length);
                }

                lastLength = length;

                // An 'M' frame carries its body length in bytes 1 (high) and 2 (low), and the
                // whole frame is that length plus 4; for 'M', 0x00, 0x0A the frame is 0*256+10+4 =
                // 14 bytes.
                if (length <= 3) {
                    // 接收数据不足时表示查询状态
                } else if (receiveBuffer[0] != 'M') {
                    //1. 帧头
                    return response;
                } else {
                    //2. 帧长度
                    packetLength = receiveBuffer[2];
                    // Byte 2 is signed in Java, so a low byte of 0xC8 reads as -56 and becomes
                    // 200.
                    if (packetLength < 0)
                        packetLength += 256;
                    packetLength += receiveBuffer[1] * 256;
                    packetLength += 4;
                    // Only an exact fill captures the frame; a shorter buffer leaves response as
                    // it was, so the caller waits for more data.
                    if (packetLength == length) {
                        response = new byte[length];
                        System.arraycopy(receiveBuffer, 0, response, 0, length);
                    } else if (packetLength < length) {
                        return new byte[1];
                    }
                }
                if (isNeedQuit()) {
                    Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    response = new byte[0];
                }

            }
        } catch (Exception e) {
            response = new byte[0];
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Called from appendData or ReadThread after each chunk while the receiver flag is on, so it
     * runs on the I/O thread, not the caller's.
     */
    public void doTrade() {

        // readFrame returns null when not connected, an empty array for no usable frame or quit,
        // and a one-byte array for an over-long buffer; any of these clears the buffer so the next
        // frame starts at index 0, except that an empty result keeps a buffer starting with 'M'
        // for the next chunk.
        byte[] b = readFrame();
        if (b == null) {
            Tip.d("没有连接");
            onReceiveTimeout();
            return;
        } else if (b.length == 0) {
            Tip.d("b.length == 0");
            if (receiveBuffer[0] != 'M') {
                onReceiveTimeout();
            }
            return;
        } else if (b.length == 1) {
            Tip.d("b.length ==1");
            onReceiveTimeout();
            return;
        }

        // The receiver flag stays off while decoding, so data arriving meanwhile does not re-enter
        // doTrade.
        setReceiver(false);

        Tip.e("doTrade()setReceiver(false);");

        // Reset length tracking, the held frame and the buffer before decoding so the next
        // incoming frame is measured from scratch.
        packetLength = 0;
        lastLength = 0;
        response = new byte[0];
        onReceiveTimeout();
        // The buffer was cleared just above, so b is now the only copy of the frame.
        PosResponse decode = parseResponse(b);

        if (decode == null || decode.isEmpty()) {
            setReceiver(true);
            return;
        }

        // Offsets are into the decoded response: byte 2 is the mode, byte 3 the amount length,
        // then the amount text, a posid length byte and the posid; with an amount length of 4, the
        // amount is bytes 4 to 7, the posid length is byte 8 and the posid starts at byte 9.
        int mod = Util.byteArrayToInt(decode.getBytes(2, 1));
        int amountLen = Util.byteArrayToInt(decode.getBytes(3, 1));
        String amount = new String(decode.getBytes(4, amountLen));

        int posidLen = Util.byteArrayToInt(decode.getBytes(4 + amountLen, 1));
        String posid = Util.byteArray2Hex(decode.getBytes(4 + amountLen + 1, posidLen));

        Tip.d("mod:" + mod + "");
        if (mposListener != null) {
            mposListener.reportPosComm(mod, amount, posid);
        }

        Tip.d("MESSAGE_READ:" + Util.byteArray2Hex(b));

        setReceiver(true);
    }

    /**
     * Blocking read of one 'M' reply after a write; the buffer is not cleared here, which
     * writeString does before the next write.
     */
    private byte[] readResponse() {
        int need_read_len = 0;
        byte[] b = new byte[0];

        int old_len = 0;
        try {
            // Waits only when a write succeeded or the receiver flag is on; otherwise it returns
            // empty at once.
            if (isReceiver() || writeSucceeded) {
            } else {
                return b;
            }
            // Spins with no sleep until a frame completes, the quit flag rises or the port goes
            // away, so close or onRunError is what ends a wait for data that never comes.
            while (true) {

                if (driverType == QPOSService.UsbOTGDriver.CH34XU || (serialPort != null)) {

                    int len = bufferLength;

                    if (len > 0 && len != old_len) {
                        byte[] prbuf = new byte[len];
                        System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                    }

                    old_len = len;
                    // A first byte other than 'M' ends the wait with an empty result, as does a
                    // buffer longer than its header announces.
                    if (len <= 3) {
                        // 接收数据不足时表示查询状态
                    } else if (receiveBuffer[0] != 'M') {
                        // 1. 帧头
                        break;
                    } else {
                        // 2. 帧长度
                        need_read_len = receiveBuffer[2];
                        if (need_read_len < 0)
                            need_read_len += 256;
                        need_read_len += receiveBuffer[1] * 256;
                        need_read_len += 4;
                        if (need_read_len == len) {
                            b = new byte[len];
                            System.arraycopy(receiveBuffer, 0, b, 0, len);
                            break;
                        } else if (need_read_len < len) {
                            break;
                        }
                    }
                    if (isNeedQuit()) {
                        Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                        b = new byte[0];
                        return b;
                    }
                } else {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    b = new byte[0];
                    return b;
                }
            }

        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        Tip.w("Read:" + Util.byteArray2Hex(b));
        return b;
    }

    /**
     * Reads one update packet: a 12-byte header starting with 'D','P', the data size in bytes 4
     * and 5, a check byte at index 11, then the data.
     */
    private byte[] readUpdatePacket() {
        int need_read_len = 0;
        byte[] b = new byte[0];
        try {
            if (writeSucceeded) {
            } else {
                Tip.d("Read:!isWrite");
                return b;
            }
            byte[] dataSize = new byte[2];
            while (true) {
                if (driverType != QPOSService.UsbOTGDriver.CH34XU && serialPort == null) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    {
                        b = new byte[0];
                        return b;
                    }
                }
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // Spins until the first byte arrives; the quit flag checked just above is the only
                // way out while nothing comes.
                if (bufferLength == 0)
                    continue;
                //step 1, wait len >= 6
                if (bufferLength >= 6) {
                    int position = 0;

                    Tip.d("head[0]  == " + receiveBuffer[position]);
                    // The header is checked only once 6 bytes are in, so the data size is never
                    // read from bytes that have not arrived.
                    if (receiveBuffer[position] != 'D') {
                        Tip.d("head[0] != 'D'");
                        return new byte[0];
                    } else {
                        position++;
                        if (receiveBuffer[position] != 'P') {

                            Tip.d("head[1] != 'P'");
                            return new byte[0];
                        } else {
                            // Skips bytes 2 and 3, so the size comes from bytes 4 and 5.
                            position = position + 3;
                            for (int i = 0; i < dataSize.length; i++) {
                                if (isNeedQuit()) {
                                    Tip.d("超时超时超时超时超时6");
                                    return new byte[0];
                                }
                                dataSize[i] = receiveBuffer[position++];
                            }
                            need_read_len = Util.byteArrayToInt(dataSize);
                        }
                    }
                }
                //step 2, wait until the whole frame (12 header bytes + data) has arrived
                if (bufferLength >= 13 || need_read_len == 0) {
                    // A whole packet is 12 header bytes plus the data length; for example a data
                    // length of 100 waits for 112 bytes. Bytes beyond that are not part of it.
                    if (bufferLength >= 12 + need_read_len) {
                        break;
                    }
                }
            }
            {
                // Copies exactly the packet's length and ignores any bytes after it.
                b = new byte[12 + need_read_len];
                System.arraycopy(receiveBuffer, 0, b, 0, 12 + need_read_len);
                Tip.d("Read: " + Util.byteArray2Hex(b));
                // XOR of all bytes except the check byte at index 11
                byte crc = (byte) 0x00;
                for (int i = 0; i < b.length; i++) {
                    if (i != 11)
                        crc ^= b[i];
                }
                Tip.d("crc: " + crc + ", check: " + b[11]);
                // For example, if every byte other than byte 11 XORs to 0x3C, byte 11 must be
                // 0x3C, or the packet is discarded as empty.
                if (crc != b[11]) {
                    Tip.d("-------crc error------------- " + crc);
                    b = new byte[0];
                    return b;
                }
            }
        } catch (Exception e) {
            Tip.e("Read:" + e.toString());
            b = new byte[0];
            return b;
        }

        return b;
    }

    private boolean opening = false;

    /**
     * Returns at once if already open; otherwise it needs a device from setUsbDevice and a Context
     * from Vpos, and it sets isOpen only when the chosen driver path succeeds.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean openConnection() {
        Tip.i("dsp open+++");
        setEnabled(true);
        if (isOpen) {
            return isOpen;
        }
        opening = true;

        // No device yet, so nothing is opened and the caller gets false.
        if (usbDevice == null) {
            Tip.d("usbdevice======" + usbDevice);
            opening = false;
            isOpen = false;
            return false;
        } else {
            Tip.d("usbdevice 22======" + usbDevice + "getmContext: " + getContext());
            usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        }


        boolean configured = false;
        if (driverType == QPOSService.UsbOTGDriver.CH34XU) {
            configured = openCh34x();
        } else {
            configured = openSerial();
        }

        if (configured) {
            isOpen = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Connects through Ch34xDriver, which the app's package name is passed to, and starts
     * ReadThread to fill the shared buffer.
     */
    private boolean openCh34x() {
        boolean ret = false;
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            this.ch34xDriver = new Ch34xDriver(this.usbManager, getContext(), info.packageName);
            this.ch34xDriver.connect(this.usbDevice);

            if (this.ch34xDriver.isConnected()) {
                if (this.ch34xDriver.initialize()) {
                    ret = true;
                } else {
                    ret = false;
                }

                // Uses 115200 as the first line parameter, the same value openSerial passes to its
                // port.
                this.ch34xDriver.setLineParams(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                // The port counts as open before the thread starts, which runs while isOpen is
                // true.
                isOpen = true;
                // One new thread per successful open; the previous thread stops once disconnect
                // clears isOpen.
                ReadThread readThread = new ReadThread();
                readThread.start();
                ret = true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Builds the port on first use, opens it through UsbManager and starts the I/O manager that
     * feeds appendData.
     */
    private boolean openSerial() {
        //device must be initialized
        if (serialPort == null) {
            switch (driverType) {
                case FTDI:
                    portDriver = new FtdiSerialDriver(usbDevice);
                    break;
                case CH340:
                    portDriver = new Ch340Driver(usbDevice);
                    break;
                case CDCACM:
                    portDriver = new CdcAcmDriver(usbDevice);
                    break;
                case CP21XX:
                    portDriver = new Cp21xxDriver(usbDevice);
                    break;
                case PROLIFIC:
                    portDriver = new ProlificDriver(usbDevice);
                    break;
                default:
                    portDriver = new CdcAcmDriver(usbDevice);
                    break;
            }

            //use the first port of the driver
            serialPort = portDriver.getPorts().get(0);
            Tip.i("sPort" + serialPort);
        }

        Tip.d("=====device:" + serialPort.getDriver().getDevice());
        // A null connection means the device could not be opened, so the port is left in place but
        // not opened.
        UsbDeviceConnection connection = usbManager.openDevice(serialPort.getDriver().getDevice());
        if (connection == null) {
            Tip.i("Opening device failed===");
            return false;
        }

        try {
            serialPort.open(connection);

            serialPort.setParameters(115200, 8, 1, 0);
        } catch (IOException e) {
            Tip.w("OTG USB OPEN EXC e: " + e.getMessage());
            //Something went wrong while communicating with usb device. Make sure proper device is connected
            if (serialPort != null) {
                // The port is closed and nulled, so the next open builds the driver again from
                // usbDevice.
                try {
                    serialPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                serialPort = null;
            }
            return false;
        }

        // Stops any earlier manager first, because the one-thread executor would not run the new
        // one until the old one returned.
        restartIoManager();

        return true;
    }

    private boolean closed = false;

    /**
     * The quit flag is raised before disconnecting so any read loop spinning in another thread
     * returns instead of waiting for data.
     */
    @Override
    public void close() {
        Tip.w("[VPosOTG] close()");
        closed = true;
        setNeedQuit(true);
        synchronized (obj) {
            disconnect();
            isOpen = false;
        }
    }

    /**
     * Picks the reader by mode: update packets first, then update-mode replies, else normal 'M'
     * frames; any exception gives an empty array.
     */
    @Override
    public byte[] readRawBytes() {
        try {
            if (this.isUpdating()) {
                Tip.d("Read:readUpdateResponse");
                return readUpdatePacket();
            }
            if (updateMode) {
                Tip.d("Read:readUpdateResponse");
                return readUpdateResponse();
            }
            return readResponse();
        } catch (Exception e) {
        }
        return new byte[0];
    }

    /**
     * Same wait as readResponse, except a reply not starting with 'M' is returned as whatever has
     * arrived, and an empty buffer waits until the quit flag is raised.
     */
    private byte[] readUpdateResponse() {
        int need_read_len = 0;
        byte[] b = new byte[0];

        int old_len = 0;
        try {
            if (isReceiver() || writeSucceeded) {
            } else {
                return b;
            }
            while (true) {

                if (driverType == QPOSService.UsbOTGDriver.CH34XU || (serialPort != null)) {

                    int len = bufferLength;

                    // prbuf holds a snapshot only when the length changed; otherwise it stays all
                    // zeros, so the header test below turns on receiveBuffer[0].
                    if (len >= 1) {
                        byte[] prbuf = new byte[len];
                        if (len > 0 && len != old_len) {
                            System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                        }
                        old_len = len;
                        if (len <= 3) {
                            // 接收数据不足时表示查询状态
                        } else if (receiveBuffer[0] != 'M' && prbuf[0] != 'M') {
                            // 1. 帧头
                            b = new byte[bufferLength];
                            // Returns the bytes received so far without waiting for a length, so a
                            // reply that arrives in two chunks can be cut at the first.
                            System.arraycopy(receiveBuffer, 0, b, 0, bufferLength);
                            break;
                        } else {
                            // 2. 帧长度
                            need_read_len = receiveBuffer[2];
                            if (need_read_len < 0)
                                need_read_len += 256;
                            need_read_len += receiveBuffer[1] * 256;
                            need_read_len += 4;
                            if (need_read_len == len) {
                                b = new byte[len];
                                System.arraycopy(receiveBuffer, 0, b, 0, len);
                                break;
                            } else if (need_read_len < len) {
                                // A buffer longer than its header announces ends the wait with an
                                // empty result.
                                break;
                            }
                        }
                        if (isNeedQuit()) {
                            Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                            b = new byte[0];
                            return b;
                        }
                    } else if (isNeedQuit()) {
                        // Nothing received: only the quit request ends the wait.
                        b = new byte[0];
                        return b;
                    }
                } else {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    b = new byte[0];
                    return b;
                }
            }

        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        Tip.w("Read:" + Util.byteArray2Hex(b));
        return b;
    }


    /**
     * Told only when the I/O manager stops with an error, not on an explicit close.
     */
    private OnCloseListener closeListener;

    public void setCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    interface OnCloseListener {
        void onClose();
    }

    private Ch34xDriver ch34xDriver;
    private UsbManager usbManager;
    private UsbDevice usbDevice;

    /**
     * Plays the role of SerialInputOutputManager for the CH34XU driver: it polls the driver and
     * appends to the same buffer.
     */
    private class ReadThread extends Thread {
        @Override
        public synchronized void run() {
            // Chunk size for each driver read; each read copies into receiveBuffer, so this array
            // is reused every pass.
            byte[] readBytes = new byte[4096];
            while (isOpen) {
                // Loops while isOpen is set; disconnect clearing isOpen ends it after the current
                // read returns.
                int readVal = ch34xDriver.read(readBytes, readBytes.length);
                if (readBytes != null && readVal > 0 && (bufferLength + readVal) <= RECEIVE_BUFFER_SIZE) {

                    int len = readVal;
                    byte[] prbuf = new byte[len];
                    System.arraycopy(readBytes, 0, prbuf, 0, len);

                    // On an empty buffer, the chunk's leading 0 bytes are dropped and the rest
                    // kept, so a frame never starts with a zero byte.
                    int start = 0;
                    while (bufferLength == 0 && start < len && readBytes[start] == 0)
                        start++;
                    if (start < len) {
                        synchronized (receiveBuffer) {
                            System.arraycopy(readBytes, start, receiveBuffer, bufferLength, len - start);
                            bufferLength += len - start;
                        }

                        if (!TextUtils.isEmpty(expectedResponse)) {

                            String recvMsg = Util.byteArray2Hex(receiveBuffer, bufferLength);
                            responseMatched = recvMsg.toUpperCase().equals(expectedResponse.toUpperCase());
                        }
                    }

                    // Checked only after a read that returned data and fitted the buffer, even if
                    // every byte was a dropped leading zero.
                    if (isReceiver()) {
                        setNeedQuit(false);
                        doTrade();
                    }
                }
            }
        }
    }

    /**
     * Turns the receiver flag off so the reply goes to readRawBytes rather than doTrade, and
     * brackets the write with the write flag from Vpos.
     */
    @Override
    public void sendBytes(byte[] data) {
        setReceiver(false);
        setWrite(false);
        if (!TextUtils.isEmpty(Util.byteArray2Hex(data))) {
            Tip.e("Write:" + Util.byteArray2Hex(data));
        }
        // The bytes go through a hex string and back to bytes inside writeString.
        writeString(Util.byteArray2Hex(data));
        setWrite(true);
    }

    /**
     * Besides resetting the length, it zeroes the first 4 bytes, so the header checks on index 0
     * and the length in bytes 1 and 2 cannot see a previous frame.
     */
    @Override
    protected void onReceiveTimeout() {
        synchronized (receiveBuffer) {
            bufferLength = 0;
            int len = 4;
            for (int i = 0; i < len; i++) {
                receiveBuffer[i] = 0x00;
            }
        }
    }

    /**
     * Clears the buffer before sending so the reply starts at index 0, and records in
     * writeSucceeded whether the driver accepted the bytes.
     */
    private void writeString(final String out) {
        onReceiveTimeout();

        writeSucceeded = false;
        responseMatched = false;

        try {
            if (driverType == QPOSService.UsbOTGDriver.CH34XU) {
                byte[] send_buf = Util.HexStringToByteArray(out);
                int ret = ch34xDriver.write(send_buf, send_buf.length);
                if (ret < 0) {
                    writeSucceeded = false;
                } else {
                    writeSucceeded = true;
                }
            } else {
                if (serialPort != null) {
                    // If serialPort is null on this path, nothing is sent and writeSucceeded stays
                    // false.
                    int ret = serialPort.write(Util.HexStringToByteArray(out), 5000);
                    if (ret < 0) {
                        writeSucceeded = false;
                    } else {
                        writeSucceeded = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeSucceeded = false;
        }
    }

    /**
     * USB needs no address, so the Bluetooth-style connect does nothing and openConnection does
     * the work.
     */
    @Override
    protected void connect(String address) {

    }

    @Override
    protected String getBluetoothAddress() {
        return null;
    }

    /**
     * Reports the static open flag, which the open methods set and disconnect clears.
     */
    @Override
    protected boolean isConnected() {
        return isOpen;
    }

    @Override
    protected void disconnectDevice() {
        disconnect();
    }

    /**
     * A new non-null device closes the current link first, so the next openConnection uses the new
     * device; a null device is stored without closing anything.
     */
    protected void setUsbDevice(UsbDevice usbDevice) {
        if (usbDevice != null) {
            close();
            Tip.i("close+++");
        }
        this.usbDevice = usbDevice;
    }

    /**
     * Releases whichever driver driverType selects and always ends with isOpen false, which also
     * stops ReadThread.
     */
    private void disconnect() {

        if (driverType != QPOSService.UsbOTGDriver.CH34XU) {
            stopIoManager();
            try {
                // Nothing to close, so it only clears the open flag.
                if (serialPort == null) {
                    isOpen = false;
                    return;
                } else {
                    serialPort.close();
                }
            } catch (IOException e) {
                // Ignore.
            }
        } else {
            if (ch34xDriver == null) {
                isOpen = false;
                return;
            } else {
                ch34xDriver.disconnect();
            }
        }

        // Runs on both paths, so a failed close still drops the port and the next open builds it
        // again.
        serialPort = null;

        isOpen = false;
    }

    /**
     * Stopping errors are ignored and the reference is always dropped, so a later start begins
     * with a new manager.
     */
    private void stopIoManager() {
        if (ioManager != null) {
            try {
                ioManager.stop();
            } catch (Exception e) {
                // Ignore.
            }
            ioManager = null;
        }
    }

    /**
     * The manager runs on the executor and calls ioListener with each chunk, or with the error
     * that ended its loop.
     */
    private void startIoManager() {
        if (serialPort != null) {
            Tip.w("Starting io manager ..");
            ioManager = new SerialInputOutputManager(serialPort, ioListener);
            executor.submit(ioManager);
        }
    }

    private void restartIoManager() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Single thread, so at most one I/O manager runs at a time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Kept only to hand out the serial port, which openSerial takes from its first entry.
     */
    private UsbSerialDriver portDriver;
}
