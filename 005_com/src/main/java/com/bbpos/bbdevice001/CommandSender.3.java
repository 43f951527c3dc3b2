/*
 * Builds TLV-encoded hex payloads for device commands and sends them over the shared static
 * CommLink. The last command sent is kept in currentCommand so receiveByte can resend it with a
 * received status byte up to twice before reporting an error through callback. Senders first check
 * commLink and callback.isIdle(), reporting COMM_LINK_UNINITIALIZED or onBusy when either check
 * fails. The instance methods do their work on a new thread and hand the request to
 * PaymentEventHandler.cardEntryMode when it is set, or report CMD_NOT_SUPPORT. Each method that
 * replaces currentCommand resets retryCount to 0 first.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

import com.bbpos.bbdevice001.PaymentEventHandler.CardEntryMode;
import com.bbpos.bbdevice001.PaymentEventHandler.ConnectionState;
import com.bbpos.bbdevice001.PaymentEventHandler.ErrorCode;

/**
 * Every field is static, so all instances and every worker thread started by the instance methods
 * read and write the same state.
 */
final class CommandSender {
	/**
	 * Last command sent for which a resend is possible; receiveByte copies it, and while it is
	 * null receiveByte resends nothing.
	 */
	static Command currentCommand;
	/**
	 * Number of resends of currentCommand so far; once it reaches 2, receiveByte stops resending
	 * and reports an error.
	 */
	static int retryCount;
	private static boolean abortFlag = false;
	private static String cachedName = "";
    protected static String cachedDataA = "";
    /**
     * Compared without case in startSession against two fixed strings; a match clears
     * commLink.ready before the session command goes out.
     */
    protected static String pendingData = "";
    private static String pendingData2 = "";
	
	/**
	 * Shared index into the three parallel arrays below; sendRecordCommand reads position count in
	 * each, so all three need more than count entries, and it never advances count itself.
	 */
	private static int count;
	private static String[] firstFields;
	private static String[] keyIds;
	private static String[] tagNames;
	
	/**
	 * Position in chunkHexes of the next chunk to send; sendNextChunk advances it, and indexTable
	 * is reported once chunkHexes is null or used up.
	 */
	private static int chunkIndex;
	private static String[] chunkHexes;
	private static Hashtable<Integer, String> indexTable;
	
	/**
	 * Bytes that sendFileChunk cuts into 512-byte pieces; it must be set before that method runs.
	 */
	private static byte[] fileData;
	
	/**
	 * Transport for every command; senders check it for null, except startSession, which uses it
	 * directly.
	 */
	static CommLink commLink;
	static PaymentEventHandler callback;

	
	/**
	 * Sends without storing the command in currentCommand, so receiveByte cannot resend it.
	 */
	private static void sendMessage(byte[] data, byte target, byte[] props) {
		Command command = new Command(data, (byte) 0, target, props);
		commLink.send(command);
	}
	
	private void sendMessage(byte[] data, byte target) {
		sendMessage(data, target, null);
	}
		
	/**
	 * Handles a status byte from the device. With retries left and a stored command, it resends a
	 * copy carrying that status. Example: after a new command retryCount is 0, so the first two
	 * calls resend (count becomes 1, then 2), and the third call reports an error instead. With
	 * retries left but no stored command, the byte is ignored.
	 */
	private static void receiveByte(byte data) {
		if (retryCount < 2) {
			if (currentCommand != null) {
				retryCount++;
				Command recvCandidate = currentCommand.copy();
				// The status is set on the object returned by copy(), not on currentCommand
				// itself.
				recvCandidate.setStatus(data);
				commLink.send(recvCandidate);
			}
		} else {
			// Retries used up
			if (data == (byte) 0x00 || data == (byte) 0x0F) {
				callback.onError(ErrorCode.CRC_ERROR, "");
			} else {
				callback.onError(ErrorCode.COMM_ERROR, "");
			}
		}
	} 

	/**
	 * Sets retryCount. Senders pass 0 before they replace currentCommand, so receiveByte resends
	 * the new command at most twice.
	 */
	private static void setCommandState(int count) {
		retryCount = count;
	}
	
