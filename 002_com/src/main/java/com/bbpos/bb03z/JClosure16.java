/*
 * Stops the device test in the same way as the start command: stopDeviceTest on the external
 * device, or a response handler reset followed by command 40 carrying only SUB_COMMAND, with
 * DEVICE_BUSY if the send fails.
 */
package com.bbpos.bb03z;

final class JClosure16 implements Runnable{

	private DeviceController deviceController;
	
	JClosure16(DeviceController paramDeviceController){
		deviceController = paramDeviceController;
	}
	
	@Override
	public final void run(){
		if (!deviceController.isReady()) {
			return;
		}

		if (DeviceController.useExternalDevice) {
			DeviceController.externalDevice.stopDeviceTest();
			return;
		}

		DeviceController.responseHandler.reset();

		boolean sendSuccess = DeviceController
				.sendFrame(new DataFrame(
						(byte) 40, new byte[] { AudioConfig.SUB_COMMAND}));
		if (!sendSuccess) {
			deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
		}
	}
}
