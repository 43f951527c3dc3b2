/*
 * Wraps a binder for a FeliCa card reader service and forwards each operation to it, with an
 * opened flag that gates every call except open. A caller opens the reader, may set or read
 * parameters, detects a card, then uses requestService, readNoSecure, writeNoSecure or the
 * transmit calls, and finally removeCard and close. Lists of byte arrays are rewrapped as
 * PosByteArray lists before each remote call. A RemoteException is swallowed and turns into -1 or
 * null, while a null service interface makes every method throw NullPointerException.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Felica card reader class
 */
public class PosFelicaCardReader {
    private static final String TAG = "PosFelicaCardReader";

    /**
     * Built with asInterface from the constructor's binder; every method checks it for null before
     * doing anything else.
     */
    private IPosFelicaCardReaderImpl mCardReader;
    /**
     * Set to true only when open returns 0 and set back to false only when close returns 0, so a
     * failed open or close leaves the state unchanged.
     */
    private boolean    mDeviceOpened;
    /**
     * A token created once per reader object; the same instance is passed to open and to close.
     */
    private IBinder mCb;

    /**
     * Fixed byte lengths of FeliCa fields for callers building arguments; block numbers come in
     * two sizes, 2 bytes (short) and 3 bytes (long).
     */
    public static final int FELICA_CODE_SIZE = 1;
    public static final int FELICA_SYS_CODE_SIZE = 2;
    public static final int FELICA_ID_SIZE = 8;
    public static final int FELICA_PM_SIZE = 8;
    public static final int FELICA_REQ_DATA_SIZE = 2;
    public static final int FELICA_CNT_SIZE = 1;
    public static final int FELICA_SFLAG_SIZE = 1;
    public static final int FELICA_NODE_SIZE = 2;
    public static final int FELICA_BLKN_SIZE_S = 2;
    public static final int FELICA_BLKN_SIZE_L = 3;
    public static final int FELICA_BLOCK_SIZE = 16;

    /**
     * Instantiates a new pos felica card reader
     * @param binder internal use binder
     */
    protected PosFelicaCardReader(IBinder binder) {
        mCardReader = IPosFelicaCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Typed accessors over string keys stored in PosParameters; setParameters sends flatten() to
     * the service and getParameters rebuilds an object with unflatten().
     */
    public static class Parameters extends PosParameters {
        public static final String KEY_TYPE = "felica-type";
        public void setType(int type) {
            set(KEY_TYPE, type);
        }
        public int getType() {
            return getInt(KEY_TYPE);
        }

        public static final String KEY_READER_RATE = "felica-reader-rate";
        public void setReaderRate(int rate) {
            set(KEY_READER_RATE, rate);
        }
        public int getReaderRate() {
            return getInt(KEY_READER_RATE);
        }

        public static final String KEY_CARD_RATE = "felica-card-rate";
        public void setCardRate(int rate) {
            set(KEY_CARD_RATE, rate);
        }
        public int getCardRate() {
            return getInt(KEY_CARD_RATE);
        }

        public static final String KEY_FRAME_MODE = "felica-frame-mode";
        public void setFrameMode(int mode) {
            set(KEY_FRAME_MODE, mode);
        }
        public int getFrameMode() {
            return getInt(KEY_FRAME_MODE);
        }

        public static final String KEY_FRAME_WAIT_TIME = "felica-frame-wait-time";
        public void setFrameWaitTime(int fwt) {
            set(KEY_FRAME_WAIT_TIME, fwt);
        }
        public int getFrameWaitTime() {
            return getInt(KEY_FRAME_WAIT_TIME);
        }

        public static final String KEY_FRAME_GUARD_TIME = "felica-frame-guard-time";
        public void setFrameGuardTime(int fgt) {
            set(KEY_FRAME_GUARD_TIME, fgt);
        }
        public int getFrameGuardTime() {
            return getInt(KEY_FRAME_GUARD_TIME);
        }
        
        public static final String KEY_FRAME_SIZE = "felica-frame-size";
        public void setFrameSize(int size) {
            set(KEY_FRAME_SIZE, size);
        }
        public int getFrameSize() {
            return getInt(KEY_FRAME_SIZE);
        }

        /**
         * Unlike the other keys, which are ints, the CRC setting is stored and read as a boolean.
         */
        public static final String KEY_CRC_ENABLE = "felica-crc-enable";
        public void setCrcEnable(boolean enable) {
            set(KEY_CRC_ENABLE, enable);
        }
        public boolean getCrcEnable() {
            return getBoolean(KEY_CRC_ENABLE);
        }
    }
    
    /**
     * A second open while the flag is set returns -1 without reaching the service. If the remote
     * call throws, the result stays -1 and the flag stays false.
     */
    public int open() {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }

        int result = -1;
        try {
            result = mCardReader.open(mCb);
            mDeviceOpened = (result == 0);
        } catch (RemoteException e) {
        }
        return result;
    }

