/*
 * Holds a string table and, when run, passes it to onQposIdResult. The listener is looked up at
 * that moment, so if none is set, no call is made.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

class QposIdResultNotifier implements Runnable {
    QposIdResultNotifier(final QPOSService service,final Hashtable<String, String> posId) {
        this.service = service;
		this.table = posId;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onQposIdResult(table);
        }
    }

    private final Hashtable<String, String> table;
    final QPOSService service;
}
