/*
 * Runs the serial port through a session held by a bound remote service instead of opening the
 * port itself. create returns the singleton and binds the daemon; isConnected, which
 * openConnection calls, waits for the binder, starts a session with a user type and records the
 * result in the static serviceState, which the service callbacks also update. sendBytes resets the
 * shared static readBuffer and writes through ispManager, and ispCallback.onData appends incoming
 * bytes to it. readRawBytes picks one of three readers: update frames with an XOR check, raw
 * flash-read data, or 'M'-framed normal responses. close finishes the session and asks the daemon
 * which package now holds the port; disconnectDevice also unbinds the service.
 */
package com.gardazo.xpos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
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
import java.util.List;

/**
 * Serial transport that goes through a remote ISPManager service in a separate daemon package
 * instead of opening the port itself. Incoming bytes arrive through ispCallback.onDataReceived.
 */
public final class VPosServiceUart extends Vpos {
    private static volatile VPosServiceUart instance = null;
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public volatile OutputStream outputStream = null;
    private ISPManager ispManager;
    /**
     * Static and volatile, because isConnected, close, setForceOpen, the service connection and
     * onStatus all write it.
     */
    private static volatile UartServiceState serviceState = UartServiceState.CLOSED;
    private Context mContext;
    /**
     * Default path that connect replaces and getBluetoothAddress returns; only stored and returned
     * in this class.
     */
    private String portPath = "/dev/ttyS1";
    /**
     * The package the daemon reports as holding the port, filled when startSession refuses or
     * after finish; getDeviceAddress returns it.
     */
    private String usedPackageName;
    /**
     * This app's package name, resolved once in openSerialPort; it selects the user type passed to
     * the daemon and is compared in onStatus.
     */
    private String packageName;

    private VPosServiceUart() {
    }

    /**
     * Starts an activity in the daemon package by explicit component; it does nothing without a
     * context.
     */
    private void startTransparentActivity() {
        if (mContext == null) {
            Tip.e("startActivityMethod; mContext is null");
            return;
        }
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.gardazo.spdaemon", "com.gardazo.spdaemon.TransparentActivity");
        intent.setComponent(componentName);
        mContext.startActivity(intent);
        Tip.d("start TransparentActivity");
    }

    private void bindSpDaemon() {
        if (mContext == null) {
            Tip.e("initService; mContext is null");
            return;
        }
        // Binding matches the service by action and package; conn receives the binder, and a
        // SecurityException is only logged.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.REMOTE_SERVICE");
        intent.setPackage("com.gardazo.spdaemon");
        Tip.d("start initService");
        try {
            mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Tip.e("initService; SecurityException e=" + e.toString());
        }
    }

    /**
     * Double-checked locking on the volatile field creates one instance. The daemon is bound again
     * whenever no ISPManager is held or isPackageRunning reports false. On the very first call
     * mContext is still null at that point, so bindSpDaemon returns without binding. isConnected
     * binds later while ispManager is still null.
     */
    static VPosServiceUart create(Context ctx) {
        if (instance == null) {
            synchronized (VPosServiceUart.class) {
                if (instance == null) {
                    instance = new VPosServiceUart();
                }
            }
        }
        // isPackageRunning checks package flags, not live processes, so a rebind is requested
        // whenever no manager is held or the daemon does not pass that check.
        boolean runningService = isPackageRunning(ctx, "com.gardazo.spdaemon");
        if (null == instance.ispManager || !runningService) {
            instance.bindSpDaemon();
        }
        instance.mContext = ctx;

        return instance;
    }

