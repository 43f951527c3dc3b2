package com.gardazo.xpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import com.gardazo.xpos.bean.emvCofig.EmvAppEntity;
import com.gardazo.xpos.bean.emvCofig.EmvCapkEntity;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigEntity;
import java.util.ArrayList;
import java.util.Hashtable;

public final class MPOSService extends QPOSService {
    protected boolean connected2;
    private Hashtable<String, String> resultTable;
    private String cardInfo2;
    private boolean busy2;
    private String pendingData2 = "";
    private int buzzerDuration = 500;
    private HeadsetReceiver headsetReceiver = null; // Register Broadcast Receiver
    private DeviceHelper commandExecutor;
    private TradeController amountChecker;
    private ApduHandler apduHandler;

    public Vpos pos = null;
    private boolean posExistFlag = false;
    protected PowerManager.WakeLock wakeLock;
    /**
     * Volatile, so a DeviceOpenTask running on another thread sees the latest singleton.
     */
    private static volatile MPOSService instance = null;


    private boolean isKeyUpdating;
    private String blockAddress = "";
    private int retryCount = 0;


    private String cashbackAmount = "";
    private GetMifareCard mifareCard;

    protected DoEmvApp emvApp;
    private String amountPointStr = "";
    private int buzzerValue;
    private boolean bluetoothReady = false;

    private QPOSService.DoTradeResult doTradeResult;
    private String pendingData = "";
    private String bleMac = "";



    private String deviceName;

    private boolean automaticDisconnectFlag = false;
    private String lastResponse = "";
    protected int baudRate;



    private boolean selfTestRunning = false;

    private String bluetoothName;

    /**
     * Writes a list of EMV application (AID) and CAPK (RID) entries to the device, then reports
     * one overall result through notifyCustomConfigResult.
     */
    class EmvConfigWriter implements Runnable {

        private ArrayList<EmvConfigEntity> entities;

        /***
         * aid and rid
         *
         * @param entities
         */
        public EmvConfigWriter(ArrayList<EmvConfigEntity> entities) {
            this.entities = entities;
        }

        @Override
        public void run() {
            boolean writeSuccess = true;
            boolean clearAidFlag = false;
            boolean clearRidFlag = false;
            StringBuffer result = new StringBuffer();
            // Each device table is cleared lazily, just before the first entry of its kind is
            // added. A kind absent from the list keeps its existing table. An empty list clears
            // nothing and reports success with an empty message. Entries of any other type are
            // skipped.
            for (EmvConfigEntity entity : entities) {

                if (entity instanceof EmvAppEntity) {
                    // Table 0 holds AIDs. It is cleared only once per run, so later AID entries
                    // append to what earlier ones added.
                    if (!clearAidFlag) {
                        PosResponse response = commandExecutor.operateEmvData(pos, QPOSService.EMVDataOperation.Clear, null, 0);
                        // A failed clear stops the whole run. Tables already rewritten by earlier
                        // entries stay as they are, so the order of kinds in the list decides what
                        // has been changed when this happens.
                        if (!checkCmdId(response) || response.getResultCode() != 0) {
                            writeSuccess = false;
                            result.append("AID cleanup failed");
                            break;
                        }
                        clearAidFlag = true;
                    }

                    PosResponse response = commandExecutor.operateEmvData(pos, QPOSService.EMVDataOperation.Add, ((EmvAppEntity) entity).getTlv(), 0);

                    // A failed add is recorded by its AID and does not stop the run. The remaining
                    // entries are still written and the final result is false.
                    if (!checkCmdId(response) || response.getResultCode() != 0) {
                        writeSuccess = false;
                        String aid = ((EmvAppEntity) entity).getAid();
                        result.append("AID").append(":").append(aid);
                        continue;
                    }
                }

                if (entity instanceof EmvCapkEntity) {

                    // Table 1 holds CAPKs and follows the same clear-once rule as the AID table.
                    if (!clearRidFlag) {
                        PosResponse response = commandExecutor.operateEmvData(pos, QPOSService.EMVDataOperation.Clear, null, 1);
                        if (!checkCmdId(response) || response.getResultCode() != 0) {
                            writeSuccess = false;
                            result.append("RID cleanup failed");
                            break;
                        }
                        clearRidFlag = true;
                    }

                    PosResponse response = commandExecutor.operateEmvData(pos, QPOSService.EMVDataOperation.Add, ((EmvCapkEntity) entity).getTlv(), 1);
                    // As with AIDs, a failed CAPK add is recorded by its RID and the loop
                    // continues.
                    if (!checkCmdId(response) || response.getResultCode() != 0) {
                        writeSuccess = false;
                        String rid = ((EmvCapkEntity) entity).getRid();
                        Tip.d("RID==" + rid + "0");
                        result.append("RID").append(":").append(rid);
                    }
                }
            }

            notifyCustomConfigResult(writeSuccess, result.toString());
        }
    }

