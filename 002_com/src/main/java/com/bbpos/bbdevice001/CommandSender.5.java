/*
 * Builds device commands for a shared controller and link, and sends each one on its own
 * background thread, so every method returns at once and results or errors arrive later through
 * the controller's callbacks. Every sending method runs the same guards in order: report a missing
 * link, report busy when the controller isn't idle, and on an audio channel start audio first,
 * stopping silently if it won't start. When a device proxy is installed, the request is either
 * passed to it or refused as unsupported. Otherwise the method joins tag-length-value items into
 * one hex string, resets command state, stores the new Command in the shared pendingCommand and
 * hands it to the link.
 */
package com.bbpos.bbdevice001;
import java.util.Hashtable;
import java.util.List;

final class CommandSender {
    /**
     * Receives every error, busy and TLV-error report made by the worker threads. It is static, so
     * it must be assigned before any method here runs.
     */
    static DeviceController controller;
    /**
     * Link that carries all commands. When it is null, each sending method reports
     * COMM_LINK_UNINITIALIZED and sends nothing. Its channel type and audioStarted flag decide
     * whether audio must be started before a send.
     */
    static CommLink commLink;
    protected static String pendingData = "";
    private static String pendingInput = "";
    /**
     * Command most recently handed to the link, replaced by each send. sendVendorToken sets it to
     * null because the token goes out through its own link call rather than as a Command.
     */
    static Command pendingCommand;
    /**
     * Set to true only by getDeviceInfo, right after its command is sent.
     */
    protected static boolean isReady = false;
    /**
     * Cleared only by getDeviceInfo, together with setting isReady.
     */
    protected static boolean awaitingResponse = false;
    protected List<PendingRequest> pendingCommands = null;

