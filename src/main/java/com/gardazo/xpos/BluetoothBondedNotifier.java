/*
 * When run, notifies the service listener that Bluetooth bonding succeeded, and skips silently
 * when no listener is set.
 */
package com.gardazo.xpos;

class BluetoothBondedNotifier implements Runnable {
    BluetoothBondedNotifier(final QPOSService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onBluetoothBonded();
        }
    }

    final QPOSService service;
}
