/*
 * Loads EMV parameters into the device's EMV core, fetching POIEmvCoreManager.getDefault() in each
 * static method instead of keeping a shared instance. configureTerminal turns a parsed TLV list
 * into a Bundle of terminal settings. Each scheme method first stores the application through
 * setAid, which fills empty limits with defaults, parses them and builds a PosEmvAid whose
 * combination data holds a DF10 block of contactless limits. It then builds a scheme TLV, either
 * as a hex string or with TlvBuilder, and passes it under "Config" to EmvSetTerminal with a
 * scheme-specific number. RuPay and PURE instead append a kernel block to the returned AID and
 * store it a second time.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.os.Bundle;
import android.util.Log;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvBuilder;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvEntry;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;
import com.pos.sdk.emvcore.POIEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvAid;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvExceptionFile;
import com.pos.sdk.emvcore.PosEmvRevocationIPK;
import com.pos.sdk.utils.PosUtils;

import java.util.List;

/**
 * EMV 配置管理类
 * <p>
 * 统一管理所有 EMV 相关的配置，包括：
 * - AID (Application Identifier) 配置
 * - CAPK (Certificate Authority Public Key) 配置
 * - 各卡组织特定配置 (Visa, Mastercard, JCB, Discover, Unionpay)
 * - 异常卡文件配置
 * - 撤销公钥配置
 * </p>
 */
class EmvConfig {

    POIEmvCoreManager manager;

    // ==================== AID 常量定义 ====================

    /** Visa AID */
    final static String aidVisa = "A000000003";

    /** Mastercard AID */
    final static String aidMastercard = "A000000004";

    /** Discover/DPAS AID */
    final static String aidDiscover = "A000000152";

    /** American Express AID */
    final static String aidAmex = "A000000025";

    /** RuPay AID */
    final static String aidRupay = "A000000524";

    /** Mir AID */
    final static String aidMir = "A000000658";

    /** JCB AID */
    final static String aidJcb = "A000000065";

    /** Unionpay AID */
    final static String aidUnionpay = "A000000333";

    // ==================== 私有构造函数 ====================

    /**
     * 私有构造函数，防止外部实例化
     */
    private EmvConfig() {
        // 工具类不能实例化
    }

    // ==================== 通用工具方法 ====================

    /**
     * 从 TLV 列表中查找指定标签的值
     *
     * @param tlvItems TLV 列表
     * @param tagName  标签名称
     * @return 标签值，如果不存在则返回空字符串
     */
    private static String findTagValue(List<TlvItem> tlvItems, String tagName) {
        // The lookup runs twice, once to test for the tag and once to read it. An absent tag
        // yields "" rather than null, so callers can chain String methods on the result without a
        // null check.
        if (TlvParser.findByTag(tlvItems, tagName) != null) {
            return TlvParser.findByTag(tlvItems, tagName).value;
        }
        return "";
    }

    /** The tag's value, or the given one when the tag is absent. */
    private static String findTagValue(List<TlvItem> tlvItems, String tagName, String absent) {
        String value = findTagValue(tlvItems, tagName);
        // An empty result, whether the tag is missing or present with an empty value, gives the
        // fallback. For example, a missing DF01 gives "01".
        return value.isEmpty() ? absent : value;
    }

    // ==================== 终端配置 ====================

