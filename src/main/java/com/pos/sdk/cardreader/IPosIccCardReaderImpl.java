/*
 * Declares an ICC reader's calls. open and close each take a binder argument, detect, reset and
 * getCardReaderInfo query the reader, and transmitApdu sends command bytes along with two
 * PosByteArray holders, outBuf and sw. Two setters take a timeout and a response type for the APDU
 * exchange, and setParameters takes raw bytes. An implementation extends Stub.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Binder interface of the ICC card reader, modelled on IPosFelicaCardReaderImpl. asInterface hands back the
 * service object that the binder carries in this process.
 */
public interface IPosIccCardReaderImpl extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosIccCardReaderImpl";

    int open(byte[] param, IBinder cb) throws RemoteException;

    int detect() throws RemoteException;

    int reset() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    /**
     * The timeout is a long, while setTransmitApduGetRspType takes an int code that the shown code
     * does not define.
     */
    void setTransmitApduTimeout(long timeout) throws RemoteException;

    void setTransmitApduGetRspType(int type) throws RemoteException;

    int transmitApdu(byte[] inBuf, PosByteArray outBuf, PosByteArray sw) throws RemoteException;

    int setParameters(byte[] param) throws RemoteException;

    int close(IBinder cb) throws RemoteException;


    public static abstract class Stub extends Binder implements IPosIccCardReaderImpl {
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface on this same binder return this reader.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosIccCardReaderImpl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Gives null for a null binder and for any binder without a local
            // IPosIccCardReaderImpl attached.
            return iInterface instanceof IPosIccCardReaderImpl ? (IPosIccCardReaderImpl) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
