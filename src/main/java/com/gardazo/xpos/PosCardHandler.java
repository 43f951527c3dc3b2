/*
 * Drives a card reader over a Vpos link and reports results through the MPOSService given to the
 * constructor, which is the class's only state. Each method builds one PosCommand, sends it, and
 * blocks for one response within the same timeout. It then asks the service's checkCmdId whether
 * the response matches the command, and returns with no callback when it does not. NFC power-on,
 * APDU exchange and power-off use command 23 with sub-codes 0, 16 and 32. operateAllCards sends
 * command 65/210 and branches on the operation type echoed in the reply, walking an index through
 * fixed-size and length-prefixed fields.
 */
package com.gardazo.xpos;

import android.util.Log;

import java.util.Hashtable;

public class PosCardHandler {
	/**
	 * Every outcome, success or failure, reaches callers only through this service's notify and
	 * onError methods.
	 */
	private MPOSService posService;
	protected PosCardHandler(MPOSService service){
		this.posService=service;
	}
	/**
	 * Hex APDU text is turned into bytes as the command payload. The reply holds a result byte, a
	 * length byte, a data-length byte, then the data starting at offset 3.
	 */
	protected void sendNfcApdu(Vpos vpos,String apdu_data,int timeout){
		PosCommand c = null;
		PosResponse u = null;
		c = new PosCommand(23, 16, timeout, Util.HexStringToByteArray(apdu_data));
		vpos.sendCommand(c);
		u = vpos.receiveResponse(timeout);
		if (!posService.checkCmdId(u)) {
			return;
		}
		int index = 0;
		int result=u.getByte(index++);
		// A zero result byte means failure; it is reported with no data, and the length fields are
		// not read.
		if(result==0){
			posService.notifyNfcApduResult(false,null,0);
			return;
		}
		Tip.d("Read: "+ Util.byteArray2Hex(u.rawBytes()));
		int len= Util.byteArrayToInt(new byte[]{u.getByte(index++)});
		int dataLen=Util.byteArrayToInt(new byte[]{u.getByte(index++)});
		// result 17: both lengths carry an extra 0xFF
		if(result== 17){
			// For example, length bytes 05 and 03 with result 17 become 260 and 258, and 258 data
			// bytes are then taken from offset 3.
			len+=0XFF;
			dataLen+=0XFF;
		}
		String dataHex=Util.byteArray2Hex(u.subBytes(index, dataLen));
		posService.notifyNfcApduResult(true, dataHex, len);
	}

	/**
	 * Sends no payload and reads no fields, so any matching response is reported as a successful
	 * power-off.
	 */
	protected void powerOffNfc(Vpos vpos,int timeout){
		PosCommand c = null;
		PosResponse u = null;
		c = new PosCommand(23, 32, timeout);
		vpos.sendCommand(c);
		u = vpos.receiveResponse(timeout);
		if (!posService.checkCmdId(u)) {
			return;
		}
		posService.notifyPowerOffNfcResult(true);
	}

	/**
	 * The single payload byte is 01 when encryption is requested and 00 otherwise.
	 */
	protected void powerOnNfc(Vpos vpos, boolean isEncrypt,int timeout){
		PosCommand c = null;
		PosResponse u = null;
		String encryptResult = isEncrypt ? "01" : "00";
		c = new PosCommand(23, 0, timeout, Util.HexStringToByteArray(encryptResult));
		vpos.sendCommand(c);
		u = vpos.receiveResponse(timeout);
		if (!posService.checkCmdId(u)) {
			return;
		}
		int index = 0;
		int result=u.getByte(index++);
		if(result==0){
			posService.notifyPowerOnNfcResult(false, null, null,0);
			return;
		}
		// The reply is laid out as a result byte, a 10-byte KSN at offsets 1 to 10, the length at
		// 11, the data length at 12 and the data from 13. Unlike sendNfcApdu, no 0xFF extension is
		// applied here.
		String ksn=Util.byteArray2Hex(u.subBytes(index, 10));index+=10;
		int len=u.getByte(index++);
		int dataLen=u.getByte(index++);
		String dataHex=Util.byteArray2Hex(u.subBytes(index,dataLen));
		posService.notifyPowerOnNfcResult(true, ksn,dataHex,len);
	}