    /**
     * 配置终端信息
     *
     * @param tlvItems TLV 列表，包含终端配置参数
     */
    public static void configureTerminal(List<TlvItem> tlvItems) {
        // Every setting goes into one Bundle, and one EmvSetTerminal(1, ...) call at the end hands
        // it to the core. Nothing reaches the core until the whole bundle is filled.
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        Bundle bundle = new Bundle();

        // 设置终端 ID
        byte[] tempId = Util.HexStringToByteArray(findTagValue(tlvItems, "9F1C"));
        // tempId is decoded only for this log line. The bundle entry below reads and decodes the
        // tag again.
        Tip.i("id = " + tempId.length);

        // For the all-zero value, the hex path would give eight 0x00 bytes. This branch stores the
        // ASCII bytes of "00000000" (eight 0x30 bytes) instead. Any other value, including a
        // missing tag's "", goes through the hex decode.
        if (findTagValue(tlvItems, "9F1C").equals("0000000000000000")) {
            bundle.putByteArray("TerminalId", "00000000".getBytes());
        } else {
            bundle.putByteArray("TerminalId", Util.HexStringToByteArray(findTagValue(tlvItems, "9F1C")));
        }

        // 配置商户信息
        bundle.putByteArray("MerchantId", findTagValue(tlvItems, "9F16").getBytes());
        // Unlike TerminalId, these entries pass the ASCII bytes of the hex text itself, not
        // decoded bytes. A value "0840" arrives as the four bytes 0x30 0x38 0x34 0x30.
        bundle.putByteArray("MerchantCategoryCode", findTagValue(tlvItems, "9F15").getBytes());
        // The name is first converted from hex into text, so the bundle carries the name's
        // characters rather than its hex digits.
        bundle.putByteArray("MerchantName", Util.convertHexToString(findTagValue(tlvItems, "9F4E")).getBytes());

        // 配置货币信息
        bundle.putByteArray("TerminalCountryCode", findTagValue(tlvItems, "9F1A").getBytes());
        bundle.putByteArray("TransCurrencyCode", findTagValue(tlvItems, "5F2A").getBytes());
        bundle.putByteArray("TransCurrencyExp", findTagValue(tlvItems, "5F36").getBytes());
        // The reference currency entries reuse the same two tags as the transaction currency, so
        // both pairs always match.
        bundle.putByteArray("TransReferCurrencyCode", findTagValue(tlvItems, "5F2A").getBytes());
        bundle.putByteArray("TransReferCurrencyExp", findTagValue(tlvItems, "5F36").getBytes());

        // 配置终端能力
        bundle.putByteArray("TerminalType", findTagValue(tlvItems, "9F35").getBytes());
        bundle.putByteArray("TerminalCapability", findTagValue(tlvItems, "9F33").getBytes());
        bundle.putByteArray("TerminalExCapability", findTagValue(tlvItems, "9F40").getBytes());
        bundle.putByteArray("IfdSerialNumber", findTagValue(tlvItems, "9F1E").getBytes());
        bundle.putByteArray("TerminalEntryMode", findTagValue(tlvItems, "9F39").getBytes());

        // 配置功能开关: as 007's EmvConfigurator, a tag-driven option is on only for "01"
        bundle.putBoolean("Pse", findTagValue(tlvItems, "9F8117").equals("01"));
        // An absent tag reads as "", which is not "01", so a missing option is off.
        bundle.putBoolean("CardHolderConfirm", findTagValue(tlvItems, "9F8303").equals("01"));
        bundle.putBoolean("LanguageSelect", true);

        // DDOL 和 TDOL
        bundle.putBoolean("DefaultDDOL", true);
        bundle.putBoolean("DefaultTDOL", true);

        // 其他功能开关
        // PIN bypass: on when 9F873B is absent or "00"
        String bypass = findTagValue(tlvItems, "9F873B");
        // Any value other than "" or "00", for example "01", turns bypass off.
        bundle.putBoolean("BypassPINEntry", bypass.isEmpty() || bypass.equals("00"));
        bundle.putBoolean("SubsequentBypassPINEntry", true);
        bundle.putBoolean("GetDataForPINCounter", true);
        // FloorLimitChecking, VelocityChecking and ForcedOnline follow the same "01" rule. The
        // remaining switches here are fixed and do not depend on tlvItems.
        bundle.putBoolean("FloorLimitChecking", findTagValue(tlvItems, "9F8143").equals("01"));
        bundle.putBoolean("RandomTransactionSelection", true);
        bundle.putBoolean("VelocityChecking", findTagValue(tlvItems, "9F8145").equals("01"));
        bundle.putBoolean("ExceptionFile", true);
        bundle.putBoolean("RevocationIssuerPublicKey", true);
        bundle.putBoolean("IssuerReferral", false);
        bundle.putBoolean("UnableToGoOnline", false);
        bundle.putBoolean("ForcedOnline", findTagValue(tlvItems, "9F8147").equals("01"));
        bundle.putBoolean("ForcedAccept", false);

        // 设置终端类型
        manager.EmvSetTerminal(1, bundle);
    }

    // ==================== AID 配置 ====================

    /**
     * 删除所有 AID
     */
    public static void deleteAids() {
        // Removes every AID the core holds. setAid, setKernel and the configure methods add AIDs
        // back one at a time.
        POIEmvCoreManager.getDefault().EmvDeleteAid();
    }

    /**
     * 设置 AID 参数
     *
     * @param aid             AID 值
     * @param version         版本
     * @param tACDenial       TAC 拒绝
     * @param tACOnline       TAC 联机
     * @param tACDefault      TAC 默认
     * @param floorLimit      最低限额
     * @param transLimit      交易限额
     * @param cvmLimit        CVM 限额
     * @param cltsFloorLimit  Contactless 最低限额
     * @param dymiCVMLimit    动态 CVM 限额
     * @param tlvItems        the application's tags (selection flag, DDOL, random selection)
     * @return the AID stored
     */
    public static PosEmvAid setAid(String aid, String version, String tACDenial,
                               String tACOnline, String tACDefault, String floorLimit, String transLimit,
                               String cvmLimit, String cltsFloorLimit, String dymiCVMLimit, List<TlvItem> tlvItems) {
        // Defaults apply only when a limit is exactly "". Any other text goes straight to the
        // numeric parse below.
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();

        // 设置默认值
        if ("".equals(floorLimit)) {
            floorLimit = "00000000";
        }
        if ("".equals(transLimit)) {
            transLimit = "000099999999";
        }
        if ("".equals(cvmLimit)) {
            cvmLimit = "000000000000";
        }
        if ("".equals(cltsFloorLimit)) {
            cltsFloorLimit = "000000000000";
        }
        if ("".equals(dymiCVMLimit)) {
            dymiCVMLimit = "000099999999";
        }

        // All limits are parsed as decimal. floorLimit must fit an int, and the others must fit a
        // long. Non-digit text, such as a hex letter, throws NumberFormatException and nothing is
        // stored. As an example, the default "000099999999" parses to 99999999. The "0" that most
        // callers pass as the dynamic CVM limit parses to 0, which buildContactlessLimits then
        // omits.
        PosEmvAid posEmvAID = buildAid(aid, version, tACDenial, tACOnline, tACDefault,
                Integer.valueOf(floorLimit),
                Long.valueOf(Long.parseLong(transLimit)),
                Long.valueOf(Long.parseLong(cvmLimit)),
                Long.valueOf(Long.parseLong(cltsFloorLimit)),
                Long.valueOf(Long.parseLong(dymiCVMLimit)), tlvItems);
        // The AID is stored before it is returned. Callers that change it afterwards, such as
        // setKernel, must store it again for the change to reach the core.
        manager.EmvSetAid(posEmvAID);
        return posEmvAID;
    }

