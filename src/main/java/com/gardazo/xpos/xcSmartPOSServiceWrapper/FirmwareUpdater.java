/*
 * Starts a firmware update through the platform update manager singleton and passes the outcome
 * back to the owning D70POSService. One listener is built per updater and reused, so each register
 * call is matched by an unregister on the same object. Success and error callbacks unregister it
 * and report UPDATE_SUCCESS or UPDATE_FAIL, while progress callbacks forward the parsed value.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.pos.sdk.accessory.POISpUpdateManager;

public class FirmwareUpdater {

    private POISpUpdateManager.EventListener listener;
    private D70POSService service;

    protected FirmwareUpdater(D70POSService service) {
        if (service != null) {
            this.service = service;
        }
        listener = new UpdateListener();
    }

    private String firmwarePath;

    /**
     * Registers the listener on every call, then starts the update; completion is reported
     * through UpdateListener, and an update that does not start (no service) as UPDATE_FAIL.
     */
    protected void updateFirmware(String path) {
        firmwarePath = path;
        // Registering before the update starts lets callbacks raised while it is starting reach
        // the listener.
        POISpUpdateManager.getDefault().registerListener(listener);
        // A nonzero return means the update did not start, so the listener is removed at once and
        // no later callback can report a second result.
        if (POISpUpdateManager.getDefault().updateSpFirmware(path) != 0) {
            POISpUpdateManager.getDefault().unregisterListener(listener);
            service.notifyFirmwareUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    private class UpdateListener implements POISpUpdateManager.EventListener {
        @Override
        public void onSuccess(POISpUpdateManager poiSpUpdateManager, int what, int extra) {
            Tip.i("update success" + what);
            POISpUpdateManager.getDefault().unregisterListener(listener);
            service.notifyFirmwareUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        }

        @Override
        public void onError(POISpUpdateManager poiSpUpdateManager, int what, int extra) {
            Tip.i("update onError" + what);
            POISpUpdateManager.getDefault().unregisterListener(listener);
            service.notifyFirmwareUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }

        @Override
        public void onProgressUpdate(POISpUpdateManager poiSpUpdateManager, String progress) {
            Tip.i("update onProgressUpdate: " + progress);
            // Progress comes as a decimal string, so "40" becomes 40, and a non-numeric string
            // makes parseInt throw NumberFormatException.
            service.setUpdateProgress(Integer.parseInt(progress));
        }
    }
}
