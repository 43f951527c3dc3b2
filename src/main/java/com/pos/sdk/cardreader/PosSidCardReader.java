/*
 * Wraps a remote SID card reader service. Open sends a per-instance Binder token; detect, reader
 * info, command transmission, card removal, parameter get/set and close are refused with -1 or
 * null until open succeeds. Every method that reaches the remote interface throws
 * NullPointerException when it is null and turns RemoteException into -1 or null. Reader settings
 * travel through the nested Parameters class, which holds typed values under string keys. It is
 * flattened for setParameters and rebuilt with unflatten from the service's reply in
 * getParameters.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

// sid卡 读写类
public class PosSidCardReader {											
    private static final String TAG = "PosSidCardReader";

    /**
     * Remote proxy; each method that reaches it throws NullPointerException when it is null.
     */
    private IPosSidCardReaderImpl mCardReader;
    /**
     * There is no system-property bypass here: while this is true, a second open always returns -1
     * without calling the service.
     */
    private boolean mDeviceOpened;
    /**
     * The same token is handed to open and close so the service can pair the two calls.
     */
    private IBinder mCb;

    protected PosSidCardReader(IBinder binder) {
        mCardReader = IPosSidCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    public int open() {
        if (mCardReader != null) {
            if (mDeviceOpened) {
                PosLog.e(TAG, "open:: device is already opened!");
                return -1;
            }

            // Starts at -1, so a RemoteException yields -1 and leaves the device marked closed.
            int errCode = -1;
            try {
                errCode = mCardReader.open(mCb);
                mDeviceOpened = (errCode == 0) ? true : false;
            } catch (RemoteException e) {
            }
            return errCode;
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 检测sid卡
     * @return 设备未打开或远程调用失败时返回 -1
     */
    public int detect() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "detect:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.detect();
            } catch (RemoteException e) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 获取SID卡的信息。
     * @return 读卡器信息，设备未打开或远程调用失败时返回null
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
                return null;
            }

            try {
                return mCardReader.getCardReaderInfo();
            } catch (RemoteException e) {
                return null;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public int transmitCmd(byte[] reqBuf, PosByteArray rspBuf) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "transmitCmd:: device is not opened!");
                return -1;
            }

            try {
                // The status comes straight from the service; -1 also covers not opened and remote
                // failure.
                return mCardReader.transmitCmd(reqBuf, rspBuf);
            } catch (RemoteException e) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public int transmitRawCmd(byte[] inBuf, PosByteArray rspBuf) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.transmitRawCmd(inBuf, rspBuf);
            } catch (RemoteException e) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public int removeCard() {
        // Both mode and channel are sent as -1; what -1 selects is decided by the service.
        return removeCard(-1, -1);
    }

    public int removeCard(int mode) {
        // Only the channel defaults to -1 here; mode is passed through unchanged.
        return removeCard(mode, -1);
    }


    public int removeCard(int mode, int channel) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "removeCard:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.removeCard(mode, channel);
            } catch (RemoteException e) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public int close() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "close:: device is not opened!");
                return -1;
            }

            // A RemoteException leaves errCode at -1 and the device still marked opened.
            int errCode = -1;
            try {
                errCode = mCardReader.close(mCb);
                // Only a 0 result marks the reader closed; any failure keeps the session so close
                // can be retried.
                mDeviceOpened = (errCode != 0) ? true : false;
            } catch (RemoteException e) {
            }
            return errCode;
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 设置SID读取参数。
     * @param params 读卡参数
     * @return 设备未打开或远程调用失败时返回 -1
     */
    public int setParameters(Parameters params) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "setParameters:: device is not opened!");
                return -1;
            }

            try {
                // params must be non-null. A null argument throws NullPointerException from
                // flatten, which is not caught here.
                return mCardReader.setParameters(params.flatten());
            } catch (RemoteException e) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public Parameters getParameters() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getParameters:: device is not opened!");
                return null;
            }

            try {
                // A fresh object is built on every call, so changes made by the caller reach the
                // service only through setParameters.
                Parameters parameters = new Parameters();
                parameters.unflatten(mCardReader.getParameters());
                return parameters;
            } catch (RemoteException e) {
                return null;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }



    /**
     * Typed accessors over the key-value store of PosParameters, with every key prefixed "sid-".
     * What a getter returns for a key that was never set is decided by getInt or getBoolean in the
     * base class.
     */
    public static class Parameters extends PosParameters {
        public static final String KEY_TYPE                 = "sid-type";                   // 卡类型
        public static final String KEY_READER_RATE          = "sid-reader-rate";            // 读卡器速率
        public static final String KEY_CARD_RATE            = "sid-card-rate";              // SID卡速率
        public static final String KEY_FRAME_MODE           = "sid-frame-mode";             // 帧模式
        public static final String KEY_FRAME_WAIT_TIME      = "sid-frame-wait-time";        // 帧等待时间
        public static final String KEY_FRAME_GUARD_TIME     = "sid-frame-guard-time";       // 帧保护时间
        public static final String KEY_FRAME_SIZE           = "sid-frame-size";             // 帧大小
        public static final String KEY_CRC_ENABLE           = "sid-crc-enable";             // CRC enable

        public void setType(int type) {
            set(KEY_TYPE, type);
        }
        public int getType() {
            return getInt(KEY_TYPE);
        }

        public void setReaderRate(int rate) {
            set(KEY_READER_RATE, rate);
        }

        public int getReaderRate() {
            return getInt(KEY_READER_RATE);
        }

        public void setCardRate(int rate) {
            set(KEY_CARD_RATE, rate);
        }

        public int getCardRate() {
            return getInt(KEY_CARD_RATE);
        }

        public void setFrameMode(int mode) {
            set(KEY_FRAME_MODE, mode);
        }

        public int getFrameMode() {
            return getInt(KEY_FRAME_MODE);
        }

        public void setFrameWaitTime(int fwt) {
            set(KEY_FRAME_WAIT_TIME, fwt);
        }

        public int getFrameWaitTime() {
            return getInt(KEY_FRAME_WAIT_TIME);
        }

        public void setFrameGuardTime(int fgt) {
            set(KEY_FRAME_GUARD_TIME, fgt);
        }

        public int getFrameGuardTime() {
            return getInt(KEY_FRAME_GUARD_TIME);
        }

        public void setFrameSize(int size) {
            set(KEY_FRAME_SIZE, size);
        }

        public int getFrameSize() {
            return getInt(KEY_FRAME_SIZE);
        }

        public void setCrcEnable(boolean enable) {
            set(KEY_CRC_ENABLE, enable);
        }

        /**
         * The CRC flag is stored as a boolean, unlike the other keys, which are ints.
         */
        public boolean getCrcEnable() {
            return getBoolean(KEY_CRC_ENABLE);
        }
    }
}
