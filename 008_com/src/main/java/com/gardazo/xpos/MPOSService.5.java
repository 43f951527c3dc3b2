package com.gardazo.xpos;
import android.content.BroadcastReceiver;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Operations here keep their arguments in instance fields and then call dispatchBusinessMode. Each
 * call overwrites the values left by the previous one, and the trade flag allows only one
 * operation at a time.
 */
public final class MPOSService extends QPOSService {

    /**
     * Static and volatile, so every instance shares one value, and the polling loop in
     * dispatchBusinessMode sees changes made on another thread.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    private DataFormat dataFormat = DataFormat.OLD;
    private int commandTimeout = 5;
    private GetMifareCard mifareCard;
    private String panValue;
    private String pendingData = "";
    private String pendingData2 = "";
    private int operationStep = 0;
    private QPOSService.DoTradeResult doTradeResult;

    private String customDisplay;
    private String ecdhPublicKey = "";

    private String dhPublicKey = "";
    private String pinOperand3 = "";

    private String rsaModulus = "";

    private String rsaExponent = "";

    private String encryptPayload;
    private String appVersion;
    private String eccPublicKeyData;
    private String amount;
    private String randomNumber = "";

    private String apduHeader = "";

    private String cardOperation;

    private int cardSlot;

    private int firmwareChunk;
    private boolean statusFlag = false;
    private String resultData = "";
    private boolean selfTestRunning = false;
    /**
     * While the state is RESETING, dispatchBusinessMode turns new operations away with
     * DEVICE_BUSY. It becomes RESETING when a call arrives while the trade flag is still set.
     */
    protected enum ResetState {
        INIT, RESETING, RESETED
    }

    protected ResetState resetState = ResetState.INIT;

    public Vpos pos = null;
    private MacProcessor commandExecutor;

    private DataHandler apduHandler;

    private BroadcastReceiver broadcastReceiver = null;

    private enum DisconnectState {
        UNKNOW, DISCONNECTING, DISCONNECTED
    }

