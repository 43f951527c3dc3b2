package com.gardazo.xpos;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class MPOSService extends QPOSService {
    private static final int default_packet_length = 80;
    private int commandTimeout = 5;
    private boolean busy;
    private QPOSService.DoTradeResult doTradeResult;
    protected boolean connected = false;
    private int err = -1000;
    public Vpos pos = null;
    private String cardOperation;
    private String emvRandom = "";
    private String emvTransactionTime = "";
    private String extraParam = "";
    protected DoEmvApp emvApp;
    private MacProcessor macProcessor;
    private DataHandler dataHandler;
    private boolean isH = false;
    private String receivedCmdStr = "";
    protected FelicaOpMode felicaOpMode;
    private String felicaDataStr;
    private int macKeyLen;
    private int algType;
    private int endIndex;

    public String initiator;
    private boolean posSelfTestRuning = false;
    private PosSelfTestCommand posSelfTestCmd;

    public enum FelicaOpMode {
        POWER_ON,
        SEND_APDU,
        POWER_OFF
    }

    public enum MACCryptMode{
        DES_CBC,
        DES_ECB
    }

    public void powerOffFelica(int timeOut){
        // Power-off carries no parameters, so the payload is null.
        doFelicaOp(FelicaOpMode.POWER_OFF,null,timeOut);
    }

    public void sendApduByFelica(String paras,int timeOut){
        doFelicaOp(FelicaOpMode.SEND_APDU,paras,timeOut);
    }

    public void doFelicaOp(FelicaOpMode mode, String paras, int timeOut) {

        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;

        this.felicaDataStr = paras;

        this.felicaOpMode = mode;

        dispatchBusinessMode(BusinessMode.BusinessMode_DO_FELICA_OP);
    }

    public void getMagneticTrackPlaintext(int timeOut) {

        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        dispatchBusinessMode(BusinessMode.BusinessMode_getMagneticTrackPlaintext);
    }

    /**
     * Bluetooth configuration. The paras argument is not sent; the request body is fixed.
     */
    public void updateBluetoothConfig(String paras, int timeOut) {

        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        setUpdateFirmwareStr("0000");
        dispatchBusinessMode(BusinessMode.BusinessMode_4011);
    }

    /**
     * Sends the data as hex, padded with zero bytes to a multiple of 8.
     */
    public void cbc_mac(
            int keyLen,
            int algorithmType,
            int operatorType,
            String data,
            int timeout) {
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeout;
        this.macKeyLen=keyLen;
        this.algType=algorithmType;
        this.endIndex=operatorType;
        String str=data;
        // The pad count uses the character count of data, which equals the default-charset byte
        // count hex-encoded below only for single-byte text. "ABCDEFGHIJ" has 10 characters: 10 %
        // 8 = 2, padLen 6, six "00" follow, giving 16 bytes.
        int padLen= str.length()%8;
        padLen=8-padLen;
        StringBuilder sb=new StringBuilder();
        byte[] srcByte = str.getBytes();
        sb.append(Util.byteArray2Hex(srcByte));
        // padLen is 8 only when the length is already a multiple of 8, empty data included; then
        // nothing is appended, so a whole block of zeros is never added.
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                sb.append("00");
            }}
        Tip.d("str==================================="+sb.toString());
        setUpdateFirmwareStr(sb.toString());

        dispatchBusinessMode(BusinessMode.BusinessMode_CBC_MAC);
    }
   public void cbc_macAll(
           int keyLen,
           int algorithmType,
           int operatorType,
           String data,
           int timeout)
   {
       // While the trade flag is set the MAC goes straight to the MAC processor, skipping the
       // device check and the business-mode dispatch; otherwise it is queued as
       // BusinessMode_CBC_MAC.
       if(isTradeFlag()){
           cbc_macNocheck(keyLen,algorithmType,operatorType,data,timeout);
       }else{
           cbc_mac(keyLen,algorithmType,operatorType,data,timeout);
       }
   }
    public void cbc_mac_cnAll( int keyLen,
                         int algorithmType,
                         int operatorType,
                         String data,
                         int timeout)
    {
        // Same choice as cbc_macAll, for data that is already hex.
        if(isTradeFlag()){
            cbc_macNocheck_cn(keyLen,algorithmType,operatorType,data,timeout);
        }else{
            cbc_mac_cn(keyLen,algorithmType,operatorType,data,timeout);
        }
    }

    /**
     * Same as cbc_mac, without the device check, sent directly through the MAC processor.
     */
    public void cbc_macNocheck(
           int keyLen,
           int algorithmType,
           int operatorType,
           String data,
           int timeout) {
        // These fields are set even though the direct path hands its arguments to calculateMac
        // itself, so they always hold the last MAC request.
        this.commandTimeout = timeout;
        this.macKeyLen=keyLen;
        this.algType=algorithmType;
        this.endIndex=operatorType;
        String str=data;
        int padLen= str.length()%8;
        padLen=8-padLen;
        StringBuilder sb=new StringBuilder();
        byte[] srcByte = str.getBytes();
        sb.append(Util.byteArray2Hex(srcByte));
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                sb.append("00");
            }}
        macProcessor.calculateMac(pos,keyLen,algorithmType,operatorType,sb.toString(),timeout);

    }

    /**
     * The data is already hex; it is padded with zero bytes to a multiple of 8.
     */
    public void cbc_mac_cn(int keyLen, int algorithmType, int operatorType, String hexData, int timeout){
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeout;
        this.macKeyLen=keyLen;
        this.algType=algorithmType;
        this.endIndex=operatorType;
        String str=hexData;
        // Length is counted in bytes, two hex characters each. "0102030405" is 5 bytes: 5 % 8 = 5,
        // padLen 3, "000000" appended for 8 bytes. An odd hex length is floored by the division.
        int padLen= str.length()/2%8;
        padLen=8-padLen;
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                str=str+"00";
            }}
        Tip.d("str==================================="+str);
        setUpdateFirmwareStr(str);

        dispatchBusinessMode(BusinessMode.BusinessMode_CBC_MAC);
    }

    /**
     * There is no device check here; the padded hex is staged with setUpdateFirmwareStr and the
     * result is whatever readPinBlock returns.
     */
    public String syncCalculateMAC(int keyLen,MACCryptMode macCryptMode,QPOSService.EncryptType encryptType,String hexData, int timeout){
        this.commandTimeout = timeout;

        this.macKeyLen=keyLen;
        // DES_CBC maps to 0 and any other mode to 1; PLAINTEXT maps to 0 for endIndex and any
        // other type to 1.
        this.algType=macCryptMode==MACCryptMode.DES_CBC?0x00:0x01;
        this.endIndex=encryptType==QPOSService.EncryptType.PLAINTEXT?0x00:0x01;
        String str=hexData;
        // For hex text the default-charset byte count equals the character count, so this pads the
        // same way as cbc_mac_cn.
        int padLen= str.getBytes().length/2%8;
        padLen=8-padLen;
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                str=str+"00";
            }}
        Tip.d("str==================================="+str);
        setUpdateFirmwareStr(str);
       return readPinBlock();
    }

    /**
     * Same as cbc_mac_cn, without the device check, sent directly through the MAC processor.
     */
    public void cbc_macNocheck_cn(int keyLen, int algorithmType, int operatorType,String hexData, int timeout) {
        this.commandTimeout = timeout;
        this.macKeyLen=keyLen;
        this.algType=algorithmType;
        this.endIndex=operatorType;
        String str=hexData;
        // Same padding as cbc_mac_cn; the padded hex goes to calculateMac instead of being
        // dispatched.
        int padLen= str.length()/2%8;
        padLen=8-padLen;

        StringBuilder sb=new StringBuilder();
        sb.append(str);
        if(padLen==8){
        }else{
            for(int i=0;i<padLen;i++){
                sb.append("00");
            }}
        macProcessor.calculateMac(pos,keyLen,algorithmType,operatorType,sb.toString(),timeout);

    }

    public void readBusinessCard(
                                 String cardType,
                                 String addressBeg,
                                 int dataLen,
                                 String CLFBuzzparaString,
                                 int vender_id,
                                 int timeOut) {
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        StringBuilder sb=new StringBuilder();
        // Request layout: "0000", card type, "02", vendor id, parameter length and bytes, "00",
        // start address, then the read length.
        sb.append("0000");
        sb.append(cardType);
        sb.append("02");
        sb.append(Util.byteArray2Hex(Util.IntToHex2(vender_id)));
        int len;
        String b;
        if(CLFBuzzparaString!=null&&!CLFBuzzparaString.equals("")){
            len=CLFBuzzparaString.length()/2;
            b=CLFBuzzparaString;
        }else{
            len=0;
            b="";
        }
        // The length byte counts hex pairs of the optional parameter and must stay at most 255,
        // since the cast keeps only the low 8 bits: 300 bytes would be written as 44. A null or
        // empty parameter gives length 0 and no bytes.
        sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
        sb.append(b);
        sb.append("00");
        sb.append(addressBeg);
        sb.append(Util.byteArray2Hex(Util.IntToHex2(dataLen)));



        setUpdateFirmwareStr(sb.toString());

        dispatchBusinessMode(BusinessMode.BusinessMode_READ_BUSINESS_CARD);
    }

    public void writeBusinessCard(
                                  String cardType,
                                  String addressBeg,
                                  String data,
                                  String CLFBuzzparaString,
                                  boolean isUpdatePinFlag,
                                  int vender_id,
                                  int timeOut) {
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        StringBuilder sb=new StringBuilder();
        // Same layout as readBusinessCard up to the parameter, then a PIN-update flag byte before
        // "00", the address, the data length and the data.
        sb.append("0000");
        sb.append(cardType);
        sb.append("02");
        sb.append(Util.byteArray2Hex(Util.IntToHex2(vender_id)));
        int len;
        String b;
        if(CLFBuzzparaString!=null&&!CLFBuzzparaString.equals("")){
            len=CLFBuzzparaString.length()/2;
            b=CLFBuzzparaString;
        }else{
            len=0;
            b="";
        }
        sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
        sb.append(b);
        // 01 when the PIN is to be updated while writing
        if(isUpdatePinFlag){
            sb.append("01");
        }else{
            sb.append("00");
        }
        sb.append("00");
        sb.append(addressBeg);
        int datalen;
        String dataStr;
        if(data!=null&&!data.equals("")){
            // Data is hex, so its length is halved; null or empty data sends a zero length and no
            // bytes.
            datalen=data.length()/2;
            dataStr=data;
        }else{
            datalen=0;
            dataStr="";
        }
        sb.append(Util.byteArray2Hex(Util.IntToHex2(datalen)));
        sb.append(dataStr);

        setUpdateFirmwareStr(sb.toString());
        dispatchBusinessMode(BusinessMode.BusinessMode_WRITE_BUSINESS_CARD);
    }

    /**
     * @return the response data as hex, or "" on failure
     */
    public String syncReadBusinessCard(String cardType, String addressBeg,int dataLen, String CLFbuzzPara,int VENDERID, int timeOut){
        if (!checkPosExistFlag()) return "";
        this.commandTimeout = timeOut;
        String response = "";
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(cardType);
        sb.append("02");

        sb.append(Util.byteArray2Hex(Util.IntToHex2(VENDERID)));

        int len;
        String b;
        if(CLFbuzzPara!=null&&!CLFbuzzPara.equals("")){
            len=CLFbuzzPara.length()/2;
            b=CLFbuzzPara;
        }else{
            len=0;
            b="";
        }

        sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
        sb.append(b);

        sb.append("00");
        sb.append(addressBeg);
        sb.append(Util.byteArray2Hex(Util.IntToHex2(dataLen)));


        boolean flag = false;
        if (connectPosWithRetry(1)) {
            byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
            // Command 23/64 reads; the write variant uses 23/80.
            PosCommand req = new PosCommand(23, 64, timeOut, byt_Req);
            pos.sendCommand(req);
            PosResponse rsp = pos.readResponse(timeOut);
            flag = checkCmdId(rsp);
            Tip.w("QPOSService syncReadBusinessCard() disConnect()");
            // The link is closed before the status is examined, so every path after a successful
            // connect disconnects. Data is returned only when the response passes checkCmdId and
            // its status is 0.
            disconnect("syncReadBusinessCard");
            if (flag) {
                if (0 == rsp.getStatus()) {
                    response = Util.byteArray2Hex(rsp.getData(0, rsp.getDataLength()));
                }
            }
        }
        return response;
    }

    /**
     * @return 0 on success, -1 on failure
     */
    public int syncWriteBusinessCard(String cardType
            , String addressBeg
            ,String data
            ,String CLFbuzzPara
            , boolean isUpdatePinFlag
            ,int VENDERID
            , int timeOut){
        if (!checkPosExistFlag()) return -1;
        this.commandTimeout = timeOut;
        int response = -1;
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(cardType);
        sb.append("02");

        sb.append(Util.byteArray2Hex(Util.IntToHex2(VENDERID)));

        int len;
        String b;
        if(CLFbuzzPara!=null&&!CLFbuzzPara.equals("")){
            len=CLFbuzzPara.length()/2;
            b=CLFbuzzPara;
        }else{
            len=0;
            b="";
        }
        sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
        sb.append(b);

        if(isUpdatePinFlag){
            sb.append("01");
        }else{
            sb.append("00");
        }
        sb.append("00");
        sb.append(addressBeg);
        int datalen;
        String dataStr;
        if(data!=null&&!data.equals("")){
            datalen=data.length()/2;
            dataStr=data;
        }else{
            datalen=0;
            dataStr="";
        }
        sb.append(Util.byteArray2Hex(Util.IntToHex2(datalen)));
        sb.append(dataStr);
        boolean flag = false;
        if (connectPosWithRetry(1)) {
            byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
            PosCommand req = new PosCommand(23, 80, timeOut, byt_Req);
            pos.sendCommand(req);
            PosResponse rsp = pos.readResponse(timeOut);
            flag = checkCmdId(rsp);
            Tip.w("QPOSService syncWriteBusinessCard() disConnect()");
            disconnect("syncWriteBusinessCard");
            if (flag) {
                if (0 == rsp.getStatus()) {
                    response = 0;
                }
            }
        }

        return response;
    }

    /**
     * @return 0 on success, -1 if there was no valid response, -2 if the device reported a failure
     */
    public int syncPowerOnZRCard(int vender_id,int cardType,int timeOut) {
        if (!checkPosExistFlag()) return -1;
        this.commandTimeout = timeOut;
        int response = -1;
        boolean flag = false;
        // -1 covers a missing device, a failed connect and a response rejected by checkCmdId; -2
        // is kept for a device status other than 0.
        if (!connectPosWithRetry(1)) {
            return response;
        }
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(Util.byteArray2Hex(Util.IntToHex(vender_id)));
        sb.append(Util.byteArray2Hex(Util.IntToHex(cardType)));
        byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
        PosCommand req = new PosCommand(23, 99, timeOut, byt_Req);
        pos.sendCommand(req);
        PosResponse rsp=pos.readResponse(timeOut);
        flag = checkCmdId(rsp);
        Tip.w("QPOSService syncStartPowerWithVender() disConnect()");
        disconnect("syncStartPowerWithVender");
        if (!flag) {
            return response;
        }
        if (0 == rsp.getStatus()) {
            response = 0;
        } else {
            response = -2;
        }
        return response;
    }

    public int syncResetZRCard(int vender_id,int cardType,int timeOut) {
        return 0;
    }

    public void confirmAmount(String amount,
                              int timeOut
    ) {
        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeOut;
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        if(amount!=null&&!amount.equals("")){
            int len=amount.length();
            try {
                // The length byte is the character count while the body is GBK-encoded; the two
                // agree for ASCII amounts such as digits. A trailing "00" ends the text in both
                // branches.
                sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
                sb.append(Util.byteArray2Hex(amount.getBytes("gbk"))   );
                sb.append("00");
            } catch (UnsupportedEncodingException e) {
            }

        }else{
            sb.append(Util.byteArray2Hex(new byte[]{(byte) 0}));
            sb.append("");
            sb.append("00");
        }
        setUpdateFirmwareStr(sb.toString());
        dispatchBusinessMode(BusinessMode.BusinessMode_Confirm_Amount);
    }

    public void getPin(int encryptType,
                       int keyIndex,
                       int maxLen,
                       String typeFace,
                       String cardNo,
                       String data,
                       int waitPinTime,
                       int timeout) {
        sendPinRequest(encryptType,keyIndex,maxLen,typeFace,cardNo, data, waitPinTime,timeout);
    }

    public void getPin(int encryptType,
                       int keyIndex,
                       int maxLen,
                       String typeFace,
                       String cardNo,
                       String data,
                       int timeout) {
        sendPinRequest(encryptType,keyIndex,maxLen,typeFace,cardNo, data, 0,timeout);
    }

    /**
     * Card number and data are only sent when a prompt text is given.
     */
    void sendPinRequest(int encryptType,
                        int keyIndex,
                        int maxLen,
                        String typeFace,
                        String cardNo,
                        String data,
                        int waitPinTime,
                        int timeout) {

        if (!checkPosExistFlag()) return;
        this.commandTimeout = timeout;

        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(Util.byteArray2Hex(new byte[]{(byte)encryptType}));
        sb.append(Util.byteArray2Hex(new byte[]{(byte) keyIndex}));
        sb.append(Util.byteArray2Hex(new byte[]{(byte) maxLen}));

        if(typeFace!=null&&!typeFace.equals("")){
            try {
                // The +1 counts the trailing "00" terminator. "Enter PIN" is 9 bytes, so the
                // length byte is 0A, then the 9 bytes, then 00. The count uses the default charset
                // while the body is GBK, so they agree for ASCII text.
                int len=typeFace.getBytes().length+1;
                sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
                sb.append(Util.byteArray2Hex(typeFace.getBytes("gbk"))   );
                sb.append("00");
            } catch (UnsupportedEncodingException e) {
            }
        }else{
            // Setting a null prompt to "" lets the checks below skip card number and data without
            // a null test.
            typeFace="";
            sb.append(Util.byteArray2Hex(new byte[]{(byte) 0}));
            sb.append(typeFace);
        }

        // When a prompt is given, cardNo and data must be non-null: cardNo is sent as text with a
        // character-count length, data as hex with its length halved.
        if(!typeFace.equals("")){
            int datalen=cardNo.length();
            sb.append(Util.byteArray2Hex(new byte[]{(byte) datalen}));
            sb.append(Util.byteArray2Hex(cardNo.getBytes()));
        }else{
            sb.append(Util.byteArray2Hex(new byte[]{(byte) 0}));
            sb.append("");
        }
        if(!typeFace.equals("")){
            int datalen=data.length()/2;
            sb.append(Util.byteArray2Hex(new byte[]{(byte) datalen}));
            sb.append(data);
        }else{
            sb.append(Util.byteArray2Hex(new byte[]{(byte) 0}));
            sb.append("");
        }
        // The wait time is one byte, so values above 255 wrap; the getPin overload without it
        // sends 0.
        sb.append(Util.byteArray2Hex(new byte[]{(byte) waitPinTime}));
        Tip.w("BusinessMode_GET_PIN1071" + Util.byteArray2Hex(new byte[]{(byte) waitPinTime}));
        setUpdateFirmwareStr(sb.toString());
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN1071);
    }

    public void customInputDisplay(int operationType,int displayType,int maxLen,String DisplayStr,String initiator,int timeOut) {
        // The initiator is stored before delegating and stays set even if the call below returns
        // early.
        this.initiator =initiator;
        customInputDisplay( operationType, displayType, maxLen, DisplayStr, timeOut);
    }

    /**
     * Reports INPUT_INVALID_FORMAT when the display text is empty.
     */
    public void customInputDisplay(int operationType,int displayType,int maxLen,String DisplayStr,int timeOut) {

        if (!checkPosExistFlag()) return;
        Tip.i("go to the custom display");
        this.commandTimeout = timeOut;

        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(Util.byteArray2Hex(new byte[]{(byte)operationType}));
        sb.append(Util.byteArray2Hex(new byte[]{(byte) displayType}));
        sb.append(Util.byteArray2Hex(new byte[]{(byte) maxLen}));

        if(DisplayStr!=null&&!DisplayStr.equals("")){
            try {
                int len=DisplayStr.getBytes().length+1;
                sb.append(Util.byteArray2Hex(new byte[]{(byte) len}));
                sb.append(Util.byteArray2Hex(DisplayStr.getBytes("gbk"))   );
                sb.append("00");
            } catch (UnsupportedEncodingException e) {
            }
        }else{
            // Empty display text is reported through onError and nothing is dispatched.
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        setUpdateFirmwareStr(sb.toString());
        dispatchBusinessMode(BusinessMode.BusinessMode_CUSTOM_INPUT_DISPLAY);
    }

    /**
     * Reads the card fields, each stored as a length byte followed by its data.
     * @return the fields by name, or null on failure
     */
    public Hashtable<String, String> syncReadZRCPUCardDelay( int timeOut){
        if (!checkPosExistFlag()) return null;
        boolean flag = false;
        if (!connectPosWithRetry(1)) {
            return null;
        }
        // This command carries no request body.
        PosCommand req = new PosCommand(23, 96, timeOut);
        pos.sendCommand(req);
        PosResponse rsp = pos.readResponse(timeOut);
        flag = checkCmdId(rsp);
        Tip.w("QPOSService syncReadZRCPUCardDelay() disConnect()");
        disconnect("syncReadZRCPUCardDelay");
        if (!flag) {
            return null;
        }
        if (0 == rsp.getStatus()) {
            int start=0;
            int offset;
            String userCardNO;
            String userCardType;
            String cardAreaAndcardDiv;
            String randomCode;
            String remainingBalance;
            String randomNum;
            String randomEncrypt;

            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            userCardNO=stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            userCardType= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            cardAreaAndcardDiv= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            randomCode= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            remainingBalance= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            randomNum= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));
            start+=offset;
            offset= Util.byteArrayToInt(rsp.getData(start,1));
            start++;
            randomEncrypt= stripTrailingChecksum(Util.byteArray2Hex(rsp.getData(start,offset)));

            Hashtable<String , String> cus =new Hashtable<String, String>();


            cus.put("userCardNO", userCardNO);
            cus.put("userCardType", userCardType);
            cus.put("cardAreaAndcardDiv", cardAreaAndcardDiv);
            cus.put("randomCode", randomCode);
            cus.put("remainingBalance", remainingBalance);
            cus.put("randomNum", randomNum);
            cus.put("randomEncrypt", randomEncrypt);
            return cus;
        }
        return null;
    }

    /**
     * @return the response data as hex without its first byte, or "" on failure
     */
    public String syncBuyGasInitializeGasV(int gasV,String terminalNO,int timeOut){
        if (!checkPosExistFlag()) return "";
        boolean flag = false;
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        sb.append(Util.byteArray2Hex(Util.IntToHex4(gasV)));
        // terminalNO is appended as hex text as given, after the gas volume from IntToHex4.
        sb.append(terminalNO);
        if (!connectPosWithRetry(1)) {
            return "";
        }
        byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
        PosCommand req = new PosCommand(23, 97, timeOut, byt_Req);
        pos.sendCommand(req);
        PosResponse rsp = pos.readResponse(timeOut);
        flag = checkCmdId(rsp);
        disconnect("syncBuyGasInitializeGasV");
        if (!flag) {
            return "";
        }
        String payordersToCPU="";
        if (0 == rsp.getStatus()) {

            String aString= Util.byteArray2Hex(rsp.getData(0,rsp.getDataLength()));
            try {
                // Drops the first response byte (two hex characters). A response shorter than that
                // makes substring throw, which is caught and returns "".
                payordersToCPU=aString.substring(2,aString.length());
            }catch (Exception e){
                return "";
            }
            return payordersToCPU;
        }
        return payordersToCPU;
    }

    public boolean syncBuyGasDate(String toWriteOrdersCPUResult,String mackey,String randomCode,int timeOut){
        if (!checkPosExistFlag()) return false;
        boolean flag = false;
        StringBuilder sb=new StringBuilder();
        sb.append("0000");
        // The three arguments are hex strings joined in this order with no length fields between
        // them.
        sb.append(toWriteOrdersCPUResult);
        sb.append(mackey);
        sb.append(randomCode);
        if (!connectPosWithRetry(1)) {
            return false;
        }
        byte[] byt_Req = Util.HexStringToByteArray(sb.toString());
        PosCommand req = new PosCommand(23, 98, timeOut, byt_Req);
        pos.sendCommand(req);
        PosResponse rsp = pos.readResponse(timeOut);
        flag = checkCmdId(rsp);
        disconnect("syncBuyGasDate");
        if (!flag) {
            return false;
        }
        if (0 == rsp.getStatus()) {
            return true;
        }
        return false;
    }

    public void iccCashBack(String transactionTime,String random) {
        // Clears the trade flag before requesting cash-back data; the other ICC requests leave it
        // unchanged.
        setTradeFlag(false);
        getIccEmvData(transactionTime,random,"02");
    }

    public void getIccCardNo(String transactionTime) {
        // Without a caller-supplied random value these requests send the fixed "123"; the third
        // argument selects the operation.
        getIccEmvData(transactionTime,"123","01");
    }

    public void getIccCardNumber(String transactionTime) {
        getIccEmvData(transactionTime,"123","06");
    }

    public void getHolderNameAndServiceCode(String transactionTime) {
        getIccEmvData(transactionTime,"123","04");
    }

    public void getMIccCardData(String transactionTime) {
        getIccEmvData(transactionTime,"123","05");

    }

    public void getHolderNameAndServiceCode(String transactionTime,String random) {
        getIccEmvData(transactionTime,random,"04");
    }

    public void getTrack2Ciphertext(String transactionTime) {
        getIccEmvData(transactionTime,"123","03");
    }

    public void getTrack2Ciphertext(String transactionTime,String random) {
        getIccEmvData(transactionTime,random,"03");
    }

    public void getIccCardNo(String transactionTime,int timeOut) {
        // This one sets the request fields itself and dispatches only when resetPosStatus returns
        // true.
        if (resetPosStatus()) {
            this.emvRandom = "123";
            this.emvTransactionTime = transactionTime;
            this.cardOperation = "01";
            dispatchBusinessMode(BusinessMode.BusinessMode_GET_ICC_EMV_DATA);
        }
    }
}
