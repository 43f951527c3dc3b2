/*
 * Requests a CAPK by RID and key index, both read from the table under "rid" and "index". Each is
 * padded to whole bytes and TLV-wrapped, 9F22 for the index first and DF824B for the RID after it.
 * The result follows the session id in command 102. Delegate mode passes the table unchecked to
 * getCapkByRidIndex.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class JClosure99 implements Runnable {
	private DeviceController controller;
	private final Hashtable params;

	JClosure99(DeviceController controller, Hashtable params) {
		this.controller = controller;
		this.params = params;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}

		if (DeviceController.delegateMode) {
			DeviceController.delegate.getCapkByRidIndex(this.params);
			return;
		}

		String rid = (String) this.params.get("rid");
		String index = (String) this.params.get("index");

		// A missing key yields null and is reported as INPUT_INVALID before the table-wide check
		// runs.
		if (rid == null || index == null) {
			this.controller.reportError(ControllerTypes.Error.INPUT_INVALID, "");
			return;
		}

		boolean isBadInput = !InputValidator.isValidInput(this.params);
		if (isBadInput) {
			this.controller.reportError(ControllerTypes.Error.INPUT_INVALID, "Invalid input");
			return;
		}

		String tlv = "";
		// Index "1" becomes "01", a one-byte value; the RID below is padded the same way.
		if (index.length()%2 != 0) {
			index = "0" + index;
		}

		String indexLenStr = TlvUtil.encodeLength(index.length()/2);
		tlv += "9F22" + indexLenStr + index;

		if (rid.length()%2 != 0) {
			rid = "0" + rid;
		}

		String ridLenStr = TlvUtil.encodeLength(rid.length()/2);
		String value = tlv+"DF824B" + ridLenStr + rid;

		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		temp.write(SessionState.sessionId);
		// Half the hex length counts every byte of both TLVs, since both values were padded to
		// even length.
		temp.write(HexUtil.hexToBytes(value),0,value.length()/2);

		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command(
				(byte) 102,
				temp.toByteArray()
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}

}
