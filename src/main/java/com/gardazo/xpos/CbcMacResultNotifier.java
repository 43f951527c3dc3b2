/*
 * Carries a CBC-MAC result string and delivers it to the service listener's onCbcMacResult when
 * run, if a listener exists.
 */
package com.gardazo.xpos;

class CbcMacResultNotifier implements Runnable {
    CbcMacResultNotifier(final QPOSService service,final String result) {
        this.service = service;
		this.data = result;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onCbcMacResult(data);
        }
    }

    private final String data;
    final QPOSService service;
}
