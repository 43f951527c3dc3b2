/*
 * Adapts the QPOSService API to the device's own EMV kernel, HSM and version services. Most public
 * calls store their arguments in fields and then pass an integer code to scheduleTradeStatus.
 * handleTradeStatus later reads those fields to start a trade, write master, work or DUKPT keys,
 * write firmware, or edit AIDs and CAPKs, and it reports through listener callbacks. EMV
 * configuration from XML is parsed here and applied on a separate thread by EmvConfigLoader, which
 * shares applyEmvData and buildCardConfigMap with single-AID updates. Amount entry goes through
 * TradeController's confirmAmount and cancelAmount, and application selection goes through the
 * trade-state and selected-index accessors.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.RequiresApi;
import androidx.core.util.Consumer;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.TradeController;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.bean.emvCofig.AppConfigEntry;
import com.gardazo.xpos.bean.emvCofig.CapkConfigEntry;
import com.gardazo.xpos.bean.emvCofig.EmvConfigParser;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigEntity;
import com.gardazo.xpos.utils.TagEntry;
import com.gardazo.xpos.utils.TaskExecutor;
import com.gardazo.xpos.utils.TlvUtil;
import com.pos.sdk.accessory.POIGeneralAPI;
import com.pos.sdk.emvcore.POIEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvAid;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.utils.PosByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * There is one shared instance, created through getInstance2. The constructor is private, so every
 * caller works on the same field state, and each request overwrites the fields the previous one
 * left.
 */
public class D70POSService extends QPOSService {
    /**
     * Created lazily, and read or set only inside getInstance2.
     */
    private static D70POSService instance;


    // ===================== [工作状态与相关字段] ======================
    protected long tradeAmount;

    /**
     * This is the secondary amount; it is passed to startTrade together with tradeAmount.
     * updateAmount and setAmount set it to 0 when they are given null or an empty string, and
     * otherwise parse it as a long.
     */
    protected long otherAmount;

    /**
     * Holds the one-byte code that toTransactionCode produces, set either by doTrade(Hashtable) or
     * by setAmount, and later passed to startTrade.
     */
    protected int tradeTypeCode;

    // ===================== [交易参数] ======================
    protected int keyIndex;
    /**
     * doTrade(Hashtable) and setAmount replace this with whatever the caller supplies, whether or
     * not the table holds an entry for it.
     */
    protected String currencyCode = "0156";
    /**
     * Set only by doTrade(Hashtable) from its TransactionTime entry, and passed to startTrade
     * unchanged.
     */
    protected String transactionTime;

    /**
     * The index recorded by selectEmvApp, which collaborators read back through
     * getSelectedEmvAppIndex.
     */
    private int selectedEmvAppIndex = 0;

    /**
     * Starts at WAITING. pinMapSync and selectEmvApp move it to SET after storing their input, so
     * a reader of getTradeState can see that this data is in place.
     */
    protected EmvTradeState tradeState = EmvTradeState.WAITING;

    protected int delayCheckingCardTime;

    /**
     * Key-layout bytes built by pinMapSync and returned by getPinMapData. It stays null until
     * pinMapSync has run.
     */
    private byte[] pinMapData;
    // ===== [Internal Components] =====
    private EMVCoreManager emvCoreManager;

    /**
     * Performs the firmware write for status code 30032, using the path held in firmwarePath.
     */
    private FirmwareUpdater firmwareUpdater;

    /**
     * The kernel manager obtained from POIEmvCoreManager.getDefault(). It is called directly to
     * delete and list AIDs and CAPKs.
     */
    private POIEmvCoreManager poiEmvCoreManager;

    // 非接批量数据缓存
    protected String nfcBatchData;

    /**
     * The master key and its check value, both as hex, stored by setMasterKey and read by the
     * 30027 branch. A null or empty value in either field makes that branch end with
     * INPUT_INVALID_FORMAT.
     */
    private String masterKey;

    private String masterKeyCheck;

    /**
     * Path of the image saved by updatePosFirmware, read by the 30032 branch.
     */
    private String firmwarePath;
    /**
     * 平台：D70
     * 用途：这些字段用于缓存待写入的密钥信息。
     */
    private String trackKey, trackKeyCheck;

    /**
     * These key fields are filled by doUpdateIPEKOperation or updateWorkKey. They are read later
     * on the worker path, so they hold whatever the latest call stored, not the values present
     * when the work was scheduled.
     */
    private String trackKsn;

    /**
     * The DUKPT path (pinKsn, pinKey, pinKeyCheck) and the work-key path (pinKey, macKey) share
     * the pin fields, so each request overwrites the other's inputs.
     */
    private String emvKsn, emvKey, emvKeyCheck, pinKsn, pinKey, pinKeyCheck, macKey, macKeyCheck;

    /**
     * Returned by getUpdateProgress and written only through setUpdateProgress. No code shown here
     * computes it.
     */
    private int updateProgress;

    /**
     * Holds "0000" until setFormatId stores a caller's value. It is read back through getFormatId.
     */
    private String formatId = "0000";

    /**
     * Selects which AID or CAPK action the 30068 and 30067 branches perform. updateEmvAPPByTlv and
     * updateEmvCAPKByTlv set it together with appTlv or capkTlv.
     */
    private EMVDataOperation emvDataOperation;

    /**
     * One CAPK as TLV hex. For Add, its 9F06, 9F22, DF02, DF04 and DF03 values are passed to
     * EmvConfigurator.addCapk. For getEmv, its 9F06 and 9F22 values select which stored key to
     * report.
     */
    private String capkTlv = "";

    /**
     * One AID as TLV hex. Add passes it whole to applyEmvData, while getEmv uses only its 9F06
     * value for the lookup.
     */
    private String appTlv = "";

    /**
     * Allowed card-entry modes as bits set by setCardTradeMode: insert is 0x1, tap is 0x2 and
     * swipe is 0x4, and combined modes OR them together, so tap plus insert is 0x3. The initial
     * 0x7 matches the code used for the swipe-tap-insert modes and for the default branch.
     */
    private int cardTradeModeCode = 0x7;

    /**
     * Reused by every key-write branch. Each PedWriteKey call gets a newly built instance assigned
     * here.
     */
    private PedKeyInfo pedKeyInfo;

    /**
     * Recomputed before each key write. It is 1 by default and 0 when the check value is all
     * zeros, and it is passed as the first PedKcvInfo argument.
     */
    private int keyCheckType = 1;

    /**
     * Result slot for the lambdas from buildCardConfigMap, needed because a Consumer cannot return
     * a value. applyEmvData sets it to -1 before the prefix search and reads it afterwards.
     */
    private int cardConfigResult;

    /**
     * Private, so instances come only from getInstance2. The collaborators are set up in
     * initComponents.
     */
    private D70POSService(Context context) {
        initComponents(context);
    }

    /**
     * 解析 EMV 配置，并在后台线程中加载其中的 AID 与 CAPK
     */
    private void updateEmvConfig(InputStream inputStream) {
        // On a parse error or an empty entry list, this reports false with a short reason and does
        // not start the loader. Otherwise the outcome is reported later by EmvConfigLoader.
        ArrayList<EmvConfigEntity> entryList;
        try {
            entryList = EmvConfigParser.parse(inputStream);
            Tip.d("config=====" + entryList);
        } catch (IOException e) {
            notifyEmvConfigUpdateResult(false, "File parsing error");
            return;
        }
        if (entryList == null || entryList.size() < 1) {
            notifyEmvConfigUpdateResult(false, "Empty file");
            return;
        }
        EmvConfigLoader emvCfgLoader = new EmvConfigLoader(entryList);
        // Entries are applied on a new thread, so the caller returns before any AID or CAPK has
        // been written.
        new Thread(emvCfgLoader).start();
    }

    /**
     * Looks the tag up twice and returns its value, or the empty string when the tag is missing.
     */
    private String getTagValue(List<TagEntry> tagEntryList, String tag) {
        if (TlvUtil.findTag(tagEntryList, tag) != null) {
            return TlvUtil.findTag(tagEntryList, tag).value;
        }
        return "";
    }

