/*
 * Turns host requests into device commands and sends them over a shared link. Each method does its
 * work on a new background thread, so the caller returns at once and learns of problems only
 * through controller callbacks. Every method first runs the same gate: a missing link reports
 * COMM_LINK_UNINITIALIZED, a device that is not ready goes to onDeviceNotReady, and an unconnected
 * audio link gets one connect attempt before the method gives up silently. When
 * DeviceController.cardInputMode is set, the request is handed to it, except in sendSecureData,
 * which reports CMD_NOT_SUPPORT. Otherwise the method validates its input, assembles hex TLV text,
 * stores the resulting Command in the static pendingCommand and sends it, so most state is shared
 * by every instance.
 */
package com.bbpos.bbdevice001;
import java.util.Hashtable;
import java.util.List;

final class CommandSender {
	/**
	 * Shared by all instances; every error and not-ready report from the worker threads goes
	 * through it.
	 */
	static DeviceController controller;
	/**
	 * Link used for every send; it is checked for null before anything else, and on the audio
	 * channel its connected flag decides whether a connect attempt is made.
	 */
	static CommLink commLink;
	protected static String pendingData = "";
	private static String dataBuffer = "";
	/**
	 * Holds the last command built by any instance; each send overwrites it just before handing it
	 * to commLink, so across threads it reflects only the latest request.
	 */
	static Command pendingCommand;
	static int packetCounter;
	/**
	 * Cleared by startTransaction and finishTransaction after they send their requests.
	 */
	protected static boolean isReady = false;
	/**
	 * Set to true by startTransaction just before its send; finishTransaction sets it back to
	 * false after its own send.
	 */
	protected static boolean awaitingResponse = false;
	private static boolean cardReadPending = false;
	/**
	 * Records which polling call ran last: startPolling sets it true and stopPolling sets it
	 * false, although both send the same POLLING command.
	 */
	private static boolean amountSent = false;
	/**
	 * Per instance, unlike most fields here; setConnectionMode sets it to 0x01 for USB and 0x00
	 * for other channels.
	 */
	protected int chainState = 0;
	/**
	 * Per-instance list that setConnectionMode resets to null on both of its branches.
	 */
	protected List<PendingRequest> pendingCommands = null;

