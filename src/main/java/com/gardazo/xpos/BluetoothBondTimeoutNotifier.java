/*
 * When run, tells the service listener that Bluetooth bonding timed out; a null listener makes it
 * a no-op.
 */
package com.gardazo.xpos;

class BluetoothBondTimeoutNotifier implements Runnable {
    BluetoothBondTimeoutNotifier(final QPOSService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onBluetoothBondTimeout();
        }
    }

    final QPOSService service;
}
