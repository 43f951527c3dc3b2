/*
 * Reports whether amount input succeeded, together with the amount string, to
 * onGetInputAmountResult when run. Both values are fixed at construction, while the listener is
 * read only when the task runs.
 */
package com.gardazo.xpos;

class InputAmountResultNotifier implements Runnable {
    InputAmountResultNotifier(final QPOSService service,final boolean success, String amount) {
        this.service = service;
		this.success = success;
		this.amount = amount;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onGetInputAmountResult(success, amount);
        }
    }

    private final String amount;
    final QPOSService service;
    private final boolean success;
}