    /**
     * Reads the KSN and the encrypted track 2 data from the device.
     *
     * @return table with the entries "ksn" and "track2Data", empty on failure
     */
    public Hashtable<String, String> getEncryptedTrack2Data() {
        // An empty table is the only failure signal. It is returned when the device is absent,
        // cannot be connected, gives no response or returns a non-zero result code.
        Hashtable<String, String> maps = new Hashtable<>();

        // During a trade the existing link is reused. Otherwise presence is checked and one
        // connection attempt is made first.
        if (!isTradeFlag()) {
            if (!checkPosExistFlag()) {
                return maps;
            }
            if (!connectPosWithRetry(1)) {
                return maps;
            }
        }

        String str = "00";
        Tip.w("str: " + str);
        byte[] apdu = Util.HexStringToByteArray(str);
        // The payload is the single byte 0x00. The response is read with the same value 10 that is
        // passed to the command.
        PosCommand cmd = new PosCommand(24, 0, 10, apdu);
        pos.sendCommand(cmd);

        PosResponse response = pos.receiveResponse(10);

        if (response != null && response.getResultCode() == 0) {
            // Response layout: [KSN length, 1 byte][KSN][track 2 length, 1 byte][track 2 data].
            // Example: a KSN length of 10 puts the KSN at offsets 1 to 10, the track 2 length byte
            // at offset 11 and the data from offset 12.
            int index = 0;
            int ksnLen = Util.byteArrayToInt(response.getBytes(index, 1));
            Tip.d("ksnLen: " + ksnLen);
            index += 1;
            String ksn = Util.byteArray2Hex(response.getBytes(index, ksnLen));
            Tip.d("ksn: " + ksn);
            index += ksnLen;
            // The length is read as a signed Java byte, so values above 127 come out negative.
            byte track2DataLen = response.getByte(index);
            Tip.d("track2DataLen: " + track2DataLen);
            index += 1;
            String track2Data = Util.byteArray2Hex(response.getBytes(index, track2DataLen));
            Tip.d("track2Data: " + track2Data);

            // Both values are stored as hex strings.
            maps.put("ksn", ksn);
            maps.put("track2Data", track2Data);
        }
        return maps;
    }

