/*
 * Declares a method-less Binder interface that carries a set of user-type constants, using the
 * same stub, proxy and default-implementation framework as the other ISP interfaces. The stub
 * replies only to the interface-descriptor query and hands every other code to the Binder base
 * class. asInterface returns the local object or wraps a remote binder in a proxy. A single
 * process-wide default implementation can be registered once.
 */
package com.gardazo.isp;

public interface ISPUserType extends android.os.IInterface {
    public static final int USER_TYPE_0 = 0;
    public static final int USER_TYPE_1 = 1;
    public static final int USER_TYPE_2 = 2;
    public static final int USER_TYPE_3 = 3;
    /**
     * Kept well away from the contiguous values 0 to 3, so it cannot collide with them if more are
     * added in sequence.
     */
    public static final int USER_TYPE_UNKNOWN = 9999;

    public static class ISPUserTypeDefaultImpl implements ISPUserType {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Its descriptor string must match the one used by the process on the other end of the binder.
     */
    public static abstract class ISPUserTypeStub extends android.os.Binder implements ISPUserType {
        private static final java.lang.String DESCRIPTOR = "com.gardazo.sp.ISPUserType";

        /**
         * Construct the stub at attach it to the interface.
         */
        public ISPUserTypeStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISPUserType interface,
         * generating a proxy if needed.
         */
        public static ISPUserType asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the object itself for a binder from this process; any other binder is
            // wrapped in a new proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISPUserType))) {
                return ((ISPUserType) iin);
            }
            return new ISPUserType.ISPUserTypeStub.ISPUserTypeProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class ISPUserTypeProxy implements ISPUserType {
            private android.os.IBinder remoteBinder;

            ISPUserTypeProxy(android.os.IBinder binder) {
                remoteBinder = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remoteBinder;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public static ISPUserType defaultImpl;
        }

        /**
         * Only the first non-null registration is stored. Once one is set, any further call
         * throws, and a null argument with nothing set returns false.
         */
        public static boolean setDefaultImpl(ISPUserType impl) {
            // Only one user of this interface can use this function.
            if (ISPUserType.ISPUserTypeStub.ISPUserTypeProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                ISPUserType.ISPUserTypeStub.ISPUserTypeProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }


        public static ISPUserType getDefaultImpl() {
            return ISPUserType.ISPUserTypeStub.ISPUserTypeProxy.defaultImpl;
        }
    }
}
