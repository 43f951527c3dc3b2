/*
 * Connects without an isReady check: it sends command 80, starts the audio transport, waits on
 * waitLock while firmwareVersion is null, then sets the connected state from whether
 * firmwareVersion was filled in. A failed send reports DEVICE_BUSY and leaves the transport
 * unstarted.
 */
package com.bbpos.bb03z;

final class JClosure30 implements Runnable{
private DeviceController deviceController;

    JClosure30(DeviceController paramDeviceController){
    	deviceController = paramDeviceController;
    }
    
    public final void run(){
        boolean sendSuccess;

        DeviceController.responseHandler.reset();
        sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 80,
                new byte[]{AudioConfig.SUB_COMMAND, 0x00, (byte) 0xFA}));
        if (!sendSuccess) {
            deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
            return;
        } else {
            // The transport starts only after sendFrame returns true.
            DeviceController.audioTransport.start();
            // Block until the response handler signals the lock; a reply that came before the
            // wait is not waited for.
            synchronized (DeviceController.waitLock) {
                try {
                    if (DeviceController.firmwareVersion == null) {
                        DeviceController.waitLock.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
            // An interrupt ends the wait early; if firmwareVersion is still null at that point,
            // the controller is marked not connected.
            if (DeviceController.firmwareVersion == null) {
            	deviceController.setConnected(false);
            } else {
            	deviceController.setConnected(true);
            }
        }
    }
}
