/*
 * Declares the calls of the accessory service: version and certificate queries, PED and RF
 * settings, LED, beep, light and printer controls, SP sleep and reboot, raw command transfer, and
 * listener registration. Most calls return an int, and many also take a PosByteArray holder next
 * to their request bytes. Every method declares RemoteException, so callers must handle it even
 * when the object is local. A service implementation extends Stub, and a client gets the typed
 * object from a binder through Stub.asInterface.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * Binder interface of the accessory service ("com.pos.service.accessory"). asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosAccessory extends IInterface {
    /**
     * Stub's constructor and asInterface both use this string, so asInterface finds an object only
     * if that object was attached under exactly this descriptor.
     */
    String DESCRIPTOR = "com.pos.sdk.accessory.IPosAccessory";

    String getApVersion() throws RemoteException;

    String getSdkVersion() throws RemoteException;

    String getSpVersion() throws RemoteException;

    String getSpVersionEx(int spIdx) throws RemoteException;

    String getVersion(int type) throws RemoteException;

    byte[] getCertificate() throws RemoteException;

    byte[] getDateTime() throws RemoteException;

    int PedGetTamperSensitivity(PosByteArray rsp) throws RemoteException;

    int PedSetLpcdMode(int level) throws RemoteException;

    int PedSetPinResultType(int resultType) throws RemoteException;

    int PedSetTamperSensitivity(int level) throws RemoteException;

    int clearAbnormalLogs() throws RemoteException;

    int clearFactoryFlag(int type) throws RemoteException;

    int deleteCertificate() throws RemoteException;

    int getAbnormalLogs(PosByteArray rsp) throws RemoteException;

    int getAntennaPerformance(PosByteArray rsp) throws RemoteException;

    int getAttackedLogs(byte[] req, PosByteArray rsp) throws RemoteException;

    int getCurrentApplicationScene() throws RemoteException;

    int getFactoryFlag(int type) throws RemoteException;

    int getIccSlotStatus(PosByteArray status) throws RemoteException;

    int getPiccStatus(PosByteArray status) throws RemoteException;

    int getPrintKeepHighConcentration(PosByteArray rsp) throws RemoteException;

    int getPrintMode(PosByteArray rsp) throws RemoteException;

    int getRFRegister(byte[] req, PosByteArray rsp) throws RemoteException;

    int getRFRegisterValue(int type, int tag) throws RemoteException;

    int getRFTempRegisterValueRaw(byte[] req, PosByteArray rsp) throws RemoteException;

    int getSystemInfo(byte[] req, PosByteArray rsp) throws RemoteException;

    int openCashbox() throws RemoteException;

    int setAnalogAlarm(byte sensorBits) throws RemoteException;

    int setApplicationScene(int appScene) throws RemoteException;

    int setCertificate(byte[] data) throws RemoteException;

    int setDisableFunction(int control) throws RemoteException;

    int setFactoryFlag(int type) throws RemoteException;

    int setParameters(byte[] tlvdata, PosByteArray rspTlv) throws RemoteException;

    int setParametersEx(int spIdx, byte[] datetime, PosByteArray ackBuf) throws RemoteException;

    int setPiccReadCardBuzzer(boolean isOpen) throws RemoteException;

    int setPrintKeepHighConcentration(boolean onOff) throws RemoteException;

    int setPrintMode(int mode) throws RemoteException;

    int setProperty(String deviceNode, String keyValue) throws RemoteException;

    int setRFRegisterRaw(byte[] tlvdata) throws RemoteException;

    int setRFTempRegisterRaw(byte[] tlvdate) throws RemoteException;

    int setScannerLed(boolean lighton) throws RemoteException;

    int setSpCmdTimeout(int spIdx, long timeoutMs) throws RemoteException;

    int setSpReboot() throws RemoteException;

    int setSpSleep() throws RemoteException;

    int setSpSleepTime(int time) throws RemoteException;

    int switchI2CInteractive(byte[] req, PosByteArray rsp) throws RemoteException;

    int transmitRawCmd(boolean feedback, byte[] command, PosByteArray rsp) throws RemoteException;

    int transmitRawCmdEx(int spIdx, boolean enforce, byte[] ti, PosByteArray tlv) throws RemoteException;

    /**
     * registerListener and unregisterListener take the same IPosAccessoryListener type, so
     * removing a listener needs the same instance that was registered.
     */
    void registerListener(IPosAccessoryListener listener) throws RemoteException;

    void setBeep(boolean onOff, int freq, int count) throws RemoteException;

    void setDateTime(byte[] datetime) throws RemoteException;

    void setKeyboardLight(boolean onOff) throws RemoteException;

    void setLed(int ledid, boolean onOff) throws RemoteException;

    void setLedFlash(int ledid, int onMs, int offMs) throws RemoteException;

    void setRFRegister(int type, int addr, int value) throws RemoteException;

    void setSlotLight(boolean onOff) throws RemoteException;

    void unregisterListener(IPosAccessoryListener listener) throws RemoteException;

    void wakeupMcu(boolean wakeup) throws RemoteException;

    /**
     * This is the base for an implementation in this process. A subclass supplies every interface
     * method, and the Stub itself is the Binder that gets handed out.
     */
    public static abstract class Stub extends Binder implements IPosAccessory {
        public Stub() {
            // attachInterface records this object under DESCRIPTOR, so queryLocalInterface on this
            // binder returns it. Without this call, asInterface on this binder would give null.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosAccessory asInterface(IBinder iBinder) {
            // A null binder, for example when a service lookup found nothing, yields null instead
            // of an exception.
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A result is returned only when the binder lives in this process and was attached
            // under DESCRIPTOR. Any other binder, including one from another process, gives null,
            // because no proxy is built here.
            return iInterface instanceof IPosAccessory ? (IPosAccessory) iInterface : null;
        }

        public IBinder asBinder() {
            // The Stub is its own Binder, so asBinder returns this object.
            return this;
        }
    }
}
