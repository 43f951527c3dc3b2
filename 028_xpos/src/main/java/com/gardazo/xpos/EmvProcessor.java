/*
 * Runs contact-chip EMV transactions for a QPOSService in one of two ways. When USB is connected
 * or the pin pad type is 1 or 2, the A01Kernel runs the EMV flow in-process and this class gives
 * it card power, APDU transmit, PIN and app-selection helpers. Otherwise the device runs the flow,
 * and this class sends 0x16-class commands over an ApduChannel and branches on each reply's flag
 * and status. User decisions such as app choice, PIN, server connection and the online reply are
 * collected the same way each time: tradeState is set to WAITING, a QPOSService callback fires,
 * and the thread sleeps until another thread changes tradeState. Final packets go through
 * parseResponsePacket, whose transResult and packType decide between approved, declined, reversal
 * and error outcomes; callback methods report through listeners, while the ...ForResult,
 * continue... and processOnlineAuthorization variants return a Hashtable.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.QPOSService.Display;
import com.gardazo.xpos.QPOSService.DoTradeResult;
import com.gardazo.xpos.QPOSService.Error;
import com.gardazo.xpos.QPOSService.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Handles EMV contact chip (ICC) transaction processing for {@link QPOSService}:
 * starting transactions, selecting applications, PIN entry, online
 * authorization, and completing transactions.
 */
public class EmvProcessor {

    /**
     * Service that owns the APDU channel, the pin pad settings, the entered PIN and every listener
     * callback; each command and each outcome in this class goes through it.
     */
    private QPOSService posService;
    /**
     * Handshake with the thread that answers prompts: set to WAITING before a prompt callback,
     * polled until another thread stores CANCEL or SET, then reset to WAITING so the next prompt
     * starts from a clean state.
     */
    private PromptState tradeState = PromptState.WAITING;
    /**
     * Hex string of the host's online reply, stored through setOnlineData. goOnlineAndWait and
     * processOnlineAuthorization upper-case it and send it to the device; processIccResponse hands
     * it back as bytes.
     */
    private String onlineData = "";
    /**
     * Sleep in milliseconds between checks of tradeState in every prompt wait loop; static, so one
     * value applies to all instances. A lower value reacts sooner but wakes the thread more often.
     */
    protected static int pollIntervalMs = 30;
    /**
     * Hex of the error-code field from the last decoded response packet. It is cleared at the
     * start of each device-side transaction and whenever iccData does not start with DF31;
     * isIssScriptRes reports whether it is non-empty.
     */
    private String issScriptRes = "";
    /**
     * The CODE_ strings are compared with the two-hex-digit transResult and packType strings that
     * parseResponsePacket builds from single bytes.
     */
    private static final String CODE_01 = "01";
    private static final String CODE_02 = "02";
    private static final String CODE_03 = "03";
    private static final String CODE_04 = "04";
    private static final String CODE_05 = "05";
    private static final String CODE_06 = "06";
    private static final String CODE_07 = "07";
    private static final String CODE_08 = "08";
    private static final String CODE_22 = "22";
    private static final String CODE_21 = "21";
    private static final String CODE_01_ALT = "01";
    private static final String CODE_02_ALT = "02";
    private static final String CODE_03_ALT = "03";
    private static final String CODE_04_ALT = "04";
    private static final String CODE_05_ALT = "05";
    private static final String CODE_06_ALT = "06";
    private static final byte KIND_0 = (byte) 0x00;
    private static final byte KIND_1 = (byte) 0x01;
    private static final byte KIND_2 = (byte) 0x02;
    private static final byte KIND_3 = (byte) 0x03;
    private static final byte KIND_4 = (byte) 0x04;
    private static final byte KIND_5 = (byte) 0x05;
    private static final byte KIND_6 = (byte) 0x06;
    private static final byte KIND_7 = (byte) 0x07;
    private static final byte KIND_8 = (byte) 0x08;
    private static final byte KIND_9 = (byte) 0x09;
    private static final byte KIND_10 = (byte) 0x0A;
    private static final byte KIND_11 = (byte) 0x0B;
    private static final byte KIND_12 = (byte) 0x0C;
    private static final byte KIND_13 = (byte) 0x0D;

    /**
     * Set to true just before the EmvPollTask thread starts and to false after
     * java_a01kernel_release returns, so it is true only while the kernel is running.
     */
    boolean kernelRunning = true;
    /**
     * Protocol byte taken from the second byte of the last response packet; it decides how
     * parseCardDataFields splits card data and is passed to HexUtil.parseResponse.
     */
    private int protocolType = 0;
    /**
     * POS identifier taken from the trailing bytes when parseCardDataFields runs in t9c mode;
     * reset to empty at the start of each goOnlineAndWait and always stored under "posID" by the
     * generic parse.
     */
    private String posId = "";

    protected String getOnlineData() {
        return onlineData;
    }

    protected void setOnlineData(String onlineData) {
        this.onlineData = onlineData;
    }

    protected PromptState getTradeState() {
        return tradeState;
    }

    /**
     * Other threads call this to release a waiting prompt loop; any value other than WAITING ends
     * the wait, and CANCEL versus SET decides the branch taken afterward.
     */
    protected void setTradeState(PromptState tradeState) {
        this.tradeState = tradeState;
    }

    /**
     * Stores only the service; every other field starts with the value in its declaration.
     */
    protected EmvProcessor(QPOSService posService) {
        this.posService = posService;
    }

    private QPOSService getPosService() {
        return posService;
    }

    /**
     * Copies the first func bytes of encryptData, so func is a length here and must not exceed the
     * array. The bytes are hex-encoded for encryptOnlineData; for example, func 4 sends 8 hex
     * characters. A null or empty answer becomes an empty array.
     */
    private byte[] encryptOnlineBytes(byte[] encryptData, int func) {
        byte[] aid = new byte[func];
        System.arraycopy(encryptData, 0, aid, 0, func);
        String result = encryptOnlineData(HexUtil.bytesToHex(aid));
        // The three tests together mean null or empty; an empty array is how these helpers signal
        // that no answer came back.
        if (result == null || "".equals(result) || result.length() == 0) {
            return new byte[0];
        }
        byte[] tlv = HexUtil.hexToBytes(result);
        return tlv;
    }

    /**
     * Both arguments are ignored. Reads the card's ATR through readAtr and returns it as bytes, or
     * an empty array when the reset or the device reply failed.
     */
    private byte[] powerOnIcc(byte[] returnPinSendKey, int func) {
        PosLog.logError("[DoEmvApp]__icc_card_power_on");
        String result = readAtr("");
        if (result == null || "".equals(result) || result.length() == 0) {
            return new byte[0];
        } else {
            byte[] value = HexUtil.hexToBytes(result);
            return value;
        }
    }

    /**
     * Both arguments are ignored. checkIccStatus returns the fixed string "1122" on success, so
     * the result is those two bytes, or an empty array when the device did not answer properly.
     */
    public byte[] powerOffIcc(byte[] returnPinSendKey, int func) {
        PosLog.logError("[DoEmvApp] __icc_card_power_off");
        String result = checkIccStatus("");
        if (result == null || "".equals(result) || result.length() == 0) {
            return new byte[0];
        }
        byte[] value = HexUtil.hexToBytes(result);
        return value;
    }


    /**
     * Passes a raw APDU through transmitIccCommand and returns the card's reply bytes; func is
     * unused, and only the length is logged so the data itself never reaches the log.
     */
    final byte[] transmitIcc(byte[] encryptData, int func) {
        PosLog.logError("[DoEmvApp] __icc_data_transmit: " + encryptData.length + " bytes");
        String result = transmitIccCommand(HexUtil.bytesToHex(encryptData));
        if (result == null || "".equals(result) || result.length() == 0) {
            return new byte[0];
        }
        byte[] data = HexUtil.hexToBytes(result);
        return data;
    }


