/*
 * When run, reports to the listener that no device was detected; if the listener is null, it logs
 * that fact under the POS_SDK tag instead.
 */
package com.gardazo.xpos;

import android.util.Log;

class NoQposDetectedNotifier implements Runnable {
    NoQposDetectedNotifier(final QPOSService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if(service.listener!=null){
            service.listener.onRequestNoQposDetected();
        }else {
            Log.i("POS_SDK",">>>>>>>QPOSServiceListener is null");
        }
    }

    final QPOSService service;
}
