package com.gardazo.xpos;

import java.util.Hashtable;

public final class MPOSService extends QPOSService {
	private static final int DEFAULT_PACKET_LENGTH = 80;
	private int commandTimeout = 5;
	private DoTradeResult doTradeResult;
	public Vpos pos = null;
	private int counter = 0;
	private String pendingData = "";
	private String bleMac = "";
	protected PosController buzzerController;
	private DeviceHelper commandExecutor;
	private ApduHandler apduHandler;
	private String rsaExponent = "";
	private boolean bluetoothReady = false;
	private macType macMode;
	private boolean isHexData;
	private Character paddingChar = '0';
	private int blockSize = 16;
	private int blockOffset = 0;
	private boolean selfTestRunning = false;
	private boolean busy;
	private PosSelfTestCommand selfTestCommand;

	public enum KeyUsage {
		ENCRYPT_DECRYPT, AES_CMAC, DES_CMAC,
	}

	private enum macType {
		MAC_KEY_ENCRYPT, MAC_UNIONPAY_DOUBLE, MAC_UNIONPAY_SINGLE, ;
	}

	public enum KeyPart {
		KEY_LEFT, KEY_RIGHT, KEY_ALL,
	}

	public enum KeyManager {
		DEFAULT_KEY, MKSK_KEY, DUKPT_KEY,
	}

	public enum KeyType {
		TRACK_KEY, PIN_KEY, EMV_KEY, MAC_KEY, TMK,
	}

	public enum CryptMode {
		DES_ECB_ENCRYPT, DES_ECB_DECRYPT, DES_CBC_ENCRYPT, DES_CBC_DECRYPT,
		AES_CBC_ENCRYPT, AES_CBC_DECRYPT, AES_ECB_ENCRYPT, AES_ECB_DECRYPT,
	}


	public Hashtable<String, String> calculateDataWithKey(KeyPart keyPart,
														  CryptMode cryptMode, KeyManager keyManager, KeyUsage keyUsage,
														  KeyType keyType, String data, boolean isIncludeKsn) {
		Tip.i("this usage  " + keyUsage);
		if (Util.isHexString(data)) {
			isHexData = true;
		}
		Hashtable<String, String> stringStringHashtable = calculateMacAndDataWithKey(
				keyPart, cryptMode, keyManager, keyUsage, keyType, data,
				isIncludeKsn);
		return stringStringHashtable;
	}

	@Override
	public Hashtable<String, String> calculateMacWithKey(KeyPart keyPart, CryptMode cryptMode, KeyManager keyManager, KeyType keyType, String data, boolean isIncludeKsn) {
		isHexData = false;
		return calculateMacAndDataWithKey(keyPart, cryptMode, keyManager, KeyUsage.AES_CMAC, keyType, data, isIncludeKsn);
	}

