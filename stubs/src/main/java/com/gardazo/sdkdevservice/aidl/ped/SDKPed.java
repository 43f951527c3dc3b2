/* Stand-in: binder interface of the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.aidl.ped;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the device-SDK service's PIN pad. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface SDKPed extends IInterface {
    String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.ped.SDKPed";

    String getEncryptionMode() throws RemoteException;

    int getKeyStruct() throws RemoteException;

    void startEnterPin(Bundle param, SDKEnterPinListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements SDKPed {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SDKPed asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof SDKPed ? (SDKPed) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
