/*
 * Keeps one lazily created channel that links to a single remote Bluetooth device over a classic
 * socket, bonding the device first when required, and exchanges byte frames with it.
 * connectToAddress only stores the target. open() then starts a ConnectThread and polls the shared
 * BluetoothState until it reports CONNECTED or CONNECTED_FAIL, and on success wraps the resulting
 * socket in a SocketThread. Each chunk the socket thread delivers is appended to one 10240-byte
 * buffer, unless it would overflow. The blocking read() paths and the push path doTrade() both
 * inspect that buffer for a complete frame. write() clears the buffer before sending, so every
 * reply is expected to start at offset 0, and close() raises the quit flag that ends each waiting
 * loop.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardazo.xpos.bluetooth2mode.BondHelper;
import com.gardazo.xpos.bluetooth2mode.Bluetooth2ModeConfig;
import com.gardazo.xpos.bluetoothUtil.BluetoothState;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.SocketThread;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Only one object exists between getInstance() and clearInstance(). The connected flag is static,
 * so it keeps its value across a cleared and recreated instance.
 */
public class Bluetooth2ModeChannel extends BaseChannel {
    /**
     * Holds the sockets opened by open(). It is emptied at the start of each open() and after
     * every socket in it is closed by disconnectSocket() or disconnectAddress().
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<>();
    private static Bluetooth2ModeChannel instance = null;
    private String address = "";
    private static boolean connected = false;

    /**
     * Set by writeMessage(). readUpdateResponse() returns at once while it is false, and
     * readResponse() needs either it or receiving mode before it waits.
     */
    private boolean written = false;
    /**
     * Guards only the clearing of connected in close().
     */
    private Object lock = new Object();
    public static final String TAG="VPosBluetooth";

    public static final String NOTIFY_UI_KEY = "NOTIFY_UI";
    public static final String INCOMING_MSG_KEY = "INCOMING_MSG";
    public static final String OUTGOING_MSG_KEY = "OUTGOING_MSG";
    public static final String ALERT_MSG_KEY = "ALERT_MSG";

    public static final String DEVICE_ADDRESS_KEY = "device_address";
    public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";
    /**
     * Read from Bluetooth2ModeConfig once, when the object is built; setAndroid() can override it
     * later.
     */
    private boolean isAndroid = Bluetooth2ModeConfig.isAndroid();

    public static final int MSG_NOTIFY_UI = 1000000001, MSG_INCOMING = 1000000002, MSG_OUTGOING = 1000000003, MSG_ALERT = 1000000004;
    public static final String TOAST_KEY = "toast";
    public static final int MSG_DEVICE_ADDRESS = 1000000005, MSG_DISCONNECTED_DEVICE_ADDRESS = 1000000006;
    public static final int TYPE_PRIMARY = 1, TYPE_SECONDARY = 2;

    /**
     * Runs on the socket thread whenever data arrives while receiving is enabled. A null result
     * means no connection, an empty array means no complete frame yet, and a one-byte array means
     * more bytes arrived than the header announced. In all three cases the buffer is reset and the
     * call returns, except that an empty result keeps a buffer starting with 'M' for the next chunk.
     */
    private void doTrade() {

        // readFrame() never blocks. It judges only the bytes buffered at this moment, so doTrade()
        // runs once per delivered chunk.
        byte[] b = readFrame();

        if (b == null) {

            AppLog.d("没有连接");
            resetBuffer();
            return;
        }else if (b.length == 0) {

            AppLog.d("b.length == 0");
            // An empty result comes back when fewer than four bytes are buffered, when the frame
            // is still short, or when the first byte is not 'M'. Only the partial 'M' frame is
            // kept to grow. Anything else is discarded, including a buffer whose first byte is
            // still the zero left by resetBuffer().
            if (buffer[0] != 0x4d) {
                resetBuffer();
            }
            return;
        }else if (b.length == 1) {

            AppLog.d("b.length ==1");

            resetBuffer();
            return;
        }
        // The frame bookkeeping is cleared before parsing, and emptyBuf is replaced because
        // readFrame() keeps returning the last complete frame it stored there. The next chunk then
        // starts a fresh frame at offset 0.
        setReceiver(false);
        AppLog.w("doTrade()setReceiver(false);");

        frameLen = 0;
        oldLen = 0;
        emptyBuf = new byte[]{};
        resetBuffer();

        // Offsets into the parsed frame: byte 2 is the mode and byte 3 is the amount length,
        // followed by the amount as text. After that come a length byte and the posid, which is
        // passed on as hex. Example: an amount length of 3 puts the amount at offsets 4 to 6, the
        // posid length at 7, and the posid from 8.
        ParsedFrame pf = parseFrame(b);
        if (!(pf == null || pf.isEmpty())) {
            int mod = HexUtil.bytesToInt(pf.getBytes(2, 1));
            int amountLen = HexUtil.bytesToInt(pf.getBytes(3, 1));
            String amount = new String(pf.getBytes(4, amountLen));
            int posidLen = HexUtil.bytesToInt(pf.getBytes(4 + amountLen, 1));
            String posid = HexUtil.byteArray2Hex(pf.getBytes(4 + amountLen + 1, posidLen));
            AppLog.d("mod:" + mod + "");
            if (qposListener != null) {
                qposListener.onGetPosComm(mod, amount, posid);
            }
            AppLog.d("MESSAGE_READ:" + HexUtil.byteArray2Hex(b));
        }
        // Receiving is turned back on once the frame is handled, parsed or not.
        setReceiver(true);
    }

