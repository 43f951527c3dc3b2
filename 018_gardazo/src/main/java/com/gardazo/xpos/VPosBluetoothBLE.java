/*
 * Drives a card reader over Bluetooth LE as a Vpos transport: openDevice stores the address, and
 * isConnected opens the GATT link and blocks, polling connectionState, until the callback chain
 * reports the reader ready, fails, is told to quit or times out. gattCallback finds the service's
 * write and notify characteristics, then either enables notifications at once or reads a
 * characteristic first and then requests a larger MTU or enables notifications. Notification bytes
 * are appended to the shared receiveBuffer. doTrade handles complete 'M' frames the reader pushes
 * while receiving is on, and readPacket waits for 'M' or 'D','P' reply frames after write, which
 * sends a message in mtuSize chunks. One instance comes from getInstance, and isOpen is a static
 * flag.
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

@SuppressLint("NewApi")
public class VPosBluetoothBLE extends Vpos {
	private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();
	private static VPosBluetoothBLE instance = null;
	private String deviceAddress = "";
	private static boolean isOpen = false;

	private boolean isWriting = false;

	private Object lock = new Object();

	/**
	 * Handles a frame the reader pushes on its own; onDataReceived calls it while receiving is on.
	 * readFrame's result picks the case: null means no link, a 1-byte array means more bytes than
	 * the header declares, and an empty array means the frame is incomplete or has no 'M' header.
	 * Only a complete frame reaches parsePacket and posService.
	 */
	private void doTrade() {
		byte[] b = readFrame();
		if (b == null) {
			PosLog.logDebug("没有连接");
			clearReceiveBuffer();
			return;
		}
		if (b.length == 0) {
			PosLog.logDebug("b.length == 0");
			// An empty result with 'M' still at the start is a frame still arriving, so its bytes
			// are kept for the next notification; anything else is discarded.
			if (receiveBuffer[0] != 'M') {
				clearReceiveBuffer();
			}
			return;
		}
		if (b.length == 1) {
			PosLog.logDebug("b.length ==1");
			clearReceiveBuffer();
			return;
		}
		// Receiving is switched off while this frame is handled. It is switched back on after
		// dispatch, after a parse error or when the parse gives no packet.
		setReceiver2(false);
		PosLog.logErrorMessage("doTrade()setReceiver(false);");
		// Resetting these makes the next readFrame start its length tracking afresh.
		expectedLength = 0;
		lastReceivedLength = 0;
		ResponsePacket packet = parsePacket(b);
		if (packet != null && !packet.isEmpty()) {
			byte commandID = packet.getCommandId();
			int mod;
			String amount;
			String posid;
			try {
				// Layout read from the parsed packet: byte 2 is the mode, byte 3 the amount
				// length, then the amount text, one posid length byte and the posid bytes, which
				// are reported as hex.
				mod = Util.byteArrayToInt(packet.getBytes(2, 1));
				int amountLen = Util.byteArrayToInt(packet.getBytes(3, 1));
				// The bounds are checked against the raw frame b. Example: amountLen 3 needs at
				// least 4 + 3 + 1 = 8 bytes so that the posid length byte exists; a shorter frame
				// goes to the catch below.
				if (amountLen < 0 || 4 + amountLen + 1 > b.length) {
					throw new IndexOutOfBoundsException("amountLen:" + amountLen);
				}
				amount = new String(packet.getBytes(4, amountLen));
				int posidLen = Util.byteArrayToInt(packet.getBytes(4 + amountLen, 1));
				// Example: amountLen 3 with posidLen 2 needs a frame of at least 10 bytes.
				if (posidLen < 0 || 4 + amountLen + 1 + posidLen > b.length) {
					throw new IndexOutOfBoundsException("posidLen:" + posidLen);
				}
				posid = Util.byteArray2Hex(packet.getBytes(4 + amountLen + 1, posidLen));
			} catch (Exception e) {
				// Any malformed field ends here: the buffer is dropped and receiving is switched
				// back on so the next frame can be handled.
				PosLog.logDebug("doTrade packet error: " + e.toString());
				clearReceiveBuffer();
				setReceiver2(true);
				return;
			}
			PosLog.logDebug("mod:" + mod + "");
			// Without a posService the frame is still consumed and cleared. Command ids 51, 40 and
			// 32 map to a trade cancel with a trade state reset, a cancel transaction result and a
			// device reset error; every other id passes on the mode, amount and posid.
			if (posService != null) {
				if (commandID == 51) {
					posService.onTradeCancelled();
					posService.resetTradeState();
				} else if (commandID == 40) {
					posService.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
				} else if (commandID == 32) {
					posService.onError(QPOSService.Error.DEVICE_RESET);
				} else {
					posService.onGetPosComm(mod, amount, posid);
				}
			}
			PosLog.logDebug("MESSAGE_READ:" + Util.byteArray2Hex(b));
			clearReceiveBuffer();
			setReceiver2(true);
		} else {
			clearReceiveBuffer();
			setReceiver2(true);
		}
	}

	protected void clearInstance() {
		instance = null;
	}

	private Context context;

	@Override
	protected boolean checkConnection() {
		return true;
	}

	@Override
	protected String getConnectedAddress() {
		return deviceAddress;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	@SuppressLint("NewApi")
	protected void disconnectBLE() {
		// This only starts the disconnect; closeGatt runs later from onConnectionStateChange when
		// the disconnected state arrives.
		if (bluetoothAdapter == null || gatt == null) {
			PosLog.logDebug("BluetoothAdapter not initialized");
			return;
		}
		// Clearing lastAddress keeps connectGatt from reusing the old BluetoothGatt, so the next
		// connect builds a new one.
		lastAddress = "";
		PosLog.logDebug("BluetoothAdapter disconnect");
		gatt.disconnect();
		PosLog.logDebug("BluetoothAdapter close");
	}

	/**
	 * Setting gatt to null makes writeHex, writeNotifyDescriptor and the reuse path in connectGatt
	 * see no client.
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
		// Does nothing when there is no client or the characteristic lacks this descriptor.
		BluetoothGattDescriptor ccc = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (gatt != null && ccc != null) {
			ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(ccc);
		}
	}

	private boolean disconnecting = false;

	/**
	 * The disconnecting flag keeps a nested call from starting a second disconnect during the
	 * first, and nothing is done when no address is stored.
	 */
	private void disconnectSafely() {
		if (disconnecting) {
			return;
		}
		disconnecting = true;
		if (deviceAddress == null || "".equals(deviceAddress)) {
			// do nothing
		} else {
			disconnectBLE();
		}
		disconnecting = false;
	}

	@Override
	protected void setAddress(String address) {
		// The given address is not stored; only openDevice sets deviceAddress, so this call just
		// drops the current link.
		disconnectSafely();
	}

	private boolean addressNull = false;
	private Handler mHandler;
	private BluetoothAdapter bluetoothAdapter;

	@Override
	protected void openDevice(String blueToothAddress) {// 打开设备
		PosLog.logDebug("[VPosBluetooth_2mode--]" + blueToothAddress);
		// An empty or null address tears everything down: quit flag, isOpen, the GATT link and the
		// stored address. A real address is only stored; isConnected makes the connection.
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			addressNull = true;
			PosLog.logWarning("[VPosBluetooth_2mode--]------address is null");
			close();
			isOpen = false;
			disconnectSafely();
			deviceAddress = "";
		} else {
			PosLog.logWarning("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
			deviceAddress = blueToothAddress;
		}
	}

	private List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();

	private BluetoothManager bluetoothManager;
	/**
	 * Runs on mHandler when a scan times out: stops the scan, tells qposService the scan finished
	 * and empties the found-device list, so a later scan reports the same devices again.
	 */
	private Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			bluetoothAdapter.stopLeScan(leScanCallback);// 停止搜索
			qposService.onRequestDeviceScanFinished();
			clearBluetoothBuffer();
		}
	};

	public void clearBluetoothBuffer() {
		if (scannedDevices == null) {
			return;
		}
		scannedDevices.clear();
	}

	@SuppressLint("NewApi")
	protected void scanLeDevices(boolean scan, int time_second) {// 扫描设备
		// qposService is copied from posService here and in isConnected, so scan callbacks report
		// to the service current when the scan starts.
		context = getContext();
		qposService = posService;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return;
		}
		if (scan) {// 扫描
			// The timeout is twice time_second seconds; for time_second 10 the scan stops after
			// 20000 ms.
			mHandler.postDelayed(scanTimeoutTask, time_second * 1000 * 2);
			bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			// Stopping by hand cancels the pending timeout, so onRequestDeviceScanFinished is not
			// reported for this scan.
			mHandler.removeCallbacks(scanTimeoutTask);
			bluetoothAdapter.stopLeScan(leScanCallback);
			clearBluetoothBuffer();
		}

	}

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The contains check reports each device once per scan, even when the platform calls
			// back repeatedly for the same device.
			if (!scannedDevices.contains(device)) {
				scannedDevices.add(device);
				qposService.onDeviceFound(device);
			}
		}
	};

	/**
	 * Returns the live list itself, which the scan callback keeps adding to and which stopping a
	 * scan clears.
	 */
	protected List<BluetoothDevice> getScannedDevices() {
		if (scannedDevices != null) {
			return scannedDevices;
		}
		return null;
	}

	@SuppressLint("NewApi")
	private VPosBluetoothBLE() {
		// Handler() binds to the Looper of the thread that first calls getInstance, and scan
		// timeouts run on that thread.
		mHandler = new Handler();
	};

	/**
	 * The single GATT client; connectGatt replaces it, closeGatt nulls it, and the callbacks reach
	 * it through VPosBluetoothBLE.this.gatt rather than their own argument.
	 */
	private BluetoothGatt gatt;
	private  BluetoothDevice remoteDevice;
	private String lastAddress = "";

	/**
	 * onServicesDiscovered searches only the service with serviceUuid and matches these three
	 * characteristic UUIDs inside it.
	 */
	private String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
	private String writeUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
	private String notifyUuid = "49535343-1e4d-4bd9-ba61-23c647249616";

	private String readUuid = "49535343-6daa-4d02-abf6-19569aca69fe";

	/**
	 * Set by onServicesDiscovered; writeHex sends every outgoing chunk through it.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address
	 *            The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	@SuppressLint("NewApi")
	public boolean connectGatt(final String address) {
		if (bluetoothAdapter == null || address == null) {
			PosLog.logDebug("BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (lastAddress != null && address.equals(lastAddress) && gatt != null) {
			// On success the state is set to connected here, but isConnected resets it to
			// connecting right after this call and waits for the callbacks.
			PosLog.logDebug("Trying to use an existing mBluetoothGatt for connection.");
			if (gatt.connect()) {
				connectionState = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
				return true;
			} else {
				return false;
			}
		}

		remoteDevice = bluetoothAdapter.getRemoteDevice(address);
		if (remoteDevice == null) {
			PosLog.logDebug("Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		closeGatt();
		// From API 23 the transport is forced to LE; older levels use the three-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			gatt = remoteDevice.connectGatt(this.context, false, gattCallback,BluetoothDevice.TRANSPORT_LE);
		} else {
			gatt = remoteDevice.connectGatt(this.context, false, gattCallback);
		}
		PosLog.logDebug("Trying to create a new connection.");
		// Remembering the address enables the reuse path on the next call for the same reader
		// while gatt is still set.
		lastAddress = address;
		connectionState = BlutoothBLEStatus.ACTION_GATT_CONNECTING;
		return true;
	}

	/**
	 * Platform callbacks that carry the link from connected to ready: service discovery,
	 * characteristic lookup, then notifications switched on either directly or after a read and an
	 * MTU step. Received notification bytes go to onDataReceived.
	 */
	private  final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// The notify characteristic found in onServicesDiscovered; each later enable step uses it.
		private BluetoothGattCharacteristic notifyCharacteristic;
		// Waits for the characteristic read result, then sets up the MTU or the notifications
		private  class ConnectionWaiter implements Runnable{
			/**
			 * Polls waitFlag about once a millisecond for up to 15001 tries, roughly 15 seconds.
			 * Only a read whose first byte is 1 continues the setup. Any other value, or no read
			 * at all, lets the loop run out with nothing further done, so isConnected ends through
			 * its own timeout.
			 */
			@Override
			public void run() {
				boolean doSetting = false;
				for (int i = 0; i <= 15000; i++) {
					if(waitFlag == 1){
						doSetting = true;
						break;
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(doSetting){
					// Update mode on API 21 or later negotiates a bigger MTU; otherwise setup
					// finishes here with 20-byte chunks.
					if (isUpdate() && Build.VERSION.SDK_INT >= 21) {
						PosLog.logInfo("set MTU");
						// The chunk size is set before onMtuChanged confirms the change, which then
						// fits it to the negotiated MTU. 182 is
						// the requested 185 minus the 3-byte ATT header. If the change fails,
						// onMtuChanged marks the connection failed and reports a disconnect.
						mtuSize = 182;
						gatt.requestMtu(185);
					} else {
						mtuSize = 20;
						gatt.setCharacteristicNotification(notifyCharacteristic, true);
						writeNotifyDescriptor(notifyCharacteristic);
						connectionState = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
					}
				}
			}

		};
		// Set to -1 by onServicesDiscovered and to the first byte of the read value by
		// onCharacteristicRead; ConnectionWaiter reads it on another thread.
		private int  waitFlag;

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			if (0 == status) {
				PosLog.logInfo("onMtuChanged success MTU = " + mtu);
				// The chunk size is kept at or below the granted MTU minus the 3-byte header.
				// Example: a granted 185 leaves 182, and a granted 100 lowers it to 97.
				mtuSize = Math.min(mtuSize, mtu - 3);
				VPosBluetoothBLE.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
				writeNotifyDescriptor(notifyCharacteristic);
				connectionState = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
			} else {
				PosLog.logInfo("onMtuChanged fail ");
				connectionState = BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL;
				// qposService holds the posService copied in isConnected or scanLeDevices.
				qposService.onRequestQposDisconnected();
			}
		};

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Service discovery starts only while the stored client exists; onServicesDiscovered
			// continues the setup.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				PosLog.logInfo("蓝牙连接成功");
				if(VPosBluetoothBLE.this.gatt != null) {
					PosLog.logInfo("发现服务");
					VPosBluetoothBLE.this.gatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A drop at any point sets the state that isConnected watches, reports the
				// disconnect and frees the client, so the next connectGatt builds a new one.
				connectionState = BlutoothBLEStatus.ACTION_GATT_DISCONNECTED;
				posService.onRequestQposDisconnected();
				closeGatt();
				PosLog.logDebug("Disconnected from GATT server.");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				PosLog.logInfo("onServicesDiscovered");
				// Uses the stored client's services rather than the callback's gatt argument.
				List<BluetoothGattService> supportedGattServices = VPosBluetoothBLE.this.gatt.getServices();
				String uuid = "";
					for (BluetoothGattService service : supportedGattServices) {
						uuid = service.getUuid().toString();
						PosLog.logWarning("service_uuid " + uuid);
						if (uuid.equals(serviceUuid)) {
							PosLog.logInfo("service_uuid");
							List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
							for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
								PosLog.logDebug("gattCharacteristic: " + gattCharacteristic.getUuid().toString());
								if (gattCharacteristic.getUuid().toString().equals(writeUuid)) {
									PosLog.logDebug("write_uuid");
									writeCharacteristic = gattCharacteristic;
								}
								if (gattCharacteristic.getUuid().toString().equals(notifyUuid)) {
									PosLog.logDebug("AAAAAnotify_uuid");
									notifyCharacteristic = gattCharacteristic;
									PosLog.logDebug("BBBBBnotify_uuid");
								}
								// The read characteristic's properties choose the setup path.
								if (gattCharacteristic.getUuid().toString().equals(readUuid)) {
									PosLog.logDebug("properties:" + gattCharacteristic.getProperties());
									// A properties value of exactly 10 takes the direct path:
									// chunk size 16 and notifications on right away, with no read
									// or MTU step.
									if (gattCharacteristic.getProperties()==10) {
										PosLog.logDebug("onServicesDiscovered:老蓝牙");
										mtuSize = 16;
										VPosBluetoothBLE.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
										writeNotifyDescriptor(notifyCharacteristic);
										connectionState = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
									}else {
										PosLog.logDebug("onServicesDiscovered:新蓝牙");
										// Other readers have their read characteristic read.
										// waitFlag -1 marks the result as pending until
										// onCharacteristicRead replaces it with the first byte of
										// the value.
										VPosBluetoothBLE.this.gatt.readCharacteristic(gattCharacteristic);
										waitFlag = -1;
										new Thread(new ConnectionWaiter()).start();
									}

								}
							}
						}
					}
			} else {
				// A failed discovery marks the connection failed, which ends the wait in
				// isConnected.
				PosLog.logWarning("onServicesDiscovered received: " + status);
				connectionState = BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				final byte[] buf = c.getValue();
				PosLog.logDebug("onCharacteristicRead" + Util.byteArray2Hex(buf));
				// An empty value leaves waitFlag at -1, so ConnectionWaiter runs out.
				if (buf.length > 0) {
					waitFlag = buf[0];
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final byte[] buf = characteristic.getValue();
			PosLog.logDebug("onCharacteristicChanged+getValue" + Util.byteArray2Hex(buf));
			// Each non-empty notification is appended to the receive buffer.
			if (buf != null && buf.length > 0) {
				onDataReceived(buf);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			final byte[] buf = characteristic.getValue();
			PosLog.logDebug("onCharacteristicWrite" + Util.byteArray2Hex(buf));

		}

	};

	/**
	 * Appends a notification chunk to receiveBuffer. A chunk that would take the buffer past
	 * BUFFER_SIZE (10240) bytes is dropped; with 10230 bytes held, a 20-byte chunk is not stored.
	 * doTrade runs only while receiving is on; otherwise the bytes wait for readPacket.
	 */
	private void onDataReceived(byte[] buf) {
		PosLog.logDebug("updateReceivedData: " + Util.byteArray2Hex(buf));
		int len = buf.length;
		if (!(receivedLength + len > BUFFER_SIZE)) {
			System.arraycopy(buf, 0, receiveBuffer, receivedLength, len);
			receivedLength += len;

			final byte[] temp = new byte[len];
			System.arraycopy(buf, 0, temp, 0, len);
			if (isReceiver()) {
				// Clearing the quit flag keeps readFrame from discarding the frame.
				setNeedQuit(false);
				doTrade();
				return;
			}
		}
	}

	private byte[] previousData;

	/**
	 * Indicates whether the given data equals the previous data, and stores it
	 * as the previous data when it differs.
	 */
	@SuppressWarnings("unused")
	private boolean hasDataChanged(byte[] preData, byte[] buf) {
		if (preData == null || preData.length != buf.length) {
			previousData = new byte[buf.length];
			System.arraycopy(buf, 0, previousData, 0, buf.length);
			return false;
		}
		for (int i = 0; i < preData.length; i++) {
			if (preData[i] != buf[i]) {
				System.arraycopy(buf, 0, previousData, 0, buf.length);
				return false;
			}
		}
		return true;
	}

	// 连接过程状态
	private enum BlutoothBLEStatus {
		/**
		 * In this class connectionState moves through NONE, ACTION_GATT_CONNECTING,
		 * ACTION_GATT_CONNECTED, ACTION_GATT_CONNECTFAIL and ACTION_GATT_DISCONNECTED; isConnected
		 * polls it and isConnected2 reads it.
		 */
		NONE, ACTION_GATT_CONNECTED,

		ACTION_GATT_DISCONNECTED,

		ACTION_GATT_SERVICES_DISCOVERED,

		ACTION_DATA_AVAILABLE,

		EXTRA_DATA,

		ACTION_GATT_CONNECTING,

		ACTION_GATT_CONNECTFAIL,

	}

	@SuppressLint("NewApi")
	private List<BluetoothGattService> getGattServices() {
		if (gatt == null)
			return null;
		List<BluetoothGattService> listService = gatt.getServices();
		return listService;
	}
	/**
	 * Creates the single instance on first use; clearInstance drops it, so the next call builds a
	 * new one with a new Handler.
	 */
	protected static VPosBluetoothBLE getInstance() {
		if (instance == null)
			instance = new VPosBluetoothBLE();
		return instance;
	}

	public static final String TAG = "VPosBluetoothBLEpos_";
	public static final String notifyUiAction = "NOTIFY_UI";
	public static final String incomingMsgAction = "INCOMING_MSG";
	public static final String outgoingMsgAction = "OUTGOING_MSG";
	public static final String alertMsgAction = "ALERT_MSG";

	public final static String deviceAddressKey = "device_address";
	public final static String disconnectedDeviceAddressKey = "disconnected_device_address";


	private QPOSService qposService;

	private boolean android = true;

	private boolean opening = false;
	private BlutoothBLEStatus connectionState = BlutoothBLEStatus.NONE;
	private static final int BUFFER_SIZE = 10240;

	public static final int notifyUiWhat = 1000000001;
	public static final int incomingMsgWhat = 1000000002;
	public static final int outgoingMsgWhat = 1000000003;
	public static final int alertMsgWhat = 1000000004;
	public static final String toastKey = "toast";
	public static final int toastWhat = 1000000005;
	public static final int deviceFoundWhat = 1000000006;

	public static final int stateOne = 1;
	public static final int stateTwo = 2;
	/**
	 * Despite its name this opens the link. It checks the context, the adapter, that Bluetooth is
	 * on and that an address is stored, and returns at once if the link is already ready.
	 * Otherwise it starts connectGatt and polls connectionState every millisecond.
	 */
	@Override
    public boolean isConnected() {
		PosLog.logDebug("低功耗蓝牙初始化操作");
		opening = true ;
		 // The limit counts loop passes, each sleeping at least 1 ms, so giving up takes at least
		 // about 20 seconds.
		 int connection_time = 20000;
		if(getContext()==null)
			return false;
		context = getContext();
		qposService = posService;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        	opening = false ;
			return false;
		}
		if (deviceAddress == null || "".equals(deviceAddress)) {
			opening = false;
			return false;
		}
		
		// A link that is already ready returns true without touching the GATT client.
		if(connectionState == BlutoothBLEStatus.ACTION_GATT_CONNECTED){
			opening = false;
			isOpen = true;
			return true;
		}
		// Clears any quit left by an earlier close, so only a close during this wait cancels it.
		setNeedQuit(false);
		PosLog.logDebug("低功耗蓝牙开始创建连接");
		connectGatt(deviceAddress);
		// Forcing connecting makes the loop wait for a callback to set connected or failed, even
		// after the reuse path in connectGatt.
		connectionState = BlutoothBLEStatus.ACTION_GATT_CONNECTING;
		for (int i = 0; ; i++) {
			if (connectionState != BlutoothBLEStatus.NONE) {
				if (connectionState == BlutoothBLEStatus.ACTION_GATT_CONNECTED) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isOpen = true;
					break;
				} else if (connectionState == BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL) {
					PosLog.logDebug("open false");
					isOpen = false;
					break;
				}
			}
			// close() sets the quit flag, which ends the wait as a failure.
			if (isNeedQuit()) {
				isOpen = false;
				break;
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			
			if (i >= connection_time) {
				isOpen = false;
				break;
			}
		}

		// Failure, timeout or quit all start a disconnect so that no half-made link stays up.
		if (!isOpen ){
			disconnectSafely();
		}
		
		if (!isOpen )
        	opening = false;
		return isOpen;
	}

	 /**
	  * Connected is set only when notifications are switched on or by the reuse path in
	  * connectGatt, so this means the full setup finished, not just the link.
	  */
	 protected boolean isConnected2() {
		 return connectionState == BlutoothBLEStatus.ACTION_GATT_CONNECTED;
}

	protected boolean getAndroid() {
		return android;
	}

	protected void setAndroid(boolean isAndroid) {
		this.android = isAndroid;
	}

	@Override
    public void close() {
		PosLog.logWarning("[VPosBluetooth_ble] close()");
		// The quit flag ends isConnected's wait and the read loops. The lock guards only the
		// isOpen change, and the link itself stays up.
		setNeedQuit(true);
		if (isOpen) {
			synchronized (lock) {
				isOpen = false;
			}
		}
	}
	/**
	 * The callback thread appends to it in onDataReceived while the readers scan it;
	 * receivedLength counts the valid bytes.
	 */
	private volatile byte[] receiveBuffer = new byte[BUFFER_SIZE];
	private int receivedLength = 0;
	@Override
	protected void clearReceiveBuffer() {
		receivedLength = 0;
		// Zeroing the first four bytes removes the 'M' or 'D','P' header, so readers do not match
		// the old frame; later bytes stay and are overwritten.
		for (int i = 0; i < 4; i++) {
			receiveBuffer[i] = 0;
		}
	}

	@Override
	public byte[] readPacket() {
		// Update mode reads 'D','P' frames through readUpdateResponse; otherwise 'M' frames are
		// read. Any exception yields an empty array.
		try {
			byte res_buf[];
			if (isUpdate()) {
				PosLog.logDebug("Read:readUpdateResponse");
				res_buf = readUpdateResponse();
			} else {
				PosLog.logDebug("Read:readNormalResponse");
				res_buf = readNormalResponse();
			}
			return res_buf;
		} catch (Exception e) {
		}
		return new byte[0];
	}

	private byte[] readUpdateResponse() {
		byte[] outData = new byte[0];
		try {
			// Waits only when the last write was accepted; otherwise an empty array comes back at
			// once.
			if (!isWriting) {
				PosLog.logDebug("Read:!isWrite");
				return outData;
			}
			int len = 0;
			byte[] lens = new byte[2];
			while (true) {
				if (!isConnected2()) {
					PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
					return outData;
				}
				if (isNeedQuit()) {
					return new byte[0];
				}
				// Once six bytes are in, the header is checked on each pass: byte 0 'D', byte 1
				// 'P', bytes 2 and 3 skipped, and bytes 4 and 5 give the payload length. Each such
				// pass sleeps 10 ms.
				if (receivedLength >= 6) {
					Thread.sleep(10);
					int tmp = 0;
					if (receiveBuffer[tmp++] != 'D') {
						PosLog.logDebug("head[0] != 'D'");
						return new byte[0];

					}
					if (receiveBuffer[tmp++] != 'P') {
						PosLog.logDebug("head[1] != 'P'");
						return new byte[0];
					}
					tmp++;
					tmp++;
					// tmp is 4 here; the loop copies offsets 4 and 5 into lens, then stops with
					// tmp at 5.
					int lens_index = 0;
					while (true) {
						if (isNeedQuit()) {
							PosLog.logDebug("超时超时超时超时超时6");
							return new byte[0];
						}
						lens[lens_index] = receiveBuffer[tmp];
						if (tmp < 5) {
							tmp++;
							lens_index++;
							continue;
							
						} else {
							break;
						}
					}
					len = Util.byteArrayToInt(lens);
				}

				// A frame is complete once the byte count reaches the declared length plus 12.
				// Example: a declared length of 20 needs 32 bytes, and a declared length
				// of 0 completes at 12 bytes. Until then the loop spins without sleeping, leaving
				// only on quit or disconnect.
				if ((receivedLength >= 13 || len == 0) && receivedLength >= len + 12) {
					break;
				}
			}
			// Exactly len + 12 bytes are copied; anything received beyond them is ignored.
			outData = new byte[len + 12];
			System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);
			PosLog.logDebug("Read: " + Util.byteArray2Hex(outData));
			// Byte 11 is the checksum, the XOR of every other byte in the frame; a mismatch
			// returns an empty array.
			byte crc = 0;
			for (int i = 0; i < outData.length; i++) {
				if (i != 11) {
					crc ^= outData[i];
				}
			}
			PosLog.logDebug("crc: " + crc + ", check: " + outData[11]);
			if (crc != outData[11]) {
				PosLog.logDebug("-------crc error------------- " + crc);
				return new byte[0];
			} else {
				return outData;
			}
		} catch (Exception e) {
			PosLog.logErrorMessage("Read:" + e.toString());
			outData = new byte[0];
			e.printStackTrace();
		}
		return outData;
	}

	private byte[] readNormalResponse() {
		byte[] outData = new byte[0];
		try {
			// Waits only if receiving is on or the last write was accepted.
			if (!isReceiver() && !isWriting) {
				PosLog.logErrorMessage("readNormalResponse--isReceiver--isWrite"+isReceiver() + " " + isWriting);
				return outData;
			}
			int need_read_len = 0;
			int len = 0;
			int len_tmp = 0;
			// Polls receivedLength without sleeping until a full frame, a wrong header, too many
			// bytes, quit or a disconnect ends the loop.
			while (true) {
				if (!isConnected2()) {
					PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
					return new byte[0];
				}
				len = receivedLength;
				if (len > 0 && len != len_tmp) {
					byte[] prbuf = new byte[len];
					System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
				}

				len_tmp = len;
				if (len > 3) {
					if (receiveBuffer[0] != 'M') {
						PosLog.logDebug("[VPosBluetoothble--]read_buf[0] != 'M'");
						break;
					}
					// The length is byte 1 as the high byte and byte 2 as the low byte, plus 4.
					// Example: 'M', 0x01, 0x80 gives 256 + 128 + 4 = 388 bytes; the +256 step
					// turns the signed low byte -128 into 128.
					need_read_len = receiveBuffer[2];
					if (need_read_len < 0) {
						need_read_len = need_read_len + 256;
					}
					need_read_len += (receiveBuffer[1] * 256);

					need_read_len += 4;

					if (need_read_len == len) {
						outData = new byte[len];
						System.arraycopy(receiveBuffer, 0, outData, 0, len);
						break;
					} else if (need_read_len < len) {
						PosLog.logWarning("[VPosBluetooth_2mode--]need_read_len < len");
						break;
					}
				}

				if (isNeedQuit()) {
					PosLog.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
					return new byte[0];
				}

			}
			
		} catch (Exception e) {
			outData = new byte[0];
			PosLog.logDebug("[VPosBluetoothble--]"+e.toString());
			e.printStackTrace();
		}
		PosLog.logWarning("VposBle Read:" + Util.byteArray2Hex(outData));
		return outData;
	}

	/**
	 * Frame length found by readFrame and the receivedLength seen on its last call; doTrade resets
	 * both before parsing.
	 */
	private int expectedLength = 0;
	private int lastReceivedLength = 0;
	private byte[] emptyBuffer = new byte[0];
	/**
	 * Single-check form of readNormalResponse used by doTrade. It returns null when not connected,
	 * the whole frame when the length matches exactly, and a 1-byte array when more bytes are held
	 * than declared. An empty array comes back for a short frame, a missing 'M' header, a set quit
	 * flag or an exception.
	 */
	private byte[] readFrame() {
		try {
			if (!isConnected2()) {
				PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			int len = receivedLength;
			if (len > 0 && len != lastReceivedLength) {
				byte[] prbuf = new byte[len];
				System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
			}
			
			lastReceivedLength = len;
			emptyBuffer = new byte[0];
			if (len > 3) {
				if (receiveBuffer[0] != 'M') {
					return emptyBuffer;
				}
				expectedLength = receiveBuffer[2];
				if (expectedLength < 0) {
					expectedLength = expectedLength + 256;
				}
				expectedLength += (receiveBuffer[1] * 256);
				expectedLength += 4;
				if (expectedLength == len) {
					emptyBuffer = new byte[len];
					System.arraycopy(receiveBuffer, 0, emptyBuffer, 0, len);

				} else if (expectedLength < len) {
					// This 1-byte array is a marker for doTrade, whose length-one case clears the
					// buffer.
					return new byte[1];
				}
			}
		
			// The quit flag discards even a complete frame.
			if (isNeedQuit()) {
				PosLog.logWarning("[VPosBluetooth_2mode--]read >> isNeedQuit");
				emptyBuffer= new byte[0];
			}
			
		} catch (Exception e) {
			emptyBuffer = new byte[0];
			e.printStackTrace();
		}
		return emptyBuffer;
	}

	/**
	 * Payload bytes per write chunk: 16 at start, then 16, 20 or the MTU-based size chosen during
	 * setup.
	 */
	private int mtuSize = 16;
	@Override
	public void write(byte[] msgArr) {
		// The write flag stays false unless the final chunk is accepted.
		setReceiver2(false);
		setWriteFlag(false);
		boolean isR = false;
		PosLog.logErrorMessage("Write:" + Util.byteArray2Hex(msgArr));
		int len = msgArr.length;

		// Empty messages and those over 1024 bytes are dropped, with receiving left off and the
		// write flag false.
		if (len == 0 || len > 1024)
			return;

		// m counts full chunks; the pass with i == m sends the remainder. Example: 40 bytes at
		// mtuSize 16 go as 16, 16 and 8. 32 bytes give two chunks and an empty last pass, so isR
		// keeps the second chunk's result.
		int m = len / mtuSize;
		int mBytes = 0;
		// full chunks first, then the remainder
		for (int i = 0; i <= m; i++) {
			byte[] ad;
			if (i != m) {
				ad = new byte[mtuSize];
				System.arraycopy(msgArr, mBytes, ad, 0, mtuSize);
				isR = writeHex(Util.byteArray2Hex(ad));
				if (!isR) {
					setWriteFlag(false);
					return;
				}
				len = len - mtuSize;
				mBytes = mBytes + mtuSize;

				// A 25 ms gap follows each full chunk; none follows the remainder.
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (len != 0) {
					ad = new byte[len];
					System.arraycopy(msgArr, mBytes, ad, 0, len);
					isR = writeHex(Util.byteArray2Hex(ad));
				}
			}
		}
		// setWriteFlag gets the last chunk's result; a rejected full chunk has already returned
		// with false.
		setWriteFlag(isR);
	}

	/**
	 * Sends one chunk, passed as a hex string and turned back into bytes here. The receive buffer
	 * is cleared first, so bytes that arrived before this chunk are discarded. Returns whether the
	 * stack accepted the write, or false with no client.
	 */
	private boolean writeHex(String out) {
		clearReceiveBuffer();
		isWriting = false;
		if (gatt == null) {
			return isWriting;
		}
		if (out.length() > 0) {
			writeCharacteristic.setValue(Util.HexStringToByteArray(out));
			// Write type 1 is the platform's write-without-response type. isWriting becomes true
			// once the stack accepts the write.
			writeCharacteristic.setWriteType(1);
			isWriting = gatt.writeCharacteristic(writeCharacteristic);
		}
		return isWriting;
	}

	/**
	 * Full teardown: resets the state, sets quit and clears isOpen, starts the disconnect, then
	 * closes the client at once instead of waiting for the callback.
	 */
	@Override
	protected void destroy() {
		connectionState = BlutoothBLEStatus.NONE;
		close();
		disconnectSafely();
		closeGatt();
	}

	@Override
	protected Set<BluetoothSocket> getConnectedSocketList() {
		return connectedSockets;
	}

	@Override
	protected void setOpenReceiver(boolean flag) {
		openReceiver = flag;
	}

	private boolean openReceiver = false;
	public boolean updateFlag = false;
	
	protected void onStart() {
		
	}
	
	private static final UUID descriptorUuid = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");

	
	/**
	 * Goes ahead only if the characteristic has the PROPERTY_INDICATE bit (32). Returns the
	 * writeDescriptor result, or false when there is no client, no characteristic, no such
	 * property or no descriptor with descriptorUuid.
	 */
	protected final boolean enableIndication(BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = this.gatt;
		if ((gatt != null) && (characteristic != null)) {
			int properties = characteristic.getProperties();
			if ((properties & 32) == 0) {
				return false;
			}
			PosLog.logDebug("gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				PosLog.logDebug("Enabling indications for " + characteristic.getUuid());
				PosLog.logDebug("gatt.writeDescriptor(" + descriptorUuid + ", value=0x02-00)");
				return gatt.writeDescriptor(descriptor);
			}
			return false;
		} else {
			return false;
		}
	}

	
	/**
	 * Same steps as enableIndication but checks the PROPERTY_NOTIFY bit (16) and writes the
	 * notification value to the descriptor.
	 */
	protected final boolean enableNotification(BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = this.gatt;
		if ((gatt != null) && (characteristic != null)) {
			int properties = characteristic.getProperties();
			if ((properties & 16) == 0) {
				return false;
			}
			PosLog.logDebug("gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				PosLog.logDebug("Enabling notifications for " + characteristic.getUuid());
				PosLog.logDebug("gatt.writeDescriptor(" + descriptorUuid + ", value=0x01-00)");
				return gatt.writeDescriptor(descriptor);
			}
			return false;
		} else {
			return false;
		}
	}

}
