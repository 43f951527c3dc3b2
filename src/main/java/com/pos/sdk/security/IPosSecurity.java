/*
 * Declares every operation the security service offers: PED key loading and erasing, PIN entry and
 * verification, DES, SM4, RSA, ECC and DUKPT calculations, SM2 and SM3 calls, key-store entries,
 * hardware and sensor checks and unlock exchanges. Most calls return an int status and pass their
 * output back through PosByteArray arguments, which the service fills in. Calls that finish later,
 * such as PIN entry, take a callback binder. A Stub registers itself under DESCRIPTOR so that
 * asInterface can find it on its own binder.
 */
package com.pos.sdk.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * Binder interface of the security (PED/HSM) service ("com.pos.service.security"). asInterface hands back the service object that the binder
 * carries in this process.
 */
public interface IPosSecurity extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.security.IPosSecurity";

    /**
     * Results arrive as PedKeyInfo objects, whose fields name the source key, the destination
     * slot, the algorithm and the length.
     */
    PedKeyInfo[] PedGetWriteKeyInfo() throws RemoteException;

    String GmGetVersion() throws RemoteException;

    String getEncTUSN(String key, String iv) throws RemoteException;

    String getFactor(int type) throws RemoteException;

    String getManufacturer() throws RemoteException;

    String getTUSN() throws RemoteException;

    String[] PedListKeyEntry(String entryType) throws RemoteException;

    boolean SysGetAppServiceState() throws RemoteException;

    boolean verifyRSA(int keyIndex, byte[] sign, byte[] datas, String algorithm) throws RemoteException;

    byte[] calculateRSA(boolean isEncrpty, int keyIndex, byte[] datas, String padding) throws RemoteException;

    byte[] getCertificate(int keyIndex) throws RemoteException;

    byte[] getRSAPrivateKey(int keyIndex) throws RemoteException;

    byte[] getRSAPublicKey(int keyIndex) throws RemoteException;

    byte[] signatureRSA(int keyIndex, byte[] datas, String algorithm) throws RemoteException;

    /**
     * From here on, a PosByteArray argument is an output buffer that the service fills, and the
     * caller reads buffer and len after the call returns; the int return carries only a status.
     */
    int GmGetInfo(byte[] tlv, PosByteArray result) throws RemoteException;

    int GmSM2Decrypt(byte[] privateKey, byte[] input, PosByteArray result) throws RemoteException;

    int GmSM2Digest(byte[] publicKey, byte[] id, byte[] input, PosByteArray result) throws RemoteException;

    int GmSM2Encrypt(byte[] publicKey, byte[] input, PosByteArray result) throws RemoteException;

    int GmSM2Sign(byte[] privateKey, byte[] input, PosByteArray result) throws RemoteException;

    int GmSM2Verify(byte[] publicKey, byte[] input, byte[] sign) throws RemoteException;

    int GmSM3Digest(byte[] input, PosByteArray result) throws RemoteException;

    int GmTransmitData(byte[] data, PosByteArray result) throws RemoteException;

    int KeyboardSwitchClearFunction(int enable) throws RemoteException;

    int KeyboardSwitchEscFunction(int enable) throws RemoteException;

    /**
     * mKeyIndex selects a key already held in the PED and mode selects the operation; the output
     * block comes back in result and not in the return value.
     */
    int PedCalDes(int mKeyIndex, int mode, byte[] data, PosByteArray result) throws RemoteException;

    int PedCalSM4(int mKeyIndex, int mode, byte[] data, PosByteArray result) throws RemoteException;

    /**
     * Unlike PedCalDes, this call takes the key as bytes instead of selecting it by index.
     */
    int PedCalcDesEx(int mode, byte[] input, byte[] output, byte[] key, PosByteArray result) throws RemoteException;

    int PedCalcEcc(int index, byte[] data, PosByteArray result) throws RemoteException;

    int PedCalcRsa(int index, int mode, byte[] data, PosByteArray result) throws RemoteException;

    /**
     * Callback arguments are raw IBinder objects, so a caller passes the asBinder() of its
     * callback object, such as a Stub subclass, and not the object itself.
     */
    int PedCancelPinBlock(IBinder mICallBack) throws RemoteException;

    int PedDeleteKeyEntry(String entryName) throws RemoteException;

    /**
     * The DUKPT calls take a key group and a KSN and return a KSN through ksnResult in addition to
     * the data in result; the AES form also takes an iv.
     */
    int PedDukptAes(int GroupIndex, int mode, byte[] ksn, int DeskeyMode, byte[] data, byte[] iv, PosByteArray ksnResult, PosByteArray result) throws RemoteException;

    int PedDukptDes(int GroupIndex, int mode, byte[] ksn, int DeskeyMode, byte[] data, PosByteArray ksnResult, PosByteArray result) throws RemoteException;

    int PedDukptIncreaseKsn(int index) throws RemoteException;

    int PedErase() throws RemoteException;

    int PedEraseDukptKey(int keyGroup) throws RemoteException;

    int PedEraseWithType(int type, int algorithm) throws RemoteException;

    int PedGetDukptKsn(int index, PosByteArray result) throws RemoteException;

    int PedGetEccKey(int mode, int flag) throws RemoteException;

    int PedGetEccKeyWithParam(int mode, int bit, byte[] p, byte[] a, byte[] b, byte[] r, byte[] g, byte[] k) throws RemoteException;

    /**
     * kcvInfo carries the check mode and buffer described in PedKcvInfo, and the value is written
     * into posByteArray.
     */
    int PedGetKcv(int keyType, int keyIndex, PedKcvInfo kcvInfo, PosByteArray posByteArray) throws RemoteException;

    int PedGetKeyEntry(String entryName, PosByteArray key) throws RemoteException;

    int PedGetMac(int mKeyIndex, int mode, byte[] data, PosByteArray mac) throws RemoteException;

    int PedGetMacDukpt(int GroupIndex, int mode, byte[] data, PosByteArray mac, PosByteArray ksn) throws RemoteException;

    int PedGetMacDukptAes(int GroupIndex, int mode, int DukptEncryptMode, byte[] data, PosByteArray mac, PosByteArray ksn) throws RemoteException;

    /**
     * The PIN length rule is passed as a String and waitMs is a time in milliseconds. The
     * signature has no output buffer, so the PIN block is not returned by this call itself, only
     * an int status.
     */
    int PedGetPinBlock(int mode, int keyIndex, int format, int waitMs, byte[] cardNo, String pinLen, IBinder mICallBack) throws RemoteException;

    int PedGetPsamPinBlock(int mode, int format, int waitMs, byte[] cardNo, String pinLen, byte[] extra, IBinder mICallBack) throws RemoteException;

    int PedGetRandom(int size, PosByteArray data) throws RemoteException;

    int PedGetRsaKey(int mode, int index, int bit) throws RemoteException;

    int PedGetSM2Key(int mode, int index, PosByteArray key, PosByteArray pvtKey) throws RemoteException;

    int PedGetWriteKeyResult(int keyType) throws RemoteException;

    int PedKeyManage(int password) throws RemoteException;

    /**
     * Each ECC parameter comes back in its own PosByteArray, and result is a further output.
     */
    int PedReadEccKey(int index, PosByteArray bit, PosByteArray p, PosByteArray a, PosByteArray b, PosByteArray r, PosByteArray g, PosByteArray k, PosByteArray result) throws RemoteException;

    int PedReadRsaKey(int index, PosByteArray bit, PosByteArray n, PosByteArray e) throws RemoteException;

    int PedSetIntervalTime(int pinMs, int macMs) throws RemoteException;

    int PedSetKeyEntry(String entryName, byte[] key) throws RemoteException;

    int PedSetKeyLayout(byte[] layout, int keyboardCallbackFormat) throws RemoteException;

    int PedSetKeyTag(byte[] tlv) throws RemoteException;

    int PedTestPinBlock(IBinder mICallBack) throws RemoteException;

    /**
     * key supplies the card's PIN encipherment modulus, exponent and challenge, as carried by
     * PedRsaPinKey.
     */
    int PedVerifyCipherPin(int slot, int mode, int timeoutMs, String pinLen, PedRsaPinKey key, IBinder mICallBack) throws RemoteException;

    int PedVerifyPlainPin(int slot, int mode, int timeoutMs, String pinLen, IBinder mICallBack) throws RemoteException;

    int PedWriteEccKey(int index, int bit, byte[] p, byte[] a, byte[] b, byte[] r, byte[] g, byte[] k, byte[] result) throws RemoteException;

    /**
     * Pairs the key record with its key check value record, so a caller builds both a PedKeyInfo
     * and a PedKcvInfo before writing.
     */
    int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) throws RemoteException;

    int PedWriteKeyVar(int keyType, int keyIndex, byte[] data) throws RemoteException;

    int PedWriteProtectKey(int type, int keyIndex, int writeIndex, byte[] data, int pkcsType, int rsaIndex) throws RemoteException;

    int PedWriteRsaKey(int index, byte[] n, byte[] e) throws RemoteException;

    /**
     * The three TIK loaders take the same key bytes, KSN and PedKcvInfo; the AES form is a
     * separate call, and the WithMode form adds an explicit algorithm.
     */
    int PedWriteTIK(int mGroupIndex, int mTlkIndex, int keyLength, byte[] key, byte[] ksn, PedKcvInfo info) throws RemoteException;

    int PedWriteTIKAES(int mGroupIndex, int mTlkIndex, int keyLength, byte[] key, byte[] ksn, PedKcvInfo info) throws RemoteException;

    int PedWriteTIKWithMode(int mGroupIndex, int mTmkIndex, int keyLength, int algorithm, byte[] key, byte[] ksn, PedKcvInfo info) throws RemoteException;

    int PedWriteTR31Key(byte[] mKek, int dstindex, int type, int mksk, int tr31Version) throws RemoteException;

    /**
     * Takes the same arguments as PedWriteTR31Key plus a destination key group.
     */
    int PedWriteTR31KeyEx(byte[] mKek, int dstKeyGroup, int dstindex, int type, int mksk, int tr31Version) throws RemoteException;

    int SysActSecurityFun(byte[] para, PosByteArray rspBuf) throws RemoteException;

    int SysGetWriteKeyResult() throws RemoteException;

    int SysHwSelfCheck(int mask, IBinder mICallBack) throws RemoteException;

    int SysRemoteUnlockReq(int mode, PosByteArray result) throws RemoteException;

    int SysRemoteUnlockRsp(int mode, byte[] result) throws RemoteException;

    int SysSensorCheck(byte[] para, PosByteArray rspBuf) throws RemoteException;

    int SysUnlock() throws RemoteException;

    int clearKeyScheme() throws RemoteException;

    int generateRSAKeys(int keyIndex, int masterKeyIndex, int keySize) throws RemoteException;

    int getKeyScheme() throws RemoteException;

    int setCertificate(int keyIndex, byte[] datas) throws RemoteException;

    int setKeyScheme(int value) throws RemoteException;

    /**
     * Returns a long, unlike the int status of the other Ped calls.
     */
    long PedGetKeyEntrySize(String entryType) throws RemoteException;

    void PedSetWriteKeyResult(int keyType, int result) throws RemoteException;

    void SysSetAppServiceState(boolean state, IBinder mICallBack) throws RemoteException;

    void SysSetWriteKeyResult(int result) throws RemoteException;

    /**
     * Registers an IPosSecurityListener. It is the only method here that takes a typed listener
     * instead of a raw binder.
     */
    void registerListener(IPosSecurityListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IPosSecurity {
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface return this object from its own binder.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPosSecurity asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A binder from another process has no local interface, so this yields null there;
            // only a Stub in this process is returned.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof IPosSecurity ? (IPosSecurity) iInterface : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
