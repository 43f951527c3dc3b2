/*
 * Runs a USB OTG serial link to a POS device as one shared instance on top of BaseChannel. open
 * chooses between two paths: the CH34XU driver, which is polled by a ReadThread, or a serial-port
 * driver whose incoming data an IoManager delivers on a single-thread executor. Both paths append
 * incoming bytes to one 10 KB buffer. Frames in that buffer start with the 0x4D marker and carry a
 * two-byte length. While receiving is on, doTrade pushes each frame to posCommListener; otherwise
 * read() pulls it with one of three parsers, chosen by update state. write clears the buffer
 * before sending and sets isWriting, which the blocking readers require, while the port and open
 * state are static.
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
import com.gardazo.xpos.otg.Ch34xDriver;
import com.gardazo.xpos.otg.CdcAcmDriver;
import com.gardazo.xpos.otg.Cp21xxDriver;
import com.gardazo.xpos.otg.FtdiDriver;
import com.gardazo.xpos.otg.IoManager;
import com.gardazo.xpos.otg.PortDriver;
import com.gardazo.xpos.otg.ProlificDriver;
import com.gardazo.xpos.otg.UsbSerialPort;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * USB OTG通信
 * */
public class OtgPosComm extends BaseChannel{

    //通信接口
    private UsbManager usbManager;

    //数据读取
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Lock held only by close, around disconnectDevice and the reset of isOpen.
     */
    private Object obj = new Object();

    /**
     * Static, so the opened port outlives a single instance; it is reused by openSerialPort while
     * non-null and set back to null by disconnectDevice or a failed open.
     */
    private static UsbSerialPort sPort = null;
    /**
     * At most one IoManager exists, because restartIoManager stops the old one before
     * startIoManager creates the next.
     */
    private IoManager ioManager = null;

    private static final int BUFFER_SIZE = 10240; //缓存区大小(10KB)
    /**
     * Shared receive buffer filled from offset 0 by onDataReceived or ReadThread; the parsers read
     * the frame header at indexes 0 to 2 from it.
     */
    private byte[] readBuffer = new byte[BUFFER_SIZE];
    /**
     * Volatile because the reading thread writes it while the parsers poll it from other threads;
     * zero means empty.
     */
    private volatile int readLength = 0;
    /**
     * Static open flag; it also keeps ReadThread looping, so clearing it ends the CH34XU polling
     * thread.
     */
    private static boolean isOpen = false;
    /**
     * Set by writeString from the driver's write result; readFrameBlocking and readUpdateFrame
     * return at once with an empty array when no write has succeeded.
     */
    private boolean isWriting = false;//写数据是否有效

    private static OtgPosComm instance = null; //单例模式
    /**
     * Chooses the CH34XU path or the serial-port path; for CH34XU the sPort null checks in the
     * readers are skipped because that path never sets sPort.
     */
    private QPOSService.UsbOTGDriver otgDriver;

    private OtgPosComm() {
    }

    /**
     * Must be called before open, since open, the readers, writeString and disconnectDevice all
     * branch on this value.
     */
    public void setOtgDriver(QPOSService.UsbOTGDriver otgDriver){
        this.otgDriver = otgDriver;
    }

    /**
     * Created lazily on first call and returned on every later call; onNewData also reaches the
     * object through this static field.
     */
    public static OtgPosComm getInstance() {
        if (instance == null) {
            instance = new OtgPosComm();
        }
        return instance;
    }

    /**
     * Callback that ioListener fires after a run error has already disconnected the device.
     */
    interface RunErrorListener {
        void onRunError();
    }

    /**
     * Receives the IoManager callbacks for the serial-port path; the CH34XU path does not use it.
     */
    private final IoManager.IoListener ioListener = new IoManager.IoListener() {
        @Override
        public void onRunError(Exception e) {
            AppLog.verbose("Runner stopped.");
            // The interrupt is raised before disconnecting so that loops that poll shouldQuit can
            // stop.
            setInterrupt(true);
            disconnectDevice();
            if (runErrorListener != null) {
                runErrorListener.onRunError();
            }
        }
        @Override
        public void onNewData(byte[] data) {
            AppLog.debug("onNewData: " + HexUtil.byteArray2Hex(data));
            // Goes through the static instance field rather than the enclosing object; these are
            // the same object when it was obtained from getInstance.
            OtgPosComm.instance.onDataReceived(data);
        }
    };

