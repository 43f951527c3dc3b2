/*
 * Drives a card reader over Bluetooth Low Energy. Scanning reports each new device to the listener
 * once. openConnection starts a GATT connection through connect2 and then polls connectionStatus,
 * which the GATT callback moves forward through service discovery, an optional characteristic read
 * and MTU request, and notification setup. Incoming notification bytes go into one shared receive
 * buffer: in receiver mode doTrade parses each complete 'M' frame and reports it, and otherwise
 * readRawBytes polls the same buffer for the reply after sendBytes has split a message into
 * packetSize chunks. connect must set an address before openConnection, and close or
 * disconnectDevice raise the quit flag that ends the waiting loops.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Only one instance exists, created lazily by getInstance because the constructor is private. The
 * static isOpen flag records whether openConnection last succeeded.
 */
@SuppressLint("NewApi") public class VPosBluetoothBLE  extends Vpos {


	private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();

	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;

	private boolean androidMode = true;// to identify android BT mode
	private static boolean isOpen = false;
	private static VPosBluetoothBLE instance= null;
	private MPOSService posListener2;
	private Context mContext;
	private Handler mHandler;
	/**
	 * deviceAddress is the reader chosen by connect. lastAddress is the one whose GATT connect2
	 * may reuse, and disconnect clears it.
	 */
	private String deviceAddress = "";
	private String lastAddress = "";

	private boolean isWriting = false;


	/**
	 * Matched as strings against service and characteristic UUIDs in onServicesDiscovered.
	 * UUID.toString yields lowercase hex, so these must stay lowercase.
	 */
	private String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
	private String writeCharUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
	private String notifyCharUuid = "49535343-1e4d-4bd9-ba61-23c647249616";
	/**
	 * Its properties decide which notification setup path onServicesDiscovered takes.
	 */
	private String legacyCharUuid = "49535343-6daa-4d02-abf6-19569aca69fe";
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;

	public boolean connectRequested = false;

	/**
	 * gatt 服务
	 */
	private BluetoothGatt gatt;
	/**
	 * Filled by onServicesDiscovered; writeHexChunk writes every outgoing chunk to it.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothDevice device;
	/**
	 * Capacity of receiveBuffer; appendReceivedData drops any chunk that would overflow it.
	 */
	private static final int MAX_BUFFER_SIZE = 10240;


	/**
	 * 蓝牙状态
	 */
	private enum BlutoothBLEStatus {
		NONE,
		ACTION_GATT_CONNECTED,
		ACTION_GATT_DISCONNECTED,
		ACTION_GATT_SERVICES_DISCOVERED,
		ACTION_DATA_AVAILABLE,
		EXTRA_DATA,
		ACTION_GATT_CONNECTING,
		ACTION_GATT_CONNECTFAIL
	}

	public static final String TAG = "VPosBluetoothBLEpos_";
	public static final String NOTIFY_UI_KEY = "NOTIFY_UI";
	public static final String INCOMING_MSG_KEY = "INCOMING_MSG";
	public static final String OUTGOING_MSG_KEY = "OUTGOING_MSG";
	public static final String ALERT_MSG_KEY = "ALERT_MSG";
	public static final String DEVICE_ADDRESS_KEY = "device_address";
	public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";

	public static final int MESSAGE_STATE_CHANGE = 1000 * 1000 * 1000 + 1;
	public static final int MESSAGE_READ = 1000 * 1000 * 1000 + 2;
	public static final int MESSAGE_WRITE = 1000 * 1000 * 1000 + 3;
	public static final int MESSAGE_DEVICE_NAME = 1000 * 1000 * 1000 + 4;
	public static final int MESSAGE_TOAST = 1000 * 1000 * 1000 + 5;
	public static final int MESSAGE_ALERT = 1000 * 1000 * 1000 + 6;
	public static final String TOAST_KEY = "toast";

	/**
	 * The next getInstance then builds a fresh object with a new Handler.
	 */
	protected void clearInstance() {
		instance = null;
	}

	/**
	 * Reports true unconditionally; the GATT link state is read through isConnected2.
	 */
	@Override
	protected boolean isConnected() {
		return true;
	}

	@Override
	protected String getBluetoothAddress() {
		return deviceAddress;
	}//断开当前连接

	@SuppressLint("NewApi")
    protected void disconnect() {
		// Does nothing before scan or openConnection has fetched an adapter, or when no GATT
		// exists.
		if (bluetoothAdapter == null || gatt == null) {
			Tip.d("BluetoothAdapter not initialized");
			return;
		}
		// Clearing lastAddress makes the next connect2 build a new GATT instead of reusing this
		// one. The gatt itself is closed later in onConnectionStateChange, or by the next connect2.
		lastAddress = "";
		Tip.d("BluetoothAdapter disconnect");
		gatt.disconnect();
		Tip.d("BluetoothAdapter close");
	}//关闭蓝牙gatt的连接，释放资源

