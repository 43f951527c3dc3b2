/*
 * Client-side wrapper that forwards contactless card operations (open, detect, card info, APDU and
 * raw command exchange, current read mode, card removal, close) to a remote reader service
 * obtained from an IBinder. It keeps a local opened flag that is set only when open returns 0 and
 * cleared only when close returns 0. Guarded operations return -1 or null without contacting the
 * service while the flag is false, and cardEmulationWriteData is the one call made without that
 * check. A null proxy throws NullPointerException, and a RemoteException is reported as -1 or
 * null.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * 类名：PosPiccCardReader 描述：通用非接卡读卡器控制类 <br/>
 */
public class PosPiccCardReader {
    /**
     * Service proxy from Stub.asInterface; every public method throws NullPointerException when it
     * is null.
     */
    private IPosPiccCardReaderImpl mCardReader;
    private boolean mDeviceOpened;
    /**
     * Token created once per instance and handed to both open and close, so the service sees the
     * same object for the whole session.
     */
    private IBinder mCb;

    private static final String TAG = "PosPiccCardReader";

    /**
     * Detect modes mix small numeric codes (0 for ISO14443, 1 for EMV) with the character codes of
     * 'A' and 'B'; detect takes a String, so these ints are not passed to it directly here.
     */
    public static final int CARDREADER_DETECT_MODE_ISO14443 = 0; // 按照ISO14443标准进行检测
    public static final int CARDREADER_DETECT_MODE_EMV = 1; // 按照EMV标准进行检测
    public static final int CARDREADER_DETECT_MODE_A = 'A'; // 只检测A类型卡
    public static final int CARDREADER_DETECT_MODE_B = 'B'; // 只检测B类型卡

    protected PosPiccCardReader(IBinder binder) {
        mCardReader = IPosPiccCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * 方法名：open
     * 描述：打开非接读卡器设备
     * @return 0：成功；负值：失败
     */
    public int open() {
        if (mCardReader != null) {
            int ret = -1;

            // A repeated open is refused locally and returns -1 without a service call.
            if (mDeviceOpened) {
                PosLog.e(TAG, "open:: device is already opened!");
            } else {
                try {
                    ret = mCardReader.open(mCb);
                    // Only a result of exactly 0 marks the reader as opened; a failure code or a
                    // RemoteException, which leaves ret at -1, keeps it closed.
                    mDeviceOpened = (ret == 0) ? true : false;
                } catch (RemoteException ex) {

                }
            }

            return ret;
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：detect
     * 描述：IC卡检测
     * @return 0：检测到非接卡；负值：未检测到非接卡或卡失效
     */
    public int detect() {
        // Passes null as the mode string, so no detection code is sent.
        return detect(null);
    }

    /**
     * 方法名：detect
     * 描述：IC卡检测扩展函数
     * @param mode：检测代码
     * @return 0：检测到非接卡；负值：未检测到非接卡或卡失效
     */
    public int detect(String mode) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "detect:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.detect(mode);
            } catch (RemoteException ex) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：getCardReaderInfo
     * 描述：获取检测到的非接卡信息
     * @return PosCardReaderInfo, 检测到卡的信息，失败返回null
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
                return null;
            }

            try {
                return mCardReader.getCardReaderInfo();
            } catch (RemoteException ex) {
                return null;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：transmitApdu
     * 描述：发送APDU指令
     * @param inBuf：输入字节数组，用于装载APDU指令
     * @param rspBuf：输出字节引用，用于装载应答APDU
     * @param swBuf：输出字节引用，用于装载卡返回的SW
     * @return 0：成功；负值：失败
     */
    public int transmitApdu(byte[] inBuf, PosByteArray rspBuf, PosByteArray swBuf) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "transmitApdu:: device is not opened!");
                return -1;
            }

