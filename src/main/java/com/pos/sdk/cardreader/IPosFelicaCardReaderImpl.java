/*
 * Exposes card-reader operations (open/close, parameters, detection, service request, block
 * read/write, raw command exchange, card removal) across Android Binder IPC. A caller obtains an
 * instance through Stub.asInterface: in-process it gets the Stub implementation directly,
 * otherwise a Proxy. The Proxy writes the interface token and arguments into a Parcel, sends them
 * under a fixed transaction code, and reads back an int status plus, for some calls, a
 * PosByteArray result. Stub.onTransact reads the arguments in the same order, calls the concrete
 * implementation, and writes the reply. Both sides must keep identical codes and field order.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

import java.util.List;

public interface IPosFelicaCardReaderImpl extends IInterface {
    /**
     * The same descriptor text also appears as a literal in the Stub and the Proxy; all copies
     * must stay equal or the interface-token check and local lookup fail.
     */
    String DESCRIPTOR = "com.pos.sdk.cardreader.IPosFelicaCardReaderImpl";

    int open(IBinder iBinder) throws RemoteException;

    int setParameters(String keyValuePairs) throws RemoteException;

    String getParameters() throws RemoteException;

    /**
     * Arguments cross the Binder in exactly this order (byte array, then the two ints), and the
     * Stub reads them back in the same order.
     */
    int detect(byte[] sysCode, int reqCode, int timeSlot) throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    /**
     * rspBuf is an output parameter: the Proxy fills the caller's own object in place from the
     * reply rather than returning a new one, so callers must pass a non-null instance.
     */
    int requestService(byte[] idmBytes, java.util.List<com.pos.sdk.utils.PosByteArray> nodeList, com.pos.sdk.utils.PosByteArray rspBuf) throws RemoteException;

    int readNoSecure(byte[] idmBytes, java.util.List<com.pos.sdk.utils.PosByteArray> srvsList, java.util.List<com.pos.sdk.utils.PosByteArray> blkList, com.pos.sdk.utils.PosByteArray rspBuf) throws RemoteException;

    int writeNoSecure(byte[] idmBytes, java.util.List<com.pos.sdk.utils.PosByteArray> srvsList, java.util.List<com.pos.sdk.utils.PosByteArray> blkList, java.util.List<com.pos.sdk.utils.PosByteArray> blkDataList, com.pos.sdk.utils.PosByteArray rspBuf) throws RemoteException;

    int transmitCmd(byte[] reqBuf, com.pos.sdk.utils.PosByteArray rspBuf) throws RemoteException;

    int transmitRawCmd(byte[] reqBuf, com.pos.sdk.utils.PosByteArray rspBuf) throws RemoteException;

    int removeCard() throws RemoteException;

    int close(IBinder iBinder) throws RemoteException;

    /**
     * Null-aware Parcel encoding shared by Proxy and Stub: an object is prefixed by an int marker
     * (1 present, 0 null), and a list by its size, or -1 for null.
     */
    public static class _Parcel {
        public _Parcel() {
        }

        /**
         * Mirror of writeTypedObject: a 0 marker yields null without consuming any object bytes;
         * any other value hands the rest of the parcel to the creator.
         */
        private static <T> T readTypedObject(Parcel p, Parcelable.Creator<T> c) {
            return p.readInt() != 0 ? c.createFromParcel(p) : null;
        }

        /**
         * The leading marker lets the reader tell a null from a real object; for example a null
         * info writes just the int 0.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel p, T t, int parcelableFlags) {
            if (t != null) {
                p.writeInt(1);
                t.writeToParcel(p, parcelableFlags);
            } else {
                p.writeInt(0);
            }

        }

        /**
         * Layout matches what Parcel.createTypedArrayList expects on the Stub side; a two-element
         * list is written as 2, then 1 and element, then 1 and element, while a null list writes
         * only -1.
         */
        private static <T extends Parcelable> void writeTypedList(Parcel p, java.util.List<T> t, int parcelableFlags) {
            if (t == null) {
                p.writeInt(-1);
            } else {
                int n = t.size();
                p.writeInt(n);

                for(int i = 0; i < n; i++) {
                    // Each element keeps its own marker, so null entries inside the list survive
                    // the trip as nulls.
                    writeTypedObject(p, t.get(i), parcelableFlags);
                }
            }

        }
    }

    /**
     * No-op implementation: every call returns 0 or null and asBinder returns null, so it has no
     * Binder behind it and cannot be passed to another process.
     */
    public static class Default implements IPosFelicaCardReaderImpl {
        public Default() {
        }

        public int open(IBinder iBinder) throws RemoteException {
            return 0;
        }

        public int setParameters(String keyValuePairs) throws RemoteException {
            return 0;
        }

        public String getParameters() throws RemoteException {
            return null;
        }

        public int detect(byte[] sysCode, int reqCode, int timeSlot) throws RemoteException {
            return 0;
        }

        public PosCardReaderInfo getCardReaderInfo() throws RemoteException {
            return null;
        }

        public int requestService(byte[] idmBytes, java.util.List<com.pos.sdk.utils.PosByteArray> nodeList, com.pos.sdk.utils.PosByteArray rspBuf) throws RemoteException {
            return 0;
        }

        public int readNoSecure(byte[] idmBytes, java.util.List<com.pos.sdk.utils.PosByteArray> srvsList, java.util.List<com.pos.sdk.utils.PosByteArray> blkList, com.pos.sdk.utils.PosByteArray rspBuf) throws RemoteException {
            return 0;
        }

        public int writeNoSecure(byte[] idmBytes, java.util.List<com.pos.sdk.utils.PosByteArray> srvsList, java.util.List<com.pos.sdk.utils.PosByteArray> blkList, java.util.List<com.pos.sdk.utils.PosByteArray> blkDataList, com.pos.sdk.utils.PosByteArray rspBuf) throws RemoteException {
            return 0;
        }

        public int transmitCmd(byte[] reqBuf, PosByteArray rspBuf) throws RemoteException {
            return 0;
        }

        public int transmitRawCmd(byte[] reqBuf, PosByteArray rspBuf) throws RemoteException {
            return 0;
        }

        public int removeCard() throws RemoteException {
            return 0;
        }

        public int close(IBinder iBinder) throws RemoteException {
            return 0;
        }

        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Service-side base class: an implementation extends it, and Binder delivers incoming calls to
     * onTransact, which decodes them and calls the abstract methods.
     */
    public static abstract class Stub extends Binder implements IPosFelicaCardReaderImpl {
        /**
         * Codes 1 to 12 identify each call on the wire; the Proxy sends the same constants, so
         * renumbering one side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_setParameters = 2;
        static final int TRANSACTION_getParameters = 3;
        static final int TRANSACTION_detect = 4;
        static final int TRANSACTION_getCardReaderInfo = 5;
        static final int TRANSACTION_requestService = 6;
        static final int TRANSACTION_readNoSecure = 7;
        static final int TRANSACTION_writeNoSecure = 8;
        static final int TRANSACTION_transmitCmd = 9;
        static final int TRANSACTION_transmitRawCmd = 10;
        static final int TRANSACTION_removeCard = 11;
        static final int TRANSACTION_close = 12;

        public Stub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it within the same process.
            this.attachInterface(this, "com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
        }

        /**
         * Null binder gives null; a binder owned by this process returns the local Stub so calls
         * skip marshalling; any other binder is wrapped in a Proxy that transacts remotely.
         */
        public static IPosFelicaCardReaderImpl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                return (IPosFelicaCardReaderImpl) ((iInterface != null && iInterface instanceof IPosFelicaCardReaderImpl) ? (IPosFelicaCardReaderImpl) iInterface : new IPosFelicaCardReaderImpl.Stub.Proxy(iBinder));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The range 1 to 0x00ffffff covers user call codes (FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION); enforceInterface reads the token the Proxy wrote and throws
            // if it names a different interface, while system codes such as INTERFACE_TRANSACTION
            // skip the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
            }

            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the interface name and no
                    // token check.
                    reply.writeString("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    return true;
                case TRANSACTION_open: {
                    // The caller's binder object is received as a strong reference and handed to
                    // the implementation unchanged.
                    int returnNumber = this.open(data.readStrongBinder());
                    // writeNoException must precede the results because the Proxy calls
                    // readException before reading anything else.
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    return true;
                }
                case TRANSACTION_setParameters: {
                    int returnNumber = this.setParameters(data.readString());
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    return true;
                }
                case TRANSACTION_getParameters: {
                    String str = this.getParameters();
                    reply.writeNoException();
                    reply.writeString(str);
                    return true;
                }
                case TRANSACTION_detect: {
                    // Java evaluates arguments left to right, so the array is read before the two
                    // ints, matching the Proxy's write order.
                    int returnNumber = this.detect(data.createByteArray(),data.readInt(),data.readInt());
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    return true;
                }
                case TRANSACTION_getCardReaderInfo: {
                    PosCardReaderInfo posCardReaderInfo = this.getCardReaderInfo();
                    reply.writeNoException();
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE; a null result is sent as the 0
                    // marker and the Proxy returns null.
                    _Parcel.writeTypedObject(reply, posCardReaderInfo, 1);
                    return true;
                }
                case TRANSACTION_requestService: {
                    byte[] IDm = data.createByteArray();
                    // A -1 size written by the Proxy for a null list comes back here as null, so
                    // the implementation can receive a null list.
                    List<PosByteArray> areaList = data.createTypedArrayList(PosByteArray.CREATOR);
                    // A fresh output buffer is created for every call; the implementation fills it
                    // and it is then sent back after the status.
                    PosByteArray area = new PosByteArray();
                    int returnNumber = this.requestService(IDm,areaList,area);
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    // Reply layout is status int, then marker 1 and the buffer; this Stub never
                    // writes a null buffer, so the Proxy always finds the marker set.
                    _Parcel.writeTypedObject(reply, area, 1);
                    return true;
                }
                case TRANSACTION_readNoSecure: {
                    byte[] IDm = data.createByteArray();
                    List<PosByteArray> tbmList = data.createTypedArrayList(PosByteArray.CREATOR);
                    // Read second because the Proxy writes tbmList before blockList; swapping
                    // either side would mix up the lists.
                    List<PosByteArray> blockList = data.createTypedArrayList(PosByteArray.CREATOR);
                    PosByteArray respData = new PosByteArray();
                    int returnNumber = this.readNoSecure(IDm,tbmList,blockList,respData);
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    _Parcel.writeTypedObject(reply, respData, 1);
                    return true;
                }
                case TRANSACTION_writeNoSecure: {
                    byte[] IDm = data.createByteArray();
                    List<PosByteArray> tbmList = data.createTypedArrayList(PosByteArray.CREATOR);
                    List<PosByteArray> blockList = data.createTypedArrayList(PosByteArray.CREATOR);
                    // Third list read, matching the Proxy's third writeTypedList for the block
                    // data.
                    List<PosByteArray> blockData = data.createTypedArrayList(PosByteArray.CREATOR);
                    PosByteArray respData = new PosByteArray();
                    int returnNumber = this.writeNoSecure(IDm,tbmList,blockList,blockData,respData);
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    _Parcel.writeTypedObject(reply, respData, 1);
                    return true;
                }
                case TRANSACTION_transmitCmd: {
                    byte[] cmdData = data.createByteArray();
                    // Only the command bytes arrive from the caller; the response buffer is built
                    // here and returned in the reply.
                    PosByteArray respData = new PosByteArray();
                    int returnNumber = this.transmitCmd(cmdData,respData);
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    _Parcel.writeTypedObject(reply, respData, 1);
                    return true;
                }
                case TRANSACTION_transmitRawCmd: {
                    byte[] cmdData = data.createByteArray();
                    // Same wire shape as transmitCmd, differing only in transaction code and the
                    // implementation method called.
                    PosByteArray respData = new PosByteArray();
                    int returnNumber = this.transmitRawCmd(cmdData,respData);
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    _Parcel.writeTypedObject(reply, respData, 1);
                    return true;
                }
                case TRANSACTION_removeCard: {
                    int returnNumber = this.removeCard();
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    return true;
                }
                case TRANSACTION_close: {
                    // Mirrors open: the caller's binder is read and passed through, and only the
                    // int status is returned.
                    int returnNumber = this.close(data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(returnNumber);
                    return true;
                }
            }

            // Codes not handled above go to Binder's default handling, which returns false for
            // unknown user codes.
            return super.onTransact(code, data, reply, flags);

        }

        private static class Proxy implements IPosFelicaCardReaderImpl {
            /**
             * The remote service's binder; every call is sent through it and asBinder exposes it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.pos.sdk.cardreader.IPosFelicaCardReaderImpl";
            }

            public int open(IBinder iBinder) throws RemoteException {
                // Two parcels per call, one outgoing and one for the reply; both are recycled in
                // finally even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    data.writeStrongBinder(iBinder);
                    // Flags 0 makes this a blocking two-way call, so the reply is filled when
                    // transact returns.
                    this.mRemote.transact(TRANSACTION_open, data, reply, 0);
                    // Rethrows an exception the service reported instead of reading the status
                    // int.
                    reply.readException();
                    code = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return code;
            }

            public int setParameters(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    // A null string is allowed by Parcel.writeString and reaches the
                    // implementation as null.
                    data.writeString(str);
                    this.mRemote.transact(TRANSACTION_setParameters, data, reply, 0);
                    reply.readException();
                    code = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return code;

            }

            public String getParameters() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String parameters;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    this.mRemote.transact(TRANSACTION_getParameters, data, reply, 0);
                    reply.readException();
                    // May be null when the implementation returns null, as Default does.
                    parameters = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return parameters;
            }

            public int detect(byte[] sysCode, int reqCode, int timeSlot) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    // A null array is encoded by Parcel as length -1 and reaches the Stub as null.
                    data.writeByteArray(sysCode);
                    data.writeInt(reqCode);
                    data.writeInt(timeSlot);
                    this.mRemote.transact(TRANSACTION_detect, data, reply, 0);
                    reply.readException();
                    code = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return code;
            }

            public PosCardReaderInfo getCardReaderInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                PosCardReaderInfo posCardReaderInfo;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    this.mRemote.transact(TRANSACTION_getCardReaderInfo, data, reply, 0);
                    reply.readException();
                    // Reads the marker written by the Stub and returns null when the service had
                    // no info object.
                    posCardReaderInfo = _Parcel.readTypedObject(reply, PosCardReaderInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return posCardReaderInfo;
            }

            public int requestService(byte[] idm, List<PosByteArray> areaList, PosByteArray posArea) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    data.writeByteArray(idm);
                    // Flags 0 because this is an argument, not a return value.
                    _Parcel.writeTypedList(data, areaList, 0);
                    this.mRemote.transact(TRANSACTION_requestService, data, reply, 0);
                    reply.readException();
                    code = reply.readInt();
                    // A 0 marker leaves the caller's buffer untouched; with a nonzero marker the
                    // caller's object is overwritten in place, so a null posArea would throw here.
                    if (reply.readInt() != 0) {
                        posArea.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return code;
            }

            @Override
            public int readNoSecure(byte[] idm, List<PosByteArray> tbmList, List<PosByteArray> blockList, PosByteArray respData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    data.writeByteArray(idm);
                    // tbmList must be written before blockList; the Stub reads the lists in this
                    // order.
                    _Parcel.writeTypedList(data, tbmList, 0);
                    _Parcel.writeTypedList(data, blockList, 0);
                    this.mRemote.transact(TRANSACTION_readNoSecure, data, reply, 0);
                    reply.readException();
                    code = reply.readInt();
                    // As in requestService, the status int is consumed before the buffer marker;
                    // reading them in the other order would misparse the reply.
                    if (reply.readInt() != 0) {
                        respData.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return code;
            }


            @Override
            public int writeNoSecure(byte[] idm, List<PosByteArray> tbmList, List<PosByteArray> blockList, List<PosByteArray> blockData, PosByteArray respData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    data.writeByteArray(idm);
                    _Parcel.writeTypedList(data, tbmList, 0);
                    _Parcel.writeTypedList(data, blockList, 0);
                    // The third list carries block data and must follow the two lists above to
                    // line up with the Stub's reads.
                    _Parcel.writeTypedList(data, blockData, 0);
                    this.mRemote.transact(TRANSACTION_writeNoSecure, data, reply, 0);
                    reply.readException();

                    code = reply.readInt();
                    if (reply.readInt() != 0) {
                        // Response bytes land in the caller's respData; its previous contents are
                        // replaced only when the marker is nonzero.
                        respData.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return code;
            }

            @Override
            public int transmitCmd(byte[] cmdData, PosByteArray respData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    // The whole command goes as one byte array; any framing is left to the caller.
                    data.writeByteArray(cmdData);
                    this.mRemote.transact(TRANSACTION_transmitCmd, data, reply, 0);
                    reply.readException();
                    code = reply.readInt();
                    if (reply.readInt() != 0) {
                        respData.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return code;
            }

            @Override
            public int transmitRawCmd(byte[] cmdData, PosByteArray respData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    data.writeByteArray(cmdData);
                    this.mRemote.transact(TRANSACTION_transmitRawCmd, data, reply, 0);
                    reply.readException();
                    // Status first, then the optional response buffer, the same order as
                    // transmitCmd.
                    code = reply.readInt();
                    if (reply.readInt() != 0) {
                        respData.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return code;
            }

            public int removeCard() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    // No arguments besides the token, so the request holds only the interface
                    // descriptor.
                    this.mRemote.transact(TRANSACTION_removeCard, data, reply, 0);
                    reply.readException();
                    code = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return code;
            }

            public int close(IBinder iBinder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int code;
                try {
                    data.writeInterfaceToken("com.pos.sdk.cardreader.IPosFelicaCardReaderImpl");
                    // Sends the same kind of binder reference as open, so the service receives the
                    // caller's object again at close.
                    data.writeStrongBinder(iBinder);
                    this.mRemote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                    code = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return code;
            }
        }
    }
}
