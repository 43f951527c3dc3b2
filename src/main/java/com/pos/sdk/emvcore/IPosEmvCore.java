/*
 * Declares the EMV kernel service's calls. AIDs, CAPKs, exception files and revocation IPKs each
 * have set, delete and get calls: set takes the typed Parcelable, while delete and get take a
 * Bundle, and get returns a List. Terminal, DRL, service and Apple settings travel as Bundles,
 * some with an int type, and checksum and version are returned as Strings per type. A transaction
 * starts with a Bundle and an IPosEmvCoreListener, and the onSet calls pass Bundles or a selection
 * back into it. getKernel and setKernel exchange raw bytes with the kernel.
 */
package com.pos.sdk.emvcore;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * Binder interface of the EMV kernel service ("com.pos.service.emvcore"). asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosEmvCore extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.emvcore.IPosEmvCore";

    int EmvSetAid(PosEmvAid aid) throws RemoteException;

    int EmvDeleteAid(Bundle bundle) throws RemoteException;

    List<PosEmvAid> EmvGetAid(Bundle bundle) throws RemoteException;

    int EmvSetCapk(PosEmvCapk capk) throws RemoteException;

    int EmvDeleteCapk(Bundle bundle) throws RemoteException;

    List<PosEmvCapk> EmvGetCapk(Bundle bundle) throws RemoteException;

    int EmvSetExceptionFile(PosEmvExceptionFile exceptionFile) throws RemoteException;

    int EmvDeleteExceptionFile(Bundle bundle) throws RemoteException;

    List<PosEmvExceptionFile> EmvGetExceptionFile(Bundle bundle) throws RemoteException;

    int EmvSetRevocationIPK(PosEmvRevocationIPK revocationIPK) throws RemoteException;

    int EmvDeleteRevocationIPK(Bundle bundle) throws RemoteException;

    List<PosEmvRevocationIPK> EmvGetRevocationIPK(Bundle bundle) throws RemoteException;

    int EmvSetTerminal(int type, Bundle bundle) throws RemoteException;

    /**
     * EmvGetTerminal returns only an int and takes a Bundle, so any values it reports can come
     * back only through that Bundle argument.
     */
    int EmvGetTerminal(int type, Bundle bundle) throws RemoteException;

    int EmvSetDRL(int type, Bundle bundle) throws RemoteException;

    int EmvDeleteDRL(int type, Bundle bundle) throws RemoteException;

    int EmvGetDRL(int type, Bundle bundle) throws RemoteException;

    int EmvSetService(Bundle bundle) throws RemoteException;

    int EmvDeleteService(Bundle bundle) throws RemoteException;

    int EmvGetService(Bundle bundle) throws RemoteException;

    int AppleSetTerminal(Bundle bundle) throws RemoteException;

    int AppleGetTerminal(Bundle bundle) throws RemoteException;

    int AppleSetMerchant(Bundle bundle) throws RemoteException;

    int AppleDeleteMerchant(Bundle bundle) throws RemoteException;

    int AppleGetMerchant(Bundle bundle) throws RemoteException;

    String EmvGetChecksum(int type) throws RemoteException;

    String EmvGetVersion(int type) throws RemoteException;

    int startTransaction(Bundle data, IPosEmvCoreListener listener) throws RemoteException;

    /**
     * Same arguments as startTransaction, plus two int key indices, one for track data and one for
     * the PIN.
     */
    int startTransactionWithKeyIndex(Bundle data, IPosEmvCoreListener listener, int trackDataKeyIndex, int pinKeyIndex) throws RemoteException;

    int stopTransaction() throws RemoteException;

    /**
     * onSetSelectResponse takes a plain int, while the other three answers carry Bundles.
     */
    void onSetSelectResponse(int select) throws RemoteException;

    void onSetCardInfoResponse(Bundle bundle) throws RemoteException;

    void onSetPinResponse(Bundle bundle) throws RemoteException;

    void onSetOnlineResponse(Bundle bundle) throws RemoteException;

    /**
     * Takes tag names as strings and returns bytes, while setKernel takes a single TLV byte
     * buffer.
     */
    byte[] getKernel(String[] tags) throws RemoteException;

    void setKernel(byte[] tlv) throws RemoteException;

    public static abstract class Stub extends Binder implements IPosEmvCore {
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface on this binder return this same kernel
            // object.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosEmvCore asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Gives null for a null binder and for any binder without a local IPosEmvCore
            // attached, such as one from another process.
            return iInterface instanceof IPosEmvCore ? (IPosEmvCore) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
