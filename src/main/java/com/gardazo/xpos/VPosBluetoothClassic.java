/*
 * Keeps one Bluetooth Classic link to a card reader and moves command bytes over it. connect()
 * stores an address and registers an adapter-state receiver. openConnection() then optionally
 * bonds, starts a ConnectThread and polls the shared BluetoothTools state until the link is up,
 * fails, is quit or times out. On success it starts a SocketReader whose BluetoothEventHandler
 * appends every incoming chunk to receiveBuffer under lock. sendBytes clears that buffer and
 * writes hex in chunks; readRawBytes busy-waits on the buffer for a whole 'M' frame or, during
 * updates, a 'DP' frame with an XOR check. In receiver mode doTrade parses each arriving chunk and
 * reports it to mposListener.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.gardazo.xpos.bluetooth2mode.BluetoothBondHelper;
import com.gardazo.xpos.bluetooth2mode.BluetoothMode;
import com.gardazo.xpos.bluetoothUtil.BluetoothTools;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.SocketReader;
import com.gardazo.xpos.bluetoothUtil.SocketReader.DataListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton reached through getInstance; the constructor is private. isOpen and connectedDevice
 * are static, so their values outlive an instance dropped by clearInstance.
 */
public class VPosBluetoothClassic extends Vpos {
    /** The instance of this class. */
    private static VPosBluetoothClassic instance = null;

    /**
     * An empty string means no device is chosen: openConnection returns false for it, and
     * disconnectBluetooth releases nothing unless it is non-empty.
     */
    public String bluetoothAddress = "";
    /**
     * Set true when a reader is started or the link was already connected; cleared by close, by a
     * failed openConnection and by connect with an empty address.
     */
    private static boolean isOpen = false;

    /**
     * Set by sendChunk once a non-empty chunk is handed to the reader. readUpdateResponse returns
     * empty at once without it, and readNormalResponse needs it or receiver mode.
     */
    private boolean isWriting = false;
    private boolean stateReceiverRegistered = false;

    /**
     * Guards the appends in onData, the reset in clearBuffer and the isOpen reset in close;
     * readUpdateResponse synchronizes on the instance instead.
     */
    private Object lock = new Object();

    public static final String TAG = "VPosBluetooth";

    public static final String NOTIFY_UI = "NOTIFY_UI";

    public static final String INCOMING_MSG = "INCOMING_MSG";

    public static final String OUTGOING_MSG = "OUTGOING_MSG";

    public static final String ALERT_MSG = "ALERT_MSG";

    public static final String DEVICE_ADDRESS = "device_address";

    public static final String DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";

    /**
     * Read once from BluetoothMode when the instance is built; later changes need setAndroid.
     */
    private boolean isAndroid = BluetoothMode.isAndroidMode();

    public static final int MESSAGE_STATE_CHANGE = 1000000001;
    public static final int MESSAGE_READ = 1000000002;
    public static final int MESSAGE_WRITE = 1000000003;
    public static final int MESSAGE_DEVICE_NAME = 1000000004;


    public static final String TOAST = "toast";
    public static final int MESSAGE_TOAST = 1000000005;

    public static final int MESSAGE_ALERT = 1000000006;
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    /**
     * The current connect thread.
     */
    private ConnectThread connectThread = null;
    /**
     * The current socket reader.
     */
    private SocketReader socketReader;

    /**
     * The current connected device.
     */
    private static BluetoothDevice connectedDevice;


    /**
     * Only openConnection assigns this, before bonding, so it still holds the last attempted
     * device after a failed or closed connection.
     */
    protected static BluetoothDevice getDevice() {
        return connectedDevice;
    }

