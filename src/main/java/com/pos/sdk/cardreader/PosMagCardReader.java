package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;

/**
 * MagCardReader class interface. The magnetic card reader device can be used
 * for reading the card track data and KSN.
 */
public class PosMagCardReader {

    private final static String TAG = "PosMagCardReader";
    private IPosMagCardReaderImpl mCardReader;
    private boolean mDeviceOpened;
    private IBinder mCb;

    /**
     * A null binder leaves mCardReader null, so every public method then throws
     * NullPointerException.
     */
    protected PosMagCardReader(IBinder binder) {
        mCardReader = IPosMagCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        // One token per object, handed to the service on both open and close.
        mCb = new Binder();
    }

    /**
     *  Open magnetic card reader device.
     *
     *  This method is used for opening the magnetic card reader device to read
     *  card information plain text.
     *
     *  @return 0 for success, other for failure.
     */
    public int open() {
        // Plain data type. Key type, key index and mode are all -1 and the init vector is null,
        // and all of these reach the service as they are.
        return open(CARDREADER_DATA_TYPE_PLAIN, -1, -1, -1, (byte)0x30,
                (byte[])null);
    }

    /**
     *  Open magnetic card reader device.
     *
     *  This method is used for opening the magnetic card reader device to read
     *  card information encrypted with cryptographic algorithms.
     *
     *  @param keyType the type of key.
     *  @param keyIndex the index of key.
     *  @param mode the mode of cryptographic algorithms.
     *  @param padding the padding used for cryptographic algorithms.
     *  @param initVector the initial vector used for cryptographic algorithms.
     *  @return 0 for success, other for failure.
     *  @see #CARDREADER_KEY_TYPE_DUKPT_DATA_REQUEST
     *  @see #CARDREADER_KEY_TYPE_DUKPT_DATA_RESPONSE
     *  @see #CARDREADER_KEY_TYPE_DUKPT_PIN
     *  @see #CARDREADER_KEY_TYPE_DUKPT_MAC
     *  @see #CARDREADER_MODE_ECB
     *  @see #CARDREADER_MODE_CBC
     */
    public int open(int keyType, int keyIndex, int mode, byte padding,
                        byte[] initVector) {
        // The data type is always the generic encrypt type. The ZIOSK and TRANSARMOR types are
        // reachable only through the six-argument open.
        return open(CARDREADER_DATA_TYPE_ENCRYPT, keyType, keyIndex, mode,
                padding, initVector);
    }

