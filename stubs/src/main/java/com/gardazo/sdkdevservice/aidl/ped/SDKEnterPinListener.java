/* Stand-in: binder interface of the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.aidl.ped;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the callbacks of a PIN entry. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface SDKEnterPinListener extends IInterface {
    String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener";

    void onKeyDown(int len, int key) throws RemoteException;

    void onCancel() throws RemoteException;

    void onTimeout() throws RemoteException;

    void onSuccess(byte[] pinBlock, byte[] ksn) throws RemoteException;

    void onError(int errCode, String errMsg) throws RemoteException;

    byte[] onInitKeyboardLayout() throws RemoteException;

    void onUpdateKeyButton(byte[] sortKeyButton) throws RemoteException;

    void onUpdateMessage(String title, String timeout, String count) throws RemoteException;

    public static abstract class Stub extends Binder implements SDKEnterPinListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SDKEnterPinListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof SDKEnterPinListener ? (SDKEnterPinListener) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
