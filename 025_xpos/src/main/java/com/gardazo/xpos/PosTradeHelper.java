/*
 * Drives a card terminal over a serial channel and runs the start of a trade on it. Direct
 * commands (PIN entry, IPEK key load, cancel) are built as hex text, turned into a CommandFrame,
 * sent, and their reply is judged by checkResponseStatus before any payload is read. A trade goes
 * from startCommonTrade through waitForPosIdle and doStartTrade to doNormalTrade. There
 * AmountRequest and the amount checks gate the call into TradeResultHandler.startTrade, using the
 * fields that setTradeParams filled earlier. Mode requests instead become integer status codes
 * that postStatusAndRun hands to handleStatus on a new thread. These paths share tradeInProgress,
 * connectionState and resetState, and results reach callers through TradeListener and the
 * hashtable.
 */
package com.gardazo.xpos;

import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * One instance holds the parameters of one trade at a time in plain fields. setTradeParams fills
 * them and the trade methods read them later, so two trades must not overlap on the same instance.
 */
public class PosTradeHelper {
    /**
     * Receives the validated trade fields in startTrade. It is built with this helper, so it can
     * call back into it.
     */
    private TradeResultHandler tradeSender;
    /**
     * Gates each trade through requestSetAmount before the amount is validated; setTradeParams
     * also calls its confirmSetAmount.
     */
    private AmountRequest inputChecker;
    /**
     * Channel for the PIN and IPEK commands. Trade and cancel frames go through posDevice instead,
     * which the constructor also fills from SerialChannel.getInstance().
     */
    private SerialChannel uart;

    /**
     * Static, so every instance shares it. When true, doStartTrade goes through doNormalTrade and
     * doEmvTrade waits for the EMV handler. When false, doStartTrade calls startTrade without
     * amount checks and doEmvTrade runs doMagTrade.
     */
    private static boolean emvEnabled = true;

    /**
     * Payload text of the last PIN request built by inputPin, kept after it is sent.
     */
    private String lastCommand;
    private String pinInfo = "";
    private String amountPointCode = "";
    private String transactionTypeCode;
    private String extraData = "";
    private String formatId;
    private String extraInfo = "";
    private String extraTradeData = "";
    private String cashbackAmount = "";
    private String lastCardNo = "";
    private String currencyCode = "";
    private String extraBlock = "";
    /**
     * Set by setTradeParams; validateAmount replaces the value "00000000" with an empty string
     * before the trade is sent.
     */
    private String amount = "";

    private boolean displayAmountFlag = true;
    /**
     * True only after validateAmount has seen the "FFFFFFFF" amount. Each validation resets it,
     * and so does each disconnect.
     */
    private boolean posInputAmount = false;
    /**
     * Gate polled by doEmvTrade and doMagTrade. Both set it false and then spin until it reads
     * true.
     */
    private boolean emvWaitFlag = false;
    private boolean debugFlag = false;
    private boolean saveLog;

    private int pendingCount = 0;
    private int timeout;
    /**
     * Reset to 0 by startCommonTrade and passed on to startTrade unchanged.
     */
    private int retryCount = 0;
    /**
     * Trade timeout handed to startTrade; startCommonTrade overwrites the default of 60 with its
     * argument.
     */
    private int tradeTimeoutSec = 60;
    /**
     * Last status code recorded by setPendingStatus; executeMode posts whatever value it holds
     * after its switch.
     */
    private int pendingStatus = 0;


    /**
     * Results from inputPin are stored here under "pinKsn" and "pinBlock". The same map is reused
     * across calls, so older entries stay until they are overwritten.
     */
    Hashtable<String, String> hashtable = new Hashtable<>();

    /**
     * Each constant except BusinessMode_DO_MAFIRE is turned by executeMode into its own integer
     * status code in the 30000 range.
     */
    private enum BusinessMode {
        BusinessMode_DO_TRADE, BusinessMode_IS_CARD_EXIST, BusinessMode_GET_POS_ID, BusinessMode_GET_POS_INFO
        , BusinessMode_DO_TRADE_QF, BusinessMode_UPDATE_FIRMWARE, BusinessMode_SIGNATURE, BusinessMode_GET_PIN, BusinessMode_POWER_ON_ICC
        , BusinessMode_POWER_OFF_ICC, BusinessMode_SEND_APDU, BusinessMode_SET_SLEEP_TIME, BusinessMode_GET_POS_CARDNO
        , BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY, BusinessMode_UPDATE_FIRMWARE_TMK_ZZ, BusinessMode_UPDATE_WORKKEY
        , BusinessMode_CALCULATE_MAC, BusinessMode_UPDATE_EMV_CONFIG, BusinessMode_UPDATE_EMV_APP_CONFIG, BusinessMode_UPDATE_EMV_CAPK_CONFIG
        , BusinessMode_READ_EMV_APP_CONFIG, BusinessMode_READ_EMV_CAPK_CONFIG, BusinessMode_GET_ICC_EMV_DATA, BusinessMode_SET_MASTER_KEY
        , BusinessMode_DO_MAFIRE, BusinessMode_VIPOS_BATCH_SEND_APDU, BusinessMode_UPDATE_EmvCAPK, BusinessMode_UPDATE_EmvAPP
        , BusinessMode_SAVE_USER_DATA, BusinessMode_READ_USER_DATA, BusinessMode_UPGRADE_CPU, BusinessMode_DOWNLOAD_RSA_PUBLICKEY
        , BusinessMode_DO_INTO_MENU, BusinessMode_UPDATE_RSA, BusinessMode_DO_UPDATE_MASTER_KEY, BusinessMode_DO_UPDATE_MASTER_KEY_2
        , BusinessMode_DO_UPDATE_MASTER_KEY_3, BusinessMode_DO_PINKEY_TDES, BusinessMode_UPDATE_FIRMWARE_TSK_ZZ, BusinessMode_DO_UPDATE_MASTER_BY_RANDOM
        , BusinessMode_SET_MerchantID, BusinessMode_SET_TerminalID, BusinessMode_Get_Input_Amount, BusinessMode_SET_SystemDateTime
        , BusinessMode_POWER_ON_NFC, BusinessMode_SEND_APDU_NFC, BusinessMode_POWER_OFF_NFC, BusinessMode_SET_TerminalMerchantID
        , BusinessMode_getMagneticTrackPlaintext, BusinessMode_4011, BusinessMode_CBC_MAC, BusinessMode_READ_BUSINESS_CARD
        , BusinessMode_WRITE_BUSINESS_CARD, BusinessMode_Confirm_Amount, BusinessMode_GET_PIN1071, BusinessMode_CUSTOM_INPUT_DISPLAY, BusinessMode_DO_TRADE_BY_GOOD
        ,BusinessMode_DO_EncryptData,BusinessMode_SEND_String_APDU,BusinessMode_GENERATE_SESSIOIN_KEYS
    }

