/*
 * Defines a four-method callback contract that can be called across processes through Android
 * Binder. ISPListenerStub receives incoming transactions, checks the interface token and
 * dispatches each call to the matching method by its transaction code. ISPListenerProxy does the
 * reverse: it writes the token and arguments into a Parcel, calls transact and reads the reply.
 * asInterface chooses between the local object and a proxy. A process-wide default implementation,
 * set once, answers proxy calls whose transact returns false.
 */
package com.gardazo.isp;

public interface ISPListener extends android.os.IInterface {
    public abstract void onData(byte[] data) throws android.os.RemoteException;

    public abstract void onStatus(int status) throws android.os.RemoteException;

    public abstract boolean isReady() throws android.os.RemoteException;

    public abstract void onComplete() throws android.os.RemoteException;

    /**
     * Every method is a no-op: isReady reports false and asBinder returns null. It can be
     * registered through setDefaultImpl as the fallback.
     */
    public static class ISPListenerDefaultImpl implements ISPListener {

        public void onData(byte[] data) throws android.os.RemoteException {
        }

        public void onStatus(int status) throws android.os.RemoteException {
        }

        public boolean isReady() throws android.os.RemoteException {
            return false;
        }

        public void onComplete() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    public static abstract class ISPListenerStub extends android.os.Binder implements ISPListener {
        /**
         * Written as the interface token by the proxy and checked by enforceInterface in the stub,
         * so both processes must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.gardazo.sp.ISPListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public ISPListenerStub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it and calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISPListener interface,
         * generating a proxy if needed.
         */
        public static ISPListener asInterface(android.os.IBinder obj) {
            // A null binder gives null. A binder from this process returns the object itself, and
            // any other binder is wrapped in a proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISPListener))) {
                return ((ISPListener) iin);
            }
            return new ISPListener.ISPListenerStub.ISPListenerProxy(obj);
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
                case TRANSACTION_onData: {
                    data.enforceInterface(descriptor);
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    this.onData(_arg0);
                    reply.writeNoException();
                    // The same array is written back after onData returns, so changes the listener
                    // made to its contents travel back to the caller.
                    reply.writeByteArray(_arg0);
                    return true;
                }
                case TRANSACTION_onStatus: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onStatus(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isReady: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isReady();
                    reply.writeNoException();
                    // The boolean is encoded as 1 or 0; the proxy treats any non-zero value as
                    // true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_onComplete: {
                    data.enforceInterface(descriptor);
                    this.onComplete();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to the Binder base class, which reports them as not
                    // handled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Stub and proxy must agree on these codes; reordering them changes which method a caller
         * in another process reaches.
         */
        static final int TRANSACTION_onData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        private static class ISPListenerProxy implements ISPListener {
            private android.os.IBinder remoteBinder;

            ISPListenerProxy(android.os.IBinder binder) {
                remoteBinder = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remoteBinder;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onData(byte[] data) throws android.os.RemoteException {
                // Parcels come from a shared pool and are returned in the finally block even when
                // transact or readException throws.
                android.os.Parcel obj_data = android.os.Parcel.obtain();
                android.os.Parcel obj_reply = android.os.Parcel.obtain();
                try {
                    obj_data.writeInterfaceToken(DESCRIPTOR);
                    obj_data.writeByteArray(data);
                    // A flags value of 0 makes this a blocking two-way call that waits for the
                    // reply.
                    boolean _status = remoteBinder.transact(TRANSACTION_onData, obj_data, obj_reply, 0);
                    // The default is used only when the remote side reports the code as unhandled.
                    // Otherwise readException rethrows any exception the remote method raised.
                    if (!_status && ISPListener.ISPListenerStub.getDefaultImpl() != null) {
                        ISPListener.ISPListenerStub.getDefaultImpl().onData(data);
                        return;
                    }
                    obj_reply.readException();
                    // Copies the returned bytes into the caller's own array, completing the
                    // in-and-out exchange.
                    obj_reply.readByteArray(data);
                } finally {
                    obj_reply.recycle();
                    obj_data.recycle();
                }
            }

            @Override
            public void onStatus(int status) throws android.os.RemoteException {
                android.os.Parcel obj_data = android.os.Parcel.obtain();
                android.os.Parcel obj_reply = android.os.Parcel.obtain();
                try {
                    obj_data.writeInterfaceToken(DESCRIPTOR);
                    obj_data.writeInt(status);
                    boolean _status = remoteBinder.transact(TRANSACTION_onStatus, obj_data, obj_reply, 0);
                    if (!_status && ISPListener.ISPListenerStub.getDefaultImpl() != null) {
                        ISPListener.ISPListenerStub.getDefaultImpl().onStatus(status);
                        return;
                    }
                    obj_reply.readException();
                } finally {
                    obj_reply.recycle();
                    obj_data.recycle();
                }
            }

            @Override
            public boolean isReady() throws android.os.RemoteException {
                android.os.Parcel obj_data = android.os.Parcel.obtain();
                android.os.Parcel obj_reply = android.os.Parcel.obtain();
                boolean result;
                try {
                    obj_data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remoteBinder.transact(TRANSACTION_isReady, obj_data, obj_reply, 0);
                    if (!_status && ISPListener.ISPListenerStub.getDefaultImpl() != null) {
                        return ISPListener.ISPListenerStub.getDefaultImpl().isReady();
                    }
                    obj_reply.readException();
                    result = (0 != obj_reply.readInt());
                } finally {
                    obj_reply.recycle();
                    obj_data.recycle();
                }
                return result;
            }

            @Override
            public void onComplete() throws android.os.RemoteException {
                android.os.Parcel obj_data = android.os.Parcel.obtain();
                android.os.Parcel obj_reply = android.os.Parcel.obtain();
                try {
                    obj_data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remoteBinder.transact(TRANSACTION_onComplete, obj_data, obj_reply, 0);
                    if (!_status && ISPListener.ISPListenerStub.getDefaultImpl() != null) {
                        ISPListener.ISPListenerStub.getDefaultImpl().onComplete();
                        return;
                    }
                    obj_reply.readException();
                } finally {
                    obj_reply.recycle();
                    obj_data.recycle();
                }
            }

            /**
             * Shared by every proxy in the process; it is changed only through setDefaultImpl.
             */
            public static ISPListener defaultImpl;
        }

        /**
         * Allows one registration per process. Any call after a default is set throws, even with
         * null. With no default set, a null argument returns false and changes nothing.
         */
        public static boolean setDefaultImpl(ISPListener impl) {
            // Only one user of this interface can use this function.
            if (ISPListener.ISPListenerStub.ISPListenerProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                ISPListener.ISPListenerStub.ISPListenerProxy.defaultImpl = impl;
                return true;
            }

            return false;
        }


        public static ISPListener getDefaultImpl() {
            return ISPListener.ISPListenerStub.ISPListenerProxy.defaultImpl;
        }

    }
}