    /**
     * Handler of incoming messages from active thread.
     */
    private void doTrade() {

        // readPartial does not block; it returns null when not connected, an empty array for an
        // incomplete frame, one byte when too many bytes arrived, or the whole frame.
        byte[] data = readPartial();
        if (data == null) {
            Tip.logDebug("没有连接");
            clearBuffer();
            return;
        }
        // An incomplete frame whose buffer starts with 'M' is kept so later chunks can complete
        // it; anything else is discarded.
        if (data.length == 0) {
            Tip.logDebug("b.length == 0");
            if (receiveBuffer[0] != 'M') {
                clearBuffer();
            }
            return;
        }

        // The one-byte array is readPartial's marker for more bytes than the header declared, so
        // the buffered data is dropped.
        if (data.length == 1) {
            Tip.logDebug("b.length ==1");
            clearBuffer();
            return;
        }

        // Receiver mode is off while the frame is parsed so onData does not run doTrade again for
        // chunks arriving meanwhile; each later return switches it back on.
        setReceiver(false);
        Tip.logErrorMessage("doTrade()setReceiver(false);");
        PosResponse packet = parseResponse(data);

        if (packet == null) {
            clearBuffer();
            setReceiver(true);
            return;
        }
        if (packet.isEmpty()) {
            clearBuffer();
            setReceiver(true);
            return;
        }
        // Payload layout read here: byte 2 mode, byte 3 amount length n, amount at 4..3+n, posid
        // length at 4+n, posid after it. For n = 3 the amount is bytes 4..6, left becomes 7 for
        // the posid length, then 8 for the posid start.
        byte commandID = packet.getCommandId();
        int mod = Util.byteArrayToInt(packet.getData(2, 1));
        int len = Util.byteArrayToInt(packet.getData(3, 1));
        String amount = new String(packet.getData(4, len));
        int left = (4 + len);
        len = Util.byteArrayToInt(packet.getData(left, 1));
        left += 1;
        String posid = Util.byteArray2Hex(packet.getData(left, len));

        Tip.logDebug("mod:" + mod + "");
        Tip.logDebug("commandID:" + commandID + "");
        // Cleared before dispatch so that among the handled commands only 0x48 leaves the
        // quit-command flag set.
        setNeedQuitCommand(false);
        if (mposListener != null) {
            // Fixed command IDs map to listener calls; every other ID is reported as mode, amount
            // and posid through reportPosComm.
            if (commandID == 0x33) {
                mposListener.reportTradeCancelled();
                mposListener.resetCancelTradeFlag();
            } else if (commandID == 0x28) {
                mposListener.reportTransactionResult(QPOSService.TransactionResult.CANCEL);
            } else if (commandID == 0x20) {
                mposListener.onError(QPOSService.Error.DEVICE_RESET);
            } else if (commandID == 0x48) {
                mposListener.reportTransactionResult(QPOSService.TransactionResult.NFC_TERMINATED);
                setNeedQuitCommand(true);
            } else {
                mposListener.reportPosComm(mod, amount, posid);
            }
        }
        Tip.logDebug("MESSAGE_READ:" + Util.byteArray2Hex(data));
        clearBuffer();
        setReceiver(true);
    }

    /**
     * Clears the instance.
     */
    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean isConnected() {
        // The answer comes from the shared BluetoothTools state, not from the socket, so it
        // follows whatever ConnectThread or the state receiver last set.
        return BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED;
    }

