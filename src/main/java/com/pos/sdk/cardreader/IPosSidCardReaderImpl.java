/*
 * Declares a SID reader's calls. open and close take a binder, and detect and getCardReaderInfo
 * query the reader. transmitCmd and transmitRawCmd each send bytes and fill one PosByteArray, and
 * removeCard takes a mode and a channel. Settings go in through setParameters as one string named
 * keyValuePairs and come back from getParameters as a string. An implementation extends Stub.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Binder interface of the SID card reader, modelled on IPosFelicaCardReaderImpl. asInterface hands back the
 * service object that the binder carries in this process.
 */
public interface IPosSidCardReaderImpl extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosSidCardReaderImpl";

    int open(IBinder cb) throws RemoteException;

    int detect() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int transmitCmd(byte[] reqBuf, PosByteArray rspBuf) throws RemoteException;

    int transmitRawCmd(byte[] inBuf, PosByteArray rspBuf) throws RemoteException;

    int removeCard(int mode, int channel) throws RemoteException;

    /**
     * Parameters travel as a single String rather than a Bundle or bytes, so its format is set by
     * the service.
     */
    int setParameters(String keyValuePairs) throws RemoteException;

    String getParameters() throws RemoteException;

    int close(IBinder cb) throws RemoteException;


    public static abstract class Stub extends Binder implements IPosSidCardReaderImpl {
        public Stub() {
            // Registers this object under DESCRIPTOR so that a lookup on this binder finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosSidCardReaderImpl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Any binder without a local IPosSidCardReaderImpl attached, including a null one,
            // gives null.
            return iInterface instanceof IPosSidCardReaderImpl ? (IPosSidCardReaderImpl) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
