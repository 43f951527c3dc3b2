/*
 * Client-side wrapper that forwards Mifare card operations (open, detect, authenticate, block read
 * and write, value-block arithmetic, card removal, close) to a remote reader service obtained from
 * an IBinder. Each instance keeps its own opened flag. open sets it only when the service returns
 * 0, and close clears it only on 0. Every other operation returns -1 or null without calling the
 * service while the flag is false, so callers must run open first, then detect or auth and block
 * access, then close. A RemoteException is turned into -1 or null, while a null service proxy
 * makes each public method throw NullPointerException.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

/**
 * 类名：PosMifareCardReader 描述：Mifare卡读写控制类 <br/>
 */
public class PosMifareCardReader {
    /**
     * Service proxy from Stub.asInterface; each public method checks it first and throws
     * NullPointerException when it is null instead of returning an error code.
     */
    private IPosMifareCardReaderImpl mCardReader;
    /**
     * Local record of whether open succeeded through this instance; it is never read back from the
     * service, so it reflects only calls made here.
     */
    private boolean mDeviceOpened;
    /**
     * Token created once per instance and passed to both open and close, so the service receives
     * the same object at both ends of a session.
     */
    private IBinder mCb;

    private static final String TAG = "PosMifareCardReader";

    /**
     * Card types are bit flags that can be OR-ed together: ULTRALIGHT | CLASSIC gives 0x01 | 0x02
     * = 0x03, and each type has its own bit, up to DESFIRE at 0x08.
     */
    public static final int CARD_TYPE_NONE              = 0x00;       // 位图表示
    public static final int CARD_TYPE_MIFARE_ULTRALIGHT = 0x01;
    public static final int CARD_TYPE_MIFARE_CLASSIC    = 0x01 << 1;
    public static final int CARD_TYPE_MIFARE_PLUS       = 0x01 << 2;
    public static final int CARD_TYPE_MIFARE_DESFIRE    = 0x01 << 3;

    /**
     * Key types are character codes passed to auth as ints, so AUTH_KEY_TYPE_CLASSIC_A holds the
     * value of 'A', which is 65.
     */
    public static final int AUTH_KEY_TYPE_CLASSIC_A = 'A';
    public static final int AUTH_KEY_TYPE_CLASSIC_B = 'B';
    public static final int AUTH_KEY_TYPE_TDES      = 'T';
    public static final int AUTH_KEY_TYPE_AES       = 'S';

    /**
     * These character-code modes suit detectEx(int), which turns each one back into a
     * one-character string before calling the service.
     */
    public static final int CARDREADER_DETECT_MODE_M = 'M'; // 只检测M1卡
    public static final int CARDREADER_DETECT_MODE_N = 'N'; // 检测M1和UL卡
    public static final int CARDREADER_DETECT_MODE_X = 'X'; // 全检测

    /**
     * Value-block operation codes are the character codes of '+', '-' and '>', passed unchanged to
     * the service as opType.
     */
    public static final int OPERATE_BLK_TYPE_ADD = '+'; // 数值块运算（增加）
    public static final int OPERATE_BLK_TYPE_SUBSTRACT = '-'; // 数值块运算（减少）
    public static final int OPERATE_BLK_TYPE_TRANSFER = '>'; // 数值块运算（转移）