    /**
     * Sends a vendor token when no proxy is installed. Input is checked in the order null, empty,
     * not hex, and each failure is reported as INPUT_INVALID with its own message, so a null token
     * never reaches the hex check.
     */
    protected final void sendVendorToken(final String vendorToken) {
        // Worker thread: the caller regains control at once, and every outcome, including input
        // errors, is reported from this thread.
        new Thread(new Runnable() {
            final public void run() {
                // A missing link is reported before busy, and busy is reported before any audio
                // start, so a busy controller never has its audio started by this call.
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    // An audio channel needs its audio path running before a command can be sent.
                    // startAudio is tried once, and if audioStarted is still false and no proxy
                    // exists, the request is dropped with no report from this method.
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    // With a proxy present, vendor tokens are refused as unsupported before the
                    // token is even inspected.
                    if (DeviceController.deviceProxy != null) {
                        controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    } else if (vendorToken == null) {
                        controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Vendor Token is null");
                    } else if (vendorToken.equalsIgnoreCase("")) {
                        controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Vendor Token is empty");
                    } else if (!HexUtil.isHexString(vendorToken)) {
                        controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        // Command state is reset to 0 before the link is used, the same step every
                        // sender here takes.
                        setCommandState(0);
                        pendingCommand = null;
                        commLink.sendVendorToken(vendorToken);
                    }
                }
            }
        }).start();
    }

    /**
     * Requests a fixed list of device-info tags, or lets the proxy handle the request. This is the
     * only method here that also changes isReady and awaitingResponse.
     */
    protected final void getDeviceInfo() {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        // The proxy path skips the tag list and leaves isReady and
                        // awaitingResponse unchanged.
                        DeviceController.deviceProxy.getDeviceInfo();
                    } else {
                        String data = "";
                        // tags requested from the device
                        String tags = "";
                        // The fifteen tags total 48 hex characters: D3 (2), DF12 (4), the five
                        // two-digit tags D7 to DB (10) and eight four-digit DF tags (32). The DF0A
                        // length below is therefore 48 / 2 = 24 bytes.
                        tags = tags + "D3";
                        tags = tags + "DF12";
                        tags = tags + "D7";
                        tags = tags + "D8";
                        tags = tags + "D9";
                        tags = tags + "DA";
                        tags = tags + "DB";
                        tags = tags + "DF05";
                        tags = tags + "DF06";
                        tags = tags + "DF07";
                        tags = tags + "DF31";
                        tags = tags + "DF3F";
                        tags = tags + "DF40";
                        tags = tags + "DF10";
                        tags = tags + "DF0F";
                        // The request is a single DF0A item whose value is the tag list. data is
                        // empty, so nothing comes before it. The length is half the hex length
                        // because two hex digits make one byte.
                        String message = data + "DF0A" + HexUtil.lengthToHex(tags.length() / 2) + tags;
                        setCommandState(0);
                        // Both header bytes after the command code are 0 in every Command built by
                        // this class.
                        pendingCommand = new Command(CommandCodes.GET_DEVICE_INFO, (byte)0, (byte)0, HexUtil.hexToBytes(message));
                        commLink.sendCommand(pendingCommand);
                        // The flags change only after sendCommand has returned.
                        isReady = true;
                        awaitingResponse = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Builds an NFC operation from up to twelve optional params entries. Each entry is encoded
     * under its own tag in the fixed order below, so the byte layout follows this code and not the
     * table's iteration order. Absent entries are skipped. If none are present, the command is
     * still sent with empty data.
     */
    protected final void sendNfcCommand(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    // Proxies cannot run NFC operations, so the request is refused before params
                    // is read.
                    if (DeviceController.deviceProxy != null) {
                        controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    } else {
                        String data = "";

                        // Any exception while reading or encoding is turned into INPUT_INVALID and
                        // nothing is sent. This includes a null params table, since params.get
                        // throws on it.
                        try {
                            Object readNdefRecord = params.get("readNdefRecord");
                            if (readNdefRecord != null) {
                                // encodeTlv returns null for a value it cannot encode. The whole
                                // request is then dropped with INPUT_INVALID, even if earlier
                                // entries encoded correctly.
                                String tlv = HexUtil.encodeTlv(readNdefRecord, "DF8358");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object writeNdefRecord = params.get("writeNdefRecord");
                            if (writeNdefRecord != null) {
                                String tlv = HexUtil.encodeTlv(writeNdefRecord, "DF8359");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            // The remaining entries are MIFARE key and block fields followed by
                            // DESFire addressing and command fields. All of them use the same
                            // pattern: read, encode, and abort on null, else append.
                            Object authType = params.get("mifareCardAuthType");
                            if (authType != null) {
                                String tlv = HexUtil.encodeTlv(authType, "DF8508");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object cardKey = params.get("mifareCardKey");
                            if (cardKey != null) {
                                String tlv = HexUtil.encodeTlv(cardKey, "DF8500");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object keyNumber = params.get("mifareCardKeyNumber");
                            if (keyNumber != null) {
                                String tlv = HexUtil.encodeTlv(keyNumber, "DF8502");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object blockNumber = params.get("mifareCardBlockNumber");
                            if (blockNumber != null) {
                                String tlv = HexUtil.encodeTlv(blockNumber, "DF8501");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object desFireAid = params.get("mifareDesFireCardAID");
                            if (desFireAid != null) {
                                String tlv = HexUtil.encodeTlv(desFireAid, "DF8503");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object desFireFid = params.get("mifareDesFireCardFID");
                            if (desFireFid != null) {
                                String tlv = HexUtil.encodeTlv(desFireFid, "DF8504");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object fileOffset = params.get("mifareDesFireCardFileOffset");
                            if (fileOffset != null) {
                                String tlv = HexUtil.encodeTlv(fileOffset, "DF8505");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object dataLength = params.get("mifareDesFireCardDataLength");
                            if (dataLength != null) {
                                String tlv = HexUtil.encodeTlv(dataLength, "DF8506");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object desFireCommand = params.get("mifareDesFireCardCommand");
                            if (desFireCommand != null) {
                                String tlv = HexUtil.encodeTlv(desFireCommand, "DF8509");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }

                            Object commandData = params.get("mifareDesFireCardCommandData");
                            if (commandData != null) {
                                String tlv = HexUtil.encodeTlv(commandData, "DF850A");
                                if (tlv == null) {
                                    controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }

                                data = data + tlv;
                            }
                        } catch (Exception e) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }

                        // Reached only when every present entry encoded. Command state is reset
                        // before the new command replaces pendingCommand.
                        setCommandState(0);
                        pendingCommand = new Command(CommandCodes.NFC_OPERATION, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                        commLink.sendCommand(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends POWER_OFF_ICC with a null payload, or lets the proxy do it.
     */
    protected final void powerOffIcc() {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        DeviceController.deviceProxy.powerOffIcc();
                    } else {
                        setCommandState(0);
                        // A null payload here, unlike the overload-style methods that pass
                        // hexToBytes of a possibly empty string.
                        pendingCommand = new Command(CommandCodes.POWER_OFF_ICC, (byte)0, (byte)0, null);
                        commLink.sendCommand(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends POWER_ON_ICC with a null payload. The overload below can add a slot-number item
     * instead.
     */
    protected final void powerOnIcc() {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        DeviceController.deviceProxy.powerOnIcc();
                    } else {
                        setCommandState(0);
                        pendingCommand = new Command(CommandCodes.POWER_ON_ICC, (byte)0, (byte)0, null);
                        commLink.sendCommand(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Unlike the other methods that take params, this one accepts a null table and then sends an
     * empty payload. The proxy path ignores params entirely and calls the no-argument powerOnIcc.
     */
    protected final void powerOnIcc(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        DeviceController.deviceProxy.powerOnIcc();
                    } else {
                        String data = "";
                        Object slotNumber = null;
                        if (params != null) {
                            try {
                                slotNumber = params.get("samCardSlotNumber");
                                if (slotNumber != null) {
                                    // The slot number is encoded under DF8354. A value that cannot
                                    // be encoded aborts the request with INPUT_INVALID.
                                    String tlv = HexUtil.encodeTlv(slotNumber, "DF8354");
                                    if (tlv == null) {
                                        controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                        return;
                                    }

                                    data = data + tlv;
                                }
                            } catch (Exception e) {
                                controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }

                        setCommandState(0);
                        // When params is null or has no slot entry, data stays empty, so the
                        // payload is hexToBytes of an empty string rather than null.
                        pendingCommand = new Command(CommandCodes.POWER_ON_ICC, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                        commLink.sendCommand(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Skips all the link and idle checks. A proxy is told first, on the caller's thread. Then
     * DeviceSession.stop(true) runs on a worker thread whether or not a proxy exists.
     */
    protected final void stopSession() {
        if (DeviceController.deviceProxy != null) {
            DeviceController.deviceProxy.stopSession();
        }

        new Thread(new Runnable() {
            final public void run() {
                DeviceSession.stop(true);
            }
        }).start();
    }

    /**
     * Reads one EMV configuration entry selected by a hex index and asks for a fixed set of tags
     * back. Proxies refuse it as unsupported.
     */
    protected final void readEmvConfig(final String index) {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    } else if (!HexUtil.isHexString(index)) {
                        controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        String paddedIndex = index;

                        // cut or left-pad to 8 hex digits
                        if (paddedIndex.length() > 8) {
                            // Longer input keeps its last 8 digits, so 123456789 becomes 23456789.
                            paddedIndex = paddedIndex.substring(paddedIndex.length() - 8);
                        }
                        // Shorter input is left-padded with zeros, so 1A becomes 0000001A. The
                        // index item below therefore always declares 4 bytes.
                        while (paddedIndex.length() < 8) {
                            paddedIndex = "0" + paddedIndex;
                        }

                        String data = "";
                        // The payload is two items in order: DF837C carrying the index, then DF0A
                        // listing the tags to return.
                        data = data + "DF837C";
                        data = data + HexUtil.lengthToHex(paddedIndex.length()/2);
                        data = data + paddedIndex;
                        String tags = "";
                        // Fifteen tags totalling 64 hex characters (three 9F tags, three DF81
                        // tags, 97, 9F49 and seven DF2x tags), so the DF0A length is 32 bytes.
                        tags = tags + "9F069F099F1BDF8120DF8121DF8122979F49DF24DF26DF23DF20DF21DF22DF25";
                        data = data + "DF0A";
                        data = data + HexUtil.lengthToHex(tags.length()/2);
                        data = data + tags;
                        setCommandState(0);
                        pendingCommand = new Command(CommandCodes.READ_TERMINAL_SETTING, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                        commLink.sendCommand(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Shortcut for DF8238, one of the tags readTerminalSetting allows.
     */
    protected final void readDefaultTerminalSetting() {
        readTerminalSetting("DF8238");
    }

    /**
     * Reads a single terminal-setting tag. On the proxy path, the tag is passed on without the
     * hex, count or permission checks that the direct path applies.
     */
    protected final void readTerminalSetting(final String tag) {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        DeviceController.deviceProxy.readTerminalSetting(tag);
                    } else if (!HexUtil.isHexString(tag)) {
                        controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        // parseTags splits the string into tags, so exactly one must come back.
                        // Two or more are rejected as Multiple Tags, and none as an invalid TLV
                        // format.
                        List tags = HexUtil.parseTags(tag);
                        if (tags.size() > 1) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Multiple Tags");
                        } else if (tags.size() == 0) {
                            controller.reportTlvError(DeviceController.TlvError.INVALID_TLV_FORMAT, "");
                        } else {
                            int tagValue = 0;

                            try {
                                // The numeric value is used only for the DF8400 to DF847F range
                                // test below.
                                tagValue = Integer.parseInt(tag, 16);
                            } catch (Exception e) {
                                controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            }

                            // only the listed tags and the range DF8400..DF847F may be read
                            if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A") &&
                                    !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16") &&
                                    !tag.equalsIgnoreCase("9F1C") && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272") &&
                                    !tag.equalsIgnoreCase("DF8273") && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275") &&
                                    !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277") && !tag.equalsIgnoreCase("9F33") &&
                                    !tag.equalsIgnoreCase("9F35") && !tag.equalsIgnoreCase("DF8367") && !tag.equalsIgnoreCase("DF8370") &&
                                    !tag.equalsIgnoreCase("DF837B") && !tag.equalsIgnoreCase("DFDF02") && !tag.equalsIgnoreCase("DFDF45") &&
                                    !tag.equalsIgnoreCase("DFDF46") &&
                                    (tagValue < 0xDF8400 || tagValue > 0xDF847F)) {
                                // Reached only when the tag matches none of the allowed names and
                                // its value falls outside the range. For example, DF8410
                                // (0xDF8410) passes by range, while DF8480 is just above DF847F
                                // and lands here.
                                controller.reportTlvError(DeviceController.TlvError.TAG_NOT_ALLOWED_TO_ACCESS, "");
                                return;
                            }

                            String data = "";
                            // The request is one DF0A item naming the tag. For 9F1A, the length
                            // passed is 4 / 2 = 2 bytes.
                            data = data + "DF0A" + HexUtil.lengthToHex(tag.length()/2);
                            data = data + tag;

                            setCommandState(0);
                            pendingCommand = new Command(CommandCodes.READ_TERMINAL_SETTING, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                            commLink.sendCommand(pendingCommand);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Reads four fixed six-digit tags in one request. Their 24 hex characters make the DF0A length
     * 12 bytes. Proxies refuse it as unsupported.
     */
    protected final void readTerminalSettingGroup() {
        // Declared final so the anonymous runnable below can capture it.
        final String tags = "DF8209DF820ADF8214DF8212";
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        controller.reportError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    } else {
                        String data = "";
                        data = data + "DF0A" + HexUtil.lengthToHex(tags.length()/2);
                        data = data + tags;
                        setCommandState(0);
                        pendingCommand = new Command(CommandCodes.READ_TERMINAL_SETTING, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                        commLink.sendCommand(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Writes value under tag DF24, or lets the proxy do it. The length is half of whatever hex
     * text toHex produces, so the declared length always matches the value that follows.
     */
    protected final void setDF24Value(final int value) {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        // The proxy receives the raw int, with no hex conversion.
                        DeviceController.deviceProxy.setDF24Value(value);
                    } else {
                        String data = "";
                        String valueHex = HexUtil.toHex(Integer.valueOf(value), Integer.class);
                        data = data + "DF24" + HexUtil.lengthToHex(valueHex.length()/2);
                        data = data + valueHex;
                        setCommandState(0);

                        pendingCommand = new Command(CommandCodes.SET_DF24_VALUE, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                        commLink.sendCommand(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends an APDU with an optional length. The two paths read params differently: the proxy gets
     * a String apdu and a parsed int, while the direct path TLV-encodes the raw values.
     */
    protected final void sendApdu(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        try {
                            // A non-String apdu fails the cast. String concatenation turns a
                            // missing apduLength into the text null, which parseInt rejects. Both
                            // cases, and a null params table, end in the catch as INPUT_INVALID.
                            String apdu = (String)params.get("apdu");
                            int apduLength = Integer.parseInt(params.get("apduLength") + "");
                            DeviceController.deviceProxy.sendApdu(apdu, apduLength);
                        } catch (Exception e) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        }
                        // This return ends the proxy path whether or not the call succeeded, so
                        // the direct path below never runs when a proxy exists.
                        return;
                    }

                    String data = "";
                    try {
                        Object apdu = params.get("apdu");
                        // apdu is required on the direct path and goes under DF14. apduLength is
                        // optional and, when present, follows under DF43.
                        if (apdu == null) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        } else {
                            String tlv = HexUtil.encodeTlv(apdu, "DF14");
                            if (tlv == null) {
                                controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }

                            data = data + tlv;
                        }

                        Object apduLength = params.get("apduLength");
                        if (apduLength != null) {
                            String tlv = HexUtil.encodeTlv(apduLength, "DF43");
                            if (tlv == null) {
                                controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }

                            data = data + tlv;
                        }
                    } catch (Exception e) {
                        // Also covers a null params table, since params.get throws before any null
                        // check is reached.
                        controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }

                    setCommandState(0);
                    pendingCommand = new Command(CommandCodes.SEND_APDU, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                    commLink.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends the confirmation as a one-byte DE item: 00 when accepted, 01 otherwise.
     */
    protected final void sendConfirmResult(final boolean accepted) {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        DeviceController.deviceProxy.sendConfirmResult(accepted);
                    } else {
                        String data = "";
                        String resultCode;
                        if (accepted) {
                            resultCode = "00";
                        } else {
                            resultCode = "01";
                        }
                        // For example, accepted gives DE, the length for 2 / 2 = 1 byte, then 00.
                        data = data + "DE" + HexUtil.lengthToHex(resultCode.length()/2) + resultCode;
                        setCommandState(0);
                        pendingCommand = new Command(CommandCodes.CONFIRM_RESULT, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                        commLink.sendCommand(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the same confirmation item, optionally followed by extra TLV data under DF3B. The
     * checks run in order: hex validity, then null or empty (sent without DF3B), then TLV
     * decoding. If decoding finds no items, INVALID_TLV_FORMAT is reported and nothing is sent.
     */
    protected final void sendConfirmResult(final boolean accepted, final String tlvData) {
        new Thread(new Runnable() {
            final public void run() {
                if (commLink == null) {
                    controller.reportError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                } else if (!controller.isIdle()) {
                    controller.onDeviceBusy();
                } else {
                    if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO && !commLink.audioStarted && DeviceController.deviceProxy == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && DeviceController.deviceProxy == null) {
                            return;
                        }
                    }

                    if (DeviceController.deviceProxy != null) {
                        // The proxy receives tlvData before any hex or TLV check.
                        DeviceController.deviceProxy.sendConfirmResult(accepted, tlvData);
                    } else {
                        String data = "";
                        String resultCode;
                        if (accepted) {
                            resultCode = "00";
                        } else {
                            resultCode = "01";
                        }
                        data = data + "DE" + HexUtil.lengthToHex(resultCode.length()/2) + resultCode;
                        if (!HexUtil.isHexString(tlvData)) {
                            controller.reportError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid HEX string");
                        } else if (tlvData == null || tlvData.equals("")) {
                            setCommandState(0);
                            pendingCommand = new Command(CommandCodes.CONFIRM_RESULT, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                            commLink.sendCommand(pendingCommand);
                        } else {
                            // Decoding only confirms that the text forms TLV items. The original
                            // text is appended unchanged, not re-encoded.
                            Hashtable decoded = TlvSearch.decode(tlvData);
                            if (decoded.size() == 0) {
                                controller.reportTlvError(DeviceController.TlvError.INVALID_TLV_FORMAT);
                            } else {
                                // For example, tlvData 9F0206000000001000 (tag 9F02, length 06,
                                // six value bytes) is 18 hex characters, so DF3B declares 9 bytes.
                                data = data + "DF3B" + HexUtil.lengthToHex(tlvData.length() / 2) + tlvData;
                                setCommandState(0);
                                pendingCommand = new Command(CommandCodes.CONFIRM_RESULT, (byte)0, (byte)0, HexUtil.hexToBytes(data));
                                commLink.sendCommand(pendingCommand);
                            }
                        }
                    }
                }
            }
        }).start();
    }

}
