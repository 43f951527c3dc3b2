package com.pos.sdk.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;

/**
 * <p> PosCardReaderManager is the main class that manages other private card reader class
 * @see PosPsamCardReader
 * @see PosIccCardReader
 * @see PosMemoryCardReader
 * @see PosPiccCardReader
 * @see PosMifareCardReader
 * @see PosViccCardReader
 * @see PosSidCardReader
 * @see PosMagCardReader
 * @see PosFelicaCardReader
 */
public class POICardManager {
    private static final String TAG = "PosCardReaderManager";
    private static final boolean DEBUG = PosConstants.DEBUG;
    
    /* Card reader types */
    public static final int CARDREADER_TYPE_UNKNOW 	= 0x0000;	/**< Unknow card reader type */
    /**
     * Type constants are distinct single bits, so getSupportTypes() can report several reader
     * types in one int (for example PSAM plus ICC gives 0x0003); a new type needs the next unused
     * bit.
     */
    public static final int CARDREADER_TYPE_PSAM 	= 0x0001;	/**< Psam card reader type */
    public static final int CARDREADER_TYPE_ICC		= 0x0002;	/**< Icc card reader type */
    public static final int CARDREADER_TYPE_MEMORY 	= 0x0004;	/**< Memory card reader type */
    public static final int CARDREADER_TYPE_PICC 	= 0x0008;	/**< Picc card reader type */
    public static final int CARDREADER_TYPE_MIFARE 	= 0x0010;	/**< Mifare card reader type */
    public static final int CARDREADER_TYPE_VICC 	= 0x0020;	/**< Vicc card reader type */
    public static final int CARDREADER_TYPE_SID 	= 0x0040;	/**< Sid card reader type */
    public static final int CARDREADER_TYPE_MAG 	= 0x0080;	/**< Mag card reader type */
    public static final int CARDREADER_TYPE_FELICA 	= 0x0100;	/**< Felica card reader type */

    /* Defines for CARDREADER_TLV_TAG_BAUDRATE */
    /** Baudrate */
    public static final int CARDREADER_BAUDRATE_9600	= 0x11;	/**< Baudrate: 9600bps*/
    public static final int CARDREADER_BAUDRATE_19200	= 0x12;	/**< Baudrate: 19200bps*/
    public static final int CARDREADER_BAUDRATE_38400	= 0x13;	/**< Baudrate: 38400bps*/

    /** Voltage */
    public static final int CARDREADER_VOLTAGE_50V		= 0x00;	/**< Voltage: 5.0v */
    public static final int CARDREADER_VOLTAGE_18V		= 0x01;	/**< Voltage: 1.8v */
    public static final int CARDREADER_VOLTAGE_33V		= 0x02;	/**< Voltage: 3.3v */

    /* Parameter TLV tags */
    public static final int CARDREADER_TLV_TAG_BAUDRATE	=	0x41;
    public static final int CARDREADER_TLV_TAG_VOLTAGE	=	0x42;
    public static final int CARDREADER_TLV_TAG_WTX		=	0x43;
    
    /** GetResponse command type */
    public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL		= 0x00;	/**< Inquire by manual */
    public static final int CARDREADER_APDU_GET_RSP_TYPE_AUTO			= 0x01;	/**< Inquire by auto */
    public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL_BY_SDK	= 0x02;	/**< Inquire by manual, use sdk mode */

    /* Picc remove modes */
    public static final int CARDREADER_PICC_REMOVE_MODE_HALT			= 'H';	// 0x48
    public static final int CARDREADER_PICC_REMOVE_MODE_REMOVE		    = 'R';	// 0x52
    public static final int CARDREADER_PICC_REMOVE_MODE_EMV			    = 'E';  // 0x45
    public static final int CARDREADER_PICC_REMOVE_MODE_STOP		    = 'S';	// 0x53

