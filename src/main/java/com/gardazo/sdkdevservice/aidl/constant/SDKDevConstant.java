/*
 * Defines only fixed values: the int and String codes for scanning, printing, serial ports, LEDs,
 * keys, cards, readers and EMV, each kind in its own nested holder class of static final fields.
 * The one exception is EmvMessageType, an enum that pairs each EMV message code with display text.
 * Groups reuse the same small numbers, such as 0, 1 and -1, so an int has meaning only alongside
 * the group it came from. Nothing here checks input, so a number outside a group simply matches
 * none of its constants.
 */
package com.gardazo.sdkdevservice.aidl.constant;

/**
 * Each field here and in the nested holders is a primitive or String set by a constant expression.
 * Java copies such values into every class that reads them, so a changed number or VERSION reaches
 * callers only once those callers are recompiled.
 */
public class SDKDevConstant {
    public static final String VERSION = "1.0.4";
    public static final String SERVICE_ACTION_NAME = "com.gardazo.SDKDevService";
    /**
     * This package name is not this class's own Java package, com.gardazo.sdkdevservice, so
     * neither can be derived from the other.
     */
    public static final String SERVICE_PACKAGE_NAME = "com.gardazo.sdkservice";

    public static class ScanLib {
        public static final int HUAWEI = 0;
        public static final int ZXING = 1;
    }

    /**
     * Each SUB_CA entry is its non-SUB_CA counterpart plus 14, e.g. RKI_KDH 132 becomes
     * RKI_KDH_SUB_CA 146. AUTH_KRD and AUTH_KDH have no SUB_CA entry.
     */
    public static class SecCertType {
        public static final int MFG = 0;
        public static final int CUS_ROOT = 49;
        public static final int AUTH_KRD = 129;
        public static final int AUTH_KDH = 130;
        public static final int RKI_KRD = 131;
        public static final int RKI_KDH = 132;
        public static final int LKI_KRD = 133;
        public static final int LKI_KDH = 134;
        public static final int RKI_KRD_SUB_CA = 145;
        public static final int RKI_KDH_SUB_CA = 146;
        public static final int LKI_KRD_SUB_CA = 147;
        public static final int LKI_KDH_SUB_CA = 148;
    }

    /**
     * Each value equals the SecCertType field of the same name (129, 131, 133), so a number from
     * one group matches the same-named entry in the other only while both are kept equal.
     */
    public static class SecKeyType {
        public static final int AUTH_KRD = 129;
        public static final int RKI_KRD = 131;
        public static final int LKI_KRD = 133;
    }

    public static class ScanResultType {
        public static final int STRING = 0;
        public static final int BYTEARRAY = 1;
    }

    public static class CameraId {
        public static final int BACK = 0;
        public static final int FRONT = 1;
    }

    public static class HashType {
        public static final int SHA1 = 0;
        public static final int SHA256 = 1;
        public static final int SHA512 = 2;
        public static final int MD5 = 3;
    }

    /**
     * Numbering starts at 1, so 0 matches no padding type, unlike most groups here where 0 is the
     * first entry.
     */
    public static class PaddingType {
        public static final int PKCS1 = 1;
        public static final int SSLV23 = 2;
        public static final int NONE = 3;
        public static final int PKCS1_OEAP = 4;
        public static final int X931 = 5;
        public static final int PKCS1_PSS = 6;
    }

    public static class LogLevel {
        public static final int NONE = 0;
        public static final int ERROR = 1;
        public static final int WARN = 2;
        public static final int INFO = 3;
        public static final int DEBUG = 4;
        public static final int VERBOSE = 5;
    }

    /**
     * These are codes, not counts: STOPBITS_1_5 is 3 rather than 1.5, and only STOPBITS_1 and
     * STOPBITS_2 equal the count they name.
     */
    public static class SerialPortStopBits {
        public static final int STOPBITS_1 = 1;
        public static final int STOPBITS_2 = 2;
        public static final int STOPBITS_1_5 = 3;
    }

    public static class SerialPortParity {
        public static final int PARITY_NONE = 0;
        public static final int PARITY_ODD = 1;
        public static final int PARITY_EVEN = 2;
        public static final int PARITY_MARK = 3;
        public static final int PARITY_SPACE = 4;
    }

    /**
     * Unlike the stop-bit codes, each value equals the number of data bits it names, 5 through 8.
     */
    public static class SerialPortDataBits {
        public static final int DATABITS_5 = 5;
        public static final int DATABITS_6 = 6;
        public static final int DATABITS_7 = 7;
        public static final int DATABITS_8 = 8;
    }

