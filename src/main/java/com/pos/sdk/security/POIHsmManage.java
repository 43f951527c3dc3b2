/*
 * Gives app code one process-wide entry point to a security service found through ServiceManager:
 * most public methods make one AIDL call and turn a RemoteException into a fallback value. The
 * IV-taking PedCalDes, PedCalDesPan, PedGetMac and PedGetMacDukpt first XOR the IV into the
 * caller's bytes, and getTamperSensorPath decodes a sensor bitmask into text. Events run the other
 * way: SecurityListener receives them on binder threads and packs each into a Message, and
 * EventHandler then calls the registered EventListeners on one looper thread. mListeners is shared
 * by registration and dispatch, and it is also their lock.
 */
package com.pos.sdk.security;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.POIServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;

/**
 * Client-side singleton wrapping the security service. Most calls return -1 on RemoteException.
 * Async results such as PIN blocks and self-checks come back through EventListener.
 */
public class POIHsmManage {
    /**
     * Log tag passed to every PosLog call in this class.
     */
    private static final String TAG = "POIHsmManage";
    /**
     * Read once at class load. When false, the debug logs in registerListener, unregisterListener
     * and handleMessage are skipped, while the PosLog.e calls in getTamperSensorPath and on the
     * dispatch error paths still run.
     */
    private static final boolean DEBUG = PosConstants.DEBUG;

    // PED_KEY_TYPE
    public static final int PED_TLK = 0x01;
    public static final int PED_TMK = 0x02;
    public static final int PED_TPK = 0x03;
    public static final int PED_TAK = 0x04;
    public static final int PED_TDK = 0x05;
    public static final int PED_TEK = 0x06;
    public static final int PED_TIK = 0x07;
    /**
     * The values skip 0x08 and jump from 0x09 to 0x11, so these are codes, not a dense range that
     * could index an array by value.
     */
    public static final int PED_TTK = 0x09;
    public static final int PED_TRK = 0x11;
    // PED_DUKPT_TYPE
    public static final int PED_DUKPT_TYPE_MAC = 0;
    public static final int PED_DUKPT_TYPE_DATA_REQUEST = 1;
    public static final int PED_DUKPT_TYPE_DATA_RESPONSE = 2;
    public static final int PED_DUKPT_TYPE_PIN = 3;
    // PED_DES_MODE
    public static final int PED_CALC_DES_MODE_ECB_DEC = 0;
    public static final int PED_CALC_DES_MODE_ECB_ENC = 1;
    public static final int PED_CALC_DES_MODE_CBC_DEC = 2;
    public static final int PED_CALC_DES_MODE_CBC_ENC = 3;
    /**
     * PED_CALC_MODE_* repeat the values 0 to 3 of PED_CALC_DES_MODE_*, and the IV-taking PedCalDes
     * and PedCalDesPan switch on these names. Either set therefore selects the same branch; for
     * example, PED_CALC_DES_MODE_CBC_DEC and PED_CALC_MODE_CBC_DEC are both 2.
     */
    public static final int PED_CALC_MODE_ECB_DEC = 0;
    public static final int PED_CALC_MODE_ECB_ENC = 1;
    public static final int PED_CALC_MODE_CBC_DEC = 2;
    public static final int PED_CALC_MODE_CBC_ENC = 3;
    /**
     * The AES modes 0x10 to 0x13 match no case in the IV-taking PedCalDes. They reach the service
     * with the iv argument ignored, so an AES CBC request gets no client-side IV mixing there.
     */
    public static final int PED_CALC_DES_MODE_AES_ECB_DEC = 0x10;
    public static final int PED_CALC_DES_MODE_AES_ECB_ENC = 0x11;
    public static final int PED_CALC_DES_MODE_AES_CBC_DEC = 0x12;
    public static final int PED_CALC_DES_MODE_AES_CBC_ENC = 0x13;
    // for SM4
    public static final int PED_CALC_DES_MODE_SM4_ECB_DEC = 0x20;
    /**
     * Like the AES values, the SM4 values 0x20 to 0x23 fall outside the switch in the IV-taking
     * PedCalDes, and PedCalSM4 takes no IV at all, so the client adds nothing to them.
     */
    public static final int PED_CALC_DES_MODE_SM4_ECB_ENC = 0x21;
    public static final int PED_CALC_DES_MODE_SM4_CBC_DEC = 0x22;
    public static final int PED_CALC_DES_MODE_SM4_CBC_ENC = 0x23;
    // PED_RSA_MODE
    public static final int PED_CALC_RSA_MODE_NO_PADDING = 0;
    public static final int PED_CALC_RSA_MODE_PKCS1_PADDING = 1;
    public static final int PED_CALC_RSA_MODE_OAEP_PADDING = 2;
    // PED_PROTECT_TYPE
    public static final int PED_PROTECT_TYPE_TR31 = 0;
    public static final int PED_PROTECT_TYPE_DEC = 1;
    /**
     * PED_PROTECT_KEY_TYPE_* and PED_PROTECT_WRITE_TYPE_* each restart at 0, so a value alone does
     * not tell which group it came from. The methods here take plain ints and check none of them.
     */
    public static final int PED_PROTECT_KEY_TYPE_MKSK = 0;
    public static final int PED_PROTECT_KEY_TYPE_DUKPT = 1;
    public static final int PED_PROTECT_KEY_TYPE_RSA = 2;
    public static final int PED_PROTECT_WRITE_TYPE_TLK = 0;
    public static final int PED_PROTECT_WRITE_TYPE_TMK = 1;
    public static final int PED_PROTECT_WRITE_TYPE_DUKPT = 2;
    public static final int PED_PINBLOCK_RET_TYPE_DEFAULT = 0x83;
    public static final int PED_PINBLOCK_RET_TYPE_PSAM = 0x92;
    public static final int PED_VERIFY_PIN_TYPE_PLAIN = 0x86;
    public static final int PED_VERIFY_PIN_TYPE_CIPHER = 0x87;
    // PED_PINBLOCK_KEYBOARD_INPUT
    public static final int PED_PINBLOCK_KEYBOARD_INPUT = 0x51;
    public static final int PED_PINBLOCK_KEYBOARD_SHOW = 0x55;
    // PED_PINBLOCK_FETCH_MODE
    public static final int PED_PINBLOCK_FETCH_MODE_TPK = 0x01;
    public static final int PED_PINBLOCK_FETCH_MODE_DUKPT = 0x02;
    // PED_PINBLOCK_TPK_FMT //dependence of th PED_PINBLOCK_FETCH_MODE_TPK
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_0 = 0x00;
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_1 = 0x01;
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_2 = 0x02;
    public static final int PED_PINBLOCK_TPK_FMT_HKEPS = 0x03;
    // PED_PINBLOCK_DUKPT_FMT //dependence of th PED_PINBLOCK_FETCH_MODE_DUKPT
    // increase before
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_0_KSN_INC = 0x00;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_1_KSN_INC = 0x01;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_2_KSN_INC = 0x02;
    public static final int PED_PINBLOCK_DUKPT_FMT_HKEPS_KSN_INC = 0x03;
    // unincreased
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_0 = 0x20;
    /**
     * Each value in this group is its counterpart in the group above plus 0x20; for example,
     * ISO9564_1 is 0x01 | 0x20 = 0x21, so bit 0x20 alone separates the two variants.
     */
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_1 = 0x21;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_2 = 0x22;
    public static final int PED_PINBLOCK_DUKPT_FMT_HKEPS = 0x23;
    // HW_SELF_CHECK_MASK
    public static final int HW_SELF_CHECK_MASK_MAG = 0x01;
    /**
     * The masks are single bits and may be ORed for SysHwSelfCheck, which forwards the value
     * untouched; MAG | PICC | KEY is 0x01 | 0x04 | 0x10 = 0x15.
     */
    public static final int HW_SELF_CHECK_MASK_ICC = 0x02;
    public static final int HW_SELF_CHECK_MASK_PICC = 0x04;
    public static final int HW_SELF_CHECK_MASK_FLASH = 0x08;
    public static final int HW_SELF_CHECK_MASK_KEY = 0x10;
    /**
     * ALL sets all eight low bits, 0xff. That covers the five named bits, 0x1F, plus three more
     * that have no name here.
     */
    public static final int HW_SELF_CHECK_MASK_ALL = 0xff;
    // PED_KEY_MANAGE_CMD
    public static final int PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY = 0x80;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_A_KEY = 0x81;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_B_KEY = 0x82;
    public static final int PED_KEY_MANAGE_CMD_KEEP_STATE = 0x83;
    public static final int PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY_NEW = 0x84;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_A_KEY_NEW = 0x85;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_B_KEY_NEW = 0x86;
    /* error code */
    public static final int PED_KEY_MANAGE_ERROR_PASSWD = 0xfea0;
    /**
     * Each error code is one less than the one before: 0xfea0, 0xfe9f, 0xfe9e. They are positive
     * ints, so they cannot collide with the -1 that the wrappers return on RemoteException.
     */
    public static final int PED_KEY_MANAGE_ERROR_CHANGE_PASSWD = 0xfe9f;
    public static final int PED_KEY_MANAGE_ERROR_TRY_PASSWD_EXCEED = 0xfe9e;

