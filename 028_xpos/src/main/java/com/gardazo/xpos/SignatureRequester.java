/*
 * Requests a signature from the device over an ApduChannel and reports it back to QPOSService. It
 * also builds File paths under external storage.
 */
package com.gardazo.xpos;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class SignatureRequester {

	private QPOSService service;

	protected SignatureRequester(QPOSService service) {
		this.service = service;
	}

	/**
	 * Sends one command frame and waits for its response, passing the value 300 to both calls.
	 * Only a response the service accepts as OK is forwarded whole to onRequestSignatureResult;
	 * any other response produces no callback.
	 */
	protected void requestSignature(ApduChannel conn) {
		byte[] _300 = null;
		byte[] _49 = null;
		conn.sendCommand(new CommandFrame(0x41, 0x40, 300));
		FrameReader server_res = conn.readResponse(300);
		if (service.isResponseOk(server_res)) {
			byte[] responseCode = server_res.copyRange(0, server_res.length());
			service.onRequestSignatureResult(responseCode);
		}
	}

	/**
	 * dir and filename are joined with no separator, so "sig/" + "a.png" gives sig/a.png but "sig"
	 * + "a.png" gives siga.png. Directories and an empty file are created only when the parent
	 * directory is missing. When the parent exists the File is returned without creating it, and
	 * null is returned only if createNewFile throws.
	 */
	protected static File createExternalFile(String dir, String filename) {
		File fh = new File(Environment.getExternalStorageDirectory(), dir+ filename);
		if (!fh.getParentFile().exists() && !fh.exists()) {
			fh.getParentFile().mkdirs();
			try {
				fh.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return fh;
	}
}
