/*
 * Connects to a card terminal over a USB OTG serial link and turns the bytes it receives into
 * response frames. Incoming bytes come either from a SerialInputOutputManager running on a
 * single-thread executor (port-based drivers) or from a polling ReadThread (CH34XU). Both feed the
 * shared readBuffer, whose fill level is readLength. When the receiver flag is on, each arrival
 * runs processResponse, which frames the buffer with readPacket and hands a complete frame's
 * fields to mposService.onResult; otherwise callers pull frames through read(), which picks one of
 * three polling loops. setUsbDevice and setDriverType must precede open(), and write clears the
 * buffer before sending, so a reply is always read from offset zero.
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

import com.gardazo.xpos.otg.Ch340Driver;
import com.gardazo.xpos.otg.Ch34xuDriver;
import com.gardazo.xpos.otg.CdcAcmDriver;
import com.gardazo.xpos.otg.Cp21xxDriver;
import com.gardazo.xpos.otg.FtdiSerialDriver;
import com.gardazo.xpos.otg.ProlificDriver;
import com.gardazo.xpos.otg.SerialInputOutputManager;
import com.gardazo.xpos.otg.UsbSerialDriver;
import com.gardazo.xpos.otg.UsbSerialPort;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only one object exists, obtained through getInstance; the static port and connection flag are
 * shared through it.
 */
public class VposOtgManager extends Vpos {

    /**
     * Capacity of readBuffer, 10240 bytes; appendData and ReadThread drop a whole chunk that would
     * push readLength past it rather than store part of it.
     */
    private static final int BUFFER_SIZE = 1024 * 10;
    private static VposOtgManager instance;
    /**
     * openSerial builds a port only while this is null; closeConnection and a failed open set it
     * back to null, so the next open builds a fresh one.
     */
    private static UsbSerialPort serialPort;
    /**
     * Set by open and openCh34xu, cleared by close and closeConnection; ReadThread keeps polling
     * only while it is true.
     */
    private static boolean sConnected = false;

    private UsbManager usbManager;
    private QPOSService.UsbOTGDriver driverType;
    private SerialInputOutputManager ioManager = null;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Ch34xuDriver ch34xuDriver;

    private UsbDevice usbDevice;
    private byte[] readBuffer = new byte[BUFFER_SIZE];
    /**
     * Count of valid bytes at the start of readBuffer; volatile because reader threads grow it
     * while the read loops on another thread poll it.
     */
    private volatile int readLength = 0;
    /**
     * Recomputed on each accepted chunk as whether the whole buffered content, as hex, equals
     * expectedResponse ignoring case.
     */
    private boolean responseMatched = false;
    private String expectedResponse;
    /**
     * Result of the last writeHex; readUpdateResponse requires it, and the other two read loops
     * need either it or the receiver flag before they wait.
     */
    private boolean writeSucceeded = false;
    private UsbSerialDriver serialDriver;
    private boolean opening = false;
    private boolean closed = false;
    private RunErrorListener runErrorListener;
    private Object lock = new Object();
    /**
     * Set through setReadMode: true sends read() to readFrameRetry, false to readFrameBlocking,
     * unless an update is in progress.
     */
    boolean readMode = false;
    // State kept across readPacket() calls
    private int packetExpectedLength = 0;
    private int packetLastLength = 0;
    private byte[] packetFrame = new byte[0];
    /**
     * Sentinel that processResponse compares by reference; since its length is zero, a plain
     * length test would treat it like the empty result that clears the buffer.
     */
    private static final byte[] PENDING_FRAME = new byte[0];


    private VposOtgManager() {
    }

    /**
     * Creates the object on the first call and returns that same object on every later call; the
     * io listener reaches it through the static field.
     */
    public static VposOtgManager getInstance() {

        if (instance == null) {
            instance = new VposOtgManager();
        }
        return instance;
    }

    /**
     * Called from the io listener for each received chunk. A null, empty or overflowing chunk is
     * ignored whole; for example, with 10200 bytes buffered a 100-byte chunk is dropped because
     * 10300 exceeds 10240.
     */
    private void appendData(byte[] data) {
        if (data != null && data.length > 0 && readLength + data.length <= BUFFER_SIZE) {
            int length = data.length;
            // Copy and length update happen together under the same lock that clearBuffer takes,
            // so a reset cannot interleave with an append.
            synchronized (readBuffer) {
                System.arraycopy(data, 0, readBuffer, readLength, length);
                readLength += length;
            }
            if (!TextUtils.isEmpty(expectedResponse)) {
                String resStr = Util.byteArray2Hex(readBuffer, readLength);
                responseMatched = resStr.toUpperCase().equals(expectedResponse.toUpperCase());
            }
            // Framing re-runs over the whole buffer on each chunk, so a frame split across chunks
            // is delivered once its last part arrives.
            if (isReceiving()) {
                setStopped(false);
                processResponse();
            }
        }
    }


