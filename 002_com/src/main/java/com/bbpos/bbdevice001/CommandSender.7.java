/*
 * Builds device commands on worker threads and passes them to a shared communication link. Each
 * public entry point starts its own thread, checks the link and the controller in a fixed order,
 * encodes the caller's Hashtable or CAPK entry as a hex string of tag-length-value fields, and
 * hands the bytes to commLink.send inside a Command stored in the static pendingCommand. Errors
 * and refusals are reported through the static controller rather than thrown. When
 * DeviceController.capkCallback is set, every command is refused except loadCapk, which hands its
 * record to that callback.
 */
package com.bbpos.bbdevice001;

import com.bbpos.audio.CapkCallback;
import com.bbpos.audio.CapkRecord;
import java.util.Hashtable;
import java.util.List;

/**
 * Every method returns at once, and its outcome arrives later through controller callbacks.
 * Because the link, controller and pendingCommand are static, all instances and all worker threads
 * share them, and the methods take no lock before writing them.
 */
final class CommandSender {
    
    /**
     * Receives every error report and not-ready notice from the worker threads, so it must be set
     * before any method here is called.
     */
    static DeviceController controller;
    /**
     * Transport checked first by every method. When it is null, each method reports
     * COMM_LINK_UNINITIALIZED and sends nothing.
     */
    static CommLink commLink;
    
    protected static String pendingData = "";
    protected static boolean awaitingResponse = false;
    /**
     * Overwritten just before each send with the Command being sent. Concurrent calls replace each
     * other's value, so whichever thread assigns last wins.
     */
    static Command pendingCommand;
    static int packetCounter;
    
    private static String dataBuffer = "";
    
    protected List<CapkEntry> pendingCommands = null;
    
    private static String[] commandNames;
    
    /**
     * Sends CommandCodes.DEFAULT_COMMAND with no payload, after the same four guards that the
     * other setters use.
     */
    protected final void sendDefaultCommand() {
        // The checks and the send run off the caller's thread, so any failure is seen only through
        // controller.reportError or controller.onNotReady.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Guard order matters: link present, controller ready, audio device detected, then
                // no capkCallback. Each later check dereferences commLink, so this null test must
                // come first.
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                
                // A controller that is not ready gets onNotReady instead of an error code, and the
                // command is dropped.
                if(!controller.isReady()) {
                    controller.onNotReady();
                    return;
                }
                
                // Only an audio channel whose device is not yet marked ready triggers a detection
                // attempt. Other channel types skip straight to the capkCallback check.
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.deviceReady && DeviceController.capkCallback == null) {
                    commLink.detectDevice();
                    // If detection leaves deviceReady false, the method returns without reporting
                    // anything itself.
                    if (!commLink.deviceReady && DeviceController.capkCallback == null) {
                        return;
                    }
                }
                
