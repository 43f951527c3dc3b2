/*
 * Carries the POS protocol over a Bluetooth Low Energy GATT link: it scans for devices, connects
 * to one address, finds a fixed service with one write and one notify characteristic, and
 * exchanges framed bytes with the device. Notifications are appended to a shared receive buffer on
 * the GATT callback thread. Caller threads either block in read until a whole frame is there, or,
 * in receiver mode, each notification runs doTrade, which parses a frame and hands mode, amount
 * and POS id to the service. The callbacks move gattState, which open polls in a loop until the
 * link is ready, fails or times out. Outgoing messages go out in 16-byte chunks, and each chunk
 * clears the receive buffer first.
 */
package com.gardazo.xpos;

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
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Used through the single instance from getInstance, so the GATT link, the receive buffer and the
 * flags persist between open, read, write and close calls.
 */
public class BleConnection extends BluetoothChannelBase {

    private  Context mContext;
    /**
     * Built lazily by getInstance and dropped by reset.
     */
    private static BleConnection instance = null;

    /**
     * Target address recorded by connect; open reads it, and disconnectIfNeeded only acts while it
     * is non-empty.
     */
    private String address;

    /**
     * Static, so the last open or close result is kept even if reset replaces the instance.
     */
    private static boolean connected = false;
    /**
     * Set by writeChunk; both read paths return at once with an empty array unless the last chunk
     * was written or receiver mode is on.
     */
    private boolean isWrite = false;

    /**
     * Lock taken only in close around clearing connected.
     */
    private Object obj = new Object();
    /**
     * Runs the delayed stop of a scan.
     */
    private Handler mHandler;

    public static final String TAG = "VPosBluetoothBLE";

    public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
    public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
    public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
    public static final String ALERT_MSG_ACTION = "ALERT_MSG";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DISCONNECTED_ADDRESS = "disconnected_device_address";
    private boolean isAndroid = true;
    public static final int MSG_CODE_1 = 1000000001;
    public static final int MSG_CODE_2 = 1000000002;
    public static final int MSG_CODE_3 = 1000000003;
    public static final int MSG_CODE_4 = 1000000004;
    public static final String TOAST_KEY = "toast";
    public static final int MSG_CODE_5 = 1000000005;
    public static final int MSG_CODE_6 = 1000000006;

    public static final int TYPE_SEND = 1;
    public static final int TYPE_RECEIVE = 2;
    private QPOSService posService2;
    /**
     * Address of the gatt currently held; connectTo reuses that gatt only when asked for this same
     * address, and disconnectBLE clears it.
     */
    private String lastAddress = "";
    private BluetoothGatt gatt;
    /**
     * UUID.toString gives lowercase text, and these strings are compared with equals, so they must
     * stay lowercase to match.
     */
    private String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private String writeUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private String notifyUuid = "49535343-1e4d-4bd9-ba61-23c647249616";

    /**
     * Found during service discovery; writeChunk needs it and gatt to be non-null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Devices are kept across scans, so a device seen in an earlier scan is not reported to
     * onDeviceFound again.
     */
    private List<BluetoothDevice> scannedDevices = new ArrayList<>();
    private BluetoothManager bluetoothManager;