    /**
     * Frames the buffered bytes without waiting. It returns null when a port-based link has no
     * port, PENDING_FRAME while a frame is incomplete, a one-byte array when more bytes are
     * buffered than the header announces, a copy of the frame when the counts match, and an empty
     * array otherwise.
     */
    private byte[] readPacket() {
        byte[] bcopy;
        try {
            if (driverType != QPOSService.UsbOTGDriver.CH34XU) {

                if (serialPort == null) {
                    Tip.d("mConnService is null");
                    return null;
                }
            }
            int i = readLength;
            if (i > 0) {
                if (i != packetLastLength) {
                    bcopy = new byte[i];
                    System.arraycopy(readBuffer, 0, bcopy, 0, i);
                }
            }
            packetLastLength = i;
            packetFrame = new byte[0];
            if (i > 3) {
                // Frame starts with 'M'; bytes 1-2 hold the payload length, plus 4 bytes of overhead
                if (readBuffer[0] != 77) {
                    // Returns an empty frame; packetFrame is reset on every call.
                    return packetFrame;
                }
                // Byte 2 is taken as unsigned, so 0xC8 counts as 200 rather than -56.
                packetExpectedLength = readBuffer[2] < 0 ? readBuffer[2] + 256 : readBuffer[2];
                // Example: byte 1 = 0x00 and byte 2 = 0x10 give 16 + 0 + 4 = 20, so exactly 20
                // buffered bytes form one frame.
                packetExpectedLength = packetExpectedLength + readBuffer[1] * 256 + 4;
                if (packetExpectedLength == i) {
                    packetFrame = new byte[i];
                    System.arraycopy(readBuffer, 0, packetFrame, 0, i);
                } else if (packetExpectedLength < i) {
                    // More bytes than announced: the one-byte marker makes processResponse discard
                    // the buffer.
                    return new byte[1];
                } else {
                    // A frame still arriving stays in the buffer until the rest is read.
                    return PENDING_FRAME;
                }
            } else if (i > 0) {
                // One to three bytes cannot yet hold the length header.
                return PENDING_FRAME;
            }

            // Reached with an empty buffer or a completed frame; on timeout the result is forced
            // to empty.
            if (isNeedQuit()/*Time out*/) {
                Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                packetFrame = new byte[0];
            }
        } catch (Exception e) {
            packetFrame = new byte[0];
        }
        return packetFrame;
    }

    /**
     * Must be set before open(): CH34XU selects the polling driver, and any other value selects
     * the port-based drivers.
     */
    public void setDriverType(QPOSService.UsbOTGDriver driverType) {
        this.driverType = driverType;
    }

    /**
     * The result reflects chunks already appended, so a caller polls with the same string until it
     * turns true; the stored pattern is then tested on every later append.
     */
    @Override
    public boolean checkResponse(String errResponse) {
        // The new pattern is stored for future appends; a new pattern starts unmatched.
        if (!TextUtils.equals(this.expectedResponse, errResponse)) {
            responseMatched = false;
        }
        this.expectedResponse = errResponse;
        return responseMatched;
    }

    @Override
    public void setReadMode(boolean nblock) {
        this.readMode = nblock;
    }