    /**
     * INIT while idle, RESETING from the moment a busy helper starts disconnecting, and RESETED
     * after handleStatus has finished the 30020 exit. executeMode refuses new work while the state
     * is RESETING.
     */
    private enum ResetState {
        INIT, RESETING, RESETED
    }

    /**
     * Starts as UNKNOW, and disconnect moves it to DISCONNECTING and then DISCONNECTED. The wait
     * loops give up at once if they see UNKNOW.
     */
    private enum ConnectionState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private ResetState resetState = ResetState.INIT;
    private ConnectionState connectionState = ConnectionState.UNKNOW;


    /**
     * When true, setDoTradeMode ignores its argument and always stores IS_DEBIT_OR_CREDIT.
     */
    private boolean debitOrCreditFlag = false;

    /**
     * Stores the requested mode unless debitOrCreditFlag forces IS_DEBIT_OR_CREDIT;
     * startCommonTrade calls it with COMMON.
     */
    public void setDoTradeMode(QPOSService.DoTradeMode doTradeMode) {
        if (debitOrCreditFlag)
            this.doTradeMode = QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT;
        else
            this.doTradeMode = doTradeMode;
    }

    protected QPOSService.DoTradeMode doTradeMode = QPOSService.DoTradeMode.COMMON;
    protected EmvTradeProcessor emvHandler;

    /**
     * getTransactionTypeCode turns each constant into one byte. setTradeParams then stores that
     * byte as two hex characters, which the amount and cashback checks compare against.
     */
    public enum TransactionType {
        GOODS, SERVICES, CASH, CASHBACK, INQUIRY, TRANSFER, ADMIN, CASHDEPOSIT, PAYMENT, PBOCLOG, SALE
        , PREAUTH
        //for ECQ
        , ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID, ECQ_INQUIRE_LOG
        , REFUND, UPDATE_PIN
    }

    /**
     * Passed to getErrorMessage, which only formats it as text such as "error : TIMEOUT".
     */
    public enum ErrorCode {
        TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR,
        WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR, APDU_ERROR, ICC_ONLINE_TIMEOUT, AMOUNT_OUT_OF_LIMIT
    }

    /**
     * Values the TradeListener can receive through onDisplayMessage.
     */
    public enum DisplayMessage {
        TRY_ANOTHER_INTERFACE, PLEASE_WAIT, REMOVE_CARD, CLEAR_DISPLAY_MSG, PROCESSING, PIN_OK, TRANSACTION_TERMINATED
        , INPUT_PIN_ING, MAG_TO_ICC_TRADE, INPUT_OFFLINE_PIN_ONLY, CARD_REMOVED, MSR_DATA_READY
    }

    /**
     * When true, disconnect closes posDevice; when false, disconnect only resets the state and the
     * per-trade fields.
     */
    private boolean closeOnDisconnect = true;

    private BaseChannel posDevice;
    /**
     * Card entry mode passed unchanged to each startTrade call.
     */
    private QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
    /**
     * May stay null: onRequestWaitingUser and onDoTradeResult check for null before calling it.
     */
    private TradeListener listener;


    /**
     * Both channel fields start null, so both branches run on construction and each field gets
     * SerialChannel.getInstance(). The amount checker and trade sender are created with this, so
     * they can reach back into the helper.
     */
    public PosTradeHelper() {
        if (uart == null) {
            uart = SerialChannel.getInstance();
            inputChecker = new AmountRequest(this);
            tradeSender = new TradeResultHandler(this);
        }

        if (posDevice == null) {
            posDevice = SerialChannel.getInstance();
        }
    }


    /**
     * Sends a frame built from 0x22, 0, 0 and 30, then waits with the same 30 for the reply. The
     * frame is returned without passing through checkResponseStatus, so the caller must judge it.
     */
    protected ParsedFrame transmitCommand(BaseChannel pos) {
        CommandFrame cmdInfo = new CommandFrame(0x22, 0, 0, 30);
        pos.sendCommand(cmdInfo);
        ParsedFrame resultInfo = pos.receiveCommandResult(30);

        return resultInfo;
    }