    public static class M1PwdType {
        public static final int KEYA = 0;
        public static final int KEYB = 1;
    }

    /**
     * Zero is success, CARD_EXIST and CARD_CONFLICT are positive, and the rest are negative. A
     * test of code != SUCCESS catches all six other values, while code < 0 lets the two positive
     * ones through.
     */
    public static class ResultCode {
        public static final int CARD_CONFLICT = 2;
        public static final int CARD_EXIST = 1;
        public static final int SUCCESS = 0;
        public static final int FAILURE = -1;
        public static final int INVALID_PARA = -2;
        public static final int CANCEL = -3;
        public static final int TIMEOUT =  -4;
    }

    public static class PrinterMode {
        public static final int NORMAL = 0;
        public static final int BLACK_LABEL = 1;
        public static final int RECYCLE_PAPER = 2;
        public static final int NOT_CHECK_PAPER = 3;
    }

    /**
     * Shares 0, -1, -2 and -4 with ResultCode under the same names, but -3 is FAULT here and
     * CANCEL there, and -5 to -8 exist only here, so a printer code must be read through this
     * class.
     */
    public static class PrinterState {
        public static final int CONNECTED = 1;
        public static final int SUCCESS = 0;
        public static final int FAILURE = -1;
        public static final int INVALID_PARA = -2;
        public static final int FAULT = -3;
        public static final int TIMEOUT =  -4;
        public static final int DISCONNECTED = -5;
        public static final int NO_PAPER = -6;
        public static final int OVER_TEMP = -7;
        public static final int COVER_OPEN = -8;
    }

    public static class PrinterFont {
        public static final int SMALL = 0;
        public static final int MEDIUM = 1;
        public static final int LARGE = 2;
    }

    public static class PrinterAlign {
        public static final int LEFT = 0;
        public static final int CENTER = 1;
        public static final int RIGHT = 2;
    }

    public static class PrinterType {
        public static final int INTERNAL = 0;
        public static final int RS232 = 1;
        public static final int WIFI = 2;
    }

    /**
     * Each color owns one bit, so colors combine with bitwise OR into distinct masks, e.g. BLUE |
     * RED = 0x01 | 0x08 = 0x09. A mask is tested with (mask & GREEN) != 0.
     */
    public static class LedColor {
        public static final int BLUE = 0x01;
        public static final int YELLOW = 0x02;
        public static final int GREEN = 0x04;
        public static final int RED = 0x08;
        /**
         * 0xFF sets all eight low bits: the four color bits plus four that no color here uses.
         */
        public static final int ALL = 0xFF;
    }

    public static class MacMode {
        public static final int X99 = 0;
        public static final int X919 = 1;
    }

    public static class DukptKeyUsage {
        public static final int KEY_ENC = 0;
        public static final int PIN_ENC = 1;
        public static final int MAC_REQ = 2;
        public static final int MAC_RES = 3;
        public static final int MAC_BOTH = 4;
        public static final int DATA_ENC = 5;
        public static final int DATA_DEC = 6;
        public static final int DATA_BOTH = 7;
    }

    public static class DukptKeyId {
        public static final int IPEK = 0x01;
        public static final int BDK = 0x02;
    }

    public static class DukptKeyType {
        public static final int DEF = 0;
        public static final int EMV = 1;
        public static final int TRK = 2;
    }

    public static class MkskKeyType {
        public static final int TLK = 0x00;
        public static final int TMK = 0x01;
        public static final int PEK = 0x02;
        public static final int MAK = 0x03;
        public static final int TEK = 0x04;
        public static final int TDK = 0x05;
    }

    public static class KeyMode {
        public static final int DES = 0;
        public static final int TDES2 = 1;
        public static final int TDES3 = 2;
        public static final int SM4 = 3;
        public static final int AES128 = 4;
        public static final int AES192 = 5;
        public static final int AES256 = 6;
        public static final int TDEA2 = 7;
        public static final int TDEA3 = 8;
    }

    public static class InjectMode {
        public static final int MKSK_PLAIN = 0;
        public static final int MKSK_CIPHER = 1;
        public static final int TR31 = 2;
        public static final int RSA = 3;
        public static final int DUKPT_PLAIN = 4;
        public static final int DUKPT_CIPHER = 5;
        public static final int ECDH = 6;
    }

    public static class CryptoMode {
        public static final int ECB = 0;
        public static final int CBC = 1;
    }

    public static class KeyState {
        public static final int NONE = 0;
        public static final int INJECTED = 1;
        public static final int REMOVED = 2;
    }