	public Hashtable<String, String> calculateMacAndDataWithKey(
			KeyPart keyPart, // 密钥部分
			CryptMode cryptMode, // 计算模式（ECB? CBC?）
			KeyManager keyManager, // 密钥管理（MKSK?DUKPT?）
			KeyUsage keyUsage, // 密钥用途（MAC?Encrypt/Decrypt?）
			KeyType keyType, // 密钥类型
			String data, // 要计算的数据
			boolean isAddKSN) {
		Hashtable<String, String> map = new Hashtable<String, String>();
		if (!isTradeFlag()) {
			if (!checkPosExistFlag()) {
				return map;
			}
			if (!connectPosWithRetry(1)) {
				return map;
			}
		}
		if (isAddKSN) {
			if (!buzzerController.requestKsn(pos, "0000")) {
				return map;
			}
		}

		String processedData;
		if(isHexData){
			processedData = data;
		}else{
			processedData = Util.byteArray2Hex(data.getBytes());
		}
		StringBuffer sb = new StringBuffer();
		int blocks;
		if (keyUsage != KeyUsage.AES_CMAC && cryptMode.name().contains("AES")) {
			blockSize = 32;
		}
		if (processedData.length() % blockSize != 0 && keyUsage != KeyUsage.AES_CMAC) {
			processedData = Util.padStringWithEnd(processedData, blockSize - (processedData.length() % blockSize), paddingChar);
		}
		Tip.i("data = " + processedData);
		Tip.i("this usage 22 =  " +keyUsage);

		if (!connectPosWithRetry(1)) {
			return null;
		}

		String keyPartCode = "";
		// 密钥部分
		if (keyPart == KeyPart.KEY_LEFT) {
			keyPartCode += "01";
		} else if (keyPart == KeyPart.KEY_RIGHT) {
			keyPartCode += "02";
		} else {
			keyPartCode += "03";
		}
		// 计算模式
		if (cryptMode == CryptMode.DES_ECB_ENCRYPT) {
			keyPartCode += "01";
		} else if (cryptMode == CryptMode.DES_CBC_ENCRYPT) {
			keyPartCode += "03";
		} else if (cryptMode == CryptMode.DES_CBC_DECRYPT) {
			keyPartCode += "04";
		} else if (cryptMode == CryptMode.AES_CBC_ENCRYPT) {
			keyPartCode += "07";
		} else if (cryptMode == CryptMode.AES_CBC_DECRYPT) {
			keyPartCode += "08";
		} else if (cryptMode == CryptMode.AES_ECB_ENCRYPT) {
			keyPartCode += "05";
		} else if (cryptMode == CryptMode.AES_ECB_DECRYPT) {
			keyPartCode += "06";
		} else {
			keyPartCode += "02";
		}

		keyPartCode += "00";

		// 密钥管理
		if (keyManager == KeyManager.DUKPT_KEY) {
			if (keyType == KeyType.TRACK_KEY) {
				keyPartCode += "12";
			} else if (keyType == KeyType.PIN_KEY) {
				keyPartCode += "22";
			} else if (keyType == KeyType.EMV_KEY) {
				keyPartCode += "32";

			} else if (keyType == KeyType.TMK) {
				keyPartCode += "52";
			}
		} else if (keyManager == KeyManager.MKSK_KEY) {
			if (keyType == KeyType.TRACK_KEY) {
				keyPartCode += "11";
			} else if (keyType == KeyType.PIN_KEY) {
				keyPartCode += "21";
			} else if (keyType == KeyType.MAC_KEY) {
				keyPartCode += "41";
			} else if (keyType == KeyType.TMK) {
				keyPartCode += "51";
			}
		} else {
			keyPartCode += "00";
		}

		// 密钥用途
		if (keyUsage == KeyUsage.AES_CMAC) {
			keyPartCode += "1x";
		} else {
			keyPartCode += "0x";
		}
		// 预留字段
		keyPartCode += "00";

		byte[] bytes = Util.HexStringToByteArray(processedData);
		Tip.d("bytes len = " + bytes.length);

		blocks = (int) (processedData.length() / 512) + 1;
		String nextFrame = null;
		boolean needPad = false;
		boolean isAes = false;
		for (int i = 0; i < blocks; i++)

		{
			String tempData;
			if (blocks == 1) {
				keyPartCode = keyPartCode.substring(0, 9) + "0" + keyPartCode.substring(10);
				tempData = processedData;
			} else {
				if (i == blocks - 1) {
					keyPartCode = keyPartCode.substring(0, 9) + "0" + keyPartCode.substring(10);
					tempData = processedData.substring(i * 512);
				} else {
					keyPartCode = keyPartCode.substring(0, 9) + "1" + keyPartCode.substring(10);
					tempData = processedData.substring(i * 512, (i + 1) * 512);
				}
				if (tempData.length() % blockSize != 0 && keyUsage != KeyUsage.AES_CMAC) {
					tempData = Util.padStringWithEnd(tempData, blockSize - (tempData.length() % blockSize), paddingChar);
				}
			}

			String command = keyPartCode + Util.byteArray2Hex(Util.IntToHex2(tempData.length() / 2)) + tempData;
			if (nextFrame != null) {
				command += Util.intToHexStr(nextFrame.length() / 2) + nextFrame;
			} else {

				if (cryptMode == CryptMode.DES_CBC_ENCRYPT || cryptMode == CryptMode.DES_CBC_DECRYPT) {
					command += "080000000000000000";
					needPad = true;
				}
				if (cryptMode == CryptMode.AES_CBC_ENCRYPT || cryptMode == CryptMode.AES_CBC_DECRYPT) {
					command += "1000000000000000000000000000000000";
					needPad = false;
					isAes = true;
				} else {
					isAes = false;
					command += "00";
				}
			}
			PosCommand cmd = new PosCommand(0x11, 0x15, 10, Util.HexStringToByteArray(command));
			pos.sendCommand(cmd);
			PosResponse response = pos.receiveResponse(10);
			if (!checkCmdId(response)) {
				if (!isTradeFlag()) {
					disconnect("calculateMacWithKey");
				}
		
				return map;
			} else if (response.getResultCode() != 0) {
				setTradeFlag(false);
				return map;

			} else {
				int len = Util.byteArrayToInt(response.getBytes(0, 2));
				String responseData = Util.byteArray2Hex(response.getBytes(2, len));
				sb.append(responseData);
				int idx = 2 + len;
				// the tail of this block's output is the chaining value for the next frame
				if(isAes){
					if(needPad){
						nextFrame = responseData.substring(responseData.length()-16);
					}else{
						nextFrame = responseData.substring(responseData.length()-32);
					}

				}
				if (idx < (response.getLength())) {
					byte deviceSnlen = (byte) response.getByte(idx);
					String ksn = Util.byteArray2Hex(response.getBytes(idx + 1, Util.byteToInt(deviceSnlen)));
					map.put("ksn", ksn);
				} else {
					map.remove("ksn");
				}

				if (i == blocks - 1) {
					if (keyUsage == KeyUsage.AES_CMAC) {
						map.put("result", responseData.toString());
					} else {
						map.put("result", sb.toString());
					}
					setTradeFlag(false);
					return map;
				}
			}

		}
		return map;
	}

