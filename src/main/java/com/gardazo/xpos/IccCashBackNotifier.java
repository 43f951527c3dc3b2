/*
 * Forwards a string table to the listener's onReturniccCashBack when run. The table reference is
 * passed as given, and nothing happens without a listener.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

class IccCashBackNotifier implements Runnable {
    IccCashBackNotifier(final QPOSService service,final Hashtable<String, String> simMsg) {
        this.service = service;
		this.table = simMsg;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onReturniccCashBack(table);
        }
    }

    private final Hashtable<String, String> table;
    final QPOSService service;
}
