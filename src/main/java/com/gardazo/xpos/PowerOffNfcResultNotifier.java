/*
 * Reports the success flag of an NFC power-off to the listener's onReturnPowerOffNFCResult when
 * run, and does nothing if no listener is registered.
 */
package com.gardazo.xpos;

class PowerOffNfcResultNotifier implements Runnable {
    PowerOffNfcResultNotifier(final QPOSService service,final boolean isSuccess) {
        this.service = service;
		this.success = isSuccess;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onReturnPowerOffNFCResult(success);
        }
    }

    final QPOSService service;
    private final boolean success;
}