	public void calcMacDoubleNoCheck(String mac, int macKey, int timeout) {
		this.commandTimeout = timeout;
		if (mac == null || mac.equals("") || mac.length() != 32) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		if (macKey > 5) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		macMode = macType.MAC_UNIONPAY_DOUBLE;
		String finalMacStr = mac + "0" + macKey;
		setUpdateFirmwareStr(finalMacStr);
		commandExecutor.calcMacDouble(pos,
				Util.HexStringToByteArray(getUpdateFirmwareStr()), timeout);
	}

	public void calcMacDoubleSha(String mac, int macKey, int timeout) {
		this.commandTimeout = timeout;
		if (macKey > 9) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		String macLen = Util.byteArray2Hex(Util.IntToHex2(mac.length() / 2));
		String finalMacStr = "01" + "0" + macKey + macLen + mac;
		setUpdateFirmwareStr(finalMacStr);
		dispatchBusinessMode(BusinessMode.BusinessMode_DOUBLE_MAC_SHA);
	}

	public void MacKeyEncryptAll(String mac, int timeout) {
		if (isTradeFlag()) {
			MacKeyEncryptNoCheck(mac, timeout);
		} else {
			macKeyEncrypt(mac);
		}
	}

	public void MacKeyEncryptNoCheck(String mac, int timeout) {
		this.commandTimeout = timeout;
		if (mac == null || mac.equals("")
				|| !(mac.length() == 16 || mac.length() == 24)) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		macMode = macType.MAC_KEY_ENCRYPT;
		String MAC_KCV = "000000";
		String finalMacStr = MAC_KCV + mac;
		setUpdateFirmwareStr(finalMacStr);
		commandExecutor.encryptMacKey(pos,
				Util.HexStringToByteArray(getUpdateFirmwareStr()), timeout);
	}

	public void calcMacSingleNoCheck(String mac, int timeout) {
		this.commandTimeout = timeout;
		if (mac == null || mac.equals("") || mac.length() != 32) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		macMode = macType.MAC_UNIONPAY_SINGLE;
		String finalMacStr = mac;
		setUpdateFirmwareStr(finalMacStr);
		commandExecutor.calcMacSingle(pos,
				Util.HexStringToByteArray(getUpdateFirmwareStr()), timeout);
	}

	public void calcMacDouble(String data, int keyIndex, int timeout) {
		this.commandTimeout = timeout;
		if (!checkPosExistFlag()) {
			return;
		}
		if (data == null || data.equals("") || data.length() != 32) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		if (keyIndex > 5) {
			onError(Error.INPUT_INVALID_FORMAT);
			return;
		}
		macMode = macType.MAC_UNIONPAY_DOUBLE;
		String str = data + "0" + keyIndex;
		setUpdateFirmwareStr(str);
		dispatchBusinessMode(BusinessMode.BusinessMode_CALCULATE_MAC);
	}


