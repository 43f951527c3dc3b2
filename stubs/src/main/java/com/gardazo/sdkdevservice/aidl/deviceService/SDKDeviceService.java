/* Stand-in: binder interface of the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.aidl.deviceService;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the device-SDK service: hands out its EMV, PIN pad, transaction and device manager parts. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface SDKDeviceService extends IInterface {
    String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.deviceService.SDKDeviceService";

    IBinder getEmv() throws RemoteException;

    IBinder getPed() throws RemoteException;

    IBinder getTrans() throws RemoteException;

    IBinder getDeviceManager() throws RemoteException;

    public static abstract class Stub extends Binder implements SDKDeviceService {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SDKDeviceService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code returns a proxy.
            return iInterface instanceof SDKDeviceService ? (SDKDeviceService) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
