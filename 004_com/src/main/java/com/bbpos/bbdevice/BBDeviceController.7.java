package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.codec.EmvSwipeController2;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController{
    public enum CurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K ,L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, 
        RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, 
        SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
    }
    public enum TerminalSettingStatus {
    	SUCCESS,
    	TAG_NOT_FOUND,
    	LENGTH_INCORRECT,
    	TLV_INCORRECT,
    	BOOTLOADER_NOT_SUPPORT,
    	TAG_NOT_ALLOWED_TO_ACCESS,
    	USER_DEFINED_DATA_NOT_ENALBLED,
    	TAG_NOT_WRITTEN_CORRECTLY,
    	INVALID_VALUE
    }
    /**
     * Each value is written as an explicit byte (0x00, 0x01, 0x02), not by ordinal, so reordering
     * the constants does not change the wire format.
     */
    public enum AmountInputType {
    	AMOUNT_ONLY,
    	AMOUNT_AND_CASHBACK,
    	CASHBACK_ONLY
    }
    protected enum ConnectionModeInternal {
        NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB 
    }
    
    /**
     * Keys are four-digit, zero-padded currency codes as built in enableInputAmount.
     */
    protected static final Hashtable<String,Integer> currencyDecimalPlaces = new Hashtable<String,Integer>();		// currencyCode : decimal places
    
    protected static byte commandPrefix;
    private static ResponseHandler audioWorker;
    
    private static AudioLinkMonitor audioDriver;
    protected static CalibrationListener bleDriver = null;
    protected static EmvSwipeController2 audioChannel = null;
    
    protected static TransportLayer channelHolder = null;

    protected static byte[] pendingData = null;
    
    protected static boolean bbdevice001Active = false;
    private static ConnectionModeInternal connectionMode;
    private static ConnectionState connectionState = ConnectionState.IDLE;
    
    protected static boolean amountInputEnabled;

	private boolean sessionActive = false;
    
    protected void sendServerConnectivity(boolean isConnected) {
    	Logger.debug("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);
    	
    	// Dispatch order matters. If the getter reports AUDIO, audioChannel takes the call.
    	// Otherwise a bbdevice001 session takes it. Only after that is the connectionMode field
    	// itself checked for a present audio device before a direct command is built.
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendServerConnectivity(isConnected);
    		return;
    	}
    	else if (bbdevice001Active) {
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	// The byte is inverted: 0x00 means connected and 0x01 means not connected.
    	if (!sendCommand(new CommandResponse((byte)0x0C, new byte[] {(byte)(isConnected ? 0x00 : 0x01)}))){
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    public void sendOnlineProcessResult(String tlv) {
    	Logger.debug("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlv);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendOnlineProcessResult(tlv);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendOnlineProcessResult(tlv);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	boolean status;
    	// A null tlv still sends command 0x12, with no payload. A non-null tlv must be hex or
    	// nothing is sent.
    	if (tlv != null) {
    		if(!HexUtil.isHexString(tlv)){
    			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
    			return;
    		}
    		status = sendCommand(new CommandResponse((byte)0x12, HexConverter.hexToBytes(tlv)));
    	}
    	else
    		status = sendCommand(new CommandResponse((byte)0x12, null));
    	if (!status ){
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    public void sendTerminalTime(String terminalTime) {
    	Logger.debug("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendTerminalTime(terminalTime);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendTerminalTime(terminalTime);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	byte[] data = null;
    	// terminalTime must be non-null and exactly 12 characters, which packs into 6 bytes.
    	if (terminalTime.length() != 12) {
    		notifyError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	try {
        	data = new byte[terminalTime.length()/2];
        	// Each two-character pair is parsed in base 10, not hex, and stored as one byte.
        	// "123456789012" gives 0x0C 0x22 0x38 0x4E 0x5A 0x0C. A non-digit pair is caught and
        	// reported as INPUT_INVALID_FORMAT.
        	for(int i = 0; i < terminalTime.length()-1; i+=2) {
        		data[i/2] = (byte) (0xFF & Integer.parseInt(terminalTime.substring(i, i+2)));
        	}
    	} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	
    	if (!sendCommand(new CommandResponse((byte)0x80, data))) {
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    public void sendFinalConfirmResult(boolean isConfirmed) {
    	Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendFinalConfirmResult(isConfirmed);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendFinalConfirmResult(isConfirmed);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	boolean status;
    	// 0x00 confirms and 0x01 declines.
    	if (isConfirmed)
    		status = sendCommand(new CommandResponse((byte)0x24, new byte[] {(byte)0x00}));
    	else
        	status = sendCommand(new CommandResponse((byte)0x24, new byte[] {(byte)0x01}));
    	if (!status) {
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
    	Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + tlv);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.sendFinalConfirmResultWithTlv(isConfirmed, tlv);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendFinalConfirmResultWithTlv(isConfirmed, tlv);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	boolean status;
    	// On this path the payload carries only the confirm byte, the same as the single-argument
    	// overload.
    	if (isConfirmed)
    		status = sendCommand(new CommandResponse((byte)0x24, new byte[] {(byte)0x00}));
    	else
        	status = sendCommand(new CommandResponse((byte)0x24, new byte[] {(byte)0x01}));
    	if (!status) {
    		notifyError(Error.DEVICE_BUSY, "");
    	}
    }
    /**
     * Printing exists only on a bbdevice001 session. Every other mode reports CMD_NOT_AVAILABLE.
     */
    public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
    	Logger.debug("[BBDeviceController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNextTimeout);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		// The key names are what bleDriver reads. The second argument is stored under
    		// "reprintTimeout".
    		Hashtable<String, Object> data = new Hashtable<String, Object>();
    		data.put("numOfReceipt", numOfReceipt);
    		data.put("reprintTimeout", reprintOrPrintNextTimeout);
    		bleDriver.startPrint(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void sendPrintData(byte[] data){
    	Logger.debug("[BBDeviceController] [sendPrintData] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.sendPrintData(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    /**
     * Like the other bbdevice001-only calls, data is passed through without any checks here.
     */
    public void enableAccountSelection(Hashtable<String, Object> data){
    	Logger.debug("[BBDeviceController] [enableAccountSelection] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.enableAccountSelection(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void disableAccountSelection(){
    	Logger.debug("[BBDeviceController] [disableAccountSelection]");
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.disableAccountSelection();
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void enableInputAmount(Hashtable<String, Object> data) {
    	Logger.debug("[BBDeviceController] [enableInputAmount] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
    		return;
    	}
    	
    	String currencyCode;
    	// A wrong value type, or a null data table, throws inside each try and is reported as
    	// INPUT_INVALID. Missing keys simply yield null.
    	try {
    		currencyCode = (String)data.get("currencyCode");
    	} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID, "");
    		return;
    	}
    	CurrencyCharacter[] currencyCharacters;
    	try {
    		currencyCharacters = (CurrencyCharacter[])data.get("currencyCharacters");
    	} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID, "");
    		return;
    	}
    	AmountInputType amountInputType;
    	try {
    		amountInputType = (AmountInputType)data.get("amountInputType");
    	} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID, "");
    		return;
    	}
    	
    	// Only non-null entries are copied, so absent keys are omitted rather than sent as null.
    	// Currency characters are encoded before they are forwarded.
    	if (bbdevice001Active) {
    		Hashtable<String, Object> data2 = new Hashtable<String, Object>();
    		if (currencyCode != null)
    			data2.put("currencyCode", currencyCode);
    		if (currencyCharacters != null)
    			data2.put("currencyCharacters", HexUtil.encodeCurrencyCharacters(currencyCharacters));
    		bleDriver.enableInputAmount(data2);
    		return;
    	}
    	
    	if (connectionMode == ConnectionModeInternal.AUDIO) {
    		if (!audioDriver.isDevicePresent()){
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	// Left-pad to four hex digits so the code packs into exactly two bytes, e.g. "123" becomes
    	// "0123" and then {0x01, 0x23}. Codes longer than four digits give more than two bytes and
    	// are rejected below. currencyCode must be non-null here, because length() is called
    	// outside any try.
    	while (currencyCode.length() < 4) {
    		currencyCode = "0" + currencyCode;
    	}
    	byte[] currencyCodeInBytes;
		try {
			currencyCodeInBytes = HexConverter.hexToBytes(currencyCode);
    		if (currencyCodeInBytes.length != 2) {
    			notifyError(Error.INPUT_INVALID, "");
    			return;
    		}
		} catch (Exception e) {
			notifyError(Error.INPUT_INVALID, "");
			return;
		}
		
    	// The lookup uses the padded code, so keys in currencyDecimalPlaces must be in the
    	// four-digit form. A code missing from the table ends in INPUT_INVALID.
    	if(currencyDecimalPlaces.containsKey(currencyCode)) {
    		int currencyDecimalPlace = currencyDecimalPlaces.get(currencyCode);
    		
    		// One to three currency characters are allowed. Null defaults to a single DOLLAR.
    		if (currencyCharacters != null && (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
    			notifyError(Error.INPUT_INVALID, "");
    			return;
    		}
    		else if (currencyCharacters == null) {
    			currencyCharacters = new CurrencyCharacter[] { CurrencyCharacter.DOLLAR };
    		}
    		
    		// The flag is set before the command is sent, so it stays true even when sendCommand
    		// reports busy.
    		amountInputEnabled = true;
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// Payload layout: prefix, 0x00, two code bytes, decimal places, character count, the
        	// bytes of each character, then an optional input-type byte. Example: code "123", 2
        	// decimals, DOLLAR gives prefix 00 01 23 02 01 followed by the DOLLAR bytes.
        	baos.write(commandPrefix); // command prefix
        	
        	baos.write(0x00); // 00: enabled
        	baos.write(currencyCodeInBytes, 0, currencyCodeInBytes.length); // 2 bytes currency code
        	baos.write(currencyDecimalPlace); // 1 byte decimal places
        	baos.write(currencyCharacters.length); // 1 byte number of currency character
        	for (int i=0; i<currencyCharacters.length; i++) {
        		CurrencyCharacter currencyCharacter = currencyCharacters[i];
        		// Every CurrencyCharacter constant needs an entry in
        		// CurrencyCharacterTable.bytesByCharacter; a missing entry fails at write.
        		byte[] currencyCharacterInBytes = CurrencyCharacterTable.bytesByCharacter.get(currencyCharacter);
        		baos.write(currencyCharacterInBytes, 0, currencyCharacterInBytes.length);
        	}
        	// The input-type byte is appended only when pendingData compares at or above the bytes
        	// 03 21 and a type was given. Otherwise the payload ends after the currency
        	// characters.
        	if (compareBytes(pendingData, HexConverter.hexToBytes("0321")) >= 0 && amountInputType != null) {
        		if (amountInputType == AmountInputType.AMOUNT_ONLY) {
        			baos.write(0x00);
        		}
        		else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
        			baos.write(0x01);
        		}
        		else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
        			baos.write(0x02);
        		}
        	}
        	
        	if (!sendCommand(new CommandResponse((byte)0x5C, baos.toByteArray()))) {
        		notifyError(Error.DEVICE_BUSY, "");
        	}
    	}
    	else {
    		notifyError(Error.INPUT_INVALID, "");
    	}
    }
    public void disableInputAmount() {
    	Logger.debug("[BBDeviceController] [disableInputAmount]");
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.disableInputAmount();
    		return;
    	}
    	
    	if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	// Cleared before sending, like the enable path. The payload is just the prefix and 0x01.
    	amountInputEnabled = false;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(commandPrefix); // command prefix
    	baos.write(0x01); // 01: disabled
    	if (!sendCommand(new CommandResponse((byte)0x5C, baos.toByteArray())))
    		notifyError(Error.DEVICE_BUSY, "");
    }
    public void updateAID(Hashtable<String, String> data) {
    	Logger.debug("[BBDeviceController] [updateAID] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "updateAID is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.updateAID(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void updateGprsSettings(Hashtable<String, String> data) {
    	Logger.debug("[BBDeviceController] [updateGprsSettings] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.updateGprsSettings(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void updateTerminalSetting(String tlv) {
    	Logger.debug("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.updateTerminalSetting(tlv);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.updateTerminalSetting(tlv);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	// Limit of 480 hex characters, which is 240 bytes. The length must be even so every byte
    	// has two digits.
    	if (tlv.length() > 480) {
    		notifyError(Error.INPUT_OUT_OF_RANGE, "");
    		return;
    	}
    	else if (tlv.length()%2 != 0) {
    		notifyError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	else if (!HexUtil.isHexString(tlv)) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
    	
    	Hashtable<String, String> dataInHashtable = TlvParser.parse(tlv);
    	// Exactly one TLV is accepted. More than one is an input error, while an empty parse is
    	// reported through the terminal-setting result callback instead.
    	if (dataInHashtable.size() > 1) {
    		notifyError(Error.INPUT_INVALID, "Multiple TLV");
    		return;
    	}
    	else if (dataInHashtable.size() == 0) {
    		notifyUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
    		return;
    	}
    	
    	Object[] temp = dataInHashtable.keySet().toArray();
    	Arrays.sort(temp);
    	for (Object obj : temp) {
    		String tag = ((String)obj).toString();
    		int val = 0;
			try {
				val = Integer.parseInt(tag, 16);
			} catch (Exception e) {
	    		notifyError(Error.INPUT_INVALID, "");
			}
    		// Only these tags, or tags in DF8400..DF847F, may be written. Listed tags without a
    		// length check below accept a value of any length.
    		if (tag.equalsIgnoreCase("9F01")
    		        ||tag.equalsIgnoreCase("9F1A") 
    		        ||tag.equalsIgnoreCase("5F2A")
    		        ||tag.equalsIgnoreCase("5F36")
    		        ||tag.equalsIgnoreCase("9F4E")
    		        ||tag.equalsIgnoreCase("9F16") 
    		        ||tag.equalsIgnoreCase("9F1C")
    		        ||tag.equalsIgnoreCase("DF8238") 
    		        ||tag.equalsIgnoreCase("DF8272")
    		        ||tag.equalsIgnoreCase("DF8273") 
    		        ||tag.equalsIgnoreCase("DF8274")
    		        ||tag.equalsIgnoreCase("DF8275") 
    		        ||tag.equalsIgnoreCase("DF8276")
    		        ||tag.equalsIgnoreCase("DF8277") 
    		        ||tag.equalsIgnoreCase("DF8367")
    		        ||tag.equalsIgnoreCase("DF8370")
    		        ||tag.equalsIgnoreCase("DF837B")
					||tag.equalsIgnoreCase("DFDF02")
					||tag.equalsIgnoreCase("DFDF05")
					||tag.equalsIgnoreCase("DFDF45")
					||tag.equalsIgnoreCase("DFDF46"))
			{
				String tagData = dataInHashtable.get(tag);
				// Lengths are counted in hex characters, twice the byte count: 9F01 needs 12
				// characters, which is 6 bytes.
				if (tag.equalsIgnoreCase("9F01")) { 
					// Acquirer Identifier
					if (tagData.length() != 12) {
						notifyError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");	
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F1A")) { 
					// Terminal Country Code
					if (tagData.length() != 4) {
						notifyError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("5F2A")) { 
					// Transaction Currency Code
					if (tagData.length() != 4) {
						notifyError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("5F36")) { 
					// Transaction Currency Exponent
					if (tagData.length() != 2) {
						notifyError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F16")) { 
					// Merchant Identifier
					if (tagData.length() != 30) {
						notifyError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("9F1C")) { 
					// Terminal Identification
					if (tagData.length() != 16) {
						notifyError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF8367")) { 
					if (tagData.length() != 2) {
						notifyError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF8370")) { 
					if (tagData.length() != 2 && tagData.length() != 8) {
						notifyError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
						return;
					}
				}
				else if (tag.equalsIgnoreCase("DF837B")) { 
					if (tagData.length() != 2) {
						notifyError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
						return;
					}
				}
			}
			else {
				// any other tag must lie within DF8400 to DF847F
				if (!(val >= 0xDF8400 && val <= 0xDF847F)) {
					// Rejection for a tag outside the allowed set is reported as a setting status,
					// not through notifyError.
					notifyUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}
    	}
    	if( !HexUtil.isHexString( tlv ) ) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] data = HexConverter.hexToBytes( tlv );
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(commandPrefix); // command prefix
    	// Prefix followed by the raw TLV bytes, unchanged.
    	baos.write(data, 0, data.length);
    	
    	// The response handler is reset before every 0x46 send. The read path does the same before
    	// 0x48.
    	audioWorker.reset();
    	if (!sendCommand(new CommandResponse((byte)0x46, baos.toByteArray())))
    		notifyError(Error.DEVICE_BUSY, "");
    }
    public void updateWiFiSettings(Hashtable<String, String> data) {
    	Logger.debug("[BBDeviceController] [updateWiFiSettings] data : " + data);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.updateWiFiSettings(data);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void readAID(String appIndex) {
    	Logger.debug("[BBDeviceController] [readAID] appIndex : " + appIndex);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "readAID is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.readAID(appIndex);
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void readGprsSettings() {
    	Logger.debug("[BBDeviceController] [readGprsSettings]");
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.readGprsSettings();
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    public void readTerminalSetting(String tag) {
    	Logger.debug("[BBDeviceController] [readTerminalSetting] tag : " + tag);
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		audioChannel.readTerminalSetting(tag);
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.readTerminalSetting(tag);
    		return;
    	}
    	else if (connectionMode == ConnectionModeInternal.AUDIO){
    		if (!audioDriver.isDevicePresent()) {
    			notifyNoAudioDeviceDetected();
    			return;
    		}
    	}
    	
    	// The tag must be non-empty, even-length hex, and must split into exactly one tag.
    	if ((tag.length() == 0 || tag.length() % 2 != 0)) {
    		notifyError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	else if (!HexUtil.isHexString(tag)) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
    	
    	List<String> tagList = HexUtil.splitTags(tag);
    	if (tagList.size() > 1) {
    		notifyError(Error.INPUT_INVALID, "Multiple Tags");
    		return;
    	}
    	else if (tagList.size() == 0) {
    		// No tags found is reported as TLV_INCORRECT with an empty value, not as an error.
    		notifyReadTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT, "");
    		return;
    	}
    	
    	int val = 0;
		try {
			val = Integer.parseInt(tag, 16);
		} catch (Exception e) {
    		notifyError(Error.INPUT_INVALID, "");
		}
	
	
		// This readable set adds 9F33 and 9F35 to the writable set in updateTerminalSetting, so
		// those two can be read but not written.
		if (	tag.equalsIgnoreCase("9F01") 
				||tag.equalsIgnoreCase("9F1A")
				||tag.equalsIgnoreCase("5F2A")
				||tag.equalsIgnoreCase("5F36")
				||tag.equalsIgnoreCase("9F4E")
				||tag.equalsIgnoreCase("9F16")
				||tag.equalsIgnoreCase("9F1C")
				||tag.equalsIgnoreCase("DF8238")
				||tag.equalsIgnoreCase("DF8272")
				||tag.equalsIgnoreCase("DF8273")
				||tag.equalsIgnoreCase("DF8274")
				||tag.equalsIgnoreCase("DF8275")
				||tag.equalsIgnoreCase("DF8276")
				||tag.equalsIgnoreCase("DF8277")
				||tag.equalsIgnoreCase("9F33")
				||tag.equalsIgnoreCase("9F35")
				||tag.equalsIgnoreCase("DF8367")
				||tag.equalsIgnoreCase("DF8370")
				||tag.equalsIgnoreCase("DF837B")
				||tag.equalsIgnoreCase("DFDF02")
				||tag.equalsIgnoreCase("DFDF05")
				||tag.equalsIgnoreCase("DFDF45")
				||tag.equalsIgnoreCase("DFDF46"))
		{
		}	
	else {
		// any other tag must lie within DF8400 to DF847F
		if (val >= 0xDF8400 && val <= 0xDF847F) {
		}
		else {
			notifyReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, "");
			return;
		}
	}
    	
		if( !HexUtil.isHexString( tag ) ) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] data = HexConverter.hexToBytes( tag );
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(commandPrefix); // command prefix
    	// Payload is the prefix followed by the single tag's bytes.
    	baos.write(data, 0, data.length);
    	
    	audioWorker.reset();
		if (!sendCommand(new CommandResponse((byte)0x48, baos.toByteArray())))
    		notifyError(Error.DEVICE_BUSY, "");
    }
    public void readWiFiSettings() {
    	Logger.debug("[BBDeviceController] [readWiFiSettings]");
    	
    	if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
    		notifyError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
    		return;
    	}
    	else if (bbdevice001Active) {
    		bleDriver.readWiFiSettings();
    		return;
    	}
    	
		notifyError(Error.CMD_NOT_AVAILABLE, "");
    }
    
}
