/*
 * Turns caller requests into commands for a card reader and hands them to a shared communication
 * link. Each method starts its own worker thread, and every thread runs the same gate first. It
 * reports an error if no link exists, reports not-ready if the callback says so, tries one connect
 * on an audio link, and passes the request to PaymentEventHandler.CardEntryMode whenever that is
 * set. Otherwise the method packs its inputs as hex TLV fields, calls setCommandState(0), stores
 * the new Command in the static currentCommand and sends it. Results and errors reach the caller
 * only through the static callback, never as return values.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import java.util.List;

import com.bbpos.bbdevice001.PaymentEventHandler.ErrorCode;

/**
 * Most state is static, so every instance shares one link, one callback and one current command;
 * only interfaceType and listeners belong to an instance.
 */
final class CommandSender {
	
	/**
	 * Set to 0 or 1 by selectInterface from the connection state: 1 for USB, 0 for any other
	 * state.
	 */
	protected int interfaceType = 0;
	
	/**
	 * selectInterface resets this to null on both branches before the capability list request goes
	 * out.
	 */
	protected List<DataItem> listeners = null;
	
	/**
	 * Receives every error and not-ready report from the worker threads, and is asked isReady
	 * before any command is built; it must be non-null before any sender runs, because the first
	 * check in each thread only guards commLink.
	 */
	static PaymentEventHandler callback;
	
	/**
	 * When this is null, each sender reports COMM_LINK_UNINITIALIZED and sends nothing.
	 */
	static CommLink commLink;

	protected static String cachedDataA = "";
	
	protected static String pendingData = "";
	
	private static String cachedName = "";
	
	/**
	 * Each sender overwrites this just before passing it to commLink.send, so it holds the command
	 * most recently built by any thread.
	 */
	static Command currentCommand;
	/**
	 * Both transaction-data senders clear this after their READ_TAGS command has been handed to
	 * the link.
	 */
	protected static boolean isFirmwareUpdate = false;

	/**
	 * sendTransactionDataForced sets this before its send; sendTransactionData clears it after its
	 * send.
	 */
	protected static boolean busy = false;
	private static boolean activeFlag = false;
	/**
	 * suspendOperation sets this and resumeOperation clears it; both send the same SUSPEND_RESUME
	 * command, so this flag is the only local record of which one was asked for.
	 */
	private static boolean abortFlag = false;
	
	private static Object lastResponse;

