/*
 * Declares the SP firmware update service's single call, which takes a firmware path and a
 * listener for the outcome. POISpUpdateManager gets this interface through Stub.asInterface on the
 * binder that ServiceManager returns.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the SP firmware update service ("com.pos.service.spupdate"). asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosSpUpdate extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.accessory.IPosSpUpdate";

    /**
     * The listener argument is the only route back for progress and results. POISpUpdateManager
     * passes its one shared SpUpdateListener on every call.
     */
    int updateSpFirmware(String path, IPosSpUpdateListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IPosSpUpdate {
        public Stub() {
            // Registers this object under DESCRIPTOR so that a lookup on this binder finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosSpUpdate asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Any binder without a local IPosSpUpdate attached gives null, and POISpUpdateManager
            // then reports -1.
            return iInterface instanceof IPosSpUpdate ? (IPosSpUpdate) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
