/*
 * Holds a string map and, when run, passes that same map to onReturnDownloadRsaPublicKey. The
 * listener is read at run time, so whatever listener is set then is the one that gets called.
 */
package com.gardazo.xpos;

import java.util.HashMap;

class DownloadRsaPublicKeyNotifier implements Runnable {
    DownloadRsaPublicKeyNotifier(final QPOSService service,final HashMap<String, String> keys) {
        this.service = service;
		this.map = keys;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onReturnDownloadRsaPublicKey(map);
        }
    }

    private final HashMap<String, String> map;
    final QPOSService service;
}
