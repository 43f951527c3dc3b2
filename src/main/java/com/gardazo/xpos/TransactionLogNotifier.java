/*
 * Delivers the stored log string to the listener's onRequestTransactionLog when run, and does
 * nothing when the listener is null.
 */
package com.gardazo.xpos;

class TransactionLogNotifier implements Runnable {
    TransactionLogNotifier(final QPOSService service,final String pdata) {
        this.service = service;
		this.data = pdata;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onRequestTransactionLog(data);
        }
    }

    private final String data;
    final QPOSService service;
}