    /**
     * Chooses one of three PIN routes by pin pad type. Type 1 sends func, cardNum and pinLenlimit
     * to the device for offline verification and returns its status. Type 2, or USB with the ICC
     * reader enabled, prompts the user through requestPinEntry and loads the outcome into the
     * kernel. Any other setup returns 6 with no prompt.
     */
    private int handlePinEntry(int func, int cardNum, int pinLenlimit) {
        A01Kernel kernel = A01Kernel.getInstance();
        QPOSService posService = getPosService();
        if (posService.getPinPadType() == 1) {
            // Each argument is cast to a single byte, so values above 255 wrap; for example, a
            // pinLenlimit of 12 is sent as 0x0C.
            byte[] cardNoArray = new byte[3];
            cardNoArray[0] = (byte) func;
            cardNoArray[1] = (byte) cardNum;
            cardNoArray[2] = (byte) pinLenlimit;
            return verifyOfflinePin(HexUtil.bytesToHex(cardNoArray));
        }
        if (posService.getPinPadType() == 2 || (posService.isUsbConnected() && posService.console.iccReader.isIccEnabled())) {
            int result = 0;
            // Buffer handed to the kernel: byte 0 holds the PIN length and the PIN's ASCII bytes
            // follow. At 16 bytes it fits a length byte plus up to 15 digits.
            byte[] temp = new byte[16];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = (byte) 0x00;
            }
            result = requestPinEntry();
            // Of the negative results, only -3 (cancelled, or the trade ended) loads a marker into
            // the kernel; -2 (SET with an empty PIN) returns without giving the kernel anything.
            if (result < 0) {
                if (result == -3) {
                    temp[0] = (byte) (0xEE & 0xFF);
                    temp[1] = (byte) (0xEE & 0xFF);
                    // temp.length - 14 is 2, so the kernel receives only the two EE marker bytes.
                    kernel.java_set_emv_pin(temp, temp.length - 14);
                }
            } else {
                // result is the PIN length from requestPinEntry, so exactly that many bytes are
                // copied from the PIN's bytes. For example, "1234" gives 04 31 32 33 34 with
                // length 5. The EMPTYPIN case gives result 0, which sends just a zero length byte.
                String pin = posService.getPin();
                byte[] pinData = pin.getBytes();
                temp[0] = (byte) result;
                System.arraycopy(pinData, 0, temp, 1, result);
                kernel.java_set_emv_pin(temp, result + 1);
                // The raw PIN bytes are also handed to the kernel's temporary buffer, with the
                // same length.
                kernel.java_set_jni_temp_buf(pinData, result);
            }
            return result;
        }
        return 6;
    }


    /**
     * Decodes the kernel's app list: the first byte is the count, and each entry has two skipped
     * bytes, a name length byte, then the name bytes. For example, 01 xx xx 04 'V' 'I' 'S' 'A'
     * gives ["VISA"]. It then shows the list, blocks until tradeState leaves WAITING, and passes
     * the chosen index to the kernel unless the trade has ended. p2 and p3 are unused, and 0 is
     * returned on every path.
     */
    private int selectEmvApp(byte[] tlv, int p2, int p3) {
        PosLog.logError("__get_select_emv_app_result: ");
        int offset = 0;
        int index = 0;
        ArrayList<String> appList = new ArrayList<String>();
        byte appCount = tlv[offset++];
        while (index < appCount) {
            // These two increments skip the two bytes that come before each name's length byte.
            offset += 1;
            offset += 1;
            byte nameLen = tlv[offset++];
            byte[] nameBytes = new byte[nameLen];
            System.arraycopy(tlv, offset, nameBytes, 0, nameLen);
            // The name bytes are decoded with the platform's default charset.
            String res = new String(nameBytes);
            offset += nameLen;
            appList.add(index, res);
            index++;
        }
        QPOSService posService = getPosService();
        setTradeState(PromptState.WAITING);
        posService.onRequestSelectEmvApp(appList);
        // An InterruptedException is only logged and the loop keeps waiting, so only a change of
        // tradeState ends the wait.
        while (getTradeState() == PromptState.WAITING) {
            try {
                EmvProcessor emvProcessor = posService.emvProcessor;
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reset right away so the next prompt does not see the SET or CANCEL left from this one.
        setTradeState(PromptState.WAITING);
        // If the trade ended during the choice, the kernel gets no app selection, though the
        // return value is still 0.
        if (!posService.isTradeActive()) {
            return 0;
        }
        A01Kernel.getInstance().java_set_emv_app(posService.getSelectedEmvApp());
        return 0;
    }

    /**
     * Copies the first length bytes, decodes them as text with the default charset, and passes the
     * result to onGetCardNoResult; always returns 0.
     */
    final int reportCardNo(byte[] tlv, int length) {
        int offset = 0;
        byte[] cardNoByte = new byte[length];
        System.arraycopy(tlv, offset, cardNoByte, 0, length);
        String cardNo = new String(cardNoByte);
        posService.onGetCardNoResult(cardNo);
        return 0;
    }

    /**
     * Copies length bytes and runs them through applyOnlineResult. Whether any outcome matched is
     * not reported back; the return is always 0.
     */
    final int handleRawResult(byte[] tlv, int length) {
        byte[] tlvData = new byte[length];
        System.arraycopy(tlv, 0, tlvData, 0, length);
        applyOnlineResult(tlvData);
        return 0;
    }

    /**
     * Runs the full result handling first. That can block on the server-connected prompt and on
     * the online reply, and in the kernel setup goOnlineAndWait returns once onlineData has been
     * given. The method then returns onlineData as it stands, converted to bytes.
     */
    final byte[] processIccResponse(byte[] tlv, int length) {
        int offset = 0;
        byte[] tlvData = new byte[length];
        System.arraycopy(tlv, offset, tlvData, 0, length);
        handleOnlineResponse(tlvData);
        String onlineData = getOnlineData();
        return HexUtil.hexToBytes(onlineData);
    }

    /**
     * Applies the packet through applyOnlineResult and returns the copied input bytes unchanged.
     */
    final byte[] processIccCommand(byte[] tlv, int length) {
        byte[] tlvData = new byte[length];
        System.arraycopy(tlv, 0, tlvData, 0, length);
        applyOnlineResult(tlvData);
        byte[] result = tlvData;
        return result;
    }

    /**
     * Shows TRANSACTION_TERMINATED, passes the raw exception bytes as hex to
     * onEmvICCExceptionData, then reports TERMINATED. func is unused and the byte count is
     * returned.
     */
    private int reportEmvException(int func, byte[] tlv, int length) {
        QPOSService posService = getPosService();
        posService.onRequestDisplay(Display.TRANSACTION_TERMINATED);
        byte[] errorData = new byte[length];
        System.arraycopy(tlv, 0, errorData, 0, length);
        String res = HexUtil.bytesToHex(errorData);
        posService.onEmvICCExceptionData(res);
        posService.onRequestTransactionResult(TransactionResult.TERMINATED);
        return length;
    }

    /**
     * Maps kernel error codes to listener callbacks: 0x28 gives CANCEL, 0x31 NOT_ICC, 0x33
     * TERMINATED, 0x44 CARD_BLOCKED_OR_NO_EMV_APPS, 0x45 SELECT_APP_FAIL and 0x46 CAPK_FAIL. Any
     * other code makes no callback, and the code is returned unchanged.
     */
    private int reportTradeError(int func) {
        QPOSService posService = getPosService();
        switch (func) {
            case 0x28:
                posService.onRequestDisplay(Display.TRANSACTION_TERMINATED);
                posService.onRequestTransactionResult(TransactionResult.CANCEL);
                break;
            case 0x31:
                posService.onDoTradeResult(DoTradeResult.NOT_ICC, null);
                break;
            case 0x33:
                posService.onRequestDisplay(Display.TRANSACTION_TERMINATED);
                posService.onRequestTransactionResult(TransactionResult.TERMINATED);
                break;
            case 0x44:
                posService.onRequestTransactionResult(TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case 0x45:
                posService.onRequestTransactionResult(TransactionResult.SELECT_APP_FAIL);
                break;
            case 0x46:
                posService.onRequestTransactionResult(TransactionResult.CAPK_FAIL);
                break;
            default:
                break;
        }
        if (func == 0x46) {
            posService.onRequestTransactionResult(TransactionResult.CAPK_FAIL);
        }
        return func;
    }

    /**
     * Callback-style entry point. With USB or pin pad type 1 or 2 it configures and runs the
     * A01Kernel and returns. Otherwise it sends the start command over the channel and loops on
     * replies until a final packet reaches handleOnlineResponse or a response check fails.
     */
    protected void startEmvTransaction(String amount, String type, String time, String currencyCode,
                                       ApduChannel channel, String customField32) {
        // A trade that is no longer active is reported as TIMEOUT before anything is sent.
        if (!posService.isTradeActive()) {
            posService.onError(Error.TIMEOUT);
            return;
        }
        try {
            String dataEncryptionMode = "";
            // Kernel path. Over Bluetooth or serial the device is asked for its data encryption
            // mode with payload 00; over USB the fixed mode "0008" is used.
            if (posService.isUsbConnected() || posService.getPinPadType() == 1 || posService.getPinPadType() == 2) {
                if (!posService.isUsbConnected()) {
                    dataEncryptionMode = exchangeStringCommand(channel, "00");
                    // A null or empty mode means the device did not answer, and this is reported
                    // as TIMEOUT.
                    if (dataEncryptionMode == null || "".equals(dataEncryptionMode)) {
                        posService.onError(Error.TIMEOUT);
                        return;
                    }
                } else {
                    dataEncryptionMode = "0008";
                }
                A01Kernel kernel = A01Kernel.getInstance();
                PosLog.logError("a01 jni init ok");
                // The length passed is always 2, so a two-byte mode is expected; "0008" becomes 00
                // 08.
                kernel.java_set_data_encryption_mode(HexUtil.hexToBytes(dataEncryptionMode), 2);
                // File and operation setup must both succeed; a negative result from either ends
                // the call silently, with no listener callback.
                if (kernel.java_initializeEMVFile() < 0) {
                    return;
                }
                if (kernel.java_initializeEMVOper() < 0) {
                    return;
                }
                kernel.java_initEMVSession();
                // START and any other option set force-online to 0; only START_WITH_FORCE_ONLINE
                // sets it to 1.
                if (posService.getEmvOption() == QPOSService.EmvOption.START) {
                    kernel.java_set_start_with_force_online(0);
                } else if (posService.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
                    kernel.java_set_start_with_force_online(1);
                } else {
                    kernel.java_set_start_with_force_online(0);
                }
                // Only the first byte of the hex type string is used; for example, "01" gives
                // 0x01.
                byte kind = HexUtil.hexToBytes(type)[0];
                // Time is padded with one FF byte; a 14-digit time becomes 7 bytes plus FF, so 8
                // bytes.
                byte[] bTime = HexUtil.hexToBytes(time + "FF");
                kernel.java_set_trans_datatime(bTime, bTime.length);
                // The amount is left-padded with F nibbles to 8 hex digits, or to 12 when it has
                // more than 8 digits. For example, "1000" becomes "FFFF1000", which is FF FF 10
                // 00.
                String str_len = amount != null && amount.length() > 8 ? "FFFFFFFFFFFF" : "FFFFFFFF";
                int yuan_len = 0;
                if (amount != null && !"".equals(amount)) {
                    yuan_len = amount.length();
                }
                str_len = str_len.substring(0, str_len.length() - yuan_len);
                byte[] bAmount = HexUtil.hexToBytes(str_len + amount);
                kernel.java_set_amount(bAmount, bAmount.length);
                String curc;
                // A three-digit currency code gets a leading 0 so it fills two bytes; for example,
                // ISO 4217 "840" becomes 08 40.
                if (currencyCode.length() == 3) {
                    curc = "0" + currencyCode;
                } else {
                    curc = currencyCode;
                }
                byte csyb[] = HexUtil.hexToBytes(curc);
                kernel.java_set_trans_currency_code(csyb, 2);
                PosLog.logError("a01kernel inti start： " + posService);
                // The running flag and emv status are set before the poll thread starts, and the
                // thread is started before kernel init, so both already hold their running values
                // when the thread begins.
                kernelRunning = true;
                kernel.java_set_emv_status(0);
                new Thread(new EmvPollTask(this)).start();
                kernel.java_a01kernel_init();
                PosLog.logError("java_startEmvApp start>>>>>>>>>");
                // The kernel transaction runs between init and release; kernelRunning is cleared
                // only after release returns.
                kernel.java_startEmvApp(kind);
                PosLog.logError("java_startEmvApp end");
                kernel.java_a01kernel_release();
                kernelRunning = false;
                PosLog.logError("java_a01kernel_release end");
                // Over USB the ICC reader is closed once the kernel path finishes.
                if (posService.isUsbConnected()) {
                    posService.console.closeIcc();
                }
                return;
            }
        } catch (Exception e) { e.printStackTrace(); return; }

        // Device path from here on: neither USB nor pin pad type 1 or 2.
        issScriptRes = "";

        // Each pass of the loop dispatches on the latest reply. Flag 2 carries an app list, status
        // 0x43 carries the card number, flag 10 asks for a PIN, status 0x41 means read the next
        // reply, and any other status is taken as the final packet.
        ApduResponse res1 = buildEmvStartCommand(channel, posService.getEmvOption(), type, time, amount, currencyCode, customField32);
        if (!posService.checkResponse(res1)) {
            return;
        }
        while (true) {
            // The app list has the same layout that selectEmvApp decodes: a count byte, then per
            // entry two skipped bytes, a length byte and the name.
            if (res1.getFlags() == 2) {
                PosLog.logDebug("select emv app");
                PosLog.logDebug("1630:" + HexUtil.bytesToHex(res1.copyRange(0, res1.length())));
                ArrayList<String> appList = new ArrayList<String>();
                int offset = 0;
                int index = 0;
                int len = res1.length();
                PosLog.logDebug("alllen = " + len);
                byte appCount = res1.getByte(offset++);
                PosLog.logDebug("appCount = " + appCount);

                while (index < appCount) {
                    offset += 1;
                    offset += 1;
                    byte nameLen = res1.getByte(offset++);
                    byte[] nameBytes = res1.copyRange(offset, nameLen);
                    String res = new String(nameBytes);
                    offset += nameLen;
                    appList.add(index, res);
                    index++;
                }

                setTradeState(PromptState.WAITING);
                posService.onRequestSelectEmvApp(appList);
                while (getTradeState() == PromptState.WAITING) {
                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                PosLog.logDebug("select emv app getEmvTradeState()= " + getTradeState());
                setTradeState(PromptState.WAITING);
                if (!posService.isTradeActive()) {
                    return;
                }
                res1 = sendSelectCommand(channel, posService.getSelectedEmvApp());
                // A good reply to the selection restarts the loop, so the device can follow up
                // with another list, a card number or a PIN request.
                if (posService.checkResponse(res1)) continue;
                return;
            }
            // A status 0x43 body is the card number as text; after it is reported, the next reply
            // is read before PIN handling.
            if (res1.getStatus() == 0x43) {
                byte cno[] = res1.copyRange(0, res1.length());
                String cardNo = new String(cno);
                posService.onGetCardNoResult(cardNo);
                res1 = posService.readNextResponse(channel);
                if (!posService.checkResponse(res1)) return;
            }
            boolean setPinFlag = false;
            // Flag 10 can repeat, and each round prompts for a PIN and sends a new block.
            while (res1.getFlags() == 10) {
                PosLog.logDebug("set pin");
                setPinFlag = true;
                setTradeState(PromptState.WAITING);

                posService.onRequestSetPin();
                while (getTradeState() == PromptState.WAITING) {
                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                PosLog.logDebug("set emv pin getEmvTradeState()= " + getTradeState());
                // The decision code sent with the PIN is "00" for CANCEL or any other non-waiting
                // state, and "01" for SET.
                String isOnline = "00";
                if (getTradeState() == PromptState.CANCEL) {
                    isOnline = "00";
                } else if (getTradeState() == PromptState.SET) {
                    isOnline = "01";
                }
                setTradeState(PromptState.WAITING);
                if (!posService.isTradeActive()) {
                    return;
                }
                String pin = posService.getPin();

                // The PIN is cleared from the service as soon as it has been read.
                posService.clearPin();
                // The "EMPTYPIN" sentinel is sent as decision code "FF" with a zero-length PIN.
                if (pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
                    isOnline = "FF";
                    pin = "";
                }
                res1 = sendPinBlock(channel, isOnline, pin);
                PosLog.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
                if (!posService.checkResponse(res1)) {
                    PosLog.logDebug(">>>>>>>>>set emv pin failed");
                    return;
                }
            }
            // PIN_OK and PROCESSING are shown only after at least one PIN round.
            if (setPinFlag) {
                posService.onRequestDisplay(Display.PIN_OK);
                posService.onRequestDisplay(Display.PROCESSING);
            }
            // Status 0x41 replies are read one after another; the first reply with another status
            // goes to handleOnlineResponse as the final packet.
            while (true) {
                if (res1.getStatus() != 0x41) {
                    handleOnlineResponse(res1.copyRange(0, res1.length()));
                    return;
                }
                res1 = posService.readNextResponse(channel);
                if (posService.checkResponse(res1)) continue;
                return;
            }
        }
    }

    /**
     * Handles a final packet for the callback flow. An empty array resets the channel and reports
     * DEVICE_ERROR. A null array yields an empty table from parseResponsePacket, so every field is
     * null and the UNKNOWN error at the end is reported.
     */
    protected void handleOnlineResponse(byte[] tlv) {
        if(tlv!=null&&tlv.length==0){
            posService.resetChannel(posService.apduChannel);
            HexUtil.parseResponse(protocolType, new byte[0]);
            posService.onRequestTransactionResult(TransactionResult.DEVICE_ERROR);
            return;
        }
        Hashtable<String, String> resultDecode = parseResponsePacket(tlv);
        PosLog.logError("goOnline__ hashtable: " + resultDecode);
        // Decision table: transResult 03 goes online. 02 with pack 05 or 06 is declined with batch
        // data, and 02 with pack 07 is declined with reversal data. 01 with pack 07 is declined
        // with reversal data, and 01 with pack 03 or 04 is approved with batch data. Every other
        // pair resets the channel and reports UNKNOWN.
        String transResult = (String) resultDecode.get("transResult");
        String packType = (String) resultDecode.get("packType");
        issScriptRes = (String) resultDecode.get("issScriptRes");
        String forceAccept = (String) resultDecode.get("forceAccept");
        String iccData = (String) resultDecode.get("iccData");
        // Before going online the app must confirm that the server is connected. CANCEL resets the
        // channel and reports CANCEL; SET continues.
        if (CODE_03.equals(transResult)) {
            posService.onRequestDisplay(Display.PROCESSING);
            setTradeState(PromptState.WAITING);
            posService.onRequestIsServerConnected();
            while (getTradeState() == PromptState.WAITING) {
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            PosLog.logDebug("server connect getEmvTradeState() = " + getTradeState());
            if (getTradeState() == PromptState.CANCEL) {
                posService.resetChannel(posService.apduChannel);
                posService.onRequestTransactionResult(TransactionResult.CANCEL);
                return;
            } else if (getTradeState() == PromptState.SET) {
                setTradeState(PromptState.WAITING);
            }

            // A trade that ended while waiting returns with no further callback.
            if (!posService.isTradeActive()) {
                return;
            }
            // A false result, meaning the device's reply to the online data matched no outcome, is
            // reported as UNKNOWN after a channel reset.
            boolean result = goOnlineAndWait(iccData, posService.apduChannel);
            if (!result) {
                posService.resetChannel(posService.apduChannel);
                posService.onError(Error.UNKNOWN);
            }
            return;
        } else if (CODE_02.equals(transResult)) {
            if (CODE_06.equals(packType) || CODE_05.equals(packType)) {
                posService.onRequestDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(TransactionResult.DECLINED);
                return;
            } else if (CODE_07.equals(packType)) {
                posService.onRequestDisplay(Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(TransactionResult.DECLINED);
                return;
            }
        } else if (CODE_01.equals(transResult)) {
            if (CODE_07.equals(packType)) {
                posService.onRequestDisplay(Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(TransactionResult.DECLINED);
                return;
            } else if (CODE_03.equals(packType) || CODE_04.equals(packType)) {
                posService.onRequestDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(TransactionResult.APPROVED);
                return;
            }
        }
        posService.resetChannel(posService.apduChannel);
        posService.onError(Error.UNKNOWN);
    }

    /**
     * Hashtable-mode resume after startEmvTransactionForResult returned emvAppType 2 and the
     * caller stored a selection. It sends the chosen index and continues in handleEmvResult. An
     * inactive trade or a failed check returns the table as the check left it.
     */
    protected Hashtable continueEmvAfterSelect(ApduChannel channel, Hashtable aid) {
        PosLog.logDebug("select emv app getEmvTradeState()= " + getTradeState());
        if (!posService.isTradeActive()) {
            return aid;
        }
        ApduResponse res = sendSelectCommand(channel, posService.getSelectedEmvApp());
        if (!posService.checkResponseInto(res, aid)) {
            return aid;
        }
        return handleEmvResult(aid, res, channel);
    }

    /**
     * Hashtable-mode resume after emvAppType 10. The caller must first set the PIN on the service
     * and then set tradeState to SET or CANCEL, because both are read here. A failed reply stops
     * EMV through setEmvRunning(false) and finishEmv.
     */
    protected Hashtable continueAfterPin(ApduChannel channel, Hashtable result) {
        String isOnline = "00";
        if (getTradeState() == PromptState.CANCEL) {
            isOnline = "00";
        } else if (getTradeState() == PromptState.SET) {
            isOnline = "01";
        }
        setTradeState(PromptState.WAITING);
        if (!posService.isTradeActive()) {
            return result;
        }
        String pin = posService.getPin();
        posService.clearPin();
        // "EMPTYPIN" is sent as decision code "FF" with no PIN bytes, the same as in the callback
        // flow.
        if (pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
            isOnline = "FF";
            pin = "";
        }
        ApduResponse res = sendPinBlock(channel, isOnline, pin);
        PosLog.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
        if (!posService.checkResponseInto(res, result)) {
            PosLog.logDebug(">>>>>>>>>set emv pin failed");
            posService.setEmvRunning(false);
            posService.finishEmv();
            return result;
        }
        return handleEmvResult(result, res, channel);
    }

    /**
     * Hashtable version of startEmvTransaction. "code" starts false. An app list returns code
     * true, emvAppType 2 and the list as content; a PIN request returns code true and emvAppType
     * 10. The caller then resumes through continueEmvAfterSelect or continueAfterPin, and any
     * other reply goes to handleEmvResult.
     */
    protected Hashtable startEmvTransactionForResult(String amount, String cardType, String time,
                                                      String currencyCode, ApduChannel channel,
                                                      String customField32) {
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        map.put("code", false);
        if (!posService.isTradeActive()) {
            // An inactive trade is recorded in lastError instead of raising a callback.
            posService.lastError = Error.TIMEOUT;
            return map;
        }
        issScriptRes = "";
        ApduResponse res1 = buildEmvStartCommand(channel, posService.getEmvOption(), cardType, time, amount, currencyCode, customField32);
        if (!posService.checkResponseInto(res1, map)) {
            return map;
        }
        if (res1.getFlags() == 2) {
            PosLog.logDebug("select emv app");
            PosLog.logDebug("1630:" + HexUtil.bytesToHex(res1.copyRange(0, res1.length())));
            ArrayList<String> appList = new ArrayList<>();
            int offset = 0;
            int index = 0;
            int len = res1.length();
            PosLog.logDebug("alllen = " + len);
            byte appCount = res1.getByte(offset++);
            PosLog.logDebug("appCount = " + appCount);
            while (index < appCount) {
                offset += 1;
                offset += 1;
                byte nameLen = res1.getByte(offset++);
                byte[] nameBytes = res1.copyRange(offset, nameLen);
                String str = new String(nameBytes);
                offset += nameLen;
                appList.add(index, str);
                index++;
            }
            map.put("code", true);
            map.put("emvAppType", 0x02);
            map.put("content", appList);
            return map;
        } else if (res1.getFlags() == 0x0a) {
            PosLog.logDebug("set pin");
            boolean setPinFlag = true;
            map.put("code", true);
            map.put("emvAppType", 10);
            return map;
        }
        boolean setPinFlag = false;
        if (setPinFlag) {
            posService.onRequestDisplay(Display.PIN_OK);
            posService.onRequestDisplay(Display.PROCESSING);
        }
        return handleEmvResult(map, res1, channel);
    }

    /**
     * Common EMV result handling after an EMV step; reads further responses
     * until a final result packet arrives.
     */
    private Hashtable handleEmvResult(Hashtable result, ApduResponse res, ApduChannel channel) {
        int offset = 0;
        // A status 0x43 reply carries the card number as text; it is reported and the next reply
        // is read before the final packet is handled.
        if (res.getStatus() == 0x43) {
            byte cno[] = res.copyRange(0, res.length());
            String cardNo = new String(cno);
            posService.onGetCardNoResult(cardNo);
            res = posService.readNextResponse(channel);
            if (!posService.checkResponseInto(res, result)) return result;
        }
        while (true) {
            // Any status other than 0x41 is final and decoded with the same table as
            // handleOnlineResponse. Going online is not done here; it is handed back to the
            // caller.
            if (res.getStatus() != 0x41) {
                byte[] tlv = res.copyRange(0, res.length());
                Hashtable<String, String> resultDecode = parseResponsePacket(tlv);
                String transResult = (String) resultDecode.get("transResult");
                String packType = (String) resultDecode.get("packType");
                issScriptRes = (String) resultDecode.get("issScriptRes");
                String forceAccept = (String) resultDecode.get("forceAccept");
                String iccData = (String) resultDecode.get("iccData");
                // transResult 03 returns code true, emvAppType 0 and iccData, so the caller can
                // run the online exchange and then call processOnlineAuthorization.
                if (CODE_03.equals(transResult)) {
                    if (!posService.isTradeActive()) {
                        return result;
                    }
                    result.put("code", true);
                    result.put("emvAppType", 0x00);
                    result.put("iccData", iccData);
                    return result;
                } else if (CODE_02.equals(transResult)) {
                    if (CODE_06.equals(packType) || CODE_05.equals(packType)) {
                        posService.onRequestDisplay(Display.REMOVE_CARD);
                        posService.onRequestBatchData(iccData);
                        posService.onRequestTransactionResult(TransactionResult.DECLINED);
                        return result;
                    } else if (CODE_07.equals(packType)) {
                        posService.onRequestDisplay(Display.REMOVE_CARD);
                        posService.onReturnReversalData(iccData);
                        posService.onRequestTransactionResult(TransactionResult.DECLINED);
                        return result;
                    }
                } else if (CODE_01.equals(transResult)) {
                    if (CODE_07.equals(packType)) {
                        posService.onRequestDisplay(Display.REMOVE_CARD);
                        posService.onReturnReversalData(iccData);
                        posService.onRequestTransactionResult(TransactionResult.DECLINED);
                        return result;
                    } else if (CODE_03.equals(packType) || CODE_04.equals(packType)) {
                        posService.onRequestDisplay(Display.REMOVE_CARD);
                        posService.onRequestBatchData(iccData);
                        posService.onRequestTransactionResult(TransactionResult.APPROVED);
                        return result;
                    }
                }
                posService.resetChannel(channel);
                posService.onError(Error.UNKNOWN);
                return result;
            } else {
                // Status 0x41 means another reply follows; a failed check ends the loop with the
                // table as the check left it.
                res = posService.readNextResponse(channel);
                if (!posService.checkResponseInto(res, result)) return result;
            }
        }
    }

    /**
     * Calls onRequestOnlineProcess with the ICC data, then polls every 10 ms for tradeState to
     * change. The loop runs at most 20001 times, about 200 seconds of sleep, before
     * ICC_ONLINE_TIMEOUT is reported. It returns false only when the device's reply to the online
     * data matched no outcome.
     */
    private boolean goOnlineAndWait(String iccData, ApduChannel channel) {
        setTradeState(PromptState.WAITING);
        posId = "";
        // The parsed table is not used, but the call updates posId as a side effect when the
        // generic layout applies.
        Hashtable<String, String> cardData = parseCardDataFields(true, iccData);
        posService.onRequestOnlineProcess(iccData);
        int timeoutCount = 0;
        do {
            if (getTradeState() != PromptState.WAITING) {
                PosLog.logDebug("go online getEmvTradeState() = " + getTradeState());
                setTradeState(PromptState.WAITING);
                // A trade that ended returns true, so handleOnlineResponse reports no extra error.
                if (!posService.isTradeActive()) {
                    return true;
                }
                String onlinedata = getOnlineData();
                if (onlinedata != null && !"".equals(onlinedata)) {
                    onlinedata = onlinedata.toUpperCase();
                }
                PosLog.logDebug("onlinedata: " + onlinedata);
                // The online data is converted to bytes only to log its length.
                byte[] odata = HexUtil.hexToBytes(onlinedata);
                int plen = odata.length;
                PosLog.logDebug("plen" + plen);
                // In the kernel setup nothing is sent here; onlineData stays in the field, where
                // processIccResponse returns it.
                if(posService.isUsbConnected()||posService.getPinPadType()==1||posService.getPinPadType()==2){
                    return true;
                }
                ApduResponse res1 = sendOnlineData(channel, onlinedata);
                if (!posService.checkResponse(res1)) {
                    return true;
                }
                // The device's reply is applied directly, and the return value is whether it
                // matched an approved or declined outcome.
                return applyOnlineResult(res1.copyRange(0, res1.length()));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (timeoutCount++ < 20000);
        posService.onError(Error.ICC_ONLINE_TIMEOUT);
        return true;
    }

    /**
     * Same decision table as handleOnlineResponse without the go-online branch. It returns true
     * when a listener callback was made, and false with no callback when transResult and packType
     * match nothing.
     */
    protected boolean applyOnlineResult(byte[] tlv) {
        Hashtable<String, String> resultDecode = parseResponsePacket(tlv);
        String transResult = (String) resultDecode.get("transResult");
        String packType = (String) resultDecode.get("packType");
        issScriptRes = (String) resultDecode.get("issScriptRes");
        String forceAccept = (String) resultDecode.get("forceAccept");
        String iccData = (String) resultDecode.get("iccData");
        // The error-code field is kept as issScriptRes only when iccData begins with DF31,
        // compared case-insensitively; in every other case it is cleared.
        if (iccData != null && !"".equals(iccData)) {
            if (!iccData.toUpperCase().startsWith("DF31")) {
                issScriptRes = "";
            }
        }
        if (CODE_01.equals(transResult)) {
            if (CODE_07.equals(packType)) {
                posService.onRequestDisplay(Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(TransactionResult.DECLINED);
                return true;
            } else if (CODE_03.equals(packType) || CODE_04.equals(packType)) {
                posService.onRequestDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(TransactionResult.APPROVED);
                return true;
            }
        } else if (CODE_02.equals(transResult)) {
            if (CODE_06.equals(packType) || CODE_05.equals(packType)) {
                posService.onRequestDisplay(Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(TransactionResult.DECLINED);
                return true;
            } else if (CODE_07.equals(packType)) {
                posService.onRequestDisplay(Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(TransactionResult.DECLINED);
                return true;
            }
        }
        return false;
    }

    /**
     * Hashtable version of the online step; processObj is unused. It sends onlineData, decodes the
     * reply, and stores code, iccData and TransactionResult for a matched outcome. Every exit
     * calls finishEmv, and the paths after a good reply also call setEmvRunning(false).
     */
    public Hashtable processOnlineAuthorization(String processObj, ApduChannel channel, Hashtable result) {
        // "result" starts true and stays true on the inactive-trade and failed-check exits; only
        // an unmatched packet sets it to false.
        result.put("result", true);
        if (!posService.isTradeActive()) {
            posService.finishEmv();
            return result;
        }
        String onlinedata = getOnlineData();
        if (onlinedata != null && !"".equals(onlinedata)) {
            onlinedata = onlinedata.toUpperCase();
        }
        PosLog.logDebug("onlinedata: " + onlinedata);
        byte[] odata = HexUtil.hexToBytes(onlinedata);
        int plen = odata.length;
        PosLog.logDebug("plen" + plen);
        ApduResponse res1 = sendOnlineData(channel, onlinedata);
        if (!posService.checkResponseInto(res1, result)) {
            posService.finishEmv();
            return result;
        }
        byte[] tlv = res1.copyRange(0, res1.length());
        Hashtable<String, String> resultDecode = parseResponsePacket(tlv);
        String transResult = (String) resultDecode.get("transResult");
        String packType = (String) resultDecode.get("packType");
        issScriptRes = (String) resultDecode.get("issScriptRes");
        String forceAccept = (String) resultDecode.get("forceAccept");
        String iccData = (String) resultDecode.get("iccData");
        if (iccData != null && !"".equals(iccData)) {
            if (!iccData.toUpperCase().startsWith("DF31")) {
                issScriptRes = "";
            }
        }
        if (CODE_01.equals(transResult)) {
            if (CODE_07.equals(packType)) {
                result.put("code", true);
                result.put("iccData", iccData);
                result.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.setEmvRunning(false);
                posService.finishEmv();
                return result;
            } else if (CODE_03.equals(packType) || CODE_04.equals(packType)) {
                result.put("code", true);
                result.put("iccData", iccData);
                result.put("TransactionResult", QPOSService.TransactionResult.APPROVED);
                posService.finishEmv();
                posService.setEmvRunning(false);
                return result;
            }
        } else if (CODE_02.equals(transResult)) {
            if (CODE_06.equals(packType) || CODE_05.equals(packType)) {
                result.put("code", true);
                result.put("iccData", iccData);
                result.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.finishEmv();
                posService.setEmvRunning(false);
                return result;
            } else if (CODE_07.equals(packType)) {
                result.put("code", true);
                result.put("iccData", iccData);
                result.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                posService.finishEmv();
                posService.setEmvRunning(false);
                return result;
            }
        }
        result.put("result", false);
        posService.finishEmv();
        posService.setEmvRunning(false);
        return result;
    }

    /**
     * Packet layout: byte 0 is skipped, byte 1 becomes the protocolType field, byte 2 is
     * transResult and byte 3 is packType. Next come a length byte n and n bytes that become
     * issScriptRes, then a length byte m and m force-accept bytes. Then a two-byte length read by
     * HexUtil.bytesToInt, the ICC data, and any remaining bytes. Null or empty input returns an
     * empty table and leaves both fields unchanged.
     */
    private Hashtable<String, String> parseResponsePacket(byte[] tlv) {
        Hashtable<String,String> hashtable = new Hashtable<>();
        if (tlv == null || tlv.length == 0) {
            return hashtable;
        }
        int offset = 0;
        offset += 1;
        // Every decode overwrites protocolType, so later card-data parsing follows the most recent
        // packet.
        protocolType = tlv[offset++];
        byte transRes[] = new byte[1];
        transRes[0] = tlv[offset++];
        String transResult = HexUtil.bytesToHex(transRes);
        byte packTye[] = new byte[1];
        packTye[0] = tlv[offset++];
        String packType = HexUtil.bytesToHex(packTye);
        byte errCodelenb[] = new byte[1];
        errCodelenb[0] = tlv[offset++];
        int errCodelen = HexUtil.bytesToInt(errCodelenb);
        byte[] errCode = new byte[errCodelen];
        System.arraycopy(tlv, offset, errCode, 0, errCodelen);
        issScriptRes = HexUtil.bytesToHex(errCode);
        offset += errCodelen;
        // The length bytes are signed, so each field length must be below 128 to be read
        // correctly.
        byte forceb = tlv[offset++];
        byte[] force = new byte[forceb];
        System.arraycopy(tlv, offset, force, 0, forceb);
        String forceAccept = HexUtil.bytesToHex(force);
        offset += forceb;
        byte[] ch_byteLen = new byte[2];
        ch_byteLen[0] = tlv[offset];
        ch_byteLen[1] = tlv[offset + 1];
        int iccDatalen = HexUtil.bytesToInt(ch_byteLen);
        offset += 2;
        byte[] iccData = new byte[iccDatalen];
        System.arraycopy(tlv, offset, iccData, 0, iccDatalen);
        String iccDataHex = HexUtil.bytesToHex(iccData);
        offset += iccDatalen;
        String newData = "";
        // When bytes follow the ICC data, the ICC hex gets its own length as four hex digits in
        // front and the rest is appended. For example, 0x20 data bytes give "0020" + data + rest,
        // so the generic parse in parseCardDataFields can read the length first.
        if (offset < tlv.length) {
            String lenStr = HexUtil.bytesToHex(HexUtil.intToHexBytes1(iccDatalen));
            if (lenStr.length() == 2) {
                lenStr = "00" + lenStr;
            }
            iccDataHex = lenStr + iccDataHex;
            int newDatalen = tlv.length - offset;
            byte[] newDataTlv = new byte[newDatalen];
            System.arraycopy(tlv, offset, newDataTlv, 0, newDatalen);
            newData = HexUtil.bytesToHex(newDataTlv);
            offset += newDatalen;
        }
        String iccData_ = iccDataHex + newData;
        hashtable.put("transResult", transResult);
        hashtable.put("packType", packType);
        hashtable.put("issScriptRes", issScriptRes);
        hashtable.put("forceAccept", forceAccept);
        hashtable.put("iccData", iccData_);
        PosLog.logInfo("---------------");
        return hashtable;
    }

    /**
     * Builds the start payload: an option byte, the cardType byte, the time plus FF, the amount
     * padded to 4 bytes and the currency as 4 bytes. With a 14-digit time that is 1+1+8+4+4 = 18
     * bytes. Card type 04 adds the amount and customField32 as ASCII, each with a length+1 prefix
     * and a zero terminator, for a+c+22 bytes in total.
     */
    private ApduResponse buildEmvStartCommand(ApduChannel channel, QPOSService.EmvOption option, String cardType,
                                              String time, String amount, String currencyCode, String customField32) {
        ApduCommand apduCommand = null;
        ApduResponse res = null;
        PosLog.logInfo("EMVStart>> tradeAmount: " + amount);
        int byteLen = 18;
        // For example, a 4-character amount and a 6-character custom field give 19+4+1+6+2 = 32
        // bytes.
        if(CODE_04.equals(cardType)){
            byteLen = 19 + amount.length() + 1 + customField32.length() + 2;
        }
        PosLog.logInfo(byteLen+"-------------------------------------byteLen");
        byte[] buf = new byte[byteLen];
        int offset = 0;
        if (option == QPOSService.EmvOption.START) {
            buf[offset++] = 0x00;
        } else if (option == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            buf[offset++] = 0x01;
        }
        buf[offset++] = HexUtil.hexToBytes(cardType)[0];
        byte[] timeBuf = HexUtil.hexToBytes(time + "FF");
        System.arraycopy(timeBuf, 0, buf, offset, timeBuf.length);
        offset += timeBuf.length;

        // Unlike the kernel path, only an 8-digit, 4-byte amount field is used here; "1000"
        // becomes FF FF 10 00.
        String str = "FFFFFFFF";
        int yuan_len = 0;
        if (amount != null && !"".equals(amount)) {
            yuan_len = amount.length();
        }
        str = str.substring(0, str.length() - yuan_len);
        byte[] amountBuf = HexUtil.hexToBytes(str + amount);
        System.arraycopy(amountBuf, 0, buf, offset, amountBuf.length);
        offset += amountBuf.length;
        String currenyCodeTemp = "0000";
        String curc;
        if (currencyCode.length() == 3) {
            curc = "0" + currencyCode;
        }else{
            curc=currencyCode;
        }
        // The currency is prefixed with "0000", so "840" becomes 00 00 08 40.
        byte currencyCodeBuff[] = HexUtil.hexToBytes(currenyCodeTemp+curc);
        System.arraycopy(currencyCodeBuff, 0, buf, offset, currencyCodeBuff.length);
        offset += currencyCodeBuff.length;
        if(CODE_04.equals(cardType)){
            // The length byte counts the zero terminator written after the text.
            buf[offset++] = (byte) (amount.length()+0x01);
            System.arraycopy(amount.getBytes(), 0, buf, offset, amount.length());
            offset += amount.length();
            buf[offset++] = 0;
            buf[offset++] = (byte) (customField32.length()+0x01);
            System.arraycopy(customField32.getBytes(), 0, buf, offset, customField32.length());
            offset += customField32.length();
            buf[offset++] = 0;
        }

        PosLog.logInfo("EMVStart>> str: " + HexUtil.bytesToHex(buf));
        // Sent as 0x16/0x30 with 0x3C, and the reply is awaited with the same 0x3C value.
        apduCommand = new ApduCommand(0x16, 0x30, 0x3C, buf);
        channel.sendCommand(apduCommand);
        res = channel.receiveCommandWaitResult2(0x3C);
        return res;
    }

    /**
     * Sends the online reply hex unchanged as the payload of a 0x16/0x40 command and waits with
     * 0x1E.
     */
    private ApduResponse sendOnlineData(ApduChannel channel, String onlineData) {
        ApduCommand apduCommand = null;
        ApduResponse res;
        apduCommand = new ApduCommand(0x16, 0x40, 0x1E, HexUtil.hexToBytes(onlineData));
        channel.sendCommand(apduCommand);
        res = channel.receiveCommandWaitResult2(0x1E);
        return res;
    }

    /**
     * Sends a 0x16/0x30 command with the given hex payload and returns the full reply as hex, or
     * "" when the response check fails.
     */
    private String exchangeStringCommand(ApduChannel channel, String hexStr) {
        ApduCommand apduCommand = null;
        ApduResponse res = null;
        apduCommand = new ApduCommand(0x16, 0x30, 0x0A, HexUtil.hexToBytes(hexStr));
        channel.sendCommand(apduCommand);
        res = channel.receiveCommandWaitResult2(0x0A);
        if (!posService.checkResponse(res)) return "";
        return HexUtil.bytesToHex(res.copyRange(0, res.length()));
    }

    /**
     * The selected app index is cast to one byte and sent as a 0x16/0x31 command.
     */
    private ApduResponse sendSelectCommand(ApduChannel channel, int result) {
        ApduCommand apduCommand = null;
        ApduResponse res2;
        byte[] buf = new byte[]{(byte) result};
        apduCommand = new ApduCommand(0x16, 0x31, 0x3C, buf);
        channel.sendCommand(apduCommand);
        res2 = channel.receiveCommandWaitResult2(0x3C);
        return res2;
    }

    /**
     * The payload sent is the decision code, a PIN length from intToHexBytes1 and the PIN's ASCII
     * bytes. For example, "01" with "1234" gives 01, the length 4 and then 31 32 33 34; an empty
     * PIN sends a length of 0 with no digits.
     */
    private ApduResponse sendPinBlock(ApduChannel channel, String isOnline, String pin) {
        ApduCommand apduCommand = null;
        ApduResponse res1;
        byte[] pinBlock = new byte[0];
        int pinLen = 0;
        if (!"".equals(pin) && pin != null) {
            pinBlock = pin.getBytes();
            pinLen = pinBlock.length;
        }
        pin = HexUtil.bytesToHex(pin.getBytes());
        String newStr = pin + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        newStr = newStr.substring(0, 32);
        byte[] newStrDes = HexUtil.hexToBytes(newStr);
        DesCipherUtil.desEncrypt(newStrDes, newStrDes);
        String str = isOnline + HexUtil.bytesToHex(HexUtil.intToHexBytes1(pinLen)) + HexUtil.bytesToHex(pinBlock);
        apduCommand = new ApduCommand(0x16, 0x32, 0x3C, HexUtil.hexToBytes(str));
        channel.sendCommand(apduCommand);
        res1 = channel.receiveCommandWaitResult2(0x3C);
        return res1;
    }

    /**
     * Reads card data after a card has been presented. It sends cardType, tag 05, a time length,
     * the time plus FF and the custom field as ASCII. Status 0x49 or USB runs a short kernel
     * session to read the card number; otherwise an empty reply triggers a 0x22 follow-up, and the
     * reply loop reports a number, cash-back data or batch data.
     */
    protected void completeEmvCard(ApduChannel channel, String cardType, String time,
                                   String customField32) {
        posService.onRequestWaitingUser();
        String tag = "05";
        ApduCommand apduCommand = null;
        ApduResponse res1 = null;
        time = time + "FF";
        // The length is the character count of the time including the FF; a 14-digit time gives
        // 16.
        String len = HexUtil.bytesToHex(HexUtil.intToHexBytes1(time.length()));
        byte[] customField32byte=customField32.getBytes();
        byte[] str = HexUtil.hexToBytes(cardType + tag + len + time+HexUtil.bytesToHex(customField32byte));
        apduCommand = new ApduCommand(0x16, 0xB0, 0x1E, str);
        channel.sendCommand(apduCommand);
        res1 = channel.receiveCommandWaitResult2(0x1E);
        if (!posService.checkResponse(res1)) return;
        // The kernel session brackets the card-number read with init and release, starting the
        // poll thread between them as startEmvTransaction does.
        if (res1.getStatus() == 0x49 || posService.isUsbConnected()) {
            posService.onRequestDisplay(Display.PLEASE_WAIT);
            A01Kernel kernel = A01Kernel.getInstance();
            if (kernel.java_initializeEMVFile() < 0) {
                return;
            }
            if (kernel.java_initializeEMVOper() < 0) {
                return;
            }
            kernel.java_initEMVSession();
            byte bTime[] = HexUtil.hexToBytes(time);
            kernel.java_set_trans_datatime(bTime, bTime.length);
            kernelRunning = true;
            new Thread(new EmvPollTask(this)).start();
            kernel.java_a01kernel_init();
            byte cardNo[] = kernel.java_get_icc_card_no(5, HexUtil.hexToBytes(cardType)[0]);
            // checkIccStatus closes the USB reader, or sends its channel command, after the read.
            checkIccStatus("");
            kernel.java_a01kernel_release();
            kernelRunning = false;
            // Card type "01" reports the number as text, "02" reports nothing, and every other
            // type reports the bytes as hex batch data.
            if (cardType.equals("01")) {
                String cardNostr = new String(cardNo);
                posService.onGetCardNoResult(cardNostr);
            } else if (!cardType.equals(CODE_02)) {
                String srt = HexUtil.bytesToHex(cardNo);
                posService.onRequestBatchData(srt);
            }
            return;
        }
        // An empty first reply is followed by a 0x22 command whose reply is used instead.
        if (res1.length() == 0) {
            posService.onRequestDisplay(Display.PLEASE_WAIT);
            apduCommand = new ApduCommand(0x22, 0x00, 0x00, 0x1E);
            channel.sendCommand(apduCommand);
            res1 = channel.receiveCommandWaitResult2(0x1E);
            if (!posService.checkResponse(res1)) return;
        }
        while (true) {
            // Same app-list decoding and selection wait as in startEmvTransaction; a good reply to
            // the selection restarts the loop.
            if (res1.getFlags() == 2) {
                PosLog.logDebug("select emv app");
                ArrayList<String> appList = new ArrayList<String>();
                int offset = 0;
                int index = 0;
                int len1 = res1.length();
                PosLog.logDebug("alllen = " + len1);
                byte appCount = res1.getByte(offset++);
                PosLog.logDebug("appCount = " + appCount);
                while (index < appCount) {
                    offset += 1;
                    offset += 1;
                    byte nameLen = res1.getByte(offset++);
                    byte[] nameBytes = res1.copyRange(offset, nameLen);
                    String str1 = new String(nameBytes);
                    offset += nameLen;
                    appList.add(index, str1);
                    index++;
                }
                setTradeState(PromptState.WAITING);
                posService.onRequestSelectEmvApp(appList);
                while (getTradeState() == PromptState.WAITING) {
                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                PosLog.logDebug("select emv app getEmvTradeState()= " + getTradeState());
                setTradeState(PromptState.WAITING);
                if (!posService.isTradeActive()) {
                    return;
                }
                res1 = sendSelectCommand(channel, posService.getSelectedEmvApp());
                if (posService.checkResponse(res1)) continue;
                return;
            } else if (cardType.equals("01")) {
                byte cardNo[] = res1.copyRange(0, res1.length());
                String cardNostr = new String(cardNo);
                PosLog.logDebug("cardNoStr : " + cardNostr);
                posService.onGetCardNoResult(cardNostr);
                return;
            } else if (cardType.equals("02")) {
                PosLog.logDebug("ss: " + HexUtil.bytesToHex(res1.copyRange(0, res1.length())));
                int offset = 0;
                byte serviceCodeLen = res1.getByte(offset++);
                String serviceCode = new String(res1.copyRange(offset, serviceCodeLen));
                offset += serviceCodeLen;
                int trackBlockLen = HexUtil.bytesToInt(new byte[] {res1.getByte(offset++)});
                // the track block is returned together with its length byte
                String trackBlock = HexUtil.bytesToHex(res1.copyRange(offset - 1, trackBlockLen + 1));
                offset += trackBlockLen;
                Hashtable<String, String> cashBack = new Hashtable<>();
                cashBack.put("serviceCode", serviceCode);
                cashBack.put("trackblock", trackBlock);
                posService.onReturniccCashBack(cashBack);
                return;
            } else {
                String batchData = HexUtil.bytesToHex(res1.copyRange(0, res1.length()));
                posService.onRequestBatchData(batchData);
                return;
            }
        }
    }

    /**
     * Public parse without t9c mode, so posId is not recomputed but its current value is still
     * stored under "posID".
     */
    protected Hashtable parseCardData(String iccdata) {
        return parseCardDataFields(false, iccdata);
    }

    /**
     * Protocols 0x00, 0x10 and 0x26 return the data unchanged under "tlv", and 0x20, 0x11 and 0x17
     * use dedicated HexUtil parsers. Any other protocol reads a two-byte length and the ICC data.
     * If nothing follows, only "iccdata" is returned; otherwise length-prefixed fields are read in
     * a fixed order.
     */
    private Hashtable parseCardDataFields(boolean t9c, String data) {
        Hashtable<String,String> hashtable = new Hashtable<>();
        if (protocolType == 0x00 || protocolType == 0x10 || protocolType == 0x26) {
            hashtable.put("tlv",data);
            return hashtable;
        } else
        if (protocolType == 0x20) {
            return HexUtil.parseCardDataExtended(data);
        } else if (protocolType == 0x11) {
            return HexUtil.parseCardDataCompact(data);
        } else if (protocolType == 0x17) {
            return HexUtil.parseCardDataLegacy(data);
        }
        byte[] tlv = HexUtil.hexToBytes(data);
        int alllen = tlv.length;
        int offset = 0;
        byte[] ch_byteLen = new byte[2];
        ch_byteLen[0] = tlv[offset];
        ch_byteLen[1] = tlv[offset + 1];
        int iccDatalen = HexUtil.bytesToInt(ch_byteLen);
        offset += 2;
        byte[] iccDataB = new byte[iccDatalen];
        System.arraycopy(tlv, offset, iccDataB, 0, iccDatalen);
        String iccDatastr = HexUtil.bytesToHex(iccDataB);
        offset += iccDatalen;
        if (offset >= alllen) {
            hashtable.put("iccdata", iccDatastr);
            return hashtable;
        }
        // Two bytes between the ICC data and the first track field are skipped.
        offset += 2;
        byte encTrack1b = tlv[offset++];
        byte[] encTrack1 = new byte[encTrack1b];
        System.arraycopy(tlv, offset, encTrack1, 0, encTrack1b);
        String encTrack1Str = HexUtil.bytesToHex(encTrack1);
        offset += encTrack1b;
        byte encTrack2b = tlv[offset++];
        byte[] encTrack2 = new byte[encTrack2b];
        System.arraycopy(tlv, offset, encTrack2, 0, encTrack2b);
        String encTrack2Str = HexUtil.bytesToHex(encTrack2);
        offset += encTrack2b;
        byte encTrack3b = tlv[offset++];
        byte[] encTrack3 = new byte[encTrack3b];
        System.arraycopy(tlv, offset, encTrack3, 0, encTrack3b);
        String encTrack3Str = HexUtil.bytesToHex(encTrack3);
        offset += encTrack3b;
        // The format ID, masked PAN, expiry date, service code and cardholder name are decoded as
        // text; the other fields are kept as hex.
        byte formatIDb = tlv[offset++];
        byte[] formatIDB = new byte[formatIDb];
        System.arraycopy(tlv, offset, formatIDB, 0, formatIDb);
        String formatID = new String(formatIDB);
        offset += formatIDb;
        byte maskedPANb = tlv[offset++];
        byte[] maskedPAN = new byte[maskedPANb];
        System.arraycopy(tlv, offset, maskedPAN, 0, maskedPANb);
        String maskedPANStr = new String(maskedPAN);
        offset += maskedPANb;
        byte expiryDateb = tlv[offset++];
        byte[] expiryDate = new byte[expiryDateb];
        System.arraycopy(tlv, offset, expiryDate, 0, expiryDateb);
        String expiryDateStr = new String(expiryDate);
        offset += expiryDateb;
        byte serviceCodeb = tlv[offset++];
        byte[] serviceCode = new byte[serviceCodeb];
        System.arraycopy(tlv, offset, serviceCode, 0, serviceCodeb);
        String serviceCodeStr = new String(serviceCode);
        offset += serviceCodeb;
        byte cardholderNameb = tlv[offset++];
        byte[] cardholderName = new byte[cardholderNameb];
        System.arraycopy(tlv, offset, cardholderName, 0, cardholderNameb);
        String cardholderNameStr = new String(cardholderName);
        offset += cardholderNameb;
        byte PinBlockb = tlv[offset++];
        byte[] PinBlock = new byte[PinBlockb];
        System.arraycopy(tlv, offset, PinBlock, 0, PinBlockb);
        String PinBlockstr = HexUtil.bytesToHex(PinBlock);
        offset += PinBlockb;
        byte trackKsnb = tlv[offset++];
        byte[] trackKsn = new byte[trackKsnb];
        System.arraycopy(tlv, offset, trackKsn, 0, trackKsnb);
        String trackKsnStr = HexUtil.bytesToHex(trackKsn);
        offset += trackKsnb;
        byte pinKsnb = tlv[offset++];
        byte[] pinKsn = new byte[pinKsnb];
        System.arraycopy(tlv, offset, pinKsn, 0, pinKsnb);
        String pinKsnStr = HexUtil.bytesToHex(pinKsn);
        offset += pinKsnb;

        String trackRandomNumberStr = "";
        String pinRandomNumberStr = "";
        // Each later field is read only if bytes remain, so shorter packets still parse and the
        // missing fields become empty strings.
        if (offset < alllen) {
            byte trackRandomNumberb = tlv[offset++];
            byte[] trackRandomNumber = new byte[trackRandomNumberb];
            System.arraycopy(tlv, offset, trackRandomNumber, 0, trackRandomNumberb);
            trackRandomNumberStr = HexUtil.bytesToHex(trackRandomNumber);
            offset += trackRandomNumberb;
        }
        if (offset < alllen) {
            byte pinRandomNumberb = tlv[offset++];
            byte[] pinRandomNumber = new byte[pinRandomNumberb];
            System.arraycopy(tlv, offset, pinRandomNumber, 0, pinRandomNumberb);
            pinRandomNumberStr = HexUtil.bytesToHex(pinRandomNumber);
            offset += pinRandomNumberb;
        }
        String psamNoStr = "";
        if (offset < alllen) {
            byte psamNob = tlv[offset++];
            byte[] psamNo = new byte[psamNob];
            System.arraycopy(tlv, offset, psamNo, 0, psamNob);
            psamNoStr = new String(psamNo);
            offset += psamNob;
        }

        String track1LengthStr = "";
        String track2LengthStr = "";
        String track3LengthStr = "";

        // The three track-length bytes have no data after them; they are stored as decimal
        // strings, so 0x25 becomes "37".
        if (offset < alllen) {
            byte track1Lengthb = tlv[offset++];
            byte track2Lengthb = tlv[offset++];
            byte track3Lengthb = tlv[offset++];

            track1LengthStr = track1Lengthb + "";
            track2LengthStr = track2Lengthb + "";
            track3LengthStr = track3Lengthb + "";
        }
        String encPANStr = "";
        if (offset < alllen) {
            byte encPANb = tlv[offset++];
            byte[] encPAN = new byte[encPANb];
            System.arraycopy(tlv, offset, encPAN, 0, encPANb);
            encPANStr = HexUtil.bytesToHex(encPAN);
            offset += encPANb;
        }

        String cardSquNo = "";
        String eMVICCAppExpirDateStr = "";
        if (offset < alllen) {
            byte cardSquNob = tlv[offset++];
            byte[] cardSquNoByte = new byte[cardSquNob];
            System.arraycopy(tlv, offset, cardSquNoByte, 0, cardSquNob);
            cardSquNo = HexUtil.bytesToHex(cardSquNoByte);
            offset += cardSquNob;
        }

        if (offset < alllen) {
            byte eMVICCAppExpirDateb = tlv[offset++];
            byte[] eMVICCAppExpirDate = new byte[eMVICCAppExpirDateb];
            System.arraycopy(tlv, offset, eMVICCAppExpirDate, 0, eMVICCAppExpirDateb);
            eMVICCAppExpirDateStr = HexUtil.bytesToHex(eMVICCAppExpirDate);
            offset += eMVICCAppExpirDateb;
        }
        // In t9c mode any leftover bytes go to HexUtil.parseResponse to get posID, and no leftover
        // bytes clear it.
        if(t9c){
            if (offset < alllen) {
                int newDatalen = alllen - offset;
                byte[] newDataTlv = new byte[newDatalen];
                System.arraycopy(tlv, offset, newDataTlv, 0, newDatalen);
                offset += newDatalen;
                posId=(String)HexUtil.parseResponse(protocolType, newDataTlv).get("posID");
            }else {
                posId="";
            }
        }
        hashtable.put("posID",posId);
        String eMVICCAppExpirDate_;
        if (eMVICCAppExpirDateStr != null && !"".equals(eMVICCAppExpirDateStr)) {
            // From a card expiry hex of at least 12 characters only characters 6 to 11 are kept
            // under "expiryDate"; for example, "AABBCC112233" gives "112233". The full hex stays
            // under "iccCardAppexpiryDate".
            if (eMVICCAppExpirDateStr.length() >= 12) {
                eMVICCAppExpirDate_ = eMVICCAppExpirDateStr.substring(6, 12);
            } else {
                eMVICCAppExpirDate_ = eMVICCAppExpirDateStr;
            }
        } else {
            eMVICCAppExpirDate_ = eMVICCAppExpirDateStr;
        }

        // "encTracks" joins the encrypted track 2 and track 3 hex only; track 1 is stored
        // separately.
        String trackdata = encTrack2Str + encTrack3Str;
        hashtable.put("formatID", formatID);
        hashtable.put("maskedPAN", maskedPANStr);
        hashtable.put("expiryDate", eMVICCAppExpirDate_);
        hashtable.put("cardholderName", cardholderNameStr);
        hashtable.put("serviceCode", serviceCodeStr);
        hashtable.put("track1Length", track1LengthStr.trim());
        hashtable.put("track2Length", track2LengthStr.trim());
        hashtable.put("track3Length", track3LengthStr.trim());
        hashtable.put("encTracks", trackdata.trim());
        hashtable.put("encTrack1", encTrack1Str);
        hashtable.put("encTrack2", encTrack2Str);
        hashtable.put("encTrack3", encTrack3Str);
        hashtable.put("pinBlock", PinBlockstr);
        hashtable.put("trackRandomNumber", trackRandomNumberStr);
        hashtable.put("pinRandomNumber", pinRandomNumberStr);
        hashtable.put("psamNo", psamNoStr);
        hashtable.put("encPAN", encPANStr);
        hashtable.put("iccdata", iccDatastr);

        hashtable.put("cardSquNo", cardSquNo);
        hashtable.put("iccCardAppexpiryDate", eMVICCAppExpirDateStr);
        hashtable.put("trackksn", trackKsnStr);
        hashtable.put("pinKsn", pinKsnStr);
        return hashtable;
    }

    /**
     * True when the last decoded packet left a non-empty error-code field in issScriptRes.
     */
    protected boolean isIssScriptRes() {
        PosLog.logDebug("issScriptRes: " + issScriptRes);
        if (issScriptRes != null && !"".equals(issScriptRes)) {
            return true;
        }
        return false;
    }

    /**
     * With USB and the ICC reader enabled, the APDU goes straight to the reader as an int array.
     * Otherwise it is sent as a 0x16/0x70 command, and the reply has a type byte (0 means no
     * data), two length bytes, then the data. Type 0x11 adds 255 to both lengths and 0x12 to the
     * second; for example, type 0x12 with 0x10 returns 271 bytes.
     */
    protected String transmitIccCommand(String apdu) {
        if (posService.isUsbConnected() && posService.console.iccReader.isIccEnabled()) {
            int[] result = posService.console.iccReader.transmitApdu(HexUtil.bytesToIntArray(HexUtil.hexToBytes(apdu)));
            if (result == null || result.length == 0) {
                return "";
            }
            return HexUtil.bytesToHex(HexUtil.intArrayToBytes(result));
        }
        ApduCommand apduCommand = null;
        ApduResponse res = null;
        apduCommand = new ApduCommand(0x16, 0x70, 0x05, HexUtil.hexToBytes(apdu));
        posService.apduChannel.sendCommand(apduCommand);
        res = posService.apduChannel.receiveCommandWaitResult2(0x05);
        if (!posService.checkResponse(res)) return "";
        PosLog.logError("icc_transmit read: " + res.length() + " bytes");
        int index = 0;
        int type = HexUtil.bytesToInt(new byte[] {res.getByte(index++)});
        if (type == 0) {
            return "";
        }
        int len1 = HexUtil.bytesToInt(new byte[] {res.getByte(index++)});
        int len2 = HexUtil.bytesToInt(new byte[] {res.getByte(index++)});
        if (type == 0x11) {
            len1 += 255;
            len2 += 255;
        } else if (type == 0x12) {
            len2 += 255;
        }
        return HexUtil.bytesToHex(res.copyRange(index, len2));
    }

    protected String getTagValue(byte[] tag) {
        return HexUtil.bytesToHex(A01Kernel.getInstance().java_get_tag(tag));
    }

    /**
     * Returns the fixed string "1122" on success on either path: closing the USB reader, or a good
     * reply to a 0x16/0x80 command. It returns "" when that reply fails the check.
     */
    protected String checkIccStatus(String param) {
        if (posService.isUsbConnected() && posService.console.iccReader.isIccEnabled()) {
            posService.console.closeIcc();
            return "1122";
        }
        ApduCommand apduCommand = null;
        ApduResponse res1 = null;
        apduCommand = new ApduCommand(0x16, 0x80, 0x0A, HexUtil.hexToBytes(param));
        posService.apduChannel.sendCommand(apduCommand);
        res1 = posService.apduChannel.receiveCommandWaitResult2(0x0A);
        if (!posService.checkResponse(res1)) return "";
        return "1122";
    }

    /**
     * Over USB the card is reset, with one retry if the first attempt returns nothing. Over the
     * channel a 0x16/0x60 reply is read as a status byte (0 means no ATR), 10 skipped bytes, an
     * index byte, an ATR length byte and the ATR, which is returned as hex.
     */
    protected String readAtr(String param) {
        if (posService.isUsbConnected() && posService.console.iccReader.isIccEnabled()) {
            int[] result = posService.console.iccReader.resetIcc();
            if (result.length == 0) {
                PosLog.logError("reset fail ");
                result = posService.console.iccReader.resetIcc();
            }
            if (result.length == 0) {
                return "";
            }
            return HexUtil.bytesToHex(HexUtil.intArrayToBytes(result));
        }
        ApduCommand apduCommand = null;
        ApduResponse res1 = null;
        apduCommand = new ApduCommand(0x16, 0x60, 0x0A, HexUtil.hexToBytes(param));
        posService.apduChannel.sendCommand(apduCommand);
        res1 = posService.apduChannel.receiveCommandWaitResult2(0x0A);
        if (!posService.checkResponse(res1)) return "";
        int index = 0;
        int len = res1.getByte(index++);
        if (len == 0) {
            return "";
        }
        byte[] keyCodeB = res1.copyRange(index, 10);
        String keyCode = HexUtil.bytesToHex(keyCodeB);
        index += 10;
        byte keyIndex = res1.getByte(index++);
        byte atrLength = res1.getByte(index++);
        byte[] ic_out_atrB = res1.copyRange(index, atrLength);
        String ic_out_atr = HexUtil.bytesToHex(ic_out_atrB);
        return ic_out_atr;
    }

    /**
     * With USB and the ICC reader enabled, the kernel packs the online data in-process. Otherwise
     * a 0x16/0x33 command returns the packed bytes as hex, or "" on a failed or empty reply.
     */
    protected String encryptOnlineData(String buff) {
        if (posService.isUsbConnected() && posService.console.iccReader.isIccEnabled()) {
            PosLog.logError("emv_online_data_encrypt: " + buff);
            return HexUtil.bytesToHex(A01Kernel.getInstance().java_get_packet_emv_online_data(HexUtil.hexToBytes(buff)));
        }
        ApduCommand apduCommand = null;
        ApduResponse res1 = null;
        apduCommand = new ApduCommand(0x16, 0x33, 0x0A, HexUtil.hexToBytes(buff));
        posService.apduChannel.sendCommand(apduCommand);
        res1 = posService.apduChannel.receiveCommandWaitResult2(0x0A);
        if (!posService.checkResponse(res1)) return "";
        if (res1.length() == 0) {
            return "";
        }
        return HexUtil.bytesToHex(res1.copyRange(0, res1.length()));
    }

    /**
     * Sends the three bytes built by handlePinEntry as a 0x10/0x72 command. A failed reply returns
     * -3. A first reply byte of EE or FF loads a two-byte marker into the kernel and returns -3,
     * FE returns -2, and any other value is returned as bytesToInt reads it.
     */
    protected int verifyOfflinePin(String buff) {
        ApduCommand apduCommand = null;
        ApduResponse res1 = null;
        apduCommand = new ApduCommand(0x10, 0x72, 0x1E, HexUtil.hexToBytes(buff));
        posService.apduChannel.sendCommand(apduCommand);
        res1 = posService.apduChannel.receiveCommandWaitResult2(0x1E);
        if (!posService.checkResponse(res1)) return -3;
        int status = HexUtil.bytesToInt(res1.copyRange(0, 1));
        if ((status & 0xFF) == (0xEE & 0xFF) || (status & 0xFF) == (0xFF & 0xFF)) {
            byte[] temp = new byte[2];
            temp[0] = (byte) status;
            temp[1] = (byte) status;
            A01Kernel.getInstance().java_set_emv_pin(temp, temp.length);
            status = -3;
        } else if ((status & 0xFF) == (0xFE & 0xFF)) {
            status = -2;
        }
        return status;
    }


    /**
     * Prompts for a PIN and waits on tradeState. It returns -3 for cancel, any non-SET state or an
     * ended trade; -2 for SET with an empty PIN; 0 for "EMPTYPIN"; and otherwise the PIN length,
     * so "1234" gives 4. PIN_OK and PROCESSING are shown whenever the trade is still active,
     * cancel included.
     */
    protected int requestPinEntry() {
        // Writes the field directly, which has the same effect as setTradeState.
        tradeState = PromptState.WAITING;

        posService.onRequestSetPin();
        while (tradeState == PromptState.WAITING) {
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        int res = 0;
        String pin = posService.getPin();
        if (tradeState == PromptState.CANCEL) {
            res = -3;
        } else if (tradeState == PromptState.SET) {
            if (pin == null || "".equals(pin)) {
                res = -2;
            } else if ("EMPTYPIN".equals(pin)) {
                res = 0;
            } else {
                res = pin.length();
            }
        } else {
            res = -3;
        }
        // Reset before returning so that a later prompt waits again rather than seeing this
        // answer.
        tradeState = PromptState.WAITING;
        if (!posService.isTradeActive()) {
            return -3;
        }
        posService.onRequestDisplay(Display.PIN_OK);
        posService.onRequestDisplay(Display.PROCESSING);
        return res;
    }
}
