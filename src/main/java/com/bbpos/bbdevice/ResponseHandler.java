package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.TlvParser;
import com.bbpos.bbdevice001.TreeNode;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ResponseHandler {

	private static final double[] batteryVoltageTable = { 3.402, 3.561, 3.609, 3.630, 3.653, 3.671, 3.689, 3.700, 3.713, 3.726, 3.745, 3.762, 3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963, 4.002, 4.044 };
	
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private static final String logTag = ResponseHandler.class.getName();

	private BBDeviceController controller;
	private byte lastCommand;
	private byte[] lastData;
	private ByteArrayOutputStream multiMessage = new ByteArrayOutputStream();
	private ArrayList<String> multiStringMessage;
	private int currentMultiMessageSequence;
	private int currentMultiMessagePacketNumber;
	
	protected static final byte[] keyMaskVendor = { 0x00, 0x00, 0x00, 0x00 };
	protected static final byte[] cipherSpec = { 0x44, 0x45, 0x53, 0x65, 0x64, 0x65, 0x2F, 0x45 };	// "DESede/E"
	
	protected ResponseHandler(BBDeviceController controller) {
        this.controller = controller;
    }
    
    protected synchronized void handleMessage(CommandResponse response) {
    	byte command = response.getCommandCode();

    	try {
	    	if (command == (byte)0x7B) {
	    		byte[] data;
	    		String checkCardTlv;

	            if ((checkCardTlv = readSegmentedText(response)) != null) {
	            	data = HexUtil.hexToBytes(checkCardTlv);
	            	byte resultCode = data[0];

	            	if (resultCode == 0) {
	            		controller.onReturnCheckCardResult2(BBDeviceController.CheckCardResult.NO_CARD);
	            	}
	            	else if (resultCode == 1) {
	            		controller.onReturnCheckCardResult2(BBDeviceController.CheckCardResult.INSERTED_CARD);
	            	}
	            	else if (resultCode == 2) {
	            		controller.onReturnCheckCardResult2(BBDeviceController.CheckCardResult.NOT_ICC);
	            	}
	            	else if (resultCode == 3) {
	            		controller.onReturnCheckCardResult2(BBDeviceController.CheckCardResult.BAD_SWIPE);
	            	}
	            	else if (resultCode == 4) {
	            		byte[] cardDataB = new byte[data.length - 1];
	            		System.arraycopy(data, 1, cardDataB, 0, cardDataB.length);
	            		CardData cardData = new CardData(cardDataB);
	            		controller.onReturnCheckCardResultData(BBDeviceController.CheckCardResult.MSR, cardData.toMap());
	            	}
	            	else if (resultCode == 5) {
	            		controller.onReturnCheckCardResult2(BBDeviceController.CheckCardResult.MAG_HEAD_FAIL);
	            	}
	            	else if (resultCode == 6) {
	            		controller.onReturnCheckCardResult2(BBDeviceController.CheckCardResult.NO_CARD);
	            	}
	            	else if (resultCode == 7) {
	            		byte[] cardDataB = new byte[data.length - 1];
	            		System.arraycopy(data, 1, cardDataB, 0, cardDataB.length);
	            		CardData cardData = new CardData(cardDataB);
	            		controller.onReturnCheckCardResultData(BBDeviceController.CheckCardResult.MSR, cardData.toMap());
	            	}
	            	else if (resultCode == 9) {
	            		if (data.length > 1) {
	            			byte[] cardDataB = new byte[data.length - 1];
	            			System.arraycopy(data, 1, cardDataB, 0, cardDataB.length);
	            			CardData cardData = new CardData(cardDataB);
	            			controller.onReturnCheckCardResultData(BBDeviceController.CheckCardResult.USE_ICC_CARD, cardData.toMap());
	            		}
	            		else {
	            			controller.onReturnCheckCardResultData(BBDeviceController.CheckCardResult.USE_ICC_CARD, (Hashtable) null);
	            		}
	            	}
	            	else if (resultCode == 10) {
	            		controller.notifyCheckCardStatus(true);
	            	}
	            	else if (resultCode == 11) {
	            		controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
	            	}

	            	if (resultCode != 3) {
	            		controller.onCheckCardFinished();
	            	}
	            }
	    	}
	    	else if (command == (byte)0x71) {
	    		byte[] data = response.getPayload();
	    		
	            Hashtable<String, String> encryptedPinInfo = new Hashtable<String, String>();
	            encryptedPinInfo.put("epb", "");
	            encryptedPinInfo.put("ksn", "");
	            encryptedPinInfo.put("randomNumber", "");
	            encryptedPinInfo.put("encWorkingKey", "");

	            if (data[0] == 0) {
	            	byte[] ksnB;
	            	String ksn;
	            	String fsn = "";
	            	
	            	byte[] epbB = new byte[8];
	                System.arraycopy(data, 1, epbB, 0, epbB.length);
	                String epb = HexUtil.toHexString(epbB);
	                ksnB = new byte[10];
	                System.arraycopy(data, 9, ksnB, 0, ksnB.length);
	                ksn = HexUtil.toHexString(ksnB);
	                
	                if (19 < data.length) {
	                	int fsnLength = data[19] & 0xFF;
	                	byte[] fsnB = new byte[fsnLength];
		                System.arraycopy(data, 19 + 1, fsnB, 0, fsnB.length);
		                fsn = HexUtil.toHexString(fsnB);
	                }

		            acknowledge(response);
		            encryptedPinInfo.put("epb", epb);
		            encryptedPinInfo.put("ksn", ksn);
	            	controller.onReturnPinEntryResult2(BBDeviceController.PinEntryResult.ENTERED, encryptedPinInfo);
	            }
	            else if (data[0] == 1) {
		            acknowledge(response);
		            controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
	            }
	            else if (data[0] == 2) {
		            acknowledge(response);
		            controller.onReturnPinEntryResult2(BBDeviceController.PinEntryResult.BYPASS, encryptedPinInfo);
	            }
	            else if (data[0] == -31) {
		            acknowledge(response);
		            controller.onReturnPinEntryResult2(BBDeviceController.PinEntryResult.TIMEOUT, encryptedPinInfo);
	            }
	            else if (data[0] == -30) {
		            acknowledge(response);
		            controller.onReturnPinEntryResult2(BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH, encryptedPinInfo);
	            }
	            else if (data[0] == -29) {
		            acknowledge(response);
		            controller.onReturnPinEntryResult2(BBDeviceController.PinEntryResult.CANCEL, encryptedPinInfo);
	            }
	            else if (data[0] == -28) {
		            acknowledge(response);
		            controller.onReturnPinEntryResult2(BBDeviceController.PinEntryResult.BYPASS, encryptedPinInfo);
	            }
	    	}
	    	else if (command == (byte)0x73) {
	    		byte[] data = response.getPayload();
	    		
	    		if (data[0] == 0) {
	    	        String phoneNumber;
	                
        			byte[] phoneNumberB = new byte[data.length - 1];
                    System.arraycopy(data, 1, phoneNumberB, 0, phoneNumberB.length);
                    phoneNumber = new String(phoneNumberB);
                    
		            acknowledge(response);
		            controller.onReturnPhoneNumber2(BBDeviceController.PhoneEntryResult.ENTERED, phoneNumber);
	    		}
	    		else if (data[0] == -31) {
		            acknowledge(response);
		            controller.onReturnPhoneNumber2(BBDeviceController.PhoneEntryResult.TIMEOUT, "");
	    		}
	    		else if (data[0] == -30) {
		            acknowledge(response);
		            controller.onReturnPhoneNumber2(BBDeviceController.PhoneEntryResult.WRONG_LENGTH, "");
	    		}
	    		else if (data[0] == -29) {
		            acknowledge(response);
		            controller.onReturnPhoneNumber2(BBDeviceController.PhoneEntryResult.CANCEL, "");
	    		}
	    		else if (data[0] == -28) {
		            acknowledge(response);
		            controller.onReturnPhoneNumber2(BBDeviceController.PhoneEntryResult.BYPASS, "");
	    		}
	    	}
	    	else if (command == (byte)0x87) {
	    		byte[] data = response.getPayload();
	    		
	    		if (data.length == 1) {
	    			if (data[0] == 0) {
	    	    		acknowledge(response);
	    			}
	    			else {
		                acknowledge(response);
	    			}
	    		}
	    		else if (data.length == 10) {
		    		acknowledge(response);
	    		}
	    		else {
	    			controller.sendAltByteCommand(command);
	    		}
	    	}
	    	else if (command == (byte)0x05) {
	            acknowledge(response);

	            if (response.getPayload().length > 0) {
	            	BBDeviceController.autoConfigRunning = true;
	            } else {
	            	BBDeviceController.autoConfigRunning = false;
	            }
	            
	            controller.notifyRequestSetAmount();
	    	}
			else if (command == (byte)0x07) {
	    		byte[] data;
	    		String selectAppTlv;

	            if ((selectAppTlv = readSegmentedText(response)) != null) {
		            data = HexUtil.hexToBytes(selectAppTlv);
		            int count = data[0] & 0xFF;
		            int sequence = data[1] & 0xFF;
		            
		            if (sequence == 1) {
	            		multiStringMessage = new ArrayList<String>();
	    		        currentMultiMessageSequence = 0;
		            }
		            
		            if (currentMultiMessageSequence + 1 != sequence) {
		                return;
		            }
	
		            ByteArrayOutputStream bs = new ByteArrayOutputStream();
		            for (int i = 2; i < data.length && data[i] != 0; i++) {
		                bs.write(data[i]);
		            }
		            if (sequence != 1) {
		            	multiStringMessage.add(new String(bs.toByteArray()));
		            }
		            currentMultiMessageSequence++;
		            
		            if (sequence == count) {
		                controller.notifyRequestSelectApplication(multiStringMessage);
		            }
	            }
	    	}
	    	else if (command == (byte)0x0B) {
	            acknowledge(response);

	            controller.notifyRequestPinEntry(BBDeviceController.PinEntrySource.KEYPAD);
	    	}
	    	else if (command == (byte)0x09) {
	    		byte[] data = response.getPayload();
	    		
	            Hashtable<String, String> deviceInfoList = new Hashtable<String, String>();
	            String bootLoaderVersion;
	            String firmwareVersion = "";
	            String hardwareVersion = "";
	            String isSupportedTrack1 = "";
	            String isSupportedTrack2 = "";
	            String isSupportedTrack3 = "";
	            String isUsbConnected;
	            String isCharging;
	            String batteryPercentage = "";
	            String batteryLevel = "";
	            String productId = "";
	        	String pinKsn = "";
	        	String emvKsn = "";
	        	String trackKsn = "";
	        	String mainProcessorVersion = "";
	        	String coprocessorVersion = "";
	        	String terminalSettingVersion = "";
	        	String deviceSettingVersion = "";
	        	String vendorId = "";
	        	String uid = "";
	        	String serialNumber = "";
	        	String bId = "";
	        	
	            if (data[1] == 0x0C) {
	            	isSupportedTrack1 = "true";
	            	isSupportedTrack2 = "true";
	            	isSupportedTrack3 = "false";
	            }
	            else if (data[1] == 0x17) {
	            	isSupportedTrack1 = "false";
	            	isSupportedTrack2 = "true";
	            	isSupportedTrack3 = "true";
	            }
	            else if (data[1] == 0x7B) {
	            	isSupportedTrack1 = "true";
	            	isSupportedTrack2 = "true";
	            	isSupportedTrack3 = "true";
	            }
	            
	            if (data[2] != (byte)0xFF && data[3] != (byte)0xFF) {
	            	hardwareVersion = (data[2] & 0xFF) + "." + (data[3] & 0xFF);
	            }
	            bootLoaderVersion = (data[4] & 0xFF) + "." + (data[5] & 0xFF);
	            firmwareVersion = (data[6] & 0xFF) + "." + (data[7] & 0xFF);
	            mainProcessorVersion = firmwareVersion;
	            isUsbConnected = data[8] == 0x01 ? "true" : "false";
	            isCharging = data[9] == 0x01 ? "true" : "false";
	            byte[] batteryLevelRawB = new byte[2];
	            System.arraycopy(data, 10, batteryLevelRawB, 0, batteryLevelRawB.length);
	            String batteryLevelRaw = HexUtil.toHexString(batteryLevelRawB);
	            batteryLevel = "" + (Math.round(Integer.parseInt(batteryLevelRaw, 16)/47.0*69.0/5.0*3.3/4.096)/1000.0);

	            if (!isCharging.equals("true")) {
                    for (int i = 0; i < batteryVoltageTable.length; i++) {
                        if (Double.parseDouble(batteryLevel) > batteryVoltageTable[i]) {
                            batteryPercentage = "" + (5*i);
                        } else {
                            break;
                        }
                    }
                }
	            
	            int pointer = 12;
	            if (data.length >= 18) {
		            byte[] productIdB = new byte[2];
		            System.arraycopy(data, 12, productIdB, 0, productIdB.length);
		            productId = HexUtil.toHexString(productIdB);
		            pointer += 2;
	
		            byte[] coreRefVerB = new byte[3];
		            System.arraycopy(data, 14, coreRefVerB, 0, coreRefVerB.length);
		            firmwareVersion += ("." + HexUtil.toHexString(coreRefVerB));
		            coprocessorVersion = HexUtil.toHexString(coreRefVerB);
		            
		            pointer += 3;
		            int pinKsnLength = data[pointer++] & 0xFF;
		            if (pinKsnLength > 0) {
		            	byte[] ksnByte = new byte[pinKsnLength];
			            System.arraycopy(data, pointer, ksnByte, 0, ksnByte.length);
			            pinKsn = HexUtil.toHexString(ksnByte);
			            
			            pointer += pinKsnLength;
		            }
		            int emvKsnLength = data[pointer++] & 0xFF;
		            if (emvKsnLength > 0) {
		            	byte[] ksnByte = new byte[emvKsnLength];
			            System.arraycopy(data, pointer, ksnByte, 0, ksnByte.length);
			            emvKsn = HexUtil.toHexString(ksnByte);
			            
			            pointer += emvKsnLength;
		            }
		            int trackKsnLength = data[pointer++] & 0xFF;
		            if (trackKsnLength > 0) {
		            	byte[] ksnByte = new byte[trackKsnLength];
			            System.arraycopy(data, pointer, ksnByte, 0, ksnByte.length);
			            trackKsn = HexUtil.toHexString(ksnByte);
			            
			            pointer += trackKsnLength;
		            }
		            int macKsnLength = data[pointer++] & 0xFF;
		            if (macKsnLength > 0) {
		            	byte[] ksnByte = new byte[macKsnLength];
			            System.arraycopy(data, pointer, ksnByte, 0, ksnByte.length);
			            String macKsn = HexUtil.toHexString(ksnByte);
			            
			            pointer += macKsnLength;
		            }
	            }
	            
	            try {
		            if (pointer < data.length) {
		            	int tlvLength = data[pointer++] & 0xFF;
		            	byte[] tlvData = new byte[tlvLength];
			            System.arraycopy(data, pointer, tlvData, 0, tlvData.length);
		            	List<TreeNode> tlvList = TlvParser.parse(HexUtil.toHexString(tlvData));
		            	TreeNode node, node_1, node_2, node_3, node_4, node_5, node_6, node_7, node_8;
		            	node = TlvParser.findTlv(tlvList, "D3");
		            	node_1 = TlvParser.findTlv(tlvList, "D8");
		            	node_2 = TlvParser.findTlv(tlvList, "DF25");
		            	node_3 = TlvParser.findTlv(tlvList, "DF5E");
		            	node_4 = TlvParser.findTlv(tlvList, "DF5D");
		            	node_5 = TlvParser.findTlv(tlvList, "D7");
		            	node_6 = TlvParser.findTlv(tlvList, "DF10");
		            	node_7 = TlvParser.findTlv(tlvList, "DF826E");
		            	node_8 = TlvParser.findTlv(tlvList, "DF834F");
		                
			            productId = node == null ? productId : node.value;
			            uid = node_1 == null ? uid : node_1.value;
			            vendorId = node_2 == null ? vendorId : node_2.value;
			            terminalSettingVersion = node_3 == null ? terminalSettingVersion : new String(HexUtil.hexToBytes(node_3.value));
			            deviceSettingVersion = node_4 == null ? deviceSettingVersion : new String(HexUtil.hexToBytes(node_4.value));
			            mainProcessorVersion = node_5 == null ? mainProcessorVersion : new String(HexUtil.hexToBytes(node_5.value));
			            coprocessorVersion = node_6 == null ? coprocessorVersion : new String(HexUtil.hexToBytes(node_6.value));
			            serialNumber	= node_7 == null ? serialNumber : new String(HexUtil.hexToBytes(node_7.value));
			            serialNumber = serialNumber.replaceAll("\\u0000","");
			            bId	= node_8 == null ? bId : new String(HexUtil.hexToBytes(node_8.value));
			            
			            if (coprocessorVersion.equals("")) {
			            	firmwareVersion = mainProcessorVersion;
			            	mainProcessorVersion = "";
			            }
		            }
	            }
	            catch (Exception e) {
	            }

	            deviceInfoList.put("bootloaderVersion", bootLoaderVersion);
	            deviceInfoList.put("firmwareVersion", firmwareVersion);
	            deviceInfoList.put("isUsbConnected", isUsbConnected);
	            deviceInfoList.put("isCharging", isCharging);
	            deviceInfoList.put("batteryLevel", batteryLevel);
	            deviceInfoList.put("batteryPercentage", batteryPercentage);
	            deviceInfoList.put("hardwareVersion", hardwareVersion);
	            deviceInfoList.put("isSupportedTrack1", isSupportedTrack1);
	            deviceInfoList.put("isSupportedTrack2", isSupportedTrack2);
	            deviceInfoList.put("isSupportedTrack3", isSupportedTrack3);
            	deviceInfoList.put("productId", productId);
            	deviceInfoList.put("productID", productId);
        		deviceInfoList.put("pinKsn", pinKsn);
        		deviceInfoList.put("emvKsn", emvKsn);
        		deviceInfoList.put("trackKsn", trackKsn);
        		deviceInfoList.put("terminalSettingVersion", terminalSettingVersion);
        		deviceInfoList.put("deviceSettingVersion", deviceSettingVersion);
        		deviceInfoList.put("vendorID", vendorId);
        		deviceInfoList.put("formatID", "");
        		deviceInfoList.put("isSupportedNfc", "");
        		deviceInfoList.put("uid", uid);
        		deviceInfoList.put("csn", "");
        		deviceInfoList.put("mainProcessorVersion", mainProcessorVersion);
        		deviceInfoList.put("coprocessorVersion", coprocessorVersion);
	            if (serialNumber != null && !serialNumber.equals("")) {
	            	deviceInfoList.put("serialNumber", serialNumber);
	            }
	            if (bId != null && !bId.equals("")) {
	            	deviceInfoList.put("bID", bId);
	            }

	            acknowledge(response);
	            controller.onReturnDeviceInfo2(deviceInfoList);
	    	}
	    	else if (command == (byte)0x0D) {
	            acknowledge(response);

	            controller.notifyRequestCheckServerConnectivity();
	    	}
	    	else if (command == (byte)0x0F) {
	    		String eTlv;

	            if ((eTlv = readSegmentedText(response)) != null) {
		            controller.notifyRequestOnlineProcess(eTlv);
	            }
	    	}
	    	else if (command == (byte)0x15) {
	    		String batchTlv;

	            if ((batchTlv = readSegmentedText(response)) != null) {
	            	controller.onReturnBatchData2(batchTlv);
	            }
	    	}
	    	else if (command == (byte)0x19) {
	    		String eTlv;

	            if ((eTlv = readSegmentedText(response)) != null) {
		            controller.notifyRequestAdviceProcess(eTlv);
	            }
	    	}
	    	else if (command == (byte)0x11) {
	    		byte[] data = response.getPayload();
	    		byte resultCode = data[0];
	    		BBDeviceController.TransactionResult transactionResult;
	    		String receiptData = "";
	            
	            if (resultCode == 0) {
	            	transactionResult = BBDeviceController.TransactionResult.APPROVED;
	            }
	            else if (resultCode == 1) {
	            	transactionResult = BBDeviceController.TransactionResult.TERMINATED;
	            }
	            else if (resultCode == 2) {
	            	transactionResult = BBDeviceController.TransactionResult.DECLINED;
	            }
	            else if (resultCode == 3) {
	            	transactionResult = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
	            }
	            else if (resultCode == 4) {
	            	transactionResult = BBDeviceController.TransactionResult.CAPK_FAIL;
	            }
	            else if (resultCode == 5) {
	            	transactionResult = BBDeviceController.TransactionResult.NOT_ICC;
	            }
	            else if (resultCode == 6) {
	            	transactionResult = BBDeviceController.TransactionResult.SELECT_APP_FAIL;
	            }
	            else if (resultCode == 7) {
	            	transactionResult = BBDeviceController.TransactionResult.DEVICE_ERROR;
	        	}
	            else if (resultCode == 13) {
	            	transactionResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
	            } 
	            else if (resultCode == 20) {
	            	transactionResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
	            }
	            else if (resultCode == 22) {
	            	transactionResult = BBDeviceController.TransactionResult.CARD_SCHEME_NOT_MATCHED;
	            }
	        	else {
	        		controller.sendAltByteCommand(command);
	        		return;
	        	}

	            Hashtable<String, String> transactionResultMap = new Hashtable<String, String>();
	            int pointer = 1;
	            if (pointer < data.length) {
	            	int length = data[pointer++] & 0xFF;
	            	byte[] newDataByte = new byte[length];
		            System.arraycopy(data, pointer, newDataByte, 0, newDataByte.length);
		            receiptData = HexUtil.toHexString(newDataByte);
	            	transactionResultMap.put("receiptData", receiptData);
	            }

	            acknowledge(response);
            	controller.onReturnTransactionResult2(transactionResult, transactionResultMap);
	    	}
	    	else if (command == (byte)0x1B) {
	    		String referTlv;
	    		
	            if ((referTlv = readSegmentedText(response)) != null) {
	            	controller.notifyRequestReferProcess(referTlv);
	            }
	    	}
	    	else if (command == (byte)0x1D) {
	    		String dataHex = HexUtil.toHexString(response.getPayload());

	    		acknowledge(response);
	    		controller.onReturnCommandData(dataHex);
	    	}
	    	else if (command == (byte)0x81) {
	            acknowledge(response);
	            
	    		controller.notifyRequestTerminalTime();
	    	}
	    	else if (command == (byte)0x21) {
	    		byte[] data = response.getPayload();
	    		byte displayTextCode = data[0];
	    		BBDeviceController.DisplayText msg = null;

	            if (displayTextCode == 0x01) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x02) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x03) {
	            	msg = BBDeviceController.DisplayText.APPROVED;
	            }
	            else if (displayTextCode == 0x04) {
	            	msg = BBDeviceController.DisplayText.CALL_YOUR_BANK;
	            }
	            else if (displayTextCode == 0x05) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x06) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x07) {
	            	msg = BBDeviceController.DisplayText.DECLINED;
	            }
	            else if (displayTextCode == 0x08) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x09) {
	            	msg = BBDeviceController.DisplayText.ENTER_PIN;
	            }
	            else if (displayTextCode == 0x0A) {
	            	msg = BBDeviceController.DisplayText.INCORRECT_PIN;
	            }
	            else if (displayTextCode == 0x0B) {
	            	msg = BBDeviceController.DisplayText.INSERT_CARD;
	            }
	            else if (displayTextCode == 0x0C) {
	            	msg = BBDeviceController.DisplayText.NOT_ACCEPTED;
	            }
	            else if (displayTextCode == 0x0D) {
	            	msg = BBDeviceController.DisplayText.PIN_OK;
	            }
	            else if (displayTextCode == 0x0E) {
	            	msg = BBDeviceController.DisplayText.PLEASE_WAIT;
	            }
	            else if (displayTextCode == 0x0F) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x10) {
	            	msg = BBDeviceController.DisplayText.REMOVE_CARD;
	            }
	            else if (displayTextCode == 0x11) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x12) {
	            	msg = BBDeviceController.DisplayText.USE_MAG_STRIPE;
	            }
	            else if (displayTextCode == 0x13) {
	            	msg = BBDeviceController.DisplayText.TRY_AGAIN;
	            }
	            else if (displayTextCode == 0x14) {
	            	msg = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
	            }
	            else if (displayTextCode == 0x15) {
	            	msg = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
	            } 
	            else if (displayTextCode == 0x16) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x17) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x18) {
	            	msg = BBDeviceController.DisplayText.PROCESSING;
	            }
	            else if (displayTextCode == 0x19) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x1A) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x1B) {
		            acknowledge(response);
	            }
	            else if (displayTextCode == 0x1F) {
	            	msg = BBDeviceController.DisplayText.LAST_PIN_TRY;
	            }
	            else if (displayTextCode == 0x21) {
	            	msg = BBDeviceController.DisplayText.SELECT_ACCOUNT;
	            }
	        	else {
		            acknowledge(response);
	        	}
	            if (msg != null) {
		            acknowledge(response);
		            controller.notifyRequestDisplayText(msg);
	            }
	    	}
	    	else if (command == (byte)0x23) {
	            acknowledge(response);
	            
	    		controller.notifyRequestClearDisplay();
	    	}
	    	else if (command == (byte)0x25) {
	            acknowledge(response);
	            
	    		controller.notifyRequestFinalConfirm();
	    	}
	    	else if (command == (byte)0x30) {
	    		byte[] data = response.getPayload();
	            
	    		int resultCode = data[0] & 0xFF;
	    		boolean confirmResult = false;

	            if (resultCode == 0) {
	            	confirmResult = true;
	            }
	            
	            acknowledge(response);
	            controller.onReturnAmountConfirmResult2(confirmResult);
	    	}
	    	else if (command == (byte)0x32) {
	            acknowledge(response);
	            
	            if (controller.checkCardMode != null && controller.checkCardMode == BBDeviceController.CheckCardMode.SWIPE) {
	            	controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE);
	            }
	            else {
	            	controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
	            }
	    	}
	    	else if (command == (byte)0x35) {
	            acknowledge(response);
	            
            	controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.INSERT);
	    	}
	    	else if (command == (byte)0x43) {
	            byte[] data = response.getPayload();
	            
	            if (data.length == 1) {
		            acknowledge(response);
		            controller.notifyError(BBDeviceController.Error.COMM_ERROR, "");
	            }
	            else {
	    			byte[] originalPayload = new byte[data.length-1];
		            System.arraycopy(data, 0, originalPayload, 0, originalPayload.length);
	            	
	            	if ((data[data.length-1] & 0xFF) == Checksums.crc16(originalPayload)) {
			    		String encryptWithKsnTlv;

			            if ((encryptWithKsnTlv = readSegmentedFrame(response)) != null) {
			            	String ksn = encryptWithKsnTlv.substring(0, 20);
			            	String encryptedMessage = encryptWithKsnTlv.substring(20);
				            Hashtable<String, String> map = new Hashtable<String, String>();
				            map.put("ksn", ksn);
				            map.put("encData", encryptedMessage);
			            	
				            controller.notifyEncryptDataResult(true, map);
			            }
			            else {
			            	// multi-packet message not complete
				    		new Thread(new Runnable() {
				    			@Override
				    			public void run() {
				    				try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
									}
				    				controller.sendFirmwareChunk();
				    			}
				    		}).start();
			            }
	            	}
	            	else {
			            acknowledge(response);
	            		
		                controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
	            	}
	            }
	    	}
	    	else if (command == (byte)0x33) {
	    		byte[] data = response.getPayload();
	    		BBDeviceController.PinEntryResult pinEntryResult = null;

	            if (data[0] == (byte)0xF8) {
	            	pinEntryResult = BBDeviceController.PinEntryResult.ENTERED;
	            }
	            else if (data[0] == (byte)0xFF) {
	            	pinEntryResult = BBDeviceController.PinEntryResult.BYPASS;
	            }
	            else if (data[0] == (byte)0xFE) {
	            	pinEntryResult = BBDeviceController.PinEntryResult.CANCEL;
	            }
	            else if (data[0] == (byte)0xFD) {
	            	pinEntryResult = BBDeviceController.PinEntryResult.TIMEOUT;
	            }
	            else if (data[0] == (byte)0xFC) {
	            	pinEntryResult = BBDeviceController.PinEntryResult.INCORRECT_PIN;
	            }
	        	else {
	        		controller.sendAltByteCommand(command);
	        		return;
	        	}

	            acknowledge(response);

	            Hashtable<String, String> encryptedPinInfo = new Hashtable<String, String>();
	            controller.onReturnPinEntryResult2(pinEntryResult, encryptedPinInfo);
	    	}
	    	else if (command == (byte)0x7D) {
	    		byte[] data = response.getPayload();
	    		byte resultCode = data[0];
	    		
	            acknowledge(response);
	            if (resultCode != 0) {
	            	controller.notifyError(BBDeviceController.Error.COMM_ERROR, "");
	            }
	    	}
	    	else if (command == (byte)0x91) {
	    		byte[] data = response.getPayload();
	    		
	            acknowledge(response);
	            
				if (BBDeviceController.isUpdating) {
					BBDeviceController.isUpdating = false;

			        Hashtable <String, String> result = new Hashtable <String, String>();
					if (data != null && 5 < data.length && data[0] == (byte)0xA8 && data[5] == 0x00) {
						controller.onReturnUpdateResult(true, result);
					}
					else {
						result.put("errorMessage", "Failed");
						controller.onReturnUpdateResult(false, result);
					}
					return;
	        	}
				
				if (data != null) {
	    	    	final String message = HexUtil.toHexString(data);
	    			mainHandler.post(new Runnable() {
	    				@Override
	    				public void run() {
	    			        try {
		    	    	        BBDeviceOTAController.getInstance(null, null).internalFunction1(false, message);
	    			        }
	    			        catch(Throwable t) {
					        	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
	    			        }
	    				}
	    			});
				}
				else {
					mainHandler.post(new Runnable() {
	    				@Override
	    				public void run() {
	    			        try {
		    	    	        BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "No data");
	    			        }
	    			        catch(Throwable t) {
					        	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
	    			        }
	    				}
	    			});
				}
	        }
	    	else if (command == (byte)0xA3) {
	            acknowledge(response);

				if (BBDeviceController.isUpdating) {
					BBDeviceController.isUpdating = false;

		        	String dataRawHex	= HexUtil.toHexString(response.getPayload());
					List<TreeNode> tlvList = TlvParser.parse(dataRawHex);
			        String resultCode 	= TlvParser.getTlv(tlvList, "DE").value;
			        String data			= TlvParser.getTlv(tlvList, "DF827E").value;
			        String errorMessage	= TlvParser.getTlv(tlvList, "DF827F").value;
					if (resultCode != null) {
				        try {
				        	int resultCodeInt = Integer.parseInt(resultCode, 16);
				        	
				        	boolean isSuccess;
				        	switch (resultCodeInt) {
				        	case 0x00:
				        		isSuccess = true;
				        		break;
				        	case 0x01:
				        		isSuccess = false;
				        		break;
			        		default:
					        	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
			        			return;
				        	}
				        	
				        	data = (data == null) ? "" : (data);
				        	errorMessage = (errorMessage == null) ? "" : new String(HexUtil.hexToBytes(errorMessage));
			    	        Hashtable <String, String> result = new Hashtable <String, String>();
				        	if (isSuccess) {
						        result.put("data", "" + data);
				        	}
				        	else {
						        result.put("errorMessage", errorMessage);
				        	}
							
				        	controller.onReturnUpdateResult(isSuccess, result);
				        }
				        catch (Exception e) {
				        	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
				        	return;
				        }
					}
					else {
			        	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
			        }
	        	}
	        }
	    	else if (command == (byte)0xA1) {
	            acknowledge(response);

				String dataRawHex	= HexUtil.toHexString(response.getPayload());
				List<TreeNode> tlvList = TlvParser.parse(dataRawHex);
		        String resultCode 	= TlvParser.getTlv(tlvList, "DE").value;
		        String data			= TlvParser.getTlv(tlvList, "DF827E").value;
		        String errorMessage	= TlvParser.getTlv(tlvList, "DF827F").value;
				if (resultCode != null) {
			        try {
			        	int resultCodeInt = Integer.parseInt(resultCode, 16);
			        	
			        	boolean isSuccess;
			        	switch (resultCodeInt) {
			        	case 0x00:
			        		isSuccess = true;
			        		break;
			        	case 0x01:
			        		isSuccess = false;
			        		break;
		        		default:
				        	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
		        			return;
			        	}
			        	
			        	data = (data == null) ? "" : (data);
			        	errorMessage = (errorMessage == null) ? "" : new String(HexUtil.hexToBytes(errorMessage));
		    	        Hashtable <String, String> result = new Hashtable <String, String>();
			        	if (isSuccess) {
					        result.put("data", "" + data);
			        	}
			        	else {
					        result.put("errorMessage", errorMessage);
			        	}
						
			        	controller.onReturnTlvCommandResult(isSuccess, result);
			        }
			        catch (Exception e) {
			        	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
			        	return;
			        }
				}
				else {
		        	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
		        }
	        }
	    	else if (command == (byte)0x5F) {

	        }
	    	else if (command == (byte)0x57) {
	    		byte[] data = response.getPayload();
	    		byte[] currencyCodeB = new byte[2];
	            System.arraycopy(data, 0, currencyCodeB, 0, currencyCodeB.length);
	            String currencyCode = HexUtil.toHexString(currencyCodeB);
	            byte[] amountB = new byte[6];
	            System.arraycopy(data, 2, amountB, 0, amountB.length);
	            String amount = HexUtil.toHexString(amountB);
	        	String cashbackAmount = "";

	            if (14 <= data.length) {
	            	byte[] cashbackAmountB = new byte[6];
		        	System.arraycopy(data, 8, cashbackAmountB, 0, cashbackAmountB.length);
		        	cashbackAmount = HexUtil.toHexString(cashbackAmountB);
	            }
	            
	            int decimalNumber = BBDeviceController.currencyDecimalPlaces.get(currencyCode);
	            amount = amount.substring(0, amount.length()-decimalNumber) + "." + amount.substring(amount.length()-decimalNumber);
	            while (amount.startsWith("0")) {
	            	amount = amount.substring(1);
	            }
	            if (!cashbackAmount.equals("")) {
		            cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length()-decimalNumber) + "." + cashbackAmount.substring(cashbackAmount.length()-decimalNumber);
		            while (cashbackAmount.startsWith("0")) {
		            	cashbackAmount = cashbackAmount.substring(1);
		            }
	            }
	            if (amount.startsWith(".")) {
	            	amount = "0" + amount;
	            }
	            if (amount.endsWith(".")) {
	            	amount = amount.substring(0, amount.length()-1);
	            }
	            if (cashbackAmount.startsWith(".")) {
	            	cashbackAmount = "0" + cashbackAmount;
	            }
	            if (cashbackAmount.endsWith(".")) {
	            	cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length()-1);
	            }
	            
    			Hashtable<String, String> amountInfo = new Hashtable<String, String>();
    			amountInfo.put("amount", amount);
    			amountInfo.put("cashbackAmount", cashbackAmount);
    			amountInfo.put("currencyCode", currencyCode);

    			acknowledge(response);
	    		controller.notifyAmount(amountInfo);
	    	}
	    	else if (command == (byte)0x59) {
	    		byte[] data = response.getPayload();
	    		int languageId = (data[0] & 0xFF);
	    		boolean isSupportAutomaticLanguageSelection = (data[1] == 1);

	    		acknowledge(response);
	    		controller.onReturnLanguageSetting(languageId-1, isSupportAutomaticLanguageSelection);
	    	}
	    	else if (command == (byte)0x5B) {
	    		acknowledge(response);
	        	
	        	controller.notifyPrintDataEnd();
	    	}
	    	else if (command == (byte)0x47) {
	    		byte[] data = response.getPayload();
	    		byte resultCode = data[0];
	            
	            acknowledge(response);
	            if (resultCode == 0) {
	            	controller.notifyUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus.SUCCESS);
	            }
	            else if (resultCode == 1) {
	            	controller.notifyUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND);
	            }
	            else if (resultCode == 2) {
	            	controller.notifyUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT);
	            }
	            else if (resultCode == 3) {
	            	controller.notifyUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus.TLV_INCORRECT);
	            }
	            else if (resultCode == 4) {
	            	controller.notifyUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT);
	            }
	        	else {
	            	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
	        	}
	    	}
	    	else if (command == (byte)0x49) {
	    		byte[] data = response.getPayload();
	    		byte resultCode = data[0];
	        	
	            if (resultCode == 0) {
	        		byte[] newDataByte;
	        		String tlv;
	        		
	                newDataByte = new byte[response.getPayload().length - 1];
	                System.arraycopy(response.getPayload(), 1, newDataByte, 0, newDataByte.length);
	            	tlv = HexUtil.toHexString(newDataByte);

		            acknowledge(response);
	        		controller.notifyReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus.SUCCESS, tlv);
	            }
	            else if (resultCode == 1) {
		            acknowledge(response);
	        		controller.notifyReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND, "");
	            }
	            else if (resultCode == 2) {
		            acknowledge(response);
	        		controller.notifyReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus.TLV_INCORRECT, "");
	            }
	            else if (resultCode == 3) {
		            acknowledge(response);
	        		controller.notifyReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT, "");
	            }
	        	else {
		            acknowledge(response);
	            	controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
	        	}
	    	}
	    	else if (command == (byte)0x2D) {
	    		byte[] data = response.getPayload();

	    		if (data == null || data.length == 0) {
		            acknowledge(response);
                	controller.notifyEmvCardDataResult(false, "");
	    		}
	    		else {
	    			String dataString;
		            
		            if ((dataString = readSegmentedText(response)) != null) {
	                	controller.notifyEmvCardDataResult(true, dataString);
		            }
	    		}
	    	}
	    	else if (command == (byte)0x4D) {
	    		String batchString;

	            if ((batchString = readSegmentedText(response)) != null) {
	            	controller.onReturnBatchData2(batchString);
	            }
	        }
	    	else if (command == (byte)0x95) {
		    	String tlv;
	            
	            if ((tlv = readSegmentedText(response)) != null) {
		            controller.notifyRequestOnlineProcess(tlv);
	            }
	    	}
	    	else if (command == (byte)0x97) {
		    	String tlv;
	            
	            if ((tlv = readSegmentedText(response)) != null) {
		            controller.notifyRequestOnlineProcess(tlv);
	            }
	    	}
	    	else if (command == (byte)0x93) {
	    		String batchString;

	            if ((batchString = readSegmentedText(response)) != null) {
	            	controller.onReturnBatchData2(batchString);
	            }
	    	}
	    	else if (command == (byte)0x6F) {
	    		String capkListTlv;

	            if ((capkListTlv = readSegmentedData(response)) != null) {
			        List<TreeNode> tlvList = TlvParser.parse(capkListTlv);
		            List<CAPK> capkList = parseCapks(tlvList);

		            controller.notifyCapkList(capkList);
		        }
	    	}
	    	else if (command == (byte)0x65) {
	    		String capkTlv;

	            if ((capkTlv = readSegmentedData(response)) != null) {
			        List<TreeNode> tlvList = TlvParser.parse(capkTlv);
			        List<CAPK> capkList = parseCapks(tlvList);

		            if (capkList.size() > 0) {
		            	controller.notifyCapkDetail(capkList.get(0));
		            }
		            else {
		            	controller.notifyCapkDetail(null);
		            }
	            }
	    	}
	    	else if (command == (byte)0x67) {
		    	byte[] data = response.getPayload();
		    	
		        if (data == null || data.length == 0) {
		            acknowledge(response);
	                controller.notifyCapkLocation("");
	    		}
	    		else {
	    			byte[] rawDataByte = response.getPayload();
	    			
				    List<TreeNode> tlvList = TlvParser.parse(HexUtil.toHexString(rawDataByte));
		            TreeNode tlvNode = TlvParser.getTlv(tlvList, "DF824A");
		        	String location = tlvNode.value;
	                
	                if (location == null) {
			            acknowledge(response);
	                	controller.notifyCapkLocation("");
	                }
	                else {
			            acknowledge(response);
	                    controller.notifyCapkLocation(location);
	                }
	    		}
			}
	    	else if (command == (byte)0x69) {
	            acknowledge(response);

	    		if (response.getPayload()[0] == 0x00) {
		            controller.notifyUpdateCapkResult(true);
	    		}
	    		else {
		            controller.notifyUpdateCapkResult(false);
	    		}
	    	}
	    	else if (command == (byte)0x6B) {
	    		String configTableTlv;
	    		
	            if ((configTableTlv = readSegmentedData(response)) != null) {
			        List<TreeNode> tlvList = TlvParser.parse(configTableTlv);
			        Hashtable<String, String> configTable = parseConfigTable(tlvList);
			        
		            controller.onReturnConfigTable(configTable);
				}
			}
	    	else if (command == (byte)0x6D) {
		    	String aidTlv;
		    	
	            if ((aidTlv = readSegmentedData(response)) != null) {
		            controller.onReturnAidTlv(aidTlv);
		        }
	    	}
	    	else if (command == (byte)0x45) {
	    		byte[] data = response.getPayload();
	    		
				String apdu = "";
				
		        if (data != null && data.length > 0) {
	    			apdu = HexUtil.toHexString(data);
	    		}
	            acknowledge(response);
	            controller.notifyViposExchangeApduResult(apdu);
			}
	    	else if (command == (byte)0x27) {
	    		byte[] data = response.getPayload();

	    		if (data == null || data.length == 0) {
	    			acknowledge(response);
	    			controller.onReturnEncryptedDataResult(false, "", "", 0);
	    		}
	    		else {
	    			byte[] originalPayload = new byte[data.length-1];
		            System.arraycopy(data, 0, originalPayload, 0, originalPayload.length);

	            	if ((data[data.length-1] & 0xFF) == Checksums.crc16(originalPayload)) {
	            		byte[] ksnB = new byte[10];
	            		System.arraycopy(data, 0, ksnB, 0, ksnB.length);
	            		int length = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
	            		byte[] encDataB = new byte[data.length - 13];
	            		System.arraycopy(data, 12, encDataB, 0, encDataB.length);

	            		acknowledge(response);
	            		controller.onReturnEncryptedDataResult(true, HexUtil.toHexString(ksnB), HexUtil.toHexString(encDataB), length);
	            	}
	            	else {
	            		acknowledge(response);
	            		controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
	            	}
	    		}
	    	}
	    	else if (command == (byte)0x29) {
	    		byte[] data = response.getPayload();
	    		byte resultCode = data[0];
	    		
	    		acknowledge(response);
	    		if (resultCode == 0) {
		    		controller.onReturnOperationResult(true);
	    		}
	    		else {
		    		controller.onReturnOperationResult(false);
	    		}
	    	}
	    	else if (command == (byte)0x79) {
	    		byte[] data = response.getPayload();
	    		String tlvData;

		        if (data == null || data.length == 0) {
		            acknowledge(response);
		            
		            if (BBDeviceController.apduLengthMissing) {
		            	controller.notifyApduResult(false, new Hashtable<String, Object>());
		            } else {
		            	controller.notifyApduResult(false, new Hashtable<String, Object>());
		            }
		        }
		        else {
			        if ((tlvData = readSegmentedText(response)) != null) {
			    		byte[] tlvDataB = HexUtil.hexToBytes(tlvData);
			    		byte[] originalPayloadB = new byte[tlvDataB.length-1];
			            System.arraycopy(tlvDataB, 0, originalPayloadB, 0, originalPayloadB.length);

			            if ((tlvDataB[tlvDataB.length-1] & 0xFF) == Checksums.crc16(originalPayloadB)) {
		    				int lengthOfApduResponse = ((tlvDataB[0] & 0xFF) << 8) | (tlvDataB[1] & 0xFF);
		    				byte[] apduResponseB = new byte[tlvDataB.length-3];
				    		System.arraycopy(tlvDataB, 2, apduResponseB, 0, apduResponseB.length);
				    		
				    		Hashtable<String, Object> result = new Hashtable<String, Object>();
				    		result.put("apdu", HexUtil.toHexString(apduResponseB));
				    		
				    		if (BBDeviceController.apduLengthMissing) {
					            controller.notifyApduResult(true, result);
				    		} else {
					    		result.put("apduLength", lengthOfApduResponse);
					            controller.notifyApduResult(true, result);
				    		}
			            }
			            else {
			                controller.notifyError(BBDeviceController.Error.UNKNOWN, "");
			            }
			        }
			    }
			}
	    	else if (command == (byte)0x51) {
	    		byte[] data = response.getPayload();
	    		
	    		byte[] id = new byte[2];
            	if (data.length >= 8) {
    	    		System.arraycopy(data, 6, id, 0, id.length);
            	}
            	else {
    	    		System.arraycopy(data, 0, id, 0, id.length);
            	}
        		BBDeviceController.readerVersion = id;
    	        
	            acknowledge(response);

	            if (controller.getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_2) {
	    	        DataHandler.instance.reportConnected();
	            }
	            else if (controller.getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_4) {
	    	        DataHandler.instance.reportBleConnected();
	            }
	    	}
	    	else if (command == (byte)0x53) {
	    		String autoTlv;
	    		
			    autoTlv = TlvParser.getTlv(TlvParser.parse(HexUtil.toHexString(response.getPayload())), "DF826F").value;

		        String ksk = TripleDesMac.macHex(autoTlv.substring(0, autoTlv.length() - 6), TripleDesMac.expandKeyHex(controller.getKeyString()));
		        String testEncryptKcv = TripleDesMac.encryptHex("70BB5FCDE822CCD6", TripleDesMac.expandKeyHex(ksk));
	            String sck = TripleDesMac.encryptHex(HexUtil.xorHex(ksk, "3776E3F109A98F0A"), TripleDesMac.expandKeyHex(controller.getKeyString()));

	            acknowledge(response);
	    		Logger.debug("encRandomNumberWithKcv : " + autoTlv + ", calculatedKcv : " + testEncryptKcv);
	            
	    		if (testEncryptKcv.substring(0, 6).equalsIgnoreCase(autoTlv.substring(16, 22))) {
	                controller.setKeyString(sck);
	                controller.notifySessionInitialized();
	    		}
	    	    else {
	                controller.notifySessionError(BBDeviceController.SessionError.INVALID_VENDOR_TOKEN, "");
	    	    }
	    	}
	    	else {
	    		byte[] data = response.getPayload();
	    		
	    		if (data[0] == 'P' && data[1] == 0x01) {
	    			byte[] originalPayloadB = new byte[data.length-1];
		            System.arraycopy(data, 0, originalPayloadB, 0, originalPayloadB.length);

	    			if (Checksums.checksum(originalPayloadB) == data[originalPayloadB.length]) {
	    		        controller.startConnection();
	    			}
	    		    else {
	                    controller.notifyError(BBDeviceController.Error.CRC_ERROR, "");
	    		    }
	    		}
	    	}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		controller.sendAltByteCommand(command);
    	}
    }
    
    private List<CAPK> parseCapks(List<TreeNode> tlvList) {
        List<CAPK> capkList = new ArrayList<CAPK>();
        for (int i = 0; i < tlvList.size(); i++) {
            TreeNode node = tlvList.get(i);
        	if (node.tag.equalsIgnoreCase("FF8242")) {
        		List<TreeNode> nodeList = node.children;
                CAPK capk = new CAPK();
	        	for (int j = 0; j < nodeList.size(); j++) {
	        		TreeNode node_1 = nodeList.get(j);
	                if (node_1.tag.equalsIgnoreCase("DF824A")) {
	                	capk.location = node_1.value;
	                }
	                else if (node_1.tag.equalsIgnoreCase("DF824B")) {
	                	capk.rid = node_1.value;
	                }
	                else if (node_1.tag.equalsIgnoreCase("DF824D")) {
	                	capk.exponent = node_1.value;
	                	
	                    if (6 < capk.exponent.length()) {
	                        capk.exponent = capk.exponent.substring(0, 6);
	                    }
	                }
	                else if (node_1.tag.equalsIgnoreCase("DF824E")) {
	                	capk.modulus = node_1.value;
	                }
	                else if (node_1.tag.equalsIgnoreCase("DF824F")) {
	                	capk.checksum = node_1.value;
	                }
	                else if (node_1.tag.equalsIgnoreCase("DF8250")) {
	                	capk.size = node_1.value;
	                }
	                else if (node_1.tag.equalsIgnoreCase("9F22")) {
	                	capk.index = node_1.value;

	                    if (2 < capk.index.length()) {
	                        capk.index = capk.index.substring(capk.index.length()-2, capk.index.length());
	                    }
	                }
	        	}
	        	capkList.add(capk);
	        }
	        else if (node.tag.equalsIgnoreCase("FF8241")) {
	        	List<CAPK> partialCapkList = parseCapks(node.children);
	        	capkList.addAll(partialCapkList);
	        }
        }
		return capkList;
    }
    
    private Hashtable<String, String> parseConfigTable(List<TreeNode> tlvList) {
        Hashtable<String, String> configTable = new Hashtable<String, String>();
        for (int i = 0; i < tlvList.size(); i++) {
            TreeNode node = tlvList.get(i);
        	if (node.tag.equalsIgnoreCase("FF8240")) {
        		List<TreeNode> nodeList = node.children;
        		String key = "", value = "";
	        	for (int j = 0; j < nodeList.size(); j++) {
	        		TreeNode node_1 = nodeList.get(j);
                    if (node_1.tag.equalsIgnoreCase("DF24")) {
                    	key = node_1.value;
                    }
                    else if (node_1.tag.equalsIgnoreCase("9F06")) {
                    	value = node_1.value;
                    }
	        	}
                configTable.put(key, value);
	        }
        }
		return configTable;
    }
    
    protected void reset() {
    	lastCommand = 0;
    	lastData = null;
    }
    
    protected byte getLastCommand() {
    	return lastCommand;
    }
    
    private void acknowledge(CommandResponse response) {
    	lastCommand = response.getCommandCode();
    	lastData = response.getPayload();
    	
    	controller.sendByteCommand(lastCommand);
    }
    
    private String readSegmentedText(CommandResponse response) {
        byte[] data = response.getPayload();
        int count = data[0] & 0xFF;
        int sequence = data[1] & 0xFF;
        if (sequence == 1) {
        	multiMessage.reset();
            currentMultiMessagePacketNumber = 0;
        }
        if (currentMultiMessagePacketNumber + 1 != sequence) {
            controller.sendAltByteCommand(response.getCommandCode());
            return null;
        }
        multiMessage.write(data, 2, data.length-2);
        currentMultiMessagePacketNumber++;

        acknowledge(response);
        if (sequence == count) {
        	return HexUtil.toHexString(multiMessage.toByteArray());
        }
        return null;
    }
    
    private String readSegmentedData(CommandResponse response) {
        byte[] data = response.getPayload();
        int count = data[0] & 0xFF;
        int sequence = data[1] & 0xFF;
        if (sequence == 1) {
        	multiMessage.reset();
            currentMultiMessagePacketNumber = 0;
        }
        if (currentMultiMessagePacketNumber + 1 != sequence) {
            controller.sendAltByteCommand(response.getCommandCode());
            return null;
        }
        multiMessage.write(data, 2, data.length-2);
        currentMultiMessagePacketNumber++;

        acknowledge(response);
        if (sequence == count) {
        	return HexUtil.toHexString(multiMessage.toByteArray());
        }
        return null;
    }
    
    // Same as readSegmentedText, but the packet ends with a checksum byte that is skipped
    private String readSegmentedFrame(CommandResponse response) {
        byte[] data = response.getPayload();
        byte[] d = new byte[data.length-1];
        System.arraycopy(data, 0, d, 0, d.length);
        int count = d[0] & 0xFF;
        int sequence = d[1] & 0xFF;
        if (sequence == 1) {
        	multiMessage.reset();
            currentMultiMessagePacketNumber = 0;
        }
        if (currentMultiMessagePacketNumber + 1 != sequence) {
            controller.sendAltByteCommand(response.getCommandCode());
            return null;
        }
        multiMessage.write(d, 2, d.length-2);
        currentMultiMessagePacketNumber++;

        acknowledge(response);
        if (sequence == count) {
        	return HexUtil.toHexString(multiMessage.toByteArray());
        }
        return null;
    }
    
    private class CardData {
        private String formatId;
        private String maskedPan;
        private String pan;
        private String expiryDate;
        private String cardholderName;
        private String ksn;
        private String serviceCode;
        private String track1Length;
        private String track2Length;
        private String track3Length;
        private String encTracks;
        private String encTrack1;
        private String encTrack2;
        private String encTrack3;
        private String partialTrack;
        private String track1Status;
        private String track2Status;
        private String track3Status;
        private String extraField1;
        private String extraField2;
        private String trackEncoding;
        private String productType;
        private String randomNumber;
        private String fsan;
        private String ssan;
        private String serialNumber;
        private String bId;
        
        private CardData(byte[] data) {
        	formatId = "";
            maskedPan = "";
            pan = "";
            expiryDate = "";
            cardholderName = "";
            ksn = "";
            serviceCode = "";
            track1Length = "";
            track2Length = "";
            track3Length = "";
            encTracks = "";
            encTrack1 = "";
            encTrack2 = "";
            encTrack3 = "";
            partialTrack = "";
            track1Status = "";
            track2Status = "";
            track3Status = "";
            extraField1 = "";
            extraField2 = "";
            trackEncoding = "";
            productType = "";
            randomNumber = "";
            fsan = "";
            ssan = "";
            serialNumber = "";
            bId = "";
        	
            if (data[0] == 0x16) {
            	formatId = "" + (data[0] & 0xFF);
                int length = data[1] & 0xFF;
                
                byte[] maskedPanBCD = new byte[2];
                System.arraycopy(data, 2, maskedPanBCD, 0, maskedPanBCD.length);
                String maskedPanStart = HexUtil.toHexString(maskedPanBCD);
                
                byte[] maskedPanEnd = new byte[2];
                System.arraycopy(data, 4, maskedPanEnd, 0, maskedPanEnd.length);
                String maskedPanLast = HexUtil.toHexString(maskedPanEnd);
    			maskedPan = maskedPanStart;
    			
                for (int i = 0; i < length - maskedPanStart.length() - maskedPanLast.length(); ++i) {
    				maskedPan += "X";
                }
    			maskedPan += maskedPanLast;
                
                byte[] expiryDateB = new byte[2];
                System.arraycopy(data, 6, expiryDateB, 0, expiryDateB.length);
                expiryDate = HexUtil.toHexString(expiryDateB);

                byte[] cardholderNameB = new byte[26];
                System.arraycopy(data, 8, cardholderNameB, 0, cardholderNameB.length);
                partialTrack = new String(cardholderNameB);

                int pos = partialTrack.indexOf("^");
                if (pos > -1) {
                	cardholderName = partialTrack.substring(0, pos);
                }
                else {
                	cardholderName = partialTrack;
                }
 
                byte[] ksnB = new byte[10];
                System.arraycopy(data, 34, ksnB, 0, ksnB.length);
                ksn = HexUtil.toHexString(ksnB);

                byte[] encTracksB = new byte[64];
                System.arraycopy(data, 44, encTracksB, 0, encTracksB.length);
                encTracks = HexUtil.toHexString(encTracksB);
            }
            else if (data[0] == 0x54) {
            	formatId = "" + HexUtil.byteToHex(data[0]);

            	int pointer = 3;
            	if ((data[2] & 0x80) != 0) {
            		int maskedPanLength = data[pointer] & 0xFF;
            		pointer++;
                    byte[] maskedPanStartB = new byte[3];
                    System.arraycopy(data, pointer, maskedPanStartB, 0, maskedPanStartB.length);
                    String maskedPanStart = HexUtil.toHexString(maskedPanStartB);
        			pointer += maskedPanStartB.length;

                    byte[] maskedPanEndB = new byte[2];
                    System.arraycopy(data, pointer, maskedPanEndB, 0, maskedPanEndB.length);
                    String maskedPanLast = HexUtil.toHexString(maskedPanEndB);
        			pointer += maskedPanEndB.length;
        			
        			maskedPan = maskedPanStart;
                    for (int i = 0; i < maskedPanLength - maskedPanStart.length() - maskedPanLast.length(); ++i) {
        				maskedPan += "X";
                    }
        			maskedPan += maskedPanLast;
            	}

            	if ((data[2] & 0x40) != 0) {
                    byte[] expiryDateB = new byte[2];
                    System.arraycopy(data, pointer, expiryDateB, 0, expiryDateB.length);
                    expiryDate = HexUtil.toHexString(expiryDateB);
        			pointer += expiryDateB.length;
            	}

            	if ((data[2] & 0x20) != 0) {
                    byte[] cardholderNameB = new byte[26];
                    System.arraycopy(data, pointer, cardholderNameB, 0, cardholderNameB.length);
                    cardholderName = new String(cardholderNameB);
        			pointer += cardholderNameB.length;
            	}

            	if ((data[2] & 0x10) != 0) {
                    byte[] ksnB = new byte[10];
                    System.arraycopy(data, pointer, ksnB, 0, ksnB.length);
                    ksn = HexUtil.toHexString(ksnB);
        			pointer += ksnB.length;
            	}

            	if ((data[2] & 0x08) != 0) {
                    byte[] serviceCodeB = new byte[2];
                    System.arraycopy(data, pointer, serviceCodeB, 0, serviceCodeB.length);
                    serviceCode = HexUtil.toHexString(serviceCodeB).substring(1);
        			pointer += serviceCodeB.length;
            	}

            	if ((data[2] & 0x04) != 0) {
                    byte[] encTrack1B = new byte[64];
                    System.arraycopy(data, pointer, encTrack1B, 0, encTrack1B.length);
                    encTrack1 = HexUtil.toHexString(encTrack1B);
        			pointer += encTrack1B.length;
            	}

            	if ((data[2] & 0x02) != 0) {
                    byte[] encTrack2B = new byte[24];
                    System.arraycopy(data, pointer, encTrack2B, 0, encTrack2B.length);
                    encTrack2 = HexUtil.toHexString(encTrack2B);
        			pointer += encTrack2B.length;
            	}

            	if ((data[2] & 0x01) != 0) {
                    byte[] encTrack3B = new byte[56];
                    System.arraycopy(data, pointer, encTrack3B, 0, encTrack3B.length);
                    encTrack3 = HexUtil.toHexString(encTrack3B);
        			pointer += encTrack3B.length;
            	}
            }
            else if (data[0] == 0x36) {
            	formatId = "" + HexUtil.byteToHex(data[0]);
            	int maskedPanLength = data[1] & 0xFF;
                byte[] maskedPanStartB = new byte[3];
                System.arraycopy(data, 2, maskedPanStartB, 0, maskedPanStartB.length);
                String maskedPanStart = HexUtil.toHexString(maskedPanStartB);
                byte[] maskedPanEndB = new byte[2];
                System.arraycopy(data, 5, maskedPanEndB, 0, maskedPanEndB.length);
                String maskedPanLast = HexUtil.toHexString(maskedPanEndB);
    			maskedPan = maskedPanStart;
                for (int i = 0; i < maskedPanLength - maskedPanStart.length() - maskedPanLast.length(); ++i) {
    				maskedPan += "X";
                }
    			maskedPan += maskedPanLast;

                byte[] expiryDateB = new byte[2];
                System.arraycopy(data, 7, expiryDateB, 0, expiryDateB.length);
                expiryDate = HexUtil.toHexString(expiryDateB);

                byte[] cardholderNameB = new byte[26];
                System.arraycopy(data, 9, cardholderNameB, 0, cardholderNameB.length);
                cardholderName = new String(cardholderNameB);

                byte[] ksnB = new byte[10];
                System.arraycopy(data, 35, ksnB, 0, ksnB.length);
                ksn = HexUtil.toHexString(ksnB);

                int track1Length = (data[45] == (byte)0xFF ? 0 : data[45] & 0xFF);
                int track2Length = (data[46] == (byte)0xFF ? 0 : data[46] & 0xFF);
                this.track1Length = "" + track1Length;
                this.track2Length = "" + track2Length;

                byte[] encTracksB = new byte[120];
                System.arraycopy(data, 47, encTracksB, 0, encTracksB.length);
                encTracks = HexUtil.toHexString(encTracksB);
            }
            else if (data[0] == 0x1C) {
            	formatId = "" + (data[0] & 0xFF);
                int length = data[1] & 0xFF;
                byte[] maskedPanStartB = new byte[3];
                System.arraycopy(data, 2, maskedPanStartB, 0, maskedPanStartB.length);
                String maskedPanStart = HexUtil.toHexString(maskedPanStartB);
                byte[] maskedPanEndB = new byte[2];
                System.arraycopy(data, 5, maskedPanEndB, 0, maskedPanEndB.length);
                String maskedPanLast = HexUtil.toHexString(maskedPanEndB);
    			maskedPan = maskedPanStart;
                for (int i = 0; i < length - maskedPanStart.length() - maskedPanLast.length(); ++i) {
    				maskedPan += "X";
                }
    			maskedPan += maskedPanLast;


                byte[] expiryDateB = new byte[2];
                System.arraycopy(data, 7, expiryDateB, 0, expiryDateB.length);
                expiryDate = HexUtil.toHexString(expiryDateB);

                byte[] cardholderNameB = new byte[26];
                System.arraycopy(data, 9, cardholderNameB, 0, cardholderNameB.length);
                cardholderName = new String(cardholderNameB);

                byte[] ksnB = new byte[10];
                System.arraycopy(data, 35, ksnB, 0, ksnB.length);
                ksn = HexUtil.toHexString(ksnB);

                track1Status = "" + (data[45] & 0xFF);
                track2Status = "" + (data[46] & 0xFF);
                track1Length = "" + (data[47] & 0xFF);
                track2Length = "" + (data[48] & 0xFF);

                byte[] encTracksB = new byte[120];
                System.arraycopy(data, 49, encTracksB, 0, encTracksB.length);
                encTracks = HexUtil.toHexString(encTracksB);

                byte[] extraField1B = new byte[8];
                System.arraycopy(data, 169, extraField1B, 0, extraField1B.length);
                extraField1 = HexUtil.toHexString(extraField1B);
                byte[] extraField2B = new byte[10];
                System.arraycopy(data, 177, extraField2B, 0, extraField2B.length);
                extraField2 = HexUtil.toHexString(extraField2B);
            }
            else if (data[0] == 0x60) {
            	formatId = "" + HexUtil.byteToHex(data[0]);
            	productType = "" + (data[1] & 0xFF);
            	int dataElements = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);

            	// decrypt data
            	byte[] encData = new byte[data.length-8];
	             System.arraycopy(data, 7, encData, 0, encData.length);

             	byte[] key = new byte[24];
                key[0] = (byte)(DataHandler.keyFragment[0] ^ KeyMaterial.keyFragment[0]);
                key[1] = (byte)(DataHandler.keyFragment[1] ^ KeyMaterial.keyFragment[1]);
                key[2] = (byte)(DataHandler.keyFragment[2] ^ KeyMaterial.keyFragment[2]);
                key[3] = (byte)(DataHandler.keyFragment[3] ^ KeyMaterial.keyFragment[3]);
                key[4] = (byte)(CommandResponse.keyFragment[0] ^ KeyMaskB.keyFragment[0]);
                key[5] = (byte)(CommandResponse.keyFragment[1] ^ KeyMaskB.keyFragment[1]);
                key[6] = (byte)(CommandResponse.keyFragment[2] ^ KeyMaskB.keyFragment[2]);
                key[7] = (byte)(CommandResponse.keyFragment[3] ^ KeyMaskB.keyFragment[3]);
            	key[8] = (byte)(HexUtil.keyFragment[0] ^ CommandRequest.keyFragment[0]);
                key[9] = (byte)(HexUtil.keyFragment[1] ^ CommandRequest.keyFragment[1]);
                key[10] = (byte)(HexUtil.keyFragment[2] ^ CommandRequest.keyFragment[2]);
                key[11] = (byte)(HexUtil.keyFragment[3] ^ CommandRequest.keyFragment[3]);

                key[12] = (byte)(Checksums.keyFragment[0] ^ TripleDesMac.keySeed[0]);
                key[13] = (byte)(Checksums.keyFragment[1] ^ TripleDesMac.keySeed[1]);
                key[14] = (byte)(Checksums.keyFragment[2] ^ TripleDesMac.keySeed[2]);
                key[15] = (byte)(Checksums.keyFragment[3] ^ TripleDesMac.keySeed[3]);
                key[16] = (byte)(Logger.keyFragment[0] ^ keyMaskVendor[0]);
                key[17] = (byte)(Logger.keyFragment[1] ^ keyMaskVendor[1]);
                key[18] = (byte)(Logger.keyFragment[2] ^ keyMaskVendor[2]);
                key[19] = (byte)(Logger.keyFragment[3] ^ keyMaskVendor[3]);

                key[20] = (byte)(PacketData.keyFragment[0] ^ BBDeviceController.headerBytes[0]);
                key[21] = (byte)(PacketData.keyFragment[1] ^ BBDeviceController.headerBytes[1]);
                key[22] = (byte)(PacketData.keyFragment[2] ^ BBDeviceController.headerBytes[2]);
                key[23] = (byte)(PacketData.keyFragment[3] ^ BBDeviceController.headerBytes[3]);
     			
             	encData = TripleDesMac.cbcMac(encData, key);
	            
             	// check CRC
             	byte[] originalPayloadB = new byte[encData.length-1];
	            System.arraycopy(encData, 0, originalPayloadB, 0, originalPayloadB.length);
	            if (Checksums.checksum(originalPayloadB) != encData[encData.length-1]) {
	                controller.notifyError(BBDeviceController.Error.CRC_ERROR, "");
                	return;
	            }
             	
	            int nonFptrIdx = 0;
            	int encType = 0;
	            if ((dataElements & 0x8000) != 0) {
            		int decodeInfo = ((encData[nonFptrIdx] & 0xFF) << 8) | (encData[nonFptrIdx+1] & 0xFF);
            		nonFptrIdx += 2;
            		encType = (decodeInfo >>> 13) & 0x07;
            		if ((decodeInfo & 0x10) == 0x00) {
                		trackEncoding = "ASCII";
                	}
                	else {
                		trackEncoding = "BCD";
                	}
            	}
            	if ((dataElements & 0x4000) != 0) {
            		int maskedPanLength = encData[nonFptrIdx] & 0xFF;
    	            
            		byte[] maskedPanStartB = new byte[3];
    	            System.arraycopy(encData, nonFptrIdx+1, maskedPanStartB, 0, maskedPanStartB.length);
    	            String maskedPanStart = HexUtil.toHexString(maskedPanStartB);
    	            maskedPanStart = maskedPanStart.endsWith("ff") ? maskedPanStart.substring(0, 4) : maskedPanStart;
    	            
    	            byte[] maskedPanEndB = new byte[2];
                    System.arraycopy(encData, nonFptrIdx+4, maskedPanEndB, 0, maskedPanEndB.length);
                    String maskedPanLast = HexUtil.toHexString(maskedPanEndB);
        			maskedPan = maskedPanStart;
                    for (int i = 0; i < maskedPanLength - maskedPanStart.length() - maskedPanLast.length(); ++i) {
        				maskedPan += "X";
                    }
        			maskedPan += maskedPanLast;
    	            
        			nonFptrIdx += 6;
            	}
            	if ((dataElements & 0x2000) != 0) {
                    byte[] expiryDateB = new byte[2];
    	            System.arraycopy(encData, nonFptrIdx, expiryDateB, 0, expiryDateB.length);
    	            expiryDate = HexUtil.toHexString(expiryDateB);
    	            
            		nonFptrIdx += 2;
            	}
            	if ((dataElements & 0x1000) != 0) {
                    byte[] cardHolderNameB = new byte[26];
    	            System.arraycopy(encData, nonFptrIdx, cardHolderNameB, 0, cardHolderNameB.length);
    	            cardholderName = new String(cardHolderNameB);
    	            
            		nonFptrIdx += 26;
            	}
            	if ((dataElements & 0x0800) != 0) {
                    byte[] serviceCodeB = new byte[2];
    	            System.arraycopy(encData, nonFptrIdx, serviceCodeB, 0, serviceCodeB.length);
    	            serviceCode = HexUtil.toHexString(serviceCodeB).substring(1, 4);
    	            
            		nonFptrIdx += serviceCodeB.length;
            	}
            	if ((dataElements & 0x0400) != 0) {
        			
                    int ksnLength = encData[nonFptrIdx] & 0xFF;
                    int ksnBytesLength = (int)Math.ceil(ksnLength/2.0);
                    byte[] ksnB = new byte[ksnBytesLength];
                    System.arraycopy(encData, nonFptrIdx+1, ksnB, 0, ksnB.length);
                    ksn = HexUtil.toHexString(ksnB).substring(0, ksnLength);
        			
            		nonFptrIdx += 1 + ksnB.length;
            	}
            	if ((dataElements & 0x0200) != 0) {
            		int track1RawDataLength = encData[nonFptrIdx] & 0xFF;
            		track1Length = "" + track1RawDataLength;
            		
                    byte[] encTrack1B = new byte[80];
                    System.arraycopy(encData, nonFptrIdx+1, encTrack1B, 0, encTrack1B.length);
                    encTrack1 = HexUtil.toHexString(encTrack1B);
                    
                    nonFptrIdx += 1 + 80;
            	}
            	if ((dataElements & 0x0100) != 0) {
            		int track2RawDataLength = encData[nonFptrIdx] & 0xFF;
            		track2Length = "" + track2RawDataLength;
            		
            		int len = 40;
            		if (encType == 2) {
            			len = 48;
            		}
                    byte[] encTrack2B = new byte[len];
                    System.arraycopy(encData, nonFptrIdx+1, encTrack2B, 0, encTrack2B.length);
                    encTrack2 = HexUtil.toHexString(encTrack2B);
                    
                    nonFptrIdx += 1 + len;
            	}
            	if ((dataElements & 0x0080) != 0) {
            		int track3RawDataLength = encData[nonFptrIdx] & 0xFF;
            		track3Length = "" + track3RawDataLength;
            		
                    byte[] encTrack3B = new byte[112];
                    System.arraycopy(encData, nonFptrIdx+1, encTrack3B, 0, encTrack3B.length);
                    encTrack3 = HexUtil.toHexString(encTrack3B);
                    
                    nonFptrIdx += 1 + 112;
            	}
            	if ((dataElements & 0x0040) != 0) {
            		
                    int panLength = encData[nonFptrIdx] & 0xFF;
                    int panBytesLength = 10;
                    byte[] panB = new byte[panBytesLength];
                    System.arraycopy(encData, nonFptrIdx+1, panB, 0, panB.length);
                    pan = HexUtil.toHexString(panB).substring(0, panLength);
        			
            		nonFptrIdx += 1 + panB.length;
            	}
            	if ((dataElements & 0x0020) != 0) {

            		int fsanLength = encData[nonFptrIdx] & 0xFF;
            		byte[] fsanB = new byte[3];
                    System.arraycopy(encData, nonFptrIdx+1, fsanB, 0, fsanB.length);
                    String fsanStart = HexUtil.toHexString(fsanB);
                    fsanStart = fsanStart.endsWith("ff") ? fsanStart.substring(0, 4) : fsanStart;
                    
                    byte[] fsanEndB = new byte[2];
                    System.arraycopy(encData, nonFptrIdx+4, fsanEndB, 0, fsanEndB.length);
                    String fsanLast = HexUtil.toHexString(fsanEndB);
        			fsan = fsanStart;
                    for (int i = 0; i < fsanLength - fsanStart.length() - fsanLast.length(); ++i) {
        				fsan += "X";
                    }
        			fsan += fsanLast;

            		nonFptrIdx += 6;
            	}
            	if ((dataElements & 0x0010) != 0) {
            		
            		int ssanLength = encData[nonFptrIdx] & 0xFF;
            		byte[] ssanB = new byte[3];
                    System.arraycopy(encData, nonFptrIdx+1, ssanB, 0, ssanB.length);
                    String ssanStart = HexUtil.toHexString(ssanB);
                    ssanStart = ssanStart.endsWith("ff") ? ssanStart.substring(0, 4) : ssanStart;
                    
                    byte[] ssanEndB = new byte[2];
                    System.arraycopy(encData, nonFptrIdx+4, ssanEndB, 0, ssanEndB.length);
                    String ssanLast = HexUtil.toHexString(ssanEndB);
        			ssan = ssanStart;
                    for (int i = 0; i < ssanLength - ssanStart.length() - ssanLast.length(); ++i) {
        				ssan += "X";
                    }
        			ssan += ssanLast;

            		nonFptrIdx += 6;
            	}
            	if ((dataElements & 0x0008) != 0) {
        			
            		int randomNumberLength = encData[nonFptrIdx] & 0xFF;
        			byte[] randomNumberB = new byte[randomNumberLength];
        			System.arraycopy(encData, nonFptrIdx + 1, randomNumberB, 0, randomNumberB.length);
        			randomNumber = HexUtil.toHexString(randomNumberB);
        			
            		nonFptrIdx += 1 + randomNumberB.length;
            	}
            	if ((dataElements & 0x0004) != 0) {
            		
            		int tlvLength = encData[nonFptrIdx] & 0xFF;
        			byte[] tlvB = new byte[tlvLength];
        			System.arraycopy(encData, nonFptrIdx + 1, tlvB, 0, tlvB.length);
        			
		            try {
		            	List<TreeNode> tlvList = TlvParser.parse(HexUtil.toHexString(tlvB));
		            	TreeNode node_1, node_2;
		            	node_1 = TlvParser.findTlv(tlvList, "DF826E");
		            	node_2 = TlvParser.findTlv(tlvList, "DF834F");
		                
			            serialNumber	= node_1 == null ? serialNumber : new String(HexUtil.hexToBytes(node_1.value));
			            serialNumber = serialNumber.replaceAll("\\u0000","");
			            bId = node_2 == null ? bId : new String(HexUtil.hexToBytes(node_2.value));
		            }
		            catch (Exception e) {
		            }
	            	
            		nonFptrIdx += 1 + tlvB.length;
            	}
            }
        }
            
        private Hashtable<String, String> toMap() {
            Hashtable<String, String> map = new Hashtable<String, String>();
            map.put("formatID", formatId);
            map.put("maskedPAN", maskedPan);
            map.put("PAN", pan);
            map.put("expiryDate", expiryDate);
            map.put("cardholderName", cardholderName);
            map.put("ksn", ksn);
            map.put("serviceCode", serviceCode);
            map.put("track1Length", track1Length);
            map.put("track2Length", track2Length);
            map.put("track3Length", track3Length);
            map.put("encTracks", encTracks);
            map.put("encTrack1", encTrack1);
            map.put("encTrack2", encTrack2);
            map.put("encTrack3", encTrack3);
            map.put("partialTrack", partialTrack);
            map.put("track1Status", track1Status);
            map.put("track2Status", track2Status);
            map.put("track3Status", track3Status);
            map.put("trackEncoding", trackEncoding);
            map.put("productType", productType);
            map.put("finalMessage", "");
            map.put("randomNumber", randomNumber);
            map.put("encWorkingKey", "");
            map.put("mac", "");
            if (fsan != null && !fsan.equals("")) {
            	map.put("FSAN", fsan);
            }
            if (ssan != null && !ssan.equals("")) {
            	map.put("SSAN", ssan);
            }
            if (serialNumber != null && !serialNumber.equals("")) {
                map.put("serialNumber", serialNumber);
            }
            if (bId != null && !bId.equals("")) {
                map.put("bID", bId);
            }
            
            String logString = "";
            logString += ("formatID: " + formatId + "\n");
            logString += ("maskedPAN: " + maskedPan + "\n");
            logString += ("expiryDate: " + expiryDate + "\n");
            logString += ("cardHolderName: " + cardholderName + "\n");
            logString += ("ksn: " + ksn + "\n");
            logString += ("serviceCode: " + serviceCode + "\n");
            logString += ("track1Length: " + track1Length + "\n");
            logString += ("track2Length: " + track2Length + "\n");
            logString += ("track3Length: " + track3Length + "\n");
            logString += ("encTracks: " + encTracks + "\n");
            logString += ("encTrack1: " + encTrack1 + "\n");
            logString += ("encTrack2: " + encTrack2 + "\n");
            logString += ("encTrack3: " + encTrack3 + "\n");
            logString += ("partialTrack: " + partialTrack + "\n");
            logString += ("track1Status: " + track1Status + "\n");
            logString += ("track2Status: " + track2Status + "\n");
            logString += ("track3Status: " + track3Status + "\n");
            logString += ("trackEncoding: " + trackEncoding + "\r\n");
            logString += ("productType: " + productType + "\r\n");
            logString += ("FSAN: " + fsan + "\r\n");
            logString += ("SSAN: " + ssan + "\r\n");
            logString += ("serialNumber: " + serialNumber + "\r\n");
            logString += ("bID: " + bId + "\r\n");

            Logger.log(logString);
            
            return map;
        }
    }
}
