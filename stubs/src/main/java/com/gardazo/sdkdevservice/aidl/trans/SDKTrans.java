/* Stand-in: binder interface of the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.aidl.trans;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmvTransListener;

/**
 * Binder interface of the device-SDK service's transaction part. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface SDKTrans extends IInterface {
    String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.trans.SDKTrans";

    void startTrans(Bundle param, SDKEmvTransListener listener) throws RemoteException;

    void abortTrans() throws RemoteException;

    void importAppSelection(int result, String appId) throws RemoteException;

    void importOnlineResult(Bundle result) throws RemoteException;

    void importPin(int result, byte[] pinBlock) throws RemoteException;

    public static abstract class Stub extends Binder implements SDKTrans {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SDKTrans asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof SDKTrans ? (SDKTrans) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
