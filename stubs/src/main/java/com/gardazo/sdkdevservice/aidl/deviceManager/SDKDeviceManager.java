/* Stand-in: binder interface of the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.aidl.deviceManager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the device-SDK service's device manager. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface SDKDeviceManager extends IInterface {
    String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.deviceManager.SDKDeviceManager";

    void installSp(String path, int type, SDKInstallListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements SDKDeviceManager {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SDKDeviceManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code returns a proxy.
            return iInterface instanceof SDKDeviceManager ? (SDKDeviceManager) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