    /**
     * This is the single entry point that starts an operation. It waits out a pending disconnect,
     * refuses to run while a reset is in progress, and sets the trade flag. It then hands the
     * mode's status code to dispatchTradeStatus.
     */
    private void dispatchBusinessMode(BusinessMode businessMode) {
        Tip.d("BusinessMode: " + businessMode);
        if (disconnectState == DisconnectState.DISCONNECTING) {
            // Wait up to about 200 * 10 ms for the pending disconnect to finish
            int n = 0;
            // The do-while checks n from 0 through 200, so it makes up to 201 passes. If the state
            // is still DISCONNECTING after that, execution falls through and the operation
            // proceeds anyway.
            do {
                if (disconnectState == DisconnectState.DISCONNECTED) {
                    break;
                }
                // The state dropped back to UNKNOW during the wait, so the disconnect did not
                // finish. The call ends with Error.UNKNOWN and nothing is dispatched.
                if (disconnectState == DisconnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            } while (n++ != 200);
        }
        // A reset is already running. The requested mode is dropped and the trade flag is not
        // touched.
        if (resetState == ResetState.RESETING) {
            Tip.d("onDoTrade" + resetState.toString());
            onError(Error.DEVICE_BUSY);
            return;
        }
        // Any earlier RESETED or INIT state is cleared here, so only the trade-flag check below
        // can move the state to RESETING.
        resetState = ResetState.INIT;
        // An earlier operation still holds the trade flag. This call disconnects and records
        // result code 30020 instead of running its own mode, and later calls get DEVICE_BUSY until
        // the reset state changes.
        if (isTradeFlag()) {
            resetState = ResetState.RESETING;
            disconnect("onDoTrade(DDDD)");
            setResultCode(30020);
            return;
        }
        // The flag is set before the switch, so a second call that arrives during this operation
        // takes the branch above.
        setTradeFlag(true);
        switch (businessMode) {
            case BusinessMode_GET_POS_INFO: {

                dispatchTradeStatus(30006);

                break;
            }
            case BusinessMode_UPDATE_FIRMWARE: {
                dispatchTradeStatus(30007);
                break;
            }
            case BusinessMode_INIT_PKI: {
                dispatchTradeStatus(300086);
                break;
            }
            case BusinessMode_CALCULATE_RSA: {
                dispatchTradeStatus(300085);
                break;
            }
            case BusinessMode_GET_PUBLIC_RSA: {
                dispatchTradeStatus(30071);
                break;
            }
            case BusinessMode_UPDATE_RSA: {
                dispatchTradeStatus(30069);
                break;
            }
            case BusinessMode_GET_D20_STATUS: {
                dispatchTradeStatus(300100);
                break;
            }
            case BusinessMode_GENERATE_SESSIOIN_KEYS: {
                dispatchTradeStatus(30070);
                break;
            }
            case BusinessMode_SET_POS_BLU_CONFIG: {
                dispatchTradeStatus(300077);
                break;
            }
            case BusinessMode_SYNC_VERSION_INFO: {
                dispatchTradeStatus(300115);
                break;
            }
            case BusinessMode_Get_SP_LOG: {
                dispatchTradeStatus(300113);
                break;
            }
            case BusinessMode_SET_D20_SLEEPTIME: {
                dispatchTradeStatus(300095);
                break;
            }
            case BusinessMode_GET_D20_SLEEPTIME: {
                dispatchTradeStatus(300096);
                break;
            }
            case BusinessMode_SET_VENDORID: {
                dispatchTradeStatus(300098);
                break;
            }
            case BusinessMode_GET_POS_CERTIFICATE_INFO: {
                dispatchTradeStatus(300097);
                break;
            }
            case BusinessMode_GET_POS_KSN: {
                dispatchTradeStatus(300111);
                break;
            }
            case BusinessMode_UPDATE_EmvCAPK: {
                dispatchTradeStatus(30067);
                break;
            }
            case BusinessMode_UPDATE_EmvAPP: {
                dispatchTradeStatus(30068);
                break;
            }
            case BusinessMode_DO_MAFIRE: {
                dispatchTradeStatus(30066);
                break;
            }
            case BusinessMode_DO_SETBUZZER_TIME: {
                dispatchTradeStatus(30072);
                break;
            }
            case BusinessMode_DO_ONSETBUZZER: {
                dispatchTradeStatus(30073);
                break;
            }

            case BusinessMode_DO_ONGETBUZZER: {
                dispatchTradeStatus(30074);
                break;
            }
            case BusinessMode_GET_CHECKVALUE_KEYTYPE: {
                dispatchTradeStatus(30075);
                break;
            }
            case BusinessMode_GET_DEVICE_PUBKEY: {
                dispatchTradeStatus(30076);
                break;
            }
            case BusinessMode_SET_AES_KEY: {
                dispatchTradeStatus(300078);
                break;
            }
            case BusinessMode_GET_AES_KEY: {
                dispatchTradeStatus(300079);
                break;
            }
            case BusinessMode_MAKE_DATA_SIGNATURE: {
                dispatchTradeStatus(300080);
                break;
            }
            case BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED: {
                dispatchTradeStatus(300091);
                break;
            }
            case BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED: {
                dispatchTradeStatus(300092);
                break;
            }
            case BusinessMode_GET_TOKEN: {
                dispatchTradeStatus(300093);
                break;
            }
            case BusinessMode_SEND_TR_31_KEY: {
                dispatchTradeStatus(300094);
                break;
            }
            case BusinessMode_POS_SELF_TEST: {
                dispatchTradeStatus(300084);
                break;
            }
            case BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT: {
                dispatchTradeStatus(300082);
                break;
            }
            case BusinessMode_TEST_POS_FUNCTION: {
                dispatchTradeStatus(300083);
                break;
            }
            case BusinessMode_PIN_MAP_Sync: {
                dispatchTradeStatus(300088);
                break;
            }
            case BusinessMode_CBC_MAC: {
                dispatchTradeStatus(30053);
                break;
            }
            case BusinessMode_DO_FELICA_OP: {
                dispatchTradeStatus(300106);
                break;
            }
            case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY: {
                dispatchTradeStatus(30017);
                break;
            }
            case BusinessMode_DOUBLE_MAC_SHA: {
                dispatchTradeStatus(300099);
                break;
            }
            case BusinessMode_Request_PIN_Start: {
                dispatchTradeStatus(300087);
                break;
            }
            case BusinessMode_REQUEST_CVM_PIN: {
                dispatchTradeStatus(300090);
                break;
            }
            case BusinessMode_DO_TRADE_BY_GOOD: {
                dispatchTradeStatus(30059);
                break;
            }
            case BusinessMode_DO_TRADE: {
                dispatchTradeStatus(30001);
                break;

            }
            case BusinessMode_DO_TRADE_QF: {

                dispatchTradeStatus(30002);
                break;
            }

            case BusinessMode_IS_CARD_EXIST: {
                dispatchTradeStatus(30004);
                break;
            }
            case BusinessMode_SET_LOGO_CUSTOM_DISPLAY: {
                dispatchTradeStatus(300129);
                break;
            }
            case BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF: {
                dispatchTradeStatus(300128);
                break;
            }
            case BusinessMode_SET_MerchantID: {
                dispatchTradeStatus(30043);
                break;
            }
            case BusinessMode_SET_TerminalID: {
                dispatchTradeStatus(30044);
                break;
            }


            case BusinessMode_SET_TerminalMerchantID: {
                dispatchTradeStatus(30050);
                break;
            }

            case BusinessMode_SIGNATURE: {
                dispatchTradeStatus(30008);
                break;
            }
            case BusinessMode_Get_Input_Amount: {
                dispatchTradeStatus(30045);
                break;
            }

            case BusinessMode_SET_SystemDateTime: {
                dispatchTradeStatus(30046);
                break;
            }
            case BusinessMode_GET_POS_CARDNO: {
                dispatchTradeStatus(30016);
                break;
            }
            case BusinessMode_POWER_ON_ICC: {
                dispatchTradeStatus(30012);
                break;
            }
            case BusinessMode_POWER_OFF_ICC: {
                dispatchTradeStatus(30013);
                break;
            }
            case BusinessMode_SEND_APDU: {
                dispatchTradeStatus(30014);
                break;
            }
            case BusinessMode_SEND_String_APDU: {
                dispatchTradeStatus(30063);
                break;
            }
            case BusinessMode_SET_SLEEP_TIME: {
                dispatchTradeStatus(30015);
                break;
            }
            case BusinessMode_GET_MPU_CARD_INFO: {
                dispatchTradeStatus(300104);
                break;
            }
            case BusinessMode_UPDATE_FIRMWARE_TSK_ZZ: {
                dispatchTradeStatus(30040);
                break;

            }
            case BusinessMode_VIPOS_BATCH_SEND_APDU: {
                dispatchTradeStatus(30028);
                break;
            }
            case BusinessMode_READ_USER_DATA: {
                dispatchTradeStatus(30031);
                break;
            }
            case BusinessMode_SAVE_USER_DATA: {
                dispatchTradeStatus(30030);
                break;
            }
            case BusinessMode_UPGRADE_CPU: {
                dispatchTradeStatus(30032);
                break;
            }
            case BusinessMode_UPDATE_WORKKEY: {
                dispatchTradeStatus(30061);
                break;
            }
            case BusinessMode_UPDATE_FIRMWARE_TMK_ZZ: {
                dispatchTradeStatus(30018);
                break;

            }
            case BusinessMode_PLAY_BUZZER_BY_TYPE:{
                dispatchTradeStatus(300122);
                break;
            }
            case BusinessMode_CALCULATE_MAC: {
                dispatchTradeStatus(30019);
                break;
            }
            case BusinessMode_UPDATE_EMV_APP_CONFIG: {
                dispatchTradeStatus(30021);
                break;
            }
            case BusinessMode_READ_EMV_APP_CONFIG: {
                dispatchTradeStatus(30024);
                break;
            }

            case BusinessMode_UPDATE_EMV_CAPK_CONFIG: {
                dispatchTradeStatus(30022);
                break;
            }
            case BusinessMode_READ_EMV_CAPK_CONFIG: {
                dispatchTradeStatus(30025);
                break;
            }
            case BusinessMode_UPDATE_EMV_CONFIG: {
                dispatchTradeStatus(30023);
                break;
            }
            case BusinessMode_GET_ICC_EMV_DATA:
                dispatchTradeStatus(30026);
                break;
            case BusinessMode_DOWNLOAD_RSA_PUBLICKEY:
                dispatchTradeStatus(30034);
                break;
            case BusinessMode_DO_INTO_MENU:
                dispatchTradeStatus(30035);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY:
                dispatchTradeStatus(30036);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_2:
                dispatchTradeStatus(30037);
                break;
            case BusinessMode_DO_UPDATE_MASTER_KEY_3:
                dispatchTradeStatus(30038);
                break;
            case BusinessMode_DO_UPDATE_MASTER_BY_RANDOM:
                dispatchTradeStatus(30042);
                break;
            case BusinessMode_DO_PINKEY_TDES:
                dispatchTradeStatus(30039);
                break;
            case BusinessMode_SET_MASTER_KEY:
                dispatchTradeStatus(30027);
                break;
            case BusinessMode_SET_MASTER_KEY_BASEKLK:
                dispatchTradeStatus(300135);
                break;
            case BusinessMode_UPGRADE_CPU_MP:
                dispatchTradeStatus(300123);
                break;
            case BusinessMode_Get_Pin_Input:
                dispatchTradeStatus(300089);
                break;
            case BusinessMode_GET_POS_ID:
                dispatchTradeStatus(30005);
                break;
            case BusinessMode_GET_PIN:
                dispatchTradeStatus(30009);
                break;
            case BusinessMode_DO_EncryptData:
                dispatchTradeStatus(30060);
                break;
            case BusinessMode_Confirm_Amount:
                dispatchTradeStatus(30056);
                break;
            case BusinessMode_GET_PIN1071:
                dispatchTradeStatus(30057);
                break;
            case BusinessMode_CUSTOM_INPUT_DISPLAY:
                dispatchTradeStatus(30058);
                break;
            case BusinessMode_POWER_ON_NFC:
                dispatchTradeStatus(30047);
                break;
            case BusinessMode_POWER_OFF_NFC:
                dispatchTradeStatus(30049);
                break;
            case BusinessMode_SEND_APDU_NFC:
                dispatchTradeStatus(30048);
                break;
            case BusinessMode_getMagneticTrackPlaintext:
                dispatchTradeStatus(30051);
                break;
            case BusinessMode_4011:
                dispatchTradeStatus(30052);
                break;
            case BusinessMode_READ_BUSINESS_CARD:
                dispatchTradeStatus(30054);
                break;
            case BusinessMode_READ_GAS_CARD:
                dispatchTradeStatus(300101);
                break;
            case BusinessMode_WRITE_GAS_CARD:
                dispatchTradeStatus(300102);
                break;
            case BusinessMode_WRITE_BUSINESS_CARD:
                dispatchTradeStatus(30055);
                break;
            case BusinessMode_UPDATE_KEY_TR_31:
                dispatchTradeStatus(300103);
                break;
            case BusinessMode_GENERATE_TRANSPORT_KEY:
                dispatchTradeStatus(300105);
                break;
            case BusinessMode_DISPLAY_QR_CODE:
                dispatchTradeStatus(300110);
                break;
            case BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY:
                dispatchTradeStatus(300107);
                break;
            case BusinessMode_ANALYSE_DIG_ENVELOP:
                dispatchTradeStatus(300109);
                break;
            case BusinessMode_CHECK_DEVICE_TEST_RESULT:
                dispatchTradeStatus(300112);
                break;
            case BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA:
                dispatchTradeStatus(300131);
                break;
            case BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE:
                dispatchTradeStatus(300130);
                break;
            case BusinessMode_REQUEST_CSR:
                dispatchTradeStatus(300114);
                break;
            case BusinessMode_STORE_CERTIFICATES:
                dispatchTradeStatus(300116);
                break;
            case BusinessMode_STORE_SERVER_CERTIFICATES:
                dispatchTradeStatus(300119);
                break;
            case BusinessMode_GET_DATA_SIGNATURE:
                dispatchTradeStatus(300117);
                break;
            case BusinessMode_GET_DEVICE_SIGNING_CERT:
                dispatchTradeStatus(300118);
                break;
            case BusinessMode_GET_SERVER_CERT:
                dispatchTradeStatus(300120);
                break;
            case BusinessMode_OPERATE_LED_BY_TYPE:
                dispatchTradeStatus(300121);
                break;
            case BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY:
                dispatchTradeStatus(300133);
                break;
            case BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY:
                dispatchTradeStatus(300132);
                break;
            case BusinessMode_DO_SET_LED_COLOR:
                dispatchTradeStatus(300124);
                break;
            case BusinessMode_DO_GET_LED_COLOR:
                dispatchTradeStatus(300125);
                break;
            case BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS:
                dispatchTradeStatus(300126);
                break;
            case BusinessMode_GET_SELF_DESTRUCT_RECORDS:
                dispatchTradeStatus(300127);
                break;
            case BusinessMode_UPDATE_DATA_WITH_KEY:
                dispatchTradeStatus(300136);
                break;
            // A mode without a case dispatches nothing, but the trade flag set above stays set.
            default:
                break;
        }
    }

    /**
     * The three arguments are stored in randomNumber, apduHeader and cardOperation, in that order,
     * before dispatch. If no device is present, the method returns without dispatching.
     */
    private void getIccEmvData(String str, String pin, String operation) {
        if (!checkPosExistFlag()) {
            return;
        }
        this.randomNumber = pin;
        this.apduHeader = str;
        this.cardOperation = operation;
        dispatchBusinessMode(BusinessMode.BusinessMode_GET_ICC_EMV_DATA);
    }

    private void setSleepTime(int sleepTime) {
        if (!checkPosExistFlag()) {
            return;
        }

        // The sleep time is carried in cardSlot.
        this.cardSlot = sleepTime;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_SLEEP_TIME);
    }

