/*
 * Bluetooth transport for a POS channel, kept as a single shared instance: it bonds with a device
 * by address, connects, writes commands as hex strings and gathers every received byte into one
 * shared buffer. connectTo only stores the address. connect then bonds if configured, starts a
 * ConnectThread and waits for the shared ConnectionState to reach CONNECTED before starting a
 * ReadThread whose ConnectionListener appends incoming bytes to readBuffer. Callers then pair
 * write, which clears the buffer first, with read, which polls the buffer until a whole frame is
 * present. When the receiver flag is on, the listener instead hands each arrival to doTrade, which
 * parses frames the device sends unasked and reports them to serviceListener.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.gardazo.xpos.bluetooth2mode.BluetoothUtils;
import com.gardazo.xpos.bluetooth2mode.BondUtil;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.ConnectionState;
import com.gardazo.xpos.bluetoothUtil.ReadThread;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class BluetoothTransport extends PosChannel {
    /**
     * Sockets of the current link. connect clears the set and adds ConnectThread.socket once
     * CONNECTED, and both disconnect paths close every entry and then empty the set.
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<>();
    /**
     * Held by getInstance and cleared by resetInstance.
     */
    private static BluetoothTransport vPosBluetooth = null;

    /**
     * Returns the static device last resolved by connect, so it is the same for every instance.
     */
    protected static BluetoothDevice getDevice() {
        return device;
    }

    @Override
    protected boolean isConnected() {
        // Follows the shared ConnectionState that the connect and read threads update, not the
        // connected flag.
        return ConnectionState.getState() == ConnectionState.State.CONNECTED;
    }

    @Override
    protected String getAddress() {
        return address;
    }

    /**
     * This runs on the read thread whenever isReceiver() is set. It handles frames the device
     * sends without being asked. A result of length 1 means overrun, so the buffer is cleared to
     * let the next frame start at offset 0. A result of length 0 keeps a partial frame buffered
     * and clears only a bad header.
     */
    private void doTrade() {
        byte[] b = readDataForCheck();
        if (b == null) {
            PosLogger.info("没有连接");
            clearReadBuffer();
            return;
        }
        if (b != null && b.length == 0) {
            PosLogger.info("b.length == 0");
            if (readLength > 3 && readBuffer[0] != (byte) 0x4d) {
                clearReadBuffer();
            }
            return;
        }
        if (b != null && b.length == 1) {
            PosLogger.info("b.length ==1");
            clearReadBuffer();
            return;
        }
        // Receiving stays off while the frame is parsed and dispatched. It is re-armed only on the
        // normal path at the end, or at once on a null or empty response; the other early
        // returns after this point leave it off.
        setReceiver(false);
        PosLogger.verbose("doTrade()setReceiver(false);");
        // The frame is taken out of the buffer, so the next one starts at offset 0.
        clearReadBuffer();
        PosResponse uc = parseResponse(b);
        if (uc == null || uc.isEmpty()) {
            setReceiver(true);
            return;
        }
        // The offsets below index the parsed response. mod is at 2 and the amount length at 3,
        // with the amount text from 4. The posid length follows the amount, and the posid bytes
        // come after it as hex. With an amount length of 3, the posid length sits at 7 and the
        // posid starts at 8.
        byte commandID = uc.getCommandId();
        int mod;
        String amount;
        String posid;
        try {
            mod = ByteUtil.byteArrayToInt(uc.subBytes(2, 1));
            int amountLen = ByteUtil.byteArrayToInt(uc.subBytes(3, 1));
            if (amountLen < 0) {
                PosLogger.info("invalid amount length: " + amountLen);
                return;
            }
            amount = new String(uc.subBytes(4, amountLen));
            int posidLen = ByteUtil.byteArrayToInt(uc.subBytes(4 + amountLen, 1));
            if (posidLen < 0) {
                PosLogger.info("invalid posid length: " + posidLen);
                return;
            }
            posid = ByteUtil.byteArray2Hex(uc.subBytes(4 + amountLen + 1, posidLen));
        } catch (IndexOutOfBoundsException | NegativeArraySizeException | IllegalArgumentException e) {
            PosLogger.info("malformed response: " + ByteUtil.byteArray2Hex(b));
            return;
        }
        PosLogger.info("mod:" + mod + "");
        PosLogger.info("commandID:" + commandID + "");
        // With no listener the parsed fields are dropped, but receiving is still re-armed at the
        // end.
        if (serviceListener != null) {
            //qposdevice return the qposcomm info
            if (commandID == (byte) 0x33) {
                serviceListener.onTradeCancelled();
                serviceListener.onTradeEnd();
            } else if (commandID == (byte) 0x28) {
                serviceListener.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);

            } else {
                serviceListener.onGetPosComm(mod, amount, posid);
            }
        }
        PosLogger.info("MESSAGE_READ:" + ByteUtil.byteArray2Hex(b));
        setReceiver(true);
    }

    protected void resetInstance() {
        // The next getInstance call builds a new instance with an empty buffer and a fresh
        // listener.
        vPosBluetooth = null;
    }

    public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
    public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
    public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
    public static final String ALERT_MSG_ACTION = "ALERT_MSG";
    public static final String DEVICE_ADDRESS_KEY = "device_address";
    public static final String DISCONNECTED_ADDRESS_KEY = "disconnected_device_address";
    /**
     * Starts from BluetoothUtils and can be overridden through setAndroidFlag.
     */
    private boolean isAndroid = BluetoothUtils.isAndroidDevice();

    /**
     * Sets the Android device flag.
     *
     * @param isAndroid
     */
    protected void setAndroidFlag(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }

    public String address = "";
    private ConnectThread connectThread = null;
    private ReadThread readThread;

    /**
     * Static, so it is shared across instances. connect sets it from the outcome of its wait loop,
     * and close clears it.
     */
    private static boolean connected = false;

    private static BluetoothDevice device;

    /**
     * Set by writeString. readUpdateResponse returns at once while it is false, and
     * readNormalResponse does the same unless the receiver flag is on.
     */
    private boolean isWriting = false;

    /**
     * True only while disconnectBt is running.
     */
    private boolean disconnecting = false;

    /**
     * 断开蓝牙
     */
    private void disconnectBt() {
        // Acts only when an address is stored and a read thread exists; otherwise it just toggles
        // the disconnecting flag. It pauses 150 ms before stopping the read thread, closes and
        // forgets every socket, clears the address, then waits another 200 ms.
        PosLogger.info("-------1111111------disconnectbt" );
        disconnecting = true;
        if (address != null && !"".equals(address) && (null != readThread)) {
            try {
                // delay 150ms
                Thread.sleep(100 + 50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readThread.running = false;

            readThread.close();
            ConnectionState.setState(
                    ConnectionState.State.DISCONNECTED);
            readThread = null;

            // A socket whose close throws is logged, and the loop goes on to close the rest.
            for (BluetoothSocket s : connectedSockets) {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    s = null;
                }
            }
            connectedSockets.clear();
            address = "";
            try {
                // delay 200ms
                Thread.sleep(100 + 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        disconnecting = false;
    }

    private boolean closing = false;

    public static final String TAG = "VPosBluetooth";

    @Override
    protected void disconnect(String address) {
        // The current link is torn down whenever a read thread exists, whatever address is passed.
        // The read thread itself is stopped and closed but not cleared here.
        if (readThread != null) {
            readThread.running = false;
            readThread.close();
            for (BluetoothSocket s : connectedSockets) {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    s = null;
                }
            }
            connectedSockets.clear();
            this.address = "";
            ConnectionState.setState(
                    ConnectionState.State.DISCONNECTED);
            if (this.address == null || "".equals(this.address) || !this.address.equals(address)) {
                return;
            }
            this.address = "";
        }
    }

    /**
     * 连接蓝牙
     *
     * @param blueToothAddress 蓝牙地址
     */
    @Override
    protected void connectTo(String blueToothAddress) {
        // An empty or null address is a teardown request (close, then disconnectBt). Any other
        // address is only stored, and connect must be called to use it.
        PosLogger.info("[" + TAG + "--]" + blueToothAddress);
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            closing = true;
            PosLogger.debug("[" + TAG + "-]" + "------address is null");
            close();
            connected = false;
            disconnectBt();
            this.address = "";
        } else {
            PosLogger.debug("[" + TAG + "]" + "------address is" + blueToothAddress);
            this.address = blueToothAddress;
        }

    }

    /**
     * Capacity of readBuffer, 10240 bytes.
     */
    private static final int BUFFER_SIZE = 1024 * 10;

    private ReadThread.ReadListener listener = null;

    /**
     * Callback from ReadThread. It feeds arriving bytes into the shared buffer and reports
     * connection failures.
     */
    private class ConnectionListener implements ReadThread.ReadListener {
        @Override
        public void onData(byte[] buf, int len) {
            // A chunk is appended only if it fits whole, and otherwise it is dropped. With 10200
            // bytes buffered, a 100-byte chunk would need 10300 bytes, which is more than 10240,
            // so it is discarded.
            if (readLength + len <= BUFFER_SIZE) {
                PosLogger.debug("receive len = " + len + " read_buf = " + readBuffer.length + " read_buf_len = " + readLength);
                // Locks the outer instance, which is the same monitor as the synchronized
                // clearReadBuffer, so a clear cannot run between the copy and the length update.
                synchronized (BluetoothTransport.this) {
                    System.arraycopy(buf, 0, readBuffer, readLength, len);
                    readLength += len;
                }
                byte[] temp = new byte[len];
                System.arraycopy(buf, 0, temp, 0, len);

                PosLogger.info("MESSAGE_READ>>" + len + ", " + ByteUtil.byteArray2Hex(temp) + " isReceiver " + isReceiver());
                // After each chunk, the whole buffer, turned into a string by
                // ByteUtil.bufferToString, is compared case-insensitively with the string set
                // through checkResponse. The result is kept in responseMatched.
                if (!TextUtils.isEmpty(expectedResponse)) {
                    String s = ByteUtil.bufferToString(readBuffer, readLength);
                    responseMatched = s.toUpperCase().equals(expectedResponse.toUpperCase());
                }
                // In receiver mode each chunk triggers doTrade, which only acts once a whole frame
                // is buffered.
                if (isReceiver()) {
                    setReceiving(false);
                    doTrade();
                }
            }
        }

        @Override
        public void onStateChanged(ConnectionState.State state) {
            PosLogger.info("isConnectedState>>" + state);
            // Only CONNECTED_FAIL reaches the listeners; every other state is only logged.
            if (state == ConnectionState.State.CONNECTED_FAIL) {
                if (serviceListener != null) {
                    serviceListener.onRequestQposDisconnected();
                }
                if (statusListener != null) {
                    statusListener.onRequestQposDisconnected();
                }
            }
        }

    }

    /**
     * Private so that instances come only from getInstance.
     */
    private BluetoothTransport() {
        listener = new ConnectionListener();
    }

    public static BluetoothTransport getInstance() {
        if (vPosBluetooth == null) {
            vPosBluetooth = new BluetoothTransport();
        }
        return vPosBluetooth;
    }

    public static final int MSG_CODE_1 = 1000000001;
    public static final int MSG_CODE_2 = 1000000002;
    public static final int MSG_CODE_3 = 1000000003;
    public static final int MSG_CODE_4 = 1000000004;
    public static final String TOAST_KEY = "toast";
    public static final int MSG_CODE_5 = 1000000005;
    public static final int MSG_CODE_6 = 1000000006;

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    /**
     * Returns whether the device ends up bonded, polling its bond state up to 120 times. Each
     * BONDING pass waits 500 ms, so the wait lasts at most about 60 s. A BOND_NONE state starts a
     * bond once; if the state falls back to NONE after that, the bond is treated as failed.
     */
    private boolean pairDevice(BluetoothDevice device) {

        try {
            // These two Build.MODEL values skip bonding and count as paired.
            if (Build.MODEL.equals("HUAWEI D2-6070")) {
                return true;
            } else if (Build.MODEL.equals("Lenovo A798t")) {
                return true;
            }
            boolean isPaired = false;

            int during = 0;
            PosLogger.info("VPosBluetooth" + "bondtime====" + getBondTime());
            // For this one model and brand, an existing bond is removed first so that a new bond
            // is made.
            if (Build.MODEL.equals("BL-915441")
                    && Build.BRAND.equals("BL-915441")
                    && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                BondUtil.removeBond(device);

                isPaired = false;
                PosLogger.warn("+++++BluetoothDevice");
            }
            boolean bonding = false;

            for (; during < 120 && !isPaired; during++) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    isPaired = true;
                    bonding = false;
                    PosLogger.info("device bonded.");
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        PosLogger.info("VPosBluetoothbonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        if (bonding) {
                            PosLogger.info("VPosBluetoothbond failed");
                            break;
                        }
                        PosLogger.info("VPosBluetoothstart bond device");
                        BondUtil.createBond(device);
                        bonding = true;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            if (isPaired) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean connecting = false;

    @Override
    public boolean connect() {
        connecting = true;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connecting = false;
            return false;
        } else if (address == null || "".equals(address)) {
            connecting = false;
            return false;
        }
        if (ConnectionState.getState() == ConnectionState.State.CONNECTED) {
            connecting = false;
            connected = true;
            PosLogger.info("已连接返回true blueToothAddress: " + address);
            return true;
        }
        // Forgets the sockets of any earlier link and turns receiving off before the new link
        // starts.
        connectedSockets.clear();
        setReceiving(false);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.device = device;
        if (isAutoBondBeforeConnect()) {
            PosLogger.info("isAutoBondBeforeConnect");
            // In connect modes above 1 with a non-zero option, a bonded device may be unbonded
            // first if isRemoveBond is set. A 2 s pause follows either way.
            if (getConnectMode() > 1 && getConnectOption() != 0) {
                PosLogger.info("conect bluetooth: " + getConnectMode() + " ,: "
                        + getConnectOption());
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (isRemoveBond()) {
                        BondUtil.removeBond(device);
                        PosLogger.info("BondUtil.removeBond(device); " + device.getBondState());
                    }
                    PosLogger.info("removebond+++++BluetoothDevice");
                }
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            PosLogger.verbose("device state = "
                    + device.getBondState());
            boolean isPaired = pairDevice(device);
            PosLogger.warn("pair status:" + isPaired);

            // The two checks have the same effect: an unpaired device ends connect with false,
            // whatever the mode.
            if (!isPaired && getConnectMode() != 1) {
                PosLogger.warn("pair fail");
                return false;
            }
            if (!isPaired) {
                PosLogger.warn("pair fail");
                return false;
            }
        }
        PosLogger.warn("开始链接 +++++++++++++++++++++++");

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ConnectionState.setState(ConnectionState.State.CONNECTING);


        // ConnectThread moves ConnectionState on from CONNECTING, and the loop below watches for
        // that change.
        connectThread = new ConnectThread(device, isAutoBondBeforeConnect());
        connectThread.start();

        int i = 0;
        // Polls about every 1 ms. It stops on CONNECTED, on CONNECTED_FAIL, on isNeedQuit, or when
        // the pass count exceeds 1000 * getBondTime() * 10. A bond time of 2 allows 20000 passes,
        // so the wait lasts at least about 20 s.
        while (true) {
            if (ConnectionState.getState() != ConnectionState.State.NOCONNECT) {
                if (ConnectionState.getState() == ConnectionState.State.CONNECTED) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {

                        e2.printStackTrace();
                    }
                    PosLogger.warn("开启线程查询pos状态");
                    // The 100 ms pause before this lets the socket settle. The read thread takes
                    // the static socket that ConnectThread opened and feeds the
                    // ConnectionListener.
                    this.readThread = new ReadThread(ConnectThread.socket, listener);
                    this.readThread.running = true;
                    this.readThread.start();

                    connected = true;
                    connectedSockets.add(ConnectThread.socket);
                    break;
                }
                if (ConnectionState.getState() == ConnectionState.State.CONNECTED_FAIL) {
                    PosLogger.info("open false+++");
                    connected = false;
                    break;
                }
            }
            if (isNeedQuit()) {
                connected = false;
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (i++ >= (1000 * (getBondTime() * 10))) {
                connected = false;
                PosLogger.warn("时间超出连接");
                break;
            }
        }

        // On failure the partial link is torn down and the connect thread cancelled, so that a
        // later connect starts from scratch.
        if (!connected) {
            if (device != null) {
                device = null;
            }

            disconnectBt();
            connectThread.cancel();
            connectThread = null;
        }
        if (!connected) {
            connecting = false;
        }
        return connected;
    }

    /**
     * Same test as isConnected; the read loops use it to stop once the link drops.
     */
    protected boolean isConnectedState() {
        return ConnectionState.getState() == ConnectionState.State.CONNECTED;
    }

    protected boolean getAndroidFlag() {
        return isAndroid;
    }

    @Override
    public void close() {
        PosLogger.debug("[" + TAG + "] close()");

        setReceiving(true);
        if (connected) {
            synchronized (obj) {
                connected = false;
            }
        }
    }

    private Object obj = new Object();

    /**
     * Shared between the read thread, which appends through onData, and the calling thread, which
     * reads and clears it. readLength counts the valid bytes from offset 0.
     */
    private volatile byte[] readBuffer = new byte[BUFFER_SIZE];
    private volatile int readLength = 0;

    @Override
    protected synchronized void clearReadBuffer() {
        if (readLength != 0) {
            for (int i = 0; i < readLength; i++) {
                readBuffer[i] = 0;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                readBuffer[i] = 0;
            }
        }
        readLength = 0;
    }


    @Override
    public byte[] read() {
        try {
            if (isUpdate()) {
                PosLogger.info("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                PosLogger.info("readNormalResponse :read");
                return readNormalResponse();
            }
        } catch (Exception e) {
        }
        return new byte[0];
    }

    /**
     * Polls without sleeping until a whole update frame is buffered, the link drops or isNeedQuit
     * is set. It returns the frame, or an empty array on a wrong header, a failed check byte, a
     * drop or a quit.
     */
    private byte[] readUpdateResponse() {
        byte[] b = new byte[0];

        try {
            boolean condition = true;
            PosLogger.debug("read buf len == " + readLength + " read buf = " + readBuffer.length);
            if (!isWriting) {
                PosLogger.info("Read:!isWrite");
                return b;
            }

            int len = 0;
            while (condition) {
                if (!isConnectedState()) {
                    PosLogger.info("[" + TAG
                            + "--]read >> is not connected");
                    return b;
                }
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // The length bytes at offsets 4-5 are only read once 6 bytes are present. Until
                // then len stays 0, and the size test below cannot pass with fewer than 12 bytes
                // buffered.
                if (readLength >= 6) {
                    int position = 0;
                    PosLogger.warn("read bug==" + readBuffer[0]);
                    char[] head = new char[2];
                    head[0] = (char) readBuffer[position++];
                    if (head[0] != 'D') {
                        PosLogger.info("head[0] != 'D'" + readBuffer[0]);
                        return new byte[0];
                    }
                    head[1] = (char) readBuffer[position++];
                    if (head[1] != 'P') {
                        PosLogger.info("head[1] != 'P'" + readBuffer[1]);
                        return new byte[0];
                    }
                    byte[] lens = new byte[2];
                    // the two length bytes start at offset 4
                    position = 4;
                    for (int i = 0; i < lens.length; i++) {
                        if (isNeedQuit()) {
                            PosLogger.info("超时超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lens[i] = (byte) readBuffer[position++];

                    }

                    len = ByteUtil.byteArrayToInt(lens);
                }

                // A complete update frame is len + 12 bytes: the "DP" header, length at
                // offsets 4-5, and the check byte at 11. With a payload of 20 the loop waits for
                // readLength >= 32. When len is 0 the 13-byte minimum is waived, so a 12-byte
                // frame with no payload is also accepted.
                if ((readLength >= 13 || len == 0) && readLength >= len + 12) {
                    condition = false;
                    int datalen = len + 12;
                    byte[] prbuf = new byte[datalen];
                    System.arraycopy(readBuffer, 0, prbuf, 0, prbuf.length);
                    b = prbuf;
                    PosLogger.info("Read outData: " + ByteUtil.byteArray2Hex(b));
                    byte[] outData = b;
                    // XOR of all bytes except the check byte at index 11
                    byte crc = 0;
                    for (int i = 0; i < outData.length; i++) {
                        if (i != (11)) {
                            crc ^= outData[i];
                        }
                    }
                    PosLogger.info("crc: " + crc + ", check: " + outData[11]);
                    // On a mismatch the frame stays in the buffer; only write, doTrade or another
                    // caller of clearReadBuffer removes it.
                    if (crc != outData[11]) {
                        PosLogger.info("-------crc error------------- " + crc);
                        return new byte[0];
                    }
                }
            }

        } catch (Exception e) {
            PosLogger.verbose("Read exception : " + e.toString());
            b = new byte[0];
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Polls without sleeping until the buffered bytes form one whole frame starting with 0x4d, and
     * returns that frame. A wrong first byte, more bytes than the frame needs, a dropped link or
     * isNeedQuit all give an empty array.
     */
    private byte[] readNormalResponse() {
        byte[] b = new byte[0];

        boolean condition = true;
        int len = 0;

        try {
            if (!isReceiver() && !isWriting) {
                return b;
            }
            int need_read_len = 0;
            int old_len = 0;
            while (condition) {
                if (!isConnectedState()) {
                    PosLogger.info("[" + TAG
                            + "_2mode--]read >> is not connected");
                    b = new byte[0];
                    return b;
                }

                len = readLength;

                if (len > 0 && len != old_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(readBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                if (len > 3) {
                    // A bad first byte ends the wait at once with an empty result, rather than
                    // waiting for more data.
                    if (readBuffer[0] != (byte) 0x4d) {
                        condition = false;
                        break;
                    }
                    // The frame length is byte 2 as unsigned, plus byte 1 * 256, plus 4 header
                    // bytes. For 4D 01 02 the frame length is 2 + 256 + 4 = 262, so the loop waits
                    // until readLength reaches 262.
                    need_read_len = readBuffer[2];
                    if (need_read_len < 0) {
                        need_read_len += 256;
                    }
                    need_read_len += (readBuffer[1] * 256);
                    need_read_len += 4;
                    if (need_read_len == len) {
                        byte[] prbuf = new byte[len];
                        System.arraycopy(readBuffer, 0, prbuf, 0, len);
                        b = prbuf;

                        condition = false;
                        break;
                    } else {
                        // Extra bytes mean the buffer no longer holds exactly one frame, so the
                        // wait ends with an empty array.
                        if (need_read_len < len) {
                            condition = false;
                            break;
                        }
                    }
                }
                if (isNeedQuit()) {
                    PosLogger.debug("[" + TAG
                            + "_2mode--]read >> isNeedQuit");
                    b = new byte[0];
                    return b;
                }

            }
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
            PosLogger.warn("readNormalResponse = " + e.toString());
        }
        PosLogger.debug("Read:" + ByteUtil.byteArray2Hex(b));
        return b;
    }

    /**
     * Kept as fields by readDataForCheck. emptyResponse is the value it returns, expectedLength
     * the frame length from the header, and lastLength the length seen on the previous call.
     */
    byte[] emptyResponse = new byte[0];
    int expectedLength = 0;
    int lastLength = 0;

    /**
     * A single non-blocking check of the buffer, used by doTrade. It returns null when not
     * connected, the whole frame on an exact match, and a 1-byte array when more bytes are
     * buffered than the header declares. Otherwise it returns an empty array. The length is worked
     * out as in readNormalResponse.
     */
    private byte[] readDataForCheck() {
        try {
            if (!isConnectedState()) {
                PosLogger.info("[" + TAG + "_2mode--]read >> is not connected");
                return null;
            }

            int len = readLength;
            emptyResponse = new byte[0];


            if (len > 0 && len != lastLength) {
                byte[] prbuf = new byte[len];
                System.arraycopy(readBuffer, 0, prbuf, 0, len);
            }
            lastLength = len;
            if (len > 3) {
                PosLogger.warn("部分数据判断");
                if (readBuffer[0] != (byte) 0x4d) {
                    // A bad header returns an empty array.
                    return emptyResponse;
                }
                expectedLength = readBuffer[2];
                PosLogger.warn("应该读取的数据长度" + expectedLength);
                if (expectedLength < 0) {
                    expectedLength += 256;
                }
                expectedLength += (readBuffer[1] * 256);
                expectedLength += 4;

                // emptyResponse is reset on each call and replaced only on a full match or an
                // overrun. On a partial frame an empty array is returned.
                if (expectedLength == len) {
                    emptyResponse = new byte[len];
                    System.arraycopy(readBuffer, 0, emptyResponse, 0, len);
                } else if (expectedLength < len) {
                    emptyResponse = new byte[1];
                }
            }
            if (isNeedQuit()) {
                PosLogger.debug("[" + TAG + "_2mode--]read >> isNeedQuit");
                emptyResponse = new byte[0];
            }
        } catch (Exception e) {
            PosLogger.warn("异常返回数据位0");
            emptyResponse = new byte[0];
            e.printStackTrace();
        }
        return emptyResponse;
    }

    /**
     * When true, write sends the message in 128-byte chunks. When false, it sends the whole
     * message as one hex string.
     */
    private boolean chunkedWrite = true;

    public void setChunkedWrite(boolean flag) {
        this.chunkedWrite = flag;
    }

    private static final int CHUNK_SIZE = 128;

    @Override
    public void write(byte[] msgArr) {
        clearReadBuffer();
        setReceiver(false);
        setWriteSuccess(false);
        boolean isR = false;
        if (!TextUtils.isEmpty(ByteUtil.byteArray2Hex(msgArr))) {
            PosLogger.verbose("Write:" + ByteUtil.byteArray2Hex(msgArr));
        }
        if (!chunkedWrite) {
            isR = writeString(ByteUtil.byteArray2Hex(msgArr));
        } else {
            int len = msgArr.length;
            // In chunked mode, empty messages and messages over 1024 bytes are not sent, and the
            // success flag stays false.
            if (len == 0 || len > 1024) {
                return;
            }
            // A 300-byte message gives m = 2: two 128-byte chunks with a 20 ms pause after each,
            // then a 44-byte remainder. A failed chunk stops the write with success left false.
            int m = len / CHUNK_SIZE;
            int mBytes = 0;
            while (m-- != 0) {
                byte[] ad = new byte[CHUNK_SIZE];
                System.arraycopy(msgArr, mBytes, ad, 0, CHUNK_SIZE);
                isR = writeString(ByteUtil.byteArray2Hex(ad));
                if (!isR) {
                    setWriteSuccess(false);
                    return;
                }
                len -= CHUNK_SIZE;
                mBytes = mBytes + CHUNK_SIZE;

                try {
                    // delay 20ms
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (len != 0) {
                byte[] ad = new byte[len];
                System.arraycopy(msgArr, mBytes, ad, 0, len);
                isR = writeString(ByteUtil.byteArray2Hex(ad));
            }
        }
        setWriteSuccess(isR);
    }

    /**
     * Passes the hex text to the read thread's write. It reports success for any non-empty text,
     * even when there is no read thread to send it.
     */
    private boolean writeString(String out) {
        isWriting = false;
        String message = out;
        if (message.length() > 0) {
            if (readThread != null)
                readThread.write(message);
            isWriting = true;

        }
        return isWriting;
    }

    @Override
    protected void destroy() {
        // close runs first so that receiving is re-enabled and the connected flag cleared before
        // the link is torn down.
        close();
        disconnectBt();
    }

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }

    @Override
    protected void setOpenReceiver(boolean flag) {
        // Only stores the flag; no other code here reads it.
        openReceiver = flag;
    }

    private boolean openReceiver = false;
    public boolean responseReceived = false;

    protected void onStart() {
    }

    protected void onStop() {
        // Only stops the read thread's loop; the socket stays open until a disconnect.
        if (readThread != null) {
            readThread.running = false;
        }
    }

    /**
     * Sets ConnectionState to CONNECTED when a connect-success action arrives; the other action is
     * only logged.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                ConnectionState.setState(ConnectionState.State.CONNECTED);
            } else if ("ACTION_DATA_TO_GAME".equals(action)) {
                PosLogger.debug("ACTION_DATA_TO_GAME");
            }
        }
    };

    @Override
    public boolean checkResponse(String cheresponse) {
        if (!TextUtils.equals(expectedResponse, cheresponse)) {
            responseMatched = false;
        }
        expectedResponse = cheresponse;
        return responseMatched;
    }

    private boolean responseMatched = false;
    private String expectedResponse;
}