    /**
     * Updated on every chunk appended while expectedResponse is non-empty, and read back by
     * matchResponse.
     */
    private boolean responseMatched = false;
    private String expectedResponse;

    @Override
    public boolean matchResponse(String response) {
        // Stores the response to look for and returns the result of the comparison made on data
        // received so far; a new response starts unmatched.
        if (!TextUtils.equals(expectedResponse, response)) {
            responseMatched = false;
        }
        expectedResponse = response;
        return responseMatched;
    }

    /**
     * When true and isUpdate() is false, read() uses readUpdateBuffer instead of
     * readFrameBlocking.
     */
    boolean updateMode=false;
    @Override
    public void setUpdateMode(boolean flag) {
    	this.updateMode = flag;
    }

    /**
     * Appends a chunk from the serial-port path, refreshes the response match, and hands off to
     * doTrade when receiving is on.
     */
    private void onDataReceived(byte[] data) {
        if(data == null || data.length <= 0){
            return;
        }
        int len = data.length;
        synchronized (readBuffer) {
            // A chunk that would overflow the buffer is dropped whole, not cut; with 10200 bytes
            // held, a 50-byte chunk gives 10250 > 10240 and is discarded.
            if (readLength + len > BUFFER_SIZE) {
                return;
            }
            System.arraycopy(data, 0, readBuffer, readLength, len);
            readLength += len;
        }
        // The whole buffer, not a prefix, must equal the expected hex string, ignoring case; a
        // reply followed by any extra byte no longer matches.
        if (!TextUtils.isEmpty(expectedResponse)) {
            String s = HexUtil.toHexString(readBuffer, readLength);
            responseMatched = s.toUpperCase().equals(expectedResponse.toUpperCase());
        }
        // Receiving is switched off by write and by doTrade itself, so frames arriving in those
        // windows stay buffered for read() instead.
        if (isReceiving()) {
            setInterrupt(false);
            doTrade();
        }
    }

    /**
     * Working state of parseFrame; doTrade sets both back to zero after taking a frame.
     */
    private int frameLength = 0, lastLength = 0;
    private byte[] lastFrame = new byte[0];
    /**
     * Compared by identity in doTrade, so a freshly built empty array is never mistaken for a
     * pending frame.
     */
    private static final byte[] PENDING_FRAME = new byte[0];

    /**
     * Inspects the buffer without consuming it. It returns null when the port is missing,
     * PENDING_FRAME while a frame is incomplete, and an empty array when there is no marker, no
     * data, a quit request or an exception. It returns byte[1] when more bytes are held than
     * announced, and the full frame otherwise.
     */
    private byte[] parseFrame(){
        try
        {
            // Only the serial-port path can lack a port; the CH34XU path never fills sPort.
            if(otgDriver != QPOSService.UsbOTGDriver.CH34XU && sPort == null){
                AppLog.verbose("mConnService is null");
                return null;
            }
            int len = readLength;
            byte[] prbuf;
            if (len > 0 && len != lastLength) {
                prbuf = new byte[len];
                System.arraycopy(readBuffer, 0, prbuf, 0, len);
            }
            lastLength = len;
            lastFrame = new byte[0];
            if (len > 3) {
                if (readBuffer[0] != 0x4D) {
                    // Without the 0x4D marker the buffer is not parsed and an empty array is
                    // returned.
                    return lastFrame;
                }
                else {
                    // The total length is the announced length plus 4, with byte 2 as the low byte
                    // made unsigned and byte 1 as the high byte. For example, 0x01 and 0x90 give
                    // 144 + 256 + 4 = 404 bytes.
                    frameLength = readBuffer[2];
                    if (frameLength < 0)
                        frameLength += 256;
                    frameLength += readBuffer[1] * 256;
                    frameLength += 4;
                    // A frame is taken only when the buffer holds exactly the announced length;
                    // while it holds less, PENDING_FRAME is returned and doTrade keeps the buffer.
                    if (frameLength == len) {
                        lastFrame = new byte[len];
                        System.arraycopy(readBuffer, 0, lastFrame, 0, len);
                    }
                    else {
                        // Extra bytes beyond the announced length are flagged with a one-byte
                        // array, which doTrade treats as an error and clears.
                        if (frameLength < len) {
                            return new byte[1];//数据出错
                        }
                        return PENDING_FRAME;
                    }
                }
            } else if (len > 0) {
                return PENDING_FRAME;
            }
            // A quit request discards even a frame that was just captured, so doTrade clears the
            // buffer instead of delivering it.
            if(shouldQuit()){
                AppLog.debug("[VPosBluetooth_2mode--]read >> isNeedQuit");
                lastFrame = new byte[0];
            }
        } catch (Exception e) {
            lastFrame = new byte[0];
            e.printStackTrace();
        }
        return lastFrame;
    }

