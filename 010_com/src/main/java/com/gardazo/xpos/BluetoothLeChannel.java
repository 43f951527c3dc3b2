/*
 * Connects to a card reader over Bluetooth Low Energy as a PosChannel: it scans for devices, opens
 * a GATT client, finds one service by UUID with its write and notify characteristics, writes
 * requests in 16-byte chunks and gathers notified bytes into a 10 KB receive buffer. open() blocks
 * and polls gattState, which the GATT callbacks set on another thread, so connection, service
 * discovery and notification setup must finish before it returns true. Incoming bytes go from
 * onCharacteristicChanged to onDataReceived. When the receiver flag is on, doTrade frames one 'M'
 * packet and reports its fields to posService; otherwise read() polls the same buffer for a framed
 * response. One shared instance comes from getInstance, and the buffer, its length, gattState and
 * connected are shared between callback threads and callers with no lock except around connected
 * in close.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The version check in connect is the only place where the API level is tested at run time.
 */
@SuppressLint("NewApi")
public class BluetoothLeChannel extends PosChannel {
	private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();
	
	/**
	 * Holds the single instance; releaseInstance sets it to null, so the next getInstance builds a
	 * new channel with a new Handler.
	 */
	private static BluetoothLeChannel instance = null;
	
	private String deviceAddress = "";
	/**
	 * Static, so the value outlives one instance and a channel built after releaseInstance starts
	 * with whatever the previous one left.
	 */
	private static boolean connected = false;
	/**
	 * Set by writeChunk. readUpdateResponse returns empty unless it is true, and
	 * readNormalResponse also accepts it as a reason to wait.
	 */
	private boolean writing = false;
	/**
	 * Used only to guard the reset of connected in close.
	 */
	private Object lock = new Object();

	private Context context;
	
	public static final String TAG = "VPosBluetoothBLEpos_";
	public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
	public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
	public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
	public static final String ALERT_MSG_ACTION = "ALERT_MSG";
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DISCONNECTED_ADDRESS = "disconnected_device_address";
	
	private boolean androidMode = true;

	public static final int MSG_CONNECTED = 1000000001;
	public static final int MSG_DISCONNECTED = 1000000002;
	public static final int MSG_DATA = 1000000003;
	public static final int MSG_ERROR = 1000000004;
	public static final String TOAST_KEY = "toast";
	public static final int MSG_TOAST = 1000000005;
	public static final int MSG_ALERT = 1000000006;
	
	public static final int MODE_BLE_ONE = 1;
	public static final int MODE_BLE_TWO = 2;

	private QPOSService qposService;
	private String lastAddress = "";
	private BluetoothGatt gatt;
	private BluetoothDevice remoteDevice;
	/**
	 * These are compared as strings with UUID.toString(), which yields lowercase hex, so they must
	 * stay lowercase to match.
	 */
	private String SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
	private String WRITE_CHAR_UUID = "49535343-8841-43f4-a8d4-ecbe34729bb3";
	private String NOTIFY_CHAR_UUID = "49535343-1e4d-4bd9-ba61-23c647249616";
	private String INDICATE_CHAR_UUID = "49535343-6daa-4d02-abf6-19569aca69fe";
	
	private BluetoothGattCharacteristic writeCharacteristic;
	
