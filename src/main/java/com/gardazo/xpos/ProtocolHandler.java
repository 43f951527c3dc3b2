/*
 * Builds the PIN commands sent to the reader during an EMV card-verification step and reads their
 * replies, keeping the outcome in static fields shared by all instances. changePin sends a
 * length-prefixed PIN block. sendPin sends the entered PIN with a mode byte and an encryption
 * flag; on result code 0x32 it parses the offline PIN try limit and hands it to the service, and
 * any other outcome raises changePinFlag.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.Hashtable;

public class ProtocolHandler {
	/**
	 * Static and volatile, so a value written by any instance is visible to other threads at once.
	 */
	protected static  volatile boolean changePinFlag ;
	protected static  volatile PosResponse pinResponse;
	protected static Hashtable<String, String> pinInfo;
	protected void setChangePinFlag(boolean misChangePin) {
		this.changePinFlag = misChangePin;
	}

	private MPOSService service;
	protected ProtocolHandler(MPOSService mPOSService){
		this.service = mPOSService;
	}

	protected PosResponse changePin(Vpos pos, String statu) {
		Tip.logInfo("EMVChangePin begin =  ");
		PosCommand command = null;
		PosResponse response= null ;
		int index = 0;
		byte[] paras = new byte[0] ;
		// The length comes from the decoded bytes, not the string: an 8-character hex string gives
		// pinLen 4 and a payload of 2 + 4 + 1 = 7 bytes.
		int pinLen = Util.HexStringToByteArray(statu).length;
		paras = new byte[2 + pinLen + 1];
		byte[] pinBytes = Util.HexStringToByteArray(statu.trim());
		byte[] arrLen = new byte[2];
		arrLen = Util.intToByte(pinLen);
		Tip.logInfo("arrLen = " + arrLen.length);

		// When the second byte is zero, the first byte moves into it and the first is cleared, so
		// {0x04, 0x00} becomes {0x00, 0x04}.
		if(arrLen[1] == 0){
			arrLen[1] = arrLen[0];
			arrLen[0] = 0;
		}
		System.arraycopy(arrLen, 0, paras, index, 2);
		index += 2;
		System.arraycopy(pinBytes, 0, paras, index, pinLen);
		index += pinLen;

		paras[index++] = (byte) 0x02;
		Tip.logInfo("EMVChangePin paras length = " + paras.length);
		command = new PosCommand(0x16,0xf1,0x3C,paras);
		pos.sendCommand(command);
		response = pos.receiveResponse(0x3C) ;
		return response;
	}

	protected void sendPin(Vpos pos, String pin, boolean isEncrypted) {

		PosCommand command = null;

		pinResponse = null;
		int index = 0;
		byte[] temp = new byte[512];
		String pinMode = "00";
		// Mode is 01 only when the caller left the state at SET, and 00 for every other state. The
		// state is then moved to WAITING, so a repeated call sends 00 unless the state is set
		// again.
		if (CvmPinState.tradeState == DoEmvApp.EmvTradeState.CANCEL) {
			pinMode = "00";
		} else if (CvmPinState.tradeState == DoEmvApp.EmvTradeState.SET) {
			pinMode = "01";

		}
		Tip.logErrorMessage("pinmode = "+pinMode);
		boolean success = false;

		CvmPinState.tradeState = DoEmvApp.EmvTradeState.WAITING;
		temp[index++] = Util.HexStringToByteArray(pinMode)[0];
		// empty pin: send an empty pin block
		if (TextUtils.isEmpty(pin)) {
			temp[index++] = 0x00;
			temp[index++] = 0x01;
			temp[index++] = 0x00;
			byte[] paras = new byte[index];
			System.arraycopy(temp, 0, paras, 0, index);
			command = new PosCommand(0x16, 0x34, 0x3C, paras);
			pos.sendCommand(command);
			pinResponse = pos.receiveResponse(0x3C);
		} else {
			// For PIN 1234, encrypted with a non-empty CVM key list and mode 01, the payload is 01
			// 04 31 32 33 34 01 02. An empty PIN sends the mode byte followed by 00 01 00.
			byte[] bytes = pin.getBytes();
			temp[index++] = (byte) bytes.length;
			System.arraycopy(bytes, 0, temp, index, bytes.length);
			index += bytes.length;
			temp[index++] = (byte) 0x01;
			if (isEncrypted) {
				if(service.getCvmKeyList() !=null && !"".equals(service.getCvmKeyList())){
					temp[index++] = (byte) 0x02;
				}else{
					temp[index++] = (byte) 0x01;
				}
			} else {
				temp[index++] = (byte) 0x00;
			}
			byte[] paras = new byte[index];
			System.arraycopy(temp, 0, paras, 0, index);

			command = new PosCommand(0x16, 0x34, 0x3C, paras);
			pos.sendCommand(command);
			pinResponse = pos.receiveResponse(0x3C);
		}
		success = service.checkCmdId(pinResponse);
		if (!success) {
			setChangePinFlag(true);
			Tip.logDebug(">>>>>>>>>set emv pin failed");
			return;
		}
		// The reply holds a two-byte key length, then that many key bytes, then an offline PIN
		// length byte. Only when that length is non-zero does a try-limit byte follow; otherwise
		// the limit is reported as 0.
		if (pinResponse.getResultCode() == 0x32) {
			service.setCvmPin(false);
			int publicKeyLen  = Util.byteArrayToInt(pinResponse.getBytes(0,2));
			byte[] pinKey = pinResponse.getBytes(2,publicKeyLen);
			String pinKeyStr = Util.byteArray2Hex(pinKey);
			int indexA = 0;
			indexA = 2 + publicKeyLen;
			int offlinePinLen = pinResponse.getByte (indexA++);
			int pinTryLimit = 0;
			if (offlinePinLen == 0){
				pinTryLimit = 0;
			}else {
				pinTryLimit = pinResponse.getByte(indexA++);
			}

			pinInfo.put("pinTryLimit",pinTryLimit+"");
			service.setEncryptData(pinInfo);

			service.setCvmPinTryLimit(pinTryLimit);
			Tip.logErrorMessage("pinTryLimit === "+pinTryLimit);
			service.notifyRequestSetPin();
			return;
		}
		setChangePinFlag(true);
		Tip.logDebug("setChangePin_"+changePinFlag);
		Tip.logDebug("---------" + Util.byteArray2Hex(pinResponse.getBytes(0, pinResponse.length())));
	}
}