	/**
	 * The payload is hex text: operation type, card type, a length field and the APDU,
	 * concatenated in that order before conversion to bytes.
	 */
	protected void operateAllCards(Vpos vpos,String opertype,String type,String apdu,int timeout){
		PosCommand c = null;
		PosResponse u = null;
		String data="";
		String len="0000";
		String cardType = "";
		String status = "";
		int datelen=0;
		String dateString="";
		int atqaLen=0;
		String ATQA="";
		String SAK="";
		int cardUidLen=0;
		String cardUid="";
		int cardAtsLen=0;
		String cardAts="";
		// With no APDU the length stays "0000"; otherwise it is the APDU's byte count, half its
		// hex length, so "00A40400" gives 4.
		if(!apdu.equals(""))
			len=Util.byteArray2Hex(Util.IntToHex2(apdu.length()/2));
		data=opertype+type+len+apdu;
		c=new PosCommand(65,210,timeout,Util.HexStringToByteArray(data));
		vpos.sendCommand(c);
		u=vpos.receiveResponse(timeout);
		if (!posService.checkCmdId(u))
			return;
		int index = 0;
		// Any non-zero result code is reported as a timeout, whatever the code actually was.
		if(u.getResultCode()==0){
				// The first reply byte echoes the operation type, and the case labels match its
				// two-digit hex form. Types with no case produce no callback.
				String OperationType=Util.byteArray2Hex(u.subBytes(index, 1));
				Util.byteArray2Hex(u.subBytes(index, u.length()));
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				switch (OperationType) {
					case "00":
						Util.byteArray2Hex(u.subBytes(index, 1));
						index+=1;
						// Power-on, power-off and check share one layout: a 2-byte card type at
						// offsets 1 to 2 and a status byte at offset 3.
						cardType=Util.byteArray2Hex(u.subBytes(index, 2));
						index+=2;
						status=Util.byteArray2Hex(u.subBytes(index, 1));
						decodeData.put("status", status);
						decodeData.put("cardType", cardType);
						posService.notifyPowerOnCardResult(true, decodeData);
						break;
					case "01":
						index+=1;
						cardType=Util.byteArray2Hex(u.subBytes(index, 2));
						index+=2;
						status=Util.byteArray2Hex(u.subBytes(index, 1));
						decodeData.put("status", status);
						decodeData.put("cardType", cardType);
						posService.notifyPowerOffCardResult(true, decodeData);
						break;
					case "04":
						index+=1;
						cardType=Util.byteArray2Hex(u.subBytes(index, 2));
						index+=2;
						status=Util.byteArray2Hex(u.subBytes(index, 1));
						decodeData.put("cardType", cardType);
						decodeData.put("status", status);
						posService.notifyCheckCardResult(true, decodeData);
						break;
					case "02":
						index+=1;
						cardType=Util.byteArray2Hex(u.subBytes(index, 2));
						index+=2;
						status=Util.byteArray2Hex(u.subBytes(index, 1));
						index+=1;
						// Only the byte at offset 4 is read as the length, and the later index+=2
						// steps past two bytes. Variable data for most card types therefore starts
						// at offset 6.
						datelen=u.getByte(index);
						Log.w("datelen", "datelen=="+datelen);
						decodeData.put("cardType", cardType);
						decodeData.put("status", status);
						// A card type with no matching branch, including 0001, is reported with
						// just cardType and status.
						if("0001".equals(cardType)) {
						}else if("0002".equals(cardType)){
							index+=2;
							cardAtsLen=u.getByte(index);
							index+=1;
							cardAts=Util.byteArray2Hex(u.subBytes(index, cardAtsLen));
							decodeData.put("cardAtsLen",cardAtsLen + "");
							decodeData.put("cardAts",cardAts);
						}else if("0004".equals(cardType)){
							index+=2;
							dateString=Util.byteArray2Hex(u.subBytes(index, datelen));
							decodeData.put("dateString",dateString);
						}else if("0008".equals(cardType)){
							index+=2;
							// The fields follow one another, each sized by the length byte before
							// it: ATQA, a 1-byte SAK, UID length, UID, ATS length, ATS.
							atqaLen=u.getByte(index);
							index+=1;
							ATQA=Util.byteArray2Hex(u.subBytes(index, atqaLen));
							index+=atqaLen;
							SAK=Util.byteArray2Hex(u.subBytes(index, 1));
							index+=1;
							cardUidLen=u.getByte(index);
							index+=1;
							cardUid=Util.byteArray2Hex(u.subBytes(index, cardUidLen));
							index+=cardUidLen;
							cardAtsLen=u.getByte(index);
							index+=1;
							cardAts=Util.byteArray2Hex(u.subBytes(index, cardAtsLen));
							decodeData.put("atqaLen",atqaLen + "");
							decodeData.put("ATQA",ATQA);
							decodeData.put("SAK",SAK);
							decodeData.put("cardUidLen",cardUidLen + "");
							decodeData.put("cardUid",cardUid);
							decodeData.put("cardAtsLen",cardAtsLen + "");
							decodeData.put("cardAts",cardAts);
						}else if("0010".equals(cardType)){
							index+=2;
							dateString=Util.byteArray2Hex(u.subBytes(index, datelen));
							decodeData.put("dateString",dateString);
						}else if("0020".equals(cardType)){
							index+=2;
							dateString=Util.byteArray2Hex(u.subBytes(index, datelen));
							decodeData.put("dateString",dateString);
						}else if("0040".equals(cardType)){
							// This branch advances one byte rather than two, so the opcode sits at
							// offset 5, IDm at 6 to 13, PMm at 14 to 21, and the system code at 22
							// to 23.
							index+=1;
							String felicaOpcode=Util.byteArray2Hex(u.subBytes(index, 1));
							index+=1;
							String IDmString=Util.byteArray2Hex(u.subBytes(index, 8));
							index+=8;
							String PMmString=Util.byteArray2Hex(u.subBytes(index, 8));
							index+=8;
							String systemCode=Util.byteArray2Hex(u.subBytes(index, 2));
							decodeData.put("felicaOpcode",felicaOpcode);
							decodeData.put("IDmString",IDmString);
							decodeData.put("PMmString",PMmString);
							decodeData.put("systemCode",systemCode);
						}else if("0080".equals(cardType)){
							index+=2;
							atqaLen=u.getByte(index);
							index+=1;
							ATQA=Util.byteArray2Hex(u.subBytes(index, atqaLen));
							index+=atqaLen;
							SAK=Util.byteArray2Hex(u.subBytes(index, 1));
							index+=1;
							cardUidLen=u.getByte(index);
							index+=1;
							cardUid=Util.byteArray2Hex(u.subBytes(index, cardUidLen));
							index+=cardUidLen;
							cardAtsLen=u.getByte(index);
							index+=1;
							cardAts=Util.byteArray2Hex(u.subBytes(index, cardAtsLen));
							decodeData.put("atqaLen",atqaLen + "");
							decodeData.put("ATQA",ATQA);
							decodeData.put("SAK",SAK);
							decodeData.put("cardUidLen",cardUidLen + "");
							decodeData.put("cardUid",cardUid);
							decodeData.put("cardAtsLen",cardAtsLen + "");
							decodeData.put("cardAts",cardAts);
						}else if("0100".equals(cardType)){
							index+=2;
							atqaLen=u.getByte(index);
							index+=1;
							ATQA=Util.byteArray2Hex(u.subBytes(index, atqaLen));
							index+=atqaLen;
							// This type carries only ATQA and UID; no SAK or ATS is read.
							cardUidLen=u.getByte(index);
							index+=1;
							cardUid=Util.byteArray2Hex(u.subBytes(index, cardUidLen));
							decodeData.put("atqaLen",atqaLen + "");
							decodeData.put("ATQA",ATQA);
							decodeData.put("cardUidLen",cardUidLen + "");
							decodeData.put("cardUid",cardUid);
						}else if("00020004".equals(cardType) ){
							index+=1;
							cardType=Util.byteArray2Hex(u.subBytes(index, 2));
							index+=2;
							status=Util.byteArray2Hex(u.subBytes(index, 1));
							index+=1;
							dateString=Util.byteArray2Hex(u.subBytes(index, u.length()));
							decodeData.put("cardType", cardType);
							decodeData.put("status", status);
							decodeData.put("dateString",dateString);
						}
						// A search result is always reported as successful once the response code
						// is zero, whichever branch ran.
						posService.notifySearchCardResult(true, decodeData);
						break;
					case "03":
						index+=1;
						cardType=Util.byteArray2Hex(u.subBytes(index, 2));
						index+=2;
						status=Util.byteArray2Hex(u.subBytes(index, 1));
						index+=1;
						// The read reply matches the search layout: the length byte at offset 4,
						// then data from offset 6. The length is also passed to the caller as
						// dateLen.
						datelen=u.getByte(index);
						index+=2;
						dateString=Util.byteArray2Hex(u.subBytes(index, datelen));
						decodeData.put("cardType", cardType);
						decodeData.put("status", status);
						decodeData.put("dateLen",datelen + "");
						decodeData.put("dateString",dateString);
						posService.notifyReadCardResult(true, decodeData);
						break;
					default:
						break;
				}
		}else{
				posService.onError(QPOSService.Error.TIMEOUT);
		}
	}
}