	/**
	 * Runs on the GATT callback thread from onDataReceived each time a notification arrives while
	 * the receiver flag is on. A null result means the link is down and the buffer is cleared. An
	 * empty result means the packet is incomplete or a quit was requested. A 1-byte result marks a
	 * bad header or an overrun and is discarded.
	 */
	private void doTrade() {
		byte[] b = readPacketBuffer();
		if (b == null) {
			PosLogger.logDebug("没有连接");
			clearReceiveBuffer();
			return;
		}
		// The buffer is kept here so the next notification can append to it and complete the
		// packet. It is cleared only when a quit was requested.
		if (b.length == 0) {
			PosLogger.logDebug("b.length == 0");
			if (isNeedQuit()) clearReceiveBuffer();
			return;
		}
		if (b.length == 1) {
			PosLogger.logDebug("b.length ==1");
			clearReceiveBuffer();
			return;
		}
		// Reception is switched off while one packet is parsed and dispatched. It is switched back
		// on after the callback returns, or at once when the response is null or empty.
		setReceiver(false);
		PosLogger.logErrorMessage("doTrade()setReceiver(false);");
		// Both are reset per packet so the next call of readPacketBuffer starts with no stale
		// length from this one.
		expectedLength = 0;
		previousLength = 0;
		PosResponse response = parseResponse(b);
		clearReceiveBuffer();
		if (response == null || response.isEmpty()) {
			setReceiver(true);
			return;
		}
		// The parsed response is read at fixed offsets: byte 2 is the mode, byte 3 the amount
		// length, then that many amount bytes as text, then one posid length byte and the posid
		// bytes as hex. For example, with len 3 the amount is bytes 4 to 6, the posid length is
		// byte 7 and the posid starts at byte 8.
		int mod = ByteUtil.bytesToInt(response.getBytes(2, 1));
		int len = ByteUtil.bytesToInt(response.getBytes(3, 1));
		String amount = new String(response.getBytes(4, len));
		int posidLen = ByteUtil.bytesToInt(response.getBytes(4 + len, 1));
		String posid = ByteUtil.byteArray2Hex(response.getBytes(4 + len + 1, posidLen));
		PosLogger.logDebug("mod:" + mod + "");
		// With no posService the parsed values are dropped, but reception is still switched back
		// on below.
		if (posService != null) posService.onGetPosComm(mod,amount,posid);
		PosLogger.logDebug("MESSAGE_READ:" + ByteUtil.byteArray2Hex(b));
		setReceiver(true);
	}

    /**
     * Only forgets the singleton; the GATT connection and scan state are left as they are.
     */
    protected void releaseInstance() {
        instance = null;
    }

	/**
	 * The open loop stops waiting on CONNECTED, CONNECTFAIL or DISCONNECTED; NONE and CONNECTING
	 * keep it polling.
	 */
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
	
	@Override
	protected boolean supportsBle() {
		return true;
	}

	@Override
	protected String getDeviceAddress() {
		return deviceAddress;
	}
	
	@SuppressLint("NewApi")
	protected void disconnectBLE(){
		if (bluetoothAdapter == null || gatt == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized");
			return;
		}
		lastAddress = "";
		Log.w(TAG,"BluetoothAdapter disconnect");
		gatt.disconnect();
		Log.w(TAG,"BluetoothAdapter close");
	}
	
	/**
	 * Closes the client and drops the reference, so connect can start a fresh connectGatt. Calling
	 * it with no gatt does nothing.
	 */
	protected void closeGatt(){
        if (gatt == null) {
			return;
		}
		gatt.close();
		gatt = null;
	}

	/**
	 * Notifications are switched on locally by setCharacteristicNotification; this writes the
	 * client configuration descriptor so the reader sends them.
	 */
	private void writeNotifyDescriptor(BluetoothGattCharacteristic characteristic) {
		// Does nothing when there is no gatt or the characteristic lacks the descriptor, and the
		// result of writeDescriptor is not reported.
		BluetoothGattDescriptor ccc = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (gatt != null && ccc != null) {
			ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(ccc);
		}
	}
	
	/**
	 * Makes a call of disconnectIfConnected that arrives while another is in progress return at
	 * once.
	 */
	private boolean closing = false;

	/**
	 * Disconnects only while an address is set, so callers that mean to tear down must call this
	 * before clearing deviceAddress.
	 */
	private void disconnectIfConnected() {
		if (closing) {
			return;
		}
		closing = true;
		if (deviceAddress != null && !"".equals(deviceAddress)) {
			disconnectBLE();
		}
		closing = false;
	}

	@Override
	protected void releaseDevice(String address) {
		disconnectIfConnected();
	}
	
	private boolean addressNull = false;

	@Override
	protected void setDeviceAddress(String blueToothAddress) {
		PosLogger.logDebug("[VPosBluetooth_2mode--]" + blueToothAddress);
		if (blueToothAddress != null && !"".equals(blueToothAddress)) {
			PosLogger.logWarning("[VPosBluetooth_2mode--]------address is"
					+ blueToothAddress);
			deviceAddress = blueToothAddress;
		} else {
			addressNull = true;
			PosLogger.logWarning("[VPosBluetooth_2mode--]------address is null");
			close();
			connected = false;
			disconnectIfConnected();
			deviceAddress = "";
		}
	}

