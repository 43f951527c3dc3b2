/*
 * Finds readers by name through classic discovery and low-energy scanning, opens either an RFCOMM
 * socket or a GATT link to the chosen one, and calls controller.startConnection once that link is
 * ready. Results, connection events and errors all return through controller callbacks. The
 * classic socket and device live in static fields, and instance points at the latest handler, so
 * other classes can reach the link without a reference. On BLE, notifications are gathered until
 * the init frame is answered, then fed into the pipe from createStream.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The controller's Bluetooth manager: scans for readers by name, opens the classic (serial
 * profile) socket or the BLE link, and hands them to the controller, whose command layer then
 * runs the session over them. Packets the controller sends itself go out here, one in flight.
 */
final class DataHandler {

	/**
	 * The standard Serial Port Profile UUID, used to look up the reader's serial service when the
	 * RFCOMM socket is created.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it turns on notifications at the reader.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/**
	 * Every constructor overwrites instance, so it points at the most recently created handler.
	 */
	protected static DataHandler instance;
	/** Key fragment read by ResponseHandler; its bytes are not part of this code (zero-filled). */
	protected static final byte[] keyFragment = new byte[4];
	/** The device and socket of the classic link, for the command layer's Bluetooth 2 start. */
	protected static BluetoothDevice classicDevice;
	/**
	 * A non-null classicSocket makes write() use the socket, even when a GATT link is also set.
	 */
	protected static BluetoothSocket classicSocket;
	/** Whether the BLE session runs secured. */
	protected static boolean secureLink = false;
	/** The code the controller sends again when its 0x50 failed: the same command. */
	protected static byte resendByte = (byte) 0x50;

	protected boolean abortPending = false;
	/**
	 * bleGatt and bleCharacteristic are set by service discovery or by startOnGatt, and cleared by
	 * disconnect. write() uses them only when classicSocket is null.
	 */
	protected BluetoothGatt bleGatt;
	protected BluetoothGattCharacteristic bleCharacteristic;
	/** What the session's writer waits on after each chunk: notified when the write is done. */
	protected Object lock = new Object();
	/** The pipe a caller's GATT callback feeds (internalFunction2), used in place of a new one. */
	private PipedInputStream callerStream;

	private final Context context;
	private final BBDeviceController controller;
	private final BluetoothAdapter adapter;
	private String[] deviceNames;
	/**
	 * Shared by the classic and low-energy scans. Each report hands the controller a new copy, so
	 * later finds do not change a list it already holds.
	 */
	private final List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();
	/** The low-energy devices seen in this scan, one per address. */
	private List<BluetoothDevice> leDevices = new ArrayList<BluetoothDevice>();
	private BroadcastReceiver scanReceiver;
	/**
	 * One field holds the timer of either scan, so starting the low-energy scan replaces the
	 * classic timer.
	 */
	private Thread scanTimer;
	private PipedOutputStream bleSink;
	private PacketData lastPacket;
	private BluetoothDevice currentDevice;
	/** Set from the BLE link's init frame until the reader answers it; its timer resends and gives up. */
	private volatile boolean initializing;
	private Thread initTimer;