    /**
     * This sends one fixed command with a timeout of 10 and waits up to 10 for the reply. It
     * returns true only when the reply matches the command id and its result is 0.
     */
    private boolean checkEmvUc() {

        PosCommand command = new PosCommand(0x17, 0xa0, 10, Util.HexStringToByteArray("05DF13050040000000"));
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(10);
        if (!checkCmdId(response)) {
            return false;
        }
        if (response.getResult() == 0) {
            Tip.d("emv uc");
            return true;
        } else {
            return false;
        }
    }

    private void getSpLog(int logNum) {
        if (!checkPosExistFlag()) {
            return;
        }
        // The accepted range is 0 to 49 inclusive, which is 50 values. Anything else reports
        // INPUT_INVALID_FORMAT and dispatches nothing.
        if (logNum >= 0 && logNum <= 49) {
            this.firmwareChunk = logNum;
            dispatchBusinessMode(BusinessMode.BusinessMode_Get_SP_LOG);
        } else {
            onError(Error.INPUT_INVALID_FORMAT);
        }
    }

    private void setD20SleepTime(int sleepTime) {
        if (!checkPosExistFlag()) {
            return;
        }
        // No range check is made here. The value is carried in commandTimeout.
        this.commandTimeout = sleepTime;
        dispatchBusinessMode(BusinessMode.BusinessMode_SET_D20_SLEEPTIME);
    }


