/*
 * Builds device commands and sends them over a shared link. Each entry method starts its own
 * worker thread and reports problems through the static callback. Every worker takes the same
 * path. It snapshots the static link and fails with COMM_LINK_UNINITIALIZED if it is null, then
 * asks the callback whether it is ready and starts audio if the link is in audio mode. After that
 * it stops with CMD_NOT_SUPPORT, delegates to the controller in PaymentEventHandler.CardEntryMode,
 * or builds a hex payload, resets the command state, stores the new Command in currentCommand and
 * sends it. The callback and link are static, so they must be set before any method runs and are
 * shared by all instances and threads.
 */
package com.bbpos.bbdevice001;
import java.util.Arrays;
import java.util.Hashtable;

import com.bbpos.bb03z.Capk;
import com.bbpos.bb03z.DeviceController;
import com.bbpos.bbdevice001.PaymentEventHandler.ConnectionState;
import com.bbpos.bbdevice001.PaymentEventHandler.ErrorCode;
import com.bbpos.bbdevice001.PaymentEventHandler.TerminalSettingResult;

/**
 * Holds no per-call state beyond static fields, so concurrent calls on different instances still
 * share currentCommand and the link; the last worker to reach its send step is the one left in
 * currentCommand.
 */
final class CommandSender {
    /**
     * Receives every error, not-ready and result notification from the workers; it is used without
     * a null check, so it must be assigned before any method here runs.
     */
    static PaymentEventHandler callback;
    /**
     * Replaced by each native-path worker just before sending, after setCommandState has been
     * called with zero.
     */
    static Command currentCommand;
    static protected String pendingData = "";
    static private boolean activeFlag = false;
    static private int chunkIndex;
    private static String cachedName = "";
    protected int interfaceType = 0;
    /**
     * Read once into a local at the start of each worker, so a reassignment during a run does not
     * switch links halfway through most senders.
     */
    static CommLink commLink;

    /**
     * Sends the basic command with no data; returns at once and reports any problem asynchronously
     * through the callback.
     */
    protected final void sendBasicCommand() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CommLink commLink = CommandSender.commLink;
                String s = "";

