/*
 * Handles headset plug broadcasts through their integer "state" extra. State 0 reports that no
 * device was detected if none was connected; otherwise it closes any open session, clears the
 * device-present flag and reports a disconnect. State 1 restores the saved volume and reports a
 * connection.
 */
package com.gardazo.xpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothHeadsetReceiver extends BroadcastReceiver {
    final QPOSService service;

    BluetoothHeadsetReceiver(final QPOSService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        String myAction = intent.getAction();
        PosLog.logDebug("onReceive action : " + myAction);
        PosLog.logDebug("--- : android.intent.action.HEADSET_PLUG");

        // This check only logs, and the state handling below runs for any action that carries a
        // state extra.
        if (Intent.ACTION_HEADSET_PLUG.equals(myAction)) {
            PosLog.logDebug("ok ok ok ok " + myAction);
        }

        if (intent.hasExtra("state")) {
            // hasExtra was checked, so the default of 0 is never used, and values other than 0 or
            // 1 are ignored.
            if (intent.getIntExtra("state", 0) == 0) {
                PosLog.logDebug("state no no: 0");
                if (!service.posConnected) {
                    service.onRequestNoQposDetected();
                } else {
                    service.unplugged = true;
                    // The session is closed before the device is marked absent and the listener is
                    // told.
                    if (service.isSessionOpen()) {
                        service.closeSession();
                        service.setSessionOpen(false);
                    }
                    service.setPosExistFlag(false);
                    service.onRequestQposDisconnected();
                }
            } else if (intent.getIntExtra("state", 0) == 1) {
                PosLog.logDebug("state ok ok: 1");
                service.setVolume(service.getSavedVolume());
                service.setPosExistFlag(true);
                service.onRequestQposConnected();
            }
        }

    }
}