    private void downloadRsaPublicKey2(String filePath, String rsaPublicKeySeq, String rsaPublicKeyNumNonce) {

        // The exponent "00" and index 0x0A are fixed. updateRsaPublicKey turns the index into
        // "0a".
        updateRsaPublicKey("00", 0x0A, filePath, rsaPublicKeySeq, rsaPublicKeyNumNonce);
    }

    public static void powerOnAndOffD20(int value) {
        writeSysFile("/sys/devices/platform/charger/sp_power_ctrl", value);
    }

    public static void d20Wake(int value) {
        writeSysFile("/sys/devices/platform/charger/sp_wake", value);
    }

    public static String d20WakeRead() {
        return readSysFile("/sys/devices/platform/charger/sp_wake");
    }

    public static String d20CtsStateRead() {
        return readSysFile("/sys/devices/platform/charger/sp_uart_cts_state");
    }

    public static String d20PowerOnAndOffRead() {
        return readSysFile("/sys/devices/platform/charger/sp_power_ctrl");
    }

    public static String d20RstRead() {
        return readSysFile("/sys/devices/platform/charger/sp_rst");
    }

    public static void d20Rst(int value) {
        writeSysFile("/sys/devices/platform/charger/sp_rst", value);
    }

    /**
     * The value is written as decimal text, for example 1 becomes "1". All exceptions are
     * swallowed, so a failed write does not reach the caller.
     */
    private static void writeSysFile(String path, int value) {
        String sw = "" + value;
        try {
            File file = new File(path);
            Writer writer = new FileWriter(file);
            char[] bytes = sw.toCharArray();
            writer.write(bytes);
            writer.flush();
            writer.close();
        } catch (Exception e) {
        }
    }

