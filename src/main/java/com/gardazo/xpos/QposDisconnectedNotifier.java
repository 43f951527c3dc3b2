/*
 * When run, reports a disconnect to the listener, or logs under the POS_SDK tag that the listener
 * is null.
 */
package com.gardazo.xpos;

import android.util.Log;

class QposDisconnectedNotifier implements Runnable {
    QposDisconnectedNotifier(final QPOSService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if(service.listener!=null){
            service.listener.onRequestQposDisconnected();
        }else {
            Log.i("POS_SDK",">>>>>>>QPOSServiceListener is null");
        }
    }

    final QPOSService service;
}
