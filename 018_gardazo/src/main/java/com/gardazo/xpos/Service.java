/*
 * Drives a card-payment terminal over a serial port, sending framed command packets for PIN entry,
 * key injection, status and ping, and reading one response packet for each. isResponseSuccess
 * judges each response by its response code. A trade starts in startCommonTrade, which checks the
 * terminal is free. dispatchTrade then validates the amounts stored by setTradeAmounts and passes
 * every trade field to a TradeHandler. Shared fields carry state between calls: tradeInProgress
 * and resetState stop operations from overlapping, disconnectState lets waiting callers see a
 * close in progress, and decodeData collects results such as the PIN block. Status codes posted by
 * postStatus are handled on a ThreadPool thread by handleStatus, and results reach the caller
 * through a TradeListener.
 */
package com.gardazo.xpos;

import android.os.Looper;

import com.gardazo.xpos.utils.ThreadPool;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Holds one set of trade inputs at a time. setTradeAmounts must run before any trade, because
 * transactionTypeCode starts null and both checkAmount and tryDoTrade call equals on it.
 */
public class Service {
    private POSUart posUart;
    private boolean posInputAmountFlag=false;
    private String lastPinRequest;
    /**
     * Gate polled every 30 ms by both EMV paths. Each sets it to false first and then blocks until
     * another thread sets it to true.
     */
    private boolean emvInputReady=false;

    private String cashbackAmount="";

    private String transactionDate="";
    private String transactionTime="";
    private String transactionSequence="";
    private String transactionTypeCode;

    private int cmdRetryCount=0;
    /**
     * Default card mode handed to the trade dispatcher with every trade.
     */
    private QPOSService.CardTradeMode cardTradeMode =QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;

    private TradeHandler tradeDispatcher;
    private String currencyCode="";
    private TradeChecker amountInputHelper;

    private int lastStatus;
    /**
     * Package-visible table that startPinEntry fills with pinKsn and pinBlock. setDecodeData swaps
     * in the caller's map, so later writes go into that map.
     */
    Hashtable<String, String> decodeData=new Hashtable<>();
    private boolean cancelRequested=false;
    private String cardType="";

    /**
     * Static, so the choice between the checked and unchecked dispatch branches is shared by every
     * instance.
     */
    private static boolean emvEnabled =true;

    /**
     * May be null. Each callback below checks it before calling.
     */
    private TradeListener tradeListener;

    protected DoEmvApp emvApp;

    private  Vpos pos;

    public void setTradeListener(TradeListener listener) { this.tradeListener = listener; }

    /**
     * Both port fields are filled from POSUart.getInstance(). posUart serves the PIN, key and
     * UART-open paths, and pos serves trades, pings and disconnects. The helpers receive this
     * Service so they can call back into it.
     */
    public Service(){
        if(posUart==null){
            posUart=POSUart.getInstance();
            amountInputHelper=new TradeChecker(this);
            tradeDispatcher=new TradeHandler(this);
        }

        if(pos==null){
            pos= POSUart.getInstance();
        }

    }

    /**
     * Sends command 0x22 and waits up to 30 for the reply. The packet comes back unchecked, so
     * callers must judge it, for example with isResponseSuccess, which also accepts null.
     */
    protected Packet2 sendStatusCommand(Vpos pos) {
        CommandPacket reqPacket=new CommandPacket(0x22, 0, 0, 30);
        pos.sendCommand(reqPacket);
        Packet2 respPacket = pos.receiveCommandWaitResult2(30);
        return respPacket;
    }

