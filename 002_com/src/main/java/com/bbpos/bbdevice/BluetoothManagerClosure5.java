/*
 * BLE scan callback that filters advertised devices into two lists on the manager. Each call logs
 * the device and its parsed advertising records. It drops the device if a record matches the
 * excluded pattern, or if its address is already in scannedDevices. A device whose name contains
 * any deviceNames entry, ignoring case, is added to scannedDevices. It also joins
 * discoveredDevices, and the controller gets the whole list, only if no stored device already has
 * its name once a trailing "-LE" is removed.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BluetoothManagerClosure5
  implements BluetoothAdapter.LeScanCallback
{
  private BluetoothManager manager;

  BluetoothManagerClosure5(BluetoothManager bluetoothManager)
  {
    this.manager = bluetoothManager;
  }

  public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord)
  {
    BluetoothManager.access$2700(this.manager, "[scanBTv4] [onLeScan] bluetoothDevice : " + String.valueOf(bluetoothDevice) + ", rssi : " + rssi + ", bluetoothDevice.getName() : " + bluetoothDevice.getName());

    List records;
    if ((records = BluetoothManager.AdvRecord.parse(scanRecord)) != null) {
      for (int i = 0; i < records.size(); i++) {
        BluetoothManager.access$2700(this.manager, "[scanBTv4] [onLeScan] records(" + i + ").type : " + ((BluetoothManager.AdvRecord)records.get(i)).type + ", records(" + i + ").length : " + ((BluetoothManager.AdvRecord)records.get(i)).length + ", records(" + i + ").data : " + HexDump.toHexString(((BluetoothManager.AdvRecord)records.get(i)).data));
        // ignore devices advertising this manufacturer-specific (type 0xFF) record
        if ((((BluetoothManager.AdvRecord)records.get(i)).type == -1) && (((BluetoothManager.AdvRecord)records.get(i)).length == 14) && (((BluetoothManager.AdvRecord)records.get(i)).data[2] == 50))
        {
          return;
        }
      }
    }
    int nameExists;
    // Created lazily, in case a callback arrives before the scan runnable has set up the list.
    if (this.manager.scannedDevices == null) this.manager.scannedDevices = new ArrayList();
    // Deduplicates by address, so repeated advertisements from one device are handled only once
    // per scan.
    for (int i = 0; i < this.manager.scannedDevices.size(); i++) {
      if (((BluetoothDevice)this.manager.scannedDevices.get(i)).getAddress().equals(bluetoothDevice.getAddress())) return;
    }
    // The first matching name pattern wins, and the break at the end stops the loop after one add.
    // A device with a null name matches nothing and is not recorded.
    for (int i = 0; i < this.manager.deviceNames.length; i++) {
      if ((bluetoothDevice == null) || (bluetoothDevice.getName() == null) || (!bluetoothDevice.getName().toLowerCase(Locale.ENGLISH).contains(this.manager.deviceNames[i].toLowerCase(Locale.ENGLISH)))) {
        continue;
      }
      this.manager.scannedDevices.add(bluetoothDevice);
      String str = bluetoothDevice.getName();
      // Example: "ABC-LE" becomes "ABC", so it is compared as the same device as a stored "ABC".
      if (str.endsWith("-LE")) {
        str = str.substring(0, str.length() - 3);
      }
      nameExists = 0;
      if (this.manager.discoveredDevices == null) this.manager.discoveredDevices = new ArrayList();
      for (int k = 0; k < this.manager.discoveredDevices.size(); k++) {
        if (((BluetoothDevice)this.manager.discoveredDevices.get(k)).getName().equalsIgnoreCase(str)) {
          nameExists = 1;
          break;
        }
      }
      if (nameExists == 0) {
        this.manager.discoveredDevices.add(bluetoothDevice);
        // Listeners are notified only in manager states 1 or 2. In any other state the device is
        // still recorded.
        if ((this.manager.state == 2) || (this.manager.state == 1))
          this.manager.controller.notifyBTv4ScanResult(this.manager.discoveredDevices);
      }
      break;
    }
    return;
  }
}
