/*
 * Declares the events the security service reports back: info and error codes, keypad display and
 * key presses, PIN block and PIN verification results, self-check and sensor results, and
 * key-management results. Implementations extend Stub, which attaches itself under DESCRIPTOR so
 * that asInterface finds it through its own binder.
 */
package com.pos.sdk.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the security service's event callbacks. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosSecurityListener extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.security.IPosSecurityListener";

    void onInfo(int what, int extra) throws RemoteException;

    void onError(int what, int extra) throws RemoteException;

    /**
     * The display parameters come with a length passed separately from the buffer.
     */
    void onKeyboardShow(byte[] dispParaBuffer, int dispParaBufferLen) throws RemoteException;

    void onKeyboardInput(int key) throws RemoteException;

    void onPedPinBlockRet(int ret, byte[] pinblock) throws RemoteException;

    void onPedVerifyPin(int ret, byte[] retOds) throws RemoteException;

    void onHwSelfCheckRet(int mask, int ret) throws RemoteException;

    void onHwSensorTriggered(int sensorBitmap, byte[] sensorValue, byte[] triggerTime) throws RemoteException;

    void onPedKeyManageRet(int ret) throws RemoteException;

    public static abstract class Stub extends Binder implements IPosSecurityListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosSecurityListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Returns null for a null binder and for any binder whose local object is not an
            // IPosSecurityListener.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof IPosSecurityListener ? (IPosSecurityListener) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
