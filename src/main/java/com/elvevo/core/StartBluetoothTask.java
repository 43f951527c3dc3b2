/*
 * Runs one connection step on the calling thread and writes its results into shared Gardazo
 * fields. The address path fills bluetoothDeviceName, switches the controller to Bluetooth mode,
 * then connects after a pause. The listing path replaces foundDevices with matching bonded readers
 * and sends their names for the user to choose. It only reads bonds and starts no discovery.
 */
package com.elvevo.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.gardazo.xpos.QPOSService;
import com.elvevo.core.common.enums.CoreMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class StartBluetoothTask implements Runnable {

	private final Gardazo gardazo;

	StartBluetoothTask(Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		// A stored address connects directly; with none, paired readers are listed for the user to
		// choose.
		if (gardazo.bluetoothDeviceAddress != null) {
			gardazo.terminal.
					sendUserMessages(
							CoreMessage.
									DEVICE_INITIALISING);

			// getDefaultAdapter is null on a device without Bluetooth, and getRemoteDevice throws
			// IllegalArgumentException for an address not in valid form.
			BluetoothDevice deviceInfo =
					BluetoothAdapter
							.getDefaultAdapter()
							.getRemoteDevice(
									gardazo.bluetoothDeviceAddress);

			// getName may return null if the name is not yet known.
			gardazo.bluetoothDeviceName =
					deviceInfo.getName();

			// The mode change comes before the connect call, so the controller is in Bluetooth
			// mode when asked to connect.
			Gardazo.connectWithModeOf(gardazo,
					QPOSService.CommunicationMode
							.BLUETOOTH_2Mode,
					Gardazo.POS_TYPE.BLUETOOTH
			);

			try {
				// Waits 500 ms after the mode change before connecting; an interrupt skips the
				// connect and only prints the trace.
				Thread.sleep(500);

				// Passes true, 25 and the stored address to connectBluetoothDevice.
				gardazo.posController.connectBluetoothDevice(
						true, 25,
						gardazo.
								bluetoothDeviceAddress);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			gardazo.terminal.
					sendUserMessages(
							CoreMessage.
									SCAN_STARTED);

			// This path uses gardazo.mBtAdapter, while the address path calls getDefaultAdapter
			// directly.
			Set<BluetoothDevice> pairedDevices =
					gardazo.mBtAdapter
							.getBondedDevices();

			// Rebuilt on each scan, so earlier results are dropped.
			gardazo.foundDevices =
					new ArrayList<
							BluetoothDevice>();

			for (BluetoothDevice bt : pairedDevices) {
				// Keeps only names starting with MPOS or QPOS; a device with a null name is
				// skipped.
				if (bt.getName() != null && ((bt.getName().indexOf("MPOS") == 0)
						|| (bt.getName().indexOf("QPOS") == 0))) {
					gardazo.terminal.log(
							Gardazo.LOG +
									"Bluetooth device " + bt.getName()
					);
					gardazo.foundDevices
							.add(bt);
				}
			}

			ArrayList<String> peripherals =
					new ArrayList<String>();

			// Names go out in foundDevices order, so an index chosen in the list matches
			// foundDevices.
			for (BluetoothDevice bt :
					(List<BluetoothDevice>) gardazo.foundDevices) {
				peripherals.add(
						bt.getName()
				);
			}

			// An empty list is still sent when no bonded device matches.
			gardazo.terminal
					.sendSelectBluetoothRequired(
							peripherals);
		}
	}
}
