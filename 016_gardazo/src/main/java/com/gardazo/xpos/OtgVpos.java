/*
 * Drives a card reader attached over USB OTG. It opens the device through either a CH34x
 * connection or one of several serial-port drivers, then collects incoming bytes into one shared
 * buffer that is guarded by a lock and counted by readCount. Bytes arrive either from the serial
 * I/O manager's listener or from a polling thread, and each chunk is appended and checked against
 * an expected hex response. Unsolicited 'M' frames go through doTrade to the POS listener, while
 * read() waits for the reply to a write, choosing 'M' frames or checksummed 'DP' update frames by
 * mode. Writes clear the buffer first, so every reply starts at index 0.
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

import com.gardazo.xpos.otg.FtdiSerialDriver;
import com.gardazo.xpos.otg.SerialInputOutputManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OtgVpos extends Vpos {
    /**
     * Lock held by close() around closeDevice() and the reset of isOpen.
     */
    private Object obj = new Object();
    /**
     * Static, so the opened serial port outlives any single instance; openSerialDevice reuses it
     * when it is non-null, and closeDevice sets it back to null.
     */
    private static com.gardazo.xpos.otg.UsbSerialPort serialPort = null;
    private SerialInputOutputManager usbIoManager = null;
    /**
     * 10240 bytes; a chunk that would push readCount past this is dropped whole rather than partly
     * copied.
     */
    private static final int BUFFER_SIZE = 1024 * 10;
    private byte[] readBuffer = new byte[BUFFER_SIZE];
    /**
     * Volatile because reader threads and the polling loops in readFrame, readDpFrame and
     * readUntilComplete each read it without taking the readBuffer lock.
     */
    private volatile int readCount = 0;
    /**
     * Static open flag; it also keeps the CH34x IoReadThread loop alive.
     */
    private static boolean isOpen = false;
    /**
     * Set by writeString only when the last write returned a non-negative count; readDpFrame
     * refuses to wait without it.
     */
    private boolean isWriting = false;
    private static OtgVpos vposOTG = null;
    private UsbManager usbManager;
    private QPOSService.UsbOTGDriver usbOTGDriver;

    private OtgVpos() {
    }

    public void setDriver(QPOSService.UsbOTGDriver driver) {
        this.usbOTGDriver = driver;
    }

    /**
     * Lazily creates the single shared instance; mListener forwards data to this same static
     * instance.
     */
    public static OtgVpos getInstance() {
        if (vposOTG == null)
            vposOTG = new OtgVpos();
        return vposOTG;
    }

    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {
                @Override
                public void onRunnerStopped(Exception e) {
                    Tip.d("Runner stopped.");
                    setInterrupted(true);
                    closeDevice();
                    if (runErrorListener != null) runErrorListener.onRunError();
                }

                @Override
                public void onNewData(byte[] data) {

                    Tip.w("onNewData: " + Util.byteArray2Hex(data));
                    vposOTG.onNewData(data);
                }
            };


    private boolean matched = false;
    private String expectedResponse;



    @Override
    public boolean checkResponse(String cheresponse) {
        if (!TextUtils.equals(this.expectedResponse, cheresponse)) {
            matched = false;
        }
        this.expectedResponse = cheresponse;
        return matched;
    }


    /**
     * When set and the device is not in update mode, read() uses readUntilComplete instead of
     * readFrame.
     */
    boolean readUpdateResponse = false;

    @Override
    public void setReadUpdateResponse(boolean b) {
        readUpdateResponse = b;
    }

    /*
    拿到读取到的数据
     */

    private void onNewData(byte[] data) {
        if (data != null && data.length > 0) {
            int len = data.length;
            // The bound check runs before the lock, so the whole chunk is discarded if it does not
            // fit.
            if ((readCount + len) <= BUFFER_SIZE) {// 超过缓存大小的数据不读
                synchronized (readBuffer) {
                    System.arraycopy(data, 0, readBuffer, readCount, len);
                    readCount += len;
                }

                if (!TextUtils.isEmpty(expectedResponse)) {
                    // The match is recomputed over everything buffered so far, compared
                    // case-insensitively as hex, so a reply split across chunks only matches once
                    // all of it has arrived.
                    String s = Util.byteArray2Hex(readBuffer, readCount);
                    matched = s.toUpperCase().equals(expectedResponse.toUpperCase());
                }
                // In receiving mode this runs on the reader thread, so frame parsing and the
                // listener callback happen synchronously with data arrival.
                if (isReceiving()) {
                    setInterrupted(false);
                    doTrade();
                }
            }
        }
    }

    /**
     * Total frame size computed from the 'M' header by readHeaderFrame.
     */
    private int expectedLen = 0;
    /**
     * readCount seen at the previous readHeaderFrame call; doTrade resets it once a frame is
     * consumed.
     */
    private int lastLen = 0;
    private byte[] b = new byte[0];
    /**
     * Sentinel compared by identity in doTrade; it means keep the buffer and wait for more bytes.
     */
    private static final byte[] PENDING_FRAME = new byte[0];

    /**
     * Non-blocking check of the buffer for one 'M' frame. It returns null when no port is open
     * (non-CH34x), PENDING_FRAME when fewer bytes than the header announces have arrived, a
     * one-byte array when more have arrived, an empty array when the buffer is empty or does not
     * begin with 'M', and otherwise a copy of the exact frame. A complete frame is still returned
     * empty if isNeedQuit() reports true.
     */
    private byte[] readHeaderFrame() {
        try {
            if (usbOTGDriver != QPOSService.UsbOTGDriver.CH34XU && null == serialPort) {
                Tip.d("mConnService is null");
                return null;
            }
            int len = readCount;
            if (len > 0 && len != lastLen) {
                byte[] prbuf = new byte[len];
                System.arraycopy(readBuffer, 0, prbuf, 0, len);
            }
            lastLen = len;
            b = new byte[0];
            if (len > 3) {
                if (readBuffer[0] == 'M') {
                    // Length is byte[1]*256 + unsigned byte[2], plus 4 for the 'M' byte, the two
                    // length bytes and one trailing byte. Example: 'M', 0x00, 0x10 gives 0 + 16 +
                    // 4 = 20 bytes.
                    expectedLen = readBuffer[2];
                    // Java bytes are signed, so a value such as 0x90 reads as -112 and becomes 144
                    // here.
                    if (expectedLen < 0)
                        expectedLen += 256;
                    expectedLen += readBuffer[1] * 256;
                    expectedLen += 4;
                    // Only an exact length match copies a frame into b; a shorter buffer returns
                    // PENDING_FRAME, so the caller keeps the buffer and waits for the rest.
                    if (expectedLen == len) {
                        b = new byte[len];
                        System.arraycopy(readBuffer, 0, b, 0, len);
                    } else if (expectedLen < len) {
                        // A one-byte array tells doTrade the buffer overran the frame, so it
                        // clears everything.
                        return new byte[1];
                    } else {
                        return PENDING_FRAME;
                    }
                } else {
                    return b;
                }
            } else if (len > 0) {
                return PENDING_FRAME;
            }

            if (isNeedQuit()) {
                Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                b = new byte[0];
                return b;
            }

        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        return b;
    }


    /**
     * Handles a frame the device sends on its own while receiving. Null, empty and one-byte
     * results clear the buffer, PENDING_FRAME keeps it, and a full frame is parsed and passed to
     * posCommListener. Receiving is switched off during processing and back on afterwards.
     */
    public void doTrade() {
        byte[] b = readHeaderFrame();
        if (b == null) {
            Tip.d("没有连接");
            clearBuffer();
            return;
        }
        if (b == PENDING_FRAME) {
            return;
        }
        if (b.length == 0) {
            Tip.d("b.length == 0");
            clearBuffer();
            return;
        }
        if (b.length == 1) {
            Tip.d("b.length ==1");
            clearBuffer();
            return;
        }
        // Turning receiving off first stops the reader thread from calling doTrade again while
        // this frame is parsed.
        setReceiver(false);
        Tip.i("doTrade()setReceiver(false);");
        // Resetting the header state and the buffer before parsing lets the next frame begin at
        // index 0.
        expectedLen = 0;
        lastLen = 0;
        clearBuffer();
        Response uc = parseResponse(b);
        // An unparsable frame is dropped and receiving is turned back on.
        if (uc == null || uc.isEmpty()) {
            setReceiver(true);
            return;
        }
        // Fields are read from the parsed Response: mode at offset 2, amount length at 3, amount
        // text from 4, then a posid length byte and the posid bytes, rendered as hex. Example:
        // amountLen 3 puts the amount at 4..6, posidLen at 7 and posid from 8.
        int mod = Util.byteArrayToInt(uc.getBytes(2, 1));
        int amountLen = Util.byteArrayToInt(uc.getBytes(3, 1));
        String amount = new String(uc.getBytes(4, amountLen));
        int posidLen = Util.byteArrayToInt(uc.getBytes(4 + amountLen, 1));
        String posid = Util.byteArray2Hex(uc.getBytes(4 + amountLen + 1, posidLen));
        Tip.d("mod:" + mod + "");
        if (posCommListener != null)
            posCommListener.onGetPosComm(mod, amount, posid);
        Tip.d("MESSAGE_READ:" + Util.byteArray2Hex(b));

        setReceiver(true);
    }


    /**
     * Busy-waits on the buffer until a complete 'M' frame arrives, then returns a copy of it. It
     * returns empty at once when neither receiving nor writing, when the port is gone (non-CH34x),
     * or when isNeedQuit() reports true. An overrun or a first byte other than 'M' ends the loop
     * with an empty result.
     */
    private byte[] readFrame() {
        byte[] b = new byte[0];
        try {
            if (!isReceiving() && !isWriting) {
                return b;
            }
            int needReadLen = 0;
            int oldLen = 0;
            while (true) {
                if (usbOTGDriver != QPOSService.UsbOTGDriver.CH34XU && null == serialPort) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    b = new byte[0];
                    return b;
                }
                int len = readCount;
                if (len > 0 && len != oldLen) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(readBuffer, 0, prbuf, 0, len);
                }
                oldLen = len;
                // With three or fewer bytes the header is incomplete, so the loop keeps polling.
                if (len > 3) {
                    if (readBuffer[0] == 'M') {
                        needReadLen = readBuffer[2];
                        if (needReadLen < 0)
                            needReadLen += 256;
                        needReadLen += readBuffer[1] * 256;
                        needReadLen += 4;
                        if (needReadLen == len) {
                            b = new byte[len];
                            System.arraycopy(readBuffer, 0, b, 0, len);
                            break;
                        } else if (needReadLen < len) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                if (isNeedQuit()) {
                    Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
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
     * Reads an update-mode 'DP' frame and returns it only if its checksum holds. The layout is
     * 'D','P', two bytes, a two-byte body length at offsets 4..5, more header bytes and a check
     * byte at offset 11, so the total is length + 12. It only runs after a successful write, and
     * it spins until enough bytes arrive or isNeedQuit() reports true.
     */
    private byte[] readDpFrame() {
        byte[] b = new byte[0];
        byte[] lens = new byte[2];
        int len = 0;
        try {
            if (!isWriting) {
                Tip.d("Read:!isWrite");
                return b;
            }
            while (true) {
                if (usbOTGDriver != QPOSService.UsbOTGDriver.CH34XU && null == serialPort) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    b = new byte[0];
                    break;
                }

                if (isNeedQuit()) {
                    return new byte[0];
                }
                // Nothing buffered yet; poll again without checking the header.
                if (readCount == 0)
                    continue;

                if (readCount >= 6) {
                    Tip.d("head[0]  == " + readBuffer[0]);
                    if (readBuffer[0] != 'D') {
                        Tip.d("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (readBuffer[1] != 'P') {
                        Tip.d("head[1] != 'P'");
                        return new byte[0];
                    }

                    int position = 4;
                    for (int i = 0; i < lens.length; i++) {
                        if (isNeedQuit()) {
                            Tip.d("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lens[i] = readBuffer[position++];
                    }
                    len = Util.byteArrayToInt(lens);
                }
                // When len is 0, either because fewer than 6 bytes have arrived or because the
                // body is empty, a 12-byte header-only frame is required. Example: length 0x0010
                // needs 28 bytes.
                if (readCount >= 13 || len == 0) {
                    // Loops until readCount reaches len + 12.
                    if (readCount >= len + 12) {
                        b = new byte[len + 12];
                        System.arraycopy(readBuffer, 0, b, 0, b.length);
                        Tip.d("Read: " + Util.byteArray2Hex(b));
                        byte crc = 0;
                        // XOR of every byte except the check byte at index 11 must equal that
                        // byte; a mismatch discards the frame.
                        for (int i = 0; i < b.length; i++) {
                            if (i != 11) {
                                crc ^= b[i];
                            }
                        }
                        Tip.d("crc: " + crc + ", check: " + b[11]);
                        if (crc != b[11]) {
                            Tip.d("-------crc error------------- " + crc);
                            return new byte[0];
                        }
                        break;
                    }
                }


            }

        } catch (Exception e) {
            Tip.e("Read:" + e.toString());
            b = new byte[0];
            return b;
        }
        return b;
    }


    private boolean isOpening = false;
    private com.gardazo.xpos.otg.UsbSerialDriver driver;
    private com.gardazo.xpos.otg.Ch34xConnection connService;

    @SuppressLint("NewApi")
    @Override
    public boolean open() {
        Tip.i("dsp open+++");
        setOpenRequested(true);
        boolean b;
        if (isOpen) {
            return isOpen;
        }
        isOpening = true;
        if (usbDevice == null) {
            Tip.d("usbdevice======" + usbDevice);
            isOpening = false;
            isOpen = false;
            return false;
        }

        Tip.d("usbdevice 22======" + usbDevice + "getmContext: " + getContext());
        // The UsbManager is fetched here because both open paths need it.
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

        if (usbOTGDriver == QPOSService.UsbOTGDriver.CH34XU)
            b = openCh34xDevice();
        else {
            b = openSerialDevice();
        }

        if (!b) {
            return false;
        }

        isOpen = true;
        return true;
    }


    /**
     * Opens the CH34x device under this app's package name and configures the UART. If a device
     * connection results, it marks the port open and starts IoReadThread to poll for input. Any
     * exception reports failure.
     */
    private boolean openCh34xDevice() {
        boolean isSuccess = true;
        try {
            PackageManager packetManger = getContext().getPackageManager();
            PackageInfo packetInfo;
            packetInfo = packetManger.getPackageInfo(getContext().getPackageName(), 0);
            connService = new com.gardazo.xpos.otg.Ch34xConnection(usbManager, getContext(), packetInfo.packageName);
            connService.openUsbDevice(usbDevice);

            if (connService.deviceConnection != null) {
                isSuccess = connService.initUart();

                // 波特率 ，数据位 、停止位、校验、流控
                connService.setConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                // IoReadThread runs while isOpen, so the port counts as open before it starts.
                isOpen = true;
                new IoReadThread().start();
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Builds a driver for the configured chip type, defaulting to CDC ACM, and uses its first
     * port. It opens the USB connection, sets 115200 baud with 8 data bits, 1 stop bit and no
     * parity, and then starts the I/O manager that feeds mListener.
     */
    private boolean openSerialDevice() {
        if (serialPort == null) {
            switch (usbOTGDriver) {
                case FTDI:
                    driver = new FtdiSerialDriver(usbDevice);
                    break;
                case CH340:
                    driver = new com.gardazo.xpos.otg.Ch340Driver(usbDevice);
                    break;
                case CDCACM:
                    driver = new com.gardazo.xpos.otg.CdcAcmDriver(usbDevice);
                    break;
                case CP21XX:
                    driver = new com.gardazo.xpos.otg.Cp21xxDriver(usbDevice);
                    break;
                case PROLIFIC:
                    driver = new com.gardazo.xpos.otg.ProlificDriver(usbDevice);
                    break;
                default:
                    driver = new com.gardazo.xpos.otg.CdcAcmDriver(usbDevice);
                    break;
            }
            serialPort = driver.getPorts().get(0);
            Tip.i("sPort" + serialPort);
        }
        Tip.d("=====device:" + serialPort.getDriver().getDevice());
        // openDevice returns null when the connection cannot be made, for example without USB
        // permission.
        UsbDeviceConnection connection = usbManager.openDevice(serialPort.getDriver().getDevice());
        if (connection == null) {
            Tip.i("Opening device failed===");
            return false;
        }
        try {
            serialPort.open(connection);
            // baud rate, data bits, stop bits, parity
            serialPort.setParameters(115200, 8, 1, 0);
        } catch (IOException e1) {
            Tip.w("OTG USB OPEN EXC e: " + e1.getMessage());
            // Releases and forgets the half-opened port, so the next open() builds a new driver.
            if (serialPort != null) {
                try {
                    serialPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                serialPort = null;
            }
            return false;
        }
        restartIoManager();
        return true;
    }

    private boolean isClosed = false;


    @Override
    public void close() {
        Tip.w("[VPosOTG] close()");
        isClosed = true;
        setInterrupted(true);
        synchronized (obj) {
            closeDevice();
            isOpen = false;
        }
    }

    @Override
    public byte[] read() {
        try {
            if (isUpdate()) {
                Tip.d("Read:readUpdateResponse");
                return readDpFrame();
            }
            if (readUpdateResponse) {
                Tip.d("Read:readUpdateResponse");
                return readUntilComplete();
            }
            return readFrame();
        } catch (Exception e1) {
            return new byte[0];
        }
    }

    /**
     * Like readFrame, except that a buffer not starting with 'M' is returned whole instead of as
     * an empty array. It waits while the buffer is empty and returns empty if isNeedQuit() reports
     * true first.
     */
    private byte[] readUntilComplete() {
        byte[] result = new byte[0];
        try {
            if (!isReceiving() && !isWriting) {
                return result;
            }
            int needReadLen = 0;
            int oldLen = 0;
            while (true) {
                if (usbOTGDriver != QPOSService.UsbOTGDriver.CH34XU && null == serialPort) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    result = new byte[0];
                    return result;
                }
                if (readCount < 1) {
                    if (isNeedQuit()) {
                        return new byte[0];
                    }
                    continue;
                }

                int len = readCount;
                byte[] prbuf = new byte[len];

                if (len > 0 && len != oldLen) {
                    System.arraycopy(readBuffer, 0, prbuf, 0, len);
                }
                oldLen = len;
                if (len > 3) {
                    // prbuf only holds a copy when the count changed since the last pass;
                    // otherwise it stays all zero and the check rests on readBuffer.
                    if (readBuffer[0] == 'M' || prbuf[0] == 'M') {
                        needReadLen = readBuffer[2];
                        if (needReadLen < 0) {
                            needReadLen += 256;
                        }
                        needReadLen += readBuffer[1] * 256;
                        needReadLen += 4;
                        if (needReadLen == len) {
                            result = new byte[len];
                            System.arraycopy(readBuffer, 0, result, 0, len);
                            break;
                        } else if (needReadLen < len) {
                            break;
                        }
                    } else {
                        result = new byte[readCount];
                        System.arraycopy(readBuffer, 0, result, 0, readCount);
                        break;
                    }
                }
                if (isNeedQuit()) {
                    Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    result = new byte[0];
                    return result;
                }
            }
        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
        }
        Tip.w("Read:" + Util.byteArray2Hex(result));
        return result;
    }

    /**
     * Polling reader for the CH34x path. It pulls up to 4096 bytes per call while isOpen, appends
     * them to the shared buffer, updates the response match, and runs doTrade when receiving.
     * closeDevice ends it by clearing isOpen.
     */
    private class IoReadThread extends Thread {
        @Override
        public synchronized void run() {
            byte[] buffer = new byte[4096];
            while (isOpen) {
                int length = connService.readData(buffer, 4096);
                if (null == buffer || length <= 0) {
                    continue;
                }
                // A chunk that would overflow the buffer is dropped whole, as in onNewData.
                if (readCount + length > BUFFER_SIZE) {
                    // 超过缓存大小的数据不读
                    continue;
                }
                byte[] temp = new byte[length];
                System.arraycopy(buffer, 0, temp, 0, temp.length);
                // The chunk's leading 0x00 bytes are skipped when the buffer is empty and the rest
                // kept, so leading zero bytes never begin a frame.
                int start = 0;
                while (readCount == 0 && start < length && buffer[start] == 0x00)
                    start++;
                if (start < length) {
                    synchronized (readBuffer) {
                        System.arraycopy(buffer, start, readBuffer, readCount, length - start);
                        readCount = readCount + length - start;
                    }
                    if (!TextUtils.isEmpty(expectedResponse)) {
                        String s = Util.byteArray2Hex(readBuffer, readCount);
                        matched = s.toUpperCase().equals(expectedResponse.toUpperCase());
                    }
                }
                if (isReceiving()) {
                    setInterrupted(false);
                    doTrade();
                }
            }
        }
    }

    private RunErrorListener runErrorListener;

    public void setRunErrorListener(RunErrorListener runErrorListener) {
        this.runErrorListener = runErrorListener;
    }

    /**
     * Callback fired from onRunnerStopped once the serial runner has died and the device is
     * closed.
     */
    interface RunErrorListener {
        public void onRunError();
    }


    @Override
    public void write(byte[] msgArr) {
        setReceiver(false);
        setSending(false);
        if (!TextUtils.isEmpty(Util.byteArray2Hex(msgArr))) {
            Tip.d("Write:" + Util.byteArray2Hex(msgArr));
        }
        writeString(Util.byteArray2Hex(msgArr));
        setSending(true);
    }



    @Override
    protected void clearBuffer() {
        synchronized (readBuffer) {
            readCount = 0;
            for (int i = 0; i < 4; i++) {
                readBuffer[i] = 0;
            }
        }
    }

    private void writeString(String out) {
        // Clearing before the write lets the reply begin at index 0, where the frame readers look
        // for the header.
        clearBuffer();
        isWriting = false;
        try {
            if (usbOTGDriver == QPOSService.UsbOTGDriver.CH34XU) {
                byte[] bytes = Util.HexStringToByteArray(out);
                int retval = connService.writeData(bytes, bytes.length);
                if (retval < 0) {
                    isWriting = false;
                } else {
                    isWriting = true;
                }
            } else {
                if (null != serialPort) {
                    // 5000 is the write timeout passed to the port; a negative result counts as a
                    // failed write.
                    int i = serialPort.write(Util.HexStringToByteArray(out), 5000);
                    if (i < 0) {
                        isWriting = false;
                    } else {
                        isWriting = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isWriting = false;
        }
    }

    @Override
    protected void connect(String address) {
    }


    @Override
    protected String getDeviceName() {
        return null;
    }

    @Override
    protected boolean isConnected() {
        // Reports the shared open flag, which is true after a successful open() until closeDevice
        // runs.
        return isOpen;
    }

    @Override
    protected void destroy() {
        closeDevice();
    }

    /**
     * Releases whichever path is active: for serial drivers the I/O manager is stopped before the
     * port closes, otherwise the CH34x connection is closed. Clearing isOpen also ends the
     * IoReadThread loop.
     */
    private void closeDevice() {
        if (usbOTGDriver != QPOSService.UsbOTGDriver.CH34XU) {
            stopIoManager();
            try {
                if (null == serialPort) {
                    isOpen = false;
                    return;
                }
                serialPort.close();
            } catch (IOException e) {
                // Ignore.
            }
        } else {
            if (null == connService) {
                isOpen = false;
                return;
            }
            connService.closeConnection();
        }
        serialPort = null;
        isOpen = false;
    }

    private void stopIoManager() {
        if (usbIoManager != null) {
            try {
                usbIoManager.stop();
            } catch (Exception e) {
            }
            usbIoManager = null;
        }
    }

    /**
     * Runs a SerialInputOutputManager for the current port on the single-thread executor,
     * delivering data and stop events to mListener.
     */
    private void startIoManager() {
        if (serialPort != null) {
            Tip.w("Starting io manager ..");
            usbIoManager = new SerialInputOutputManager(serialPort, mListener);
            exec.submit(usbIoManager);
        }
    }

    private void restartIoManager() {
        stopIoManager();
        startIoManager();
    }

    /**
     * One worker thread, so each restart queues its runner behind any earlier one still running.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor();


    private UsbDevice usbDevice;

    /**
     * A new non-null device first closes any current session, so the next open() connects to the
     * new device.
     */
    protected void setUsbDevice(UsbDevice usbDevice) {
        //连接了别的设备  先close
        if (usbDevice != null) {
            close();
            Tip.i("close+++");
        }
        this.usbDevice = usbDevice;
    }

}
