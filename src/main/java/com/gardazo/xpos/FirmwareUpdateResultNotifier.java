/*
 * Wraps a firmware update result and, when run, reports it through onUpdatePosFirmwareResult. The
 * listener is looked up at run time, not when the object is built.
 */
package com.gardazo.xpos;

class FirmwareUpdateResultNotifier implements Runnable {
    FirmwareUpdateResultNotifier(final QPOSService service,final QPOSService.UpdateInformationResult infoId) {
        this.service = service;
		this.result = infoId;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onUpdatePosFirmwareResult(result);
        }
    }

    private final QPOSService.UpdateInformationResult result;
    final QPOSService service;
}