                // A null link is reported with an empty message; the readiness check only runs
                // once a link exists.
                if (commLink == null) {
                    callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, s);
                } else if (!callback.isReady()) {
                    callback.onNotReady();
                } else {
                    // In audio mode the audio channel is started on demand, but only when no
                    // CardEntryMode controller is set.
                    if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO) {
                        if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                            commLink.startAudio();
                            // Checked again after startAudio because starting may not succeed; in
                            // that case the worker returns without any callback.
                            if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                                return;
                            }
                        }
                    }
                    // When a CardEntryMode controller is set this command is answered with
                    // CMD_NOT_SUPPORT, since only the native path builds it.
                    if (PaymentEventHandler.CardEntryMode == null) {
                        int numberOfAPDU = 0;
                        // An APDU count of zero is registered before currentCommand is replaced,
                        // the same order every native sender here uses.
                        CommandSender.setCommandState(numberOfAPDU);
                        // Both parameter bytes are zero and the data is null, unlike the other
                        // commands, which pass a byte array built from hex.
                        CommandSender.currentCommand = new Command(CommandCodes.BASIC_COMMAND, (byte) 0x00, (byte) 0x00, null);
                        commLink.send(CommandSender.currentCommand);
                    } else {
                        callback.onError(ErrorCode.CMD_NOT_SUPPORT, s);
                    }
                }
            }
        });
        t.start();
    }
    /**
     * Encodes up to two optional settings from the table as TLVs and sends them as one NFC
     * parameter command; the table is read on the worker thread after this method has returned, so
     * it should not be changed after the call.
     */
    protected final void setNfcParams(final Hashtable<String, Object> hashtable) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CommLink commLink = CommandSender.commLink;
                String s = "";

                if (commLink == null) {
                    callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, s);
                } else if (!callback.isReady()) {
                    callback.onNotReady();
                } else {
                    if (commLink.getConnectionState() == ConnectionState.AUDIO) {
                        if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                            commLink.startAudio();
                            if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                                return;
                            }
                        }
                    }
                    // Keys are read in a fixed order, detection timeout then operation mode, so
                    // the payload order does not depend on the table's own iteration order.
                    if (PaymentEventHandler.CardEntryMode == null) {
                        try {
                            Object data = hashtable.get("nfcCardDetectionTimeout");
                            if (data != null) {
                                // A null result from toTlv means the value could not be encoded,
                                // and the whole command is abandoned with INPUT_INVALID rather
                                // than sending a partial payload.
                                String tlv = ByteUtil.toTlv(data, "DF60");
                                if (tlv == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                // Appending to the empty start string yields just the fragment, so
                                // s grows as the concatenation of each present TLV.
                                s = (new StringBuilder(String.valueOf(s))).append(tlv).toString();
                            }
                            data = hashtable.get("nfcOperationMode");
                            if (data != null) {
                                String tlv = ByteUtil.toTlv(data, "DF8361");
                                if (tlv == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = (new StringBuilder(String.valueOf(s))).append(tlv).toString();
                            }
                        } catch (Exception e) {
                            // Any exception thrown while encoding is also reported as
                            // INPUT_INVALID with an empty message, and nothing is sent.
                            callback.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        // If neither key is present s stays empty and the command is still sent,
                        // carrying whatever hexToBytes produces from an empty string.
                        int numberOfAPDU = 0;
                        CommandSender.setCommandState(numberOfAPDU);
                        CommandSender.currentCommand = new Command(CommandCodes.NFC_PARAMS, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(s));
                        commLink.send(CommandSender.currentCommand);
                    } else {
                        callback.onError(ErrorCode.CMD_NOT_SUPPORT, s);
                    }

                }
            }
        });
        t.start();
    }

    /**
     * Sends a PIN entry request whose data holds optional timeout, random number and PAN TLVs,
     * appended in that order when present.
     */
    protected final void startPinEntry(final Hashtable<String, Object> hashtable) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CommLink commLink = CommandSender.commLink;
                String s = "";

                if (commLink == null) {
                    callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, s);
                } else if (!callback.isReady()) {
                    callback.onNotReady();
                } else {
                    if (commLink.getConnectionState() == ConnectionState.AUDIO) {
                        if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                            commLink.startAudio();
                            if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                                return;
                            }
                        }
                    }
                    if (PaymentEventHandler.CardEntryMode == null) {
                        try {
                            Object data = hashtable.get("pinEntryTimeout");
                            if (data != null) {
                                String tlv = ByteUtil.toTlv(data, "DF61");
                                if (tlv == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = (new StringBuilder(String.valueOf(s))).append(tlv).toString();
                            }
                            // Each value is encoded under its own tag, so a table holding only
                            // "pan" yields a payload of a single DF03 TLV.
                            data = hashtable.get("randomNumber");
                            if (data != null) {
                                String tlv = ByteUtil.toTlv(data, "CA");
                                if (tlv == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = (new StringBuilder(String.valueOf(s))).append(tlv).toString();
                            }
                            data = hashtable.get("pan");
                            if (data != null) {
                                String tlv = ByteUtil.toTlv(data, "DF03");
                                if (tlv == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = (new StringBuilder(String.valueOf(s))).append(tlv)
                                        .toString();
                            }
                        } catch (Exception e) {
                            callback.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        int numberOfAPDU = 0;
                        CommandSender.setCommandState(numberOfAPDU);
                        // hexToBytes converts the concatenated hex text into the command data only
                        // after every fragment has been validated.
                        CommandSender.currentCommand = new Command(CommandCodes.PIN_ENTRY, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(s));
                        commLink.send(CommandSender.currentCommand);
                    } else {
                        callback.onError(ErrorCode.CMD_NOT_SUPPORT, s);
                    }
                }
            }
        });
        t.start();
    }


    /**
     * Sends receipt settings built from the optional receipt count and reprint timeout, in that
     * order.
     */
    protected final void setReceiptParams(final Hashtable<String, Object> hashtable) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CommLink commLink = CommandSender.commLink;
                String s = "";

                if (commLink == null) {
                    callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, s);
                } else if (!callback.isReady()) {
                    callback.onNotReady();
                } else {
                    if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO) {
                        if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                            commLink.startAudio();
                            if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                                return;
                            }
                        }
                    }
                    if (PaymentEventHandler.CardEntryMode == null) {
                        try {
                            // Missing keys are skipped rather than rejected, so an empty table
                            // sends an empty payload.
                            Object data = hashtable.get("numOfReceipt");
                            if (data != null) {
                                String tlv = ByteUtil.toTlv(data, "DF19");
                                if (tlv == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = (new StringBuilder(String.valueOf(s))).append(tlv).toString();
                            }
                            data = hashtable.get("reprintTimeout");
                            if (data != null) {
                                String tlv = ByteUtil.toTlv(data, "DF62");
                                if (tlv == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = (new StringBuilder(String.valueOf(s))).append(tlv).toString();
                            }
                        } catch (Exception e) {
                            /*
                            * 例外発生
                            * */
                            callback.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        int numberOfAPDU = 0;
                        CommandSender.setCommandState(numberOfAPDU);
                        // RECEIPT_PARAMS uses zero for both parameter bytes, like every other
                        // command here.
                        CommandSender.currentCommand = new Command(CommandCodes.RECEIPT_PARAMS, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(s));
                        commLink.send(CommandSender.currentCommand);
                    } else {
                        callback.onError(ErrorCode.CMD_NOT_SUPPORT, s);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Sends only the card-removal timeout; it is encoded under DF60, the same tag setNfcParams
     * uses for the detection timeout, so the command code alone tells the two apart.
     */
    protected final void setNfcRemovalTimeout(final Hashtable<String, Object> hashtable) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int numberOfAPDU = 0;
                CommLink commLink = CommandSender.commLink;
                String s = "";

                if (commLink == null) {
                    callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, s);
                } else if (!callback.isReady()) {
                    callback.onNotReady();
                } else {
                    if (commLink.getConnectionState() == PaymentEventHandler.ConnectionState.AUDIO) {
                        if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                            commLink.startAudio();
                            if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                                return;
                            }
                        }
                    }
                    if (PaymentEventHandler.CardEntryMode == null) {
                        try {
                            Object data = hashtable.get("nfcCardRemovalTimeout");
                            if (data != null) {
                                String tlv = ByteUtil.toTlv(data, "DF60");
                                if (tlv == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = (new StringBuilder(String.valueOf(s))).append(tlv).toString();
                            }
                        } catch (Exception e) {
                            callback.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        CommandSender.setCommandState(numberOfAPDU);
                        // The payload is either a single DF60 TLV or empty when the key is absent.
                        CommandSender.currentCommand = new Command(CommandCodes.NFC_REMOVAL_TIMEOUT, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(s));
                        commLink.send(CommandSender.currentCommand);
                    } else {
                        callback.onError(ErrorCode.CMD_NOT_SUPPORT, s);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Loads one CA public key. With a CardEntryMode controller the fields are copied into that
     * controller's Capk type. Otherwise the item is validated, checksum-verified and encoded as
     * TLVs.
     */
    protected final void loadCapk(final DataItem dataItem) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                CommLink commLink = CommandSender.commLink;
                String s = "";
                if (commLink == null) {
                    callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, s);
                } else if (!callback.isReady()) {
                    callback.onNotReady();
                } else {
                    if (commLink.getConnectionState() == ConnectionState.AUDIO) {
                        if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                            commLink.startAudio();
                            if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                                return;
                            }
                        }
                    }
                    // Unlike most senders here, a set CardEntryMode controller does not lead to
                    // CMD_NOT_SUPPORT; the key is delegated instead.
                    if (PaymentEventHandler.CardEntryMode != null) {
                        // hand the key over in the other device's own CAPK form
                        DeviceController controller = PaymentEventHandler.CardEntryMode;
                        DataItem item = dataItem;
                        Capk cVar = null;
                        // A null dataItem is passed on as a null Capk, leaving the controller to
                        // deal with it.
                        if (item != null) {
                            Capk cVar2 = new Capk();
                            cVar2.checksum = item.checksum;
                            cVar2.valueDf824d = item.valueDf824d;
                            cVar2.index = item.index;
                            cVar2.valueDf824a = item.valueDf824a;
                            cVar2.valueDf824e = item.valueDf824e;
                            cVar2.valueDf824b = item.valueDf824b;
                            cVar2.valueDf8250 = item.valueDf8250;
                            cVar = cVar2;
                        }
                        // Passes the converted key to the controller's own loadCapk; no command is
                        // built or sent here, and currentCommand is left unchanged.
                        controller.loadCapk(cVar);
                    } else if (!ByteUtil.isValidCapk(dataItem)) {
                        callback.onError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
                    } else if (!ByteUtil.capkChecksum(dataItem).equalsIgnoreCase(dataItem.checksum)) {
                        callback.onError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
                    } else {
                        // Reached only when isValidCapk accepts the item and the computed checksum
                        // equals the stored one ignoring case; equalsIgnoreCase returns false for
                        // a null argument, so a null stored checksum is reported as a checksum
                        // error.
                        try {
                            // The checksum is encoded first, followed by DF824D, the 9F22 index,
                            // DF824A, DF824E, DF824B and DF8250; null fields are left out, and any
                            // toTlv failure aborts with INPUT_INVALID.
                            if (dataItem.checksum != null) {
                                String s2 = ByteUtil.toTlv(dataItem.checksum, "DF824F");
                                if (s2 == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = new StringBuilder(String.valueOf(s)).append(s2).toString();
                            }
                            if (dataItem.valueDf824d != null) {
                                String s3 = ByteUtil.toTlv(dataItem.valueDf824d, "DF824D");
                                if (s3 == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = new StringBuilder(String.valueOf(s)).append(s3).toString();
                            }
                            if (dataItem.index != null) {
                                String s4 = ByteUtil.toTlv(dataItem.index, "9F22");
                                if (s4 == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = new StringBuilder(String.valueOf(s)).append(s4).toString();
                            }
                            if (dataItem.valueDf824a != null) {
                                String s5 = ByteUtil.toTlv(dataItem.valueDf824a, "DF824A");
                                if (s5 == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = new StringBuilder(String.valueOf(s)).append(s5).toString();
                            }
                            if (dataItem.valueDf824e != null) {
                                String s6 = ByteUtil.toTlv(dataItem.valueDf824e, "DF824E");
                                if (s6 == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = new StringBuilder(String.valueOf(s)).append(s6).toString();
                            }
                            if (dataItem.valueDf824b != null) {
                                String s7 = ByteUtil.toTlv(dataItem.valueDf824b, "DF824B");
                                if (s7 == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = new StringBuilder(String.valueOf(s)).append(s7).toString();
                            }
                            if (dataItem.valueDf8250 != null) {
                                String s8 = ByteUtil.toTlv(dataItem.valueDf8250, "DF8250");
                                if (s8 == null) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                s = new StringBuilder(String.valueOf(s)).append(s8).toString();
                            }
                        } catch (Exception e) {
                            callback.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        // Zero APDUs are registered, then the new LOAD_CAPK command replaces
                        // currentCommand and is sent on the snapshotted link.
                        CommandSender.setCommandState(0);
                        currentCommand = new Command(CommandCodes.LOAD_CAPK, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(s));
                        commLink.send(currentCommand);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Sends APN settings as a terminal setting command. All four keys must be present, and
     * operator and apn need 1 to 63 characters. Username and password may be empty but must be
     * under 64.
     */
    protected final void setApnConfig(final Hashtable<String, String> hashtable) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                CommLink commLink = CommandSender.commLink;
                String s3 = "";

                if (commLink == null) {
                    callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, s3);
                } else if (!callback.isReady()) {
                    callback.onNotReady();
                } else {
                    if (commLink.getConnectionState() == ConnectionState.AUDIO) {
                        if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                            commLink.startAudio();
                            if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                                return;
                            }
                        }
                    }
                    // This command has no controller delegation, so a set CardEntryMode always
                    // ends in CMD_NOT_SUPPORT.
                    if (PaymentEventHandler.CardEntryMode != null) {
                        callback.onError(ErrorCode.CMD_NOT_SUPPORT, s3);
                    } else if (!hashtable.containsKey("operator")) {
                        callback.onError(ErrorCode.INPUT_INVALID, "Missing key \"operator\"");
                    } else if (!hashtable.containsKey("apn")) {
                        callback.onError(ErrorCode.INPUT_INVALID, "Missing key \"apn\"");
                    } else if (!hashtable.containsKey("username")) {
                        callback.onError(ErrorCode.INPUT_INVALID, "Missing key \"username\"");
                    } else if (!hashtable.containsKey("password")) {
                        callback.onError(ErrorCode.INPUT_INVALID, "Missing key \"password\"");
                    } else {
                        // Hashtable does not accept null values, so a key that passed containsKey
                        // yields a non-null string here.
                        String s4 = hashtable.get("operator");
                        if (s4.length() <= 0) {
                            callback.onError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                        } else if (s4.length() >= 64) {
                            callback.onError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                        } else {
                            String s5 = hashtable.get("apn");
                            if (s5.length() <= 0) {
                                callback.onError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                            } else if (s5.length() >= 64) {
                                callback.onError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                            } else {
                                String s6 = hashtable.get("username");
                                // Username and password have only an upper limit, so empty strings
                                // pass and produce a zero length byte.
                                if (s6.length() >= 64) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
                                    return;
                                }
                                String s7 = hashtable.get("password");
                                if (s7.length() >= 64) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
                                    return;
                                }
                                // each field is length-prefixed; the operator entry carries an extra "01" byte
                                String s8 = s3;
                                // The operator length byte is one more than the text length, so
                                // the prefix also counts the "01" byte; for a three-character
                                // operator the prefix is byteToHex(4).
                                String s9 = String.valueOf(String.valueOf(s8) + ByteUtil.byteToHex((byte) (s4.length() + 1))) + "01";
                                String s10 = String.valueOf(s9) + ByteUtil.stringToHex(s4);
                                // All lengths stay below 64, so each cast to byte keeps its value
                                // and fits in one hex byte.
                                String s11 = String.valueOf(s10) + ByteUtil.byteToHex((byte) s5.length());
                                String s12 = String.valueOf(s11) + ByteUtil.stringToHex(s5);
                                String s13 = String.valueOf(s12) + ByteUtil.byteToHex((byte) s6.length());
                                String s14 = String.valueOf(s13) + ByteUtil.stringToHex(s6);
                                String s15 = String.valueOf(s14) + ByteUtil.byteToHex((byte) s7.length());
                                String s16 = String.valueOf(s15) + ByteUtil.stringToHex(s7);
                                // Dividing the hex length by two gives the byte count; a
                                // 20-character hex body is 10 bytes, so encodeLength(10) precedes
                                // it under tag DF8238.
                                String s17 = String.valueOf(s3) + "DF8238" + ByteUtil.encodeLength(s16.length() / 2) + s16;
                                // The DF8238 TLV is wrapped again in an E0 container, whose length
                                // is computed the same way from the inner TLV, and this outer TLV
                                // is the payload sent.
                                String s18 = String.valueOf(s3) + "E0" + ByteUtil.encodeLength(s17.length() / 2) + s17;
                                CommandSender.setCommandState(0);
                                CommandSender.currentCommand = new Command(CommandCodes.TERMINAL_SETTING, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(s18));
                                // Sends on the static field rather than the local copy; both refer
                                // to the same object unless the field was reassigned during the
                                // run.
                                CommandSender.commLink.send(CommandSender.currentCommand);
                            }
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Sends a single caller-supplied TLV as a terminal setting. With a CardEntryMode controller
     * the raw string is passed straight to it. Otherwise the tag must be on an allowed list or in
     * a permitted range, and some tags must have exact lengths.
     */
    protected final void sendTlvData(final String hexOfTlvData) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String s = "";
                CommLink commLink = CommandSender.commLink;

                // Each failure branch returns explicitly, and the flow passes the audio check only
                // when no early return occurred.
                if (commLink == null) {
                    callback.onError(ErrorCode.COMM_LINK_UNINITIALIZED, s);
                    return;
                } else if (!callback.isReady()) {
                    callback.onNotReady();
                    return;
                } else if (commLink.getConnectionState() == ConnectionState.AUDIO) {
                    if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                        commLink.startAudio();
                        if (!commLink.audioStarted && PaymentEventHandler.CardEntryMode == null) {
                            return;
                        }
                    }
                }
                if (PaymentEventHandler.CardEntryMode != null) {
                    // The controller receives the string unchecked; the hex, tag and length checks
                    // below apply only on the native path.
                    PaymentEventHandler.CardEntryMode.sendTlvData(hexOfTlvData);
                } else if (!ByteUtil.isHexString(hexOfTlvData)) {
                    callback.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                } else {
                    // The parsed table is keyed by tag hex and must hold exactly one entry; more
                    // than one is an input error, while none is reported as INVALID_TLV_FORMAT
                    // through the setting result callback instead of onError.
                    Hashtable TLVDataList = TlvList.parse(hexOfTlvData);
                    if (TLVDataList.size() > 1) {
                        callback.onError(ErrorCode.INPUT_INVALID, "Multiple TLV");
                    } else if (TLVDataList.size() == 0) {
                        callback.onTerminalSettingResult(TerminalSettingResult.INVALID_TLV_FORMAT);
                        return;
                    } else {
                        // With only one entry accepted, the sorted loop runs a single time.
                        Object[] keys = TLVDataList.keySet().toArray();
                        Arrays.sort(keys);
                        for (Object str : keys) {
                            String key = (String) str;
                            // If the key is not valid hex, onError is reported, i stays 0 and the
                            // loop continues, so a tag outside the list then also fails the range
                            // check.
                            int i = 0;
                            try {
                                i = Integer.parseInt(key, 16);
                            } catch (Exception e) {
                                callback.onError(ErrorCode.INPUT_INVALID, s);
                            }
                            // Listed tags skip the range check and get the length checks below;
                            // DF8238 and DF8272 to DF8277 are listed but have no length check.
                            if (!key.equalsIgnoreCase("9F01") && !key.equalsIgnoreCase("9F1A") && !key.equalsIgnoreCase("5F2A") && !key.equalsIgnoreCase("5F36") && !key.equalsIgnoreCase("9F4E") && !key.equalsIgnoreCase("9F16") && !key.equalsIgnoreCase("9F1C") && !key.equalsIgnoreCase("DF8238") && !key.equalsIgnoreCase("DF8272") && !key.equalsIgnoreCase("DF8273") && !key.equalsIgnoreCase("DF8274") && !key.equalsIgnoreCase("DF8275") && !key.equalsIgnoreCase("DF8276") && !key.equalsIgnoreCase("DF8277") && !key.equalsIgnoreCase("DF8367")) {
                                // any other tag must lie in DF8400..DF847F
                                if (i < 14648320 || i > 14648447) {
                                    callback.onTerminalSettingResult(TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS);
                                    return;
                                }
                            } else {
                                // Values are hex text, so each expected byte length is doubled:
                                // 9F01 must be 12 characters for 6 bytes, and 9F16 must be 30
                                // characters for 15 bytes.
                                String s2 = (String) TLVDataList.get(key);
                                if (key.equalsIgnoreCase("9F01")) {
                                    if (s2.length() != 12) {
                                        callback.onError(ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
                                        return;
                                    }
                                } else if (key.equalsIgnoreCase("9F1A")) {
                                    if (s2.length() != 4) {
                                        callback.onError(ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
                                        return;
                                    }
                                } else if (key.equalsIgnoreCase("5F2A")) {
                                    if (s2.length() != 4) {
                                        callback.onError(ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
                                        return;
                                    }
                                } else if (key.equalsIgnoreCase("5F36")) {
                                    if (s2.length() != 2) {
                                        callback.onError(ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
                                        return;
                                    }
                                } else if (key.equalsIgnoreCase("9F4E")) {
                                    // 9F4E has no length check
                                } else if (key.equalsIgnoreCase("9F16")) {
                                    if (s2.length() != 30) {
                                        callback.onError(ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
                                        return;
                                    }
                                } else if (key.equalsIgnoreCase("9F1C")) {
                                    if (s2.length() != 16) {
                                        callback.onError(ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
                                        return;
                                    }
                                } else if (key.equalsIgnoreCase("DF8367") && s2.length() != 2) {
                                    callback.onError(ErrorCode.INPUT_INVALID, "The length of DF8367 is not equal to 1");
                                    return;
                                }
                            }
                        }
                        // The caller's input, not a re-encoded form, is wrapped in an E0
                        // container; for an 8-character input the length field is encodeLength(4).
                        String s3 = String.valueOf(s) + "E0" + ByteUtil.encodeLength(hexOfTlvData.length() / 2) + hexOfTlvData;
                        CommandSender.setCommandState(0);
                        // Zero APDUs are registered and the TERMINAL_SETTING command replaces
                        // currentCommand before it is sent.
                        CommandSender.currentCommand = new Command(CommandCodes.TERMINAL_SETTING, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(s3));
                        commLink.send(CommandSender.currentCommand);
                    }
                }
            }
        });
        t.start();
    }
}
