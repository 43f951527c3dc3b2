package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

/**
 *  IccCardReader class interface.
 */
public class PosIccCardReader {

    private final static String TAG = "PosIccCardReader";
    private IPosIccCardReaderImpl mCardReader;
    private boolean mDeviceOpened;
    private IBinder mCb;

    /**
     * Wraps the binder in the service interface. A null binder leaves mCardReader null, so every
     * public method then throws NullPointerException instead of returning an error code.
     */
    protected PosIccCardReader(IBinder binder) {
        mCardReader = IPosIccCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        // The same token is passed to the service on open and on close, so it is created once and
        // kept for the life of this object.
        mCb = new Binder();
    }

    /**
     *  check if the baudrate is valid.
     */
    private static boolean isValidBaudrate(int baudrate) {
        boolean valid = false;
        // Only the device codes 0x11, 0x12 and 0x13 are accepted, not literal rates. Passing 9600
        // is rejected.
        switch (baudrate) {
            case BAUD_RATE_9600:
            case BAUD_RATE_57600:
            case BAUD_RATE_115200:
                valid = true;
                break;
            default:
                valid = false;
        }
        return valid;
    }

    /**
     *  check if the power voltage is valid.
     */
    private static boolean isValidPowerVol(int voltage) {
        // Only the codes 0, 1 and 2 are accepted.
        if (voltage == CARD_POWER_VOL_5V || voltage == CARD_POWER_VOL_3V   ||
                voltage == CARD_POWER_VOL_1_8V) {
            return true;
        }
        return false;
    }

    /**
     *  Open ICC device with default parameter.
     */
    public int open() {
        // A single leading zero byte with no TLV objects after it, so neither a baud rate nor a
        // voltage is requested.
        return open(new byte[]{0});
    }