    /**
     Register a receiver to receive bluetooth state change.
     */
    protected void registerStateReceiver() {
        // The flag records a successful registration so unregisterStateReceiver only calls
        // unregisterReceiver after one.
        if (stateReceiver != null) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); //filter蓝牙状态变化
            getContext().registerReceiver(stateReceiver, filter);
            stateReceiverRegistered = true;
        }
    }

    /**
     Unregister bluetooth state change receiver.
     */
    protected void unregisterStateReceiver() {
        // Any exception from unregistering is logged; the flag is cleared either way.
        if (stateReceiver != null && stateReceiverRegistered) {
            try {
                getContext().unregisterReceiver(stateReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        stateReceiverRegistered = false;
    }

    @Override
    protected String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * True only while disconnectBluetooth runs.
     */
    private boolean disconnecting = false;

    /**
     * Disconnect bluetooth.
     */
    private void disconnectBluetooth() {
        // The state receiver is unregistered here; a later connect registers it again.
        unregisterStateReceiver();
        //释放相关资源（socket等）
        Tip.logDebug("-------1111111------disconnectbt");
        disconnecting = true;
        // Resources are released only when an address is set and a reader exists; otherwise this
        // call just unregisters the receiver.
        if (null != bluetoothAddress && !"".equals(bluetoothAddress)) {
            Tip.logDebug("-------1111111------blueToothAddress");
            if (null != socketReader) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    socketReader.running = false;
                } catch (Exception e) {
                }
                // Order: the reader loop is stopped and closed, the shared state set to
                // DISCONNECTED, then every recorded socket closed and the set emptied, and the
                // address cleared so the next openConnection needs a new connect call.
                socketReader.close();
                BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.DISCONNECTED);
                socketReader = null;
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
                bluetoothAddress = "";

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        disconnecting = false;

    }

    @Override
    public void setDeviceAddress(String address) {
        // The given address is not stored. With a live reader this tears the link down like
        // disconnectBluetooth but without the pauses or receiver unregistration; with no reader it
        // does nothing.
        if (socketReader != null) {
            socketReader.running = false;
            socketReader.close();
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
            bluetoothAddress = "";
            BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.DISCONNECTED);
            if (null != bluetoothAddress && !"".equals(bluetoothAddress) && bluetoothAddress.equals(address)) {
                bluetoothAddress = "";
            }
        }

    }

    /**
     * Set true by connect when it receives a null or empty address.
     */
    private boolean addressCleared = false;

    /**
     * Sets the device address, or disconnects when it is empty.
     */
    @Override
    protected void connect(String blueToothAddress) {
        Tip.logDebug("[VPosBluetooth--]" + blueToothAddress);

        // An empty address closes and disconnects; a non-empty one is only stored and the receiver
        // registered, so openConnection must follow to actually link.
        if (null == blueToothAddress || "".equals(blueToothAddress)) {
            addressCleared = true;
            Tip.logWarning("[VPosBluetooth-]------address is null");
            close();
            isOpen = false;
            disconnectBluetooth();
            bluetoothAddress = "";
        } else {
            Tip.logWarning("[VPosBluetooth]------address is" + blueToothAddress);
            this.bluetoothAddress = blueToothAddress;
            registerStateReceiver();
        }
    }

    /**
     * Handler interface for incoming data.
     */
    private DataListener dataListener = null;

    /**
     * Constructor.
     */
    private VPosBluetoothClassic() {
        // One handler per instance, so every SocketReader started by openConnection delivers to
        // the same buffer.
        dataListener = new BluetoothEventHandler();
    }

    /**
     * Returns the current instance of the client.
     *
     * @return The current instance.
     */
    public static VPosBluetoothClassic getInstance() {
        // Built lazily; after clearInstance the next call creates a new object with an empty
        // buffer and no reader.
        if (instance == null)
            instance = new VPosBluetoothClassic();
        return instance;
    }

    /**
     * Pair device with given bluetooth device object.
     *
     * @param device the bluetooth device.
     * @return the result.
     */
    private boolean pairDevice(BluetoothDevice device) {
        // Polls the bond state for at most 120 passes. Passes in BONDING and right after
        // createBond sleep 500 ms, so waiting can reach about 60 s. It returns true once BONDED
        // and false when BOND_NONE shows up again after a bond was requested.
        boolean bonding = false;
        boolean isPaired = false;
        try {
            // Two specific device models skip bonding and count as paired.
            if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
                return true;
            }
            int during = 0;//等待绑定次数记录
            Tip.logDebug("VPosBluetoothbondtime====" + getBondTime());
            // On one specific model an existing bond is removed first so bonding starts over.
            if (Build.MODEL.equals("BL-915441") && Build.BRAND.equals("BL-915441") && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                BluetoothBondHelper.removeBond(device);
                isPaired = false;
                Tip.logInfo("+++++BluetoothDevice");
            }

            // Start Bond
            while (during < 120 && isPaired == false) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    isPaired = true;
                    bonding = false;
                    Tip.logDebug("device bonded.");
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        Tip.logDebug("VPosBluetoothbonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        // bonding separates BOND_NONE before the request, which starts a bond,
                        // from BOND_NONE after it, which means bonding failed.
                        if (bonding) {
                            Tip.logDebug("VPosBluetoothbond failed");
                            break;
                        } else {
                            Tip.logDebug("VPosBluetoothstart bond device");
                            BluetoothBondHelper.createBond(device);
                            bonding = true;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                during++;
                if (isPaired) {
                    return true;
                }
            }
        } catch (Exception e) {
            return true;
        }
        if (isPaired) {
            return true;
        }
        return false;
    }


    private boolean connecting = false;
    /**
     * Bytes in receiveBuffer; onData drops any chunk that would push the total past this.
     */
    private static final int BUFFER_SIZE = 10240;

    /**
     * Connects to the device at the stored address if needed.
     *
     * @return if the bluetooth is open or not.
     */
    @Override
    public boolean openConnection() {
        // Cleared on the early returns and on a failed connect, but left true after a success.
        connecting = true;

        // A disabled adapter or missing address returns false without touching the connection
        // state.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connecting = false;
            return false;
        } else if (null == bluetoothAddress || "".equals(bluetoothAddress)) {
            connecting = false;
            return false;
        } else {
            // An existing link is reused; no new thread or reader is started.
            if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED) {
                connecting = false;
                isOpen = true;
                Tip.logDebug("已连接返回true blueToothAddress: " + bluetoothAddress);
                return true;
            }

            // The quit flag is reset so a close() from an earlier session does not end this
            // attempt's polling loop at once.
            connectedSockets.clear();
            setNeedQuit(false);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                    bluetoothAddress);
            connectedDevice = device;
            if (isAutoBond()) {
                Tip.logDebug("isAutoBondBeforeConnect");
                // With auto-bond on, a repeat connect of a non-zero kind may drop the current bond
                // (when isNeedRemoveBond) and waits 2 s before bonding again.
                if (getConnectCount() > 1 && getConnectKind() != 0) {
                    Tip.logDebug("conect bluetooth: " + getConnectCount() + " ,: " + getConnectKind());
                    if(device.getBondState()== BluetoothDevice.BOND_BONDED){
                        if (isNeedRemoveBond()) {
                            BluetoothBondHelper.removeBond(device);
                            Tip.logDebug("BondUtil.removeBond(device); " + device.getBondState());
                        }
                        Tip.logDebug("removebond+++++BluetoothDevice");
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Tip.logErrorMessage("device state = " + device.getBondState());
                boolean isPaired = pairDevice(device);
                Tip.logInfo("pair status:" + isPaired);
                // Both branches return false when bonding fails; without auto-bond no bonding is
                // tried.
                if (!isPaired && getConnectCount() != 1) {
                    Tip.logInfo("pair fail");
                    return false;
                } else if (!isPaired) {
                    Tip.logInfo("pair fail");
                    return false;
                }
            }
            Tip.logInfo("开始链接 +++++++++++++++++++++++");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // CONNECTING overwrites a CONNECTED_FAIL left by an earlier attempt, which would
            // otherwise end the loop below before the new thread reports.
            BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.CONNECTING);
            connectThread = new ConnectThread(device, isAutoBond());
            connectThread.start();
            int i = 0;
            // Each pass sleeps about 1 ms; NOCONNECT keeps waiting. The limit is 1000 ×
            // getBondTime() × 10 passes, e.g. a bond time of 2 gives 20000 passes, at least 20 s.
            while (true) {
                if (BluetoothTools.getConnectState() != BluetoothTools.BluetoothConnectState.NOCONNECT) {
                    if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Tip.logInfo("开启线程查询pos状态");

                        // The reader wraps the socket ConnectThread left in its static field;
                        // adding it to connectedSockets lets disconnectBluetooth close it.
                        socketReader = new SocketReader(ConnectThread.socket, dataListener);
                        socketReader.running = true;
                        socketReader.start();
                        isOpen = true;
                        connectedSockets.add(ConnectThread.socket);
                        break;
                    } else if (BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED_FAIL) {
                        Tip.logDebug("open false+++");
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
                if (i++ >= 1000 * (getBondTime() * 10)) {
                    isOpen = false;
                    Tip.logInfo("时间超出连接");
                    break;
                }
            }
            // On failure disconnectBluetooth runs first, but with no reader started it only
            // unregisters the state receiver; the connect thread is then cancelled.
            if (!isOpen) {
                if (device != null) {
                    device = null;
                }
                disconnectBluetooth();
                connectThread.cancel();
                connectThread = null;
            }

            if (!isOpen)
                connecting = false;
        }
        return isOpen;
    }

    protected boolean isConnectedState() {
        return BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED;
    }

    protected boolean isAndroid() {
        return isAndroid;
    }

    protected void setAndroid(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }

    @Override
    public void close() {
        Tip.logWarning("[VPosBluetooth] close()");
        setNeedQuit(true);
        // Sockets are not closed here: setting the quit flag ends the read loops and the connect
        // polling, and isOpen is reset; disconnectDevice adds the release.
        if (isOpen) {
            synchronized (lock) {
                isOpen = false;
            }
        }
    }

    /**
     * Appended by onData on the reader thread and scanned by the busy-wait read loops on the
     * caller's thread; receiveLength marks the end of valid bytes.
     */
    private volatile byte[] receiveBuffer = new byte[BUFFER_SIZE];
    private volatile int receiveLength = 0;

    /**
     * A command's reply has been taken: the next frame starts at index 0.
     */
    @Override
    protected void onReceiveTimeout() {
        clearBuffer();
    }

    /**
     * Clears the buffer.
     */
    protected void clearBuffer() {
        // Only the used bytes are zeroed, or the first four when nothing arrived, so the header
        // checks for 'M' and 'DP' never see stale bytes. partialData is reset too so readPartial
        // stops returning the last frame.
        synchronized (lock) {
            if (this.receiveLength != 0) {
                for (int i = 0; i < this.receiveLength; i++) {
                    this.receiveBuffer[i] = 0;
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    this.receiveBuffer[i] = 0;
                }
            }
            this.receiveLength = 0;
            partialData = new byte[0];
        }
    }

    /**
     * Reads a bluetooth response packet.
     *
     * @return the packet's data
     */
    @Override
    public byte[] readRawBytes() {
        // isUpdating chooses the frame format; any exception becomes an empty array.
        try {
            if (isUpdating()) {
                Tip.logDebug("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                Tip.logDebug("readNormalResponse :read");
                return readNormalResponse();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private synchronized byte[] readUpdateResponse() {
        byte[] b = new byte[0];
        try {
            Tip.logWarning("read buf len == " + this.receiveLength);
            if (!this.isWriting) {
                Tip.logDebug("Read:!isWrite");
                return b;
            }
            byte[] lens = new byte[2];
            int len = 0;
            // Busy-waits without sleeping until the link drops, quit is set, a header or check
            // byte fails, or a whole frame is buffered.
            while (true) {
                if (!isConnectedState()) {
                    Tip.logDebug("[VPosBluetooth--]read >> is not connected");
                    break;
                }
                if (isNeedQuit()) {
                    Tip.logInfo("update isNeedQuit " + isNeedQuit());
                    return new byte[0];
                }
                if (this.receiveLength >= 6) {
                    Tip.logInfo("read bug 6 ==" + Util.byteArray2Hex(this.receiveBuffer));
                    // A wrong header in either of the first two bytes ends the read with an empty
                    // result.
                    if (this.receiveBuffer[0] != 'D') {
                        Tip.logDebug("head[0] != 'D'" + this.receiveBuffer[0]);
                        return new byte[0];
                    }
                    if (this.receiveBuffer[1] != 'P') {
                        Tip.logDebug("head[1] != 'P'" + this.receiveBuffer[1]);
                        return new byte[0];
                    }
                    int position = 4; //head 'DP' :2 bytes; command:2;
                    for (int i = 0; i < lens.length; i++) {
                        if (isNeedQuit()) {
                            Tip.logDebug("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lens[i] = this.receiveBuffer[position++];
                    }
                    len = Util.byteArrayToInt(lens);
                }
                // Update frames start with 'D','P', then a 2-byte command and a 2-byte length at
                // offsets 4..5. They total 12 + length bytes, e.g. length 4 gives a 16-byte frame.
                // While fewer than 6 bytes have arrived, len is 0 and nothing can match; bytes
                // beyond the frame are not part of it.
                if ((this.receiveLength >= 13) || len == 0) {
                    Tip.logDebug("outData read_buf_len11: " + this.receiveLength + " : " + len);
                    if (this.receiveLength >= 12 + len) {
                        byte[] outData = new byte[12 + len];
                        Thread.sleep(10);
                        System.arraycopy(this.receiveBuffer, 0, outData, 0, outData.length);
                        Tip.logDebug("Read outData11: " + Util.byteArray2Hex(outData));
                        // The byte at index 11 must equal the XOR of every other frame byte; e.g.
                        // if the rest XOR to 0x5A, outData[11] must be 0x5A.
                        byte crc = 0;
                        for (int i = 0; i < outData.length; ++i) {
                            if (i != 11)
                                crc = (byte) (crc ^ outData[i]);
                        }
                        Tip.logDebug("crc: " + crc + ", check: " + outData[11]);
                        if (crc != outData[11]) {
                            Tip.logDebug("-------crc error------------- " + crc);
                            return new byte[0];
                        }
                        Tip.logErrorMessage("Read outData22: " + Util.byteArray2Hex(outData));
                        return outData;
                    }
                }
            }
        } catch (Exception e) {
            Tip.logErrorMessage("Read exception : " + e.toString());
            b = new byte[0];
            e.printStackTrace();
        }
        Tip.logDebug("-----------------------return" + b.length + "return-----------");
        return b;
    }


    /**
     * Waits for a whole 'M' frame: total length is byte1 × 256 + byte2 read as unsigned + 4.
     */
    private byte[] readNormalResponse() {
        byte[] b = new byte[0];
        try {
            // Nothing is read unless receiver mode is on or the last write succeeded.
            if (!isReceiver() && !this.isWriting) {
                Tip.logInfo("readNormalResponse = isReceiver" + isReceiver() + " isWrite " + this.isWriting);
                return b;
            }
            int need_read_len = 0;
            int len = 0;
            int old_len = 0;
            while (true) {
                if (!isConnectedState()) {
                    Tip.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                    b = new byte[0];
                    return b;
                }

                len = this.receiveLength;
                if (len > 0) {
                    if (len != old_len) {
                        old_len = len;
                        byte[] prbuf = new byte[old_len];
                        System.arraycopy(this.receiveBuffer, 0, prbuf, 0, old_len);
                    }
                }
                if (len > 3) {
                    // A non-'M' header ends the wait; the buffered bytes are returned only while
                    // queryBootStatus is set, otherwise the result is empty.
                    if (this.receiveBuffer[0] != 'M') {
                        Tip.logWarning("read buf len == " + this.receiveLength + " read buf = " + Util.byteArray2Hex(this.receiveBuffer));
                        if (this.queryBootStatus) {
                            b = new byte[receiveLength];
                            System.arraycopy(this.receiveBuffer, 0, b, 0, receiveLength);
                        }
                        break;
                    }
                    // A negative byte gets 256 added, so 0xF0 (-16) becomes 240. With byte1 = 0
                    // that gives 240 + 4 = 244 bytes; with byte2 = 0x10 the frame is 20 bytes.
                    need_read_len = this.receiveBuffer[2];
                    if (need_read_len < 0) {
                        need_read_len = 256 + need_read_len;
                    }
                    need_read_len += this.receiveBuffer[1] * 256;
                    need_read_len += 4;
                    Tip.logInfo("need_read_len = " + need_read_len + " len = " + len);
                    if (need_read_len == len) {
                        b = new byte[len];
                        System.arraycopy(this.receiveBuffer, 0, b, 0, len);
                        break;
                    } else if (need_read_len < len) {
                        Tip.logWarning("read >> need_read_len = " + need_read_len + " len =" + len);
                        break;
                    }
                }
                // Checked each pass so close() or a quit request ends the wait.
                if (isNeedQuit()) {
                    Tip.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    b = new byte[0];
                    return b;
                }
            }
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
            Tip.logInfo("readNormalResponse = " + e.toString());
        }
        Tip.logWarning("Read:" + Util.byteArray2Hex(b));
        return b;
    }

    byte[] partialData = new byte[0];
    int expectedLength = 0, lastReceiveLength = 0;

    /**
     * Single non-blocking check for doTrade with the same length rule as readNormalResponse. It
     * keeps the last result in partialData until clearBuffer or a quit resets it.
     */
    private byte[] readPartial() {
        int len;
        try {
            if (!isConnectedState()) {
                Tip.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            len = this.receiveLength;
            if (len > 0 && len != lastReceiveLength) {
                byte[] prbuf = new byte[len];
                System.arraycopy(this.receiveBuffer, 0, prbuf, 0, len);
            }
            // Remembers the length seen by this call.
            lastReceiveLength = len;

            if (len > 3) {
                Tip.logInfo("部分数据判断");
                if (this.receiveBuffer[0] != 'M') {
                    // partialData keeps its value between calls, so with a non-'M' header, or
                    // fewer than 4 bytes, this returns whatever the previous call produced since
                    // the last buffer clear.
                    return partialData;
                }

                expectedLength = this.receiveBuffer[2];
                Tip.logInfo("应该读取的数据长度" + expectedLength);
                if (expectedLength < 0) {
                    expectedLength = 256 + expectedLength;
                }
                expectedLength += this.receiveBuffer[1] * 256;
                expectedLength += 4;
                if (expectedLength == len) {
                    partialData = new byte[len];
                    System.arraycopy(this.receiveBuffer, 0, partialData, 0, partialData.length);

                } else if (expectedLength < len) {
                    // A one-byte array is the signal to doTrade that the buffer holds more than
                    // one frame's worth.
                    partialData = new byte[1];
                }
            }

            // A pending quit turns any result into an empty array.
            if (isNeedQuit()) {
                Tip.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
                partialData = new byte[0];
            }
        } catch (Exception e) {
            Tip.logInfo("异常返回数据位0");
            partialData = new byte[0];
            e.printStackTrace();
        }

        return partialData;
    }

    /**
     * On by default; when off, sendBytes hands the whole message to the reader in one write with
     * no size limit.
     */
    private boolean chunkedWrite = true;

    /***
     * 设置分包发送数据
     */
    public void setChunkedWrite(boolean flag) {
        this.chunkedWrite = flag;
    }

    private static final int CHUNK_SIZE = 128;

    /**
     * Method to send a command to the Vpos connected by bluetooth.
     *
     * @param msgArr the data bytes to send.
     */
    @Override
    public void sendBytes(byte[] msgArr) {
        // The buffer is cleared first so the reply starts at index 0; receiver mode goes off so
        // doTrade does not consume the reply; the write flag stays false until sending succeeds.
        this.clearBuffer();
        setReceiver(false);
        setWrite(false);
        boolean chunkWritten = false;
        if (!TextUtils.isEmpty(Util.byteArray2Hex(msgArr))) {
            Tip.logErrorMessage("Write:" + Util.byteArray2Hex(msgArr));
        }
        if (!this.chunkedWrite) {
            chunkWritten = sendChunk(Util.byteArray2Hex(msgArr));
        } else {
            int len = msgArr.length;
            // In chunked mode an empty message or one over 1024 bytes returns without sending,
            // leaving the write flag false.
            if (len == 0) {
                return;
            }
            if (len > 1024)
                return;

            // E.g. 300 bytes: two 128-byte chunks with a 20 ms pause after each, then the
            // remaining 44; len counts 300 → 172 → 44.
            int m = len / CHUNK_SIZE;
            int mBytes = 0;
            while (m-- != 0) {
                byte[] chunk = new byte[CHUNK_SIZE];
                System.arraycopy(msgArr, mBytes, chunk, 0, CHUNK_SIZE);
                chunkWritten = sendChunk(Util.byteArray2Hex(chunk));
                // A failed chunk stops sending and records false.
                if (!chunkWritten) {
                    setWrite(chunkWritten);
                    return;
                } else {
                    len -= CHUNK_SIZE;
                    mBytes += CHUNK_SIZE;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (len != 0) {
                byte[] chunk = new byte[len];
                System.arraycopy(msgArr, mBytes, chunk, 0, len);
                chunkWritten = sendChunk(Util.byteArray2Hex(chunk));
            }

        }
        setWrite(chunkWritten);
    }

    /**
     * 分包发送数据
     */
    private boolean sendChunk(String out) {
        // Success depends only on the hex string being non-empty; the reader's write is called
        // when a reader exists.
        isWriting = false;
        String message = out;
        if (message.length() > 0) {
            if (null != socketReader) {
                socketReader.write(message);
            }
            isWriting = true;
        }
        return isWriting;
    }

    @Override
    protected void disconnectDevice() {
        // close sets the quit flag first so any read or connect loop ends before the reader and
        // sockets are released.
        close();
        disconnectBluetooth();
    }

    @Override
    protected Set<BluetoothSocket> getSockets() {
        return connectedSockets;
    }

    protected void onStart() {

    }

    /**
     * Stops the socket reader loop.
     */
    protected void onStop() {
        // Only the reader loop stops; the socket and connection state are left as they are.
        if (this.socketReader != null) {
            this.socketReader.running = false;
        }
    }

    @Override
    protected void setSocketEnabled(boolean flag) {
        this.openReceiver = flag;
    }

    private boolean openReceiver = false;
    public boolean connectionActive = false;

    /**
     * The handler for incoming data from bluetooth.
     *
     */
    private class BluetoothEventHandler implements DataListener {

        @Override
        public void onData(byte[] buf, int len) {
            // Data that would overflow the buffer is dropped.
            if (receiveLength + len <= BUFFER_SIZE) {
                // The size check happens before the lock; only the copy and the length update are
                // guarded.
                synchronized (lock) {
                    System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
                    receiveLength += len;
                }
                byte[] analysis = new byte[len];
                System.arraycopy(buf, 0, analysis, 0, len);
                // With an expected response set, the whole buffer as hex is compared to it
                // ignoring case, so ackMatched is true only when the buffer equals it exactly.
                if (!TextUtils.isEmpty(expectedResponse)) {
                    String str = Util.byteArray2Hex(receiveBuffer, receiveLength);
                    if (str.toUpperCase().equals(expectedResponse.toUpperCase())) {
                        ackMatched = true;
                    } else {
                        ackMatched = false;
                    }
                }
                // In receiver mode each chunk is parsed at once on the reader thread; the quit
                // flag is reset so readPartial does not return empty.
                if (isReceiver()) {
                    setNeedQuit(false);
                    doTrade();
                }

            }
        }

        @Override
        public void onConnectionState(BluetoothTools.BluetoothConnectState state) {
            Tip.logDebug("isConnectedState>>" + state);
            // While the link is disabled (firmware update: the reader restarts and the update
            // links again itself) a failed link is not reported as a disconnection.
            if (state == BluetoothTools.BluetoothConnectState.CONNECTED_FAIL && isEnabled()){
                // Both listeners, when set, receive the disconnect.
                if (mposListener!=null){
                    mposListener.onQposDisconnected();
                }
                if (fingerPrintListener!=null){
                    fingerPrintListener.onRequestQposDisconnected();
                }
            }
        }
    }

    /**
     * The set of connected sockets.
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<>();

    /**
     * The broadcast receiver for bluetooth state change.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Tip.logInfo("===-------====" + action);
            // This custom action marks the link CONNECTED; adapter state changes go to the switch
            // below.
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                Tip.logInfo("蓝牙已连接");
                BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.CONNECTED);
            } else if (!"ACTION_DATA_TO_GAME".equals(action)
                    && BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields 1000, which falls through to the default branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1000);
                switch (state) {
                    // Only STATE_OFF acts: the link is released and mposListener told; the other
                    // states are just logged.
                    case BluetoothAdapter.STATE_OFF:
                        Tip.logInfo("蓝牙已关闭");
                        disconnectBluetooth();
                        if (mposListener != null) {
                            mposListener.onQposDisconnected();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Tip.logInfo("蓝牙已开启");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Tip.logInfo("蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Tip.logInfo("蓝牙正在打开");
                        break;
                    default:
                        Tip.logInfo("BlueToothError 蓝牙状态未知");
                        break;
                }
            }
        }

    };
    /**
     * Set by onData and isDeviceReady when the buffered bytes equal expectedResponse.
     */
    private boolean ackMatched = false;
    private String expectedResponse;

    @Override
    public boolean isDeviceReady(String cheresponse) {
        // The comparison is made in onData, so this call only returns the result from data already
        // received. When a new expected value is set, the data already received is compared
        // against it first.
        if (!TextUtils.equals(this.expectedResponse, cheresponse)) {
            ackMatched = !TextUtils.isEmpty(cheresponse)
                    && Util.byteArray2Hex(receiveBuffer, receiveLength).toUpperCase().equals(cheresponse.toUpperCase());
        }
        this.expectedResponse = cheresponse;
        // The result reflects only bytes received so far; callers poll this to wait for the
        // expected reply.
        if (ackMatched) {
            return true;
        } else {
            return false;
        }
    }


}
