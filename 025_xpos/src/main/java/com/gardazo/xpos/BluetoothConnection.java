/*
 * Keeps one Bluetooth link to a payment terminal on top of BluetoothConnService. open() connects
 * to the address stored by setDeviceAddress, then polls the service's class-wide connection state
 * until it connects, fails, is told to quit, or times out. write() hex-encodes outgoing bytes and
 * sends them in 128-byte pieces, and clears the receive buffer before each piece. Incoming bytes
 * reach receiveBuffer through ConnectionCallback. After a write, read() polls that buffer for a
 * complete frame; in receiver mode, doTrade() parses a frame the terminal sent on its own and
 * reports it to posService. A StateReceiver, registered only when the base class turned it on,
 * handles adapter and ACL broadcasts.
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

import com.gardazo.xpos.bluetooth2mode.Bluetooth2ModeConfig;
import com.gardazo.xpos.bluetooth2mode.BluetoothConnService;
import com.gardazo.xpos.bluetooth2mode.BluetoothConnState;
import com.gardazo.xpos.bluetooth2mode.BondHelper;

import java.util.Set;

/**
 * Singleton channel. Almost all of its state is per instance, except connected, which is static.
 */
public class BluetoothConnection extends BaseChannel {
    /**
     * Created lazily by getInstance and cleared by resetInstance, so the next getInstance call
     * builds a fresh object.
     */
    private static BluetoothConnection sInstance = null;

    /**
     * Target device address; the empty string, not null, means no device, and open() only connects
     * when this is non-empty.
     */
    private String deviceAddress = "";

    public static final String TAG = "VPosBluetooth_2mode";
    public static final String NOTIFY_UI = "NOTIFY_UI";
    public static final String INCOMING_MSG = "INCOMING_MSG";
    public static final String OUTGOING_MSG = "OUTGOING_MSG";
    public static final String ALERT_MSG = "ALERT_MSG";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";
    public static final int MESSAGE_STATE_CHANGE = 1000000001;
    public static final int MESSAGE_READ = 1000000002;
    public static final int MESSAGE_WRITE = 1000000003;
    public static final int MESSAGE_DEVICE_NAME = 1000000004;
    public static final String TOAST = "toast";
    public static final int MESSAGE_TOAST = 1000000005;
    public static final int MESSAGE_ALERT_DIALOG = 1000000006;
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    /**
     * Private, so instances come only from getInstance; the callback is built here because
     * initBluetooth later hands it to the connection service it creates.
     */
    private BluetoothConnection() {
        callback = new ConnectionCallback();
    }

    /**
     * Only drops the singleton reference; the current object's connection and receivers are left
     * as they are.
     */
    protected void resetInstance() {
        sInstance = null;
    }

    /**
     * Ready needs both a service object and the CONNECTED state, which is read from
     * BluetoothConnService and is shared class-wide rather than per instance.
     */
    @Override
    protected boolean isReady() {
        if (connService == null) {
            return false;
        }
        return BluetoothConnService.getConnectedState() == BluetoothConnState.State.CONNECTED;
    }

    @Override
    protected String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Guards disconnectBluetooth against re-entry; it is true for the whole teardown and cleared
     * at the end.
     */
    private boolean isDisconnecting = false;

    /**
     * Terminates the service, disconnects the current address and then drops connService, so the
     * next open() rebuilds it through initBluetooth; with an empty address only the flag changes,
     * and deviceAddress is cleared only when a service existed.
     */
    private void disconnectBluetooth() {
        AppLog.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + deviceAddress +
                "isDisconnectFlag: " + isDisconnecting);