    /**
     * Only sets the port name and opens the serial channel; the result is whatever open() reports,
     * and no frame is exchanged.
     */
    public boolean sendAndVerify(String com) {
        uart.setPortName(com);

        //Step1: Connect to pos
        if (uart.open()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the PIN-entry payload, sends it on uart and waits up to timeout for the reply. On an
     * accepted reply with sub code 0, it reads the PIN KSN and PIN block into the hashtable and
     * returns true. Every other outcome returns false, and the UnsupportedEncodingException in the
     * signature is caught inside.
     */
    public boolean inputPin(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data, int timeout) throws Exception {
        boolean f = false;
        System.out.println("==========");

        String str = "0000";
        // Each int is cut to its low byte before hex encoding. For encryptType 1, keyIndex 0 and
        // maxLen 6, the text becomes "0000" + "01" + "00" + "06".
        str = str + HexUtil.byteArray2Hex(new byte[]{(byte) encryptType}) +
                HexUtil.byteArray2Hex(new byte[]{(byte) keyIndex}) +
                HexUtil.byteArray2Hex(new byte[]{(byte) maxLen});
        int len = 0;

        // An empty or null prompt is sent as a single zero length byte with no text.
        if (typeFace == null || typeFace.equals("")) {
            typeFace = "";
            len = 0;
            str = str + HexUtil.byteArray2Hex(new byte[]{(byte) len}) +
                    typeFace;
        } else {
            try {
                // The prompt is encoded in GBK and followed by a "00" terminator, so the length
                // byte counts that terminator too. For example, "PIN" is 3 bytes, which gives
                // length 4.
                len = typeFace.getBytes("gbk").length + 1;
                str = str + HexUtil.byteArray2Hex(new byte[]{(byte) len}) +
                        HexUtil.byteArray2Hex(typeFace.getBytes("gbk")) + "00";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The card number is only sent when a prompt was given. With an empty prompt, cardNo is
        // dropped and a zero length is written, whatever the caller passed.
        if (typeFace == null || typeFace.equals("")) {
            cardNo = "";
            len = 0;
            str = str + HexUtil.byteArray2Hex(new byte[]{(byte) len}) +
                    cardNo;
        } else {
            // The length is the character count, while the bytes come from getBytes() in the
            // platform charset. The two only agree for single-byte characters such as digits.
            len = cardNo.length();
            str = str + HexUtil.byteArray2Hex(new byte[]{(byte) len}) +
                    HexUtil.byteArray2Hex(cardNo.getBytes());
        }

        // Same rule as the card number: the extra data is only sent when a prompt is present.
        if (typeFace == null || typeFace.equals("")) {
            data = "";
            len = 0;
            str = str + HexUtil.byteArray2Hex(new byte[]{(byte) len}) +
                    data;
        } else {
            // data must already be hex text, so its byte count is half its length. For example,
            // "A1B2" writes length 2 followed by "A1B2" itself.
            len = data.length() / 2;
            str = str + HexUtil.byteArray2Hex(new byte[]{(byte) len}) +
                    data;
        }
        lastCommand = str;
        // The same timeout goes into the frame and into the wait for the reply below.
        CommandFrame cmdInfo = new CommandFrame(0x10, 0x71, timeout, HexUtil.hexToBytes(lastCommand));
        ParsedFrame resultInfo = null;

        uart.sendCommand(cmdInfo);
        resultInfo = uart.receiveCommandResult(timeout);


        // A null reply or a status code that checkResponseStatus rejects ends here with false,
        // before any payload byte is read.
        f = checkResponseStatus(resultInfo);
        System.out.println("f:" + f);
        if (!f) {
            return false;
        }
        System.out.println("1111");

        // Sub code 0 means success. The payload is then read with a moving index: two bytes at
        // offset 2 are handed to HexUtil.processBytes, then come a length-prefixed KSN and a
        // length-prefixed PIN block.
        if (resultInfo.getCmdSubCode() == 0) {
            f = true;
            int index = 2;
            HexUtil.processBytes(resultInfo.copyBytes(index, 2));
            index += 2;
            // Each length byte is read and then skipped with index++, so copyBytes starts on the
            // first data byte. Adding the length afterwards moves index to the next field.
            int pinKsnLength = resultInfo.getByte(index++);
            String pinKsn = HexUtil.byteArray2Hex(resultInfo.copyBytes(index, pinKsnLength));
            index += pinKsnLength;
            int pinBlockLength = resultInfo.getByte(index++);
            String pinBlock = HexUtil.byteArray2Hex(resultInfo.copyBytes(index, pinBlockLength));
            index += pinBlockLength;
            hashtable.put("pinKsn", pinKsn);
            hashtable.put("pinBlock", pinBlock);
            // Assigning the same map back to itself leaves callers of getHashtable with the
            // updated entries.
            setHashtable(hashtable);
        } else if (resultInfo.getCmdSubCode() == 0x08) {
            f = false;
        } else {
            f = false;
        }
        return f;
    }

    public void setListener(TradeListener cb) {
        listener = cb;
    }

    /**
     * Replaces the reference rather than copying entries, so later inputPin calls write into the
     * caller's map.
     */
    public void setHashtable(Hashtable<String, String> data) {
        this.hashtable = data;
    }

    public Hashtable<String, String> getHashtable() {
        return hashtable;
    }


    /**
     * Sends the key group and three KSN/IPEK/check-value sets for track, EMV and PIN data in one
     * frame on uart, waiting up to 30 for the reply. It returns true only when the reply is
     * accepted and its sub code is 0.
     */
    public boolean updateIpekKeys(String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue,
                                  String emvksn, String emvipek, String emvipekCheckvalue, String pinksn,
                                  String pinipek, String pinipekCheckvalue) {

        String need2Send;

        // Four zero hex digits are put before the group value before anything else.
        String ipekgroup2 = "0000" + ipekgroup;
        String trackksn2 = trackksn;
        String trackipek2 = trackipek;
        String trackipekCheckvalue2 = trackipekCheckvalue;
        String emvksn2 = emvksn;
        String emvipek2 = emvipek;
        String emvipekCheckvalue2 = emvipekCheckvalue;

        String pinksn2 = pinksn;
        String pinipek2 = pinipek;
        String pinipekCheckvalue2 = pinipekCheckvalue;

        // The parts are joined with no separators or length bytes, in the order group, track, EMV,
        // PIN. Each argument must therefore already be hex text of the width the terminal expects,
        // and an odd total length leaves hexToBytes with an incomplete byte.
        need2Send = ipekgroup2 + trackksn2 + trackipek2 + trackipekCheckvalue2 +
                emvksn2 + emvipek2 + emvipekCheckvalue2 +
                pinksn2 + pinipek2 + pinipekCheckvalue2;

        CommandFrame cmdInfo = new CommandFrame(0x10, 0xf2, 30, HexUtil.hexToBytes(need2Send));
        ParsedFrame resultInfo = null;
        uart.sendCommand(cmdInfo);
        resultInfo = uart.receiveCommandResult(30);
        boolean f = checkResponseStatus(resultInfo);
        if (!f) {
            return false;
        }
        if (resultInfo.getCmdSubCode() == 0) {
            f = true;
        } else {
            f = false;
        }
        return f;
    }



    /**
     * Classifies a reply by its getDelay() code. A null reply and any code not named in an
     * accepting branch give false. The 0x41, 0x42, 0x52 and some rejecting branches also print a
     * label to standard output.
     */
    protected boolean checkResponseStatus(ParsedFrame resultInfo) {
        boolean result = false;

        if (resultInfo == null)
            return result;

        // Accepted codes are 0x24, 0x88, 0x41, 0x42, 0x43, 0x49, 0x89, 0x52 and 0x20. Every later
        // branch that does not set result leaves it false.
        if (resultInfo.getDelay() == 0x24 || resultInfo.getDelay() == 0x88) {
            result = true;

        } else if (resultInfo.getDelay() == 0x41) {
            result = true;
            if (resultInfo.length() > 0) {
                // For 0x41, a first payload byte of 0 (or an empty payload) prints INPUT_PIN_ING;
                // any other first byte prints INPUT_OFFLINE_PIN_ONLY. Both are still accepted.
                if (resultInfo.getByte(0) == 0) {
                    System.out.println("INPUT_PIN_ING");

                } else {
                    System.out.println("INPUT_OFFLINE_PIN_ONLY");

                }
            } else {
                System.out.println("INPUT_PIN_ING");

            }
        } else if (resultInfo.getDelay() == 0x42) {
            result = true;
            System.out.println("MAG_TO_ICC_TRADE");

        } else if (resultInfo.getDelay() == 0x43) {
            result = true;
        } else if (resultInfo.getDelay() == 0x49) {
            result = true;
        } else if (resultInfo.getDelay() == 0x89) {
            result = true;
        } else if (resultInfo.getDelay() == 0x52) {
            result = true;
            System.out.println("MSR_DATA_READY");

        } else if (resultInfo.getDelay() == 0x26) {
            result = false;
            System.out.println("DEVICE_ERROR");

        } else if (resultInfo.getDelay() == 0x25) {
            result = false;
            System.out.println("CMD_TIMEOUT");

        } else if (resultInfo.getDelay() == 0x51) {
            result = false;
            System.out.println("CARD_REMOVED");

        } else if (resultInfo.getDelay() == 0x28) {
            result = false;
            System.out.println("TRANSACTION_TERMINATED");

        } else if (resultInfo.getDelay() == 0x51) {
            result = false;
            System.out.println("CARD_REMOVED");

        } else if (resultInfo.getDelay() == 0x29 || resultInfo.getDelay() == 0x34 || resultInfo.getDelay() == 0x33 || resultInfo.getDelay() == 0x48 || resultInfo.getDelay() == 0x35 || resultInfo.getDelay() == 0x00) {
            result = false;

        } else if (resultInfo.getDelay() == 0x20) {
            result = true;
        } else if (resultInfo.getDelay() == 49 || resultInfo.getDelay() == 57 || resultInfo.getDelay() == 55 || resultInfo.getDelay() == 56 || resultInfo.getDelay() == 64 || resultInfo.getDelay() == 68 || resultInfo.getDelay() == 69 || resultInfo.getDelay() == 70 || resultInfo.getDelay() == 71 || resultInfo.getDelay() == 48 || resultInfo.getDelay() == 50) {


        }

        return result;
    }

    public void closeUart() {
        uart.close();
    }


    /**
     * Runs synchronously on the calling thread. It returns false at once if the terminal does not
     * become idle; otherwise it resets the retry count, stores timeout as the trade timeout,
     * switches to COMMON mode and returns the result of doStartTrade.
     */
    public boolean startCommonTrade(int timeout) {
        if (!waitForPosIdle()) {
            System.out.println(111);
            return false;
        }

        retryCount = 0;
        tradeTimeoutSec = timeout;
        setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        return  doStartTrade();
    }




    private boolean tradeInProgress = false;

    protected boolean isTradeInProgress() {
        return tradeInProgress;
    }

    protected void setTradeInProgress(boolean progress) {
        tradeInProgress = progress;
    }


    /**
     * Returns true only when no trade is in progress. If one is, it starts the busy exit (status
     * 30020) on a background thread and returns false, so the caller's trade is not started.
     */
    private boolean waitForPosIdle() {
        if (connectionState == ConnectionState.DISCONNECTING) {
            // wait for a pending disconnect to finish

            for (int i = 0; connectionState != ConnectionState.DISCONNECTED; ++i) {
                // UNKNOW means no disconnect is under way, so the wait ends with false instead of
                // polling.
                if (connectionState == ConnectionState.UNKNOW) {

                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The check comes after the sleep, so the loop sleeps 201 times of 10 ms, about 2
                // s, before it continues anyway. Because disconnect runs from start to end in one
                // call, this wait only matters when another thread is inside disconnect.
                if (i == 200) {
                    break;
                }
            }
        }

        // A busy helper is not reused. resetState becomes RESETING, the channel is closed, and
        // handleStatus(30020) reports DEVICE_BUSY and sends a cancel on a new thread.
        if (isTradeInProgress()) {

            int what = 30020;
            resetState = ResetState.RESETING;

            disconnect("isPosExistFlag");
            postStatusAndRun(what);
            return false;
        }


        // Polls the trade flag every 10 ms, disconnecting on each pass, and gives up with false
        // after 200 passes.
        for (int i = 0; isTradeInProgress(); ++i) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i == 200) {
                return false;
            }
            disconnect("isPosExistFlag");

        }

        return true;
    }

    /**
     * Turns a mode into a status code and runs it through postStatusAndRun on a background thread.
     * It first waits for any disconnect in progress and refuses to start while a reset is in
     * progress or a trade is running.
     */
    private void executeMode(BusinessMode mode) {
        if (connectionState == ConnectionState.DISCONNECTING) {
            // wait for a pending disconnect to finish

            for (int i = 0; connectionState != ConnectionState.DISCONNECTED; ++i) {
                if (connectionState == ConnectionState.UNKNOW) {
                    return;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (i == 200) {
                    break;
                }
            }
        }

        // While a 30020 exit is still in progress, new modes are dropped without any signal to the
        // caller.
        if (resetState == ResetState.RESETING) {
            return;
        }


        // Clears a finished RESETED state so that the next busy check starts from INIT.
        resetState = ResetState.INIT;


        // If a trade is already running, the new mode is not started and the channel is closed.
        if (isTradeInProgress()) {
            resetState = ResetState.RESETING;
            int what = 30020;

            disconnect("onDoTrade(DDDD)");

            // This path only records 30020 and starts no thread, so handleStatus does not run for
            // it. resetState stays RESETING, and later calls stop at the check above.
            setStatusHook(what);
            setPendingStatus(what);
            return;
        }
        // The flag is raised before the code is posted, so a second executeMode call arriving
        // meanwhile takes the busy path above.
        setTradeInProgress(true);
        // Each case records its own code. BusinessMode_DO_MAFIRE has no case, so pendingStatus
        // keeps its previous value and that older code is posted below.
        switch (mode) {
            case BusinessMode_IS_CARD_EXIST: {
                int what = 30004;
                setStatusHook(what);
                setPendingStatus(what);

                break;
            }
            case BusinessMode_DO_TRADE: {
                int what = 30001;
                setStatusHook(what);
                setPendingStatus(what);

                break;
            }
            case BusinessMode_GET_POS_ID: {
                int what = 30005;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_EmvCAPK: {
                int what = 30067;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_EmvAPP: {
                int what = 30068;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_GET_POS_INFO: {
                int what = 30006;
                setStatusHook(what);
                setPendingStatus(what);

                break;
            }
            case BusinessMode_UPDATE_RSA: {
                int what = 30069;
                setStatusHook(what);
                setPendingStatus(what);

                break;

            }
            case BusinessMode_GENERATE_SESSIOIN_KEYS:{
                int what = 30070;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_GET_PIN: {
                int what = 30009;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_DO_EncryptData: {
                int what = 30060;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_POWER_ON_ICC: {
                int what = 30012;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_POWER_OFF_ICC: {
                int what = 30013;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_SEND_APDU: {
                int what = 30014;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_SEND_String_APDU: {
                int what = 30063;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_SET_SLEEP_TIME: {
                int what = 30015;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_FIRMWARE: {
                int what = 30007;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_DO_TRADE_QF: {
                int what = 30002;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_SIGNATURE: {
                int what = 30008;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_GET_POS_CARDNO: {
                int what = 30016;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY: {
                int what = 30017;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ: {
                int what = 30018;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_WORKKEY: {
                int what = 30061;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ: {
                int what = 30040;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_CALCULATE_MAC: {
                int what = 30019;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_EMV_APP_CONFIG: {
                int what = 30021;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_EMV_CAPK_CONFIG: {
                int what = 30022;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_READ_EMV_APP_CONFIG: {
                int what = 30024;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_READ_EMV_CAPK_CONFIG: {
                int what = 30025;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPDATE_EMV_CONFIG: {
                int what = 30023;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_GET_ICC_EMV_DATA: {
                int what = 30026;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_DOWNLOAD_RSA_PUBLICKEY: {
                int what = 30034;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_DO_INTO_MENU: {
                int what = 30035;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_DO_UPDATE_MASTER_KEY: {
                int what = 30036;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_DO_UPDATE_MASTER_KEY_2: {
                int what = 30037;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_DO_UPDATE_MASTER_KEY_3: {
                int what = 30038;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_DO_UPDATE_MASTER_BY_RANDOM: {
                int what = 30042;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_DO_PINKEY_TDES: {
                int what = 30039;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_SET_MASTER_KEY: {
                int what = 30027;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_VIPOS_BATCH_SEND_APDU: {
                int what = 30028;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_SAVE_USER_DATA: {
                int what = 30030;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_READ_USER_DATA: {
                int what = 30031;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_UPGRADE_CPU: {
                int what = 30032;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_SET_MerchantID: {
                int what = 30043;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_SET_TerminalID: {
                int what = 30044;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_SET_TerminalMerchantID: {
                int what = 30050;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_Get_Input_Amount: {
                int what = 30045;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_SET_SystemDateTime: {
                int what = 30046;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_POWER_ON_NFC: {
                int what = 30047;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_SEND_APDU_NFC: {
                int what = 30048;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_POWER_OFF_NFC: {
                int what = 30049;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_getMagneticTrackPlaintext: {
                int what = 30051;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_4011: {
                int what = 30052;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_CBC_MAC: {
                int what = 30053;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_READ_BUSINESS_CARD: {
                int what = 30054;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
            case BusinessMode_WRITE_BUSINESS_CARD: {
                int what = 30055;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_Confirm_Amount: {
                int what = 30056;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_GET_PIN1071: {
                int what = 30057;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_CUSTOM_INPUT_DISPLAY: {
                int what = 30058;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }

            case BusinessMode_DO_TRADE_BY_GOOD: {
                int what = 30059;
                setStatusHook(what);
                setPendingStatus(what);
                break;
            }
        }
        // Of the codes set here, handleStatus acts only on 30001 and 30059; the other codes reach
        // its default branch and do nothing more.
        postStatusAndRun(pendingStatus);

    }
    /**
     * Records the code and then calls handleStatus on a new thread, so the caller returns before
     * the work runs. Any exception that handleStatus does not catch ends only that thread.
     */
    private void postStatusAndRun(final int doTradeStatus) {
        setStatusHook(doTradeStatus);
        setPendingStatus(doTradeStatus);
        // doTradeStatus is final so that the anonymous thread can capture it.
        new Thread() {
            @Override
            public void run() {
                handleStatus(doTradeStatus);
            }
        }.start();
    }
    /**
     * Chooses the trade path from the static emvEnabled flag.
     */
    private boolean doStartTrade() {

        // Without EMV, the stored fields go straight to startTrade with extraTradeData emptied,
        // skipping the amount request and amount checks.
        if (!emvEnabled) {
            extraTradeData = "";
            boolean f = tradeSender.startTrade(posDevice,
                    amount,
                    tradeTimeoutSec,
                    extraTradeData,
                    extraData,
                    lastCardNo,
                    pinInfo,
                    retryCount,
                    cardTradeMode,
                    transactionTypeCode,
                    currencyCode,
                    extraInfo
            );
            if (!f) {
                return false;
            }
            return false;
        } else {
            // With EMV, doNormalTrade requests and validates the amount before sending the trade.
            boolean f = doNormalTrade();
            return f;
        }

    }

    protected boolean isDisplayAmountFlag() {
        return displayAmountFlag;
    }

    public void setPosDisplayAmountFlag(boolean display) {
        displayAmountFlag = display;
    }

    /**
     * Must be called before a trade starts, because transactionTypeCode starts null and the checks
     * compare it with equals. The type is stored as two hex characters: CASHBACK maps to 0x04 and
     * is kept as "04", which doNormalTrade uses to add the cashback check.
     */
    public void setTradeParams(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        byte transactionTypeCode2 = getTransactionTypeCode(transactionType);
        this.transactionTypeCode = HexUtil.byteArray2Hex(new byte[]{transactionTypeCode2});
        setPosDisplayAmountFlag(true);
        // Display of the amount is switched back on each time, even if
        // setPosDisplayAmountFlag(false) was called earlier.
        inputChecker.confirmSetAmount();
    }

    /**
     * Maps each TransactionType to its one-byte code. PBOCLOG and ECQ_INQUIRE_LOG share 0x0a, and
     * a null argument falls through to 0x01, the same as GOODS.
     */
    private byte getTransactionTypeCode(TransactionType tradeType) {
        if (tradeType == TransactionType.GOODS) {
            return 0x01;
        } else if (tradeType == TransactionType.SERVICES) {
            return 0x02;
        } else if (tradeType == TransactionType.CASH) {
            return 0x03;
        } else if (tradeType == TransactionType.CASHBACK) {
            return 0x04;
        } else if (tradeType == TransactionType.INQUIRY) {
            return 0x05;
        } else if (tradeType == TransactionType.TRANSFER) {
            return 0x06;
        } else if (tradeType == TransactionType.ADMIN) {
            return 0x07;
        } else if (tradeType == TransactionType.CASHDEPOSIT) {
            return 0x08;
        } else if (tradeType == TransactionType.PAYMENT) {
            return 0x09;
        } else if (tradeType == TransactionType.PBOCLOG || tradeType == TransactionType.ECQ_INQUIRE_LOG) {
            return 0x0a;
        } else if (tradeType == TransactionType.SALE) {
            return 0x0B;
        } else if (tradeType == TransactionType.PREAUTH) {
            return 0x0C;
        } else if (tradeType == TransactionType.ECQ_DESIGNATED_LOAD) {
            // The ECQ codes continue at 0x10 rather than after 0x0C, and REFUND follows them at
            // 0x14.
            return 0x10;
        } else if (tradeType == TransactionType.ECQ_UNDESIGNATED_LOAD) {
            return 0x11;
        } else if (tradeType == TransactionType.ECQ_CASH_LOAD) {
            return 0x12;
        } else if (tradeType == TransactionType.ECQ_CASH_LOAD_VOID) {
            return 0x13;

        } else if (tradeType == TransactionType.REFUND) {
            return 0x14;
        } else if (tradeType == TransactionType.UPDATE_PIN) {
            // 0xf0 is 240, above the byte range, so the cast stores it as -16; the bit pattern
            // sent is still f0.
            return (byte) 0xf0;

        }
        return 0x01;
    }

    /**
     * Returns true when the amount is acceptable for the stored currency and type. It returns
     * false, with an ErrorCode formatted through getErrorMessage, on a bad length, a leading zero,
     * non-digits or a value out of range.
     */
    private boolean validateAmount(String tradeAmount) {
        boolean f = true;
        // Cleared on every call, so only the "FFFFFFFF" case below leaves it set.
        posInputAmount = false;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            // "FFFFFFFF" is accepted without further checks and marks the amount as one to be
            // entered on the terminal.
            if ("FFFFFFFF".equals(tradeAmount)) {
                posInputAmount = true;
                AppLog.debug("===========tradeAmount:" + tradeAmount);
                return f;
            } else if ("00000000".equals(tradeAmount)) {
                this.amount = "";
                return f;
            }
            // Currency 0704 or 704 allows up to 10 digits with no leading zero, and a value from 0
            // to 2,000,000,000. For example, "2500000000" passes the length test but fails the
            // range test with AMOUNT_OUT_OF_LIMIT.
            if (currencyCode.equals("0704") || currencyCode.equals("704")) {
                if (tradeAmount.length() > 10
                        || tradeAmount.startsWith("0")) {
                    getErrorMessage(ErrorCode.INPUT_INVALID);
                    return false;
                }
                try {
                    long tempLong = Long.parseLong(tradeAmount);
                    if (tempLong >= 0
                            && tempLong <= 2000000000) {
                        f = true;
                    } else {
                        f = false;
                        getErrorMessage(ErrorCode.AMOUNT_OUT_OF_LIMIT);
                        AppLog.error("amount out of limit");
                    }
                } catch (NumberFormatException e) {
                    AppLog.error("amount format error");
                    getErrorMessage(ErrorCode.INPUT_INVALID_FORMAT);
                    f = false;
                }
            } else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
                AppLog.debug("360:000" + tradeAmount.length());
                if (tradeAmount.length() > 10
                        || tradeAmount.startsWith("0")) {
                    AppLog.debug("360:111" + tradeAmount.length());
                    getErrorMessage(ErrorCode.INPUT_INVALID);
                    f = false;
                    return f;
                }
                try {
                    long tempLong = Long.parseLong(tradeAmount);
                    if (tempLong >= 0
                            && tempLong <= 200000000000L) {

                        f = true;
                    } else {
                        f = false;
                        getErrorMessage(ErrorCode.AMOUNT_OUT_OF_LIMIT);
                        AppLog.error("amount out of limit");
                    }
                } catch (NumberFormatException e) {
                    AppLog.error("amount format error");
                    getErrorMessage(ErrorCode.INPUT_INVALID_FORMAT);
                    f = false;
                }
            } else {
                // Any other currency, including the default empty currencyCode, allows at most 8
                // characters with no leading zero. For example, "12345678" passes, "0120" fails as
                // INPUT_INVALID and "12a" fails as INPUT_INVALID_FORMAT.
                if (tradeAmount.length() > 8
                        || tradeAmount.startsWith("0")) {
                    getErrorMessage(ErrorCode.INPUT_INVALID);
                    f = false;
                    return f;
                }
                try {
                    // Here the parse only checks the format; no range limit is applied.
                    Long.parseLong(tradeAmount);
                } catch (NumberFormatException e) {
                    AppLog.error("amount format error");
                    getErrorMessage(ErrorCode.INPUT_INVALID_FORMAT);
                    f = false;
                }
            }
        } else {
            // An empty or null amount is allowed only for type code "05" (INQUIRY); every other
            // type rejects it as INPUT_INVALID.
            if(!transactionTypeCode.equals("05")){
                getErrorMessage(ErrorCode.INPUT_INVALID);
                f = false;
            }
        }
        return f;
    }

    /**
     * Runs the amount request, the amount check and, for cashback, the cashback check, in that
     * order. Only when all three pass are the stored fields sent through startTrade, and that
     * call's result is returned.
     */
    private boolean doNormalTrade() {
        // A refused amount request closes the channel. Failed amount or cashback checks fall
        // through to false without disconnecting.
        boolean f = inputChecker.requestSetAmount();
        if (f) {
            f = validateAmount(amount);
            if (f) {
                // Cashback, stored as type code "04", also needs a valid cashbackAmount.
                if (transactionTypeCode.equals("04")) {
                    f = checkCashbackAmount(cashbackAmount);
                }
                if (f) {
                    f = tradeSender.startTrade(posDevice,
                            amount,
                            tradeTimeoutSec,
                            extraTradeData,
                            extraData,
                            lastCardNo,
                            pinInfo,
                            retryCount,
                            cardTradeMode,
                            transactionTypeCode,
                            currencyCode,
                            extraInfo
                    );
                    if (!f) {
                        return false;
                    }
                    return f;
                }

            }
        } else {
            disconnect("isKeyboardTrade");
            return f;
        }
        return false;
    }


    public enum StartMode {
        START, START_WITH_FORCE_ONLINE
    }


    /**
     * Forwards to the listener when one is set; with no listener the event is dropped.
     */
    protected void onRequestWaitingUser() {
        if (listener != null) {
            listener.onRequestWaitingUser();
        }
    }

    /**
     * Every result except ICC and BAD_SWIPE closes the channel before the listener is told. Those
     * two leave it open.
     */
    protected void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        if (result != QPOSService.DoTradeResult.ICC
                && result != QPOSService.DoTradeResult.BAD_SWIPE) {
            disconnect("onDoTradeResult");
        }

        if (listener != null) {
            listener.onDoTradeResult(result, decodeData);
        }
    }

    /**
     * Callbacks for trade events. Within this class, only onRequestWaitingUser and onDoTradeResult
     * are called.
     */
    public interface TradeListener {
        void onRequestWaitingUser();

        void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);

        void onRequestOnlineProcess(String tlv);

        void onRequestTime();

        void onRequestTransactionResult(QPOSService.TransactionResult transactionResult);

        void onRequestBatchData(String tlv);

        void onDisplayMessage(DisplayMessage displayMessage);

    }


    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    public String getFormatId() {
        return formatId;
    }

    protected String getExtraBlock() {
        return extraBlock;

    }

    /**
     * Stores "01" for true and "00" for false. Until this is called, getAmountPointCode returns an
     * empty string.
     */
    public void setAmountPoint(boolean flag) {
        if (flag) {
            amountPointCode = "01";
        } else {
            amountPointCode = "00";
        }
    }

    protected String getAmountPointCode() {
        return amountPointCode;
    }

    public void setIsSaveLog(boolean isSaveLog) {
        saveLog = isSaveLog;
    }

    public boolean getIsSaveLog() {
        return saveLog;
    }


    protected QPOSService.DoTradeMode getDoTradeMode() {
        return doTradeMode;
    }

    protected boolean isPosInputAmount() {
        return posInputAmount;
    }

    public void setPosInputAmountFlag(boolean flag) {
        posInputAmount = flag;
    }

    /**
     * Unlike the amount check, an empty or null cashback is rejected as INPUT_INVALID_FORMAT.
     * Otherwise at most 8 characters with no leading zero are allowed, and the value must parse as
     * an int.
     */
    private boolean checkCashbackAmount(String cashbackAmount) {
        boolean f = true;
        if (cashbackAmount != null && !"".equals(cashbackAmount)) {
            if (cashbackAmount.length() > 8
                    || cashbackAmount.startsWith("0")) {
                getErrorMessage(ErrorCode.INPUT_INVALID);
                f = false;
                return f;
            }
            try {
                // Eight digits are at most 99,999,999, so any value that passed the length test
                // fits in an int; only non-digits fail here.
                Integer.parseInt(cashbackAmount);
            } catch (NumberFormatException e) {
                AppLog.error("amount format error");
                getErrorMessage(ErrorCode.INPUT_INVALID_FORMAT);
                f = false;
            }
        } else {
            AppLog.error("amount format error");
            getErrorMessage(ErrorCode.INPUT_INVALID_FORMAT);
            f = false;
        }
        return f;
    }


    /**
     * Runs on the thread started by postStatusAndRun and acts only on codes 30001, 30003, 30020,
     * 30029 and 30059. An exception in any of the trade branches closes the channel and reports
     * UNKNOWN.
     */
    private void handleStatus(int msg) {
        switch (msg) {
            // 30001 and 30059 both start the trade through doStartTrade; its result is not checked
            // here.
            case 30001:
                try {
                    doStartTrade();
                } catch (Exception e) {
                    disconnect("MSG_DO_TRADE");
                    getErrorMessage(ErrorCode.UNKNOWN);
                }
                break;
            case 30003:
                try {

                    doEmvTrade();
                } catch (Exception e) {

                    disconnect("MSG_DO_EMV_APP");
                    getErrorMessage(ErrorCode.UNKNOWN);
                }
                break;
            // The busy exit reports DEVICE_BUSY, runs exit (disconnect, cancel, disconnect) and
            // then disconnects once more.
            case 30020:
                try {
                    getErrorMessage(ErrorCode.DEVICE_BUSY);
                    exit();
                    disconnect("MSG_EXIT_TRADE");
                } catch (Exception e) {
                    disconnect("MSG_EXIT_TRADE222");
                    getErrorMessage(ErrorCode.UNKNOWN);
                }
                // Set after both the normal and the exception route, so executeMode accepts work
                // again once this finishes.
                resetState = ResetState.RESETED;
                break;
            case 30029:
                Looper.myLooper().quit();
                break;
            case 30059:
                try {
                    doStartTrade();
                } catch (Exception e) {
                    disconnect("MSG_DO_TRADE_BY_GOOD");
                    getErrorMessage(ErrorCode.UNKNOWN);
                }
                break;
            default:
                break;
        }
    }


    private void setPendingStatus(int what) {
        pendingStatus = what;
    }

    private void setStatusHook(int what) {
    }


    /**
     * Completes in a single call: the state is DISCONNECTING only while this method runs, and it
     * always ends as DISCONNECTED. A failure to close is printed and ignored.
     */
    protected void disconnect(String purpose) {
        connectionState = ConnectionState.DISCONNECTING;

        try {
            if (posDevice != null && closeOnDisconnect) {
                posDevice.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The terminal-input amount flag and the last card number are cleared, so they do not
        // carry over into the next trade.
        posInputAmount = false;
        lastCardNo = "";

        connectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * Only formats the code into text such as "error : DEVICE_BUSY"; it reports nothing by itself.
     */
    protected String getErrorMessage(ErrorCode code) {
        return "error : " + code;
    }

    /**
     * Closes the channel, waits 50 ms, sends one cancel frame and closes the channel again. It
     * returns whether the terminal accepted the cancel, and false if an exception was thrown.
     */
    private boolean exit() {


        boolean f = false;
        try {
            disconnect("exit disConnect() 1");
            Thread.sleep(50);
            // The loop runs exactly once, so only a single cancel attempt is made.
            for (int i = 0; i < 1; i++) {
                f = sendCancelCommand(posDevice);
                if (f) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnect("exit disConnect() 2");
        return f;
    }

    /**
     * Sends a frame built from 0x20, 0, 0 and 5, waits with the same 5 for the reply, and returns
     * checkResponseStatus of that reply, which is false when no reply comes.
     */
    protected boolean sendCancelCommand(BaseChannel pos) {
        CommandFrame cmdInfo = new CommandFrame(0x20, 0, 0, 5);

        pos.sendCommand(cmdInfo);
        ParsedFrame resultInfo = pos.receiveCommandResult(5);

        boolean f = checkResponseStatus(resultInfo);

        return f;
    }


    /**
     * When EMV is on, it spins until emvWaitFlag turns true and then hands the stored trade fields
     * to emvHandler.startEmvTrade. When EMV is off, it runs doMagTrade. Both routes end by closing
     * the channel.
     */
    private void doEmvTrade() {

        if (emvEnabled) {
            // Reset first so that a true left over from an earlier trade cannot let this one
            // through without waiting.
            emvWaitFlag = false;
            while (!emvWaitFlag) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("please wait...");
            emvHandler.startEmvTrade(amount, transactionTypeCode, extraData, currencyCode, posDevice, cashbackAmount);


        } else {
            doMagTrade();
        }
        disconnect("doEmvTrade__");

    }

    /**
     * Does the same amount request and checks as doNormalTrade, but a refused request or a failed
     * amount check sends a cancel frame to the terminal instead of disconnecting. After the checks
     * it waits for emvWaitFlag and starts the EMV trade.
     */
    private void doMagTrade() {
        boolean f = inputChecker.requestSetAmount();
        if (!f) {
            sendCancelCommand(posDevice);
            return;
        }
        AppLog.error("set amount ");

        f = validateAmount(amount);
        if (!f) {
            sendCancelCommand(posDevice);
            return;
        }
        // A failed cashback check returns below without sending a cancel frame, unlike the two
        // checks above.
        if (transactionTypeCode.equals("04")) {


            f = checkCashbackAmount(cashbackAmount);


        }

        if (!f) {
            return;
        }

        // Same wait as in doEmvTrade: the flag is cleared and the thread polls every 30 ms until
        // it reads true.
        emvWaitFlag = false;
        while (!emvWaitFlag) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        emvHandler.startEmvTrade(amount, transactionTypeCode, extraData, currencyCode, posDevice, cashbackAmount);


    }


}