	public Hashtable<String, Object> getCalcMac(String data) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		if (data != null && data.length() % 32 != 0) {
			int l = 32 - (data.length() % 32);
			for (int j = 0; j < l; j++) {
				data += 0;
			}
		}
		String[] dataArr = new String[data.length() / 32];
		for (int i = 0; i < dataArr.length; i++) {
			dataArr[i] = data.substring(i * 32, (i + 1) * 32);
		}
		String s = "";
		for (int i = 0; i < dataArr.length; i++) {
			if (i == 0) {
				s = dataArr[0];
			}
			Hashtable<String, Object> hashtable = syncCalcMacDouble(s, 0, false, 5);
			if (!(Boolean) hashtable.get("code")) {
				map.put("content", Error.UNKNOWN);
				return map;
			} else {
				if (i == dataArr.length - 1) {
					map.put("content", (String) hashtable.get("content"));
					return map;
				} else {
					String result = (String) hashtable.get("content");
					String leftHalf = dataArr[i + 1].substring(0, 16);
					String rightHalf = dataArr[i + 1].substring(16, 32);

					s = Util.byteArray2Hex(xor8(Util.HexStringToByteArray(result), Util.HexStringToByteArray(leftHalf)));
					Tip.i("s = " + s);
					if (!"0000000000000000".equals(rightHalf) || i != dataArr.length - 2) {
						s += rightHalf;
					}
				}

			}
		}
		map.put("content", Error.UNKNOWN);
		return map;
	}

	public Hashtable<String, Object> syncCalcMacDouble(String data, int keyIndex,
														  boolean connectFlag, int timeout) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		map.put("code", false);
		map.put("errorInfo", Error.UNKNOWN);
		this.commandTimeout = timeout;
		if (!connectFlag) {
			if (!isServiceReady()) {
				map.put("errorInfo", Error.DEVICE_BUSY);
				return map;
			}
		}
		if (data == null || data.equals("")
				|| !(data.length() == 32 || data.length() == 16)) {
			map.put("errorInfo", Error.INPUT_INVALID_FORMAT);
			return map;
		}
		if (keyIndex > 5) {
			map.put("errorInfo", Error.INPUT_INVALID_FORMAT);
			return map;
		}
		if (!connectPosWithRetry(1)) {
			return map;
		}
		macMode = macType.MAC_UNIONPAY_DOUBLE;
		String finalMacStr = data + "0" + keyIndex;
		setUpdateFirmwareStr(finalMacStr);
		map = commandExecutor.syncCalcMacDouble(pos, Util.HexStringToByteArray(
				getUpdateFirmwareStr()), timeout, map);
		if (!connectFlag) {
			Tip.w("QPOSService syncCalcMacDouble() disConnect()");
			disconnect("syncCalcMacDouble");
		}
		return map;
	}

	public Hashtable<String, Object> syncCalcMacSingle(String data, int keyIndex,
														  boolean connectFlag, int timeout) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		map.put("code", false);
		map.put("errorInfo", Error.UNKNOWN);
		this.commandTimeout = timeout;
		if (!connectFlag) {
			if (!isServiceReady()) {
				map.put("errorInfo", Error.DEVICE_BUSY);
				return map;
			}
		}
		if (data == null || data.equals("") || data.length() != 32) {
			map.put("errorInfo", Error.INPUT_INVALID_FORMAT);
			return map;

		}
		commandTimeout = 5;
		macMode = macType.MAC_UNIONPAY_DOUBLE;
		setUpdateFirmwareStr(data);
		map = commandExecutor.syncCalcMacSingle(pos, Util.HexStringToByteArray(
				getUpdateFirmwareStr()), timeout, map);
		if (!connectFlag) {
			Tip.w("QPOSService syncCalcMacSingle() disConnect()");
			disconnect("syncCalcMacSingle");
		}
		return map;
	}

	public void intoMenu(int timeout) {
		if (!checkPosExistFlag()) {
			return;
		}
		this.commandTimeout = timeout;
		dispatchBusinessMode(BusinessMode.BusinessMode_DO_INTO_MENU);
	}

	public void downloadRsaPublicKey(String RID, String caPulickId,
										String Modulus, String Exponent, int timeout) {
		downloadRsaPublicKey(0, RID, caPulickId, Modulus, Exponent, timeout);
	}

	public void downloadRsaPublicKey(int RSAIndex, String RID, String caPulickId,
										String Modulus, String Exponent, int timeout) {
		if (!checkPosExistFlag()) {
			return;
		}
		this.commandTimeout = timeout;
		String EMVTERMPARAMS = "";
		EMVTERMPARAMS += "00";
		EMVTERMPARAMS += "0" + RSAIndex;
		EMVTERMPARAMS += "00";

		if (RSAIndex != 1) {

			int lengthRid = 0x00;
			if (RID == null || "".equals(RID)) {
				RID = "";
			} else {
				lengthRid = RID.length() / 2;
			}
			EMVTERMPARAMS += Util.byteArray2Hex(new byte[]{(byte) lengthRid}) + RID;
			int lengthId = 0x00;
			if (caPulickId == null || "".equals(caPulickId)) {
				caPulickId = "";
			} else {
				lengthId = caPulickId.length() / 2;
			}
			EMVTERMPARAMS += Util.byteArray2Hex(new byte[]{(byte) lengthId}) + caPulickId;

			int lengthMod = 0x00;
			if (Modulus == null || "".equals(Modulus)) {
				Modulus = "";
			} else {
				lengthMod = Modulus.length() / 2;
			}
			String modulusField = Util.byteArray2Hex(new byte[]{0, (byte) lengthMod}) + Modulus;

			int lengthExp = 0x00;
			if (Exponent == null || "".equals(Exponent)) {
				Exponent = "";
			} else {
				lengthExp = Exponent.length() / 2;
			}
			String exponentField = Util.byteArray2Hex(new byte[]{0, (byte) lengthExp}) + Exponent;
			int all = (modulusField + exponentField).length() / 2;
			EMVTERMPARAMS += Util.byteArray2Hex(new byte[]{0, (byte) all}) + modulusField + exponentField;
		}

		setUpdateFirmwareStr(EMVTERMPARAMS);
		dispatchBusinessMode(BusinessMode.BusinessMode_DOWNLOAD_RSA_PUBLICKEY);
	}

	public void updateMasterKey(int step, String RN1, String RN2, String mk,
								   String checkValue, int keyID, int timeout) {
		blockOffset = keyID;
		updateMasterKey(step, RN1, RN2, mk, checkValue, timeout);
		blockOffset = 0;

	}

	public void updateMasterKey(int step, String RN1, String RN2, String mk,
								   String checkValue, int timeout) {
		if (!checkPosExistFlag()) {
			return;
		}
		this.commandTimeout = timeout;
		switch (step) {
			case 1:
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY);
				break;
			case 2:
				String stepTwo = "";
				int lengthRN1 = 0x00;
				int lengthRN2 = 0x00;
				if (RN1 == null || "".equals(RN1)) {
					RN1 = "";
				} else {
					lengthRN1 = RN1.length() / 2;
				}
				stepTwo += Util.byteArray2Hex(new byte[]{(byte) lengthRN1}) + RN1;
				if (RN2 == null || "".equals(RN2)) {
					RN2 = "";
				} else {
					lengthRN2 = RN2.length() / 2;
				}
				stepTwo += Util.byteArray2Hex(new byte[]{(byte) lengthRN2}) + RN2;
				setUpdateFirmwareStr(stepTwo);
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY_2);
				break;
			case 3:
				if (blockOffset >= 5) {
					onError(Error.INPUT_INVALID_FORMAT);
					return;
				}
				String stepThree = "";
				int lengthMk = 0x00;
				int lengthCk = 0x00;
				if (mk == null || "".equals(mk)) {
					mk = "";
				} else {
					lengthMk = mk.length() / 2;
				}
				stepThree += Util.byteArray2Hex(new byte[]{(byte) lengthMk}) + mk;
				if (checkValue == null || "".equals(checkValue)) {
					checkValue = "";
				} else {
					lengthCk = checkValue.length() / 2;
				}
				stepThree += Util.byteArray2Hex(new byte[]{(byte) lengthCk}) + checkValue;
				if (blockOffset != 0) { //为0表示没配置idx,idx图为0，所以用idx0
					stepThree += Util.byteArray2Hex(new byte[]{(byte) blockOffset});
				}
				setUpdateFirmwareStr(stepThree);
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_KEY_3);
				break;
			default:
				break;
		}
	}

	public void updateMasterKeyRandom(int step, int keyID, String mk,
										 String checkValue, int timeout) {
		if (!checkPosExistFlag()) {
			return;
		}
		this.commandTimeout = timeout;
		String sRandomMK = "";
		sRandomMK += "0000";
		sRandomMK += Util.byteArray2Hex(new byte[]{(byte) keyID}); //不同的主密钥区域索引
		sRandomMK += Util.byteArray2Hex(new byte[]{(byte) step});
		switch (step) {
			case 1:
				sRandomMK += Util.byteArray2Hex(new byte[]{16});
				setUpdateFirmwareStr(sRandomMK);
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_BY_RANDOM);
				break;
			case 2:
				int outLength = 0x00;
				int nMpkeyLength = 0x00;
				if (mk == null || mk.equals("")) {
					mk = "";
				} else {
					outLength = mk.length() / 2;
				}
				if (checkValue == null || checkValue.equals("")) {
					checkValue = "";
				} else {
					nMpkeyLength = checkValue.length() / 2;
				}
				sRandomMK += Util.byteArray2Hex(new byte[]{(byte) outLength}) + mk;
				sRandomMK += Util.byteArray2Hex(new byte[]{(byte) nMpkeyLength}) + checkValue;
				setUpdateFirmwareStr(sRandomMK);
				dispatchBusinessMode(BusinessMode.BusinessMode_DO_UPDATE_MASTER_BY_RANDOM);
				break;
			default:
				break;
		}
	}

}