                // With a capkCallback registered, this command is refused with CMD_NOT_SUPPORT.
                // Only loadCapk has a path for that mode.
                if (DeviceController.capkCallback != null) {
                    controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                
                // The resend count is reset to 0 before every command in this class is sent.
                setCommandState(0);
                
                // Both byte arguments are 0 in every Command built in this class. Here the payload
                // is null rather than an empty array.
                pendingCommand = new Command(CommandCodes.DEFAULT_COMMAND, (byte)0, (byte)0, null);
                commLink.send(pendingCommand);
            }
        }).start();
    }
    
    /**
     * Encodes up to two optional entries, nfcCardDetectionTimeout and nfcOperationMode, into one
     * payload for SET_NFC_TIMEOUTS.
     */
    protected final void setNfcTimeouts(final Hashtable<String, Object> timeouts) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                
                if(!controller.isReady()) {
                    controller.onNotReady();
                    return;
                }
                
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.deviceReady && DeviceController.capkCallback == null) {
                    commLink.detectDevice();
                    if (!commLink.deviceReady && DeviceController.capkCallback == null) {
                        return;
                    }
                }
                
                if (DeviceController.capkCallback != null) {
                    controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                
                // Fields are appended in the order of the if-blocks below, not in Hashtable order.
                // The payload layout is therefore fixed whatever order the caller inserted the
                // keys.
                String data = "";
                
                // The whole encoding sits in a try block. A null timeouts table makes
                // Hashtable.get throw NullPointerException, and that lands in the catch as
                // INPUT_INVALID.
                try {
                    Object obj;
                    
                    // A missing key is skipped silently. Only a present value that HexUtil.toTlv
                    // cannot encode (null result) is treated as an error.
                    if ((obj = timeouts.get("nfcCardDetectionTimeout")) != null) {
                        String tmp;
                        // An error on the second key discards anything already encoded for the
                        // first, because the method returns before sending.
                        if ((tmp = HexUtil.toTlv(obj, "DF60")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    if ((obj = timeouts.get("nfcOperationMode")) != null) {
                        String tmp;
                        if ((tmp =  HexUtil.toTlv(obj, "DF8361")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                } catch (Exception e) {
                    // Any exception from lookup or encoding is reported as INPUT_INVALID with an
                    // empty message, the same code used for a null toTlv result.
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                }
                
                setCommandState(0);
                
                // Having neither key present is not an error in this method, unlike
                // setEmvParameters. The command is still built from whatever data holds and sent.
                pendingCommand = new Command(CommandCodes.SET_NFC_TIMEOUTS, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                commLink.send(pendingCommand);
            }
        }).start();
    }
    
    /**
     * Encodes the optional pinEntryTimeout, randomNumber and pan values as DF61, CA and DF03
     * fields, in that order, for SET_PIN_ENTRY_PARAMETERS.
     */
    protected final void setPinEntryParameters(final Hashtable<String, Object> parameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                
                if(!controller.isReady()) {
                    controller.onNotReady();
                    return;
                }
                
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.deviceReady && DeviceController.capkCallback == null) {
                    commLink.detectDevice();
                    if (!commLink.deviceReady && DeviceController.capkCallback == null) {
                        return;
                    }
                }
                
                if (DeviceController.capkCallback != null) {
                    controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                
                String data = "";
                try {
                    Object obj;
                    
                    // The per-key pattern matches setNfcTimeouts: absent keys are skipped, and a
                    // null toTlv result aborts the whole command.
                    if ((obj = parameters.get("pinEntryTimeout")) != null) {
                        String tmp =  HexUtil.toTlv(obj, "DF61");
                        if (tmp == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    if ((obj = parameters.get("randomNumber")) != null) {
                        String tmp =  HexUtil.toTlv(obj, "CA");
                        if (tmp == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    if ((obj = parameters.get("pan")) != null) {
                        String tmp =  HexUtil.toTlv(obj, "DF03");
                        if (tmp == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                } catch (Exception e) {
                    // A null parameters table also ends here, since the first get is inside the
                    // try.
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                }
                
                setCommandState(0);
                
                // The payload is the concatenation of the encoded fields converted by
                // HexUtil.hexToBytes. If no key matched, the command still goes out.
                pendingCommand = new Command(CommandCodes.SET_PIN_ENTRY_PARAMETERS, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                commLink.send(pendingCommand);
            }
        }).start();
    }
    
    /**
     * Encodes numOfReceipt (DF19) and reprintTimeout (DF62) for SET_RECEIPT_PARAMETERS, using the
     * same skip-if-absent, abort-on-null rules.
     */
    protected final void setReceiptParameters(final Hashtable<String, Object> parameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                
                if(!controller.isReady()) {
                    controller.onNotReady();
                    return;
                }
                
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.deviceReady && DeviceController.capkCallback == null) {
                    commLink.detectDevice();
                    if (!commLink.deviceReady && DeviceController.capkCallback == null) {
                        return;
                    }
                }
                
                if (DeviceController.capkCallback != null) {
                    controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                
                String data = "";
                try {
                    Object obj;
                    
                    if ((obj = parameters.get("numOfReceipt")) != null) {
                        String tmp =  HexUtil.toTlv(obj, "DF19");
                        if (tmp == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    if ((obj = parameters.get("reprintTimeout")) != null) {
                        String tmp =  HexUtil.toTlv(obj, "DF62");
                        if (tmp == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                } catch (Exception e) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                }
                
                setCommandState(0);
                
                // Field order in the payload is numOfReceipt then reprintTimeout, because that is
                // the order of the blocks above.
                pendingCommand = new Command(CommandCodes.SET_RECEIPT_PARAMETERS, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                commLink.send(pendingCommand);
            }
        }).start();
    }
    
    /**
     * Encodes a single optional nfcCardRemovalTimeout for SET_NFC_CARD_REMOVAL_TIMEOUT.
     */
    protected final void setNfcCardRemovalTimeout(final Hashtable<String, Object> parameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                
                if(!controller.isReady()) {
                    controller.onNotReady();
                    return;
                }
                
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.deviceReady && DeviceController.capkCallback == null) {
                    commLink.detectDevice();
                    if (!commLink.deviceReady && DeviceController.capkCallback == null) {
                        return;
                    }
                }
                
                if (DeviceController.capkCallback != null) {
                    controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                
                String data = "";
                
                try {
                    Object obj;
                    
                    // Uses the same tag string, DF60, that setNfcTimeouts uses for
                    // nfcCardDetectionTimeout. Only the command code passed below differs.
                    if ((obj = parameters.get("nfcCardRemovalTimeout")) != null) {
                        String tmp;
                        if ((tmp = HexUtil.toTlv(obj, "DF60")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                } catch (Exception e) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                }
                
                setCommandState(0);
                
                // Without the key, data stays empty and the command is sent with that payload.
                pendingCommand = new Command(CommandCodes.SET_NFC_CARD_REMOVAL_TIMEOUT, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                commLink.send(pendingCommand);
            }
        }).start();
    }
    
    /**
     * Sends one CAPK entry to the device, or passes it to DeviceController.capkCallback when that
     * callback is registered. Only the device path validates the entry.
     */
    protected final void loadCapk(final CapkEntry capk) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                
                if(!controller.isReady()) {
                    controller.onNotReady();
                    return;
                }
                
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.deviceReady && DeviceController.capkCallback == null) {
                    commLink.detectDevice();
                    if (!commLink.deviceReady && DeviceController.capkCallback == null) {
                        return;
                    }
                }
                
                // This is the one method that serves capkCallback mode instead of refusing it. It
                // copies the entry into a CapkRecord and returns without touching pendingCommand
                // or the link.
                if (DeviceController.capkCallback != null) {
                    CapkCallback callback = DeviceController.capkCallback;
                    CapkRecord record = null;
                    // A null capk reaches callback.loadCapk as a null record. Otherwise all seven
                    // fields are copied one by one, so the callback receives a CapkRecord and
                    // never the CapkEntry itself.
                    if (capk != null) {
                        record = new CapkRecord();
                        record.checksum = capk.checksum;
                        record.valueDf824d = capk.valueDf824d;
                        record.keyIndex = capk.keyIndex;
                        record.valueDf824a = capk.valueDf824a;
                        record.valueDf824e = capk.valueDf824e;
                        record.valueDf824b = capk.valueDf824b;
                        record.valueDf8250 = capk.valueDf8250;
                    }
                    callback.loadCapk(record);
                    
                    return;
                }
                
                // Format validation comes before the checksum test, so the checksum is only
                // computed for an entry HexUtil.isValidCapk accepts.
                if(!HexUtil.isValidCapk(capk)) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid input. CAPK format error");
                    return;
                }
                
                // The checksum computed from the entry must match capk.checksum regardless of
                // letter case. For example, a stored "ab12…" matches a computed "AB12…".
                if(!HexUtil.computeCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid input. CAPK checksum error");
                    return;
                }
                
                // The fields are encoded in a fixed order: checksum (DF824F), DF824D, keyIndex
                // (9F22), DF824A, DF824E, DF824B, DF8250. A null field is left out of the payload
                // instead of failing.
                String data = "";
                try {
                    Object obj;
                    
                    // Each field is read into an Object so the same null test and toTlv call serve
                    // every field type.
                    obj = capk.checksum;
                    if (obj != null) {
                        String tmp;
                        if ((tmp = HexUtil.toTlv(obj, "DF824F")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    obj = capk.valueDf824d;
                    if (obj != null) {
                        String tmp;
                        if ((tmp = HexUtil.toTlv(obj, "DF824D")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    obj = capk.keyIndex;
                    if (obj != null) {
                        String tmp;
                        if ((tmp = HexUtil.toTlv(obj, "9F22")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    obj = capk.valueDf824a;
                    if (obj != null) {
                        String tmp;
                        if ((tmp = HexUtil.toTlv(obj, "DF824A")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    obj = capk.valueDf824e;
                    if (obj != null) {
                        String tmp;
                        if ((tmp = HexUtil.toTlv(obj, "DF824E")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    obj = capk.valueDf824b;
                    if (obj != null) {
                        String tmp;
                        if ((tmp = HexUtil.toTlv(obj, "DF824B")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                    obj = capk.valueDf8250;
                    if (obj != null) {
                        String tmp;
                        if ((tmp = HexUtil.toTlv(obj, "DF8250")) == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        data = data + tmp;
                    }
                    
                } catch (Exception e) {
                    // Any exception during encoding is reported as INPUT_INVALID, as in the other
                    // setters, and no partial payload is sent.
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                }
                
                setCommandState(0);
                
                // When this line is reached, the entry has passed both validation checks and every
                // non-null field has encoded.
                pendingCommand = new Command(CommandCodes.LOAD_CAPK, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                commLink.send(pendingCommand);
            }
        }).start();
    }
    
    /**
     * Encodes selected EMV application values, given as hex strings, into tag-length-value fields.
     * Unlike the other setters, this method has no try block.
     */
    protected final void setEmvParameters(final Hashtable<String, String> parameters) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                
                if(!controller.isReady()) {
                    controller.onNotReady();
                    return;
                }
                
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.deviceReady && DeviceController.capkCallback == null) {
                    commLink.detectDevice();
                    if (!commLink.deviceReady && DeviceController.capkCallback == null) {
                        return;
                    }
                }
                
                if (DeviceController.capkCallback != null) {
                    controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                
                // Each field is the tag, then HexUtil.encodeLength of the value's byte count (hex
                // length / 2), then the value itself.
                String data = "";
                
                // The appIndex value is forced to exactly 8 hex digits (4 bytes) before it is
                // encoded.
                if (parameters.containsKey("appIndex")) {
                    String tmp =  parameters.get("appIndex");
                    // A longer value keeps only its last 8 digits. For example, "1234567890"
                    // becomes "34567890".
                    if(tmp.length() > 8) {
                        tmp = tmp.substring(tmp.length() - 8);
                    }
                    // A shorter value is left-padded with zeros. For example, "123" becomes
                    // "00000123", giving encodeLength(4) followed by the padded digits.
                    while (tmp.length() < 8) {
                        tmp = "0" + tmp;
                    }
                    // After the padding above, the length passed to encodeLength is always 4 here.
                    data += "DF837C" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                // The aid key is the one key checked for empty.
                if (parameters.containsKey("aid")) {
                    String tmp =  parameters.get("aid");
                    // An empty aid is replaced by 32 'F' digits, a 16-byte value, so the field is
                    // never sent with zero length.
                    if(tmp == null || tmp.equalsIgnoreCase("")) {
                        tmp = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
                    }
                    // Other values are appended exactly as given, with no check that they contain
                    // only hex digits or have an even length.
                    data += "9F06" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                // The remaining keys each map to one fixed tag and are appended in source order:
                // appVersion, terminalFloorLimit, the three contact TAC values, TDOL, DDOL, then
                // the contactless limits and TAC values.
                if (parameters.containsKey("appVersion")) {
                    String tmp =  parameters.get("appVersion");
                    data += "9F09" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                // The value from parameters.get is used directly. Because containsKey was checked
                // first, it is present.
                if (parameters.containsKey("terminalFloorLimit")) {
                    String tmp =  parameters.get("terminalFloorLimit");
                    data += "9F1B" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactTACDefault")) {
                    String tmp =  parameters.get("contactTACDefault");
                    data += "DF8120" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactTACDenial")) {
                    String tmp =  parameters.get("contactTACDenial");
                    data += "DF8121" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactTACOnline")) {
                    String tmp =  parameters.get("contactTACOnline");
                    data += "DF8122" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("defaultTDOL")) {
                    String tmp =  parameters.get("defaultTDOL");
                    data += "97" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("defaultDDOL")) {
                    String tmp =  parameters.get("defaultDDOL");
                    data += "9F49" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                // The contactless keys follow the same pattern: a tag, a byte count, then the
                // value string.
                if (parameters.containsKey("contactlessTransactionLimit")) {
                    String tmp =  parameters.get("contactlessTransactionLimit");
                    data += "DF24" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactlessCVMRequiredLimit")) {
                    String tmp =  parameters.get("contactlessCVMRequiredLimit");
                    data += "DF26" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactlessFloorLimit")) {
                    String tmp =  parameters.get("contactlessFloorLimit");
                    data += "DF23" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactlessTACDefault")) {
                    String tmp =  parameters.get("contactlessTACDefault");
                    data += "DF20" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactlessTACDenial")) {
                    String tmp =  parameters.get("contactlessTACDenial");
                    data += "DF21" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactlessTACOnline")) {
                    String tmp =  parameters.get("contactlessTACOnline");
                    data += "DF22" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                if (parameters.containsKey("contactlessTransactionLimitODCV")) {
                    String tmp =  parameters.get("contactlessTransactionLimitODCV");
                    data += "DF25" + HexUtil.encodeLength(tmp.length() / 2) + tmp;
                }
                
                // This method never sends an empty payload: if no key was matched, it reports
                // INPUT_INVALID. Unlike the other setters, it hands the hex to sendData
                // rather than building a Command here.
                if(!data.equalsIgnoreCase("")) {
                    sendData(data);
                    return;
                } else {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                }
            }
        }).start();
    }
    
    /**
     * Builds a SET_APN_SETTINGS payload from four required ASCII strings: operator, apn, username
     * and password. The result is nested as an E0 field containing a DF8238 field.
     */
    protected final void setApnSettings(final Hashtable<String, String> apn) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                
                if(!controller.isReady()) {
                    controller.onNotReady();
                    return;
                }
                
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.deviceReady && DeviceController.capkCallback == null) {
                    commLink.detectDevice();
                    if (!commLink.deviceReady && DeviceController.capkCallback == null) {
                        return;
                    }
                }
                
                if (DeviceController.capkCallback != null) {
                    controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                
                // All four keys are checked for presence before any length check, so a missing key
                // is reported by name even when another value is also invalid.
                if (!apn.containsKey("operator")) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Missing key \"operator\"");
                    return;
                }
                
                if (!apn.containsKey("apn")) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Missing key \"apn\"");
                    return;
                }
                
                if (!apn.containsKey("username")) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Missing key \"username\"");
                    return;
                }
                
                if (!apn.containsKey("password")) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Missing key \"password\"");
                    return;
                }
                
                // Operator length must be 1 to 63 characters. Zero and 64 or more each fail with
                // the same message.
                String tmp =  apn.get("operator");
                int len = tmp.length();
                if (len <= 0) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                    return;
                }
                if (len >= 64) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                    return;
                }
                
                String cmd = "";
                // The leading length byte counts the operator text plus the following 01 byte. For
                // example, "ABC" gives (byte)4.
                cmd += HexUtil.toHex((byte)(tmp.length() + 1)); // len
                // This literal byte sits between the operator length and the operator text. None
                // of the other three strings gets one.
                cmd += "01";
                
                tmp =  HexUtil.asciiToHex(tmp);
                cmd += tmp;
                
                // The apn value follows the same 1-to-63 range as the operator.
                tmp =  apn.get("apn");
                len = tmp.length();
                if (len <= 0) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                    return;
                }
                if (len >= 64) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                    return;
                }
                // Within the 1..63 range the (byte) cast keeps the value unchanged. The length
                // byte holds the plain character count, with no +1.
                cmd += HexUtil.toHex((byte)len);
                
                tmp =  HexUtil.asciiToHex(tmp);
                cmd += tmp;
                
                // Username and password have no minimum length, so an empty value is accepted and
                // encoded as a length byte of 0 with no text.
                tmp =  apn.get("username");
                len = tmp.length();
                // The upper limit of 63 keeps each length in one unsigned byte below 0x40.
                if (len >= 64) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
                    return;
                }
                // The order is fixed: operator, apn, username, password, each prefixed by its own
                // length byte.
                cmd += HexUtil.toHex((byte)len);
                
                tmp =  HexUtil.asciiToHex(tmp);
                cmd += tmp;
                
                tmp =  apn.get("password");
                len = tmp.length();
                if (len >= 64) {
                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
                    return;
                }
                cmd += HexUtil.toHex((byte)len);
                
                tmp =  HexUtil.asciiToHex(tmp);
                cmd += tmp;
                
                String data = "";
                
                // The whole block is wrapped as one DF8238 field, whose length is cmd.length() /
                // 2, the number of bytes the hex represents.
                data += "DF8238" + HexUtil.encodeLength(cmd.length() / 2) + cmd;
                
                cmd = data;
                
                // That field is wrapped again in an E0 field. The outer length therefore covers
                // the DF8238 tag, its length bytes and the block.
                data = "E0" + HexUtil.encodeLength(cmd.length() / 2) + cmd;
                
                setCommandState(0);
                
                // Only a table that passes every check reaches this line. Each failed check
                // returns before the command state is reset or anything is sent.
                pendingCommand = new Command(CommandCodes.SET_APN_SETTINGS, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                commLink.send(pendingCommand);
            }
        }).start();
    }
}
