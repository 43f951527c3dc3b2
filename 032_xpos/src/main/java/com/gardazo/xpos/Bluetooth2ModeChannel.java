/*
 * Drives a Bluetooth link to a POS device through ConnService, as a lazily created singleton
 * PosChannel. init creates the service and state receiver, and setAddress stores the target. open
 * then waits for bonding, asks ConnService to connect and polls its static connection state until
 * it connects, fails, is cancelled or times out. Incoming bytes arrive as handler messages and are
 * appended to a shared receive buffer. write clears that buffer, sends the request as hex text and
 * marks a reply as pending; read then polls the buffer until one complete frame is present.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gardazo.xpos.bluetooth2mode.ConnService;
import com.gardazo.xpos.bluetooth2mode.ConnectionStates;

public class Bluetooth2ModeChannel extends PosChannel {


    // Debugging
    public static final String TAG = "VPosBluetooth_2mode";
    /**
     * OUTGOING_MSG_ACTION is the action sendMessageBroadcast uses when the handler echoes written
     * bytes.
     */
    public final static String NOTIFY_UI_ACTION = "NOTIFY_UI";
    public final static String INCOMING_MSG_ACTION = "INCOMING_MSG";
    public final static String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
    public final static String ALERT_MSG_ACTION = "ALERT_MSG";
    public final static String DEVICE_ADDRESS_KEY = "device_address";
    public final static String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";
    /**
     * These are the what codes of handler messages from ConnService; handleMessage acts on
     * MSG_DEVICE_NAME, MSG_DEVICE_CONNECTED, MSG_READ and MSG_WRITE and ignores any other code.
     */
    public final static int MSG_DEVICE_CONNECTED = 1000000001;
    public final static int MSG_READ = 1000000002;
    public final static int MSG_WRITE = 1000000003;
    public final static int MSG_DEVICE_NAME = 1000000004;
    public final static String TOAST_KEY = "toast";
    public final static int MSG_TOAST = 1000000005;
    public final static int MSG_ALERT = 1000000006;
    // Connection status
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;

    /**
     * Static, so it is shared by every instance. open sets it, and close, an empty setAddress or a
     * failed open clear it; isConnected does not read it.
     */
    private static boolean connected = false;//Connection Status
    /**
     * Set only after writeString has handed a request to a connected service. Both read paths
     * return an empty array while it is false, so a read with no prior write returns at once.
     */
    private boolean writePending = false;

    /**
     * Lock taken only by close when it clears connected.
     */
    private Object obj = new Object();
    /**
     * Singleton that getInstance creates on first use; clearInstance lets the next getInstance
     * build a fresh object.
     */
    private static Bluetooth2ModeChannel instance = null;
    private String address = "";

    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean isConnected() {
        // Reports the live state from ConnService rather than the connected flag. It returns false
        // before any service exists, or after the adapter-off branch of the receiver has dropped
        // the service.
        if (connService == null) {
            return false;
        }
        return connService.getConnectedState();
    }

    @Override
    protected String getAddress() {
        return address;
    }

    private boolean disconnecting = false;

    // Disconnect bluetooth connection
    private void disconnectBt() {
        LogUtil.debug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + address + "isDisconnectFlag: " + disconnecting);
        // The flag makes a nested call return while a disconnect is in progress, so
        // disconnectDevice is not issued twice for the same address.
        if (disconnecting) {
            return;
        }
        disconnecting = true;
        LogUtil.debug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + address);

        if (address != null && !"".equals(address)) {
            //Disconnect bluetooth connection
            LogUtil.debug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>mConnService+ " + connService);

            if (connService != null) {

                // The 150 ms pause before disconnectDevice and the 200 ms pause after it make this
                // call block the caller for at least 350 ms.
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connService.disconnectDevice(address.trim());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The address is cleared only when a service existed. With no service, the address
                // is kept even though no disconnect was sent.
                address = "";
            }
        }
        disconnecting = false;

    }

    @Override
    protected void setAddress(String blueToothAddress) {
        LogUtil.debug("[VPosBluetooth_2mode--]" + blueToothAddress);
        // A non-empty address is only stored here; connecting waits for open. Null or empty clears
        // connected, disconnects the previously stored address and leaves the address empty.
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {//Not empty
            LogUtil.info("[VPosBluetooth_2mode--]------address is" + blueToothAddress);

            address = blueToothAddress;
        } else {
            LogUtil.info("[VPosBluetooth_2mode--]------address is null");
            connected = false;
            disconnectBt();
            address = "";
        }

    }

    // Member fields

    private ConnService connService = null;
    private BluetoothDevice connectedDevice = null;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first constructs the singleton, and handleMessage runs there. setupService hands it to
     * ConnService, which posts connection, read and write events to it.
     */
    private Handler messageHandler = new Handler() {
        public String deviceName = null;

        @Override
        public void handleMessage(Message msg) {
            LogUtil.debug("[VPosBluetooth_2mode--]" + msg.what);
            switch (msg.what) {
                case MSG_DEVICE_NAME:
                case MSG_DEVICE_CONNECTED:
                    // Name and connect messages are handled alike: the BluetoothDevice in msg.obj
                    // is stored and its name is logged.
                    connectedDevice = (BluetoothDevice) msg.obj;
                    deviceName = connectedDevice.getName();
                    Log.w(TAG, "[handleMessage] Device name: " + deviceName);

                    break;
                case MSG_READ:
                    int len = msg.arg1;
                    byte[] readBuf = (byte[]) msg.obj;

                    // A chunk is appended at readLength only if the total stays within 10240
                    // bytes. Otherwise the whole chunk is dropped and readLength is unchanged.
                    // Example: 10200 bytes buffered plus a 50-byte chunk gives 10250, so those 50
                    // bytes are discarded.
                    if (readLength + len <= BUFFER_SIZE) {
                        System.arraycopy(readBuf, 0, readBuffer, readLength, len);
                        readLength += len;
                        LogUtil.debug("MESSAGE_READ" + readLength);

                    }
                    break;
                case MSG_WRITE: {
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    // The written bytes are sent out as text in an OUTGOING_MSG broadcast, with
                    // arg2 as the counter. This needs the mContext that init stores.
                    sendMessageBroadcast(writeMessage, OUTGOING_MSG_ACTION, msg.arg2);
                }
                break;
            }

        }
    };

    /**
     * The broadcast carries the text under extra STR and the counter under extra COUNTER.
     */
    private void sendMessageBroadcast(String str, String action, int counter) {
        String displayString = null;
        displayString = str;
        Intent i = new Intent(action);
        i.putExtra("STR", displayString);
        i.putExtra("COUNTER", counter);
        mContext.sendBroadcast(i);
    }


    // -----------------------------This code receives
    private static final int BUFFER_SIZE = 10240;
    private byte[] readBuffer = new byte[BUFFER_SIZE];//Receive Buffer
    /**
     * The handler writes this length and the read loops poll it on the caller's thread; volatile
     * makes each poll see the latest value.
     */
    private volatile int readLength = 0;// Receive Length

    /**
     * Rewinds the buffer so the reply to the next write starts at offset 0. Zeroing the first four
     * bytes wipes the old header bytes, so the read loops cannot take leftover data for the start
     * of a new frame.
     */
    private void resetReadBuffer() {
        int i = 0;
        readLength = 0;
        for (i = 0; i < 4; i++) {
            readBuffer[i] = 0;
        }
        return;
    }

    private Bluetooth2ModeChannel() {

    }

    private Context mContext;

    public static Bluetooth2ModeChannel getInstance() {
        if (instance == null) {
            instance = new Bluetooth2ModeChannel();
        }
        return instance;
    }

    private BluetoothStateReceiver stateReceiver;

    /**
     * Returns true once the device reports BOND_BONDED. If it is unbonded, one bond request is
     * started through BtBondHelper. It gives up when the device drops back to BOND_NONE after that
     * request, or when the pass budget runs out.
     */
    private boolean waitForBond(BluetoothDevice device) {
        int during = 0;
        boolean bonding = false;
        boolean isPaired = false;
        // On these two models the bond state is not checked at all, and the device is reported as
        // paired.
        if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
            return true;
        }
        LogUtil.debug("VPosBluetooth_2modebondtime====" + bondTime);
        // Each pass that does not find a bond sleeps 500 ms, so bondTime * 2 passes come to about
        // bondTime seconds. Example: bondTime 15 allows 30 passes, about 15 s. With bondTime 0 the
        // loop never runs and the result is false.
        while (during < bondTime * 2 && !isPaired) {

            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                isPaired = true;
                bonding = false;
                LogUtil.debug("VPosBluetooth_2modedevice bonded.");
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {

                try {
                    LogUtil.debug("VPosBluetooth_2modebonding ...");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    // BOND_NONE after a bond request has already started means pairing ended
                    // without a bond, so the wait stops and reports failure.
                    if (bonding) {
                        LogUtil.debug("VPosBluetooth_2modebond failed");
                        break;
                    }
                    LogUtil.debug("VPosBluetooth_2modestart bond device");
                    com.gardazo.xpos.bluetooth2mode.BtBondHelper.bond(device);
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
            during++;
        }
        if (isPaired) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean open() {
        LogUtil.debug("[VPosBluetooth_2mode--] open " + connService);
        ConnectionStates.ConnState state;
        int counter = 0;

        // The service is created on demand, so open also works after the receiver dropped the
        // service when the adapter turned off.
        if (null == connService) {
            setupService();
        }
        // A disabled adapter makes open fail at once, without checking the address.
        if (connService.isEnabled() == false) {
            return false;
        }
        state = com.gardazo.xpos.bluetooth2mode.ConnService.getConnectionState();
        // If the static state already reads CONNECTED, open returns true without bonding or
        // reconnecting.
        if (state == com.gardazo.xpos.bluetooth2mode.ConnectionStates.ConnState.CONNECTED) {// if connected
            return true;
        } else {
            if (address==null||"".equals(address)) {
                return false;
            }
            setClosed(false);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

            // Pairing must succeed before connect is called. A pairing failure returns false
            // without calling disconnectBt, so the address is kept.
            boolean isPaired = waitForBond(device);
            if (!isPaired) {
                return false;
            }

            connService.connect(device);

            // Wait until the connection succeeds, fails, is interrupted or times out
            while (true) {

                // NOCONNECT keeps the loop waiting, like any other in-between state. Only
                // CONNECTED (after a further 100 ms pause) or CONNECTED_FAIL ends the loop with a
                // result.
                if (com.gardazo.xpos.bluetooth2mode.ConnService.getConnectionState() == com.gardazo.xpos.bluetooth2mode.ConnectionStates.ConnState.NOCONNECT
                        || com.gardazo.xpos.bluetooth2mode.ConnService.getConnectionState() == com.gardazo.xpos.bluetooth2mode.ConnectionStates.ConnState.CONNECTED) {
                    if (com.gardazo.xpos.bluetooth2mode.ConnService.getConnectionState() == com.gardazo.xpos.bluetooth2mode.ConnectionStates.ConnState.CONNECTED) {
                        try {
                            Thread.sleep(100);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connected = true;
                        break;
                    }
                } else {
                    if (com.gardazo.xpos.bluetooth2mode.ConnService.getConnectionState() == com.gardazo.xpos.bluetooth2mode.ConnectionStates.ConnState.CONNECTED_FAIL) {
                        LogUtil.debug("open false");
                        connected = false;
                        break;
                    }
                }


                // user-interrupt
                if (isNeedQuit()) {
                    connected = false;
                    break;
                }

                try {
                    Thread.sleep(1);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The loop makes at most 20001 polls, each sleeping 1 ms, so it waits at least
                // about 20 s before giving up.
                if (counter++ >= 20000) {

                    connected = false;
                    break;
                }
            }
            LogUtil.debug("[VPosBluetooth_2mode] BluetoothConnModel.getConnected_state(): " + com.gardazo.xpos.bluetooth2mode.ConnService.getConnectionState());
            // Every unsuccessful end (failure, cancel or timeout) disconnects and clears the
            // address, so a retry needs setAddress again.
            if (!connected) {
                disconnectBt();
            }
        }
        return connected;

    }


    @Override
    public void close() {
        // close only marks the channel closed and clears the flag; the Bluetooth link itself stays
        // up.
        setClosed(true);
        if (connected) {
            synchronized (obj) {
                connected = false;
            }
        }
    }


    @Override
    public byte[] read() {

        // isUpdating selects the frame format: 'D''P' frames with a check byte while updating, 'M'
        // frames otherwise.
        if (isUpdating()) {
            LogUtil.debug("Read:readUpdateResponse");
            return readUpdateResponse();
        } else {
            // read
            return readResponse();
        }
    }

    /**
     * Waits for a frame that starts with 'D','P'. The two bytes at offsets 4 and 5, decoded by
     * ByteUtils.bytesToInt, give the payload length len; the whole frame is len + 12 bytes, and
     * byte 11 must equal the XOR of every other byte. It returns the frame, or an empty array on
     * disconnect, cancel, a bad header, a check mismatch or an exception.
     */
    private byte[] readUpdateResponse() {
        int len = 0;
        byte[] b = new byte[0];

        {
            try {
                if (!writePending) {
                    LogUtil.debug("Read:!isWrite");
                    return b;
                }

                byte[] lens = new byte[2];

                // The loop polls readBuffer with no pause between passes until a frame completes
                // or an exit condition occurs.
                do {
                    if (!connService.getConnectedState()) {
                        LogUtil.debug("[VPosBluetooth_2mode--]read >> is not connected");
                        return b;
                    }

                    // user-interrupt
                    if (isNeedQuit()) {
                        return new byte[0];
                    }
                    int j = 4;
                    // The header is checked only once six bytes exist. Until then len stays 0, and
                    // the completeness test below cannot pass because it needs at least 12 bytes.
                    if (readLength >= 6) {
                        if (readBuffer[0] != 'D') {
                            LogUtil.debug("head[0] != 'D'");
                            return new byte[0];
                        }
                        if (readBuffer[1] != 'P') {
                            LogUtil.debug("head[1] != 'P'");
                            return new byte[0];
                        }

                        for (int i = 0; i < lens.length; i++) {
                            if (isNeedQuit()) {
                                LogUtil.debug("超时超时超时超时超时6");
                                return new byte[0];
                            } else {
                                lens[i] = readBuffer[j++];
                            }
                        }

                        len = ByteUtils.bytesToInt(lens);
                    }
                    // Have read enough data?

                    if ((readLength >= 13 || len == 0) && readLength >= len + 12) {

                        // The frame is complete once readLength reaches len + 12, and at least 13
                        // unless len is 0. Example: len 20 needs 32 bytes. Bytes past the frame
                        // are left in the buffer and not returned.
                        b = new byte[len + 12];
                        System.arraycopy(readBuffer, 0, b, 0, len + 12);
                        LogUtil.debug("Read: " + ByteUtils.bytesToHex(b));
                        int index = 0;
                        byte crc = 0;
                        // The check byte at index 11 is skipped, and every other byte is XORed in.
                        // Example: frame bytes 0x01, 0x02 and 0x03 outside index 11 give 0x00, so
                        // b[11] must be 0x00.
                        for (index = 0; index < b.length; index++) {
                            if (index == 11) {
                                continue;
                            }
                            crc = (byte) (b[index] ^ crc);
                        }
                        LogUtil.debug("crc: " + crc + ", check: " + b[11]);
                        if (crc != b[11]) {
                            LogUtil.debug("-------crc error------------- " + crc);
                            b = new byte[0];
                        }
                        break;
                    }


                } while (true);
            } catch (Exception e) {
                LogUtil.error("Read:" + e.toString());
                b = new byte[0];
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Waits for an 'M' frame. Byte 2 is read unsigned as the low byte, byte 1 times 256 is the
     * high part, and 4 is added for the overhead, which gives the full length. Example: 'M', 0x00,
     * 0x05 means 9 bytes in all. It returns empty on disconnect, cancel, a wrong first byte, an
     * overrun or an exception.
     */
    private byte[] readResponse() {
        int oldLen = 0;
        int len = 0;
        byte[] b = new byte[0];
        try {
            if (!writePending) {
                return b;
            }

            do {
                if (!connService.getConnectedState()) {
                    LogUtil.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    return b;
                }

                {
                    len = readLength;
                    if (len > 0 && len != oldLen) {
                        byte[] prbuf = new byte[len];
                        System.arraycopy(readBuffer, 0, prbuf, 0, len);
                    }
                    oldLen = len;
                    if (len > 3) {
                        // no-spec check..
                        if (readBuffer[0] != 'M') {
                            // A first byte other than 'M' ends the wait with an empty result.
                            break;
                        }
                        int needRecvLen = 0;
                        if (readBuffer[2] < 0) {
                            needRecvLen = (256 + readBuffer[2]);
                        } else {
                            needRecvLen = readBuffer[2];
                        }
                        needRecvLen += (256 * readBuffer[1]);
                        needRecvLen += 4;
                        // Only an exact length match returns data. More bytes than the header
                        // announces also end the wait, with an empty result.
                        if (needRecvLen == len) {

                            b = new byte[len];
                            System.arraycopy(readBuffer, 0, b, 0, len);
                            break;

                        }
                        // overflow
                        if (needRecvLen < len) {
                            break;
                        }
                    }
                }


                // user-cancel
                if (isNeedQuit()) {
                    LogUtil.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    b = new byte[0];
                    break;
                }


            } while (true);
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Write information to POS machine as a hex string
     */
    @Override
    public void write(byte[] msgArr) {
        // The bytes go out as their hex string, through writeString.
        LogUtil.debug("Write:" + ByteUtils.bytesToHex(msgArr));
        writeString(ByteUtils.bytesToHex(msgArr));

    }

    private void writeString(String msgArr) {
        // The buffer is reset before sending so the reply starts at offset 0. writePending becomes
        // true only if a connected service takes the string; otherwise read returns empty at once.
        resetReadBuffer();
        writePending = false;
        LogUtil.debug("writeString mConnService.getConnectedState(): " + (connService != null && connService.getConnectedState()));

        if (connService != null) {
            if (connService.getConnectedState()) {
                writePending = true;
                connService.write(msgArr);

            }
        }


    }

    @Override
    protected boolean init(android.content.Context context) {
        // The context is stored before setupService, because setupService registers receivers on
        // it, and the handler later broadcasts through it.
        mContext = context;
        setupService();
        return true;
    }

    @Override
    protected void destroy() {
        // destroy disconnects first, then unregisters the state receiver and clears it, so a later
        // setupService starts from no receiver.
        disconnectBt();
        if (mContext != null) {
            if (stateReceiver != null) {
                mContext.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
        }
    }


    private void setupService() {
        if (connService == null) {
            connService = new ConnService(mContext, messageHandler);
        }

        // Unregistering the previous receiver first keeps repeated setupService calls from leaving
        // several receivers registered.
        if (null != stateReceiver) {
            mContext.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        stateReceiver = new BluetoothStateReceiver();
        // One receiver object is registered under two filters, so a single unregisterReceiver call
        // removes both registrations.
        mContext.registerReceiver(stateReceiver, new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED));
        mContext.registerReceiver(stateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));

    }

    public class BluetoothStateReceiver extends BroadcastReceiver {

        public BluetoothStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.error("VPosBluetooth_2mode** ON RECEIVE **" + action); //$NON-NLS-1$

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                LogUtil.warn(TAG + "[onReceive] ACTION_STATE_CHANGED");

                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        LogUtil.warn(TAG + "[onReceive] current state = ON");
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogUtil.warn(TAG + "[onReceive] current state = TURNING_ON");
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogUtil.warn(TAG + "[onReceive] current state = TURNING_OFF");
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        LogUtil.warn(TAG + "[onReceive] current state = OFF");
                        // When the adapter turns off, the service is ended and dropped.
                        // isConnected then reports false, writeString sends nothing, and the next
                        // open, setBondTime or init builds a new ConnService.
                        connService.terminated();
                        connService = null;
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Bundle extras = intent.getExtras();
                BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                // Acts only on an ACL disconnect of the device at address. It sets the shared
                // state to DISCONNECTED and marks the channel closed.
                if (device.getAddress().equalsIgnoreCase(address.trim())) {
                    com.gardazo.xpos.bluetooth2mode.ConnService.setConnectionState(com.gardazo.xpos.bluetooth2mode.ConnectionStates.ConnState.DISCONNECTED);
                    if (connService != null) {
                        connService.disconnectDevice(device.getAddress());
                    }
                    setClosed(true);
                }
                LogUtil.warn(TAG + "BT connection was disconnected!" + device.getAddress());
            } else {
                LogUtil.error(TAG + "another action: " + action);
            }
        }
    }

    private int bondTime;

    /**
     * Stores the time budget that waitForBond uses and passes it to the service, creating the
     * service first if needed. setupService calls mContext.registerReceiver, so init must run
     * before the first call.
     */
    public void setBondTime(int bondtime) {
        bondTime = bondtime;
        if (connService == null) {
            setupService();
        }
        connService.setBondTime(bondtime);
    }
}