        if (isDisconnecting) return;
        AppLog.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + deviceAddress);
        isDisconnecting = true;
        if (deviceAddress == null || "".equals(deviceAddress)) {
        } else {
            AppLog.d("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>mConnService+ " + connService);
            if (connService != null) {
                try {
                    // The 150 ms pause before teardown and the 200 ms pause after it block the
                    // caller for roughly 350 ms in total.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connService.terminated();
                connService.disconnect(deviceAddress.trim());
                connService = null;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                deviceAddress = "";
            }
        }
        isDisconnecting = false;
    }

    /**
     * Disconnects the given address but keeps connService; the stored address is cleared only when
     * it equals the argument, and the argument must not be null because trim() is called on it.
     */
    @Override
    protected void initAddress(String address) {
        if (connService != null) {
            connService.terminated();
            connService.disconnect(address.trim());
            if (deviceAddress == null || "".equals(deviceAddress)) {

            } else {
                if (deviceAddress.equals(address)) deviceAddress = "";
            }
        }
    }

    /**
     * Set when the address is cleared, so StateReceiver ignores the next ACL disconnect broadcast
     * once; the receiver then resets the flag.
     */
    private boolean skipDisconnectEvent = false;

    /**
     * A non-empty address is just stored for the next open(); null or empty instead tears down:
     * close() asks polling loops to quit, disconnectBluetooth releases the service, and the
     * address becomes empty.
     */
    @Override
    protected void setDeviceAddress(String blueToothAddress) {
        AppLog.d("[VPosBluetooth_2mode--]blueToothAddress： " + blueToothAddress);
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            AppLog.i("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
            deviceAddress = blueToothAddress;
        } else {
            skipDisconnectEvent = true;
            AppLog.i("[VPosBluetooth_2mode--]------address is null");
            connected = false;
            close();
            disconnectBluetooth();
            deviceAddress = "";
        }
    }

    /**
     * Static, so every instance shares it; open() sets it from the polling result, and close() and
     * setDeviceAddress clear it.
     */
    private static boolean connected = false;
    private BluetoothConnService.DataCallback callback = null;
    /**
     * Result of the last send in writeHex; readUpdateResponse returns empty at once unless a send
     * succeeded, and readNormalResponse needs either this flag or receiver mode.
     */
    private boolean isWrite = false;
    /**
     * Held only by close() while it clears connected.
     */
    private Object lock = new Object();

    /**
     * Appends each chunk the service delivers to receiveBuffer at offset receiveLength; a chunk
     * that would push the total past MAX_BUFFER_SIZE is dropped whole, e.g. 10200 bytes buffered
     * plus 100 new is discarded. In receiver mode every accepted chunk also runs doTrade, which
     * checks whether a full frame has arrived.
     */
    private class ConnectionCallback implements BluetoothConnService.DataCallback {
        @Override
        public void onDataReceived(byte[] buf, int len) {
            if ((receiveLength + len) <= MAX_BUFFER_SIZE) {
                System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
                receiveLength += len;
                byte[] temp = new byte[len];
                System.arraycopy(buf, 0, temp, 0, len);
                if (isReceiver()) {
                    setNeedQuit(false);
                    doTrade();
                }
            }

        }
    }

    public static BluetoothConnection getInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothConnection();
        }
        return sInstance;
    }

    /**
     * Polls the bond state up to 120 times. BONDED succeeds at once, BONDING waits 500 ms per
     * pass, and NONE starts a bond through BondHelper, so the worst case blocks for about 60
     * seconds; two specific models skip the check and report success.
     */
    private boolean ensurePaired(BluetoothDevice device) {
        // Check to see if it's already paired...
        boolean bonding = false;
        boolean isPaired = false;
        try {
            if (Build.MODEL.equals("HUAWEI D2-6070")) {
                return true;
            } else if (Build.MODEL.equals("Lenovo A798t")) {
                return true;
            }
            int during = 0;
            AppLog.d("VPosBluetooth_2modebondtime====" + getBondTime());
            for (; during < 120 && !isPaired; during++) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    isPaired = true;
                    bonding = false;
                    AppLog.d("VPosBluetooth_2modedevice bonded.");
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        AppLog.d("VPosBluetooth_2modebonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        // Seeing NONE again after createBond was called means the attempt ended
                        // without a bond, so the loop stops and the method returns false.
                        if (bonding) {
                            AppLog.d("VPosBluetooth_2modebond failed");
                            break;
                        }
                        AppLog.d("VPosBluetooth_2modestart bond device");
                        BondHelper.createBond(device);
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
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    // connection
    private BluetoothConnService connService = null;
    /**
     * True from the start of open() until StateReceiver sees the CONNECTED state, or until open()
     * fails; StateReceiver uses it to tell ACL events from a connect this class started apart from
     * ones it did not.
     */
    private boolean isConnecting = false;

    /**
     * Blocking connect. It returns true at once when the shared state already says CONNECTED,
     * returns false with no address or with Bluetooth off, and otherwise connects and polls.
     */
    @Override
    public boolean open() {
        isConnecting = true;
        AppLog.d("[VPosBluetooth_2mode] start getConnected_state(): " + BluetoothConnService.getConnectedState());
        // initBluetooth returns false when the adapter is off or setup throws, and open() passes
        // that result on.
        if (connService == null) {
            boolean s = initBluetooth(androidMode);
            if (!s) {
                return s;
            }
        }
        connService.setConnType(btConnType);
        if (!connService.isEnabled()) {
            isConnecting = false;
            return false;
        }
        // The state is static on BluetoothConnService, so a link made by an earlier call is reused
        // without reconnecting.
        if (BluetoothConnService.getConnectedState() == BluetoothConnState.State.CONNECTED) {
            isConnecting = false;
            connected = true;
            return true;
        } else if (deviceAddress != null && !"".equals(deviceAddress)) {
            // Clears any earlier quit request so a previous close() does not cut the polling loop
            // below short.
            setNeedQuit(false);
            connService.setBondTime(getBondTime());
            BluetoothDevice device;
            int i = 0;
            int time = 1;
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            // With auto-bonding on and the device not yet bonded, bonding is attempted first;
            // connect is called after it whatever the bonding result.
            if (isAutoBond() && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                boolean isPaired;
                isPaired = ensurePaired(device);
                AppLog.i("++++++++isPaired: " + isPaired);
                if (isPaired) {
                    connService.connect(device);
                } else {
                    connService.connect(device);
                }
            } else {
                connService.connect(device);
            }

            // Polls up to 20000 passes with a 1 ms sleep each, so at least about 20 seconds.
            // CONNECTED succeeds after an extra 100 ms pause, CONNECTED_FAIL fails, and a quit
            // request from close() or StateReceiver also fails.
            while (true) {
                if (BluetoothConnService.getConnectedState() != BluetoothConnState.State.NOCONNECT) {
                    if (BluetoothConnService.getConnectedState() == BluetoothConnState.State.CONNECTED) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connected = true;
                        break;
                    } else if (BluetoothConnService.getConnectedState() == BluetoothConnState.State.CONNECTED_FAIL) {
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
            } // End of while (true)
            AppLog.i("[VPosBluetooth_2mode] BluetoothConnModel.getConnected_state() end : "
                    + BluetoothConnService.getConnectedState());
            // On failure the service is torn down, so the next open() starts with a new one; on
            // success isConnecting stays true until StateReceiver sees the connected state.
            if (!connected) {
                disconnectBluetooth();
            }

            if (!connected) {
                isConnecting = false;
            }

            return connected;
        }
        isConnecting = false;
        return false;
    }

    /**
     * Starts from Bluetooth2ModeConfig; initBluetooth overwrites it with the mode it is given, and
     * the service receives the mode only when it is created.
     */
    private boolean androidMode = Bluetooth2ModeConfig.isAndroidMode();

    protected boolean isAndroidMode() {
        return androidMode;
    }

    protected void setAndroidMode(boolean isAndroid) {
        androidMode = isAndroid;
    }

    /**
     * Does not disconnect; it only requests quit, which ends the polling loops in open() and
     * read(), and clears the shared connected flag.
     */
    @Override
    public void close() {
        AppLog.i("[VPosBluetooth_2mode] close()");
        setNeedQuit(true);
        if (connected) {
            synchronized (lock) {
                connected = false;
            }
        }
    }

    /**
     * Frames are always assembled from index 0; receiveLength counts the valid bytes, and writeHex
     * and onCommandEnd reset it to zero.
     */
    private byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];
    private int receiveLength = 0;

    /**
     * reset the receive buffer
     */
    @Override
    protected void onCommandEnd() {
        // 重置接收缓冲区
        receiveLength = 0;
        // The first four bytes are zeroed as well, so checks that look at receiveBuffer[0] without
        // checking the length, such as the one in doTrade, do not see the previous frame's marker.
        for (int i = 0; i < 4; i++) {
            receiveBuffer[i] = 0;
        }
    }

    /**
     * The base class's update flag chooses the frame format; any exception gives an empty array.
     */
    @Override
    public byte[] read() {
        try {
            if (isUpdate()) {
                AppLog.d("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                return readNormalResponse();
            }
        } catch (Exception e) {
            return new byte[]{};
        }
    }

    /**
     * Update-mode frame: 'D','P' at index 0–1, a two-byte length field at index 4–5, len + 12
     * bytes in total, and an XOR check byte at index 11. It busy-waits without sleeping and stops
     * early on disconnect or a quit request.
     */
    private byte[] readUpdateResponse() {
        byte[] empty = new byte[]{};
        try {
            if (!isWrite)
            {
                AppLog.d("Read:!isWrite");
                return empty;
            }
            byte[] head = new byte[2];
            byte[] lens = new byte[2];
            int len = 0;
            int position = 0;
            byte[] outData;
            do {
                if (!connService.isConnected()) {
                    AppLog.d("[VPosBluetooth_2mode--]read >> is not connected");
                    return empty;
                }

                if (isNeedQuit()) {
                    return new byte[]{};
                }

                // With fewer than 6 bytes the length field has not arrived; continue re-tests the
                // loop condition, which keeps looping while len is still 0 and fewer than 12 bytes
                // are buffered.
                if (receiveLength < 6) { // to get the length
                    continue;
                }

                position = 4;
                head[0] = receiveBuffer[0];
                head[1] = receiveBuffer[1];

                if (head[0] != 'D') {
                    AppLog.d("head[0] != 'D'");
                    return new byte[]{};
                }

                if (head[1] != 'P') {
                   AppLog.d("head[1] != 'P'");
                    return new byte[]{};
                }

                for (int i = 0; i < lens.length; i++) {
                    if(isNeedQuit()){
                        AppLog.d("超时超时超时超时超时6");
                        return new byte[]{};
                    }
                    lens[i] = receiveBuffer[position++];
                }
                // The loop ends once receiveLength reaches len + 12, e.g. a length field of 20
                // needs 32 buffered bytes; with len 0, 12 bytes are enough.
                len = HexUtil.bytesToInt(lens);
            } while (receiveLength < 13 && len != 0 || receiveLength < len + 12);

            outData = new byte[len + 12];
            System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);
            AppLog.d("Read: " + HexUtil.byteArray2Hex(outData));

            int i;
            byte crc = 0;
            // Every byte except index 11 is XORed and must equal the byte at index 11, e.g. 0x44 ^
            // 0x50 gives 0x14 when all other bytes are zero; a mismatch returns empty.
            for (i = 0; i < outData.length; i++) {
                if (i != 11) { // 11是校验位置
                    crc ^= outData[i];
                }
            }

            AppLog.d("crc: " + crc + ", check: " + outData[11]);

            if (crc != outData[11]) {
                AppLog.d("-------crc error------------- " + crc);
                return new byte[]{};
            }

            return outData;
        } catch (Exception e) {
            AppLog.e("Read:" + e.toString());
            empty = new byte[]{};
            e.printStackTrace();
            return empty;
        }
    }

    /**
     * Normal 'M' frame whose bytes 1–2 give the payload length high byte first, plus 4 bytes of
     * framing, e.g. 'M',0x01,0x02 means 258 + 4 = 262 bytes. It busy-waits until exactly that many
     * bytes are buffered; a different first byte, or more bytes than expected, ends with an empty
     * result.
     */
    private byte[] readNormalResponse() {
        byte[] result = new byte[]{};
        try {
            if (!isReceiver() && !isWrite) {
                AppLog.e("readNormalResponse--isReceiver--isWrite"+ isReceiver()+" "+isWrite);
                return result;
            }
            int old_len = 0,len,need_read_len;
            byte[] prbuf;
            while (true) {
                if (!connService.isConnected()) {
                    AppLog.d("[VPosBluetooth_2mode--]read >> is not connected");
					result = new byte[]{};
                    return result;
                }

                len = receiveLength;
                if (len > 0 && len != old_len) {
                    prbuf = new byte[len];
                    System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                }
                old_len = len;

                if (len > 3) {
                    if (receiveBuffer[0] != 'M') {
                        break;
                    }
                    // A negative byte gets 256 added, so index 2 counts as 0–255; e.g. 0xC8, read
                    // as -56, becomes 200.
                    need_read_len = (receiveBuffer[2] >= 0) ? receiveBuffer[2]
                            : (receiveBuffer[2] + 256);
                    need_read_len += 256 * receiveBuffer[1];
                    need_read_len += 4;

                    if (need_read_len == len) {
                        result = new byte[len];
                        System.arraycopy(receiveBuffer, 0, result, 0, len);
                        break;
                    } else if (need_read_len < len) {
                        break;
                    }
                }

                if (isNeedQuit()) {
                    AppLog.i("[VPosBluetooth_2mode--]read >> isNeedQuit");
					result = new byte[]{};
                    return result;
                }
            }

			AppLog.i("Read:" + HexUtil.byteArray2Hex(result));
            return result;
        } catch (Exception e) {
			result = new byte[]{};
            e.printStackTrace();
            AppLog.i("Read:" + HexUtil.byteArray2Hex(result));
            return result;
        }
    }

    /**
     * State of readPacket, kept between doTrade calls because a frame can arrive over several
     * callbacks; doTrade resets all three fields after a full frame.
     */
    private int expectedLength = 0;
    private int lastLength = 0;
    private byte[] lastFrame = new byte[]{};

    /**
     * Non-blocking 'M' frame check used by doTrade. It returns null when there is no link and the
     * whole frame once the count equals the header length plus 4. It returns a one-byte array when
     * more bytes arrived than announced, and otherwise lastFrame, which is empty until a frame
     * completes or after a quit request.
     */
    private byte[] readPacket() {
        try {
            if (connService == null) {
                AppLog.d("mConnService is null");
                return null;
            }
            if (!connService.isConnected()) {
                AppLog.d("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }

            int len = receiveLength;
            if ((len > 0) && (len != lastLength)) {
                byte[] prbuf = new byte[len];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
            }
            lastLength = len;

            if (len > 3) {
                if (receiveBuffer[0] != 'M') {
                    return lastFrame;
                } else {
                    expectedLength = (receiveBuffer[2] >= 0) ? receiveBuffer[2] : (receiveBuffer[2] + 256);
                    expectedLength += 256 * receiveBuffer[1];
                    expectedLength += 4;
                    if (expectedLength == len) {
                        lastFrame = new byte[len];
                        System.arraycopy(receiveBuffer, 0, lastFrame, 0, len);
                    } else if (expectedLength < len) {
                        return new byte[1];
                    }
                }
            }

            if (isNeedQuit()) {
                AppLog.i("[VPosBluetooth_2mode--]read >> isNeedQuit");
                lastFrame = new byte[]{};
            }

        } catch (Exception e) {
            lastFrame = new byte[]{};
            e.printStackTrace();
        }
        return lastFrame;

    }

    /**
     * When true, write() splits each message into CHUNK_SIZE pieces; otherwise it sends the
     * message in one call.
     */
    private boolean chunkedWrite = true;
    private static final int MAX_BUFFER_SIZE = 10240;

    private static final int CHUNK_SIZE = 128;

    /**
     * Receiver mode and the write flag are cleared first, so doTrade stays off while the reply
     * arrives. Messages of 0 or more than 1024 bytes are dropped and the flag stays false;
     * otherwise 300 bytes, for example, go out as 128, 128 and 44, with 20 ms after each full
     * piece.
     */
    @Override
    public void write(byte[] msgArr) {
        setReceiver2(false);
        setWriteFlag(false);
        boolean isR = false;
        AppLog.e("Write:" + HexUtil.byteArray2Hex(msgArr));
        if (!chunkedWrite) {
            isR = writeHex(HexUtil.byteArray2Hex(msgArr));
        } else {
            int len = msgArr.length, m = len / CHUNK_SIZE;
            int mBytes = 0;
            if (len == 0 || len > 1024) {
                return;
            }

            while (m-- != 0) {
                byte[] chunk = new byte[CHUNK_SIZE];
                System.arraycopy(msgArr, mBytes, chunk, 0, CHUNK_SIZE);
                isR = writeHex(HexUtil.byteArray2Hex(chunk));
                if (!isR) {
                    setWriteFlag(false);
                    return;
                }
                len -= CHUNK_SIZE;
                mBytes += CHUNK_SIZE;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (len != 0) {
                byte[] chunk = new byte[len];
                System.arraycopy(msgArr, mBytes, chunk, 0, len);
                isR = writeHex(HexUtil.byteArray2Hex(chunk));
            }
        }
        // Reached only when every full piece succeeded, so the flag holds the result of the final
        // send.
        setWriteFlag(isR);

    }

    /**
     * Each send first clears the receive buffer, so the reply lands at index 0, and any bytes that
     * arrive between pieces are discarded; the service is given hex text, and without a connected
     * service the send counts as failed.
     */
    private boolean writeHex(String out) {
        onCommandEnd();
        isWrite = false;
        try {
            if (connService != null && connService.isConnected()) {
                isWrite = connService.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isWrite = false;
        }

        return isWrite;
    }

    /**
     * The receiver is unregistered only if it was registered, but stateReceiver is cleared
     * whenever a context exists.
     */
    @Override
    protected void destroy() {
        AppLog.e("vpos 2mode destroy");
        close();

        disconnectBluetooth();

        if (getContext() != null && stateReceiver != null) {
            if (receiverRegistered) {
                getContext().unregisterReceiver(stateReceiver);
            }
            stateReceiver = null;
        }
    }

    /**
     * Takes effect the next time initBluetooth runs, which open() does only when no service
     * exists.
     */
    @Override
    protected void setOpenReceiver(boolean flag) {
        receiverRegistered = flag;
    }

    private boolean receiverRegistered = false;
    private StateReceiver stateReceiver;

    /**
     * Handles frames the terminal sends on its own in receiver mode. null or the one-byte overflow
     * marker clears the buffer, and an empty result keeps buffered bytes only while they start
     * with 'M'. For a full frame, receiver mode is off during parsing, readPacket's state and the
     * buffer are reset, and the fields go to posService.
     */
    private void doTrade() {
        byte[] b = readPacket();
        if (b == null) {
            AppLog.d("没有连接");
            onCommandEnd();
            return;
        } else if (b.length == 0) {
            AppLog.d("b.length == 0");
            if (receiveBuffer[0] != 'M') {
                onCommandEnd();
            }
            return;
        } else if (b.length == 1) {
            AppLog.d("b.length ==1");
            onCommandEnd();
            return;
        }
        setReceiver2(false);
        AppLog.e("doTrade()setReceiver(false);");
        expectedLength = 0;
        lastLength = 0;
        lastFrame = new byte[]{};
        onCommandEnd();
        ParsedFrame frame = parsePacket(b);
        if (frame == null || frame.isEmpty()) {
            setReceiver2(true);
            return;
        }
        // Offsets in the parsed frame: index 2 is the mode, index 3 the amount length n, then n
        // bytes of amount text, a posid length byte and the posid bytes sent as hex; with n = 3
        // the posid length sits at index 7 and the posid starts at 8.
        int mod = HexUtil.bytesToInt(frame.copyBytes(2, 1));
        int amountLen = HexUtil.bytesToInt(frame.copyBytes(3, 1));
        String amount = new String(frame.copyBytes(4, amountLen));
        int posidLen = HexUtil.bytesToInt(frame.copyBytes(4 + amountLen, 1));
        String posid = HexUtil.byteArray2Hex(frame.copyBytes(4 + amountLen + 1, posidLen));
        AppLog.d("mod:" + mod + "");
        if (posService != null) {
            posService.onGetPosComm(mod, amount, posid);
        }
        AppLog.d("MESSAGE_READ:" + HexUtil.byteArray2Hex(b));
        setReceiver2(true);
    }

    /**
     * Fails if the adapter is off or any step throws, and a throw also drops connService.
     * Discovery is cancelled first, and the service is created only once, with the callback and
     * the mode. Broadcasts are registered only when receiverRegistered is set, and that needs a
     * context.
     */
    private boolean initBluetooth(boolean isAndroid) {
        try {
            androidMode = isAndroid;

            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                return false;
            }

            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            if (connService == null) {
                connService = new BluetoothConnService(getContext(),
                        callback);
                connService.setAndroidMode(isAndroid);
            }
            if (!receiverRegistered) {
                return true;
            }

            if (getContext() != null) {
                if (stateReceiver != null) {
                    // Unregistering the earlier receiver first keeps a single registration of one
                    // instance for all three broadcasts.
                    getContext().unregisterReceiver(stateReceiver);
                    stateReceiver = null;
                }
                stateReceiver = new StateReceiver();
                getContext().registerReceiver(stateReceiver,
                        new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                getContext().registerReceiver(stateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                getContext().registerReceiver(stateReceiver,
                        new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            connService = null;
            return false;
        }
    }

    /**
     * Delegates to the current service, which exists only between initBluetooth and the next
     * teardown.
     */
    @Override
    protected  Set<BluetoothSocket> getConnectedSocketList(){
        return connService.getConnectedSocketList();
    }

    /**
     * Any exception while handling a broadcast drops connService, so the next open() rebuilds it.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                AppLog.e("VPosBluetooth_2mode** ON RECEIVE **" + action);

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    AppLog.w("VPosBluetooth_2mode[onReceive] ACTION_STATE_CHANGED");
                    int currentState =
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    Integer.MIN_VALUE);

                    switch (currentState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            AppLog.w("VPosBluetooth_2mode[onReceive] " + "current" +
                                    " state = TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            AppLog.w("VPosBluetooth_2mode[onReceive] current" + " state = ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            AppLog.w("VPosBluetooth_2mode[onReceive] " + "current" +
                                    " state = TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            AppLog.w("VPosBluetooth_2mode[onReceive] " + "current" +
                                    " state = OFF");

                            // With the adapter off the service is terminated and forgotten; open()
                            // then fails in initBluetooth until the adapter is on again.
                            if (connService != null)
                                connService.terminated();

                            connService = null;
                            break;
                        default:
                            break;
                    }
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    BluetoothDevice device = intent.getExtras()
                            .getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    // A disconnect during or after an open() this class started marks the shared
                    // state DISCONNECTED and tells posService. If the address was cleared, or no
                    // open() is pending, only skipDisconnectEvent is reset; with no posService the
                    // method returns before setNeedQuit.
                    if (!skipDisconnectEvent && isConnecting) {
                        BluetoothConnService.setConnectedState(BluetoothConnState.State.DISCONNECTED);
                        if (connService != null)
                            connService.disconnect(device.getAddress());
                        if (posService != null) {
                            AppLog.e("onRequestQposDisconnected=======================================");
                            posService.onRequestQposDisconnected();
                        } else {
                            return;
                        }
                    } else {
                        skipDisconnectEvent = false;
                    }

                    // Stops any polling loop in open() or read().
                    setNeedQuit(true);
                    AppLog.w("VPosBluetooth_2modeBT connection was disconnected!" + device.getAddress());
                } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    // A connection this class did not start is refused by disconnecting when there
                    // is no posService; otherwise its address is adopted and posService is told
                    // after 500 ms.
                    if (!isConnecting) {
                        if (posService == null) {
                            if (connService != null)
                                connService.disconnect(device.getAddress());
                            setNeedQuit(true);
                            return;
                        }
                        setDeviceAddress(device.getAddress());
                        Thread.sleep(500);
                        posService.onRequestQposConnected();
                    }
                    // The isConnecting period ends only once the shared state reports CONNECTED.
                    if (BluetoothConnService.getConnectedState() == BluetoothConnState.State.CONNECTED) {
                        isConnecting = false;
                    }
                    AppLog.w("VPosBluetooth_2modeBT connection was connected!" + device.getAddress());
                } else {
                    AppLog.e("VPosBluetooth_2modeanother action: " + action);
                }

            } catch (Exception e) {
                connService = null;
            }
        }
    }
}
