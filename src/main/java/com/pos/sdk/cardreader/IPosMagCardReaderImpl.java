/*
 * Declares a magnetic stripe reader's calls. open takes data, key and mode settings, a padding
 * byte, an init vector and a binder, while close also takes a binder. The three byte-array getters
 * are each selected by a track number, and getCardReaderInfo reports the reader's current info. An
 * implementation extends Stub.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the magnetic stripe card reader, modelled on IPosFelicaCardReaderImpl. asInterface hands back the
 * service object that the binder carries in this process.
 */
public interface IPosMagCardReaderImpl extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosMagCardReaderImpl";

    int open(int dataType, int keyType, int keyIndex, int mode, byte padding, byte[] initVector, IBinder cb) throws RemoteException;

    int detect() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    /**
     * getTraceData, getTraceDataKsn and getTraceMaskData take the same int trackNo, and each
     * returns bytes for that track.
     */
    byte[] getTraceData(int trackNo) throws RemoteException;

    byte[] getTraceDataKsn(int trackNo) throws RemoteException;

    byte[] getTraceMaskData(int trackNo) throws RemoteException;

    int close(IBinder cb) throws RemoteException;


    public static abstract class Stub extends Binder implements IPosMagCardReaderImpl {
        public Stub() {
            // Registers this object under DESCRIPTOR so that a lookup on this binder finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosMagCardReaderImpl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Any binder without a local IPosMagCardReaderImpl attached, including a null one,
            // gives null.
            return iInterface instanceof IPosMagCardReaderImpl ? (IPosMagCardReaderImpl) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
