package com.bbpos.bbdevice;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.codec.EmvSwipeController2;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {

	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}

	public enum BatteryStatus {
		LOW,
		CRITICALLY_LOW,
	}

	public enum CheckCardResult {
		NO_CARD,
		INSERTED_CARD,
		NOT_ICC,
		BAD_SWIPE,
		MSR,
		MAG_HEAD_FAIL,
		USE_ICC_CARD,
		TAP_CARD_DETECTED,
		MANUAL_PAN_ENTRY,
	}

	public enum PhoneEntryResult {
		ENTERED,
		TIMEOUT,
		CANCEL,
		WRONG_LENGTH,
		BYPASS,
	}

	public enum PinEntryResult {
		ENTERED,
		BYPASS,
		CANCEL,
		TIMEOUT,
		WRONG_PIN_LENGTH,
		INCORRECT_PIN,
	}

	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED,
		INVALID_SESSION,
		INVALID_VENDOR_TOKEN,
		SESSION_NOT_INITIALIZED,
	}

	public enum TransactionResult {
		APPROVED,
		TERMINATED,
		DECLINED,
		CANCELED_OR_TIMEOUT,
		CAPK_FAIL,
		NOT_ICC,
		SELECT_APP_FAIL,
		DEVICE_ERROR,
		APPLICATION_BLOCKED,
		ICC_CARD_REMOVED,
		CARD_BLOCKED,
		CARD_NOT_SUPPORTED,
		CONDITION_NOT_SATISFIED,
		INVALID_ICC_DATA,
		MISSING_MANDATORY_DATA,
		NO_EMV_APPS,
		CARD_SCHEME_NOT_MATCHED,
		CANCELED,
		TIMEOUT,
	}

	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED,
	}

	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
		VOID,
		REVERSAL,
	}

    /**
     * Maps hex currency codes to decimal places. Codes not listed get 2 places in sendTransaction.
     */
    protected static final Hashtable<String, Integer> currencyDecimalPlaces = new Hashtable<String, Integer>();
    
    protected static byte commandPrefix;

    /**
     * Set only while a resend of the last command is outstanding; the next reply clears it.
     */
    protected static boolean abortPending = false;
    
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static AudioSignalSender audioController;
    private static ResponseHandler audioWorker;
    protected static BBDeviceControllerListener listener;
    private static DataHandler bluetoothController;
    protected static EmvSwipeController2 audioChannel = null;
    protected static PacketProcessor adapter = null;
    protected static TransportLayer channelHolder = null;
    protected static byte[] pendingData = null;

    protected static boolean bbdevice001Active = false;

    private static ConnectionModeInternal connectionMode;
    
    /**
     * While set, both device replies and dispatched messages are dropped.
     */
    private static boolean detectingAudio = false;
    
    private static boolean amountRequested = false;
    private static String amount = "0";
    private static String cashbackText = "0";
    private static String currencyCodeValue = "";
    private static TransactionType transactionType = null;
    
    private static CurrencyCharacter[] currencyCharacters = null;
    
    protected static boolean autoConfigRunning = false;

	protected CheckCardMode checkCardMode = null;
    
    protected static int pendingCommandId = -1;
    
	protected static boolean amountInputEnabled;

	private static byte[] encryptedData;
	/**
	 * Count of chunks already sent. The firmware and payload transfers share it, and neither chunk
	 * sender resets it.
	 */
	private static int chunkIndex = 0;
	
	protected static boolean isUpdating = false;
	private static boolean cardDataReady = false;
	private static byte[] cachedData;
	private boolean sessionActive = false;
	protected static boolean otaEnabled = false;
    
     /**
      * Routes a device reply by its status. Every branch except -12 and the resend branch passes
      * the reply to the active transport's handleAck. Replies that arrive while detectingAudio is
      * set are dropped without any ack.
      */
     protected void handleResponse(CommandRequest r) {
        // Cleared on every reply, so only a resend status leaves it set.
        abortPending = false;
        
        if (detectingAudio) {
        	return;
        }
        
        switch (r.getStatus()) {
        	case -16:
        	// Both -16 and -14 resend the last command on the active transport and skip handleAck,
        	// so that command stays outstanding. In SERIAL, USB or NONE mode nothing is resent.
        	case -14: {  // command is resent
        		abortPending = true;
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.resendLast(r.getCommandCode());
                } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.resendLast();
                }
        		break;
        	}
        	case -15: {  // command failed
        		if (connectionMode == ConnectionModeInternal.AUDIO) {
        			// A failure is only acted on when it matches the last command sent. A failure
        			// for an earlier command is ignored, including its ack.
        			if (audioController.getLastCommandCode() == r.getCommandCode()) {
        				if (r.getCommandCode() == 0x7E) {
        					onReturnCancelCheckCardResult2(false);
        				} else if (r.getCommandCode() == 0x5C) {
        					if (amountInputEnabled) {
        						onReturnAmountInputResult(false);
        					} else {
        						onReturnInputResult(false);
        					}
        				} else {
        					notifyError(Error.CMD_NOT_AVAILABLE, "");
        				}

        				audioController.handleAck(r);
        			}
        		} else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
        			if (bluetoothController.getLastCommandCode() == r.getCommandCode()) {
        				if (r.getCommandCode() == 0x7E) {
        					onReturnCancelCheckCardResult2(false);
        				} else if (r.getCommandCode() == 0x5C) {
        					if (amountInputEnabled) {
        						onReturnAmountInputResult(false);
        					} else {
        						onReturnInputResult(false);
        					}
        				} else if (r.getCommandCode() == 0x50) {
    						// A failed 0x50 is answered with the resend byte; BLUETOOTH_4 goes
    						// through the alternate send path.
    						if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
    							sendByteCommand(DataHandler.resendByte);
    						} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
    							sendAltByteCommand(DataHandler.resendByte);
    						}
        				} else {
        					notifyError(Error.CMD_NOT_AVAILABLE, "");
        				}

        				bluetoothController.handleAck(r);
        			}
        		}
        		break;
        	}
        	case -12: {  // ignored
        		break;
        	}
        	case -9: {  // device busy
        		notifyError(Error.DEVICE_BUSY, "");
        		
        		if (connectionMode == ConnectionModeInternal.AUDIO) {
        			audioController.handleAck(r);
        		} else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
        			bluetoothController.handleAck(r);
        		}
        		break;
        	}
        	case -13: {  // timeout
        		notifyError(Error.TIMEOUT, "");
            	
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
        		break;
        	}
        	case -11: {  // low battery
        		// Low battery still counts as success for the command. The same success callbacks
        		// as the default branch run, and a 0x68 reply still sends the next chunk, all
        		// before the LOW warning.
        		if (r.getCommandCode() == 0x7E) {
        			onReturnCancelCheckCardResult2(true);
            	} else if (r.getCommandCode() == 0x5C) {
            		if (amountInputEnabled) {
            			onReturnAmountInputResult(true);
            		} else {
            			onReturnInputResult(true);
            		}
            	} else if (r.getCommandCode() == 0x68) {
            		sendPayloadChunk();
            	}
            	
            	notifyBatteryLow(BatteryStatus.LOW);
                
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
        		break;
        	}
        	case -10: {  // critically low battery
        		// Unlike -11, this only warns. No result callback fires and no further chunk is
        		// sent.
        		notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);
            	
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
        		break;
        	}
        	case -8: {  // invalid session
        		notifySessionError(SessionError.INVALID_SESSION, "");
        		
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
                
        		break;
        	}
        	// Handled the same as -8.
        	case -7: {  // invalid session
        		notifySessionError(SessionError.INVALID_SESSION, "");
        		
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
                
        		break;
        	}
        	default: {
                // Here the ack is handled before the callbacks, whereas -11 runs the callbacks
                // first.
                if (connectionMode == ConnectionModeInternal.AUDIO) {
                    audioController.handleAck(r);
                } else  if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                    bluetoothController.handleAck(r);
                }
                
            	if (r.getCommandCode() == 0x7E) {
            		onReturnCancelCheckCardResult2(true);
            	} else if (r.getCommandCode() == 0x5C) {
            		if (amountInputEnabled) {
            			onReturnAmountInputResult(true);
            		} else {
            			onReturnInputResult(true);
            		}
            	} else if (r.getCommandCode() == 0x68) {
            		sendPayloadChunk();
            	}
        		break;
        	}
        }
    }

    /**
     * Restores the values sendTransaction starts from: both amounts "0", no type and an empty
     * currency code.
     */
    protected void resetTransactionState() {
        amount = "0";
        cashbackText = "0";
        transactionType = null;
        currencyCodeValue = "";
    }
    
    /**
     * Builds command 0x04 from the stored amount, cashback, currency and type, sends it, then
     * clears them. The fields are read once into locals first.
     */
    protected void sendTransaction() {
    	final String um = amount;
    	final String cb = cashbackText;
    	final String cc = currencyCodeValue;
    	final TransactionType tt = transactionType;
    	
    	int decimalPlace = 2;
    	if (currencyDecimalPlaces.containsKey(cc)) {
    		decimalPlace = currencyDecimalPlaces.get(cc);
    	}
    	
    	String amountIntegerStr = um;
    	String amountDecimalStr = "";
    	int decimalIdx = amountIntegerStr.indexOf(".");
    	if (decimalIdx != -1) {
    		amountIntegerStr = um.substring(0, decimalIdx);
    		amountDecimalStr = um.substring(decimalIdx + 1);
    	}
    	
    	// Each amount becomes 12 digits: the integer part is padded on the left and the fraction
    	// on the right. With 2 places, "12.5" gives "0000000012" + "50" = "000000001250", which
    	// hexToBytes packs into 6 bytes. The 12-digit width holds only when the fraction has at
    	// most decimalPlace digits.
    	while (amountIntegerStr.length() < 12 - decimalPlace) {
    		amountIntegerStr = "0" + amountIntegerStr;
    	}
    	while (amountDecimalStr.length() < decimalPlace) {
    		amountDecimalStr = amountDecimalStr + "0";
    	}
    	
    	byte[] amountBytes = HexUtil2.hexToBytes(amountIntegerStr + amountDecimalStr);
        
    	String cashbackIntegerStr = cb;
    	String cashbackDecimalStr = "";
    	decimalIdx = cashbackIntegerStr.indexOf(".");
    	if (decimalIdx != -1) {
    		cashbackIntegerStr = cb.substring(0, decimalIdx);
    		cashbackDecimalStr = cb.substring(decimalIdx + 1);
    	}

    	// Cashback uses the same 12-digit layout.
    	while (cashbackIntegerStr.length() < 12 - decimalPlace) {
    		cashbackIntegerStr = "0" + cashbackIntegerStr;
    	}
    	while (cashbackDecimalStr.length() < decimalPlace) {
    		cashbackDecimalStr = cashbackDecimalStr + "0";
    	}
    	
    	byte[] cashbackBytes = HexUtil2.hexToBytes(cashbackIntegerStr + cashbackDecimalStr);
    	
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	// The currency code is checked only after both amounts are encoded. On failure nothing is
    	// sent and the stored transaction fields are kept.
    	if (!HexUtil.isHexString(cc)) {
    		notifyError(Error.INPUT_INVALID, "Invalid HEX string");
    		return;
    	}
    	byte[] cc0 = HexUtil2.hexToBytes(cc);

    	// Every type uses this layout: 6-byte amount, 6-byte cashback, currency bytes, then one
    	// type byte. A null type writes nothing here.
    	if (tt == TransactionType.GOODS) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x04);
    	} else if (tt == TransactionType.SERVICES) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x08);
    	} else if (tt == TransactionType.CASHBACK) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x02);
    	} else if (tt == TransactionType.INQUIRY) {
    		// An inquiry sends zero amount and cashback whatever was stored. Each 6-byte block
    		// matches the 12-digit width.
    		byte[] zeros = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    		byteArrayOutputStream.write(zeros, 0, zeros.length);
    		byteArrayOutputStream.write(zeros, 0, zeros.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x06);
    	} else if (tt == TransactionType.TRANSFER) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x10);
    	} else if (tt == TransactionType.PAYMENT) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x12);
    	} else if (tt == TransactionType.REFUND) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x14);
    	} else if (tt == TransactionType.VOID) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x5A);
    	} else if (tt == TransactionType.REVERSAL) {
    		byteArrayOutputStream.write(amountBytes, 0, amountBytes.length);
    		byteArrayOutputStream.write(cashbackBytes, 0, cashbackBytes.length);
    		byteArrayOutputStream.write(cc0, 0, cc0.length);
    		byteArrayOutputStream.write(0x5B);
    	}
    	
    	// In auto config with currency characters set, the decimal place count, the character
    	// count and each character's code bytes follow the type byte. Both counts are written as
    	// single bytes.
    	if (autoConfigRunning) {
	    	if (currencyCharacters != null) {
	    		byteArrayOutputStream.write((byte)decimalPlace);
	    		byteArrayOutputStream.write((byte)currencyCharacters.length);

	    		for (int i = 0; i < currencyCharacters.length; i++) {
	    			byte[] b = CodeTables.currencyCharacterCodes.get(currencyCharacters[i]);
	    			byteArrayOutputStream.write(b, 0, b.length);
	    		}
	    	}
    	}
    	
    	sendCommand(new CommandResponse((byte) 0x04, byteArrayOutputStream.toByteArray()));
    
        // Cleared whether or not the send succeeded, because the result of sendCommand is not
        // checked.
        amountRequested = false;
        resetTransactionState();
    }
    
    /**
     * Sends the next chunk of encryptedData as command 0x42 on a new thread.
     */
    protected void sendFirmwareChunk() {
    	int size;

		// BLUETOOTH_4 uses 80-byte chunks; every other mode uses 240.
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
	    	size = 80;
		} else {
	    	size = 240;
		}

    	int length = size;
    	// The last chunk is short. For example, 500 bytes at 240 per chunk gives chunks of 240,
    	// 240 and 20.
    	if (chunkIndex * size + size > encryptedData.length) {  // fewer bytes remain than a full chunk
    		length = encryptedData.length - chunkIndex * size;
    	}
    	
    	// A length of zero or less means every chunk has been sent.
    	if (length <= 0) {
    		return;
    	}
    	
    	final byte[] outgoingData = new byte[length];
    	final int chunkSize = size;
        System.arraycopy(encryptedData, chunkIndex * size, outgoingData, 0, outgoingData.length);
        
		audioWorker.reset();

		new Thread(new Runnable() {
			public void run() {
		        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		        // The packet is prefix, total chunk count, 1-based chunk number, then data. For
		        // 500 bytes at 240, the count is ceil(500/240) = 3 and the numbers run 1 to 3.
		        // write(int) keeps only the low 8 bits, so the count and number wrap beyond 255.
		        byteArrayOutputStream.write(commandPrefix);
		        byteArrayOutputStream.write((int)(Math.ceil((double)encryptedData.length/(double)chunkSize)));
		        byteArrayOutputStream.write(++chunkIndex);
		        byteArrayOutputStream.write(outgoingData, 0, outgoingData.length);

		        if (!sendCommand(new CommandResponse((byte) 0x42, byteArrayOutputStream.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
		        }
			}
		}).start();
    }
    
    /**
     * Sends the next chunk of cachedData as command 0x68. The following chunk goes out only when
     * handleResponse sees this one acknowledged.
     */
    protected void sendPayloadChunk() {
    	int size = 240;
    	
    	int length = size;
    	if (chunkIndex * size + size > cachedData.length) {  
    		length = cachedData.length - chunkIndex * size;
    	}
    	
    	if (length <= 0) {
    		return;
    	}
    	
    	final byte[] outgoingData = new byte[length];
        System.arraycopy(cachedData, chunkIndex * size, outgoingData, 0, outgoingData.length);
        

		new Thread(new Runnable() {
			public void run() {
				// In bbdevice001Active mode this command is refused and chunkIndex is not
				// advanced.
				if (bbdevice001Active) {
					notifyError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}
				
		        
		        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		        byteArrayOutputStream.write(commandPrefix);
		        // Same packet layout as firmware chunks, with the chunk size fixed at 240.
		        byteArrayOutputStream.write((int)(Math.ceil((double)cachedData.length/(double)240)));
		        byteArrayOutputStream.write(++chunkIndex);
		        byteArrayOutputStream.write(outgoingData, 0, outgoingData.length);

				audioWorker.reset();

		        if (!sendCommand(new CommandResponse((byte) 0x68, byteArrayOutputStream.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
		        }
			}
		}).start();
    }
    
    /**
     * Hands a device message to audioWorker. First it drops the transport's pending command if the
     * message answers a different command than audioWorker last saw, or carries status 0.
     */
    protected void dispatchCommand(final CommandResponse cmdResp) {
    	if (detectingAudio) {
    		return;
    	}
    	
    	if (audioWorker.getLastCommand() != cmdResp.getCommandCode() || cmdResp.getStatus() == 0) {
    		if (connectionMode == ConnectionModeInternal.AUDIO) {
    			audioController.clearPending();
    		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
    	        bluetoothController.clearPending();
    		}
    	}
    	
        audioWorker.handleMessage(cmdResp);
    }

    // returns -1 if source < target
    // returns 0 if source == target
    // returns 1 if source > target
    protected static int compareBytes(byte[] source, byte[] target) {
        // A null source compares lower. Bytes compare unsigned, so 0x80 is greater than 0x7F. Only
        // source.length bytes are read, so target must be at least as long. A longer target that
        // shares that prefix compares equal.
        if (source == null) {
            return -1;
        } else {
            for (int i = 0; i < source.length; i++) {
                if ((source[i] & 0xFF) > (target[i] & 0xFF)) {
                    return 1;
                } else if ((source[i] & 0xFF) < (target[i] & 0xFF)) {
                    return -1;
                }
            }
            return 0;
        }
    }

	protected void onStartup() {
	}
	
	/**
	 * Listener callbacks are posted to the main looper, so they run on the main thread in the
	 * order posted.
	 */
	protected void onBTReturnScanResults2(final List<BluetoothDevice> foundDevices) {
		Logger.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + HexUtil.listToString(foundDevices));
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}
	
	protected void onBT2Connected(final BluetoothDevice bluetoothDevice) {
		Logger.debug("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);

		reset();
    	
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTConnected(bluetoothDevice);
            }
        });
	}
	
	protected void onBT2Disconnected() {
		Logger.debug("[BBDeviceController] [onBTDisconnected] (2)");
		
		// The OTA notice is posted before the listener callback, so it runs first on the main
		// looper. Any throwable from the OTA controller is swallowed.
		if (otaEnabled) {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	try {
	            		BBDeviceOTAController.getInstance(null,null).internalFunction1(true,"Bluetooth disconnected");
	            	} catch(Throwable t) {}
	            }
	        });
		}

		// The new-protocol flag, connection mode and stored transaction are cleared before the
		// listener hears of the disconnect.
		bbdevice001Active = false;
		setConnectionMode(ConnectionModeInternal.NONE);
		resetTransactionState();
		reset();
		
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTDisconnected();
            }
        });
	}
	
	protected void onBT2ScanStopped() {
		Logger.debug("[BBDeviceController] [onBTScanStopped] (2)");
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTScanStopped();
            }
        });
	}
	
	protected void onBT2ScanTimeout() {
		Logger.debug("[BBDeviceController] [onBTScanTimeout] (2)");
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTScanTimeout();
            }
        });
	}

	protected void onBLEConnected(final BluetoothDevice bluetoothDevice) {
		Logger.debug("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);
		reset();
    	
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onBTConnected(bluetoothDevice);
            }
        });
	}
	
	protected void onBLEDisconnected() {
		Logger.debug("[BBDeviceController] [onBTDisconnected] (4)");

		// Same ordering as the Bluetooth disconnect: the OTA notice runs before the listener
		// callback.
		if (otaEnabled) {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	try {
	            		BBDeviceOTAController.getInstance(null,null).internalFunction1(true,"BLE disconnected");
	            	} catch(Throwable t) {}
	            }
	        });
		}
		
		bbdevice001Active = false;
		setConnectionMode(ConnectionModeInternal.NONE);
		resetTransactionState();
		reset();
		
        mainHandler.post(new Runnable() {
            public void run() {
                	listener.onBTDisconnected();
            }
        });
	}
	
	protected void onBLEEventIgnored() {
		// posts a no-op to the main thread
        mainHandler.post(new Runnable() {
            public void run() {
            }
        });
	}
	
	protected void onSerialConnected2() {
		Logger.debug("[BBDeviceController] [onSerialConnected]");

		reset();

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onSerialConnected();
            }
        });
	}
	
	protected void onSerialDisconnected2() {
		Logger.debug("[BBDeviceController] [onSerialDisconnected]");

		bbdevice001Active = false;

		reset();

		// Here reset runs before the OTA notice is posted, and the connection mode is left as it
		// is.
		if (otaEnabled) {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	try {
	            		BBDeviceOTAController.getInstance(null,null).internalFunction1(true,"Serial disconnected");
	            	} catch(Throwable t) {}
	            }
	        });
		}

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onSerialDisconnected();
            }
        });
	}
	
	protected void onUsbConnected2() {
		Logger.debug("[BBDeviceController] [onUsbConnected]");
		setConnectionState(ConnectionState.CONNECTED);
		reset();

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onUsbConnected();
            }
        });
	}
	
	protected void onUsbDisconnected2() {
		Logger.debug("[BBDeviceController] [onUsbDisconnected]");
		bbdevice001Active = false;
		setConnectionState(ConnectionState.IDLE);

		reset();
		
		if (otaEnabled) {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	try {
	            		BBDeviceOTAController.getInstance(null,null).internalFunction1(true,"USB disconnected");
	            	} catch(Throwable t) {}
	            }
	        });
		}
		
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onUsbDisconnected();
            }
        });
	}
	
	protected void onReturnCheckCardResult2(final CheckCardResult cardStatus) {
		Logger.debug("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		onReturnCheckCardResultData(cardStatus, (Hashtable<String, String>)null);
	}
	
	protected void onReturnCheckCardResultData(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.debug("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		Logger.debug("[BBDeviceController] [onReturnCheckCardResult] decodeData : " + decodeData);

        mainHandler.post(new Runnable() {
            public void run() {
            	// The 100 ms pause for inserted and swiped cards runs on the main thread and holds
            	// it before the listener call.
            	if (cardStatus == CheckCardResult.INSERTED_CARD) {
            		try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
            	} else if (cardStatus == CheckCardResult.MSR) {
            		try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
            	}

            	listener.onReturnCheckCardResult(cardStatus, decodeData);
            }
        });
	}
	
	protected void onReturnCancelCheckCardResult2(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnCancelCheckCardResult(isSuccess);
            }
        });
	}
	
	protected void onReturnDeviceInfo2(final Hashtable<String, String> deviceInfoTable) {
		Logger.debug("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
		
		// While cardDataReady is set, device info goes to the OTA controller instead of the
		// listener, on the calling thread. The passed table gains an isNewProtocol entry, and any
		// throwable is reported as Error.UNKNOWN.
		if (cardDataReady) {
			try {
				deviceInfoTable.put("isNewProtocol", "" + bbdevice001Active);
				BBDeviceOTAController.getInstance(null,null).internalFunction2(deviceInfoTable);
			} catch(Throwable t) {
				notifyError(Error.UNKNOWN, "");
			}
		} else {
	        mainHandler.post(new Runnable() {
	            public void run() {
	            	listener.onReturnDeviceInfo(deviceInfoTable);
	            }
	        });
		}
	}
	
	protected void onReturnEmvTransactionLog(final String[] transactionLogs) {
		Logger.debug("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
	}
	
	protected void onReturnEmvLoadLog(final String[] loadLogs) {
		Logger.debug("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
	}
	
	protected void onReturnTransactionResult2(final TransactionResult transResult, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnTransactionResult] transResult : " + transResult + ", data : " + data);

        // Only the result reaches the listener; the data table is only logged.
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnTransactionResult(transResult);
            }
        });
	}
	
	protected void onReturnBatchData2(final String tlvTable) {
		Logger.debug("[BBDeviceController] [onReturnBatchData] tlvTable : " + tlvTable);

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnBatchData(tlvTable);
            }
        });
	}

	protected void onReturnReversalData2(final String tlvTable) {
		Logger.debug("[BBDeviceController] [onReturnReversalData] tlvTable : " + tlvTable);

        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnReversalData(tlvTable);
            }
        });
	}
	
	protected void onReturnAmountConfirmResult2(final boolean isConfirmed) {
		Logger.debug("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
		
        mainHandler.post(new Runnable() {
            public void run() {
            	try {
					// The same 100 ms main-thread pause comes before the listener call.
					Thread.sleep(100);
				} catch (Exception e) {}
            	listener.onReturnAmountConfirmResult(isConfirmed);
            }
        });
	}
	
	protected void onReturnPinEntryResult2(final PinEntryResult pinEntryResult, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult + ", data : " + data);
		
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnPinEntryResult(pinEntryResult, data);
            }
        });
	}
	
	protected void onReturnPhoneNumber2(final PhoneEntryResult phoneEntryResult, final String phoneNumber) {
		Logger.debug("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult + ", phoneNumber : " + phoneNumber);
		
        mainHandler.post(new Runnable() {
            public void run() {
            	listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
            }
        });
	}
	
	protected void onReturnEmvCardBalance(final boolean isSuccess, String tlv) {
		Logger.debug("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : " + isSuccess + ",  tlv : " + tlv);
	}
}