    /**
     * Set some parameters of felica card(frame size, card rate, reader rate etc)
     * 
     * @param params the parameters to set
     * @return    0 Success 
     *         -1 Fail
     */
    public int setParameters(Parameters params) {
        // Only RemoteException is caught, so a null params argument throws NullPointerException
        // from flatten() rather than returning -1.
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setParameters:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.setParameters(params.flatten());
        } catch (RemoteException e) {
        }
        return -1;
    }

    /**
     * Get some parameters of felica card(frame size, card rate, reader rate etc)
     * 
     * @return Parameters object, null if failed
     */
    public Parameters getParameters() {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getParameters:: device is not opened!");
            return null;
        }

        try {
            Parameters params = new Parameters();
            // The service returns the flattened string, and unflatten fills a fresh object from
            // it, so edits to an earlier Parameters object are not seen here.
            params.unflatten(mCardReader.getParameters());
            return params;
        } catch (RemoteException e) {
        }
        return null;
    }

    /**
     * Shorthand for detect(0), using time slot 0.
     */
    public int detect() {
        return detect(0);
    }

    /**
     * Fills in the system code as the two bytes 0xFF 0xFF and the request code as 1, then calls
     * the three-argument detect. For example, detect(2) becomes detect({0xFF,0xFF}, 1, 2).
     */
    public int detect(int timeSlot) {
        byte[] sysCode = {(byte)0xFF, (byte)0xFF};
        return detect(sysCode, 1, timeSlot);
    }

    /**
     * The service's return value is passed through unchanged; -1 also means the reader is not
     * opened or the remote call failed.
     */
    public int detect(byte[] sysCode, int reqCode, int timeslot) {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.detect(sysCode, reqCode, timeslot);
        } catch (RemoteException e) {
        }
        return -1;
    }

    /**
     * Returns null both when the reader is not opened and when the remote call fails, so callers
     * cannot tell the two cases apart by the result.
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
            return null;
        }

        try {
            return mCardReader.getCardReaderInfo();
        } catch (RemoteException e) {
        }
        return null;
    }

    /**
     * Each node code is wrapped with its own length, so entries may differ in size. A null list or
     * null entry throws NullPointerException, which the catch does not handle. arrayVersion goes
     * to the service untouched.
     */
    public int requestService(byte[] idmBytes, List<byte[]> nodeCodeList, PosByteArray arrayVersion) {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "requestService:: device is not opened!");
            return -1;
        }

        try {
            List<PosByteArray> paramList = new ArrayList<PosByteArray>();
            for (byte[] it : nodeCodeList) {
                paramList.add(new PosByteArray(it, it.length));
            }
            return mCardReader.requestService(idmBytes, paramList, arrayVersion);
        } catch (RemoteException e) {
        }
        return -1;
    }

    /**
     * Node codes and block entries are wrapped into two separate lists that keep their order. For
     * example, two node codes and three blocks are sent as lists of 2 and 3 elements.
     * arrayBlockData is handed to the service as is.
     */
    public int readNoSecure(byte[] idmBytes, List<byte[]> nodeCodeList, List<byte[]> blockList, PosByteArray arrayBlockData) {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "readNoSecure:: device is not opened!");
            return -1;
        }

        try {
            List<PosByteArray> nodeCodeParams = new ArrayList<PosByteArray>();
            for (byte[] it : nodeCodeList) {
                nodeCodeParams.add(new PosByteArray(it, it.length));
            }
            List<PosByteArray> blockParams = new ArrayList<PosByteArray>();
            for (byte[] it : blockList) {
                blockParams.add(new PosByteArray(it, it.length));
            }
            return mCardReader.readNoSecure(idmBytes, nodeCodeParams, blockParams, arrayBlockData);
        } catch (RemoteException e) {
        }
        return -1;
    }

    /**
     * blockList and blockData are wrapped independently, and nothing here checks that they have
     * the same length or that each data entry is FELICA_BLOCK_SIZE bytes; the service receives
     * them as given.
     */
    public int writeNoSecure(byte[] idmBytes, List<byte[]> nodeCodeList, List<byte[]> blockList, List<byte[]> blockData, PosByteArray statusFlag) {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeNoSecure:: device is not opened!");
            return -1;
        }

        try {
            List<PosByteArray> nodeCodeParams = new ArrayList<PosByteArray>();
            for (byte[] it : nodeCodeList) {
                nodeCodeParams.add(new PosByteArray(it, it.length));
            }
            List<PosByteArray> blockParams = new ArrayList<PosByteArray>();
            for (byte[] it : blockList) {
                blockParams.add(new PosByteArray(it, it.length));
            }
            List<PosByteArray> blockDataParams = new ArrayList<PosByteArray>();
            for (byte[] it : blockData) {
                blockDataParams.add(new PosByteArray(it, it.length));
            }
            return mCardReader.writeNoSecure(idmBytes, nodeCodeParams, blockParams, blockDataParams, statusFlag);
        } catch (RemoteException e) {
        }
        return -1;
    }

    /**
     * Forwards the command bytes and the output holder unchanged; any framing difference from
     * transmitRawCmd is decided by the service.
     */
    public int transmitCmd(byte[] inCmd, PosByteArray outCmd){
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitCmd:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.transmitCmd(inCmd, outCmd);
        } catch (RemoteException e) {
        }
        return -1;
    }

    public int transmitRawCmd(byte[] inCmd, PosByteArray outCmd){
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.transmitRawCmd(inCmd, outCmd);
        } catch (RemoteException e) {
        }
        return -1;
    }

    /**
     * Needs an opened reader like the other calls and passes the service result back directly.
     */
    public int removeCard(){
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.removeCard();
        } catch (RemoteException e) {
        }
        return -1;
    }

    /**
     * Close felica card reader
     *
     * @return     0 Success
     *         -1 Fail
     */
    public int close() {
        if (mCardReader == null) throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return -1;
        }

        int result = -1;
        try {
            result = mCardReader.close(mCb);
            // Success clears the flag. A non-zero result leaves the reader marked as opened, so
            // close can be called again. A RemoteException skips this line and keeps the flag set.
            mDeviceOpened = !(result == 0);
        } catch (RemoteException e) {
        }
        return result;
    }
}