    /**
     * Protected, so only code in this package or a subclass can create one; the reader starts
     * closed and needs open before any card command.
     */
    protected PosMifareCardReader(IBinder binder) {
        mCardReader = IPosMifareCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * 方法名：open
     * 描述：打开MIFARE卡设备（尝试CLASSIC卡）
     * @return 0：成功；负值：失败
     */
    public int open() {
        // Opens with only the CLASSIC bit set (0x02), so Ultralight, Plus or DESFire cards need
        // the open(int) overload with their flags.
        return open(CARD_TYPE_MIFARE_CLASSIC);
    }

    /**
     * 方法名：open
     * 描述：打开卡设备
     * @param cardType 卡类型（可以是多种类型的组合，例如 CARD_TYPE_MIFARE_ULTRALIGHT | CARD_TYPE_MIFARE_CLASSIC）
     * @return 0：成功；负值：失败
     */
    public int open(int cardType) {
        if (mCardReader != null) {
            int ret = -1;

            // A second open on an already opened instance is refused locally and returns -1
            // without contacting the service.
            if (mDeviceOpened) {
                PosLog.e(TAG, "open:: device is already opened!");
            } else {
                try {
                    ret = mCardReader.open(cardType, mCb);
                    // Only a result of exactly 0 marks the reader as opened; any other code, or a
                    // RemoteException that leaves ret at -1, keeps it closed.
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
     * @return 0：检测到MIFARE卡；负值：未检测到MIFARE卡或卡失效
     */
    public int detect() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "detect:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.detect();
            } catch (RemoteException ex) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：getCardReaderInfo
     * 描述：获取检测到的卡信息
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
     * @return 0：成功；负值：失败
     */
    public int transmitApdu(byte[] inBuf, PosByteArray rspBuf) {
        // The null proxy is checked before the opened flag, so a missing proxy throws even when
        // the reader is closed.
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.transmitApdu(inBuf, rspBuf);
        } catch (RemoteException ex) {
            return -1;
        }
    }

    /**
     * 方法名：transmitRawCmd
     * 描述：发送MIFARE原始指令
     * @param reqBuf：输入字节数组，用于装载原始指令
     * @param rspBuf：输出字节引用，用于装载应答指令
     * @return 0：成功；负值：失败
     */
    public int transmitRawCmd(byte[] reqBuf, PosByteArray rspBuf) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }

        try {
            // Forwards reqBuf and rspBuf through the service's transmitApdu call, the same entry
            // point that transmitApdu uses.
            return mCardReader.transmitApdu(reqBuf, rspBuf);
        } catch (RemoteException ex) {
            return -1;
        }
    }

    /**
     * 方法名：auth
     * 描述：MIFARE卡认证（不指定uid）
     * @param keyType：密钥类型（AUTH_KEY_TYPE_CLASSIC_A，AUTH_KEY_TYPE_CLASSIC_B）
     * @param blkNo：认证块编号
     * @param keyBuf：密钥
     * @return 0：成功；负值：失败
     */
    public int auth(int keyType, int blkNo, byte[] keyBuf) {
        // Passing null for serialNum authenticates without naming a card UID.
        return auth(keyType, blkNo, keyBuf, null);
    }

    /**
     * 方法名：auth
     * 描述：MIFARE卡认证
     * @param keyType：密钥类型（AUTH_KEY_TYPE_CLASSIC_A，AUTH_KEY_TYPE_CLASSIC_B）
     * @param blkNo：认证块编号
     * @param keyBuf：密钥
     * @param serialNum：指定的卡uid，可以为NULL
     * @return 0：成功；负值：失败
     */
    public int auth(int keyType, int blkNo, byte[] keyBuf, byte[] serialNum) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "auth:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.auth(keyType, blkNo, keyBuf, serialNum);
        } catch (RemoteException ex) {
            return -1;
        }
    }

    /**
     * 方法名：read
     * 描述：读指定块（16字节）
     * @param blkNo：块编号
     * @param rspBuf：输出字节引用，用于装载块数据
     * @return 0：成功；负值：失败
     */
    public int read(int blkNo, PosByteArray rspBuf) {
        // Reads with index 0 and a length of 16 bytes, one full block.
        return read(0, blkNo, 16, rspBuf);
    }

    /**
     * 方法名：read
     * 描述：读指定块（指定长度）
     * @param blkNo：块编号
     * @param len：读取字节长度
     * @param rspBuf：输出字节引用，用于装载块数据
     * @return 0：成功；负值：失败
     */
    public int read(int blkNo, int len, PosByteArray rspBuf) {
        // Uses index 0, so only blkNo and len need to be chosen.
        return read(0, blkNo, len, rspBuf);
    }

    /**
     * 方法名：read
     * 描述：读指定块（指定长度）
     * @param index：待机卡，该参数有效
     * @param blkNo：块编号
     * @param len：读取字节长度
     * @param rspBuf：输出字节引用，用于装载块数据
     * @return 0：成功；负值：失败
     */
    public int read(int index, int blkNo, int len, PosByteArray rspBuf) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "read:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.read(index, blkNo, len, rspBuf);
        } catch (RemoteException ex) {
            return -1;
        }
    }

    /**
     * 方法名：write
     * 描述：写指定块
     * @param blkNo：块编号
     * @param buffer：待写入的数据
     * @return 0：成功；负值：失败
     */
    public int write(int blkNo, byte[] buffer) {
        // Writes with index 0, the same default the read overloads use.
        return write(0, blkNo, buffer);
    }

    /**
     * 方法名：write
     * 描述：写指定块
     * @param index：待机卡，该参数有效
     * @param blkNo：块编号
     * @param buffer：待写入的数据
     * @return 0：成功；负值：失败
     */
    public int write(int index, int blkNo, byte[] buffer) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "write:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.write(index, blkNo, buffer);
        } catch (RemoteException ex) {
            return -1;
        }
    }

    /**
     * 方法名：operate
     * 描述：数值块运算
     * @param opType：运算类型（OPERATE_BLK_TYPE_ADD, OPERATE_BLK_TYPE_SUBSTRACT, OPERATE_BLK_TYPE_TRANSFER）
     * @param srcBlkNo：用于计算的数值块编号
     * @param dstBlkNo：存放计算结果的块（ADD和SUB时，指定值和srcBlkNo相同即可）
     * @param money：数值
     * @return 0：成功；负值：失败
     */
    public int operate(int opType, int srcBlkNo, int dstBlkNo, int money) {
        // The int amount is converted with PosUtils.intToBytesLe and sent with index 0, so callers
        // of this overload do not build the value bytes themselves.
        return operate(opType, 0, srcBlkNo, dstBlkNo, PosUtils.intToBytesLe(money));
    }

    /**
     * 方法名：operate
     * 描述：数值块运算
     * @param opType：运算类型（OPERATE_BLK_TYPE_ADD, OPERATE_BLK_TYPE_SUBSTRACT, OPERATE_BLK_TYPE_TRANSFER）
     * @param srcBlkNo：用于计算的数值块编号
     * @param dstBlkNo：存放计算结果的块（ADD和SUB时，指定值和srcBlkNo相同即可）
     * @param buffer：数值
     * @return 0：成功；负值：失败
     */
    public int operate(int opType, int srcBlkNo, int dstBlkNo, byte[] buffer) {
        // Sends index 0 with the caller's ready-made value bytes.
        return operate(opType, 0, srcBlkNo, dstBlkNo, buffer);
    }

    /**
     * 方法名：operate
     * 描述：数值块运算
     * @param opType：运算类型（OPERATE_BLK_TYPE_ADD, OPERATE_BLK_TYPE_SUBSTRACT, OPERATE_BLK_TYPE_TRANSFER）
     * @param index：待机卡，该参数有效
     * @param srcBlkNo：用于计算的数值块编号
     * @param dstBlkNo：存放计算结果的块（ADD和SUB时，指定值和srcBlkNo相同即可）
     * @param buffer：数值
     * @return 0：成功；负值：失败
     */
    public int operate(int opType, int index, int srcBlkNo, int dstBlkNo, byte[] buffer) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "operate:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.operate(opType, index, srcBlkNo, dstBlkNo, buffer);
        } catch (RemoteException ex) {
            return -1;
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
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.removeCard(mode, channel);
        } catch (RemoteException ex) {
            return -1;
        }
    }
    
    /**
     * 方法名：close
     * 描述：关闭MIFARE卡设备
     * @return 0：成功；负值：失败
     */
    public int close() {
        if (mCardReader != null) {
            int ret = -1;

            // Closing a reader that was never opened, or is already closed, logs and returns -1
            // without calling the service.
            if (!mDeviceOpened) {
                PosLog.e(TAG, "close:: device is not opened!");
            } else {
                try {
                    ret = mCardReader.close(mCb);
                    // The flag clears only on a 0 result; a non-zero result or a RemoteException
                    // leaves the reader counted as open, so close can be retried.
                    mDeviceOpened = (ret == 0) ? false : true;
                } catch (RemoteException ex) {

                }
            }

            return ret;
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public int detectEx(int mode) {
        // The int is sent as the single character it encodes, e.g. 'M' becomes "M". It is not
        // sent as its decimal text.
        return detectEx(String.valueOf((char) mode));
    }

    /**
     * 方法名：detectEx
     * 描述：MIFARE卡检测扩展函数
     * @param mode：检测代码
     * @return 0：检测到MIFARE卡；负值：未检测到MIFARE卡或卡失效
     */
    public int detectEx(String mode) {
        // Same guard order as detect: a null proxy throws, a closed reader returns -1, and a
        // RemoteException becomes -1.
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "detectEx:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.detectEx(mode);
            } catch (RemoteException ex) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * 方法名：setCardType
     * 描述：设置当前优先检测的卡类型
     * @param cardType
     * @return 0：检测到MIFARE卡；负值：未指定类型的MIFARE卡或卡失效
     */
    public int setCardType(int cardType) {
        // Needs an opened reader and forwards cardType to the service unchanged.
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "setCardType:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.setCardType(cardType);
            } catch (RemoteException ex) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }


}
