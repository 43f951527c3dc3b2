/*
 * Writes a block the same way as the data write, but through writeBlock on the external device and
 * with command 72 on the controller's own link; the payload is SUB_COMMAND followed by the bytes
 * from hexToBytes.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure27 implements Runnable{
private DeviceController deviceController;
private final String data;

    JClosure27(DeviceController paramDeviceController, String stringparam){
    	deviceController = paramDeviceController;
    	data = stringparam;
    }
    
    public final void run() {
        if (!deviceController.isReady()) {
            return;
        }

        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.writeBlock(data);
            return;
        }

        byte[] writeData = FrameEncoder.hexToBytes(data);
        ByteArrayOutputStream writeDataStream = new ByteArrayOutputStream();
        writeDataStream.write(AudioConfig.SUB_COMMAND);
        writeDataStream.write(writeData, 0, writeData.length);

        // The reset comes after the payload is built, right before the send.
        DeviceController.responseHandler.reset();

        boolean sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 72,
                writeDataStream.toByteArray()));
        if (!sendSuccess) {
            deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
        }
    }
}