    /* Picc card types */
    public static final int CARDREADER_PICC_CARD_TYPE_A				= 0x01;	/**< TypeA card */
    public static final int CARDREADER_PICC_CARD_TYPE_B				= 0x02;	/**< TypeB card */
    public static final int CARDREADER_PICC_CARD_TYPE_FELICA		= 0x03;	/**< TypeFeliCa card */
    public static final int CARDREADER_PICC_CARD_TYPE_MIFARE		= 0x04;	/**< TypeMifare card */
    public static final int CARDREADER_PICC_CARD_TYPE_VICC			= 0x05;	/**< TypeVicc card */

    /* Picc rates and frame modes */
    public static final int CARDREADER_PICC_RATE_106K				= 106000;	/**< Baudrate: 106k */
    public static final int CARDREADER_PICC_RATE_212K				= 212000;	/**< Baudrate: 212k */
    public static final int CARDREADER_PICC_RATE_424K				= 424000;	/**< Baudrate: 424k */
    public static final int CARDREADER_PICC_RATE_848K				= 848000;	/**< Baudrate: 848k */
    public static final int CARDREADER_PICC_FRAME_MODE_SHORT		= 7;		/**< Frame mode: short */
    public static final int CARDREADER_PICC_FRAME_MODE_NORMAL		= 9;		/**< Frame mode: normal */

    /**
     * Only message id used by EventHandler; other values fall through the default branch and are
     * ignored.
     */
    private static final int CARDREADER_MSG_ONCARDINFO = 1;

    /**
     * Holds the one instance created by getDefault(); the context passed on the first call is the
     * one the receiver is registered on for the life of the process.
     */
    private static POICardManager mInstance = null;

    private PosPsamCardReader mPsamCardReader;
    private PosIccCardReader mIccCardReader;
    private PosMemoryCardReader mMemoryCardReader;
    private PosPiccCardReader mPiccCardReader;
    private PosMifareCardReader mMifareCardReader;
    private PosViccCardReader mViccCardReader;
    private PosSidCardReader mSidCardReader;
    private PosMagCardReader mMagCardReader;
    private PosFelicaCardReader mFelicaCardReader;

    /**
     * Null only when the creating thread has no looper and there is no main looper; in that case
     * service callbacks are dropped in CardReaderListener.
     */
    private EventHandler mEventHandler;
    private ArrayList<EventListener> mListeners;
    private CardReaderListener mCardReaderListener;

    /**
     * The listener interface for receiving card reader events.
     */
    public interface EventListener {
        public void onCardInfo(POICardManager obj, PosCardReaderInfo cardReaderInfo);
    }

    /**
     * Moves card-info callbacks off the binder thread onto the looper chosen in the constructor,
     * so listeners always run on that looper's thread.
     */
    private class EventHandler extends Handler {
        private POICardManager mCardManager;