    /**
     *  Open magnetic card reader device.
     *
     *  This method is used for opening the magnetic card reader device.
     *
     *  @param dataType The type of data.
     *  @param keyType the type of key.
     *  @param keyIndex the index of key.
     *  @param mode the mode of cryptographic algorithms.
     *  @param padding the padding used for cryptographic algorithms.
     *  @param initVector the initial vector used for cryptographic algorithms.
     *  @return 0 for success, other for failure.
     *  @see #CARDREADER_DATA_TYPE_PLAIN
     *  @see #CARDREADER_DATA_TYPE_ENCRYPT
     *  @see #CARDREADER_DATA_TYPE_ENCRYPT_ZIOSK
     *  @see #CARDREADER_DATA_TYPE_ENCRYPT_TRANSARMOR
     *  @see #CARDREADER_KEY_TYPE_DUKPT_DATA_REQUEST
     *  @see #CARDREADER_KEY_TYPE_DUKPT_DATA_RESPONSE
     *  @see #CARDREADER_KEY_TYPE_DUKPT_PIN
     *  @see #CARDREADER_KEY_TYPE_DUKPT_MAC
     *  @see #CARDREADER_MODE_ECB
     *  @see #CARDREADER_MODE_CBC
     */
    public int open(int dataType, int keyType, int keyIndex, int mode,
            byte padding, byte[] initVector) {

        int ret = -1;
        if (mCardReader != null) {
            // A second open is refused with -1 without reaching the service.
            if (mDeviceOpened) {
                PosLog.e(TAG, "open:: device is already opened!");
                return ret;
            }
            try {
                // None of the arguments are checked here. They reach the service unchanged,
                // including a null initVector.
                ret = mCardReader.open(dataType, keyType, keyIndex,
                        mode, padding, initVector, mCb);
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
     *
     *  This method is used for polling whether any card is swiped on the device.
     *
     *  @return the detection result, -1 on failure.
     */
    public int detect() {

        int ret = -1;
        if (mCardReader != null) {
            // Every read requires a successful open. Otherwise it returns -1 or null without
            // calling the service.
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
     *  Get magnetic card reader information.
     *
     *  @return Card reader information, or null on failure.
     *  @see com.pos.sdk.cardreader.PosCardReaderInfo
     */
    public PosCardReaderInfo getCardReaderInfo() {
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
     *  Get magnetic card track data.
     *
     *  @param trackNo the track index.
     *  @return the track data, or null on failure.
     */
    public byte[] getTraceData(int trackNo) {
        byte[] ret = null;
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getTraceData:: device is not opened!");
                return ret;
            }
            try {
                // trackNo is not range-checked here. The CARDREADER_TRACE_INDEX constants cover 0
                // to 3.
                ret = mCardReader.getTraceData(trackNo);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     *  Get magnetic card track KSN (Key Serial Number).
     *
     *  @param trackNo the track index.
     *  @return the KSN, or null on failure.
     */
    public byte[] getTraceDataKsn(int trackNo) {
        byte[] ret = null;
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getTraceDataKsn:: device is not opened!");
                return ret;
            }
            try {
                // The result is null both when the device is not open and when the remote call
                // fails.
                ret = mCardReader.getTraceDataKsn(trackNo);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     * Get magnetic card track masked data
     *
     * @param trackNo The track index.
     *
     * @return the masked track data, or null on failure.
     *
     * @see #CARDREADER_TRACE_INDEX_0
     * @see #CARDREADER_TRACE_INDEX_1
     * @see #CARDREADER_TRACE_INDEX_2
     * @see #CARDREADER_TRACE_INDEX_3
     */
    public byte[] getTraceMaskData(int trackNo) {
        byte[] ret = null;
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getTraceMaskData:: device is not opened!");
                return ret;
            }
            try {
                // Same index range and the same null cases as getTraceData.
                ret = mCardReader.getTraceMaskData(trackNo);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    /**
     * Close magnetic card reader device.
     *
     * This method is used for closing the magnetic card reader device.
     *
     * @return 0 for success, other for failure.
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
                // A failed close or a RemoteException keeps the device marked open, so close can
                // be retried.
                mDeviceOpened = (ret != 0);
            } catch (RemoteException e) {

            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
        return ret;
    }

    public static final int CARDREADER_MODE_ECB = 1;
    public static final int CARDREADER_MODE_CBC = 2;
    public static final int CARDREADER_KEY_TYPE_TDK                 = 1;
    public static final int CARDREADER_KEY_TYPE_DUKPT_MAC           = 2;
    public static final int CARDREADER_KEY_TYPE_DUKPT_DATA_REQUEST  = 3;
    public static final int CARDREADER_KEY_TYPE_DUKPT_DATA_RESPONSE = 4;
    public static final int CARDREADER_KEY_TYPE_DUKPT_PIN           = 5;
    /**
     * These are track indexes for getTraceData, getTraceDataKsn and getTraceMaskData.
     */
    public static final int CARDREADER_TRACE_INDEX_0   = 0;
    public static final int CARDREADER_TRACE_INDEX_1   = 1;
    public static final int CARDREADER_TRACE_INDEX_2   = 2;
    public static final int CARDREADER_TRACE_INDEX_3   = 3;
    public static final int CARDREADER_DATA_TYPE_PLAIN              = 1;
    public static final int CARDREADER_DATA_TYPE_ENCRYPT            = 2;
    public static final int CARDREADER_DATA_TYPE_ENCRYPT_ZIOSK      = 3;
    public static final int CARDREADER_DATA_TYPE_ENCRYPT_TRANSARMOR = 4;
}
