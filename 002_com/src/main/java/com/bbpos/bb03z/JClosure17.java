/*
 * Sends an APDU with an explicit length once the controller is ready. The external device gets
 * both values in a Hashtable under apdu and apduLength; otherwise waitingForResponse is cleared,
 * the response handler is reset, and a command 120 frame carries a two-byte length followed by the
 * APDU bytes.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class JClosure17 implements Runnable{
private DeviceController deviceController;

private final String apdu;
private final int apduLength;

    JClosure17(DeviceController paramDeviceController, String stringparam, int numparam){
    	deviceController = paramDeviceController;
    	apdu = stringparam;
    	apduLength = numparam;
    }
    
    public final void run(){
        if (!this.deviceController.isReady()) {
            return;
        }
        if (DeviceController.useExternalDevice) {
            Hashtable params = new Hashtable();
            params.put("apdu", apdu);
            // The length is autoboxed to Integer, and apdu must be non-null here because Hashtable
            // rejects null values.
            params.put("apduLength", apduLength);
            DeviceController.externalDevice.sendApduWithLength(params);
            return;
        }
        DeviceController.waitingForResponse = false;
        DeviceController.responseHandler.reset();

        ByteArrayOutputStream sendApduWithLength = new ByteArrayOutputStream();
        // The length goes high byte first and is kept to 16 bits; for 300 the bytes are 0x01 and
        // then 0x2C.
        sendApduWithLength.write((byte) (this.apduLength >> 8));
        sendApduWithLength.write((byte) this.apduLength);
        byte[] result = FrameEncoder.hexToBytes(this.apdu);
        sendApduWithLength.write(result, 0, result.length);

        boolean sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 120, sendApduWithLength.toByteArray()));
        if (!sendSuccess) {
            this.deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
        }
    }
}