        public EventHandler(POICardManager cardManager, Looper looper) {
            super(looper);
            mCardManager = cardManager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case CARDREADER_MSG_ONCARDINFO:
                // Locks the same list that register and unregister lock and iterates over a copy,
                // so a listener that registers or unregisters from inside onCardInfo does not
                // disturb the iteration.
                synchronized (mListeners) {
                    for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                        try {
                            if (DEBUG) PosLog.d(TAG, "onInfo listener= " + listener + ", msg.obj= " + (PosCardReaderInfo) msg.obj);
                            listener.onCardInfo(mCardManager, (PosCardReaderInfo) msg.obj);
                        } catch (Exception e) {
                            PosLog.e(TAG, "Listener for onCardInfo failed", e);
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
     * Binder stub given to the service; it runs on a binder thread, so it only posts a message and
     * never calls listeners directly.
     */
    private class CardReaderListener extends IPosCardReaderListener.Stub {
        @Override
        public void onCardInfo(PosCardReaderInfo cardReaderInfo) {
            if (mEventHandler != null) {
                    mEventHandler.sendMessage(mEventHandler.obtainMessage(CARDREADER_MSG_ONCARDINFO, 0, 0, cardReaderInfo));
            }
        }
    }

    /**
     * When the service announces a reconnect, all cached reader wrappers are dropped, so the next
     * get...CardReader() call fetches a fresh binder instead of reusing one bound to the old
     * service.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG) PosLog.d(TAG, "onReceive:: action= " + action);
            if (action.equals("com.pos.action.RECONNECT_POS_SERVICE")) {
            	resetCardReader();
            }
        }
    };

    /**
     * Instantiates a new POS card reader manager
     */
    private POICardManager(Context context) {
        // Starts with every reader null, so each getter fetches its binder lazily on first use.
        resetCardReader();

        mListeners = new ArrayList<EventListener>();
        Looper looper;
        // Prefers the calling thread's looper, so callbacks are delivered on the thread that
        // created the manager; falls back to the main looper for threads without one.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        mCardReaderListener = new CardReaderListener();
        // The receiver is never unregistered; it lives as long as the singleton.
        context.registerReceiver(mReceiver, new IntentFilter("com.pos.action.RECONNECT_POS_SERVICE"));
        PosUtils.checkVersion(TAG);
    }

    /**
     * Gets the default singleton PosCardReaderManager.
     * Only one PosCardReaderManager instance is allowed to be exist.
     *
     * @return the default PosCardReaderManager
     */
    public static synchronized POICardManager getDefault(Context context) {
        if (mInstance == null) {
            mInstance = new POICardManager(context);
        }
        return mInstance;
    }

    /**
     * Looked up on every call rather than cached, so a restarted service is picked up without
     * extra work.
     */
    private IPosCardReaderService getService() {
        return IPosCardReaderService.Stub.asInterface(ServiceManager.getService("com.pos.service.cardreader"));
    }

    /**
     * Returns null when the service call throws RemoteException; callers treat null as "reader not
     * available".
     */
    private IBinder getCardReaderByType(int type) {
        try {
            return getService().getCardReaderByType(type);
        } catch (RemoteException e) {
        }
        return null;
    }

    private void resetCardReader() {
        mPsamCardReader = null;
        mIccCardReader = null;
        mMemoryCardReader = null;
        mPiccCardReader = null;
        mMifareCardReader = null;
        mViccCardReader = null;
        mSidCardReader = null;
        mMagCardReader = null;
        mFelicaCardReader = null;
    }

    /**
     * Get the types of card reader supported 
     * @return the supported card reader types
     */
    public int getSupportTypes() {
        // Returns a bit mask of the CARDREADER_TYPE_* values; 0 means either nothing is supported
        // or the remote call failed.
        try {
            return getService().getSupportTypes();
        } catch (RemoteException e) {
        }
        return 0;
    }

    /**
     * Get the singleton PosPsamCardReader instance 
     * @return the singleton PosPsamCardReader instance
     */
    public synchronized PosPsamCardReader getPsamCardReader() {
        if (mPsamCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_PSAM);
            if (binder != null) {
                mPsamCardReader = new PosPsamCardReader(binder);
            } else {
                PosLog.e(TAG, "getPsamCardReader failed!");
            }
        }
        return mPsamCardReader;
    }

    /**
     * Get the singleton PosIccCardReader instance
     * @return the singleton PosIccCardReader instance
     */
    public synchronized PosIccCardReader getIccCardReader() {
        if (mIccCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_ICC);
            if (binder != null) {
                mIccCardReader = new PosIccCardReader(binder);
            } else {
                PosLog.e(TAG, "getIccCardReader failed!");
            }
        }
        return mIccCardReader;
    }

    /**
     * Get the singleton PosMemoryCardReader instance
     * @return the singleton PosMemoryCardReader instance
     */
    public synchronized PosMemoryCardReader getMemoryCardReader() {
        if (mMemoryCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_MEMORY);
            if (binder != null) {
                mMemoryCardReader = new PosMemoryCardReader(binder);
            } else {
                PosLog.e(TAG, "getMemoryCardReader failed!");
            }
        }
        return mMemoryCardReader;
    }

    /**
     * Get the singleton PosPiccCardReader instance
     * @return the singleton PosPiccCardReader instance
     */
    public synchronized PosPiccCardReader getPiccCardReader() {
        if (mPiccCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_PICC);
            if (binder != null) {
                mPiccCardReader = new PosPiccCardReader(binder);
            } else {
                PosLog.e(TAG, "getPiccCardReader failed!");
            }
        }
        return mPiccCardReader;
    }