    /**
     * Maps ten-character AID prefixes to the EmvConfigurator method for that scheme. Every key is
     * ten characters long and all keys differ, so an AID matches at most one key and HashMap
     * iteration order cannot change the result. A000000152 and A000000324 both use
     * configureDiscover, and three prefixes use configureOther.
     */
    private Map<String, Consumer<List<TagEntry>>> buildCardConfigMap() {
        Map<String, Consumer<List<TagEntry>>> cardConfigMap = new HashMap<>();
        cardConfigMap.put("A000000003", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureVisa(tlvList);
        });
        cardConfigMap.put("A000000004", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureMastercard(tlvList);
        });
        cardConfigMap.put("A000000333", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureUnionPay(tlvList);
        });
        cardConfigMap.put("A000000025", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureAmex(tlvList);
        });
        cardConfigMap.put("A000000152", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureDiscover(tlvList);
        });
        cardConfigMap.put("A000000324", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureDiscover(tlvList);
        });
        cardConfigMap.put("A000000065", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureJcb(tlvList);
        });
        cardConfigMap.put("A000000658", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureMir(tlvList);
        });
        cardConfigMap.put("A000000524", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureRupay(tlvList);
        });
        cardConfigMap.put("D999999999", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureOther(tlvList);
        });
        cardConfigMap.put("AAA0000001", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureOther(tlvList);
        });
        cardConfigMap.put("A000000371", (tlvList) -> {
            cardConfigResult = EmvConfigurator.configureOther(tlvList);
        });
        return cardConfigMap;
    }

    /**
     * Parses one AID TLV and configures it in the kernel, returning the EmvConfigurator status.
     * Every caller treats 0 as success. An empty parse returns 0 without configuring anything. A
     * 9F06 made of 32 zero characters goes to configureDefault. Otherwise a present 9F2A value
     * picks the method directly, and an absent one falls back to matching the AID prefix.
     */
    private int applyEmvData(String entity, Map<String, Consumer<List<TagEntry>>> cardConfigMap) {
        List<TagEntry> tlvList = null;
        tlvList = TlvUtil.parse(entity);

        if (tlvList.size() > 0) {
            // getTagValue returns "" for a missing tag, so a TLV without 9F2A takes the prefix
            // branch below.
            String aid = getTagValue(tlvList, "9F06");
            String type = getTagValue(tlvList, "9F2A");
            Tip.i("aid = ===" + aid);
            if ("00000000000000000000000000000000".equals(aid)) {
                return EmvConfigurator.configureDefault(tlvList);
            } else if (type == null || "".equals(type)) {
                // 没有内核类型时按 AID 前缀选择配置
                cardConfigResult = -1;
                // Example: AID a0000000031010 is uppercased to A0000000031010, which starts with
                // A000000003, so configureVisa runs and its status becomes the return value. An
                // AID with no known prefix keeps the -1 set above.
                for (Map.Entry<String, Consumer<List<TagEntry>>> entry : cardConfigMap.entrySet()) {
                    if (aid.toUpperCase().startsWith(entry.getKey())) {
                        entry.getValue().accept(tlvList);
                        break;
                    }
                }
                return cardConfigResult;
            } else if ("22".equals(type)) {
                return EmvConfigurator.configureOther(tlvList);
            } else if ("02".equals(type)) {
                return EmvConfigurator.configureMastercard(tlvList);
            } else if ("03".equals(type)) {
                return EmvConfigurator.configureVisa(tlvList);
            } else if ("04".equals(type)) {
                return EmvConfigurator.configureAmex(tlvList);
            } else if ("05".equals(type)) {
                return EmvConfigurator.configureJcb(tlvList);
            } else if ("06".equals(type)) {
                return EmvConfigurator.configureDiscover(tlvList);
            } else if ("07".equals(type)) {
                return EmvConfigurator.configureUnionPay(tlvList);
            } else if ("0D".equals(type)) {
                return EmvConfigurator.configureRupay(tlvList);
            } else if ("21".equals(type)) {
                return EmvConfigurator.configureUnionPay(tlvList);
            } else if ("11".equals(type)) {
                return EmvConfigurator.configureMir(tlvList);
            } else if ("24".equals(type)) {
                return EmvConfigurator.configureVisa(tlvList);
            }
        }
        return 0;
    }

    /**
     * Returns the shared instance, creating it on the first call with double-checked locking on
     * the class. The context is used only for that first construction, yet every call needs a
     * non-null context: a null one throws IllegalArgumentException even when an instance already
     * exists.
     */
    public static D70POSService getInstance2(Context context) {

        if (context != null) {
            if (instance == null) {
                synchronized (D70POSService.class) {
                    if (instance == null) {
                        Tip.d("[D70POSService] getInstance() == null");
                        instance = new D70POSService(context);
                    }
                }
            }
            Tip.d("D70POSService: " + instance);

            return instance;
        } else {
            Tip.w("D70POSService getInstance; context null");

            throw new IllegalArgumentException("Exception: context cont null");
        }
    }

    // ===================== [构造初始化] ======================

    private void initComponents(Context context) {
        this.emvCoreManager = new EMVCoreManager(this, context);
        this.firmwareUpdater = new FirmwareUpdater(this);
        this.tradeController = new TradeController(this); // D70核心交易总控
        this.poiEmvCoreManager = POIEmvCoreManager.getDefault();
    }

    /**
     * Maps a TransactionType to the one-byte code given to the kernel. GOODS and SALE both give
     * 0x01, and INQUIRY, PBOCLOG and ECQ_INQUIRE_LOG all give 0x0b. Null, or any type not listed,
     * falls through to 0x01.
     */
    private byte toTransactionCode(QPOSService.TransactionType transactionType) {
        if (transactionType == TransactionType.GOODS) {
            return 0x01;
        }
        if (transactionType == TransactionType.SERVICES) {
            return 0x02;
        }
        if (transactionType == TransactionType.CASH) {
            return 0x03;
        }
        if (transactionType == TransactionType.CASHBACK) {
            return 0x04;
        }
        if (transactionType == TransactionType.INQUIRY) {
            return 0x0b;
        }
        if (transactionType == TransactionType.TRANSFER) {
            return 0x05;
        }
        if (transactionType == TransactionType.ADMIN) {
            return 0x07;
        }
        if (transactionType == TransactionType.CASHDEPOSIT) {
            return 0x0a;
        }
        if (transactionType == TransactionType.PAYMENT) {
            return 0x06;
        }
        if (transactionType == TransactionType.PBOCLOG || transactionType == TransactionType.ECQ_INQUIRE_LOG) {
            return 0x0b;
        }
        if (transactionType == TransactionType.SALE) {
            return 0x01;
        }
        if (transactionType == TransactionType.REFUND) {
            return 0x09;
        }
        if (transactionType == TransactionType.LEGACY_MONEY_ADD) {
            return 0x0c;
        }
        if (transactionType == TransactionType.BALANCE_UPDATE) {
            return 0x0e;
        }

        return 0x01;
    }

    /**
     * Records the status code on the calling thread, then hands handleTradeStatus to TaskExecutor.
     * The worker reads the shared fields only when it runs, so every public method here stores its
     * inputs before calling this.
     */
    private void scheduleTradeStatus(int doTradeStatus) {

        // Execute actual operation in background
        setTradeStatus(doTradeStatus);
        TaskExecutor.getInstance().execute(new Thread() {
            @Override
            public void run() {
                handleTradeStatus(doTradeStatus);
            }
        });
    }

    @Override
    public void setDelayCheckingCardTime(int delayCheckingCardTime) {
        this.delayCheckingCardTime = delayCheckingCardTime;
    }

    /**
     * Collects check values and KSNs from the HSM and reports them in a single map through
     * notifyKeyCheckValue. Slots are addressed relative to mKeyIndex at +1, +2 and +3, with the
     * key type as the first PedGetKcv argument. Each KCV is cut to its first six hex characters,
     * which are three bytes. The same PedKcvInfo and PosByteArray are reused for every lookup.
     */
    @Override
    public void getKeyCheckValue(int mKeyIndex, CHECKVALUE_KEYTYPE keyType) {
        Hashtable<String, String> map = new Hashtable<String, String>();
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, new byte[5]);
        PosByteArray checkValue = new PosByteArray();
        String KEY_MKSK_TMK_KCV = "MKSK_TMK_KCV";
        String KEY_MKSK_PIK_KCV = "MKSK_PIK_KCV";
        String KEY_MKSK_TDK_KCV = "MKSK_TDK_KCV";
        String KEY_MKSK_MCK_KCV = "MKSK_MCK_KCV";
        String KEY_DUKPT_TRK_IPEK_KCV = "DUKPT_TRK_IPEK_KCV";
        String KEY_DUKPT_PIN_IPEK_KCV = "DUKPT_PIN_IPEK_KCV";
        String KEY_DUKPT_EMV_IPEK_KCV = "DUKPT_EMV_IPEK_KCV";
        String KEY_DUKPT_TRK_KSN = "DUKPT_TRK_KSN";
        String KEY_DUKPT_PIN_KSN = "DUKPT_PIN_KSN";
        String KEY_DUKPT_EMV_KSN = "DUKPT_EMV_KSN";
        int result = POIHsmManage.getDefault()
                .PedGetKcv(2, mKeyIndex + 1, pedKcvInfo, checkValue);
        // This first value is stored before its result is checked. The other nine entries are
        // queried only when this lookup returns 0; otherwise the map holds only this entry. A
        // later lookup that fails stores an empty string rather than the buffer's contents.
        map.put(KEY_MKSK_TMK_KCV, Util.byteArray2Hex(checkValue.buffer).substring(0, 6));
        if (result == 0) {
            result = POIHsmManage.getDefault()
                    .PedGetKcv(9, mKeyIndex + 1, pedKcvInfo, checkValue);

            map.put(KEY_MKSK_PIK_KCV, result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");
            result = POIHsmManage.getDefault()
                    .PedGetKcv(3, mKeyIndex + 2, pedKcvInfo, checkValue);
            map.put(KEY_MKSK_TDK_KCV, result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");
            result = POIHsmManage.getDefault()
                    .PedGetKcv(4, mKeyIndex + 3, pedKcvInfo, checkValue);
            map.put(KEY_MKSK_MCK_KCV, result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");

            result = POIHsmManage.getDefault()
                    .PedGetKcv(7, mKeyIndex + 1, pedKcvInfo, checkValue);

            map.put(KEY_DUKPT_TRK_IPEK_KCV, result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");
            result = POIHsmManage.getDefault()
                    .PedGetKcv(7, mKeyIndex + 2, pedKcvInfo, checkValue);
            map.put(KEY_DUKPT_PIN_IPEK_KCV, result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");
            result = POIHsmManage.getDefault()
                    .PedGetKcv(7, mKeyIndex + 3, pedKcvInfo, checkValue);
            map.put(KEY_DUKPT_EMV_IPEK_KCV, result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");

            // The KSN reads use the same slots as the three DUKPT check values above, index+1 to
            // index+3, and store the full hex of the returned buffer, not a six-character prefix.
            result = POIHsmManage.getDefault().PedGetDukptKsn(mKeyIndex + 1, checkValue);
            map.put(KEY_DUKPT_TRK_KSN, result == 0 ? Util.byteArray2Hex(checkValue.buffer) : "");
            result = POIHsmManage.getDefault().PedGetDukptKsn(mKeyIndex + 2, checkValue);
            map.put(KEY_DUKPT_PIN_KSN, result == 0 ? Util.byteArray2Hex(checkValue.buffer) : "");
            result = POIHsmManage.getDefault().PedGetDukptKsn(mKeyIndex + 3, checkValue);
            map.put(KEY_DUKPT_EMV_KSN, result == 0 ? Util.byteArray2Hex(checkValue.buffer) : "");
        }
        notifyKeyCheckValue(map);
    }

    @Override
    public void getQposId() {
        // Reports version field 7 under the key posId. syncGetQposId returns the same entry
        // directly instead of through the listener.
        String POSId = POIGeneralAPI.getDefault().getVersion(7);
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("posId", POSId);
        notifyQposId(map);
    }

    @Override
    public Hashtable<String, Object> syncGetQposId(int timeout) {
        // Returns at once with the same posId entry that getQposId sends to the listener.
        String POSId = POIGeneralAPI.getDefault().getVersion(7);
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        map.put("posId", POSId);
        return map;
    }

    /**
     * Stores the timeout as tradeTimeout, builds pinMapData and marks the trade state SET.
     * Example: 40 hex characters form groups 0 to 9, groups 0 and 5 are skipped, and the remaining
     * eight groups (32 hex characters) become 16 bytes.
     */
    @Override
    public void pinMapSync(String data, int timeout) {
        Tip.i("D70 pin map =" + data);
        this.tradeTimeout = timeout;
        List<String> indexList = Util.splitStringIntoGroups(data, 4);
        StringBuffer sb = new StringBuffer();

        // 每 5 组中的第 1 组不计入键盘映射
        for (int i = 0; i < indexList.size(); i++) {
            if (i % 5 == 0) {

            } else {
                sb.append(indexList.get(i));
            }

        }
        pinMapData = Util.HexStringToByteArray(sb.toString());
        setTradeState(D70POSService.EmvTradeState.SET);
    }

    protected byte[] getPinMapData() {
        return pinMapData;
    }

    @Override
    public Hashtable<String, String> anlysEmvIccData(String tlv) {
        return emvCoreManager.parseIccData(tlv);
    }

    @Override
    public void sendNfcProcessResult(String tlv) {
    }

    private void setTradeStatus(int mDoTradeStatus) {
        this.tradeStatus = mDoTradeStatus;
    }

    /**
     * pinMapSync and selectEmvApp apply SET once their data is stored. WAITING is the starting
     * value.
     */
    protected enum EmvTradeState {
        CANCEL, SET, WAITING,
    }

    // ===================== [工作线程与状态处理] ======================
    private void handleTradeStatus(int doTradeStatus) {
        // Dispatches on the status code passed by scheduleTradeStatus. The key-writing branches
        // call this.listener directly, without the null check the notify helpers make, so
        // initListener must have run before those operations. Input errors return early through
        // onError, with no result callback.
        switch (doTradeStatus) {

            // Starts the trade. The result of tradeController.waitForAmount decides the outcome;
            // confirmAmount and cancelAmount are called on the same controller by updateAmount,
            // setAmount and cancelSetAmount. On true, startTrade gets the stored key index,
            // amounts, type code, time and timeout. On false, the trade ends with CANCEL. Nothing
            // happens when emvCoreManager is null.
            case 30001:
                if (emvCoreManager != null) {
                    if (tradeController.waitForAmount()) {
                        Tip.i("start to do trade");
                        emvCoreManager.startTrade(keyIndex, tradeAmount, otherAmount, tradeTypeCode, transactionTime, tradeTimeout);
                        break;
                    }
                    notifyTransactionResult(TransactionResult.CANCEL);
                }
                break;

            // Writes the master key. The check value is sent with its byte count from
            // Util.intToHexStr in front. Example: check A1B2C3D4 has 8 hex characters, so the
            // count is 4, and that prefix comes before the four check bytes.
            case 30027:
                if (masterKeyCheck == null || masterKey == null) {
                    onError(Error.INPUT_INVALID_FORMAT);
                    return;
                }
                if (masterKeyCheck.isEmpty() || masterKey.isEmpty()) {
                    onError(Error.INPUT_INVALID_FORMAT);
                    return;
                }

                pedKeyInfo = new PedKeyInfo(2, keyIndex, 2, keyIndex, 0, 16, Util.HexStringToByteArray(masterKey));
                String mMasterKeyCheck = Util.intToHexStr(masterKeyCheck.length() / 2) + masterKeyCheck;

                this.keyCheckType = 1;
                // An all-zero check value sets keyCheckType to 0, and any other value sets it to
                // 1. The same rule is applied again before every later key write.
                if (Util.isAllZeros(masterKeyCheck)) {
                    this.keyCheckType = 0;
                }
                int s1 = POIHsmManage.getDefault().PedWriteKey(pedKeyInfo, new PedKcvInfo(this.keyCheckType, Util.HexStringToByteArray(mMasterKeyCheck)));
                // Only a PedWriteKey result of 0 counts as success; any other code reports false.
                if (s1 == 0) {
                    this.listener.onReturnSetMasterKeyResult(true);
                } else {
                    this.listener.onReturnSetMasterKeyResult(false);
                }

                break;
            // Uses firmwarePath as updatePosFirmware stored it. No result callback is made in this
            // branch itself.
            case 30032:
                firmwareUpdater.updateFirmware(firmwarePath);

                break;


            // Work-key chain: the track key is written at keyIndex, the pin key at keyIndex+1 and
            // the mac key at keyIndex+2. Each write starts only after the previous one returned 0,
            // so a later failure leaves the earlier keys written and reports UPDATE_FAIL. Inputs
            // are checked only when their turn comes, so an empty mac key is found after the track
            // and pin keys are already written.
            case 300139:
                if (trackKey.isEmpty() || trackKeyCheck.isEmpty()) {
                    onError(Error.INPUT_INVALID_FORMAT);
                    return;
                }
                this.keyCheckType = 1;
                if (Util.isAllZeros(trackKeyCheck)) {
                    this.keyCheckType = 0;
                }
                pedKeyInfo = new PedKeyInfo(2, keyIndex, 9, keyIndex, 0, 16, Util.HexStringToByteArray(trackKey));
                // The check value is framed as in the master-key branch: the byte count from
                // intToHexStr, then the check bytes.
                PedKcvInfo pedKcvInfo = new PedKcvInfo(this.keyCheckType, Util.HexStringToByteArray(Util.intToHexStr(trackKeyCheck.length() / 2) + trackKeyCheck));
                int status = POIHsmManage.getDefault().PedWriteKey(pedKeyInfo, pedKcvInfo);
                if (status == 0) {

                    if (pinKey.isEmpty() || pinKeyCheck.isEmpty()) {
                        onError(Error.INPUT_INVALID_FORMAT);
                        return;
                    }

                    this.keyCheckType = 1;
                    if (Util.isAllZeros(pinKeyCheck)) {
                        this.keyCheckType = 0;
                    }

                    pedKeyInfo = new PedKeyInfo(2, keyIndex, 3, keyIndex + 1, 0, 16, Util.HexStringToByteArray(pinKey));
                    pedKcvInfo = new PedKcvInfo(this.keyCheckType, Util.HexStringToByteArray(Util.intToHexStr(pinKeyCheck.length() / 2) + pinKeyCheck));
                    status = POIHsmManage.getDefault().PedWriteKey(pedKeyInfo, pedKcvInfo);
                    if (status == 0) {

                        // mac key
                        if (macKey.isEmpty() || macKeyCheck.isEmpty()) {
                            onError(Error.INPUT_INVALID_FORMAT);
                            return;
                        }

                        this.keyCheckType = 1;
                        if (Util.isAllZeros(macKeyCheck)) {
                            this.keyCheckType = 0;
                        }

                        pedKeyInfo = new PedKeyInfo(2, keyIndex, 4, keyIndex + 2, 0, 16, Util.HexStringToByteArray(macKey));
                        PedKcvInfo mPedKcvInfo = new PedKcvInfo(this.keyCheckType, Util.HexStringToByteArray(Util.intToHexStr(macKeyCheck.length() / 2) + macKeyCheck));
                        status = POIHsmManage.getDefault().PedWriteKey(pedKeyInfo, mPedKcvInfo);
                        if (status == 0) {
                            this.listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_SUCCESS);
                        } else {
                            this.listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
                        }

                    } else {
                        this.listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
                    }
                } else {
                    this.listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
                }

                break;
            // DUKPT load: three PedWriteTIKUnderTMK calls write track at keyIndex, pin at
            // keyIndex+1 and EMV at keyIndex+2. Each call passes keyIndex as its second argument
            // along with its own KSN. onReturnUpdateIPEKResult(true) is sent only when all three
            // return 0. The first non-zero result reports false and skips the rest, leaving
            // earlier writes in place.
            case 300140:
                if (trackKeyCheck.isEmpty() || trackKsn.isEmpty() || trackKey.isEmpty()) {
                    onError(Error.INPUT_INVALID_FORMAT);
                    return;
                }
                this.keyCheckType = 1;
                if (Util.isAllZeros(trackKeyCheck)) {
                    this.keyCheckType = 0;
                }
                PedKcvInfo keykcvInfo = new PedKcvInfo(this.keyCheckType, Util.HexStringToByteArray(Util.intToHexStr(trackKeyCheck.length() / 2) + trackKeyCheck));
                int ipekResult = POIHsmManage.getDefault().PedWriteTIKUnderTMK(keyIndex, keyIndex, 16, 16, Util.HexStringToByteArray(trackKey), Util.HexStringToByteArray(trackKsn), keykcvInfo);
                if (ipekResult == 0) {
                    // The pin and EMV inputs are checked only after the previous write succeeded,
                    // so an empty later value ends in INPUT_INVALID_FORMAT after earlier keys were
                    // already written.
                    if (pinKeyCheck.isEmpty() || pinKey.isEmpty() || pinKsn.isEmpty()) {
                        onError(Error.INPUT_INVALID_FORMAT);
                        return;
                    }
                    this.keyCheckType = 1;
                    if (Util.isAllZeros(pinKeyCheck)) {
                        this.keyCheckType = 0;
                    }
                    keykcvInfo = new PedKcvInfo(this.keyCheckType, Util.HexStringToByteArray(Util.intToHexStr(pinKeyCheck.length() / 2) + pinKeyCheck));
                    ipekResult = POIHsmManage.getDefault().PedWriteTIKUnderTMK(keyIndex + 1, keyIndex, 16, 16, Util.HexStringToByteArray(pinKey), Util.HexStringToByteArray(pinKsn), keykcvInfo);
                    if (ipekResult == 0) {
                        if (emvKeyCheck.isEmpty() || emvKey.isEmpty() || emvKsn.isEmpty()) {
                            onError(Error.INPUT_INVALID_FORMAT);
                            return;
                        }
                        this.keyCheckType = 1;
                        if (Util.isAllZeros(emvKeyCheck)) {
                            this.keyCheckType = 0;
                        }
                        keykcvInfo = new PedKcvInfo(this.keyCheckType, Util.HexStringToByteArray(Util.intToHexStr(emvKeyCheck.length() / 2) + emvKeyCheck));
                        ipekResult = POIHsmManage.getDefault().PedWriteTIKUnderTMK(keyIndex + 2, keyIndex, 16, 16, Util.HexStringToByteArray(emvKey), Util.HexStringToByteArray(emvKsn), keykcvInfo);
                        if (ipekResult == 0) {

                            this.listener.onReturnUpdateIPEKResult(true);
                        } else {

                            this.listener.onReturnUpdateIPEKResult(false);
                        }

                    } else {

                        this.listener.onReturnUpdateIPEKResult(false);
                    }
                } else {

                    this.listener.onReturnUpdateIPEKResult(false);
                }
                break;

            // AID maintenance, chosen by emvDataOperation. Clear and Delete both make the same
            // EmvDeleteAid call, which takes no AID argument. Any exception in this branch becomes
            // Error.UNKNOWN instead of a result callback.
            case 30068:
                try {
                    if (emvDataOperation == EMVDataOperation.Clear) {
                        int result = poiEmvCoreManager.EmvDeleteAid();
                        if (result == 0) {

                            notifyEmvUpdateResult(true);

                        } else {
                            notifyEmvUpdateResult(false);
                        }
                    } else if (emvDataOperation == EMVDataOperation.Add) {
                        // Add builds a new prefix map and applies appTlv. A result of 0 from
                        // applyEmvData is reported as success.
                        int result = applyEmvData(appTlv, buildCardConfigMap());
                        if (result == 0) {
                            notifyEmvUpdateResult(true);
                        } else {
                            notifyEmvUpdateResult(false);
                        }
                    } else if (emvDataOperation == EMVDataOperation.Delete) {
                        // Clear AID list
                        int result = poiEmvCoreManager.EmvDeleteAid();
                        if (result == 0) {

                            notifyEmvUpdateResult(true);

                        } else {
                            notifyEmvUpdateResult(false);
                        }
                    } else if (emvDataOperation == EMVDataOperation.AttainList) {
                        // Query AID list
                        List<PosEmvAid> posEmvAidList = poiEmvCoreManager.EmvGetAid();

                        // Response layout: a count from Util.intToHexStr2, then for each AID its
                        // length from intToHexStr followed by its hex bytes. Example: two 7-byte
                        // AIDs give the count for 2, then two groups of a length plus 14 hex
                        // characters. A null or empty list reports null.
                        StringBuffer response = new StringBuffer();
                        if (posEmvAidList != null && !posEmvAidList.isEmpty()) {
                            for (PosEmvAid posEmvAid : posEmvAidList) {
                                response.append(Util.intToHexStr(posEmvAid.AID.length)
                                        + Util.byteArray2Hex(posEmvAid.AID));
                            }

                            notifyEmvListResult(Util.intToHexStr2(posEmvAidList.size()) + response.toString());
                        } else {
                            notifyEmvListResult(null);
                        }

                    } else if (emvDataOperation == EMVDataOperation.getEmv) {
                        // Reports the stored settings of each installed AID whose hex equals the
                        // 9F06 value in appTlv. Only the requested value is uppercased before the
                        // comparison.
                        if (appTlv == null || appTlv.isEmpty()) {
                            onError(Error.INPUT_INVALID);
                            return;
                        }
                        List<PosEmvAid> posEmvAidList = poiEmvCoreManager.EmvGetAid();

                        TagEntry ridentry = TlvUtil.findTag(TlvUtil.parse(appTlv), "9F06");

                        StringBuffer response = new StringBuffer();
                        if (ridentry != null) {
                            String rid = ridentry.value;

                            if (posEmvAidList != null && !posEmvAidList.isEmpty()) {
                                for (PosEmvAid posEmvAid : posEmvAidList) {
                                    if (rid.toUpperCase().equals(Util.byteArray2Hex(posEmvAid.AID))) {

                                        // Tags are written as fixed text plus values: 9F06 with
                                        // the AID length; DF01 with one byte from SelectIndicator,
                                        // 00 when true and 01 when false; 9F09 with the version
                                        // length; and 9F1B with length 04.
                                        response.append("9F06" + Util.intToHexStr(posEmvAid.AID.length)
                                                + Util.byteArray2Hex(posEmvAid.AID));
                                        if (posEmvAid.SelectIndicator == true) {
                                            response.append("DF010100");
                                        } else {
                                            response.append("DF010101");
                                        }


                                        response.append("9F09" + Util.intToHexStr(posEmvAid.Version.length)
                                                + Util.byteArray2Hex(posEmvAid.Version));

                                        String limit = String.valueOf(posEmvAid.FloorLimit);
                                        // FloorLimit becomes decimal text, and 8 minus its digit
                                        // count is passed as the pad count with '0'. Example: 5000
                                        // has 4 digits, so 4 pad characters are asked for.
                                        String floorLimit = Util.padStringWithStart(limit, 8 - limit.length(), '0');
                                        response.append("9F1B04" + floorLimit);

                                        // TLV Format:
                                        //  - CVM: 'DF8126'
                                        //  - Transaction Limit: 'DF8124'
                                        //  - Dynamic Limit: 'DF8125'
                                        //  - Floor Limit: 'DF8123'

                                        String ContactlessCVMLimit = String.valueOf(posEmvAid.ContactlessCVMLimit);
                                        // Contactless limits use 12 minus their digit count as the
                                        // pad count, matching the 06 length written with them.
                                        // Example: a CVM limit of 10000 has 5 digits, so 7 pad
                                        // characters are requested.
                                        ContactlessCVMLimit = Util.padStringWithStart(ContactlessCVMLimit, 12 - ContactlessCVMLimit.length(), '0');
                                        String ContactlessTransLimit = String.valueOf(posEmvAid.ContactlessTransLimit);
                                        ContactlessTransLimit = Util.padStringWithStart(ContactlessTransLimit, 12 - ContactlessTransLimit.length(), '0');
                                        String ContactlessFloorLimit = String.valueOf(posEmvAid.ContactlessFloorLimit);
                                        ContactlessFloorLimit = Util.padStringWithStart(ContactlessFloorLimit, 12 - ContactlessFloorLimit.length(), '0');
                                        String DynamicTransLimit = String.valueOf(posEmvAid.DynamicTransLimit);
                                        DynamicTransLimit = Util.padStringWithStart(DynamicTransLimit, 12 - DynamicTransLimit.length(), '0');
                                        String TACDenial = Util.byteArray2Hex(posEmvAid.TACDenial);
                                        String TACOnline = Util.byteArray2Hex(posEmvAid.TACOnline);
                                        String aidTACDefault = Util.byteArray2Hex(posEmvAid.TACDefault);


                                        // The tag set depends on the RID prefix. A000000003 and
                                        // A000000025 use the 9F92810E, 9F92810D and 9F92810F limit
                                        // tags. A000000004 uses DF8126, DF8124, DF8125 and DF8123,
                                        // and is the only group given the dynamic limit. Every
                                        // other RID uses 9F8209, 9F8208 and 9F820A. All three
                                        // groups send the TAC default, online and denial values
                                        // under 9F812A, 9F812C and 9F812B with length 05.
                                        if (rid.startsWith("A000000003") || rid.startsWith("A000000025")) {
                                            response.append("9F812A05" + aidTACDefault);
                                            response.append("9F812C05" + TACOnline);
                                            response.append("9F812B05" + TACDenial);
                                            response.append("9F92810E06" + ContactlessCVMLimit);
                                            response.append("9F92810D06" + ContactlessTransLimit);
                                            response.append("9F92810F06" + ContactlessFloorLimit);
                                        }


                                        else if(rid.startsWith("A000000004")){
                                            response.append("9F812A05" + aidTACDefault);
                                            response.append("9F812C05" + TACOnline);
                                            response.append("9F812B05" + TACDenial);
                                            response.append("DF812606" + ContactlessCVMLimit);
                                            response.append("DF812406" + ContactlessTransLimit);
                                            response.append("DF812506" + DynamicTransLimit);
                                            response.append("DF812306" + ContactlessFloorLimit);
                                        }else {
                                            response.append("9F812A05" + aidTACDefault);
                                            response.append("9F812C05" + TACOnline);
                                            response.append("9F812B05" + TACDenial);
                                            response.append("9F820906" + ContactlessCVMLimit);
                                            response.append("9F820806" + ContactlessTransLimit);
                                            response.append("9F820A06" + ContactlessFloorLimit);

                                        }

                                        notifyEmvListResult(response.toString());
                                    }
                                }
                            }
                            // An empty response means no installed AID matched, and that is
                            // reported as null. Matches have already been reported inside the
                            // loop.
                            if (response.length() == 0) {
                                notifyEmvListResult(null);
                            }
                        } else {
                            notifyEmvListResult(null);
                        }
                    }

                } catch (Exception e) {
                    // Handle unexpected issues
                    onError(Error.UNKNOWN);
                }
                break;

            // CAPK maintenance, chosen by emvDataOperation. As with AIDs, Clear and Delete make
            // the same EmvDeleteCapk call, and any exception becomes Error.UNKNOWN.
            case 30067:
                try {
                    // Perform actual CAPK update based on DATA OPERATION FLAG


                    if (emvDataOperation == EMVDataOperation.Clear) {
                        // Delete CAPK

                        int result = poiEmvCoreManager.EmvDeleteCapk();

                        if (result == 0) {
                            notifyCapkUpdateResult(true);
                        } else {
                            notifyCapkUpdateResult(false);
                        }

                    } else if (emvDataOperation == EMVDataOperation.Add) {
                        // Add CAPK..
                        List<TagEntry> tagEntries = TlvUtil.parse(capkTlv);
                        // Add reads 9F06, 9F22, DF02, DF04 and DF03, each as an empty string when
                        // missing, and passes them to EmvConfigurator.addCapk. An empty parse
                        // reports false without calling it.
                        if (tagEntries.size() > 0) {
                            String aid = getTagValue(tagEntries, "9F06");
                            String index = getTagValue(tagEntries, "9F22");
                            String modelStr = getTagValue(tagEntries, "DF02");
                            String expStr = getTagValue(tagEntries, "DF04");
                            String checkSum = getTagValue(tagEntries, "DF03");
                            int result = EmvConfigurator.addCapk(aid, index, modelStr, expStr, checkSum);

                            if (result == 0) {
                                notifyCapkUpdateResult(true);
                            } else {
                                notifyCapkUpdateResult(false);
                                return;
                            }
                        } else {

                            notifyCapkUpdateResult(false);
                        }
                    } else if (emvDataOperation == EMVDataOperation.Delete) {
                        // Delete CAPK logic
                        int result = poiEmvCoreManager.EmvDeleteCapk();
                        if (result == 0) {
                            notifyCapkUpdateResult(true);
                        } else {
                            notifyCapkUpdateResult(false);
                        }
                    } else if (emvDataOperation == EMVDataOperation.AttainList) {
                        List<PosEmvCapk> caPublicKeyList = poiEmvCoreManager.EmvGetCapk();


                        // AttainList output: a count from intToHexStr2, followed by the RID hex
                        // and one index byte for each key, with no length prefixes. Example: one
                        // key with a 5-byte RID adds 10 hex characters of RID and 2 of index.
                        StringBuffer response = new StringBuffer();
                        if (caPublicKeyList != null) {
                            for (PosEmvCapk caPublicKey : caPublicKeyList) {
                                response.append(Util.byteArray2Hex(caPublicKey.RID) + Util.byteArray2Hex(new byte[]{caPublicKey.CapkIndex}));
                            }


                        }

                        notifyEmvListResult(Util.intToHexStr2(caPublicKeyList.size()) + response.toString());
                    } else if (emvDataOperation == EMVDataOperation.getEmv) {
                        if (capkTlv == null || capkTlv.isEmpty()) {
                            onError(Error.INPUT_INVALID);
                            return;
                        }
                        // getEmv looks for the stored key whose RID and index both match the 9F06
                        // and 9F22 values in capkTlv. It reports that key's TLV and returns at the
                        // first match. With no match it reports an empty string, whereas the AID
                        // lookup reports null.
                        List<PosEmvCapk> caPublicKeyList = poiEmvCoreManager.EmvGetCapk();
                        List<TagEntry> tagEntries = TlvUtil.parse(capkTlv);
                        TagEntry aidEntry = TlvUtil.findTag(tagEntries, "9F06");

                        TagEntry indexEntry = TlvUtil.findTag(tagEntries, "9F22");


                        StringBuffer response = new StringBuffer();
                        if (caPublicKeyList != null && aidEntry != null) {
                            String rid = aidEntry.value;
                            String index = indexEntry.value;
                            for (PosEmvCapk caPublicKey : caPublicKeyList) {

                                if (rid.toUpperCase().equals(Util.byteArray2Hex(caPublicKey.RID))
                                        && index.equals(Util.byteArray2Hex(new byte[]{caPublicKey.CapkIndex}))) {
                                    // The 9F06 and 9F22 lengths are written as fixed 05 and 01.
                                    // DF02, DF03 and DF04 take their lengths from intToHexStr2 of
                                    // the array sizes, and DF06 and DF07 carry HashInd and
                                    // AlgorithmInd as single bytes.
                                    response.append("9F0605" + Util.byteArray2Hex(caPublicKey.RID));
                                    response.append("9F2201" + Util.byteArray2Hex(new byte[]{caPublicKey.CapkIndex}));
                                    response.append("DF02" + Util.intToHexStr2(caPublicKey.Module.length) + Util.byteArray2Hex(caPublicKey.Module));
                                    response.append("DF03" + Util.intToHexStr2(caPublicKey.Checksum.length) + Util.byteArray2Hex(caPublicKey.Checksum));
                                    response.append("DF04" + Util.intToHexStr2(caPublicKey.Exponent.length) + Util.byteArray2Hex(caPublicKey.Exponent));

                                    response.append("DF0601" + Util.byteArray2Hex(new byte[]{caPublicKey.HashInd}));
                                    response.append("DF0701" + Util.byteArray2Hex(new byte[]{caPublicKey.AlgorithmInd}));
                                    notifyEmvListResult(response.toString());
                                    return;
                                }
                            }


                        }
                        notifyEmvListResult(response.toString());
                    }
                } catch (Exception e) {
                    onError(Error.UNKNOWN);
                }

                break;
        }
    }

    protected int getSelectedEmvAppIndex() {
        return this.selectedEmvAppIndex;
    }

    protected void setSelectedEmvAppIndex(int selectEmvAppIndex) {
        this.selectedEmvAppIndex = selectEmvAppIndex;
    }

    /**
     * Stores the three DUKPT key sets and schedules code 300140. ipekgroup is parsed as decimal
     * and stored plus one, so "0" becomes keyIndex 1, and null or empty also gives 1. A
     * non-numeric value throws NumberFormatException from Integer.valueOf before any field
     * changes.
     */
    @Override
    public void doUpdateIPEKOperation(String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue,
            String emvksn, String emvipek, String emvipekCheckvalue, String pinksn, String pinipek,
            String pinipekCheckvalue) {
        if (ipekgroup != null && !ipekgroup.equals("")) {
            this.keyIndex = Integer.valueOf(ipekgroup).intValue() + 1;
        } else {
            this.keyIndex = 1;
        }
        this.trackKsn = trackksn;
        this.trackKey = trackipek;
        this.trackKeyCheck = trackipekCheckvalue;
        this.emvKsn = emvksn;
        this.emvKey = emvipek;
        this.emvKeyCheck = emvipekCheckvalue;
        this.pinKsn = pinksn;
        this.pinKey = pinipek;
        this.pinKeyCheck = pinipekCheckvalue;
        scheduleTradeStatus(300140);
    }

    /**
     * Stores the pin, track and mac keys with their checks and schedules code 300139. keyIndex is
     * the caller's index plus one, so 0 becomes 1. The worker writes track at that slot and pin
     * and mac at the next two.
     */
    @Override
    public void updateWorkKey(int keyIndex, String pik, String pikCheck, String trk, String trkCheck, String mak, String makCheck) {
        this.keyIndex = keyIndex + 1;
        this.pinKey = pik;
        this.pinKeyCheck = pikCheck;
        this.trackKey = trk;
        this.trackKeyCheck = trkCheck;
        this.macKey = mak;
        this.macKeyCheck = makCheck;
        scheduleTradeStatus(300139);
    }

    /**
     * Single-key variant: the same key and check value go into all three slots at keyIndex 1
     * through the 300139 chain.
     */
    @Override
    public void updateWorkKey(String workKey, String workKeyCheck) {
        this.keyIndex = 1;
        this.pinKey = workKey;
        this.pinKeyCheck = workKeyCheck;
        this.trackKey = workKey;
        this.trackKeyCheck = workKeyCheck;
        this.macKey = workKey;
        this.macKeyCheck = workKeyCheck;
        scheduleTradeStatus(300139);
    }

    /**
     * keyIndex is fixed at 1, the same slot that setMasterKey(key, check, 0) selects.
     */
    @Override
    public void setMasterKey(String key, String checkValue) {
        this.keyIndex = 1;
        this.masterKey = key;
        this.masterKeyCheck = checkValue;

        scheduleTradeStatus(30027);
    }

    @Override
    public void setMasterKey(String key, String checkValue, int keyIndex) {
        this.keyIndex = keyIndex + 1;
        this.masterKey = key;
        this.masterKeyCheck = checkValue;
        scheduleTradeStatus(30027);
    }

    /**
     * Stores the operation and the AID TLV, then schedules 30068. Results come back through
     * onReturnUpdateEMVResult, or through onReturnGetEMVListResult for AttainList and getEmv.
     */
    @Override
    public void updateEmvAPPByTlv(EMVDataOperation operationType, String appTLV) {
        emvDataOperation = operationType;
        appTlv = appTLV;
        scheduleTradeStatus(30068);
    }

    /**
     * The CAPK counterpart. Results come back through onReturnUpdateEMVRIDResult, or through
     * onReturnGetEMVListResult for list and lookup.
     */
    @Override
    public void updateEmvCAPKByTlv(EMVDataOperation operationType, String ridTLV) {
        emvDataOperation = operationType;
        capkTlv = ridTLV;
        scheduleTradeStatus(30067);
    }

    /**
     * String.getBytes uses the platform default charset. updateEmvConfig reports parse and
     * empty-file failures itself; other exceptions, such as from a null argument, are only logged.
     */
    @Override
    public void updateEMVConfigByXml(String xmlContent) {
        try {
            updateEmvConfig(new ByteArrayInputStream(xmlContent.getBytes()));
        } catch (Exception e) {
            Tip.e("updateEmvConfig " + e.toString());
        }
    }

    @Override
    public List<BluetoothDevice> getBLElist() {
        return null;
    }

    @Override
    public List<BluetoothDevice> getDeviceList() {
        return null;
    }

    /**
     * Both overloads ignore their encryption and card-type arguments and delegate to the
     * two-argument form.
     */
    @Override
    public Hashtable<String, String> getICCTag(QPOSService.EncryptType encryType, int cardType, int tagCount, String tagArrStr) {
        return getICCTag(tagCount, tagArrStr);
    }

    @Override
    public Hashtable<String, String> getICCTag(int cardType, int tagCount, String tagArrStr) {
        return getICCTag(tagCount, tagArrStr);
    }

    /**
     * Parses tagArrStr into tags and asks EMVCoreManager.getKernel for their values in that order,
     * returning the hex under "tlv". When the parsed count differs from tagCount, it returns an
     * empty map and does not query the kernel. Example: tagCount 2 with three tags listed gives an
     * empty map.
     */
    @Override
    public Hashtable<String, String> getICCTag(int tagCount, String tagArrStr) {
        List<TagEntry> tagList = TlvUtil.parseTags(tagArrStr);
        Hashtable<String, String> map = new Hashtable<String, String>();
        if (tagList.size() != tagCount) {
            return map;
        }

        String[] tagArray = new String[tagCount];

        for (int i = 0; i < tagCount; i++) {
            tagArray[i] = tagList.get(i).tag;
        }
        byte[] r = emvCoreManager.getKernel(tagArray);

        map.put("tlv", Util.byteArray2Hex(r));


        return map;
    }

    @Override
    public Hashtable<String, String> getNFCBatchData() {
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("tlv", nfcBatchData);
        return map;
    }

    @Override
    public boolean isCardExist(int timeout) {
        return false;
    }

    @Override
    public String getUpdateCheckValue() {
        return null;
    }

    @Override
    public String getSdkVersion() {
        return null;
    }

    /**
     * Splits version field 17 on '|' and reads fields 0 and 2 to 7. The bootloader version is the
     * text after the first 'V' in field 0, or the whole field when there is no V. Each track key
     * is added only when its field contains "True", and is absent otherwise. Fields 5 to 7 keep
     * the text after the first colon. The firmware version is the SP version text up to its first
     * space.
     */
    @Override
    public void getQposInfo() {
        Hashtable<String, String> map = new Hashtable<String, String>();
        // PCI 合规版本信息获取
        String info = POIGeneralAPI.getDefault().getVersion(17);
        Tip.i("info = " + info);
        String[] subStrings = info.split("\\|");
        String temp = "";
        if (subStrings.length > 0) {

            temp = subStrings[0];
            map.put("bootloaderVersion", temp.substring(temp.indexOf("V") + 1));

            temp = subStrings[2];
            if (temp != null && temp.contains("True")) {
                map.put("isSupportedTrack1", "true");
            }

            temp = subStrings[3];
            if (temp != null && temp.contains("True")) {
                map.put("isSupportedTrack2", "true");
            }

            temp = subStrings[4];
            if (temp != null && temp.contains("True")) {
                map.put("isSupportedTrack3", "true");
            }

            temp = subStrings[5];
            if (temp != null) {
                map.put("PCI_firmwareVersion", temp.substring(temp.indexOf(":") + 1));
            }

            temp = subStrings[6];
            if (temp != null) {
                map.put("PCI_hardwareVersion", temp.substring(temp.indexOf(":") + 1));
            }

            temp = subStrings[7];
            if (temp != null) {
                map.put("compileTime", temp.substring(temp.indexOf(":") + 1));
            }

        }
        temp = POIGeneralAPI.getDefault().getSpVersion();
        String firmwareVersion = temp.substring(0, temp.indexOf(" "));
        String hardwareVersion = POIGeneralAPI.getDefault().getVersion(4);
        map.put("firmwareVersion", firmwareVersion);
        map.put("hardwareVersion", hardwareVersion);
        notifyQposInfo(map);
    }

    /**
     * Saves the image as sp.bin through Util.saveFileToDownloads, stores the path and schedules
     * 30032. It returns 0 in every case, because the write itself happens later on the worker.
     */
    @RequiresApi(api = 29)
    @Override
    public int updatePosFirmware(byte[] data, String deviceAddress) {
        String filePath = Util.saveFileToDownloads(this.mContext, "sp.bin", data);
        this.firmwarePath = filePath;
        scheduleTradeStatus(30032);
        return 0;
    }

    @Override
    public int getUpdateProgress() {
        return this.updateProgress;
    }

    protected void setUpdateProgress(int progress) {
        this.updateProgress = progress;
    }

    @Override
    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    protected String getFormatId() {
        return formatId;
    }

    /**
     * Several CardTradeMode values share a code; for example, TAP_INSERT_CARD_NOTUP and
     * TAP_INSERT_CARD both give 0x3, so only the set of entry methods is kept.
     */
    @Override
    public void setCardTradeMode(QPOSService.CardTradeMode cardTradeMode) {
        switch (cardTradeMode) {
            case ONLY_INSERT_CARD:
                cardTradeModeCode = 0x1;
                break;
            case ONLY_SWIPE_CARD:
                cardTradeModeCode = 0x4;
                break;
            case TAP_INSERT_CARD_NOTUP:
            case TAP_INSERT_CARD:
                cardTradeModeCode = 0x3;
                break;
            case SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE:
            case SWIPE_TAP_INSERT_CARD_NOTUP:
            case SWIPE_TAP_INSERT_CARD:
                cardTradeModeCode = 0x7;
                break;
            case SWIPE_INSERT_CARD:
                cardTradeModeCode = 0x5;
                break;
            case ONLY_TAP_CARD:
                cardTradeModeCode = 0x2;
                break;
            default:
                cardTradeModeCode = 0x7;
        }

    }

    protected int getCardTradeModeCode() {
        return cardTradeModeCode;
    }

    /**
     * timeout and keyIndex are unboxed from the table, so those entries must be present. Unlike
     * doTrade(int,int), keyIndex is used as given, without adding one. A missing transactionType
     * becomes 0x01 through toTransactionCode, and currencyCode is copied even when it is absent.
     */
    @Override
    public void doTrade(Hashtable<String, Object> table) {

        String random = (String) table.get("random");
        String extraData = (String) table.get("extraData");

        this.tradeTimeout = (int) table.get("timeout");
        QPOSService.TransactionType transactionType = (QPOSService.TransactionType) table.get("transactionType");
        String currencyCode = (String) table.get("currencyCode");
        this.transactionTime = (String) table.get("TransactionTime");
        this.keyIndex = (int) table.get("keyIndex");

        this.setCardTradeMode((QPOSService.CardTradeMode) table.get("cardTradeMode"));

        this.tradeTypeCode = toTransactionCode(transactionType);

        this.currencyCode = currencyCode;
        scheduleTradeStatus(30001);
    }

    /**
     * Delegates with key index 0, which doTrade(int,int) stores as 1.
     */
    @Override
    public void doTrade(int timeout) {
        this.tradeTimeout = timeout;
        doTrade(0, timeout);
    }

    @Override
    public void doTrade(int keyIndex, int timeout) {
        this.tradeTimeout = timeout;
        this.keyIndex = keyIndex + 1;
        scheduleTradeStatus(30001);
    }

    /**
     * Maps the host reply to an OnlineResult using tag 8A. A null tlv denies, and a missing 8A
     * fails. 3030 approves, 3035 denies, 3031 refers to the card issuer, and any other value
     * fails. Every path makes exactly one setOnlineResult call.
     */
    @Override
    public void sendOnlineProcessResult(String tlv) {

        if (tlv == null) {
            emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.DENIAL);
        } else {
            TagEntry tag8A = TlvUtil.findTag(TlvUtil.parse(tlv), "8A");
            if (tag8A == null) {
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.FAIL);
                return;
            }

            Tip.i("8a tag value = " + tag8A.value);
            if ("3030".equals(tag8A.value)) {
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.APPROVE);
            } else if ("3035".equals(tag8A.value)) {
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.DENIAL);
            } else if ("3031".equals(tag8A.value)) {
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.REFER_TO_CARD_ISSUER);

            } else {
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.FAIL);
            }
        }

    }

    /**
     * Only raises the connected callback; closeUart likewise only raises the disconnected
     * callback.
     */
    @Override
    public void openUart() {
        notifyQposConnected();
    }

    @Override
    public void closeUart() {
        notifyQposDisconnected();
    }

    /**
     * The listener stored here receives every callback. The key-writing worker branches call it
     * without a null check.
     */
    @Override
    public void initListener(QPOSService.QPOSServiceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void traceCallback(String functionname) {
    }

    /**
     * Stores the chosen index, then sets tradeState to SET, so the index is already in place when
     * SET becomes visible.
     */
    @Override
    public void selectEmvApp(int index) {
        setSelectedEmvAppIndex(index);
        setTradeState(EmvTradeState.SET);
    }

    /**
     * Forwards cancellation to the TradeController whose waitForAmount result the 30001 branch
     * checks.
     */
    @Override
    public void cancelSetAmount() {
        Tip.d("cancelSetAmount");
        this.tradeController.cancelAmount();
    }

    /**
     * Stores the amounts, then calls confirmAmount. A non-numeric tradeAuthAmount reports
     * INPUT_INVALID_FORMAT and returns without confirming. A null or empty otherAmount becomes 0.
     * Currency and transaction type stay as doTrade stored them.
     */
    @Override
    public void updateAmount(String tradeAuthAmount, String otherAmount) {

        try {
            this.tradeAmount = Long.parseLong(tradeAuthAmount);
        } catch (NumberFormatException numberFormatException) {
            Tip.d("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        if (otherAmount == null || otherAmount.equals("")) {
            this.otherAmount = 0L;
        } else {
            this.otherAmount = Long.parseLong(otherAmount);
        }
        this.tradeController.confirmAmount();
    }

    /**
     * Parses the amounts as updateAmount does, and also replaces currencyCode and the type code
     * from toTransactionCode before calling confirmAmount.
     */
    @Override
    public void setAmount(String tradeAuthAmount, String otherAmount, String currencyCode, QPOSService.TransactionType transType) {

        try {
            this.tradeAmount = Long.parseLong(tradeAuthAmount);
        } catch (NumberFormatException numberFormatException) {
            Tip.d("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }

        if (otherAmount == null || otherAmount.equals("")) {
            this.otherAmount = 0L;
        } else {
            this.otherAmount = Long.parseLong(otherAmount);
        }
        this.currencyCode = currencyCode;
        this.tradeTypeCode = toTransactionCode(transType);
        this.tradeController.confirmAmount();
    }

    protected EmvTradeState getTradeState() {
        return this.tradeState;
    }

    protected void setTradeState(EmvTradeState mEmvTradeState) {
        this.tradeState = mEmvTradeState;
    }

    // 通知接口

    protected void notifyQposConnected() {
        // Each notify helper forwards to one listener callback, or logs an error when no listener
        // is set, so notifications raised before initListener are lost.
        Tip.d("onRequestQposConnected");
        if (this.listener != null) {
            this.listener.onRequestQposConnected();
        } else {
            Tip.e("onRequestQposConnected; listener is null");
        }
    }

    protected void notifyQposDisconnected() {
        if (this.listener != null) {
            this.listener.onRequestQposDisconnected();
        } else {
            Tip.e("onRequestQposDisconnected; listener is null");
        }
    }

    protected void notifyDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {

        if (this.listener != null) {
            this.listener.onDoTradeResult(result, decodeData);
        } else {
            Tip.e("onDoTradeResult; listener is null");
        }
    }

    protected void notifySelectEmvApp(List<String> appList) {
        // 当sdk找到多个aid时回调
        if (this.listener != null) {
            // The list is cast to ArrayList for the listener, so callers must pass an ArrayList or
            // the cast throws ClassCastException.
            this.listener.onRequestSelectEmvApp((ArrayList<String>) appList);
        } else {
            Tip.e("onRequestSelectEmvApp; listener is null");
        }
    }

    /**
     * traceCallback has an empty body in this class, so the names these helpers pass to it are not
     * recorded anywhere.
     */
    protected void notifyEmvListResult(String data) {
        traceCallback("onReturnGetEMVListResult");
        if (this.listener != null) {
            this.listener.onReturnGetEMVListResult(data);
        } else {
            Tip.e("onReturnGetEMVListResult; listener is null");
        }
    }

    protected void notifyCapkUpdateResult(boolean isSuccess) {
        traceCallback("onReturnUpdateEMVRIDResult");
        if (this.listener != null) {
            this.listener.onReturnUpdateEMVRIDResult(isSuccess);
        } else {
            Tip.e("onReturnUpdateEMVRIDResult; listener is null");
        }
    }

    protected void notifyEmvUpdateResult(boolean isSuccess) {
        traceCallback("onReturnUpdateEMVResult");
        if (this.listener != null) {
            this.listener.onReturnUpdateEMVResult(isSuccess);
        } else {
            Tip.e("onReturnUpdateEMVResult; listener is null");
        }
    }

    protected void notifyFirmwareUpdateResult(UpdateInformationResult result) {
        if (this.listener != null) {
            this.listener.onUpdatePosFirmwareResult(result);
        } else {
            Tip.e("onUpdatePosFirmwareResult; listener is null");
        }
    }

    protected void notifyQposId(Hashtable<String, String> ksnDict) {

        if (this.listener != null) {
            this.listener.onQposIdResult(ksnDict);
        } else {
            Tip.e("onQposIdResult; listener is null");
        }
    }

    protected void notifyQposInfo(Hashtable<String, String> deviceInfoData) {



        if (this.listener != null) {
            this.listener.onQposInfoResult(deviceInfoData);
        } else {
            Tip.e("onQposInfoResult; listener is null");
        }
    }

    protected void notifySetPin(boolean isOfflinePin, int tryNum) {
        if (this.listener != null) {
            this.listener.onRequestSetPin(isOfflinePin, tryNum);
        } else {
            Tip.e("onRequestSetPin; listener is null");
        }
    }

    protected void notifyPinResult(List<String> dataResult, int offlineTime) {
        if (this.listener != null) {
            this.listener.onQposRequestPinResult(dataResult, offlineTime);
        } else {
            Tip.e("onQposRequestPinResult; listener is null");
        }
    }

    protected void notifyPinInputResult(int result) {
        if (this.listener != null) {
            this.listener.onReturnGetPinInputResult(result);
        } else {
            Tip.e("onReturnGetPinInputResult; listener is null");
        }
    }

    protected void notifyDisplay(Display displayMsg) {
        Tip.d("<<<<<<<<<<<<excut start: onRequestDisplay");
        if (this.listener != null) {
            this.listener.onRequestDisplay(displayMsg);
        } else {
            Tip.e("onRequestDisplay; listener is null");
        }
    }

    protected void notifyOnlineProcess(String data) {
        if (this.listener != null) {
            this.listener.onRequestOnlineProcess(data);
        } else {
            Tip.e("onRequestOnlineProcess; listener is null");
        }
    }

    protected void notifyTransactionResult(TransactionResult transactionResult) {

        if (this.listener != null) {
            this.listener.onRequestTransactionResult(transactionResult);
        } else {
            Tip.e("onRequestTransactionResult; listener is null");
        }
    }

    protected void notifyEmvIccException(String tlv) {
        if (this.listener != null) {
            this.listener.onEmvICCExceptionData(tlv);
        } else {
            Tip.e("onEmvICCExceptionData; listener is null");
        }
    }

    protected void notifyKeyCheckValue(Hashtable<String, String> checkValues) {
        if (this.listener != null) {
            this.listener.onGetKeyCheckValue(checkValues);
        } else {
            Tip.e("onGetKeyCheckValue; listener is null");
        }
    }

    /**
     * 本地EMV配置加载类，依次写入配置中的 AID 与 CAPK
     */


    private class EmvConfigLoader implements Runnable {
        /**
         * Entries are kept in parser order, and AID and CAPK entries may be interleaved.
         */
        private ArrayList<EmvConfigEntity> list;

        public EmvConfigLoader(ArrayList<EmvConfigEntity> list) {
            this.list = list;
        }

        /**
         * Applies the entries in order. The first AID entry clears all AIDs and the first CAPK
         * entry clears all CAPKs, each once per run, so a configuration with no CAPK entries
         * leaves the installed CAPKs untouched. The first failure reports false with the failing
         * TLV or RID and stops, leaving entries already written in place.
         */
        @Override
        public void run() {

            EmvConfigEntity temp;
            boolean isAid = false;
            boolean isCapk = false;
            // One prefix map serves every AID entry in the run.
            Map<String, Consumer<List<TagEntry>>> cardConfigMap = buildCardConfigMap();
            for (int i = 0; i < list.size(); i++) {
                temp = list.get(i);
                if (temp instanceof AppConfigEntry) {
                    if (!isAid) {
                        isAid = true;
                        EmvConfigurator.clearAids();
                    }
                    AppConfigEntry config = (AppConfigEntry) temp;
                    String app = config.getTlv();
                    Tip.i("app data = " + app);
                    if (applyEmvData(app, cardConfigMap) != 0) {
                        notifyEmvConfigUpdateResult(false, app);
                        return;
                    }
                }

                if (temp instanceof CapkConfigEntry) {
                    if (!isCapk) {
                        isCapk = true;

                        EmvConfigurator.clearCapks();
                    }
                    CapkConfigEntry config = (CapkConfigEntry) temp;
                    String capk = config.getTlv();
                    Tip.i("capk data = " + capk);
                    // A CAPK entry whose TLV parses to no tags is skipped without failing the run.
                    // Each tag lookup below parses the TLV again.
                    if ((TlvUtil.parse(capk).size() > 0)) {
                        String rid = getTagValue(TlvUtil.parse(capk), "9F06");

                        String index = getTagValue(TlvUtil.parse(capk), "9F22");
                        String model = getTagValue(TlvUtil.parse(capk), "DF02");
                        String exponent = getTagValue(TlvUtil.parse(capk), "DF04");
                        String checksum = getTagValue(TlvUtil.parse(capk), "DF03");
                        int result = EmvConfigurator.addCapk(rid, index, model, exponent, checksum);
                        if (result != 0) {
                            notifyEmvConfigUpdateResult(false, rid);
                            return;
                        }
                    }
                }


            }
            // Reached only when no entry failed. The null second argument means there is no
            // failing item to name.
            notifyEmvConfigUpdateResult(true, null);
            return;


        }
    }

}