	/**
	 * Created in the constructor with new Handler(), so it posts to the Looper of the thread that
	 * first called getInstance, and that thread needs a Looper.
	 */
	private Handler handler;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;
	private List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();

	/**
	 * Runs when a timed scan ends. It stops the scan, reports the end to qposService and then
	 * empties the device list, so getScannedDevices returns an empty list after the callback.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			bluetoothAdapter.stopLeScan(leScanCallback);
			qposService.onRequestDeviceScanFinished();
			clearBluetoothBuffer();
		}
	};

	public void clearBluetoothBuffer() {
		if (scannedDevices != null) {
			scannedDevices.clear();
		}
	}

	@SuppressLint("NewApi")
	protected void startScan(boolean isAppQposDemo, int timeout) {
		context = getContext();
		qposService = posService;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return;
		}
		if (isAppQposDemo) {
			handler.postDelayed(runnable, timeout * 2000);
			bluetoothAdapter.startLeScan(leScanCallback);

		} else {
			handler.removeCallbacks(runnable);
			bluetoothAdapter.stopLeScan(leScanCallback);
			clearBluetoothBuffer();
		}
	}

	/**
	 * The contains check reports each device to qposService once per scan, until
	 * clearBluetoothBuffer empties the list.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
							 byte[] scanRecord) {
			if (!scannedDevices.contains(device)) {
				scannedDevices.add(device);
				qposService.onDeviceFound(device);
			}

		}
	};

	/**
	 * Returns the live list itself, which the scan callback adds to and the scan stop clears.
	 */
	protected List<BluetoothDevice> getScannedDevices() {
		if (scannedDevices != null) {
			return scannedDevices;
		}
		return null;
	}

	@SuppressLint("NewApi")
	private BluetoothLeChannel() {
		this.handler = new Handler();
	}

	@SuppressLint("NewApi")
	public boolean connect(final String address) {
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Previously connected device. Try to reconnect.
		if (lastAddress != null && address.equals(lastAddress)
				&& gatt != null) {
			Log.d(TAG,
					"Trying to use an existing mBluetoothGatt for connection.");
			if (gatt.connect()) {
				gattState = GattState.ACTION_GATT_CONNECTED;
				return true;
			} else {
				return false;
			}
		}

		remoteDevice = bluetoothAdapter.getRemoteDevice(address);
		// connect to the GATT server on the device
		if (remoteDevice == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		closeGatt();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// android 6.0  api 23
			gatt = remoteDevice.connectGatt(context, false,
					gattCallback);
		} else {
			gatt = remoteDevice.connectGatt(context, false, gattCallback,
					BluetoothDevice.TRANSPORT_LE);
		}
		Log.d(TAG,
				"Trying to create a new connection.");
		lastAddress = address;
		gattState = GattState.ACTION_GATT_CONNECTING;
		return true;
	}

