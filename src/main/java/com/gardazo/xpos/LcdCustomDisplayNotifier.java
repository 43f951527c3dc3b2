/*
 * When run, passes the stored boolean to the listener's onLcdShowCustomDisplay, and is skipped
 * entirely if the service has no listener.
 */
package com.gardazo.xpos;

class LcdCustomDisplayNotifier implements Runnable {
    LcdCustomDisplayNotifier(final QPOSService service,final boolean status) {
        this.service = service;
		this.enabled = status;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onLcdShowCustomDisplay(enabled);
        }
    }

    private final boolean enabled;
    final QPOSService service;
}