    /* write key result code */
    public static final int PED_WRITE_KEY_RESULT_OK = 0x00;
    public static final int PED_WRITE_KEY_RESULT_ERROR_EMPTY = 0x01;
    public static final int PED_WRITE_KEY_RESULT_ERROR_WRITE = 0x02;
    public static final int PED_WRITE_KEY_RESULT_ERROR_CHECK = 0x03;

    /* Security policy status */
    public static final int SP_STATUS_UNKNOW = -1;
    /**
     * SP_STATUS_UNKNOW is -1, the same value the int wrappers return when the service is
     * unreachable.
     */
    public static final int SP_STATUS_OK = 0;
    public static final int SP_STATUS_TRIGGERED = 1;
    public static final int SP_STATUS_LOCK = 2;
    public static final int SP_STATUS_KEY_WIPED = 3;

    public static final int PED_WRITE_KEY_TYPE_SN = 1;
    public static final int PED_WRITE_KEY_TYPE_WK = 2;

    /* remote unlock alg */
    public static final int PED_REMOTE_UNLOCK_ALG_RSA1024_SHA1 = 0;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA1024_SHA256 = 1;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA2048_SHA1 = 2;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA2048_SHA256 = 3;

    /**
     * Private Message.what codes shared by SecurityListener and EventHandler. Each sender uses one
     * code and handleMessage has a case for each; an unmatched code hits the default and is
     * dropped.
     */
    private static final int SECURITY_MSG_ONINFO = 0x1;
    private static final int SECURITY_MSG_ONERROR = 0x2;
    private static final int SECURITY_MSG_ONKEYBOARD_SHOW = 0x3;
    private static final int SECURITY_MSG_ONKEYBOARD_INPUT = 0x4;
    private static final int SECURITY_MSG_ONPED_PINBLOCK_RET = 0x5;
    private static final int SECURITY_MSG_ONPED_VERIFY_PIN = 0x6;
    private static final int SECURITY_MSG_ONHW_SELFCHECK_RET = 0x7;
    private static final int SECURITY_MSG_ONHW_SENSOR_TRIGGERED = 0x8;
    private static final int SECURITY_MSG_ONPED_KEY_MANAGE = 0x9;

    /**
     * Registered local listeners. The list object itself is also the lock for registration,
     * removal and dispatch, so every access goes through synchronized (mListeners).
     */
    private ArrayList<EventListener> mListeners = new ArrayList<EventListener>();
    /**
     * Set once in the constructor and never reassigned; every SecurityListener callback checks it
     * for null before posting.
     */
    private EventHandler mEventHandler;
    /**
     * Created eagerly when the class loads. The constructor therefore runs on whichever thread
     * first touches the class, and that thread picks the looper.
     */
    private static POIHsmManage mInstance = new POIHsmManage();
    /**
     * Passed to PedGetPinBlock, PedTestPinBlock, both PIN verify calls, PedGetPsamPinBlock,
     * PedCancelPinBlock, SysHwSelfCheck and SysSetAppServiceState.
     */
    private IBinder mICallBack;
    /**
     * One stub object is kept for the whole life of the instance, so every remote registration
     * passes this same object.
     */
    private SecurityListener mSecurityListener;

    /**
     * The handler binds to the creating thread's looper if it has one, otherwise to the main
     * looper. Listener callbacks are delivered on that thread. If no looper exists, mEventHandler
     * stays null and the SecurityListener methods drop every event.
     */
    private POIHsmManage() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // A single Binder token is reused for every call that passes mICallBack, so the service
        // sees the same token for this process's instance.
        mICallBack = new Binder();
        // Created before the registration below, which needs it.
        mSecurityListener = new SecurityListener();
        // Only RemoteException is caught. If the service is missing, getService() returns null and
        // the NullPointerException escapes the constructor; because the constructor runs in the
        // static initializer, the class then fails to initialize.
        try {
            // The remote listener is registered at construction, and a RemoteException is ignored.
            // registerListener() below registers it again each time the local list grows to
            // exactly one entry.
            getService().registerListener(mSecurityListener);
        } catch (RemoteException e) {
        }