	/**
	 * These callbacks run on a Bluetooth binder thread, not the caller's thread, and they drive
	 * gattState for the open loop.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			if (BluetoothGatt.GATT_SUCCESS == status) {
				PosLogger.logInfo("onMtuChanged success MTU = " + mtu);
				BluetoothLeChannel.this.gatt.discoverServices();
				PosLogger.logInfo("mBluetoothGatt = " + BluetoothLeChannel.this.gatt);
				PosLogger.logInfo("gatt = " + gatt);
			} else {
				PosLogger.logInfo("onMtuChanged fail ");
			}
		}

		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				PosLogger.logInfo("蓝牙连接成功");
				if (BluetoothLeChannel.this.gatt != null) {
					PosLogger.logInfo("发现服务");
					BluetoothLeChannel.this.gatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gattState = GattState.ACTION_GATT_DISCONNECTED;
				posService.onRequestQposDisconnected();
				if (gatt == BluetoothLeChannel.this.gatt) closeGatt();
				Log.i(TAG, "Disconnected from GATT server.");
			}
		}

		// Walks the services for SERVICE_UUID and records the write and notify characteristics.
		// The indicate characteristic then decides how notifications are switched on, so the
		// notify characteristic must come before it in the list. If the service is absent,
		// gattState is not changed and open waits for its 20 s limit. A failed discovery sets
		// CONNECTFAIL, which ends the open loop at once.
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				PosLogger.logInfo("onServicesDiscovered");
				BluetoothGattService gattService;
				List<BluetoothGattService> supportedGattServices;
				supportedGattServices = BluetoothLeChannel.this.gatt.getServices();
				String service_uuid = "";
				for (Iterator<BluetoothGattService> localIterator = supportedGattServices
						.iterator(); localIterator.hasNext();) {
					gattService = localIterator.next();
					service_uuid = gattService.getUuid().toString();
					PosLogger.logWarning("service_uuid " + service_uuid);
					if (service_uuid.equals(SERVICE_UUID)) {
						PosLogger.logInfo("service_uuid");

						List<BluetoothGattCharacteristic> gattCharacteristics = gattService
								.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

							PosLogger.logDebug("gattCharacteristic: "
									+ gattCharacteristic.getUuid().toString());

							if (gattCharacteristic.getUuid().toString()
									.equals(WRITE_CHAR_UUID)) {
								PosLogger.logDebug("write_uuid");
								writeCharacteristic = gattCharacteristic;
							}
							if (gattCharacteristic.getUuid().toString()
									.equals(NOTIFY_CHAR_UUID)) {
								PosLogger.logDebug("AAAAAnotify_uuid");
								notifyCharacteristic = gattCharacteristic;
								PosLogger.logDebug("BBBBBnotify_uuid");
							}
							if (gattCharacteristic.getUuid().toString()
									.equals(INDICATE_CHAR_UUID)) {

								PosLogger.logDebug("properties:"+gattCharacteristic.getProperties());

								// When the properties equal exactly 10, notifications are enabled
								// at once and the link counts as connected. For any other value
								// the indicate characteristic is read and a separate thread waits
								// for the reader's answer.
								if (gattCharacteristic.getProperties() == 10) {
									PosLogger.logDebug("onServicesDiscovered:老蓝牙");
									BluetoothLeChannel.this.gatt
											.setCharacteristicNotification(
													notifyCharacteristic, true);
									writeNotifyDescriptor(notifyCharacteristic);
									gattState = GattState.ACTION_GATT_CONNECTED;
								}else {

								PosLogger.logDebug("onServicesDiscovered:新蓝牙");
								BluetoothLeChannel.this.gatt.readCharacteristic(gattCharacteristic);
								// Reset so the waiter only accepts a value delivered by
								// onCharacteristicRead for this read.
								notifyValue = -1;
								new Thread(new NotifyWaiter()).start();
								}
							}
						}
					}
				}

			} else {
				PosLogger.logWarning("onServicesDiscovered received: "
						+ status);
				gattState = GattState.ACTION_GATT_CONNECTFAIL;
			}
		}

		// Both belong to the callback object. notifyValue is written by onCharacteristicRead and
		// polled by NotifyWaiter on its own thread.
		private BluetoothGattCharacteristic notifyCharacteristic;
		private int notifyValue;

		// Waits for the read characteristic value to become 1, then enables notifications
		class NotifyWaiter implements Runnable {
			/**
			 * Checks every 1 ms for up to 15000 rounds, about 15 s plus sleep overhead. bTimeout
			 * becomes true only when the value reached 1, and only then are notifications enabled
			 * and CONNECTED set. On expiry nothing changes, so open keeps waiting until its own
			 * limit.
			 */
			public void run() {
				boolean bTimeout = false;
				int timecnt = 0;
				do {
					if (notifyValue == 1) {
						bTimeout = true;
						break;
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (timecnt++ < 1000 * 15);// 15s timeout
				if (bTimeout)
				{
					BluetoothLeChannel.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
					writeNotifyDescriptor(notifyCharacteristic);
					gattState = GattState.ACTION_GATT_CONNECTED;
				}
			}
		}

		// Keeps the first byte of any successful read as notifyValue; an empty value leaves it
		// unchanged.
		public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] buf = characteristic.getValue();
				PosLogger.logDebug("onCharacteristicRead" + ByteUtil.byteArray2Hex(buf));
				if (buf.length > 0)
					notifyValue = (int)buf[0];
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			byte[] buf = characteristic.getValue();
			PosLogger.logDebug("onCharacteristicChanged+getValue" + ByteUtil.byteArray2Hex(buf));
			if (buf == null || buf.length <= 0) {
				return;
			}

