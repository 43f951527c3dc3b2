/*
 * Runs a Bluetooth serial link to a POS terminal as a singleton Vpos. isConnected optionally bonds
 * the device, starts a ConnectThread and polls the shared BluetoothTools connect state until it
 * reads CONNECTED, then hands the socket to a DataThread. Incoming bytes reach BluetoothListener,
 * which appends them to one shared receive buffer. read3 scans that buffer for a complete frame
 * whose length comes from its header, and doTrade does the same for frames that arrive unprompted
 * while receiver mode is on. write clears the buffer before it sends hex-encoded chunks, and
 * disconnectBluetooth or setAddress stop the data thread, close the recorded sockets and reset the
 * address and connect state.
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

import com.gardazo.xpos.bluetooth2mode.BondHelper;
import com.gardazo.xpos.bluetoothUtil.BluetoothTools;
import com.gardazo.xpos.bluetoothUtil.BluetoothTools.BluetoothConnectState;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.DataThread;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class VPosBluetooth extends Vpos {
    /**
     * Holds each socket from a successful connection; disconnectBluetooth and setAddress close and
     * clear them, and getConnectedSocketList hands out this same set.
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<>();
    /**
     * Built lazily by getInstance; resetInstance nulls it so the next getInstance builds a fresh
     * object with empty buffers and flags.
     */
    private static VPosBluetooth instance = null;
    /**
     * Empty means no device selected: isConnected then returns false and disconnectBluetooth
     * returns without tearing anything down.
     */
    public String bluetoothAddress = "";
    /**
     * Static, so it is shared by every instance; isConnected sets it from the connect outcome, and
     * close and connect with an empty address clear it.
     */
    private static boolean isOpen = false;
    /**
     * Set by sendHex and by write; readUpdateResponse returns an empty array unless it is true,
     * and readNormalResponse needs it or receiver mode.
     */
    private boolean isWriting = false;
    private boolean isReceiverRegistered = false;

    /**
     * Lock used only by close, around clearing isOpen.
     */
    private Object obj = new Object();

    public static final String TAG = "VPosBluetooth";
    public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
    public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
    public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
    public static final String ALERT_MSG_ACTION = "ALERT_MSG";
    public static final String DEVICE_ADDRESS_KEY = "device_address";
    public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";

    /**
     * Read once from ModeHelper when the object is built; setAndroidMode can override it later.
     */
    private boolean isAndroidMode = com.gardazo.xpos.bluetooth2mode.ModeHelper.isAndroid();

    public static final int MSG_ID_1 = 1000000001;
    public static final int MSG_ID_2 = 1000000002;
    public static final int MSG_ID_3 = 1000000003;
    public static final int MSG_ID_4 = 1000000004;

    public static final String TOAST_KEY = "toast";

    public static final int MSG_ID_5 = 1000000005;
    public static final int MSG_ID_6 = 1000000006;

    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;

    /**
     * bluetooth Variable
     */
    private com.gardazo.xpos.bluetoothUtil.ConnectThread connectThread = null;
    /**
     * Created only after the connect state reaches CONNECTED; while it is null, sendHex sends
     * nothing and both teardown methods skip their work.
     */
    private com.gardazo.xpos.bluetoothUtil.DataThread ioThread;
    /**
     * Static copy of the last remote device looked up by isConnected, exposed through getDevice.
     */
    private static BluetoothDevice device;

    /**
     * Description：get device
     */
    protected static BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Description：process business data
     */
    private void doTrade() {
        // readPartialData returns null when not connected, the PENDING_PACKET sentinel for an
        // incomplete frame, a new empty array for a missing 'M' marker or a quit request, and a
        // one-byte array when the buffer holds more than the header declares.
        byte[] b = readPartialData();
        if(b==null){
            Tip.d("没有连接");
            resetState();
            return;
        }
        // A frame still being received is kept in the buffer until more data arrives.
        if (b == PENDING_PACKET) {
            return;
        }
        // The check above compares references, so only the shared sentinel means "wait"; a
        // zero-length array that readPartialData created itself lands here instead, and the buffer
        // is dropped so the next frame starts clean.
        if (b.length == 0){
            Tip.d("b.length == 0");
            resetState();
            return;
        }
        // A single byte is the overflow signal from readPartialData, where more bytes arrived than
        // the header announced; the buffer is discarded.
        if(b.length == 1){
            Tip.d("b.length ==1");
            resetState();
            return;
        }
        // Receiver mode is switched off while the frame is parsed and switched back on at each
        // exit below.
        setReceiver2(false);
        Tip.i("doTrade()setReceiver(false);");
        // The frame is taken out of the buffer, so the next one starts at index 0.
        resetState();
        Response r = parseResponse(b);
        if (r == null || r.isEmpty()) {
            setReceiver2(true);
            return;
        }
        // The fields are read at fixed Response offsets: byte 2 is mod, byte 3 a length n, the
        // next n bytes a text field, then a length m and m bytes rendered as hex. For example,
        // with n = 3 the text is at 4..6, m is at 7 and the hex field starts at 8.
        byte commandID = r.getCommandId();
        int mod = Util.byteArrayToInt(r.getBytes(2, 1));
        int length = Util.byteArrayToInt(r.getBytes(3, 1));
        String drivce = new String(r.getBytes(4, length));
        int length2 = Util.byteArrayToInt(r.getBytes(4 + length, 1));
        String ICCID = Util.byteArray2Hex(r.getBytes(4 + length + 1, length2));
        Tip.d("mod:" + mod + "");
        Tip.d("commandID:" + commandID + "");
        // Cleared for every parsed frame and set again only for command 0x48.
        setNeedQuitCommand(false);
        // The command byte picks the callback: 0x33 fires both cancel callbacks, 0x28 reports
        // CANCEL, 0x20 reports DEVICE_RESET, 0x48 reports NFC_TERMINATED, and any other byte
        // passes the parsed fields to onGetPosComm.
        if(posListener != null) {
            if (commandID == (byte) 0x33) {
                posListener.onTradeCancelled();
                posListener.notifyTradeCancelled();
            } else if (commandID == (byte) 0X28) {
                posListener.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
            } else if (commandID == (byte) 0X20) {
                posListener.onError(QPOSService.Error.DEVICE_RESET);
            } else if (commandID == (byte) 0x48) {
                posListener.onRequestTransactionResult(QPOSService.TransactionResult.NFC_TERMINATED);
                setNeedQuitCommand(true);
            } else {
                posListener.onGetPosComm(mod, drivce, ICCID);
            }
        }
        Tip.d("MESSAGE_READ:" + Util.byteArray2Hex(b));
        setReceiver2(true);
    }

    protected void resetInstance() {
        // Only the static reference is dropped; the current object keeps working until callers
        // stop using it.
        instance = null;
    }

    @Override
    protected boolean isOpen() {
        // Reads the shared BluetoothTools connect state rather than the static isOpen flag, so it
        // follows state changes made by the connect thread and the broadcast receiver.
        return BluetoothTools.getConnectState() == BluetoothTools.BluetoothConnectState.CONNECTED;
    }

    /**
     * Description：register BluetoothStateReceiver
     */
    protected void registerStateReceiver() {
        // Listens for adapter on/off changes only; the flag lets unregisterStateReceiver skip
        // receivers that were never registered.
        if (stateReceiver != null) {
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            getContext().registerReceiver(stateReceiver, stateFilter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Description：unregister BluetoothStateReceiver
     */
    protected void unregisterStateReceiver() {
        // Platform exceptions from unregistering are printed and swallowed, and the flag is
        // cleared on every path.
        if (stateReceiver != null && isReceiverRegistered) {
            try {
                getContext().unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isReceiverRegistered = false;
    }

    /**
     * get blueToothAddress
     */
    @Override
    protected String getName() {
        // Returns the stored device address, or the empty string when none is set.
        return bluetoothAddress;
    }

    /**
     * True only while disconnectBluetooth is running.
     */
    private boolean isDisconnecting = false;

    private void disconnectBluetooth() {
        // The receiver is removed first, even when there is no address, so adapter events stop
        // reaching this object once a disconnect is asked for.
        unregisterStateReceiver();

        Tip.d("-------1111111------disconnectbt");
        isDisconnecting = true;
        if (bluetoothAddress == null || "".equals(bluetoothAddress)) {
            isDisconnecting = false;
            return;
        }
        Tip.d("-------1111111------blueToothAddress");

        // Teardown happens only when a data thread exists; it pauses 150 ms, clears the thread's
        // running flag and then calls close.
        if (ioThread != null) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                ioThread.running = false;
            } catch (Exception e) {

            }
            ioThread.close();
            // Once the state reads DISCONNECTED, isOpen() and isDeviceConnected report false and
            // the read loops return.
            BluetoothTools.setConnectState(BluetoothTools.BluetoothConnectState.DISCONNECTED);
            ioThread = null;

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

            // The address is cleared only inside this branch, so with no data thread it survives
            // the call.
            bluetoothAddress = "";

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        isDisconnecting = false;
    }


    /**
     * disconnect bluetooth and clear address
     *
     * @param address bluetooth address to be cleared
     */
    @Override
    protected void setAddress(String address) {
        // Tears down only when a data thread exists. The address is then set to empty whatever the
        // argument is, and the ioThread field keeps its reference.
        if (ioThread != null) {
            ioThread.running = false;
            ioThread.close();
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

            if (bluetoothAddress == null || "".equals(bluetoothAddress)) {
                return;
            }
            if (bluetoothAddress.equals(address)) {
                bluetoothAddress = "";
            }
        }
    }

    /**
     * Set when connect is called with a null or empty address.
     */
    private boolean isAddressCleared = false;

    /**
     * set blueToothAddress
     */
    @Override
    protected void connect(String blueToothAddress) {
        // Opens no link: it stores the address and registers the state receiver, and isConnected
        // does the actual connecting later.
        Tip.d("[VPosBluetooth--]" + blueToothAddress);
        // A null or empty address closes the session, tears down the link and leaves the address
        // empty.
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            isAddressCleared = true;
            Tip.w("[VPosBluetooth-]------address is null");
            close();
            isOpen = false;
            disconnectBluetooth();
            bluetoothAddress = "";
            return;
        }
        Tip.w("[VPosBluetooth]------address is" + blueToothAddress);
        bluetoothAddress = blueToothAddress;
        registerStateReceiver();
    }

    private VPosBluetooth() {
        // Field initializers run before this constructor body, so the null initializer on listener
        // below does not overwrite this assignment.
        listener = new BluetoothListener();
    }

    /**
     * bluetooth connect and data transmit  listener
     */
    private DataThread.DataListener listener = null;

    /**
     * Receives callbacks from the DataThread: incoming byte chunks and connect state changes.
     */
    private class BluetoothListener implements DataThread.DataListener {

        @Override
        public void onDataReceived(byte[] buf, int len) {
            // A chunk is appended only if it fits entirely; for example, with 10200 bytes
            // buffered, a 100-byte chunk exceeds the 10240 limit and is dropped whole.
            if (receiveLength + len <= BUFFER_SIZE) {
                System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
                receiveLength += len;
                byte[] tmp = new byte[len];
                System.arraycopy(buf, 0, tmp, 0, len);
                // When checkAddress has set an expected hex string, the whole buffer is compared
                // to it without regard to case; it matches only when the two are exactly equal.
                if (!TextUtils.isEmpty(expectedResponse)) {
                    String currentBuffer = Util.byteArray2Hex(receiveBuffer, receiveLength);
                    isResponseMatched = currentBuffer.toUpperCase().equals(expectedResponse.toUpperCase());
                }
                // In receiver mode every appended chunk triggers doTrade on this callback thread,
                // which either waits for more bytes or consumes a whole frame.
                if (isReceiver()) {
                    setNeedQuit(false);
                    doTrade();
                }
            }
        }

        @Override
        public void onConnectStateChanged(BluetoothConnectState state) {
            Tip.d("isConnectedState>>" + state);
            // Only CONNECTED_FAIL is passed on, to whichever of the two listeners is set.
            if (state == BluetoothConnectState.CONNECTED_FAIL) {
                if(posListener != null){
                    posListener.onRequestQposDisconnected();
                }
                if(fingerPrintListener != null){
                    fingerPrintListener.onRequestQposDisconnected();
                }
            }
        }
    }


    public static VPosBluetooth getInstance() {
        if (instance == null) {
            instance = new VPosBluetooth();
        }
        return instance;
    }

    /**
     * Polls the bond state up to 120 times. BONDING sleeps 500 ms per pass, so the wait is about a
     * minute at most. BOND_NONE starts createBond once, and seeing NONE again after that counts as
     * failure. The method returns true when the device is bonded, false otherwise, and true on any
     * exception.
     */
    private boolean ensureBonded(BluetoothDevice device) {
        int autoBondCount = 0;
        boolean isPaired = false;
        try {
            // Bonding is skipped for the listed device models, which are reported as bonded.
            if (Build.MODEL.equals("HUAWEI D2-6070")) {
                return true;
            }
            if (Build.MODEL.equals("Lenovo A798t"))
                return true;
            Tip.d("VPosBluetoothbondtime====" + getBondTime());
            // For this model and brand, an existing bond is removed first so that the loop below
            // bonds again.
            if (Build.MODEL.equals("BL-915441") && Build.BRAND.equals("BL-915441")) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    BondHelper.removeBond(device);
                    isPaired = false;
                    Tip.i("+++++BluetoothDevice");
                }
            }
            for (int i = 0; i < 120; i++) {
                if (isPaired) {
                    break;
                }
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    autoBondCount = 0;
                    isPaired = true;
                    Tip.d("device bonded.");
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        Tip.d("VPosBluetoothbonding ...");
                        Thread.sleep(500);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        // A non-zero count means createBond was already tried and the state fell
                        // back to NONE, so bonding is given up.
                        if (autoBondCount != 0) {
                            Tip.d("VPosBluetoothbond failed");
                            break;
                        }
                        Tip.d("VPosBluetoothstart bond device");
                        BondHelper.createBond(device);
                        autoBondCount += 1;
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
            if (isPaired)
                return true;
            return false;
        } catch (Exception e) {
            // Any exception during bonding is reported as paired, so the connect attempt still
            // goes ahead.
            return true;
        }
    }

    /**
     * Set at the start of isConnected and cleared on its early returns and its failure path.
     */
    private boolean isOpening = false;


    /**
     * 10 × 1024 = 10240 bytes; onDataReceived drops any chunk that would push the buffer past this
     * limit.
     */
    private static final int BUFFER_SIZE = 1024 * 10;

    @Override
    public boolean isConnected() {
        // Blocks the caller through sleeps, bonding and a polling loop; it returns true at once
        // when the shared state already reads CONNECTED.
        isOpening = true;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            isOpening = false;
            return false;
        }
        if (bluetoothAddress == null || "".equals(bluetoothAddress)) {
            isOpening = false;
            return false;
        }
        if (BluetoothTools.getConnectState() == BluetoothConnectState.CONNECTED) {
            isOpening = false;
            isOpen = true;
            Tip.d("已连接返回true blueToothAddress: " + bluetoothAddress);
            return true;
        }

        // The recorded sockets are cleared before a new attempt, so only the socket from this
        // attempt is kept.
        connectedSockets.clear();
        boolean isPaired = false;
        setNeedQuit(false);
        // Get the BLuetoothDevice object
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothAddress);
        // Assigns the static field, so getDevice returns this device afterwards.
        this.device = device;

        if (isAutoBond()) {
            Tip.d("isAutoBondBeforeConnect");
            // On a repeat attempt (connect count above 1 and a non-zero count from
            // getWhatConnectCount), an existing bond may be removed, followed by a 2 s pause
            // before bonding again.
            if (getConnectCount() > 1 && getWhatConnectCount() != 0) {
                Tip.d("conect bluetooth: " + getConnectCount() + " ," + ": " + getWhatConnectCount());

                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (isNeedRemoveBond()) {
                        BondHelper.removeBond(device);
                        Tip.d("BondUtil.removeBond(device); " + device.getBondState());
                    }
                    Tip.d("removebond+++++BluetoothDevice");
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Tip.i("device state = " + device.getBondState());
            isPaired = ensureBonded(device);
            Tip.i("pair status:" + isPaired);

            // With auto-bond on, an unpaired device ends the attempt here with false.
            if (!isPaired) {
                if (getConnectCount() != 1) {
                    Tip.i("pair fail");
                    return false;
                }
            }
            if (!isPaired) {
                Tip.i("pair fail");
                return false;
            }
        }
        int connectWaiteSeconds = 0;
        Tip.i("开始链接 +++++++++++++++++++++++");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The state is set to CONNECTING before the thread starts, so the loop below cannot act on
        // CONNECTED or CONNECTED_FAIL left over from an earlier attempt.
        BluetoothTools.setConnectState(BluetoothConnectState.CONNECTING);
        connectThread = new ConnectThread(device, isAutoBond());
        connectThread.start();

        // The loop ends on CONNECTED, CONNECTED_FAIL, a quit request or the counter limit. Each
        // pass sleeps at least 1 ms, so a bond time of 3 allows 1000 × 30 = 30000 passes, or at
        // least 30 s.
        while (true) {
            if (BluetoothTools.getConnectState() == BluetoothConnectState.CONNECTED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Tip.i("开启线程查询pos状态");
                // The data thread reads from the socket that ConnectThread published in its static
                // field, and that socket is recorded for later teardown.
                ioThread = new com.gardazo.xpos.bluetoothUtil.DataThread(ConnectThread.connectedSocket, listener);
                ioThread.running = true;
                ioThread.start();
                isOpen = true;
                connectedSockets.add(ConnectThread.connectedSocket);
                break;
            }
            if (BluetoothTools.getConnectState() == BluetoothConnectState.CONNECTED_FAIL) {
                Tip.d("open false+++");
                isOpen = false;
                break;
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
            if (connectWaiteSeconds++ >= 1000 * (getBondTime() * 10)) {
                isOpen = false;
                Tip.i("时间超出连接");
                break;
            }
        }
        // On failure the local device variable is nulled while the static field keeps its value;
        // disconnectBluetooth also unregisters the state receiver, and then the connect thread is
        // cancelled.
        if (!isOpen) {
            if (device != null) {
                device = null;
            }
            disconnectBluetooth();
            connectThread.cancel();
            connectThread = null;
        }
        if (!isOpen)
            isOpening = false;
        return isOpen;
    }

    protected boolean isDeviceConnected() {
        return BluetoothTools.getConnectState() == BluetoothConnectState.CONNECTED;
    }

    protected boolean isAndroidMode() {
        return isAndroidMode;
    }

    protected void setAndroidMode(boolean androidMode) {
        isAndroidMode = androidMode;
    }

    @Override
    public void close() {
        Tip.w("[VPosBluetooth] close()");
        // The quit flag makes the read loops and the connect wait loop stop; the data thread and
        // the sockets are left running until disconnectBluetooth.
        setNeedQuit(true);
        if(isOpen) {
            synchronized (obj) {
                isOpen = false;
            }
        }
    }

    //------------------------------------------------------------------

    private volatile byte[] receiveBuffer = new byte[BUFFER_SIZE];
    /**
     * Count of valid bytes at the front of receiveBuffer; onDataReceived advances it and
     * resetState sets it back to 0.
     */
    private int receiveLength = 0;

    @Override
    protected void resetState() {
        // Zeroes only the bytes in use. When the buffer is already empty it still zeroes indexes
        // 0–3, so stale marker and length bytes read as zero.
        if (receiveLength != 0) {
            for (int i = 0; i < receiveLength; i++) {
                receiveBuffer[i] = 0;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                receiveBuffer[i] = 0;
            }
        }
        receiveLength = 0;
    }

    @Override
    public byte[] read3() {
        try {
            // The update flag picks the frame format to wait for; any exception yields an empty
            // array.
            if (isUpdate()) {
                Tip.d("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                Tip.d("readNormalResponse :read");
                return readNormalResponse();
            }
        } catch (Exception e) {
        }
        return new byte[0];
    }

    /**
     * Busy-waits for a frame that starts with 'D','P', carries a two-byte length at indexes 4–5
     * and is 12 + len bytes long in total. Index 11 must equal the XOR of every other byte; for
     * example, with len = 4 the frame is 16 bytes and XOR of bytes 0–10 and 12–15 must match byte
     * 11.
     */
    private synchronized byte[] readUpdateResponse() {
        byte[] d = new byte[0];
        try {
            Tip.w("read buf len == " + receiveLength);

            if (!isWriting) {
                Tip.d("Read:!isWrite");
                return d;
            }
            int len = 0;
            byte[] head = new byte[2];
            while (true) {
                if (!isDeviceConnected()) {
                    Tip.d("[VPosBluetooth--]read >> is not connected");
                    break;
                }
                if (isNeedQuit()) {
                    Tip.i("update isNeedQuit " + isNeedQuit());
                    return new byte[0];
                }

                // The header is checked once 6 bytes have arrived; a wrong marker returns an empty
                // array at once.
                if (receiveLength >= 6) {
                    Tip.i("read bug 6 ==" + Util.byteArray2Hex(receiveBuffer));
                    if (receiveBuffer[0] != 'D') {
                        Tip.d("head[0] != 'D'" + receiveBuffer[0]);
                        return new byte[0];
                    }
                    if (receiveBuffer[1] != 'P') {
                        Tip.d("head[1] != 'P'" + receiveBuffer[1]);
                        return new byte[0];
                    }
                    int x = 4;
                    for (int i = 0; i < head.length; i++) {
                        if (isNeedQuit()) {
                            Tip.d("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        head[i] = receiveBuffer[x++];
                    }
                    len = Util.byteArrayToInt(head);
                }

                // With a non-zero length it waits for at least 13 bytes. With len still 0 it goes
                // on to the size check, which a 12-byte buffer would pass as a frame with no
                // payload.
                if (receiveLength < 13 && len != 0)
                    continue;
                byte[] outData;
                Tip.d("outData read_buf_len11: " + receiveLength + " : " + len);
                if (receiveLength == 12 + len) {
                    outData = new byte[12 + len];
                    // Sleeps 10 ms before copying the frame out of the shared buffer.
                    Thread.sleep(10);
                    System.arraycopy(receiveBuffer, 0, outData, 0, 12 + len);
                    Tip.d("Read outData11: " + Util.byteArray2Hex(outData));
                    byte check = 0;
                    for (int i = 0; i < outData.length; i++) {
                        if (i == 11)
                            continue;
                        check ^= outData[i];
                    }
                    Tip.d("crc: " + check + ", check: " + outData[11]);
                    if (check != outData[11]) {
                        Tip.d("-------crc error------------- " + check);
                        return new byte[0];
                    }
                    Tip.d("Read outData22: " + Util.byteArray2Hex(outData));

                    return outData;
                }
            }
        } catch (Exception e) {
            Tip.e("Read exception : " + e.toString());
            d = new byte[0];
            e.printStackTrace();
        }
        Tip.d("-----------------------return" + d.length + "return-----------");

        return d;
    }

    /**
     * Waits for a frame that starts with 'M', whose bytes 1–2 give a length to which 4 is added;
     * for example, 'M',0x01,0x05 gives 256 + 5 + 4 = 265. It returns the frame when the buffer
     * holds exactly that many bytes, and an empty array when it holds more.
     */
    private byte[] readNormalResponse() {
        byte[] d = new byte[0];
        int need_read_len = 0;
        int len = 0;
        int old_len = 0;
        try {
            // Returns at once unless receiver mode is on or the last write succeeded.
            if (!isReceiver() && !isWriting) {
                Tip.i("readNormalResponse = isReceiver" + isReceiver() + " isWrite " + isWriting);
                return d;
            }
            while (true) {
                if (!isDeviceConnected()) {
                    Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                    d = new byte[0];
                    return d;
                }
                len = receiveLength;
                if (len > 0 && len != old_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                if (len > 3) {

                    if (receiveBuffer[0] != 'M') {
                        Tip.w("read buf len == " + receiveLength + " read buf = " + Util.byteArray2Hex(receiveBuffer));

                        // Without the 'M' marker, the buffer is returned raw only when
                        // returnRawResponse is set; otherwise the result is empty.
                        if (returnRawResponse) {
                            d = new byte[receiveLength];
                            System.arraycopy(receiveBuffer, 0, d, 0, receiveLength);
                        }
                        break;
                    }
                    // Java bytes are signed, so a low length byte of 0xC8 reads as -56 and becomes
                    // 200 after adding 256.
                    need_read_len = receiveBuffer[2];
                    if (need_read_len < 0)
                        need_read_len += 256;
                    need_read_len += receiveBuffer[1] * 256;

                    need_read_len += 4;
                    Tip.i("need_read_len = " + need_read_len + " len = " + len);
                    if (need_read_len == len) {
                        d = new byte[len];
                        System.arraycopy(receiveBuffer, 0, d, 0, len);
                        break;
                    } else if (need_read_len < len) {
                        Tip.w("read >> need_read_len = " + need_read_len + " len =" +  len);
                        break;
                    }
                }
                // The quit flag is checked only while no frame is complete; the loop spins without
                // sleeping between passes.
                if (isNeedQuit()) {
                    Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    d = new byte[0];
                    return d;
                }
            }
        } catch (Exception e) {
            d = new byte[0];
            e.printStackTrace();
            Tip.i("readNormalResponse = " + e.toString());

        }
        Tip.w("Read:" + Util.byteArray2Hex(d));
        return d;
    }

    /**
     * Holds the latest readPartialData result; doTrade acts on the returned reference.
     */
    byte[] lastPacket = new byte[]{};
    /**
     * A shared sentinel that callers compare by reference, which tells it apart from new
     * zero-length arrays that mean "discard".
     */
    private static final byte[] PENDING_PACKET = new byte[0];
    int expectedLength = 0;

    /**
     * Buffer length seen on the previous call, compared with the current receiveLength.
     */
    int lastLength = 0;

    /**
     * A call that does not yet complete a frame returns PENDING_PACKET, and one that sees no 'M'
     * marker returns an empty array.
     */
    private byte[] readPartialData() {
        // Makes one pass with no waiting and reads the same header as readNormalResponse. It
        // returns null when disconnected, and a quit request replaces any result with an empty
        // array.
        try {
            if (!isDeviceConnected()) {
                Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int len = receiveLength;
            if (len > 0 && len != lastLength) {
                byte[] prbuf = new byte[len];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
            }
            lastLength = len;
            if (len > 3) {
                Tip.i("部分数据判断");
                if (receiveBuffer[0] != 'M') {
                    lastPacket = new byte[0];
                    return lastPacket;
                }
                expectedLength = receiveBuffer[2];
                Tip.i("应该读取的数据长度"+expectedLength);
                if (expectedLength < 0)
                    expectedLength += 256;
                expectedLength += receiveBuffer[1] * 256;

                // Adds 4 to the declared length; for example, a header of 0x00,0x10 expects 16 + 4
                // = 20 bytes in the buffer.
                expectedLength += 4;

                if (expectedLength == len) {
                    lastPacket = new byte[len];
                    System.arraycopy(receiveBuffer, 0, lastPacket, 0, len);
                } else if (expectedLength < len) {
                    // data exception, received extra length islarger than command length
                    lastPacket = new byte[1];
                } else {
                    lastPacket = PENDING_PACKET;
                }
            } else {
                lastPacket = PENDING_PACKET;
            }
            // timeout automatically stops
            if (isNeedQuit()) {
                Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
                lastPacket = new byte[0];
            }
        } catch (Exception e) {
            Tip.i("异常返回数据位0");
            lastPacket = new byte[0];
            e.printStackTrace();
        }
        return lastPacket;
    }

    /**
     * When true, write splits messages into CHUNK_SIZE pieces; when false, it sends the whole
     * message in one sendHex call.
     */
    private boolean isChunkedWrite = true;
    private static final int CHUNK_SIZE = 128;

    public void setChunkedWrite(boolean status) {
        this.isChunkedWrite = status;
    }

    @Override
    public void write(byte[] msgArr) {
        // The buffer and receiver mode are cleared before sending so that the reply is read from
        // index 0, and isWriting stays false until a send succeeds.
        resetState();
        setReceiver2(false);
        setWriting(false);
        boolean isR = false;
        if (!TextUtils.isEmpty(Util.byteArray2Hex(msgArr))) {
            Tip.d("Write:" + Util.byteArray2Hex(msgArr));
        }
        if (!isChunkedWrite) {
            isR = sendHex(Util.byteArray2Hex(msgArr));
        } else {
            // data is sent in packets of CHUNK_SIZE bytes, the remainder in a last packet
            int len = msgArr.length;
            // In chunked mode, an empty message or one longer than 1024 bytes is not sent and
            // isWriting stays false. For example, 300 bytes go as two 128-byte chunks from offsets
            // 0 and 128, then a 44-byte remainder from offset 256.
            if (len == 0 || len > 1024) {
                return;
            }
            int m = (len / CHUNK_SIZE);
            int mBytes = 0;
            while (m-- != 0) {
                byte[] ad = new byte[CHUNK_SIZE];
                System.arraycopy(msgArr, mBytes, ad, 0, CHUNK_SIZE);
                isR = sendHex(Util.byteArray2Hex(ad));
                // A failed chunk stops the write with isWriting false.
                if (!isR) {
                    setWriting(false);
                    return;
                }
                len -= CHUNK_SIZE;
                mBytes = mBytes + CHUNK_SIZE;
                try {
                    // Pauses 20 ms between full chunks; no pause follows the remainder.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (len != 0) {
                byte[] ad = new byte[len];
                System.arraycopy(msgArr, mBytes, ad, 0, len);
                isR = sendHex(Util.byteArray2Hex(ad));
            }
        }
        // isWriting reflects the last sendHex result, which is what the read methods check.
        setWriting(isR);
    }

    /**
     * Returns true for any non-empty string, even when there is no data thread to write to.
     */
    private boolean sendHex(String out) {
        isWriting = false;
        String message = out;
        if (message.length() > 0) {

            if (ioThread != null)
                ioThread.write(message);
            isWriting = true;
        }
        return isWriting;
    }

    @Override
    protected void destroy() {
        // close raises the quit flag first, then disconnectBluetooth tears down the thread, the
        // sockets, the receiver and the address.
        close();
        disconnectBluetooth();
    }

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }

    @Override
    protected void setOpenReceiver(boolean flag) {
        this.isReceiverOpen = flag;
    }

    private boolean isReceiverOpen = false;
    public boolean stateFlag = false;

    protected void onStart() {
    }

    protected void onStop() {
        // Only the running flag is cleared; the thread object, the sockets and the address stay as
        // they are.
        if (ioThread != null) {
            ioThread.running = false;
        }
    }

    /**
     * Handles adapter state broadcasts. On STATE_OFF it tears down the link and tells posListener
     * the device is gone; the other states are only logged.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Tip.i("===-------====" + action);

            // Setting CONNECTED here is what the polling loop in isConnected waits for.
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                Tip.i("蓝牙已连接");
                BluetoothTools.setConnectState(BluetoothConnectState.CONNECTED);
            }
            // When state changed
            else if (!"ACTION_DATA_TO_GAME".equals(action)
                    && BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // An intent without the extra yields 1000, which falls to the default branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1000);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Tip.i("蓝牙已关闭");
                        disconnectBluetooth();
                        if (posListener != null) {
                            posListener.onRequestQposDisconnected();
                        }
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Tip.i("蓝牙正在关闭");
                        break;

                    case BluetoothAdapter.STATE_ON:
                        Tip.i("蓝牙已开启");
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        Tip.i("蓝牙正在打开");
                        break;

                    default:
                        Tip.i("BlueToothError 蓝牙状态未知");
                        break;
                }
            }
        }
    };

    /**
     * Recomputed in onDataReceived each time data arrives while expectedResponse is non-empty.
     */
    private boolean isResponseMatched = false;
    private String expectedResponse;

    @Override
    public boolean checkAddress(String cheresponse) {
        // Returns the flag computed by the latest onDataReceived, so a match against the value
        // stored now can show up only on a later call, after more data has arrived.
        expectedResponse = cheresponse;
        return isResponseMatched;

    }
}
