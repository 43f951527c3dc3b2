/*
 * Sends commands to the device through a Vpos and turns the replies into callbacks on the
 * MPOSService or into return values. Every method runs one or more request-reply rounds on the
 * calling thread: build a PosCommand, send it, receive with a wait, and stop unless checkCmdId
 * accepts the reply. The two batch methods frame each APDU from a key type, a 14-char time string
 * and hex data, and both use transmitApdu. sendBatchApdu reports through onError and
 * notifyBatchApduResult, while runBatchApdu returns a map or null. The reply parsers read
 * length-prefixed fields and check each read with fits first.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.QPOSService.Error;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

 public class ApduHandler {
	/**
	 * Receives every callback and judges every reply through checkCmdId; it is set only by the
	 * constructor.
	 */
	private MPOSService qposService = null;
	/**
	 * Protected, so only this package or a subclass creates it; the service given is used for the
	 * object's whole life.
	 */
	protected ApduHandler(MPOSService qposService){
		this.qposService=qposService;
	}
	
	
	/**
	 * Sends entries in map order and reports through callbacks. Each entry is validated just
	 * before it is sent, so a bad entry stops the batch after earlier entries have already reached
	 * the device. An empty batch delivers an empty map.
	 */
	protected void sendBatchApdu(Vpos vpos,LinkedHashMap<Integer, String[]> batchAPDU) {
		PosResponse response = null;
		// Insertion order keeps results in batch order. On full success the caller gets one entry
		// per batch key.
		LinkedHashMap<Integer, String> apduResponses=new LinkedHashMap<Integer, String>();
		// Each value must be {keyType of 2 chars, time of 14 chars, even-length hex data}. The key
		// only labels the result.
		for (Map.Entry<Integer,String[]> entry : batchAPDU.entrySet()) {
			Integer key=entry.getKey();
			Tip.w("key: "+key);
			 String[] apduItems= entry.getValue();
			 // A failed check stops the loop at once. Entries before it were already sent, and
			 // their results are dropped without notifyBatchApduResult.
			 if (apduItems==null||apduItems.length!=3) {
				 qposService.onError(Error.INPUT_INVALID_FORMAT);
				return ;
			 }
			 String keyType=apduItems[0];
			 if (keyType==null||"".equals(keyType)||keyType.length()!=2) {
				 qposService.onError(Error.INPUT_INVALID_FORMAT);
				 return ;
			}
			 String timeString=apduItems[1];
			 if (timeString==null||"".equals(timeString)||timeString.length()!=14) {
				 qposService.onError(Error.INPUT_INVALID_FORMAT);
				 return ;
			}
			 String apduStr=apduItems[2];
			 // Two hex chars make one byte, so an odd count cannot form whole bytes.
			 if (apduStr==null||"".equals(apduStr)||apduStr.length()%2!=0) {
				 qposService.onError(Error.INPUT_INVALID_FORMAT);
				 return ;
			}
			 // Every frame starts with keyType + time + "80". For example, "13" plus 14 time chars
			 // plus "80" is an 18-char prefix.
			 String str=keyType;
			 str+=timeString;
			 str+="80";
			 // "FE" data is sent as given, and the whole reply, status bytes included, is stored
			 // without a status check.
			 if ("FE".equals(keyType)) {
				 // FE data follows the prefix with no added header or length field.
				 str+=apduStr;
				 response = transmitApdu(vpos, str);
				 // When checkCmdId rejects the reply, this method makes no further callback itself
				 // and the results so far are not delivered.
				 if (!qposService.checkCmdId(response)) {
					return;
				}
				 String value=Util.byteArray2Hex(response.getBytes(0, response.length()));
				 apduResponses.put(key, value);
				 
			}else if ("13".equals(keyType)||"14".equals(keyType)||"80".equals(keyType)) {
				// Types 13, 14 and 80 need data in whole 8-byte blocks, so the hex length must be
				// a multiple of 16.
				if (apduStr==null||"".equals(apduStr)||apduStr.length()%16!=0) {
					qposService.onError(Error.INPUT_INVALID_FORMAT);
					 return ;
				}
				// A fixed four-byte header goes before the length field and the data.
				str+="80FA0000";
				// The length field is a byte count: 32 hex chars give 16.
				str+=Util.byteArray2Hex(Util.IntToHex(apduStr.length()/2));
				str+=apduStr;
				response = transmitApdu(vpos, str);
				 if (!qposService.checkCmdId(response)) {
					return;
				}
				 // A reply under two bytes cannot hold a status word, so it counts as an APDU
				 // error, and unlike a bad status it delivers no partial results.
				 if (response.length()<2) {
					 qposService.onError(Error.APDU_ERROR);
					 return;
				}
				 // The last two reply bytes are the status word. Only "9000" counts as success,
				 // and it is stripped from the stored value.
				 String value=Util.byteArray2Hex(response.getBytes(0, response.length()-2));
				 // Example: a 10-byte reply ending 90 00 stores its first 8 bytes as 16 hex chars.
				 String result=Util.byteArray2Hex(response.getBytes(response.length()-2, 2));
				 // On a non-9000 status the caller still receives the results so far after the
				 // error callback. The failing entry holds its data with the status appended.
				 if (!"9000".equals(result)) {
					 qposService.onError(Error.APDU_ERROR);
					apduResponses.put(key, value+result);
					qposService.notifyBatchApduResult(apduResponses);
					return;
				}
				apduResponses.put(key, value);
			}else if ("15".equals(keyType)) {
				// The same whole-block rule as types 13, 14 and 80, checked before the 16 zero
				// chars are added.
				if (apduStr==null||"".equals(apduStr)||apduStr.length()%16!=0) {
					 qposService.onError(Error.INPUT_INVALID_FORMAT);
					 return ;
				}
				// data is sent in chunks of at most 256 hex chars; first chunk uses P1=05, later ones P1=01
				apduStr="0000000000000000"+apduStr;
				// Example: 400 data chars become 416 with the zero prefix and are sent as a
				// 256-char chunk, then a 160-char chunk, with length fields for 128 and 80 bytes.
				int macStrLen=apduStr.length();
				int maxMacLen=256;
				int i=0;
				int index=0;
				String value="";
				// The padded string is never empty, so the loop sends at least one chunk.
				while (macStrLen>0) {
					
					{
						Tip.w(">>>>>>>>>>>>>>>>>>>>>>>>>: "+i);
						// The total length and the 256 limit are both multiples of 16, so every
						// chunk, the last one included, holds whole 8-byte blocks.
						int slen=macStrLen;
						if (macStrLen>maxMacLen) {
							slen=maxMacLen;
						}
						// Each chunk is a full frame of its own, repeating the key type and time
						// prefix.
						str=keyType;
						str+=timeString;
						str+="80";
						str+="80FA";
						if (i==0) {
							str+="05";
						}else{
							str+="01";
						}
						str+="00";
						String chunk=apduStr.substring(index, index+slen);
						// Example: a full 256-char chunk gets a length field for 128 bytes.
						str+=Util.byteArray2Hex(Util.IntToHex(slen/2))+chunk;
						Tip.i(">>>>ssss:  "+chunk);
						Tip.i(">>>>str:  "+str);
						response = transmitApdu(vpos, str);
						// A rejected chunk ends the batch with no more frames sent; earlier chunks
						// of this entry have already reached the device.
						if (!qposService.checkCmdId(response)) {
							return;
						}
						if (response.length()<2) {
							qposService.onError(Error.APDU_ERROR);
							return;
						}
						// Each chunk overwrites value, so only the reply to the last chunk is
						// checked after the loop and stored.
						value=Util.byteArray2Hex(response.getBytes(0, response.length()-2));
						String result=Util.byteArray2Hex(response.getBytes(response.length()-2, 2));
						if (!"9000".equals(result)) {
							qposService.onError(Error.APDU_ERROR);
							apduResponses.put(key, value+result);
							qposService.notifyBatchApduResult(apduResponses);
							return;
						}
						// The remaining count and index move by the same slen, so substring always
						// takes the next unsent part.
						macStrLen-=slen;
						index+=slen;
						i++;
						if (macStrLen==0) {
							break;
						}
					}
				}
				Tip.i(">>>>res:  "+value);
				// The final reply must be exactly 16 hex chars (8 bytes), and only its first 8
				// chars are stored.
				if (value==null||"".equals(value)||value.length()!=16) {
					qposService.onError(Error.APDU_ERROR);
					 // Here the status was 9000 but the length was wrong; the stored value is the
					 // full reply data without the status word.
					 apduResponses.put(key, value);
					 qposService.notifyBatchApduResult(apduResponses);
					 return ;
				}
				 apduResponses.put(key, value.substring(0,8));
			}else {
				// Any key type other than FE, 13, 14, 80 and 15 is rejected, after earlier entries
				// were already sent.
				qposService.onError(Error.INPUT_INVALID_FORMAT);
				 return ;
			}
			 
		}
		// Reached only when every entry passed, so this is the single success delivery.
		qposService.notifyBatchApduResult(apduResponses);
	}
	
	/**
	 * Uses the same framing and checks as sendBatchApdu but returns directly. It returns results
	 * in batch order, or null on the first invalid entry, rejected reply or non-9000 status, and
	 * drops anything already collected.
	 */
	protected LinkedHashMap<Integer, String> runBatchApdu(Vpos vpos,LinkedHashMap<Integer, String[]> batchAPDU) {
		PosResponse response = null;
		LinkedHashMap<Integer, String> apduResponses=new LinkedHashMap<Integer, String>();
		for (Map.Entry<Integer,String[]> entry : batchAPDU.entrySet()) {
			Integer key=entry.getKey();
			Tip.w("key: "+key);
			 String[] apduItems= entry.getValue();
			 if (apduItems==null||apduItems.length!=3) {
				// Every failure, from bad input to a device status, returns the same null, so a
				// caller cannot tell which entry failed.
				return null;
			 }
			 String keyType=apduItems[0];
			 if (keyType==null||"".equals(keyType)||keyType.length()!=2) {
				 return null;
			}
			 String timeString=apduItems[1];
			 if (timeString==null||"".equals(timeString)||timeString.length()!=14) {
				 
				 return null;
			}
			 String apduStr=apduItems[2];
			 if (apduStr==null||"".equals(apduStr)||apduStr.length()%2!=0) {
				 
				 return null;
			}
			 String str=keyType;
			 str+=timeString;
			 str+="80";
			 if ("FE".equals(keyType)) {
				 str+=apduStr;
				 // FE replies are stored whole with no length or status check, as in
				 // sendBatchApdu.
				 response = transmitApdu(vpos, str);
				 if (!qposService.checkCmdId(response)) {
					 return null;
				}
				 String value=Util.byteArray2Hex(response.getBytes(0, response.length()));
				 apduResponses.put(key, value);
				 
			}else if ("13".equals(keyType)||"14".equals(keyType)||"80".equals(keyType)) {
				if (apduStr==null||"".equals(apduStr)||apduStr.length()%16!=0) {
					 return null;
				}
				str+="80FA0000";
				str+=Util.byteArray2Hex(Util.IntToHex(apduStr.length()/2));
				str+=apduStr;
				response = transmitApdu(vpos, str);
				 if (!qposService.checkCmdId(response)) {
					 return null;
				}
				 if (response.length()<2) {
					 return null;
				}
				 String value=Util.byteArray2Hex(response.getBytes(0, response.length()-2));
				 String result=Util.byteArray2Hex(response.getBytes(response.length()-2, 2));
				 if (!"9000".equals(result)) {
					return null;
				}
				apduResponses.put(key, value);
			}else if ("15".equals(keyType)) {
				if (apduStr==null||"".equals(apduStr)||apduStr.length()%16!=0) {
					 return null;
				}
				// data is sent in chunks of at most 256 hex chars; first chunk uses P1=05, later ones P1=01
				apduStr="0000000000000000"+apduStr;
				int macStrLen=apduStr.length();
				int maxMacLen=256;
				int i=0;
				int index=0;
				String value="";
				while (macStrLen>0) {
					
					{
						Tip.w(">>>>>>>>>>>>>>>>>>>>>>>>>: "+i);
						int slen=macStrLen;
						if (macStrLen>maxMacLen) {
							slen=maxMacLen;
						}
						str=keyType;
						str+=timeString;
						str+="80";
						str+="80FA";
						if (i==0) {
							str+="05";
						}else{
							str+="01";
						}
						str+="00";
						String chunk=apduStr.substring(index, index+slen);
						str+=Util.byteArray2Hex(Util.IntToHex(slen/2))+chunk;
						Tip.i(">>>>ssss:  "+chunk);
						Tip.i(">>>>str:  "+str);
						response = transmitApdu(vpos, str);
						if (!qposService.checkCmdId(response)) {
							return null;
						}
						if (response.length()<2) {
							return null;
						}
						value=Util.byteArray2Hex(response.getBytes(0, response.length()-2));
						String result=Util.byteArray2Hex(response.getBytes(response.length()-2, 2));
						if (!"9000".equals(result)) {
							return null;
						}
						macStrLen-=slen;
						index+=slen;
						i++;
						if (macStrLen==0) {
							break;
						}
					}
				}
				Tip.i(">>>>res:  "+value);
				// The last chunk's reply data must be exactly 8 bytes; unlike sendBatchApdu,
				// nothing partial is kept.
				if (value==null||"".equals(value)||value.length()!=16) {
					 return null;
				}
				 apduResponses.put(key, value.substring(0,8));
			}else {
				  return null;
			}
			 
		}
		
		 // Keys come back in batch order, each mapped to its reply hex.
		 return apduResponses;
	}
	
	
	
	/**
	 * Wraps the hex frame in one device command and waits up to 10 for the reply. Callers pass the
	 * result to checkResponse before reading it.
	 */
	private PosResponse transmitApdu(Vpos vpos,String str) {
		PosCommand command=null;
		PosResponse response=null;
		// Used once per frame by both batch methods, so a type 15 entry makes one round per chunk
		// and batch time grows with data size.
		command = new PosCommand(0x16, 0xC0, 10,Util.HexStringToByteArray(str));
		vpos.sendCommand(command);
		response = vpos.receiveResponse(10);
		return response;
	}
	
	/**
	 * True when len bytes starting at pos lie inside the response. The parsers below check this
	 * before each read, so a short reply ends in a failure result.
	 */
	private static boolean fits(PosResponse response, int pos, int len) {
		// Example: for a 5-byte reply, pos 3 with len 2 fits and len 3 does not; a negative
		// position or length always fails.
		return pos >= 0 && len >= 0 && pos + len <= response.length();
	}
	
	/**
	 * The command carries the caller's timeout, but the wait is fixed at 30. Result code 0 returns
	 * the whole reply as hex; any other code returns an empty string.
	 */
	protected void fetchRsaResult(Vpos vpos,String apduString,int timeout) {
		PosCommand command = null;
		PosResponse response = null;
		command = new PosCommand(0x40, 0xFF, timeout,Util.HexStringToByteArray(apduString));
		vpos.sendCommand(command);
		response = vpos.receiveResponse(30);
		// A rejected reply gets no notifyRsaResultData call from here, so the caller hears nothing
		// rather than an empty string.
		if (!qposService.checkCmdId(response)) {
			return;
		}
		if (response.getResultCode() == 0) {
			String data = Util.byteArray2Hex(response.getBytes(0, response.length()));
			qposService.notifyRsaResultData(data);
		} else {
			qposService.notifyRsaResultData("");
		}
	}
	/**
	 * Reply layout is one ignored byte, then seven length-prefixed fields in order: aid, track1,
	 * track2, track3, pinblock, trackKsn, pinKsn. Truncation or result code 1 reports null, and
	 * other result codes make no callback.
	 */
	protected void fetchMpuCardInfo(Vpos vpos) {
		PosCommand command = null;
		PosResponse response = null;
		command = new PosCommand(0x16, 0x61, 30);
		vpos.sendCommand(command);
		response = vpos.receiveResponse(30);
		if (!qposService.checkCmdId(response)) {
			return;
		}
		int pos = 0;
		// This check comes before the result code is read, so an empty reply reports null whatever
		// its result code.
		if (!fits(response, pos, 1)) {
			qposService.onReturnMPUCardInfo(null);
			return;
		}
		// first byte is skipped
		Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
		Hashtable<String, String> resultHashTable = new Hashtable<String, String>();
		if (response.getResultCode() == 0) {
			if (!fits(response, pos, 1)) {
				qposService.onReturnMPUCardInfo(null);
				return;
			}
			// Example: a 10-byte reply with an aid length of 7 has the aid at 2 to 8 and the
			// track1 length at 9, so fits(2, 8) passes exactly.
			int len = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
			// Checking len + 1 also covers the next field's length byte, so that byte can be read
			// without its own check. The last field has nothing after it and is checked without
			// the +1.
			if (!fits(response, pos, len + 1)) {
				qposService.onReturnMPUCardInfo(null);
				return;
			}
			String aid = Util.byteArray2Hex(response.getBytes(pos, len));
			pos += len;
			int track1Len = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
			if (!fits(response, pos, track1Len + 1)) {
				qposService.onReturnMPUCardInfo(null);
				return;
			}
			String track1 = Util.byteArray2Hex(response.getBytes(pos, track1Len));
			pos += track1Len;
			int track2Len = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
			if (!fits(response, pos, track2Len + 1)) {
				qposService.onReturnMPUCardInfo(null);
				return;
			}
			String track2 = Util.byteArray2Hex(response.getBytes(pos, track2Len));
			pos += track2Len;
			int track3Len = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
			if (!fits(response, pos, track3Len + 1)) {
				qposService.onReturnMPUCardInfo(null);
				return;
			}
			String track3 = Util.byteArray2Hex(response.getBytes(pos, track3Len));
			pos += track3Len;
			int pinLen = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
			if (!fits(response, pos, pinLen + 1)) {
				qposService.onReturnMPUCardInfo(null);
				return;
			}
			String pin = Util.byteArray2Hex(response.getBytes(pos, pinLen));
			pos += pinLen;
			int track0Len = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
			if (!fits(response, pos, track0Len + 1)) {
				qposService.onReturnMPUCardInfo(null);
				return;
			}
			String track0 = Util.byteArray2Hex(response.getBytes(pos, track0Len));
			pos += track0Len;
			int pinKsnLen = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
			if (!fits(response, pos, pinKsnLen)) {
				qposService.onReturnMPUCardInfo(null);
				return;
			}
			String pinKsn = Util.byteArray2Hex(response.getBytes(pos, pinKsnLen));
			pos += pinKsnLen;
			resultHashTable.put("aid", aid);
			resultHashTable.put("track1", track1);
			resultHashTable.put("track2", track2);
			resultHashTable.put("track3", track3);
			resultHashTable.put("pinblock", pin);
			// trackKsn holds the field read as track0.
			resultHashTable.put("trackKsn", track0);
			resultHashTable.put("pinKsn", pinKsn);
			qposService.onReturnMPUCardInfo(resultHashTable);
		} else if (response.getResultCode() == 1) {
			qposService.onReturnMPUCardInfo(null);
		}
	}
	
	/**
	 * The reply starts with a 3-byte header: a flag, a length passed to the caller, and the reply
	 * data length. Flag 0 means failure. Flag 0x11 adds 255 to both lengths, and 0x12 adds 255 to
	 * the data length only. Example: flag 0x12 with a data length byte of 0x10 reads 271 bytes.
	 */
	protected void sendApduForResult(Vpos vpos,String apduString) {
		PosCommand command = null;
		PosResponse response = null;
		command = new PosCommand(0x16, 0x70, 30,Util.HexStringToByteArray(apduString));
		vpos.sendCommand(command);
		response = vpos.receiveResponse(30);
		if (!qposService.checkCmdId(response)) {
			return;
		}
		int pos = 0;
		// All three header bytes must be present before any is read.
		if (!fits(response, pos, 3)) {
			qposService.onReturnApduResult(false, null, 0);
			return;
		}
		int dataLength = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
		if (dataLength == 0) {
			qposService.onReturnApduResult(false, null, 0);
			return;
		}
		// dataLength2 is only passed on to the caller; apduRes alone decides how many data bytes
		// are read.
		int dataLength2 = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
		int apduRes = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
		// Example: flag 0x11 with header bytes 0x02 and 0x05 gives 257 for the caller and reads
		// 260 data bytes.
		if (dataLength == 0x11) {
			dataLength2 += 255;
			apduRes += 255;
		} else if (dataLength == 0x12) {
			apduRes += 255;
		}
		// Bytes after the apduRes data are ignored. Fewer than apduRes reports failure with null
		// and 0.
		if (!fits(response, pos, apduRes)) {
			qposService.onReturnApduResult(false, null, 0);
			return;
		}
		String apdu = Util.byteArray2Hex(response.getBytes(pos, apduRes));
		// The hex holds only the data bytes, not the three header bytes.
		qposService.onReturnApduResult(true, apdu, dataLength2);
	}
	/**
	 * Parses the reply the same way as sendApduForResult but returns the hex or null. The wait is
	 * the timeout passed.
	 */
	protected String sendApduForString(Vpos vpos,String apduString,int timeout) {
		PosCommand command = null;
		PosResponse response = null;
		command = new PosCommand(0x16, 0x70, timeout,Util.HexStringToByteArray(apduString));
		vpos.sendCommand(command);
		// Unlike sendApduForResult, the wait follows the caller's timeout, and every failure is
		// the same null with no callback from here.
		response = vpos.receiveResponse(timeout);
		if (!qposService.checkCmdId(response)) {
			return null;
		}
		int pos = 0;
		if (!fits(response, pos, 3)) {
			return null;
		}

		int dataLength = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
		if (dataLength == 0) {
			return null;
		}
		int dataLength2 = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
		int apduRes = Util.byteArrayToInt(new byte[] { response.getByte(pos++) });
		if (dataLength == 0x11) {
			dataLength2 += 255;
			apduRes += 255;
		} else if (dataLength == 0x12) {
			apduRes += 255;
		}
		if (!fits(response, pos, apduRes)) {
			return null;
		}
		String apdu = Util.byteArray2Hex(response.getBytes(pos, apduRes));
		Tip.i("sendApdu ----3");
		return apdu;
	}
	/**
	 * Sends a command with no data and waits 10. The reply is not read beyond being passed to
	 * checkCmdId.
	 */
	protected void powerOffIcc(Vpos vpos) {
		PosCommand command = null;
		PosResponse response = null;
		command = new PosCommand(0x16, 0x80, 10);
		vpos.sendCommand(command);
		response = vpos.receiveResponse(10);
		if (!qposService.checkCmdId(response)) {
			return;
		}
		// Success is reported only after checkResponse accepts the reply; otherwise no power-off
		// result is sent from here.
		qposService.onReturnPowerOffIccResult(true);
	}
	/**
	 * The slot and icc hex are appended only when both are non-empty; otherwise the command is
	 * sent with no data.
	 */
	protected void powerOnIcc(Vpos vpos,String slot, String icc) {
		PosCommand command = null;
		PosResponse response = null;
		// Slot is placed before icc in one hex string, which becomes the command data.
		if (slot != null && !"".equals(slot) && icc != null && !"".equals(icc)) {
			byte[] iccRange = Util.HexStringToByteArray(slot + icc);
			command = new PosCommand(0x16, 0x60, 30,iccRange);
		} else {
			command = new PosCommand(0x16, 0x60, 30);
		}
		vpos.sendCommand(command);

		response = vpos.receiveResponse(30);
		if (!qposService.checkCmdId(response)) {
			return;
		}
		int pos = 0;
		// The minimum reply is 13 bytes: status, a 10-byte KSN, the declared ATR length and the
		// received ATR length. A status of 0 or a short reply reports failure.
		if (!fits(response, pos, 13)) {
			qposService.notifyPowerOnIccResult(false, null, null, 0);
			return;
		}
		// getByte yields a signed byte, so any nonzero status, 0x80 and up included, counts as
		// success.
		int status = response.getByte(pos++);
		if (status == 0) {
			qposService.notifyPowerOnIccResult(false, null, null, 0);
			return;
		}
		String ksn = Util.byteArray2Hex(response.getBytes(pos, 10));
		pos += 10;
		// These reads are signed too, so a length byte of 0x80 or more becomes negative. fits
		// fails a negative recvAtrLen, while atrLen is passed on as read.
		int atrLen = response.getByte(pos++);
		int recvAtrLen = response.getByte(pos++);
		if (!fits(response, pos, recvAtrLen)) {
			qposService.notifyPowerOnIccResult(false, null, null, 0);
			return;
		}
		// Bytes after the received ATR are ignored.
		String atr = Util.byteArray2Hex(response.getBytes(pos, recvAtrLen));
		// The reported length is the declared ATR length, a separate field from the count of ATR
		// bytes returned.
		qposService.notifyPowerOnIccResult(true, ksn, atr, atrLen);
	}
}