    /**
     * Sets the port name, then opens that port; returns whether it opened.
     */
    public boolean openUart(String uartPath){
        posUart.setPortName(uartPath);
        if(posUart.open()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Builds the PIN-entry payload as hex, sends command 0x10/0x71 and, on result code 0, stores
     * the returned KSN and PIN block in decodeData. Returns true only then. A failed response
     * code, result code 8 and any other result all give false. An unsupported GBK encoding is only
     * printed and leaves the type-face fields out of the payload.
     */
    public boolean startPinEntry(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data,int timeout) throws Exception{
        System.out.println("==========");
        // Fixed two-byte prefix. With encryptType 1, keyIndex 0, maxLen 12 and no type face, the
        // payload is 0000 01 00 0C 00 00 00.
        String dataHex="0000";

        // Each of these values is cast to one byte, so only values 0 to 255 arrive unchanged.
        dataHex+= Util.byteArray2Hex(new byte[]{(byte)encryptType});
        dataHex+= Util.byteArray2Hex(new byte[]{(byte)keyIndex});

        dataHex+= Util.byteArray2Hex(new byte[]{(byte)maxLen});

        int len=0;
        // An empty or null type face sends a zero length with no text bytes.
        if(typeFace==null||typeFace.equals("")){
            typeFace="";
            dataHex+=Util.byteArray2Hex(new byte[]{(byte)len})+typeFace;
        }else{
            try {
                // The length counts one extra byte for the 00 appended after the text, so "PIN" is
                // sent as 04 50 49 4E 00. The count and the bytes sent both come from GBK.
                len=typeFace.getBytes("gbk").length+1;
                String typeFace_temp=Util.byteArray2Hex(typeFace.getBytes("gbk"));
                dataHex+=Util.byteArray2Hex(new byte[]{(byte)len});
                dataHex+=typeFace_temp+"00";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // card number and data are only sent together with a type face
        len=0;
        // Without a type face, any card number passed in is discarded and a zero length is sent.
        if(typeFace==null||typeFace.equals("")){
            cardNo="";
            dataHex+=Util.byteArray2Hex(new byte[]{(byte)len})+cardNo;
        }else{
            // The length counts characters but the bytes come from getBytes() in the platform
            // charset. The two agree for digit-only card numbers, such as 16 digits giving length
            // 10 hex followed by 16 ASCII bytes.
            len=cardNo.length();
            dataHex+=Util.byteArray2Hex(new byte[]{(byte)len});
            dataHex+=Util.byteArray2Hex(cardNo.getBytes());
        }

        len=0;
        if(typeFace==null||typeFace.equals("")){
            data="";
            dataHex+=Util.byteArray2Hex(new byte[]{(byte)len})+data;
        }else{
            // data must already be hex text. Its length byte is half the character count, so
            // "A1B2C3" is sent as 03 A1B2C3.
            len=data.length()/2;
            dataHex+=Util.byteArray2Hex(new byte[]{(byte)len});
            dataHex+=data;
        }
        // Keeps the full hex payload of the most recent request.
        lastPinRequest=dataHex;

        // The same timeout is passed in the packet and used for the wait below.
        CommandPacket pac=new CommandPacket(0x10, 0x71, timeout, Util.HexStringToByteArray(dataHex));

        Packet2 packet2 = null;
        posUart.sendCommand(pac);

        packet2=posUart.receiveCommandWaitResult2(timeout);

        // The response code is checked before the result code. A null or failing response returns
        // false without touching decodeData.
        boolean f=isResponseSuccess(packet2);
        System.out.println("f:"+f);
        if(!f) return false;
        System.out.println("1111");

        if(packet2.getResultCode() ==0)
        {
            // response: 2 status bytes, 2 length bytes, ksn length, ksn, pin block length, pin block
            int index=2;

            // Skips the two length bytes after the two status bytes.
            Util.byteArrayToInt(packet2.getBytes(index, 2));
            index+=2;

            // With a KSN length of 10, the KSN occupies bytes 5 to 14, the PIN-block length sits
            // at byte 15 and the block starts at byte 16.
            int ksnLen = packet2.getByte(index)  ;
            index +=1;
            String ksn = Util.byteArray2Hex(packet2.getBytes(index, ksnLen)) ;
            index +=ksnLen;

            int pinLen = packet2.getByte(index)  ;
            index+=1;
            String pinBlock = Util.byteArray2Hex(packet2.getBytes(index, pinLen) )        ;
            index+=pinLen;
            // The keys pinKsn and pinBlock overwrite any earlier PIN result in the shared table.
            decodeData.put("pinKsn",ksn);
           decodeData.put("pinBlock",pinBlock);

            setDecodeData(decodeData);

            return true;
        }
        else if(packet2.getResultCode() ==8)
        {
            // Result code 8 fails the same way as every other non-zero result.
            return false;

        }
        return false;
    }

    public void setDecodeData(Hashtable<String,String> data){
        this.decodeData=data;
    }


    public Hashtable<String,String> getDecodeData(){
        return this.decodeData;
    }

    /**
     * Sends every key field in one command 0x10/0xF2 with a 30 timeout. Returns true only when the
     * response passes isResponseSuccess and its result code is 0.
     */
    public  boolean injectKeys(String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue,String emvksn, String emvipek,String emvipekCheckvalue,String pinksn, String pinipek,String pinipekCheckvalue){
        String dataHex="0000";

        // The fields are joined with no length or separator bytes, so each must already be hex of
        // exactly the size the terminal expects, in this order: group, track, EMV, then PIN, with
        // KSN, IPEK and check value for each.
        dataHex+=ipekgroup+trackksn+trackipek+trackipekCheckvalue+emvksn+emvipek+emvipekCheckvalue+pinksn+pinipek+pinipekCheckvalue;

        CommandPacket pac=new CommandPacket(0x10, 0xF2, 30, Util.HexStringToByteArray(dataHex));
        Packet2 packet2 = null;
        posUart.sendCommand(pac);
        packet2=posUart.receiveCommandWaitResult2(30);

        boolean f=isResponseSuccess(packet2);
        if(!f) return false;



        if(packet2.getResultCode() ==0)
        {
            return true;
        }
        else
        {
            return false;

        }


    }

    /**
     * Maps a response code to pass or fail. 0x24, 0x88, 0x41, 0x42, 0x43, 0x49, 0x89, 0x52 and
     * 0x20 pass. Null and every other code fail, including codes not listed at all.
     */
    protected boolean isResponseSuccess(Packet2 pRespPacket2)  {
        boolean res=false;

        if(pRespPacket2==null){
            return false;
        }

        // The response code is read again for each test, and the first matching branch decides the
        // result.
        if(pRespPacket2.getResponseCode() ==0x24 || pRespPacket2.getResponseCode() ==0x88)
        {
            res= true;
        }
        else if(pRespPacket2.getResponseCode() ==0x41)
        {
            res=true;
            // For 0x41, the first payload byte only picks which message is printed: 0 or an empty
            // payload prints INPUT_PIN_ING, anything else INPUT_OFFLINE_PIN_ONLY. Either way the
            // result is true.
            if(pRespPacket2.length()>0)
            {
                if(pRespPacket2.getByte(0)==0)
                {
                    System.out.println("INPUT_PIN_ING");
                }
                else
                {System.out.println("INPUT_OFFLINE_PIN_ONLY");
                }
            }
            else
            {
                System.out.println("INPUT_PIN_ING");
            }
        }
        else if(pRespPacket2.getResponseCode() ==0x42)
        {
            res= true;
            System.out.println("MAG_TO_ICC_TRADE");
        }
        else if(pRespPacket2.getResponseCode() ==0x43)
        {
            res= true;
        }
        else if(pRespPacket2.getResponseCode() ==0x49)
        {
            res= true;
        }
        else if(pRespPacket2.getResponseCode() ==0x89)
        {
            res= true;
        }
        else if(pRespPacket2.getResponseCode() ==0x52)
        {
            res= true;
            System.out.println("MSR_DATA_READY");
        }
        else if(pRespPacket2.getResponseCode() ==0x26)
        {
            res= false;
            System.out.println("DEVICE_ERROR");
        }
        else if(pRespPacket2.getResponseCode() ==0x25)
        {
            res= false;
            System.out.println("CMD_TIMEOUT");
        }
        else if(pRespPacket2.getResponseCode() ==0x51)
        {
            res= false;
            System.out.println("CARD_REMOVED");
        }
        else if(pRespPacket2.getResponseCode() ==0x28)
        {
            res= false;
            System.out.println("TRANSACTION_TERMINATED");
        }
        else if(pRespPacket2.getResponseCode() ==0x51)
        {
            res= false;
            System.out.println("CARD_REMOVED");
        }
        else if(pRespPacket2.getResponseCode() ==0x29 || pRespPacket2.getResponseCode() ==0x34 || pRespPacket2.getResponseCode() ==0x33 || pRespPacket2.getResponseCode() ==0x48 || pRespPacket2.getResponseCode() ==0x35 || pRespPacket2.getResponseCode() ==0)
        {
            // These codes fail without printing anything, and so does a response code of 0.
            res= false;
        }
        else if(pRespPacket2.getResponseCode() ==0x20)
        {
            res= true;
        }
        else if(pRespPacket2.getResponseCode() ==0x31 || pRespPacket2.getResponseCode() ==0x39 || pRespPacket2.getResponseCode() ==0x37 || pRespPacket2.getResponseCode() ==0x38 || pRespPacket2.getResponseCode() ==0x40 || pRespPacket2.getResponseCode() ==0x44 || pRespPacket2.getResponseCode() ==0x45 || pRespPacket2.getResponseCode() ==0x46 || pRespPacket2.getResponseCode() ==0x47 || pRespPacket2.getResponseCode() ==0x30 || pRespPacket2.getResponseCode() ==50)
        {
            res= false;
        }

        // A code matched by no branch keeps the initial false.
        return res;
    }


    public void closeUart(){
        posUart.close();
    }

    /**
     * Each value selects one status code in executeBusiness's switch.
     */
    private enum BusinessMode {
        BusinessMode_DO_TRADE,
        BusinessMode_IS_CARD_EXIST,
        BusinessMode_GET_POS_ID,
        BusinessMode_GET_POS_INFO,
        BusinessMode_DO_TRADE_QF,
        BusinessMode_UPDATE_FIRMWARE,
        BusinessMode_SIGNATURE,
        BusinessMode_GET_PIN,
        BusinessMode_POWER_ON_ICC,
        BusinessMode_POWER_OFF_ICC,
        BusinessMode_SEND_APDU,
        BusinessMode_SET_SLEEP_TIME,
        BusinessMode_GET_POS_CARDNO,
        BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
        BusinessMode_UPDATE_FIRMWARE_TMK_ZZ,
        BusinessMode_UPDATE_WORKKEY,
        BusinessMode_CALCULATE_MAC,
        BusinessMode_UPDATE_EMV_CONFIG,
        BusinessMode_UPDATE_EMV_APP_CONFIG,
        BusinessMode_UPDATE_EMV_CAPK_CONFIG,
        BusinessMode_READ_EMV_APP_CONFIG,
        BusinessMode_READ_EMV_CAPK_CONFIG,
        BusinessMode_GET_ICC_EMV_DATA,
        BusinessMode_SET_MASTER_KEY,
        BusinessMode_DO_MAFIRE,
        BusinessMode_VIPOS_BATCH_SEND_APDU,
        BusinessMode_UPDATE_EmvCAPK,
        BusinessMode_UPDATE_EmvAPP,
        BusinessMode_SAVE_USER_DATA,
        BusinessMode_READ_USER_DATA,
        BusinessMode_UPGRADE_CPU,
        BusinessMode_DOWNLOAD_RSA_PUBLICKEY,
        BusinessMode_DO_INTO_MENU,
        BusinessMode_UPDATE_RSA,
        BusinessMode_DO_UPDATE_MASTER_KEY,
        BusinessMode_DO_UPDATE_MASTER_KEY_2,
        BusinessMode_DO_UPDATE_MASTER_KEY_3,
        BusinessMode_DO_PINKEY_TDES,
        BusinessMode_UPDATE_FIRMWARE_TSK_ZZ,
        BusinessMode_DO_UPDATE_MASTER_BY_RANDOM,
        BusinessMode_SET_MerchantID,
        BusinessMode_SET_TerminalID,
        BusinessMode_Get_Input_Amount,
        BusinessMode_SET_SystemDateTime,
        BusinessMode_POWER_ON_NFC,
        BusinessMode_SEND_APDU_NFC,
        BusinessMode_POWER_OFF_NFC,
        BusinessMode_SET_TerminalMerchantID,
        BusinessMode_getMagneticTrackPlaintext,
        BusinessMode_4011,
        BusinessMode_CBC_MAC,
        BusinessMode_READ_BUSINESS_CARD,
        BusinessMode_WRITE_BUSINESS_CARD,
        BusinessMode_Confirm_Amount,
        BusinessMode_GET_PIN1071,
        BusinessMode_CUSTOM_INPUT_DISPLAY,
        BusinessMode_DO_TRADE_BY_GOOD,
        BusinessMode_DO_EncryptData,
        BusinessMode_SEND_String_APDU,
        BusinessMode_GENERATE_SESSIOIN_KEYS
    }

    /**
     * Runs synchronously on the caller's thread. It returns false when ensureReady refuses,
     * otherwise it returns the dispatch result.
     */
    public boolean startCommonTrade(int timeout) {
        if (!ensureReady()) {
            System.out.println(111);
            return false;
        }
        // Clears flags and stores the timeout before dispatch, because dispatchTrade reads both
        // fields.
        this.tradeFlags=0;
        this.tradeTimeout = timeout;
        this.setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        return dispatchTrade();
    }
    private boolean isDebitOrCredit = false;
    protected QPOSService.DoTradeMode doTradeMode = QPOSService.DoTradeMode.COMMON;
    /**
     * When isDebitOrCredit is set, the requested mode is ignored and IS_DEBIT_OR_CREDIT is stored
     * instead.
     */
    public void setDoTradeMode(QPOSService.DoTradeMode m) {
        if(isDebitOrCredit){
            this.doTradeMode = QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT;
        }else{
            this.doTradeMode =m;
        }
    }

    protected boolean isTradeInProgress() {
        return tradeInProgress;
    }

    protected void setTradeInProgress(boolean f) {
        tradeInProgress =f;

    }
    /**
     * UNKNOW is the starting value. disconnectPos moves it to DISCONNECTING and then DISCONNECTED.
     */
    private enum DisconnectState {UNKNOW, DISCONNECTING, DISCONNECTED};
    private DisconnectState disconnectState = DisconnectState.UNKNOW;

    /**
     * Returns true when a new trade may start. If a trade is already running, it closes the port,
     * posts status 30020 and returns false. handleStatus then reports DEVICE_BUSY and resets
     * asynchronously.
     */
    private boolean ensureReady() {
        if (disconnectState == DisconnectState.DISCONNECTING) {
            int c = 0;
            // wait up to about 2 seconds for a running disconnect to finish
            while (true) {
                if (disconnectState == DisconnectState.DISCONNECTED) {
                    break;
                } else if (disconnectState == DisconnectState.UNKNOW) {
                    // A state of UNKNOW while waiting is treated as not ready.
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // c is tested before it is incremented, so the loop sleeps 201 times, about 2 s.
                // After that it goes on even if the close is still in progress.
                if (c++ == 200) {
                    break;
                }
            }
        }

        if (isTradeInProgress()) {
            // RESETING makes executeBusiness refuse work until handleStatus(30020) sets RESETED.
            resetState = ResetState.RESETING;
            disconnectPos("isPosExistFlag");
            postStatus(30020);
            return false;
        } else {
            int counter = 0;
            while (isTradeInProgress()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (counter++ == 200) {
                    return false;
                }
                disconnectPos("isPosExistFlag");
            }
        // Reached whenever no trade is in progress.
        return true;
        }
    }
    /**
     * Waits for a pending close in the same way as ensureReady, then marks a trade in progress and
     * turns the mode into a status code. postStatus hands that code to handleStatus on a pool
     * thread. For example, BusinessMode_DO_TRADE becomes 30001, and handleStatus runs
     * dispatchTrade.
     */
    private void executeBusiness(BusinessMode businessMode) {
        if (disconnectState == DisconnectState.DISCONNECTING) {
            int c = 0;
            while (true) {
                if (disconnectState == DisconnectState.DISCONNECTED) {
                    break;
                } else if (disconnectState == DisconnectState.UNKNOW) {
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (c++ == 200) {
                    break;
                }
            }
        }
        // A busy reset that has not finished blocks every new operation.
        if (resetState == ResetState.RESETING) {
            return;
        }
        // Clears a finished RESETED state before the busy check.
        resetState = ResetState.INIT;
        // A second request during a trade closes the port and records 30020 instead of running.
        if (isTradeInProgress()) {
            resetState = ResetState.RESETING;
            disconnectPos("onDoTrade(DDDD)");
            notifyStatus(30020);
            setPendingStatus(30020);
            return;
        }
        // Set before the status is posted, so a concurrent call sees the terminal as busy.
        setTradeInProgress(true);
        switch (businessMode) {
            case BusinessMode_IS_CARD_EXIST:
                notifyStatus(30004);
                setPendingStatus(30004);
                break;
            case BusinessMode_DO_TRADE:
                notifyStatus(30001);
                setPendingStatus(30001);
                break;
            case BusinessMode_GET_POS_ID:
                notifyStatus(30005);
                setPendingStatus(30005);
                break;

            case BusinessMode_UPDATE_EmvCAPK:
                notifyStatus(30067);
                setPendingStatus(30067);
                break;
            case BusinessMode_UPDATE_EmvAPP:
                notifyStatus(30068);
                setPendingStatus(30068);
                break;
            case BusinessMode_GET_POS_INFO:
                notifyStatus(30006);
                setPendingStatus(30006);
                break;
            case BusinessMode_UPDATE_RSA:
                notifyStatus(30069);
                setPendingStatus(30069);
                break;
            case BusinessMode_GENERATE_SESSIOIN_KEYS:
                notifyStatus(30070);
                setPendingStatus(30070);
                break;
            case BusinessMode_GET_PIN:
                notifyStatus(30009);
                setPendingStatus(30009);
                break;
            case BusinessMode_DO_EncryptData:
                notifyStatus(30060);
                setPendingStatus(30060);
                break;
            case BusinessMode_POWER_ON_ICC:
                notifyStatus(30012);
                setPendingStatus(30012);
                break;
            case BusinessMode_POWER_OFF_ICC:
                notifyStatus(30013);
                setPendingStatus(30013);
                break;
            case BusinessMode_SEND_APDU:
                notifyStatus(30014);
                setPendingStatus(30014);
                break;
            case BusinessMode_SEND_String_APDU:
                notifyStatus(30063);
                setPendingStatus(30063);
                break;
            case BusinessMode_SET_SLEEP_TIME:
                notifyStatus(30015);
                setPendingStatus(30015);
                break;
            case BusinessMode_UPDATE_FIRMWARE:
                notifyStatus(30007);
                setPendingStatus( 30007);
                break;
            case BusinessMode_DO_TRADE_QF:
                notifyStatus(30002);
                setPendingStatus( 30002);
                break;
            case BusinessMode_SIGNATURE:
                notifyStatus(30008);
                setPendingStatus(30008);
                break;
            case BusinessMode_GET_POS_CARDNO:
                notifyStatus(30016);
                setPendingStatus(30016);
                break;
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
                notifyStatus(30017);
                setPendingStatus( 30017);
                break;
            case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ:
                notifyStatus(30018);
                setPendingStatus(30018);
                break;
            case BusinessMode_UPDATE_WORKKEY:
                notifyStatus(30061);
                setPendingStatus(30061);
                break;
            case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ:
                notifyStatus(30040);
                setPendingStatus(30040);
                break;
            case BusinessMode_CALCULATE_MAC:
                notifyStatus(30019);
                setPendingStatus(30019);
                break;
            case BusinessMode_UPDATE_EMV_APP_CONFIG:
                notifyStatus(30021);
                setPendingStatus(30021);
                break;
            case BusinessMode_UPDATE_EMV_CAPK_CONFIG:
                notifyStatus(30022);
                setPendingStatus(30022);
                break;

            case BusinessMode_READ_EMV_APP_CONFIG:
                notifyStatus(30024);
                setPendingStatus(30024);
                break;
            case BusinessMode_READ_EMV_CAPK_CONFIG:
                notifyStatus(30025);
                setPendingStatus(30025);
                break;
            case BusinessMode_UPDATE_EMV_CONFIG:
                notifyStatus(30023);
                setPendingStatus(30023);
                break;
            case BusinessMode_GET_ICC_EMV_DATA:
                notifyStatus(30026);
                setPendingStatus(30026);
                break;
            case BusinessMode_DOWNLOAD_RSA_PUBLICKEY:
                notifyStatus(30034);
                setPendingStatus(30034);
                break;
            case BusinessMode_DO_INTO_MENU:
                notifyStatus(30035);
                setPendingStatus(30035);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY:
                notifyStatus(30036);
                setPendingStatus(30036);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_2:
                notifyStatus(30037);
                setPendingStatus(30037);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_3:
                notifyStatus(30038);
                setPendingStatus(30038);
                break;
            case BusinessMode_DO_UPDATE_MASTER_BY_RANDOM:
                notifyStatus(30042);
                setPendingStatus(30042);
                break;
            case BusinessMode_DO_PINKEY_TDES:
                notifyStatus(30039);
                setPendingStatus(30039);
                break;
            case BusinessMode_SET_MASTER_KEY:
                notifyStatus(30027);
                setPendingStatus(30027);
                break;
            case BusinessMode_VIPOS_BATCH_SEND_APDU:
                notifyStatus(30028);
                setPendingStatus(30028);
                break;
            case BusinessMode_SAVE_USER_DATA:
                notifyStatus(30030);
                setPendingStatus(30030);
                break;
            case BusinessMode_READ_USER_DATA:
                notifyStatus(30031);
                setPendingStatus(30031);
                break;
            case BusinessMode_UPGRADE_CPU:
                notifyStatus(30032);
                setPendingStatus(30032);
                break;
            case BusinessMode_SET_MerchantID:
                notifyStatus(30043);
                setPendingStatus(30043);
                break;
            case BusinessMode_SET_TerminalID:
                notifyStatus(30044);
                setPendingStatus(30044);
                break;
            case BusinessMode_SET_TerminalMerchantID:
                notifyStatus(30050);
                setPendingStatus(30050);
                break;
            case BusinessMode_Get_Input_Amount:
                notifyStatus(30045);
                setPendingStatus(30045);
                break;
            case BusinessMode_SET_SystemDateTime:
                notifyStatus(30046);
                setPendingStatus(30046);
                break;
            case BusinessMode_POWER_ON_NFC:
                notifyStatus(30047);
                setPendingStatus(30047);
                break;
            case BusinessMode_SEND_APDU_NFC:
                notifyStatus(30048);
                setPendingStatus(30048);
                break;
            case BusinessMode_POWER_OFF_NFC:
                notifyStatus(30049);
                setPendingStatus(30049);
                break;
            case BusinessMode_getMagneticTrackPlaintext:
                notifyStatus(30051);
                setPendingStatus(30051);
                break;
            case BusinessMode_4011:
                notifyStatus(30052);
                setPendingStatus(30052);
                break;
            case BusinessMode_CBC_MAC:
                notifyStatus(30053);
                setPendingStatus(30053);
                break;
            case BusinessMode_READ_BUSINESS_CARD:
                notifyStatus(30054);
                setPendingStatus(30054);
                break;
            case BusinessMode_WRITE_BUSINESS_CARD:
                notifyStatus(30055);
                setPendingStatus(30055);
                break;
            case BusinessMode_Confirm_Amount:
                notifyStatus(30056);
                setPendingStatus(30056);
                break;
            case BusinessMode_GET_PIN1071:
                notifyStatus(30057);
                setPendingStatus(30057);
                break;
            case BusinessMode_CUSTOM_INPUT_DISPLAY:
                notifyStatus(30058);
                setPendingStatus(30058);
                break;
            case BusinessMode_DO_TRADE_BY_GOOD:
                notifyStatus(30059);
                setPendingStatus(30059);
                break;
        }
        // Of the codes this switch can choose, handleStatus acts only on 30001 and 30059. The rest
        // are only recorded in pendingStatus.
        postStatus(pendingStatus);
    }
    /**
     * Records the status, then hands handleStatus to the shared executor, so the caller returns
     * before the status is handled. The Thread object is only used as a Runnable: its run()
     * executes on a pool thread and it is never started itself.
     */
    private void postStatus(final int doTradeStatus){
        notifyStatus(doTradeStatus);
        setPendingStatus(doTradeStatus);
        ThreadPool.getExecutor().execute(new Thread() {
            @Override
            public void run() {
                handleStatus(doTradeStatus);
            }
        });
    }

    /**
     * With emvEnabled, tryDoTrade checks input, amount and cashback before the trade.
     */
    private boolean dispatchTrade() {
        if (emvEnabled) {
            boolean f=tryDoTrade();
            return f;
        } else {
            // This branch skips every input check, clears encryptedTrack and hands the stored
            // fields straight to the dispatcher.
            encryptedTrack="";
            boolean f = tradeDispatcher.doTrade(this.pos, this.amount, tradeTimeout, this.encryptedTrack, this.transactionDate, this.cardType, this.transactionSequence, this.tradeFlags, this.cardTradeMode, this.transactionTypeCode, this.currencyCode, this.transactionTime);
            if(!f) return false;
        }
        return false;
    }

    /**
     * Prompts passed to TradeListener.showDisplay.
     */
    public enum Display {TRY_ANOTHER_INTERFACE, PLEASE_WAIT, REMOVE_CARD, CLEAR_DISPLAY_MSG, PROCESSING, PIN_OK, TRANSACTION_TERMINATED, INPUT_PIN_ING, MAG_TO_ICC_TRADE, INPUT_OFFLINE_PIN_ONLY, CARD_REMOVED, MSR_DATA_READY};
    public enum TransactionType {GOODS, SERVICES, CASH, CASHBACK, INQUIRY, TRANSFER, ADMIN, CASHDEPOSIT, PAYMENT, PBOCLOG, SALE, PREAUTH, ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID,ECQ_INQUIRE_LOG,REFUND, UPDATE_PIN};
    /**
     * errorMessage turns a value into text, such as "error : DEVICE_BUSY".
     */
    public  enum  Error  { TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE,DEVICE_RESET 	,UNKNOWN,	DEVICE_BUSY	,INPUT_OUT_OF_RANGE	,INPUT_INVALID_FORMAT	,INPUT_ZERO_VALUES	,INPUT_INVALID	,CASHBACK_NOT_SUPPORTED	,CRC_ERROR 	,COMM_ERROR	,WR_DATA_ERROR	,EMV_APP_CFG_ERROR	,EMV_CAPK_CFG_ERROR,APDU_ERROR,ICC_ONLINE_TIMEOUT,AMOUNT_OUT_OF_LIMIT }
    public enum  EmvOption  {START ,START_WITH_FORCE_ONLINE };
    private String terminalKeySn="";
    protected boolean isPosDisplayAmount() {
        return posDisplayAmountFlag;
    }

    public void setPosDisplayAmountFlag(boolean posDisplayAmountFlag) {
        this.posDisplayAmountFlag = posDisplayAmountFlag;
    }

    /**
     * Starts true, and setTradeAmounts sets it true again on every call.
     */
    private boolean posDisplayAmountFlag = true;
    private boolean tradeInProgress=false;
    /**
     * Reset to 0 by startCommonTrade and passed to the dispatcher unchanged.
     */
    private int tradeFlags=0;
    private String encryptedTrack="";
    private String amount="";
    private String formatId;
  /**
   * Default of 60 until startCommonTrade stores the caller's timeout.
   */
  private int tradeTimeout=60;
    /**
     * Must be called before starting a trade, because the amount checks read these fields. It also
     * tells amountInputHelper that amounts were set.
     */
    public void setTradeAmounts(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType){
        this.amount=amount;
        this.cashbackAmount=cashbackAmount;
        this.currencyCode=currencyCode;
        // Stores the type as two hex digits. CASHBACK becomes "04", which makes tryDoTrade check
        // cashbackAmount, and INQUIRY becomes "05", which lets the amount be empty.
        this.transactionTypeCode=Util.byteArray2Hex(new byte[]{transactionTypeCodeOf(transactionType)});
        this.setPosDisplayAmountFlag(true);
        amountInputHelper.onAmountSet();
    }

    /**
     * Maps each type to its one-byte code. PBOCLOG and ECQ_INQUIRE_LOG share 0x0A, REFUND uses
     * decimal 20 (0x14), and null falls through to 1, the same code as GOODS.
     */
    private byte transactionTypeCodeOf(TransactionType transactionType) {
        if (transactionType == TransactionType.GOODS)
            return 0x01;
        else if (transactionType == TransactionType.SERVICES)
            return 0x02;
        else if (transactionType == TransactionType.CASH)
            return (byte) 0x3;
        else if (transactionType == TransactionType.CASHBACK)
            return (byte) 0x4;
        else if (transactionType == TransactionType.INQUIRY)
            return (byte) 0x5;
        else if (transactionType == TransactionType.TRANSFER)
            return (byte) 0x6;
        else if (transactionType == TransactionType.ADMIN)
            return (byte) 0x7;
        else if (transactionType == TransactionType.CASHDEPOSIT)
            return (byte) 0x8;
        else if (transactionType == TransactionType.PAYMENT)
            return (byte) 0x9;
        else if (transactionType == TransactionType.PBOCLOG || transactionType == TransactionType.ECQ_INQUIRE_LOG)
            return (byte) 0x0A;
        else if (transactionType == TransactionType.SALE)
            return (byte) 0x0B;
        else if (transactionType == TransactionType.PREAUTH)
            return (byte) 0x0C;
        else if (transactionType == TransactionType.ECQ_DESIGNATED_LOAD)
            return 0x10;
        else if (transactionType == TransactionType.ECQ_UNDESIGNATED_LOAD)
            return 0x11;
        else if (transactionType == TransactionType.ECQ_CASH_LOAD)
            return 0x12;
        else if (transactionType == TransactionType.ECQ_CASH_LOAD_VOID)
            return 0x13;
        else if(transactionType == TransactionType.REFUND)
            return (byte) 20;
        else if(transactionType == TransactionType.UPDATE_PIN)
            return (byte) 0xF0;
        else
            return (byte) 1;
    }

    /**
     * Returns false after recording an error for a bad amount. It also resets posInputAmountFlag
     * on every call, so the flag stays true only for the FFFFFFFF case.
     */
    private boolean checkAmount(String amount) {
        boolean checkAmountResult = true;
        posInputAmountFlag = false;
        if (amount == null || "".equals(amount)) {
            // An empty or null amount is accepted only for code "05". transactionTypeCode must be
            // non-null here.
            if (!transactionTypeCode.equals("05")) {
                errorMessage(Error.INPUT_INVALID);
                checkAmountResult = false;
            }

        } else if ("FFFFFFFF".equals(amount)) {
            // amount is entered on the terminal
            posInputAmountFlag = true;
            PosLog.logInfo("===========tradeAmount:" + amount);
        } else if ("00000000".equals(amount)) {
            // An all-zero amount passes and is stored as empty before the trade reads this.amount.
            this.amount = "";
        } else {
            // Both the four-digit and three-digit forms of the currency code select this limit.
            if (currencyCode.equals("0704") || currencyCode.equals("704")) {
                // At most 10 digits with no leading zero. For example, "2500000000" passes the
                // length test and then fails the limit below.
                if (amount.length() > 10 || amount.startsWith("0")) {
                    errorMessage(Error.INPUT_INVALID);
                    checkAmountResult = false;
                } else {
                    try {
                        long tmp;
                        tmp = Long.parseLong(amount);
                        // Accepts 0 to 2,000,000,000 inclusive. A value such as "-5" passes the
                        // leading-zero test, parses, and then fails here.
                        if (tmp < 0 || tmp > 2000000000) {
                            checkAmountResult = false;
                            errorMessage(Error.AMOUNT_OUT_OF_LIMIT);
                            PosLog.logDebug("amount out of limit");
                        }
                    } catch (NumberFormatException e) {
                        PosLog.logDebug("amount format error");
                        errorMessage(Error.INPUT_INVALID_FORMAT);
                        checkAmountResult = false;
                    }
                }

            } else if (currencyCode.equals("0360") || currencyCode.equals("360")) {
                PosLog.logInfo("360:000" + amount.length());
                if (amount.length() > 10||amount.startsWith("0")) {
                    PosLog.logInfo("360:111" + amount.length());
                    errorMessage(Error.INPUT_INVALID);
                    checkAmountResult = false;
                } else {
                    try {
                        long tmp;
                        tmp = Long.parseLong(amount);
                        if (tmp < 0 || tmp > 200000000000l) {
                            checkAmountResult = false;
                            errorMessage(Error.AMOUNT_OUT_OF_LIMIT);
                            PosLog.logDebug("amount out of limit");
                        }
                    } catch (NumberFormatException e) {
                        PosLog.logDebug("amount format error");
                        errorMessage(Error.INPUT_INVALID_FORMAT);
                        checkAmountResult = false;
                    }
                }
            } else {
                // Any other currency allows at most 8 characters with no leading zero. A
                // non-numeric value such as "12A" fails parsing with INPUT_INVALID_FORMAT.
                if (amount.length() > 8 || amount.startsWith("0")) {
                    errorMessage(Error.INPUT_INVALID);
                    checkAmountResult = false;
                } else {
                    try {
                        Long.parseLong(amount);
                    } catch (NumberFormatException e) {
                        PosLog.logDebug("amount format error");
                        errorMessage(Error.INPUT_INVALID_FORMAT);
                        checkAmountResult = false;
                    }
                }
            }

        }

        return checkAmountResult;
    }

    /**
     * Checks run in order: terminal input, amount, then cashback for type "04". The trade starts
     * only when all pass. A failed input check closes the port, while a failed amount or cashback
     * check returns false with the port open.
     */
    private boolean tryDoTrade() {
        boolean isInputSuccessful = amountInputHelper.checkInput();
        if (isInputSuccessful) {
            isInputSuccessful = checkAmount(amount);
            if (isInputSuccessful) {
                if (transactionTypeCode.equals("04")) {
                    isInputSuccessful = checkCashback(cashbackAmount);
                }
                if (isInputSuccessful) {
                    // Every stored trade field is passed in one call, so setTradeAmounts and
                    // startCommonTrade must have set them first.
                    isInputSuccessful = tradeDispatcher.doTrade(pos, amount,tradeTimeout, encryptedTrack, transactionDate, cardType, transactionSequence, tradeFlags, cardTradeMode, transactionTypeCode, currencyCode, transactionTime);
                    if (!isInputSuccessful)
                        return false;
                    return isInputSuccessful;
                }
            }
        } else {
            disconnectPos("isKeyboardTrade");
        }
        return false;
    }




    protected void onRequestWaitingUser(){
        if (tradeListener != null) {
            tradeListener.onRequestWaitingUser();
        }
    }

    /**
     * ICC and BAD_SWIPE results keep the port open. Every other result closes it before the
     * listener is told.
     */
    protected void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData){
        if(result!=QPOSService.DoTradeResult.ICC&&result!=QPOSService.DoTradeResult.BAD_SWIPE){
            disconnectPos("onDoTradeResult");
        }
        if(tradeListener!=null){
            tradeListener.onDoTradeResult(result, decodeData);
        }
    }

    public interface TradeListener{
        void onRequestWaitingUser();

        void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);

        void onRequestOnlineProcess(String tlv);

        void onRequestTime();

        void onRequestTransactionResult(QPOSService.TransactionResult transactionResult);

        void onRequestBatchData(String tlv);

        void showDisplay(Display display);
    }

    /**
     * "01" or "00" once setAmountPoint is called, and empty before that.
     */
    private String amountPoint = "";

    private boolean saveLogFlag = false;

    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    public String getFormatId() {
        return formatId;
    }


    protected String getTerminalKeySn() {
        return terminalKeySn;
    }

    public void setAmountPoint(boolean needDisplayAmountPoint) {

        if (needDisplayAmountPoint) {
            amountPoint = "01";
        } else {
            amountPoint = "00";
        }

    }

    protected String getAmountPoint() {
        return amountPoint;
    }

    public void setIsSaveLog(boolean isSaveLog) {
        this.saveLogFlag = isSaveLog;
    }

    public boolean getIsSaveLog() {
        return this.saveLogFlag;
    }


    protected QPOSService.DoTradeMode getDoTradeMode() {
        return doTradeMode;
    }

    protected boolean isPosInputAmountFlag() {
        return posInputAmountFlag;
    }

    public void setPosInputAmountFlag(boolean posInputAmountFlag) {
        this.posInputAmountFlag = posInputAmountFlag;
    }

    /**
     * Requires 1 to 8 characters with no leading zero that parse as an int. Eight digits always
     * fit in an int, so "99999999" passes.
     */
    private boolean checkCashback(String cashbackAmount) {
        boolean checkAmountResult = true;

        if (cashbackAmount == null || "".equals(cashbackAmount)) {
            PosLog.logDebug("amount format error");
            errorMessage(Error.INPUT_INVALID_FORMAT);
            checkAmountResult = false;
        } else if (cashbackAmount.length() > 8 || cashbackAmount.startsWith("0")) {
            errorMessage(Error.INPUT_INVALID);
            checkAmountResult = false;
        } else {
            try {
                Integer.parseInt(cashbackAmount);
            } catch (NumberFormatException e) {
                PosLog.logDebug("amount format error");
                errorMessage(Error.INPUT_INVALID_FORMAT);
                checkAmountResult = false;
            }
        }
        return checkAmountResult;
    }

    /**
     * Runs on a pool thread from postStatus. Codes not listed are ignored. For the trade codes, an
     * exception closes the port and records UNKNOWN.
     */
    private void handleStatus(int status) {
        switch (status) {
            case 30001:
                try{
                    dispatchTrade();
                }catch (Exception e){
                    disconnectPos("MSG_DO_TRADE");
                    errorMessage(Error.UNKNOWN);
                }
                break;
            case 30059:
                try{
                    dispatchTrade();
                }catch (Exception e){
                    disconnectPos("MSG_DO_TRADE_BY_GOOD");
                    errorMessage(Error.UNKNOWN);
                }
                break;
            // The busy reset records DEVICE_BUSY, closes and pings the terminal, then closes
            // again. RESETED is set even if this throws, which lets executeBusiness accept work
            // again.
            case 30020:
                try{
                    errorMessage(Error.DEVICE_BUSY);
                    disconnectWithRetry();
                    disconnectPos("MSG_EXIT_TRADE");
                }catch (Exception e){
                    disconnectPos("MSG_EXIT_TRADE222");
                    errorMessage(Error.UNKNOWN);
                }
                resetState = ResetState.RESETED;

                break;
            case 30029:
                // Quits the Looper of the thread running this handler.
                Looper.myLooper().quit();

                break;
            // emvApp must be non-null before this status is handled.
            case 30003:
                try{
                    doEmvAppTrade();
                }catch (Exception e){
                    disconnectPos("MSG_DO_EMV_APP");
                    errorMessage(Error.UNKNOWN);
                }
            break;
            default :
        }
    }

    /**
     * Last status code chosen. A mode with no case in executeBusiness leaves the earlier value
     * here.
     */
    private int pendingStatus =0;
    private void setPendingStatus(int status){
        pendingStatus =status;
    }
    private void notifyStatus(int status){
    }


    private ResetState resetState = ResetState.INIT;
    /**
     * INIT allows work, RESETING blocks executeBusiness, and RESETED is cleared back to INIT by
     * the next executeBusiness call.
     */
    private enum ResetState {INIT,RESETING,RESETED};
    /**
     * When false, disconnectPos resets state but leaves the port open.
     */
    private boolean closeOnReset = true;

    /**
     * DISCONNECTING is set before the close and DISCONNECTED after it, so callers polling in
     * ensureReady or executeBusiness wait for the close. Exceptions from close are swallowed, so
     * the state always ends DISCONNECTED.
     */
    protected void disconnectPos(String functionName) {
        disconnectState = DisconnectState.DISCONNECTING;
        try {
            if(pos!=null && closeOnReset){
                pos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears per-trade fields so the next trade starts without terminal-entered amount mode or
        // a card type.
        posInputAmountFlag = false;
        cardType = "";
        disconnectState = DisconnectState.DISCONNECTED;
    }

    /**
     * Only builds and returns the text. The listener is not called.
     */
    protected String errorMessage(Error err) {
        String errorMessage = "error : " + err;
        return errorMessage;
    }

    /**
     * Closes, waits 50 ms, makes a single ping attempt, then closes again. Returns whether the
     * ping passed, and false if anything threw.
     */
    private boolean disconnectWithRetry() {
        boolean sendPingResult = false;
        try {
            disconnectPos("exit disConnect() 1");
            Thread.sleep(50);
            for (int i = 0; i < 1; i++) {
                sendPingResult = sendPing(pos);
                if (sendPingResult) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnectPos("exit disConnect() 2");
        return sendPingResult;
    }

    /**
     * Sends command 0x20 with a 5 timeout and judges the reply with isResponseSuccess, so a null
     * reply gives false.
     */
    protected boolean sendPing(Vpos pos){
        CommandPacket reqPacket=new CommandPacket(0x20, 0, 0, 5);
        pos.sendCommand(reqPacket);
        Packet2 respPacket = pos.receiveCommandWaitResult2(5);

        boolean res=isResponseSuccess(respPacket);

        return res;
    }

    /**
     * With emvEnabled, it skips the amount checks, waits for emvInputReady and starts the EMV
     * trade. Otherwise startEmvTradeWaiting checks input first. In both cases the port is closed
     * afterwards.
     */
    private void doEmvAppTrade() {
        if (emvEnabled) {
            // Cleared first so an earlier true value does not let the wait pass straight through.
            emvInputReady = false;
            while (!emvInputReady) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("please wait...");
            emvApp.startEmvTrade(amount, transactionTypeCode, transactionDate, currencyCode,pos,cashbackAmount);
        } else {
            startEmvTradeWaiting();
        }
        disconnectPos("doEmvTrade__");
    }


    /**
     * Mirrors tryDoTrade's checks, but a failed input or amount check sends a ping instead of
     * closing the port. A failed cashback check does nothing, and no EMV trade starts.
     */
    private void startEmvTradeWaiting() {
        boolean isInputSuccessful = amountInputHelper.checkInput();
        if (isInputSuccessful) {
            PosLog.logDebug("set amount ");
            isInputSuccessful = checkAmount(this.amount);
            if (isInputSuccessful) {
                if (transactionTypeCode.equals("04")) {
                    isInputSuccessful = checkCashback(this.cashbackAmount);
                }
                if (isInputSuccessful) {
                    emvInputReady = false;
                    while (!emvInputReady) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    emvApp.startEmvTrade(amount, transactionTypeCode, transactionDate, currencyCode,pos,this.cashbackAmount);
                }
            } else {
                sendPing(this.pos);
            }

        } else {

            sendPing(this.pos);
        }
    }
}
