/* Stand-in: binder interface of the terminal's device-SDK service (com.gardazo.sdkservice), written from its callers. */
package com.gardazo.sdkdevservice.aidl.emv;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * Binder interface of the callbacks of a device-SDK transaction. asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface SDKEmvTransListener extends IInterface {
    String DESCRIPTOR = "com.gardazo.sdkdevservice.aidl.emv.SDKEmvTransListener";

    void onDispMsg(int msgType, String msg) throws RemoteException;

    void onRequestAmount(int amountType) throws RemoteException;

    void onConfirmCardNo(String cardNo) throws RemoteException;

    void onConfirmCertInfo(String certType, String certInfo) throws RemoteException;

    void onSelectApp(List<String> appNameList) throws RemoteException;

    void onRequestPin(boolean isOfflinePin, int tryNum, String cardNo) throws RemoteException;

    void onRequestOnline(Bundle backData) throws RemoteException;

    void onReadCardTransLog(List<SDKCardTransLog> list) throws RemoteException;

    void onReadCardLoadLog(List<SDKCardLoadLog> list) throws RemoteException;

    void onReadEcBalance(String balance, String holderName, String balanceCode, String currencyCode) throws RemoteException;

    void onTransFallback() throws RemoteException;

    void onTransFinish(Bundle backData) throws RemoteException;

    void onStartCheckCard(int readerType, int timeout) throws RemoteException;

    void onStopCheckCard(int readerType) throws RemoteException;

    void onRequestPinByType(int pinType, int tryNum, String cardNo) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact, so calls from another process
     * never reach the listener methods.
     */
    public static abstract class Stub extends Binder implements SDKEmvTransListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SDKEmvTransListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL, which wraps it in a
            // Proxy.
            return iInterface instanceof SDKEmvTransListener ? (SDKEmvTransListener) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