	protected DataHandler(Context context, BBDeviceController controller) {
		this.context = context;
		this.controller = controller;
		// getDefaultAdapter returns null on a device without Bluetooth, which scanClassic and
		// findPairedClassicDevice check for.
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		instance = this;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// scan

	/**
	 * Classic discovery for devices whose name contains one of the prefixes; the list is reported
	 * on each find, and the scan ends after scanTimeout seconds.
	 */
	protected void scanClassic(String[] deviceNamePrefix, final int scanTimeout) {
		if (adapter == null) {
			controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			return;
		}
		deviceNames = deviceNamePrefix;
		// Cleared before the receiver is registered, so devices from an earlier scan are not
		// reported again.
		scannedDevices.clear();
		scanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// contains compares BluetoothDevice by address, so a device announced several
				// times during discovery is added once.
				if (device != null && matches(device) && !scannedDevices.contains(device)) {
					scannedDevices.add(device);
					controller.onBTReturnScanResults2(new ArrayList<BluetoothDevice>(scannedDevices));
				}
			}
		};
		context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		adapter.startDiscovery();
		scanTimer = new Thread(new Runnable() {
			public void run() {
				try {
					// Multiplying by 1000L makes the product a long, so a large timeout in seconds
					// cannot overflow int.
					Thread.sleep(scanTimeout * 1000L);
				} catch (InterruptedException e) {
					// An interrupt, from cancelScan or a later scanLowEnergy, ends the thread
					// without calling stopScan or reporting a timeout.
					return;
				}
				stopScan();
				controller.onBT2ScanTimeout();
			}
		});
		scanTimer.start();
	}

	/**
	 * The low-energy scan beside the classic one: after a second (the adapter switched on first
	 * when it is off) the scan starts, and its timer takes the place of the classic scan's.
	 */
	protected synchronized void scanLowEnergy(final int scanTimeout) {
		if (scanTimer != null) {
			// Interrupting the classic timer does not stop discovery. The scan now ends only when
			// this thread's timeout or cancelScan calls stopScan.
			scanTimer.interrupt();
		}
		scanTimer = new Thread(new Runnable() {
			public void run() {
				try {
					if (!adapter.isEnabled()) {
						adapter.enable();
						while (!adapter.isEnabled()) {
							Thread.sleep(100);
						}
					}
					Thread.sleep(1000);
					synchronized (DataHandler.this) {
						// This block and cancelScan lock the same monitor. A cancel either lands
						// first, and its interrupt is seen here, or lands after startLeScan, and
						// its stopScan stops this scan.
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
						// A fresh list for each scan, so addresses seen in an earlier scan do not
						// block reports now.
						leDevices = new ArrayList<BluetoothDevice>();
						adapter.startLeScan(leScanCallback);
					}
					Thread.sleep(scanTimeout * 1000L);
				} catch (InterruptedException e) {
					return;
				}
				stopScan();
				controller.onBT2ScanTimeout();
			}
		});
		scanTimer.start();
	}

	/**
	 * Each low-energy device whose name has a prefix is taken once by address, and reported unless
	 * a reader of the same name without "-LE" is already in the list. Adverts with a manufacturer
	 * record (type 0xFF) of length 14 whose third data byte is 0x32 are skipped.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Each advertising structure starts with a length byte that counts its type byte and
			// data, so the next one begins at i + length + 1; a length of 2 at i = 0 moves i to 3.
			// The walk stops at a zero length or when fewer than five bytes remain from i.
			for (int i = 0; scanRecord != null && i + 4 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
				if (scanRecord[i] == 14 && scanRecord[i + 1] == (byte) 0xFF && scanRecord[i + 4] == 50) {
					return;
				}
			}
			for (BluetoothDevice seen : leDevices) {
				if (seen.getAddress().equals(device.getAddress())) {
					return;
				}
			}
			// scanReceiver is set only by scanClassic and cleared by stopScan, so low-energy
			// results are taken only while a classic scan's receiver is registered.
			if (scanReceiver == null || device.getName() == null || !matches(device)) {
				return;
			}
			// The device is recorded by address before the name check below, so a hidden duplicate
			// is not examined again.
			leDevices.add(device);
			String name = device.getName();
			if (name.endsWith("-LE")) {
				name = name.substring(0, name.length() - 3);
			}
			for (BluetoothDevice found : scannedDevices) {
				// equalsIgnoreCase returns false for a listed device whose name is null, so such
				// entries never hide this one.
				if (name.equalsIgnoreCase(found.getName())) {
					return;
				}
			}
			scannedDevices.add(device);
			controller.onBTReturnScanResults2(new ArrayList<BluetoothDevice>(scannedDevices));
		}
	};

	/**
	 * Stops a running scan.
	 */
	protected synchronized void cancelScan() {
		if (scanTimer != null) {
			scanTimer.interrupt();
			scanTimer = null;
		}
		stopScan();
	}

	/**
	 * The paired classic device of a BLE reader (same name without "-LE"), or null when there is
	 * none and the reader is to be used over BLE.
	 */
	protected BluetoothDevice findPairedClassicDevice(BluetoothDevice bleDevice) {
		if (adapter == null || bleDevice.getName() == null) {
			return null;
		}
		String name = bleDevice.getName();
		if (name.endsWith("-LE")) {
			name = name.substring(0, name.length() - 3);
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			// Bonded devices of any type except pure LE count. The name must match exactly, case
			// included, unlike the scan's case-blind comparison.
			if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE && name.equals(device.getName())) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Stops the scans before a BLE connect.
	 */
	protected void stopScansForConnect() {
		stopScan();
	}

	private boolean matches(BluetoothDevice device) {
		// With no prefixes every device matches, even one without a name.
		if (deviceNames == null || deviceNames.length == 0) {
			return true;
		}
		String name = device.getName();
		if (name == null) {
			return false;
		}
		for (String prefix : deviceNames) {
			// Both sides are lowercased with Locale.ENGLISH and compared with contains, so a
			// prefix matches anywhere in the name: pos matches MyPOS-1.
			if (name.toLowerCase(Locale.ENGLISH).contains(prefix.toLowerCase(Locale.ENGLISH))) {
				return true;
			}
		}
		return false;
	}

	private void stopScan() {
		if (adapter != null) {
			adapter.cancelDiscovery();
			adapter.stopLeScan(leScanCallback);
		}
		if (scanReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; catching it lets stopScan run more than once.
				context.unregisterReceiver(scanReceiver);
			} catch (IllegalArgumentException e) {
			}
			scanReceiver = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Bluetooth 2

	/**
	 * Opens the serial-profile socket to the device, then starts the controller's session on it.
	 */
	protected void connectClassic(final BluetoothDevice device) {
		stopScan();
		new Thread(new Runnable() {
			public void run() {
				try {
					// createRfcommSocketToServiceRecord and connect block, which is why this runs
					// on its own thread.
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					socket.connect();
					startOnSocket(device, socket);
				} catch (IOException e) {
					// On failure the mode goes back to NONE before the error is reported with the
					// exception's message.
					controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
					controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, e.getMessage() == null ? "" : e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Starts the session on a socket the caller has opened.
	 */
	protected void startOnSocket(BluetoothDevice device, BluetoothSocket socket) {
		// currentDevice feeds the connected callback, while the static classicDevice and
		// classicSocket are what the command layer reads.
		currentDevice = device;
		classicDevice = device;
		classicSocket = socket;
		controller.startConnection();
	}

	/**
	 * Nothing to start: the command layer reads the socket once its session runs.
	 */
	protected void startListening() {
	}

	/**
	 * The device answered on the classic link: it is connected.
	 */
	protected void reportConnected() {
		controller.onBT2Connected(currentDevice);
	}

	/**
	 * Closes the classic link and tells the controller.
	 */
	protected void disconnectClassic(BBDeviceController.NotifyID notifyID) {
		closeSocket();
		// Only NotifyOnBTv2Disconnected produces a callback; any other ID closes the socket
		// without one.
		if (notifyID == BBDeviceController.NotifyID.NotifyOnBTv2Disconnected) {
			controller.onBT2Disconnected();
		}
	}

	private void closeSocket() {
		if (classicSocket != null) {
			try {
				classicSocket.close();
			} catch (IOException e) {
			}
			// Cleared after closing, so write() no longer uses the socket and falls through to
			// GATT or returns false.
			classicSocket = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Bluetooth 4 (BLE)

	/**
	 * Connects GATT, finds the characteristic that both writes and notifies, turns its
	 * notifications on, asks for an MTU of 64 and sends the link's init frame; once the reader
	 * answers it the session starts with the notifications piped in.
	 */
	protected void connectLowEnergy(final BluetoothDevice device) {
		currentDevice = device;
		// The AtomicBoolean is both the flag and the monitor. Installing it as lock lets the
		// session's writer wait on the object that onCharacteristicWrite notifies.
		final AtomicBoolean written = new AtomicBoolean();
		lock = written;
		// Cleared so createStream builds a new pipe for this link rather than reusing a caller's.
		callerStream = null;
		device.connectGatt(context, false, new BluetoothGattCallback() {
			private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// stopInit keeps the init timer from reporting a failure for a link that is
					// already gone.
					stopInit();
					gatt.close();
					controller.onBLEDisconnected();
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				for (BluetoothGattService service : gatt.getServices()) {
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						int properties = characteristic.getProperties();
						// The first characteristic, across all services, that can both notify and
						// be written (with or without response) is taken; later ones are ignored.
						if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
								&& (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
							gatt.setCharacteristicNotification(characteristic, true);
							bleGatt = gatt;
							bleCharacteristic = characteristic;
							BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
							if (descriptor != null) {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							}
							if (descriptor == null || !gatt.writeDescriptor(descriptor)) {
								// With no descriptor, or when the write cannot start,
								// onDescriptorWrite is called directly so the MTU step still runs.
								onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
							}
							return;
						}
					}
				}
				controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				synchronized (written) {
					written.set(true);
					written.notifyAll();
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				if (!gatt.requestMtu(64)) {
					// onMtuChanged ignores mtu and status, so a refused MTU request still leads to
					// the init frame.
					onMtuChanged(gatt, 0, BluetoothGatt.GATT_FAILURE);
				}
			}

			/**
			 * Sends the init frame, again after a second without an answer; four seconds more
			 * without one and the link is given up.
			 */
			@Override
			public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
				final BluetoothGattCharacteristic characteristic = bleCharacteristic;
				synchronized (reply) {
					// Emptied so bytes from earlier notifications are not counted toward the init
					// reply.
					reply.reset();
				}
				// Set before the first write, so a reply arriving at once is gathered rather than
				// piped.
				initializing = true;
				initTimer = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
							if (initializing) {
								characteristic.setValue(HexUtil.hexToBytes("5507003F0000000101B8"));
								gatt.writeCharacteristic(characteristic);
							}
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							return;
						}
						// Timeline: first write at 0 s, one resend at 1 s, and failure reported at
						// 5 s if no reply has cleared initializing.
						if (initializing) {
							controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
							controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
							currentDevice = null;
						}
					}
				});
				initTimer.start();
				characteristic.setValue(HexUtil.hexToBytes("5507003F0000000101B8"));
				gatt.writeCharacteristic(characteristic);
			}

			/**
			 * While the link starts, the reader's answer to the init frame is gathered over the
			 * notifications until the whole frame (its second byte plus three bytes) is in; then the
			 * session starts. After that the notifications go to the session's pipe.
			 */
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				byte[] value = characteristic.getValue();
				if (initializing && value != null) {
					synchronized (reply) {
						reply.write(value, 0, value.length);
						byte[] frame = reply.toByteArray();
						// frame[1] is read unsigned. With frame[1] = 7 the reply is complete at 10
						// bytes, so notifications of 6 and then 4 bytes finish it on the second.
						if (frame.length < 2 || frame.length < (frame[1] & 0xFF) + 3) {
							return;
						}
					}
					// stopInit comes first, so the timer cannot fire and later notifications go to
					// the pipe instead.
					stopInit();
					controller.startConnection();
					return;
				}
				// Until createStream has built the pipe, bleSink is null and notifications are
				// dropped.
				if (bleSink != null && value != null) {
					try {
						// The pipe holds 4096 bytes, and a write blocks while it is full. An
						// IOException, as when the reading side is closed, drops the data without
						// notice.
						bleSink.write(value);
						bleSink.flush();
					} catch (IOException e) {
					}
				}
			}
		});
	}

	/**
	 * Starts the session on the caller's GATT link; its notifications already feed the pipe, and its
	 * callback notifies the lock when a write is done.
	 */
	protected void startOnGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream in, Object lock) {
		currentDevice = gatt.getDevice();
		// The caller's lock replaces the handler's own, so the writer waits on what the caller's
		// callback notifies.
		this.lock = lock;
		callerStream = in;
		bleGatt = gatt;
		bleCharacteristic = characteristic;
		controller.startConnection();
	}

	/**
	 * The pipe the BLE notifications are written into, for the command layer to read.
	 */
	protected PipedInputStream createStream() {
		if (callerStream != null) {
			return callerStream;
		}
		try {
			PipedInputStream in = new PipedInputStream(4096);
			bleSink = new PipedOutputStream(in);
			return in;
		} catch (IOException e) {
			return null;
		}
	}

	protected void reportBleConnected() {
		controller.onBLEConnected(currentDevice);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// packets the controller sends itself

	protected boolean sendPacket(PacketData packet) {
		if (lastPacket != null) {
			return false;
		}
		lastPacket = packet;
		// lastPacket is set even when the write fails, so later sends are refused until handleAck
		// or clearPending frees the slot.
		return write(packet.toPayload());
	}

	protected void resendLast() {
		if (lastPacket != null) {
			write(lastPacket.toPayload());
		}
	}

	protected byte getLastCommandCode() {
		return lastPacket == null ? (byte) -1 : lastPacket.getCommandCode();
	}

	protected void handleAck(CommandRequest response) {
		// Only the command code is compared, so any acknowledgement with the same code frees the
		// slot.
		if (lastPacket != null && lastPacket.getCommandCode() == response.getCommandCode()) {
			lastPacket = null;
		}
	}

	protected void clearPending() {
		lastPacket = null;
	}

	private boolean write(byte[] bytes) {
		try {
			if (classicSocket != null) {
				OutputStream out = classicSocket.getOutputStream();
				out.write(bytes);
				out.flush();
				return true;
			}
			if (bleGatt != null && bleCharacteristic != null) {
				bleCharacteristic.setValue(bytes);
				// writeCharacteristic returns false while another GATT operation is outstanding,
				// and that result is passed back to the caller.
				return bleGatt.writeCharacteristic(bleCharacteristic);
			}
		} catch (IOException e) {
		}
		return false;
	}

	private void stopInit() {
		initializing = false;
		if (initTimer != null) {
			initTimer.interrupt();
		}
	}

	protected void disconnect() {
		stopInit();
		cancelScan();
		closeSocket();
		if (bleGatt != null) {
			// The link is only disconnected here; gatt.close runs in onConnectionStateChange when
			// the disconnect arrives.
			bleGatt.disconnect();
			bleGatt = null;
			bleCharacteristic = null;
		}
		// Clearing the pending packet lets the next link send at once.
		lastPacket = null;
	}
}
