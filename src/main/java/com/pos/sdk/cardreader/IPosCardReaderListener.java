/*
 * Declares the single callback through which a card reader service reports a PosCardReaderInfo. An
 * implementation extends Stub and is passed to IPosCardReaderService.registerCardReaderListener.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the card reader event listener, modelled on IPosFelicaCardReaderImpl. asInterface hands back the
 * service object that the binder carries in this process.
 */
public interface IPosCardReaderListener extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosCardReaderListener";

    void onCardInfo(PosCardReaderInfo cardReaderInfo) throws RemoteException;


    public static abstract class Stub extends Binder implements IPosCardReaderListener {
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface on this binder return this same
            // listener.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosCardReaderListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Gives null for a null binder and for any binder without a local
            // IPosCardReaderListener attached, such as one from another process.
            return iInterface instanceof IPosCardReaderListener ? (IPosCardReaderListener) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
