/*
 * When run, reports a failed Bluetooth bond to the service listener if one is set; otherwise
 * nothing happens.
 */
package com.gardazo.xpos;

class BluetoothBondFailedNotifier implements Runnable {
    BluetoothBondFailedNotifier(final QPOSService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onBluetoothBondFailed();
        }
    }

    final QPOSService service;
}
