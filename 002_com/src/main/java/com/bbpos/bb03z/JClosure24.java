/*
 * Reads NDEF data through the external device only, reporting CMD_NOT_AVAILABLE otherwise, and
 * does nothing when the controller is not ready.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;

final class JClosure24 implements Runnable{
private DeviceController deviceController;
private final Hashtable params;

    JClosure24(DeviceController paramDeviceController, Hashtable paramHashtable){
    	deviceController = paramDeviceController;
    	params = paramHashtable;
    }
    
    public final void run(){
        if (!deviceController.isReady()) { return; }
        if (DeviceController.useExternalDevice) {
            // clone makes a shallow copy, so replacing readNdefRecord with its converted form
            // leaves the caller's table holding the DeviceTypes value; the cast throws
            // ClassCastException if that entry has another type.
            Hashtable newParams = (Hashtable) this.params.clone();
            if (this.params.containsKey("readNdefRecord")) {
                newParams.put("readNdefRecord",
                        TypeConverter.toNdefRecord((DeviceTypes.NdefRecord) this.params.get("readNdefRecord")));
            }
            DeviceController.externalDevice.readNdef(newParams);
        } else {
        	deviceController.reportError(DeviceTypes.DeviceError.CMD_NOT_AVAILABLE, "");
        }
    }
}
