/*
 * Carries a success flag and a string table and, when run, hands both to onUpdateMasterKeyResult
 * in that order. If the service listener is null at run time, nothing is reported.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

class MasterKeyUpdateNotifier implements Runnable {

    MasterKeyUpdateNotifier(
            final QPOSService service,boolean isSuccess, Hashtable<String, String> ksnTable) {
        this.service = service;
		this.success = isSuccess;
		this.table = ksnTable;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onUpdateMasterKeyResult(success, table);
        }
    }

    final QPOSService service;
    private final boolean success;
    private final Hashtable<String, String> table;
}
