/*
 * Declares the two queries the POS service manager answers, plus a Stub base for an
 * implementation; POIServiceManager is the client that calls asInterface on the registered binder.
 */
package com.pos.sdk.servicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the POS service manager ("com.pos.service.servicemanager"). asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosServiceManager extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.servicemanager.IPosServiceManager";

    int getNumberOfSp() throws RemoteException;

    boolean isSupportMultiUsersCallback() throws RemoteException;

    public static abstract class Stub extends Binder implements IPosServiceManager {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder and for a binder with no local IPosServiceManager, so a
         * caller must be ready for null.
         */
        public static IPosServiceManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof IPosServiceManager ? (IPosServiceManager) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