    public static class KeyStruct {
        public static final int DUKPT = 0;
        public static final int MKSK = 1;
    }

    public static class KeyboardMode {
        public static final int FIXED = 0;
        public static final int RANDOM = 1;
    }

    public static class RfcType {
        public static final int TYPEAB = 0;
        public static final int TYPEA = 1;
        public static final int TYPEB = 2;
        public static final int M1 = 3;
    }

    public static class IccType {
        public static final int CPUCARD = 0;
        public static final int SLE44X2 = 1;
        public static final int SLE44X8 = 2;
        public static final int AT88SC102 = 3;
        public static final int AT88SC1604 = 4;
        public static final int AT88SC1608 = 5;
        public static final int AT88SC153 = 6;
        public static final int AT24C01 = 7;
        public static final int AT24C02 = 8;
        public static final int AT24C04 = 9;
        public static final int AT24C08 = 10;
        public static final int AT24C16 = 11;
        public static final int AT24C33 = 12;
        public static final int AT24C64 = 13;
    }

    public static class MagType {
        public static final int NORMAL = 0;
        public static final int JIS = 1;
    }

    /**
     * PSAM slots are zero-based, PSAMn being n - 1, e.g. PSAM3 = 2; USERCARD follows at 4, and
     * INRF and the EXRF_ entries take 5 to 9.
     */
    public static class CardSlot {
        public static final int PSAM1 = 0;
        public static final int PSAM2 = 1;
        public static final int PSAM3 = 2;
        public static final int PSAM4 = 3;
        public static final int USERCARD = 4;
        public static final int INRF = 5;
        public static final int EXRF_COM1 = 6;
        public static final int EXRF_COM2 = 7;
        public static final int EXRF_COM3 = 8;
        public static final int EXRF_USB = 9;
    }

    /**
     * Codes are unique, but texts repeat: APPROVED, ONLINE_APPROVED_B0, OFFLINE_APPROVED_30 and
     * ONLINE_APPROVED_32 all read "Approved", and ERROR_OTHER_CARD and TERMINATE both read
     * "Terminate". A code therefore identifies its constant, while a text does not.
     */
    public enum EmvMessageType {
        APPROVED(0x03, "Approved"),
        CARD_ERROR(0x06, "CARD ERROR"),
        DECLINED(0x07, "Declined"),
        Enter_PIN(0x09, "Please enter your PIN"),
        PROCESSING_ERROR(0x0F, "Processing Error"),
        REMOVE_CARD(0x10, "Please Remove Card"),
        WELCOME(0x14, "Welcome"),
        PRESENT_CARD(0x15, "Please Present Card"),
        PROCESSING(0x16, "Processing"),
        CARD_READ_OK(0x17, "Card Read OK, Please Remove The Card"),
        INSERT_OR_SWIPE_CARD(0x18, "use another interface or insert/swipe the card"),
        MULTIPLE_CARD(0x19, "Please Present One Card Only"),
        APPROVED_SIGN(0x1A, "Approved, please sign"),
        AUTHORISING_PLEASE_WAIT(0x1B, "Authorizing, Please Wait"),
        ERROR_OTHER_CARD(0x1C, "Terminate"),
        INSERT_CARD(0x1D, "Please Insert Card"),
        CLEAR_DISPLAY(0x1E, ""),
        SEE_PHONE(0x20, "Please See Phone"),
        TRY_AGAIN(0x21, "Try again"),
        GPO_6987(0x22, "Please authenticate yourself to your device and try again"),
        DECLINED_EXP_DATE(0x71, "Card Expired, Declined"),
        ONLINE_REQUEST_EXP_DATE(0x72, "Card Expired, Online Request"),
        DECLINED_BLACK_LIST(0x73, "Black List Card, Declined"),
        DELAY_AUTH(0xA1, "Delayed Authorization"),
        PRESENT_CARD_AGAIN(0xA2, "Present Card Again"),
        ONLINE_APPROVED_B0(0xB0, "Approved"),
        ONLINE_DECLINED_B1(0xB1, "Declined"),
        TIMEOUT(0xB2, "Timeout"),
        USER_CANCEL(0xB3, "User Cancel"),
        /**
         * Declaration order does not follow code order: NA (0xFF) sits before the 0x30–0x39
         * entries. ordinal() therefore cannot stand in for getCode(), and finding a constant by
         * code means scanning values() and comparing getCode(), since the enum offers no such
         * lookup.
         */
        NA(0xFF, ""),
        OFFLINE_APPROVED_30(0x30, "Approved"),
        OFFLINE_DECLINED_31(0x31, "Declined"),
        ONLINE_APPROVED_32(0x32, "Approved"),
        ONLINE_DECLINED_33(0x33, "Declined"),
        OFFLINE_APPROVED_34(0x34, "Unable to go Online, Approved"),
        OFFLINE_DECLINED_35(0x35, "Unable to go Online, Declined"),
        TRY_ANOTHER_FACE(0x36, "Try Another Interface"),
        TERMINATE(0x37, "Terminate"),
        NOT_ALLOWED(0x38, "Not Allowed"),
        NOT_ACCEPTED(0x39, "Not Accepted"),
        ONLINE_REQUEST_SIMPLE(0xF0, "Simple, Online Request"),
        PIN_SUCCESS(0xF1, "PIN Success"),
        PIN_FAILED(0xF2, "PIN Failed"),
        LAST_TRY_TO_ENTER_PIN(0xF3, "Last Try to Enter PIN"),
        ;

