/*
 * A singleton Bluetooth LE channel that scans for devices, opens a GATT link to a target address
 * and exchanges framed byte messages with it. Outgoing bytes are split into 16-byte chunks written
 * without response. Notifications from the notify characteristic are appended to a shared receive
 * buffer, and read() polls that buffer until a whole frame is present. The GATT callbacks run on
 * other threads and set gattState, which openBle polls while it blocks. When the receiver flag is
 * on, each notification instead runs doTrade, which parses a complete frame and passes its fields
 * to callback.onGetPosComm. Expected order: setTargetAddress, openBle, then write and read, and
 * finally destroy.
 */
package com.gardazo.xpos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeTransport extends BaseChannel {

    private Set<BluetoothSocket> connectedSockets = new HashSet<>();
    /**
     * Created lazily by getInstance and cleared by clearInstance.
     */
    private static BluetoothLeTransport instance = null;
    private String targetAddress = "";

    /**
     * Static, so it is shared by every instance. openBle sets it from its result, and close and
     * setTargetAddress with an empty address clear it.
     */
    private static boolean connected = false;
    /**
     * Set by writeChunk. Both read paths use it to decide whether a reply is worth waiting for.
     */
    private boolean writeSucceeded = false;

    /**
     * Lock taken only by close while it clears the connected flag.
     */
    private Object obj = new Object();

    private Context context;
    public static final String TAG = "VPosBluetoothBLE";

    public static final String NOTIFY_UI = "NOTIFY_UI";
    public static final String INCOMING_MSG = "INCOMING_MSG";
    public static final String OUTGOING_MSG = "OUTGOING_MSG";
    public static final String ALERT_MSG = "ALERT_MSG";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";

    private boolean androidMode = true;

    public static final int MSG_REQUEST_1 = 1000000001;

    public static final int MSG_REQUEST_2 = 1000000002;

    public static final int MSG_REQUEST_3 = 1000000003;

    public static final int MSG_REQUEST_4 = 1000000004;

    public static final String TOAST = "toast";

    public static final int MSG_REQUEST_5 = 1000000005;

    public static final int MSG_REQUEST_6 = 1000000006;

    public static final int MODE_SINGLE = 1;
    public static final int MODE_DOUBLE = 2;

    private QPOSService posService;

    private String connectedAddress = "";

    private BluetoothGatt gatt;
    /**
     * Compared as a string with UUID.toString(), which produces lowercase hex, so these constants
     * must stay lowercase to match.
     */
    private String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";

    private String writeCharUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";

    private String notifyCharUuid = "49535343-1e4d-4bd9-ba61-23c647249616";
    private String extraCharUuid = "49535343-aca3-481c-91ec-d85e28a60318";

    /**
     * Found by onServicesDiscovered; writeChunk relies on discovery having set it before any
     * write.
     */
    private BluetoothGattCharacteristic writeChar;

    protected void onStart() {
    }

    /**
     * Runs on the GATT callback thread from onDataReceived while the receiver flag is on. It takes
     * a complete frame from readAvailable, parses it and hands mode, amount and posid to the
     * callback. Offsets into the parsed frame: byte 2 is the mode, byte 3 the amount length N,
     * then N amount bytes read as text, then a posid length byte at 4+N and the posid bytes
     * hex-encoded. For N = 3 the amount is at 4..6, the posid length is at 7 and the posid starts
     * at 8.
     */
    private void doTrade() {
        byte[] b = readAvailable();
        if (b == null) {
            AppLog.debug("没有连接");
            // Null means GATT is not connected, so the partial buffer is discarded.
            resetBuffer();
            return;
        } else if (b == PENDING_FRAME) {
            // A frame still arriving stays in the buffer until its last chunk.
            return;
        } else if (b.length == 0) {
            // An empty non-pending result is lastFrame after it was cleared, for example when the
            // buffer does not start with 'M' or a quit was requested; the buffer is dropped.
            AppLog.debug("b.length == 0");
            resetBuffer();
            return;
        } else if (b.length == 1) {
            // Length 1 is readAvailable's signal that more bytes arrived than the header
            // announced, so the buffer is dropped to resynchronise on the next frame.
            AppLog.debug("b.length ==1");
            resetBuffer();
            return;
        } else {
            // A frame is being handled, so further notifications only fill the buffer until
            // setReceiver(true) re-arms processing; the length trackers and the buffer reset for
            // the next frame.
            setReceiver(false);
            AppLog.warn("doTrade()setReceiver(false);");
            expectedLength = 0;
            previousLength = 0;
            resetBuffer();
            lastFrame = new byte[0];
        }

        ParsedFrame uc = parseFrame(b);
        if (uc == null) {
           // An unparsable frame is dropped and receiving is turned back on.
           setReceiver(true);
           return;
        } else if (uc.isEmpty()) {
            setReceiver(true);
        } else {
            int mod = HexUtil.bytesToInt(uc.getBytes(2, 1));
            int amountLen = HexUtil.bytesToInt(uc.getBytes(3, 1));
            // Uses the platform default charset to turn the amount bytes into text.
            String amount = new String(uc.getBytes(4, amountLen));
            int posidLen = HexUtil.bytesToInt(uc.getBytes(4 + amountLen, 1));
            String posid = HexUtil.byteArray2Hex(uc.getBytes(4 + amountLen + 1, posidLen));
            AppLog.debug("mod:" + mod + "");
            if (callback != null) {
                callback.onGetPosComm(mod, amount, posid);
            }
            AppLog.debug("MESSAGE_READ:" + HexUtil.byteArray2Hex(b));
            setReceiver(true);
        }
    }

    /**
     * The next getInstance call then builds a fresh transport with empty buffers and state.
     */
    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean isBleSupported() {
        return true;
    }

    @Override
    protected void setTargetAddress(String blueToothAddress) {
        AppLog.debug("[VPosBluetooth_2mode--]" + blueToothAddress);
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            closedByUser = true;
            AppLog.info("[VPosBluetooth_2mode--]------address is null");
            close();
            connected = false;
            // Must run before targetAddress is cleared, because disconnectQuietly skips the
            // disconnect when the address is empty.
            disconnectQuietly();
            targetAddress = "";
        } else {
            AppLog.info("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
            this.targetAddress = blueToothAddress;
        }
    }

    @Override
    protected String getTargetAddress() {
        return targetAddress;
    }

    private List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    private BluetoothManager bluetoothManager;

    private Handler handler;

    @SuppressLint("NewApi")
    private BluetoothLeTransport() {
        handler = new Handler();
    }

    /**
     * Scan timeout posted by scanForDevices. It stops the LE scan and tells the service that
     * scanning has finished.
     */
    private Runnable runnable = new Runnable() {

        public void run() {
            bluetoothAdapter.stopLeScan(scanCallback);
            posService.onRequestDeviceScanFinished();
        }
    };

    private BluetoothAdapter bluetoothAdapter;

    @SuppressLint("NewApi")
    protected void scanForDevices(boolean enable, int timeout) {
        context = getContext();
        posService = callback;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }

        if (enable) {
            handler.postDelayed(runnable, timeout * 1000);
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            handler.removeCallbacks(runnable);
            bluetoothAdapter.stopLeScan(scanCallback);
        }

    }

    /**
     * Reports each device once, using the list's contains and BluetoothDevice.equals to skip
     * repeats.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!foundDevices.contains(device)) {
                foundDevices.add(device);
                posService.onDeviceFound(device);
            }
        }
    };

    /**
     * Returns the live list rather than a copy, so later scan results appear in it.
     */
    protected List<BluetoothDevice> getFoundDevices() {
        if (foundDevices != null) {
            return foundDevices;
        }
        return null;
    }

    /**
     * Only requests the disconnect; the GATT object is released when STATE_DISCONNECTED arrives,
     * or by closeGatt from destroy or a failed openBle. Clearing connectedAddress stops connectTo
     * from reusing this GATT.
     */
    protected void disconnectBLE() {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        connectedAddress = "";
        Log.w(TAG, "BluetoothAdapter disconnect");
        gatt.disconnect();
        Log.w(TAG, "BluetoothAdapter close");
    }

    protected void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    /**
     * Returning true means a connection was requested, not established. Reconnecting to the same
     * address with a live GATT calls connect() and marks the state connected at once, without
     * waiting for discovery. Otherwise a new GATT is made with autoConnect on, forcing LE
     * transport on API 23 and later, and the state stays CONNECTING until the callbacks move it.
     */
    public boolean connectTo(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // 若此前已有连接，则此处尝试重新连接
        if (connectedAddress != null && address.equals(connectedAddress) && gatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (gatt.connect()) {
                gattState = GattState.ACTION_GATT_CONNECTED;
                return true;
            } else {
                return false;
            }
        }

        // 若此前未曾与目标设备连接，则获取目标设备，并尝试连接
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, true, gattCallback);
        }

        Log.d(TAG, "Trying to create a new connection.");
        connectedAddress = address;
        gattState = GattState.ACTION_GATT_CONNECTING;
        return true;
    }

    /**
     * These callbacks run on Bluetooth binder threads; their writes to gattState are what
     * openBle's polling loop waits for.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {


        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (BluetoothGatt.GATT_SUCCESS == status) {
                AppLog.verbose("onMtuChanged success MTU = " + mtu);
                BluetoothLeTransport.this.gatt.discoverServices();
                AppLog.verbose("mBluetoothGatt = " + BluetoothLeTransport.this.gatt);
                AppLog.verbose("gatt = " + gatt);
            } else {
                AppLog.verbose("onMtuChanged fail ");
            }

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // The link coming up only starts service discovery; onServicesDiscovered reports
            // connected once both the write and notify characteristics are found.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gattState = GattState.ACTION_GATT_CONNECTING;
                int mut = 128;
                BluetoothLeTransport.this.gatt.discoverServices();
                AppLog.verbose("Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // closeGatt sets gatt to null, so a later connectTo with the same address takes
                // the new-connection path.
                gattState = GattState.ACTION_GATT_DISCONNECTED;
                callback.onRequestQposDisconnected();
                closeGatt();
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only the first service whose UUID matches serviceUuid is searched, because of the
            // break below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("AAAAA", "onServicesDiscovered");
                boolean flag_write = false, flag_notify = false, flag_item = false;
                List<BluetoothGattService> supportedGattServices = BluetoothLeTransport.this.gatt.getServices();
                String uuid = "";
                for (BluetoothGattService gattService : supportedGattServices) {
                    uuid = gattService.getUuid().toString();
                    if (uuid.equals(serviceUuid)) {
                        Log.i("AAAAA", "service_uuid");
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals(writeCharUuid)) {
                                writeChar = gattCharacteristic;
                                flag_write = true;
                            }
                            if (gattCharacteristic.getUuid().toString().equals(notifyCharUuid)) {
                                AppLog.debug("AAAAAnotify_uuid" );
                                BluetoothLeTransport.this.gatt.setCharacteristicNotification(gattCharacteristic, true);
                                // Writing ENABLE_NOTIFICATION_VALUE to the standard client
                                // characteristic configuration descriptor makes the peripheral
                                // send notifications, which arrive in onCharacteristicChanged.
                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    BluetoothLeTransport.this.gatt.writeDescriptor(descriptor);
                                }
                                AppLog.debug("BBBBBnotify_uuid" );
                                flag_notify = true;
                            }

                        }
                        break;
                    }
                }
                // If either characteristic is missing, the state stays CONNECTING and openBle
                // waits until its timeout or a quit.
                if(flag_notify&&flag_write){
                    gattState=GattState.ACTION_GATT_CONNECTED;
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                // A failed discovery ends openBle's wait with failure.
                gattState = GattState.ACTION_GATT_CONNECTFAIL;

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] buf = characteristic.getValue();
                AppLog.debug("onCharacteristicRead" + HexUtil.byteArray2Hex(buf));
                if (buf != null && buf.length > 0) {
                    onDataReceived(buf);
                }
            }

        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] buf = characteristic.getValue();
            AppLog.debug("onCharacteristicChanged" + HexUtil.byteArray2Hex(buf));
            if (buf != null && buf.length > 0) {
                onDataReceived(buf);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] buf = characteristic.getValue();
            AppLog.debug("onCharacteristicWrite" + HexUtil.byteArray2Hex(buf));
        }
    };

    /**
     * A chunk is appended only if all of it fits in the 10240-byte buffer. With 10230 bytes
     * already held, a 20-byte chunk is discarded whole. When the receiver flag is on, doTrade then
     * runs synchronously on this callback thread.
     */
    private void onDataReceived(byte[] buf) {
        AppLog.debug("Thread:"+Thread.currentThread().toString());
        int len = buf.length;

        if (receiveLength + len <= MAX_BUFFER_SIZE) {
            System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
            receiveLength += len;

            byte[] temp = new byte[len];
            System.arraycopy(buf, 0, temp, 0, len);
            if (isReceiver()) {
                setConnectMode(false);
                doTrade();
            }
        }
    }

    private byte[] previousData;

    /**
     * Returns true only when buf matches pre byte for byte. Otherwise it copies buf into
     * previousData and returns false, so the next call compares against this one.
     */
    private boolean checkDuplicate(byte[] pre, byte[] buf) {
        boolean bool = true;
        if (pre == null || pre.length != buf.length) {
            previousData = new byte[buf.length];
            System.arraycopy(buf, 0, previousData, 0, buf.length);
            return false;
        }
        for (int i = 0; i < pre.length; i++) {
            if (pre[i] != buf[i]) {
                bool = false;
                System.arraycopy(buf, 0, previousData, 0, buf.length);
                break;
            }
        }
        return bool;
    }

    @SuppressLint("NewApi")
    private List<BluetoothGattService> getGattServices() {
        if (gatt == null)
            return null;
        return gatt.getServices();
    }

    private enum GattState {
        NONE,
        ACTION_GATT_CONNECTED,
        ACTION_GATT_DISCONNECTED,
        ACTION_GATT_SERVICES_DISCOVERED,
        ACTION_DATA_AVAILABLE,
        EXTRA_DATA,
        ACTION_GATT_CONNECTING,
        ACTION_GATT_CONNECTFAIL
    }


    /**
     * The first call constructs the singleton, and with it the Handler, on the caller's thread.
     */
    protected static BluetoothLeTransport getInstance() {
        if (instance == null) {
            instance = new BluetoothLeTransport();
        }
        return instance;
    }

    /**
     * Set at the start of openBle and cleared on its early failure paths, on the already-connected
     * path and when the wait fails.
     */
    private boolean initializing = false;
    private GattState gattState = GattState.NONE;

    @Override
    public boolean openBle() {
        AppLog.debug("低功耗蓝牙初始化操作");
        initializing = true;
        if (getContext() == null) {
            return false;
        }
        context = getContext();
        posService = callback;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            initializing = false;
            return false;
        }
        if (targetAddress == null || "".equals(targetAddress)) {
            initializing = false;
            return false;
        }
        if(gattState == GattState.ACTION_GATT_CONNECTED) {
            initializing = false;
            connected = true;
            return true;
        }
        setConnectMode(false);
        AppLog.debug("低功耗蓝牙开始创建连接");
        AppLog.debug("低功耗蓝牙开始创建连接");
        connectTo(targetAddress);
        gattState = GattState.ACTION_GATT_CONNECTING;
        int i = 0;
        // Poll until the GATT connection succeeds, fails, is cancelled or times out
        while (true) {
            if (gattState!= GattState.NONE) {
                AppLog.info("!!!!!!!!BlutoothBLEStatus.NOCONNECT");
                if (gattState == GattState.ACTION_GATT_CONNECTED) {
                    try {
                        // Extra 100 ms pause after discovery reports connected, before openBle
                        // returns success.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connected = true;
                    break;
                } else if (gattState == GattState.ACTION_GATT_CONNECTFAIL
                        || gattState == GattState.ACTION_GATT_DISCONNECTED) {

                    AppLog.debug("open false");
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
        // On failure the half-open link is dropped and the GATT closed, so the next openBle starts
        // a new connection.
        if (!connected) {
            disconnectQuietly();
            closeGatt();
        }
        if (!connected) {
            initializing = false;
        }
        return connected;
    }

    /**
     * The read loops check this on each pass and give up as soon as the link is no longer marked
     * connected.
     */
    protected boolean isGattConnected() {
        return gattState == GattState.ACTION_GATT_CONNECTED;
    }

    protected boolean isAndroid() {
        return androidMode;
    }

    protected void setAndroid(boolean isAndroid) {
        this.androidMode = isAndroid;
    }

    private boolean closedByUser = false;

    @Override
    public void close() {

        AppLog.info("[VPosBluetooth_ble] close()");
        setConnectMode(true);
        if (connected) {
            synchronized (obj) {
                connected = false;
            }
        }
    }

    /**
     * Upper bound for one received frame; onDataReceived discards chunks that would exceed it.
     */
    private static final int MAX_BUFFER_SIZE = 10240;
    private byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];
    private int receiveLength = 0;

    @Override
    protected void resetBuffer() {
        receiveLength = 0;
        for (int i = 0; i < 4; i++) {
            receiveBuffer[i] = 0;
        }
    }

    @Override
    public byte[] read() {
        byte[] b = null;
        try {
            if (isUpdate()) {
                AppLog.debug("Read:readUpdateResponse");
                b = readUpdateResponse();
            } else {
                AppLog.debug("Read:readNormalResponse");
                b = readNormalResponse();
            }
        } catch (Exception e) {
            b = new byte[]{};
        }
        return b;
    }

    /**
     * Waits for an update frame: 'D','P' at bytes 0 and 1, a two-byte length L at bytes 4 and 5,
     * total size L+12, and byte 11 holding the XOR of every other byte. It loops without sleeping
     * until enough bytes are present, returning empty on disconnect, quit or a bad header. It
     * returns empty unless a write has gone out first.
     */
    private byte[] readUpdateResponse() {
        byte[] b = new byte[]{};
        try {
            if (!writeSucceeded) {
                AppLog.debug("Read:!isWrite");
                return b;
            } else {
                int len = 0;
                byte outData[] = null;
                byte lens[] = new byte[2];
                do {
                    if (!isGattConnected())//如果未连接跳出
                    {
                        AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
                        return b;
                    } else {
                        if (isNeedQuit()) {
                            return new byte[]{};
                        }
                    }
                    if (receiveLength >= 6) {
                        if (receiveBuffer[0] != 'D') {
                            AppLog.debug("head[0] != 'D'");
                            return new byte[]{};
                        }

                        if (receiveBuffer[1] != 'P') {
                            AppLog.debug("head[1] != 'P'");
                            return new byte[]{};
                        }

                        int position = 4;
                        for (int i = 0; i < lens.length; i++) {
                            if (isNeedQuit()) {
                                AppLog.debug("超时超时超时超时超时6");
                                return new byte[]{};
                            }
                            lens[i] = receiveBuffer[position++];
                        }
                        len = HexUtil.bytesToInt(lens);
                    }
                } while (receiveLength < 13 && len != 0 || receiveLength < len + 12);
                outData = new byte[len + 12];
                System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);
                byte crc = 0x00;
                AppLog.debug("Read: " + HexUtil.byteArray2Hex(outData));
                // Checksum over all bytes except index 11: if they XOR to 0x5A, byte 11 must also
                // be 0x5A or the frame is rejected.
                for (int i = 0; i < outData.length; i++) {
                    if (i != 11) {
                        crc = (byte) (crc ^ outData[i]);
                    }
                }
                AppLog.debug("crc: " + crc + ", check: " + outData[11]);
                if (crc != outData[11]) {
                    AppLog.debug("-------crc error-------------" + " " + crc);
                    return new byte[]{};
                } else {
                    return outData;
                }
            }
        } catch (Exception e) {
            AppLog.warn("Read:" + e.toString());
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Polls the buffer for a normal frame: 'M', a length high byte, a length low byte and a
     * payload, with 4 added for the total size. It returns the frame once exactly that many bytes
     * are buffered. It returns empty on a wrong first byte, on more bytes than announced, on
     * disconnect or on quit. It returns at once when neither the receiver flag is on nor a write
     * has succeeded.
     */
    private byte[] readNormalResponse() {
        byte[] b = new byte[]{};
        try {
            if (!isReceiver() && !writeSucceeded) {
                AppLog.warn("readNormalResponse--isReceiver--isWrite" + isReceiver() + " " + writeSucceeded);
                return b;
            } else {
                int len = 0;
                int need_read_len = 0;
                int old_len = 0;
                byte[] prbuf = null;
                do {
                    if (!isGattConnected())//如果未连接跳出
                    {
                        AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
                        b = new byte[]{};
                        return b;
                    }
                    len = receiveLength;
                    if (len <= 0 || len == old_len) {
                        ;
                    } else {
                        prbuf = new byte[len];
                        System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                        ;
                    }
                    old_len = len;
                    if (len <= 3) {
                        ;
                    } else {
                        if (receiveBuffer[0] != 'M') {
                            AppLog.debug("[VPosBluetoothble--]read_buf[0] != 'M'");
                            break;
                        }

                        // The low byte is read as signed, so 256 is added to make it unsigned. For
                        // 'M',0x01,0x90: 0x90 is -112, then 144, plus 1*256 gives 400, plus 4
                        // gives 404 bytes.
                        need_read_len = receiveBuffer[2];
                        if (need_read_len < 0) {
                            need_read_len += 256;
                        }

                        need_read_len += receiveBuffer[1] * 256;
                        need_read_len += 4;
                        if (need_read_len == len) {
                            b = new byte[len];
                            System.arraycopy(receiveBuffer, 0, b, 0, len);
                            break;
                        } else if (need_read_len < len) {
                            AppLog.info("[VPosBluetooth_2mode--]need_read_len < len");
                            break;
                        } else {
                            ;
                        }
                    }
                    if (isNeedQuit()) {
                        AppLog.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                        b = new byte[]{};
                        return b;
                    }
                } while (true);
            }
        } catch (Exception e) {
            b = new byte[]{};
            AppLog.debug("[VPosBluetoothble--]" + e.toString());
            e.printStackTrace();
        }
        AppLog.info("VposBle Read:" + HexUtil.byteArray2Hex(b));
        return b;
    }

    /**
     * expectedLength and previousLength carry readAvailable's header math and last-seen length
     * between calls; doTrade resets both after it takes a frame.
     */
    private int expectedLength = 0;
    private int previousLength = 0;
    /**
     * Holds the most recent complete frame until doTrade clears it.
     */
    private byte[] lastFrame = new byte[]{};
    /**
     * doTrade checks this with ==, so only this exact instance means "frame still arriving"; any
     * other empty array means nothing to process.
     */
    private static final byte[] PENDING_FRAME = new byte[0];
    /**
     * Bytes per GATT write in write().
     */
    private static final int CHUNK_SIZE = 16;

    /**
     * Returns null when GATT is not connected, a one-byte array when more bytes arrived than the
     * header announces, and PENDING_FRAME for a frame not yet complete, which doTrade leaves in the
     * buffer. Otherwise it returns the last complete frame, or an empty array; doTrade treats
     * null, 0 and 1 length as "nothing to process".
     */
    private byte[] readAvailable() {
        try {
            if (!isGattConnected())//如果未连接跳出
            {
                AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int len = receiveLength;
            byte[] prbuf = null;
            if (len > 0 && len != previousLength) {
                prbuf = new byte[len];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, len);

            }
            previousLength = len;
            if (len > 3) {
                // A buffer not starting with 'M' is not parsed and lastFrame is returned, which
                // doTrade cleared when it took the previous frame.
                if (receiveBuffer[0] != 'M') {
                    return lastFrame;
                }

                // Same header math as readNormalResponse: for 'M',0x00,0x10 the payload is 16
                // bytes and the whole frame is 20.
                expectedLength = receiveBuffer[2];
                if (expectedLength < 0) {
                    expectedLength += 256;
                }

                expectedLength += receiveBuffer[1] * 256;
                expectedLength += 4;
                if (expectedLength == len) {                  // full frame
                    lastFrame = new byte[len];
                    System.arraycopy(receiveBuffer, 0, lastFrame, 0, len);

                } else if (expectedLength < len) {
                    return new byte[1];
                } else {
                    return PENDING_FRAME;
                }
            } else if (len > 0) {
                return PENDING_FRAME;
            }

            // A quit request clears lastFrame, so doTrade gets an empty array and handles nothing.
            if (isNeedQuit()) {
                AppLog.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                lastFrame = new byte[0];
            }
        } catch (Exception e) {
            lastFrame = new byte[0];
            e.printStackTrace();
        }
        return lastFrame;
    }

    @Override
    public void write(byte[] msgArr) {
        setReceiver(false);
        setWriting(false);
        boolean isR = false;
        AppLog.warn("Write:" + HexUtil.byteArray2Hex(msgArr));
        int len = msgArr.length;
        byte[] ad;
        if (len == 0 || len > 1024) {
            return;
        }

        int m = len / CHUNK_SIZE;
        int mBytes = 0;
        while (m-- != 0) {

            ad = new byte[CHUNK_SIZE];
            System.arraycopy(msgArr, mBytes, ad, 0, CHUNK_SIZE);
            // Each chunk goes out as a hex string that writeChunk converts back to bytes.
            isR = writeChunk(HexUtil.byteArray2Hex(ad));
            if (!isR) {
                setWriting(false);
                return;
            }
            len = len - CHUNK_SIZE;
            mBytes = mBytes + CHUNK_SIZE;
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (len != 0) {
            ad = new byte[len];
            System.arraycopy(msgArr, mBytes, ad, 0, len);
            isR = writeChunk(HexUtil.byteArray2Hex(ad));
        }
        setWriting(isR);
    }

    /**
     * Each call first empties the receive buffer, so only bytes arriving after the last chunk form
     * the reply. Success means the write was issued with WRITE_TYPE_NO_RESPONSE, not that
     * onCharacteristicWrite confirmed it. A null GATT or an empty string gives false.
     */
    private boolean writeChunk(String out) {
        resetBuffer();
        writeSucceeded = false;
        if (gatt == null) {
            return writeSucceeded;
        }
        String message = out;
        if (message.length() > 0) {
            gatt.setCharacteristicNotification(writeChar, true);
            writeChar.setValue(HexUtil.hexToBytes(message));
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            gatt.writeCharacteristic(writeChar);
            writeSucceeded = true;
        }
        return writeSucceeded;
    }

    private boolean disconnecting = false;

    /**
     * The disconnecting flag makes a nested call return at once. Nothing is done when no target
     * address is set.
     */
    private void disconnectQuietly() {
        if (disconnecting) {
            return;
        }
        disconnecting = true;
        if (targetAddress != null && !"".equals(targetAddress)) {
            disconnectBLE();
        }
        disconnecting = false;
    }

    @Override
    protected void disconnectFrom(String address) {
        disconnectQuietly();
    }

    @Override
    protected void destroy() {
        gattState = GattState.NONE;
        close();
        disconnectQuietly();
        closeGatt();
    }

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }

    @Override
    protected void setOpenReceiver(boolean flag) {
        this.receiverOpen = flag;
    }

    private boolean receiverOpen = false;
    public boolean autoReconnect = false;
}
