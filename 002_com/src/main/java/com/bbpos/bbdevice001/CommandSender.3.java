/*
 * Builds device commands as hex TLV strings and sends them over a shared static link, reporting
 * problems through the controller callbacks. The builders concatenate tag, encoded length and hex
 * value, convert the result to bytes, store the Command in pendingCommand, reset packetCounter to
 * 0 and hand it to commLink. When a response code comes back, onResponseCode resends copies of
 * pendingCommand up to twice before raising an error. The stop, query, check-card, amount and
 * encryption methods each run on a new thread, try to connect an audio link first, and either hand
 * the request to DeviceController.delegate or report CMD_NOT_SUPPORT when a delegate is set. Key
 * loading and firmware transfer move one step per call: sendNextChunk walks commandNames through
 * count, and sendFirmwareBlock sends one 512-byte slice per offset.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import java.util.List;

final class CommandSender {
    private static String dataBuffer = "";
    /**
     * Last command handed to commLink by a builder; onResponseCode resends copies of it, so every
     * builder overwrites it just before sending.
     */
    static Command pendingCommand;
    protected List<PendingRequest> pendingCommands = null;
    /**
     * Receives every error, not-ready and key-load result callback, so it must be set before any
     * send method runs.
     */
    static DeviceController controller;
    /**
     * Shared link used for every send; the threaded builders report COMM_LINK_UNINITIALIZED when
     * it is null, and its channel type selects the block length from CommLink.blockLengths.
     */
    static CommLink commLink;
    /**
     * Number of resends already made for pendingCommand; builders reset it to 0 and onResponseCode
     * raises it to at most 2.
     */
    static int packetCounter;
    protected static String currentStatus = "";
    /**
     * Compared without regard to case in startSessionHandshake to decide whether the link is
     * marked disconnected before the handshake.
     */
    protected static String firmwareVersion = "";
    /**
     * Whole image that sendFirmwareBlock slices into 512-byte blocks; it must be non-null before
     * the first block is sent.
     */
    private static byte[] firmwareImage;

    private static void sendFrame(byte[] data, byte command, byte[] payload) {
        // Unlike the builders below, this neither records the frame in pendingCommand nor resets
        // packetCounter, so onResponseCode cannot resend it and would resend an earlier command
        // instead.
        Command request = new Command(data, (byte) 0, command, payload);
        commLink.send(request);
    }

    private void sendFrame(byte[] data, byte command) {
        // Sends a frame with no payload by passing null to the static overload.
        sendFrame(data, command, null);
    }

    // Resends the pending command until the retry limit is reached, then reports the failure
    private static void onResponseCode(byte code) {
        // Because builders reset packetCounter to 0, the counter goes from 0 to 1 to 2 across two
        // resends; the third failing code reaches the else branch and raises an error instead.
        if (packetCounter < 2) {
            // A null pendingCommand means nothing is resent and the counter stays where it is.
            if (pendingCommand != null) {
                packetCounter++;
                Command request = pendingCommand.copy();
                // The response code is set on the copy, not on pendingCommand.
                request.setResponseCode(code);
                commLink.send(request);
            }
        } else {
            // Codes 0x00 and 0x0f map to CRC_ERROR; every other code maps to COMM_ERROR.
            if (code == 0x00 || code == 0x0f) {
                controller.onError(DeviceController.ErrorCode2.CRC_ERROR, "");
            } else {
                controller.onError(DeviceController.ErrorCode2.COMM_ERROR, "");
            }
        }
    }

    // Sets packetCounter; senders pass 0 before a fresh send, so the new command gets its resends
    private static void setCommandState(int count) {
        packetCounter = count;
    }

    private static Object lastResult;
    /**
     * Three tables of hex strings that sendKeyLoad reads at the same index, one entry from each
     * per frame.
     */
    private static String[] commandNames2;
    private static String[] keyData;
    private static String[] errorNames;
    /**
     * Hex values that sendNextChunk sends one per call, each wrapped as a DF2B entry.
     */
    private static String[] commandNames;

    /**
     * Returns false after calling onDeviceNotReady when the device is not ready, and true once the
     * handshake frame has been handed to commLink.
     */
    protected static boolean startSessionHandshake() {
        String tlv = "";
        if (!controller.isDeviceReady()) {
            controller.onDeviceNotReady();
            return false;
        }
        // The DF39 entry carries the block length of the current channel and is built first so its
        // size can be subtracted from the filler. With a block length of 200 and a DF39 entry of 6
        // bytes, tlv.length() / 2 is 6 and the filler holds 200 - 10 - 6 = 184 bytes; a result
        // below zero would make the allocation throw NegativeArraySizeException.
        tlv += HexUtil.toTlv(CommLink.blockLengths.get(commLink.getChannelType()), "DF39");
        // Pad the request up to the block length of the current link
        byte[] randomNumber = new byte[CommLink.blockLengths.get(commLink.getChannelType()) - 10
                - (tlv.length() / 2)];
        // The filler bytes run 0, 1, 2 and upward; the cast wraps past 127, so index 200 is stored
        // as -56.
        for (int i = 0; i < randomNumber.length; i++) {
            randomNumber[i] = (byte) i;
        }
        // The filler goes under tag DF45 after DF39, so the two entries always appear in that
        // order.
        tlv += HexUtil.toTlv(randomNumber, "DF45");
        // When firmwareVersion equals either listed value, commLink.connected is cleared before
        // the handshake is sent.
        if (firmwareVersion.equalsIgnoreCase("9.00.13.21") || firmwareVersion.equalsIgnoreCase("9.00.12.20")) {
            commLink.connected = false;
        }
        // Resetting the counter before replacing pendingCommand gives the handshake its full two
        // resends in onResponseCode.
        packetCounter = 0;
        pendingCommand = new Command(CommandCodes.sessionHandshake, (byte) 0, (byte) 0,
                HexUtil.hexToBytes(tlv));
        commLink.send(pendingCommand);
        return true;
    }

    /**
     * Sends a single keyLoad frame built from the entries at index in commandNames2, keyData and
     * errorNames; those arrays must be non-null and hold at least index + 1 entries or the read
     * throws.
     */
    protected static void sendKeyLoad() {
        if (commLink == null) {
            controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!controller.isDeviceReady()) {
            controller.onDeviceNotReady();
            return;
        }
        String label = commandNames2[index];
        String dataString = keyData[index];
        String mac = errorNames[index];
        String tlv = "";
        // Each value is already hex text, so half its length is its byte count: a label of
        // "0A0B0C" gives 3 before encoding. The entries are appended in the order DF2E, DF4F,
        // DF2B.
        tlv += "DF2E" + HexUtil.encodeLength(label.length() / 2) + label;
        tlv += "DF4F" + HexUtil.encodeLength(dataString.length() / 2) + dataString;
        tlv += "DF2B" + HexUtil.encodeLength(mac.length() / 2) + mac;
        packetCounter = 0;
        pendingCommand = new Command(CommandCodes.keyLoad, (byte) 0, (byte) 0,
                HexUtil.hexToBytes(tlv));
        commLink.send(pendingCommand);
    }

    /**
     * Position of the next commandNames entry to send; sendNextChunk advances it only after the
     * link and readiness checks pass.
     */
    private static int count = 0;
    /**
     * Selects which entry sendKeyLoad reads from its three tables.
     */
    private static int index = 0;
    /**
     * Handed unchanged to onKeyLoadResult once sendNextChunk runs out of entries.
     */
    private static Hashtable<Integer, String> errorMessages;

    /**
     * Sends one commandNames entry per call as a keyLoad frame that carries only DF2B, so the
     * caller must call again for each following entry; when commandNames is null or count has
     * passed its end, it reports errorMessages instead of sending.
     */
    private static void sendNextChunk() {
        if (commandNames != null && count < commandNames.length) {
            // An early return here leaves count unchanged, so the next call tries the same entry
            // again.
            if (commLink == null) {
                controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                return;
            }
            if (!controller.isDeviceReady()) {
                controller.onDeviceNotReady();
                return;
            }
            String mac = commandNames[count];
            String tlv = "";
            tlv += "DF2B" + HexUtil.encodeLength(mac.length() / 2) + mac;
            // count moves forward before the send, so with three entries the calls send indices 0,
            // 1 and 2, and the fourth call reports the result.
            count++;
            packetCounter = 0;
            pendingCommand = new Command(CommandCodes.keyLoad, (byte) 0, (byte) 0,
                    HexUtil.hexToBytes(tlv));
            commLink.send(pendingCommand);
        } else {
            controller.onKeyLoadResult(errorMessages);
        }
    }

    /**
     * Sends the block at offset together with the index of the last block, so the device can tell
     * when the transfer ends; the caller steps offset from 0 up to that last index.
     */
    protected static void sendFirmwareBlock(int offset) {
        if (commLink == null) {
            controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!controller.isDeviceReady()) {
            controller.onDeviceNotReady();
            return;
        }
        String tlv = "";
        // Firmware is sent in blocks of up to 512 bytes
        int totalChunks = (int) Math.ceil(firmwareImage.length / 512.0) - 1;
        // totalChunks is the last block index, not a block count: a 1300-byte image gives
        // ceil(2.54) = 3 blocks and a value of 2, and an empty image gives -1.
        String lastBlock = HexUtil.toHex(Integer.valueOf(totalChunks), Integer.class);
        // DF8223 carries the last index and DF8222 the current one, both as the hex that
        // HexUtil.toHex produces for an Integer.
        tlv += "DF8223" + HexUtil.encodeLength(lastBlock.length() / 2) + lastBlock;
        String blockIndex = HexUtil.toHex(Integer.valueOf(offset), Integer.class);
        tlv += "DF8222" + HexUtil.encodeLength(blockIndex.length() / 2) + blockIndex;
        // offset << 9 equals offset * 512, the block's start. For the 1300-byte image, block 2
        // starts at 1024 and holds min(512, 276) = 276 bytes; an offset past the last block makes
        // the length negative and the allocation throws.
        byte[] chunk = new byte[Math.min(512, firmwareImage.length - (offset << 9))];
        System.arraycopy(firmwareImage, offset << 9, chunk, 0, chunk.length);
        String chunkHex = HexUtil.toHex(chunk, byte[].class);
        tlv += "DF1C" + HexUtil.encodeLength(chunkHex.length() / 2) + chunkHex;
        packetCounter = 0;
        pendingCommand = new Command(CommandCodes.firmwareBlock, (byte) 0, (byte) 0,
                HexUtil.hexToBytes(tlv));
        commLink.send(pendingCommand);
    }

    /**
     * Runs on a new thread, so it returns before anything is sent and errors arrive later through
     * controller. The threaded builders below all check in the same order: link present, device
     * ready, then an attempt to connect an audio link.
     */
    protected final void sendStopCommand() {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                // An audio link is connected on demand only when no delegate is set; if connect
                // leaves it unconnected, the thread returns without any callback.
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                // With a delegate set, the request is forwarded to it and no frame is built here.
                if (DeviceController.delegate != null) {
                    DeviceController.delegate.sendStopCommand();
                    return;
                }
                String tlv = "";
                // DF28 is sent with an empty value, so its entry is the tag followed by whatever
                // encodeLength returns for 0.
                tlv += "DF28" + HexUtil.encodeLength("".length() / 2) + "";
                // Each threaded builder writes the shared pendingCommand and packetCounter, so
                // when two run at once, the last one to reach this point decides what
                // onResponseCode resends.
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.stop, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Runs on the caller's thread. With a delegate set it only forwards the cancel; otherwise it
     * acts only while DeviceSession.active is set.
     */
    protected static void cancelTransaction() {
        if (DeviceController.delegate != null) {
            DeviceController.delegate.cancelTransaction();
            return;
        }
        if (DeviceSession.active) {
            // The link is closed before the session is stopped.
            commLink.close();
            DeviceSession.stop();
        }
    }

    /**
     * Asks the device about the checkCard command: the query frame carries that command's code
     * under DF59, and a delegate receives sendCardInfoQuery instead.
     */
    protected final void sendCardInfoQuery() {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    DeviceController.delegate.sendCardInfoQuery();
                    return;
                }
                String tlv = "";
                // The code is turned into hex so that half the string length gives its byte count
                // for the length field.
                String code = HexUtil.toHex(CommandCodes.checkCard);
                tlv += "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.query, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Same query form as sendCardInfoQuery but for the status code; with a delegate set it reports
     * CMD_NOT_SUPPORT instead of forwarding.
     */
    protected final void sendStatusQuery() {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    controller.onError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                String tlv = "";
                String code = HexUtil.toHex(CommandCodes.status);
                tlv += "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.query, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Same query form for the terminal code; a delegate receives sendTerminalQuery instead.
     */
    protected final void sendTerminalQuery() {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    DeviceController.delegate.sendTerminalQuery();
                    return;
                }
                String tlv = "";
                String code = HexUtil.toHex(CommandCodes.terminal);
                tlv += "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.query, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Same query form for the device code; a delegate receives sendDeviceQuery instead.
     */
    protected final void sendDeviceQuery() {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    DeviceController.delegate.sendDeviceQuery();
                    return;
                }
                String tlv = "";
                String code = HexUtil.toHex(CommandCodes.device);
                tlv += "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.query, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Same query form for the cardRead code; a delegate receives sendCardReadQuery instead.
     */
    protected final void sendCardReadQuery() {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    DeviceController.delegate.sendCardReadQuery();
                    return;
                }
                String tlv = "";
                String code = HexUtil.toHex(CommandCodes.cardRead);
                tlv += "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.query, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Cleared by sendCheckCard just before its frame is sent.
     */
    private static boolean amountSent = false;

    /**
     * Builds a checkCard frame from optional keys in checkCardRequirement, or forwards the table
     * to the delegate; on the native path a null table sends only the DF39 block length.
     */
    protected final void sendCheckCard(final Hashtable<String, Object> checkCardRequirement) {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    // value is the caller's own table, so the converted checkCardMode is written
                    // back into the caller's map before the delegate sees it.
                    Hashtable<String, Object> value = checkCardRequirement;
                    try {
                        // A checkCardMode that is not a CardInputMode throws ClassCastException,
                        // which the catch turns into INPUT_INVALID.
                        DeviceController.CardInputMode inputMode = (DeviceController.CardInputMode) value.get("checkCardMode");
                        if (inputMode != null) {
                            value.put("checkCardMode", ValueConverter.toEntryMode(inputMode));
                        }
                        DeviceController.delegate.checkCard(value);
                    } catch (Exception e) {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    }
                    return;
                }
                String tlv = "";
                // DF39 always comes first, followed by each key that is present in this fixed
                // order: checkCardMode DF0E, checkCardTimeout DF60, orderID DF21, randomNumber CA,
                // the three encrypted keys DF8254 to DF8256, amount 9F02, then data DF8314.
                tlv += HexUtil.toTlv(CommLink.blockLengths.get(commLink.getChannelType()), "DF39");
                Hashtable<String, Object> value = checkCardRequirement;
                try {
                    if (value != null) {
                        Object mode = value.get("checkCardMode");
                        if (mode != null) {
                            // HexUtil.toTlv returns null for a value it cannot encode; that stops
                            // the whole request with INPUT_INVALID and nothing is sent, while a
                            // missing key is simply skipped.
                            String part = HexUtil.toTlv(mode, "DF0E");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        mode = value.get("checkCardTimeout");
                        if (mode != null) {
                            String part = HexUtil.toTlv(mode, "DF60");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        mode = value.get("orderID");
                        if (mode != null) {
                            String part = HexUtil.toTlv(mode, "DF21");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        mode = value.get("randomNumber");
                        if (mode != null) {
                            String part = HexUtil.toTlv(mode, "CA");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        mode = value.get("encPinKey");
                        if (mode != null) {
                            String part = HexUtil.toTlv(mode, "DF8254");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        mode = value.get("encDataKey");
                        if (mode != null) {
                            String part = HexUtil.toTlv(mode, "DF8255");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        mode = value.get("encMacKey");
                        if (mode != null) {
                            String part = HexUtil.toTlv(mode, "DF8256");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        mode = value.get("amount");
                        if (mode != null) {
                            String part = HexUtil.toTlv(mode, "9F02");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        mode = value.get("data");
                        if (mode != null) {
                            String part = HexUtil.toTlv(mode, "DF8314");
                            if (part != null) {
                                tlv += part;
                            } else {
                                controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while encoding is reported the same way as a rejected value,
                    // and nothing is sent.
                    controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                }
                // amountSent is reset only once the payload is complete, so a rejected request
                // leaves it unchanged.
                amountSent = false;
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.checkCard, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Sends a query frame that carries the setAmount command code under DF59; with a delegate set
     * it reports CMD_NOT_SUPPORT.
     */
    protected final void setPinEntryParameters() {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    controller.onError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                String tlv = "";
                String code = HexUtil.toHex(CommandCodes.setAmount);
                tlv += "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.query, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Builds a setAmount frame from data, which must be non-null; currencyCode is required, while
     * currencyCharacters and setAmountTimeout are optional. With a delegate set it reports
     * CMD_NOT_SUPPORT.
     */
    protected final void sendSetAmount(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    controller.onError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                }
                String tlv = "";
                Hashtable<String, Object> value = data;
                // Entries are appended in the order DF32, 5F2A, DF65, with no DF39 block length in
                // front.
                Object text = value.get("currencyCharacters");
                if (text != null) {
                    String part = HexUtil.toTlv(text, "DF32");
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                }
                text = value.get("currencyCode");
                if (text != null) {
                    String part = HexUtil.toTlv(text, "5F2A");
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    // A missing currencyCode stops the request before anything is sent.
                    controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                }
                text = value.get("setAmountTimeout");
                if (text != null) {
                    String part = HexUtil.toTlv(text, "DF65");
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                }
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.setAmount, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }

    /**
     * Builds an encryptData frame, or on the delegate path passes only the data string to
     * encryptData; a delegate call without a data key, or with a value that is not a String,
     * reports INPUT_INVALID.
     */
    protected final void sendEncryptedData(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isDeviceReady()) {
                    controller.onDeviceNotReady();
                    return;
                }
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO
                        && commLink.connected == false && DeviceController.delegate == null) {
                    commLink.connect();
                    if (commLink.connected == false && DeviceController.delegate == null) {
                        return;
                    }
                }
                if (DeviceController.delegate != null) {
                    if (data.containsKey("data")) {
                        try {
                            DeviceController.delegate.encryptData((String) data.get("data"));
                        } catch (Exception e) {
                            controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        }
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    }
                    return;
                }
                String tlv = "";
                // Order is DF39, data DF1E, randomNumber CA, the combined encryption parameters,
                // the working key with its check value, keyUsage DF5A, then initialVector DF1D.
                tlv += HexUtil.toTlv(CommLink.blockLengths.get(commLink.getChannelType()), "DF39");
                Hashtable<String, Object> value = data;
                Object text = value.get("data");
                if (text != null) {
                    String part = HexUtil.toTlv(text, "DF1E");
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                }
                text = value.get("randomNumber");
                if (text != null) {
                    String part = HexUtil.toTlv(text, "CA");
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                }
                Object encryptionMethod = value.get("encryptionMethod");
                Object encryptionKeySource = value.get("encryptionKeySource");
                Object paddingMethod = value.get("encryptionPaddingMethod");
                Object macLength = value.get("macLength");
                // The four parameters are encoded together as soon as any one is present; the
                // absent ones reach encryptionParamsTlv as null.
                if (encryptionMethod != null || encryptionKeySource != null || paddingMethod != null || macLength != null) {
                    String part = HexUtil.encryptionParamsTlv(encryptionMethod, encryptionKeySource, paddingMethod, macLength);
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                }
                Object workingKey = value.get("encWorkingKey");
                Object kcv = value.get("kcvOfWorkingKey");
                // kcvOfWorkingKey is used only together with encWorkingKey and is passed even when
                // null; without a working key it is ignored.
                if (workingKey != null) {
                    String part = HexUtil.workingKeyTlv(workingKey, kcv);
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                }
                text = value.get("keyUsage");
                if (text != null) {
                    String part = HexUtil.toTlv(text, "DF5A");
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                }
                text = value.get("initialVector");
                if (text != null) {
                    String part = HexUtil.toTlv(text, "DF1D");
                    if (part != null) {
                        tlv += part;
                    } else {
                        controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }
                }
                packetCounter = 0;
                pendingCommand = new Command(CommandCodes.encryptData, (byte) 0, (byte) 0,
                        HexUtil.hexToBytes(tlv));
                commLink.send(pendingCommand);
            }}).start();
    }
}
