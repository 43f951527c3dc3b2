package com.bbpos.bbdevice001;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Builds device commands as hex TLV strings and sends them over the shared link. All state is
 * static, so every instance shares one controller, one link and one lastCommand. Each command runs
 * on its own new thread, and whichever sends last replaces lastCommand.
 */
class CancelChecker {
    private static CalibrationListener controller;
    private static DataListener link;
    protected static String commandText = "";
    protected static String cardholderText = "";
    private static Packet lastCommand;
    private static Packet pendingCommand;
    private static int retryCount2;
    protected static boolean amountSet = false;
    protected static boolean busy = false;
    private static boolean pinPending = false;
    /**
     * Holds the amount TLV that startTransaction built in audio mode until startEmvTransaction
     * appends it. An empty string means nothing is pending.
     */
    private static String lastErrorMessage = "";
    private static boolean cashbackPending = false;
    private static String[] errorNames;
    private static String[] hexCommands;
    private static byte[] firmwareImage;

    protected int retryCount = 0;

    protected void sendDeFlag(final boolean b, final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String tmp;
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.isSessionStarted()) {
                    controller.reportSessionNotStarted();
                    return;
                } else if(link.getConnectionMode() == CalibrationListener.AudioMode.AUDIO && !link.ready && CalibrationListener.delegate == null){
                    link.initAudio();
                    if (!link.ready && CalibrationListener.delegate == null) {
                        return;
                    }
                }

