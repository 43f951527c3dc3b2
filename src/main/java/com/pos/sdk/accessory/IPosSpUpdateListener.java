/*
 * Declares the callbacks of an SP firmware update: success and error, each with two ints, and
 * progress as a String. POISpUpdateManager's inner SpUpdateListener extends Stub and passes each
 * callback on to its EventListeners.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the SP firmware update service's callbacks. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosSpUpdateListener extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.accessory.IPosSpUpdateListener";

    void onSuccess(int what, int extra) throws RemoteException;

    void onError(int what, int extra) throws RemoteException;

    /**
     * Progress arrives as a String and is passed on unchanged, so its format is set entirely by
     * the service.
     */
    void onProgressUpdate(String progress) throws RemoteException;

    public static abstract class Stub extends Binder implements IPosSpUpdateListener {
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface on this binder return this same
            // listener.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosSpUpdateListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Gives null for a null binder and for any binder without a local listener of this
            // type.
            return iInterface instanceof IPosSpUpdateListener ? (IPosSpUpdateListener) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
