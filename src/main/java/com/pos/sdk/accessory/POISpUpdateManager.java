/*
 * Lazily creates one shared manager. Each updateSpFirmware call looks up the update service again
 * and hands it the single SpUpdateListener that the manager owns. When that listener receives a
 * callback, it copies the registered EventListeners under the list's lock and then calls each one
 * outside the lock, passing the manager along.
 */
package com.pos.sdk.accessory;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;

import java.util.ArrayList;

/**
 * Client of the terminal's secure-processor (SP) firmware update service: starts an update from a
 * firmware file and passes the service's progress, success and error events to the registered
 * listeners.
 */
public class POISpUpdateManager {
    private static final String TAG = "POISpUpdateManager";
    /**
     * Set only inside getDefault, under the class lock, and never reset.
     */
    private static POISpUpdateManager mInstance;

    private final ArrayList<EventListener> mListeners = new ArrayList<EventListener>();
    /**
     * One callback object lasts as long as the manager and is passed to every update, so all
     * service events reach the same EventListener list.
     */
    private final SpUpdateListener mSpUpdateListener = new SpUpdateListener();

    public interface EventListener {
        void onSuccess(POISpUpdateManager manager, int what, int extra);

        void onError(POISpUpdateManager manager, int what, int extra);

        void onProgressUpdate(POISpUpdateManager manager, String progress);
    }

    /**
     * Synchronizing on the class makes the null check and the creation one step, so concurrent
     * first callers all get the same instance.
     */
    public static synchronized POISpUpdateManager getDefault() {
        if (mInstance == null) {
            mInstance = new POISpUpdateManager();
        }
        return mInstance;
    }

    private IPosSpUpdate getService() {
        // Looks the service up on every call rather than caching it. Gives null when
        // ServiceManager has no such service or asInterface finds no local object.
        return IPosSpUpdate.Stub.asInterface(ServiceManager.getService(PosConstants.SPUPDATE_SERVICE));
    }

    public void registerListener(EventListener listener) {
        synchronized (mListeners) {
            // Null and duplicate listeners are ignored, so each registered listener receives every
            // event once.
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterListener(EventListener listener) {
        synchronized (mListeners) {
            // Removing a null or unknown listener changes nothing.
            mListeners.remove(listener);
        }
    }

    /**
     * Starts updating the SP firmware from the file at path.
     * @return 0 when the update has started, other for failure.
     */
    public int updateSpFirmware(String path) {
        try {
            IPosSpUpdate service = getService();
            // An absent service and a RemoteException both return -1. Any other value is the
            // service's own result, passed through unchanged.
            if (service == null) {
                PosLog.e(TAG, "updateSpFirmware failed: service not available");
                return -1;
            }
            return service.updateSpFirmware(path, mSpUpdateListener);
        } catch (RemoteException e) {
            PosLog.e(TAG, "updateSpFirmware failed", e);
        }
        return -1;
    }

    private ArrayList<EventListener> listeners() {
        synchronized (mListeners) {
            // Takes a snapshot under the lock so callbacks run without holding it. A listener can
            // then register or unregister during dispatch without a
            // ConcurrentModificationException, and the change applies from the next event.
            return new ArrayList<EventListener>(mListeners);
        }
    }

    private class SpUpdateListener extends IPosSpUpdateListener.Stub {
        @Override
        public void onSuccess(int what, int extra) {
            // Listeners run on whatever thread calls this callback, in the order they were
            // registered. An exception thrown by one listener skips the listeners after it.
            for (EventListener l : listeners()) {
                l.onSuccess(POISpUpdateManager.this, what, extra);
            }
        }

        @Override
        public void onError(int what, int extra) {
            for (EventListener l : listeners()) {
                l.onError(POISpUpdateManager.this, what, extra);
            }
        }

        @Override
        public void onProgressUpdate(String progress) {
            for (EventListener l : listeners()) {
                l.onProgressUpdate(POISpUpdateManager.this, progress);
            }
        }
    }
}