        /**
         * Runs once for each constant when the enum is initialized, and no method here changes
         * code or message afterwards.
         */
        private EmvMessageType(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        /**
         * Every code fits in one unsigned byte, 0x03 to 0xFF, so a signed byte must be masked with
         * & 0xFF before comparing. For example, (byte) 0xB2 is -78, and -78 & 0xFF gives back 178
         * = 0xB2.
         */
        private int code;

        public String getMessage() {
            return message;
        }

        private String message;


    }

    /**
     * SUCCESS is 0x00, and the other results count down from 0xFF to 0xFA, so read as signed bytes
     * they are -1 to -6 (FAILURE -1, REFER_OFFLINE -6). Mask a byte with & 0xFF before comparing
     * it with these ints.
     */
    public static class EmvCallbackResult {
        public static final int SUCCESS = 0x00;
        public static final int FAILURE = 0xFF;
        public static final int CANCEL = 0xFE;
        public static final int NO_PINPAD = 0xFD;
        public static final int BYPASS = 0xFC;
        public static final int REFER_DECLINED = 0xFB;
        public static final int REFER_OFFLINE = 0xFA;
    }

    /**
     * Unlike most groups these are byte fields, 0 to 4. They widen to int unchanged, so they
     * compare equal to int codes 0 to 4.
     */
    public static class EmvAuthResult {
        public static final byte OFFLINE_DECLINED = 0;
        public static final byte OFFLINE_APPROVED = 1;
        public static final byte REQUEST_ONLINE = 2;
        public static final byte ONLINE_DECLINED = 3;
        public static final byte ONLINE_APPROVED = 4;
    }

    /**
     * The first five values equal ResultCode's SUCCESS, FAILURE, INVALID_PARA, CANCEL and TIMEOUT
     * (0 down to -4); from -5 on the codes run without gaps to -25.
     */
    public static class EmvTransResult {
        public static final int EMV_SUCCESS = 0;
        public static final int EMV_FAILURE = -1;
        public static final int EMV_INVALID_PARA = -2;
        public static final int EMV_CANCEL = -3;
        public static final int EMV_TIMEOUT = -4;
        public static final int EMV_RESET_ERR = -5;
        public static final int EMV_CMD_ERR = -6;
        public static final int EMV_CARD_BLOCK = -7;
        public static final int EMV_RSP_ERR = -8;
        public static final int EMV_APP_BLOCK = -9;
        public static final int EMV_NO_APP = -10;
        public static final int EMV_DATA_ERR = -11;
        public static final int EMV_NOT_ACCEPT = -12;
        public static final int EMV_DECLINED = -13;
        public static final int EMV_ABORT = -14;
        public static final int EMV_CAPK_EXP = -15;
        public static final int EMV_RSP_6985 = -16;
        public static final int EMV_RSP_6987 = -17;
        public static final int EMV_HASH_ERR = -18;
        public static final int EMV_NO_PINPAD = -19;
        public static final int EMV_PIN_BYPASS = -20;
        public static final int EMV_USE_OTHER_INTERFACE = -21;
        public static final int EMV_FALLBACK = -22;
        public static final int EMV_BLACK_LIST = -23;
        public static final int EMV_CARD_CONFLICT = -24;
        public static final int EMV_CARD_EXP = -25;
    }

    public static class EmvAppPath {
        public static final int FULL = 0;
        public static final int MSD = 1;
        public static final int SIMPLE = 2;
        public static final int QUICCS = 3;
        public static final int UPCARD = 4;
        public static final int EPCARD = 5;
        public static final int PAYWAVE = 6;
        public static final int DPAS = 7;
        public static final int PAYPASS = 8;
        public static final int AMEX = 9;
        public static final int JSPEEDY = 10;
        public static final int RUPAY = 11;
        public static final int INTERAC = 12;
        public static final int PURE = 13;
        public static final int MIRPS = 14;
        public static final int BANCOMAT = 15;
    }

