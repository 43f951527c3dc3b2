/*
 * Sends chip-card and batch commands to the terminal over a PosChannel and turns the replies into
 * results for the shared QPOSService. Each exchange takes the same path: build an ApduCommand from
 * hex, send it, block on receiveResponse, pass the reply to service.verifyResponse, and stop if
 * that check fails. Most methods report through service callbacks, while sendBatchApduForResult
 * and sendApduGetResponse return their result and use null for failure. Both batch methods frame
 * their entries the same way and send each one through buildApduCommand, which waits 10 for every
 * reply.
 */
package com.gardazo.xpos;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PosCommandExecutor {
	
	private QPOSService service;
	
	protected PosCommandExecutor(QPOSService service){
		this.service = service;
	}
	
	
	/**
	 * Runs the entries of batchAPDU in map insertion order and collects hex replies under the same
	 * keys. Each value must be a three-element array: a 2-character type, a 14-character time
	 * string and an even-length hex payload. A format error reports INPUT_INVALID_FORMAT and stops
	 * without delivering replies already gathered, and a failed verifyResponse stops with no
	 * callback from here. onReturnBatchSendAPDUResult is called only after a full run, a non-9000
	 * status or a final MAC reply of the wrong length.
	 */
	protected void sendBatchApdu(PosChannel posChannel,LinkedHashMap<Integer, String[]> batchAPDU) {
		PosResponse response = null;
		LinkedHashMap<Integer,String> apduResponses = new LinkedHashMap<Integer,String>();
		Iterator<Map.Entry<Integer, String[]>> iter = batchAPDU.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Integer, String[]> entry = iter.next();
			Integer key = entry.getKey();
			PosLogger.logWarning("key: "+key);
			String[] apduS = entry.getValue();
			if(apduS != null && apduS.length == 3) {
				String keyType = apduS[0];
				if(keyType == null || "".equals(keyType) || keyType.length() != 2) {
					service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);//数据格式不对
					return;
				}
				String timeString = apduS[1];
				if(timeString == null || "".equals(timeString) || timeString.length() != 14) {
					service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);//数据格式不对
					return;
				}
				String apduStr = apduS[2];
				if(apduStr == null || "".equals(apduStr) || apduStr.length() % 2 != 0) {
					service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);//数据格式不对
					return;
				}
				// Every frame starts with the type, the time string and the byte 80; what follows
				// depends on the type.
				String str = keyType;
				str += timeString;
				str += "80";
				// For type FE the payload is appended unchanged, and the whole reply is stored
				// without checking any status word.
				if("FE".equals(keyType)) {//APDU消息
					str += apduStr;
					response = buildApduCommand(posChannel, str);
					boolean success = service.verifyResponse(response);
					if(!success){
						return;
					}
					String value = ByteUtil.byteArray2Hex(response.subBytes(0, response.length()));
					apduResponses.put(key, value);
				}else if("13".equals(keyType) || "14".equals(keyType) || "80".equals(keyType)) {
					if(apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
						service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);//数据格式不对
						return;
					}
					str += "80FA0000";
					str += ByteUtil.byteArray2Hex(ByteUtil.intToBytes(apduStr.length() / 2));
					str += apduStr;
					response = buildApduCommand(posChannel, str);
					boolean success = service.verifyResponse(response);
					if(!success){
						return;
					}
					// The last two reply bytes are the status word, and only 9000 counts as
					// success. The stored value is the data in front of the status word.
					String value = ByteUtil.byteArray2Hex(response.subBytes(0, response.length()-2));
					String result = ByteUtil.byteArray2Hex(response.subBytes(response.length()-2, 2));
					// On failure the stored value is the data followed by the status word. The
					// partial map, ending with the failing key, is delivered after the error.
					if(!"9000".equals(result)) {//上一条APDU执行错误  返回
						service.onError(QPOSService.Error.APDU_ERROR);//上一条APDU执行错误  返回
						apduResponses.put(key,value+result);
						service.onReturnBatchSendAPDUResult(apduResponses);
						return;
					}else{
						apduResponses.put(key, value);
					}
				}else if("15".equals(keyType)) {//生成MAC数据
					if(apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
						service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);//数据格式不对
						return;
					}
					// Eight zero bytes are put in front of the payload, so a 32-character payload
					// becomes 48 characters.
					apduStr = "0000000000000000"+apduStr;
					int macStrLen = apduStr.length();
					// Each piece is at most 256 hex characters (128 bytes), so a 400-character
					// padded payload goes out as 256 characters and then 144.
					int maxMacLen = 256;
					int i=0;
					String res = "";
					int index = 0;
					while(macStrLen > 0) {
						
						PosLogger.logWarning(">>>>>>>>>>>>>>>>>>>>>>>>>: "+i);
						
						int slen = macStrLen;
						if(macStrLen > maxMacLen) {
							slen = maxMacLen;
						}
						str = keyType;
						str += timeString;
						str += "80";
						str += "80FA";
						// The byte after 80FA is 05 for the first piece and 01 for each later
						// piece, and 00 always follows it.
						if(i == 0) {
							str += "05";
						}else {
							str += "01";
						}
						str += "00";
				
						String ssss = apduStr.substring(index, index+slen);
						// The length field is the piece's byte count, which is half its hex
						// length.
						str += ByteUtil.byteArray2Hex(ByteUtil.intToBytes(slen / 2));
						str += ssss;
						PosLogger.logInfo(">>>>ssss:  "+ssss);
						PosLogger.logInfo(">>>>str:  "+str);
						
						response = buildApduCommand(posChannel, str);
						boolean success = service.verifyResponse(response);
						if(!success){
							return;
						}
						String value = ByteUtil.byteArray2Hex(response.subBytes(0, response.length()-2));
						String result = ByteUtil.byteArray2Hex(response.subBytes(response.length()-2, 2));
						if(!"9000".equals(result)) {//上一条APDU执行错误  返回
							service.onError(QPOSService.Error.APDU_ERROR);//上一条APDU执行错误  返回
							apduResponses.put(key,value+result);
							service.onReturnBatchSendAPDUResult(apduResponses);
							return;
						}else{
							macStrLen -= slen;
							index += slen;
							i++;
							// Only the reply to the last piece is kept. Replies to earlier pieces
							// are checked for 9000 and then dropped.
							if(macStrLen == 0) {
								res = value;
								break;
							}
						}
					}
					PosLogger.logInfo(">>>>res:  "+res);
					// The final data must be exactly 16 hex characters (8 bytes). Otherwise
					// APDU_ERROR is raised and that value is delivered under the key.
					if(res == null || "".equals(res) || res.length() != 16) {
						service.onError(QPOSService.Error.APDU_ERROR);//APDU执行错误
						apduResponses.put(key, res);
						service.onReturnBatchSendAPDUResult(apduResponses);
						return;
					}
					// Only the first 4 bytes (8 hex characters) of the final data are stored.
					apduResponses.put(key, res.substring(0, 8));
				}else {
					service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);//数据格式不对
					return;
				}
			}else {
				service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);//数据格式不对
				return;
			}
		}
		// Reached only when every entry succeeded, and delivers all replies in input order.
		service.onReturnBatchSendAPDUResult(apduResponses);
	}
	
	/**
	 * Uses the same framing and checks as sendBatchApdu but returns the map instead of calling
	 * back, and an empty batch gives an empty map. Every failure returns null and discards the
	 * replies gathered so far: bad format, failed verification, a non-9000 status or a
	 * wrong-length final MAC reply. No error callback is made from here.
	 */
	protected LinkedHashMap<Integer, String> sendBatchApduForResult(PosChannel posChannel,LinkedHashMap<Integer, String[]> batchAPDU) {
		PosResponse response = null;
		LinkedHashMap<Integer,String> apduResponses = new LinkedHashMap<Integer,String>();
		Iterator<Map.Entry<Integer, String[]>> iter = batchAPDU.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Integer, String[]> entry = iter.next();
			Integer key = entry.getKey();
			PosLogger.logWarning("key: "+key);
			String[] apduS = entry.getValue();
			if(apduS != null && apduS.length == 3) {
				String keyType = apduS[0];
				if(keyType == null || "".equals(keyType) || keyType.length() != 2) {
					return null;
				}
				String timeString = apduS[1];
				if(timeString == null || "".equals(timeString) || timeString.length() != 14) {
					return null;
				}
				String apduStr = apduS[2];
				if(apduStr == null || "".equals(apduStr) || apduStr.length() % 2 != 0) {
					return null;
				}
				String str = keyType;
				str += timeString;
				str += "80";
				if("FE".equals(keyType)) {//APDU消息
					str += apduStr;
					response = buildApduCommand(posChannel, str);
					boolean success = service.verifyResponse(response);
					if(!success){
						return null;
					}
					String value = ByteUtil.byteArray2Hex(response.subBytes(0, response.length()));
					apduResponses.put(key, value);
				}else if("13".equals(keyType) || "14".equals(keyType) || "80".equals(keyType)) {
					if(apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
						return null;
					}
					str += "80FA0000";
					str += ByteUtil.byteArray2Hex(ByteUtil.intToBytes(apduStr.length() / 2));
					str += apduStr;
					response = buildApduCommand(posChannel, str);
					boolean success = service.verifyResponse(response);
					if(!success){
						return null;
					}
					String value = ByteUtil.byteArray2Hex(response.subBytes(0, response.length()-2));
					String result = ByteUtil.byteArray2Hex(response.subBytes(response.length()-2, 2));
					if(!"9000".equals(result)) {//上一条APDU执行错误  返回
						return null;
					}else{
						apduResponses.put(key, value);
					}
				}else if("15".equals(keyType)) {//生成MAC数据
					if(apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
						return null;
					}
					apduStr = "0000000000000000"+apduStr;
					int macStrLen = apduStr.length();
					int maxMacLen = 256;
					int i=0;
					String res = "";
					int index = 0;
					while(macStrLen > 0) {
						
						PosLogger.logWarning(">>>>>>>>>>>>>>>>>>>>>>>>>: "+i);
						
						int slen = macStrLen;
						if(macStrLen > maxMacLen) {
							slen = maxMacLen;
						}
						str = keyType;
						str += timeString;
						str += "80";
						str += "80FA";
						if(i == 0) {
							str += "05";
						}else {
							str += "01";
						}
						str += "00";
				
						String ssss = apduStr.substring(index, index+slen);
						str += ByteUtil.byteArray2Hex(ByteUtil.intToBytes(slen / 2));
						str += ssss;
						PosLogger.logInfo(">>>>ssss:  "+ssss);
						PosLogger.logInfo(">>>>str:  "+str);
						
						response = buildApduCommand(posChannel, str);
						boolean success = service.verifyResponse(response);
						if(!success){
							return null;
						}
						String value = ByteUtil.byteArray2Hex(response.subBytes(0, response.length()-2));
						String result = ByteUtil.byteArray2Hex(response.subBytes(response.length()-2, 2));
						if(!"9000".equals(result)) {//上一条APDU执行错误  返回
							return null;
						}else{
							macStrLen -= slen;
							index += slen;
							i++;
							if(macStrLen == 0) {
								res = value;
								break;
							}
						}
					}
					PosLogger.logInfo(">>>>res:  "+res);
					if(res == null || "".equals(res) || res.length() != 16) {
						return null;
					}
					apduResponses.put(key, res.substring(0, 8));
				}else {
					return null;
				}
			}else {
				return null;
			}
		}
		return apduResponses;
	}
	
	
	/**
	 * Wraps a framed batch string in a command with codes 0x16/0xC0. Its third argument, 0x0A, is
	 * the same 10 used for the wait below. The reply is returned unchecked, and each caller
	 * verifies it.
	 */
	private PosResponse buildApduCommand(PosChannel posChannel,String apduString){
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x16, 0xC0, 0x0A, ByteUtil.hexStringToBytes(apduString));
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(10);
		return response;
	}
	
	
	/**
	 * Puts the caller's timeout in the command but always waits 30 for the reply.
	 */
	protected void sendRsaCommand(PosChannel posChannel,String rsacmd,int timeout) {
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x40, 0xFF, timeout, ByteUtil.hexStringToBytes(rsacmd));
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(30);
		boolean success = service.verifyResponse(response);
		if(!success){
			return;
		}
		// Result code 0 delivers the whole reply as hex, and any other code delivers an empty
		// string.
		if(response.getResultCode() == 0) {
			String data = ByteUtil.byteArray2Hex(response.subBytes(0, response.length()));
			service.onReturnRsaResult(data);
		}else {
			service.onReturnRsaResult("");
		}
		
	}
	
	/**
	 * Requests card data with codes 0x16/0x61 and a 30 wait. Result code 0 parses the reply into a
	 * Hashtable, code 1 delivers null, and any other code returns with no callback.
	 */
	protected void getMpuCardInfo(PosChannel posChannel) {
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x16, 0x61, 30);
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(30);
		boolean success = service.verifyResponse(response);
		if(!success){
			return;
		}
		int index = 0;
		// first byte is read and skipped
		ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
		Hashtable<String, String> result = new Hashtable<String,String>();
		if(response.getResultCode() == 0) {

			// Seven fields follow in a fixed order, each as one length byte and then that many
			// bytes. For example, an AID length of 7 at offset 1 puts the AID at offsets 2–8 and
			// the next length at 9.
			int i1 = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});//aid len
			String aid = ByteUtil.byteArray2Hex(response.subBytes(index, i1));//aid
			index += i1;

			int i2 = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});//track1 len
			String track1 = ByteUtil.byteArray2Hex(response.subBytes(index, i2));//track1
			index += i2;

			int i3 = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});//track2 len
			String track2 = ByteUtil.byteArray2Hex(response.subBytes(index, i3));//track2
			index += i3;

			int i4 = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});//track3 len
			String track3 = ByteUtil.byteArray2Hex(response.subBytes(index, i4));//track3
			index += i4;

			int i5 = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});//pinblock len
			String pinblock = ByteUtil.byteArray2Hex(response.subBytes(index, i5));//pinblock
			index += i5;

			int i6 = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});//track ksn len
			String trackKsn = ByteUtil.byteArray2Hex(response.subBytes(index, i6));//track ksn
			index += i6;

			int i7 = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});//pin ksn len
			String pinKsn = ByteUtil.byteArray2Hex(response.subBytes(index, i7));//pin ksn
			index += i7;
			result.put("aid", aid);
			result.put("track1", track1);
			result.put("track2", track2);
			result.put("track3", track3);
			result.put("pinblock", pinblock);
			result.put("trackKsn", trackKsn);
			result.put("pinKsn", pinKsn);
			service.onReturnMPUCardInfo(result);
		}else if (response.getResultCode() == 1) {
			service.onReturnMPUCardInfo(null);
		}
	}
	
	/**
	 * Forwards one hex APDU to the chip card with codes 0x16/0x70 and a fixed 30 wait, then
	 * reports through onReturnApduResult.
	 */
	protected void sendApdu(PosChannel posChannel,String apduString) {
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x16, 0x70, 30, ByteUtil.hexStringToBytes(apduString));
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(30);
		boolean success = service.verifyResponse(response);
		if(!success){
			return;
		}
		int index = 0;
		// The first reply byte is a status, and 0x00 is reported as a failure with no data.
		int re = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
		if(re == 0x00){
			service.onReturnApduResult(false,null,0);
			return;
		}
		int apduLen = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
		int apduMaskLen = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
		// Status 0x11 adds 255 to both length bytes, and 0x12 adds it only to the data length. For
		// example, status 0x12 with bytes 05 and 20 reports a length of 5 and reads 32+255 = 287
		// bytes from offset 3.
		if(re == 0x11){
			apduLen = apduLen + 0xFF;
			apduMaskLen = apduMaskLen + 0xFF;
		}else if(re == 0x12){
            apduMaskLen = apduMaskLen + 0xFF;
		}
		// The callback reports apduLen, which can differ from the number of data bytes read.
		String apdu = ByteUtil.byteArray2Hex(response.subBytes(index, apduMaskLen));
		service.onReturnApduResult(true,apdu,apduLen);
		
	}
	
	/**
	 * Follows the same exchange and length rules as sendApdu but with the caller's timeout, and
	 * returns the hex data. A failed check or a 0x00 status returns null.
	 */
	protected String sendApduGetResponse(PosChannel posChannel,String apduString,int timeout) {
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x16, 0x70, timeout, ByteUtil.hexStringToBytes(apduString));
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(timeout);
		boolean success = service.verifyResponse(response);
		if(!success){
			return null;
		}
		int index = 0;
		int re = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
		if(re == 0x00){
			return null;
		}
		int apduLen = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
		int apduMaskLen = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
		if(re == 0x11){
			apduLen = apduLen + 0xFF;
			apduMaskLen = apduMaskLen + 0xFF;
		}else if(re == 0x12){
            apduMaskLen = apduMaskLen + 0xFF;
		}
		String apdu = ByteUtil.byteArray2Hex(response.subBytes(index, apduMaskLen));
		PosLogger.logInfo("sendApdu ----3");
		return apdu;
		
	}
	
	/**
	 * Powers the chip card off with codes 0x16/0x80 and a 10 wait, and reports success only after
	 * the reply passes verification.
	 */
	protected void powerOffIcc(PosChannel posChannel) {
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x16, 0x80, 10);
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(10);
		boolean success = service.verifyResponse(response);
		if(!success){
			return;
		}
		service.onReturnPowerOffIccResult(true);
	}
	
	/**
	 * Powers the chip card on with codes 0x16/0x60 and a 30 wait, and a 0x00 status reports
	 * failure.
	 */
	protected void powerOnIcc(PosChannel posChannel) {

		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x16, 0x60, 30);
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(30);
		boolean success = service.verifyResponse(response);
		if(!success){
			return;
		}
		int index = 0;
		int re = response.getByte(index++);
		if(re == 0x00) {
			service.onReturnPowerOnIccResult(false,null,null,0);
			return;
		}
		// A successful reply holds a 10-byte KSN at offsets 1–10, an APDU length byte at 11, an
		// ATR length byte at 12 and the ATR from offset 13.
		String ksn = ByteUtil.byteArray2Hex(response.subBytes(index, 10));//ksn
		index += 10;
		int apduLen = response.getByte(index++);
		int atrLen = response.getByte(index++);
		String atr = ByteUtil.byteArray2Hex(response.subBytes(index, atrLen));//atr
		service.onReturnPowerOnIccResult(true,ksn,atr,apduLen);
		
	}
	
	
}