	/**
	 * After this, connect2 must build a new connection, because its reuse path needs a non-null
	 * gatt.
	 */
	protected void closeGatt() {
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
		// Does nothing before a GATT exists or when the characteristic lacks this descriptor.
		BluetoothGattDescriptor ccc = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (gatt != null && ccc != null) {
			ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(ccc);
		}
	}

	private boolean disconnecting = false;
	/**
	 * The disconnecting flag stops nested calls from re-entering. disconnect runs only while an
	 * address is set, so connect clears deviceAddress only after calling this.
	 */
	private void disconnectGuarded() {
		if (disconnecting) {
			return;
		}
		disconnecting = true;
		if (deviceAddress != null && !"".equals(deviceAddress)) {
			disconnect();
		}
		disconnecting = false;
	}

	private boolean addressCleared = false;
	@Override
	public void setDeviceAddress(String address) {
		disconnectGuarded();
	}

	@Override
	protected void connect(String blueToothAddress) {
		Tip.d("[VPosBluetooth_2mode--]" + blueToothAddress);
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			addressCleared = true;
			Tip.w("[VPosBluetooth_2mode--]------address is null");
			close();
			isOpen = false;
			disconnectGuarded();
			deviceAddress = "";
		} else {
			Tip.w("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
			deviceAddress = blueToothAddress;
		}
	}


