/*
 * When run, calls onRequestWaitingUser on the service listener, but only if a listener is set.
 */
package com.gardazo.xpos;

class WaitingUserNotifier implements Runnable {
    WaitingUserNotifier(final QPOSService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onRequestWaitingUser();
        }
    }

    final QPOSService service;
}