    /**
     * Called from the receive paths after each appended chunk. A null result, an empty array or a
     * one-byte array clears the buffer; PENDING_FRAME leaves it; anything else is consumed and
     * decoded for the listener.
     */
    public void doTrade(){
        byte[] b = parseFrame();
        if(b == null){
            AppLog.verbose("没有连接");
            clearReadBuffer();
            return;
        }else if (b == PENDING_FRAME){
            // A frame still arriving stays in the buffer until its last chunk.
            return;
        }else if (b.length == 0){
            AppLog.verbose("b.length == 0");
            clearReadBuffer();
            return;
        }else if (b.length == 1){
            AppLog.verbose("b.length ==1");
            clearReadBuffer();
            return;
        }
        // Receiving is switched off before the callback so data arriving during parsing does not
        // call doTrade again; it is switched back on after the frame, delivered or dropped.
        setReceiver(false);
        AppLog.warn("doTrade()setReceiver(false);");
        // The frame is already copied out, so the buffer and length tracking restart at zero
        // before the slower decoding step.
        frameLength = 0;
        lastLength = 0;
        clearReadBuffer();

        // Offsets below are within the parsed frame. Byte 2 is a mode, byte 3 is a text length n,
        // the n bytes from 4 are text, byte 4+n is a data length m, and the m bytes after it are
        // passed as hex. With n = 3, the text is bytes 4 to 6, m is byte 7, and the data starts at
        // 8.
        ParsedFrame parsedFrame = toParsedFrame(b);
        if(parsedFrame!=null && !parsedFrame.isEmpty()){
            int tag2 = HexUtil.byteArrayToInt(parsedFrame.subBytes(2, 1));
            int tag3 = HexUtil.byteArrayToInt(parsedFrame.subBytes(3, 1));
            String tag4 = new String(parsedFrame.subBytes(4, tag3));
            int tag5 = HexUtil.byteArrayToInt(parsedFrame.subBytes(4+tag3, 1));
            String tag6 = HexUtil.byteArray2Hex(parsedFrame.subBytes(4+tag3+1, tag5));
            AppLog.verbose("mod:"+tag2+"");
            if(posCommListener!=null){
                posCommListener.onGetPosComm(tag2,tag4,tag6);
            }
            AppLog.verbose("MESSAGE_READ:" + HexUtil.byteArray2Hex(b));
        }
        setReceiver(true);
    }

