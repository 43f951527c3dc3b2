package com.pos.sdk.emvcore;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.List;

/**
 * CMD_GPO_FILTER and CMD_SELECT_APPLICATION share 0x10, and CMD_READ_RECORD_FILTER and
 * CMD_READ_RECORD share 0x11. The number alone does not say which of a pair is meant. A Java
 * switch cannot list both members of a pair as case labels, because duplicate case constants do
 * not compile.
 */
public class POIEmvCoreManager {

    private static final String TAG = "POIEmvCoreManager";

    /**
     * Device number: EMV mode (ICC/PICC/MSR)
     */
    public static final int DEVICE_CONTACT = 1;
    /**
     * Device number: Contactless mode (PICC/MSR)
     */
    public static final int DEVICE_CONTACTLESS = 2;
    /**
     * Device number: magnetic mode (MSR)
     */
    public static final int DEVICE_MAGSTRIPE = 4;
     /**
     * Device number: contactless mifare classic card
     */
    public static final int DEVICE_MIFARE_CLASSIC = 0x08;
    /**
     * Device number: contactless mifare ultralight card
     */
    public static final int DEVICE_MIFARE_ULTRALIGHT = 0x10;
    /**
     * Device number: contactless mifare plus card
     */
    public static final int DEVICE_MIFARE_PLUS = 0x20;
    /**
     * Device number: contactless mifare desfire card
     */
    public static final int DEVICE_MIFARE_DESFIRE = 0x40;
    /**
     * Device number: VICC
     */
    public static final int DEVICE_VICC = 0x80;
    /**
     * Transaction Type: Goods
     */
    public static final int EMV_GOODS = 0x01;
    /**
     * Transaction Type: Service
     */
    public static final int EMV_SERVICE = 0x02;
    /**
     * Transaction Type: Cash
     */
    public static final int EMV_CASH = 0x03;
    /**
     * Transaction Type: Cash Back
     */
    public static final int EMV_CASHBACK = 0x04;
    /**
     * transactionType: Inner Transfer
     */
    public static final int EMV_TRANSFER = 0x05;
    /**
     * Transaction Type: Card payment
     */
    public static final int EMV_PAYMENT = 0x06;
    /**
     * Transaction Type: Manage
     */
    public static final int EMV_ADMINISTRATIVE = 0x07;
    /**
     * Transaction Type: Delivery
     */
    public static final int EMV_DISBURSEMENT = 0x08;
    /**
     * Transaction Type: Refund
     */
    public static final int EMV_REFUND = 0x09;
    /**
     * Transaction Type: Deposit
     */
    public static final int EMV_DEPOSIT = 0x0A;
    /**
     * Transaction Type: Inquiry
     */
    public static final int EMV_INQUIRY = 0x0B;
    /**
     * Transaction Type: Add Money
     */
    public static final int EMV_MONEY_ADD = 0x0C;
    /**
     * Transaction Type: Balance Inquiry
     */
    public static final int EMV_BALANCE_ENQUIRY = 0x0D;
    /**
     * Transaction Type: Modify Balance
     */
    public static final int EMV_BALANCE_UPDATE = 0x0E;
    /**
     * Transaction Type: Invalid
     */
    public static final int EMV_VOID = 0x0F;
    /**
     * Transaction Type: Create Service
     */
    public static final int EMV_SERVICE_CREATION = 0x10;
    /**
     * Card Type: Not specified
     */
    public static final int EMV_CARD_NOT = 0x00;
    /**
     * Card Type: Visa card
     */
    public static final int EMV_CARD_VISA = 0x01;
    /**
     * Card Type: Unionpay card
     */
    public static final int EMV_CARD_UNIONPAY = 0x02;
    /**
     * Card Type: Mastercard
     */
    public static final int EMV_CARD_MASTERCARD = 0x03;
    /**
     * cardType: Discover card
     */
    public static final int EMV_CARD_DISCOVER = 0x04;
    /**
     * Card Type: AMEX card
     */
    public static final int EMV_CARD_AMEX = 0x05;
    /**
     * Card Type: JCB card
     */
    public static final int EMV_CARD_JCB = 0x06;
    /**
     * Card Type: mir card
     */
    public static final int EMV_CARD_MIR = 0x07;
    /**
     * Card Type: rupay card
     */
    public static final int EMV_CARD_RUPAY = 0x08;
    /**
     * Card Type: pure card
     */
    public static final int EMV_CARD_PURE = 0x09;
    /**
     * Card Type: interac card
     */
    public static final int EMV_CARD_INTERAC = 0x0A;
    /**
     * Card Type: eftpos card
     */
    public static final int EMV_CARD_EFTPOS = 0x0B;
    /**
     * Get EMV/PayPass/VISA kernel library version: kernel library
     */
    public static final int GET_LIB_VERSION = 0x00;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: Basic EMV
     */
    public static final int GET_VERSION_EMV = 0x01;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: Visa extended kernel
     */
    public static final int GET_VERSION_VISA = 0x02;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: UnionpayCardRollback
     */
    public static final int GET_VERSION_UNIONPAY = 0x03;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: Mastercard (Paypass).
     */
    public static final int GET_VERSION_MASTERCARD = 0x04;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: Discover
     */
    public static final int GET_VERSION_DISCOVER = 0x05;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: ExpressPay
     */
    public static final int GET_VERSION_AMEX = 0x06;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: JCB
     */
    public static final int GET_VERSION_JCB = 0x07;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: MIR
     */
    public static final int GET_VERSION_MIR = 0x08;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: RUPAY
     */
    public static final int GET_VERSION_RUPAY = 0x09;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: APPLE
     */
    public static final int GET_VERSION_APPLE = 0x10;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: Pure
     */
    public static final int GET_VERSION_PURE = 0x0A;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: Interac
     */
    public static final int GET_VERSION_INTERAC = 0x0B;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: EFTPOS
     */
    public static final int GET_VERSION_EFTPOS = 0x0C;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: contact card layer
     */
    public static final int GET_VERSION_L1 = 0x0D;
    /**
     * Gets EMV/PayPass/VISA kernel library versions: contactless card layer
     */
    public static final int GET_VERSION_CL1 = 0x0E;
    /**
     * Ordinary application selection
     */
    public static final int CMD_TRY_OTHER_APPLICATION = 0x00;
    /**
     * amount configuration
     */
    public static final int CMD_AMOUNT_CONFIG = 0x01;
    /**
     * Issuer recommended intervention.
     */
    public static final int CMD_ISSUER_REFERRAL = 0x02;
    /**
     * GPO command is allowed to filter. If the GPO command is not allowed to be sent, the transaction is terminated and the corresponding result is returned.
     */
    public static final int CMD_GPO_FILTER = 0x10;
    /**
     * Disable the issuance of read record commands.
     */
    public static final int CMD_READ_RECORD_FILTER = 0x11;
    /**
     * Card selection application before/card selection application after the command of Contact process, support cancellation
     */
    public static final int CMD_SELECT_APPLICATION = 0x10;
    /**
     * Read the record command before sending it to the card
     */
    public static final int CMD_READ_RECORD = 0x11;
    /**
     * GAC1 command (Generate AC1 command) before and after
     */
    public static final int CMD_GAC1 = 0x12;
    /**
     * GAC2 (Generate AC2 Command) commands before and after
     */
    public static final int CMD_GAC2 = 0x13;
    /**
     * PPSE Select Supporting Command Interception, support Cancel
     */
    public static final int CMD_SELECT_KERNEL = 0x20;
    /**
     * Contactless process , kernel selection application AID Command filtering.
     */
    public static final int CMD_SELECT_AFTER = 0x30;
    /**
     * After the kernel is selected, the GPO command of the contactless process is filtered.
     */
    public static final int CMD_GPO_BEFORE = 0x31;
    /**
     * Successful card reading.
     */
    public static final int CMD_CARD_READ_SUCCESS = 0x40;
    /**
     * EMV kernel APDU command log
     */
    public static final int CMD_APDU_CMD_LOG = 0x41;
    /**
     * EMV kernel APDU response log
     */
    public static final int CMD_APDU_RESP_LOG = 0x42;
    /**
     *EMV kernel log
     */
    public static final int CMD_KERNEL_LOG = 0x43;
    /**
     * Plain pin
     */
    public static final int PIN_PLAIN_PIN = 0;
    /**
     * online pin
     */
    public static final int PIN_ONLINE_PIN = 1;
    /**
     * offline pin
     */
    public static final int PIN_ENCIPHER_PIN = 2;