        PosUtils.checkVersion("POIHsmManage");
    }

    /**
     * Returns the instance built at class load. No locking is needed because class initialization
     * has finished before this can run.
     */
    public static POIHsmManage getDefault() {
        return mInstance;
    }

    /**
     * Looks up the binder on every call, so a restarted service is picked up. If the service is
     * absent, asInterface gets null and the calls throw NullPointerException rather than
     * RemoteException.
     */
    private IPosSecurity getService() {
        return IPosSecurity.Stub.asInterface(ServiceManager.getService("com.pos.service.security"));
    }

    /**
     * Applies the IV on the client side and passes the mode through to the service unchanged.
     * Returns -1 if the service cannot be reached.
     */
    public int PedCalDes(int mKeyIndex, int mode, byte[] data, byte[] iv, PosByteArray result) {
        // ret keeps -1 only if the chosen service call throws RemoteException. Each mode below
        // reaches the service once and overwrites it.
        int ret = -1;
        // There is no default case: ECB decrypt (0), the AES and SM4 modes and any unknown value
        // skip the switch with data untouched and go straight to the service call after it.
        switch (mode) {
            // ECB encrypt needs no IV work, so this case only breaks out and behaves like a mode
            // with no case.
            case PED_CALC_MODE_ECB_ENC:
                break;
            case PED_CALC_MODE_CBC_ENC:
                // A null iv or null data skips the mixing, and the data goes to the service as
                // given.
                if (iv != null && data != null) {
                    // XORs the IV into the caller's data array in place, so the caller's buffer is
                    // changed after the call. Only the first min(iv.length, data.length) bytes are
                    // mixed. Example: an 8-byte IV with 16 bytes of data changes only bytes 0..7.
                    // This covers the first CBC block only; any later chaining is left to the
                    // service.
                    int len = iv.length > data.length ? data.length : iv.length;
                    for (int i = 0; i < len; i++) {
                        data[i] = (byte) (iv[i] ^ data[i]);
                    }
                }
                break;
            case PED_CALC_MODE_CBC_DEC:
                // For CBC decrypt the service runs first with mode passed through unchanged, then
                // the IV is XORed into the first bytes of the result. Nothing runs after this
                // switch for this mode, so the service is called exactly once.
                ret = PedCalDes(mKeyIndex, mode, data, result);
                // On a nonzero return, result is passed back without IV mixing; a null iv or null
                // result also skips it.
                if (ret == 0 && iv != null && result != null) {
                    // The XOR stops at result.len, so a result shorter than the IV is not overrun.
                    // It runs only when the service returned 0.
                    int len = iv.length > result.len ? result.len : iv.length;
                    // Example: result.len 16 with an 8-byte IV XORs bytes 0..7 of result.buffer,
                    // while result.len 4 XORs only bytes 0..3.
                    for (int i = 0; i < len; i++) {
                        result.buffer[i] = (byte) (result.buffer[i] ^ iv[i]);
                    }
                }
                break;
        }
        // The CBC encrypt case and every other mode, including ECB and unknown values, reach the
        // service here exactly once, after any IV pre-mixing above. Only CBC decrypt is skipped,
        // because it was already handled inside the switch.
        if (mode == PED_CALC_MODE_CBC_ENC) {
            ret = PedCalDes(mKeyIndex, mode, data, result);
        } else if (mode != PED_CALC_MODE_CBC_DEC) {
            ret = PedCalDes(mKeyIndex, mode, data, result);
        }

        // Returns the service's code for the selected call, or -1 from the four-argument overload
        // on RemoteException.
        return ret;
    }

    /**
     * Sends data and mode to the service exactly as given, with no IV step. result is handed to
     * the service and is not touched here. Returns -1 on RemoteException.
     */
    public int PedCalDes(int mKeyIndex, int mode, byte[] data, PosByteArray result) {
        try {
            return getService().PedCalDes(mKeyIndex, mode, data, result);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Same IV handling as PedCalDes. The four-argument overload below also calls the service's
     * PedCalDes.
     */
    public int PedCalDesPan(int mKeyIndex, int mode, byte[] data, byte[] iv, PosByteArray result) {
        // ret stays -1 only when the service call throws RemoteException; every mode calls the
        // service once.
        int ret = -1;
        switch (mode) {
            case PED_CALC_MODE_ECB_ENC:
                break;
            case PED_CALC_MODE_CBC_ENC:
                // With a null iv or null data, the bytes go out unmixed.
                if (iv != null && data != null) {
                    // Same in-place, first-block-only IV mixing as in PedCalDes; the caller's data
                    // array is changed.
                    int len = iv.length > data.length ? data.length : iv.length;
                    for (int i = 0; i < len; i++) {
                        data[i] = (byte) (iv[i] ^ data[i]);
                    }
                }
                break;
            case PED_CALC_MODE_CBC_DEC:
                // CBC decrypt calls the service once here, and the check after the switch skips
                // it.
                ret = PedCalDesPan(mKeyIndex, mode, data, result);
                // The IV is XORed into result only on a return of 0 and only up to result.len, as
                // in PedCalDes.
                if (ret == 0 && iv != null && result != null) {
                    int len = iv.length > result.len ? result.len : iv.length;
                    for (int i = 0; i < len; i++) {
                        result.buffer[i] = (byte) (result.buffer[i] ^ iv[i]);
                    }
                }
                break;
        }
        if (mode == PED_CALC_MODE_CBC_ENC) {
            // CBC encrypt reaches the service here after the pre-mix; ECB and every mode without a
            // case take the else-if branch.
            ret = PedCalDesPan(mKeyIndex, mode, data, result);
        } else if (mode != PED_CALC_MODE_CBC_DEC) {
            ret = PedCalDesPan(mKeyIndex, mode, data, result);
        }

        return ret;
    }

    /**
     * Calls the same service method as PedCalDes(int, int, byte[], PosByteArray).
     */
    public int PedCalDesPan(int mKeyIndex, int mode, byte[] data, PosByteArray result) {
        // No IV or mode handling happens here; mode goes to the service as received.
        try {
            return getService().PedCalDes(mKeyIndex, mode, data, result);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Mode and data go to the service unchanged. There is no IV parameter, so the client adds no
     * IV for any SM4 mode.
     */
    public int PedCalSM4(int mKeyIndex, int mode, byte[] data, PosByteArray result) {
        try {
            return getService().PedCalSM4(mKeyIndex, mode, data, result);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Both info objects are passed as given; returns -1 on RemoteException.
     */
    public int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) {
        try {
            return getService().PedWriteKey(keyInfo, kcvInfo);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * mGroupIndex, mTlkIndex and keyLength are passed unchecked, and the key and ksn arrays are
     * sent as given.
     */
    public int PedWriteTIK(int mGroupIndex, int mTlkIndex, int keyLength, byte[] key, byte[] ksn,
                           PedKcvInfo info) {
        try {
            return getService().PedWriteTIK(mGroupIndex, mTlkIndex, keyLength, key, ksn, info);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Forwards to the service method PedWriteTIKWithMode, not to one named after this method,
     * adding the algorithm argument that PedWriteTIK lacks.
     */
    public int PedWriteTIKUnderTMK(int mGroupIndex, int mTmkIndex, int keyLength, int algorithm,
                                   byte[] key, byte[] ksn, PedKcvInfo info) {
        try {
            return getService().PedWriteTIKWithMode(mGroupIndex, mTmkIndex, keyLength, algorithm,
                    key, ksn, info);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Same argument list as PedWriteTIK, but it calls PedWriteTIKAES on the service.
     */
    public int PedWriteTIKAES(int mGroupIndex, int mTlkIndex, int keyLength, byte[] key,
                              byte[] ksn, PedKcvInfo info) {
        try {
            return getService().PedWriteTIKAES(mGroupIndex, mTlkIndex, keyLength, key, ksn, info);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * The return value is only the immediate status of the request. The outcome arrives later
     * through onPedPinBlockRet, so a listener should be in mListeners before this call; an event
     * dispatched to an empty list reaches no one.
     */
    public int PedGetPinBlock(int mode, int keyIndex, int format, int waitMs, byte[] cardNo,
                              String pinLen) {
        try {
            return getService().PedGetPinBlock(mode, keyIndex, format, waitMs, cardNo, pinLen, mICallBack);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Always returns 0 and ignores attr.
     */
    public int PedShowPinpadDialog(Bundle attr) {
        return 0;
    }

    /**
     * Passes the same mICallBack token as PedGetPinBlock.
     */
    public int PedTestPinBlock() {
        try {
            return getService().PedTestPinBlock(mICallBack);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Mixes the IV into the caller's data in place before the MAC is computed; only the first
     * min(iv.length, data.length) bytes change. With a null iv or null data the data passes
     * through unchanged.
     */
    public int PedGetMac(int mKeyIndex, int mode, byte[] data, byte[] iv, PosByteArray mac) {
        if (iv != null && data != null) {
            // Example: iv {0x01, 0x02} and data {0x10, 0x20, 0x30} leave data as {0x11, 0x22,
            // 0x30}; the third byte has no IV byte to pair with.
            int len = iv.length > data.length ? data.length : iv.length;
            for (int i = 0; i < len; i++) {
                data[i] = (byte) (iv[i] ^ data[i]);
            }
        }
        // The overload sends the mixed array itself, not a copy.
        return PedGetMac(mKeyIndex, mode, data, mac);
    }

    /**
     * Sends data without any IV step; returns -1 on RemoteException.
     */
    public int PedGetMac(int mKeyIndex, int mode, byte[] data, PosByteArray mac) {
        try {
            return getService().PedGetMac(mKeyIndex, mode, data, mac);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Same in-place IV mixing as PedGetMac before the DUKPT MAC call.
     */
    public int PedGetMacDukpt(int GroupIndex, int mode, byte[] data, byte[] iv, PosByteArray mac, PosByteArray ksn) {
        if (iv != null && data != null) {
            // Example: a 16-byte IV with 8 bytes of data changes all 8 data bytes and ignores the
            // last 8 IV bytes.
            int len = iv.length > data.length ? data.length : iv.length;
            for (int i = 0; i < len; i++) {
                data[i] = (byte) (iv[i] ^ data[i]);
            }
        }
        // The MAC and the KSN holders are both handed to the service in the same call.
        return PedGetMacDukpt(GroupIndex, mode, data, mac, ksn);
    }

    public int PedGetMacDukpt(int GroupIndex, int mode, byte[] data, PosByteArray mac, PosByteArray ksn) {
        try {
            return getService().PedGetMacDukpt(GroupIndex, mode, data, mac, ksn);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * The AES variant takes no IV and does no client-side mixing; DukptEncryptMode is passed next
     * to mode unchanged.
     */
    public int PedGetMacDukptAes(int GroupIndex, int mode, int DukptEncryptMode, byte[] data, PosByteArray mac, PosByteArray ksn) {
        try {
            return getService().PedGetMacDukptAes(GroupIndex, mode, DukptEncryptMode, data, mac, ksn);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Passes the mICallBack token along with the slot, mode, timeout and pinLen string.
     */
    public int PedVerifyPlainPin(int slot, int mode, int timeoutMs, String pinLen) {
        try {
            return getService().PedVerifyPlainPin(slot, mode, timeoutMs, pinLen, mICallBack);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Same as PedVerifyPlainPin, but it also forwards the PedRsaPinKey object to the service.
     */
    public int PedVerifyCipherPin(int slot, int mode, int timeoutMs, String pinLen, PedRsaPinKey key) {
        try {
            return getService().PedVerifyCipherPin(slot, mode, timeoutMs, pinLen, key, mICallBack);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * keyType and keyIndex are forwarded as ints without range checks.
     */
    public int PedGetKcv(int keyType, int keyIndex, PedKcvInfo kcvInfo, PosByteArray posByteArray) {
        try {
            return getService().PedGetKcv(keyType, keyIndex, kcvInfo, posByteArray);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int PedWriteKeyVar(int keyType, int keyIndex, byte[] data) {
        try {
            return getService().PedWriteKeyVar(keyType, keyIndex, data);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Both intervals go to the service in one call; neither is validated on the client.
     */
    public int PedSetIntervalTime(int pinMs, int macMs) {
        try {
            return getService().PedSetIntervalTime(pinMs, macMs);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int PedSetKeyTag(byte[] tlv) {
        try {
            return getService().PedSetKeyTag(tlv);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int PedErase() {
        try {
            return getService().PedErase();
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int PedEraseWithType(int type, int algorithm) {
        try {
            return getService().PedEraseWithType(type, algorithm);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int PedEraseDukptKey(int keyGroup) {
        try {
            return getService().PedEraseDukptKey(keyGroup);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int PedGetRsaKey(int mode, int index, int bit) {
        try {
            return getService().PedGetRsaKey(mode, index, bit);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * The catch variable is e2 because e already names the exponent parameter, and Java forbids a
     * catch parameter with the name of a method parameter. The later methods keep the e2 name.
     */
    public int PedWriteRsaKey(int index, byte[] n, byte[] e) {
        try {
            return getService().PedWriteRsaKey(index, n, e);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * bit, n and e are all handed to the service as PosByteArray objects. On RemoteException the
     * method returns -1 and leaves them as they were.
     */
    public int PedReadRsaKey(int index, PosByteArray bit, PosByteArray n, PosByteArray e) {
        try {
            return getService().PedReadRsaKey(index, bit, n, e);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * mode is forwarded as given; the PED_CALC_RSA_MODE_* values 0 to 2 are not checked here.
     */
    public int PedCalcRsa(int index, int mode, byte[] data, PosByteArray result) {
        try {
            return getService().PedCalcRsa(index, mode, data, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedWriteProtectKey(int type, int keyIndex, int writeIndex, byte[] data,
                                  int pkcsType, int rsaIndex) {
        try {
            return getService().PedWriteProtectKey(type, keyIndex, writeIndex, data, pkcsType, rsaIndex);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Unlike PedCalDes, there is no IV argument here and nothing is mixed on the client. Both the
     * KSN holder and the data result holder are handed to the service.
     */
    public int PedDukptDes(int GroupIndex, int mode, byte[] ksn, int DeskeyMode, byte[] data, PosByteArray ksnResult, PosByteArray result) {
        try {
            return getService().PedDukptDes(GroupIndex, mode, ksn, DeskeyMode, data, ksnResult, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * The iv array is forwarded to the service, not XORed in locally as the IV-taking PedCalDes
     * does.
     */
    public int PedDukptAes(int GroupIndex, int mode, byte[] ksn, int DeskeyMode, byte[] data, byte[] iv, PosByteArray ksnResult, PosByteArray result) {
        try {
            return getService().PedDukptAes(GroupIndex, mode, ksn, DeskeyMode, data, iv, ksnResult, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedGetDukptKsn(int index, PosByteArray result) {
        try {
            return getService().PedGetDukptKsn(index, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedDukptIncreaseKsn(int index) {
        try {
            return getService().PedDukptIncreaseKsn(index);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * size is forwarded unchecked, so a zero or negative size is left to the service.
     */
    public int PedGetRandom(int size, PosByteArray data) {
        try {
            return getService().PedGetRandom(size, data);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Passes mICallBack as PedGetPinBlock does, but takes no key index, and extra is forwarded as
     * given.
     */
    public int PedGetPsamPinBlock(int mode, int format, int waitMs, byte[] cardNo, String pinLen, byte[] extra) {
        try {
            return getService().PedGetPsamPinBlock(mode, format, waitMs, cardNo, pinLen, extra, mICallBack);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedKeyManage(int password) {
        try {
            return getService().PedKeyManage(password);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Sends the same mICallBack token that PedGetPinBlock and PedGetPsamPinBlock send.
     */
    public int PedCancelPinBlock() {
        try {
            return getService().PedCancelPinBlock(mICallBack);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedSetKeyLayout(byte[] layout, int keyboardCallbackFormat) {
        try {
            return getService().PedSetKeyLayout(layout, keyboardCallbackFormat);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * getTamperSensorPath calls this with a null para and then reads the first four bytes of
     * rspBuf.
     */
    public int SysSensorCheck(byte[] para, PosByteArray rspBuf) {
        try {
            return getService().SysSensorCheck(para, rspBuf);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int SysActSecurityFun(byte[] para, PosByteArray rspBuf) {
        try {
            return getService().SysActSecurityFun(para, rspBuf);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * mask is forwarded untouched with mICallBack; for example, HW_SELF_CHECK_MASK_ICC |
     * HW_SELF_CHECK_MASK_FLASH is 0x0A. The handler hands onHwSelfCheckRet the mask from arg1 and
     * the result from arg2.
     */
    public int SysHwSelfCheck(int mask) {
        try {
            return getService().SysHwSelfCheck(mask, mICallBack);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Failures are silently ignored; this call returns nothing.
     */
    public void SysSetAppServiceState(boolean state) {
        try {
            getService().SysSetAppServiceState(state, mICallBack);
        } catch (RemoteException e2) {
        }
    }

    /**
     * Returns false when the service is unreachable.
     */
    public boolean SysGetAppServiceState() {
        try {
            return getService().SysGetAppServiceState();
        } catch (RemoteException e2) {
            return false;
        }
    }

    /**
     * Failures are ignored, so a caller cannot tell whether the value reached the service.
     */
    public void SysSetWriteKeyResult(int result) {
        try {
            getService().SysSetWriteKeyResult(result);
        } catch (RemoteException e2) {
        }
    }

    public int SysGetWriteKeyResult() {
        try {
            return getService().SysGetWriteKeyResult();
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int GmTransmitData(byte[] data, PosByteArray result) {
        try {
            return getService().GmTransmitData(data, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int GmSM2Encrypt(byte[] publicKey, byte[] input, PosByteArray result) {
        try {
            return getService().GmSM2Encrypt(publicKey, input, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int GmSM2Decrypt(byte[] privateKey, byte[] input, PosByteArray result) {
        try {
            return getService().GmSM2Decrypt(privateKey, input, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int GmSM2Sign(byte[] privateKey, byte[] input, PosByteArray result) {
        try {
            return getService().GmSM2Sign(privateKey, input, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int GmSM2Verify(byte[] publicKey, byte[] input, byte[] sign) {
        try {
            return getService().GmSM2Verify(publicKey, input, sign);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int GmSM2Digest(byte[] publicKey, byte[] id, byte[] input, PosByteArray result) {
        try {
            return getService().GmSM2Digest(publicKey, id, input, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int GmSM3Digest(byte[] input, PosByteArray result) {
        try {
            return getService().GmSM3Digest(input, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Returns null on RemoteException, unlike getManufacturer and the other string getters below,
     * which return an empty string.
     */
    public String GmGetVersion() {
        try {
            return getService().GmGetVersion();
        } catch (RemoteException e2) {
            return null;
        }
    }

    public int PedSetKeyEntry(String entryName, byte[] key) {
        try {
            return getService().PedSetKeyEntry(entryName, key);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedGetKeyEntry(String entryName, PosByteArray key) {
        try {
            return getService().PedGetKeyEntry(entryName, key);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int SysUnlock() {
        try {
            return getService().SysUnlock();
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int SysRemoteUnlockReq(int mode, PosByteArray result) {
        try {
            return getService().SysRemoteUnlockReq(mode, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int SysRemoteUnlockRsp(int mode, byte[] result) {
        try {
            return getService().SysRemoteUnlockRsp(mode, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedDeleteKeyEntry(String entryName) {
        try {
            return getService().PedDeleteKeyEntry(entryName);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Returns null on RemoteException, so callers must handle null as well as an empty array.
     */
    public String[] PedListKeyEntry(String entryType) {
        try {
            return getService().PedListKeyEntry(entryType);
        } catch (RemoteException e2) {
            return null;
        }
    }

    /**
     * Returns 0 on RemoteException, which looks the same as an empty size.
     */
    public long PedGetKeyEntrySize(String entryType) {
        try {
            return getService().PedGetKeyEntrySize(entryType);
        } catch (RemoteException e2) {
            return 0;
        }
    }

    public int GmGetInfo(byte[] tlv, PosByteArray result) {
        try {
            return getService().GmGetInfo(tlv, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Void like SysSetWriteKeyResult, and a RemoteException is swallowed the same way.
     */
    public void PedSetWriteKeyResult(int keyType, int result) {
        try {
            getService().PedSetWriteKeyResult(keyType, result);
        } catch (RemoteException e2) {
        }
    }

    public int PedGetWriteKeyResult(int keyType) {
        try {
            return getService().PedGetWriteKeyResult(keyType);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Returns null on RemoteException, so a null array does not mean the service returned no
     * entries.
     */
    public PedKeyInfo[] PedGetWriteKeyInfo() {
        try {
            return getService().PedGetWriteKeyInfo();
        } catch (RemoteException e2) {
            return null;
        }
    }

    public int PedCalcDesEx(int mode, byte[] input, byte[] output, byte[] key, PosByteArray result) {
        try {
            return getService().PedCalcDesEx(mode, input, output, key, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * enable is an int forwarded unchanged; no mapping to a boolean happens here.
     */
    public int KeyboardSwitchClearFunction(int enable) {
        try {
            return getService().KeyboardSwitchClearFunction(enable);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int KeyboardSwitchEscFunction(int enable) {
        try {
            return getService().KeyboardSwitchEscFunction(enable);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * This two-argument form calls PedGetEccKey on the service; the overload below, with curve
     * parameters, calls PedGetEccKeyWithParam instead.
     */
    public int PedGetEccKey(int mode, int flag) {
        try {
            return getService().PedGetEccKey(mode, flag);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedGetEccKey(int mode, int bit, byte[] p, byte[] a, byte[] b, byte[] r, byte[] g, byte[] k) {
        try {
            return getService().PedGetEccKeyWithParam(mode, bit, p, a, b, r, g, k);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedReadEccKey(int index, PosByteArray bit, PosByteArray p, PosByteArray a, PosByteArray b, PosByteArray r, PosByteArray g, PosByteArray k, PosByteArray result) {
        try {
            return getService().PedReadEccKey(index, bit, p, a, b, r, g, k, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedWriteEccKey(int index, int bit, byte[] p, byte[] a, byte[] b, byte[] r, byte[] g, byte[] k, byte[] result) {
        try {
            return getService().PedWriteEccKey(index, bit, p, a, b, r, g, k, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    public int PedCalcEcc(int index, byte[] data, PosByteArray result) {
        try {
            return getService().PedCalcEcc(index, data, result);
        } catch (RemoteException e2) {
            return -1;
        }
    }

    /**
     * Returns "" on RemoteException. The string getters below do the same, while the array getters
     * return null and the int calls return -1.
     */
    public String getManufacturer() {
        try {
            return getService().getManufacturer();
        } catch (RemoteException e2) {
            return "";
        }
    }

    public String getTUSN() {
        try {
            return getService().getTUSN();
        } catch (RemoteException e2) {
            return "";
        }
    }

    public String getFactor(int type) {
        try {
            return getService().getFactor(type);
        } catch (RemoteException e2) {
            return "";
        }
    }

    /**
     * key and iv are forwarded as Strings; nothing is encoded or converted on the client.
     */
    public String getEncTUSN(String key, String iv) {
        try {
            return getService().getEncTUSN(key, iv);
        } catch (RemoteException e2) {
            return "";
        }
    }

    /**
     * A fixed string, not queried from the service.
     */
    public String getVersion() {
        return "V1.0";
    }

    public String getTamperSensorPath(int pathIndex) {
        // Collects one line per checked path. It stays empty when the hex string of the response
        // is empty or pathIndex is out of range.
        StringBuilder sb = new StringBuilder();
        PosByteArray posByteArray = new PosByteArray();
        // Passes null parameters and reads the whole response from the service. A RemoteException
        // here gives -1 and leaves the array as constructed.
        int ret = SysSensorCheck(null, posByteArray);
        // Both diagnostics log at error level whatever the outcome.
        PosLog.e(TAG, "getTamperSensorPath ret = " + ret + ", rspBuf.len = " + posByteArray.len);
        // The hex string is used only to test for an empty response and for logging; the decode
        // below reads the raw buffer.
        String sensorValue = PosUtils.bytesToHexString(posByteArray.buffer);
        PosLog.e(TAG, "getTamperSensorPath sensorValue = " + sensorValue);

        // The four-byte read below needs buffer to hold at least four bytes.
        if (!TextUtils.isEmpty(sensorValue)) {
            // the first four bytes (big-endian) hold the sensor state; bit n set means path n failed
            int sensorState = ((posByteArray.buffer[0] & 0xff) << 24) +
                    ((posByteArray.buffer[1] & 0xff) << 16) +
                    ((posByteArray.buffer[2] & 0xff) << 8) +
                    (posByteArray.buffer[3] & 0xff);
            // The cases fall through on purpose. pathIndex n reports every path from n down to 1,
            // highest first, and the break sits only after path 1. Bit 0 is never checked. Any
            // pathIndex outside 1..8 only logs and returns an empty string.
            switch (pathIndex) {
                // Example: bytes 00 00 01 04 give sensorState 0x104, so bits 8 and 2 are set.
                // pathIndex 8 reports path 8 error, paths 7 to 3 ok, path 2 error and path 1 ok.
                // pathIndex 3 reports path 3 ok, path 2 error and path 1 ok.
                case 8:
                    if ((sensorState & (1 << 8)) != 0) {
                        sb.append("Path 8 error, please check!\n");
                    } else {
                        sb.append("Path 8 ok\n");
                    }
                case 7:
                    if ((sensorState & (1 << 7)) != 0) {
                        sb.append("Path 7 error, please check!\n");
                    } else {
                        sb.append("Path 7 ok\n");
                    }
                case 6:
                    if ((sensorState & (1 << 6)) != 0) {
                        sb.append("Path 6 error, please check!\n");
                    } else {
                        sb.append("Path 6 ok\n");
                    }
                case 5:
                    if ((sensorState & (1 << 5)) != 0) {
                        sb.append("Path 5 error, please check!\n");
                    } else {
                        sb.append("Path 5 ok\n");
                    }
                case 4:
                    if ((sensorState & (1 << 4)) != 0) {
                        sb.append("Path 4 error, please check!\n");
                    } else {
                        sb.append("Path 4 ok\n");
                    }
                case 3:
                    if ((sensorState & (1 << 3)) != 0) {
                        sb.append("Path 3 error, please check!\n");
                    } else {
                        sb.append("Path 3 ok\n");
                    }
                case 2:
                    if ((sensorState & (1 << 2)) != 0) {
                        sb.append("Path 2 error, please check!\n");
                    } else {
                        sb.append("Path 2 ok\n");
                    }
                case 1:
                    if ((sensorState & (1 << 1)) != 0) {
                        sb.append("Path 1 error, please check!\n");
                    } else {
                        sb.append("Path 1 ok\n");
                    }
                    // Only this break ends the chain, so case 1 is the last path any valid
                    // pathIndex reaches.
                    break;
                // Values such as 0 or 9 land here and add nothing to sb.
                default:
                    PosLog.e(TAG, "getTamperSensorPath maxPath invalid, Please check!");
            }
        }
        // Every line ends with a newline, including the last, so pathIndex 2 yields two lines
        // followed by a trailing newline.
        return sb.toString();
    }


    public int generateRSAKeys(int keyIndex, int masterKeyIndex, int keySize) {
        try {
            return getService().generateRSAKeys(keyIndex, masterKeyIndex, keySize);
        } catch (RemoteException e) {
            return -1;
        }

    }

    public byte[] getRSAPublicKey(int keyIndex) {
        try {
            return getService().getRSAPublicKey(keyIndex);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Returns null on RemoteException, as getRSAPublicKey and getCertificate do.
     */
    public byte[] getRSAPrivateKey(int keyIndex) {
        try {
            return getService().getRSAPrivateKey(keyIndex);
        } catch (RemoteException e) {
            return null;
        }
    }

    public byte[] getCertificate(int keyIndex) {
        try {
            return getService().getCertificate(keyIndex);
        } catch (RemoteException e) {
            return null;
        }
    }

    public int setCertificate(int keyIndex, byte[] datas) {
        try {
            return getService().setCertificate(keyIndex, datas);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Encrypt or decrypt is chosen by isEncrpty, and padding is a String, not one of the
     * PED_CALC_RSA_MODE_* ints that PedCalcRsa takes.
     */
    public byte[] calculateRSA(boolean isEncrpty, int keyIndex, byte[] datas, String padding) {
        try {
            return getService().calculateRSA(isEncrpty, keyIndex, datas, padding);
        } catch (RemoteException e) {
            return null;
        }
    }

    public byte[] signatureRSA(int keyIndex, byte[] datas, String algorithm) {
        try {
            return getService().signatureRSA(keyIndex, datas, algorithm);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * A false from a RemoteException looks the same as a signature that fails to verify.
     */
    public boolean verifyRSA(int keyIndex, byte[] sign, byte[] datas, String algorithm) {
        try {
            return getService().verifyRSA(keyIndex, sign, datas, algorithm);
        } catch (RemoteException e) {
            return false;
        }
    }

    public int PedWriteTR31Key(byte[] mKek, int dstindex, int type, int mksk, int tr31Version) {
        try {
            return getService().PedWriteTR31Key(mKek, dstindex, type, mksk, tr31Version);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Same as PedWriteTR31Key, plus a destination key group ahead of the index.
     */
    public int PedWriteTR31KeyEx(byte[] mKek, int dstKeyGroup, int dstindex, int type, int mksk, int tr31Version) {
        try {
            return getService().PedWriteTR31KeyEx(mKek, dstKeyGroup, dstindex, type, mksk, tr31Version);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int PedGetSM2Key(int mode, int index, PosByteArray key, PosByteArray pvtKey) {
        try {
            return getService().PedGetSM2Key(mode, index, key, pvtKey);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int setKeyScheme(int value) {
        try {
            return getService().setKeyScheme(value);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Returns -1 on RemoteException, which a caller cannot tell apart from a scheme value of -1
     * from the service.
     */
    public int getKeyScheme() {
        try {
            return getService().getKeyScheme();
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int clearKeyScheme() {
        try {
            return getService().clearKeyScheme();
        } catch (RemoteException e) {
            return -1;
        }
    }

    public void registerListener(EventListener listener) {
        // Takes the lock the handler holds during dispatch, so a registration from another thread
        // waits for any callback loop in progress.
        synchronized (mListeners) {
            if (DEBUG) {
                PosLog.d(TAG, "registerListener listener= " + listener);
            }

            // Null and duplicate listeners are ignored. Without multi-user callback support, a new
            // listener replaces all earlier ones.
            if (listener != null && !mListeners.contains(listener)) {
                if (!POIServiceManager.getDefault().isSupportMultiUsersCallback()) {
                    mListeners.clear();
                }
                mListeners.add(listener);
                // Registers with the service again only when the list goes from empty to one
                // entry, including after the list is cleared and a listener is replaced.
                if (mListeners.size() == 1) {
                    // Example without multi-user support: registering A adds it and registers
                    // remotely. Registering B then clears A and adds B, so the size is 1 again and
                    // the remote call repeats. With support, B makes the size 2 and no remote call
                    // is made.
                    try {
                        getService().registerListener(mSecurityListener);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    public void unregisterListener(EventListener listener) {
        // The debug log runs before the lock is taken.
        if (DEBUG) {
            PosLog.d(TAG, "unregisterListener listener= " + listener);
        }

        // Removing listeners never unregisters the remote listener, so events keep arriving and
        // are dispatched to an empty list.
        synchronized (mListeners) {
            // Removing null or a listener that is not in the list does nothing, since
            // ArrayList.remove(Object) just returns false.
            mListeners.remove(listener);
        }
    }

    /**
     * A non-static inner class, so handleMessage reads the enclosing mListeners directly.
     */
    private class EventHandler extends Handler {
        /**
         * The instance handed to every listener callback as the sm argument.
         */
        private POIHsmManage mSecurityManager;

        public EventHandler(POIHsmManage sm, Looper looper) {
            // Messages run on this looper, so the constructor's choice of looper fixes the
            // callback thread.
            super(looper);
            mSecurityManager = sm;
        }

        @Override
        public void handleMessage(Message msg) {
            // what selects the event; arg1, arg2 and obj are unpacked the way the matching
            // SecurityListener method packed them.
            switch (msg.what) {
                case SECURITY_MSG_ONINFO:
                    // Each case holds the list lock while calling listeners. A listener that
                    // registers or unregisters from inside a callback on another thread will block
                    // until dispatch ends. One listener's exception is logged and the rest still
                    // run.
                    synchronized (mListeners) {
                        // The loop iterates a copy, so a listener that registers or unregisters
                        // during its own callback on this thread changes mListeners without
                        // breaking the loop. The lock is reentrant for this thread, so that call
                        // does not block.
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }

                                listener.onInfo(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                // Only Exception is caught; an Error thrown by a listener stops
                                // this loop and propagates out of handleMessage.
                                PosLog.e(TAG, "Listener for onInfo failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONERROR:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }

                                // what and extra arrive in arg1 and arg2, in the order onError
                                // received them.
                                listener.onError(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onError failed", e);
                            }
                        }
                    }
                    break;
                //keyboard
                case SECURITY_MSG_ONKEYBOARD_SHOW:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onKeyboardShow listener= " + listener + ", msg.arg1= " + msg.arg1);
                                }

                                // The buffer comes in msg.obj and its length in arg1, matching how
                                // SecurityListener packs the message.
                                listener.onKeyboardShow(mSecurityManager, (byte[]) msg.obj, msg.arg1);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onKeyboardShow failed", e);
                            }
                        }
                    }
                    break;
                //keyboard
                case SECURITY_MSG_ONKEYBOARD_INPUT:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onKeyboardInput listener= " + listener + ", msg.arg1= " + msg.arg1);
                                }

                                // The key code is in arg1; arg2 was set to 0 by the sender and is
                                // not read here.
                                listener.onKeyboardInput(mSecurityManager, msg.arg1);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onKeyboardInput failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_PINBLOCK_RET:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onPedPinBlockRet listener= " + listener + ", msg.arg1= " + msg.arg1);
                                }

                                // arg1 holds the service's ret, and obj is cast to byte[]; a null
                                // obj casts to null and is passed on as the pinblock.
                                listener.onPedPinBlockRet(mSecurityManager, msg.arg1, (byte[]) msg.obj);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onPedPinBlockRet failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_VERIFY_PIN:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onPedVerifyPin listener= " + listener + ", msg.arg1= " + msg.arg1);
                                }

                                // Unpacked the same way as the PIN block event: ret from arg1, the
                                // array from obj.
                                listener.onPedVerifyPin(mSecurityManager, msg.arg1, (byte[]) msg.obj);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onPedVerifyPin failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONHW_SELFCHECK_RET:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onHwSelfCheckRet listener= " + listener + ", msg.arg1= " + msg.arg1);
                                }

                                // arg1 carries the mask and arg2 the result, matching the
                                // parameter order of onHwSelfCheckRet.
                                listener.onHwSelfCheckRet(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onHwSelfCheckRet failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONHW_SENSOR_TRIGGERED:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onHwSensorTriggered listener= " + listener + ", triggered= " + msg.arg1);
                                }
                                // The Bundle keys must match those set in
                                // SecurityListener.onHwSensorTriggered.
                                Bundle b = (Bundle) msg.obj;
                                // getByteArray returns null for a missing key, so a mismatched key
                                // name would reach the listener as null arrays rather than as an
                                // error.
                                byte[] sensorValue = b.getByteArray("sensorValue");
                                byte[] triggerTime = b.getByteArray("triggerTime");
                                // arg1 is the sensor bitmap the service reported.
                                listener.onHwSensorTriggered(mSecurityManager, msg.arg1, sensorValue, triggerTime);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onHwSensorTriggered failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_KEY_MANAGE:
                    synchronized (mListeners) {
                        for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onPasswordManageRet listener= " + listener + ", triggered= " + msg.arg1);
                                }

                                // ret is the only payload; arg2 is not read.
                                listener.onPedKeyManageRet(mSecurityManager, msg.arg1);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onPasswordManageRet failed", e);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on binder threads. Each event is repacked into a Message so that listeners run on the
     * handler's looper thread: int values go in arg1 and arg2, arrays or a Bundle in obj.
     */
    private class SecurityListener extends IPosSecurityListener.Stub {
        @Override
        public void onInfo(int what, int extra) {
            if (mEventHandler != null) {
                // obtainMessage takes a Message from the shared pool instead of allocating one.
                // sendMessage returns false if the looper has quit, and that result is not
                // checked.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONINFO, what, extra));
            }
        }

        @Override
        public void onError(int what, int extra) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONERROR, what, extra));
            }
        }

        @Override
        public void onKeyboardShow(byte[] dispParaBuffer, int dispParaBufferLen) {
            if (mEventHandler != null) {
                // The length goes in arg1 and the array in obj, with arg2 set to 0.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONKEYBOARD_SHOW, dispParaBufferLen, 0, dispParaBuffer));
            }
        }

        @Override
        public void onKeyboardInput(int key) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONKEYBOARD_INPUT, key, 0));
            }
        }

        @Override
        public void onPedPinBlockRet(int ret, byte[] pinblock) {
            if (mEventHandler != null) {
                // ret goes in arg1 and pinblock in obj; the handler casts obj back to byte[].
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_PINBLOCK_RET, ret, 0, pinblock));
            }
        }

        @Override
        public void onPedVerifyPin(int ret, byte[] retOds) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_VERIFY_PIN, ret, 0, retOds));
            }
        }

        @Override
        public void onHwSelfCheckRet(int mask, int ret) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONHW_SELFCHECK_RET, mask, ret));
            }
        }

        @Override
        public void onHwSensorTriggered(int sensorBitmap, byte[] sensorValue, byte[] triggerTime) {
            if (mEventHandler != null) {
                // A Bundle is used because one Message obj can hold only one object, and this
                // event carries two arrays.
                Bundle b = new Bundle();
                b.putByteArray("sensorValue", sensorValue);
                b.putByteArray("triggerTime", triggerTime);
                // sensorBitmap goes in arg1 beside the Bundle.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONHW_SENSOR_TRIGGERED, sensorBitmap, 0, b));
            }
        }

        @Override
        public void onPedKeyManageRet(int ret) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_KEY_MANAGE, ret, 0));
            }
        }

    }

    /**
     * Callbacks run on the looper thread chosen when the instance was created. The sm argument is
     * always the singleton.
     */
    public interface EventListener {
        /**
         * what and extra are passed through from the service without interpretation.
         */
        void onInfo(POIHsmManage sm, int what, int extra);

        void onError(POIHsmManage sm, int what, int extra);

        /**
         * dispParaBufferLen is the length the service sent, not one computed from the array.
         */
        void onKeyboardShow(POIHsmManage sm, byte[] dispParaBuffer, int dispParaBufferLen);

        void onKeyboardInput(POIHsmManage sm, int key);

        void onPedPinBlockRet(POIHsmManage sm, int ret, byte[] pinblock);

        void onPedVerifyPin(POIHsmManage sm, int ret, byte[] retOds);

        /**
         * mask and ret arrive in that order, as unpacked from arg1 and arg2.
         */
        void onHwSelfCheckRet(POIHsmManage sm, int mask, int ret);

        /**
         * sensorValue and triggerTime are null if the Bundle lacked the matching key.
         */
        void onHwSensorTriggered(POIHsmManage sm, int sensorBitmap, byte[] sensorValue, byte[] triggerTime);

        void onPedKeyManageRet(POIHsmManage sm, int ret);
    }
}
