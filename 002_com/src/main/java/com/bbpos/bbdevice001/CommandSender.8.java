/*
 * Checks caller input and turns it into SET_TLV commands for a connected card device, or hands the
 * request to DeviceController.activeSession when one exists. Each entry method starts its own
 * thread and runs the same gate: the link must exist, the device must be connected, and an audio
 * channel must be prepared. It then either delegates to the session or builds a hex payload. A
 * built payload is wrapped in an E0 or E1 TLV, stored in pendingCommand with packetCounter reset
 * to 0, and sent over commLink. setWifiConfig reaches the device through sendData, and
 * loadTagTable fills a set of static parallel arrays before calling sendKeyLoad.
 */
package com.bbpos.bbdevice001;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * All fields are static, so every instance shares one link, one controller and one set of pending
 * state. Each method returns to its caller at once, and errors arrive later through
 * controller.notifyError.
 */
final class CommandSender {

    /**
     * Receives every error notification, and the reset call made when the device is not connected.
     * It is used without a null check, even on the path that reports a missing commLink.
     */
    static DeviceController controller;

    /**
     * Transport for all outgoing commands. When it is null, each method reports
     * COMM_LINK_UNINITIALIZED and stops.
     */
    static CommLink commLink;

    protected static String bufferedResponse = "";
    private static String pendingResponse = "";
    /**
     * Last command built by sendTlv or sendData, assigned just before commLink.send.
     */
    static Command pendingCommand;
    /**
     * Set to 0 before each new command is stored and sent.
     */
    static int packetCounter;
    private static boolean busy = false;
    private static boolean awaitingReply = false;
    /**
     * Set to true by loadTagTable, only after sendKeyLoad has returned.
     */
    private static boolean collectingResponses = false;
    /**
     * Sorted tag-table keys written by loadTagTable. Entry i lines up with entry i of
     * commandNames2, keyData and errorNames, which hold the first, second and third strings of
     * that key's value.
     */
    private static int[] tagList_forController;
    private static String[] commandNames2;
    private static String[] keyData;
    private static String[] errorNames;
    /**
     * Extra hex strings, from index 3 on, of a tag-table entry whose first string is 15. It is
     * replaced by each such entry, so the last one in key order wins.
     */
    private static String[] commandNames;
    /**
     * count and index are both reset to 0 by loadTagTable before sendKeyLoad runs.
     */
    private static int count;
    private static int index;
    /**
     * Replaced with an empty table on each loadTagTable run that passes validation.
     */
    private static Hashtable<Integer, String> errorMessages;

