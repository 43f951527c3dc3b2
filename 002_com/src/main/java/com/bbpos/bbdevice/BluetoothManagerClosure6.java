/*
 * Starts a BLE scan on a background thread. It sets manager state 2, stores the name filters that
 * the scan callback matches against, and turns on the adapter if needed. It then waits a second,
 * resets scannedDevices, starts the LE scan and starts a ScanTimerThread bounded by scanTimeout.
 */
package com.bbpos.bbdevice;

import java.util.ArrayList;

final class BluetoothManagerClosure6 implements Runnable {
	private BluetoothManager manager;
	private final int scanTimeout;
	private final String[] deviceNames;

	BluetoothManagerClosure6(BluetoothManager bluetoothManager, String[] deviceNames, int scanTimeout) {
		this.manager = bluetoothManager;
		this.deviceNames = deviceNames;
		this.scanTimeout = scanTimeout;
	}

	@Override
	public final void run() {
		BluetoothManager.access$7100(manager, 2); // set bluetooth manager state to scanning bluetooth v4
		manager.deviceNames = this.deviceNames;
		if (!manager.bluetoothAdapter.isEnabled()) {
			manager.bluetoothAdapter.enable();
			// Polls in 100 ms steps until the adapter reports enabled. This loop has no time
			// limit.
			while (!manager.bluetoothAdapter.isEnabled()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException interruptedException) {
				}
			}
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException interruptedException) {
		}
		
		// A fresh list means the callback's address check starts empty for this scan.
		// discoveredDevices is not reset here.
		manager.scannedDevices = new ArrayList(); // initialize
		manager.bluetoothAdapter.startLeScan(manager.leScanCallback); // scan bluetooth
		manager.scanTimerThread = manager.new ScanTimerThread(this.scanTimeout); // timer for scan bluetooth
		manager.scanTimerThread.start(); // start the scan timer
	}
}
