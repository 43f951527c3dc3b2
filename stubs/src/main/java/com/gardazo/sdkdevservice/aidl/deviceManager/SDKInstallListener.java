/* Stand-in: binder interface of the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.aidl.deviceManager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the callbacks of an SP install. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface SDKInstallListener extends IInterface {
    String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.deviceManager.SDKInstallListener";

    void onSuccess() throws RemoteException;

    void onProgress(long totalSize, long doneSize, int percent) throws RemoteException;

    void onError(int errCode, String errMsg) throws RemoteException;

    public static abstract class Stub extends Binder implements SDKInstallListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SDKInstallListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code returns a proxy.
            return iInterface instanceof SDKInstallListener ? (SDKInstallListener) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
