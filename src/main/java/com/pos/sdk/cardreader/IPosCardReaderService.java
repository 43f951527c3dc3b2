/*
 * Declares the card reader service's entry points: the supported types, per-kind reader counts, a
 * reader binder for a given type, and listener registration. getCardReaderByType returns an
 * untyped IBinder, and the reader interfaces in this package each offer Stub.asInterface to wrap
 * such a binder.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the card reader service ("com.pos.service.cardreader"), modelled on IPosFelicaCardReaderImpl. asInterface hands back the
 * service object that the binder carries in this process.
 */
public interface IPosCardReaderService extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosCardReaderService";

    int getSupportTypes() throws RemoteException;

    /**
     * The result is a plain IBinder, so its typed interface depends on the type requested.
     */
    IBinder getCardReaderByType(int type) throws RemoteException;

    int getIcCount() throws RemoteException;

    int getPiccCount() throws RemoteException;

    int getMagCount() throws RemoteException;

    void registerCardReaderListener(IPosCardReaderListener listener) throws RemoteException;


    public static abstract class Stub extends Binder implements IPosCardReaderService {
        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface on this binder finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosCardReaderService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Any binder without a local IPosCardReaderService attached, including a null one,
            // gives null here.
            return iInterface instanceof IPosCardReaderService ? (IPosCardReaderService) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