	/**
	 * Devices seen in the current scan, kept so each one is reported only once.
	 */
	private List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();//扫描到的蓝牙设备
	/**
	 * Runs on mHandler after the scan period. It stops scanning, tells the listener, and forgets
	 * the seen devices.
	 */
	private Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			bluetoothAdapter.stopLeScan(leScanCallback);
			posListener2.notifyDeviceScanFinished();
			clearBuffer();

		}
	};

	public void clearBuffer() {
		if (scannedDevices != null) {
			scannedDevices.clear();
		}
	}



	/**
	 * Starts or stops an LE scan. Starting schedules stopScanTask after scanTime*2000 ms, so
	 * scanTime 5 scans for 10000 ms, and stopping early cancels that task. It also captures the
	 * context and listener that connect2 and the callbacks use later.
	 */
	@SuppressLint("NewApi")
	protected void scan(boolean enable, int scanTime) {

		mContext = getContext();
		posListener2 = mposListener;

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// 检查设备上是否支持蓝牙
		if (bluetoothAdapter == null) {
			return;
		}
		if (enable){//扫描蓝牙设备
			mHandler.postDelayed(stopScanTask, scanTime * 2000);
			bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			mHandler.removeCallbacks(stopScanTask);
			bluetoothAdapter.stopLeScan(leScanCallback);
			clearBuffer();
		}

	}

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// contains compares devices with equals, so a device that advertises repeatedly is
			// reported once per scan.
			if (!scannedDevices.contains(device)) {
				scannedDevices.add(device);
				posListener2.notifyDeviceFound(device);
			}
		}
	};

	/**
	 * Returns the live list rather than a copy, so it grows as scanning continues and empties when
	 * the scan stops.
	 */
	protected List<BluetoothDevice> getScannedDevices() {
		if (scannedDevices != null)
			return scannedDevices;
		else
			return null;
	}



	/**
	 * new Handler() binds to the Looper of the thread that first calls getInstance, so
	 * stopScanTask runs on that thread.
	 */
	@SuppressLint("NewApi") private VPosBluetoothBLE() {
		mHandler = new Handler();
	}



	/**
	 * Reuses the held GATT when the address matches lastAddress. Otherwise it closes any old GATT
	 * and opens a new one with autoConnect off, choosing the LE transport on API 23 and later.
	 * Returning true only means the request was issued; the outcome arrives in gattCallback.
	 */
	@SuppressLint("NewApi")
	public boolean connect2(final String address) {
		if (bluetoothAdapter == null || address == null) {
			Tip.d("BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (lastAddress != null && address.equals(lastAddress)
				&& gatt != null) {
			Tip.d("Trying to use an existing mBluetoothGatt for connection.");
			if (gatt.connect()) {
				connectionStatus = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
				return true;
			} else {
				return false;
			}
		}
		device = bluetoothAdapter.getRemoteDevice(address);

		if (device == null) {
			Tip.d("Device not found.  Unable to connect.");
			return false;
		}
		closeGatt();
		// connect to the GATT server on the device
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			gatt = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			gatt = device.connectGatt(mContext, false, gattCallback);
		}
		Tip.d("Trying to create a new connection.");
		// Remembered so that a later connect2 with the same address can take the reuse path.
		lastAddress = address;
		connectionStatus = BlutoothBLEStatus.ACTION_GATT_CONNECTING;
		return true;
	}

	/**
	 * These callbacks run on a thread other than openConnection's, which keeps polling
	 * connectionStatus while they move it forward.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Connecting alone does not set CONNECTED. The status changes only after the
			// characteristics are found and notifications are enabled.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Tip.i("蓝牙连接成功");

				if (VPosBluetoothBLE.this.gatt != null) {
					Tip.i("发现服务");
					VPosBluetoothBLE.this.gatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionStatus = BlutoothBLEStatus.ACTION_GATT_DISCONNECTED;
				mposListener.onQposDisconnected();
				closeGatt();
				Tip.d("Disconnected from GATT server.");
			}
		}

		// Finds serviceUuid and records its write and notify characteristics. When the legacy
		// characteristic appears, its properties pick the setup path: a value of 10 enables
		// notifications at once with 16-byte packets, and any other value reads the characteristic
		// and leaves DelayedNotifyTask to wait for the result.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Tip.i("onServicesDiscovered");

				List<BluetoothGattService> supportedGattServices = VPosBluetoothBLE.this.gatt.getServices();
				String service_uuid = "";
				for (BluetoothGattService gattService : supportedGattServices) {
					service_uuid = gattService.getUuid().toString();
					Tip.w("service_uuid "+service_uuid );
					if (service_uuid.equals(serviceUuid)) {
						Tip.i("service_uuid");
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
							Tip.d("gattCharacteristic: " + gattCharacteristic.getUuid().toString());
							if (gattCharacteristic.getUuid().toString().equals(writeCharUuid)) {
								Tip.d("write_uuid");
								writeCharacteristic = gattCharacteristic;
							}
							if (gattCharacteristic.getUuid().toString().equals(notifyCharUuid)) {
								Tip.d("AAAAAnotify_uuid");
								notifyCharacteristic = gattCharacteristic;
								Tip.d("BBBBBnotify_uuid");
							}
							if (gattCharacteristic.getUuid().toString().equals(legacyCharUuid)) {
								Tip.d( "properties:" + gattCharacteristic.getProperties());
								// This branch uses notifyCharacteristic as found so far in this
								// loop, so the notify characteristic must be listed before the
								// legacy one.
								if(gattCharacteristic.getProperties() == 10 ){
									Tip.d("onServicesDiscovered:老蓝牙");
									packetSize = 16 ;
									VPosBluetoothBLE.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
									writeNotifyDescriptor(notifyCharacteristic);
									connectionStatus = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
								}else{
									Tip.d("onServicesDiscovered:新蓝牙");
									VPosBluetoothBLE.this.gatt.readCharacteristic(gattCharacteristic);
									// -1 marks the read as pending; onCharacteristicRead replaces
									// it with the first byte of the value.
									notifyState = -1 ;
									// The wait runs on its own thread so that this callback is not
									// blocked during it.
									new Thread(new DelayedNotifyTask()).start();
								}
							}
						}
					}
				}
			} else {
				Tip.w("onServicesDiscovered received: " + status);
				// openConnection sees CONNECTFAIL and stops waiting.
				connectionStatus = BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL;
			}
		}

		// Written by onCharacteristicRead and polled by DelayedNotifyTask.
		private int notifyState;
		private BluetoothGattCharacteristic notifyCharacteristic ;

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] buf = characteristic.getValue();
				Tip.d("onCharacteristicRead" + Util.byteArray2Hex(buf));
				// An empty value leaves notifyState at -1, so DelayedNotifyTask gives up after its
				// wait.
				if(buf.length > 0){
					notifyState = buf[0];
				}
			}
		}

		// 等待特征值读取结果后再设置MTU或开启通知
		class DelayedNotifyTask implements Runnable {

			/**
			 * Polls notifyState every 1 ms for about 15000 passes. Only a value of 1 continues the
			 * setup. Any other outcome returns without setting a status, so openConnection runs
			 * into its own time limit.
			 */
			@Override
			public void run() {
				int i = 0 ;
				boolean isComplete = false ;
				do{
					if(notifyState == 0x01){
						isComplete = true ;
						break ;
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(i++ >= 15000){
						break ;
					}
				}while(true);

				if (isComplete) {
					// During a firmware update on API 21 and later, a 185-byte MTU is requested
					// and setup continues in onMtuChanged. 182 is that MTU minus the 3-byte ATT
					// header. Otherwise 20-byte chunks fit the default 23-byte MTU and
					// notifications are enabled here.
					if (isUpdating() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Tip.i("set MTU");
						gatt.requestMtu(185);
						packetSize = 182;
					}else{
						packetSize = 20;
						gatt.setCharacteristicNotification(notifyCharacteristic, true);
						writeNotifyDescriptor(notifyCharacteristic);
						connectionStatus = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
					}
				}
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			// Status 0 is GATT_SUCCESS. On failure the listener hears of a disconnect and
			// openConnection stops waiting.
			if (0 == status) {
				Tip.i("onMtuChanged success MTU = " + mtu);
				VPosBluetoothBLE.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
				writeNotifyDescriptor(notifyCharacteristic);
				connectionStatus = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
			}else{
				Tip.i("onMtuChanged fail ");
				connectionStatus = BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL;
				posListener2.onQposDisconnected();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each notification is appended to the receive buffer, which the readers and doTrade
			// parse.
			byte[] buf = characteristic.getValue();
			Tip.d("onCharacteristicChanged+getValue" + Util.byteArray2Hex(buf));
			if (buf != null && buf.length > 0) {
				appendReceivedData(buf);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// Only logs the sent value; sendBytes does not wait for this callback and spaces
			// chunks by sleeping instead.
			byte[] buf = characteristic.getValue();
			Tip.d("onCharacteristicWrite" + Util.byteArray2Hex(buf));
		}

	};

	/**
	 * Runs on the GATT callback thread. A chunk that would push the buffer past MAX_BUFFER_SIZE is
	 * dropped whole, for example 20 bytes arriving with 10230 already buffered. In receiver mode
	 * each accepted chunk triggers doTrade, which returns early until a full frame is present.
	 */
	private void appendReceivedData(byte[] buf){
		
		Tip.d("updateReceivedData: " + Util.byteArray2Hex(buf));
		int bufLen = buf.length ;
		if(receiveLength + bufLen <= MAX_BUFFER_SIZE) {
			System.arraycopy(buf, 0, receiveBuffer, receiveLength, bufLen);
			receiveLength += bufLen ;

			//temp
			byte[] totalBuf = new byte[bufLen];
			System.arraycopy(buf, 0, totalBuf, 0, bufLen);

			if(isReceiver()){
				setNeedQuit(false);
				doTrade() ;
			}
		}
	}


	/**
	 * 最后一次的数据，用于比较
	 */
	private byte[] lastData ;

	/**
	 * Returns true only when b2 has b1's length and the same bytes. Otherwise it copies b1 into
	 * lastData, allocating a new array when the lengths differ, and returns false.
	 */
	private boolean isSameAsLast(byte[] b1, byte[] b2){
		if(b2 != null && b2.length == b1.length){//如果长度相同的话逐位比较
			for (int i = 0 ; i < b2.length ; i++){
				if(b2[i] != b1[i]){
					System.arraycopy(b1, 0, lastData, 0, b1.length);
					return false ;
				}
			}
			return true ;
		}else{
			lastData = new byte[b1.length] ;
			System.arraycopy(b1, 0, lastData, 0, b1.length);
			return false ;
		}
	}



	/**
	 * Returns null until connect2 has created a GATT.
	 */
	@SuppressLint("NewApi")
	private List<BluetoothGattService> getServices() {

		if (gatt == null) {
			return null;
		}
		return gatt.getServices();
	}

	/**
	 * GATT write type of each chunk; a firmware update writes with response (2).
	 */
	private int writeMode = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

	protected void setWriteMode(int mode) {
		writeMode = mode;
	}

	protected static VPosBluetoothBLE obtain() {
		return getInstance();
	}

	/**
	 * Creates the shared instance on the first call. Later calls, and obtain, return the same
	 * object until clearInstance runs.
	 */
	protected static VPosBluetoothBLE getInstance(){
		if(instance==null){
			instance = new VPosBluetoothBLE();
		}
		return instance;
	}

	/**
	 * opening is set while openConnection runs. connectionStatus is written by connect2 and the
	 * GATT callbacks and read by openConnection and isConnected2.
	 */
	private boolean opening = false;
	private BlutoothBLEStatus connectionStatus = BlutoothBLEStatus.NONE;

	/**
	 * Sets up the adapter and, if an address is set, starts connect2 and blocks while polling
	 * connectionStatus every 1 ms for about 20000 passes. CONNECTED sets isOpen after a 100 ms
	 * pause. CONNECTFAIL, DISCONNECTED, the quit flag or the time limit leave isOpen false and
	 * disconnect the half-open link. A status that is already CONNECTED returns true at once,
	 * while a disabled adapter or a missing address returns false.
	 */
	@Override
	public boolean openConnection() {

		Tip.d("低功耗蓝牙初始化操作");
		opening = true;
		if (getContext() == null) {
			return false;
		}
		mContext = getContext();
		posListener2 = mposListener;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		// 检查设备上是否支持蓝牙
		if (bluetoothAdapter == null) {
			return false;
		}
		// 确保蓝牙在设备上可用并已启用
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			opening = false;
			return false;
		}
		if (deviceAddress != null && !"".equals(deviceAddress)) {
			if (connectionStatus == BlutoothBLEStatus.ACTION_GATT_CONNECTED) {
				opening = false;
				isOpen = true;
				return true;
			}

			// Clears any quit request left by an earlier close so that this wait is not cut short.
			setNeedQuit(false);
			Tip.d("低功耗蓝牙开始创建连接");
			connect2(deviceAddress);
			// Forcing CONNECTING makes the loop wait for a callback to set the outcome, whichever
			// path connect2 took.
			connectionStatus = BlutoothBLEStatus.ACTION_GATT_CONNECTING;
			int i = 0;
			do {
				if (connectionStatus  != BlutoothBLEStatus.NONE) {
					if (connectionStatus  == BlutoothBLEStatus.ACTION_GATT_CONNECTED) {

						try{
							Thread.sleep(100);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
						isOpen = true;
						break;
					} else if (connectionStatus  == BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL
							|| connectionStatus  == BlutoothBLEStatus.ACTION_GATT_DISCONNECTED) {
						Tip.d("open false");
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
				if (i++ >= 20000) {
					isOpen = false;
					break;
				}
			} while (true);

			if(!isOpen){
				disconnectGuarded();
			}
			if(!isOpen){
				opening = false;	
			}
			return isOpen;
		}
		opening = false;
		return false;
	}

	/**
	 * Unlike isConnected, this follows the GATT status. The readers abort as soon as it turns
	 * false.
	 */
	protected boolean isConnected2()
	{
 		return (connectionStatus == BlutoothBLEStatus.ACTION_GATT_CONNECTED);
	}

	protected boolean getAndroidMode() {
		return androidMode;
	}

	protected void setAndroidMode(boolean isAndroid) {
		androidMode = isAndroid;
	}

	/**
	 * Raises the quit flag that ends openConnection's wait and the reader loops. It leaves the
	 * GATT link alone; disconnectDevice tears that down.
	 */
	@Override
	public void close() {
		Tip.w("[VPosBluetooth_ble] close()");
		setNeedQuit(true);
		if(isOpen){
			synchronized (obj) {
				isOpen = false;
			}
		}
	}

	/**
	 * Filled from index 0 by appendReceivedData, with receiveLength bytes valid. writeHexChunk,
	 * doTrade and onReceiveTimeout reset it, so each frame starts at index 0.
	 */
	private volatile byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];
	private int receiveLength = 0 ;

	/**
	 * Empties the buffer. Zeroing the first four bytes removes stale header bytes that the readers
	 * check.
	 */
	@Override
	protected void onReceiveTimeout()
	{
		receiveLength = 0;
		for(int i=0; i < 4; i++) {
			receiveBuffer[i] = 0;
		}
	}
	
	/**
	 * Chooses the update or normal framing with isUpdating; any exception gives an empty array.
	 */
	@Override
	public byte[] readRawBytes() {
		try {
			if (isUpdating()){//更新指令读取
				Tip.d("Read:readUpdateResponse");
				return readUpdateResponse();
			} else {//正常业务读取
				Tip.d("Read:readNormalResponse");
				return readNormalResponse();
			}

		} catch (Exception ex) {
			return new byte[0];
		}
	}

	//更新时候读取
	private byte[] readUpdateResponse() {
		// Waits for a frame that starts with 'D','P' and whose bytes 4 and 5 give a length len,
		// for len+12 bytes in total. Byte 11 must equal the XOR of every other byte. An empty
		// array comes back on a checksum or header mismatch, when nothing was written, on
		// disconnect, or on quit.
		byte[] result = new byte[0];
		try {
			if(isWriting == false){//isWriting 表示是否已写出数据
				Tip.d("Read:!isWrite");
				return result;
			}
			byte[] lens = new byte[2];
			int len = 0;

			while (true) {
				if (!isConnected2()) {
					Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
					return result;
				}

				if(isNeedQuit()){
					result = new byte[0];
					return result;
				}

				if (receiveLength >= 6) {
					// From six bytes on, each pass pauses 10 ms, so the loop does not spin while
					// the rest arrives.
					Thread.sleep(10);
					if (receiveBuffer[0] != 0x44/*'D'*/) {
						Tip.d("head[0] != 'D'");
						result = new byte[0];
						return result;
					}
					if (receiveBuffer[1] != 0x50/*'P'*/) {
						Tip.d("head[1] != 'P'");
						result = new byte[0];
						return result;
					}
					int position = 4;
					for (int i = 0; i < lens.length; i++) {
						if(isNeedQuit()){
							Tip.d("超时超时超时超时超时6");
							result = new byte[0];
							return result;
						}
						lens[i] = receiveBuffer[position];
						position++;
					}
					len = Util.byteArrayToInt(lens);
				}

				// This ends once len+12 bytes are buffered, for example 15 bytes for len 3.
				// Until then it keeps looping until quit or disconnect.
				if (receiveLength >= 13 || len == 0) {
					if (receiveLength >= len + 12) {
						break;
					}
				}
			}

			result = new byte[len + 12];
			System.arraycopy(receiveBuffer, 0, result, 0, len + 12);

			Tip.d("Read: " + Util.byteArray2Hex(result));

			int i = 0;
			byte crc = 0;
			// Example: for a 15-byte frame, crc is the XOR of bytes 0 to 10 and 12 to 14, and it
			// must match byte 11.
			while (i < result.length) {
				if (i != 11) {
					crc ^= result[i];
				}
				i++;
			}
			Tip.d("crc: " + crc + ", check: " + result[11]);
			if (crc != result[11]) {
				Tip.d("-------crc error------------- " + crc);
				result = new byte[0];
				return result;
			}
		} catch (Exception ex) {
			result = new byte[0];
			Tip.e("Read:" + ex.toString());
			ex.printStackTrace();
		}

		return result;
	}

	private int expectedLength  = 0 ;
	private int lastLength = 0;

	/***正常数据读取*/
	private byte[] readNormalResponse() {
		// Reads an 'M' frame whose length is 256 times byte 1, plus byte 2 taken as unsigned, plus
		// 4. For 4D 00 05 the frame is 9 bytes and is returned once exactly 9 are buffered. A
		// wrong first byte or more bytes than announced gives an empty result. The loop spins
		// without sleeping until one of these cases, a disconnect, or quit.
		byte[] result = new byte[0];
		try {
			// Reading needs either receiver mode or a completed write.
			if ((!isReceiver()) && (isWriting == false)) {
				Tip.e("readNormalResponse--isReceiver--isWrite" + "" + isReceiver() + " " + isWriting);
				return result;
			}

			int needReadLen = 0;
			int oldLength = 0;
			while (true) {//拿到完整的数据
				if (!isConnected2()) {
					Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
					result = new byte[0];
					return result;
				}

				int len = receiveLength ;
				if (len > 0 && len != oldLength) {
					byte[] prbuf = new byte[len];
					System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
				}
				oldLength = len;
				if (len > 3) {
					if (receiveBuffer[0] != 0x4D/*'M'*/) {
						Tip.d("[VPosBluetoothble--]read_buf[0] != 'M'");
						break;
					}
					needReadLen = receiveBuffer[2];
					if(needReadLen < 0 ){
						needReadLen += 256 ;
					}
					needReadLen += 256 * receiveBuffer[1];
					needReadLen += 4;
					if (needReadLen == len) {
						result = new byte[len];
						System.arraycopy(receiveBuffer, 0, result, 0, len);
						break;
					}else if(needReadLen < len){
						Tip.w("[VPosBluetooth_2mode--]need_read_len < len" );
						break;
					}
				}

				if (isNeedQuit()) {
					Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
					result = new byte[0];
					return result;
				}
			}
		} catch (Exception ex) {
			result = new byte[0];
			Tip.d("[VPosBluetoothble--]" + ex.toString());
			ex.printStackTrace();
		}
		Tip.w("VposBle Read:" + Util.byteArray2Hex(result));

		return result;
	}

	/**
	 * lastFrame holds the latest complete frame until doTrade consumes it. doTrade compares
	 * PENDING_FRAME by reference, which tells it apart from an empty lastFrame.
	 */
	private byte[] lastFrame =new byte[0] ;
	private static final byte[] PENDING_FRAME = new byte[0];

	/**
	 * Returns null when disconnected and a 1-byte array when more bytes than announced arrived.
	 * A frame not yet complete returns PENDING_FRAME, which doTrade leaves in the buffer. Otherwise
	 * it returns lastFrame, which holds the last complete frame or is empty. doTrade treats null,
	 * length 0 and length 1 as "reset and wait".
	 */
	private byte[] readFrame() {
		try {
			if (!isConnected2()) {
				Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}

			int len = receiveLength ;
			if (len > 0 && len != lastLength) {
				byte[] prbuf = new byte[len];
				System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
			}
			lastLength = len;
			if (len > 3) {
				if (receiveBuffer[0] != 0x4D/*'M'*/) {
					// A buffer that does not start with 'M' returns lastFrame, normally empty, so
					// doTrade clears the buffer.
					return lastFrame ;
				}

				expectedLength = receiveBuffer[2];
				if(expectedLength < 0 ){
					expectedLength += 256 ;
				}
				expectedLength += 256 * receiveBuffer[1] ;
				expectedLength += 4;
				// An exact match copies the frame out; doTrade clears the buffer afterwards.
				if (expectedLength == len) {
					lastFrame = new byte[len];
					System.arraycopy(receiveBuffer, 0, lastFrame, 0, len);
				}else if(expectedLength < len){
					return new byte[1];
				}else{
					return PENDING_FRAME;
				}
			}else if(len > 0){
				return PENDING_FRAME;
			}

			if (isNeedQuit()) {
				Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
				lastFrame = new byte[0];
			}
		} catch (Exception ex) {
			lastFrame = new byte[0];
			ex.printStackTrace();
		}

		return lastFrame;
	}

	// 接收模式下解析收到的数据并回调
	private void doTrade() {
		// Runs from appendReceivedData on each chunk. A complete frame turns receiving off, clears
		// the buffer and frame state, and is then parsed. In the packet, byte 2 is the mode, byte
		// 3 the amount length, the amount text starts at byte 4, and the POS id length and POS id
		// follow the amount. With an amount length of 3, the POS id length sits at byte 7 and the
		// id starts at byte 8.
		byte[] frame = readFrame();
		if (frame == null) {
			Tip.d("没有连接");
			onReceiveTimeout();
			return;
		}
		// A frame still arriving stays in the buffer until its last chunk.
		if (frame == PENDING_FRAME) {
			return;
		}
		if (frame.length == 0) {
			Tip.d("b.length == 0");
			onReceiveTimeout();
			return;
		}
		if (frame.length == 1) {
			Tip.d("b.length ==1");
			onReceiveTimeout();
			return;
		}
		// The receiver stays off while parsing and is turned back on after it.
		setReceiver(false);
		Tip.i("doTrade()setReceiver(false);");
		expectedLength = 0;
		lastLength = 0;
		onReceiveTimeout();
		lastFrame = new byte[0];
		PosResponse packet = parseResponse(frame);
		if (packet != null && !packet.isEmpty()) {
			byte commandID = packet.getCommandId();
			int mod = Util.byteArrayToInt(packet.getBytes(2, 1));
			int amountLen = Util.byteArrayToInt(packet.getBytes(3, 1));
			String amount = new String(packet.getBytes(4, amountLen));
			int posidLen = Util.byteArrayToInt(packet.getBytes(4 + amountLen, 1));
			String posid = Util.byteArray2Hex(packet.getBytes(4 + amountLen + 1, posidLen));
			Tip.d("mod:" + mod + "");
			if (mposListener != null) {
				// Command IDs 51, 40 and 32 go to the cancel, CANCEL result and DEVICE_RESET
				// callbacks; any other ID reports the mode, amount and POS id.
				if (commandID == 51) {
					mposListener.reportTradeCancelled();
					mposListener.resetCancelTradeFlag();
				} else if (commandID == 40) {
					mposListener.reportTransactionResult(QPOSService.TransactionResult.CANCEL);
				} else if (commandID == 32) {
					mposListener.onError(QPOSService.Error.DEVICE_RESET);
				} else {
					mposListener.reportPosComm(mod, amount, posid);
				}
			}
			Tip.d("MESSAGE_READ:" + Util.byteArray2Hex(frame));
			setReceiver(true);
			return;
		}
		// An unparsable frame is dropped and receiving is turned back on.
		setReceiver(true);
	}


	private Object obj = new Object();

	/**
	 * Chunk size for sendBytes, set to 16, 20 or 182 during connection setup.
	 */
	private int packetSize = 16;

	/**
	 * 按packetSize分包写出数据
	 * @param msgArr
	 */
	@Override
	public void sendBytes(byte[] msgArr) {
		// Readers refuse to read until setWrite(chunkWritten) at the end reports that the whole message
		// went out.
		setReceiver(false);
		setWrite(false);
		boolean chunkWritten = false;
		Tip.d("Write:"+Util.byteArray2Hex(msgArr));
		int len = msgArr.length;
		// Empty messages and messages over 1024 bytes are not sent, and the write flag stays
		// false.
		if(len == 0  || len > 1024){
			return;
		}
		// Example with packetSize 20 and 50 bytes: sn is 2, so two 20-byte chunks go out 25 ms
		// apart, followed by the 10-byte tail. A message that is an exact multiple has no tail,
		// and the last full chunk's result decides the flag.
		int sn = len / packetSize ;
		int mBytes = 0 ;
		byte[] result ;
		while(sn-- != 0){
			result = new byte[packetSize];
			System.arraycopy(msgArr, mBytes, result, 0, packetSize);
			chunkWritten = writeHexChunk(Util.byteArray2Hex(result));
			if(!chunkWritten){
				setWrite(false);
				return ;
			}
			len -= packetSize ;
			mBytes += packetSize ;
			try {
				Thread.sleep(25);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(len != 0){
			result = new byte[len];
			System.arraycopy(msgArr, mBytes, result, 0, len);
			chunkWritten = writeHexChunk(Util.byteArray2Hex(result));
		}
		setWrite(chunkWritten);
	}

	/**
	 * Clears the receive buffer before each chunk, so only bytes arriving after this write are
	 * parsed as the reply. The chunk passes through hex and back to bytes. Returns false when no
	 * GATT exists; otherwise isWriting is set, which lets the readers proceed.
	 */
	private boolean writeHexChunk(String out){
		onReceiveTimeout();
		isWriting = false;
		if (gatt == null) {
			return isWriting;
		}
		String message = out;
		if (message.length() > 0){
			writeCharacteristic.setValue(Util.HexStringToByteArray(message));
			writeCharacteristic.setWriteType(writeMode);
			gatt.writeCharacteristic(writeCharacteristic);
			isWriting = true;
		}
		return isWriting ;
	}

	/**
	 * Resets the status first so isConnected2 reads false, then raises the quit flag and
	 * disconnects. The GATT is closed at once instead of waiting for the disconnect callback.
	 */
	@Override
	protected void disconnectDevice() {
		connectionStatus  = BlutoothBLEStatus.NONE;
		close();
		disconnectGuarded();
		closeGatt();
	}

	@Override
	protected Set<BluetoothSocket> getSockets() {
		return connectedSockets;
	}

	private boolean receiverOpen = false;
	@Override
	protected void setSocketEnabled(boolean flag) {
		receiverOpen = flag;
	}

	protected void onStart() {
		//do nothing
	}


	/**
	 * Descriptor UUID that enableIndication and enableNotification look up on the characteristic.
	 */
	private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");

	/**
	 * 允许指示
	 *
	 * @param characteristic
	 *            需要设置指示的特征。
	 * @return true if the operation has been enqueued, otherwise false
	 */
	protected final boolean enableIndication(BluetoothGattCharacteristic characteristic) {
		// Returns false when there is no GATT, no characteristic, or no indicate property. Local
		// notification is switched on before the descriptor lookup, so it stays on even when the
		// descriptor is missing and false is returned.
		if (gatt == null || characteristic == null)
			return false;

		// Check characteristic property
		final int properties = characteristic.getProperties();
		if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
			return false;

		Tip.d("gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
		gatt.setCharacteristicNotification(characteristic, true);
		final BluetoothGattDescriptor ccc = characteristic
				.getDescriptor(CCC_DESCRIPTOR_UUID);
		if (ccc == null)
			return false;

		ccc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		Tip.d("Enabling indications for " + characteristic.getUuid());
		Tip.d("gatt.writeDescriptor(" + CCC_DESCRIPTOR_UUID + ", value=0x02-00)");
		return gatt.writeDescriptor(ccc);
	}

	/**
	 * 允许通知
	 *
	 * @param characteristic
	 *            需要设置通知的特征。
	 * @return true if the operation has been enqueued, otherwise false
	 */
	protected final boolean enableNotification(BluetoothGattCharacteristic characteristic) {
		// Same steps as enableIndication, but it checks the notify property and writes the
		// notification value.
		if (gatt == null || characteristic == null)
			return false;

		// Check characteristic property
		final int properties = characteristic.getProperties();
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
			return false;

		Tip.d("gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
		gatt.setCharacteristicNotification(characteristic, true);
		final BluetoothGattDescriptor ccc = characteristic
				.getDescriptor(CCC_DESCRIPTOR_UUID);
		if (ccc == null)
			return false;

		ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		Tip.d("Enabling notifications for " + characteristic.getUuid());
		Tip.d("gatt.writeDescriptor(" + CCC_DESCRIPTOR_UUID + ", value=0x01-00)");

		return gatt.writeDescriptor(ccc);
	}

}