    /**
     * Posted by scan to end a timed scan and tell the service that scanning finished.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(leScanCallback);
            posService2.onRequestDeviceScanFinished();
        }
    };

    /**
     * time is in seconds and is multiplied by 1000 for the handler delay, so time 5 stops the scan
     * after 5000 ms. Also fills mContext, posService2 and bluetoothAdapter, which connectTo and
     * the scan callback need.
     */
    protected void scan(boolean enable, int time) {
        mContext = getContext();
        posService2 = posService;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            // The stop timer is posted before scanning starts; the disable branch removes it so a
            // manual stop does not trigger a second finish report.
            mHandler.postDelayed(runnable, time * 1000);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            mHandler.removeCallbacks(runnable);
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Reports each device the first time it appears, checked through BluetoothDevice equality.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(!scannedDevices.contains(device)) {
                scannedDevices.add(device);    // 把搜索到的蓝牙信号加入到一个ArrayList集合中
                posService2.onDeviceFound(device);
            }
        }
    };

    /**
     * Returns the live list, so later scan results show up in what callers hold.
     */
    protected List<BluetoothDevice> getScannedDevices() {
        if (scannedDevices != null)
            return scannedDevices;
        else return null;

    }

    /**
     * The no-argument Handler binds to the Looper of the calling thread, so the first getInstance
     * call must run on a thread that has one.
     */
    private BleConnection() {
        mHandler = new Handler(); // 初始化定时器
    }

    /**
     * Needs bluetoothAdapter, which only scan or open set. Returns true once a connection attempt
     * has started, not once the link is usable; readiness comes later through gattCallback.
     */
    public boolean connectTo(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (lastAddress != null && address.equals(lastAddress)
                && gatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // connect returning true only means the reconnect request was accepted, yet the state
            // is set to connected at once.
            if (gatt.connect()) {
                gattState = GattState.ACTION_GATT_CONNECTED;
                return true;
            } else {
                return false;
            }

        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Any earlier gatt is closed before a new one replaces it, so only one GATT client is held
        // at a time.
        closeGatt();
        // autoConnect is true, so the stack keeps trying to reach the device in the background
        // instead of failing fast.
        gatt = device.connectGatt(mContext, true, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        lastAddress = address;
        // Remembered so a later call for the same address takes the reuse branch above.
        gattState = GattState.ACTION_GATT_CONNECTING;
        return true;
    }

    /**
     * Only CONNECTED means the service, write and notify characteristics were all found;
     * CONNECTING covers both a pending link and a link waiting for discovery.
     */
    private enum GattState {
        NONE, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, EXTRA_DATA, ACTION_GATT_CONNECTING, ACTION_GATT_CONNECTFAIL;
    }

    /**
     * open blocks while polling gattState, so these callbacks must arrive on a thread other than
     * the caller of open for open to see any change.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is up but the characteristics are not known yet, so the state stays at
                // connecting until discovery ends.
                gattState = GattState.ACTION_GATT_CONNECTING;
                BleConnection.this.gatt.discoverServices(); // 开始搜索服务
                Log.i(TAG, "Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Moves open out of its wait with failure and tells the service that the device
                // went away.
                gattState = GattState.ACTION_GATT_DISCONNECTED;
                posService.onRequestQposDisconnected();
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sets CONNECTFAIL, which ends the open loop with failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("AAAAA", "onServicesDiscovered");
                List<BluetoothGattService> supportedGattServices = BleConnection.this.gatt
                        .getServices();// 以列表方式获取蓝牙设备所支持的服务
                String uuid = "";
                for (BluetoothGattService gattService : supportedGattServices) {
                    uuid = gattService.getUuid().toString();
                    // Only the first service with the expected UUID is examined; the return below
                    // skips any later services.
                    if (uuid.equals(serviceUuid)) { // 和设备支持的UUID进行比较
                        Log.i("AAAAA", "service_uuid");
                        boolean write = false;
                        boolean notify = false;
                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic :
                                gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals(writeUuid)) {
                                Log.i("AAAAA", "write_uuid");
                                writeCharacteristic = gattCharacteristic;// 获取给信道写数据的uuid
                                write = true;
                            }
                            if (gattCharacteristic.getUuid().toString().equals(notifyUuid)) {
                                Log.i("AAAAA", "notify_uuid");
                                // Notifications only arrive after both the local subscription and
                                // the write of ENABLE_NOTIFICATION_VALUE to descriptor 2902 on the
                                // device.
                                BleConnection.this.gatt.setCharacteristicNotification(gattCharacteristic, true);// 开启监听
                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
                                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    BleConnection.this.gatt.writeDescriptor(descriptor);
                                }
                                notify = true;
                            }
                        }
                        // If either characteristic is missing, the state stays at connecting and
                        // open waits until its timeout.
                        if (notify && write) {
                            gattState = GattState.ACTION_GATT_CONNECTED;
                        }
                        return;
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                gattState = GattState.ACTION_GATT_CONNECTFAIL;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }

        // Appends each notification to receiveBuffer. A chunk that would pass MAX_BUFFER_SIZE is
        // dropped whole and the buffer is not reset, so for example 10200 stored bytes plus a
        // 50-byte chunk leaves the buffer at 10200.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] buf = characteristic.getValue();
            int len = buf.length;
            if (len + receivedLength > MAX_BUFFER_SIZE) {
                return;
            }
            System.arraycopy(buf, 0, receiveBuffer, receivedLength, len);
            receivedLength += len;

            final byte[] prbuf = new byte[len];
            System.arraycopy(buf, 0, prbuf, 0, len);
            AppLogger.debug("MESSAGE_READ>>"+len+", "+ByteUtil.bytesToHex(prbuf));
            // In receiver mode each chunk retries the parse, so a frame split across notifications
            // is handled when its last chunk arrives.
            if (isReceiver()) {
                setNeedQuit(false);
                doTrade();
            }
        }

    };

    private List<BluetoothGattService> getServices() {
        if (gatt == null) {
            return null;
        }
        return gatt.getServices();
    }

    /**
     * Runs one parse attempt on the bytes received so far. readBufferedFrame signals null for no
     * link, an empty array for an incomplete frame and a one-byte array for a bad header or an
     * overrun; the last and null clear the buffer, while an incomplete frame is kept unless a quit
     * was asked for.
     */
    private void doTrade() {

        byte[] b = readBufferedFrame();
        if (b == null) {
            AppLogger.debug("没有连接");
            onReceiveEnd();
            return;
        } else {
            if (b.length == 0) {
                AppLogger.debug("b.length == 0");
                if (isNeedQuit()) onReceiveEnd();
                return;
            }
            if (b.length == 1) {
                AppLogger.debug("b.length ==1");
                onReceiveEnd();
                return;
            }
        }

        // Receiving is turned off while the frame is parsed, and it is turned back on after a
        // non-empty frame has been handled or rejected, or at once when the frame parses to nothing.
        setReceiver2(false);
        AppLogger.error("doTrade()setReceiver(false);");
        // Clears the length bookkeeping that readBufferedFrame fills in, ready for the next frame.
        expectedLength = 0;
        lastLength = 0;
        PosResponse r = parseCommand(b);
        // The buffer is cleared before the frame is used; b is a copy, so later notifications
        // start a fresh frame.
        onReceiveEnd();
        if (r == null || r.isEmpty()) {
            setReceiver2(true);
        } else {
            PosResponse lenghResult = r;

            int mod;
            String amount;
            String posid;
            try {
                // Frame layout used here: byte 2 is the mode, byte 3 the amount length n, bytes 4
                // to 3+n the amount text, byte 4+n the POS id length m, and the next m bytes the
                // POS id. For n = 3, the POS id length sits at byte 7 and the id starts at byte 8.
                mod = ByteUtil.bytesToInt(lenghResult.getBytes(2, 1));
                int len = ByteUtil.bytesToInt(lenghResult.getBytes(3, 1));
                if (len < 0) {
                    AppLogger.error("doTrade() invalid amount length: " + len);
                    setReceiver2(true);
                    return;
                }
                // The amount bytes are decoded with the platform default charset.
                amount = new String(lenghResult.getBytes(4, len));
                int posidlen = ByteUtil.bytesToInt(lenghResult.getBytes(4 + len, 1));
                if (posidlen < 0) {
                    AppLogger.error("doTrade() invalid posid length: " + posidlen);
                    setReceiver2(true);
                    return;
                }
                // The POS id is passed on as a hex string, not as raw bytes.
                posid = ByteUtil.bytesToHex(lenghResult.getBytes(4 + len + 1, posidlen));
            } catch (IndexOutOfBoundsException e) {
                AppLogger.error("doTrade() malformed frame: " + e.toString());
                setReceiver2(true);
                return;
            } catch (NegativeArraySizeException e) {
                AppLogger.error("doTrade() malformed frame: " + e.toString());
                setReceiver2(true);
                return;
            }
            AppLogger.debug("mod:" + mod);
            if (posService != null) {
                posService.onGetPosComm(mod, amount, posid);
            }

            AppLogger.debug("MESSAGE_READ:" + ByteUtil.bytesToHex(b));
            setReceiver2(true);
        }
    }

    /**
     * Guards against re-entry while a disconnect is in progress.
     */
    private boolean disconnecting = false;
    private void disconnectIfNeeded() {
        if (disconnecting) return;
        disconnecting = true;
        // 断开蓝牙设备
        if (address != null && !"".equals(address)) {
            disconnectBLE();
        }
        disconnecting = false;
    }
    private boolean addressCleared = false;
    @Override
    protected void setAddress(String newAddress) {
        disconnectIfNeeded();
    }

    /**
     * Only the static reference is dropped; the next getInstance builds a fresh object with its
     * own handler and buffers.
     */
    protected void reset() {
        instance = null;
    }

    /**
     * Always reports true; isConnected2 is the one that reflects gattState.
     */
    @Override
    protected boolean isConnected() {
        return true;
    }

    @Override
    protected String getDeviceAddress() {
        return address;
    }

    /**
     * Records the target address without connecting; open makes the link later. A null or empty
     * address instead stops any pending wait and tears down the current link.
     */
    @Override
    protected void connect(String blueToothAddress) {
        AppLogger.debug("[VPosBluetooth_2mode--]" + blueToothAddress);
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            addressCleared = true;
            AppLogger.info("[VPosBluetooth_2mode--]------address is null");
            // close comes first so any loop waiting on isNeedQuit ends, and the disconnect runs
            // before address is emptied because disconnectIfNeeded does nothing for an empty
            // address.
            close();
            connected = false;
            disconnectIfNeeded();
            address = "";
        } else {
            AppLogger.info("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
            address = blueToothAddress;
        }
    }

    /**
     * Clearing lastAddress makes the next connectTo build a new gatt instead of reusing one.
     */
    protected void disconnectBLE() {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        lastAddress = "";
        gatt.disconnect();
        closeGatt();
    }

    /**
     * After close the gatt object cannot be used again, so the field is nulled to force connectTo
     * to create a new one.
     */
    protected void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }


    /**
     * Creates the instance on first use; that first call decides which thread's Looper mHandler
     * uses.
     */
    protected static BleConnection getInstance() {
        if (instance == null) {
            instance = new BleConnection();
        }
        return instance;
    }

    /**
     * Only written in open; nothing shown here reads it.
     */
    private boolean connecting = false;
    /**
     * Written by connectTo, open and gattCallback, and read by open, isConnected2 and the read
     * loops.
     */
    private GattState gattState = GattState.NONE;

    /**
     * Blocks the calling thread until the link is ready, fails, is cancelled through close, or
     * times out. Each failed attempt tears down the link, so the next call starts clean.
     */
    @Override
    public boolean open() {
        connecting = true;
        if (getContext() == null) {
            return false;
        }
        mContext = getContext();
        posService2 = posService;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return  false;
        }
        // Checks the default adapter's enabled state, not the one taken from the manager above.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connecting = false;
            return false;
        }

        if (address == null || "".equals(address)) {
            connecting = false;
            return false;
        }
        // Already connected to this address, so the existing link is reused without a new connect
        // attempt.
        if (gattState == GattState.ACTION_GATT_CONNECTED && address.equals(lastAddress)) {
            connecting = false;
            connected = true;
            return true;
        }
        // Clears any quit left by an earlier close so the wait below is not cut short at once.
        setNeedQuit(false);
        connectTo(address);
        // This overwrites what connectTo set, so even the reuse path waits for the callbacks to
        // report the link ready, and a refused connect simply waits until the timeout.
        gattState = GattState.ACTION_GATT_CONNECTING;
        int i = 0;
        while (true) {
            if (gattState != GattState.NONE) {
                AppLogger.info("!!!!!!!!BlutoothBLEStatus.NOCONNECT");
                if (gattState == GattState.ACTION_GATT_CONNECTED) {
                    try {
                        Thread.sleep(100);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    connected = true;
                    break;
                }
                if (gattState == GattState.ACTION_GATT_CONNECTFAIL
                        || gattState == GattState.ACTION_GATT_DISCONNECTED) {
                    AppLogger.debug("open false");
                    connected = false;
                    break;
                }
            }
            // close on another thread ends the wait through this flag.
            if (isNeedQuit()) {
                connected = false;
                break;
            }
            // Each round sleeps at least 1 ms, so 20000 rounds means a wait of at least about 20
            // seconds.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Give up after roughly 20000 polling rounds
            if (i++ >= 20 * 1000) {
                connected = false;
                break;
            }
        }
        // A failed open tears the link down so no half-open gatt is left behind.
        if (!connected) {
            disconnectIfNeeded();
        }
        if (!connected) {
            connecting = false;
        }
        return connected;
    }

    /**
     * True only once service discovery found both characteristics, or after a reuse in connectTo.
     */
    protected boolean isConnected2() {
        if (gattState == GattState.ACTION_GATT_CONNECTED) {
            return true;
        }
        return false;
    }

    protected boolean isAndroidMode() {
        return isAndroid;
    }

    protected void setAndroidMode(boolean mode) {
        isAndroid = mode;
    }

    /**
     * Only sets the quit flag and clears connected; the GATT link stays open until
     * disconnectIfNeeded or destroy.
     */
    @Override
    public void close() {
        AppLogger.info("[VPosBluetooth_ble] close()");
        setNeedQuit(true);
        if (connected) {
            synchronized (obj) {
                connected = false;
            }
        }
        return;
    }

    /**
     * Filled by the notification callback and read by the polling loops on other threads;
     * receivedLength is how much of it is valid.
     */
    private byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];
    private int receivedLength = 0;
    private static final int MAX_BUFFER_SIZE = 10240;

    /**
     * Zeroing the first four bytes removes the old header, so a stale 'M' or 'D' is not taken as
     * the start of the next frame.
     */
    @Override
    protected void onReceiveEnd() {
        receivedLength = 0;
        for (int i = 0; i < 4; i++) receiveBuffer[i] = 0;
    }
    /**
     * Update mode reads DP frames and normal mode reads M frames. Any escaped exception becomes an
     * empty array, so callers cannot tell an error from no data.
     */
    @Override
    public byte[] read() {
        try{
            if (isUpdate()) {
                AppLogger.debug("Read:readUpdateResponse");
                return readUpdateResponse();
            }
            return readNormalResponse();
        }catch(Exception e){
            return new byte[0];
        }
    }

    /**
     * Busy-waits until a whole DP frame is buffered, then checks its XOR byte. An empty array
     * means no prior write, no link, a quit, a bad header or a bad check byte.
     */
    private byte[] readUpdateResponse() {
        byte[] outData = new byte[0];
        try {
            if (!isWrite) {
                AppLogger.debug("Read:!isWrite");
                return outData;
            }
            byte[] lens = new byte[2];
            int len = 0;
            while (true) {
                if (!isConnected2()) {
                    AppLogger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    return outData;
                }
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // Waits until the header and both length bytes at offsets 4 and 5 have arrived.
                if (receivedLength < 6) {
                    continue;
                }
                if (receiveBuffer[0] != 'D') {
                    AppLogger.debug("head[0] != 'D'");
                    return new byte[0];
                }
                if (receiveBuffer[1] != 'P') {
                    AppLogger.debug("head[1] != 'P'");
                    return new byte[0];
                }
                int ptr = 4;
                for (int i = 0; i < lens.length; i++) {
                    if (isNeedQuit()) {
                        AppLogger.debug("超时超时超时超时超时6");
                        return new byte[0];
                    }
                    lens[i] = receiveBuffer[ptr++];
                }
                // An update frame starts with "DP", and bytes 4 and 5 hold the payload length. The
                // whole frame is that length plus 12 header bytes, so a payload of 0 ends once
                // 12 bytes have arrived.
                len = ByteUtil.bytesToInt(lens);
                if (receivedLength < 13 && len != 0) {
                    continue;
                }
                // Waits until the whole frame has arrived.
                if (receivedLength < (len + 12)) {
                    continue;
                }
                break;
            }
            outData = new byte[len + 12];
            System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);
            AppLogger.debug("Read: " + ByteUtil.bytesToHex(outData));
            // XOR of every byte except the check byte at index 11
            byte crc = 0;
            for (int i = 0; i < outData.length; i++) {
                if (i != 11) {
                    crc ^= outData[i];
                }
            }
            AppLogger.debug("crc: " + crc + ", check: " + outData[11]);

            // For example, bytes 01 02 03 with the rest zero give 01 ^ 02 ^ 03 = 00, so byte 11
            // must be 00 for the frame to pass.
            if (crc != (outData[11])) {
                AppLogger.debug("-------crc error------------- " + crc);
                return new byte[0];
            }
        } catch (Exception e) {
            AppLogger.error("Read:" + e.toString());
            outData = new byte[0];
            e.printStackTrace();
        }

        return outData;
    }

    /**
     * Busy-waits until the buffer holds exactly one M frame and returns a copy of it. A bad header
     * or more bytes than the frame needs ends the wait with an empty array.
     */
    private byte[] readNormalResponse() {
        byte[] outData = new byte[0];
        int need_read_len = 0;
        int old_len = 0;
        try {
            // Reading only makes sense after a write or in receiver mode; otherwise no answer is
            // expected.
            if (!isReceiver() && !isWrite) {
               AppLogger.error("readNormalResponse--isReceiver--isWrite"+isReceiver()+" "+isWrite);
                return outData;
            }

            while (true) {
                if (!isConnected2()) {
                    AppLogger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    outData = new byte[0];
                    return outData;
                }
                int len = receivedLength;
                if (len > 0 && len != old_len) {
                    final byte[] prbuf = new byte[len];
                    System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                }
                old_len = len;
                // Four bytes are needed: the marker plus the two length bytes at offsets 1 and 2.
                if (len > 3) {
                    if (receiveBuffer[0] != 'M') {
                        break;
                    }
                    // Byte 2 is made unsigned and byte 1 counts as 256s, then 4 is added. For
                    // example, bytes 01 and 2C give 44 + 256 + 4 = 304 bytes in all.
                    need_read_len = receiveBuffer[2];
                    if (need_read_len < 0)
                        need_read_len = 256 + need_read_len;
                    need_read_len += receiveBuffer[1] * 256;
                    need_read_len += 4;

                    if (need_read_len == len) {
                        outData = new byte[len];
                        System.arraycopy(receiveBuffer, 0, outData, 0, len);
                        break;
                    } else if (need_read_len < len) {
                        break;
                    }
                }

                // Checked each round so close can end the wait.
                if (isNeedQuit()) {
                    AppLogger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    outData = new byte[0];
                    return outData;
                }
            }
        } catch (Exception e) {
            outData = new byte[0];
            e.printStackTrace();
        }
        AppLogger.info("Read:" + ByteUtil.bytesToHex(outData));
        return outData;
    }
    /**
     * Total length of the frame being assembled, reset by doTrade after each parse.
     */
    private int expectedLength = 0;

    /**
     * Buffer length seen at the previous readBufferedFrame call.
     */
    private int lastLength = 0;

    private byte[] response = new byte[0];

    /**
     * Non-blocking counterpart of readNormalResponse, called once per notification from doTrade.
     */
    private byte[] readBufferedFrame() {
        response = new byte[0];
        try {
            if (!isConnected2()) {
                AppLogger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int len = receivedLength;
            if (len > 0 && len != lastLength) {
                final byte[] prbuf = new byte[len];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
            }
            lastLength = len;
            if (len > 3) {
                if (receiveBuffer[0] != 'M') {
                    // A one-byte array stands for a bad marker here, which doTrade treats as a
                    // reason to clear the buffer.
                    return new byte[1];
                }
                // Same length rule as the normal read: bytes 1 and 2 give the body length and 4 is
                // added for the header. Until a frame completes, this returns an empty array.
                expectedLength = receiveBuffer[2];
                if (expectedLength < 0)
                    expectedLength = 256 + expectedLength;
                expectedLength += receiveBuffer[1] * 256;
                expectedLength += 4;
                if (expectedLength == len) {
                    response = new byte[len];
                    System.arraycopy(receiveBuffer, 0, response, 0, len);
                } else if (expectedLength < len) {
                    return new byte[1];
                }
            }

            // A pending quit wins even over a completed frame, which is then reported as empty.
            if (isNeedQuit()) {
                AppLogger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                response = new byte[0];
            }
        } catch (Exception e) {
            response = new byte[0];
            e.printStackTrace();
        }
        return response;
    }
    /**
     * Each GATT write carries at most this many bytes.
     */
    private static final int BLOCK_SIZE = 16;
    @Override
    public void write(byte[] msgArr) {
        setReceiver2(false);
        setWrite(false);
        AppLogger.error("Write:" + ByteUtil.bytesToHex(msgArr));
        boolean isR = false;
        int len = msgArr.length;
        if (len == 0 || len > 1024) {
            return;
        }
        int mBytes = 0;

        // blocks and remaining are fixed up front from the original length.
        int blocks = len / BLOCK_SIZE;
        int remaining = len % BLOCK_SIZE;
        while (blocks-- != 0) {
            byte[] block = new byte[BLOCK_SIZE];
            System.arraycopy(msgArr, mBytes, block, 0, BLOCK_SIZE);
            isR = writeChunk(ByteUtil.bytesToHex(block));
            // A failed chunk stops the send and leaves the write flag false, so a later read
            // expects no answer.
            if (!isR) {
                setWrite(false);
                return;
            }
            len -= BLOCK_SIZE;
            mBytes += BLOCK_SIZE;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (remaining != 0) {
            byte[] last = new byte[remaining];
            System.arraycopy(msgArr, mBytes, last, 0, remaining);
            isR = writeChunk(ByteUtil.bytesToHex(last));
        }
        // If the length is an exact multiple of 16, isR still holds the result of the last full
        // block.
        setWrite(isR);
    }

    /**
     * Needs gatt and writeCharacteristic from a finished discovery. Returns true for any non-empty
     * hex string once writeCharacteristic has been called.
     */
    private boolean writeChunk(String out) {
        // Clearing before each chunk drops any bytes still buffered, so only data arriving after
        // the last chunk counts as the answer.
        onReceiveEnd();
        isWrite = false;
        String message = out;
        if (message.length() > 0) {
            gatt.setCharacteristicNotification(writeCharacteristic, true);// 开启通知
            writeCharacteristic.setValue(ByteUtil.hexToBytes(message));// 设置要被写的特征的值
            // Write-without-response means the device sends no acknowledgement for each chunk.
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            gatt.writeCharacteristic(writeCharacteristic);
            isWrite = true;
        }
        return isWrite;
    }

    /**
     * Cancels waits, then tears down the GATT link.
     */
    @Override
    protected void destroy() {
        close();
        disconnectIfNeeded();
    }

    /**
     * No socket is added here, since traffic goes through GATT, so callers get an empty set.
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<>();

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }

    private boolean openReceiver = false;
    public boolean notifyEnabled = false;

    protected void onStart() {

    }

    @Override
    protected void setOpenReceiver(boolean flag) {
        openReceiver = flag;
    }

}
