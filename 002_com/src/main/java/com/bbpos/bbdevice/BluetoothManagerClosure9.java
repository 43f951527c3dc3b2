/*
 * GATT callback for one BLE connection. Setup runs in a fixed order. A connect in state 4 moves to
 * state 5 and starts service discovery. Discovery enables notifications on the notify
 * characteristic. The descriptor write then either requests a 64-byte MTU or calls startUp
 * directly, and startUp starts the ping and resend threads and writes the start-up command.
 * Incoming notifications build up in buffer and are split into frames for the manager, in one of
 * three formats chosen by passthrough mode and isLengthPrefixedProtocol. Write completions and
 * disconnects wake threads waiting on the shared locks.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.io.ByteArrayOutputStream;

final class BluetoothManagerClosure9 extends BluetoothGattCallback {
	/**
	 * Holds bytes received but not yet part of a complete frame. It carries over between
	 * notifications and is replaced or reset as frames are taken out.
	 */
	private ByteArrayOutputStream buffer;
	BluetoothManager manager;
	/**
	 * The device this callback was created for. It becomes currentBluetoothDevice once the connect
	 * succeeds.
	 */
	private final BluetoothDevice device;

	BluetoothManagerClosure9(BluetoothManager bluetoothManager, BluetoothDevice bluetoothDevice) {
		super();
		this.buffer = new ByteArrayOutputStream();
		this.manager = bluetoothManager;
		this.device = bluetoothDevice;
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
		byte[] value = null;
		BluetoothManager.access$2700(manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicChanged] Thread.currentThread().getId() : " + Thread.currentThread().getId());
		try {
			value = bluetoothGattCharacteristic.getValue();
			// Passthrough skips framing entirely: raw bytes go to passthroughStream, and buffer is
			// left untouched.
			if (BBDeviceController.isPassthroughMode) {
				manager.passthroughStream.write(value, 0, value.length);
				return;
			}
			// New bytes are appended to any leftover bytes before framing, so a frame split across
			// notifications is put back together.
			buffer.write(value, 0, value.length);
			byte[] received = this.buffer.toByteArray();
			BluetoothManager.access$2700(manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicChanged] inraw: " + DeviceController.toHexString(value));
			int i;
			if (manager.isLengthPrefixedProtocol) {
				// each frame is the length in its second byte plus three bytes
				if (received.length <= 1) return;
				while (received.length > 1) {
					// Example: second byte 0x04 gives a 7-byte frame. With 10 bytes received, 7
					// are delivered, the other 3 become the new buffer, and the loop tries again.
					i = (0xFF & received[1]) + 3;
					if (i <= received.length) {
						byte[] frame = new byte[i];
						System.arraycopy(received, 0, frame, 0, frame.length);
						BluetoothManager.access$5700(manager, frame);
						this.buffer = new ByteArrayOutputStream();
						if (received.length == frame.length) return;
						this.buffer.write(received, frame.length, received.length - frame.length);
						received = this.buffer.toByteArray();
					}
					else return;
				}
				return;
			}
			byte[] pending = received;
			int j;
			int k;
			while (pending != null) {
				// Fewer than 7 bytes stay buffered, and no format is tried until more arrive.
				if (pending.length < 7) return;
				// unframed packet: two zero bytes, a big-endian length, the payload and a checksum
				if ((pending[0] == 0) && (pending[1] == 0)) {
					// Example: 00 00 00 03 gives j = 3. The packet is then 7 bytes (two zeros, two
					// length bytes, three payload bytes) and the checksum is the eighth byte,
					// which is why the check is j + 5.
					j = (0xFF & pending[2]) << 8 | 0xFF & pending[3];
					if (pending.length >= j + 5) {
						byte[] packet = new byte[j + 4];
						System.arraycopy(pending, 0, packet, 0, packet.length);
						// When the packet is too short or the checksum does not match, the method
						// returns and buffer keeps all the bytes.
						if (Checksums.checksum(packet) == pending[packet.length]) {
							this.buffer.reset();
							// Bytes after the checksum are kept for the next notification. Only
							// one such packet is handled per call, because the method returns
							// after it.
							if (packet.length + 1 < pending.length) this.buffer.write(pending, packet.length + 1, pending.length - packet.length - 1);
							byte[] packetWithChecksum = new byte[j + 5];
							System.arraycopy(pending, 0, packetWithChecksum, 0, packetWithChecksum.length);
							// wrap in 0xAA ... 0xBB, escaping 0xAA, 0xBB and 0xCC with 0xCC
							ByteArrayOutputStream escaped = new ByteArrayOutputStream();
							escaped.write(170);
							for (k = 0; k < packetWithChecksum.length; k++) {
								// -86, -69 and -52 are 0xAA, 0xBB and 0xCC as signed bytes.
								// Example: 01 BB 02 is written as AA 01 CC BB 02 BB.
								if ((packetWithChecksum[k] == -86) || (packetWithChecksum[k] == -69) || (packetWithChecksum[k] == -52)) escaped.write(204);
								escaped.write(packetWithChecksum[k]);
							}
							escaped.write(187);
							manager.handleReceivedPacket(escaped.toByteArray());
							return;
						}
					}
					return;
				}
				else {
					// skip to the 0xAA frame start
					i = 0;
					while ((i < pending.length) && (pending[i] != -86)) i++;
					// Bytes before the first 0xAA are dropped from buffer. If there is no 0xAA at
					// all, i equals the length, pending becomes empty, and the method returns
					// below.
					if (i > 0) {
						this.buffer.reset();
						this.buffer.write(pending, i, pending.length - i);
						pending = this.buffer.toByteArray();
					}
					// a 0xBB preceded by an even number of 0xCC escapes ends the frame
					boolean isPacketRawFormat = false;
					// The search starts at 1 so the start byte itself is never taken as the end.
					for (j = 1; j < pending.length; j++) {
						if (pending[j] == -69) {
							int m = 0;
							// Example: CC CC BB gives m = 2, which is even, so this BB ends the
							// frame. CC BB gives m = 1, so the BB is escaped data and the search
							// goes on.
							for (k = j - 1; (k >= 0) && (pending[k] == -52); k--)
								m++;
							if (m % 2 == 0) {
								isPacketRawFormat = true;
								byte[] frame = new byte[j + 1];
								System.arraycopy(pending, 0, frame, 0, frame.length);
								// The frame passed on still carries its markers and escapes.
								BluetoothManager.access$5700(manager, frame);
								this.buffer = new ByteArrayOutputStream();
								if (pending.length == frame.length) {
									pending = null;
									break;
								}
								this.buffer.write(pending, frame.length, pending.length - frame.length);
								// The remainder goes back to the top of the loop. It must again
								// reach 7 bytes, and is then read either as a zero-prefixed packet
								// or scanned for 0xAA.
								pending = this.buffer.toByteArray();
								break;
							}
						}
					}
					// No complete frame yet, so the method waits for more data. buffer keeps the
					// trimmed bytes.
					if (!isPacketRawFormat) return;
				}
			}
		} catch (Exception exception) {
			// Any exception during parsing tears the connection down once. isConnected is cleared
			// first so that repeated failures do not start more threads, and disconnect runs on a
			// new thread instead of this callback's thread.
			if (manager.isConnected) {
				manager.isConnected = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						manager.disconnect();
					}
				}).start();
			}
		}
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		BluetoothManager.access$2700(manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicWrite] status : " + status + ", Thread.currentThread().getId() : " + Thread.currentThread().getId());
		// Wakes every writer waiting on writeLock, whatever the status, so a failed write releases
		// them too.
		synchronized (BluetoothManager.writeLock) {
			BluetoothManager.writeLock.notifyAll();
		}
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// 2 and 0 are the Android connected and disconnected profile states, and status 0 is GATT
		// success.
		if (newState == 2) {
			// A connect is accepted only while the manager is in state 4. In any other state the
			// GATT is released and the state goes back to 0, with no error reported.
			if (manager.state == 4) {
				if (status == 0) {
					manager.isConnected = true;
					BluetoothManager.access$6700(manager, 5);
					manager.currentBluetoothDevice = this.device;
					gatt.discoverServices();
					return;
				}
				// Connected but with a non-success status: the GATT is released, the connection
				// mode is cleared, and FAIL_TO_START_BT is reported.
				if (manager.bluetoothGatt != null) {
					manager.bluetoothGatt.disconnect();
					manager.bluetoothGatt.close();
					manager.bluetoothGatt = null;
				}
				BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
				BluetoothManager.access$6700(manager, 0);
				manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
				return;
			}
			if (manager.bluetoothGatt != null) {
				manager.bluetoothGatt.disconnect();
				manager.bluetoothGatt.close();
				manager.bluetoothGatt = null;
			}
			BluetoothManager.access$6700(manager, 0);
			return;
		}
		if (newState == 0) {
			// The passthrough handler hears of the loss only if the manager was not already in
			// state 0.
			if ((BBDeviceController.isPassthroughMode) && (manager.state != 0))
				BBDeviceController.passthroughHandler.onConnectionLost();
			if (manager.bluetoothGatt != null) {
				manager.bluetoothGatt.disconnect();
				manager.bluetoothGatt.close();
				manager.bluetoothGatt = null;
			}
			manager.isConnected = false;
			// Both locks are notified so that a thread blocked on a write completion or a response
			// wakes up instead of waiting on a dead link. notify wakes only one waiter on each
			// lock.
			synchronized (BluetoothManager.writeLock) {
				BluetoothManager.writeLock.notify();
			}
			synchronized (manager.responseLock) {
				manager.responseLock.notify();
			}
			manager.resendThread = null;
			BluetoothManager.access$6700(manager, 0);
			manager.controller.notifyBTv4Disconnected();
		}
	}

	@Override
	public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		BluetoothManager.access$2700(manager, "[connectBTv4] [BluetoothGattCallback] [onDescriptorRead] gatt: " + gatt + ", descriptor: " + descriptor + ", status: " + status);
	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		BluetoothManager.access$2700(manager,
				"[connectBTv4] [BluetoothGattCallback] [onDescriptorWrite] gatt.getDevice().getName(): " + gatt.getDevice().getName() + ", descriptor.getUuid(): " + descriptor.getUuid() + ", status: " + status);
		// The MTU is requested only on API 21 or later, where requestMtu exists, and only when
		// access$9800 returns true. In that case startUp runs from onMtuChanged; otherwise it runs
		// here.
		if ((Build.VERSION.SDK_INT >= 21) && (BluetoothManager.access$9800(manager))) {
			gatt.requestMtu(64);
		}
		else {
			startUp(gatt);
		}
	}

	@Override
	public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		BluetoothManager.access$2700(manager, "[connectBTv4] [BluetoothGattCallback] [onMtuChanged] gatt.getDevice().getName(): " + gatt.getDevice().getName() + ", mtu: " + mtu + ", status: " + status);
		// startUp runs whatever MTU or status came back.
		startUp(gatt);
	}

	/** Starts the ping and resend threads and sends the start-up command. */
	private void startUp(BluetoothGatt gatt) {
		// The two access calls run before the threads are created, and the command is written only
		// after both threads have started.
		BluetoothManager.access$9900(manager, 0);
		BluetoothManager.access$10000(manager, -1);
		manager.pingThread = manager.new PingThread();
		manager.pingThread.start();
		manager.resendThread = manager.new ResendThread();
		manager.resendThread.start();
		BluetoothManager.access$10400(manager, true);
		// These are the same command bytes that the initialization watchdog writes again if the
		// manager is still initializing after one second.
		manager.gattWriteCharacteristic.setValue(DeviceController.hexToBytes("5507003F0000000101B8"));
		gatt.writeCharacteristic(manager.gattWriteCharacteristic);
	}

	@Override
	public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
	}

	@Override
	public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
		BluetoothGattService bluetoothGattService = bluetoothGatt.getService(BluetoothManager.UUID_HW_NOTIFY_SERVICE);
		// A missing service, notify characteristic or config descriptor, or a refused descriptor
		// write, all end setup the same way: mode NONE, FAIL_TO_START_BT, GATT released and state
		// 0.
		if (bluetoothGattService == null) {
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			if (manager.bluetoothGatt != null) {
				manager.bluetoothGatt.disconnect();
				manager.bluetoothGatt.close();
				manager.bluetoothGatt = null;
			}
			BluetoothManager.access$6700(manager, 0);
			return;
		}
		BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(BluetoothManager.UUID_HW_NOTIFY_CHAR);
		if (bluetoothGattCharacteristic == null) {
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			if (manager.bluetoothGatt != null) {
				manager.bluetoothGatt.disconnect();
				manager.bluetoothGatt.close();
				manager.bluetoothGatt = null;
			}
			BluetoothManager.access$6700(manager, 0);
			return;
		}
		// The field is set to null just before the check, so the else branch always runs. It marks
		// the default characteristic as in use and reads it from UUID_HW_WRITE_CHAR.
		manager.gattWriteCharacteristic = null;
		if (manager.gattWriteCharacteristic != null) {
			manager.useDefaultWriteCharacteristic = false;
		}
		else {
			manager.useDefaultWriteCharacteristic = true;
			manager.gattWriteCharacteristic = bluetoothGattService.getCharacteristic(BluetoothManager.UUID_HW_WRITE_CHAR);
		}
		BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattCharacteristic.getDescriptor(BluetoothManager.UUID_CLIENT_CHARACTERISTIC_CONFIG);
		if (bluetoothGattDescriptor == null) {
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			if (manager.bluetoothGatt != null) {
				manager.bluetoothGatt.disconnect();
				manager.bluetoothGatt.close();
				manager.bluetoothGatt = null;
			}
			BluetoothManager.access$6700(manager, 0);
			return;
		}
		// Notifications are enabled locally and then on the device through the config descriptor.
		// Its completion arrives in onDescriptorWrite, which continues setup.
		bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
		bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if (!bluetoothGatt.writeDescriptor(bluetoothGattDescriptor)) {
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
			if (manager.bluetoothGatt != null) {
				manager.bluetoothGatt.disconnect();
				manager.bluetoothGatt.close();
				manager.bluetoothGatt = null;
			}
			BluetoothManager.access$6700(manager, 0);
		}
	}
}
