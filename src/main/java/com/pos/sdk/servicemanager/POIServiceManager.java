/*
 * Wraps the service manager's two queries behind a process-wide singleton. Each call looks the
 * binder up again by name and turns any failure into a default answer instead of an exception.
 */
package com.pos.sdk.servicemanager;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosLog;

/**
 * Client of the POS service manager: how many secure processors the terminal has and whether its
 * services call back more than one listener.
 */
public class POIServiceManager {
    private static final String TAG = "POIServiceManager";
    private static POIServiceManager mInstance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized POIServiceManager getDefault() {
        if (mInstance == null) {
            mInstance = new POIServiceManager();
        }
        return mInstance;
    }

    private IPosServiceManager getService() {
        return IPosServiceManager.Stub.asInterface(ServiceManager.getService("com.pos.service.servicemanager"));
    }

    public int getNumberOfSp() {
        try {
            // When the service is missing or not local, getService returns null; the resulting
            // NullPointerException is caught together with RemoteException, so such a failure
            // yields 1.
            return getService().getNumberOfSp();
        } catch (RemoteException | NullPointerException e) {
            PosLog.e(TAG, "getNumberOfSp failed", e);
        }
        return 1;
    }

    public boolean isSupportMultiUsersCallback() {
        try {
            return getService().isSupportMultiUsersCallback();
        } catch (RemoteException | NullPointerException e) {
            PosLog.e(TAG, "isSupportMultiUsersCallback failed", e);
        }
        // Any failure counts as no multi-listener support.
        return false;
    }
}