    /**
     *  Open ICC device.
     *
     *  @param baudrate the baudrate
     *  @return 0 for success, other for failure.
     *  @see #BAUD_RATE_9600
     *  @see #BAUD_RATE_57600
     *  @see #BAUD_RATE_115200
     */
    public int open(int baudrate) {
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate);
            return -1;
        }
        // The byte cast cannot truncate, because every accepted code fits in one byte.
        byte[] baudrateTlv = PosTlv.constructTlvObject(ICCARD_PARAM_TAG_BAUDRATE, (byte)baudrate);
        // One extra slot holds the leading zero byte. If the TLV is 3 bytes (tag, length, value),
        // param is 4 bytes.
        byte[] param = new byte[baudrateTlv.length + 1];
        param[0] = 0;
        System.arraycopy(baudrateTlv, 0, param, 1, baudrateTlv.length);
        return open(param);
    }

    /**
     *  Open ICC device.
     *
     *  @param baudrate the baudrate to be set
     *  @param voltage the card power voltage
     *  @return 0 for success, other for failure.
     *  @see #BAUD_RATE_9600
     *  @see #BAUD_RATE_57600
     *  @see #BAUD_RATE_115200
     *  @see #CARD_POWER_VOL_5V
     *  @see #CARD_POWER_VOL_3V
     *  @see #CARD_POWER_VOL_1_8V
     */
    public int open(int baudrate, int voltage) {
        if (!isValidBaudrate(baudrate) || !isValidPowerVol(voltage)) {
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate + ", voltage= " + voltage);
            return -1;
        }
        byte[] baudrateTlv = PosTlv.constructTlvObject(ICCARD_PARAM_TAG_BAUDRATE, (byte)baudrate);
        byte[] voltageTlv = PosTlv.constructTlvObject(ICCARD_PARAM_TAG_POWER_VOLTAGE, (byte)voltage);
        byte[] param = new byte[baudrateTlv.length + voltageTlv.length + 1];
        param[0] = 0;
        System.arraycopy(baudrateTlv, 0, param, 1, baudrateTlv.length);
        // The voltage TLV follows the baud TLV, past the leading byte. With two 3-byte TLVs it
        // starts at index 4 of a 7-byte array.
        System.arraycopy(voltageTlv, 0, param, baudrateTlv.length + 1, voltageTlv.length);
        return open(param);
    }

    /**
     *  Open ICC device.
     *
     *  @param voltage the card power voltage
     *  @return 0 for success, other for failure.
     *  @see #CARD_POWER_VOL_5V
     *  @see #CARD_POWER_VOL_3V
     *  @see #CARD_POWER_VOL_1_8V
     */
    public int openWithPowerVol(int voltage) {
        if (!isValidPowerVol(voltage)) {
            PosLog.e(TAG, "openWithPowerVol:: invalid parameters: voltage= " + voltage);
            return -1;
        }
        byte[] voltageTlv = PosTlv.constructTlvObject(ICCARD_PARAM_TAG_POWER_VOLTAGE, (byte)voltage);
        byte[] param = new byte[voltageTlv.length + 1];
        param[0] = 0;
        System.arraycopy(voltageTlv, 0, param, 1, voltageTlv.length);
        return open(param);
    }

    /**
     *  Open ICC device.
     *
     *  @param param The parameter used to initialize the card reader: one
     *               leading byte followed by TLV objects.
     *  @return 0 for success, other for failure.
     *  @see #ICCARD_PARAM_TAG_BAUDRATE
     *  @see #ICCARD_PARAM_TAG_POWER_VOLTAGE
     */
    public int open(byte[] param) {

        int ret = -1;
        if (mCardReader != null) {
            // A second open is refused with -1 without reaching the service, so close must succeed
            // first.
            if (mDeviceOpened) {
                PosLog.e(TAG, "open:: device is already opened!");
                return ret;
            }
            try {
                // param goes through unchecked. The overloads above build it as one leading byte
                // followed by TLV objects.
                ret = mCardReader.open(param, mCb);
                // The device is marked open only on a 0 result. A RemoteException leaves it closed
                // and returns -1.
                mDeviceOpened = (ret == 0);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     *  Detect if a card is present in the reader.
     *  @return the detection result, -1 on failure.
     */
    public int detect() {

        int ret = -1;
        if (mCardReader != null) {
            // Every operation other than open requires a successful open. Otherwise it returns -1,
            // null or nothing without calling the service.
            if (!mDeviceOpened) {
                PosLog.e(TAG, "detect:: device is not opened!");
                return ret;
            }
            try {
                ret = mCardReader.detect();
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     *  Reset the ICC card.
     *  @return 0 for success, other for failure.
     */
    public int reset() {
        int ret = -1;
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "reset:: device is not opened!");
                return ret;
            }
            try {
                ret = mCardReader.reset();
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     *  Request the card reader information.
     *  @return the card reader information.
     *  @see com.pos.sdk.cardreader.PosCardReaderInfo
     */
    public PosCardReaderInfo getCardReaderInfo() {
        // The result is null both when the device is not open and when the remote call fails, and
        // callers cannot tell these apart.
        PosCardReaderInfo info = null;
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
                return info;
            }
            try {
                info = mCardReader.getCardReaderInfo();
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return info;
    }

    /**
     *  Set the timeout for APDU transmission.
     * 
     *  @param timeout time out in millisecond.
     */
    public void setTransmitApduTimeout(long timeout) {

        // Failures here, including a remote error, are silent, since the method returns nothing.
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
                return;
            }
            try {
                mCardReader.setTransmitApduTimeout(timeout);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * Set data response type from ICC card.
     * @param type the response type
     */
    public void setTransmitApduGetRspType(int type) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
                return;
            }
            try {
                mCardReader.setTransmitApduGetRspType(type);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     *  Send data to ICC card.
     *
     *  @param inBuf The buffer that contain the data to send.
     *  @param outBuf The output buffer for received data.
     *  @param sw the returned status word.
     *  @return 0 for success, other for failure.
     *  @see com.pos.sdk.utils.PosByteArray
     */
    public int transmitApdu(byte[] inBuf, PosByteArray outBuf, PosByteArray sw) {

        int ret = -1;
        if (mCardReader != null) {
            // On this path outBuf and sw are not touched, so their contents mean nothing when -1
            // is returned.
            if (!mDeviceOpened) {
                PosLog.e(TAG, "transmitApdu:: device is not opened!");
                return ret;
            }
            try {
                ret = mCardReader.transmitApdu(inBuf, outBuf, sw);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     *  Close ICC device.
     *
     *  @return 0 for success, other for failure.
     */
    public int close() {
        int ret = -1;
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "close:: device is not opened!");
                return ret;
            }
            try {
                ret = mCardReader.close(mCb);
                // A failed close keeps the device marked open so close can be retried. A
                // RemoteException also leaves it marked open.
                mDeviceOpened = (ret != 0);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     *  Set the baudrate for ICC device.
     *
     *  @param baudrate the baudrate
     *  @return 0 for success, other for failure.
     *  @see #BAUD_RATE_9600
     *  @see #BAUD_RATE_57600
     *  @see #BAUD_RATE_115200
     */
    public int setBaudrate(int baudrate) {
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "setBaudrate:: invalid parameters: voltage= " + baudrate);
            return -1;
        }
        // This builds the same buffer as open(int) but sends it through setParameters, so the
        // device must already be open.
        byte[] baudrateTlv = PosTlv.constructTlvObject(ICCARD_PARAM_TAG_BAUDRATE, (byte)baudrate);
        byte[] param = new byte[baudrateTlv.length + 1];
        param[0] = 0;
        System.arraycopy(baudrateTlv, 0, param, 1, baudrateTlv.length);

        return setParameters(param);
    }

    /**
     *  Set the power voltage for ICC device.
     *
     *  @param voltage the card power voltage
     *  @return 0 for success, other for failure.
     *  @see #CARD_POWER_VOL_5V
     *  @see #CARD_POWER_VOL_3V
     *  @see #CARD_POWER_VOL_1_8V
     */
    public int setPowerVol(int voltage) {
        if (!isValidPowerVol(voltage)) {
            PosLog.e(TAG, "setPowerVol:: invalid parameters: voltage= " + voltage);
            return -1;
        }
        // This builds the same buffer as openWithPowerVol, applied to an already opened device.
        byte[] voltageTlv = PosTlv.constructTlvObject(ICCARD_PARAM_TAG_POWER_VOLTAGE, (byte)voltage);
        byte[] param = new byte[voltageTlv.length + 1];
        param[0] = 0;
        System.arraycopy(voltageTlv, 0, param, 1, voltageTlv.length);

        return setParameters(param);
    }

    /**
     *  Set the parameters for ICC device.
     *
     *  @param param The parameters for the card reader: one leading byte
     *               followed by TLV objects.
     *  @return 0 for success, other for failure.
     */
    public int setParameters(byte[] param) {

        int ret = -1;
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "setParameters:: device is not opened!");
                return ret;
            }
            try {
                // param is not checked here, so its layout must match what open accepts.
                ret = mCardReader.setParameters(param);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     * These are device codes, not physical values. The tags mark the TLV objects inside the open
     * and setParameters buffers.
     */
    private static final int BAUD_RATE_9600                  = 0x11;
    private static final int BAUD_RATE_57600                 = 0x12;
    private static final int BAUD_RATE_115200                = 0x13;
    private static final int CARD_POWER_VOL_5V               = 0x00;
    private static final int CARD_POWER_VOL_3V               = 0x01;
    private static final int CARD_POWER_VOL_1_8V             = 0x02;
    private static final int ICCARD_PARAM_TAG_BAUDRATE       = 0x41;
    private static final int ICCARD_PARAM_TAG_POWER_VOLTAGE  = 0x42;
}
