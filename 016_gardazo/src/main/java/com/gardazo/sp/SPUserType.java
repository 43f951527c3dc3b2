/*
 * Binder plumbing for an interface whose only content is a set of user-type codes. A service
 * subclasses the stub; a client hands a received IBinder to asInterface, which returns the stub
 * itself when it lives in this process and otherwise wraps the binder in a proxy.
 */
package com.gardazo.sp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SPUserType extends IInterface {

    /**
     * The regular codes run from 0 to 3; USER_TYPE_ERROR at 9999 lies outside that range.
     */
    int USER_TYPE_DEFAULT = 0;
    int USER_TYPE_FIRST = 1;
    int USER_TYPE_SECOND = 2;
    int USER_TYPE_THIRD = 3;

    int USER_TYPE_ERROR = 9999; // 错误

    public static abstract class SPUserTypeStub extends Binder implements SPUserType {

        private static final String DESCRIPTOR = "com.gardazo.sp.ISPUserType";

        public SPUserTypeStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISPUserType interface,
         */
        public static SPUserType asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder is a stub attached in this process under the same
            // descriptor.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof SPUserType))) {
                return ((SPUserType) iin);
            }
            return new SPUserTypeProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the standard identity query with the descriptor; every other code falls
                // through to Binder's default handling below.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class SPUserTypeProxy implements SPUserType {

            private IBinder remote;

            SPUserTypeProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

    }
}
