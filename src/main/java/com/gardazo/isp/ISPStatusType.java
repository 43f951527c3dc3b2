/*
 * Declares a method-less Binder interface that carries a single status constant, with the same
 * stub, proxy and default-implementation framework as the other ISP interfaces. Its stub answers
 * only the interface-descriptor query, and its proxy only wraps the remote binder. asInterface
 * returns the local object in the same process and a proxy otherwise. A single process-wide
 * default can be registered once.
 */
package com.gardazo.isp;

public interface ISPStatusType extends android.os.IInterface {
    public static final int STATUS_DEFAULT = 0;

    public static class ISPStatusTypeDefaultImpl implements ISPStatusType {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * With no methods declared, every transaction except the descriptor query falls through to the
     * Binder base class.
     */
    public static abstract class ISPStatusTypeStub extends android.os.Binder implements ISPStatusType {
        private static final java.lang.String DESCRIPTOR = "com.gardazo.sp.ISPStatusType";

        /**
         * Construct the stub at attach it to the interface.
         */
        public ISPStatusTypeStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISPStatusType interface,
         * generating a proxy if needed.
         */
        public static ISPStatusType asInterface(android.os.IBinder obj) {
            // Null stays null, a local binder is returned as the object itself, and any other
            // binder gets a new proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISPStatusType))) {
                return ((ISPStatusType) iin);
            }
            return new ISPStatusType.ISPStatusTypeStub.ISPStatusTypeProxy(obj);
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

        private static class ISPStatusTypeProxy implements ISPStatusType {
            private android.os.IBinder remoteBinder;

            ISPStatusTypeProxy(android.os.IBinder binder) {
                remoteBinder = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remoteBinder;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public static ISPStatusType defaultImpl;
        }

        /**
         * The first non-null registration wins. Any later call throws, and a null argument with
         * nothing registered returns false.
         */
        public static boolean setDefaultImpl(ISPStatusType impl) {
            // Only one user of this interface can use this function.
            if (ISPStatusType.ISPStatusTypeStub.ISPStatusTypeProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                ISPStatusType.ISPStatusTypeStub.ISPStatusTypeProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }


        public static ISPStatusType getDefaultImpl() {
            return ISPStatusType.ISPStatusTypeStub.ISPStatusTypeProxy.defaultImpl;
        }

    }
}