    /**
     * 构建 PosEmvAid 对象
     */
    private static PosEmvAid buildAid(String aid, String version, String tACDenial,
                                       String tACOnline, String tACDefault, int floorLimit, Long transLimit,
                                       Long cvmLimit, Long cltsFloorLimit, Long dymiCVMLimit, List<TlvItem> tlvItems) {
        PosEmvAid posEmvAID = new PosEmvAid();
        // AID and version are taken as hex text, so "A000000003" becomes five bytes.
        posEmvAID.AID = PosUtils.hexStringToBytes(aid);
        posEmvAID.Version = PosUtils.hexStringToBytes(version);
        // As 007's EmvConfigurator and 052's EmvParamLoader: the selection flag (DF01, "01"), the
        // default DDOL (9F8125) and the random selection's threshold and percentages (9F8129,
        // 9F8128, 9F8127, decimal) are the application's; the values below stand where it gives none.
        posEmvAID.SelectIndicator = findTagValue(tlvItems, "DF01", "01").equals("01");
        // The TDOL is fixed for every AID. Each DOL is a single tag followed by its length byte.
        posEmvAID.dDOL = PosUtils.hexStringToBytes(findTagValue(tlvItems, "9F8125", "9F0206"));
        posEmvAID.tDOL = PosUtils.hexStringToBytes("9F3704");
        posEmvAID.TACDenial = PosUtils.hexStringToBytes(tACDenial);
        posEmvAID.TACOnline = PosUtils.hexStringToBytes(tACOnline);
        posEmvAID.TACDefault = PosUtils.hexStringToBytes(tACDefault);
        // Threshold and the two percentages are parsed as decimal ints. A missing 9F8128 gives 0,
        // and a non-numeric value throws before the AID is stored.
        posEmvAID.Threshold = Integer.parseInt(findTagValue(tlvItems, "9F8129", "10000"));
        posEmvAID.TargetPercentage = Integer.parseInt(findTagValue(tlvItems, "9F8128", "0"));
        posEmvAID.MaxTargetPercentage = Integer.parseInt(findTagValue(tlvItems, "9F8127", "99"));
        // floorLimit arrives already parsed as an int by setAid. It is the only limit kept outside
        // the combination data.
        posEmvAID.FloorLimit = floorLimit;

        // 构建 Contactless 限额配置
        posEmvAID.CombinationData = buildSchemeConfig(
                buildContactlessLimits(transLimit.longValue(), cvmLimit.longValue(),
                        cltsFloorLimit.longValue(), dymiCVMLimit.longValue()),
                null, null, null, null, null);
        // Every scheme argument is null here, so the combination data holds only the DF10 block of
        // contactless limits. setKernel may append to it later.
        return posEmvAID;
    }

    // ==================== CAPK 配置 ====================

    /**
     * 删除所有 CAPK
     */
    public static void deleteCapks() {
        // Removes every CAPK from the core. setCapk adds them back one key per call.
        POIEmvCoreManager.getDefault().EmvDeleteCapk();
    }

    /**
     * 设置 CAPK 参数
     *
     * @param rid        RID (16进制字符串)
     * @param capkIndex  CAPK 索引 (16进制字符串)
     * @param module     模 (16进制字符串)
     * @param exponent   指数 (16进制字符串)
     * @param checkSum   校验和 (16进制字符串)
     */
    public static void setCapk(String rid, String capkIndex,
                                String module, String exponent, String checkSum) {
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        // Each call stores exactly one key, built entirely from the hex arguments.
        PosEmvCapk posEmvCAPK = buildCapk(rid, capkIndex, module, exponent, checkSum);
        manager.EmvSetCapk(posEmvCAPK);
    }

