/*
 * Hands the stored batch data string to the service listener's onRequestBatchData when run, and
 * does nothing if no listener is set.
 */
package com.gardazo.xpos;

class BatchDataNotifier implements Runnable {
    BatchDataNotifier(final QPOSService service,final String pdata) {
        this.service = service;
		this.data = pdata;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onRequestBatchData(data);
        }
    }

    private final String data;
    final QPOSService service;
}
