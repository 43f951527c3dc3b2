/*
 * Keeps one Bluetooth link to a payment terminal and turns the bytes arriving on it into framed
 * packets. isConnected bonds the device if configured, starts a ConnectThread and polls the shared
 * BluetoothTools state until it reaches CONNECTED or CONNECTED_FAIL, a quit is requested or the
 * poll count runs out. It then starts a SocketReader whose listener appends incoming bytes to
 * receiveBuffer. Read methods scan that shared buffer for an 'M'-headed frame or, in update mode,
 * a 'DP'-headed frame with an XOR check byte, while doTrade parses frames that arrive unasked and
 * hands them to posService. Writes go out as hex chunks through the reader thread, and disconnect
 * and setAddress stop the reader and close the sockets.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardazo.xpos.bluetooth2mode.BluetoothBondHelper;
import com.gardazo.xpos.bluetooth2mode.BluetoothMode;
import com.gardazo.xpos.bluetoothUtil.BluetoothTools;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.SocketReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * 蓝牙Vpos操作逻辑 单例
 */
public class BluetoothLegacyPos extends Vpos {
    /**
     * Holds the socket of each successful connect. disconnect and setAddress close these sockets
     * and clear the set. isConnected clears it without closing anything before a new attempt.
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();
    /**
     * Created lazily by getInstance and dropped by clearInstance. It is static, so every caller
     * shares the same connection state.
     */
    private static BluetoothLegacyPos instance = null;
    /**
     * An empty string means no device is chosen. isConnected returns false at once while it is
     * empty, and only openDevice sets a real value.
     */
    private String deviceAddress = "";
    /**
     * Static, so it is shared across instances. It becomes true only once a SocketReader has been
     * started or the shared state already reads CONNECTED.
     */
    private static boolean isOpen = false;
    /**
     * Set by writeHex. readUpdateResponse returns an empty array unless it is true, and
     * readResponse also proceeds when it is true.
     */
    private boolean isWriting = false;
    private Object obj = new Object();
    public static final String TAG = "VPosBluetooth";
    public static final String NOTIFY_UI_KEY = "NOTIFY_UI";
    public static final String INCOMING_MSG_KEY = "INCOMING_MSG";
    public static final String OUTGOING_MSG_KEY = "OUTGOING_MSG";
    public static final String ALERT_MSG_KEY = "ALERT_MSG";
    public static final String DEVICE_ADDRESS_KEY = "device_address";
    public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";
    //是否使用安卓服务端
    private boolean isAndroid = BluetoothMode.isAndroidServer();
    /**
     * UI提示Message
     */
    public static final int MSG_NOTIFY_UI = 1000000001;
    public static final int MSG_INCOMING = 1000000002;
    public static final int MSG_OUTGOING = 1000000003;
    public static final int MSG_ALERT = 1000000004;
    /**
     * Toast Message
     */
    public static final String TOAST_KEY = "toast";
    public static final int MSG_TOAST = 1000000005;
    public static final int MSG_STATE_CHANGE = 1000000006;
    /**
     * Vpos WRITE 訊息
     */
    public static final int STATE_WRITE = 1;
    /**
     * Vpos READ 訊息
     */
    public static final int STATE_READ = 2;
    //连接蓝牙设备线程
    private ConnectThread connectThread = null;
    /**
     * The reader thread for the open socket, created in isConnected. writeHex sends through it,
     * and disconnect only tears down when it is non-null.
     */
    private SocketReader connectedThread;

    /**
     * Only drops the reference so the next getInstance builds a fresh object. The reader thread
     * and sockets are left as they are.
     */
    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean checkConnection() {
        // Reads the global BluetoothTools state rather than any field of this object, so it
        // reflects whatever last set that state.
        return BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED;
    }

    @Override
    protected String getConnectedAddress() {
        return deviceAddress;
    }

    private boolean disconnecting = false;

    /**
     * 断开Vpos连接
     */
    private void disconnect() {
        // Teardown happens only when an address is set and a reader exists; otherwise just the
        // flag is toggled. The reader is stopped before its sockets are closed, with a 150 ms
        // pause before and a 200 ms pause after.
        disconnecting = true;
        if (deviceAddress != null && !"".equals(deviceAddress) && connectedThread != null) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            connectedThread.isRunning = false;
            connectedThread.close();

            // Switching the shared state to DISCONNECTED is what makes the polling loops in
            // readResponse and readUpdateResponse exit, since each checks isConnectedState on
            // every pass.
            BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.DISCONNECTED);

