package com.gardazo.xpos;
import android.text.TextUtils;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class MPOSService extends QPOSService {
    public Vpos pos = null;
    private String deviceName;
    private boolean selfTestRunning = false;
    private PosSelfTestCommand selfTestCommand;
    private String envelopeData;
    private String encryptedSignature;
    private String keyExponent;
    private String rsaExponent = "";
    private boolean bluetoothReady = false;
    private String lastResponse = "";
    private boolean btDisconnectRequested = false;
    private Hashtable<String, String> resultTantable;
    private boolean isFelicaEnabled;
    private String apduData = "";
    private String digestData;
    private int commandDelay = 0;
    private int commandTimeout = 5;
    private int keyIndex = 0;
    private String pendingData = "";
    private MacKeyType macKeyType;
    private DataKeyType dataKeyType;
    private MacDataInputType macDataInputType;
    private DataInputType dataInputType;
    private AnalyseDigEnvelopMode analyseDigEnvelopMode;
    private String analyseData;
    private String keyChecksum;
    private KeyCryptMode cryptMode = KeyCryptMode.AES;
    private KeyUsage keyUsage = KeyUsage.AES_CMAC;
    private String bleMac = "";
    private boolean encryptFlag = true;
    private String cardsTypeCode = "";// 区分读什么类型的卡
    private String amountValue = "";
    private String amount2 = "";
    private boolean isAesEnabled = true;
    private boolean busy;
    protected DeviceOperator buzzerController;
    private DeviceHelper commandExecutor;
    protected DoEmvApp emvApp;
    private ApduHandler apduHandler;
    private String keyLabel;

    public enum FelicaOpMode {
        POWER_ON, SEND_APDU, POWER_OFF
    }

    public enum CardsType {
        /**
         * nfc
         */
        CARD_NFC,

        /**
         * ic
         */
        CARD_IC,

        /**
         * mag
         */
        CARD_MAG,
        /**
         * Mifare
         */
        CARD_MIFARE,

        /**
         * psam(or SCI)
         */
        CARD_PSAM,

        /**
         * SIM
         */
        CARD_SIM,

        /**
         * Felica
         */
        CARD_FELICA,


        CARD_NFC_A,

        CARD_NFC_B,
        CARD_IC_CARD_MAG
    }

    /**
     * The key encryption mode, DES or AES
     */
    public enum KeyCryptMode {
        DES, AES
    }

    public enum KeyUsage {
        ENCRYPT_DECRYPT, AES_CMAC, DES_CMAC
    }

    public enum MacKeyType {
        GENERATE_KEY, VERIFICATION_KEY
    }

    public enum DataKeyType {
        DECRYPT_KEY, ENCRYPT_KEY
    }

    public enum MacDataInputType {
        ASCII, HEX
    }

    public enum DataInputType {
        ASCII, HEX
    }
    public enum AnalyseDigEnvelopMode {
        ENCRYPT_ENV, SIGNATURE_ENV
    }
    public void pinKey_TDES_ALL(int key_index, String pin_key, int time_out) {
        Tip.d("QPOSSerivce pinKey_TDES_ALL");
        if (isTradeFlag()) {
            pinKey_TDES_NOCHECK(key_index, pin_key, time_out);
        }else{
            pinKey_TDES( key_index, pin_key, time_out);
        }
    }
    public void pinKey_TDES_ALL(int key_index, String pinKey, String pan,
                                int time_out) {
        pinKey_TDES_ALL(0, Util.pinXorPan(
                Util.byteArray2Hex(Util.pin2PinBlock(pinKey)), pan), 5);
    }


    public void pinKey_TDES(int key_index, String pin_key, int time_out) {
        pinKey_TDES(key_index, pin_key, time_out, 0);
    }

    public void pinKey_TDES(int key_index, String pin_key, int time_out,
                            int format) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        if (pin_key == null || "".equals(pin_key) || pin_key.length() != 16) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        String temp = "";
        temp += Util.byteArray2Hex(new byte[]{(byte) key_index});
        temp += pin_key;
        temp += Util.byteArray2Hex(new byte[]{(byte) format});
        setUpdateFirmwareStr(temp);
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_PINKEY_TDES);

    }

    public void pinKey_TDES_NOCHECK(int key_index, String pin_key, int time_out) {

        if (pin_key == null || "".equals(pin_key) || pin_key.length() != 16) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        String temp = "";
        temp += "0000";
        temp += Util.byteArray2Hex(new byte[]{(byte) key_index});
        temp += pin_key;
        setUpdateFirmwareStr(temp);

        commandExecutor.sendPinKeyTdes(pos, getUpdateFirmwareStr(), time_out);
    }
    @Override
    public void setMasterKey(String key, String checkValue) {
        if (!checkPosExistFlag())
            return;
        if (checkValue.length() == 6) {
            checkValue += "0000000000";
        }
        commandTimeout = 5;
        String keys = "";
        keys += key;
        keys += checkValue;
        keys += "00";
        setUpdateFirmwareStr(keys);

        dispatchBusinessMode(BusinessMode.BusinessMode_SET_MASTER_KEY);
    }
    @Override
    public void getKsn() {
        if (!checkPosExistFlag())
            return;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_POS_KSN);

    }
    @Override
    public void setMasterKey(String key, String checkValue, int keyIndex) {
        setMasterKey(key, checkValue, keyIndex, 5);
    }


    public void updateMasterKey(String key, String checkValue, int keyIndex) {

        Hashtable kvc_sn_hashtable = commandExecutor.getKeyCheckValueInfo(pos);
        Hashtable<String, String> resultHashtable = new Hashtable<String, String>();
        resultHashtable
                .put("", (String) kvc_sn_hashtable.get(""));



        if (!connectPosWithRetry(1) || !checkPosExistFlag() || TextUtils.isEmpty(key) || TextUtils.isEmpty(checkValue)) {
            notifyMasterKeyResult(false, resultHashtable);
            return;
        }

        // every character of the check value must be '0'
        for (char item : checkValue.toCharArray()) {
            if (!("0".equalsIgnoreCase(String.valueOf(item)))) {
                notifyMasterKeyResult(false, resultHashtable);
                return;
            }
        }

        PosResponse uc;
        uc = buzzerController.readKeyInfo(pos, commandTimeout);


        if (!checkCmdId(uc)) {
            notifyMasterKeyResult(false, resultHashtable);
            return;
        }
        String msg = Util.byteArray2Hex(uc.getBytes(0,
                uc.length()));
        // the first four digits give the data length in bytes
        String str = msg.substring(0, 4);
        int index = 0;
        for (int k = 0; k < 4; k++) {
            index = (int) (index + Integer.parseInt(str.substring(k, k + 1)) * Math
                    .pow(16, (3 - k)));

        }

        String data = msg.substring(4, 4 + 2 * index);
        String sendKey = com.gardazo.xpos.utils.TpkBuilder.buildKey(key, data, keyIndex);
        boolean isSendApduSuccess = commandExecutor.sendApdu(pos, Util.HexStringToByteArray(sendKey), false);
        if (!isSendApduSuccess) {
            return;
        }
        PosResponse posResponse = commandExecutor.receiveApduResponse(pos);
        if (!checkCmdId(posResponse)) {
            return;
        }
        Tip.d("=======uc.result()=" + posResponse.result());
        if (posResponse.result() == 0) {
            notifyMasterKeyResult(true, resultHashtable);
        } else {
            notifyMasterKeyResult(false, resultHashtable);
        }

    }


    public void updateDataWithKey(int keyindex, String data,
                                  String ksn) {
        updateDataWithKey(true, KeyCryptMode.AES, null, true, data,
                keyindex, ksn, "", MacKeyType.VERIFICATION_KEY,
                DataKeyType.DECRYPT_KEY, MacDataInputType.ASCII,
                DataInputType.HEX);

    }

    public void updateDataWithKey(int keyindex, String data,
                                  String ksn, String sign) {
        updateDataWithKey(true, KeyCryptMode.AES, KeyUsage.AES_CMAC, true,
                data, keyindex, ksn, sign,
                MacKeyType.VERIFICATION_KEY, DataKeyType.DECRYPT_KEY,
                MacDataInputType.ASCII, DataInputType.HEX);
    }

    public void updateDataWithKey(int keyindex, String data, String ksn,
                                  String sign, MacKeyType mackeyType,
                                  DataKeyType dateKeyType,
                                  MacDataInputType macDataInputType, DataInputType dataInputType) {
        updateDataWithKey(true, KeyCryptMode.AES, KeyUsage.AES_CMAC, true,
                data, keyindex, ksn, sign, mackeyType, dateKeyType, macDataInputType, dataInputType);
    }

    public void updateDataWithKey(boolean isEncrypt,
                                  KeyCryptMode cryptMode, KeyUsage usage, boolean saveKsn, String
                                          data, int keyindex, String ksn, String sign,
                                  MacKeyType mackeyType,
                                  DataKeyType dataKeyType,
                                  MacDataInputType macDataInputType, DataInputType dataInputType) {
        if (!connectPosWithRetry(1)) {
            return;
        }
        if (!checkPosExistFlag()) {
            return;
        }
        if (keyindex < 0 || keyindex > 9) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        Log.w("sign.length()", "mac.len=" + sign.length());
        if (sign.length() <= 16) {
            this.cryptMode = cryptMode;
            this.encryptFlag = isEncrypt;
            this.keyUsage = usage;
            this.isAesEnabled = saveKsn;
            this.digestData = data;
            this.keyChecksum = sign;
            this.keyLabel = ksn;
            this.keyIndex = keyindex;
            this.macKeyType = mackeyType;
            this.dataKeyType = dataKeyType;
            this.macDataInputType = macDataInputType;
            this.dataInputType = dataInputType;
        } else {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_DATA_WITH_KEY);
    }

    public void updateWorkKeyExtended(String workingKey, String workingKeyKcv) {
        updateWorkKeyExtended(workingKey, workingKeyKcv, workingKey, workingKeyKcv, workingKey, workingKeyKcv);
    }

    public void updateWorkKeyExtended(String pikKey, String pikKcv, String tdKey, String tdKcvkey, String macKey, String macKcvKey) {

        Hashtable kvc_sn_hashtable = commandExecutor.getKeyCheckValueInfo(pos);
        Hashtable<String, String> resultHashtable = new Hashtable<String, String>();
        String dukpt = (String) kvc_sn_hashtable.get("");
        String ksn = (String) kvc_sn_hashtable.get("");
        String besn = (String) kvc_sn_hashtable.get("");
        String bsn = (String) kvc_sn_hashtable.get("");
        resultHashtable
                .put("", dukpt);
        resultHashtable
                .put("", ksn);
        resultHashtable
                .put("", besn);
        resultHashtable
                .put("", bsn);
        if (!connectPosWithRetry(1) || !checkPosExistFlag() || TextUtils.isEmpty(pikKey) || TextUtils.isEmpty(pikKcv) || TextUtils.isEmpty(tdKey) || TextUtils.isEmpty(tdKcvkey) || TextUtils.isEmpty(macKey) || TextUtils.isEmpty(macKcvKey)) {
            notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_FAIL, resultHashtable);
            return;
        }
        pikKcv = pikKcv.concat(tdKcvkey).concat(macKcvKey);
        for (char item : pikKcv.toCharArray()) {
            if (!("0".equalsIgnoreCase(String.valueOf(item)))) {
                notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_FAIL, resultHashtable);
                return;
            }
        }
        PosResponse uc;
        uc = buzzerController.readKeyInfo(pos, commandTimeout);
        if (!checkCmdId(uc)) {
            notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_FAIL, resultHashtable);
            return;
        }
        String msg = "";
        msg = Util.byteArray2Hex(uc.getBytes(0,
                uc.length()));
        String msgLenStr = msg.substring(0, 4);
        int index = 0;
        for (int k = 0; k < 4; k++) {
            index = (int) (index + Integer.parseInt(msgLenStr.substring(k, k + 1)) * Math
                    .pow(16, (3 - k)));
        }
        String dataValue = msg.substring(4, 4 + 2 * index);
        int re = verifyDigitalEnvelope(pikKey, tdKey, macKey, dataValue);
        if (re == 1) {
            notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_SUCCESS, resultHashtable);
        } else {
            notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult.UPDATE_FAIL, resultHashtable);
        }
    }

    /**
     * @param analyseDigEnvelopMode 解析加密报文的数据模式
     * @param dataInput             加密数据
     * @param timeoutSec            超时时间
     */
    public void analyseDigEnvelop(AnalyseDigEnvelopMode analyseDigEnvelopMode, String dataInput, int timeoutSec) {
        if (!checkPosExistFlag())
            return;
        this.commandTimeout = timeoutSec;
        this.analyseData = dataInput;
        this.analyseDigEnvelopMode = analyseDigEnvelopMode;
        dispatchBusinessMode(BusinessMode.BusinessMode_ANALYSE_DIG_ENVELOP);
    }

    public void setMasterKey(String key, String checkValue, int keyIndex, int time_out) {
        commandTimeout = time_out;
        if (!checkPosExistFlag())
            return;
        if (keyIndex >= 10) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (checkValue.length() == 6) {
            checkValue += "0000000000";
        }
        String keys = "";
        keys += key;
        keys += checkValue;
        keys += "0" + keyIndex;
        setUpdateFirmwareStr(keys);

        dispatchBusinessMode(BusinessMode.BusinessMode_SET_MASTER_KEY);
    }

    public void setMasterKey(int localMasterKeyIndex, int masterKeyIndex,
                             KeyCryptMode masterKeyEncryptionMode, KeyCryptMode checkValueEncryptionMode,
                             String encryptMasterKey, String masterCheckValue, int time_out) {
        commandTimeout = time_out;

        if (!checkPosExistFlag())
            return;
        if (this.keyIndex >= 10) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        int kt;
        int vt;
        if (masterKeyEncryptionMode == KeyCryptMode.DES) {
            kt = 1;
        } else {
            kt = 2;
        }
        if (checkValueEncryptionMode == KeyCryptMode.DES) {
            vt = 1;
        } else {
            vt = 2;
        }
        int ksLen = encryptMasterKey.length() / 2;
        int vsLen = masterCheckValue.length() / 2;
        String keys = "";
        keys += Util.byteArray2Hex(new byte[]{(byte) localMasterKeyIndex});
        keys += Util.byteArray2Hex(new byte[]{(byte) masterKeyIndex});
        keys += Util.byteArray2Hex(new byte[]{(byte) kt});
        keys += Util.byteArray2Hex(new byte[]{(byte) vt});
        keys += Util.byteArray2Hex(new byte[]{(byte) ksLen});
        keys += encryptMasterKey;
        keys += Util.byteArray2Hex(new byte[]{(byte) vsLen});
        keys += masterCheckValue;
        setUpdateFirmwareStr(keys);
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_MASTER_KEY_BASEKLK);
    }

    public Hashtable<String, Object> syncSetMasterKey(String key, String checkValue, int keyIndex, int time_out) {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        result.put("code", false);
        result.put("errorInfo", QPOSService.Error.UNKNOWN);
        commandTimeout = time_out;
        if (!isServiceReady()) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()");
            disconnect("syncSetMasterKey");
            return result;
        }
        if (keyIndex >= 5) {
            result.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
            Tip.w("QPOSService syncSetMasterKey() disConnect()222");
            disconnect("syncSetMasterKey222");
            return result;
        }
        String keys = "";
        keys += key;
        keys += checkValue;
        keys += "0" + keyIndex;
        setUpdateFirmwareStr(keys);
        PosCommand command = new PosCommand(16, 226, time_out, Util.HexStringToByteArray(getUpdateFirmwareStr()));
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(time_out);
        if (!syncCheckCmdId(response, result)) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()333");
            disconnect("syncSetMasterKey333");
            return result;
        }
        if (response.result() == 0) {
            result.put("code", true);
            Tip.w("QPOSService syncSetMasterKey() disConnect()444");
            disconnect("syncSetMasterKey444");
        } else if (response.result() == 8) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()555");
            disconnect("syncSetMasterKey555");
        } else {
            Tip.w("QPOSService syncSetMasterKey() disConnect()666");
            disconnect("syncSetMasterKey666");
        }
        return result;
    }


    public void setMerchantID(String merchantId, int time_out) {
        commandTimeout = time_out;
        setUpdateFirmwareStr(merchantId);
        if (isTradeFlag()) {
            commandExecutor.setMerchantId(pos, getUpdateFirmwareStr(), time_out);
        } else {
            if (!checkPosExistFlag())
                return;
            dispatchBusinessMode(BusinessMode.BusinessMode_SET_MerchantID);
        }
    }
    public void setVendorID(String vendorID, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        this.encryptedSignature = vendorID;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_VENDORID);
    }
    public void setTerminalID(String terminalId, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        setUpdateFirmwareStr(terminalId);

        dispatchBusinessMode(BusinessMode.BusinessMode_SET_TerminalID);
    }

    public void setTerminalMerchantID(String terminalId, String merchantId, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        this.envelopeData = terminalId;
        this.keyExponent = merchantId;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_TerminalMerchantID);
    }

    public void getInputAmount(String type, int limitLength, String DisplayStr, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        int typeLen = 0;
        if (type == null || "".equals(type)) {
            type = "";
        } else {
            int typeMsgLen = Util.byteArray2Hex(type.getBytes())
                    .length();
            typeLen = typeMsgLen / 2;
        }
        String typeLenStr = Util.byteArray2Hex(new byte[]{(byte) typeLen});
        String calrType = typeLenStr
                + Util.byteArray2Hex(type.getBytes());
        String limitLengthStr = Util
                .byteArray2Hex(new byte[]{(byte) limitLength});
        String newline = calrType + limitLengthStr;
        int length;
        try {
            length = DisplayStr.getBytes().length;
            String calrDisplay = Util.byteArray2Hex(new byte[]{(byte) length})
                    + Util.byteArray2Hex(DisplayStr.getBytes(""));

            newline += calrDisplay;
        } catch (UnsupportedEncodingException e) {

        }

        setUpdateFirmwareStr(newline);
        dispatchBusinessMode(BusinessMode.BusinessMode_Get_Input_Amount);
    }




    public void setSystemDateTime(String dataTime, int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;

        String tempdt = Util.byteArray2Hex(dataTime.getBytes());
        setUpdateFirmwareStr(tempdt);
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_SystemDateTime);
    }

    @Override
    public void powerOnNFC(boolean isEncrypt, int time_out) {
        commandTimeout = time_out;
        isFelicaEnabled = isEncrypt;
        dispatchBusinessMode(BusinessMode.BusinessMode_POWER_ON_NFC);
    }

    public void powerOnCard(CardsType type, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        amountValue = "";
        amount2 = "00";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void powerOffCard(CardsType type, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        amountValue = "";
        amount2 = "01";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void searchCard(CardsType type, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        amountValue = "";
        amount2 = "02";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void readCard(CardsType type, String apdu, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        amountValue = apdu;
        amount2 = "03";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void checkCard(CardsType type, int timeout) {
        if (!checkPosExistFlag())
            return;
        cardsTypeCode = getCardsType(type);
        amountValue = "";
        amount2 = "04";
        commandTimeout = timeout;
        dispatchBusinessMode(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }
    /**
     * send command to read NFC tag
     *
     * @param apduData      hexString format APDU query command
     * @param time_out time
     */
    @Override
    public void sendApduByNFC(String apduData, int time_out) {
        if (apduData == null || "".equals(apduData)) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        this.commandTimeout = time_out;
        this.apduData = apduData;
        dispatchBusinessMode(BusinessMode.BusinessMode_SEND_APDU_NFC);
    }

    public String syncSendApduByNFC(String apduData, int time_out) {
        if (apduData == null || "".equals(apduData)) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return null;
        }
        commandTimeout = time_out;
        this.apduData = apduData;
        PosCommand command = new PosCommand(23, 16, time_out, Util.HexStringToByteArray(apduData));
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(time_out);
        if (!checkCmdId(response)) {
            disconnect("syncSendApduByNFC");
            return null;
        }
        byte status = response.getByte(0);
        int dataLen = 0;
        if (status == 0) {
            disconnect("syncSendApduByNFC");
            return null;
        }
        Tip.w("Read: " + Util.byteArray2Hex(response.getRawBytes()));
        dataLen = Util
                .byteArrayToInt(new byte[]{response.getByte(1)});
        dataLen = Util
                .byteArrayToInt(new byte[]{response.getByte(2)});
        if (status == 0x11) {
            dataLen += 0xff;
        }
        byte[] data = response.getBytes(3, dataLen);
        String finalData = Util.byteArray2Hex(data);
        disconnect("syncSendApduByNFC");
        return finalData;
    }

    /**
     * power off NFC
     *
     * @param time_out time
     */
    @Override
    public void powerOffNFC(int time_out) {
        if (!checkPosExistFlag())
            return;
        commandTimeout = time_out;
        dispatchBusinessMode(BusinessMode.BusinessMode_POWER_OFF_NFC);
    }

    public void powerOnFelica(int time_out) {
        doFelicaOp(FelicaOpMode.POWER_ON, null, time_out);
    }
}
