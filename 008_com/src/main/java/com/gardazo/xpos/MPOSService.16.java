package com.gardazo.xpos;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Device service that turns public calls into either a dispatched business mode or a direct
 * command and response exchange over pos. Dispatching methods store their inputs in shared fields
 * before calling dispatchBusinessMode, so one call's inputs are overwritten by the next. Sync
 * methods connect, send a PosCommand, parse the PosResponse and disconnect.
 */
public final class MPOSService extends QPOSService {
    private static boolean isDefaultMode = true;
    private static final int DEFAULT_LENGTH = 80;
    public Vpos pos = null;

    private DeviceHelper commandExecutor;
    private ApduHandler apduHandler;
    private SaveCustomParam customParamSaver;

    public void inquireECQAmount(String transactionTime) {
        getIccEmvData(transactionTime, "123", "00");
    }

    private int scanCount = 0;

    private String apduHeader = "";
    private String apduData = "";
    private String cardholderName = "";
    private int commandDelay = 0;
    private int balanceAmount = 0;
    private Hashtable<String, String> resultTable;

    public void getPin(String transactionData) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.apduHeader = transactionData;
        // Null or empty data still dispatches GET_PIN. Only non-empty data longer than 24
        // characters is rejected.
        if (transactionData != null && !"".equals(transactionData)) {
            if (this.apduHeader.length() > 24) {
                this.onError(QPOSService.Error.INPUT_OUT_OF_RANGE);
            } else {
                this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN);
            }
        } else {

            this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN);
        }

    }

    public void getPin(String transactionData, int len) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.apduHeader = transactionData;
        this.commandTimeout = this.commandTimeout;
        // len reaches the dispatched mode through batchNumber.
        this.batchNumber = len;
        if (transactionData != null && !"".equals(transactionData)) {
            if (this.apduHeader.length() > 24) {
                this.onError(QPOSService.Error.INPUT_OUT_OF_RANGE);
            } else {
                this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN);
            }
        } else {

            this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_PIN);
        }

    }

    protected QPOSService.DoTradeMode doTradeMode = QPOSService.DoTradeMode.COMMON;

    protected QPOSService.DoTradeMode getDoTradeMode() {
        return this.doTradeMode;
    }

    private boolean isTradeDone = false;

    public void setJudgeDebitOrCreditFlag(boolean flag) {
        this.isTradeDone = flag;
    }

    public void setDoTradeMode(QPOSService.DoTradeMode dotrademode) {
        // The debit-or-credit flag overrides whatever mode the caller asks for, until the flag is
        // cleared.
        if (isTradeDone) {
            this.doTradeMode = QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT;
        } else {
            this.doTradeMode = dotrademode;
        }
    }

    protected int baudRate;

    public void saveUserData(int offset, String userData) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (userData != null && !"".equals(userData)) {
            // Data must be non-empty and of even length. The offset and data reach the dispatched
            // mode through balanceAmount and cardholderName.
            if (userData.length() % 2 == 0) {
                this.cardholderName = userData;
                this.balanceAmount = offset;
                this.dispatchBusinessMode(BusinessMode.BusinessMode_SAVE_USER_DATA);
            } else {
                this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            }

        } else {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public void readUserData(int offset, int size) {
        if (!checkPosExistFlag()) {
            return;
        }
        // Offset and size reach the dispatched mode through balanceAmount and commandDelay.
        this.balanceAmount = offset;
        this.commandDelay = size;
        this.dispatchBusinessMode(BusinessMode.BusinessMode_READ_USER_DATA);
    }

    public void updateEmvConfig(String emvAppCfg, String emvCapkCfg) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (emvAppCfg != null && !"".equals(emvAppCfg)) {
            if (emvAppCfg.length() % 2 == 0) {
                if (emvCapkCfg != null && !"".equals(emvCapkCfg)) {
                    if (emvCapkCfg.length() % 2 == 0) {
                        // Both configs reach the dispatched mode in one field, joined by ",". Each
                        // must be non-empty and of even length, or INPUT_INVALID_FORMAT is raised.
                        this.cardholderName = emvAppCfg + "," + emvCapkCfg;
                        this.dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_EMV_CONFIG);
                    } else {
                        this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    }

                } else {
                    this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                }

                return;
            } else {
                this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            }

        } else {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public Hashtable<String, Object> syncUpdateEmvConfig(String emvAppCfg, String emvCapkCfg) {
        Hashtable hashtable = new Hashtable<>();
        // These defaults are returned when a step fails without setting its own error. A failed
        // connect also returns code FALSE with errorInfo UNKNOWN.
        hashtable.put("code", Boolean.FALSE);
        hashtable.put("errorInfo", QPOSService.Error.UNKNOWN);
        if(!isServiceReady()){
            hashtable.put("errorInfo", QPOSService.Error.DEVICE_BUSY);
            return hashtable;
        }
        if (emvAppCfg != null && !"".equals(emvAppCfg)) {
            if (emvAppCfg.length() % 2 == 0) {
                if (emvCapkCfg != null && !"".equals(emvCapkCfg)) {
                    if (emvCapkCfg.length() % 2 == 0) {
                        this.cardholderName= emvAppCfg + "," + emvCapkCfg;

                        if(!connectPosWithRetry(1)){
                            return hashtable;
                        }

                        // A comma inside either input would split into more parts; only the first
                        // two are used.
                        String[] tmp = this.cardholderName.split(",");
                        this.balanceAmount = 0;
                        // The CAPK segment is saved only when the APP segment save succeeds. After
                        // that, code is set TRUE whatever either save returned.
                        if((customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, tmp[0]))){
                            this.balanceAmount = 0;
                            customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, tmp[1]);
                        }
                        hashtable.put("code", Boolean.TRUE);
                        hashtable.put("content", "");
                        disconnect("syncUpdateEmvConfig");
                    } else {
                        hashtable.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
                    }

                } else {
                    hashtable.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
                }

                return hashtable;
            } else {
                hashtable.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
            }

        } else {
            hashtable.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
        }

        return hashtable;
    }

    public boolean syncGenerateQRCode(String key, String value, int timeout) {
        if(!reconnectPos(1)){
            return false;
        }
        if (!isServiceReady()) {
            return false;
        }
        int keyLen = 0;
        String keyStr ="";
        if(key != null && !"".equals(key)){
            keyLen = key.length() ;
            keyStr = key;
        }
        // Payload is "0000", the key length, the key as UTF-8, the value length, then the value
        // bytes. Lengths come from String.length(), so they equal the byte counts only when each
        // character encodes to one byte. A null or empty key or value sends a zero length and no
        // bytes.
        String totalData = "0000";
        try {
            totalData += Util.byteArray2Hex(Util.IntToHex2(keyLen))+Util.byteArray2Hex(keyStr.getBytes("UTF-8"));
        }catch (UnsupportedEncodingException e){
        }

        int valueLen = 0;
        String valueStr ="";
        if(value != null && !"".equals(value)){
            valueLen = value.length() ;
            valueStr = value;
        }

        // The value bytes use the platform default charset, not UTF-8 as the key does.
        totalData = totalData+Util.byteArray2Hex(Util.IntToHex(valueLen))+Util.byteArray2Hex(valueStr.getBytes());

        PosCommand posCmd = new PosCommand(0x41,0x80,timeout,Util.HexStringToByteArray(totalData));
        pos.sendCommand(posCmd);
        PosResponse response = pos.receiveResponse(timeout);
        boolean res =  checkCmdId(response);
        disconnect("syncGenerateQRCode");
        return res;
    }


    public void readEmvAppConfig() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_READ_EMV_APP_CONFIG);
    }

    public void readEmvCapkConfig() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_READ_EMV_CAPK_CONFIG);
    }

    public void setOpenReceiver(boolean flag) {
        // Without a device object this call does nothing.
        if (pos == null) {
            return;
        }
        pos.setReceiverOpen(flag);
    }

    public void getMPUCardInfo() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_MPU_CARD_INFO);
    }

    @Override
    public void powerOnIcc() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_POWER_ON_ICC);
    }

    private String apduTag="";
    private String apduValue = "";
    public void powerOnIcc(String encryptType, String cardType) {
        if (!checkPosExistFlag()) {
            return;
        }
        // Both values are stored for the dispatched POWER_ON_ICC mode.
        this.apduTag = encryptType;
        this.apduValue = cardType;
        this.dispatchBusinessMode(BusinessMode.BusinessMode_POWER_ON_ICC);
    }

    @Override
    public void powerOffIcc() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_POWER_OFF_ICC);
    }

    @Override
    public void sendApdu(String apduString) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (apduString != null && !"".equals(apduString)) {
            this.apduData = apduString;
            this.dispatchBusinessMode(BusinessMode.BusinessMode_SEND_APDU);
        } else {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public String syncSendApdu(String apduString){
        if (apduString == null || "".equals(apduString)) {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return null;
        }

        // Every send waits 200 ms first. An interrupt cuts the wait short and is ignored.
        try{
            Thread.sleep(200L);
        }catch (InterruptedException e){

        }
        PosCommand posCommand = new PosCommand(0x16,0x70,30,Util.HexStringToByteArray(apduString));
        pos.sendCommand(posCommand);
        PosResponse response = pos.receiveResponse(30);
        if (!checkCmdId(response)) {
            disconnect("syncSendApdu");
            return null;
        }
        // Response layout is [status][second byte][length][APDU response bytes]. Status 0 returns
        // null. After the command is sent, every exit closes the link.
        byte[] statusLen = new byte[1];
        statusLen[0] = response.getByte(0);
        int status = Util.byteArrayToInt(statusLen);
        if(status == 0){
            disconnect("syncSendApdu");
            return null;
        }

        // All three header bytes must be present before bytes 1 and 2 are read.
        if (response.getDataLength() < 3) {
            disconnect("syncSendApdu");
            return null;
        }
        statusLen = new byte[1];
        statusLen[0] = response.getByte(1);
        int apduLen1 = Util.byteArrayToInt(statusLen);

        statusLen = new byte[1];
        statusLen[0] = response.getByte(2);
        int apduLen2 = Util.byteArrayToInt(statusLen);

        // Status 0x11 or 0x12 extends the one-byte length by 0xff. A length byte of 0x10 then
        // gives 16 + 255 = 271 data bytes.
        if( status == 0x11 || status == 0x12){
            apduLen2 += 0xff;
        }
        int resLen = apduLen2;
        if (!isWithinResponse(3, resLen, response.getDataLength())) {
            disconnect("syncSendApdu");
            return null;
        }
        String resData = Util.byteArray2Hex(response.getBytes(3, resLen));
        disconnect("syncSendApdu");
        return resData;
    }

    public Boolean sendCVV(String cvvString) {
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return Boolean.FALSE;
            }
            if(!connectPosWithRetry(1)){
                return Boolean.FALSE;
            }
        }
        if(cvvString == null){
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return Boolean.FALSE;
        }
        cvvString = Util.convertAscIIStringToHex(cvvString);

        // Payload is "0000", "01", one byte with the CVV length in bytes, then the CVV as ASCII
        // hex. For "123" the hex is 313233 and the length is 3, so the payload is 00000103313233.
        // The byte cast keeps only the low 8 bits, so the CVV must stay under 256 characters.
        String str = "0000" + "01" + Util.byteArray2Hex(new byte[]{((byte) (cvvString.length() / 2))}) + cvvString;
        PosCommand posCommand = new PosCommand(0x16,0x3f,10,Util.HexStringToByteArray(str));

        pos.sendCommand(posCommand);
        PosResponse posResponse = pos.receiveResponse(5);
        if (!checkCmdId(posResponse)) {
            return Boolean.FALSE;
        }

        // As in the other trade calls, the link stays open while the trade result is ICC.
        if (this.doTradeResult != QPOSService.DoTradeResult.ICC) {
            this.disconnect("sendCVV");
        }

        // The CVV counts as accepted only when the device result is 0.
        if (posResponse.getResult() == 0) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;

    }



    public void getRsaResult(String apduString, int timeout) {
        if (!checkPosExistFlag()) {
            return;
        }
        if (apduString != null && !"".equals(apduString)) {
            this.apduData = apduString;
            // The timeout stays in commandTimeout after this call.
            this.commandTimeout = timeout;
            this.dispatchBusinessMode(BusinessMode.BusinessMode_CALCULATE_RSA);
        } else {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public String sendApdu(String apduString, int timeout) {
        if (apduString == null || "".equals(apduString)) {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return null;
        }

        Tip.i("sendApdu  -----1");
        return this.transmitApdu(apduString, timeout);
    }








    public void setShutDownTimeOnConnected(int time) {
        if (!checkPosExistFlag()) {
            return;
        }
        // The time reaches the dispatched mode through scanCount.
        this.scanCount = time;
        this.dispatchBusinessMode(BusinessMode.BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED);
    }

    @Override
    public void getShutDownTimeOnConnected() {
        if (!checkPosExistFlag()) {
            return;
        }
        this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED);
    }

    private QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private String rsaExponent = "";
    private int buzzerValue;
    private int doTradeTimeout = 60;

    public void doTradeNoPinpad(int timeout){
        // isDefaultMode is static, so this choice applies to every instance until it is changed.
        isDefaultMode = false;
        doCheckCard(timeout);
    }
    public void setPinPadFlag(boolean isPinPad){
        isDefaultMode = isPinPad;
    }
    public void doTrade() {
        this.doTrade(60);
    }

    private boolean bluetoothReady = false;
    private String lastResponse = "";

    @Override
    public Hashtable<String, String> getICCTag(int tagCount, String tags) {
        Hashtable hashtable = new Hashtable<>();
        String cardtag = null;
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }
        // The request is "00", two zero fields, the tag count, then the tags, or "00" when none
        // are given.
        String order = "00"  + Util.byteArray2Hex(Util.IntToHex(0));
        order = order + Util.byteArray2Hex(Util.IntToHex(0));
        order = order + Util.byteArray2Hex(Util.IntToHex(tagCount));
        order = order + ((tags==null||"".equals(tags))?"00":tags);
        Tip.w("str: " + order);
        byte[] cmdData = Util.HexStringToByteArray(order.trim());
        PosCommand posCommand = new PosCommand(0x16,0x51,10,cmdData);
        pos.sendCommand(posCommand);

        PosResponse posResponse = pos.receiveResponse(10);
        // A missing or failed response leaves the table without "tlv".
        if (posResponse != null && posResponse.getResult() == 0) {
            cardtag = Util.byteArray2Hex(posResponse.getBytes(0,posResponse.getDataLength()));
            hashtable.put("tlv", cardtag);
        }
        return hashtable;
    }

    public Hashtable<String, String> doGetEncryptDataBlock(int keyIndex){
        Hashtable hashtable = new Hashtable<>();
        // During a trade the link is already up, so the existence check and connect run only
        // outside a trade.
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }

        // Only key indexes 0 to 9 are sent; any other index returns an empty table.
        if(keyIndex < 0 || keyIndex > 9){
            return hashtable;
        }

        byte[] data = new byte[]{(byte)keyIndex};
        PosCommand posCommand = new PosCommand(0x16,0x52,10,data);
        pos.sendCommand(posCommand);
        PosResponse posResponse = pos.receiveResponse(10);
        if (!this.checkCmdId(posResponse)) {
            return hashtable;
        }
        // The link stays open when the trade result is ICC and is closed otherwise. A failed
        // checkCmdId has already returned before this point.
        if(this.doTradeResult != QPOSService.DoTradeResult.ICC){
            disconnect("doGetEncryptDataBlock");
        }
        // Response: format byte, then length-prefixed fields
        if (posResponse.getResult() == 0) {
            // Format 0 layout is [0][2-byte data length][data][1-byte KCV length][KCV][1-byte KSN
            // length][KSN][1-byte CRC length][CRC]. Format 1 ends after the data with [1-byte CRC
            // length][CRC]. Any other leading byte, or any field running past the data length,
            // leaves the table empty.
            int lenOffset = posResponse.getDataLength();
            int valueOffset = 0;
            if (!isWithinResponse(valueOffset, 1, lenOffset)) {
                return hashtable;
            }
            byte errorCode = posResponse.getByte(valueOffset);
            int temp = 1;
            if (errorCode == (byte) 0) {
                if (!isWithinResponse(temp, 2, lenOffset)) {
                    return hashtable;
                }
                byte[] lengthArray = posResponse.getBytes(temp, 2);
                temp += 2;
                int cardEncryptedDataBlockLength = Util.byteArrayToInt(lengthArray);
                if (!isWithinResponse(temp, cardEncryptedDataBlockLength, lenOffset)) {
                    return hashtable;
                }
                String cardEncryptedDataBlock = Util.byteArray2Hex(posResponse.getBytes(temp, cardEncryptedDataBlockLength));
                temp += cardEncryptedDataBlockLength;
                Tip.d("cardEncryptedDataBlock: " + cardEncryptedDataBlock);
                if (!isWithinResponse(temp, 1, lenOffset)) {
                    return hashtable;
                }
                errorCode = posResponse.getByte(temp);
                temp += 1;
                // Three KCV bytes are read, but the cursor moves on by the declared KCV length, so
                // both counts must fit in the response.
                if (!isWithinResponse(temp, 3, lenOffset) || !isWithinResponse(temp, errorCode, lenOffset)) {
                    return hashtable;
                }
                byte[] encryptedKeyKCV = posResponse.getBytes(temp, 3);
                temp += errorCode;
                Tip.d("encryptedKeyKCV: " + Util.byteArray2Hex(encryptedKeyKCV));
                if (!isWithinResponse(temp, 1, lenOffset)) {
                    return hashtable;
                }
                errorCode = posResponse.getByte(temp);
                temp += 1;
                if (!isWithinResponse(temp, errorCode, lenOffset)) {
                    return hashtable;
                }
                byte[] ksn = posResponse.getBytes(temp, errorCode);
                temp += errorCode;
                Tip.d("ksn: " + Util.byteArray2Hex(ksn));
                // The CRC length byte sits at temp and its bytes start at temp + 1. CRC is the
                // last field, so temp is not advanced afterwards.
                if (!isWithinResponse(temp, 1, lenOffset)
                        || !isWithinResponse(temp + 1, posResponse.getByte(temp), lenOffset)) {
                    return hashtable;
                }
                String crc = Util.byteArray2Hex(posResponse.getBytes(temp+1, posResponse.getByte(temp)));
                Tip.d("crc32: " + crc);
                hashtable.put("CardSensitiveData",cardEncryptedDataBlock);
                hashtable.put("KCV",Util.byteArray2Hex(encryptedKeyKCV));
                hashtable.put("KSN",Util.byteArray2Hex(ksn));
                hashtable.put("CRC32",crc);
            } else if (errorCode == (byte) 1) {
                if (!isWithinResponse(temp, 2, lenOffset)) {
                    return hashtable;
                }
                byte[] lengthArray = posResponse.getBytes(temp, 2);
                temp += 2;
                int cardEncryptedDataBlockLength = Util.byteArrayToInt(lengthArray);
                if (!isWithinResponse(temp, cardEncryptedDataBlockLength, lenOffset)) {
                    return hashtable;
                }
                String cardEncryptedDataBlock = Util.byteArray2Hex(posResponse.getBytes(temp, cardEncryptedDataBlockLength));
                temp += cardEncryptedDataBlockLength;
                Tip.d("cardEncryptedDataBlock: " + cardEncryptedDataBlock);
                if (!isWithinResponse(temp, 1, lenOffset)
                        || !isWithinResponse(temp + 1, posResponse.getByte(temp), lenOffset)) {
                    return hashtable;
                }
                String crc = Util.byteArray2Hex(posResponse.getBytes(temp+1, posResponse.getByte(temp)));
                Tip.d("crc32: " + crc);
                hashtable.put("CardSensitiveData",cardEncryptedDataBlock);
                hashtable.put("CRC32",crc);
            }
        }
        return hashtable;
    }





    @Override
    public Hashtable<String, String> getICCTag(int cardType, int tagCount, String tags) {
        Hashtable hashtable = new Hashtable<>();
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }
        String order = "00";
        // The first byte is 02 when the format id is "0002", else 00. cardType fills the next two
        // fields, followed by the tag count, then the tags, or "00" when tags are null or empty.
        if (getFormatId() != null && "0002".equals(getFormatId())){
            order = "02";
        }
        order += Util.byteArray2Hex(Util.IntToHex(cardType));
        order = order + Util.byteArray2Hex(Util.IntToHex(cardType));
        order = order + Util.byteArray2Hex(Util.IntToHex(tagCount));
        order = order + ((tags==null||"".equals(tags))?"00":tags);
        Tip.w("str: " + order);
        byte[] cmdData = Util.HexStringToByteArray(order.trim());
        PosCommand posCommand = new PosCommand(0x16,0x51,10,cmdData);
        pos.sendCommand(posCommand);

        PosResponse posResponse = pos.receiveResponse(10);
        if (posResponse != null && posResponse.getResult() == 0) {
            String tlv;
            // On command code 0x49 the TLV comes from emvApp.fetchTlv with the request bytes, not
            // from the response data.
            if(posResponse.getCommandCode() == 0x49){
                tlv = emvApp.fetchTlv(cmdData);
            }
            else{
                tlv = Util.byteArray2Hex(posResponse.getBytes(0,posResponse.getDataLength()));
            }
            hashtable.put("tlv", tlv);
        }else {
            // Its return value is not used here.
            checkCmdId(posResponse);
        }
        return hashtable;
    }

    @Override
    public Hashtable<String, String> getICCTag(QPOSService.EncryptType encryType, int cardType, int tagCount, String tags) {
        Hashtable hashtable = new Hashtable<>();
        Tip.i("is trade in mcr = " +isTradeFlag());
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }
        String order = "";
        // The leading byte is 01 for ENCRYPTED (02 under format id "0002") and FF for PLAINTEXT.
        // Any other encryType, null included, sends no leading byte, which shifts every later
        // field.
        if(encryType == QPOSService.EncryptType.ENCRYPTED){
            order = "01";
            if (getFormatId() != null && "0002".equals(getFormatId())){
                order = "02";
            }
        }else if(encryType == QPOSService.EncryptType.PLAINTEXT){
            order = "FF";
        }
        order +="00";
        order += Util.byteArray2Hex(Util.IntToHex(cardType));
        order = order + Util.byteArray2Hex(Util.IntToHex(tagCount));
        order = order + ((tags==null||"".equals(tags))?"00":tags);
        Tip.w("str: " + order);
        byte[] cmdData = Util.HexStringToByteArray(order.trim());
        PosCommand posCommand = new PosCommand(0x16,0x51,10,cmdData);
        pos.sendCommand(posCommand);

        PosResponse posResponse = pos.receiveResponse(10);
        if (posResponse != null && posResponse.getResult() == 0) {
            String tlv;
            if(posResponse.getCommandCode() == 0x49){
                tlv = emvApp.fetchTlv(cmdData);
            }
            else{
                tlv = Util.byteArray2Hex(posResponse.getBytes(0,posResponse.getDataLength()));
            }
            hashtable.put("tlv", tlv);
            Tip.d("tlv===" + tlv);
        }else {
            checkCmdId(posResponse);
        }
        return hashtable;
    }


    public Hashtable<String, String> getICCTagNew(QPOSService.EncryptType encryType, int cardType, int tagCount, String tags) {
        Hashtable hashtable = new Hashtable<>();
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return hashtable;
            }
            if(!connectPosWithRetry(1)){
                return hashtable;
            }
        }
        String order = "";
        // Unlike getICCTag with an EncryptType, ENCRYPTED always sends 01, whatever the format id.
        if(encryType == QPOSService.EncryptType.ENCRYPTED){
            order = "01";
        }else if(encryType == QPOSService.EncryptType.PLAINTEXT){
            order = "FF";
        }

        order +="00";
        order += Util.byteArray2Hex(Util.IntToHex(cardType));
        order = order + Util.byteArray2Hex(Util.IntToHex(tagCount));
        order = order + ((tags==null||"".equals(tags))?"00":tags);
        Tip.w("str: " + order);
        byte[] cmdData = Util.HexStringToByteArray(order.trim());
        PosCommand posCommand = new PosCommand(0x16,0x51,10,cmdData);
        pos.sendCommand(posCommand);

        PosResponse posResponse = pos.receiveResponse(10);
        if (posResponse != null && posResponse.getResult() == 0) {
            String tlv;
            if(posResponse.getCommandCode() == 0x49){
                tlv = emvApp.fetchTlv(cmdData);
            }
            else{
                tlv = Util.byteArray2Hex(posResponse.getBytes(0,posResponse.getDataLength()));
            }
            hashtable.put("tlv", tlv);
            Tip.d("tlv===" + tlv);
        }else {
            checkCmdId(posResponse);
        }
        return hashtable;
    }


    @Override
    public Hashtable<String, String> getNFCBatchData() {
        // Asks for card type 1 with zero tags and no tag list.
        return this.getICCTag(1, 0, "");
    }

    public Hashtable<String, String> getEncryptedDataBlock(int keyIndex) {
        return this.doGetEncryptDataBlock(keyIndex);
    }

    /**
     * Bounds test for reading length bytes at offset from a response of total bytes. It compares
     * length with total - offset instead of offset + length with total, so large values cannot
     * overflow int. Negative lengths fail, which matters because getByte yields a signed byte: a
     * length byte of 0x80 or above arrives negative and is rejected. With total 10 and offset 3,
     * length 7 passes and length 8 fails.
     */
    private static boolean isWithinResponse(int offset, int length, int total) {
        return offset >= 0 && length >= 0 && offset <= total && length <= total - offset;
    }

    public void doTrade(Hashtable<String, Object> config) {
        if (!checkPosExistFlag()) {
            return;
        }
        // A missing "timeout" or "keyIndex" entry throws NullPointerException on unboxing, and a
        // value of the wrong type throws ClassCastException. These fields are stored before
        // keyIndex is checked, so a rejected call still leaves them set.
        String random = ((String) config.get("random"));
        String extraData = ((String) config.get("extraData"));
        int timeout = (Integer) config.get("timeout");
        QPOSService.TransactionType transType = (QPOSService.TransactionType) config.get("transactionType");
        String currencyCode = ((String) config.get("currencyCode"));
        String terminalTime = ((String) config.get("TransactionTime"));
        int keyIndex = (Integer) config.get("keyIndex");
        this.customDisplayString = ((String) config.get("customDisplayString"));
        this.cardTradeMode = ((QPOSService.CardTradeMode) config.get("cardTradeMode"));
        this.randomNumber = random;
        this.extraData = extraData;
        this.cardInfo = Util.byteArray2Hex(new byte[]{this.getTradeTypeCode(transType)});
        this.currencyCode = currencyCode;
        // "FF" is appended to the transaction time before it is stored.
        this.terminalTime = terminalTime + "FF";

        this.keyIndex = Integer.valueOf(keyIndex);
        this.doTradeTimeout = Integer.valueOf(timeout);
        // Only key indexes of 5 or more are rejected here.
        if (this.keyIndex >= 5) {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        } else {
            // setDoTradeMode turns COMMON into IS_DEBIT_OR_CREDIT while the debit-or-credit flag
            // is set.
            this.setDoTradeMode(QPOSService.DoTradeMode.COMMON);
            this.dispatchBusinessMode(BusinessMode.BusinessMode_DO_TRADE);
        }
    }

    protected DoEmvApp emvApp;
    private int commandTimeout = 5;
    private int keyIndex = 0;
    private String cardInfo;
    private String currencyCode = "";
    private String extraData = "";
    private String randomNumber = "";
    private String pendingData = "";
    private String pendingExtraData = "";

    private String customDisplayString = "";

    private String terminalTime = "";
    private QPOSService.DoTradeResult doTradeResult;
    private boolean selfTestRunning = false;
    private PosSelfTestCommand selfTestCommand;
    private int batchNumber;


}