            try {
                // The card's status word goes into its own swBuf holder, separate from the
                // response data in rspBuf.
                return mCardReader.transmitApdu(inBuf, rspBuf, swBuf);
            } catch (RemoteException ex) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：transmitRawCmd
     * 描述：发送Raw cmd 类似于PBOC transmitApdu
     * @param inBuf：输入字节数组，用于装载APDU指令
     * @param rspBuf：输出字节引用，用于装载应答APDU
     * @return 0：成功；负值：失败
     */
    public int transmitRawCmd(byte[] inBuf, PosByteArray rspBuf) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
                return -1;
            }

            try {
                // Uses the service's own transmitRawCmd entry point with a single response holder
                // and no separate status-word buffer.
                return mCardReader.transmitRawCmd(inBuf, rspBuf);
            } catch (RemoteException ex) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：getCurrentOperation
     * 描述：获取当前类型的读卡方式
     * @return >0：当前类型的读卡方式，见定义PosCardReader_Intf.h中的下列宏定义<br>
     *         CARDREADER_DETECT_MODE_MAG磁条卡 <br>
     *         CARDREADER_DETECT_MODE_IC IC卡 <br>
     *         CARDREADER_DETECT_MODE_PICC_TYPE_A 非接A类型卡 <br>
     *         CARDREADER_DETECT_MODE_PICC_TYPE_B 非接B类型卡 <br>
     *         0：未检测过；负值：获取失败
     */
    public int getCurrentOperation() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getCurrentOperation:: device is not opened!");
                return -1;
            }

            try {
                // The service's code is returned unchanged; 0 here means no detection has run yet,
                // so callers should not read 0 as success.
                return mCardReader.getCurrentOperation();
            } catch (RemoteException ex) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：removeCard
     * 描述：提示移除卡
     * @return 0：成功；负值：失败
     */
    public int removeCard() {
        // Fills both mode and channel with -1 when neither is given.
        return removeCard(-1, -1);
    }

    /**
     * 方法名：removeCard
     * 描述：提示移除卡
     * @param mode：检测对象
     * @return 0：成功；负值：失败
     */
    public int removeCard(int mode) {
        // Fills channel with -1 when only mode is given.
        return removeCard(mode, -1);
    }

    /**
     * 方法名：removeCard
     * 描述：提示移除卡
     * @param mode：检测对象（OSD_DISPLAY_MODE_CHARGE：扣费；OSD_DISPLAY_MODE_RECHARGE：充值；OSD_DISPLAY_MODE_BALANCE：余额）
     * @param channel：通道
     * @return 0：成功；负值：失败
     */
    public int removeCard(int mode, int channel) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "removeCard:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.removeCard(mode, channel);
            } catch (RemoteException ex) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }
    
    /**
     * 方法名：close
     * 描述：关闭非接读卡器设备
     * @return 0：成功；负值：失败
     */
    public int close() {
        if (mCardReader != null) {
            int ret = -1;

            // Closing a reader that is not open logs and returns -1 without calling the service.
            if (!mDeviceOpened) {
                PosLog.e(TAG, "close:: device is not opened!");
            } else {
                try {
                    ret = mCardReader.close(mCb);
                    // The flag clears only on a 0 result, so after a failed close the reader still
                    // counts as open and close can be retried.
                    mDeviceOpened = (ret == 0) ? false : true;
                } catch (RemoteException ex) {

                }
            }

            return ret;
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：cardEmulationWriteData
     * 描述：notify 类名, 写入当前读卡器
     * @return 0：成功；负值：失败
     */
    public int cardEmulationWriteData(int timeout, String uri){
           // No opened check here, so this call reaches the service even before open or after
           // close; only a null proxy or a RemoteException stops it.
           if (mCardReader != null){
               try {
                   return mCardReader.cardEmulationWriteData(timeout, uri);
               } catch (RemoteException ex){
                   return -1;
               }
           }else {
               throw new NullPointerException("mCardReader is null!!");
           }
    }
}
