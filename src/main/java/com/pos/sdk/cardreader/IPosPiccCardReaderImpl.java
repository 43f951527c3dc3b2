/*
 * Declares the contactless reader's calls. open and close take a binder, and detect takes a mode
 * string. transmitApdu fills a response holder and a status holder, while transmitRawCmd fills a
 * single holder. The remaining calls are getCurrentOperation, removeCard with a mode and channel,
 * and cardEmulationWriteData with a timeout and a URI string. An implementation extends Stub.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Binder interface of the contactless card reader, modelled on IPosFelicaCardReaderImpl. asInterface hands back the
 * service object that the binder carries in this process.
 */
public interface IPosPiccCardReaderImpl extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosPiccCardReaderImpl";

    int open(IBinder cb) throws RemoteException;

    /**
     * Unlike the ICC and magnetic readers, detect here takes a mode String.
     */
    int detect(String mode) throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int transmitApdu(byte[] inBuf, PosByteArray rspBuf, PosByteArray swBuf) throws RemoteException;

    int transmitRawCmd(byte[] inBuf, PosByteArray rspBuf) throws RemoteException;

    int getCurrentOperation() throws RemoteException;

    int removeCard(int mode, int channel) throws RemoteException;

    int cardEmulationWriteData(int timeout, String uri) throws RemoteException;

    int close(IBinder cb) throws RemoteException;


    public static abstract class Stub extends Binder implements IPosPiccCardReaderImpl {
        public Stub() {
            // Registers this object under DESCRIPTOR so that a lookup on this binder finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosPiccCardReaderImpl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Any binder without a local IPosPiccCardReaderImpl attached, including a null one,
            // gives null.
            return iInterface instanceof IPosPiccCardReaderImpl ? (IPosPiccCardReaderImpl) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