    /**
     * Get the singleton PosMifareCardReader instance
     * @return the singleton PosMifareCardReader instance
     */
    public synchronized PosMifareCardReader getMifareCardReader() {
        if (mMifareCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_MIFARE);
            if (binder != null) {
                mMifareCardReader = new PosMifareCardReader(binder);
            } else {
                PosLog.e(TAG, "getMifareCardReader failed!");
            }
        }
        return mMifareCardReader;
    }

    /**
     * Get the singleton PosViccCardReader instance
     * @return the singleton PosViccCardReader instance
     */
    public synchronized PosViccCardReader getViccCardReader() {
        if (mViccCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_VICC);
            if (binder != null) {
                mViccCardReader = new PosViccCardReader(binder);
            } else {
                PosLog.e(TAG, "getViccCardReader failed!");
            }
        }
        return mViccCardReader;
    }

    /**
     * Get the singleton PosSidCardReader instance
     * @return the singleton PosSidCardReader instance
     */
    public synchronized PosSidCardReader getSidCardReader() {
        if (mSidCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_SID);
            if (binder != null) {
                mSidCardReader = new PosSidCardReader(binder);
            } else {
                PosLog.e(TAG, "getSidCardReader failed!");
            }
        }
        return mSidCardReader;
    }

    /**
     * Get the singleton PosMagCardReader instance
     * @return the singleton PosMagCardReader instance
     */
    public synchronized PosMagCardReader getMagCardReader() {
        if (mMagCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_MAG);
            if (binder != null) {
                mMagCardReader = new PosMagCardReader(binder);
            } else {
                PosLog.e(TAG, "getMagCardReader failed!");
            }
        }
        return mMagCardReader;
    }

    /**
     * Get the singleton PosFelicaCardReader instance
     * @return the singleton PosFelicaCardReader instance
     */
    public synchronized PosFelicaCardReader getFelicaCardReader() {
        if (mFelicaCardReader == null) {
            IBinder binder = getCardReaderByType(CARDREADER_TYPE_FELICA);
            if (binder != null) {
                mFelicaCardReader = new PosFelicaCardReader(binder);
            } else {
                PosLog.e(TAG, "getFelicaCardReader failed!");
            }
        }
        return mFelicaCardReader;
    }

    /**
     * Get the count of IC card readers reported by the service
     * @return the IC card reader count, 0 on failure
     */
    public int getIcCount() {
        try {
            return getService().getIcCount();
        } catch (RemoteException e) {
        }
        return 0;
    }

    /**
     * Get the count of contactless card readers reported by the service
     * @return the contactless card reader count, 0 on failure
     */
    public int getPiccCount() {
        try {
            return getService().getPiccCount();
        } catch (RemoteException e) {
        }
        return 0;
    }

    /**
     * Get the count of mag card readers reported by the service
     * @return the mag card reader count, 0 on failure
     */
    public int getMagCount() {
        try {
            return getService().getMagCount();
        } catch (RemoteException e) {
        }
        return 0;
    }

    /**
     * Registers a card reader event listener
     * @param listener the listener to call back
     */
    public void registerCardReaderListener(EventListener listener) {
        synchronized (mListeners) {
            if (DEBUG) PosLog.d(TAG, "registerCardReaderListener listener= " + listener);
            // Null and duplicate listeners are ignored, so each listener is called at most once
            // per event.
            if ((listener != null) && !mListeners.contains(listener)) {
                mListeners.add(listener);
                // The service listener is registered only when the list goes from empty to one
                // entry, so the service holds a single callback however many local listeners
                // exist.
                if (mListeners.size() == 1) {
                    try {
                        getService().registerCardReaderListener(mCardReaderListener);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    /**
     * Unregisters the card reader listener.
     * @param listener the listener to unregister
     */
    public void unregisterCardReaderListener(EventListener listener) {
        if (DEBUG) PosLog.d(TAG, "unregisterCardReaderListener listener= " + listener);
        synchronized (mListeners) {
            // The service callback stays registered even after the last listener is removed;
            // events then reach an empty list. Adding a listener again after that does not
            // register with the service a second time unless the list was empty.
            mListeners.remove(listener);
        }
    }
}