    enum BusinessMode {
        BusinessMode_DO_TRADE,
        BusinessMode_IS_CARD_EXIST,
        BusinessMode_GET_POS_ID,
        BusinessMode_GET_POS_INFO,
        BusinessMode_GET_POS_KSN,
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
        BusinessMode_SET_LOGO_CUSTOM_DISPLAY,
        BusinessMode_UPDATE_FIRMWARE_TMK_ZZ,
        BusinessMode_UPDATE_WORKKEY,
        BusinessMode_CALCULATE_MAC,
        BusinessMode_UPDATE_EMV_CONFIG,
        BusinessMode_UPDATE_EMV_APP_CONFIG,
        BusinessMode_UPDATE_EMV_CAPK_CONFIG,
        BusinessMode_READ_EMV_APP_CONFIG,
        BusinessMode_READ_EMV_CAPK_CONFIG,
        BusinessMode_GET_MPU_CARD_INFO,
        BusinessMode_GET_ICC_EMV_DATA,
        BusinessMode_SET_MASTER_KEY,
        BusinessMode_DO_MAFIRE,
        BusinessMode_DO_SETBUZZER_TIME,
        BusinessMode_DO_ONSETBUZZER,
        BusinessMode_DO_ONGETBUZZER,
        BusinessMode_VIPOS_BATCH_SEND_APDU,
        BusinessMode_UPDATE_EmvCAPK,
        BusinessMode_UPDATE_EmvAPP,
        BusinessMode_SAVE_USER_DATA,
        BusinessMode_READ_USER_DATA,
        BusinessMode_UPGRADE_CPU,
        BusinessMode_UPGRADE_CPU_MP,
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
        BusinessMode_SET_VENDORID,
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
        BusinessMode_GENERATE_SESSIOIN_KEYS,
        BusinessMode_GET_PUBLIC_RSA,
        BusinessMode_GET_DEVICE_PUBKEY,
        BusinessMode_GET_CHECKVALUE_KEYTYPE,
        BusinessMode_SET_POS_BLU_CONFIG,
        BusinessMode_SET_AES_KEY,
        BusinessMode_GET_AES_KEY,
        BusinessMode_MAKE_DATA_SIGNATURE,
        BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT,
        BusinessMode_TEST_POS_FUNCTION,
        BusinessMode_POS_SELF_TEST,
        BusinessMode_CALCULATE_RSA,
        BusinessMode_INIT_PKI,
        BusinessMode_Request_PIN_Start,
        BusinessMode_PIN_MAP_Sync,
        BusinessMode_Get_Pin_Input,
        BusinessMode_REQUEST_CVM_PIN,
        BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED,
        BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED,
        BusinessMode_GET_TOKEN,
        BusinessMode_SEND_TR_31_KEY,
        BusinessMode_SET_D20_SLEEPTIME,
        BusinessMode_GET_D20_SLEEPTIME,
        BusinessMode_GET_POS_CERTIFICATE_INFO,
        BusinessMode_Donwnload_Production_Param,
        BusinessMode_DOUBLE_MAC_SHA,
        BusinessMode_UPDATE_KEY_TR_31,
        BusinessMode_GET_D20_STATUS,
        BusinessMode_READ_GAS_CARD,
        BusinessMode_WRITE_GAS_CARD,
        BusinessMode_GENERATE_TRANSPORT_KEY,
        BusinessMode_DO_FELICA_OP,
        BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY,
        BusinessMode_ANALYSE_DIG_ENVELOP,
        BusinessMode_DISPLAY_QR_CODE,
        BusinessMode_CHECK_DEVICE_TEST_RESULT,
        BusinessMode_Get_SP_LOG,
        BusinessMode_REQUEST_CSR,
        BusinessMode_STORE_CERTIFICATES,
        BusinessMode_STORE_SERVER_CERTIFICATES,
        BusinessMode_GET_DATA_SIGNATURE,
        BusinessMode_GET_DEVICE_SIGNING_CERT,
        BusinessMode_SYNC_VERSION_INFO,
        BusinessMode_GET_SERVER_CERT,
        BusinessMode_OPERATE_LED_BY_TYPE,
        BusinessMode_PLAY_BUZZER_BY_TYPE,
        BusinessMode_DO_SET_LED_COLOR,
        BusinessMode_DO_GET_LED_COLOR,
        BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF,
        BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS,
        BusinessMode_GET_SELF_DESTRUCT_RECORDS,
        BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA,
        BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE,
        BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY,
        BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY,
        BusinessMode_SET_MASTER_KEY_BASEKLK,
        BusinessMode_UPDATE_DATA_WITH_KEY
    }

    public enum PaddingPosition {
        PADDING_LEFT, PADDING_RIGHT
    }

    public enum KeyCryptMode {
        /**
         * 使用des加密工作密钥.
         */
        DES,
        /***
         * 使用aes加密工作密钥.
         */
        AES
    }

    public enum KeyUsage {
        /***
         * 加解密数据
         */
        ENCRYPT_DECRYPT,
        /***
         * MAC计算 -使用aes cmac 算法
         */
        AES_CMAC,
        /***
         * 计算MAC -des cmac 算法
         */
        DES_CMAC
    }

    public enum FirmwareStatus {
        DEBUG, RELEASE
    }

    /***公钥版本id*/
    public enum FORMATID {

        /***
         * mksk
         */
        MKSK("0002"),

        /**
         * LP
         */
        LP("0007"),

        MKSK_PLAIN("0008"),

        RENNETIX("0018"),

        SOFTPAY("0020"),

        /***
         * dukpt
         */
        DUKPT("0000"),

        /***
         * dukpt mksk
         */
        DUKPT_MKSK("0020");

        private String id;

        /**
         * The id is a 4-digit string. SOFTPAY and DUKPT_MKSK both use "0020", so the id alone does
         * not tell those two apart.
         */
        FORMATID(String id) {
            this.id = id;
        }


    }

    /***
     * android设备连接pos的方式
     */
    public enum BTCONNTYPE {
        AUTO, OLDAPI, NEWAPI
    }

    private enum DisconnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    private enum SecureChannelMode {
        ECDH, DH
    }

    protected enum ResetState {
        INIT, RESETING, RESETED
    }

    protected enum DataFormat {

        OLD
    }