    // Returns the first character of the file's content, or "0" when it cannot be read
    private static String readSysFile(String path) {
        String ch = "0";
        try {
            File file = new File(path);
            // A missing file, an empty file and a read error all leave the default "0".
            if (!file.exists()) {
                return ch;
            }
            Reader fr = new FileReader(file);
            char[] bytes = new char[5];
            int tag = 0;
            // Each pass replaces ch, so only the last chunk of up to 5 chars survives the loop.
            // For a file holding "1\n", that chunk is the whole file and the result is "1".
            while ((tag = fr.read(bytes)) != -1) {
                ch = new String(bytes, 0, tag);
            }

            fr.close();
        } catch (Exception e) {
        }
        Tip.d("ch111 = " + ch);
        ch = ch.substring(0, 1);
        return ch;
    }


    private void importPemFile(String pemFilePath) {
    }

    private void updateRsaPublicKey(String exponent, int index, String n, String initFactor, String gclearPull) {
        if (!checkPosExistFlag()) {
            return;

        }

        this.ecdhPublicKey = exponent;
        // Only indices 0 to 15 are written, as two lowercase hex digits, for example 10 becomes
        // "0a". A larger index leaves dhPublicKey holding its previous value.
        if (index < 16) {
            this.dhPublicKey = "0" + Integer.toHexString(index);
        }
        this.pinOperand3 = n;
        this.rsaModulus = initFactor;
        this.rsaExponent = gclearPull;
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_RSA);
    }

    private void generateSessionKeys2(String exponent, String salt, String n, String initFactor, String gclearPull) {
        // The flag flips on every call: the first call passes true, the second false, and so on.
        // This method dispatches without the device-present check.
        this.selfTestRunning = this.selfTestRunning ? false : true;
        setGenerateSessionFlag(this.selfTestRunning);
        this.ecdhPublicKey = exponent;
        this.dhPublicKey = "0A";
        this.pinOperand3 = n;
        this.rsaModulus = initFactor;
        this.rsaExponent = gclearPull;
        dispatchBusinessMode(BusinessMode.BusinessMode_GENERATE_SESSIOIN_KEYS);
    }

    /**
     * data and offset must be non-null, because both are dereferenced before any check. Offset "1"
     * zero-pads to a multiple of 8, offset "2" sends the data unpadded, and any other offset
     * leaves the payload empty. The payload goes straight to encryptDataWithKey rather than
     * through dispatchBusinessMode.
     */
    private void prepareDataForEncrypt(byte[] data, String offset, String result, int lineExtra) {
        String str = "";
        Tip.i("data:" + data.length);
        if (offset.equals("1")) {
            // Zero-pad to a multiple of 8 bytes
            if (data.length % 8 != 0) {
                // The new array starts zero-filled, so the bytes after the copied data are already
                // the zero padding. For example, 13 bytes give 13 + 8 - 5 = 16 bytes.
                byte[] padded = new byte[data.length + 8 - data.length % 8];
                for (int i = 0; i < data.length; i++) {
                    padded[i] = data[i];
                }
                for (int i = data.length; i <= 8 - data.length % 8; i++) {
                    padded[i] = 0;
                }
                str = Util.byteArray2Hex(padded);
                Tip.d("a2:" + Util.byteArray2Hex(padded));
                Tip.i("a len:" + padded.length);

            } else {
                str = Util.byteArray2Hex(data);
            }
        } else if (offset.equals("2")) {
            str = Util.byteArray2Hex(data);
        }
        Tip.i("str:" + str);
        this.commandTimeout = lineExtra;
        this.encryptPayload = str;
        // A single leading "0" is added, so single-digit inputs become two hex digits: "1" becomes
        // "01" and "3" becomes "03".
        this.pendingData2 = "0" + offset;
        this.pendingData = "0" + result;
        encryptDataWithKey(this.encryptPayload, this.pendingData2, this.pendingData, lineExtra);
    }

    /**
     * This takes the same padding rules as prepareDataForEncrypt, but only runs when a device is
     * present, and it goes through dispatchBusinessMode with a timeout of timeoutSeconds.
     */
    private void encryptData(byte[] data, String type, String key, int timeoutSeconds) {
        if (!checkPosExistFlag()) {
            return;

        }
        String str = "";
        Tip.i("data:" + data.length);
        if (type.equals("1")) {
            // Zero-pad to a multiple of 8 bytes
            if (data.length % 8 != 0) {
                // For example, 3 bytes of input become 3 + 8 - 3 = 8 bytes, and the five trailing
                // bytes are zero.
                byte[] padded = new byte[data.length + 8 - data.length % 8];
                for (int i = 0; i < data.length; i++) {
                    padded[i] = data[i];
                }
                for (int i = data.length; i <= 8 - data.length % 8; i++) {
                    padded[i] = 0;
                }
                str = Util.byteArray2Hex(padded);
                Tip.d("a2:" + Util.byteArray2Hex(padded));
                Tip.i("a len:" + padded.length);

            } else {
                str = Util.byteArray2Hex(data);
            }
        } else if (type.equals("2")) {
            str = Util.byteArray2Hex(data);
        }
        Tip.i("str:" + str);
        this.commandTimeout = timeoutSeconds;
        this.encryptPayload = str;
        // The type and key are sent as two hex digits each by adding a leading "0", so they are
        // expected to be single digits.
        this.pendingData2 = "0" + type;
        this.pendingData = "0" + key;
        dispatchBusinessMode(BusinessMode.BusinessMode_DO_EncryptData);
    }

    /**
     * This relies on eccPublicKeyData holding hex after parseDerBitString. The data needs at least
     * 2 hex chars, or substring throws. It dispatches without the device-present check.
     */
    private void updateServerEccPublicKey(String publicKeyData, String id, String curveId) {
        parseDerBitString(publicKeyData);
        // The first byte, which is two hex chars, is split off and goes back in after curveId.
        String dataPrefix = eccPublicKeyData.substring(0, 2);
        eccPublicKeyData = eccPublicKeyData.substring(2);
        // The length is a byte count, not a character count: 130 hex chars give 65.
        String lenStr = Util.byteArray2Hex(Util.IntToHex2(eccPublicKeyData.length() / 2));
        Tip.i("len = " + lenStr);
        // The final layout is id, curveId, the split-off first byte, the length, then the
        // remaining key bytes.
        eccPublicKeyData = id + curveId + dataPrefix + lenStr + eccPublicKeyData;
        dispatchBusinessMode(BusinessMode.BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY);
    }

    private void getDeviceEccPublicKey(String str, String index) {
        if (!checkPosExistFlag()) {
            return;
        }
        // The request is str, then index, then a fixed "04", and it is carried in appVersion.
        appVersion = str + index + "04";
        this.dispatchBusinessMode(BusinessMode.BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY);
    }
}
