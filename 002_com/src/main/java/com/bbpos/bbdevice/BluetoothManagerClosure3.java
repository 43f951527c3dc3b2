/*
 * Runnable that passes the Bluetooth v2 disconnect notification to the manager's
 * dispatchNotification, so the dispatch happens on whichever thread runs it.
 */
package com.bbpos.bbdevice;

final class BluetoothManagerClosure3 implements Runnable
{
  private BluetoothManager manager;

  BluetoothManagerClosure3(BluetoothManager bluetoothManager)
  {
    this.manager = bluetoothManager;
  }

  public final void run()
  {
    this.manager.dispatchNotification(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
  }
}
