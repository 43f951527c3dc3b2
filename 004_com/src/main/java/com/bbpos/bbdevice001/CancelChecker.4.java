package com.bbpos.bbdevice001;

import java.util.Hashtable;
import java.util.List;

/**
 * Builds device commands and sends them on background threads. Every public-facing method returns
 * at once, and failures come back only through controller callbacks.
 */
class CancelChecker {
    private static CalibrationListener controller;
    private static DataListener link;
    private static String[] tagNames;
    private static String[] tagValues;

    /**
     * Static, so every instance and every worker thread shares the command most recently sent and
     * its retry counter.
     */
    private static Packet lastCommand;
    private static Packet pendingCommand;
    protected static String commandText = "";
    private static int retryCount2 = 0;

    protected static boolean amountSet = false, isReady = false;
    protected int retryCount = 0;

    /**
     * Starts a worker thread. Requests the tag list below as command 8000, then marks amountSet
     * and clears isReady.
     */
    protected void sendConfigCommand() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Must stay first, because every later step dereferences link.
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                // Checked before any audio preparation, so a refused call never wakes the audio
                // path.
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                // In audio mode with the link not ready, audio is prepared only if no active
                // listener exists. If the link is still not ready and no listener has appeared,
                // the call ends without reporting any error.
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                // Checked after audio preparation, so a listener that appears during prepareAudio
                // still takes the command. Nothing is built or sent here in that case.
                if (CalibrationListener.activeListener != null) {
                    CalibrationListener.activeListener.sendConfigCommand();
                    return;
                }
                // Concatenated hex tag names. The order is the order in which they go on the wire.
                String data = "";
                data += "D3";
                data += "DF12";
                data += "D7";
                data += "D8";
                data += "D9";
                data += "DA";
                data += "DB";
                data += "DF05";
                data += "DF06";
                data += "DF07";
                data += "DF31";
                data += "DF3F";
                data += "DF40";
                data += "DF10";
                data += "DF0F";
                // The length counts bytes, which is two hex characters each. Here 2 + 4 + 5*2 +
                // 8*4 = 48 characters, giving a length of 24 in front of the list.
                data = "DF0A" + BytesToText.lengthToHex(data.length() / 2) + data;