    /**
     * Each constant carries the one-byte command code sent for that device test.
     */
    public enum TestCommand {
        LED_TEST_START(0xa0),
        LED_TEST_STOP(0xa1),
        BUZZER_TEST_START(0xa2),
        PSAM(0x0f),
        PIN_TEST(0x10),
        BUZZER_TEST_STOP(0xa3),
        ICC_TEST(0x08),
        NFC_TEST(0x0a),
        MCR_TEST(0x09);
        int command;

        TestCommand(int command) {
            this.command = command;
        }
    }

    /**
     * Each constant carries the one-byte command code for the self-test request.
     */
    public enum PosSelfTestCommand {
        GET_VERSION(0x10),

        POS_SELF_TEST(0x11);
        int command;

        PosSelfTestCommand(int command) {
            this.command = command;
        }
    }

    public enum MifareCardOperationType {
        /*
        * Increase operating instructions
        * */
        ADD,
        /*
        * Debit operating instructions
        * */
        REDUCE,
        /*
        * Backup operating instructions
        * */
        RESTORE;
    }

    public enum CardsType {

        /**
         * nfc read card
         **/
        CARD_NFC,

        /**
         * ic read card
         **/
        CARD_IC,

        /**
         * mag read card
         **/
        CARD_MAG,

        /**
         * mifare read card
         **/
        CARD_MIFARE,

        /**
         * psam1/psam2 read card
         **/
        CARD_PSAM,

        /**
         * sim read card
         **/
        CARD_SIM,

        /**
         * felica read card
         **/
        CARD_FELICA,

        /**
         * nfc A read card
         **/
        CARD_NFC_A,

        /**
         * nfc B read card
         **/
        CARD_NFC_B,

        /**
         * specify ic read card
         **/
        CARD_IC_CARD_MAG,
    }

    public enum FelicaOpMode {
        POWER_ON,
        SEND_APDU,
        POWER_OFF
    }

    private enum macType {
        MAC_KEY_ENCRYPT, MAC_UNIONPAY_DOUBLE, MAC_UNIONPAY_SINGLE
    }

    public enum LcdModeAlign {

        LCD_MODE_ALIGNLEFT,
        LCD_MODE_ALIGNRIGHT,
        LCD_MODE_ALIGNCENTER
    }

    /**
     * 密钥部分.
     */
    public enum KeyPart {

        KEY_LEFT,
        KEY_RIGHT,
        KEY_ALL
    }

    /***
     * 密钥管理方案.
     */
    public enum KeyManager {

        /**
         * default key
         **/
        DEFAULT_KEY,

        /**
         * MKSK KEY
         **/
        MKSK_KEY,

        /**
         * DUKT KEY
         **/
        DUKPT_KEY
    }

    public enum KeyType {
        /**
         * track key
         **/
        TRACK_KEY,
        /**
         * pin key
         **/
        PIN_KEY,
        /**
         * emv key
         **/
        EMV_KEY,

        /**
         * mac key
         **/
        MAC_KEY,

        TMK
    }

    public enum CryptMode {
        DES_ECB_ENCRYPT, DES_ECB_DECRYPT, DES_CBC_ENCRYPT, DES_CBC_DECRYPT, AES_CBC_ENCRYPT, AES_CBC_DECRYPT, AES_ECB_ENCRYPT, AES_ECB_DECRYPT
    }

    /***
     *  使用aes算法计算mac的mac密钥类型
     *
     *
     * */
    public enum MacKeyType {

        /***
         * mac密钥 -- 生成mac
         */
        GENERATE_KEY,

        /***
         * mac密钥  验证 mac
         */
        VERIFICATION_KEY
    }

    /***
     * 数据加密密钥
     *
     **/
    public enum DataKeyType {

        /***
         * 数据解密密钥
         */
        DECRYPT_KEY,

        /***
         * 数据加密密钥
         */
        ENCRYPT_KEY
    }

    /***
     * 计算mac的数据输入类型
     */
    public enum MacDataInputType {
        /***
         * 计算数据类型是ascii码
         */
        ASCII,

        /**
         * 计算数据类型是Hex
         */
        HEX
    }

    public enum DataInputType {
        /***
         * Calculate the data type as ASCII
         */
        ASCII,

        /**
         * Calculate the data type as HEX
         */
        HEX

    }

    public enum AnalyseDigEnvelopMode {
        /**
         * call get encrypt  data
         */
        ENCRYPT_ENV,

        /**
         * call get data signature
         */
        SIGNATURE_ENV
    }

    public enum MACCryptMode {
        DES_CBC, DES_ECB
    }

    public enum PanStatus {

        DEFAULT,
        PLAINTEXT,
        ENCRYPTED
    }

