/*
 * Sends a raw APDU over the controller's own link only, reporting CMD_NOT_AVAILABLE with an
 * external device. It sets waitingForResponse to true, whereas the length-prefixed variant clears
 * it, and also sends command 120.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure18 implements Runnable{
private DeviceController deviceController;

private final String apdu;

    JClosure18(DeviceController paramDeviceController, String numparam){
    	deviceController = paramDeviceController;
    	apdu = numparam;
    }
    
    public final void run(){
        if (!this.deviceController.isReady()) {
            return;
        }
        if (DeviceController.useExternalDevice) {
            this.deviceController.reportError(DeviceTypes.DeviceError.CMD_NOT_AVAILABLE, "");
            return;
        }

        DeviceController.waitingForResponse = true;
        DeviceController.responseHandler.reset();

        ByteArrayOutputStream sendApduRaw = new ByteArrayOutputStream();
        // Two zero bytes fill the place where the length-prefixed variant puts its length, so the
        // frame keeps the same layout with length 0.
        sendApduRaw.write(0);
        sendApduRaw.write(0);
        byte[] result = FrameEncoder.hexToBytes(this.apdu);
        sendApduRaw.write(result, 0, result.length);

        boolean sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 120, sendApduRaw.toByteArray()));
        if (!sendSuccess) {
            this.deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
        }
    }
}
