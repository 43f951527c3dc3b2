/*
 * Moves command and response bytes between the POS layer and a card reader whose UART is owned by
 * a remote service in another package. That service is reached over an Android bound-service
 * binder instead of a local serial port. getInstance binds to the service, isConnected waits for
 * the binder and registers this app as its client, and close releases and unbinds it. Outgoing
 * bytes go through write to the binder; incoming bytes arrive on the listener's onData callback,
 * which appends them to a shared 2048-byte receive buffer. readPacket polls that buffer on the
 * caller's thread and cuts out a frame whose format depends on update mode and the flash-read
 * flag, and trimReceiveBuffer drops consumed bytes; write empties the buffer before each send, so
 * a response is read only after its command has gone out.
 */
package com.gardazo.xpos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.gardazo.isp.ISPListener;
import com.gardazo.isp.ISPManager;
import com.gardazo.xpos.utils.DeviceModelUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One process-wide instance is kept in instance; the constructor is private, so callers go through
 * getInstance.
 */
public class VPosServiceUart extends Vpos {
    private static VPosServiceUart instance = null;
    /**
     * Replaced on every getInstance call and used for binding, unbinding and package lookups, so
     * the most recent caller's context is the one in use.
     */
    private static Context mContext;

    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public volatile OutputStream outputStream = null;
    /**
     * Set only by isConnected and cleared by close; while true, isConnected returns at once
     * without asking the service again.
     */
    private boolean isOpen = false;
    private String bluetoothAddress = "/dev/ttyS1";
    private int count;
    /**
     * Binder proxy to the remote service, assigned asynchronously in onServiceConnected and set
     * back to null on disconnect or close; the write and open paths check it for null first.
     */
    private ISPManager ispManager;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding completes on a later callback, so openSerialPort polls for this assignment
            // instead of reading it straight after bindService.
            ispManager = ISPManager.stub.asInterface(service);
            PosLog.logDebug("ispManager onServiceConnected != null");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ispManager = null;
            PosLog.logDebug("ispManager onServiceDisconnected == null");
        }
    };

    /**
     * Registered with the service by startClient; the service calls back through it with status,
     * readiness, update completion and each chunk of received UART bytes.
     */
    private ISPListener.ISPListenerStub uartListener = new ISPListener.ISPListenerStub() {

        @Override
        public void onStatus(int i) throws RemoteException {

            if (posService != null) {
                posService.onSpUpdateStatus(i);
            }
        }

        @Override
        public boolean isReady() throws RemoteException {

            // Reports ready only when a posService exists and has no update pending; with no
            // posService the answer is false.
            if (posService != null) {
                PosLog.logDebug("ServiceUart isToUpdate" + posService.isToUpdate());
                return !posService.isToUpdate();
            }
            PosLog.logDebug("ServiceUart listener == null");
            return false;
        }

        @Override
        public void onComplete() throws RemoteException {
            PosLog.logDebug("ispManager updateSpSuccess");
            // After the remote side reports a finished update, the binding is requested again and
            // this app re-registers as client; the result of openSerialPort is not kept and isOpen
            // is left as it was.
            initService();
            openSerialPort();
        }

        @Override
        public void onData(byte[] data) throws RemoteException {
            String sBty = Util.byteArray2Hex(data);
            if (!sBty.isEmpty() && !sBty.equals("")) {
                PosLog.logDebug("read normal uart service= " + sBty);
            }
            int size = data.length;
            if (size > 0) {
                // Zero bytes that arrive first while the buffer is empty are dropped, so the frame
                // parsers always see the real first byte of a frame at index 0.
                synchronized (receiveBuffer) {
                int start = 0;
                while (receiveLength == 0 && start < size && data[start] == 0)
                    start++;
                // If every byte was a leading zero, nothing is stored and the buffer stays empty.
                if (start < size) {
                    size -= start;
                    int space = receiveBuffer.length - receiveLength;
                    // With no room left, the whole chunk is discarded rather than overwriting
                    // buffered bytes.
                    if (space <= 0) {
                        PosLog.logWarning("uart receive buffer full, dropping " + size + " bytes");
                        return;
                    }
                    // With partial room the tail is cut; for example 2040 bytes buffered and 20
                    // arriving keeps 8 and drops 12.
                    if (size > space) {
                        PosLog.logWarning("uart receive buffer full, dropping " + (size - space) + " bytes");
                        size = space;
                    }
                    System.arraycopy(data, start, receiveBuffer, receiveLength, size);
                    receiveLength += size;
                    // Only while checkAddress has set an expected hex string: the whole buffered
                    // content, not just this chunk, must equal it, so any extra byte makes
                    // responseMatched false. This is the only place responseMatched is recomputed.
                    if (!TextUtils.isEmpty(expectedResponse)) {
                        String str = Util.byteArray2Hex(receiveBuffer, receiveLength);
                        responseMatched = str.equals(expectedResponse.toUpperCase());
                    }
                }
                }
            }
        }
    };

    private VPosServiceUart() {
        // Binding starts at construction, so the binder may already be connected by the time
        // isConnected runs.
        initService();
    }


    private void startTransparentActivity() {
        Intent i = new Intent();
        ComponentName cn = new ComponentName("com.gardazo.spdaemon", "com.gardazo.spdaemon.TransparentActivity");
        i.setComponent(cn);
        mContext.startActivity(i);
        PosLog.logDebug("start TransparentActivity");
    }

    /**
     * Binds by action and package with BIND_AUTO_CREATE, which starts the service if needed; the
     * proxy arrives later through serviceConnection.
     */
    private void initService() {
        Intent i = new Intent();
        i.setAction("android.intent.action.REMOTE_SERVICE");
        i.setPackage("com.gardazo.spdaemon");
        mContext.bindService(i, serviceConnection, mContext.BIND_AUTO_CREATE);
        PosLog.logDebug("start initService");
    }

    public static VPosServiceUart getInstance(Context context) {
        mContext = context;
        // A new instance, and with it a new binding, is made when none exists or when isAppRunning
        // finds no matching package; otherwise the existing one is reused with the newly given
        // context.
        boolean r = isAppRunning(context, "com.gardazo.spdaemon");
        if (instance == null || !r) {
            instance = new VPosServiceUart();
        }
        return instance;
    }

    /**
     * This app's own package name, passed to setClient and startClient and again to setClient on
     * close.
     */
    private String packageName;
    /**
     * Package name the service reports as holding the port when startClient fails;
     * getDeviceAddress returns it and close blanks it.
     */
    private String currentUsedPackageName;

    private int openSerialPort() {
        // Returns 0 when the service accepted this app as client and 1 for every other outcome.
        // The wait sleeps 100 ms per pass and gives up on the pass where cnt reaches 50, so at
        // most 51 sleeps, about 5.1 seconds, block the calling thread before failure is reported.
        int cnt = 0;
        while (ispManager == null) {
            sleep(100);
            PosLog.logDebug("ispManager == null:" + cnt);
            if (ispManager != null) {
                break;
            }
            if (cnt++ == 50) {
                break;
            }
        }
        if (ispManager != null) {
            PosLog.logDebug("ispManager  != null");
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo;
            try {
                // 获取apk包的信息的类PackageInfo
                packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
                packageName = packageInfo.packageName;
                PosLog.logDebug("ispManager  packageName:" + packageName);
                // The same client id 3 is used here, in startClient and in close; startClient
                // returning 0 is success, and any other value is treated as the port being held by
                // another package.
                ispManager.setClient(3, packageName);
                int ret = ispManager.startClient(3, packageName, uartListener);
                PosLog.logDebug("ispManager start2:" + ret);
                if (ret == 0) {
                    return 0;
                } else {
                    PosLog.logDebug("The port is occupied.");
                    currentUsedPackageName = ispManager.getCurrentUsedPackageName();
                    PosLog.logDebug("ispManager currentUsedPackageName:" + currentUsedPackageName);
                    return 1;
                }

            } catch (Exception e) {
                // Any exception from the package lookup or the binder calls counts as failure.
                e.printStackTrace();
                return 1;
            }


        } else {
            PosLog.logDebug("ispManager2  == null");
            return 1;
        }
    }

    @Override
    public String getDeviceAddress() {
        // Returns the port holder's package name recorded by a failed open, an empty string after
        // close, or null if neither has happened.
        return currentUsedPackageName;
    }

    /**
     * Interruptions are swallowed, so the calling loop goes on after an interrupt.
     */
    private void sleepMs(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public boolean isConnected() {
        // Despite its name this opens the port when it is not already open, and it can block for
        // about five seconds while waiting for the binder.
        if (isOpen) {
            PosLog.logInfo("ispManager the serial port has been opened");
            return isOpen;
        }
        closed = false;
        // close unbinds the service, so the next open binds it again before asking for the port.
        if (ispManager == null) {
            initService();
        }

        int status = openSerialPort();
        if (status == 0) {
            isOpen = true;
        } else {
            isOpen = false;
        }

        PosLog.logDebug("ispManager [VPosServiceUart] open: " + isOpen);
        return isOpen;
    }

    @Override
    public void close() {
        setNeedQuit(true);
        stopped = true;
        closed = true;
        isOpen = false;
        currentUsedPackageName = "";
        PosLog.logDebug("[VPosServiceUart] close");
        try {
            if (ispManager != null) {
                PosLog.logDebug("ispManager111 finish");
                ispManager.setClient(3, packageName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            mContext.unbindService(serviceConnection);

        } catch (Exception e) {

        }
        // An unbind does not call onServiceDisconnected, so the binder is dropped here.
        ispManager = null;

        PosLog.logDebug("[VPosServiceUart] close   end");

    }

    private String expectedResponse;

    private boolean responseMatched = false;

    @Override
    public boolean checkAddress(String cheresponse) {
        this.expectedResponse = cheresponse;
        return responseMatched;
    }

    /**
     * Filled by onData on the binder thread and drained by trimReceiveBuffer, both under a lock on
     * this array; the read methods poll the volatile receiveLength and copy from the array while
     * the callback keeps appending.
     */
    private byte[] receiveBuffer = new byte[2048];
    private volatile int receiveLength = 0;
    private boolean stopped = true;
    /**
     * Set through setDefaultFlag; when true and not in update mode, readPacket returns raw
     * buffered bytes without frame parsing.
     */
    boolean flashReadFlag = false;


    @Override
    public void setDefaultFlag(boolean b) {
        flashReadFlag = b;
    }

    @Override
    public byte[] readPacket() {

        PosLog.logDebug("[VPosServiceUart] read");
        // Cleared first so trimReceiveBuffer keeps leftover bytes after a single-frame read;
        // readNormalResponse sets it again when it returns two frames at once. Update mode wins
        // over the flash flag, and any exception gives an empty array.
        skipResponse = false;
        try {

            if (isUpdate()) {
                PosLog.logDebug("Read uart:readUpdateResponse");
                return readUpdateResponse();
            } else if (flashReadFlag) {
                PosLog.logDebug("Read uart:readFlashReadResponse");
                return readFlashResponse();
            } else {
                PosLog.logDebug("Read uart: readNormalResponse");
                return readNormalResponse();
            }

        } catch (Exception e) {
            PosLog.logWarning("read() uart exception = " + e.toString());
            return new byte[0];
        }


    }

    private byte[] readFlashResponse() {
        // Runs only after a write or when isReceiver() is true; otherwise the empty array is
        // returned at once.
        byte[] result = new byte[0];

        try {
            if (isReceiver() || (isWrite)) {
                // Polls without a real pause until three bytes are buffered, waits 2 ms for the
                // rest and returns a copy of everything buffered; bytes arriving after that are
                // not part of the result.
                do {
                    sleepMs(0);
                    if (receiveLength >= 3) {
                        sleepMs(2);
                        byte[] buffer = new byte[receiveLength];
                        System.arraycopy(receiveBuffer, 0, buffer, 0, receiveLength);
                        PosLog.logDebug("Read: " + Util.byteArray2Hex(buffer));
                        result = buffer;
                        return result;
                    }
                    count++;
                    // count is kept across calls and logs once every 5000 polls, when count / 2500
                    // first equals 2.
                    if (count / 2500 == 2) {
                        count = 0;
                        Log.d("pos", "readFlashReadResponse> readFlashReadResponse>运行中");
                    }
                } while (!isNeedQuit());
                PosLog.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                result = new byte[0];
                return result;
            }
        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
            PosLog.logWarning("Read:" + Util.byteArray2Hex(result));
        }
        return result;
    }


    private byte[] readNormalResponse() {
        byte[] result = new byte[0];

        try {
            int old_len = 0;
            if (isReceiver() || (isWrite)) {
                int len = receiveLength;
                int need_read_len = 0;
                byte[] prbuf;
                // Loops without sleeping until a full frame arrives or a quit is requested; a
                // buffer whose first byte is not 'M' ends the read at once with an empty result.
                while (true) {
                    len = receiveLength;
                    if (len > 0 && len != old_len) {
                        prbuf = new byte[len];
                        System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                    }
                    old_len = len;
                    // A frame's total size is its length field plus 4: 'M', two length bytes, the
                    // payload and one more byte. For example 4D 00 05 gives 0 * 256 + 5 + 4 = 9,
                    // so the read returns once exactly 9 bytes are buffered and keeps polling
                    // while fewer are.
                    if (len > 3) {
                        if (receiveBuffer[0] == 'M') {
                            need_read_len = receiveBuffer[2];
                            // Byte values above 127 are negative in Java, so 256 is added; 0xC8
                            // reads as -56 and becomes 200.
                            if (need_read_len < 0) {
                                need_read_len = need_read_len + 256;
                            }
                            need_read_len = need_read_len + (receiveBuffer[1] * 256);
                            need_read_len = need_read_len + 4;
                            if (need_read_len == len) {
                                PosLog.logInfo("need read len");
                                byte[] buffer = new byte[len];
                                System.arraycopy(receiveBuffer, 0, buffer, 0, len);
                                result = buffer;
                                break;
                            } else if (need_read_len < len) {
                                // More bytes than one frame: if a second 'M' frame starts right
                                // after the first, both are returned together and skipResponse
                                // makes the next trim clear the whole buffer. The second frame's
                                // size uses only its low length byte, and the loop waits until it
                                // is complete. Any other trailing byte ends the read with an empty
                                // result.
                                PosLog.logWarning("收到的数据比需求多" + need_read_len + " len = " + len);
                                if (receiveBuffer[need_read_len] == 'M') {
                                    PosLog.logWarning("" + need_read_len + " len = " + len);
                                    skipResponse = true;
                                    ignoreCrc = true;
                                    if (Util.byteToInt(receiveBuffer[need_read_len + 2]) + 4 > len - need_read_len) {
                                        continue;
                                    }
                                    byte[] buffer = new byte[len];
                                    System.arraycopy(receiveBuffer, 0, buffer, 0, len);
                                    result = buffer;
                                }
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    if (isNeedQuit()) {
                        PosLog.logWarning("uart read >> isNeedQuit");
                        result = new byte[0];
                        return result;
                    }
                }

            } else {
                // Neither a write has happened nor is isReceiver() true, so no response is
                // awaited.
                PosLog.logErrorMessage("retutn ==");
                return result;
            }
        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
        }

        PosLog.logWarning("read normal uart read= " + Util.byteArray2Hex(result));
        return result;
    }

    /**
     * Update responses count only after a write. Layout: 'D' and 'P' at offsets 0 and 1, a
     * two-byte length at offsets 4 and 5, a 12-byte header whose byte 11 is a checksum, then that
     * many payload bytes, 12 + length in all.
     */
    private byte[] readUpdateResponse() {
        byte[] result = new byte[0];

        try {
            if (isWrite) {
                byte[] lens = new byte[2];
                int len = 0, i, j;
                while (true) {
                    if (isNeedQuit()) {
                        return new byte[0];
                    }
                    // Spins without pause until the first byte arrives, checking for quit on each
                    // pass.
                    if (receiveLength == 0) {
                        continue;
                    }
                    if (receiveLength >= 6) {
                        PosLog.logDebug("head[0]  == " + receiveBuffer[0]);
                        // A wrong header returns empty at once instead of waiting for more bytes.
                        if (receiveBuffer[0] != 'D') {
                            PosLog.logDebug("head[0] != 'D'");
                            return new byte[0];
                        }
                        if (receiveBuffer[1] != 'P') {
                            PosLog.logDebug("head[1] != 'P'");
                            return new byte[0];
                        }
                        for (i = 4, j = 0; j < lens.length; j++) {
                            if (isNeedQuit()) {
                                return new byte[0];
                            }
                            lens[j] = receiveBuffer[i++];
                        }
                        len = Util.byteArrayToInt(lens);
                    }
                    // With fewer than 6 bytes, len is still 0 and the test with 12 fails, so
                    // the loop keeps waiting. With len = 4 it leaves once 16 bytes are
                    // buffered.
                    if ((receiveLength >= 13 || len == 0) && (receiveLength >= 12 + len)) {
                        break;
                    }
                }
                byte[] buffer = new byte[12 + len];
                System.arraycopy(receiveBuffer, 0, buffer, 0, buffer.length);
                PosLog.logDebug("Read: " + Util.byteArray2Hex(buffer));
                // The checksum is the XOR of every byte except index 11; if all other bytes XOR to
                // 0x5A, byte 11 must be 0x5A or the frame is rejected with an empty result.
                byte crc = 0;
                for (int k = 0; k < buffer.length; k++) {
                    if (k != 11) {
                        crc = (byte) ((buffer[k]) ^ crc);
                    }
                }
                PosLog.logDebug("crc: " + crc + ", check: " + buffer[11]);
                if (crc != buffer[11]) {
                    PosLog.logDebug("-------crc error------------- " + crc);
                    return new byte[0];
                }
                result = buffer;
                return result;
            } else {
                PosLog.logDebug("Read:!isWrite");
            }
        } catch (Exception e) {
            result = new byte[0];
            PosLog.logErrorMessage("Read:" + e.toString());
            return result;

        }

        return result;
    }


    @Override
    protected void trimReceiveBuffer() {
        // The arithmetic works in hex characters. needLength is the 16-bit length in bytes 1 and 2
        // times two, and index reduces to needLength + 8, which is the end of the first frame. For
        // example, bytes 1 and 2 = 0x00,0x10 give 32 + 8 = 40 characters, which is 20 bytes.
        synchronized (receiveBuffer) {
        // The hex string covers the whole 2048-byte array, not only receiveLength bytes, so the
        // copy below moves everything after the frame, including stale bytes past receiveLength
        // that the new length excludes.
        int needLength = Integer.valueOf(Util.byteArray2Hex(receiveBuffer).substring(2, 6), 16) * 2;
        // Leftovers are kept only when more bytes than the first frame are buffered and
        // skipResponse is false. With a 0x0010 length and 25 buffered bytes, 50 > 40, so the 5
        // bytes after the 20-byte frame move to the front and receiveLength becomes 5.
        if (receiveLength * 2 > needLength + 8 && !skipResponse) {
            int index = (receiveLength * 2) - ((receiveLength * 2) - needLength - 8);
            byte[] buffer = Util.HexStringToByteArray(Util.byteArray2Hex(receiveBuffer).substring(index));
            System.arraycopy(buffer, 0, receiveBuffer, 0, buffer.length);
            // After shifting the leftover bytes to the front, the length is the count of bytes
            // that followed the first frame.
            receiveLength = receiveLength - index / 2;
        } else {
            // Otherwise, including every call from write, where skipResponse is true, the buffer
            // is emptied and its first four bytes zeroed so a stale 'M' header or length is not
            // parsed again.
            receiveLength = 0;
            for (int i = 0; i < 4; i++) {
                receiveBuffer[i] = 0x00;
            }
        }
        }

    }

    /**
     * Returns the live array that onData keeps writing into, not a copy.
     */
    public byte[] getReceiveBuffer() {
        return receiveBuffer;
    }

    /**
     * False from the start of each write until its bytes are handed to the service;
     * readUpdateResponse requires it, and the other read paths require it or isReceiver(), so a
     * failed write can leave them returning empty.
     */
    private boolean isWrite = false;
    private boolean skipResponse = false;

    private volatile int writeCount = 0;
    private volatile boolean writeFlag2 = false;

    @Override
    public void write(byte[] bArr) {
        PosLog.logDebug("Write normal uart = " + Util.byteArray2Hex(bArr));
        // Setting skipResponse before trimReceiveBuffer empties the receive buffer, so bytes left
        // from an earlier exchange cannot be taken as this command's response.
        isWrite = false;
        skipResponse = true;
        setWriteFlag(false);
        setReceiver2(false);
        trimReceiveBuffer();

        try {
            if (posService != null && DeviceModelUtils.isUartDevice()) {
                // On the two device models checked here the command goes out as one fixed
                // 2048-byte frame; a command longer than that makes arraycopy throw, which the
                // catch below logs, leaving isWrite false.
                if (android.os.Build.MODEL.equalsIgnoreCase("MP600") || android.os.Build.MODEL.equalsIgnoreCase("D60")) {
                    // pad the command to a fixed 2048-byte frame filled with 0xFF
                    byte[] data = new byte[2048];
                    int i = 0;
                    // With no binder the POS layer is told the reader is disconnected and nothing
                    // is sent, so isWrite stays false.
                    if (ispManager == null) {
                        posService.onRequestQposDisconnected();
                        return;
                    }
                    for (i = 0; i < 2048; i++) {
                        data[i] = (byte) 0xFF;
                    }
                    System.arraycopy(bArr, 0, data, 0, bArr.length);
                    ispManager.write(data, 0, data.length);
                } else {
                    // Otherwise writeWholeArray chooses between one write of the whole array and
                    // one write per byte, each followed by flush.
                    if (posService.writeWholeArray) {
                        if (ispManager == null) {
                            posService.onRequestQposDisconnected();
                            return;
                        }
                        PosLog.logDebug("Write array  normal uart start");
                        ispManager.write(bArr, 0, bArr.length);
                        ispManager.flush();
                        PosLog.logDebug("Write array normal uart end");
                    } else {
                        if (ispManager == null) {
                            posService.onRequestQposDisconnected();
                            return;
                        }
                        PosLog.logDebug("Write normal uart start");
                        for (int i = 0; i < bArr.length; i++) {
                            ispManager.write(bArr, i, 1);
                        }
                        ispManager.flush();
                        PosLog.logDebug("Write normal uart end");
                    }

                }
            } else {
                // Devices not recognized as UART, or with no posService, get a single write with
                // no flush.
                if (ispManager == null) {
                    posService.onRequestQposDisconnected();
                    return;
                }
                ispManager.write(bArr, 0, bArr.length);
            }

            writeFlag2 = false;
            writeCount = 0;
            // Reached only when the service accepted the bytes; from here the read paths accept
            // incoming data.
            isWrite = true;
            setWriteFlag(true);
        } catch (Exception e) {
            PosLog.logDebug("write IOException:" + e.toString());
        }
    }

    protected void reset() {

    }

    @Override
    protected void openDevice(String bluetoothAddress) {
        PosLog.logWarning("VPosServiceUart setBluetoothAddress +++ " + bluetoothAddress);
        this.bluetoothAddress = bluetoothAddress;
    }

    @Override
    protected String getConnectedAddress() {
        PosLog.logWarning("VPosServiceUart getBluetoothAddress +++");
        return bluetoothAddress;
    }

    @Override
    protected boolean checkConnection() {
        return true;
    }

    @Override
    protected void destroy() {
        close();
    }

    /**
     * Returns true if the sleep was interrupted; openSerialPort ignores the result and keeps
     * waiting.
     */
    private boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    // true if the package is installed as a non-updated system app that is not stopped
    private static boolean isAppRunning(final Context context, final String packageName) {
        boolean isAppRunning = false;
        PackageManager pm = context.getPackageManager();
        // Scans every installed package on each getInstance call; the masks are the
        // ApplicationInfo flags for system, updated system app and stopped.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if ((1 & info.applicationInfo.flags) == 1 && (0x80 & info.applicationInfo.flags) == 0
                    && (0x200000 & info.applicationInfo.flags) == 0 && info.packageName.equals(packageName)) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

    private volatile boolean closed;
}