	/**
	 * Starts a session only when the callback is idle, returning true once the command is sent and
	 * false after onBusy. The payload is a DF39 tag carrying the session length for the current
	 * connection state, plus DF45 padding sized to fill that length.
	 */
	protected static boolean startSession() {
		if (callback.isIdle()) {
		    String tlv = "";

		    // Unboxing to int throws NullPointerException if CommLink.lengths has no entry for the
		    // current state.
		    int sessionLength = CommLink.lengths.get(commLink.getConnectionState());

		    tlv += ByteUtil.toTlv(CommLink.lengths.get(commLink.getConnectionState()), "DF39");
		    
		    // Generate arbitrary data to pad to full-length
		    byte[] arbitraryData = new byte[sessionLength - 2 - 8 - tlv.length() / 2];
		    for (int i = 0; i < arbitraryData.length; i++) {
		    	// Fills 0, 1, 2 and so on; the byte cast wraps past 127, so index 128 becomes
		    	// -128.
		    	arbitraryData[i] = (byte) (i);
		    }
		    tlv += ByteUtil.toTlv(arbitraryData, "DF45");
		    
		    if (pendingData.equalsIgnoreCase("9.00.13.21") || pendingData.equalsIgnoreCase("9.00.12.20")) {
		    	commLink.ready = false;
		    }
		    retryCount = 0;
	    	currentCommand = new Command(CommandCodes.SESSION_INIT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
		    commLink.send(currentCommand);
	    	return true;
		} else {
			callback.onBusy();
			return false;
		}
	}
	
	/**
	 * Sends the record at the current index.
	 */	
	protected static void sendRecordCommand() {
		// Builds DF2E, DF4F and DF2B TLVs from the entries at count in firstFields, keyIds and
		// tagNames, in that order. Each length is hex characters / 2, so every entry must be
		// even-length hex. Example: a keyId of "0102" gives "DF4F" + encodeLength(2) + "0102".
		if (commLink == null) {
			callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!callback.isIdle()) {
			callback.onBusy();
			return;
		}

		String tlv = "";
		
		String firstField = firstFields[count];
	    tlv += "DF2E" + ByteUtil.encodeLength(firstField.length() / 2) + firstField;

	    String keyId = keyIds[count];
	    tlv += "DF4F" + ByteUtil.encodeLength(keyId.length() / 2) + keyId;
	    
	    String tagName = tagNames[count];
	    tlv += "DF2B" + ByteUtil.encodeLength(tagName.length() / 2) + tagName;
    	
	    retryCount = 0;
    	currentCommand = new Command(CommandCodes.RECORD, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
	    commLink.send(currentCommand);
	}
	
	/**
	 * Sends the next chunk, or reports the index table once all chunks are sent.
	 */
	private static void sendNextChunk() {
		// The completion check runs before the link and idle checks, so onChunksSent fires even
		// with no link.
		if (chunkHexes == null || chunkIndex >= chunkHexes.length) {
			callback.onChunksSent(indexTable);
			return;
		}
		if (commLink == null) {
			callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!callback.isIdle()) {
			callback.onBusy();
			return;
		}

		String tlv = "";
		
		String chunkHex = chunkHexes[chunkIndex];
	    tlv += "DF2B" + ByteUtil.encodeLength(chunkHex.length() / 2) + chunkHex;
	    // The index moves on before the send, so the next call takes the following chunk whatever
	    // the outcome of this one.
	    chunkIndex++;
	    
	    retryCount = 0;
    	currentCommand = new Command(CommandCodes.RECORD, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
	    commLink.send(currentCommand);
	}
	
	/**
	 * Sends one chunk of the file data.
	 * 
	 * The chunk will be 512 bytes each.
	 * 
	 * @param chunkIndex			the chunk index
	 */
	protected static void sendFileChunk(int chunkIndex) {
		// Each call needs callers to pass chunkIndex values from 0 to the last chunk index; the
		// payload names both the last index and the current one.
		if (commLink == null) {
			callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!callback.isIdle()) {
			callback.onBusy();
			return;
		}

		String tlv = "";
		
		// Last chunk index is ceil(length / 512) - 1. Example: 1300 bytes gives ceil(2.54) = 3, so
		// 2, and chunks 0, 1 and 2. Empty fileData gives -1.
		int maxChunk = (int) Math.ceil(fileData.length / 512.0) - 1;
		String maxChunkHexString = ByteUtil.toHex(maxChunk, Integer.class);
	    // DF8223 carries the last chunk index, DF8222 the current one and DF1C the chunk bytes.
	    tlv += "DF8223" + ByteUtil.encodeLength(maxChunkHexString.length() / 2) + maxChunkHexString;
		
		String chunkHexString = ByteUtil.toHex(chunkIndex, Integer.class);
	    tlv += "DF8222" + ByteUtil.encodeLength(chunkHexString.length() / 2) + chunkHexString;
	    
	    // A chunk holds up to 512 bytes, or fewer for the last one. Example: with 1300 bytes,
	    // chunk 2 holds 1300 - 1024 = 276 bytes. An index past the end gives a negative size and
	    // throws NegativeArraySizeException.
	    byte[] chunk = new byte[Math.min(512, fileData.length - chunkIndex*512)];
	    System.arraycopy(fileData, chunkIndex*512, chunk, 0, chunk.length);
	    String chunkHex = ByteUtil.toHex(chunk, byte[].class);
	    tlv += "DF1C" + ByteUtil.encodeLength(chunkHex.length() / 2) + chunkHex;
    	
	    retryCount = 0;
    	currentCommand = new Command(CommandCodes.FILE_CHUNK, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
	    commLink.send(currentCommand);
	}
	
	/**
	 * Sends the poll command with an empty DF28 tag.
	 */
	protected final void startPolling() {
		// Runs on a new thread, so the caller returns at once and errors arrive only through
		// callback.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				// An audio link that is not ready and has no delegate gets prepare() called, then
				// both conditions are checked again. If the link is still not ready, the request
				// is dropped with no callback.
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				// When a delegate is set, it handles polling and no command is built here.
				if (PaymentEventHandler.cardEntryMode != null) {
					PaymentEventHandler.cardEntryMode.startPolling();
					return;
				}

				String tlv = "";
				
				String hexString = "";
			    // The empty value gives DF28 with encodeLength(0) and no value bytes.
			    tlv += "DF28" + ByteUtil.encodeLength(hexString.length() / 2) + hexString;
				
		    	setCommandState(0);
		    	
		    	currentCommand = new Command(CommandCodes.POLL, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
			    commLink.send(currentCommand);
			}
			
		});
		thread.start();
	}

	/**
	 * Stops the delegate, or the audio link when it is active.
	 */
	protected static void reset() {
		// Stops the delegate when one is set; otherwise it releases the link and stops audio only
		// while AudioManager is active, and does nothing else.
		if (PaymentEventHandler.cardEntryMode != null) {
			PaymentEventHandler.cardEntryMode.reset();
		} else if (AudioManager.active) {
			commLink.release();
			AudioManager.stop();
		}
	}

	/**
	 * Sends the cancel command for the check-card command.
	 */
	protected final void cancelCheckCard() {
		// Runs the same gate sequence as startPolling, then sends CANCEL with a DF59 tag that
		// names the command being cancelled.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardEntryMode != null) {
					PaymentEventHandler.cardEntryMode.cancelCheckCard();
					return;
				}

				String tlv = "";
				
				// DF59 carries the hex of the CHECK_CARD code, telling the device which command to
				// cancel.
				String hexString = ByteUtil.bytesToHex(CommandCodes.CHECK_CARD);
			    tlv += "DF59" + ByteUtil.encodeLength(hexString.length() / 2) + hexString;
				
		    	setCommandState(0);
		    	
		    	currentCommand = new Command(CommandCodes.CANCEL, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
			    commLink.send(currentCommand);
			}
			
		});
		thread.start();
	}
	
	/**
	 * Sends the cancel command for the barcode scan command.
	 */
	protected final void cancelBarcodeScan() {
		// Unlike the other cancels, a set delegate does not take this request and it is reported
		// as CMD_NOT_SUPPORT.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardEntryMode != null) {
					callback.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String tlv = "";

				String hexString = ByteUtil.bytesToHex(CommandCodes.BARCODE_SCAN);
			    tlv += "DF59" + ByteUtil.encodeLength(hexString.length() / 2) + hexString;
				
		    	setCommandState(0);
		    	
		    	currentCommand = new Command(CommandCodes.CANCEL, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
			    commLink.send(currentCommand);
			}
			
		});
		thread.start();
	}
	
	/**
	 * Sends the cancel command for the PIN entry command.
	 */
	protected final void cancelPinEntry() {
		// Follows the same sequence as cancelCheckCard, with PIN_ENTRY named in DF59 or the cancel
		// passed to the delegate.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardEntryMode != null) {
					PaymentEventHandler.cardEntryMode.cancelPinEntry();
					return;
				}

				String tlv = "";

				String hexString = ByteUtil.bytesToHex(CommandCodes.PIN_ENTRY);
			    tlv += "DF59" + ByteUtil.encodeLength(hexString.length() / 2) + hexString;
				
		    	setCommandState(0);
		    	
		    	currentCommand = new Command(CommandCodes.CANCEL, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
			    commLink.send(currentCommand);
			}
			
		});
		thread.start();
	}
	
	/**
	 * Sends the cancel command for the application selection command.
	 */
	protected final void cancelAppSelection() {
		// Follows the same sequence as cancelCheckCard, with APP_SELECTION named in DF59 or the
		// cancel passed to the delegate.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardEntryMode != null) {
					PaymentEventHandler.cardEntryMode.cancelAppSelection();
					return;
				}

				String tlv = "";
				
				String hexString = ByteUtil.bytesToHex(CommandCodes.APP_SELECTION);
			    tlv += "DF59" + ByteUtil.encodeLength(hexString.length() / 2) + hexString;
				
		    	setCommandState(0);
		    	
		    	currentCommand = new Command(CommandCodes.CANCEL, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
			    commLink.send(currentCommand);
			}
			
		});
		thread.start();
	}
	
	/**
	 * Sends the cancel command for the amount confirmation command.
	 */
	protected final void cancelAmountConfirmation() {
		// Follows the same sequence as cancelCheckCard, with AMOUNT_CONFIRMATION named in DF59 or
		// the cancel passed to the delegate.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardEntryMode != null) {
					PaymentEventHandler.cardEntryMode.cancelAmountConfirmation();
					return;
				}

				String tlv = "";
				
				String hexString = ByteUtil.bytesToHex(CommandCodes.AMOUNT_CONFIRMATION);
			    tlv += "DF59" + ByteUtil.encodeLength(hexString.length() / 2) + hexString;
				
		    	setCommandState(0);
		    	
		    	currentCommand = new Command(CommandCodes.CANCEL, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
			    commLink.send(currentCommand);
			}
			
		});
		thread.start();
	}

	/**
	 * Sends the check-card command built from the given settings.
	 * 
	 * @param setParam			holds the settings for the check-card command
	 */
	protected final void checkCard(final Hashtable<String, Object> setParam) {
		// Runs the usual gate checks on a new thread. The request then goes either to the delegate
		// or, as TLV tags, to the device.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardEntryMode != null) {
					try {
						// The caller's table is changed in place: checkCardMode is replaced by its
						// converted form before the delegate sees it. A null setParam, or a value
						// that fails the cast or conversion, ends up as INPUT_INVALID.
						CardEntryMode checkCardModes = (CardEntryMode) setParam.get("checkCardMode");
						if (checkCardModes != null) {
							setParam.put("checkCardMode", TypeConverter.convert(checkCardModes));
						}
						
						PaymentEventHandler.cardEntryMode.checkCard(setParam);
					} catch (Exception e) {
						callback.onError(ErrorCode.INPUT_INVALID, "");
					}
					return;
				}

				String tlv = "";
				
				// DF39 with the session length for the connection state always comes first.
				Integer sessionLength = CommLink.lengths.get(commLink.getConnectionState());
				String hexString = ByteUtil.toTlv(sessionLength, "DF39");
			    tlv += hexString;
			    
				Object generalInfo = "";
				try {
				    // A null setParam is allowed here and sends DF39 alone. Present keys are
				    // appended in a fixed order: DF0E, DF60, DF21, CA, DF8254, DF8255, DF8256,
				    // 9F02, DF8314.
				    if (setParam != null) {
				    	generalInfo = setParam.get("checkCardMode");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "DF0E");
				    		// toTlv returning null means the value could not be encoded; the whole
				    		// request stops with INPUT_INVALID and nothing is sent.
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}

				    	generalInfo = setParam.get("checkCardTimeout");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "DF60");
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}

				    	generalInfo = setParam.get("orderID");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "DF21");
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}

					    generalInfo = setParam.get("randomNumber");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "CA");
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}

					    generalInfo = setParam.get("encPinKey");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "DF8254");
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}

					    generalInfo = setParam.get("encDataKey");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "DF8255");
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}

					    generalInfo = setParam.get("encMacKey");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "DF8256");
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}

				    	generalInfo = setParam.get("amount");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "9F02");
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}

				    	generalInfo = setParam.get("data");
				    	if (generalInfo != null) {
				    		hexString = ByteUtil.toTlv(generalInfo, "DF8314");
				    		if (hexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += hexString;
				    	}
				    }
				} catch (Exception e) {
			    	callback.onError(ErrorCode.INPUT_INVALID, "");
					return;
				}

			    // abortFlag is cleared and retries are reset before the new check-card command
			    // becomes currentCommand.
			    abortFlag = false;
		    	setCommandState(0);
		    	
		    	currentCommand = new Command(CommandCodes.CHECK_CARD, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
			    commLink.send(currentCommand);
			}
			
		});
		thread.start();
	}
	
	/**
	 * Sends the cancel command for the set-amount command.
	 */
	protected final void cancelSetAmount() {
		// Follows the same sequence as cancelBarcodeScan, naming SET_AMOUNT in DF59; a set
		// delegate means CMD_NOT_SUPPORT.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardEntryMode != null) {
					callback.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String tlv = "";
				
				String hexString = ByteUtil.bytesToHex(CommandCodes.SET_AMOUNT);
			    tlv += "DF59" + ByteUtil.encodeLength(hexString.length() / 2) + hexString;
				
		    	setCommandState(0);
		    	
		    	currentCommand = new Command(CommandCodes.CANCEL, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
			    commLink.send(currentCommand);
			}
			
		});
		thread.start();
	}

	/**
	 * Sends the set-amount command with the currency characters, currency code and timeout.
	 * 
	 * @param setParam			holds the currency settings and the timeout
	 */
	protected final void setAmount(final Hashtable<String, Object> setParam) {
		// Tags are built in the order DF32, 5F2A, DF65. Only currencyCode is required; without it,
		// INPUT_INVALID is reported even if currencyCharacters was already encoded.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				if (commLink == null) {
					callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!callback.isIdle()) {
					callback.onBusy();
					return;
				}
				if (commLink.getConnectionState() == ConnectionState.AUDIO && !commLink.ready && PaymentEventHandler.cardEntryMode == null) {
					commLink.prepare();
					
					if (!commLink.ready && PaymentEventHandler.cardEntryMode == null) {
						return;
					}
				}

				if (PaymentEventHandler.cardEntryMode != null) {
					callback.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String tlv = "";
				
				Object generalInfo = "";
			    if ((generalInfo = setParam.get("currencyCharacters")) != null) {
			    	String hexString = ByteUtil.toTlv(generalInfo, "DF32");
		    		if (hexString == null) {
		    			callback.onError(ErrorCode.INPUT_INVALID, "");
		    			return;
		    		}
			    	tlv += hexString;
			    }
			    
			    if ((generalInfo = setParam.get("currencyCode")) != null) {
			    	String codeHexString = ByteUtil.toTlv(generalInfo, "5F2A");
		    		if (codeHexString == null) {
		    			callback.onError(ErrorCode.INPUT_INVALID, "");
		    			return;
		    		} else {
		    			tlv += codeHexString;
			    	    
			    	    // The timeout is read only after the currency code has encoded, so a bad
			    	    // code stops before the timeout is looked at.
			    	    if ((generalInfo = setParam.get("setAmountTimeout")) != null) {
			    	    	String timeoutHexString = ByteUtil.toTlv(generalInfo, "DF65");
				    		if (timeoutHexString == null) {
				    			callback.onError(ErrorCode.INPUT_INVALID, "");
				    			return;
				    		}
					    	tlv += timeoutHexString;
		    			}
			    	    
				    	// The command is sent only from this branch, so sending always follows a
				    	// successfully encoded currency code.
				    	setCommandState(0);
				    	
				    	currentCommand = new Command(CommandCodes.SET_AMOUNT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
					    commLink.send(currentCommand);
		    		}
			    } else {
			    	callback.onError(ErrorCode.INPUT_INVALID, "");
			    	return;
			    }
			}
			
		});
		thread.start();
	}
	
}