    /**
     * Polls the buffer until it holds exactly one announced frame, then returns a copy without
     * clearing the buffer. It returns an empty array when the port is gone, the marker is missing,
     * more bytes than announced arrived, or shouldQuit asks to stop.
     */
    private byte[] readFrameBlocking(){
        byte[] retBuf = new byte[0];
        boolean isNeedQuit = false;
        int old_len = 0;
        byte[] prbuf;
        try{
            // Nothing is awaited unless receiving is on or a write succeeded.
            if(!isReceiving() && !isWriting){//there is no data be received and no data need send out
                return retBuf;
            }
            int need_read_len = 0;
            while(true){
                if(otgDriver != QPOSService.UsbOTGDriver.CH34XU && sPort == null){
                    AppLog.verbose("[VPosBluetooth_2mode--]read >> is not connected");
                    retBuf = new byte[0];
                    return retBuf;
                }
                int len = readLength;
                if (len > 0 && len != old_len) {
                    prbuf = new byte[len];
                    System.arraycopy(readBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                if (len > 3) {
                    // A buffer of more than 3 bytes without the marker ends the wait with the
                    // initial empty array.
                    if (readBuffer[0] != 0x4D) {
                        isNeedQuit = false;
                        break;
                    }
                    else {
                        need_read_len = readBuffer[2];
                        if (need_read_len < 0)
                            need_read_len += 256;
                        need_read_len += readBuffer[1] * 256;
                        need_read_len += 4;
                        if (need_read_len == len) {
                            retBuf = new byte[len];
                            System.arraycopy(readBuffer, 0, retBuf, 0, len);
                            isNeedQuit = false;
                            break;
                        }
                        else {
                            // A buffer longer than the announced frame also ends with an empty
                            // array; a shorter one keeps polling.
                            if (need_read_len < len) {
                                isNeedQuit = false;
                                break;
                            }
                        }
                    }
                }
                // Checked on every pass, so shouldQuit is the only way out while fewer bytes than
                // announced have arrived.
                if(shouldQuit()){
                    isNeedQuit = true;
                    break;
                }
            }
            if (isNeedQuit) {
                AppLog.debug("[VPosBluetooth_2mode--]read >> isNeedQuit");
                retBuf = new byte[0];
                return retBuf;
            }
        }catch (Exception e){
            retBuf = new byte[0];
            e.printStackTrace();
        }
        AppLog.debug("Read:"+HexUtil.byteArray2Hex(retBuf));
        return retBuf;
    }


    /**
     * Reads one frame of the update protocol after a successful write. The frame starts with 'D'
     * and 'P', carries its payload length in bytes 4 and 5, and spans that length plus 12 bytes,
     * with byte 11 as a check byte. The method returns the frame when the check passes, and an
     * empty array otherwise.
     */
    private byte[] readUpdateFrame() {
        byte[] retBuf = new byte [0];
        try {
            if (!isWriting) { // there is no data to send
                AppLog.verbose("Read:!isWrite");
                LogFileConfig.getInstance().writeLog("Read:!isWrite");
                return retBuf;
            }
            boolean isBreak = false;
            byte[] lens = new byte[2];
            byte crc = 0;
            int len = 0;
            int i = 0;
            int read_buf_len = 0;
            while (true) {
                if(otgDriver != QPOSService.UsbOTGDriver.CH34XU && sPort == null){
                    AppLog.verbose("[VPosBluetooth_2mode--]read >> is not connected");
                    LogFileConfig.getInstance().writeLog("[VPosBluetooth_2mode--]read >> is not connected");
                    return retBuf;
                }
                if (shouldQuit()) {
                    retBuf = new byte[0];
                    isBreak = true;
                    break;
                }
                // The length is sampled once per pass so that the header checks and the size test
                // use the same value.
                if (readLength != 0) {
                    read_buf_len = readLength;
                }else{
                    continue;
                }

                if (read_buf_len >= 6) {
                    AppLog.verbose("head[0]  == "+readBuffer[0]);
                    // A wrong first or second header byte fails the read at once rather than
                    // waiting for more data.
                    if( readBuffer[0] != 'D' ){
                        AppLog.verbose("head[0] != 'D'");
                        LogFileConfig.getInstance().writeLog("read_buf_len = " + read_buf_len + "head[0]  == "+readBuffer[0]+"head[0] != 'D'");
                        return new byte[0];
                    }
                    if( readBuffer[1] != 'P' ){
                        AppLog.verbose("head[1] != 'P'");
                        LogFileConfig.getInstance().writeLog("read_buf_len = " + read_buf_len + "head[0]  == "+readBuffer[0]+"head[1] != 'P'");
                        return new byte[0];
                    }
                    i = 4;
                    for(int k=0; k<lens.length; k++){
                        if (shouldQuit()) {
                            AppLog.verbose("超时超时超时超时超时6");
                            LogFileConfig.getInstance().writeLog("超时超时超时超时超时6");
                            return new byte [0];
                        }
                        lens[k] = readBuffer[i++];
                    }
                    // The payload length is decoded from buffer bytes 4 and 5 through
                    // HexUtil.byteArrayToInt.
                    len = HexUtil.byteArrayToInt(lens);
                }
                // With a non-zero payload length, at least 13 bytes must arrive before the size
                // test is made.
                if (((read_buf_len < 13) && (len != 0)) ||
                        ((len == 0) && (read_buf_len < 6))) {
                    continue;
                }
                // Loops until the whole frame is present. With a payload length of 1, it waits for
                // 13 bytes; with a payload length of 0, it waits for 12.
                if(read_buf_len >= len + 12){
                    break;
                }
            }
            if (isBreak) {
                return retBuf;
            }
            byte[] readbuf = new byte[len + 12];
            System.arraycopy(readBuffer, 0, readbuf, 0, len + 12);
            AppLog.verbose("Read: " + HexUtil.byteArray2Hex(readbuf));
            // The check byte is the XOR of every frame byte except index 11; for 13 bytes this
            // covers indexes 0 to 10 and 12.
            for (int j = 0; j < readbuf.length; j++) {
                if ((j != 11)) {
                    crc ^= readbuf[j];
                }
            }
            AppLog.verbose("crc: "+crc+", check: "+readbuf[11]);
            if (crc != readbuf[11]) {
                AppLog.verbose( "-------crc error------------- " + (crc));
                LogFileConfig.getInstance().writeLog("-------crc error------------- " + (crc));
                retBuf = new byte [0];
            }else {
                retBuf = readbuf;
            }

        } catch (Exception e) {
            LogFileConfig.getInstance().writeLog(e.toString());
            AppLog.warn("Read:"+e.toString());
            retBuf = new byte[0];
        }
        return retBuf;
    }

    /**
     * Set while open runs and cleared only on the missing-device path.
     */
    private boolean opening = false;
    private PortDriver portDriver;

    /**
     * Marks the channel active and returns at once when the static isOpen flag is already set.
     * Otherwise it needs a device from setUsbDevice, fetches UsbManager, and opens the path
     * selected by otgDriver. isOpen is set only when that path succeeds.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean open() {
        AppLog.info("dsp open+++");
        setActive(true);
        if(isOpen) {
            return isOpen;
        }
        opening = true;
        // Without a device from setUsbDevice, open fails and leaves the channel closed.
        if(usbDevice==null){
            AppLog.verbose("usbdevice======"+usbDevice);
            opening = false;
            isOpen = false;
            return false;
        }
        AppLog.verbose("usbdevice 22======"+usbDevice);
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        boolean microphone = false;
        if(otgDriver == QPOSService.UsbOTGDriver.CH34XU){
            microphone = openCh34x();
        } else {
            microphone = openSerialPort();
        }
        if(!microphone) {
            return false;
        }
        isOpen = true;
        return true;
    }
    private Ch34xDriver ch34Driver;

    /**
     * Builds the CH34XU driver with the app's package name, connects to usbDevice, and configures
     * the line. It then starts ReadThread, which polls for as long as isOpen stays true, and
     * returns false when no connection was made or an exception occurs.
     */
    private boolean openCh34x() {
        boolean ret = true;
        try {
            PackageManager packageManager = getContext().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            String packageName = info.packageName;
            ch34Driver = new Ch34xDriver(usbManager, getContext(), packageName);
            ch34Driver.connect(usbDevice);
            if (ch34Driver.connection == null) {
                ret = false;
            } else {
                if ( !ch34Driver.initialize2() ) {
                    ret = false;
                }
                // The line is configured at 115200 baud; the other arguments are passed to the
                // driver as they stand.
                ch34Driver.setLineParams( 115200,(byte) 8,(byte)  1,(byte)  0, (byte) 0 );
                // The CH34x path polls in its own thread instead of using IoManager; the port
                // counts as open before the thread starts, which runs while isOpen is true.
                isOpen = true;
                new ReadThread().start();
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Creates the driver and takes its first port only when no port is cached. It then opens the
     * USB device through UsbManager, sets the line to 115200 baud, and starts a fresh IoManager to
     * read from the port.
     */
    private boolean openSerialPort() {
        if (sPort == null) {
            // Pick the driver for the configured chip type.
            switch (otgDriver){
                case CDCACM:
                    portDriver = new CdcAcmDriver(usbDevice);
                    break;
                case FTDI:
                    portDriver = new FtdiDriver(usbDevice);
                    break;
                case PROLIFIC:
                    portDriver = new ProlificDriver(usbDevice);
                    break;
                case CP21XX:
                    portDriver = new Cp21xxDriver(usbDevice);
                    break;
                case CH340:
                    portDriver = new Ch340Driver(usbDevice);
                    break;
                default:
                    portDriver = new CdcAcmDriver(usbDevice);
                    break;
            }
            // Only index 0 of the driver's port list is used.
            sPort = (UsbSerialPort) portDriver.getPorts().get(0); //get()方法返回指定索引位置的元素
            AppLog.info("sPort"+sPort);
        }
        AppLog.verbose("=====device:"+sPort.getDriver().getDevice());
        // UsbManager.openDevice returns null when the device cannot be opened, and the method then
        // fails without touching sPort.
        UsbDeviceConnection deviceConnection = usbManager.openDevice(sPort.getDriver().getDevice()); //打开设备
        if (deviceConnection == null) { //opening failed
            AppLog.info("Opening device failed===");
            return false;
        }
        try { //初始化串口连接
            sPort.open(deviceConnection);//获取串口连接
            sPort.setParameters(115200, 8, 1, 0); //波特率：115200 Baud，数据：8位，停止：1位，无奇偶校验
        } catch (IOException e) {
            //Log the error
            AppLog.debug("OTG USB OPEN EXC e: " + e.getMessage());
            // A port that failed to open is closed and dropped, so the next open builds a new
            // driver and port.
            if (sPort != null) {
                try {
                    sPort.close();
                } catch (IOException e1) {
                    // ignore
                }
                sPort = null;
            }
            return false;
        }
        // Any previous IoManager is stopped before a new one is started, so only one reader runs
        // on the executor.
        restartIoManager();
        return true;
    }

    private boolean closed=false;
    /**
     * Raises the interrupt before disconnecting so that polling readers can quit, then resets
     * isOpen under the obj lock.
     */
    @Override
    public void close() {
        AppLog.debug("[VPosOTG] close()");
        closed = true;
        setInterrupt(true);
        synchronized (obj) {
            disconnectDevice();
            isOpen = false;
        }
    }

    /**
     * Picks the parser: readUpdateFrame when isUpdate() is true, readUpdateBuffer when updateMode
     * is set, and readFrameBlocking otherwise. Any exception yields an empty array.
     */
    @Override
    public byte[] read() { //读取返回数据
        try {
            byte[] data;
            if(isUpdate()){//更新模式
                AppLog.verbose("Read:readUpdateResponse");
                data = readUpdateFrame();
            }else if(updateMode){
                AppLog.verbose("Read:readUpdateResponse");
                data = readUpdateBuffer();
            }else{
                data = readFrameBlocking();
            }
            return data;
        }catch (Exception e){
        }
        return new byte[0];
    }

    /**
     * Works like readFrameBlocking with two differences. It waits without reading while the buffer
     * is empty, and when the first byte is not the marker it returns everything buffered at that
     * moment instead of an empty array.
     */
    private byte[] readUpdateBuffer(){
        byte[] retBuf = new byte[0];
        boolean isNeedQuit = false;
        int old_len = 0;
        byte[] prbuf;
        try{
            if(!isReceiving() && !isWriting){//there is no data be received and no data need send out
                return retBuf;
            }
            int need_read_len = 0;
            while(true){
                if(otgDriver != QPOSService.UsbOTGDriver.CH34XU && sPort == null){
                    AppLog.verbose("[VPosBluetooth_2mode--]read >> is not connected");
                    retBuf = new byte[0];
                    return retBuf;
                }
                int len = readLength;
                // While the buffer is empty only shouldQuit is checked.
                if (len < 1){
                    if(shouldQuit()){
                        isNeedQuit = true;
                        break;
                    }
                    continue;
                }

                prbuf = new byte[len];

                if (len > 0 && len != old_len) {
                    System.arraycopy(readBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                if (len > 3) {
                    // prbuf is newly zeroed on each pass and filled only when the length changed,
                    // so in practice the branch turns on readBuffer[0].
                    if (readBuffer[0] != 0x4D && prbuf[0] != 0x4D) {
                        isNeedQuit = false;

                        retBuf = new byte[readLength];
                        System.arraycopy(readBuffer, 0, retBuf, 0, readLength);
                        break;
                    }
                    else {
                        need_read_len = readBuffer[2];
                        if (need_read_len < 0)
                            need_read_len += 256;
                        need_read_len += readBuffer[1] * 256;
                        need_read_len += 4;
                        if (need_read_len == len) {
                            retBuf = new byte[len];
                            System.arraycopy(readBuffer, 0, retBuf, 0, len);
                            isNeedQuit = false;
                            break;
                        }
                        else {
                            // As in readFrameBlocking, more bytes than announced ends the read
                            // with an empty array.
                            if (need_read_len < len) {
                                isNeedQuit = false;
                                break;
                            }
                        }
                    }
                }
                if(shouldQuit()){
                    isNeedQuit = true;
                    break;
                }
            }
            if (isNeedQuit) {
                AppLog.debug("[VPosBluetooth_2mode--]read >> isNeedQuit");
                retBuf = new byte[0];
                return retBuf;
            }
        }catch (Exception e){
            retBuf = new byte[0];
            e.printStackTrace();
        }
        AppLog.debug("Read:"+HexUtil.byteArray2Hex(retBuf));

        return retBuf;
    }

    //写数据
    @Override
    public void write(byte[] msgArr){
        // Receiving is switched off so that the reply is collected by read() rather than consumed
        // by doTrade; setWriteComplete brackets the send.
        setReceiver(false);
        setWriteComplete(false);//发送中
        if(!TextUtils.isEmpty(HexUtil.byteArray2Hex(msgArr))){
            AppLog.warn("Write:"+HexUtil.byteArray2Hex(msgArr));
        }
        // The bytes go through a hex string that writeString converts back to bytes before
        // sending.
        writeString(HexUtil.byteArray2Hex(msgArr));
        setWriteComplete(true);//写入完成
    }

    /**
     * Zeroes the length along with the first four bytes, so the marker and length bytes of an old
     * frame are not left in place.
     */
    @Override
    protected void clearReadBuffer() {
        synchronized (readBuffer) {
            readLength = 0;
            for (int i = 0; i < 4; i++) {
                readBuffer[i] = 0;
            }
        }
    }

    /**
     * Polling reader for the CH34XU path. It reads up to 4096 bytes per call and appends them to
     * the shared buffer, updating the response match. It calls doTrade when receiving is on, and
     * repeats until isOpen turns false.
     */
    private class ReadThread extends Thread {
        @Override
        public synchronized void run() {
            byte[] rbuf = new byte[4096];
            while (isOpen) {
                int len;
                len = ch34Driver.read(rbuf, 4096);
                // A chunk that would take the buffer past 10240 bytes is dropped whole, as in
                // onDataReceived.
                if (rbuf != null && len > 0 && readLength + len <= BUFFER_SIZE) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(rbuf, 0, prbuf, 0, len);
                    // Leading zero bytes on an empty buffer are dropped, the rest of the chunk kept
                    int start = 0;
                    while (readLength == 0 && start < len && rbuf[start] == 0)
                        start++;
                    if(start == len){
                    }else {
                        synchronized (readBuffer) {
                            System.arraycopy(rbuf, start, readBuffer, readLength, len - start);
                            readLength += len - start;
                        }
                        if (!TextUtils.isEmpty(expectedResponse)) {
                            String s = HexUtil.toHexString(readBuffer, readLength);
                            responseMatched = s.toUpperCase().equals(expectedResponse.toUpperCase());
                        }
                    }
                    // Runs after every accepted chunk, even one made only of skipped zero bytes.
                    if (isReceiving()) {
                        setInterrupt(false);
                        doTrade();
                    }
                }
            }
        }
    }

    /**
     * Clears the buffer first, so the reply is stored from offset 0 and stale bytes cannot prefix
     * it. It then sends through the active driver and sets isWriting to whether the driver
     * reported a non-negative count.
     */
    private void writeString(String command) {
        clearReadBuffer();
        isWriting = false;
        try {
            if(otgDriver == QPOSService.UsbOTGDriver.CH34XU){
                byte[] buffer = HexUtil.hexToByteArray(command);
                int retval = ch34Driver.write(buffer, buffer.length);
                if (retval < 0) {
                    isWriting = false;
                } else {
                    isWriting = true;
                }
            } else {
                if(sPort != null){
                    // 5000 is passed as the write timeout; a negative return or an exception
                    // leaves isWriting false.
                    int i = sPort.write(HexUtil.hexToByteArray(command), 5000);//返回写入的字节数
                    if(i < 0){
                        isWriting = false;
                    }else {
                        isWriting = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isWriting = false;
        }
    }

    /**
     * Connecting by address does nothing on this channel; the device comes from setUsbDevice and
     * open.
     */
    @Override
    protected void connect(String mac) {

    }

    @Override
    protected String getDeviceAddress() {
        return null;
    }

    /**
     * Reports the static open flag, so this value is shared across instances.
     */
    @Override
    protected boolean isConnected() {
        return isOpen;
    }

    /**
     * Unlike close, this disconnects without raising the interrupt and without taking the obj
     * lock.
     */
    @Override
    protected void destroy() {
        disconnectDevice();
    }

    private RunErrorListener runErrorListener;

    /**
     * The listener is called from onRunError on the IoManager's thread.
     */
    public void setRunErrorListener(RunErrorListener runErrorListener) {
        this.runErrorListener = runErrorListener;
    }

    /**
     * Stops the IoManager before closing the port, so the reader is not left running on a closed
     * port. On the CH34XU path it disconnects the driver, and it always clears isOpen, which also
     * ends ReadThread.
     */
    private void disconnectDevice() {
        if(otgDriver != QPOSService.UsbOTGDriver.CH34XU){
            stopIoManager();
            try {
                if (sPort == null) {
                    isOpen = false;
                    return;
                }
                sPort.close();
            } catch (IOException e) {
                // Ignore.
            }
        }else{
            if(ch34Driver == null){
                isOpen = false;
                return;
            }
            ch34Driver.disconnect();
        }

        // sPort is set to null even on the CH34XU path and after an IOException from close, so the
        // next serial open always builds a new port.
        sPort = null;
        isOpen = false;
    }

    //关闭IO数据流
    private void stopIoManager() {
        // Exceptions from stop are ignored, and the field is cleared in every case, so a later
        // start always creates a new manager.
        if (ioManager != null) {
            try {
                ioManager.stop();
            } catch (Exception e) {

            }
            ioManager = null;
        }
    }

    //开启IO数据流
    private void startIoManager() {
        // Does nothing without a port. Otherwise the new manager runs on the single-thread
        // executor and reports through ioListener.
        if (sPort != null) {
            AppLog.debug("Starting io manager ..");
            ioManager = new IoManager(sPort, ioListener);//创建IO数据流监听
            executor.submit(ioManager);//发送任务，并返回任务对象
        }
    }

    //重新开始IO数据流
    private void restartIoManager() {
        // Used after each successful serial open so that the new port gets its own reader.
        stopIoManager();
        startIoManager();
    }

    /**
     * A non-null device first closes whatever connection is open, so the next open uses the new
     * device. Passing null stores null without closing.
     */
    protected void setUsbDevice(UsbDevice usbDevice) {
        if (usbDevice != null) {
            close();
            AppLog.info("close+++");
        }
        this.usbDevice = usbDevice;
    }
    /**
     * Read by open, openCh34x and openSerialPort; when it is null, open fails.
     */
    private UsbDevice usbDevice;
}
