/*
 * Declares a Mifare reader's calls. open and setCardType take a card type, detect and detectEx
 * look for a card, and auth takes a key type, a block number, key bytes and a serial number. read,
 * write and operate address cards by an index and block numbers, and read fills a PosByteArray.
 * transmitApdu and removeCard round out the set, and an implementation extends Stub.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Binder interface of the Mifare card reader, modelled on IPosFelicaCardReaderImpl. asInterface hands back the
 * service object that the binder carries in this process.
 */
public interface IPosMifareCardReaderImpl extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosMifareCardReaderImpl";

    int open(int cardType, IBinder cb) throws RemoteException;

    int detect() throws RemoteException;

    int detectEx(String mode) throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int transmitApdu(byte[] inBuf, PosByteArray rspBuf) throws RemoteException;

    int auth(int keyType, int blkNo, byte[] keyBuf, byte[] serialNum) throws RemoteException;

    int read(int index, int blkNo, int len, PosByteArray rspBuf) throws RemoteException;

    int write(int index, int blkNo, byte[] buffer) throws RemoteException;

    /**
     * operate takes both a source and a destination block number, along with an operation type and
     * a data buffer.
     */
    int operate(int opType, int index, int srcBlkNo, int dstBlkNo, byte[] buffer) throws RemoteException;

    int removeCard(int mode, int channel) throws RemoteException;

    int setCardType(int cardType) throws RemoteException;

    int close(IBinder cb) throws RemoteException;


    public static abstract class Stub extends Binder implements IPosMifareCardReaderImpl {
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface on this binder return this same reader.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosMifareCardReaderImpl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Gives null for a null binder and for any binder without a local
            // IPosMifareCardReaderImpl attached.
            return iInterface instanceof IPosMifareCardReaderImpl ? (IPosMifareCardReaderImpl) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