            connectedThread = null;

            for (BluetoothSocket bs : connectedSockets) {
                if (bs != null) {
                    try {
                        bs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Nulling the loop variable does not touch the set; the set is emptied by the
                    // clear call below.
                    bs = null;
                }
            }
            connectedSockets.clear();

            // With the address empty, isConnected returns false until openDevice supplies a new
            // address.
            deviceAddress = "";
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        disconnecting = false;
    }

    @Override
    protected void setAddress(String address) {
        // The address argument is not stored. When a reader exists, this performs the same
        // teardown as disconnect, but without the pauses.
        if (null != connectedThread) {
            connectedThread.isRunning = false;
            connectedThread.close();

            for (BluetoothSocket bs : connectedSockets) {

                if (bs != null) {
                    try {
                        bs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bs = null;
                }
            }
            connectedSockets.clear();
            deviceAddress = "";
            BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.DISCONNECTED);
            if (deviceAddress != null && !"".equals(deviceAddress)
                    && deviceAddress.equals(address)) {
                deviceAddress = "";
            }
        }// end if
    }

    /**
     * Set only when openDevice receives a null or empty address.
     */
    private boolean forceClose = false;

    @Override
    protected void openDevice(String blueToothAddress) {
        PosLog.logDebug("[VPosBluetooth_2mode--]" + blueToothAddress);
        // A non-empty address is only recorded here; the actual connection is made later by
        // isConnected. A null or empty address instead sets the quit flag through close, marks the
        // link closed and tears down any open link.
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            PosLog.logWarning("[VPosBluetooth_2mode--]------address is"
                    + blueToothAddress);
            deviceAddress = blueToothAddress;
        } else {
            forceClose = true;
            PosLog.logWarning("[VPosBluetooth_2mode--]------address is null");
            this.close();
            isOpen = false;
            disconnect();
            deviceAddress = "";
        }

    }

    /**
     * The constructor is private so that instances come only from getInstance. Each instance
     * builds its own listener for the reader thread.
     */
    private BluetoothLegacyPos() {
        socketListener = new ConnectionListener();
    }

    private SocketReader.DataListener socketListener = null;

    /**
     * Runs on the SocketReader's thread. It appends each arriving chunk to the shared
     * receiveBuffer and drives doTrade whenever receiver mode is on.
     */
    private class ConnectionListener implements SocketReader.DataListener {
        @Override
        public void onDataReceived(byte[] buf, int len) {
            // A chunk is copied only if all of it fits in the 10240-byte buffer; otherwise the
            // whole chunk is dropped. For example, with 10200 bytes held, a 50-byte chunk would
            // need 10250, so it is discarded.
            if (receiveLength + len <= BUFFER_SIZE) {
                System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
                receiveLength += len;
                byte[] temp = new byte[len];
                System.arraycopy(buf, 0, temp, 0, len);
                // In receiver mode every arrival triggers one non-blocking parse of everything
                // accumulated so far.
                if (isReceiver()) {

                    setNeedQuit(false);
                    doTrade();
                }
            }// end if
        }

        @Override
        public void onStateChanged(BluetoothTools.BluetoothConnectState connectionState) {
            // Of all state changes, only a failed connection is forwarded, as a disconnect notice
            // to posService.
            if (connectionState == BluetoothTools.BluetoothConnectState.CONNECTED_FAIL) {
                if (posService != null) {
                    posService.onRequestQposDisconnected();
                }
            }
        }
    }

    /**
     * Acts on readPacket2's four outcomes: null means not connected, an empty array means the
     * frame is incomplete, one byte means more bytes arrived than the frame declared, and anything
     * longer is a complete frame.
     */
    private void doTrade() {
        byte[] b = readPacket2();
        if (b == null) {
            PosLog.logDebug("没有连接");
            resetBuffer();
            return;
        } else if (b.length == 0) {
            PosLog.logDebug("b.length == 0");
            // An incomplete frame that starts with 'M' is kept so that later chunks can complete
            // it. A frame with any other first byte is discarded.
            if (receiveBuffer[0] != 'M') {
                resetBuffer();
            }
            return;
        } else if (b.length == 1) {
            PosLog.logDebug("b.length ==1");
            resetBuffer();
            return;
        } else {
            // Receiver mode is switched off while the frame is handled so that new arrivals do not
            // start doTrade again. The saved length state is cleared so the next frame is measured
            // from scratch.
            setReceiver2(false);
            PosLog.logErrorMessage("doTrade()setReceiver(false);");
            expectedLength = 0;
            lastLength = 0;
            lastPacket = new byte[0];
        }
        Packet2 pt = parseResponse(b);

        if (pt == null || pt.isEmpty()) {
            resetBuffer();
            setReceiver2(true);
            return;
        }

        int mod_id;
        String id_data;
        String posid;
        try {
            // Packet layout by offset: byte 2 is the module id and byte 3 the length n of the id
            // text, which starts at offset 4. The posid length sits at 4+n and the posid bytes
            // follow it. For example, n = 3 puts the text at 4..6, the posid length at 7 and the
            // posid from 8.
            mod_id = Util.byteArrayToInt(pt.subArray(2, 1));
            int id_data_len = Util.byteArrayToInt(pt.subArray(3, 1));
            if (id_data_len < 0) {
                resetBuffer();
                setReceiver2(true);
                return;
            }
            id_data = new String(pt.subArray(4, id_data_len));
            int posid_len = Util.byteArrayToInt(pt.subArray(4 + id_data_len, 1));
            if (posid_len < 0) {
                resetBuffer();
                setReceiver2(true);
                return;
            }
            posid = Util.byteArray2Hex(pt.subArray(4 + id_data_len + 1,
                    posid_len));
        } catch (IndexOutOfBoundsException e) {
            PosLog.logErrorMessage("doTrade() packet length error");
            resetBuffer();
            setReceiver2(true);
            return;
        }
        PosLog.logDebug("mod:" + mod_id + "");
        if (posService != null) {
            posService.onGetPosComm(mod_id, id_data, posid);
        }
        PosLog.logDebug("MESSAGE_READ:" + Util.byteArray2Hex(b));
        // Clearing the buffer and re-enabling receiver mode gets ready for the next frame that
        // arrives unasked.
        resetBuffer();
        setReceiver2(true);

    }

    /**
     * 获得单例
     *
     * @return BluetoothLegacyPos
     */
    public static BluetoothLegacyPos getInstance() {
        // Lazy creation with no locking; the first caller builds the instance.
        if (instance == null) {
            instance = new BluetoothLegacyPos();
        }
        return instance;
    }

    /**
     * Polls the bond state up to 120 times. While bonding is in progress it sleeps 500 ms per
     * round. On BOND_NONE it starts bonding once, and a second BOND_NONE after that counts as
     * failure. It returns true once bonded and false otherwise, while an exception escaping the
     * loop yields true.
     */
    private boolean bondDevice(BluetoothDevice device) {
        boolean isbond = false;
        boolean isPaired = false;
        try {

            // These two specific device models skip bonding entirely and report success at once.
            if (Build.MODEL.equals("HUAWEI D2-6070")
                    || Build.MODEL.equals("Lenovo A798t")) {
                return true;
            } else {

                PosLog.logDebug("VPosBluetoothbondtime===="
                        + getBondTime());
                for (int cnt = 0; cnt < 120 && !isPaired; cnt++) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        isPaired = true;
                        isbond = false;
                        PosLog.logDebug("VPosBluetoothdevice bonded.");
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        try {
                            PosLog.logDebug("VPosBluetoothbonding ...");

                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        try {
                            if (isbond) {
                                PosLog.logDebug("VPosBluetoothbond failed");
                                break;
                            }

                            PosLog.logDebug("VPosBluetoothstart bond device");
                            BluetoothBondHelper.createBond(device);
                            isbond = true;

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            if (isPaired) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {
        }
        return true;

    }

    private boolean connecting = false;


    /**
     * 10 KiB, which is 10240 bytes; this bounds receiveBuffer and the append check in the
     * listener.
     */
    private static final int BUFFER_SIZE = 1024 * 10;

    @Override
    public boolean isConnected() {
        // Despite its name, this method makes the connection and blocks until it succeeds or
        // fails. It returns at once if the adapter is off, no address is set, or the shared state
        // already reads CONNECTED.
        connecting = true;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connecting = false;
            return false;
        }
        if (deviceAddress == null || "".equals(deviceAddress)) {
            connecting = false;
            return false;
        }

        if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED) {
            connecting = false;
            isOpen = true;
            return true;
        }

        // reset
        connectedSockets.clear();
        // Clears any quit request left by an earlier close, so that the wait loop below is not cut
        // short at once.
        setNeedQuit(false);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(deviceAddress);
        //配对
        if (isAutoBondBeforeConnect()) {
            // The bonding result is ignored, and the connect attempt goes ahead even if bonding
            // failed.
            bondDevice(device);
        }

        // 连接蓝牙设备
        BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.CONNECTING);

        // The wait loop below depends on the shared BluetoothTools state moving away from
        // CONNECTING to CONNECTED or CONNECTED_FAIL.
        connectThread = new ConnectThread(device);

        connectThread.start();

        int time_cnt = 0;
        // Each pass checks the state and the quit flag, then sleeps 1 ms. The counter stops the
        // loop after 20000 passes, so the timeout is at least about 20 seconds.
        while (true) {
            if (BluetoothTools.getConnectState() != BluetoothTools.BluetoothConnectState.NOCONNECT) {
                PosLog.logWarning("!!!!!!!!BluetoothConnectState.NOCONNECT");
                if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // After a 100 ms pause the reader is built on the static ConnectThread.socket.
                    // The socket is added to the set so that disconnect will close it later.
                    connectedThread = new SocketReader(ConnectThread.socket,
                            socketListener);
                    connectedThread.isRunning = true;
                    connectedThread.start();
                    isOpen = true;
                    connectedSockets.add(ConnectThread.socket);
                    // 连接完成
                    break;
                }
                if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED_FAIL) {
                    PosLog.logDebug("open false");
                    isOpen = false;
                    break;
                }
            }

            if (isNeedQuit()) {
                isOpen = false;
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (time_cnt++ >= 20000) {
                isOpen = false;
                break;
            }
        }// end while
        // On failure, disconnect tears down only if a reader exists. The connect thread is then
        // cancelled and released.
        if (!isOpen) {

            if (device != null)
                device = null;
            disconnect();
            connectThread.cancel();
            connectThread = null;

        }// end if
        if (!isOpen)
            connecting = false;
        return isOpen;
    }

    protected boolean isConnectedState() {
        return BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED;
    }

    /**
     * Starts from BluetoothMode.isAndroidServer() when the object is built, and setAndroid can
     * change it later.
     */
    protected boolean isAndroid() {
        return isAndroid;
    }

    protected void setAndroid(boolean android) {
        isAndroid = android;
    }

    @Override
    public void close() {
        PosLog.logWarning("[VPosBluetooth_2mode] close()");
        setNeedQuit(true);
        if (isOpen) {
            synchronized (obj) {
                isOpen = false;
            }
        }
    }

    /**
     * Written by the reader thread through the listener and polled by the read methods through
     * receiveLength.
     */
    private byte[] receiveBuffer = new byte[BUFFER_SIZE];

    private int receiveLength = 0;

    @Override
    protected void resetBuffer() {
        // Only the length and the first four bytes are zeroed. Zeroing byte 0 is what makes the
        // buffer count as empty, both for readUpdateResponse's wait on a zero first byte and for
        // the 'M' head checks. New data is appended from offset 0 again.
        receiveLength = 0;
        for (int i = 0; i < 4; i++)
            receiveBuffer[i] = 0;
    }

    @Override
    public byte[] readPacket() {
        try {
            if (isUpdate()) {
                PosLog.logDebug("Read:readUpdateResponse");
                return readUpdateResponse();

            } else {
                return readResponse();
            }

        } catch (Exception e) {

        }
        return new byte[0];
    }

    //FileUpdate
    private byte[] readUpdateResponse() {
        byte[] buBuffer = new byte[0];
        try {
            if (!isWriting) {
                PosLog.logDebug("Read:!isWrite");
                return buBuffer;
            }

            byte[] length_bytes = new byte[2];
            int bodyLen = 0;

            while (true) {
                if (!isConnectedState()) {
                    PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                    break;
                }

                if (isNeedQuit()) {
                    buBuffer = new byte[0];
                    break;
                }

                // Spins without sleeping while nothing has arrived since the last reset.
                if (receiveBuffer[0] == 0) {
                    continue;
                }

                if (receiveLength >= 6) {

                    if (receiveBuffer[0] != 'D') {

                        PosLog.logDebug("head[0] != 'D'"
                                + receiveBuffer[0]);
                        buBuffer = new byte[0];
                        break;
                    }

                    if (receiveBuffer[1] != 'P') {
                        PosLog.logDebug("head[1] != 'P'"
                                + receiveBuffer[1]);
                        buBuffer = new byte[0];
                        break;
                    }

                    int index = 4;
                    for (int i = 0; i < length_bytes.length; i++) {
                        if (isNeedQuit()) {
                            buBuffer = new byte[0];
                            PosLog.logDebug("超时超时超时超时超时6");
                            return buBuffer;
                        }
                        length_bytes[i] = receiveBuffer[index++];
                    }
                    bodyLen = Util.byteArrayToInt(length_bytes);

                }
                if (receiveLength >= 13 || bodyLen == 0) {
                    // A complete update frame is a 12-byte header plus the body. Example: a body
                    // length of 0x0010 means waiting for 28 bytes.
                    if (receiveLength >= (bodyLen + 12)) {

                        buBuffer = new byte[12 + bodyLen];
                        System.arraycopy(receiveBuffer, 0, buBuffer, 0,
                                12 + bodyLen);

                        PosLog.logDebug("Read: "
                                + Util.byteArray2Hex(buBuffer));
                        byte crc = 0x00;

                        // The check byte at offset 11 must equal the XOR of every other byte in
                        // the frame. For example, if the other bytes XOR to 0x3A, byte 11 must be
                        // 0x3A or the frame is rejected.
                        for (int i = 0; i < buBuffer.length; i++) {
                            if (i != 11) { // 偏移11是crc检验字节位
                                crc = (byte) (crc ^ buBuffer[i]);
                            }
                        }

                        PosLog.logDebug("crc: " + crc + ", check: "
                                + buBuffer[11]);

                        if (crc != (buBuffer[11])) {
                            buBuffer = new byte[0];
                            PosLog.logDebug("-------crc error------------- " + crc);
                        }

                        break;
                    }
                }
            }


        } catch (Exception e) {
            PosLog.logErrorMessage("Read2:" + e.toString());
            buBuffer = new byte[0];
            e.printStackTrace();
        }
        return buBuffer;

    }

    //normal
    private byte[] readResponse() {
        byte[] buBuffer = new byte[0];
        try {
            // Reads only in receiver mode or after a successful write; otherwise it returns an
            // empty array at once.
            if (isReceiver() || isWriting) {

                int need_read_len = 0;
                int old_len = 0;
                byte[] prbuf;
                do {
                    if (!isConnectedState()) {
                        PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                        buBuffer = new byte[0];
                        return buBuffer;
                    }
                    int len = receiveLength;

                    if (len > 0 && len != old_len) {
                        prbuf = new byte[len];
                        System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                    }
                    old_len = len;
                    if (len > 3) {
                        if (receiveBuffer[0] == 'M') {
                            need_read_len = receiveBuffer[2];
                            if (need_read_len < 0)
                                need_read_len += 256;
                            need_read_len += receiveBuffer[1] * 256;
                            need_read_len += 4;
                        } else
                            break;

                        // The frame is returned only when exactly the declared number of bytes has
                        // arrived. A buffer longer than declared, or one with a first byte other
                        // than 'M', ends the read with an empty array.
                        if (need_read_len == len) {
                            buBuffer = new byte[len];
                            System.arraycopy(receiveBuffer, 0, buBuffer, 0, len);
                            break;
                        } else if (need_read_len < len) {
                            break;
                        }
                    }

                    if (isNeedQuit()) {

                        PosLog.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                        buBuffer = new byte[0];
                        return buBuffer;
                    }
                }while (true) ;

            } else {
                return buBuffer;
            }

        } catch (Exception e) {
            buBuffer = new byte[0];
            e.printStackTrace();
        }
        PosLog.logWarning("Read1:" + Util.byteArray2Hex(buBuffer));
        return buBuffer;

    }

    /**
     * Keeps state between doTrade calls, because readPacket2 makes only one pass each time.
     * doTrade clears these fields after handling a full frame.
     */
    private int expectedLength = 0;
    private int lastLength = 0;
    private byte[] lastPacket = new byte[0];

    /**
     * A single non-blocking pass of the same 'M' length rule used by readResponse. It returns
     * lastPacket, which is empty until a frame completes, and null when the link is not connected.
     */
    private byte[] readPacket2() {

        try {

            if (!isConnectedState()) {
                PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int len = receiveLength;

            if (len > 0 && len != lastLength) {
                byte[] prbuf = new byte[len];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
            }
            lastLength = len;
            if (len > 3) {
                if (receiveBuffer[0] == 'M') {
                    expectedLength = receiveBuffer[2];
                    if (expectedLength < 0)
                        expectedLength += 256;
                    expectedLength += receiveBuffer[1] * 256;
                    expectedLength += 4;
                } else {
                    return lastPacket;
                }
                if (expectedLength == len) {
                    lastPacket = new byte[len];
                    System.arraycopy(receiveBuffer, 0, lastPacket, 0, len);
                } else if (expectedLength < len) {
                    // A one-byte array signals that more bytes arrived than the frame declared,
                    // and doTrade then discards the buffer.
                    byte[] result = new byte[1];
                    return result;
                }
            }

            // A quit request clears any completed frame, so doTrade sees an empty result.
            if (isNeedQuit()) {

                PosLog.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                lastPacket = new byte[0];
            }

        } catch (Exception e) {
            lastPacket = new byte[0];
            e.printStackTrace();
        }

        return lastPacket;
    }

    /**
     * Set to true here, so write sends the message as 128-byte chunks followed by a remainder.
     */
    private boolean isChunkedWrite = true;


    private final static int CHUNK_SIZE = 128;

    @Override
    public void write(byte[] msgArr) {
        resetBuffer();
        setReceiver2(false);
        setWriteFlag(false);
        boolean isR = false;
        PosLog.logErrorMessage("Write:" + Util.byteArray2Hex(msgArr));
        int len = msgArr.length;

        if (!isChunkedWrite) {
            isR = writeHex(Util.byteArray2Hex(msgArr));
        } else {
            if (len == 0)
                return;

            if (len > 1024)
                return;

            int idx = 0;
            byte[] chunk;
            // 如果指令集小于1024，则一直循环，如果写入SDK不成功，则停止循环。
            while (len / CHUNK_SIZE != 0) {
                chunk = new byte[CHUNK_SIZE];
                // Between idx++ here and idx += 127 below, each full chunk advances the index by
                // 128. For 300 bytes this sends chunks at 0 and 128, then the remaining 44 bytes
                // from offset 256.
                System.arraycopy(msgArr, idx++, chunk, 0, chunk.length);
                String msgHex = Util.byteArray2Hex(chunk);
                // 写入SDK
                isR = writeHex(msgHex);
                if (!isR) {
                    setWriteFlag(false);
                    return;
                }

                len -= 128;
                idx += 127;

                // Full chunks are 20 ms apart, and a failed chunk stops the send with the write
                // flag false.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }// end while
            if (len != 0) {

                chunk = new byte[len];
                System.arraycopy(msgArr, idx, chunk, 0, chunk.length);
                String msgHex = Util.byteArray2Hex(chunk);
                isR = writeHex(msgHex);
            }
        }

        // The write flag holds the result of the last writeHex call.
        setWriteFlag(isR);

    }

    /**
     * Reports success for any non-empty hex string, handing it to the reader thread when one
     * exists. The same isWriting field also gates readUpdateResponse.
     */
    private boolean writeHex(String outHex) {
        isWriting = false;
        String sendMessage = outHex;

        if (sendMessage.length() > 0) {

            if (connectedThread != null) {
                connectedThread.write(sendMessage);
            }
            isWriting = true;

        }

        return isWriting;
    }

    @Override
    protected void destroy() {
        close();
        disconnect();

    }

    /**
     * 获取所有已连接的Socket
     */
    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        // Returns the live set itself, so callers see later changes as they happen.
        return connectedSockets;
    }

    @Override
    protected void setOpenReceiver(boolean ren) {
        openReceiverEnabled = ren;
    }

    private boolean openReceiverEnabled = false;
    public boolean stateFlag = false;

    protected void onStart() {
    }

    protected void onStop() {
        // Only tells the reader loop to stop; sockets and the shared state are left as they are.
        if (connectedThread != null)
            connectedThread.isRunning = false;
    }

    /**
     * A connect-success broadcast sets the shared state to CONNECTED, which the wait loop in
     * isConnected picks up. The data action is only logged.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        public void onReceive(Context bcContext, Intent bcIntent) {
            String action = bcIntent.getAction();
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.CONNECTED);
            } else if ("ACTION_DATA_TO_GAME".equals(action)) {
                PosLog.logWarning("ACTION_DATA_TO_GAME");
            }
        }
    };
}
