/*
 * Watchdog for BLE initialization, meant to run on its own thread. One second in, if the manager
 * is still initializing, it writes the same start-up command bytes that startUp in the GATT
 * callback sends. Four seconds later, if initialization still has not finished, it logs the
 * timeout, sets the connection mode to NONE, sends NotifyOnError and clears the current device.
 */
package com.bbpos.bbdevice;

final class BluetoothManagerClosure10 implements Runnable {
	private BluetoothManager manager;
	BluetoothManagerClosure10(BluetoothManager bluetoothManager) {
		this.manager = bluetoothManager;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException interruptedException) {
		}

		if (manager.isInitializing) {
			BluetoothManager.access$11100(manager, DeviceController.hexToBytes("5507003F0000000101B8"));
		}
		try {
			Thread.sleep(4000);
		} catch (Exception exception) {
		}
		if (manager.isInitializing) {
			BluetoothManager.access$2700(manager, "[initialize] Initialization take too long. Stop");
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			manager.sendNotification(BluetoothManager.NotifyID.NotifyOnError);
			manager.currentBluetoothDevice = null;
		}
	}
}
