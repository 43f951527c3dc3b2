package com.bbpos.bbdevice001;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.atomic.AtomicBoolean;

class GattWriter extends DataSender {

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private Object lock;
	private AtomicBoolean written;
	private int mtuSize = 18;
	private static final String TAG = GattWriter.class.getName();

	// Logging is disabled; messages are discarded.
	private void log(String message) {
	}

	protected GattWriter(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.lock = lock;
		this.written = lock instanceof AtomicBoolean ? (AtomicBoolean) lock : null;
	}

	/**
	 * Sizes of zero or less are ignored, and the previous chunk size, 18 by default, is kept.
	 */
	protected void setMtuSize(int size){
		log("[setMtuSize] input : " + size);
		if (size > 0) {
			mtuSize = size;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected synchronized void send(byte[] bytes) {
		if (characteristic.getUuid().equals(GattUuids.CHARACTERISTIC_UUID)) {
			// wait for the lock to be notified after each chunk
			int maxSize = mtuSize;
			int i = 0;
			while (i < bytes.length) {
				byte[] buffer = new byte[Math.min(maxSize, bytes.length - i)];
				System.arraycopy(bytes, i, buffer, 0, buffer.length);
				characteristic.setValue(buffer);
				if (written != null) {
					written.set(false);
				}
				// Blocks after each write until the write is acknowledged. The controller's own lock
				// records the acknowledgement, so one that came before the wait counts; a caller's
				// lock (internalFunction2) is only notified, so the write is made holding it and the
				// acknowledgement's notify waits until this thread waits.
				synchronized (lock) {
					gatt.writeCharacteristic(characteristic);
					try {
						if (written == null) {
							lock.wait();
						} else {
							while (!written.get()) {
								lock.wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i += maxSize;
				}
			}
		}else{
			int maxSize = mtuSize;
			int i = 0;
			while (i < bytes.length) {
				byte[] buffer = new byte[Math.min(maxSize, bytes.length - i)];
				System.arraycopy(bytes, i, buffer, 0, buffer.length);
				characteristic.setValue(buffer);
				gatt.writeCharacteristic(characteristic);
				i += maxSize;
				try {
					// With no acknowledgement to wait for on this characteristic, a fixed 10 ms
					// gap spaces out the writes.
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	protected void close() {
	}

}