    /**
     * 构建 PosEmvCapk 对象
     */
    private static PosEmvCapk buildCapk(String rid, String capkIndex,
                                         String module, String exponent, String checkSum) {
        PosEmvCapk posEmvCAPK = new PosEmvCapk();
        posEmvCAPK.RID = PosUtils.hexStringToBytes(rid);
        // Only the first decoded byte is kept as the index, so "0F" gives 0x0F and any further
        // bytes are dropped.
        posEmvCAPK.CapkIndex = PosUtils.hexStringToBytes(capkIndex)[0];
        posEmvCAPK.Module = PosUtils.hexStringToBytes(module);
        posEmvCAPK.Exponent = PosUtils.hexStringToBytes(exponent);
        posEmvCAPK.Checksum = PosUtils.hexStringToBytes(checkSum);
        // Both indicators are fixed at 1 for every key, whatever the arguments.
        posEmvCAPK.AlgorithmInd = 1;
        posEmvCAPK.HashInd = 1;
        return posEmvCAPK;
    }

    // ==================== 异常卡文件配置 ====================

    /**
     * 配置异常卡文件
     */
    public static void setExceptionFiles() {
        // Replaces the whole exception list with two fixed entries. The input plays no part.
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();

        // 删除现有异常文件
        manager.EmvDeleteExceptionFile();

        // 第一个异常文件
        PosEmvExceptionFile e0 = new PosEmvExceptionFile();
        // Each entry pairs a PAN with a one-byte serial number, both given as hex.
        e0.PAN = PosUtils.hexStringToBytes("5413339123401596");
        e0.SerialNo = PosUtils.hexStringToBytes("00");
        manager.EmvSetExceptionFile(e0);

        // 第二个异常文件
        PosEmvExceptionFile e1 = new PosEmvExceptionFile();
        e1.PAN = PosUtils.hexStringToBytes("5413339123401196");
        e1.SerialNo = PosUtils.hexStringToBytes("01");
        manager.EmvSetExceptionFile(e1);
    }

    // ==================== 撤销公钥配置 ====================

    /**
     * 配置撤销公钥
     */
    public static void setRevocationKeys() {
        // Deletes first, so repeated calls leave exactly these two entries rather than adding
        // duplicates.
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();

        // 删除现有撤销公钥
        manager.EmvDeleteRevocationIPK();

        // 第一个撤销公钥
        PosEmvRevocationIPK revoc0 = new PosEmvRevocationIPK();
        revoc0.RID = PosUtils.hexStringToBytes("A000000124");
        revoc0.SerialNo = PosUtils.hexStringToBytes("001000");
        // The cast is needed because 0xF8 is the int 248, outside byte range. It is stored as -8,
        // with the same bit pattern.
        revoc0.CapkIndex = (byte) 0xF8;
        manager.EmvSetRevocationIPK(revoc0);

        // 第二个撤销公钥
        PosEmvRevocationIPK revoc1 = new PosEmvRevocationIPK();
        revoc1.RID = PosUtils.hexStringToBytes("A000000224");
        revoc1.SerialNo = PosUtils.hexStringToBytes("001000");
        revoc1.CapkIndex = (byte) 0xF8;
        manager.EmvSetRevocationIPK(revoc1);
    }

    // ==================== Visa 特定配置 ====================