                // Reset before lastCommand is replaced, so the new command starts with no retries
                // counted.
                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8000, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);

                // Set only on the direct send path. The delegated path returns earlier and leaves
                // both flags unchanged.
                amountSet = true;
                isReady = false;
            }
        }).start();
    }

    /**
     * Each recognised key becomes one TLV, appended in the fixed order below, whatever order the
     * table holds. Missing keys are skipped, so with none present the payload is empty and is
     * still sent.
     */
    protected void sendNfcCardCommand(final Hashtable<String, Object> ectsList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                // An active listener cannot run this command, so it is rejected rather than
                // delegated.
                if (CalibrationListener.activeListener != null) {
                    controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }
                String data = "";
                Object ect = null;
                // A null ectsList throws here and is caught below, so it is reported as
                // INPUT_INVALID.
                try {
                    // This is the only key not checked as a hex String before conversion. Its form
                    // is left to toTlv, and a null result is an error.
                    ect = ectsList.get("readNdefRecord");
                    if (ect != null) {
                        String tempData = BytesToText.toTlv(ect, "DF8358");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("writeNdefRecord");
                    if (ect != null) {
                        // Every remaining key must be a String of hex digits. The message names
                        // the key that failed.
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8359");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareCardKey");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8500");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareCardKeyNumber");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8502");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareCardBlockNumber");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8501");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardAID");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8503");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardFID");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8504");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardFileOffset");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8505");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardDataLength");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardDataLength)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardDataLength)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8506");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardCommand");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommand)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommand)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF8509");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                    ect = ectsList.get("mifareDesFireCardCommandData");
                    if (ect != null) {
                        if (!(ect instanceof String)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommandData)");
                            return;
                        }
                        if (!BytesToText.isHexString((String) ect)) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommandData)");
                            return;
                        }
                        String tempData = BytesToText.toTlv(ect, "DF850A");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the table or converting values is reported as
                    // INPUT_INVALID, and nothing is sent.
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8264, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends command 8252 with no payload, or delegates to the active listener.
     */
    protected void sendGetStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.activeListener != null) {
                    CalibrationListener.activeListener.sendGetStatus();
                    return;
                }

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8252, (byte) 0, (byte) 0, null);
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends command 8250 with no payload, or delegates to the active listener.
     */
    protected void sendAbort() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.activeListener != null) {
                    CalibrationListener.activeListener.sendAbort();
                    return;
                }

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8250, (byte) 0, (byte) 0, null);
                link.send(lastCommand);
            }
        }).start();
    }

    protected void sendSamSlotCommand(final Hashtable<String, Object> ectsList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.activeListener != null) {
                    CalibrationListener.activeListener.sendAbort();
                    return;
                }
                String data = "";
                Object ect = null;
                // A null table is allowed here and gives an empty payload.
                if (ectsList != null) {
                    try {
                        ect = ectsList.get("samCardSlotNumber");
                        if (ect != null) {
                            // samCardSlotNumber is the only key read. Any other entries in the
                            // table are ignored.
                            String tempData = BytesToText.toTlv(ect, "DF8354");
                            if (tempData == null) {
                                controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                data += tempData;
                            }
                        }
                    } catch (Exception e) {
                        controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                }

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8250, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * The listener is told on the calling thread. Device settings are then reloaded on a new
     * thread, with no link or permission checks.
     */
    protected void stopSession() {
        if (CalibrationListener.activeListener != null) {
            CalibrationListener.activeListener.stopSession();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioCalibrator.loadDeviceSettings(true);
            }
        }).start();
    }

    /**
     * appIndex must be hex. It is normalised to exactly 8 hex digits, which is 4 bytes, before
     * sending.
     */
    protected void sendSelectAppCommand(String appIndex) {
        final String finalAppIndex = appIndex;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.activeListener != null) {
                    controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // Validated before the index is trimmed or padded, so every character is checked,
                // including any that are dropped later.
                if (!BytesToText.isHexString(finalAppIndex)) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
                    return;
                }
                String index = finalAppIndex;
                // Only the last 8 digits are kept. For example "123456789" becomes "23456789".
                if (index.length() > 8) {
                    index = index.substring(index.length() - 8);
                }
                // left-pad with zeros to 8 hex digits
                while (index.length() < 8) {
                    // For example "1A" becomes "0000001A". After this step the length is always 8,
                    // so the length field below always carries 4.
                    index = "0" + index;
                }
                String data = "";
                data += "DF837C";
                data += BytesToText.lengthToHex(index.length() / 2);
                data += index;
                String tagList = "";
                tagList += "9F06";
                tagList += "9F09";
                tagList += "9F1B";
                tagList += "DF8120";

                tagList += "DF8121";
                tagList += "DF8122";
                tagList += "97";
                tagList += "9F49";
                tagList += "DF24";
                tagList += "DF26";

                tagList += "DF23";
                tagList += "DF20";
                tagList += "DF21";
                tagList += "DF22";
                tagList += "DF25";
                // The tag list is 64 hex characters, which is 32 bytes. It follows the DF837C
                // index TLV within the same payload.
                data += "DF0A" + BytesToText.lengthToHex(tagList.length() / 2) + tagList;

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8270, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Reads DF8238, which is on the allowed list in readTag.
     */
    protected void readDefaultTag() {
        readTag("DF8238");
    }

    /**
     * Reads exactly one tag, and only one that is allowed. The request is sent as command 8270
     * with the tag wrapped in DF0A.
     */
    protected void readTag(final String tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                // Delegation happens before hex and allow-list validation, so the listener
                // receives the tag exactly as given.
                if (CalibrationListener.activeListener != null) {
                    CalibrationListener.activeListener.readTag(tag);
                    return;
                }

                if (!BytesToText.isHexString(tag)) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                // The string must parse as exactly one tag. More than one is INPUT_INVALID, and
                // none is reported as an invalid TLV format.
                List tags = BytesToText.parseTags(tag);
                if (tags.size() > 1) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Multiple Tags");
                    return;
                }
                if (tags.size() == 0) {
                    controller.reportSettingError(CalibrationListener.TerminalSettingOutcome.INVALID_TLV_FORMAT, "");
                    return;
                }

                // If the parse below fails, value stays 0. That lies outside the DF8400..DF847F
                // range, so such a tag can pass only by matching a listed tag.
                int value = 0;
                try {
                    // Integer.parseInt with radix 16 throws for a value above 0x7FFFFFFF, which
                    // includes any 8-digit tag starting at 8 or higher.
                    value = Integer.parseInt(tag, 16);
                } catch (Exception e) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                }

                // only the listed tags and the DF8400..DF847F range may be read
                if (
                        (tag.equalsIgnoreCase("9F01") == false) &&
                                (tag.equalsIgnoreCase("9F1A") == false) &&
                                (tag.equalsIgnoreCase("5F2A") == false) &&

                                ((tag.equalsIgnoreCase("5F36") == false) &&
                                        (tag.equalsIgnoreCase("9F4E") == false)) &&
                                ((tag.equalsIgnoreCase("9F16") == false) &&
                                        (tag.equalsIgnoreCase("9F1C") == false)) &&
                                ((tag.equalsIgnoreCase("DF8238") == false) &&
                                        (tag.equalsIgnoreCase("DF8272") == false) &&
                                        (tag.equalsIgnoreCase("DF8273") == false) &&
                                        (tag.equalsIgnoreCase("DF8274") == false) &&
                                        (tag.equalsIgnoreCase("DF8275") == false) &&
                                        (tag.equalsIgnoreCase("DF8276") == false) &&
                                        (tag.equalsIgnoreCase("DF8277") == false)) &&
                                ((tag.equalsIgnoreCase("9F33") == false) &&
                                        (tag.equalsIgnoreCase("9F35") == false) &&
                                        (tag.equalsIgnoreCase("DF8367") == false) &&
                                        (tag.equalsIgnoreCase("DF8370") == false) &&
                                        (tag.equalsIgnoreCase("DF837B") == false) &&
                                        (tag.equalsIgnoreCase("DFDF02") == false) &&
                                        (tag.equalsIgnoreCase("DFDF05") == false) &&
                                        (tag.equalsIgnoreCase("DFDF45") == false) &&
                                        (tag.equalsIgnoreCase("DFDF46") == false)) &&
                                ((value < 0xdf_8400) || (value > 0xdf_847f))
                ) {
                    // Reported through the settings channel, unlike the input errors above.
                    controller.reportSettingError(CalibrationListener.TerminalSettingOutcome.TAG_NOT_ALLOWED_TO_ACCESS, "");
                    return;
                }

                String data = "";
                // For example "DF8238" is 6 characters, so the length field carries 3.
                data += "DF0A" + BytesToText.lengthToHex(tag.length() / 2) + tag;

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8270, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * The string must be hex. It is sent as the body of a DF0A tag-list TLV with command 8270, not
     * as raw bytes.
     */
    protected void sendRawData(String data) {
        final String finalData = data;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.activeListener != null) {
                    controller.reportError(CalibrationListener.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }
                if (!BytesToText.isHexString(finalData)) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                String dataStr = "";
                // The length is finalData.length() / 2. Integer division drops a trailing odd
                // character from the count.
                dataStr += "DF0A" + BytesToText.lengthToHex(finalData.length() / 2) + finalData;

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8270, (byte) 0, (byte) 0, BytesToText.hexToBytes(dataStr));
                link.send(lastCommand);
            }
        }).start();
    }

    protected void readDefaultTagList() {
        // Four 3-byte tags make 24 hex characters, so the DF0A length is 12.
        sendRawData("DF8209" + "DF820A" + "DF8214" + "DF8212");
    }

    /**
     * Sends the value as a DF24 TLV with command 820C, or delegates to the active listener.
     */
    protected void sendNumericValue(int value) {
        final int finalvalue = value;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.activeListener != null) {
                    CalibrationListener.activeListener.sendNumericValue(finalvalue);
                    return;
                }
                String data = "";
                // The byte width comes from toHex. The length field is derived from whatever width
                // it returns.
                String valueData = BytesToText.toHex(Integer.valueOf(finalvalue), Integer.class);
                data += "DF24" + BytesToText.lengthToHex(valueData.length() / 2) + valueData;

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd820C, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Expects "apdu" and optionally "apduLength". Sent as DF14 and DF43 TLVs with command 8254.
     */
    protected void sendApdu(final Hashtable<String, Object> ectsList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                // On the listener path, apdu must be a String and apduLength must parse as an int.
                // A missing apduLength becomes the text "null", fails to parse and is reported as
                // INPUT_INVALID.
                if (CalibrationListener.activeListener != null) {
                    try {
                        String apdu = (String) ectsList.get("apdu");
                        int length = Integer.parseInt("" + ectsList.get("apduLength"));
                        CalibrationListener.activeListener.sendApdu(apdu, length);
                    } catch (Exception e) {
                        controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    }
                    return;
                }
                String data = "";
                Object ect = null;
                try {
                    // apdu is required on the direct path. A missing apdu is INPUT_INVALID, while
                    // a missing apduLength simply omits DF43.
                    ect = ectsList.get("apdu");
                    if (ect != null) {
                        String tempData = BytesToText.toTlv(ect, "DF14");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    } else {
                        controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    ect = ectsList.get("apduLength");
                    if (ect != null) {
                        String tempData = BytesToText.toTlv(ect, "DF43");
                        if (tempData == null) {
                            controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                            return;
                        } else {
                            data += tempData;
                        }
                    }
                } catch (Exception e) {
                    controller.reportError(CalibrationListener.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd8254, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends a single-byte DE TLV with command 822A, or delegates to the active listener.
     */
    protected void setFlag(final boolean flag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (link == null) {
                    controller.reportError(CalibrationListener.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isCommandAllowed()) {
                    controller.notifyCommandNotAllowed();
                    return;
                }
                if (link.getMode() == CalibrationListener.AudioMode.AUDIO && !link.linkReady) {
                    if (CalibrationListener.activeListener == null) {
                        link.prepareAudio();
                        if (!link.linkReady && CalibrationListener.activeListener == null) {
                            return;
                        }
                    }
                }
                if (CalibrationListener.activeListener != null) {
                    CalibrationListener.activeListener.setFlag(flag);
                    return;
                }

                String data = "";
                // The byte is inverted: true sends 00 and false sends 01. The length field is
                // always 1.
                data += "DE" + BytesToText.lengthToHex((flag ? "00" : "01").length() / 2) + (flag ? "00" : "01");

                retryCount2 = 0;
                lastCommand = new Packet(CommandCodes.cmd822A, (byte) 0, (byte) 0, BytesToText.hexToBytes(data));
                link.send(lastCommand);
            }
        }).start();
    }

}