			onDataReceived(buf);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			byte[] buf = characteristic.getValue();
			PosLogger.logDebug("onCharacteristicWrite" + ByteUtil.byteArray2Hex(buf));
		}
	};

	private byte[] lastData;

	/**
	 * Appends to receiveBuffer at receivedLength. A chunk that would pass 10240 bytes is dropped
	 * whole, not cut: with 10230 bytes held, a 20-byte chunk is lost. When the receiver flag is
	 * on, doTrade parses the data at once on this thread; otherwise the bytes wait for read().
	 */
	private void onDataReceived(byte[] buf) {
		PosLogger.logDebug("updateReceivedData: " + ByteUtil.byteArray2Hex(buf));

		int len = buf.length;
		// Data that would overflow the receive buffer is dropped
		if (receivedLength + len <= MAX_BUFFER_SIZE) {
			System.arraycopy(buf, 0, receiveBuffer, receivedLength, len);
			receivedLength += len;
			byte[] temp = new byte[len];
			System.arraycopy(buf, 0, temp, 0, len);
			if (isReceiver()) {
				setNeedQuit(false);
				doTrade();
			}
		}
	}
	
	/**
	 * Returns true only when both arrays have the same length and bytes. On any difference it
	 * stores a copy of nextdata in lastData. nextdata must not be null.
	 */
	private boolean isSameAsPrevious(byte[] mLastData, byte[] nextdata) {
		if (mLastData == null || mLastData.length != nextdata.length) {
			lastData = new byte[nextdata.length];
			System.arraycopy(nextdata, 0, lastData, 0, nextdata.length);
			return false;
		}
		for (int i = 0; i < mLastData.length; i++) {
			if (mLastData[i] != nextdata[i]) {
				System.arraycopy(nextdata, 0, lastData, 0, nextdata.length);
				return false;
			}
		}
		return true;
	}

	@SuppressLint("NewApi")
	private List<BluetoothGattService> getGattServices() {
		if (gatt == null)
			return null;
		return gatt.getServices();
	}

	/**
	 * The first call builds the instance, and its Handler, on the calling thread.
	 */
	protected static BluetoothLeChannel getInstance() {
		if (instance == null) {
			instance = new BluetoothLeChannel();
		}
		return instance;
	}

	private boolean connecting = false;
	private GattState gattState = GattState.NONE;
	/**
	 * Size of receiveBuffer, 10240 bytes, and the limit onDataReceived enforces.
	 */
	private static final int MAX_BUFFER_SIZE = 10 * 1024;

	
	@Override
	public boolean open() {
		PosLogger.logDebug("低功耗蓝牙初始化操作");
		connecting = true;
		if (getContext() == null) return false;
		context = getContext();
		qposService = posService;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}

		// The enabled check uses the default adapter, while bluetoothAdapter above comes from the
		// BluetoothManager.
		if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			if (deviceAddress == null || "".equals(deviceAddress))
            {
				connecting = false;
				return false;
			}
			if (gattState == GattState.ACTION_GATT_CONNECTED && deviceAddress.equals(lastAddress)) {
				connecting = false;
				connected = true;
				return true;
			}
			setNeedQuit(false);
			PosLogger.logDebug("低功耗蓝牙开始创建连接");
			connect(deviceAddress);
			// This overwrites the CONNECTED that connect's reuse path sets, so even a reused GATT
			// must pass service discovery again before the loop sees CONNECTED.
			gattState = GattState.ACTION_GATT_CONNECTING;
        } else {
			connecting = false;
			return false;
		}

		// Polls every millisecond for about 20000 rounds, roughly 20 s, waiting for the callbacks
		// to set CONNECTED, CONNECTFAIL or DISCONNECTED. close() can stop it early by setting needQuit.
		int timecnt = 0;
		while (true) {

			if (gattState != GattState.NONE) {
				// After CONNECTED is seen, the loop pauses 100 ms more before reporting success.
				if (gattState == GattState.ACTION_GATT_CONNECTED) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connected = true;
					break;
				}
				if (gattState == GattState.ACTION_GATT_CONNECTFAIL
						|| gattState == GattState.ACTION_GATT_DISCONNECTED) {
					PosLogger.logDebug("open false");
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
			if (timecnt++ >= 1000 * 20)// 20s timeout
			{
				connected = false;
				break;
			}
		}
		// On timeout, failure or quit it disconnects while an address is set, so no half-open GATT
		// is left behind.
		if (!connected) {
			disconnectIfConnected();
		}
		if (!connected) connecting = false;
		return connected;
    }

	/**
	 * The read methods poll this and give up with an empty result once it turns false.
	 */
	protected boolean isGattConnected() {
		return gattState == GattState.ACTION_GATT_CONNECTED;
	}

	protected boolean isAndroidMode() {
		return androidMode;
	}

	protected void setAndroidMode(boolean androidMode) {
		this.androidMode = androidMode;
	}

	@Override
	public void close() {
		PosLogger.logWarning("[VPosBluetooth_ble] close()");
		setNeedQuit(true);
		if (connected) {
			synchronized (lock) {
				connected = false;
			}
		}
	}

	@Override
	public void write(byte[] msgArr) {
		setReceiver(false);
		setWriteResult(false);
		boolean isR = false;
		PosLogger.logErrorMessage("Write:" + ByteUtil.byteArray2Hex(msgArr));
		int len = msgArr.length;
		if (len == 0 || len > 1024)
			return;
		int blockCount = len / BLOCK_SIZE;
		int pos = 0;

		while (blockCount-- != 0) {
			byte[] block = new byte[BLOCK_SIZE];
			System.arraycopy(msgArr, pos, block, 0, BLOCK_SIZE);
			isR = writeChunk(ByteUtil.byteArray2Hex(block));
			if (!isR) {
				setWriteResult(false);
				return;
			}
			len -= BLOCK_SIZE;
			pos += BLOCK_SIZE;
			
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (len != 0) {
			byte[] block = new byte[len];
			System.arraycopy(msgArr, pos, block, 0, len);
			isR = writeChunk(ByteUtil.byteArray2Hex(block));
		}
		setWriteResult(isR);
	}

	/**
	 * Clears the receive buffer before each chunk, so bytes that arrive between chunks are
	 * discarded. It needs writeCharacteristic from service discovery. It returns true once a write
	 * without response is requested, without looking at the boolean from gatt.writeCharacteristic,
	 * and false with no gatt or empty input.
	 */
	private boolean writeChunk(String out) {
		clearReceiveBuffer();
		writing = false;
		if (gatt == null) {
			return writing;
		}
		if (out.length() > 0) {
			writeCharacteristic.setValue(ByteUtil.hexStringToBytes(out));
			writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			gatt.writeCharacteristic(writeCharacteristic);
			writing = true;
			
		}
		return writing;
	}

	/**
	 * volatile covers the array reference only; its bytes are written by the callback thread and
	 * read by the polling loops.
	 */
	private volatile byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];
	private int receivedLength = 0;

	@Override
	protected void clearReceiveBuffer() {
		receivedLength = 0;
		for (int i = 0; i < 4; i++) {
			receiveBuffer[i] = 0;
		}
	}

	@Override
	public byte[] read() {
		try {
			if (isUpdate()) {
				PosLogger.logDebug("Read:readUpdateResponse");
				return readUpdateResponse();
			} else {
				PosLogger.logDebug("Read:readNormalResponse");
				return readNormalResponse();
			}
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * An update frame starts with 'D','P', carries a 2-byte payload length at bytes 4 and 5 and
	 * totals dataLen + 12 bytes. Byte 11 must equal the XOR of every other byte. For example,
	 * dataLen 5 needs 17 bytes, and the XOR over bytes 0 to 10 and 12 to 16 must equal byte 11.
	 * The loop spins without sleeping until the frame is complete, the link drops or needQuit is
	 * set.
	 */
	private byte[] readUpdateResponse() {
		byte[] empty = new byte[0];
		try {
			if (!writing) {
				PosLogger.logDebug("Read:!isWrite");
				return empty;
			}
			byte[] lens = new byte[2];
			int dataLen = 0;

			while (true) {
				if (!isGattConnected()) {
					PosLogger.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
					return empty;
				}

				if (isNeedQuit()) {
					return new byte[0];
				}

				if (receivedLength >= 6) {
					Thread.sleep(10);
					if (receiveBuffer[0] != 'D') {
						PosLogger.logDebug("head[0] != 'D'");
						return new byte[0];
					}
					if (receiveBuffer[1] != 'P') {
						PosLogger.logDebug("head[1] != 'P'");
						return new byte[0];
					}
					int index = 4;
					for (int i = 0; i < lens.length; i++) {
						if (isNeedQuit()) {
							PosLogger.logDebug("超时超时超时超时超时6");
							return new byte[0];
						}
						lens[i] = receiveBuffer[index++];
					}
					dataLen = ByteUtil.bytesToInt(lens);
				}

				// An update frame is 12 bytes of framing plus dataLen bytes of payload. The loop
				// waits until the received count reaches that total.
				if ((receivedLength >= 13 || dataLen == 0)
						&& receivedLength >= (dataLen + 12)) {
					break;
				}
			}
			byte[] outData = new byte[dataLen + 12];
			System.arraycopy(receiveBuffer, 0, outData, 0, dataLen + 12);
			PosLogger.logDebug("Read: " + ByteUtil.byteArray2Hex(outData));
			byte crc = 0;
			for (int i = 0; i < outData.length; i++) {
				if (i == 11) {
					continue;
				}
				crc ^= outData[i];
			}
			PosLogger.logDebug("crc: " + crc + ", check: " + outData[11]);
			if (crc != outData[11]) {
				PosLogger.logDebug("-------crc error------------- " + crc);
				return new byte[0];
			}
			return outData;
		} catch (Exception e) {
			PosLogger.logErrorMessage("Read:" + e.toString());
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Waits until the receiver flag or a write allows it, then spins without sleeping. A normal
	 * frame starts with 'M', byte 1 times 256 plus unsigned byte 2 gives the body length, and 4
	 * more bytes are added. So 'M',0x00,0x05 means a 9-byte frame. Only an exact match returns
	 * data; a wrong header or more bytes than expected ends the loop with an empty result.
	 */
	private byte[] readNormalResponse() {

		byte[] result = new byte[0];
		try {
			if (!isReceiver() && !writing) {
				PosLogger.logErrorMessage("readNormalResponse--isReceiver--isWrite" + isReceiver() + " " + writing);
				return result;
			}

			int need_read_len = 0;
			int len = 0;
			int old_len = 0;
			byte[] prbuf = null;
			while (true) {
				if (!isGattConnected()) {
					PosLogger.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
					result = new byte[0];
					return result;
				}
				len = receivedLength;
				if (0 < len && len != old_len) {
					prbuf = new byte[len];
					System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
				}
				old_len = len;
				if (len > 3) {
					if (receiveBuffer[0] != (byte) 'M') {
						PosLogger.logDebug("[VPosBluetoothble--]read_buf[0] != 'M'");
						break;
					}

					need_read_len = (receiveBuffer[2] < 0 ? receiveBuffer[2] + 256
							: receiveBuffer[2])
							+ receiveBuffer[1]
							* 256;

					need_read_len += 4;
					if (need_read_len == len) {
						result = new byte[len];
						System.arraycopy(receiveBuffer, 0, result, 0, len);
						break;
					} else if (need_read_len < len) {
						PosLogger.logWarning("[VPosBluetooth_2mode--]need_read_len < len");
						break;
					}

				}
				if (isNeedQuit()) {
					PosLogger.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
					result = new byte[0];
					return result;
				}
			}
		} catch (Exception e) {
			result = new byte[0];
			PosLogger.logDebug("[VPosBluetoothble--]" + e.toString());
			e.printStackTrace();
		}

		PosLogger.logWarning("VposBle Read:" + ByteUtil.byteArray2Hex(result));
		return result;
	}

	private int expectedLength = 0;
	private int previousLength = 0;
	private byte[] lastPacket = new byte[0];
	private static final int BLOCK_SIZE = 16;
	/**
	 * Takes one look at the buffer without waiting, using the same 'M' framing as
	 * readNormalResponse. It returns null when not connected, an empty array when incomplete or
	 * quitting, a 1-byte array for a bad header or extra bytes, and a copy of the packet when the
	 * length matches exactly.
	 */
	private byte[] readPacketBuffer() {
		int len = 0;
		lastPacket = new byte[0];
		try {
			if (!isGattConnected()) {
				PosLogger.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			byte[] prbuf = null;
			
			len = receivedLength;
			
			
			if (0 < len && len != previousLength) {
				prbuf = new byte[len];
				System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
			}
			previousLength = len;
			if (len > 3) {
				if (receiveBuffer[0] != 'M') {
					// Bytes that do not start with 'M' return a 1-byte array, so doTrade clears
					// them.
					return new byte[1];
				}
				expectedLength = (receiveBuffer[2] < 0 ? receiveBuffer[2] + 256	: receiveBuffer[2]) + receiveBuffer[1] * 256;
				expectedLength += 4;
				if (expectedLength == len) {
					lastPacket = new byte[len];
					System.arraycopy(receiveBuffer, 0, lastPacket, 0, len);
				} else if (expectedLength < len) {
					return new byte[1];
				}

			}
			if (isNeedQuit()) {
				PosLogger.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
				lastPacket = new byte[0];
			}

		} catch (Exception e) {
			lastPacket = new byte[0];
			e.printStackTrace();
		}
		
		return lastPacket;
	}

	@Override
	protected void destroy() {
		gattState = GattState.NONE;
		close();
		disconnectIfConnected();
		closeGatt();
	}

	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {
		return connectedSockets;
	}

	@Override
	protected void setOpenReceiver(boolean openReceiver) {
		this.openReceiver = openReceiver;
	}

	private boolean openReceiver = false;
	public boolean stateFlag = false;

	protected void onStart() {
	}

	/**
	 * The same client configuration descriptor UUID that writeNotifyDescriptor uses.
	 */
	private static final UUID DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Enables indications for a characteristic.
	 */
	protected final boolean enableIndication(
			BluetoothGattCharacteristic characteristic) {
		if (gatt == null || characteristic == null)
			return false;
		final int properties = characteristic.getProperties();
		if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
			return false;

		// Enable notifications for this characteristic locally
		Log.d("BLE", "gatt.setCharacteristicNotification("
				+ characteristic.getUuid() + ", true)");
		gatt.setCharacteristicNotification(characteristic, true);

		// Enabled remotely
		final BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(DESCRIPTOR_UUID);
		if (descriptor != null) {
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

			Log.v("BLE", "Enabling indications for "
					+ characteristic.getUuid());
			Log.d("BLE", "gatt.writeDescriptor(" + DESCRIPTOR_UUID
					+ ", value=0x02-00)");
			return gatt.writeDescriptor(descriptor);
		}
		return false;
	}

	/**
	 * Like enableIndication but checks the notify property bit and writes the notification value.
	 * Unlike writeNotifyDescriptor, it refuses characteristics without that bit.
	 */
	protected final boolean enableNotification(
			BluetoothGattCharacteristic characteristic) {
		if (gatt == null || characteristic == null)
			return false;
		final int properties = characteristic.getProperties();
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
			return false;

		// Enable notifications for this characteristic locally
		Log.d("pos", "gatt.setCharacteristicNotification("
				+ characteristic.getUuid() + ", true)");
		gatt.setCharacteristicNotification(characteristic, true);

		// Enabled remotely
		final BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(DESCRIPTOR_UUID);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

			Log.v("pos", "Enabling notifications for "
					+ characteristic.getUuid());
			Log.d("pos", "gatt.writeDescriptor(" + DESCRIPTOR_UUID
					+ ", value=0x01-00)");
			return gatt.writeDescriptor(descriptor);
		}

		return false;
	}

}
