/*
 * Writes data once the controller is ready: the external device receives the string as given
 * through writeData; otherwise the bytes from hexToBytes are prefixed with SUB_COMMAND and sent as
 * command 70 after a response handler reset, with DEVICE_BUSY on failure.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure26 implements Runnable{
private DeviceController deviceController;
private final String data;

    JClosure26(DeviceController paramDeviceController, String stringparam){
    	deviceController = paramDeviceController;
    	data = stringparam;
    }
    
    public final void run(){
        if (!deviceController.isReady()) {
            return;
        }

        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.writeData(data);
            return;
        }
        // The conversion runs before the reset, so an exception from it leaves the response
        // handler untouched and sends nothing.
        byte[] writeData = FrameEncoder.hexToBytes(data);
        ByteArrayOutputStream writeDataStream = new ByteArrayOutputStream();
        writeDataStream.write(AudioConfig.SUB_COMMAND);
        writeDataStream.write(writeData, 0, writeData.length);

        DeviceController.responseHandler.reset();

        boolean sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 70, writeDataStream.toByteArray()));
        if (!sendSuccess) {
            deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
        }
    }
}
