/*
 * Bluetooth implementation of ApduChannel, kept as one shared instance. open starts a
 * BluetoothConnService on first use, optionally bonds with the device at the stored address, then
 * polls the service's static connection state until it connects, fails, is cancelled or times out.
 * write sends bytes to the service as a hex string. read, readBuffer and processTrade scan the
 * receive buffer and bufferLength for complete frames: 'M' frames for normal traffic and 'D','P'
 * frames with a checksum in update mode. close sets the quit flag that ends the wait loops in open
 * and in the readers.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Build;

import com.gardazo.xpos.bluetooth2mode.BluetoothBonder;
import com.gardazo.xpos.bluetooth2mode.BluetoothConnService;
import com.gardazo.xpos.bluetooth2mode.ConnectionListener;
import com.gardazo.xpos.bluetooth2mode.ConnectionState;

import java.util.Set;

public class BluetoothTwoModeConnection extends ApduChannel {

    /**
     * Created lazily by getInstance and dropped by clearInstance, so the next getInstance call
     * builds a fresh object with a fresh connService.
     */
    private static BluetoothTwoModeConnection instance = null;
    private String address = "";
    /**
     * Static, so its value outlives clearInstance and is seen by the next instance. open and
     * setAddress set it, and close clears it.
     */
    private static boolean connected = false;
    /**
     * Set by sendString from the result of sendData. readUpdateResponse returns nothing unless it
     * is true, and readPacket returns nothing when it is false and reading is also disabled.
     */
    private boolean writeSuccess = false;
    /**
     * Only close synchronizes on this object.
     */
    private Object lock = new Object();

    public static final String TAG = "VPosBluetooth_2mode";

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1000000000 + 1;
    public static final int MESSAGE_READ = 1000000000 + 2;
    public static final int MESSAGE_WRITE = 1000000000 + 3;
    public static final int MESSAGE_DEVICE_NAME = 1000000000 + 4;
    public static final int MESSAGE_CONNECTION_LOST = 1000000000 + 5;
    public static final int MESSAGE_UNABLE_CONNECT = 1000000000 + 6;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    // Key names
    public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
    public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
    public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
    public static final String ALERT_MSG_ACTION = "ALERT_MSG";
    public static final String DEVICE_ADDRESS_KEY = "device_address";
    public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";
    public static final String TOAST_KEY = "toast";

    /**
     * Created only by initService. It stays null until a successful open and is reset to null when
     * initService throws.
     */
    BluetoothConnService connService = null;
    private BluetoothStateReceiver receiver;
    /**
     * Re-entry guard for disconnectBt. It is true only while a disconnect is in progress.
     */
    private boolean disconnecting = false;

    /**
     * Set by setAddress for a null or empty address and never cleared here.
     */
    boolean addressNull = false;

    private ConnectionListener connListener = null;

    /**
     * Set at the start of open and cleared on every failing return. A successful open leaves it
     * true.
     */
    boolean connecting = false;

    /**
     * Handles one incoming frame. readBuffer classifies the buffer, and only a complete 'M' frame
     * (two or more bytes) reaches parsing. null, empty and one-byte results clear the buffer,
     * while PENDING_FRAME keeps it for a later call. The parsed fields go to
     * posListener.onGetPosComm when a listener is set.
     */
    final void processTrade() {

        byte[] b = readBuffer();
        if (b == null) {
            // 没有连接
            PosLog.logDebug("没有连接");

            clearBuffer();
            return;
        } else if (b == PENDING_FRAME) {
            // a frame still being received stays in the buffer until more data arrives
            return;
        } else if (b.length == 0) {

            PosLog.logDebug("b.length == 0");

            clearBuffer();
            return;
        } else if (b.length == 1) {

            PosLog.logDebug("b.length ==1");
            clearBuffer();
            return;
        }
        // Receiving is paused while the frame is parsed and resumed at the end, or when the frame
        // cannot be parsed.
        setReceiver(false);
        PosLog.logFailure("doTrade()setReceiver(false);");
        // Resetting these and the buffer lets the next readBuffer call start a fresh frame.
        packetLength = 0;
        prevLength = 0;
        responseData = new byte[]{};
        clearBuffer();

        // parseResponse gets the raw frame copy b. A null or empty result still resumes receiving
        // before returning.
        FrameReader serverResponse = parseResponse(b);

        if (serverResponse == null || serverResponse.isEmpty()) {
            setReceiver(true);
            return;
        }


        // Offsets index the parsed response. Byte 2 is the mode and byte 3 the length n of a text
        // field at bytes 4 to 3+n. Byte 4+n holds the length of an extra field that starts at
        // 4+n+1. For n = 3, the text is bytes 4-6, the extra length sits at byte 7 and the extra
        // bytes start at byte 8.
        int mod = HexUtil.toInt(serverResponse.copyRange(2, 1));
        int len_str = HexUtil.toInt(serverResponse.copyRange(3, 1));
        // new String without a charset decodes the text with the platform default charset.
        String str = new String(serverResponse.copyRange(4, len_str));
        // The extra field is passed to the listener as a hex string, not as raw bytes.
        String extra_str = HexUtil.toHexString(serverResponse.copyRange(4 + len_str + 1, HexUtil.toInt(serverResponse.copyRange(4 + len_str, 1))));
        PosLog.logDebug("mod:" + mod);
        if (posListener != null) {
            posListener.onGetPosComm(mod, str, extra_str);
        }
        PosLog.logDebug("MESSAGE_READ:" + HexUtil.toHexString(b));
        setReceiver(true);
    }


    /**
     * Only the static reference is cleared; the static connected flag keeps its value.
     */
    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean isConnected() {
        if (null == connService) {
            return false;
        }
        return connService.isConnected();
    }

    @Override
    protected String getAddress() {
        return address;
    }

    /**
     * Tears down the link to the current address with a 150 ms pause before and a 200 ms pause
     * after the service call. The address is cleared only when a service exists. An empty or null
     * address skips the disconnect entirely.
     */
    private void disconnectBt() {

        PosLog.logDebug("[" + TAG + "--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + address
                + "isDisconnectFlag: " + disconnecting);
        // A second caller that arrives while a disconnect is running returns at once without
        // waiting for it to finish.
        if (disconnecting) {
            return;
        }

        PosLog.logDebug("[" + TAG + "--]disconnectbt>>>>>>>>>>>>blueToothAddress+ "
                + address);
        disconnecting = true;

        if (null != address && !"".equals(address)) {
            PosLog.logDebug("[" + TAG + "--]disconnectbt>>>>>>>>>>>>mConnService+ "
                    + connService);
            if (null != connService) {

                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connService.disconnect(address.trim());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                address = "";
            }
        }

        disconnecting = false;
    }

    @Override
    protected void disconnect(String address) {
        if (null != connService) {
            connService.disconnect(address.trim());
            if (null != this.address && !"".equals(this.address)) {
                if (this.address.equals(address)) {
                    this.address = "";
                }
            }

        }
    }

    @Override
    protected void setAddress(String address) {
        PosLog.logDebug("[" + TAG + "--]" + address);
        if (null == address || ("").equals(address)) {
            addressNull = true;
            PosLog.logError("[" + TAG + "--]------address is null");
            connected = false;
            disconnectBt();
            this.address = "";
        } else {
            PosLog.logError("[" + TAG + "--]------address is" + address);
            this.address = address;
        }
    }


    /**
     * Private constructor. Instances come only from getInstance, and each gets its own
     * ConnectionEventHandler, which initService later hands to the service.
     */
    private BluetoothTwoModeConnection() {
        connListener = new ConnectionEventHandler(this);
    }

    public static BluetoothTwoModeConnection getInstance() {
        if (instance == null) {
            instance = new BluetoothTwoModeConnection();
        }

        return instance;
    }

    /**
     * Waits for the device to become bonded, starting one bond attempt if it reports BOND_NONE.
     * The loop runs getBondTime() * 2 times with 500 ms sleeps in the bonding and none states, so
     * getBondTime() = 10 allows about 10 seconds. If the device is still unbonded at the end, the
     * result is false.
     */
    private boolean bondDevice(BluetoothDevice mDevice) {

        boolean bonded = false;
        boolean b_bond = false;
        try {
            // Two specific device models skip bonding and report success.
            if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
                return true;
            }
            PosLog.logDebug("VPosBluetooth_2mode" + "bondtime====" + getBondTime());
            for (int i = 0; i < getBondTime() * 2; i++) {
                if (bonded) {
                    break;
                }
                // After BOND_BONDED the next iteration breaks without sleeping.
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bonded = true;
                    b_bond = false;
                    PosLog.logDebug("VPosBluetooth_2mode" + "device bonded.");
                } else if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        PosLog.logDebug("VPosBluetooth_2mode" + "bonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        // BOND_NONE seen after createBond was already called means the bond was
                        // refused, so the loop ends and false is returned.
                        if (b_bond) {
                            PosLog.logDebug("VPosBluetooth_2mode" + "bond failed");
                            break;
                        } else {
                            PosLog.logDebug("VPosBluetooth_2mode" + "start bond device");
                            BluetoothBonder.createBond(mDevice);
                            b_bond = true;
                        }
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
            if (bonded) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public boolean open() {

        connecting = true;

        PosLog.logDebug("[" + TAG + "] start " + "getConnected_state(): "
                + BluetoothConnService.getConnectedState());
        if (getContext() == null) {
            return false;
        }

        if (connService == null) {
            if (!initService()) {
                return false;
            }
        }
        // The handler is set on every open, including on a service created by an earlier call.
        connService.setHandler(handler);

        if (!connService.isEnabled()) {

            connecting = false;
            return false;
        }

        // A connection the service already reports as CONNECTED is reused without checking that it
        // is to the current address.
        if (ConnectionState.CONNECTED == BluetoothConnService
                .getConnectedState()) {
            connecting = false;
            connected = true;
            return true;
        }

        if (null == address || "".equals(address)) {
            connecting = false;
            return false;
        }
        // Clears a quit flag left by an earlier close so the wait loop below does not exit at
        // once.
        setNeedQuit(false);

        connService.setBondTime(getBondTime());

        BluetoothAdapter blueToothAdapter = BluetoothAdapter
                .getDefaultAdapter();

        BluetoothDevice mDevice = blueToothAdapter
                .getRemoteDevice(address);
        // connService.connect is called only inside this branch. When shouldBond() is false, the
        // loop below only waits for the state to change.
        if (shouldBond()) {
            boolean b = bondDevice(mDevice);

            if (!b) {
                connecting = false;
                return false;
            } else {
                connService.connect(mDevice);
            }
        }
        // The loop ends on CONNECTED after a further 100 ms pause, on CONNECTED_FAIL, or when
        // close sets the quit flag. States other than these and NOCONNECT keep it waiting.
        int i = 0;
        while (true) {
            if (BluetoothConnService
                    .getConnectedState() != ConnectionState.NOCONNECT) {
                if (BluetoothConnService
                        .getConnectedState() == ConnectionState.CONNECTED) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connected = true;

                    break;
                } else if (BluetoothConnService
                        .getConnectedState() == ConnectionState.CONNECTED_FAIL) {
                    PosLog.logDebug("open false");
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
            // 20000 passes with 1 ms sleeps make a limit of at least about 20 seconds, since sleep
            // can last longer than asked.
            if (i++ >= 20000) {
                connected = false;
                break;
            }

        }// while

        PosLog.logError("[" + TAG + "] " + "BluetoothConnModel.getConnected_state(): "
                + BluetoothConnService.getConnectedState());
        // A failed or cancelled open drops any half-made link to the stored address, which
        // disconnectBt then clears.
        if (!connected) {
            disconnectBt();
        }

        if (!connected) {
            connecting = false;
        }
        return connected;
    }

    @Override
    public void close() {
        PosLog.logError("[" + TAG + "] " + "close()");
        setNeedQuit(true);
        if (connected) {
            synchronized (lock) {
                connected = false;
            }
        }
    }

    /**
     * buffer holds the received bytes and bufferLength counts the valid ones from index 0. The
     * readers here only read it and never append.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 10;
    byte[] buffer = new byte[MAX_BUFFER_SIZE];
    int bufferLength = 0;
    /**
     * packetLength is the expected length of the current 'M' frame. prevLength is the buffer
     * length seen on the previous readBuffer call.
     */
    private int packetLength = 0;
    private int prevLength = 0;
    private byte[] responseData = new byte[0];
    /**
     * Sentinel compared by reference in processTrade, so any other zero-length array is treated as
     * a bad frame and cleared rather than kept.
     */
    private static final byte[] PENDING_FRAME = new byte[0];

    @Override
    protected void clearBuffer() {
        bufferLength = 0;
        for (int i = 0; i < 4; i++) {
            buffer[i] = 0;
        }
    }

    // 读取接收缓冲数据
    @Override
    public byte[] read() {
        try {
            if (isUpdateMode()) {
                PosLog.logDebug("Read:" + "readUpdateResponse");
                return readUpdateResponse();
            } else {
                return readPacket();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // Frame: 'D','P' header, body length in bytes 4-5, 12 header bytes, XOR checksum at byte 11
    private byte[] readUpdateResponse() {
        byte[] rt = new byte[0];

        try {
            if (!writeSuccess) {
                PosLog.logDebug("Read:" + "!isWrite");
                return rt;
            }
            byte[] b = null;
            byte[] head = new byte[2];
            int pos = 0;

            int len = 0;
            while (true) {
                if (!connService.isConnected()) {
                    PosLog.logDebug("[" + TAG + "--]" + "read >> is not connected");
                    rt = new byte[0];
                    return rt;
                }
                if (isNeedQuit()) {
                    return new byte[0];
                }

                // Spins without sleeping until the buffer holds len + 12 bytes.
                if (bufferLength >= 6) {
                    if (buffer[0] != 'D') {
                        PosLog.logDebug("head[0] != 'D'");
                        return new byte[0];
                    } else if (buffer[1] != 'P') {
                        PosLog.logDebug("head[1] != 'P'");
                        return new byte[0];
                    } else {
                        pos = 4;
                        for (int i = 0; i < head.length; i++) {
                            if (isNeedQuit()) {
                                PosLog.logDebug("超时超时超时超时超时6");
                                return new byte[0];
                            } else {

                                head[i] = buffer[pos++];
                            }

                        }
                        // len is the body length from bytes 4-5. The total frame is len + 12
                        // bytes.
                        len = HexUtil.toInt(head);

                    }
                }

                // With len = 0 a 12-byte frame is already complete. Otherwise at least 13 bytes
                // and len + 12 bytes are needed: for len = 20 the copy happens once 32 bytes are
                // buffered.
                if ((bufferLength >= 13 || len == 0) && bufferLength >= len + 12) {
                    b = new byte[len + 12];
                    System.arraycopy(buffer, 0, b, 0, (len + 12));
                    PosLog.logDebug("Read: " + HexUtil.toHexString(b));
                    break;
                } else {
                    continue;
                }
            }

            // Byte 11 holds the XOR of every other byte in the frame. A mismatch returns an empty
            // array, not the frame.
            byte crc = 0;
            for (int i = 0; i < b.length; i++) {
                if (i != (3 + 4 + 4)) {
                    crc ^= b[i];
                }
            }
            PosLog.logDebug("crc: " + crc + ", check: " + b[(3 + 4 + 4)]);
            if (crc != b[(3 + 4 + 4)]) {
                PosLog.logDebug("-------crc error------------- " + crc);
                return new byte[0];
            }

            rt = b;
        } catch (Exception e) {
            PosLog.logFailure("Read:" + e.toString());
            rt = new byte[0];
            e.printStackTrace();
        }
        return rt;
    }

    // Frame: 'M' header, body length in bytes 1-2, plus 4 header bytes
    private byte[] readPacket() {
        byte[] b = new byte[0];

        try {
            do {
                // With reading disabled and no successful write, no response is expected, so it
                // returns at once.
                if (!isReadEnabled() && !writeSuccess) {
                    return b;
                }
                int pos = 0;
                int p = 0;
                while (true) {
                    if (!connService.isConnected()) {
                        PosLog.logDebug("[" + TAG + "--]" + "read >> is not connected");
                        b = new byte[0];
                        return b;
                    }
                    p = bufferLength;

                    if (p > 0 && p != pos) {

                        byte[] da = new byte[p];
                        System.arraycopy(buffer, 0, da, 0, p);

                    }
                    pos = p;

                    if (pos > 3) {
                        if (buffer[0] != 'M') {
                            break;
                        } else {
                            // Frame length is byte 1 * 256 + byte 2 (made unsigned) + 4 header
                            // bytes. For bytes 0x00, 0x10 a 20-byte buffer is one exact frame.
                            int l = buffer[2];
                            if (l < 0) {
                                l += 256;
                            }
                            l += (buffer[1] * 256);
                            l = l + 4;
                            if (l == pos) {
                                b = new byte[pos];
                                System.arraycopy(buffer, 0, b, 0, pos);
                                break;
                            } else if (l < pos) {
                                break;
                            }
                        }
                    }
                    if (isNeedQuit()) {
                        PosLog.logError("[" + TAG + "--]" + "read >> isNeedQuit");
                        b = new byte[0];
                        return b;
                    }

                }
            } while (false);
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }

        PosLog.logError("Read:" + HexUtil.toHexString(b));
        return b;
    }

    /**
     * Non-blocking classifier of the buffer for processTrade. It returns null for no service or no
     * link, PENDING_FRAME for 1-3 bytes or a short frame, one byte for a frame overrun, an empty
     * array for a non-'M' header, and a copy of an exact frame. With an empty buffer it returns
     * the last responseData, which processTrade resets to a fresh empty array.
     */
    private byte[] readBuffer() {
        try {
            if (connService == null) {
                PosLog.logDebug("mConnService is null");
                return null;
            }
            if (!connService.isConnected()) {
                PosLog.logDebug("[" + TAG + "--]" + "read >> is not connected");
                return null;
            }
            int p = bufferLength;

            if (p > 0 && p != prevLength) {

                byte[] da = new byte[p];
                System.arraycopy(buffer, 0, da, 0, p);

            }
            prevLength = p;
            if (p > 3) {
                if (buffer[0] != 'M') {
                    // A buffer that does not start with 'M' returns an empty array.
                    responseData = new byte[0];
                    return responseData;
                } else {
                    // Same length rule as readPacket. Bytes 0x01, 0x02 give 256 + 2 + 4 = 262, so
                    // 262 buffered bytes are one complete frame.
                    packetLength = buffer[2];
                    if (packetLength < 0) {
                        packetLength += 256;
                    }
                    packetLength += (buffer[1] * 256);
                    packetLength = packetLength + 4;
                    if (packetLength == p) {
                        responseData = new byte[p];
                        System.arraycopy(buffer, 0, responseData, 0, p);

                    } else if (packetLength < p) {
                        // The one-byte array tells processTrade that more bytes arrived than the
                        // frame holds, so the buffer is discarded.
                        return new byte[1];
                    } else {
                        return PENDING_FRAME;
                    }
                }
            } else if (p > 0) {
                return PENDING_FRAME;
            }
            // A quit request discards a frame copied on this call and returns an empty array
            // instead.
            if (isNeedQuit()) {
                PosLog.logError("[" + TAG + "--]" + "read >> isNeedQuit");

                responseData = new byte[0];
            }
        } catch (Exception e) {
            responseData = new byte[0];
            e.printStackTrace();
        }
        return responseData;
    }

    @Override
    public void write(byte[] data) {
        setReceiver(false);
        setWriting(false);
        PosLog.logFailure("Write:" + HexUtil.toHexString(data));

        String values = HexUtil.toHexString(data);
        sendString(values);
        setWriting(true);
    }

    /**
     * Clears the receive buffer before sending so that later reads see only the reply.
     * writeSuccess stays false when there is no service or no link, or when sendData throws.
     */
    private void sendString(String values) {
        clearBuffer();
        writeSuccess = false;
        try {
            if (null != connService && connService.isConnected()) {
                writeSuccess = connService.sendData(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeSuccess = false;
        }
    }

    @Override
    protected void destroy() {
        disconnectBt();

        if (null != getContext()) {
            if (null != receiver) {
                getContext().unregisterReceiver(receiver);

                receiver = null;
            }

        }

    }

    /**
     * Read by initService. Only when true is the BluetoothStateReceiver registered.
     */
    private boolean openReceiver = false;

    @Override
    protected void setOpenReceiver(boolean on) {
        openReceiver = on;
    }

    /**
     * Returns false when the adapter is disabled or any step throws. getDefaultAdapter returns
     * null on hardware without Bluetooth, and the exception that follows lands in the catch. The
     * service is created and started once and reused afterwards.
     */
    private boolean initService() {

        try {
            BluetoothAdapter adapter = BluetoothAdapter
                    .getDefaultAdapter();
            if (!adapter.isEnabled()) {
                return false;
            }
            if (connService == null) {
                connService = new BluetoothConnService(getContext(),
                        connListener);
                connService.start();
            }
            // The earlier receiver is unregistered before a new one is made, so repeated opens
            // leave only one registered. That receiver covers ACL disconnects, adapter state
            // changes and ACL connects.
            if (openReceiver) {
                if (null != receiver) {
                    getContext().unregisterReceiver(receiver);
                    receiver = null;
                }
                receiver = new BluetoothStateReceiver(this);
                getContext().registerReceiver(receiver,
                        new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                getContext().registerReceiver(receiver, new IntentFilter(
                        BluetoothAdapter.ACTION_STATE_CHANGED));
                getContext().registerReceiver(receiver,
                        new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            }
            return true;

        } catch (Exception e) {
            connService = null;
            return false;
        }
    }

    /**
     * connService is set only by initService, so this needs a successful open first.
     */
    protected Set getConnectedSocketList() {
        return connService.getConnectedSocketList();
    }
}
