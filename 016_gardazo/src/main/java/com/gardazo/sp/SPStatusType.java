/*
 * Binder plumbing for an interface that declares no calls of its own, only the constant
 * TYPE_DEFAULT. A service subclasses the stub, and a client passes a received IBinder to
 * asInterface, which yields the same-process stub or a proxy around the remote binder.
 */
package com.gardazo.sp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SPStatusType extends IInterface {

	int TYPE_DEFAULT = 0;

	public static abstract class SPStatusTypeStub extends Binder implements
			SPStatusType {

		private static final String DESCRIPTOR = "com.gardazo.sp.ISPStatusType";

		public SPStatusTypeStub() {
			// Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
			// asInterface find it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISPStatusType interface,
		 */
		public static SPStatusType asInterface(android.os.IBinder obj) {
			if (obj == null) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof SPStatusType))) {
				return ((SPStatusType) iin);
			}
			// Cross-process case; the proxy carries no calls beyond returning the binder and the
			// descriptor.
			return new SPStatusTypeProxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags) throws RemoteException {
			String descriptor = DESCRIPTOR;
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(descriptor);
				return true;
			}

			}

			return super.onTransact(code, data, reply, flags);
		}

		private static class SPStatusTypeProxy implements SPStatusType {

			private IBinder remote;

			SPStatusTypeProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}

	}
}
