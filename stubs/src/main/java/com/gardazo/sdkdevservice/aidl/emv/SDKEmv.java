/* Stand-in: binder interface of the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.aidl.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the device-SDK service's EMV part. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface SDKEmv extends IInterface {
    String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.emv.SDKEmv";

    public static abstract class Stub extends Binder implements SDKEmv {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SDKEmv asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Remote binders give null here; AIDL-generated code returns a proxy.
            return iInterface instanceof SDKEmv ? (SDKEmv) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
