/*
 * Declares the callbacks an EMV kernel makes during a card transaction, plus a Stub base that
 * callback implementations extend. A Stub registers itself under DESCRIPTOR when it is built, so
 * asInterface can later find it through queryLocalInterface on its own binder.
 */
package com.pos.sdk.emvcore;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * Binder interface of the EMV kernel's transaction callbacks. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosEmvCoreListener extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.emvcore.IPosEmvCoreListener";

    void onEmvProcess(int event, Bundle data) throws RemoteException;

    void onSelectApplication(List<String> appList, boolean isFirstSelect) throws RemoteException;

    void onConfirmCardInfo(int event, Bundle data) throws RemoteException;

    void onKernelType(int kernelType) throws RemoteException;

    void onSecondTapCard() throws RemoteException;

    void onRequestInputPin(Bundle data) throws RemoteException;

    void onRequestOnlineProcess(Bundle data) throws RemoteException;

    void onTransactionResult(int result, Bundle data) throws RemoteException;

    public static abstract class Stub extends Binder implements IPosEmvCoreListener {
        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface on this binder return
            // this object; without it asInterface would yield null.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosEmvCoreListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Only a binder whose local object was attached under this descriptor is returned; a
            // binder from another process has no local object, so it gives null.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof IPosEmvCoreListener ? (IPosEmvCoreListener) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
