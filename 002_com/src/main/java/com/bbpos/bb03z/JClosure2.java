/*
 * Stops the link once the controller is ready. With audio transport in use, it stops the transport
 * and AudioConfig only if AudioConfig.isActive and sends nothing; otherwise it resets the response
 * handler and sends command 8, reporting DEVICE_BUSY on failure.
 */
package com.bbpos.bb03z;

final class JClosure2 implements Runnable{
private DeviceController deviceController;

    JClosure2(DeviceController paramDeviceController){
    	deviceController = paramDeviceController;
    }
    
	@Override
	public final void run(){
        if (!this.deviceController.isReady()) {
            return;
        }
        // This branch tests useAudioTransport, not the useExternalDevice flag the sibling commands
        // check.
        if (DeviceController.useAudioTransport) {
        	if(AudioConfig.isActive){
        		DeviceController.audioTransport.stop();
        		AudioConfig.stop();
        	}
            return;
        }
		DeviceController.responseHandler.reset();

		boolean sendSuccess = DeviceController.sendFrame(new DataFrame(
				(byte) 8,
				new byte[] { AudioConfig.SUB_COMMAND}));
		if(!sendSuccess)
			deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
	}
}