    /**
     * Created eagerly when the class loads. The constructor does no service lookup, so creating
     * the instance does not depend on the service being present. No code in this class reassigns
     * the field.
     */
    private static POIEmvCoreManager instance = new POIEmvCoreManager();

    /**
     * Private, so getDefault() is the only way to obtain the instance.
     */
    private POIEmvCoreManager() {
    }

    public static POIEmvCoreManager getDefault() {
        return instance;
    }

    /**
     * Looked up again on every call and never cached. Each method therefore reaches whichever
     * binder is registered under this name at that moment, including one registered after the
     * service restarts.
     */
    private IPosEmvCore getService() {
        return IPosEmvCore.Stub.asInterface(ServiceManager.getService("com.pos.service.emvcore"));
    }

    /**
     * Returns the service's status code, or 255 when the call raises RemoteException. If the
     * service itself answers 255, the caller sees the same value and cannot tell the two apart.
     */
    public int EmvSetAid(PosEmvAid aid) {
        try {
            return getService().EmvSetAid(aid);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * A new, empty Bundle is sent, so no selection criteria are passed from this side.
     */
    public int EmvDeleteAid() {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvDeleteAid(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Returns null when the call raises RemoteException, so callers must check for null before
     * iterating.
     */
    public List<PosEmvAid> EmvGetAid() {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvGetAid(bundle);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Same contract as EmvSetAid: the service's status code, or 255 on RemoteException.
     */
    public int EmvSetCapk(PosEmvCapk capk) {
        try {
            return getService().EmvSetCapk(capk);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Sends a new, empty Bundle, as EmvDeleteAid does.
     */
    public int EmvDeleteCapk() {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvDeleteCapk(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Returns null on RemoteException, so callers must check for null before iterating.
     */
    public List<PosEmvCapk> EmvGetCapk() {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvGetCapk(bundle);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Status code from the service, or 255 on RemoteException.
     */
    public int EmvSetExceptionFile(PosEmvExceptionFile exceptionFile) {
        try {
            return getService().EmvSetExceptionFile(exceptionFile);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Sends a new, empty Bundle, so no selection criteria are passed from this side.
     */
    public int EmvDeleteExceptionFile() {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvDeleteExceptionFile(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Returns null on RemoteException, so callers must check for null before iterating.
     */
    public List<PosEmvExceptionFile> EmvGetExceptionFile() {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvGetExceptionFile(bundle);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Status code from the service, or 255 on RemoteException.
     */
    public int EmvSetRevocationIPK(PosEmvRevocationIPK revocationIPK) {
        try {
            return getService().EmvSetRevocationIPK(revocationIPK);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Sends a new, empty Bundle, so no selection criteria are passed from this side.
     */
    public int EmvDeleteRevocationIPK() {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvDeleteRevocationIPK(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Returns null on RemoteException, so callers must check for null before iterating.
     */
    public List<PosEmvRevocationIPK> EmvGetRevocationIPK() {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvGetRevocationIPK(bundle);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * type and bundle reach the service exactly as the caller supplies them, with no range check
     * here. The EmvTerminalConstraints TYPE_ and SETTINGS_ codes are the values this file
     * documents for selecting a parameter set.
     */
    public int EmvSetTerminal(int type, Bundle bundle) {
        try {
            return getService().EmvSetTerminal(type, bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Returns an int status only. A value of 255 is also what a RemoteException produces.
     */
    public int EmvGetTerminal(int type, Bundle bundle) {
        try {
            return getService().EmvGetTerminal(type, bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * type and bundle are passed on as given. Use the EmvDrlConstraints type codes here, not the
     * terminal ones.
     */
    public int EmvSetDRL(int type, Bundle bundle) {
        try {
            return getService().EmvSetDRL(type, bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Only type selects what to delete. The Bundle sent with it is always new and empty.
     */
    public int EmvDeleteDRL(int type) {
        try {
            Bundle bundle = new Bundle();
            return getService().EmvDeleteDRL(type, bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Returns an int status, or 255 on RemoteException.
     */
    public int EmvGetDRL(int type, Bundle bundle) {
        try {
            return getService().EmvGetDRL(type, bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    public int EmvSetService(Bundle bundle) {
        try {
            return getService().EmvSetService(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Unlike the parameterless delete methods, this one sends the caller's Bundle rather than an
     * empty one.
     */
    public int EmvDeleteService(Bundle bundle) {
        try {
            return getService().EmvDeleteService(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    public int EmvGetService(Bundle bundle) {
        try {
            return getService().EmvGetService(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * The Bundle is passed as given. AppleTerminalConstraints holds the keys and values defined
     * for Apple settings.
     */
    public int AppleSetTerminal(Bundle bundle) {
        try {
            return getService().AppleSetTerminal(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    public int AppleGetTerminal(Bundle bundle) {
        try {
            return getService().AppleGetTerminal(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    public int AppleSetMerchant(Bundle bundle) {
        try {
            return getService().AppleSetMerchant(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Sends a new, empty Bundle, so no merchant selection is passed from this side.
     */
    public int AppleDeleteMerchant() {
        try {
            Bundle bundle = new Bundle();
            return getService().AppleDeleteMerchant(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    public int AppleGetMerchant(Bundle bundle) {
        try {
            return getService().AppleGetMerchant(bundle);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Returns "" on RemoteException, so an empty result from the service cannot be told apart from
     * a failed call.
     */
    public String EmvGetChecksum(int type) {
        try {
            return getService().EmvGetChecksum(type);
        } catch (RemoteException e) {
            return "";
        }
    }

    /**
     * type takes GET_LIB_VERSION or one of the GET_VERSION_ codes, where Apple is 0x10. Returns ""
     * on RemoteException, with the same ambiguity as EmvGetChecksum.
     */
    public String EmvGetVersion(int type) {
        try {
            return getService().EmvGetVersion(type);
        } catch (RemoteException e) {
            return "";
        }
    }

    /**
     * The listener is handed to the service together with the start data. A result of 255 means
     * either that this call raised RemoteException or that the service returned 255.
     */
    public int startTransaction(Bundle data, IPosEmvCoreListener listener) {
        try {
            return getService().startTransaction(data, listener);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Both key indexes are forwarded as given, with no range check here.
     */
    public int startTransactionWithKeyIndex(Bundle data, IPosEmvCoreListener listener, int trackDataKeyIndex,
                                            int pinKeyIndex) {
        try {
            return getService().startTransactionWithKeyIndex(data, listener, trackDataKeyIndex, pinKeyIndex);
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * Status from the service, or 255 on RemoteException.
     */
    public int stopTransaction() {
        try {
            return getService().stopTransaction();
        } catch (RemoteException e) {
            return 255;
        }
    }

    /**
     * A RemoteException is swallowed here, so the caller gets no sign that the selection did not
     * reach the service. The three onSet methods below behave the same way.
     */
    public void onSetSelectResponse(int select) {
        try {
            getService().onSetSelectResponse(select);
        } catch (RemoteException e) {
        }
    }

    public void onSetCardInfoResponse(Bundle bundle) {
        try {
            getService().onSetCardInfoResponse(bundle);
        } catch (RemoteException e) {
        }
    }

    public void onSetPinResponse(Bundle bundle) {
        try {
            getService().onSetPinResponse(bundle);
        } catch (RemoteException e) {
        }
    }

    public void onSetOnlineResponse(Bundle bundle) {
        try {
            getService().onSetOnlineResponse(bundle);
        } catch (RemoteException e) {
        }
    }

    /**
     * The tag array is passed as given. Returns null on RemoteException, so callers must check
     * before reading the bytes.
     */
    public byte[] getKernel(String[] tags) {
        try {
            return getService().getKernel(tags);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * The TLV bytes are passed without parsing or a length check, and a RemoteException is
     * swallowed.
     */
    public void setKernel(byte[] tlv) {
        try {
            getService().setKernel(tlv);
        } catch (RemoteException e) {
        }
    }

    /**
     * Bundle keys PROTOCOL, CAPABILITY and DATA, the int values for the first two, and TLV tag
     * strings. Tags are hex text with two characters per byte, so "9F25" is a two-byte tag.
     */
    public static class AppleTerminalConstraints{
        /**
         * Values for the PROTOCOL key; only 0 and 1 are defined.
         */
        public static final int PROTOCOL_URL_ONLY = 0;
        public static final int PROTOCOL_FULL_VAS = 1;
        /**
         * Values for the CAPABILITY key; only 0 to 3 are defined.
         */
        public static final int CAPABILITY_SINGLE_MODE = 0;
        public static final int CAPABILITY_DUAL_MODE = 1;
        public static final int CAPABILITY_VAS_ONLY = 2;
        public static final int CAPABILITY_PAYMENT_ONLY = 3;
        /**
         * DF01 is also the delimiter tag in EmvServiceConstraints and EmvDrlConstraints, so the
         * string alone does not show which set it delimits.
         */
        public static final String TAG_APPLE_SET_DELIMITER = "DF01";
        public static final String TAG_APPLE_SET_MERCHANT_ID = "9F25";
        public static final String TAG_APPLE_SET_MERCHANT_URL = "9F29";
        public static final String TAG_APPLE_SET_FILTER = "9F2B";
        public static final String PROTOCOL = "protocol";
        public static final String CAPABILITY = "capability";
        public static final String DATA = "data";
    }

    /**
     * DF01 and DF02 are the two delimiter tags. Every tag here is a two-byte tag written as four
     * hex characters.
     */
    public static class EmvServiceConstraints{
        /**
         * Service set tag delimiter
         * Defined Value: 1 tlv
         */           
        public static final String TAG_SERVICE_SET_DELIMITER = "DF01";
        /**
         * Service set acquirer set tag delimiter
         * Defined Value: 1 tlv
         */           
        public static final String TAG_PRMACQ_SET_DELIMITER = "DF02";
        /**
         * Service set ID
         * Length: 2 byte
         */           
        public static final String TAG_SERVICE_SET_ID = "DF16";
        /**
         * Service set priority
         * Length: 2 byte
         */           
        public static final String TAG_SERVICE_SET_PRIORITY = "DF17";
        /**
         * Service set management information
         * Length: unlimited
         */           
        public static final String TAG_SERVICE_SET_MANAGEMENT = "DF18";
        /**
         * Service set data information
         * Length: unlimited
         */           
        public static final String TAG_SERVICE_SET_DATA = "DF19";
        /**
         * Service set PRMISS
         * Length: unlimited
         */           
        public static final String TAG_SERVICE_SET_PRMISS = "DF20";
        /**
         * Service set all acquirer information, merge and simplify
         * Length: unlimited
         */           
        public static final String TAG_SERVICE_SET_PRMACQ = "DF21";
        /**
         * Service set acquirer set index
         * Length: 1 byte
         */           
        public static final String TAG_PRMACQ_SET_INDEX = "DF30";
        /**
         * Service set acquirer set the corresponding key index
         * Length: 1 byte
         */           
        public static final String TAG_PRMACQ_SET_KEY = "DF31";
        /**
         * Service set acquirer set the corresponding check code
         * Length: up to 16 bytes
         */           
        public static final String TAG_PRMACQ_SET_KCV = "DF32";

        /**
         * Same key string "Config" as in the DRL and terminal classes.
         */
        public static final String CONFIG = "Config";
    }
    /**
     * Amount tags DF23, DF24 and DF25 hold 6 bytes of BCD in hundredths, which is 12 digits. So
     * 150.00 is 000000015000, sent as bytes 00 00 00 01 50 00, and the largest value is
     * 9999999999.99.
     */
    public static class EmvDrlConstraints{
        /**
         * Each DRL set tag delimiter: a single tlv
         */           
        public static final String TAG_DRL_SET_DELIMITER = "DF01";
        /**
         * The DRL set applies to the credit card application type: length: 4byte, the range: any value 0-F
         */           
        public static final String TAG_DRL_SET_PROGRAM_ID = "9F5A";
        /**
         * Each DRL storage set restricts the transaction amount: transaction limit
         * 1. In the approval guessing mode, the amount of transactions allowed by each card
         * 2. In no approval guess mode, the maximum stock amount of each card allowed by the terminal
         * Length 6bcd, unit: 1 / 100
         */           
        public static final String TAG_DRL_SET_TRANSACTION_LIMIT = "DF23";
        /**
         * Each DRL set requires the CVM required limit amount: CVM Required Limit
         * 1. In approval guessing mode, the signature is required for the transaction of this limit amount
         * 2. In no approval guess mode, the transactions with the limit amount must be entered by the card holder
         * Length 6bcd, unit: 1 / 100
         */           
        public static final String TAG_DRL_SET_CVM_REQUIRED_LIMIT = "DF24";
        /**
         * Each DRL set transaction limit. When the transaction amount exceeds this limit, the transaction is approved online: Floor Limit
         * Length 6bcd, unit: 1 / 100
         */           
        public static final String TAG_DRL_SET_FLOOR_LIMIT = "DF25";
        /**
         * DRL set contactless input point
         * Each bit 1 is valid
         * bit 0 dual-mode
         * bit 1 MagStripe
         * bit 2EMV mode
         * Length 1 byte
         */           
        public static final String TAG_DRL_SET_ENTRY_POINT = "DF30";
        /**
         * Whether each DRL set supports zero amount
         * 0 support 1 not supported
         * Length: 1 byte
         */           
        public static final String TAG_DRL_SET_STATUS_ZERO_AMOUNT = "DF32";
        /**
         * DRL type codes for the type argument of the DRL calls. They are not the same numbers as
         * EmvTerminalConstraints.TYPE_VISA (0x03) and TYPE_AMEX (0x07), even though the names
         * match, so the two sets cannot be swapped.
         */
        public static final int TYPE_VISA = 0x01;
        public static final int TYPE_AMEX = 0x02;

        public static final String CONFIG = "Config";
    }

    /**
     * TYPE_ codes run from 0x01 to 0x0A and SETTINGS_ codes from 0x14 to 0x1E. The ranges do not
     * overlap, so one int argument can carry either kind without ambiguity. JCB, Pure and EFTPOS
     * have SETTINGS_ codes but no TYPE_ code.
     */
    public static class EmvTerminalConstraints{
        /**
         * Get the EMV/PayPass/PayWave (VISA), UnionPay, Mastercard, AMEX terminal parameters in the specified cardType
         */           
        public static final int TYPE_TERMINAL = 0x01;
        /**
         * Get a subcontractible product cardType EMV/paypass/payWave terminal parameters
         */           
        public static final int TYPE_CONFIG = 0x02;
        /**
         * Get VISA VISA extended array terminal parameters
         */           
        public static final int TYPE_VISA = 0x03;
        /**
         * Get UnionPay card UnionPay extended array terminal parameters
         */           
        public static final int TYPE_UNIONPAY = 0x04;
        /**
         * Get MASTERCARD terminal parameters
         */           
        public static final int TYPE_MASTERCARD = 0x05;
        /**
         * Get DISCOVER extended array terminal parameters
         */           
        public static final int TYPE_DISCOVER = 0x06;
        /**
         * Get AMEX ExpressPay terminal parameters
         */           
        public static final int TYPE_AMEX = 0x07;
        /**
         * Get MIR mode terminal parameters
         */           
        public static final int TYPE_MIR = 0x08;
        /**
         * Get RUPAY mode terminal parameters
         */           
        public static final int TYPE_RUPAY = 0x09;
        /**
         * Get Interac terminal parameters
         */           
        public static final int TYPE_INTERAC = 0x0A;

        /**
         * Get VISA card application setting specific parameters
         */           
        public static final int SETTINGS_VISA = 0x14;
        /**
         * Get UnionPay CardRollback Application Settings
         */           
        public static final int SETTINGS_UNIONPAY = 0x15;
        /**
         * Get Mastercard Setup-specific parameter
         */           
        public static final int SETTINGS_MASTERCARD = 0x16;
        /**
         * Get Discover to set special parameters
         */           
        public static final int SETTINGS_DISCOVER = 0x17;
        /**
         * Get AMEX ExpressPay setup-specific parameter
         */           
        public static final int SETTINGS_AMEX = 0x18;
        /**
         * Get JCB settings specific parameters
         */           
        public static final int SETTINGS_JCB = 0x19;
        /**
         * Obtain MIR setting specific parameters
         */           
        public static final int SETTINGS_MIR = 0x1A;
        /**
         * Obtain RUPAY setting specific parameters
         */           
        public static final int SETTINGS_RUPAY = 0x1B;
        /**
         * Obtain Pure setting specific parameters
         */           
        public static final int SETTINGS_PURE = 0x1C;
        /**
         * Get Interac personalization specific parameters
         */           
        public static final int SETTINGS_INTERAC = 0x1D;
        /**
         * Get EFTPOS setting specific parameters
         */           
        public static final int SETTINGS_EFTPOS = 0x1E;

        /**
         * Bundle keys for terminal parameters. The string value is the key the service receives,
         * so the Java name can change without effect on what is sent, but the value cannot.
         */
        public static final String TERMINAL_ID = "TerminalId";
        public static final String TERMINAL_COUNTRY_CODE = "TerminalCountryCode";
        public static final String TERMINAL_ENTRY_MODE = "TerminalEntryMode";
        public static final String MERCHANT_ID = "MerchantId";
        public static final String MERCHANT_CATEGORY_CODE = "MerchantCategoryCode";
        public static final String MERCHANT_NAME = "MerchantName";
        public static final String TRANS_CURRENCY_CODE = "TransCurrencyCode";
        public static final String TRANS_CURRENCY_EXP = "TransCurrencyExp";
        public static final String TRANS_REFER_CURRENCY_CODE = "TransReferCurrencyCode";
        public static final String TRANS_REFER_CURRENCY_EXP = "TransReferCurrencyExp";
        public static final String IFD_SERIAL_NUMBER = "IfdSerialNumber";
        public static final String TERMINAL_TYPE = "TerminalType";
        public static final String TERMINAL_CAPABILITY = "TerminalCapability";
        public static final String TERMINAL_EX_CAPABILITY = "TerminalExCapability";
        public static final String PSE = "Pse";
        public static final String CARD_HOLDER_CONFIRM = "CardHolderConfirm";
        public static final String LANGUAGE_SELECT = "LanguageSelect";
        public static final String DEFAULT_DDOL = "DefaultDDOL";
        public static final String DEFAULT_TDOL = "DefaultTDOL";
        public static final String BYPASS_PIN_ENTRY = "BypassPINEntry";
        public static final String SUBSEQUENT_BYPASS_PIN_ENTRY = "SubsequentBypassPINEntry";
        public static final String GET_DATA_FOR_PIN_COUNTER = "GetDataForPINCounter";
        public static final String FLOOR_LIMIT_CHECKING = "FloorLimitChecking";
        public static final String RANDOM_TRANSACTION_SELECTION = "RandomTransactionSelection";
        public static final String VELOCITY_CHECKING = "VelocityChecking";
        public static final String EXCEPTION_FILE = "ExceptionFile";
        public static final String REVOCATION_ISSUER_PUBLIC_KEY = "RevocationIssuerPublicKey";
        public static final String ISSUER_REFERRAL = "IssuerReferral";
        public static final String UNABLE_TO_GO_ONLINE = "UnableToGoOnline";
        public static final String FORCED_ONLINE = "ForcedOnline";
        public static final String FORCED_ACCEPT = "ForcedAccept";
        public static final String CONFIG = "Config";
        /**
         * Several schemes use the same tag strings: 9F66 for Visa, UnionPay, Discover, MIR and
         * EFTPOS, and DF30 and DF32 for every scheme listed. A tag string alone therefore does not
         * show which scheme it configures.
         */
        public static final String TAG_VISA_SET_QUALIFIERS = "9F66";
        public static final String TAG_VISA_SET_KERNEL_CONFIG = "DF1B";
        public static final String TAG_VISA_SET_ENTRY_POINT = "DF30";
        public static final String TAG_VISA_SET_STATUS_ZERO_AMOUNT = "DF32";
        public static final String TAG_UNIONPAY_SET_QUALIFIERS = "9F66";
        public static final String TAG_UNIONPAY_SET_ENTRY_POINT = "DF30";
        public static final String TAG_UNIONPAY_SET_STATUS_ZERO_AMOUNT = "DF32";
        /**
         * Most Mastercard tags here are three bytes (six hex characters), while 9F6D and 9F7E are
         * two bytes. Code that splits these strings must not assume a fixed tag length.
         */
        public static final String TAG_MASTERCARD_SET_CVM_CAPABILITIES = "DF8118";
        public static final String TAG_MASTERCARD_SET_NO_CVM_CAPABILITIES = "DF8119";
        public static final String TAG_MASTERCARD_SET_MAGSTRIPE_CVM_CAPABILITIES = "DF811E";
        public static final String TAG_MASTERCARD_SET_MAGSTRIPE_NO_CVM_CAPABILITIES = "DF812C";
        public static final String TAG_MASTERCARD_SET_MAGSTRIPE_APP_VERSION = "9F6D";
        public static final String TAG_MASTERCARD_SET_MOBILE_SUPPORT_INDICATOR = "9F7E";
        public static final String TAG_MASTERCARD_SET_KERNEL_ID = "DF810C";
        public static final String TAG_MASTERCARD_SET_DEFAULT_UDOL = "DF811A";
        public static final String TAG_MASTERCARD_SET_KERNEL_CONFIG = "DF811B";
        public static final String TAG_MASTERCARD_SET_RRP_MIN_GRACE = "DF8132";
        public static final String TAG_MASTERCARD_SET_RRP_MAX_GRACE = "DF8133";
        public static final String TAG_MASTERCARD_SET_RRP_CAPDU_EXPECTED = "DF8134";
        public static final String TAG_MASTERCARD_SET_RRP_RAPDU_EXPECTED = "DF8135";
        public static final String TAG_MASTERCARD_SET_RRP_ACCURACY_THRESHOLD = "DF8136";
        public static final String TAG_MASTERCARD_SET_RRP_MISMATCH_THRESHOLD = "DF8137";
        public static final String TAG_CARD_DATA_INPUT_CAPABILITY = "DF8117";
        public static final String TAG_SECURITY_CAPABILITY = "DF811F";
        public static final String TAG_DISCOVER_SET_QUALIFIERS = "9F66";
        public static final String TAG_DISCOVER_SET_ENTRY_POINT = "DF30";
        public static final String TAG_DISCOVER_SET_STATUS_ZERO_AMOUNT = "DF32";
        /**
         * AMEX uses 9F6E for its qualifiers, where Visa, UnionPay, Discover, MIR and EFTPOS use
         * 9F66.
         */
        public static final String TAG_AMEX_SET_QUALIFIERS = "9F6E";
        public static final String TAG_AMEX_SET_KERNEL_CONFIG = "DF1B";
        public static final String TAG_AMEX_SET_ENTRY_POINT = "DF30";
        public static final String TAG_AMEX_SET_STATUS_ZERO_AMOUNT = "DF32";
        public static final String TAG_MIR_SET_QUALIFIERS = "9F66";
        public static final String TAG_MIR_SET_ENTRY_POINT = "DF30";
        public static final String TAG_MIR_SET_STATUS_ZERO_AMOUNT = "DF32";
        /**
         * JCB uses 9F53 for its qualifiers, and JCB, Pure and EFTPOS add a DF31 status tag that
         * the other schemes here lack.
         */
        public static final String TAG_JCB_SET_QUALIFIERS = "9F53";
        public static final String TAG_JCB_SET_KERNEL_CONFIG = "DF1B";
        public static final String TAG_JCB_SET_ENTRY_POINT = "DF30";
        public static final String TAG_JCB_SET_STATUS = "DF31";
        public static final String TAG_JCB_SET_ZERO_AMOUNT = "DF32";
        /**
         * C7 is a one-byte tag, only two hex characters, the shortest tag string in this class.
         */
        public static final String TAG_PURE_SET_QUALIFIERS = "C7";
        public static final String TAG_PURE_SET_KERNEL_CONFIG = "DF1B";
        public static final String TAG_PURE_SET_ENTRY_POINT = "DF30";
        public static final String TAG_PURE_SET_STATUS = "DF31";
        public static final String TAG_PURE_SET_ZERO_AMOUNT = "DF32";
        public static final String TAG_EFTPOS_SET_QUALIFIERS = "9F66";
        public static final String TAG_EFTPOS_SET_KERNEL_CONFIG = "DF1B";
        public static final String TAG_EFTPOS_SET_ENTRY_POINT = "DF30";
        public static final String TAG_EFTPOS_SET_STATUS = "DF31";
        public static final String TAG_EFTPOS_SET_ZERO_AMOUNT = "DF32";
    }

    /**
     * Result keys. EMV_DATA, ENCRYPT_DATA, ENCRYPT_RESULT and the APPLE_ keys use the same strings
     * as EmvOnlineConstraints, so both directions share key names.
     */
    public static class EmvResultConstraints{
        /**
         * Non-zero amount transaction contactless card CVM processing results
         * The transaction amount is non-zero.
         * Only valid in the second round of contactless transactions.
         * This flag will be followed by a non-zero amount
         * having a value range of 1 byte
         */ 
        public static final String CVM = "cvm";
        /**
         * Values for the "cvm" key; only these three are defined.
         */
        public static final int CVM_NO_CVM = 0x00;
        public static final int CVM_SIGNATURE = 0x01;
        public static final int CVM_CONFIRMATION_CODE_VERIFIED = 0x02;

        /**
         * The second contact Card EMV transaction result
         * The transaction amount is zero.
         * the CTLS card is removed from the field after the initial selection with incomplete processing of PDOL data.
         * The value is of 1 byte in length and can be one of the followings:
         * 0 successful transaction
         * 1 failed transaction
         * 2 timed out transaction
         * 3 canceled transaction
         */ 
        public static final String SECOND_TAP_RESULT = "secondTapResult";
        /**
         * Values for the "secondTapResult" key, matching the 0 to 3 list above.
         */
        public static final int SECOND_TAP_SUCCESS = 0;
        public static final int SECOND_TAP_FAIL = 1;
        public static final int SECOND_TAP_TIMEOUT = 2;
        public static final int SECOND_TAP_CANCEL = 3;

        /**
         * EMV transaction data
         */ 
        public static final String EMV_DATA = "emvData";

        /**
         * Closed loop encrypted data
         */ 
        public static final String ENCRYPT_DATA = "encryptData";

        /**
         * 3DESECB、SHA-1 encrypted card number 3byte<br>
         * RSA&transArmor encrypted card number 8byte<br>
         */ 
        public static final String ENCRYPT_RESULT = "encryptResult";

        /**
         * Closed loop script data
         */ 
        public static final String SCRIPT_RESULT = "scriptResult";

        /**
         * Smart card file data
         */ 
        public static final String APPLE_RESULT = "appleResult";

        /**
         * Apple pay payment voucher data
         */ 
        public static final String APPLE_DATA = "appleData";

        /**
         * Apple Pay payment order information serialNo length|json
         */ 
        public static final String APPLE_MERCHANT = "appleMerchant";
    }

    /**
     * Online outcome codes run from 0 to 3. The remaining constants are Bundle keys for the online
     * request and response.
     */
    public static class EmvOnlineConstraints{
        /**
         * Online request approved
         */ 
        public static final int EMV_ONLINE_APPROVE = 0;

        /**
         * Initiated online request failed
         */ 
        public static final int EMV_ONLINE_FAIL = 1;

        /**
         * Online request declined
         */ 
        public static final int EMV_ONLINE_DENIAL = 2;

        /**
         * Online request refer to card issuer
         */ 
        public static final int EMV_ONLINE_REFER_TO_CARD_ISSUER = 3;

        /**
         * Initiate an online request EMV / paypass / payWave (VISA) / payPass (VISA) request data
         */ 
        public static final String EMV_DATA = "emvData";

        /**
         * Encryption results
         */ 
        public static final String ENCRYPT_RESULT = "encryptResult";

        /**
         * Closed-loop encryption data
         */ 
        public static final String ENCRYPT_DATA = "encryptData";

        /**
         * Smart card access and transmission status information
         */ 
        public static final String APPLE_RESULT = "appleResult";

        /**
         * Information extracted from smart cards
         */ 
        public static final String APPLE_DATA = "appleData";

        /**
         * Apple Pay information presented to the merchant database
         */ 
        public static final String APPLE_MERCHANT = "appleMerchant";

        /**
         * Response code returned by the card issuer in an online response EMV / PayPass (VISA) scenario
         * 2byte format
         */ 
        public static final String OUT_AUTH_RESP_CODE = "outAuthRespCode";

        /**
         * Issuer authentication data returned by the card issuer in an online response
         * If data exists, even if it is empty data, the length needs to be transmitted, if no data exists, it does not need to be transmitted.
         */ 
        public static final String OUT_AUTH_DATA = "outAuthData";

        /**
         * Issuer authentication codes returned by the card issuer in an online response
         * E.g. ARPC
         * If data exists, even if it is empty data, the length needs to be transmitted, if no data exists, it does not need to be transmitted.
         */ 
        public static final String OUT_AUTH_CODE = "outAuthCode";

        /**
         * The issuer script returned by the card issuer in an online response
         * If data exists, even if it is empty data, the length needs to be transmitted, if no data exists, it does not need to be transmitted.
         */ 
        public static final String OUT_ISSUER_SCRIPT = "outIssuerScript";

        /**
         * UnionpayCardRollback Response Values
         * Limit 8byte
         * Online request response value. Up to 5 sets of response values can be blank.
         */
        public static final String OUT_SPECIAL_AUTH_RESP_CODE = "outSpecialAuthRespCode";
    }

    /**
     * VERIFY_ result codes run from 0 to 4. The rest are Bundle keys for PIN requests and
     * responses.
     */
    public static class EmvPinConstraints{
        /**
         * PIN validated successfully
         */ 
        public static final int VERIFY_SUCCESS = 0;

        /**
         * No PIN requested
         */ 
        public static final int VERIFY_NO_PASSWORD = 1;

        /**
         * PIN input result is empty PIN
         */ 
        public static final int VERIFY_PIN_BLOCK = 2;

        /**
         * error
         */ 
        public static final int VERIFY_ERROR = 3;

        /**
         * cancel
         */ 
        public static final int VERIFY_CANCELED = 4;

        /**
         * Type of encryption password
         */ 
        public static final String PIN_TYPE = "pinType";

        /**
         * Whether it is an encrypted password
         */ 
        public static final String PIN_ENCRYPT = "pinEncrypt";

        /**
         * The pin password transmitted by the card.
         */ 
        public static final String PIN_CARD = "pinCard";

        /**
         * Allow skip switch
         */ 
        public static final String PIN_BYPASS = "pinBypass";

        /**
         * Number of times left
         */ 
        public static final String PIN_COUNTER = "pinCounter";

        /**
         * Require random numbers
         */ 
        public static final String PIN_CARD_RANDOM = "pinCardRandom";

        /**
         * Offline PIN public key modulus
         */ 
        public static final String PIN_MODULE = "pinModule";

        /**
         * Offline PIN public key exponent
         */ 
        public static final String PIN_EXPONENT = "pinExponent";

        /**
         * Plaintext format
         * Pin password data EMV/paypass return 2Byte format
         * Ciphertext format
         * Pin password data EMV/paypass return 256Byte format
         */ 
        public static final String OUT_PIN_BLOCK = "outPinBlock";

        /**
         * Returns the number of available PIN errors
         */ 
        public static final String OUT_PIN_TRY_COUNTER = "outPinTryCounter";

        /**
         * Result of PIN password verification
         */ 
        public static final String OUT_PIN_VERIFY_RESULT = "outPinVerifyResult";
    }

    /**
     * Key strings do not carry the OUT_ prefix found in some constant names; for example, OUT_TVR
     * is "tvr" and OUT_CONFIRM is "confirm".
     */
    public static class EmvCardInfoConstraints{
        /**
         * One parent node has multiple child nodes
         */ 
        public static final String DATA = "data";

        /**
         * One/one card digit text representation
         */ 
        public static final String CARD = "card";

        /**
         * Track 1 digit text representation
         */ 
        public static final String TRACK1 = "track1";

        /**
         * Track 2 digit text representation
         */ 
        public static final String TRACK2 = "track2";

        /**
         * Track 3 digit text representation
         */ 
        public static final String TRACK3 = "track3";

        /**
         * Card Confirmation Data
         */ 
        public static final String OUT_CONFIRM = "confirm";

        /**
         * Amount confirmed with online access
         */ 
        public static final String OUT_AMOUNT = "amount";

        /**
         * Other amount confirmed with online access
         */ 
        public static final String OUT_AMOUNT_OTHER = "amountOther";

        /**
         * Card data terminal verification results
         */ 
        public static final String OUT_TVR = "tvr";

        /**
         * Card Data TLV
         */ 
        public static final String OUT_TLV = "tlv";

        /**
         * Card ATR
         */ 
        public static final String ATR = "atr";
    }

    /**
     * Keys and values for the start data Bundle. TRANS_TIMEOUT is documented as one byte in
     * seconds with a minimum of 20, so it ranges from 20 to 255. TRANS_MODE and TRANS_FALLBACK
     * each define only 0x00 and 0x76.
     */
    public static class EmvTransDataConstraints{
        /**
         * Special transaction startup mode
         * Defined Value: A B C D
         * Length: 1 byte
         */ 
        public static final String SPECIAL_START_MODE = "specialStartMode";
        /**
         * Maps the documented start modes A, B, C and D to 0, 1, 2 and 3.
         */
        public static final int START_A = 0;
        public static final int START_B = 1;
        public static final int START_C = 2;
        public static final int START_D = 3;

        /**
         * TDK (U-Key) encryption
         */ 
        public static final int ENCRYPT_TYPE_TDK = 1;

        /**
         * The DUKPT key system calculates the MAC information access channel
         */ 
        public static final int ENCRYPT_TYPE_DUKPT_MAC = 2;

        /**
         * DUKPT key system, request to send packet encryption
         */ 
        public static final int ENCRYPT_TYPE_DUKPT_DATA_REQUEST = 3;

        /**
         * DUKPT key system encrypts the received response packet
         */ 
        public static final int ENCRYPT_TYPE_DUKPT_DATA_RESPONSE = 4;

        /**
         * PIN block generated by DUKPT key system
         */ 
        public static final int ENCRYPT_TYPE_DUKPT_PIN = 5;

        /**
         * RSA encrypted information
         */ 
        public static final int ENCRYPT_TYPE_RSA = 6;

        /**
         * TTK key system encryption
         */ 
        public static final int ENCRYPT_TYPE_TTK = 7;

        /**
         * ECB encryption mode
         */ 
        public static final int ENCRYPT_MODE_ECB = 1;

        /**
         * CBC encryption mode
         */ 
        public static final int ENCRYPT_MODE_CBC = 2;

        /**
         * Apple Pay voucher
         */ 
        public static final String APPLE_VAS = "appleVas";

        /**
         * Enable Google Pay function
         */ 
        public static final String GOOGLE_SMART_TAP = "googleSmartTap";

        /**
         * tansaction type
         */ 
        public static final String TRANS_TYPE = "transType";

        /**
         * Transaction amount
         */ 
        public static final String TRANS_AMOUNT = "transAmount";

        /**
         * Other transaction amounts
         */ 
        public static final String TRANS_AMOUNT_OTHER = "transAmountOther";

        /**
         * Transaction date, currently invalid
         */ 
        public static final String TRANS_DATE = "transDate";

        /**
         * Trading time, currently invalid
         */ 
        public static final String TRANS_TIME = "transTime";

        /**
         * EMV open encrypted data access mode
         * Defined Value: 0x00 (0) magnetic pin card
         * 0x76 (118) magnetic pin card
         * Length: 1 byte
         */
        public static final String TRANS_MODE = "transMode";

        /**
         * Card reader timeout
         * Length: 1 byte, unit (s), minimum 20s
         */
        public static final String TRANS_TIMEOUT = "transTimeout";

        /**
         * Is it allowed to fall back
         * Defined Value: 0x00 (0) prohibited
         * 0x76 (118) Allow
         * Length: 1 byte
         */
        public static final String TRANS_FALLBACK = "transFallback";

        /**
         * Transaction serial number
         * Length: 0-4 bytes
         */
        public static final String TARNS_COUNTER = "tarnsCounter";

        /**
         * Amount configuration
         * Defined Value: 0 default value, amount is not allowed to be empty
         * 1 amount can be empty
         * 2  Disguise the amount as 0
         * Length: 1 byte
         */
        public static final String AMOUNT_CONFIG = "amountConfig";

        /**
         * Key strings for optional behaviour switches. Each value is the exact key sent, and some
         * differ from their constant names; for example, USE_LOG is "log" and USE_TSYS is
         * "useTSYS".
         */
        public static final String SPECIAL_CONTACT = "specialContact";
        public static final String SPECIAL_MAGSTRIPE = "specialMagstripe";
        public static final String SPECIAL_CONTACT_TIME = "specialContactTime";
        public static final String SPECIAL_MAGSTRIPE_TIME = "specialMagstripeTime";
        public static final String ACCOUNT_MASK_HEAD = "accountMaskHead";
        public static final String ACCOUNT_MASK_TAIL = "accountMaskTail";
        public static final String USE_FILTER = "useFilter";
        public static final String USE_MAGSTRIPE_FILTER = "useMagstripeFilter";
        public static final String USE_SPECIAL_AID_SELECTION = "useSpecialAIDSelection";
        public static final String USE_SELECT_KERNEL = "useSelectKernel";
        public static final String USE_GAC1_FILTER = "useGac1Filter";
        public static final String USE_GAC2_FILTER = "useGac2Filter";
        public static final String USE_SELECT_AFTER_FILTER = "useSelectAfterFilter";
        public static final String USE_GPO_BEFORE_FILTER = "useGpoBeforeFilter";
        public static final String USE_CARD_READ_SUCCESS = "useCardReadSuccess";
        public static final String USE_ENCRYPT_AMEX_TRACK = "useEncryptAmexTrack";
        public static final String USE_FORCED_RETURN_OF_CARD = "useForcedReturnOfCard";
        public static final String USE_ENCRYPT_MAGSTRIPE_CONFIGURE = "useEncryptMagstripeConfigure";
        public static final String USE_57_SPECIAL_FILL = "use57SpecialFill";
        public static final String USE_CTLS_PIN_BYPASS = "useCtlsPinBypass";
        public static final String USE_TSYS = "useTSYS";
        public static final String USE_FASTBOY = "useFastboy";
        public static final String USE_GARDAZO_ENCRYPT_MAGSTRIPE_CONFIGURE = "useGardazoEncryptMagstripeConfigure";
        public static final String SPECIAL_TYPE = "specialType";
        public static final String CT_SPECIAL_TYPE = "ctSpecialType";
        public static final String CL_SPECIAL_TYPE = "clSpecialType";
        public static final String USE_USA_VISA = "useUSAVisa";
        public static final String USE_DELAY_PIN = "useDelayPIN";
        public static final String USE_FORCED_AID_SELECTION = "useForcedAIDSelection";
        public static final String USE_FORCED_ICC_AID_SELECTION = "useForcedIccAIDSelection";
        public static final String USE_CT_RUPAY = "useCTRupay";
        public static final String USE_PPSE_FAIL_SEND_AIDS_OPTION = "usePPSEFailSendAidsOption";
        public static final String USE_ABECS = "useABECS";
        public static final String USE_LOG = "log";
        public static final String USE_APDU_LOG = "apduLog";
        public static final String USE_KERNEL_LOG = "kernelLog";
        /**
         * Encryption and decryption commands
         * 0 plaintext transmission
         * 1 EMV contact open encryption
         * 2 EMV Contactless Activation Encryption
         * 4 Magstripe open, pin key index not effective
         * 3 EMV contact + EMV Contactless Activation Encryption
         * 5 EMV contact + magstripe publish encryption
         * 6 EMV Contactless + Magnetic Stripe Open Encryption
         * 7 EMV open encrypted
         * Length: 1 byte
         * Defined Value: 1 / 2/4 (can be added)
         */
        public static final String OPEN_ENCRYPT = "openEncrypt";
        /**
         * OPEN_ENCRYPT values are sums of these bits: contact + contactless = 3, contact +
         * magstripe = 5, contactless + magstripe = 6, and all three = 7. A value of 0 leaves every
         * bit clear, which the list above calls plaintext.
         */
        public static final int ENCRYPT_OPEN_CONTACT = 0x01;
        public static final int ENCRYPT_OPEN_CONTACTLESS = 0x02;
        public static final int ENCRYPT_OPEN_MAGSTRIPE = 0x04;
        /**
         * Encryption key search mode
         * 1 = TRANS_ARMOR
         * Length: 1 byte
         * Default value: 1
         */
        public static final String ENCRYPT_KEY_MODE = "encryptKeyMode";
        /**
         * The only key mode defined here, which is also the documented default.
         */
        public static final int ENCRYPT_KEY_MODE_TRANS_ARMOR = 0x01;
        /**
         * Encrypt key index
         * 0 not processed
         * 1 DUKPT
         * 2 RSA + Platform Password
         * 3-9 Main password group
         * 10-99 working key 10-89 dukpt key. 90-99 closed loop tdes working key
         * Defined Value: 0 (default value)
         * Length: 1 byte
         */       
        public static final String ENCRYPT_KEY_INDEX = "encryptKeyIndex";
        /**
         * Encryption scheme
         * 1 = TDK (U-Key)
         * 2 = DUKPT MAC
         * 3 = DUKPT data request
         * 4 = DUKPT data response
         * 5 = DUKPT PIN
         * 6 = RSA encryption
         * 7 = TTK encryption
         * Defined Value: 0 (default value)
         * Length: 1 byte
         */       
        public static final String ENCRYPT_TYPE = "encryptType";
        /**
         * Encrypted mode
         * 1 ECB
         * 2 CBC 3DES
         * Defined Value: 0 (default value)
         * Length: 1 byte
         */       
        public static final String ENCRYPT_MODE = "encryptMode";
        /**
         * Encrypted filling
         * Length: variable length
         */       
        public static final String ENCRYPT_PADDING = "encryptPadding";
        /**
         * encrypted vector
         * Length: 8 bytes
         */       
        public static final String ENCRYPT_VECTOR = "encryptVector";
        /**
         * Keys for the RSA TransArmor identifiers. This class defines no length or value rules for
         * them.
         */
        public static final String RSA_TRANS_ARMOR_POS_ID = "rsaTransArmorPosId";
        public static final String RSA_TRANS_ARMOR_KEY_ID = "rsaTransArmorKeyId";
        /**
         * Whether it is an encryption involving emv data (no configuration is always an emv encryption delegate)
         * Defined Value: 1 true (default)
         * 0 false
         * Length: 1 byte
         */       
        public static final String ENCRYPT_EMV_DATA = "encryptEmvData";
        /**
         *Whether it involves SHA1
         * Length: 1 byte
         * Defined Value: SHA-1 0 (default value) is not used
         * 1Use SHA-1
         */       
        public static final String ENCRYPT_SHA1 = "encryptSHA1";
        /**
         * Whether to include Base64 encoding
         * Length: 1 byte
         * Defined Value: Do not use 0
         * 1 -> use Base64 encoding (default value)
         */       
        public static final String ENCRYPT_BASE64 = "encryptBase64";
        /**
         * account security type
         * Defined Value:
         * 1: ACCOUNT_TYPE_SAVINGS
         * 2: ACCOUNT_TYPE_CHECKING
         * 3: ACCOUNT_TYPE_CREDIT
         * Length: 1 byte
         */       
        public static final String ACCOUNT_TYPE = "accountType";
    }
}
