/*
 * Declares a PSAM reader that works across slots. getNumberOfSlots reports how many slots there
 * are, open takes a slot, parameter bytes and a binder, and switchSlot moves to another slot with
 * its own parameter bytes. detect, reset, APDU timeout and response-type setters, and transmitApdu
 * with response and status holders work as in the ICC reader, and an implementation extends Stub.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Binder interface of the PSAM card reader, modelled on IPosFelicaCardReaderImpl. asInterface hands back the
 * service object that the binder carries in this process.
 */
public interface IPosPsamCardReaderImpl extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosPsamCardReaderImpl";

    int getNumberOfSlots() throws RemoteException;

    int open(int slot, byte[] paramBuf, IBinder cb) throws RemoteException;

    int detect() throws RemoteException;

    int reset() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    void setTransmitApduTimeout(long timeoutMs) throws RemoteException;

    void setTransmitApduGetRspType(int type) throws RemoteException;

    int transmitApdu(byte[] inBuf, PosByteArray rspBuf, PosByteArray swBuf) throws RemoteException;

    /**
     * switchSlot takes the same slot and paramBuf arguments as open, but no binder.
     */
    int switchSlot(int slot, byte[] paramBuf) throws RemoteException;

    int close(IBinder cb) throws RemoteException;


    public static abstract class Stub extends Binder implements IPosPsamCardReaderImpl {
        /**
         * Attaching under DESCRIPTOR lets asInterface on this binder return this same reader.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosPsamCardReaderImpl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Gives null for a null binder and for any binder without a local
            // IPosPsamCardReaderImpl attached.
            return iInterface instanceof IPosPsamCardReaderImpl ? (IPosPsamCardReaderImpl) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
