/*
 * Forwards an NDEF read request to the delegate, converting any readNdefRecord entry to a
 * Hashtable first; outside delegate mode CMD_NOT_AVAILABLE is reported.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;

final class JClosure18 implements Runnable {
	private DeviceController controller;
	private final Hashtable data;

	JClosure18(DeviceController controller, Hashtable data) {
		this.controller = controller;
		this.data = data;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			// The table is cloned so replacing readNdefRecord does not alter the caller's table;
			// the clone is shallow, so other values are shared.
			Hashtable xdata = (Hashtable)data.clone();
			if (data.containsKey("readNdefRecord")) {
				ControllerTypes.NdefRecord ndefRecord = (ControllerTypes.NdefRecord)data.get("readNdefRecord");
				Hashtable ndefHash = InputValidator.toHashtable(ndefRecord);
				xdata.put("readNdefRecord", ndefHash);
			}
			DeviceController.delegate.readNdef(xdata);
			return;
		}
		this.controller.reportError(ControllerTypes.Error.CMD_NOT_AVAILABLE, "");
	}
}