    /**
     * The next getInstance() call builds a fresh object. The static connected flag is not reset by
     * this.
     */
    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean isConnected() {
        // Follows the shared BluetoothState rather than the connected flag. A CONNECTED state set
        // elsewhere, for example by the broadcast receiver below, counts here.
        return BluetoothState.getState() == BluetoothState.State.CONNECTED;
    }

    @Override
    protected String getAddress() {
        return address;
    }

    private boolean disconnecting = false;
    /**
     * Tears down only when an address is stored and a socket thread exists; otherwise it just
     * toggles disconnecting. The two pauses bracket the teardown, and the state becomes
     * DISCONNECTED before the tracked sockets are closed.
     */
    private void disconnectSocket() {/**关闭连接*/
        disconnecting = true;
        if (address != null && !"".equals(address) && socketThread != null) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            socketThread.running = false;
            socketThread.close();
            BluetoothState.setState(BluetoothState.State.DISCONNECTED);
            socketThread = null;
            for (BluetoothSocket socket : connectedSockets) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;
                }
            }
            connectedSockets.clear();
            address = "";
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();}
        }
        disconnecting = false;
    }

    @Override
    protected void disconnectAddress(String address) {
        // Does nothing without a socket thread. Otherwise it stops the thread, closes and forgets
        // every tracked socket, empties the stored address and sets the state to DISCONNECTED. The
        // stored address is emptied before the comparison below, so every argument leads to the
        // same teardown.
        if (socketThread != null) {
            socketThread.running = false;
            socketThread.close();
            for (BluetoothSocket socket : connectedSockets) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;
                }
            }
            connectedSockets.clear();
			this.address = "";
            BluetoothState.setState(BluetoothState.State.DISCONNECTED);
            if (this.address != null && !"".equals(this.address) && this.address.equals(address)) {
                this.address = "";
            }
        }
    }

    private boolean addressNull = false;
    @Override
    protected void connectToAddress(String blueToothAddress) {
        AppLog.d("[VPosBluetooth_2mode--]"+blueToothAddress);
        // A null or empty address closes the channel. disconnectSocket() runs while the old
        // address is still stored, because its guard needs a non-empty address; the address is
        // cleared only afterwards.
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            addressNull = true;
            AppLog.i("[VPosBluetooth_2mode--]------address is null");
            close();
            connected = false;
            disconnectSocket();
            address = "";
            return;
        } else {
            AppLog.i("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
            // Only remembers the target. No connection is made until open() is called.
            address = blueToothAddress;
        }

    }

    private Bluetooth2ModeChannel() {
        // Java runs field initializers before the constructor body wherever they appear, so the
        // null given at the listener declaration is replaced here with the DataListener.
        listener = new DataListener();
    }

    private SocketThread.SocketListener listener = null;

    private class DataListener implements SocketThread.SocketListener {
        @Override
        public void onDataReceived(byte[] buffer, int length) {
            // A chunk that would push the buffer past 10240 bytes is dropped whole. For example,
            // 10200 bytes buffered plus a 100-byte chunk gives 10300, so nothing from that chunk
            // is kept.
            if (bufferLen + length > bufferSize) return;
            // The parameter named buffer shadows the field, so the qualified
            // Bluetooth2ModeChannel.this.buffer is the channel's shared buffer.
            System.arraycopy(buffer, 0, Bluetooth2ModeChannel.this.buffer, bufferLen, length);
            bufferLen += length;
            byte[] b = new byte[length];
            System.arraycopy(buffer, 0, b, 0, length);

            if (isReceiving()) {
                // readFrame() throws away its result while the quit flag is set, so the flag is
                // cleared before doTrade() runs. Outside receiving mode the bytes just wait in the
                // buffer for read().
                setNeedQuit(false);
                doTrade();
            }
        }

        @Override
        public void onStateChanged(BluetoothState.State state) {
            // Only a failed connection is forwarded to the listener; other states are ignored
            // here.
            if (state == BluetoothState.State.CONNECTED_FAIL) {// 连接失败
                if (qposListener != null) {
                    qposListener.onRequestQposDisconnected();
                }
            }
        }
    }

    public static Bluetooth2ModeChannel getInstance() {
        if (instance == null) {
            instance = new Bluetooth2ModeChannel();
        }
        return instance;
    }

    /**
     * 配对设备
     *
     * @param device  设备
     * @return 是否已配对
     */
    private boolean bondDevice(BluetoothDevice device) {
        boolean needCreateBond = false; /** 是否尝试进行配对*/
        boolean createBonded = false; /** 配对结果*/
        try {
            // On these two device models bonding is skipped and the device is treated as bonded.
            if(Build.MODEL.equals("HUAWEI D2-6070")||Build.MODEL.equals("Lenovo A798t")){
                return true;
            }
            AppLog.d("VPosBluetoothbondtime====" + getBondTimeout());
            // 12, 11 and 10 are Android's BluetoothDevice BOND_BONDED, BOND_BONDING and BOND_NONE.
            // There are at most 120 rounds, and the bonding and bond-request rounds sleep 500 ms,
            // so the wait lasts about a minute at most.
            for (int i = 0; i < 120 && !createBonded; i++) {
                if (device.getBondState() == 12) {/**  已绑定 already bonded*/
                    createBonded = true;
                    needCreateBond = false;
                    AppLog.d("VPosBluetoothdevice bonded.");
                } else if (device.getBondState() == 11) {/**  如果状态绑定中。等待。bonding ...*/
                    try {
                        AppLog.d("VPosBluetoothbonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == 10) {/**  开始配对。start bond device*/
                    try {
                        // needCreateBond records that a bond request was already sent. Seeing
                        // BOND_NONE again after that means the request ended without a bond.
                        if (needCreateBond) { /**  重新绑定失败断开，bond failed*/
                            AppLog.d("VPosBluetoothbond failed");
                            break;
                        } else {/**  尝试重新绑定。bond...*/
                            AppLog.d("VPosBluetoothstart bond device");
                            BondHelper.createBond(device);
                            needCreateBond = true;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return createBonded;
        } catch (Exception e) {
            // An exception while checking bond state is reported as bonded.
            return true;
        }
    }

    private SocketThread socketThread;
    private boolean connecting = false;
    private static final int bufferSize = 10240;
    private ConnectThread connectThread = null;

    @Override
    public boolean open() {
        // Every failing return clears connecting. It stays true only after a fresh connection
        // succeeds below.
        connecting = true;
        BluetoothAdapter bTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bTAdapter.isEnabled()) {
            connecting = false;
            return false;
        }
        if (address == null || "".equals(address) ) {
            connecting = false;
            return false;
        }
        // An existing connection is reused without starting another connect thread.
        if (BluetoothState.getState() == BluetoothState.State.CONNECTED) {
            connecting = false;
            connected = true;
            return true;
        }
        // The quit flag is cleared so that an earlier close() does not end this new wait at once.
        connectedSockets.clear();
        setNeedQuit(false);
        BluetoothDevice bTDevice = bTAdapter.getRemoteDevice(address);
        if(isBondRequired()){
                            bondDevice(bTDevice);
                            }
            // The state is set to CONNECTING before the thread starts. That way a CONNECTED_FAIL
            // left from an earlier attempt cannot end the wait loop below straight away.
            BluetoothState.setState(BluetoothState.State.CONNECTING);
            /**创建连接*/
            connectThread = new ConnectThread(bTDevice);
            connectThread.start();
        int i = 0;
        /**等待连接中*/
        while (true) {
            if (BluetoothState.getState() != BluetoothState.State.NOCONNECT) {
                AppLog.i("!!!!!!!!BluetoothConnectState.NOCONNECT");
                if (BluetoothState.getState() == BluetoothState.State.CONNECTED) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // ConnectThread.socket is a static field that is read once the state reports
                    // CONNECTED. The socket is then tracked so the disconnect paths can close it.
                    socketThread = new SocketThread(ConnectThread.socket, listener);
                    socketThread.running = true;
                    socketThread.start();
                    connected = true;
                    connectedSockets.add(ConnectThread.socket);
                    break;
                } else if (BluetoothState.getState() == BluetoothState.State.CONNECTED_FAIL) {// 连接失败
                    AppLog.d("open false");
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
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i++ >= 20000) {
                connected = false;
                break;
            }
        }
        // On failure the half-built link is torn down. disconnectSocket() acts only if an address
        // and a socket thread are both present, and the connect thread is cancelled and dropped.
        if (!connected) {
            if (bTDevice != null) {
                bTDevice = null;
            }
            disconnectSocket();
            connectThread.cancel();
            connectThread = null;
        }
        if (!connected)
            connecting = false;
        return connected;
    }

    protected boolean isSocketConnected() {
        return BluetoothState.getState() == BluetoothState.State.CONNECTED;
    }

    protected boolean isAndroid() {
        return isAndroid;
    }

    protected void setAndroid(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }

    @Override
    public void close() {
        AppLog.i("[VPosBluetooth_2mode] close()");
        // The quit flag ends the waits in open(), readUpdateResponse() and readResponse(), and
        // makes readFrame() drop its result.
        setNeedQuit(true);
        if (connected) {
            synchronized (lock) {
                connected = false;
            }
        }

    }

    /**
     * Filled by the socket thread through DataListener and read by the read paths and doTrade().
     * bufferLen is the only bound on how many bytes are valid.
     */
    private byte[] buffer = new byte[bufferSize];
    private int bufferLen = 0;
    @Override
    protected void resetBuffer() {
        // Only the first four bytes are zeroed. A zero first byte tells the readers that nothing
        // has arrived yet, bytes 1 and 2 hold the length header, and bufferLen keeps stale bytes
        // further on out of reach.
        bufferLen = 0;
        for (int i = 0; i < bufferSize; i++) {
            if (i < 4) {
                buffer[i] = 0;
            } else {
                break;
            }
        }
    }

    @Override
    public byte[] read() {
        try {

            // isUpdate() picks the 'D','P' update protocol; otherwise the 'M' framed reply is
            // read. Any exception yields an empty array.
            if (isUpdate()) {
                AppLog.d("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                return readResponse();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }


    /**
     * The update protocol expects a header starting with 'D','P', a two-byte body length at
     * offsets 4 and 5, and a 12-byte header with an XOR checksum at index 11. The read busy-waits
     * until length + 12 bytes are buffered. For example, a body length of 5 requires 17
     * bytes.
     */
    private byte[] readUpdateResponse() {
        byte[] result = new byte[0];
        try {
            // With no write done, no reply is awaited.
            if (!written) {
                AppLog.d("Read:!isWrite");
                return result;
            }
            byte[] len = new byte[2];
            int deviceMessageLen = 0;
            // This loop spins without sleeping until the frame is complete, the link drops, or a
            // quit is requested.
            while (true) {
                if (!isSocketConnected()) {
                    AppLog.d("[VPosBluetooth_2mode--]read >> is not connected");
                    return result;
                }
                if (isNeedQuit()) return new byte[0];
                // A zero first byte means nothing has arrived since the last resetBuffer().
                if (buffer[0] == 0x00) {
                    continue;
                }
                if (bufferLen >= 6) {
                    if (buffer[0] != 0x44) {
                        AppLog.d("head[0] != 'D'" + buffer[0]);
                        return new byte[0];
                    }
                    if (buffer[1] != 0x50) {
                        AppLog.d("head[1] != 'P'" + buffer[1]);
                        return new byte[0];
                    }
                    int cnt = 4;
                    for (int i = 0; i < len.length; i++) {

                        if (isNeedQuit()) {
                            AppLog.d("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        len[i] = buffer[cnt++];
                    }
                    deviceMessageLen = HexUtil.bytesToInt(len);
                }
                // A body length of 0 needs just the 12-byte header. Any longer body also needs at
                // least 13 bytes buffered.
                if ((bufferLen >= 13 || deviceMessageLen == 0) && bufferLen >= deviceMessageLen + 12)
                    break;
            }
            byte[] val = new byte[deviceMessageLen + 12];
            System.arraycopy(buffer, 0, val, 0, deviceMessageLen + 12);

            AppLog.d("Read: " + HexUtil.byteArray2Hex(val));
            // XOR of every byte except index 11 must equal byte 11, or the frame is rejected with
            // an empty array.
            byte crc = 0;
            for (int i = 0; i < val.length; i++) {
                if (i != 11) {
                    crc ^= val[i];
                }
            }
            AppLog.d("crc: " + crc + ", check: " + val[11]);
            if (crc != val[11]) {
                AppLog.d("-------crc error------------- " + crc);
                return new byte[0];
            }
            return val;
        } catch (Exception e) {
            AppLog.w("Read:" + e.toString());
            result = new byte[0];
            e.printStackTrace();
        }
        return result;
    }

    private byte[] readResponse() {
        byte[] result = new byte[0];

        try {

            // Returns at once unless receiving mode is on or a write was made.
            if (!isReceiving() && !written) {
                return result;
            }
            int size = 0;
            int len = 0;
            int need_read_len = 0;
            int old_len = 0;
            // This loop spins without sleeping, unlike the 4-mode channel's version.
            while (true) {
                if (!isSocketConnected()) {
                    AppLog.d("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[0];
                }
                len = bufferLen;
                byte[] prbuf;
                if (len > 0 && len != old_len) {
                    prbuf = new byte[len];
                    System.arraycopy(buffer, 0, prbuf, 0, len);
                }
                old_len = len;
                size = len;
                if (size > 3) {
                    // More than three bytes without an 'M' first byte ends the wait with an empty
                    // result.
                    if (buffer[0] != 0x4d) {
                        break;
                    }
                    // The length is buffer[1] times 256 plus buffer[2] read as unsigned, and the 4
                    // added makes it the total frame size. Example: 4D 00 C8 gives buffer[2] =
                    // -56, then -56 + 256 = 200, and 200 + 4 = 204 bytes.
                    need_read_len = buffer[2];
                    if (need_read_len < 0) {
                        need_read_len += 256;
                    }
                    need_read_len += buffer[1] * 256;
                    need_read_len += 4;
                    // Exactly the announced size returns a copy. More bytes than announced ends
                    // the wait with an empty result; fewer keeps waiting.
                    if (need_read_len == size) {
                        result = new byte[len];
                        System.arraycopy(buffer, 0, result, 0, len);
                        break;
                    } else if (need_read_len < size) {
                        break;
                    }
                }
                if (isNeedQuit()) {
                    AppLog.i("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    return new byte[0];
                }
            }

        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
        }
        AppLog.i("Read:" + HexUtil.byteArray2Hex(result));
        return result;
    }

    /**
     * 直接读取解析后的数据帧
     */
    private int frameLen = 0, oldLen = 0;
    /**
     * Serves both as the empty "no frame yet" answer and as the holder of the last complete frame.
     * doTrade() replaces it after handling a frame.
     */
    private byte[] emptyBuf = new byte[]{};

    private byte[] readFrame() {
        try {

            // null is kept for a lost connection, so doTrade() can tell it apart from an empty
            // answer.
            if (!isSocketConnected()) {
                AppLog.d("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int len = bufferLen;
            byte[] prbuf = null;
            if (len > 0 && len != oldLen) {
                prbuf = new byte[len];
                System.arraycopy(buffer, 0, prbuf, 0, len);
            }
            oldLen = len;
            int size = len;
            if (size > 3) {
                // This returns whatever emptyBuf holds, which is normally the empty array.
                // doTrade() then resets the buffer because its first byte is not 'M'.
                if (buffer[0] != 0x4d) {
                    return emptyBuf;
                }
                frameLen = buffer[2];
                if (frameLen < 0)
                    frameLen += 0x100;

                frameLen += buffer[1] * 0x100;

                frameLen += 4;
                if (frameLen == size) {
                    // The complete frame is stored in emptyBuf, which is what gets returned.
                    // Because the field is reassigned here, later calls can return this same frame
                    // again until doTrade(), a quit or an exception resets it.
                    emptyBuf = new byte[len];
                    System.arraycopy(buffer, 0, emptyBuf, 0, len);
                } else if (frameLen < size) {
                    // A one-byte array marks more bytes than the header announced, distinct from
                    // both null and empty.
                    return new byte[1];
                }
            }
            // A pending quit discards even a frame completed in this call.
            if (isNeedQuit()) {
                AppLog.i("[VPosBluetooth_2mode--]read >> isNeedQuit");
                emptyBuf = new byte[]{};
            }
        } catch (Exception e) {
            emptyBuf = new byte[]{};
            e.printStackTrace();
        }
        return emptyBuf;
    }

    /**
     * When true, write() sends the message in chunks; otherwise it sends it as one hex string.
     */
    private boolean splitWrites = true;
    /**
     * 每次发包大小，android 最大包数量为 1kb =  1024
     */
    private static final int chunkSize = 128;

    @Override
    public void write(byte[] msgArr) {
        // The buffer is cleared before sending so the reply is collected from offset 0, where the
        // read paths look for its header. Write success starts out false.
        resetBuffer();
        setReceiver(false);
        setWriteSuccess(false);

        boolean isR = false;
        AppLog.w("Write:" + HexUtil.byteArray2Hex(msgArr));
        if (!splitWrites) {
            isR = writeMessage(HexUtil.byteArray2Hex(msgArr));
        } else {
            int len = msgArr.length;
            // Empty messages or ones over 1024 bytes are not sent, and write success stays false.
            if (len == 0 || len > 1024) {
                return;
            }
            // Example: 300 bytes gives m = 2, so two 128-byte chunks are sent, then the remaining
            // 44 bytes. Each chunk is turned into a hex string first, because that is what the
            // socket thread's write takes.
            int m = len / chunkSize;
            int mBytes = 0;
            while (m-- != 0) {

                byte[] b = new byte[chunkSize];
                System.arraycopy(msgArr, mBytes, b, 0, chunkSize);
                isR = writeMessage(HexUtil.byteArray2Hex(b));
                if (!isR) {
                    // A failed chunk stops the send and leaves write success false.
                    setWriteSuccess(false);
                    return;
                }
                len = len - chunkSize;
                mBytes += chunkSize;
                try {
                    // A 20 ms pause is made after every full chunk.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (len != 0) {
                byte[] b = new byte[len];
                System.arraycopy(msgArr, mBytes, b, 0, len);
                isR = writeMessage(HexUtil.byteArray2Hex(b));
            }

        }
        setWriteSuccess(isR);
    }
    /**
     * written reflects only whether the hex string was non-empty. The read paths check it to
     * decide whether a reply is awaited.
     */
    private boolean writeMessage(String out) {/**发送数据到蓝牙*/
        this.written = false;
        if (out.length() > 0) {
            String message = out;
            if (socketThread != null) {
                socketThread.write(message);
            }
            this.written = true;
        }
        return written;
    }

    @Override
    protected void destroy() {
        // close() comes first so any waiting loop sees the quit flag before the socket is torn
        // down.
        close();
        disconnectSocket();
    }

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }

    @Override
    protected void setOpenReceiver(boolean enabled) {
        openReceiver = enabled;
    }

    private boolean openReceiver = false;

    public boolean flag = false;

    protected void onStart() {
    }

    protected void onStop() {
        // Only clears the thread's running flag; the socket stays open until a disconnect path
        // closes it.
        if (socketThread != null)
            socketThread.running = false;

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Setting CONNECTED here also ends open()'s wait loop with success.
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                BluetoothState.setState(BluetoothState.State.CONNECTED);
            } else if ("ACTION_DATA_TO_GAME".equals(action)) {
                AppLog.i("ACTION_DATA_TO_GAME");
            }
        }
    };

}