    /**
     * Acts on readPacket's result: null, empty and one-byte results discard the buffered bytes,
     * the pending marker keeps them, and a full frame is parsed and delivered.
     */
    public void processResponse() {
        byte[] b;
        b = readPacket();
        if (b == null) {
            Tip.d("没有连接");
            clearBuffer();
        } else if (b == PENDING_FRAME) {
            Tip.d("frame pending");
        } else if (b.length == 0) {
            Tip.d("b.length == 0");
            clearBuffer();
        } else if (b.length == 1) {
            Tip.d("b.length ==1");
            clearBuffer();
        } else {
            // The receiver is turned off before parsing so data arriving during the onResult
            // callback is not parsed again. It is re-enabled afterwards, also for a frame that
            // does not parse, which is dropped.
            setReceiver(false);
            Tip.i("doTrade()setReceiver(false);");
            // Framing state and buffer are reset before delivery, so the next frame is framed from
            // offset zero.
            packetExpectedLength = 0;
            packetLastLength = 0;
            clearBuffer();
            ResponseFrame rf = parseFrame(b);
            if (rf == null) {
                setReceiver(true);
                return;
            }
            if (!rf.isInvalid()) {
                int mod;
                int len;
                String result;
                int offset;
                String validatedData;

                // Positions passed to rf.getBytes: 2 is the mode, 3 the result length, then the
                // result text, then a length byte followed by that many bytes sent as hex.
                mod = Util.byteArrayToInt(rf.getBytes(2, 1));
                len = Util.byteArrayToInt(rf.getBytes(3, 1));
                result = new String(rf.getBytes(4, len));

                // Example: len = 2 gives offset 6, so position 6 holds the data length and the
                // data starts at position 7.
                offset = 3 + 1 + len;
                validatedData = Util.byteArray2Hex(rf.getBytes(offset + 1, Util.byteArrayToInt(rf.getBytes(offset, 1))));
                Tip.d("mod:" + mod + "");
                if (mposService != null) {
                    mposService.onResult(mod, result, validatedData);
                }
                Tip.d("MESSAGE_READ:" + Util.byteArray2Hex(b));
            }
            setReceiver(true);
        }
    }