    /***
     * the mode of setting bluetooth address
     */
    public enum BLuConfigMode {

        BLU_PIN_CODE,
        BLU_MAC_ADDRESS,
        BLU_NAME
    }

    public enum AmountType {
        /**
         * 不显示金额
         */
        MONEY_TYPE_NONE,
        /**
         * 显示人民币金额
         */
        MONEY_TYPE_RMB,

        /**
         * 显示美元金额
         */
        MONEY_TYPE_DOLLAR,

        /**
         * 自定义货币
         */
        MONEY_TYPE_CUSTOM_STR
    }

    public enum LEDType {

        FIXED_COLOR,
        RGB_COLOR
    }


    public enum LEDDirection {

        ALL,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    public enum LEDStatus {

        ON,
        OFF,
        BLINKS
    }

    public enum BuzzerType {

        COMMON,
        PAYMENT_SUCCESS,
        PAYMENT_ERROR,
        PAIRING_SUCCESS
    }

    public enum FelicaStatusCode {

        NFC_FELICA_SUCCESS,

        NFC_FELICA_PARAM_ERROR,

        NFC_FELICA_POLL_ERROR,

        NFC_FELICA_OPERATION_ERROR,

        NFC_FELICA_RAW_TRANS_ERROR,

        NFC_FELICA_TIMEOUT,

        NFC_FELICA_ERROR_END
    }

    /**
     * Reacts to headset plug broadcasts, which report the device's physical attach state in the
     * "state" extra. An intent without that extra is ignored apart from logging.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Tip.d("onReceive action : " + action);
            Tip.d("--- : " + Intent.ACTION_HEADSET_PLUG);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                Tip.d("ok ok ok ok " + action);
            }

            if (intent.hasExtra("state")) {
                // State 0 means unplugged. If no device was marked present, only the no-device
                // callback fires and no disconnect is reported.
                if (intent.getIntExtra("state", 0) == 0) {
                    Tip.d("state no no: " + intent.getIntExtra("state", 0));

                    if (!posExistFlag) {
                        onNoQposDetected();
                        return;
                    }

                    // Marks the disconnect as automatic, as opposed to one the caller requested.
                    automaticDisconnectFlag = true;

                    // A trade still running is torn down before presence is cleared.
                    if (isTradeFlag()) {
                        disconnect("MyBroadcastReceiver");
                        setTradeFlag(false);
                    }


                    // Presence is cleared before the callback, so code run from onQposDisconnected
                    // sees the device as absent.
                    setPosExistFlag(false);
                    onQposDisconnected();

                } else if (intent.getIntExtra("state", 0) == 1) {
                    Tip.d("state ok ok: " + intent.getIntExtra("state", 0));
                    setVolume(getAppContext());
                    setPosExistFlag(true);
                    openQpos();
                }
            }
        }

    }

    public enum QposStatus {
        /**
         * device self destruction mode
         **/
        SELF_DESTRUCTION_MODE,
        /**
         * device engineering mode
         **/
        ENGINEERING_MODE,
        /**
         * device normal mode
         **/
        NORMAL_MODE,
        /**
         * device unkown mode
         **/
        UNKOWN

    }

    /**
     * Static, so it reaches the service only through the singleton instance. It does nothing if
     * that instance or its pos is missing.
     */
    private static class DeviceOpenTask implements Runnable {

        private boolean force;

        public DeviceOpenTask(boolean isForce) {
            force = isForce;
        }

        @Override
        public void run() {
            if (instance == null || instance.pos == null) {
                return;
            }

            // Forcing requires pos to be a VPosServiceUart; with any other type the cast throws.
            if (force) {
                ((VPosServiceUart) instance.pos).setForceOpen(true);
            }

            // The result of open() decides which callback fires. The connected callback receives
            // the configured buzzer duration, 500 by default.
            boolean isOpen = instance.pos.open();
            Tip.d("thread open :" + isOpen);
            if (isOpen) {
                instance.onQposConnected(instance.buzzerDuration);
            } else {
                instance.onQposDisconnected();
            }
        }
    }

    /***nfc 错误码*/
    public enum MifareCardErrorCode {
        NFC_MIFARE_OK,

        NFC_MIFARE_PARAM_ERROR,

        NFC_MIFARE_TIMEOUT_ERROR,

        NFC_MIFARE_CRC_ERROR,

        NFC_MIFARE_NACK_ERROR,

        NFC_MIFARE_POLL_ERROR,

        NFC_MIFARE_OPERATION_ERROR,

        NFC_MIFARE_ERROR_END;
    }

}