	/**
	 * Builds a PIN_DATA payload by appending, in a fixed order, a TLV for each of pin, pan,
	 * randomNumber, encPinKey, encDataKey and encMacKey that is present in data; absent keys are
	 * skipped. A value that HexUtil.buildTlv turns into null, or any exception while reading or
	 * encoding a value, ends the whole request with INPUT_INVALID, so the device never receives a
	 * partial set. A null map leaves the payload as an empty string.
	 */
	protected final void sendPinData(final Hashtable<String, Object> data) {
		// The work runs on a new thread, so the caller is not blocked by connect or send; results
		// and errors arrive through controller.
		new Thread(new Runnable() {
			public final void run() {
    			// The null link is tested first because every later step calls it.
    			if (commLink == null) {
        			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
        			return;
    			}	
    			else if (!controller.isDeviceReady()) {
    				controller.onDeviceNotReady();
    				return;
    			}
    			else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
    				// Only an unconnected link with no card input mode tries to connect; if the
    				// link is still unconnected afterward, the method returns without reporting an
    				// error.
    				if (!commLink.connected && DeviceController.cardInputMode == null) {
	    				commLink.connect();
		    			if (!commLink.connected && DeviceController.cardInputMode == null) {
		    				return;
		    			}
    				}
    			}
    			
    			// With a card input mode active, the raw map is passed on unchecked; the
    			// validation below applies only to the direct path.
    			if (DeviceController.cardInputMode != null) {
    				DeviceController.cardInputMode.sendPinData(data);
    			} else {
    				String checkedDataField1E = "";
    				if(data!=null) {
    					try{
	    					// Each field follows this pattern: a missing key is skipped, while a
	    					// null TLV or any exception from the lookup or from buildTlv stops the
	    					// request.
	    					Object pinValue = data.get("pin");
	    					if (pinValue!=null) {
	    						String pin = HexUtil.buildTlv(pinValue, "DF28");
	    						if(pin==null) {
	    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
	    							return;
	    						}
	    						checkedDataField1E += pin;
	    					}
	    				} catch(Exception e){
	    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
							return;
	    				}
    					try{
	    					Object panValue = data.get("pan");
	    					if (panValue!=null) {
	    						String pan = HexUtil.buildTlv(panValue, "DF03");
	    						if(pan==null) {
	    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
	    							return;
	    						}
	    						checkedDataField1E += pan;
	    					}
	    				} catch(Exception e){
	    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
							return;
	    				}
    					try{
	    					Object randomNumberValue = data.get("randomNumber");
	    					if (randomNumberValue!=null) {
	    						// CA is the only two-character tag in this set; the TLVs land in
	    						// the payload in the same order as these blocks.
	    						String randomNumber = HexUtil.buildTlv(randomNumberValue, "CA");
	    						if(randomNumber==null) {
	    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
	    							return;
	    						}
	    						checkedDataField1E += randomNumber;
	    					}
	    				} catch(Exception e){
	    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
							return;
	    				}
    					try{
	    					Object encPinKeyValue = data.get("encPinKey");
	    					if (encPinKeyValue!=null) {
	    						String encPinKey = HexUtil.buildTlv(encPinKeyValue, "DF8254");
	    						if(encPinKey==null) {
	    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
	    							return;
	    						}
	    						checkedDataField1E += encPinKey;
	    					}
	    				} catch(Exception e){
	    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
							return;
	    				}
    					try{
	    					Object encDataKeyValue = data.get("encDataKey");
	    					if (encDataKeyValue!=null) {
	    						String encDataKey = HexUtil.buildTlv(encDataKeyValue, "DF8255");
	    						if(encDataKey==null) {
	    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
	    							return;
	    						}
	    						checkedDataField1E += encDataKey;
	    					}
	    				} catch(Exception e){
	    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
							return;
	    				}
    					try{
	    					Object encMacKeyValue = data.get("encMacKey");
	    					if (encMacKeyValue!=null) {
	    						String encMacKey = HexUtil.buildTlv(encMacKeyValue, "DF8256");
	    						if(encMacKey==null) {
	    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
	    							return;
	    						}
	    						checkedDataField1E += encMacKey;
	    					}
	    				} catch(Exception e){
	    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
							return;
	    				}
    				}
    				
    				// State is reset before the command object is built and sent; every direct
    				// path in this class keeps this order.
    				setCommandState(0);
    				// The payload hex is the TLVs joined end to end; for example, pin and pan give
    				// the DF28 TLV followed directly by the DF03 TLV.
    				pendingCommand = new Command(CommandCodes.PIN_DATA, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(checkedDataField1E));
        			commLink.send(pendingCommand);
    			}
            }
        }).start();
	}
	
	/**
	 * Sends PUBLIC_KEY_INDEX carrying rid under DF824B followed by index under 9F22.
	 * HexUtil.isValidInput screens the whole map first, and a rejection reports INPUT_INVALID with
	 * the text "Invalid input". After that screen each key is optional, and a bad value stops the
	 * request as in sendPinData.
	 */
	protected final void sendPublicKeyIndex(final Hashtable<String, String> dataSet) {
		new Thread(new Runnable() {
			public final void run() {
	    		if (commLink == null) {
	    			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
	    			return;
	    		}	
	    		else if (!controller.isDeviceReady()) {
	    			controller.onDeviceNotReady();
	    			return;
	    		}
	    		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
	    			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
	    		}
	    		
	    		if (DeviceController.cardInputMode != null) {
	    			// Delegating here skips the isValidInput screen below.
	    			DeviceController.cardInputMode.sendPublicKeyIndex(dataSet);
	    		} else {
	    			if (!HexUtil.isValidInput(dataSet)) {
	    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"Invalid input");
	    				return;
	    			}
	    			
	    			String field1E = "";
	    			if(dataSet!=null) {
	    				
	    				try{
		    				Object ridValue = dataSet.get("rid");
		    				if (ridValue!=null) {
			    				String rid = HexUtil.buildTlv(ridValue, "DF824B");
			    				if(rid==null) {
			    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
			    					return;
			    				}
			    				field1E += rid;
			    			}
		    			} catch(Exception e){
		    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
		    				return;
		    			}
	    				try {
		    				Object indexValue = dataSet.get("index");
		    				if (indexValue!=null) {
			    				String index = HexUtil.buildTlv(indexValue, "9F22");
			    				if(index==null) {
			    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
			    					return;
			    				}
			    				field1E += index;
			    			}
		    			} catch(Exception e){
		    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
		    				return;
		    			}
	    	    	}
	    			
	    			setCommandState(0);
	    			pendingCommand = new Command(CommandCodes.PUBLIC_KEY_INDEX, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(field1E));
	    			commLink.send(pendingCommand);
	    	    }
	        }
	    }).start();
	}
	
	/**
	 * Sends CAPK_LOCATION with the location hex under tag DF824A. Two checks run in order:
	 * isHexString, whose failure is reported as "Invalid HEX string", then isValidInput, whose
	 * failure is reported as "Invalid CAPK location".
	 */
	protected final void loadCapkByLocation(final String location) {
		new Thread(new Runnable() {
			public final void run() {
	    		if (commLink == null) {
	    			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
	    			return;
	    		}	
	    		else if (!controller.isDeviceReady()) {
	    			controller.onDeviceNotReady();
	    			return;
	    		}
	    		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
	    			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
	    		}
	    		
	    		if (DeviceController.cardInputMode != null) {
	    			DeviceController.cardInputMode.loadCapkByLocation(location);
	    		} else {
	    			if (!HexUtil.isHexString(location)) {
	    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"Invalid HEX string");
	    				return;
	    			}

	    			// isValidInput takes a keyed map, so the single string is wrapped under the
	    			// key "location" before the check.
	    			Hashtable<String, String> dataSet = new Hashtable<String, String>();
	    			dataSet.put("location", location);
	    			
	    			if (!HexUtil.isValidInput(dataSet)) {
	    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"Invalid CAPK location");
	    				return;
	    			}
	    			
	    			String field1E = "";
	    			// length()/2 turns hex characters into a byte count: "0102" has 4 characters,
	    			// so lengthToHex receives 2 and the value follows the length.
	    			field1E += "DF824A" + HexUtil.lengthToHex(location.length()/2) + location;
	    			
	    			setCommandState(0);
	    			pendingCommand = new Command(CommandCodes.CAPK_LOCATION, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(field1E));
	    			commLink.send(pendingCommand);
	    	    }
	        }
	    }).start();
	}
	
	/**
	 * On USB the request carries location tag DF824A with value 00 and starts a chained exchange;
	 * on other channels it is sent without data.
	 */
	protected final void setConnectionMode() {
		new Thread(new Runnable() {
			public final void run() {
	    		if (commLink == null) {
	    			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
	    			return;
	    		}	
	    		else if (!controller.isDeviceReady()) {
	    			controller.onDeviceNotReady();
	    			return;
	    		}
	    		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
	    			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
	    		}
	    		
	    		if (DeviceController.cardInputMode != null) {
	    			DeviceController.cardInputMode.setConnectionMode();
	    		} else {
	    			setCommandState(0);
	    			// The channel here comes from CommandSender.getState(), not from the
	    			// commLink.getChannelType() call used in the gate above.
	    			DeviceController.ChannelType channelType = CommandSender.getState();
	    			if (channelType == DeviceController.ChannelType.USB) {
	    				// USB marks a chained exchange with 0x01 and drops any earlier
	    				// pendingCommands list, so the chain starts empty.
	    				chainState = 0x01;
	    		    	pendingCommands = null;
		    			// 2/2 evaluates to 1, the byte count of the one-byte value 00, so the
		    			// field is DF824A, then the length for 1, then 00.
		    			String field1E = "DF824A" + HexUtil.lengthToHex(2/2) + "00";
		    			pendingCommand = new Command(CommandCodes.CONNECTION_MODE, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(field1E));
	    			}
	    			else {
	    				chainState = 0x00;
	    		    	pendingCommands = null;
	    				// Channels other than USB send the command with a null payload.
	    				pendingCommand = new Command(CommandCodes.CONNECTION_MODE, (byte) 0x00, (byte) 0x00, null);
	    			}
	    			// Both branches share this send once pendingCommand has been set.
	    			commLink.send(pendingCommand);
	    	    }
	        }
	    }).start();
	}

	/**
	 * Requests transaction data with a DF0A tag list of 30 tags, then sets both isReady and
	 * awaitingResponse to false, clearing the awaitingResponse flag that startTransaction sets.
	 * With a card input mode active it calls requestTransactionData, the same delegate that
	 * startTransaction uses.
	 */
	protected final void finishTransaction() {
		new Thread(new Runnable() {
			public final void run() {
	    		if (commLink == null) {
	    			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
	    			return;
	    		}	
	    		else if (!controller.isDeviceReady()) {
	    			controller.onDeviceNotReady();
	    			return;
	    		}
	    		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
	    			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
	    		}
	    		
	    		if (DeviceController.cardInputMode != null) {
	    			DeviceController.cardInputMode.requestTransactionData();
	    		} else {
	    			// tags requested from the device, wrapped in DF0A
	    			String tagList = "";
	    			tagList += "D3";
	    			tagList += "DF12";
	    			tagList += "D7";
	    			tagList += "D6";
	    			tagList += "D8";
	    			tagList += "D9";
	    			tagList += "DF8239";
	    			tagList += "DA";
	    			tagList += "DB";
	    			tagList += "DF05";
	    			tagList += "DF06";
	    			tagList += "DF07";
	    			tagList += "DF31";
	    			tagList += "DF3F";
	    			tagList += "DF40";
	        		tagList += "D4";
	        		tagList += "DF5D";
	        		tagList += "DF5E";
	        		tagList += "DF25";
	        		tagList += "DF10";
	        		tagList += "DF0F";
	        		tagList += "DF826E";
	        		// DF8237, DF8363 and DF5F appear in this list but not in startTransaction's
	        		// list, and here DF08 comes before DF8349 rather than after DF834A.
	        		tagList += "DF8328";
	        		tagList += "DF8237";
	        		tagList += "DF08";
	        		tagList += "DF8349";
	        		tagList += "DF834A";
	        		tagList += "DF834F";
	        		tagList += "DF8363";
	        		tagList += "DF5F";
	        		
	        		String field1E = "";
	        		// The 30 tags total 120 hex characters, so lengthToHex receives 60; adding or
	        		// removing a tag updates this length automatically.
	        		field1E += "DF0A" + HexUtil.lengthToHex(tagList.length()/2) + tagList;
	
	    			setCommandState(0);
	    			pendingCommand = new Command(CommandCodes.TRANSACTION_DATA, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(field1E));
	    			commLink.send(pendingCommand);
	    			
	    			// Both flags change only after the request has been handed to commLink.send.
	    			isReady = false;
	    			awaitingResponse = false;
	    	    }
	        }
	    }).start();
	}
	
	/**
	 * Requests transaction data with a 27-tag DF0A list, sets awaitingResponse before sending and
	 * sets isReady to false after sending.
	 */
	protected final void startTransaction() {
		new Thread(new Runnable() {
			public final void run() {
	    		if (commLink == null) {
	    			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
	    			return;
	    		}	
	    		else if (!controller.isDeviceReady()) {
	    			controller.onDeviceNotReady();
	    			return;
	    		}
	    		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
	    			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
	    		}
	    		
	    		if (DeviceController.cardInputMode != null) {
	    			DeviceController.cardInputMode.requestTransactionData();
	    		} else {
	    			// tags requested from the device, wrapped in DF0A
	    			String tagList = "";
	    			tagList += "D3";
	    			tagList += "DF12";
	    			tagList += "D7";
	    			tagList += "D6";
	    			tagList += "D8";
	    			tagList += "D9";
	    			tagList += "DF8239";
	    			tagList += "DA";
	    			tagList += "DB";
	    			tagList += "DF05";
	    			tagList += "DF06";
	    			tagList += "DF07";
	    			tagList += "DF31";
	    			tagList += "DF3F";
	    			tagList += "DF40";
	        		tagList += "D4";
	        		tagList += "DF5D";
	        		tagList += "DF5E";
	        		tagList += "DF25";
	        		tagList += "DF10";
	        		tagList += "DF0F";
	        		tagList += "DF826E";
	        		tagList += "DF8328";
	        		tagList += "DF8349";
	        		tagList += "DF834A";
	        		tagList += "DF08";
	        		tagList += "DF834F";
	        		
	        		String field1E = "";
	        		// The 27 tags total 104 hex characters, which gives a byte length of 52.
	        		field1E += "DF0A" + HexUtil.lengthToHex(tagList.length()/2) + tagList;
	
	    			setCommandState(0);
	    			// Set before send, so the flag is already true while the request goes out;
	    			// finishTransaction instead sets it to false after its send.
	    			awaitingResponse = true;
	    			pendingCommand = new Command(CommandCodes.TRANSACTION_DATA, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(field1E));
	    			commLink.send(pendingCommand);
	    			
	    			isReady = false;
	    	    }
	        }
	    }).start();
	}

	/**
	 * Sends POLLING with no payload after setting amountSent to false. startPolling sends the
	 * identical command, so only amountSent tells the two calls apart locally.
	 */
	protected final void stopPolling() {
		new Thread(new Runnable() {
			public final void run() {
	    		if (commLink == null) {
	    			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
	    			return;
	    		}	
	    		else if (!controller.isDeviceReady()) {
	    			controller.onDeviceNotReady();
	    			return;
	    		}
	    		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
	    			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
	    		}
	    		
	    		if (DeviceController.cardInputMode != null) {
	    			DeviceController.cardInputMode.stopPolling();
	    		} else {
	    			amountSent = false;
	    			setCommandState(0);
	    			pendingCommand = new Command(CommandCodes.POLLING, (byte) 0x00, (byte) 0x00, null);
	    			commLink.send(pendingCommand);
	    	    }
	        }
	    }).start();
	}
	
	protected final void startPolling() {
		new Thread(new Runnable() {
			public final void run() {
	    		if (commLink == null) {
	    			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
	    			return;
	    		}	
	    		else if (!controller.isDeviceReady()) {
	    			controller.onDeviceNotReady();
	    			return;
	    		}
	    		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
	    			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
	    		}
	    		
	    		if (DeviceController.cardInputMode != null) {
	    			DeviceController.cardInputMode.startPolling();
	    		} else {
	    			// Setting amountSent to true is the only difference from stopPolling; the
	    			// device receives the same command.
	    			amountSent = true;
	    			setCommandState(0);
	    			pendingCommand = new Command(CommandCodes.POLLING, (byte) 0x00, (byte) 0x00, null);
	    			commLink.send(pendingCommand);
	    	    }
	        }
	    }).start();
	}
	
	/**
	 * Sends the given hex string to the device in tag DF24.
	 * @param data
	 * the data to be sent
	 */
	protected final void sendHexData(final String data) {
		new Thread(new Runnable() {
			public final void run() {
	    		if (commLink == null) {
	    			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
	    			return;
	    		}	
	    		else if (!controller.isDeviceReady()) {
	    			controller.onDeviceNotReady();
	    			return;
	    		}
	    		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
	    			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
	    		}
	    		
	    		if (DeviceController.cardInputMode != null) {
	    			DeviceController.cardInputMode.sendHexData(data);
	    		} else {
	    			// Non-hex text is rejected with "Invalid HEX string" before any state changes
	    			// or send.
	    			if (!HexUtil.isHexString(data)) {
	    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"Invalid HEX string");
	    				return;
	    			}
	    			String checkedData = data;
	    			String field1E = "";
	    			// "A1B2" has 4 characters, so the DF24 length is for 2 bytes, and the data
	    			// follows unchanged.
	    			field1E += "DF24" + HexUtil.lengthToHex(checkedData.length()/2) + checkedData;
	    			
	    			setCommandState(0);
	    			pendingCommand = new Command(CommandCodes.HEX_DATA, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(field1E));
	    			commLink.send(pendingCommand);
	    	    }
	        }
	    }).start();
	}
	
	/**
	 * Sends ABORT with no payload, or calls abort on the active card input mode. It passes the
	 * same ready and connection gate as every other request, so a device that is not ready gets
	 * onDeviceNotReady instead of an abort.
	 */
	protected final void abort() {
    	new Thread(new Runnable() {
            public final void run() {
        		if (commLink == null) {
        			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
        			return;
        		}	
        		else if (!controller.isDeviceReady()) {
        			controller.onDeviceNotReady();
        			return;
        		}
        		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
        			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
        		}
        		
        		if (DeviceController.cardInputMode != null) {
        			DeviceController.cardInputMode.abort();
        		} else {
        			setCommandState(0);
        			pendingCommand = new Command(CommandCodes.ABORT, (byte) 0x00, (byte) 0x00, null);
        			commLink.send(pendingCommand);
        	    }
            }
        }).start();
	}
	
	/**
	 * Sends a session key (index, encSK, kcv) when all three are given,
	 * otherwise the encrypted keys and data from the given set.
	 * @param tlvs
	 * input values keyed by name
	 */
	protected final void sendSecureData(final Hashtable<String, String> tlvs) {
		new Thread(new Runnable() {
			public final void run() {
        		if (commLink == null) {
        			controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
        			return;
        		}	
        		else if (!controller.isDeviceReady()) {
        			controller.onDeviceNotReady();
        			return;
        		}
        		else if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
        			if(!commLink.connected && DeviceController.cardInputMode == null){
		    			commLink.connect();
		    			if (!commLink.connected  && DeviceController.cardInputMode == null) {
		    				return;
		    			}
	    			}
        		}
        		
        		// Unlike the other senders, this one does not hand the request to an active card
        		// input mode; it reports CMD_NOT_SUPPORT and sends nothing.
        		if (DeviceController.cardInputMode != null) {
        			controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
        			return;
        		} else {
        			String data = "";
		    		// All three keys, index, encSK and kcv, must be present to take the
		    		// session-key path; with only one or two of them the request falls to the
		    		// second branch, which ignores those keys. Hashtable holds no null values, so
		    		// a present key always yields a non-null value below.
		    		if ((tlvs != null && tlvs.containsKey("index") && tlvs.containsKey("encSK") && tlvs.containsKey("kcv"))) {

		    			if(tlvs!=null) {
		    				try{
			    				Object indexValue = tlvs.get("index");
			    				if (indexValue!=null) {
				    				// Session-key TLVs are appended in the order DF47, DF4A, DF4B.
				    				String index = HexUtil.buildTlv(indexValue, "DF47");
				    				if(index==null) {
				    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
				    					return;
				    				}
				    				data += index;
				    			}
			    			} catch(Exception e){
			    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
			    				return;
			    			}
		    				
		    				try{
			    				Object encSKValue = tlvs.get("encSK");
			    				if (encSKValue!=null) {
				    				String encSK = HexUtil.buildTlv(encSKValue, "DF4A");
				    				if(encSK==null) {
				    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
				    					return;
				    				}
				    				data += encSK;
				    			}
			    			} catch(Exception e){
			    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
			    				return;
			    			}
		    				
		    				try{
			    				Object kcvValue = tlvs.get("kcv");
			    				if (kcvValue!=null) {
				    				String kcv = HexUtil.buildTlv(kcvValue, "DF4B");
				    				if(kcv==null) {
				    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
				    					return;
				    				}
				    				data += kcv;
				    			}
			    			} catch(Exception e){
			    				controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
			    				return;
			    			}
		        		}
		    			
		    			setCommandState(0);
		    			// Sent as SESSION_KEY; any value rejected by buildTlv returns before this
		    			// point, so no partial key set is sent.
		    			pendingCommand = new Command(CommandCodes.SESSION_KEY, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(data));
		    			commLink.send(pendingCommand);
		    		}
		    		else {
		    			
		    			// Every key is optional on this path, so a map with none of them, or a
		    			// null map, sends SECURE_DATA built from an empty payload string.
		    			if(tlvs!=null) {
		    				try{
		    					Object encDataKeyValue = tlvs.get("encDataKey");
		    					if (encDataKeyValue!=null) {
			    					// encDataKey is appended before encPinKey here, the reverse of
			    					// sendPinData's order, although the tags DF8255, DF8254 and
			    					// DF8256 are the same.
			    					String encDataKey = HexUtil.buildTlv(encDataKeyValue, "DF8255");
			    					if(encDataKey==null) {
		    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
		    							return;
		    						}
			    					data += encDataKey;
			    				}
		    				} catch(Exception e){
		    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
								return;
		    				}
		    				
		    				try{
		    					Object encPinKeyValue = tlvs.get("encPinKey");
		    					if (encPinKeyValue!=null) {
			    					String encPinKey = HexUtil.buildTlv(encPinKeyValue, "DF8254");
			    					if(encPinKey==null) {
		    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
		    							return;
		    						}
			    					data += encPinKey;
			    				}
		    				} catch(Exception e){
		    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
								return;
		    				}
		    				
		    				try{
		    					Object encMacKeyValue = tlvs.get("encMacKey");
		    					if (encMacKeyValue!=null) {
			    					String encMacKey = HexUtil.buildTlv(encMacKeyValue, "DF8256");
			    					if(encMacKey==null) {
		    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
		    							return;
		    						}
			    					data += encMacKey;
			    				}
		    				} catch(Exception e){
		    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
								return;
		    				}
		    				
		    				try{
		    					Object dataValue = tlvs.get("data");
		    					if (dataValue!=null) {
			    					// The generic data value is appended last, under DF827D.
			    					String data1 = HexUtil.buildTlv(dataValue, "DF827D");
			    					if(data1==null) {
		    							controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
		    							return;
		    						}
			    					data += data1;
			    				}
		    				} catch(Exception e){
		    					controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID,"");
								return;
		    				}
		        		}
		    			
		    			setCommandState(0);
		    			// The command code differs from the session-key branch, but both requests
		    			// go out through the same static pendingCommand field.
		    			pendingCommand = new Command(CommandCodes.SECURE_DATA, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(data));
		    			commLink.send(pendingCommand);
		    		}
        	    }
            }
        }).start();
	}
}