    /**
     * Returns true at once while already connected. Without a device from setUsbDevice it fails.
     * The USB manager is fetched here, so both driver helpers depend on open running first.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean open() {
        Tip.i("dsp open+++");
        setActive(true);
        if (sConnected) {
            return true;
        }

        opening = true;
        if (usbDevice == null) {
            Tip.d("usbdevice======" + usbDevice);
            opening = false;
            sConnected = false;
            return false;
        } else {
            Tip.d("usbdevice 22======" + usbDevice + "getmContext: " + getContext());
        }

        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        boolean opened = false;
        if (driverType == QPOSService.UsbOTGDriver.CH34XU) {
            opened = openCh34xu();
        } else {
            opened = openSerial();
        }
        // Neither helper sets sConnected on its failure paths, so it stays false here.
        if (!opened) {
            return false;
        }

        sConnected = true;
        return true;
    }

    /**
     * Opens the device through Ch34xuDriver with the app's package name, then configures 115200
     * baud with 8, 1, 0, 0. A missing device connection or any exception gives false.
     */
    private boolean openCh34xu() {
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            ch34xuDriver = new Ch34xuDriver(usbManager, getContext(), info.packageName);
            ch34xuDriver.openDevice(usbDevice);
            if (ch34xuDriver.deviceConnection == null) {
                return false;
            } else {
                ch34xuDriver.initialize();
                ch34xuDriver.configure(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                // For CH34XU, data comes from this polling thread instead of
                // SerialInputOutputManager. The thread stops once sConnected turns false, so the
                // connection counts as open before it starts.
                sConnected = true;
                new ReadThread().start();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a driver for driverType only when no port is cached, with CDC ACM for any type not
     * listed, and uses its first port. It then opens a USB connection, sets 115200 baud, 8 data
     * bits, 1 stop bit, parity 0, and starts the io manager that feeds appendData.
     */
    private boolean openSerial() {
        if (serialPort == null) {
            switch (driverType) {
                case FTDI:
                    serialDriver = new FtdiSerialDriver(usbDevice);
                    break;
                case CH340:
                    serialDriver = new Ch340Driver(usbDevice);
                    break;
                case CDCACM:
                    serialDriver = new CdcAcmDriver(usbDevice);
                    break;
                case CP21XX:
                    serialDriver = new Cp21xxDriver(usbDevice);
                    break;
                case PROLIFIC:
                    serialDriver = new ProlificDriver(usbDevice);
                    break;
                default:
                    serialDriver = new CdcAcmDriver(usbDevice);
                    break;
            }
            serialPort = serialDriver.getPorts().get(0);
            Tip.i("sPort" + serialPort);
        }
        Tip.d("=====device:" + serialPort.getDriver().getDevice());
        UsbDeviceConnection connection = usbManager.openDevice(serialPort.getDriver().getDevice());
        if (connection == null) {
            Tip.i("Opening device failed===");
            return false;
        } else {
            try {
                serialPort.open(connection);
                serialPort.setParameters(115200, 8, 1, 0);
            } catch (IOException e) {
                Tip.w("OTG USB OPEN EXC e: " + e.getMessage());
                // The port is closed and dropped, so the next open builds it again from the
                // device.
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
            // Any previous io manager is stopped before a new one starts, so only one listener
            // feeds the buffer.
            restartIoManager();
            return true;
        }
    }

    /**
     * Marks the link stopped, then under lock releases the driver connection and clears
     * sConnected; ReadThread leaves its loop once it sees the flag false.
     */
    @Override
    public void close() {
        Tip.w("[VPosOTG] close()");
        closed = true;
        setStopped(true);
        synchronized (lock) {
            closeConnection();
            sConnected = false;
        }
    }

    /**
     * Picks the reader by state: update responses first, then the read mode; any exception becomes
     * an empty array.
     */
    @Override
    public byte[] read() {
        try {
            if (isUpdating()) {
                Tip.d("Read:readUpdateResponse");
                return readUpdateResponse();
            } else if (readMode) {
                Tip.d("Read:readUpdateResponse");
                return readFrameRetry();
            } else {
                return readFrameBlocking();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Polls readLength until the buffer holds exactly one announced frame and returns a copy. A
     * buffer not starting with 'M', more bytes than announced, a missing port or a timeout each
     * end with an empty array.
     */
    private byte[] readFrameBlocking() {
        byte readFrame[] = new byte[0];
        int expectedLength = 0;
        int lastLength = 0;
        try {

            // Nothing can be expected when no write succeeded and the receiver is off, so it
            // returns empty without waiting.
            if (!isReceiving() && !writeSucceeded) {
                return readFrame;
            }


            while (true) {
                if (driverType != QPOSService.UsbOTGDriver.CH34XU && serialPort == null) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[0];
                }

                // Sampled once per pass because the reader thread may grow it meanwhile.
                int currentLength = readLength;
                if (currentLength > 0) {
                    if (currentLength != lastLength) {
                        byte[] bcopy = new byte[currentLength];
                        System.arraycopy(readBuffer, 0, bcopy, 0, currentLength);
                    }
                }

                lastLength = currentLength;
                if (currentLength > 3) {
                    if (readBuffer[0] != 77) {
                        break;
                    }
                    expectedLength = readBuffer[2] < 0 ? readBuffer[2] + 256 : readBuffer[2];
                    expectedLength = expectedLength + readBuffer[1] * 256 + 4;
                    if (expectedLength == currentLength) {
                        readFrame = new byte[currentLength];
                        System.arraycopy(readBuffer, 0, readFrame, 0, currentLength);
                        break;
                    } else if (expectedLength < currentLength) {
                        break;
                    }
                }
                if (isNeedQuit()/*Time out*/) {
                    Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    return new byte[0];
                }
            }

        } catch (Exception e) {
            readFrame = new byte[0];
        }
        Tip.w("Read otg:" + Util.byteArray2Hex(readFrame));
        return readFrame;
    }

    // Update frame: "DP" header, data length at bytes 4-5, 12 header bytes, XOR check byte at index 11
    private byte[] readUpdateResponse() {
        byte[] readFrame = new byte[0];

        try {
            if (!writeSucceeded) {
                Tip.d("Read:!isWrite");
                return readFrame;
            }
            int dataLength = 0;
            byte[] header = new byte[2];
            // Polls until exactly 12 + dataLength bytes are buffered; once six bytes are in, bytes
            // 0 and 1 must be 'D' and 'P' or it returns empty.
            while (true) {
                if (driverType != QPOSService.UsbOTGDriver.CH34XU && serialPort == null) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    return readFrame;
                }
                if (isNeedQuit())// Time out
                    return new byte[0];
                if (readLength == 0)
                    continue;
                if (readLength >= 6) {
                    Tip.d("head[0]  == " + readBuffer[0]);
                    if (readBuffer[0] != 'D') {
                        Tip.d("head[0] != 'D'");
                        return new byte[0];
                    } else if (readBuffer[1] != 'P') {
                        Tip.d("head[1] != 'P'");
                        return new byte[0];
                    } else {
                        int j = 0;
                        // Copies buffer bytes 4 and 5 into header, which Util.byteArrayToInt turns
                        // into dataLength; if that gives 32, the loop waits for 44 bytes.
                        for (int i = 1 * 4; j < 2; i++) {
                            if (isNeedQuit())// Time out
                            {
                                Tip.d("超时超时超时超时超时66");
                                return new byte[0];
                            }
                            header[j] = readBuffer[i];
                            j = j + 1;
                        }

                        dataLength = Util.byteArrayToInt(header);

                    }
                }

                // Below 13 bytes with a nonzero length already read, it keeps waiting without
                // testing the exact size.
                if (readLength >= 13) {
                } else if (dataLength == 0) {
                } else {
                    continue;
                }

                // Only an exact size ends the wait; a buffer of any other size leaves only the
                // timeout to end the loop.
                if (readLength == 12 + dataLength) {
                    break;
                }
            }

            int totalLength = 12 + dataLength;
            readFrame = new byte[totalLength];
            System.arraycopy(readBuffer, 0, readFrame, 0, totalLength);
            Tip.d("Read: " + Util.byteArray2Hex(readFrame));
            // The XOR of every byte except index 11 must equal the byte at index 11; for example,
            // 0x44 and 0x50 with all other bytes zero give 0x14.
            int crc = 0;
            for (int j = 0; j < totalLength; j++) {
                if (j == 11) {
                    continue;
                }
                crc = crc ^ (readFrame[j]);
            }
            Tip.d("crc: " + crc + ", check: " + readFrame[11]);
            if (crc != readFrame[11]) {
                Tip.d("-------crc error------------- " + crc);
                return new byte[0];
            }

        } catch (Exception e1) {
            Tip.e("Read:" + e1.toString());
            return new byte[0];
        }
        return readFrame;
    }

    /**
     * Works like readFrameBlocking, but a buffer of four or more bytes that does not start with
     * 'M' is returned as buffered instead of discarded, and an empty buffer is waited on with a
     * timeout check each pass.
     */
    private byte[] readFrameRetry() {
        byte readFrame[] = new byte[0];
        int expectedLength = 0;
        int lastLength = 0;
        byte[] backUp;
        try {
            if (!isReceiving() && !writeSucceeded) {
                return readFrame;
            }
            while (true) {
                if (driverType != QPOSService.UsbOTGDriver.CH34XU && serialPort == null) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[0];
                }

                int currentLength = readLength;
                if (currentLength < 1) {
                    if (isNeedQuit()) {
                        Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                        return new byte[0];
                    }
                    continue;
                }
                backUp = new byte[currentLength];

                if (currentLength > 0) {
                    if (currentLength != lastLength)
                        System.arraycopy(readBuffer, 0, backUp, 0, currentLength);
                }
                lastLength = currentLength;
                if (currentLength > 3) {


                    if (readBuffer[0] != 77 && backUp[0] != 77) {
                        readFrame = new byte[readLength];
                        System.arraycopy(readBuffer, 0, readFrame, 0, readFrame.length);
                        break;
                    }

                    expectedLength = readBuffer[2] < 0 ? readBuffer[2] + 256 : readBuffer[2];
                    expectedLength = expectedLength + readBuffer[1]
                            * 256 + 4;
                    // lastLength was just set to this pass's sample, so this tests the same count
                    // as currentLength.
                    if (expectedLength == lastLength) {
                        readFrame = new byte[lastLength];
                        System.arraycopy(readBuffer, 0, readFrame, 0,
                                lastLength);
                        break;
                    } else if (expectedLength < lastLength) {
                        break;
                    }

                }
                //Time out
                if (isNeedQuit())
                {
                    Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            readFrame = new byte[0];
        }
        Tip.w("Read:" + Util.byteArray2Hex(readFrame));
        return readFrame;
    }

    /**
     * Clears the buffer first so the reply lands at offset zero, then converts the hex back to
     * bytes and writes through the CH34XU driver or the serial port with a 5000 timeout argument.
     * A negative count, an exception or a missing port leaves writeSucceeded false.
     */
    private void writeHex(String input) {
        clearBuffer();
        writeSucceeded = false;
        try {
            if (driverType == QPOSService.UsbOTGDriver.CH34XU) {
                byte[] data = Util.HexStringToByteArray(input);
                if (ch34xuDriver.write(data, data.length) < 0) {
                    writeSucceeded = false;
                } else {
                    writeSucceeded = true;
                }

            } else if (serialPort != null) {
                byte[] data = Util.HexStringToByteArray(input);
                if (serialPort.write(data, 5000) < 0) {
                    writeSucceeded = false;
                } else {
                    writeSucceeded = true;
                }
            }

        } catch (Exception e) {
            writeSucceeded = false;
        }
    }

    @Override
    protected void connect(String s) {
    }

    /**
     * Only the length and the first four bytes are reset; later bytes stay but lie beyond
     * readLength.
     */
    @Override
    protected void clearBuffer() {
        int len = 4;
        synchronized (readBuffer) {
            readLength = 0;
            for (int i = 0; i < len; i++) {
                readBuffer[i] = 0;
            }
        }
    }

    @Override
    protected String getAddress() {
        return null;
    }

    @Override
    protected boolean isConnected() {
        return sConnected;
    }

    /**
     * The receiver is switched off before sending and is not switched back on here. An empty
     * message sends nothing but still passes through setWriting false then true.
     */
    @Override
    public void write(byte[] msgArr) {
        setReceiver(false);
        setWriting(false);
        String writeStr = Util.byteArray2Hex(msgArr);
        if (!TextUtils.isEmpty(writeStr)) {
            Tip.d("Write:" + Util.byteArray2Hex(msgArr));
            writeHex(writeStr);
        }
        setWriting(true);
    }

    @Override
    protected void disconnect() {
        closeConnection();
    }

    /**
     * For port drivers the io manager is stopped before the port closes. serialPort is also set to
     * null on the CH34XU path, so the next port-based open rebuilds it.
     */
    private void closeConnection() {
        if (driverType != QPOSService.UsbOTGDriver.CH34XU) {
            stopIoManager();
            if (serialPort == null) {
                sConnected = false;
                return;
            }
            try {
                serialPort.close();
            } catch (IOException ignore) {
            }
        } else {
            if (ch34xuDriver == null) {
                sConnected = false;
                return;
            } else {
                ch34xuDriver.close();
            }
        }
        serialPort = null;
        sConnected = false;
    }

    /**
     * Stop failures are ignored and the reference is dropped either way, so a later start always
     * creates a new manager.
     */
    private void stopIoManager() {
        if (ioManager != null) {
            try {
                ioManager.stop();
            } catch (Exception e1) {
            }
            ioManager = null;
        }
    }

    /**
     * Runs the manager on the single-thread executor, so data callbacks arrive on that thread;
     * with no port nothing starts.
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
     * onNewData forwards to the static instance; onRunError marks the link stopped, closes it and
     * notifies the listener set through setRunErrorListener.
     */
    private final SerialInputOutputManager.IoListener ioListener = new SerialInputOutputManager.IoListener() {

        @Override
        public void onNewData(byte[] data) {
            Tip.w("onNewData: " + Util.byteArray2Hex(data));
            instance.appendData(data);
        }

        @Override
        public void onRunError(Exception e) {
            Tip.d("Runner stopped.");
            setStopped(true);
            closeConnection();
            if (runErrorListener != null) {
                runErrorListener.onError();
            }
        }
    };

    public void setRunErrorListener(RunErrorListener listener) {
        this.runErrorListener = listener;
    }

    interface RunErrorListener {
        void onError();
    }

    /**
     * Polls ch34xuDriver in reads of up to 4096 bytes for as long as sConnected is true, storing
     * each accepted chunk in readBuffer under the same rules as appendData.
     */
    private class ReadThread extends Thread {
        @Override
        public synchronized void run() {
            byte[] rbuf = new byte[4096];
            while (sConnected) {
                int len = ch34xuDriver.read(rbuf, 4096);
                // A chunk that would overflow the buffer is dropped whole, as in appendData.
                if (len > 0 && readLength + len <= BUFFER_SIZE) {
                    byte[] tmpbuf = new byte[len];
                    System.arraycopy(rbuf, 0, tmpbuf, 0, len);
                    // While the buffer is empty, the chunk's leading zero bytes are dropped and
                    // the rest kept.
                    int start = 0;
                    while (readLength == 0 && start < len && rbuf[start] == 0)
                        start++;
                    // A chunk made only of zeros while the buffer is empty adds nothing, but
                    // processResponse still runs when the receiver is on.
                    if (start == len) {

                    } else {
                        synchronized (readBuffer) {
                            System.arraycopy(rbuf, start, readBuffer, readLength, len - start);
                            readLength += len - start;
                        }
                        if (!TextUtils.isEmpty(expectedResponse)) {
                            String resStr = Util.byteArray2Hex(readBuffer, readLength);
                            responseMatched = resStr.toUpperCase().equals(expectedResponse.toUpperCase());
                        }
                    }
                    if (isReceiving()) {
                        setStopped(false);
                        processResponse();
                    }
                }
            }
        }

    }

    /**
     * A non-null device first closes any current connection so the next open() uses the new
     * device; passing null only forgets the device without closing.
     */
    protected void setUsbDevice(UsbDevice newUsbDevice) {
        if (newUsbDevice != null) {
            close();
            Tip.i("close+++");
        }
        usbDevice = newUsbDevice;
    }

}
