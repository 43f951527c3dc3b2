package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.Hashtable;

public class ProtocolHandler {
	protected static  volatile boolean changePinFlag ;
	protected static  volatile PosResponse pinResponse;
	protected static Hashtable<String, String> pinInfo;
	protected void setChangePinFlag(boolean misChangePin) {
		this.changePinFlag = misChangePin;
	}

	private QPOSService service;
	protected ProtocolHandler(QPOSService mPOSService){
		this.service = mPOSService;
	}

	protected PosResponse changePin(PosChannel pos, String statu) {
		PosLogger.logInfo("EMVChangePin begin =  ");
		ApduCommand command = null;
		PosResponse response= null ;
		int index = 0;
		byte[] paras = new byte[0] ;
		int pinLen = ByteUtil.hexStringToByteArray(statu).length;
		paras = new byte[2 + pinLen + 1];
		byte[] pinBytes = ByteUtil.hexStringToByteArray(statu.trim());
		byte[] arrLen = new byte[2];
		arrLen = ByteUtil.intToByteArray(pinLen);
		PosLogger.logInfo("arrLen = " + arrLen.length);

		if(arrLen[1] == 0){
			arrLen[1] = arrLen[0];
			arrLen[0] = 0;
		}
		System.arraycopy(arrLen, 0, paras, index, 2);
		index += 2;
		System.arraycopy(pinBytes, 0, paras, index, pinLen);
		index += pinLen;

		paras[index++] = (byte) 0x02;
		PosLogger.logInfo("EMVChangePin = " + ByteUtil.byteArray2Hex(paras));
		command = new ApduCommand(0x16,0xf1,0x3C,paras);
		pos.sendCommand(command);
		response = pos.receiveCommandWaitResult2(0x3C) ;
		return response;
	}

	protected void sendPin(PosChannel pos, String pin, boolean isEncrypted) {

		ApduCommand command = null;

		pinResponse = null;
		int index = 0;
		byte[] temp = new byte[512];
		String pinMode = "00";
		if (TradeStateHolder.pinSetState == EmvProcessor.EmvTradeState.CANCEL) {
			pinMode = "00";
		} else if (TradeStateHolder.pinSetState == EmvProcessor.EmvTradeState.SET) {
			pinMode = "01";

		}
		PosLogger.logErrorMessage("pinmode = "+pinMode);
		boolean success = false;

		TradeStateHolder.pinSetState = EmvProcessor.EmvTradeState.WAITING;
		temp[index++] = ByteUtil.hexStringToByteArray(pinMode)[0];
		// empty pin: send an empty pin block
		if (TextUtils.isEmpty(pin)) {
			temp[index++] = 0x00;
			temp[index++] = 0x01;
			temp[index++] = 0x00;
			byte[] paras = new byte[index];
			System.arraycopy(temp, 0, paras, 0, index);
			command = new ApduCommand(0x16, 0x34, 0x3C, paras);
			pos.sendCommand(command);
			pinResponse = pos.receiveCommandWaitResult2(0x3C);
		} else {
			byte[] bytes = pin.getBytes();
			temp[index++] = (byte) bytes.length;
			System.arraycopy(bytes, 0, temp, index, bytes.length);
			index += bytes.length;
			temp[index++] = (byte) 0x01;
			if (isEncrypted) {
				if(service.getPinKey() !=null && !"".equals(service.getPinKey())){
					temp[index++] = (byte) 0x02;
				}else{
					temp[index++] = (byte) 0x01;
				}
			} else {
				temp[index++] = (byte) 0x00;
			}
			byte[] paras = new byte[index];
			System.arraycopy(temp, 0, paras, 0, index);

			command = new ApduCommand(0x16, 0x34, 0x3C, paras);
			pos.sendCommand(command);
			pinResponse = pos.receiveCommandWaitResult2(0x3C);
		}
		success = service.checkResponse(pinResponse);
		if (!success) {
			setChangePinFlag(true);
			PosLogger.logDebug(">>>>>>>>>set emv pin failed");
			return;
		}
		if (pinResponse.getResultCode() == 0x32) {
			service.setPinFlag(false);
			int publicKeyLen  = ByteUtil.byteArrayToInt(pinResponse.getBytes(0,2));
			byte[] pinKey = pinResponse.getBytes(2,publicKeyLen);
			String pinKeyStr = ByteUtil.byteArray2Hex(pinKey);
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
			service.setPinInfo(pinInfo);

			service.setPinTryLimit(pinTryLimit);
			PosLogger.logErrorMessage("pinTryLimit === "+pinTryLimit);
			service.onRequestSetPin();
			return;
		}
		setChangePinFlag(true);
		PosLogger.logDebug("setChangePin_"+changePinFlag);
		PosLogger.logDebug("---------" + ByteUtil.byteArray2Hex(pinResponse.getBytes(0, pinResponse.length())));
	}
}