    /**
     * Sends exactly one TLV as a SET_TLV command, after checking that its tag is allowed and, for
     * some tags, that the value length is right. With an active session, the raw string goes to
     * the session and none of these checks run.
     */
    protected final void sendTlv(final String tlv) {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.notifyError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                // A disconnected device is reset rather than reported as an error, and nothing is
                // sent.
                if (!controller.isConnected()) {
                    controller.reset();
                    return;
                }

                // On the audio channel the link is prepared once on demand. If it is still not
                // ready and no session has appeared, the call ends without any error notice.
                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
                    if (!commLink.audioReady && DeviceController.activeSession == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceController.activeSession == null) {
                            return;
                        }
                    }
                }

                if (DeviceController.activeSession != null) {
                    DeviceController.activeSession.sendTlv(tlv);
                } else {

                    if (!HexUtil.isHex(tlv)) {
                        controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    // check TLV
                    Hashtable<String, String> parsedList = TlvSearch.parse(tlv);
                    // The input must parse to exactly one entry: more than one is rejected as
                    // multiple TLV, and none as a format error. The loop below therefore runs
                    // once.
                    if (parsedList.size() > 1) {
                        controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "Multiple TLV");
                        return;
                    } else if (parsedList.size() == 0) {
                        controller.notifyError(DeviceController.ErrorCode.INVALID_TLV_FORMAT);
                        return;
                    }

                    Object[] list = parsedList.keySet().toArray();
                    Arrays.sort(list);
                    for (Object key : list) {
                        String tag = (String) key;

                        int tagIntValue = 0;
                        try {
                            // If the tag is not valid hex, the error is reported but processing
                            // continues with tagIntValue left at 0. That value lies outside the
                            // allowed range below unless the tag is whitelisted.
                            tagIntValue = Integer.parseInt(tag, 16);
                        } catch (Exception e) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        }

                        // Whitelisted tags pass. Only some of them have a fixed value length
                        // checked below; the rest, such as DF8238 and the DFDF tags, are accepted
                        // at any length.
                        if (tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A") || tag.equalsIgnoreCase("5F2A") || tag.equalsIgnoreCase("5F36") || tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16") || tag.equalsIgnoreCase("9F1C") || tag.equalsIgnoreCase("DF8238") || tag.equalsIgnoreCase("DF8272") || tag.equalsIgnoreCase("DF8273") || tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275") || tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277") || tag.equalsIgnoreCase("DF8367") || tag.equalsIgnoreCase("DF8370") || tag.equalsIgnoreCase("DF837B") || tag.equalsIgnoreCase("DFDF02") || tag.equalsIgnoreCase("DFDF45") || tag.equalsIgnoreCase("DFDF46")) {
                            String value = parsedList.get(tag);
                            if (tag.equalsIgnoreCase("9F01")) {
                                // Lengths are counted in hex characters, two per byte, so 12
                                // characters here is the 6 bytes the message names.
                                if (value.length() != 12) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of 9F01 is not equal to 6");
                                    return;
                                }
                            } else if (tag.equalsIgnoreCase("9F1A")) {
                                if (value.length() != 4) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of 9F1A is not equal to 2");
                                    return;
                                }
                            } else if (tag.equalsIgnoreCase("5F2A")) {
                                if (value.length() != 4) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of 5F2A is not equal to 2");
                                    return;
                                }
                            } else if (tag.equalsIgnoreCase("5F36")) {
                                if (value.length() != 2) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of 5F36 is not equal to 1");
                                    return;
                                }
                            } else if (tag.equalsIgnoreCase("9F4E")) {
                                // no length check for 9F4E
                            } else if (tag.equalsIgnoreCase("9F16")) {
                                if (value.length() != 30) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of 9F16 is not equal to 15");
                                    return;
                                }
                            } else if (tag.equalsIgnoreCase("9F1C")) {
                                if (value.length() != 16) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of 9F1C is not equal to 8");
                                    return;
                                }
                            } else if (tag.equalsIgnoreCase("DF8367")) {
                                if (value.length() != 2) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of DF8367 is not equal to 1");
                                    return;
                                }
                            } else if (tag.equalsIgnoreCase("DF8370")) {
                                if (value.length() != 2) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of DF8370 is not equal to 1");
                                    return;
                                }
                            } else if (tag.equalsIgnoreCase("DF837B")) {
                                if (value.length() != 2) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "The length of DF837B is not equal to 1");
                                    return;
                                }
                            }
                        } else {
                            // any other tag must lie in DF8400..DF847F
                            if (tagIntValue >= 0xDF8400 && tagIntValue <= 0xDF847F) {
                                continue;
                            }
                            controller.notifyError(DeviceController.ErrorCode.TAG_NOT_ALLOWED_TO_ACCESS);
                            return;
                        }
                    }

                    String cmd = "";
                    // Wraps the TLV in an outer E0 TLV whose length is the input's byte count. An
                    // input such as 9F1A020840 has 10 characters, which is 5 bytes, so the length
                    // field is HexUtil.intToHex(5).
                    String tlvData = cmd + "E0" + HexUtil.intToHex(tlv.length() / 2) + tlv;

                    packetCounter = 0;
                    pendingCommand = new Command(CommandCodes.SET_TLV, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(tlvData));
                    commLink.send(pendingCommand);

                }
            }
        }).start();
    }

    /**
     * Sends caller-built hex data as one SET_TLV command, with no tag whitelist or length rules.
     * With an active session it reports CMD_NOT_SUPPORT instead of delegating.
     */
    protected final void sendData(final String data) {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.notifyError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!controller.isConnected()) {
                    controller.reset();
                    return;
                }

                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
                    if (!commLink.audioReady && DeviceController.activeSession == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceController.activeSession == null) {
                            return;
                        }
                    }
                }

                if (DeviceController.activeSession != null) {
                    controller.notifyError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                } else {


                    if (!HexUtil.isHex(data)) {
                        controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    String cmd = "";

                    // Data that parses to several TLVs gets an E1 wrapper. Data that parses to one
                    // entry or none gets E0. In both cases the length field is half the hex
                    // length.
                    if (TlvSearch.parse(data).size() > 1) {
                        cmd += "E1" + HexUtil.intToHex(data.length() / 2) + data;
                    } else {
                        cmd += "E0" + HexUtil.intToHex(data.length() / 2) + data;
                    }
                    packetCounter = 0;
                    pendingCommand = new Command(CommandCodes.SET_TLV, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(cmd));
                    commLink.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Builds Wi-Fi settings as a string of TLVs from the optional keys ssid, password, url and
     * portNumber, in that order. The string is passed to sendData, which starts another thread and
     * repeats the connection gate. With several keys sendData wraps them in E1, and with one key
     * in E0.
     */
    protected final void setWifiConfig(final Hashtable<String, String> wifiTable) {
        new Thread(new Runnable() {
            public final void run() {
                if (commLink == null) {
                    controller.notifyError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!controller.isConnected()) {
                    controller.reset();
                    return;
                }

                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
                    if (!commLink.audioReady && DeviceController.activeSession == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceController.activeSession == null) {
                            return;
                        }
                    }
                }

                if (DeviceController.activeSession != null) {
                    controller.notifyError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
                    return;
                } else {

                    String cmd = "";
                    if (wifiTable.containsKey("ssid")) {
                        String str = wifiTable.get("ssid");

                        // check SSID length
                        if (str.length() <= 0) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID,
                                "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                            return;
                        } else if (str.length() >= 64) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID,
                                "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                            return;
                        }

                        // Encoded as tag DF8209, then a length of half the hex string's length,
                        // then the text as hex from HexUtil.stringToHex.
                        str = HexUtil.stringToHex(wifiTable.get("ssid"));
                        cmd += "DF8209" + HexUtil.intToHex(str.length() / 2) + str;
                    }

                    if (wifiTable.containsKey("password")) {
                        String str = wifiTable.get("password");

                        // check password length
                        if (str.length() < 0) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID,
                                "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                            return;
                        } else if (str.length() >= 64) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID,
                                "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                            return;
                        }

                        str = HexUtil.stringToHex(wifiTable.get("password"));
                        // DF820A carries the password in the same layout as the SSID.
                        cmd += "DF820A" + HexUtil.intToHex(str.length() / 2) + str;
                    }

                    if (wifiTable.containsKey("url")) {
                        String str = wifiTable.get("url");

                        // check URL length
                        if (str.length() <= 0) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID,
                                "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                            return;
                        } else if (str.length() >= 64) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID,
                                "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                            return;
                        }

                        str = HexUtil.stringToHex(wifiTable.get("url"));
                        cmd += "DF8214" + HexUtil.intToHex(str.length() / 2) + str;
                    }

                    if (wifiTable.containsKey("portNumber")) {
                        String s = wifiTable.get("portNumber");

                        try {
                            // check port number range
                            int n = Integer.parseInt(s);
                            if (n < 0) {
                                controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID,
                                    "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                                return;
                            } else if (n >= 65536) {
                                controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID,
                                    "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                                return;
                            }

                            // port is sent as 4 bytes, least significant first
                            byte[] b = ByteBuffer.allocate(4).putInt(n).array();
                            String str = HexUtil.byteToHex(b[3]) + HexUtil.byteToHex(b[2])
                                + HexUtil.byteToHex(b[1]) + HexUtil.byteToHex(b[0]);
                            cmd += "DF8212" + HexUtil.intToHex(str.length() / 2) + str;
                        } catch (Exception e) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid \"portNumber\"");
                            return;
                        }
                    }

                    // None of the four keys was present, so there is nothing to send.
                    if (cmd.equalsIgnoreCase("")) {
                        controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                        return;
                    }

                    // sendData runs on its own new thread, so any error from its hex or session
                    // check arrives after this thread has finished.
                    sendData(cmd);
                }
            }
        }).start();
    }

    /**
     * Validates a table of tag entries keyed by integer and copies their fields into the static
     * parallel arrays in ascending key order. It then starts the load with sendKeyLoad. With an
     * active session, the table goes to the session unchecked.
     */
    protected final void loadTagTable(final Hashtable<Integer, String[]> tagList) {
        new Thread(new Runnable() {
            public final void run() {

                if (commLink == null) {
                    controller.notifyError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!controller.isConnected()) {
                    controller.reset();
                    return;
                }

                if (commLink.getChannelType() == DeviceController.ChannelType.AUDIO) {
                    if (!commLink.audioReady && DeviceController.activeSession == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceController.activeSession == null) {
                            return;
                        }
                    }
                }

                if (DeviceController.activeSession != null) {
                    DeviceController.activeSession.loadTagTable(tagList);
                } else {
                if (tagList == null || tagList.size() == 0) {
                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                    return;
                } else {
                    final List<String> tagListForComparison = new ArrayList<String>();
                    List<String> commandslen2 = new ArrayList<String>();
                    List<String> commandslen14 = new ArrayList<String>();

                    Object[] list = tagList.keySet().toArray();
                    // Keys are sorted so the arrays below share one ascending order. The Integer
                    // cast when filling tagList_forController relies on the keys being Integer.
                    Arrays.sort(list);

                    // Validate each entry and collect its fields
                    for (int i = 0; i < list.length; i++) {
                        String[] value = tagList.get(list[i]);

                        // Each value needs at least three strings. Only an entry whose first
                        // string is 15 may have more; every other entry must have exactly three.
                        if (value != null && value.length >= 3) {
                            if (!value[0].equalsIgnoreCase("15") && value.length != 3) {
                                controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        } else {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }

                        // No string in the entry may be null or empty.
                        for (int j = 0; j < value.length; j++) {
                            if (value[j] == null || value[j].length() == 0) {
                                controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        // The first string must have 2 characters, the second 14 characters, and
                        // the third must be valid hex. Only the third is checked as hex, and any
                        // failure stops the whole load before sendKeyLoad is reached.
                        if (value[0].length() != 2) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }

                        if (value[1].length() != 14) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }

                        if (!HexUtil.isHex(value[2])) {
                            controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                            return;
                        }
                        tagListForComparison.add(value[0]);
                        commandslen2.add(value[1]);
                        commandslen14.add(value[2]);

                        // For a 15 entry with five strings, commandNames gets the strings at index
                        // 3 and 4, each of which must be hex. The array is replaced as soon as
                        // such an entry is reached, before its strings are checked.
                        if (value[0].equalsIgnoreCase("15")) {
                            commandNames = new String[value.length - 3];
                            for (int k = 0; k < commandNames.length; k++) {
                                if (!HexUtil.isHex(value[k + 3])) {
                                    controller.notifyError(DeviceController.ErrorCode2.INPUT_INVALID, "");
                                    return;
                                }
                                commandNames[k] = value[k + 3];
                            }
                        }

                    }
                    // This runs only after every entry has passed. A rejected table therefore
                    // leaves the arrays from the previous load in place, except commandNames.
                    count = 0;
                    index = 0;
                    // Sized from the third-string list, which has one item per key, so its length
                    // matches list.length.
                    tagList_forController = new int[commandslen14.size()];
                    for (int i = 0; i < list.length; i++) {
                        tagList_forController[i] = (Integer) list[i];
                    }
                    commandNames2 = new String[tagListForComparison.size()];
                    for (int i = 0; i < tagListForComparison.size(); i++) {
                        commandNames2[i] = tagListForComparison.get(i);
                    }
                    keyData = new String[commandslen2.size()];
                    for (int i = 0; i < commandslen2.size(); i++) {
                        keyData[i] = commandslen2.get(i);
                    }
                    errorNames = new String[commandslen14.size()];
                    for (int i = 0; i < commandslen14.size(); i++) {
                        errorNames[i] = commandslen14.get(i);
                    }

                    errorMessages = new Hashtable<Integer, String>();
                    sendKeyLoad();
                    // The flag is set only after sendKeyLoad returns.
                    collectingResponses = true;
                }
                }
            }
        }).start();
    }
}
