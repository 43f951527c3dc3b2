/*
 * Requests device status once the controller is ready: getDeviceStatus on the external device,
 * otherwise command 6 with one byte, reporting DEVICE_BUSY if the send fails.
 */
package com.bbpos.bb03z;

final class JClosure4 implements Runnable{
private DeviceController deviceController;

	JClosure4(DeviceController deviceController){
		this.deviceController = deviceController;
	}
	
	@Override
	public final void run(){
		if(!deviceController.isReady())
			return;
		
		if (DeviceController.useExternalDevice) {
			 DeviceController.externalDevice.getDeviceStatus();
		        return;
		    }

		// A new byte array is zero-filled, so the payload is 0; the volume setter uses the same
		// command code with volume plus one.
		byte[] value = new byte[1];
		boolean sendSuccess = DeviceController.sendFrame(new DataFrame(
				(byte) 6, value));
		if (!sendSuccess) {
			deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
		}
	}
}
