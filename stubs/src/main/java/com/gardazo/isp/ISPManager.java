/*
 * Stand-in for the binder interface of the serial-port daemon (package com.gardazo.spdaemon) that
 * owns the reader's UART on integrated terminals; VPosServiceUart binds to it and talks to the port
 * through it. The daemon is a separate program and is not part of this code: the stub holds the
 * calls VPosServiceUart makes and hands back a local implementation when one lives in the same
 * process, otherwise none (no daemon to talk to).
 */
package com.gardazo.isp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISPManager extends IInterface {

    /** Opens a session for the package; 0 grants the port, any other value means it is held. */
    int startSession(int userType, String packageName, ISPListener listener) throws RemoteException;

    String getCurrentUsedPackageName() throws RemoteException;

    void finish(int userType, String packageName) throws RemoteException;

    void write(byte[] data, int offset, int length) throws RemoteException;

    void writeArray(byte[] data) throws RemoteException;

    void flush() throws RemoteException;

    /**
     * No onTransact override, so calls from another process reach no method, unlike AIDL-generated
     * stubs.
     */
    abstract class Stub extends Binder implements ISPManager {
        private static final String DESCRIPTOR = "com.gardazo.sp.ISPManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISPManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISPManager ? (ISPManager) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