    /**
     * onServiceConnected sets the ispManager that openSerialPort polls for; a disconnect clears it
     * and marks the state CLOSED so the next isConnected opens again.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ispManager = ISPManager.Stub.asInterface(service);
            Tip.d("ispManager onServiceConnected != null");
        }

        public void onServiceDisconnected(ComponentName className) {
            ispManager = null;
            serviceState = UartServiceState.CLOSED;
            Tip.d("ispManager onServiceDisconnected == null");
        }
    };

    private UartServiceState openSerialPort() {
        int i = 0;
        // Waits for the binder up to 101 sleeps of 50 ms, about 5 s, and then falls through to
        // CLOSED if it is still null.
        while (null == ispManager) {
            sleepInterrupted(50);
            Tip.d("ispManager == null:" + i);
            if (i++ >= 100) {
                break;
            }

        }
        if (ispManager != null) {
            Tip.d("ispManager  != null");
            try {
                // The name is looked up only while packageName is empty, so it is resolved once
                // per instance.
                if (mContext != null && TextUtils.isEmpty(packageName)) {
                    PackageManager packageManager = mContext.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                    packageName = packageInfo.packageName;
                }
                Tip.d("ispManager  packageName:" + packageName);

                // User type 3 is the default and 1 is used for one named package; close and
                // onStatus repeat the same choice.
                int userType = 3;
                if ("com.gardazo.new".equals(packageName)) {
                    userType = 1;
                }
                int start = ispManager.startSession(userType, packageName, ispCallback);
                // A start of 0 grants the session; for user type 1 a start of 1 is accepted too.
                // Any other value gives BUSY with the holder's name, e.g. user type 3 with start
                // 1.
                boolean isDemo = userType == 1 && start == 1;
                Tip.d("ispManager userType=" + userType + ", start:" + start);
                if (!isDemo && start != 0) {
                    Tip.d("The port is occupied.");
                    usedPackageName = ispManager.getCurrentUsedPackageName();
                    Tip.d("ispManager currentUsedPackageName:" + usedPackageName);
                    return UartServiceState.BUSY;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return UartServiceState.CLOSED;
            }
            return UartServiceState.OPENED;
        } else {
            Tip.d("ispManager2  == null");
            return UartServiceState.CLOSED;
        }
    }

    @Override
    public String getDeviceAddress() {
        return usedPackageName;
    }

    /**
     * Interruptions are ignored, so the calling loop keeps running.
     */
    private void sleepMs(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public boolean isConnected() {
        // OPENING also counts as connected, so a second caller during an open gets true before the
        // session exists.
        if (serviceState == UartServiceState.OPENING || serviceState == UartServiceState.OPENED) {
            Tip.i("ispManager the serial port has been opened");
            return true;
        }

        // The state is set before the blocking open so that calls made meanwhile return early
        // instead of starting a second session.
        serviceState = UartServiceState.OPENING;

        if (null == ispManager) {
            bindSpDaemon();
        }

        UartServiceState openState = openSerialPort();
        // openSerialPort returns only OPENED, CLOSED or BUSY, so the default branch is not reached
        // by this code.
        switch (openState) {
            case OPENED:
            case CLOSED:
            case BUSY:
                serviceState = openState;
                break;
            default:
                Tip.e("Unprocessed open uartState: " + serviceState);
                break;
        }

        Tip.d("ispManager [VPosServiceUart] open uartState: " + serviceState);
        // Only OPENED counts as success; BUSY and CLOSED both return false.
        return serviceState == UartServiceState.OPENED;
    }

    @Override
    public void close() {
        // A repeated close, or a close on a port that was never opened, returns without contacting
        // the daemon.
        if (serviceState == UartServiceState.CLOSING
                || serviceState == UartServiceState.CLOSED) {
            Tip.w("[VPosServiceUart] closeing or closed");
            return;
        }
        // Setting needQuit ends any read loop that is waiting for data.
        setNeedQuit(true);
        serviceState = UartServiceState.CLOSING;
        Tip.d("[VPosServiceUart] close");

        int userType = 3;
        if ("com.gardazo.new".equals(packageName)) {
            userType = 1;
        }
        try {
            if (ispManager != null) {
                Tip.d("close; ispManager finish");
                // finish releases this app's session; the daemon is then asked which package holds
                // the port now.
                ispManager.finish(userType, packageName);
                usedPackageName = ispManager.getCurrentUsedPackageName();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // If no other holder is reported, the state becomes CLOSED; otherwise it becomes BUSY and
        // keeps that package name.
        if (TextUtils.isEmpty(usedPackageName)) {
            serviceState = UartServiceState.CLOSED;
            usedPackageName = "";
        } else {
            serviceState = UartServiceState.BUSY;
        }
        Tip.d("[VPosServiceUart] close end, uartState=" + serviceState);
    }

    /**
     * getServiceState, getUartServiceState and getState all return the same static state.
     */
    public UartServiceState getServiceState() {
        return serviceState;
    }

    public UartServiceState getUartServiceState() {
        return serviceState;
    }

    public UartServiceState getState() {
        return serviceState;
    }

    /** A forced open finishes a session another package holds, so that this app gets the port. */
    private boolean forceOpen = false;

    /**
     * Only the flag is stored here; a BUSY state is reported as CLOSED afterwards.
     */
    public void setForceOpen(boolean force) {
        forceOpen = force;
        if (force && serviceState == UartServiceState.BUSY) {
            serviceState = UartServiceState.CLOSED;
        }
    }

    /** The session is opened through the daemon (see isConnected). */
    @Override
    public boolean openConnection() {
        return isConnected();
    }

    /**
     * responseMatched is written in onData and read in isDeviceReady; expectedResponse is the
     * string onData compares against.
     */
    private boolean responseMatched = false;
    private String expectedResponse;

    /**
     * Returns the match computed by the latest onDataReceived. A new value starts unmatched and is
     * first compared when more data arrives.
     */
    @Override
    public boolean isDeviceReady(String cheresponse) {
        // Example: asking for "AA" and then "BB" resets the match, so the first call with "BB"
        // returns false even if the buffer already holds those bytes.
        if (!TextUtils.equals(expectedResponse, cheresponse)) {
            responseMatched = false;
        }
        this.expectedResponse = cheresponse;
        return responseMatched;
    }

    /**
     * Static 2048-byte buffer shared by onData, the readers and resetState; readLength counts the
     * valid bytes from index 0.
     */
    private static final byte[] readBuffer = new byte[2048];
    private static volatile int readLength = 0;

    /**
     * Selects the raw flash-read reader when no update is running.
     */
    boolean flashReadMode = false;

    @Override
    public void setOptionEnabled(boolean mode) {
        flashReadMode = mode;
    }

    @Override
    public byte[] readRawBytes() {
        Tip.d("[VPosServiceUart] read");
        // Both flags are cleared before each read; only the normal reader sets them again when a
        // second frame follows.
        hasExtraFrame = false;
        multiPacketMode = false;
        byte[] response = new byte[0];
        try {
            // Precedence: an update in progress wins over flash-read mode, and the normal reader
            // is the fallback.
            if (isUpdating()) {
                Tip.d("Read uart:readUpdateResponse");
                response = readUpdateResponse();
            } else if (flashReadMode) {
                Tip.d("Read uart:readFlashReadResponse");
                response = readFlashReadResponse();
            } else {
                Tip.d("Read uart: readNormalResponse");
                response = readNormalResponse();
            }
        } catch (Exception e) {
            Tip.w("read() uart exception = " + e.toString());
        }

        return response;
    }

    private int count;

    private byte[] readFlashReadResponse() {
        byte[] b = new byte[0];
        try {
            // A read needs either the receiver flag or a completed write; otherwise it returns an
            // empty array at once.
            if (!isReceiver() && !written) return b;
            do {
                sleepMs(0);
                // Once 3 or more bytes are present, waits 2 ms and returns everything buffered,
                // without checking any frame header or length.
                if (readLength >= 3) {
                    sleepMs(2);
                    byte[] outData = new byte[readLength];
                    System.arraycopy(readBuffer, 0, outData, 0, readLength);
                    Tip.d("Read: " + Util.byteArray2Hex(outData));
                    return outData;
                }
                if (++count / 2500 == 2) {
                    count = 0;
                    Log.d("pos", "readFlashReadResponse> readFlashReadResponse>运行中");
                }

            } while (!isNeedQuit());
            Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
            b = new byte[0];
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
            Tip.w("Read:" + Util.byteArray2Hex(b));
        }

        return b;
    }

    private byte[] readNormalResponse() {
        Tip.d("readNormalResponse start");
        byte[] b = new byte[0];
        try {
            int need_read_len = 0;
            if (!isReceiver() && !written) {
                Tip.e("retutn ==");
                return b;
            }

            int len;
            int old_len = 0;
            // cancelTrade, the quit flag or a frame decision ends the loop; a break leaves b empty
            // unless a full frame was copied.
            while (!cancelTrade) {
                len = readLength;
                if (len > 0 && len != old_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(readBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                if (len > 3) {
                    // A buffer that does not start with 'M' ends the read with an empty result.
                    if (readBuffer[0] != 'M')
                        break;

                    // frame length: two header length bytes plus 4 bytes of framing
                    need_read_len = readBuffer[2];
                    if (need_read_len < 0) {
                        need_read_len += 256;
                    }
                    need_read_len = readBuffer[1] * 256 + need_read_len;
                    need_read_len += 4;
                    multiPacketMode = false;
                    // Example: header 'M', 0x00, 0x05 needs 9 bytes, and exactly 9 buffered
                    // returns them.
                    if (need_read_len == len) {
                        Tip.i("need read len");
                        b = new byte[len];
                        System.arraycopy(readBuffer, 0, b, 0, len);
                        break;
                    } else if (need_read_len < len) {
                        Tip.w("收到的数据比需求多" + need_read_len + " len = " + len);
                        // A second frame has to start right after the first; its size uses only
                        // its low length byte plus 4. Example: first frame 9 bytes, 15 buffered,
                        // byte 11 = 0x02 gives 6 <= 6, so all 15 bytes are returned together.
                        if (readBuffer[need_read_len] == 'M') {
                            Tip.w("" + need_read_len + " len = " + len);
                            hasExtraFrame = true;
                            multiPacketMode = true;
                            int extraFream = Util.byteToInt(readBuffer[need_read_len + 2]) + 4;
                            if (extraFream <= len - need_read_len) {
                                b = new byte[len];
                                System.arraycopy(readBuffer, 0, b, 0, len);
                                break;
                            }
                            // the trailing frame is not complete yet, keep waiting
                            if (isNeedQuit()) {
                                Tip.w("uart read >> isNeedQuit");
                                b = new byte[0];
                                return b;
                            }
                            Thread.sleep(1);
                            continue;
                        }
                        // Extra bytes that do not start with 'M' end the read with an empty
                        // result.
                        break;
                    }

                }
                if (isNeedQuit()) {
                    Tip.w("uart read >> isNeedQuit");
                    b = new byte[0];
                    return b;
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        Tip.w("read normal uart read= " + Util.byteArray2Hex(b));
        return b;
    }

    /**
     * The frame starts with 'D','P'. Bytes 4-5 give the payload length, and the total is length +
     * 12. The loop ends once that many bytes are buffered, or on quit.
     */
    private byte[] readUpdateResponse() {
        byte[] b = new byte[0];
        try {
            if (!written) {
                Tip.d("Read:!isWrite");
                return b;
            }
            byte[] lens = new byte[2];
            int len = 0;
            do {
                if (isNeedQuit()) return new byte[0];
                // No sleep here: with an empty buffer the loop spins, checking only the quit flag.
                if (readLength == 0) continue;
                if (readLength >= 6) {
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
                        if (isNeedQuit()) return new byte[0];
                        lens[i] = readBuffer[position++];
                    }
                    len = Util.byteArrayToInt(lens);
                }

                // len stays 0 until 6 bytes are present, and the check needs len + 12 bytes.
                // Example: a payload length of 20 waits for 32 buffered bytes.
                if (readLength >= 13 || len == 0) {
                    if (readLength >= len + 12) break;
                }
            } while (true);

            byte[] outData = new byte[len + 12];
            System.arraycopy(readBuffer, 0, outData, 0, len + 12);
            Tip.d("Read: " + Util.byteArray2Hex(outData));
            // XOR of all bytes except the check byte at index 11
            byte crc = 0;
            // A mismatched check byte returns an empty array, the same as a quit or a bad header.
            for (int i = 0; i < outData.length; i++) {
                if (i == 11) {
                    continue;
                }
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
            b = new byte[0];
        }

        return b;
    }

    /**
     * The low length byte at hex offset 4-6 sets the first frame's size: len hex chars of payload
     * plus 8 for the 4 framing bytes. With 0x05 the frame is 9 bytes, and the whole buffer from
     * byte 9 onward moves to the front. readLength then becomes the number of bytes moved.
     */
        protected void resetState() {
        // Hex of the whole 2048-byte buffer, two characters per byte, so hex offset 4-6 is buffer
        // byte 2.
        String temp = Util.byteArray2Hex(this.readBuffer);
        int len_data = Integer.valueOf(temp.substring(4, 6), 16);
        int len = len_data * 2;
        // keep a following frame that is already in the buffer, otherwise clear it
        if (((0x2 * readLength) > (len + 8)) && !hasExtraFrame) {
            int left = 0x2 * readLength;
            // left works out to len + 8, the first frame's length in hex characters, so
            // substring(left) keeps everything after that frame.
            left -= (0x2 * readLength - len - 8);
            String extraCmd = Util.byteArray2Hex(readBuffer).substring(left);

            byte[] buffer = Util.HexStringToByteArray(extraCmd);
            System.arraycopy(buffer, 0, this.readBuffer, 0, buffer.length);
            // readLength shrinks by the first frame's byte count, left / 2.
            readLength = readLength - left / 2;
        } else {
            // Uses the same lock as onData's append, so clearing and appending do not interleave.
            synchronized (readBuffer) {
                this.readLength = 0;
                for (int i = 0; i < 4; i++) {
                    this.readBuffer[i] = 0;
                }
            }
        }
    }

    /**
     * Returns the shared static array itself, not a copy made here.
     */
    public byte[] getReadBuffer() {
        return readBuffer;
    }

    private boolean written = false;
    private boolean hasExtraFrame = false;
    private volatile int writeCounter = 0;

    @Override
    public void sendBytes(byte[] data) {
        Tip.d("Write normal uart = " + Util.byteArray2Hex(data) + "isupdate ====" + isUpdating() + "  ");
        // The flags are cleared before writing, so a missing service or a failed write leaves
        // written false and the readers return empty.
        written = false;
        hasExtraFrame = true;
        setWrite(false);
        setReceiver(false);

        resetState();
        try {
            // Integrated devices pick the write path by model and by update state; other devices
            // use a plain write without flush.
            if (mposListener != null && DeviceModelUtils.isIntegratedDevice()) {
                if (Build.MODEL.equalsIgnoreCase("MP600") || Build.MODEL.equalsIgnoreCase("D60")) {
                    byte[] bytesData = new byte[2048];
                    // Without a bound service, the listener is told of a disconnect and the method
                    // returns with written still false.
                    if (ispManager == null) {
                        mposListener.onQposDisconnected();
                        return;
                    }
                    for (int i = 0; i < 2048; i++) {
                        bytesData[i] = (byte) 0xFF;
                        System.arraycopy(data, 0, bytesData, 0, data.length);
                        ispManager.write(bytesData, 0, bytesData.length);
                    }
                } else {
                    Tip.i("isupdate ==== " + isUpdating());
                    // During an update the whole array goes through writeArray; normal data uses
                    // write with offset and length. Both paths then flush.
                    if (isUpdating()) {
                        if (ispManager == null) {
                            mposListener.onQposDisconnected();
                            return;
                        }
                        Tip.d("Write array  normal uart start");
                        ispManager.writeArray(data);
                        ispManager.flush();
                        Tip.d("Write array normal uart end");
                    } else {
                        if (ispManager == null) {
                            mposListener.onQposDisconnected();
                            return;
                        }
                        Tip.d("Write normal uart start");
                        ispManager.write(data, 0, data.length);
                        ispManager.flush();
                        Tip.d("Write normal uart end");
                    }
                }
            } else {
                if (null == ispManager) {
                    mposListener.onQposDisconnected();
                    return;
                }
                ispManager.write(data, 0, data.length);
            }
            // Reached only when a write path completes; this is the only place that sets written
            // and the write flag to true.
            writeCounter = 0;
            written = true;
            setWrite(true);

        } catch (Exception e) {
            Tip.d("write IOException:" + e.toString());
        }
    }

    protected void clearInstance() {
    }

    @Override
    protected void connect(String bluetoothAddress) {
        Tip.w("VPosServiceUart setBluetoothAddress +++ " + bluetoothAddress);
        // The address argument is kept as the port path.
        this.portPath = bluetoothAddress;
    }

    @Override
    protected String getBluetoothAddress() {
        Tip.w("VPosServiceUart getBluetoothAddress +++");
        return this.portPath;
    }

        protected boolean isOpen() {
        return true;
    }

    @Override
    protected void disconnectDevice() {
        // close runs first, while ispManager is still set, so finish reaches the daemon; unbinding
        // a service that is not bound throws IllegalArgumentException, which is logged.
        this.close();
        if (mContext != null) {
            try {
                mContext.unbindService(conn);
            } catch (IllegalArgumentException e) {
                Tip.w("unbindService: " + e.toString());
            }
        }
        ispManager = null;
    }

    /**
     * Returns true when the sleep threw and false when it completed.
     */
    private boolean sleepInterrupted(long millisecond) {
        boolean flag;
        try {
            Thread.sleep(millisecond);
            flag = false;
        } catch (Throwable localThrowable) {
            flag = true;
        }
        return flag;
    }

    /**
     * Scans installed packages and counts the name as running only for a system app that has not
     * been updated and is not in the stopped state.
     */
    private static boolean isPackageRunning(Context context, String PackageName) {
        boolean isAppRunning = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> procList = pm.getInstalledPackages(0);
        for (int i = 0; i < procList.size(); i++) {
            PackageInfo pInfo = procList.get(i);
            // a system app that has not been updated and is not stopped
            if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                    && (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0) {
                if (pInfo.packageName.equals(PackageName)) {
                    isAppRunning = true;
                    break;
                }
            }
        }
        return isAppRunning;
    }

    /**
     * Passed to startSession; the daemon calls back with status, readiness, completion and
     * incoming data.
     */
    private ISPListener.ISPListenerStub ispCallback = new ISPListener.ISPListenerStub() {
        @Override
        public void onStatus(int status) throws RemoteException {
            boolean isOccupied;

            // status is compared with this app's userType, 1 or 3. Any other value marks the port BUSY
            // and notifies the listener.
            if ("com.gardazo.new".equals(packageName)) {
                isOccupied = (status != 1);
            } else {
                isOccupied = (status != 3);
            }

            if (isOccupied) {
                serviceState = UartServiceState.BUSY;
                if (mposListener != null) {
                    mposListener.onQposDisconnected();
                }
            }
        }

        @Override
        public boolean isReady() throws RemoteException {
            // The daemon is told this app is ready only when a listener exists and reports no
            // pending update.
            if (mposListener != null) {
                Tip.d("ServiceUart isToUpdate" + mposListener.isToUpdate());
                return (!(mposListener.isToUpdate()));
            } else {
                Tip.d("ServiceUart listener == null");
                return false;
            }
        }

        @Override
        public void onComplete() throws RemoteException {
            // After completion the daemon is bound again and a session restarted; the result of
            // openSerialPort is not stored in serviceState.
            Tip.d("ispManager updateSpSuccess");
            bindSpDaemon();
            openSerialPort();
        }

        @Override
        public void onData(byte[] data) throws RemoteException {
            String sBty = Util.byteArray2Hex(data);
            if (sBty == null) {
                Tip.e("read normal uart service null");
                return;
            }
            if (!sBty.isEmpty()) {
                Tip.d("read normal uart service= " + sBty);
            }
            int len = data.length;
            if (len > 0) {
                // ignore the leading zero bytes at the start of a frame
                int start = 0;
                // Zero bytes are skipped only while the buffer is empty, so zeros inside a frame
                // are kept.
                while (readLength == 0 && start < len && data[start] == 0) {
                    start++;
                }
                if (start == len) {
                    return;
                }
                // A chunk that does not fit in the remaining space is dropped whole, and
                // readLength stays unchanged.
                if (readLength < 0 || len - start > readBuffer.length - readLength) {
                    Tip.e("read normal uart service buffer full, readLength=" + readLength + ", len=" + len);
                    return;
                }
                synchronized (readBuffer) {
                    System.arraycopy(data, start, readBuffer, readLength, len - start);
                    readLength += len - start;
                }
                // Compares all buffered bytes as hex with the expected string in upper case; the
                // match is exact, so any extra buffered byte makes it false.
                if (!TextUtils.isEmpty(expectedResponse)) {
                    String str = Util.byteArray2Hex(readBuffer, readLength);
                    responseMatched = str.equals(expectedResponse.toUpperCase());
                }
            }
        }
    };

    /**
     * OPENING and CLOSING are set only while isConnected or close is running; BUSY means the
     * daemon reported another holder or status.
     */
    public enum UartServiceState {
        OPENING, OPENED,
        CLOSING, CLOSED,
        BUSY
    }
}
