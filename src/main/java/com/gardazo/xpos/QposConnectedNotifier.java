/*
 * When run, tells the listener that the device connected; without a listener, it writes a POS_SDK
 * info log line instead of failing.
 */
package com.gardazo.xpos;

import android.util.Log;

class QposConnectedNotifier implements Runnable {
    QposConnectedNotifier(final QPOSService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if(service.listener!=null){
            service.listener.onRequestQposConnected();
        }else {
            Log.i("POS_SDK",">>>>>>>QPOSServiceListener is null");
        }
    }

    final QPOSService service;
}