                // When a delegate is set it handles the whole command, and this class builds and
                // sends no packet.
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendDeFlag(b, s);
                    return;
                }

                String data = "";
                // True encodes 00 and false encodes 01 as a one-byte DE value. So data always
                // starts with DE, the length for 1 byte, then 00 or 01.
                if (b) tmp = "00"; else tmp ="01";
                data+="DE"+BytesToText.lengthToHex(tmp.length()/2)+tmp;

                // check if s is valid
                if (!BytesToText.isHexString(s)) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                } else {
                    // An empty s sends only the DE tag. A non-empty s must also parse as at least
                    // one TLV, or INVALID_TLV_FORMAT is reported and nothing is sent.
                    if (s != null && !s.equals("")) {
                        // check if s is TLV
                        if (TlvParser.parse(s).size() == 0) {
                            controller.reportTerminalSettingResult(CalibrationListener.TerminalSettingOutcome.INVALID_TLV_FORMAT);
                            return;
                        } else {
                            // s goes into DF3B unchanged, and its length is counted in bytes as
                            // s.length()/2. For example, 10 hex characters give a length of 5.
                            data += "DF3B" + BytesToText.lengthToHex(s.length() / 2) + s;
                        }
                    }

                    // retryCount2 restarts at zero for each newly built lastCommand. Every command
                    // method resets it before assigning lastCommand and sending.
                    retryCount2 = 0;
                    lastCommand = new Packet(CommandCodes.cmd822A, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                    link.sendPacket(lastCommand);
                }
            }
        }).start();
    }

    protected void sendTagDf3b(final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.isSessionStarted()) {
                    controller.reportSessionNotStarted();
                    return;
                } else if(link.getConnectionMode() == CalibrationListener.AudioMode.AUDIO && !link.ready && CalibrationListener.delegate == null){
                    link.initAudio();
                    if (!link.ready && CalibrationListener.delegate == null) {
                        return;
                    }
                }

                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendTagDf3b(s);
                    return;
                }

                String formatId_hex = s;
                if (formatId_hex == null) formatId_hex = "";

                // If HEX input is invalid, return error
                if (formatId_hex.equals("") || BytesToText.isHexString(formatId_hex)) {
                    String data = "";
                    data+="DF3B"+BytesToText.lengthToHex(formatId_hex.length()/2) + formatId_hex;

                    retryCount2 = 0;
                    lastCommand = new Packet(CommandCodes.cmd8218, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                    link.sendPacket(lastCommand);
                } else {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                }
            }
        }).start();
    }

    protected void sendDd04Command(final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.isSessionStarted()) {
                    controller.reportSessionNotStarted();
                    return;
                } else if(link.getConnectionMode() == CalibrationListener.AudioMode.AUDIO && !link.ready && CalibrationListener.delegate == null){
                    link.initAudio();
                    if (!link.ready && CalibrationListener.delegate == null) {
                        return;
                    }
                }

                // This command has no delegate equivalent, so with a delegate it is refused with
                // CMD_NOT_SUPPORT.
                if (CalibrationListener.delegate != null) {
                    controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String data = s;
                if (data == null) data = "";

                // If HEX input is invalid, return error
                if (data.equals("") || BytesToText.isHexString(data)) {
                    // The payload follows a fixed DD04 prefix with no length field of its own. For
                    // example, "AB" gives "DD0400000000AB", which is seven bytes.
                    data = "DD0400000000" + data;

                    retryCount2 = 0;
                    lastCommand = new Packet(CommandCodes.cmd8300, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                    link.sendPacket(lastCommand);
                } else {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                }

            }
        }).start();
    }

    protected void sendPinInput(final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.isSessionStarted()) {
                    controller.reportSessionNotStarted();
                    return;
                } else if(link.getConnectionMode() == CalibrationListener.AudioMode.AUDIO && !link.ready && CalibrationListener.delegate == null){
                           link.initAudio();
                           if (!link.ready && CalibrationListener.delegate == null) {
                                   return;
                           }
                }

                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendPinInput(s);
                    return;
                }

                // Only 4 to 12 decimal digits pass. Null fails here instead of throwing. Any other
                // input reports INPUT_INVALID and then calls sendSelectCommand on this worker
                // thread in place of sending DF28.
                if (s != null && Pattern.matches("\\d{4,12}", s)) {
                    // one byte per digit
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (int i=0; i<s.length(); i++) {
                        // Each digit becomes one byte holding its value 0 to 9, not its ASCII
                        // code. For example, "1234" becomes 01 02 03 04, and the payload is DF28,
                        // then the length for 4 bytes, then "01020304".
                        baos.write(Integer.parseInt(s.substring(i,i+1)));
                    }
                    String data = "";
                    String digits = BytesToText.bytesToHex(baos.toByteArray());
                    data+="DF28"+BytesToText.lengthToHex(digits.length()/2)+digits;

                    retryCount2 = 0;
                    lastCommand = new Packet(CommandCodes.cmd8214, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                    link.sendPacket(lastCommand);
                } else {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    sendSelectCommand();
                }
            }
        }).start();
    }

    protected void sendRawBytes(final byte[] data) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.isSessionStarted()) {
                    controller.reportSessionNotStarted();
                    return;
                } else if(link.getConnectionMode() == CalibrationListener.AudioMode.AUDIO && !link.ready && CalibrationListener.delegate == null){
                    link.initAudio();
                    if (!link.ready && CalibrationListener.delegate == null) {
                        return;
                    }
                }
                if (CalibrationListener.delegate != null) {
                    controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // The image is kept in a static field shared by all instances. A new call replaces
                // it before block 0 is sent.
                firmwareImage = data;
                sendFirmwareBlock(0);
            }
        }).start();
    }

    protected void sendTerminalTime(final String s) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.isSessionStarted()) {
                    controller.reportSessionNotStarted();
                    return;
                } else if(link.getConnectionMode() == CalibrationListener.AudioMode.AUDIO && !link.ready && CalibrationListener.delegate == null){
                           link.initAudio();
                           if (!link.ready && CalibrationListener.delegate == null) {
                                   return;
                           }
                }
                if (CalibrationListener.delegate != null) {
                    CalibrationListener.delegate.sendTerminalTime(s);
                    return;
                }

                byte[] bs;
                // Exactly 12 characters are required, which gives six bytes. The length is checked
                // before parsing, so a short string never leaves part of the array unfilled.
                if (s.length() != 12) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                try {
                    bs = new byte[s.length() / 2];
                    for (int i=0; i<s.length()-1; i+=2) {
                        // Each pair is parsed as a decimal number and stored as its binary value,
                        // not as BCD. So "10" becomes 0x0A and "59" becomes 0x3B, and
                        // "101010101010" is sent as 0A0A0A0A0A0A. A non-digit pair throws
                        // NumberFormatException and ends in the catch below. A pair such as "-1"
                        // parses, and the mask turns it into 0xFF.
                        bs[i/2] = (byte) (Integer.parseInt(s.substring(i, i+2)) & 0xff);
                    }
                } catch (Exception e) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    return;
                }
                String data = "";
                String time = BytesToText.bytesToHex(bs);
                data+="DF04"+BytesToText.lengthToHex(time.length()/2)+time;

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8114, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.sendPacket(lastCommand);
            }
        }).start();
    }

    /**
     * Validation and tag building run on the caller's thread so a result can be returned. False
     * means an error was already reported and nothing was sent or stored.
     */
    protected boolean startTransaction(Hashtable<String, Object> data) {
        if (link == null) {
            controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return false;
        } else if (!controller.isSessionStarted()) {
            controller.reportSessionNotStarted();
            return false;
        }

        String tags = "";
        try {
            Object amount = data.get("amount");
            Object cashbackAmount = data.get("cashbackAmount");
            if (amount == null && cashbackAmount == null) {
                controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                return false;
            }

            Object currencyCode = data.get("currencyCode");
            Object transactionType = data.get("transactionType");
            int[] cashbackNotSupported = new int[1];
            String tmp = BytesToText.buildAmountTags(amount, cashbackAmount, currencyCode, transactionType, cashbackNotSupported);
            // buildAmountTags reports failure by returning null. It flags unsupported cashback
            // through the one-element array, which must be read to choose CASHBACK_NOT_SUPPORTED
            // over INPUT_INVALID.
            if (tmp == null && cashbackNotSupported[0] == 1) {
                controller.reportError(CalibrationListener.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                return false;
            } else if(tmp == null){
                controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                return false;
            }
            tags += tmp;

            Object currencyCharacters = data.get("currencyCharacters");
            if (currencyCharacters != null) {
                tmp = BytesToText.buildTlv(currencyCharacters, "DF32");
                if (tmp == null) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    return false;
                }
                tags += tmp;
            }
        } catch (Exception e) {
            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
            return false;
        }

        // Amount tags go out at once as cmd8206 when cashbackPending is set or the link is not
        // audio. cashbackPending is cleared just before the send, so it applies to one transaction
        // only.
        if (cashbackPending || link.getConnectionMode() != CalibrationListener.AudioMode.AUDIO) {
            final String tmp = tags;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (link == null) {
                        controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    }
                    if (!controller.isSessionStarted()) {
                           controller.reportSessionNotStarted();
                    }

                    retryCount2 = 0;
                    lastCommand = new Packet(CommandCodes.cmd8206, (byte) 0, (byte) 0, BytesToText.hexToBytes(tmp));
                    cashbackPending = false;
                    link.sendPacket(lastCommand);
                }
            }).start();

        } else {
            // in audio mode the amount tags are kept and sent with the next EMV start
            lastErrorMessage = tags;
        }

        return true;
    }

    protected void abortCommand() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.isSessionStarted()) {
                    controller.reportSessionNotStarted();
                    return;
                } else if(link.getConnectionMode() == CalibrationListener.AudioMode.AUDIO && !link.ready && CalibrationListener.delegate == null){
                    link.initAudio();
                    if (!link.ready && CalibrationListener.delegate == null) {
                        return;
                    }
                }

                if (CalibrationListener.delegate != null) {
                controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                retryCount2 = 0;
                // The abort command carries no payload, so the packet is built with null data.
                lastCommand = new Packet(CommandCodes.cmd823A, (byte) 0, (byte) 0, null);
                link.sendPacket(lastCommand);
        }
        }).start();
    }

    protected void forwardAudioCommand(String s) {
        // While calibration is running this reports DEVICE_BUSY and neither forwards the command
        // nor restores settings.
        if (AudioCalibrator.running) {
            controller.reportError(CalibrationListener.ErrorCode.DEVICE_BUSY, "");
            return;
        } else if (CalibrationListener.delegate != null) {
            CalibrationListener.delegate.forwardAudioCommand(s);
        }
        AudioCalibrator.restoreSettings(s);
    }

    protected void startAudioSession() {
        if (link == null) {
            controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        } else if (link.getConnectionMode() != CalibrationListener.AudioMode.AUDIO) {
            controller.reportError(CalibrationListener.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (!controller.isSessionStarted()) {
            controller.reportSessionNotStarted();
            return;
        }

        if (CalibrationListener.delegate != null) {
            CalibrationListener.delegate.startAudioSession();
            return;
        }

        // The busy check happens on the caller's thread before the worker starts. runCalibration
        // itself runs on a new thread.
        if(AudioCalibrator.running){
            controller.reportError(CalibrationListener.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioCalibrator.runCalibration();
            }
        }).start();
    }

    protected void startEmvTransaction(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!controller.isSessionStarted()) {
                    controller.reportSessionNotStarted();
                    return;
                } else if(link.getConnectionMode() == CalibrationListener.AudioMode.AUDIO && !link.ready && CalibrationListener.delegate == null){
                    link.initAudio();
                    if (!link.ready && CalibrationListener.delegate == null) {
                        return;
                    }
                }
                if (CalibrationListener.delegate != null) {
                    // Conversion rewrites the caller's Hashtable in place. A value of the wrong
                    // enum type throws ClassCastException, which is reported as INPUT_INVALID
                    // without calling the delegate.
                    try {
                        Object obj;
                        obj = data.get("emvOption");
                        if (obj != null) {
                            data.put("emvOption", TypeConverter.convertStartMode((CalibrationListener.EmvStartOption) obj));
                        }

                        obj = data.get("checkCardMode");
                        if (obj != null) {
                            data.put("checkCardMode", TypeConverter.convertInputModeToLibrary((CalibrationListener.CardCheckMode) obj));
                        }

                        obj = data.get("transactionType");
                        if (obj != null) {
                            data.put("transactionType", TypeConverter.convertTransactionType((CalibrationListener.TransactionKind) obj));
                        }

                        CalibrationListener.delegate.startEmvTransaction(data);
                    } catch (Exception e) {
                        controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    }
                    return;
                }

                String tags = "";
                // DF39 for the current connection mode always comes first. The other tags follow
                // in the order they are appended below, not in the Hashtable's order.
                tags += BytesToText.buildTlv(DataListener.modeTags.get(link.getConnectionMode()), "DF39");

                try {
                    Object emvOption = data.get("emvOption");
                    // Each optional key follows one rule. An absent key is skipped, and a value
                    // that buildTlv cannot encode stops the whole command with INPUT_INVALID
                    // before anything is sent.
                    if (emvOption != null) {
                        String tmp = BytesToText.buildTlv(emvOption, "DF20");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object orderID = data.get("orderID");
                    if (orderID != null) {
                        String tmp = BytesToText.buildTlv(orderID, "DF21");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object randomNumber = data.get("randomNumber");
                    if (randomNumber != null) {
                        String tmp = BytesToText.buildTlv(randomNumber, "CA");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object epbRandomNumber = data.get("epbRandomNumber");
                    if (epbRandomNumber != null) {
                        String tmp = BytesToText.buildTlv(epbRandomNumber, "DF8321");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object checkCardMode = data.get("checkCardMode");
                    if (checkCardMode != null) {
                        String tmp = BytesToText.buildTlv(checkCardMode, "DF0E");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object checkCardTimeout = data.get("checkCardTimeout");
                    if (checkCardTimeout != null) {
                        String tmp = BytesToText.buildTlv(checkCardTimeout, "DF60");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object pinEntryTimeout = data.get("pinEntryTimeout");
                    if (pinEntryTimeout != null) {
                        String tmp = BytesToText.buildTlv(pinEntryTimeout, "DF61");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object selectApplicationTimeout = data.get("selectApplicationTimeout");
                    if (selectApplicationTimeout != null) {
                        String tmp = BytesToText.buildTlv(selectApplicationTimeout, "DF64");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object setAmountTimeout = data.get("setAmountTimeout");
                    if (setAmountTimeout != null) {
                        String tmp = BytesToText.buildTlv(setAmountTimeout, "DF65");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object onlineProcessTimeout = data.get("onlineProcessTimeout");
                    if (onlineProcessTimeout != null) {
                        String tmp = BytesToText.buildTlv(onlineProcessTimeout, "DF67");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object finalConfirmTimeout = data.get("finalConfirmTimeout");
                    if (finalConfirmTimeout != null) {
                        String tmp = BytesToText.buildTlv(finalConfirmTimeout, "DF68");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object amount = data.get("amount");
                    Object cashbackAmount = data.get("cashbackAmount");
                    // Explicit amount tags in data take precedence and discard any stored by
                    // startTransaction. Otherwise the stored tags are appended once and cleared,
                    // so a later transaction cannot reuse them.
                    if (amount != null || cashbackAmount != null) {
                        Object currencyCode = data.get("currencyCode");
                        Object transactionType = data.get("transactionType");
                        int[] cashbackNotSupported = new int[1];
                        String tmp = BytesToText.buildAmountTags(amount, cashbackAmount, currencyCode, transactionType, cashbackNotSupported);
        				if (tmp == null && cashbackNotSupported[0] == 1) {
                            controller.reportError(CalibrationListener.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                            return;
        				} else if(tmp == null){
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                        lastErrorMessage = "";
                    } else if (lastErrorMessage != null && !lastErrorMessage.equals("")) {
                        tags += lastErrorMessage; lastErrorMessage = "";
                    }

                    Object terminalTime = data.get("terminalTime");
                    if (terminalTime != null) {
                        String tmp = BytesToText.buildTlv(terminalTime, "DF04");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object currencyCharacters = data.get("currencyCharacters");
                    if (currencyCharacters != null) {
                        String tmp = BytesToText.buildTlv(currencyCharacters, "DF32");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object enableDisplayText = data.get("enableDisplayText");
                    if (enableDisplayText != null) {
                        String tmp = BytesToText.buildTlv(enableDisplayText, "DF22");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encOnlineMessageTags = data.get("encOnlineMessageTags");
                    if (encOnlineMessageTags != null) {
                        String tmp = BytesToText.buildTlv(encOnlineMessageTags, "DFDF02");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encBatchDataTags = data.get("encBatchDataTags");
                    if (encBatchDataTags != null) {
                        String tmp = BytesToText.buildTlv(encBatchDataTags, "DFDF45");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encReversalDataTags = data.get("encReversalDataTags");
                    if (encReversalDataTags != null) {
                        String tmp = BytesToText.buildTlv(encReversalDataTags, "DFDF46");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encPinKey = data.get("encPinKey");
                    if (encPinKey != null) {
                        String tmp = BytesToText.buildTlv(encPinKey, "DF8254");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encDataKey = data.get("encDataKey");
                    if (encDataKey != null) {
                        String tmp = BytesToText.buildTlv(encDataKey, "DF8255");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object encMacKey = data.get("encMacKey");
                    if (encMacKey != null) {
                        String tmp = BytesToText.buildTlv(encMacKey, "DF8256");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object dataObject = data.get("data");
                    if (dataObject != null) {
                        String tmp = BytesToText.buildTlv(dataObject, "DF8314");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object agnosInitTransactionParameter = data.get("agnosInitTransactionParameter");
                    if (agnosInitTransactionParameter != null) {
                        String tmp = BytesToText.buildTlv(agnosInitTransactionParameter, "DF825B");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }

                    Object disableQuickChip = data.get("disableQuickChip");
                    if (disableQuickChip != null) {
                        String tmp = BytesToText.buildTlv(disableQuickChip, "DF8356");
                        if (tmp == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tags += tmp;
                    }
                } catch (Exception e) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // Flags and link state from the previous transaction are cleared only after every
                // tag has been built, so a rejected request leaves them unchanged.
                busy = false;
                pinPending = false;

                link.resetState();

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8200, (byte) 0, (byte) 0, BytesToText.hexToBytes(tags));
                link.sendPacket(lastCommand);


            }
        }).start();
    }
}
