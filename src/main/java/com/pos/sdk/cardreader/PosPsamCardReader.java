/*
 * Wraps a remote PSAM card reader service behind an int-status API. Baudrate, voltage and WTX
 * arguments are packed as TLV objects (tags 65, 66 and 67). They are then funnelled into the
 * byte[] forms of open or switchSlot, which do the remote call. Every method that reaches the
 * remote interface throws NullPointerException when it is null and maps RemoteException to -1 or
 * null. Local state records whether open succeeded and which slot is current. Open must come
 * first; switchSlot, setBaudrate and setPowerVol then act on the current slot, and a successful
 * close resets it to DEFAULT_SLOT.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

public class PosPsamCardReader {
    private static final String TAG = "PosPsamCardReader";
    /**
     * Slot used by the no-argument open() before any successful open, and restored after every
     * successful close.
     */
    public static final int DEFAULT_SLOT = 1;

    /**
     * Proxy to the remote reader service; each method that reaches it throws NullPointerException
     * when it is null.
     */
    private IPosPsamCardReaderImpl mCardReader;
    /**
     * Set only from the result of open and close. It gates every remote call except
     * getNumberOfSlots and open.
     */
    private boolean mDeviceOpened;
    /**
     * One Binder token per instance, passed to both open and close so the service sees the same
     * token for the pair.
     */
    private IBinder mCb;
    /**
     * Slot of the current session, changed only by a successful open or switchSlot.
     */
    private int mSlot;

    protected PosPsamCardReader(IBinder binder) {
        mCardReader = IPosPsamCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
        mSlot = DEFAULT_SLOT;
    }

    /**
     * Accepts only the codes 17, 18 and 19. Any other value makes the caller log and return -1
     * without contacting the service.
     */
    private static boolean isValidBaudrate(int baudrate) {
        switch (baudrate) {
            case 17:   return true;
            case 18:   return true;
            case 19:   return true;
            default: return false;
        }
    }

    /**
     * Accepts only 0, 1 and 2; anything else is rejected by the caller with -1 before any remote
     * call.
     */
    private static boolean isValidPowerVol(int voltage) {
        switch (voltage) {
            case 0:  return true;
            case 1:  return true;
            case 2:  return true;
            default: return false;
        }
    }

    /**
     * Needs no prior open; returns -1 when the remote call fails.
     */
    public int getNumberOfSlots() {
        if (mCardReader != null) {
            try {
                return mCardReader.getNumberOfSlots();
            } catch (RemoteException e) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public int open() {
        // Reopens on mSlot, which is DEFAULT_SLOT unless an earlier open or switchSlot changed it
        // and no close has since succeeded.
        return open(mSlot, (byte[])null);
    }

    public int open(int slot) {
        return open(slot, (byte[])null);
    }

    /**
     * The baudrate is validated before the null check in open(int, byte[]), so an invalid value
     * returns -1 even when mCardReader is null.
     */
    public int open(int slot, int baudrate) {
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate);
            return -1;
        }

        // TLV tag 65: baudrate
        byte[] paramBuf = PosTlv.constructTlvObject(65, (byte)(baudrate&0xFF));
        // Because the value is already limited to 17..19, masking with 0xFF loses nothing.
        return open(slot, paramBuf);
    }

    public int open(int slot, int baudrate, int voltage) {
        if (!isValidBaudrate(baudrate) || !isValidPowerVol(voltage)) {
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate + ", voltage= " + voltage);
            return -1;
        }

        // TLV tag 65: baudrate, tag 66: power voltage
        byte[] tlvBaudrate  = PosTlv.constructTlvObject(65, (byte)(baudrate&0xFF));
        byte[] tlvPowerVol  = PosTlv.constructTlvObject(66,  (byte)(voltage&0xFF));
        // The baudrate object comes first and the voltage object is appended after it. For
        // example, two 3-byte objects give a 6-byte buffer with the voltage starting at offset 3.
        byte[] paramBuf     = new byte[tlvBaudrate.length + tlvPowerVol.length];

        System.arraycopy(tlvBaudrate, 0, paramBuf, 0, tlvBaudrate.length);
        System.arraycopy(tlvPowerVol, 0, paramBuf, tlvBaudrate.length, tlvPowerVol.length);

        return open(slot, paramBuf);
    }

    public int openWithPowerVol(int slot, int voltage) {
        if (!isValidPowerVol(voltage)) {
            PosLog.e(TAG, "openWithPowerVol:: invalid parameters: voltage= " + voltage);
            return -1;
        }

        byte[] paramBuf = PosTlv.constructTlvObject(66, (byte)(voltage&0xFF));
        return open(slot, paramBuf);
    }

    /**
     * open card reader
     * @param slot              PsamCard reader slot
     * @param wtx               wtx value (TLV tag 67)
     */
    public int openWithWTX(int slot, int wtx) {
        // wtx is not range-checked; only its low 8 bits are sent, so 300 becomes 44 (300 − 256).
        byte[] paramBuf = PosTlv.constructTlvObject(67, (byte)(wtx&0xFF));
        return open(slot, paramBuf);
    }

    public int open(int slot, byte[] paramBuf) {
        if (mCardReader != null) {
            // The already-open guard applies only while the system property
            // persist.sys.psam_continu_open is 0, which is also the default when it is unset. A
            // non-zero value lets a second open reach the service.
            if((mDeviceOpened == true) && (SystemProperties.getInt("persist.sys.psam_continu_open",0) == 0)){
                PosLog.e(TAG, "open:: device is already opened!");
                return -1;
            }

            // errCode starts at -1, so a RemoteException returns -1 and leaves mDeviceOpened and
            // mSlot untouched.
            int errCode = -1;
            try {
                errCode = mCardReader.open(slot, paramBuf, mCb);
                // Any non-zero result clears mDeviceOpened, even if an earlier open succeeded;
                // that case is reachable only through the property bypass.
                mDeviceOpened = (errCode == 0) ? true : false;
                if (mDeviceOpened) {
                    mSlot = slot;
                }
            } catch (RemoteException e) {
            }
            return errCode;
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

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

    public int reset() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                // Same gate as detect: without a successful open, -1 is returned and the service
                // is not called.
                PosLog.e(TAG, "mIsOpened:: device is not opened!");
                return -1;
            }

            try {
                return mCardReader.reset();
            } catch (RemoteException e) {
                return -1;
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
                // Null here means either not opened or the remote call failed; callers cannot tell
                // which.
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

    /**
     * Returns nothing, so a call made before open or lost to a RemoteException is silently ignored
     * apart from the log.
     */
    public void setTransmitApduTimeout(long timeoutMs) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
                return;
            }

            try {
                mCardReader.setTransmitApduTimeout(timeoutMs);
            } catch (RemoteException e) {
            }
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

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

    public int transmitApdu(byte[] inBuf, PosByteArray rspBuf, PosByteArray swBuf) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "transmitApdu:: device is not opened!");
                return -1;
            }

            try {
                // The return value is the service's status passed through unchanged; -1 is also
                // used for not opened and remote failure.
                return mCardReader.transmitApdu(inBuf, rspBuf, swBuf);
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

            // On RemoteException errCode stays -1 and the opened flag is kept, so close can be
            // called again.
            int errCode = -1;
            try {
                errCode = mCardReader.close(mCb);
                // Only a 0 result ends the session; any other status keeps the device marked
                // opened.
                mDeviceOpened = (errCode != 0) ? true : false;
                if (!mDeviceOpened) {
                    // Reset so that a later no-argument open() targets DEFAULT_SLOT again.
                    mSlot = DEFAULT_SLOT;
                }
            } catch (RemoteException e) {
            }
            return errCode;
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    /**
     * The parameters are checked here, and the opened state only later in switchSlot(int, byte[]).
     */
    public int switchSlot(int slot, int baudrate) {
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "switchSlot:: invalid parameters: baudrate= " + baudrate);
            return -1;
        }

        byte[] paramBuf = PosTlv.constructTlvObject(65, (byte)(baudrate&0xFF));
        return switchSlot(slot, paramBuf);
    }

    public int switchSlot(int slot, int baudrate, int voltage) {
        if (!isValidBaudrate(baudrate) || !isValidPowerVol(voltage)) {
            PosLog.e(TAG, "switchSlot:: invalid parameters baudrate= " + baudrate + ", voltage= " + voltage);
            return -1;
        }

        byte[] tlvBaudrate  = PosTlv.constructTlvObject(65, (byte)(baudrate&0xFF));
        byte[] tlvPowerVol  = PosTlv.constructTlvObject(66,  (byte)(voltage&0xFF));
        byte[] paramBuf     = new byte[tlvBaudrate.length + tlvPowerVol.length];

        System.arraycopy(tlvBaudrate, 0, paramBuf, 0, tlvBaudrate.length);
        System.arraycopy(tlvPowerVol, 0, paramBuf, tlvBaudrate.length, tlvPowerVol.length);

        return switchSlot(slot, paramBuf);
    }

    public int switchSlotWithPowerVol(int slot, int voltage) {
        if (!isValidPowerVol(voltage)) {
            PosLog.e(TAG, "switchSlotWithPowerVol:: invalid parameters: voltage= " + voltage);
            return -1;
        }

        byte[] paramBuf = PosTlv.constructTlvObject(66, (byte)(voltage&0xFF));
        return switchSlot(slot, paramBuf);
    }

    /**
     * Unlike open, this requires an existing session; it changes slot or line settings without
     * closing.
     */
    public int switchSlot(int slot, byte[] paramBuf) {
        if (mCardReader != null) {
            if (!mDeviceOpened) {
                PosLog.e(TAG, "switchSlot:: device is not opened!");
                return -1;
            }

            int errCode = -1;
            try {
                errCode = mCardReader.switchSlot(slot, paramBuf);
                // Only a successful switch moves mSlot, so later setBaudrate and setPowerVol calls
                // target the new slot.
                if (errCode == 0) {
                    mSlot = slot;
                }
            } catch (RemoteException e) {
            }
            return errCode;
        } else {
            throw new NullPointerException("mCardReader is null!!");
        }
    }

    public int setBaudrate(int baudrate) {
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "setBaudrate:: invalid parameters: baudrate= " + baudrate);
            return -1;
        }

        byte[] paramBuf = PosTlv.constructTlvObject(65, (byte)(baudrate&0xFF));
        // Reapplies the baudrate to the current slot through switchSlot, so it fails with -1
        // unless the device is opened.
        return switchSlot(mSlot, paramBuf);
    }

    public int setPowerVol(int voltage) {
        if (!isValidPowerVol(voltage)) {
            PosLog.e(TAG, "setPowerVol:: invalid parameters: voltage= " + voltage);
            return -1;
        }

        byte[] paramBuf = PosTlv.constructTlvObject(66, (byte)(voltage&0xFF));
        // Same path as setBaudrate, carrying only the voltage TLV (tag 66) for mSlot.
        return switchSlot(mSlot, paramBuf);
    }
}
