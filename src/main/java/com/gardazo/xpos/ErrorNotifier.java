/*
 * Delivers the captured error value to the service listener's onError when run; with no listener
 * the error is dropped.
 */
package com.gardazo.xpos;

class ErrorNotifier implements Runnable {
    ErrorNotifier(final QPOSService service,final QPOSService.Error error) {
        this.service = service;
		this.error = error;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onError(error);
        }
    }
    private final QPOSService.Error error;
    final QPOSService service;
}