    /**
     * 配置 Visa 卡组
     *
     * @param tlvItems TLV 列表
     */
    public static void configureVisa(List<TlvItem> tlvItems) {
        // 首先设置 AID
        setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "9F812B"), findTagValue(tlvItems, "9F812C"),
                findTagValue(tlvItems, "9F812A"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "9F92810D"), findTagValue(tlvItems, "9F92810E"),
                findTagValue(tlvItems, "9F92810F"), "0", tlvItems);

        // 构建 Visa 配置
        Bundle b = new Bundle();
        // Within this file only the df1bFlag field of TerminalOptions is read.
        TerminalOptions terminalOptions = new TerminalOptions();
        EntryPointFlags entryPoint = new EntryPointFlags();
        // With all five flags set, buildEntryPointFlags returns 0x08|0x10|0x20|0x40|0x80 = 0xF8.
        entryPoint.bit20 = true;
        entryPoint.bit08 = true;
        entryPoint.bit10 = true;
        entryPoint.bit80 = true;
        entryPoint.bit40 = true;

        String configData = "";
        // Each entry is written as tag, one-byte length and value. Here "DF3001" plus "F8" gives
        // "DF3001F8".
        configData += "DF3001" + Util.byteArray2Hex(buildEntryPointFlags(entryPoint));
        configData += "DF320101";

        // 终端选项
        byte[] optionsByte = new byte[1];
        if (terminalOptions.df1bFlag) {
            optionsByte[0] |= 0x01;
        }

        // The DF1B entry is written with the fixed value 01.
        configData += "DF1B0101";
        // The length is declared as 04, and the tag's hex is appended verbatim. The value
        // therefore needs eight hex characters for the declared length to match. A missing tag
        // leaves "9F6604" with no value after it.
        configData += "9F6604" + findTagValue(tlvItems, "9F66");

        Tip.i("tet visq = " + configData);
        byte[] configBytes = Util.HexStringToByteArray(configData);
        b.putByteArray("Config", configBytes);

        // 设置终端配置
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        // The whole string is decoded once into bytes and handed over under "Config", with the
        // Visa slot number 3.
        manager.EmvSetTerminal(3, b);
    }

    // ==================== Unionpay 特定配置 ====================

    /**
     * 配置 Unionpay 卡组
     *
     * @param tlvItems TLV 列表
     */
    public static void configureUnionpay(List<TlvItem> tlvItems) {
        // The AID tags here are the same as Visa's, including 9F92810D to 9F92810F for the
        // contactless limits.
        setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "9F812B"), findTagValue(tlvItems, "9F812C"),
                findTagValue(tlvItems, "9F812A"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "9F92810D"), findTagValue(tlvItems, "9F92810E"),
                findTagValue(tlvItems, "9F92810F"), "0", tlvItems);

        Bundle b = new Bundle();
        new DiscoverOptions();
        EntryPointFlags entryPoint = new EntryPointFlags();
        entryPoint.bit20 = true;
        entryPoint.bit08 = true;
        entryPoint.bit10 = true;
        entryPoint.bit80 = true;
        entryPoint.bit40 = true;

        String configData = "";
        // The config is the same as Visa's except that no DF1B entry is written. It is stored
        // under number 4.
        configData += "DF3001" + Util.byteArray2Hex(buildEntryPointFlags(entryPoint));
        configData += "DF320101";
        configData += "9F6604" + findTagValue(tlvItems, "9F66");

        Tip.i("tet unionpay = " + configData);
        byte[] configBytes = Util.HexStringToByteArray(configData);
        b.putByteArray("Config", configBytes);

        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        manager.EmvSetTerminal(4, b);
    }

    // ==================== Domestic 特定配置 ====================

    /**
     * 配置 Domestic 卡组
     *
     * @param tlvItems TLV 列表
     */
    public static void configureDomestic(List<TlvItem> tlvItems) {
        // Unlike the other schemes, every limit here comes from DF81xx tags. DF8125 supplies the
        // dynamic CVM limit instead of the constant "0", so a DF04 entry can appear in the
        // combination data.
        setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "DF8121"), findTagValue(tlvItems, "DF8122"),
                findTagValue(tlvItems, "DF8120"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "DF8124"), findTagValue(tlvItems, "DF8126"),
                findTagValue(tlvItems, "DF8123"), findTagValue(tlvItems, "DF8125"), tlvItems);

        Bundle b = new Bundle();
        String configData = "";
        // Each entry declares length 01, so each tag's value must be two hex characters. A missing
        // tag leaves a declared length with no byte after it.
        configData += "DF811801" + findTagValue(tlvItems, "DF8118");
        configData += "DF811901" + findTagValue(tlvItems, "DF8119");
        configData += "DF811E01" + findTagValue(tlvItems, "DF811E");
        configData += "DF812C01" + findTagValue(tlvItems, "DF812C");
        // This entry is fixed text with a three-byte value, independent of tlvItems.
        configData += "DF811A039F6A04";
        configData += "DF811B01" + findTagValue(tlvItems, "DF811B");

        byte[] configBytes = Util.HexStringToByteArray(configData);
        b.putByteArray("Config", configBytes);

        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        // The config is stored under number 5.
        manager.EmvSetTerminal(5, b);
    }

    // ==================== Mastercard 特定配置 ====================

    /**
     * 配置 Mastercard 卡组
     *
     * @param tlvItems TLV 列表
     */
    public static void configureMastercard(List<TlvItem> tlvItems) {
        // The contactless limits come from 9F8208, 9F8209 and 9F820A, the same tags used by
        // Discover, JCB and configureOther.
        setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "9F812B"), findTagValue(tlvItems, "9F812C"),
                findTagValue(tlvItems, "9F812A"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "9F8208"), findTagValue(tlvItems, "9F8209"),
                findTagValue(tlvItems, "9F820A"), "0", tlvItems);

        Bundle b = new Bundle();
        // TlvBuilder works out each length from the byte array, so unlike the hand-built strings
        // above, the values need no declared size.
        TlvBuilder tlv = new TlvBuilder();
        new MastercardOptions();
        EntryPointFlags entryPoint = new EntryPointFlags();
        entryPoint.bit20 = true;
        entryPoint.bit08 = true;
        entryPoint.bit10 = true;
        entryPoint.bit80 = true;
        entryPoint.bit40 = true;

        // Entry Point Flags
        tlv.add(new TlvEntry(new TlvTag("DF30"), buildEntryPointFlags(entryPoint)));

        tlv.add(new TlvEntry(new TlvTag("DF32"), Util.HexStringToByteArray("01")));

        // TTQ
        if (findTagValue(tlvItems, "9F66") != null) {
            // The TTQ is hex-decoded and added with whatever length it has.
            tlv.add(new TlvEntry(new TlvTag("9F66"), Util.HexStringToByteArray(findTagValue(tlvItems, "9F66"))));
        }

        byte[] configData = tlv.build();
        b.putByteArray("Config", configData);

        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        // The config is stored under number 6.
        manager.EmvSetTerminal(6, b);
    }

    // ==================== Discover 特定配置 ====================

    /**
     * 配置 Discover 卡组
     *
     * @param tlvItems TLV 列表
     */
    public static void configureDiscover(List<TlvItem> tlvItems) {
        setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "9F812B"), findTagValue(tlvItems, "9F812C"),
                findTagValue(tlvItems, "9F812A"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "9F8208"), findTagValue(tlvItems, "9F8209"),
                findTagValue(tlvItems, "9F820A"), "0", tlvItems);

        Bundle b = new Bundle();
        TlvBuilder tlv = new TlvBuilder();
        // AmexOptions has df1bFlag set to true, so the DF1B byte written below is 0x01.
        AmexOptions amexOptions = new AmexOptions();
        EntryPointFlags entryPoint = new EntryPointFlags();
        entryPoint.bit20 = true;
        entryPoint.bit08 = true;
        entryPoint.bit10 = true;
        entryPoint.bit80 = true;
        entryPoint.bit40 = true;

        tlv.add(new TlvEntry(new TlvTag("DF30"), buildEntryPointFlags(entryPoint)));
        tlv.add(new TlvEntry(new TlvTag("DF32"), Util.HexStringToByteArray("01")));

        // Terminal Options
        byte[] optionsByte = new byte[1];
        if (amexOptions.df1bFlag) {
            optionsByte[0] |= 0x01;
        }
        tlv.add(new TlvEntry(new TlvTag("DF1B"), optionsByte));

        // 9F6E is hex-decoded and added at its own length.
        tlv.add(new TlvEntry(new TlvTag("9F6E"), Util.HexStringToByteArray(findTagValue(tlvItems, "9F6E"))));

        byte[] configData = tlv.build();
        b.putByteArray("Config", configData);

        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        // The config is stored under number 7.
        manager.EmvSetTerminal(7, b);
    }

    // ==================== TTQ 特定配置 ====================

    /**
     * 配置 TTQ (Terminal Transaction Qualifiers)
     *
     * @param tlvItems TLV 列表
     */
    public static void configureTtq(List<TlvItem> tlvItems) {
        // The transaction limit argument here is read from DF53.
        setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "9F812B"), findTagValue(tlvItems, "9F812C"),
                findTagValue(tlvItems, "9F812A"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "DF53"), findTagValue(tlvItems, "DF52"),
                findTagValue(tlvItems, "DF51"), findTagValue(tlvItems, "DF54"), tlvItems);

        Bundle b = new Bundle();
        TlvBuilder tlv = new TlvBuilder();
        new JcbOptions();
        EntryPointFlags entryPoint = new EntryPointFlags();
        entryPoint.bit20 = true;
        entryPoint.bit08 = true;
        entryPoint.bit10 = true;
        entryPoint.bit80 = true;
        entryPoint.bit40 = true;

        // These are the same entry-point byte (0xF8) and DF32 entry as in the other TlvBuilder
        // configs.
        tlv.add(new TlvEntry(new TlvTag("DF30"), buildEntryPointFlags(entryPoint)));
        tlv.add(new TlvEntry(new TlvTag("DF32"), Util.HexStringToByteArray("01")));

        // TTQ bits
        byte[] optionsByte = new byte[4];
        // Only the first DF55 byte is read. Its eight binary characters map, from left to right,
        // to 0x80 down to 0x01. For example, if tmp[0] is "00110110", the result is
        // 0x20|0x10|0x04|0x02 = 0x36. The other three TTQ bytes stay zero.
        String[] tmp = Util.byteArrayToBinaryString(Util.HexStringToByteArray(findTagValue(tlvItems, "DF55")));
        if (tmp[0].charAt(0) == '1') {
            optionsByte[0] |= 0x80;
        }
        if (tmp[0].charAt(1) == '1') {
            optionsByte[0] |= 0x40;
        }
        if (tmp[0].charAt(2) == '1') {
            optionsByte[0] |= 0x20;
        }
        if (tmp[0].charAt(3) == '1') {
            optionsByte[0] |= 0x10;
        }
        if (tmp[0].charAt(4) == '1') {
            optionsByte[0] |= 0x08;
        }
        if (tmp[0].charAt(5) == '1') {
            optionsByte[0] |= 0x04;
        }
        if (tmp[0].charAt(6) == '1') {
            optionsByte[0] |= 0x02;
        }
        if (tmp[0].charAt(7) == '1') {
            optionsByte[0] |= 0x01;
        }

        // 9F66 therefore always has four bytes, whatever length DF55 had.
        tlv.add(new TlvEntry(new TlvTag("9F66"), optionsByte));

        byte[] configData = tlv.build();
        b.putByteArray("Config", configData);

        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        // The config is stored under number 8.
        manager.EmvSetTerminal(8, b);
    }

    // ==================== 重置配置 ====================

    public static void resetTerminal() {
    }

    public static void resetKernel() {
    }

    // ==================== JCB 特定配置 ====================

    /**
     * 配置 JCB 卡组
     *
     * @param tlvItems TLV 列表
     */
    public static void configureJcb(List<TlvItem> tlvItems) {
        setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "9F812B"), findTagValue(tlvItems, "9F812C"),
                findTagValue(tlvItems, "9F812A"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "9F8208"), findTagValue(tlvItems, "9F8209"),
                findTagValue(tlvItems, "9F820A"), "0", tlvItems);

        Bundle b = new Bundle();
        // The whole config is a fixed hex string and does not depend on tlvItems.
        b.putByteArray("Config", PosUtils.hexStringToBytes("9F5303730000DF1B013FDF300107DF310101DF320101"));
        
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        // This is the only configure method that checks the return code. A nonzero result is
        // logged as failure and zero as success. Nothing is thrown or returned, so the caller
        // cannot tell the two apart.
        int ret = manager.EmvSetTerminal(25, b);
        if (ret != 0) {
            Log.d("TZK", "loadJCB: failed");
        } else {
            Log.d("TZK", "loadJCB: success");
        }
    }

    // ==================== RuPay, PURE 和其他 AID ====================

    /** RuPay: its kernel's 9F6D and 9F6E under DF18. */
    public static void configureRupay(List<TlvItem> tlvItems) {
        // configureOther stores the AID first. setKernel then appends the DF18 block of 9F6D and
        // 9F6E and stores the AID again.
        PosEmvAid aid = configureOther(tlvItems);
        setKernel(aid, "DF18", new TlvBuilder().put(new TlvTag("9F6D"), Util.HexStringToByteArray(findTagValue(tlvItems, "9F6D")))
                .put(new TlvTag("9F6E"), Util.HexStringToByteArray(findTagValue(tlvItems, "9F6E"))).build());
    }

    /** PURE: its kernel's 9F66 under DF19. */
    public static void configurePure(List<TlvItem> tlvItems) {
        // The AID limits come from the same 9F92810D to 9F92810F tags as Visa. The kernel block is
        // appended afterwards under DF19.
        PosEmvAid aid = setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "9F812B"), findTagValue(tlvItems, "9F812C"),
                findTagValue(tlvItems, "9F812A"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "9F92810D"), findTagValue(tlvItems, "9F92810E"),
                findTagValue(tlvItems, "9F92810F"), "0", tlvItems);
        setKernel(aid, "DF19", new TlvBuilder().put(new TlvTag("9F66"), Util.HexStringToByteArray(findTagValue(tlvItems, "9F66"))).build());
    }

    /** Other AIDs: the application's settings, with no kernel's; returns the AID stored. */
    public static PosEmvAid configureOther(List<TlvItem> tlvItems) {
        // This path stores the AID with only its DF10 limits and no kernel block. It returns the
        // object so that callers such as configureRupay can amend it.
        return setAid(findTagValue(tlvItems, "9F06"), findTagValue(tlvItems, "9F09"),
                findTagValue(tlvItems, "9F812B"), findTagValue(tlvItems, "9F812C"),
                findTagValue(tlvItems, "9F812A"), findTagValue(tlvItems, "9F1B"),
                findTagValue(tlvItems, "9F8208"), findTagValue(tlvItems, "9F8209"),
                findTagValue(tlvItems, "9F820A"), "0", tlvItems);
    }

    /** Adds a kernel's settings to the AID's combination data under the kernel's slot and stores the AID again. */
    private static void setKernel(PosEmvAid aid, String slot, byte[] kernel) {
        // The slot tag wraps the kernel TLV, and the result is merged with the existing
        // combination data that holds the DF10 limits. EmvSetAid is called again so the core
        // receives the amended AID.
        aid.CombinationData = Util.byteMerger(aid.CombinationData, new TlvBuilder().put(new TlvTag(slot), kernel).build());
        POIEmvCoreManager.getDefault().EmvSetAid(aid);
    }

    // ==================== 辅助方法 ====================

    /**
     * 构建方案配置 TLV
     */
    private static byte[] buildSchemeConfig(byte[] kernelConfig, byte[] visa, byte[] unionpay,
                                            byte[] mastercard, byte[] discover, byte[] mir) {
        // Each non-null argument becomes one TLV under its own tag (DF10 to DF14, then DF17), and
        // null arguments are skipped. setAid passes only kernelConfig, so its result holds a
        // single DF10 entry.
        TlvBuilder tlv = new TlvBuilder();
        if (kernelConfig != null) {
            tlv.put(new TlvTag("DF10"), kernelConfig);
        }
        if (visa != null) {
            tlv.put(new TlvTag("DF11"), visa);
        }
        if (unionpay != null) {
            tlv.put(new TlvTag("DF12"), unionpay);
        }
        if (mastercard != null) {
            tlv.put(new TlvTag("DF13"), mastercard);
        }
        if (discover != null) {
            tlv.put(new TlvTag("DF14"), discover);
        }
        if (mir != null) {
            tlv.put(new TlvTag("DF17"), mir);
        }
        return tlv.build();
    }

    /**
     * 构建 Contactless 限额 TLV
     */
    private static byte[] buildContactlessLimits(long transLimit, long cvmLimit,
                                                  long cltsFloorLimit, long dymiCVMLimit) {
        // Zero limits are left out rather than encoded as zero. The default cvmLimit and
        // cltsFloorLimit of "000000000000" therefore drop DF02 and DF03, and a "0" dynamic CVM
        // limit drops DF04.
        TlvBuilder tlv = new TlvBuilder();
        if (transLimit != 0) {
            tlv.put(new TlvTag("DF01"), formatAmount(transLimit));
        }
        if (cvmLimit != 0) {
            tlv.put(new TlvTag("DF02"), formatAmount(cvmLimit));
        }
        if (cltsFloorLimit != 0) {
            tlv.put(new TlvTag("DF03"), formatAmount(cltsFloorLimit));
        }
        if (dymiCVMLimit != 0) {
            tlv.put(new TlvTag("DF04"), formatAmount(dymiCVMLimit));
        }
        return tlv.build();
    }

    /**
     * 格式化金额 (补零至12位数字)
     */
    private static byte[] formatAmount(long amount) {
        // The decimal digits are left-padded to 12 and then read as hex, which packs two digits
        // into each byte. For example, 5000 becomes "000000005000", giving the six bytes 00 00 00
        // 00 50 00. A value with more than 12 digits is not cut, so it yields more than six bytes.
        StringBuilder reVb = new StringBuilder(12);
        reVb.append(amount);
        while (reVb.length() < 12) {
            reVb.insert(0, '0');
        }
        return Util.HexStringToByteArray(reVb.toString());
    }

    /**
     * 构建入口模式标志
     */
    private static byte[] buildEntryPointFlags(EntryPointFlags entryPoint) {
        // Each true flag ORs in its own bit, so the order of the checks does not matter. No flags
        // give 0x00, and all five give 0xF8.
        byte[] data = new byte[1];

        if (entryPoint.bit08) {
            data[0] |= 0x08;
        }
        if (entryPoint.bit10) {
            data[0] |= 0x10;
        }
        if (entryPoint.bit20) {
            data[0] |= 0x20;
        }
        if (entryPoint.bit80) {
            data[0] |= 0x80;
        }
        if (entryPoint.bit40) {
            data[0] |= 0x40;
        }
        return data;
    }

    // ==================== 内部类 ====================

    /**
     * 入口模式标志
     */
    static class EntryPointFlags {
        /**
         * Each field is named after the bit it sets in buildEntryPointFlags. All of them default
         * to false until a caller sets them.
         */
        boolean bit20;
        boolean bit08;
        boolean bit10;
        boolean bit80;
        boolean bit40;
    }

    /**
     * 终端选项
     */
    static class TerminalOptions {
        boolean firstFlag = false;
        boolean secondFlag = true;
        boolean thirdFlag = true;
        boolean fourthFlag = false;
        boolean fifthFlag = true;
        boolean sixthFlag = true;
        boolean seventhFlag = false;
        boolean eighthFlag = false;
        boolean ninthFlag = true;
        boolean df1bFlag = false;
    }

    /**
     * Mastercard 选项
     */
    static class MastercardOptions {
        boolean firstFlag = true;
        boolean secondFlag = true;
        boolean thirdFlag = true;
        boolean fourthFlag = false;
        boolean fifthFlag = true;
        boolean sixthFlag = true;
        boolean seventhFlag = false;
        boolean eighthFlag = true;
    }

    /**
     * Discover 选项
     */
    static class DiscoverOptions {
        boolean firstFlag = true;
        boolean secondFlag = true;
        boolean thirdFlag = false;
        boolean fourthFlag = true;
        boolean fifthFlag = true;
        boolean sixthFlag = true;
    }

    /**
     * Amex 选项
     */
    static class AmexOptions {
        /**
         * df1bFlag is the field that configureDiscover reads to set the DF1B byte.
         */
        boolean firstFlag = true;
        boolean secondFlag = true;
        boolean thirdFlag = true;
        boolean fourthFlag = true;
        boolean fifthFlag = true;
        boolean sixthFlag = true;
        boolean seventhFlag = false;
        boolean eighthFlag = false;
        boolean ninthFlag = false;
        boolean df1bFlag = true;
    }

    /**
     * JCB 选项
     */
    static class JcbOptions {
        private boolean firstFlag = true;
        private boolean secondFlag = true;
        private boolean thirdFlag = true;
        private boolean fourthFlag = false;
        private boolean fifthFlag = true;
        private boolean sixthFlag = false;
        private boolean seventhFlag = false;
        private boolean eighthFlag = false;
    }

    /**
     * 标签记录
     */
    static class TagRecord {
        private byte type;
        private byte[] firstData;
        private byte[] secondData;
    }

    /**
     * 记录集
     */
    static class RecordSet {
        private byte type;
        private byte[] firstData;
        private byte[] secondData;
        private byte[] thirdData;
        private byte[] fourthData;
        private List<TagRecord> records;
    }

    /**
     * 终端信息
     */
    static class TermInfo {
        private String name;
        private int firstValue;
        private int secondValue;
        private int thirdValue;
    }
}
