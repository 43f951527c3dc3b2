/*
 * Declares the callbacks for accessory events: info and error each carry two ints, and raw command
 * results carry bytes. An implementation extends Stub and is passed to
 * IPosAccessory.registerListener.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the accessory service's event callbacks. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosAccessoryListener extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.accessory.IPosAccessoryListener";

    void onInfo(int what, int extra) throws RemoteException;

    void onError(int what, int extra) throws RemoteException;

    void onTransmitRawCmdRet(byte[] value) throws RemoteException;

    public static abstract class Stub extends Binder implements IPosAccessoryListener {
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface on this same binder return this listener
            // object.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosAccessoryListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Gives null for a null binder, and for any binder without a local
            // IPosAccessoryListener attached, such as one from another process.
            return iInterface instanceof IPosAccessoryListener ? (IPosAccessoryListener) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