	/**
	 * Builds an ENCRYPT_DATA request. The payload opens with a DF39 field for the connection
	 * state. In fixed order it then adds data (DF1E), randomNumber (CA), one combined
	 * encryption-settings field, the working key with its check value, keyUsage (DF5A) and
	 * initialVector (DF1D), each only when its key is present. If any builder returns null,
	 * INPUT_INVALID is reported and nothing is sent.
	 */
	protected final void sendDataCommand(final Hashtable<String, Object> params) {
    	// A new thread per call lets the caller return at once; nothing in this class orders two
    	// such threads, so their sends can reach the link in either order.
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		// Only an audio link that is not yet connected gets a connect attempt; if it is
        		// still down afterwards and no CardEntryMode is set, the request is dropped
        		// without any callback.
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		// If CardEntryMode is set by this point, the request still goes on to be
            		// delegated below even though the link did not connect.
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				// With CardEntryMode set, only the "data" value is passed on, cast to String; a
				// missing key, a failed cast or an exception from the delegate is reported as
				// INPUT_INVALID, and all other keys are ignored.
				if (PaymentEventHandler.CardEntryMode != null) {
					if (params.containsKey("data")) {
						try {
							PaymentEventHandler.CardEntryMode.sendDataCommand((String)params.get("data"));
						} catch (Exception e) {
							callback.onError(ErrorCode.INPUT_INVALID, "");
						}
					} else {
						callback.onError(ErrorCode.INPUT_INVALID, "");
					}
					return;
				}
				
		    	// DF39 is added unconditionally, so even a request with no optional keys sends a
		    	// non-empty payload; its value is the CommLink.stateCodes entry for the current
		    	// connection state.
		    	String dataStr = "" + ByteUtil.buildTlv(CommLink.stateCodes.get(commLink.getConnectionState()), "DF39");
		    	
		        // Data
		    	Object dataObj = params.get("data");
		    	String tlv;
		    	if (dataObj != null) {
		    		if ((tlv = ByteUtil.buildTlv(dataObj, "DF1E")) == null) {
		    			callback.onError(ErrorCode.INPUT_INVALID, "");
		    			return;
		    		}
		    		dataStr += tlv;
		    	}
				// Random number
		    	Object randomNumberObj = params.get("randomNumber");
		    	if (randomNumberObj != null) {
		    		if ((tlv = ByteUtil.buildTlv(randomNumberObj, "CA")) == null) {
		    			callback.onError(ErrorCode.INPUT_INVALID, "");
		    			return;
		    		}
		    		dataStr += tlv;
		    	}
				// Encryption related parameters
		    	Object encryptionMethodObj = params.get("encryptionMethod");
		    	Object encryptionKeySourceObj = params.get("encryptionKeySource");
		    	Object encryptionPaddingMethodObj = params.get("encryptionPaddingMethod");
				Object macLengthObj = params.get("macLength");
		    	// Any one of these four settings is enough to emit the combined field; the absent
		    	// ones reach buildEncryptionTlv as null.
		    	if (encryptionMethodObj != null || encryptionKeySourceObj != null || encryptionPaddingMethodObj != null || macLengthObj != null) {
		    		if ((tlv = ByteUtil.buildEncryptionTlv(encryptionMethodObj, encryptionKeySourceObj, encryptionPaddingMethodObj, macLengthObj)) == null) {
		    			callback.onError(ErrorCode.INPUT_INVALID, "");
		    			return;
		    		}
		    		dataStr += tlv;
		    	}
				// Encryption related parameters - working key related parameters
		    	Object encryptedWorkingKeyObj = params.get("encWorkingKey");
		    	Object kcvOfWorkingKeyObj = params.get("kcvOfWorkingKey");
		    	// The check value is read only when an encrypted working key is present; a check
		    	// value given on its own is ignored.
		    	if (encryptedWorkingKeyObj != null) {
		    		if ((tlv = ByteUtil.buildWorkingKeyTlv(encryptedWorkingKeyObj, kcvOfWorkingKeyObj)) == null) {
		    			callback.onError(ErrorCode.INPUT_INVALID, "");
		    			return;
		    		}
		    		dataStr += tlv;
		    	}
				// Encryption related parameters - key usage
		    	Object keyUsageObj = params.get("keyUsage");
		    	if (keyUsageObj != null) {
		    		if ((tlv = ByteUtil.buildTlv(keyUsageObj, "DF5A")) == null) {
		    			callback.onError(ErrorCode.INPUT_INVALID, "");
		    			return;
		    		}
		    		dataStr += tlv;
		    	}
				// Encryption related parameters - initial vector
		    	Object initialVectorObj = params.get("initialVector");
		    	if (initialVectorObj != null) {
		    		if ((tlv = ByteUtil.buildTlv(initialVectorObj, "DF1D")) == null) {
		    			callback.onError(ErrorCode.INPUT_INVALID, "");
		    			return;
		    		}
		    		dataStr += tlv;
		    	}
				
		    	// In every sender, setCommandState(0) runs before the command is built and sent.
		    	setCommandState(0);
		    	// The payload stays a hex string up to here and is converted to bytes only when
		    	// the Command is built.
		    	currentCommand = new Command(CommandCodes.ENCRYPT_DATA, (byte)0, (byte)0, ByteUtil.hexToBytes(dataStr));
		    	commLink.send(currentCommand);
			}
		}).start();
	}
	
	/**
	 * Builds an ENCRYPT_PIN request from optional pin (DF28), pan (DF03), randomNumber (CA) and
	 * three encrypted keys (DF8254, DF8255, DF8256), in that order. Unlike sendDataCommand, it
	 * passes the whole params map to CardEntryMode when that is set and adds no connection-state
	 * field.
	 */
	protected final void sendPinCommand(final Hashtable<String, Object> params) {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.sendPinCommand(params);
					return;
				}
				
		    	String dataStr = "";
		    	String tlv;
		    	
		    	// With null params the command is still sent, carrying an empty hex string as its
		    	// payload.
		    	if (params != null) {
					// Any exception while reading or encoding a field becomes INPUT_INVALID and
					// stops the send, just as a null result from buildTlv does.
					try {
				        // PIN
				    	Object pinObj = params.get("pin");
				    	if (pinObj != null) {
				    		if ((tlv = ByteUtil.buildTlv(pinObj, "DF28")) == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
				    		dataStr += tlv;
				    	}
				        // PAN
				    	Object panObj = params.get("pan");
				    	if (panObj != null) {
				    		if ((tlv = ByteUtil.buildTlv(panObj, "DF03")) == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
				    		dataStr += tlv;
				    	}
				    	
						// Random number
				    	Object randomNumberObj = params.get("randomNumber");
				    	if (randomNumberObj != null) {
				    		if ((tlv = ByteUtil.buildTlv(randomNumberObj, "CA")) == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
				    		dataStr += tlv;
				    	}
						// Encryption related parameters - keys
				    	Object encPinKeyObj = params.get("encPinKey");
				    	if (encPinKeyObj != null) {
				    		if ((tlv = ByteUtil.buildTlv(encPinKeyObj, "DF8254")) == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
				    		dataStr += tlv;
				    	}
				    	Object encDataKeyObj = params.get("encDataKey");
				    	if (encDataKeyObj != null) {
				    		if ((tlv = ByteUtil.buildTlv(encDataKeyObj, "DF8255")) == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
				    		dataStr += tlv;
				    	}
				    	Object encMacKeyObj = params.get("encMacKey");
				    	if (encMacKeyObj != null) {
				    		if ((tlv = ByteUtil.buildTlv(encMacKeyObj, "DF8256")) == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
				    		dataStr += tlv;
				    	}
					} catch (Exception e) {
						callback.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
		    	}
		
		    	setCommandState(0);
		    	currentCommand = new Command(CommandCodes.ENCRYPT_PIN, (byte)0, (byte)0, ByteUtil.hexToBytes(dataStr));
		    	commLink.send(currentCommand);
			}
		}).start();
	}
	
	/**
	 * Requests the details of one CAPK: rid is encoded under DF824B, then index under 9F22, each
	 * only if present. ByteUtil.isValidCapkInput judges the whole map before any field is encoded,
	 * and each buildTlv call can still reject its single value.
	 */
	protected final void sendCapkIndex(final Hashtable<String, String> params) {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.sendCapkIndex(params);
					return;
				}
				
		    	// The map is validated as a whole here, before the params null test below.
		    	if (ByteUtil.isValidCapkInput(params) == false) {
		    		callback.onError(ErrorCode.INPUT_INVALID, "Invalid input");
		    		return;
		    	}

		    	String dataStr = "";
		    	String tlv;
		    	
		    	if (params != null) {
					try {
				        // RID
				    	Object ridObj = params.get("rid");
				    	if (ridObj != null) {
				    		if ((tlv = ByteUtil.buildTlv(ridObj, "DF824B")) == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
				    		dataStr += tlv;
				    	}
				        // Index
				    	Object indexObj = params.get("index");
				    	if (indexObj != null) {
				    		if ((tlv = ByteUtil.buildTlv(indexObj, "9F22")) == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
				    		dataStr += tlv;
				    	}
					} catch (Exception e) {
						callback.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
		    	}
		    	setCommandState(0);
		    	currentCommand = new Command(CommandCodes.GET_CAPK_DETAIL, (byte)0, (byte)0, ByteUtil.hexToBytes(dataStr));
		    	commLink.send(currentCommand);
			}
		}).start();
	}
	
	/**
	 * Requests a CAPK by its storage location, given as a hex string, which must pass both a hex
	 * check and isValidCapkInput before anything is built.
	 */
	protected final void sendCapkLocation(final String location) {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.sendCapkLocation(location);
					return;
				}
				
		    	if (ByteUtil.isHexString(location) == false) {
		    		callback.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
		    		return;
		    	}
		
		    	// Wrapping the location in a one-entry map under "location" lets the same
		    	// validator that checks index requests check it too.
		    	Hashtable<String, String> params = new Hashtable<String, String>();
		    	params.put("location", location);
				
		    	if (ByteUtil.isValidCapkInput(params) == false) {
		    		callback.onError(ErrorCode.INPUT_INVALID, "Invalid CAPK location");
		    		return;
		    	}
		    	
		    	String dataStr = "";
		    	
		        // Location
		    	String str = location;
		    	// The length field counts bytes, not characters: for the location "0A1B", four hex
		    	// characters give encodeLength(2), so the field is DF824A, that length, then 0A1B.
		    	dataStr += "DF824A" + ByteUtil.encodeLength(str.length()/2) + str;
		    	
		    	setCommandState(0);
		    	currentCommand = new Command(CommandCodes.GET_CAPK_BY_LOCATION, (byte)0, (byte)0, ByteUtil.hexToBytes(dataStr));
		    	commLink.send(currentCommand);
			}
		}).start();
	}
	
	/**
	 * Asks the reader for the transaction's data by sending READ_TAGS with a single DF0A field
	 * whose value lists the wanted tag names back to back.
	 */
	protected final void sendTransactionData() {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.sendTransactionData();
					return;
				}
				
		    	// Requested tags
		    	String str = "";
		    	str += "D3";
		    	str += "DF12";
		    	str += "D7";
		    	str += "D6";
		    	str += "D8";
		    	str += "D9";
		    	str += "DF8239";
		    	str += "DA";
		    	str += "DB";
		    	str += "DF05";
		    	str += "DF06";
		    	str += "DF07";
		    	str += "DF31";
		    	str += "DF3F";
		    	str += "DF40";
		    	str += "D4";
		    	str += "DF5D";
		    	str += "DF5E";
		    	str += "DF25";
		    	str += "DF10";
		    	str += "DF0F";
		    	str += "DF826E";
		    	str += "DF8328";
		    	str += "DF8237";
		    	str += "DF08";
		    	str += "DF8349";
		    	str += "DF834A";
		    	str += "DF834F";
		    	str += "DF8363";
		    	str += "DF5F";
		    	String dataStr = "DF0A" + ByteUtil.encodeLength(str.length()/2) + str;
		    	
		    	setCommandState(0);
		    	currentCommand = new Command(CommandCodes.READ_TAGS, (byte)0, (byte)0, ByteUtil.hexToBytes(dataStr));
		    	commLink.send(currentCommand);
		    	// Both flags are cleared only after the command has been handed to commLink.send.
		    	isFirmwareUpdate = false;
		    	busy = false;
			}
		}).start();
	}
	
	/**
	 * Sends the same kind of READ_TAGS request as sendTransactionData, but sets busy before
	 * sending. With CardEntryMode set, it calls that delegate's sendTransactionData, the same call
	 * the unforced version makes.
	 */
	protected final void sendTransactionDataForced() {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.sendTransactionData();
					return;
				}
				
		    	// Requested tags
		    	String str = "";
		    	str += "D3";
		    	str += "DF12";
		    	str += "D7";
		    	str += "D6";
		    	str += "D8";
		    	str += "D9";
		    	str += "DF8239";
		    	str += "DA";
		    	str += "DB";
		    	str += "DF05";
		    	str += "DF06";
		    	str += "DF07";
		    	str += "DF31";
		    	str += "DF3F";
		    	str += "DF40";
		    	str += "D4";
		    	str += "DF5D";
		    	str += "DF5E";
		    	str += "DF25";
		    	str += "DF10";
		    	str += "DF0F";
		    	str += "DF826E";
		    	str += "DF8328";
		    	str += "DF8349";
		    	str += "DF834A";
		    	str += "DF08";
		    	str += "DF834F";
		    	String dataStr = "DF0A" + ByteUtil.encodeLength(str.length()/2) + str;
		    	
		    	setCommandState(0);
		    	// busy is raised after the state reset and before the send, whereas
		    	// sendTransactionData leaves busy false once its send is done.
		    	busy = true;
		    	currentCommand = new Command(CommandCodes.READ_TAGS, (byte)0, (byte)0, ByteUtil.hexToBytes(dataStr));
		    	commLink.send(currentCommand);
		    	isFirmwareUpdate = false;
			}
		}).start();
	}
	
	/**
	 * Requests the capability list and records which interface the request was built for. On USB
	 * the request carries a DF824A field holding the single byte 00 (two hex characters, length 1)
	 * and interfaceType becomes 1. On any other state the request has no payload and interfaceType
	 * becomes 0.
	 */
	protected final void selectInterface() {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.selectInterface();
					return;
				}
				
				setCommandState(0);
		    	if (currentState() == PaymentEventHandler.ConnectionState.USB) {
		    		interfaceType = 1;
		    		listeners = null;
		    		String str = "00";
		    		String dataStr = "DF824A" + ByteUtil.encodeLength(str.length()/2) + str;
		    		currentCommand = new Command(CommandCodes.GET_CAPK_LIST, (byte)0, (byte)0, ByteUtil.hexToBytes(dataStr));
		    	} else {
		    		interfaceType = 0;
		    		listeners = null;
		    		currentCommand = new Command(CommandCodes.GET_CAPK_LIST, (byte)0, (byte)0, null);
		    	}
		    	commLink.send(currentCommand);
			}
		}).start();
	}
		
	/**
	 * Sends caller-supplied bytes as a SEND_DATA command, wrapped in one DF24 field after a hex
	 * check.
	 */
	protected final void sendDataHex(final String hex) {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.sendDataHex(hex);
					return;
				}
				
		    	if (ByteUtil.isHexString(hex) == false) {
		    		callback.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
		    		return;
		    	}
		
		        // Data
		    	String dataStr = "";
		    	String str = hex;
		    	// For hex "A1B2C3", six characters give a length of 3 bytes, so the field is DF24,
		    	// the encoded 3, then A1B2C3.
		    	dataStr += "DF24" + ByteUtil.encodeLength(str.length()/2) + str;
		    	
		    	setCommandState(0);
		    	currentCommand = new Command(CommandCodes.SEND_DATA, (byte)0, (byte)0, ByteUtil.hexToBytes(dataStr));
		    	commLink.send(currentCommand);
			}
		}).start();
	}
	
	/**
	 * Tells the reader to cancel with a payload-free CANCEL command.
	 */
	protected final void cancelOperation() {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.cancelOperation();
					return;
				}
		    	// Cancel passes through the same ready and connect gate as every other sender, so
		    	// a not-ready callback or a failed audio connect means no cancel is sent.
		    	setCommandState(0);
		    	currentCommand = new Command(CommandCodes.CANCEL, (byte)0, (byte)0, null);
		    	commLink.send(currentCommand);
			}
		}).start();
	}
	
	/**
	 * Clears abortFlag, then sends a payload-free SUSPEND_RESUME command; suspendOperation sends
	 * the identical command, so locally the two differ only in the flag value.
	 */
	protected final void resumeOperation() {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.resumeOperation();
					return;
				}
				abortFlag = false;
				setCommandState(0);
		    	currentCommand = new Command(CommandCodes.SUSPEND_RESUME, (byte)0, (byte)0, null);
		    	commLink.send(currentCommand);
			}
		}).start();
	}
	
	/**
	 * Mirror of resumeOperation: sets abortFlag to true before sending the same payload-free
	 * SUSPEND_RESUME command.
	 */
	protected final void suspendOperation() {
    	new Thread(new Runnable() {
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (callback.isReady() == false) {
					callback.onNotReady();
					return;
				}
				
        		if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO && commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
        			commLink.connect();
            		if (commLink.connected == false && PaymentEventHandler.CardEntryMode == null) {
            			return;
            		}
        		}
				
				if (PaymentEventHandler.CardEntryMode != null) {
					PaymentEventHandler.CardEntryMode.suspendOperation();
					return;
				}
				abortFlag = true;
		    	setCommandState(0);
		    	currentCommand = new Command(CommandCodes.SUSPEND_RESUME, (byte)0, (byte)0, null);
		    	commLink.send(currentCommand);
			}
		}).start();
	}
}