    /**
     * These are this group's own codes, distinct from the EmvTransID field of the same name, e.g.
     * CASHBACK is 0x04 here and 0x09 in EmvTransID.
     */
    public static class EmvTransType {
        public static final int GOODS = 0x01;
        public static final int SERVICE = 0x02;
        public static final int CASH = 0x03;
        public static final int CASHBACK = 0x04;
        public static final int INQUIRY = 0x05;
        public static final int TRANSFER = 0x06;
        public static final int ADMIN = 0x07;
        public static final int CASHDEPOSIT = 0x08;
        public static final int PAYMENT = 0x09;
        public static final int CARD_TRANS_LOG = 0x0A;
        public static final int SALE = 0x0B;
        public static final int PRE_AUTH = 0x0C;
        public static final int CANCEL = 0x0D;
        public static final int EC_BALANCE = 0x0E;
        public static final int EC_LOAD_LOG = 0x0F;
        public static final int EC_LOAD_SPECIFIED = 0x10;
        public static final int EC_LOAD_NON_SPECIFIED = 0x11;
        public static final int EC_LOAD_CASH = 0x12;
        public static final int EC_VOID_LOAD_CASH = 0x13;
        public static final int REFUND = 0x14;
        public static final int SALE_NEW = 0x15;
        public static final int LOAD_CASH_NON_LEGACY = 0x16;
        public static final int LOAD_CASH_LEGACY = 0x17;
        public static final int UPDATE_BALANCE = 0x18;
        public static final int UPDATE_PIN = 0x19;
        public static final int CUSTOMIZE = 0x20;
    }

    /**
     * Names match EmvTransType, but several names share a value. GOODS, SERVICE, CARD_TRANS_LOG,
     * SALE, EC_BALANCE, EC_LOAD_LOG and CUSTOMIZE are all 0x00, and CANCEL and REFUND are both
     * 0x20, so an ID alone cannot be mapped back to one transaction type.
     */
    public static class EmvTransID {
        public static final int GOODS = 0x00;
        /**
         * Java rejects two case labels with equal values, so a switch cannot list both GOODS and
         * SERVICE, or any other pair that shares a value.
         */
        public static final int SERVICE = 0x00;
        public static final int CASH = 0x01;
        public static final int CASHBACK = 0x09;
        public static final int INQUIRY = 0x31;
        public static final int TRANSFER = 0x40;
        public static final int ADMIN = 0x66;
        public static final int CASHDEPOSIT = 0x21;
        public static final int PAYMENT = 0x50;
        public static final int CARD_TRANS_LOG = 0x00;
        public static final int SALE = 0x00;
        public static final int PRE_AUTH = 0x03;
        public static final int CANCEL = 0x20;
        public static final int EC_BALANCE = 0x00;
        public static final int EC_LOAD_LOG = 0x00;
        public static final int EC_LOAD_SPECIFIED = 0x60;
        public static final int EC_LOAD_NON_SPECIFIED = 0x62;
        public static final int EC_LOAD_CASH = 0x63;
        public static final int EC_VOID_LOAD_CASH = 0x17;
        public static final int REFUND = 0x20;
        public static final int SALE_NEW = 0x02;
        public static final int LOAD_CASH_NON_LEGACY = 0x33;
        public static final int LOAD_CASH_LEGACY = 0x28;
        public static final int UPDATE_BALANCE = 0x29;
        public static final int UPDATE_PIN = 0x05;
        public static final int CUSTOMIZE = 0x00;
    }

    public static class EmvAmountType {
        public static final int AUTH = 0;
        public static final int OTHER = 1;
    }

    public static class EmvPinType {
        public static final int ONLINE = 0x00;
        public static final int OFFLINE = 0x01;
        public static final int ONLINE_OLD = 0x02;
        public static final int ONLINE_NEW = 0x03;
    }

    /**
     * UNKNOWN is zero and each reader owns one bit, so types combine with OR, e.g. MAG | ICC | RFC
     * = 0x07, and are tested with &. A value of 0 has no reader bit set.
     */
    public static class ReaderType {
        public static final int UNKNOWN = 0x00;
        public static final int MAG = 0x01;
        public static final int ICC = 0x02;
        public static final int RFC = 0x04;
    }

    public static class DeviceType {
        public static final int INTERNAL = 0;
        public static final int EXTERNAL = 1;
    }
}
