/*
 * Turns lists of parsed TLV items into terminal settings, AID records, CAPKs, exception-file
 * entries and revocation entries, and hands them to the POIEmvCoreManager kernel.
 * setTerminalConfig reads the terminal tags into a Bundle. Each scheme load method reads its tags
 * with getTlvValue and builds and sends a base AID through setAidWithTargets or
 * setAidWithRiskData. It then rewrites the shared currentAid's CombinationData with a
 * contactless-limit block and a scheme block, and sends it again. Numeric limits arrive as decimal
 * digit strings, and toPaddedHex packs them as 12 digits in 6 bytes. The static emvManager and
 * currentAid are shared state, so the set call must come before the rewrite that reads currentAid.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.os.Bundle;
import android.util.Log;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.emvcore.POIEmvCoreManager;
import com.gardazo.xpos.emvcore.PosEmvAid;
import com.gardazo.xpos.emvcore.PosEmvCapk;
import com.gardazo.xpos.emvcore.PosEmvExceptionFile;
import com.gardazo.xpos.emvcore.PosEmvRevocationIPK;
import com.gardazo.xpos.utils.HexUtil;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvObject;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;

import java.util.List;

/**
 * EMV parameter loader utility class
 * Responsible for loading terminal parameters, AID parameters, CAPK data and kernel parameters into POIEmvCoreManager
 */
 class EmvParamLoader {

    private EmvParamLoader() {
        // utility class
    }

    /**
     * Identifiers kept as hex text, ten hex digits or five bytes each; the load methods below take
     * their AID from tag 9F06 in the caller's TLV list instead.
     */
    static final String VISA_AID = "A000000003";
    static final String MASTERCARD_AID = "A000000004";
    static final String DISCOVER_AID = "A000000152";
    static final String PURE_AID = "A000000324";
    static final String AMEX_AID = "A000000025";
    static final String RUPAY_AID = "A000000524";
    static final String MIR_AID = "A000000658";
    static final String JCB_AID = "A000000065";
    static final String UNIONPAY_AID = "A000000333";
    static final String TEST_AID = "D999999999";
    static final String PLACEHOLDER_AID = "AAA0000001";
    static final String INTERAC_AID = "A000000371";

    /**
     * Shared kernel handle. setTerminalConfig, clearAids and setAidWithRiskData fill it from
     * POIEmvCoreManager.getDefault() when it is null. setAidWithTargets, and the load methods that
     * call it, use it without that check, so one of those three must have run first.
     */
    static POIEmvCoreManager emvManager;
    /**
     * Last AID built by setAidWithTargets or setAidWithRiskData. The scheme load methods read it
     * right after that call, replace its CombinationData (and, for Mastercard, its TACs) and send
     * it a second time, so the set call must come first.
     */
    static PosEmvAid currentAid;


    /**
     * Returns the value of the item findByTag finds, or the empty string when it finds none. The
     * empty-string defaults in the setAid methods and the exact equals checks in setTerminalConfig
     * react to that empty string.
     */
    private static String getTlvValue(List<TlvItem> customerTlvData, String tag){
        if (TlvParser.findByTag(customerTlvData,tag)!=null){
            return TlvParser.findByTag(customerTlvData,tag).value;
        }
        return "";
    }

    /**
     * Load EMV terminal parameters from the given TLV list.
     */
    public static int setTerminalConfig(List<TlvItem> customerTlvData){
        // Fills a Bundle of named terminal settings from the TLV list, passes it to EmvSetTerminal
        // with selector 1 and returns the kernel's code unchanged. TerminalId is hex-decoded and
        // MerchantName goes through Util.convertHexToString first. The other byte settings take
        // the characters of the TLV value text through getBytes.
        if (emvManager == null) {
            emvManager = POIEmvCoreManager.getDefault();
        }
        // Bundle keys are the setting names the kernel reads; each is filled once below, so a key
        // set twice would keep only the last value.
        Bundle config = new Bundle();


        // The decoded 9F1C bytes are used only for the length logged on the next line; TerminalId
        // is filled separately below.
        byte[] id = Util.HexStringToByteArray(getTlvValue(customerTlvData,"9F1C"));
        Tip.i("id = "+id.length);
        // When 9F1C is exactly sixteen hex zeros, the terminal id becomes the eight ASCII '0'
        // characters. Any other value is hex-decoded, so a sixteen-digit value also gives eight
        // bytes.
        if (getTlvValue(customerTlvData,"9F1C").equals("0000000000000000")){
            config.putByteArray("TerminalId", "00000000".getBytes());
        }else {
            config.putByteArray("TerminalId", Util.HexStringToByteArray(getTlvValue(customerTlvData,"9F1C")));
        }



        // These settings pass the value text as is: a 9F1A value "1234" becomes the four character
        // bytes '1','2','3','4', not two decoded bytes.
        config.putByteArray("MerchantId", getTlvValue(customerTlvData,"9F16").getBytes());
        config.putByteArray("MerchantCategoryCode", getTlvValue(customerTlvData,"9F15").getBytes());
        config.putByteArray("MerchantName", Util.convertHexToString(getTlvValue(customerTlvData,"9F4E")).getBytes());
        config.putByteArray("TerminalCountryCode", getTlvValue(customerTlvData,"9F1A").getBytes());
        config.putByteArray("TransCurrencyCode", getTlvValue(customerTlvData,"5F2A").getBytes());
        config.putByteArray("TransCurrencyExp", getTlvValue(customerTlvData,"5F36").getBytes());
        // The reference currency code and exponent reuse the same 5F2A and 5F36 values as the
        // transaction currency.
        config.putByteArray("TransReferCurrencyCode", getTlvValue(customerTlvData,"5F2A").getBytes());
        config.putByteArray("TransReferCurrencyExp", getTlvValue(customerTlvData,"5F36").getBytes());
        config.putByteArray("TerminalType", getTlvValue(customerTlvData,"9F35").getBytes());
        config.putByteArray("TerminalCapability", getTlvValue(customerTlvData,"9F33").getBytes());
        config.putByteArray("TerminalExCapability", getTlvValue(customerTlvData,"9F40").getBytes());
        config.putByteArray("IfdSerialNumber", getTlvValue(customerTlvData,"9F1E").getBytes());
        config.putByteArray("TerminalEntryMode", getTlvValue(customerTlvData,"9F39").getBytes());
        // A flag tag counts as enabled only when its value is exactly "01"; an absent tag yields
        // "" and so false, as do "1" or "001".
        config.putBoolean("Pse", getTlvValue(customerTlvData,"9F8117").equals("01"));
        config.putBoolean("CardHolderConfirm", getTlvValue(customerTlvData,"9F8303").equals("01"));
        // These three settings are fixed and do not depend on the TLV list.
        config.putBoolean("LanguageSelect", true);
        config.putBoolean("DefaultDDOL", true);
        config.putBoolean("DefaultTDOL", true);
        // An absent or empty 9F873B leaves PIN bypass on. A present value turns it on only when it
        // is exactly "00", so "01" turns it off.
        if(getTlvValue(customerTlvData,"9F873B")!=null && !"".equals(getTlvValue(customerTlvData,"9F873B"))) {
            config.putBoolean("BypassPINEntry", getTlvValue(customerTlvData,"9F873B").equals("00"));
        }else {
            config.putBoolean("BypassPINEntry", true);
        }
        // Fixed on, like the three settings above.
        config.putBoolean("SubsequentBypassPINEntry", true);
        config.putBoolean("GetDataForPINCounter", true);
        // Floor-limit checking, velocity checking and forced online follow the same exact-"01"
        // rule as Pse.
        config.putBoolean("FloorLimitChecking", getTlvValue(customerTlvData,"9F8143").equals("01"));
        config.putBoolean("RandomTransactionSelection", true);
        config.putBoolean("VelocityChecking", getTlvValue(customerTlvData,"9F8145").equals("01"));
        // Exception-file and revocation checks are always requested; loadExceptionFiles and
        // loadRevocationKeys supply their entries.
        config.putBoolean("ExceptionFile", true);
        config.putBoolean("RevocationIssuerPublicKey", true);
        config.putBoolean("IssuerReferral", false);
        config.putBoolean("UnableToGoOnline", false);
        config.putBoolean("ForcedOnline", getTlvValue(customerTlvData,"9F8147").equals("01"));
        config.putBoolean("ForcedAccept", false);
        // Selector 1 with this Bundle. loadJcbKernel uses the same call with selector 25 and a raw
        // Config block instead.
        return emvManager.EmvSetTerminal(1, config);
    }

    /**
     * Clear all AIDs
     */
    public static void clearAids() {
        // Calls EmvDeleteAid after making sure emvManager is set. Besides clearing, this is one of
        // the calls that prepares emvManager for setAidWithTargets.
        if (emvManager == null) {
            emvManager = POIEmvCoreManager.getDefault();
        }
        emvManager.EmvDeleteAid();
    }

    /**
     * Set AID parameters and targets
     */
    public static void setAidWithTargets(String aid, String selectionIndicator, String version, String tacDenial, String tacOnline, String tacDefault,
                                                String floorLimit, String transLimit, String CVMLimit,
                                                String contactlessFloorLimit, String contactlessCVMLimit,
                                                String ddol,String maxTarget,String target,String threshold){
        // Empty strings from absent tags are replaced before parsing. A floorLimit of "" becomes
        // "00000000" and parses to 0; a transLimit of "" becomes "000099999999" and parses to
        // 99999999. Non-numeric text throws NumberFormatException before any AID is built.
        if("".equals(floorLimit)){
            floorLimit = "00000000";
        }
        // The digit strings are read as decimal here and repacked by toPaddedHex later, so
        // "000000010000" parses to 10000 and ends up as the six bytes 00 00 00 01 00 00.
        if("".equals(transLimit)){
            transLimit = "000099999999";
        }
        if("".equals(CVMLimit)){
            CVMLimit = "000000000000";
        }
        if("".equals(contactlessFloorLimit)){
            contactlessFloorLimit = "000000000000";
        }
        if("".equals(contactlessCVMLimit)){
            contactlessCVMLimit = "000099999999";
        }
        // Empty biased random selection values fall back to the same values buildRiskAid uses.
        if("".equals(threshold)){
            threshold = "10000";
        }
        if("".equals(target)){
            target = "0";
        }
        if("".equals(maxTarget)){
            maxTarget = "99";
        }

        // selectionIndicator is turned on only by "01". floorLimit goes through Integer.valueOf,
        // so it must not exceed 2147483647, while the other four limits are parsed as long.
        PosEmvAid emvAID = buildAid(aid,
                selectionIndicator.equals("01"),
                version,
                tacDenial,
                tacOnline,
                tacDefault,
                Integer.valueOf(floorLimit),
                Long.valueOf(Long.parseLong(transLimit)),
                Long.valueOf(Long.parseLong(CVMLimit)),
                Long.valueOf(Long.parseLong(contactlessFloorLimit)),
                Long.valueOf(Long.parseLong(contactlessCVMLimit)),
                ddol,
                maxTarget,
                target,
                threshold);
        // Stored before sending so the calling load method can rebuild CombinationData and send
        // the AID again.
        currentAid = emvAID;
        // The result of this first EmvSetAid is not returned. emvManager must already be set,
        // because this method does not initialise it.
        emvManager.EmvSetAid(emvAID);
    }

    /**
     * Set AID parameters and risk data
     */
    public static void setAidWithRiskData(String aid, String selectionIndicator, String version, String tacDenial, String tacOnline, String tacDefault,
                                          String floorLimit, String transLimit, String CVMLimit,
                                          String contactlessFloorLimit, String contactlessCVMLimit,
                                          String riskData){

        // Applies the same limit defaults as setAidWithTargets but takes no biased random
        // selection inputs; buildRiskAid fixes those values and the DDOL, and decodes riskData as
        // hex. Unlike setAidWithTargets, this method initialises emvManager itself.
        if (emvManager == null) {
            emvManager = POIEmvCoreManager.getDefault();
        }
        if("".equals(floorLimit)){
            floorLimit = "00000000";
        }
        if("".equals(transLimit)){
            transLimit = "000099999999";
        }
        if("".equals(CVMLimit)){
            CVMLimit = "000000000000";
        }
        if("".equals(contactlessFloorLimit)){
            contactlessFloorLimit = "000000000000";
        }
        if("".equals(contactlessCVMLimit)){
            contactlessCVMLimit = "000099999999";
        }
        // selectionIndicator must be non-null, because equals is called on it; only "01" turns it
        // on.
        PosEmvAid emvAID = buildRiskAid(aid,
                selectionIndicator.equals("01"),
                version,
                tacDenial,
                tacOnline,
                tacDefault,
                Integer.valueOf(floorLimit),
                Long.valueOf(Long.parseLong(transLimit)),
                Long.valueOf(Long.parseLong(CVMLimit)),
                Long.valueOf(Long.parseLong(contactlessFloorLimit)),
                Long.valueOf(Long.parseLong(contactlessCVMLimit)),
                riskData);
        // As in setAidWithTargets, the EmvSetAid result is not returned; loadMastercardAid sends
        // the changed currentAid again and returns that result.
        currentAid = emvAID;
        emvManager.EmvSetAid(emvAID);
    }


    /**
     * Hex-decodes the AID, version, DDOL and the three TACs, fixes the TDOL, and parses the biased
     * random selection strings as decimal ints. CombinationData holds only the DF10 limit block
     * here. Every caller of setAidWithTargets except loadJcbKernel replaces it afterwards with a
     * block that also carries scheme tags.
     */
    private static PosEmvAid buildAid(String aid,
                                      boolean selectionIndicator,
                                      String version,
                                      String tacDenial,
                                      String tacOnline,
                                      String tacDefault,
                                      int floorLimit,
                                      Long transLimit,
                                      Long CVMLimit,
                                      Long contactlessFloorLimit,
                                      Long contactlessCVMLimit,
                                      String ddol,
                                      String maxTargetPercentage,
                                      String targetPercentage,
                                      String threshold) {

        // Threshold and both percentages below are parsed with no default here; setAidWithTargets
        // fills empty values, so a non-numeric value throws before the AID is sent.
        PosEmvAid cfg = new PosEmvAid();
        // AID, version and DOL values are hex text; for example, a ten-digit AID string becomes
        // five bytes.
        cfg.AID = HexUtil.hexToBytes(aid);
        cfg.Version = HexUtil.hexToBytes(version);
        cfg.SelectIndicator = selectionIndicator;
        cfg.dDOL = HexUtil.hexToBytes(ddol);
        // buildRiskAid uses the same fixed TDOL; only the DDOL source differs between the two
        // builders.
        cfg.tDOL = HexUtil.hexToBytes("9F3704");


        // TACs are copied as decoded bytes, so their length follows the length of the hex text
        // given.
        cfg.TACDenial = HexUtil.hexToBytes(tacDenial);
        cfg.TACOnline = HexUtil.hexToBytes(tacOnline);
        cfg.TACDefault = HexUtil.hexToBytes(tacDefault);
        cfg.Threshold = Integer.parseInt(threshold);      // Threshold Value for Biased Random Selection
        cfg.TargetPercentage = Integer.parseInt(targetPercentage);        // Target Percentage to be used for Biased Random Selection
        cfg.MaxTargetPercentage = Integer.parseInt(maxTargetPercentage);    // Max Target Percentage to be used for Biased Random Selection
        cfg.FloorLimit = floorLimit;

        // Combination data is used for contactless AID configuration
        byte[] clessData = buildContactlessTags(
                transLimit.longValue(),
                CVMLimit.longValue(),
                contactlessFloorLimit.longValue(),
                contactlessCVMLimit.longValue());

        // A zero limit is left out of the DF10 block. With the contactless CVM limit "0" that the
        // load methods pass, only DF01 to DF03 can appear.
        cfg.CombinationData = buildKernelTags(
                clessData, //kernel
                null, //visa
                null, //unionpay
                null, //mastercard
                null, //discover
                null, //amex
                null, //jcb
                null, //mir
                null, //rupay
                null,  //pure
                null,  //interac
                null  //eftpos
        );

        return cfg;
    }

    /**
     * Differs from buildAid in three ways. It fixes the DDOL to 9F0206 instead of taking it from
     * the caller, and fixes the biased random selection values to 10000, 0 and 99. It also sets
     * TerminalRiskManagementData, which loadMastercardAid fills from tag 9F1D.
     */
    private static PosEmvAid buildRiskAid(String aid,
                                          boolean selectionIndicator,
                                          String version,
                                          String tacDenial,
                                          String tacOnline,
                                          String tacDefault,
                                          int floorLimit,
                                          Long transLimit,
                                          Long CVMLimit,
                                          Long clessFloorLimit,
                                          Long contactlessCVMLimit,
                                          String riskData) {

        PosEmvAid cfg = new PosEmvAid();
        cfg.AID = HexUtil.hexToBytes(aid);
        cfg.Version = HexUtil.hexToBytes(version);
        cfg.SelectIndicator = selectionIndicator;
        cfg.dDOL = HexUtil.hexToBytes("9F0206");
        cfg.tDOL = HexUtil.hexToBytes("9F3704");

        cfg.TACDenial = HexUtil.hexToBytes(tacDenial);
        cfg.TACOnline = HexUtil.hexToBytes(tacOnline);
        cfg.TACDefault = HexUtil.hexToBytes(tacDefault);
        cfg.Threshold = 10000;      // Threshold Value for Biased Random Selection
        cfg.TargetPercentage = 0;        // Target Percentage to be used for Biased Random Selection
        cfg.MaxTargetPercentage = 99;    // Max Target Percentage to be used for Biased Random Selection
        cfg.FloorLimit = floorLimit;

        // riskData is decoded as given; setAidWithRiskData applies no default to it.
        cfg.TerminalRiskManagementData = HexUtil.hexToBytes(riskData);

        // Combination data is used for contactless AID configuration
        byte[] clessData = buildContactlessTags(
                transLimit.longValue(), //DF01
                CVMLimit.longValue(), //DF02
                clessFloorLimit.longValue(), //DF03
                contactlessCVMLimit.longValue() //DF04
        );
        // Only the DF10 limit block is set here; loadMastercardAid replaces it with one that adds
        // its DF13 kernel block.
        cfg.CombinationData = buildKernelTags(
                clessData, //kernel
                null,
                null,
                null,
                null, //discover
                null, //amex
                null,
                null, //mir
                null, //rupay
                null,
                null,
                null
        );
        return cfg;
    }

    /**
     * Clear CAPK data
     */
    public static void clearCapks() {
        // Uses POIEmvCoreManager.getDefault() directly rather than the emvManager field, and
        // leaves that field as it was.
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        manager.EmvDeleteCapk();
    }

    /**
     * Set CAPK parameters
     */
    public static int setCapk(String RID, String keyID, String modulus, String exponent, String checkSum) {
        // Builds one key record from hex strings and returns EmvSetCapk's code. The exponent
        // passes through Util.processHexString before hex decoding, while the RID, index, modulus
        // and checksum are decoded as given.
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        PosEmvCapk capk = buildCapk(RID,
                keyID,
                modulus,
                Util.processHexString(exponent),
                checkSum);
        return manager.EmvSetCapk(capk);
    }

    /**
     * Only the first decoded byte of keyIndex becomes CapkIndex: "92" gives 0x92, and "9201" also
     * gives 0x92.
     */
    private static PosEmvCapk buildCapk(String rid,
                                        String keyIndex,
                                        String modulus,
                                        String exponent,
                                        String checkSum) {

        PosEmvCapk cfg = new PosEmvCapk();
        // The modulus and checksum keep the full decoded length of their hex text; no length is
        // checked here.
        cfg.RID = HexUtil.hexToBytes(rid);
        cfg.CapkIndex = HexUtil.hexToBytes(keyIndex)[0];
        cfg.Module = HexUtil.hexToBytes(modulus);
        cfg.Exponent = HexUtil.hexToBytes(exponent);
        cfg.Checksum = HexUtil.hexToBytes(checkSum);

        // Both indicators are set to 1 for every key this method builds; setCapk has no parameter
        // for them.
        cfg.AlgorithmInd = 1;
        cfg.HashInd = 1;

        return cfg;
    }

    /**
     * Load exception file
     */
    public static void loadExceptionFiles() {
        // Deletes the kernel's exception-file entries first, so repeated calls replace the list
        // instead of adding to it. It then adds two fixed PAN entries with serial numbers 00 and
        // 01. The EmvSetExceptionFile results are not checked.
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        manager.EmvDeleteExceptionFile();

        PosEmvExceptionFile exception1 = new PosEmvExceptionFile();
        // The PAN text is hex-decoded, so sixteen digits are packed into eight bytes.
        exception1.PAN = HexUtil.hexToBytes("5413339123401596");
        exception1.SerialNo = HexUtil.hexToBytes("00");
        manager.EmvSetExceptionFile(exception1);

        PosEmvExceptionFile exception2 = new PosEmvExceptionFile();
        exception2.PAN = HexUtil.hexToBytes("5413339123401196");
        exception2.SerialNo = HexUtil.hexToBytes("01");
        manager.EmvSetExceptionFile(exception2);
    }

    /**
     * Load certificate revocation data
     */
    public static int loadRevocationKeys() {
        // Follows the same delete-then-add order as loadExceptionFiles, with two fixed entries
        // that differ only in RID. Only the result of the second EmvSetRevocationIPK is returned;
        // the first is not checked.
        POIEmvCoreManager manager = POIEmvCoreManager.getDefault();
        manager.EmvDeleteRevocationIPK();

     
        PosEmvRevocationIPK exception1 = new PosEmvRevocationIPK();
        exception1.RID = HexUtil.hexToBytes("A000000124");
        exception1.SerialNo = HexUtil.hexToBytes("001000");
        // The cast is needed because 0xF8 is 248, outside the byte range; the field stores it as
        // -8.
        exception1.CapkIndex = (byte) 0xF8;
        manager.EmvSetRevocationIPK(exception1);

        PosEmvRevocationIPK exception2 = new PosEmvRevocationIPK();
        // Same serial number and key index as the first entry; only the RID differs.
        exception2.RID = HexUtil.hexToBytes("A000000224");
        exception2.SerialNo = HexUtil.hexToBytes("001000");
        exception2.CapkIndex = (byte) 0xF8;
        return manager.EmvSetRevocationIPK(exception2);
    }

    /**
     * Load PayWave kernel TLV data
     */
    public static int loadPayWaveAid(List<TlvItem> customerTlvData) {
        // Sends a base AID through setAidWithTargets, then rebuilds CombinationData from the same
        // limit tags plus a 9F66 block in the DF11 slot. It sends currentAid again and returns
        // only that second result. The contactless CVM limit is "0" in both steps, so this AID
        // never carries DF04.
        setAidWithTargets(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"9F812B"),//tacDenial
                getTlvValue(customerTlvData,"9F812C"),//tacOnline
                getTlvValue(customerTlvData,"9F812A"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"9F92810D"),//transLimit
                getTlvValue(customerTlvData,"9F92810E"),//cvmLimit
                getTlvValue(customerTlvData,"9F92810F"),//contactlessFloorLimit
                "0",//contactlessCVMLimit
                getTlvValue(customerTlvData,"9F8125"),//ddol
                getTlvValue(customerTlvData,"9F8127"),//maxTarget
                getTlvValue(customerTlvData,"9F8128"),//target
                getTlvValue(customerTlvData,"9F8129")//threshold
        );
        // A one-tag TLV object holding the decoded 9F66 value from the caller's list.
        TlvObject tlvObject =new TlvObject();
        TlvTag tag = new TlvTag("9F66");
        tlvObject.setTlv(tag,HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F66")));
        byte[] kernelTlv = tlvObject.toBytes();
        // parseLongOrZero turns an absent limit tag into 0, which drops that entry, whereas
        // setAidWithTargets replaced empty values with defaults. An absent 9F92810D therefore
        // gives DF01 = 000099999999 on the first send but no DF01 on the second.
        currentAid.CombinationData = buildKernelTags(
                buildContactlessTags(parseLongOrZero(getTlvValue(customerTlvData,"9F92810D")), parseLongOrZero(getTlvValue(customerTlvData,"9F92810E")),parseLongOrZero(getTlvValue(customerTlvData,"9F92810F")),0L),
                kernelTlv,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        // Uses emvManager, which setAidWithTargets already needed, and returns only this second
        // send's code.
        return emvManager.EmvSetAid(currentAid);
    }

    /**
     * Load UnionPay kernel TLV data
     */
    public static int loadPayPassAid(List<TlvItem> customerTlvData) {
        // Same steps and tags as loadPayWaveAid; the only difference is that the 9F66 block goes
        // into the DF12 slot of CombinationData.
        setAidWithTargets(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"9F812B"),//tacDenial
                getTlvValue(customerTlvData,"9F812C"),//tacOnline
                getTlvValue(customerTlvData,"9F812A"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"9F92810D"),//transLimit
                getTlvValue(customerTlvData,"9F92810E"),//cvmLimit
                getTlvValue(customerTlvData,"9F92810F"),//contactlessFloorLimit
                "0",//contactlessCVMLimit
                getTlvValue(customerTlvData,"9F8125"),//ddol
                getTlvValue(customerTlvData,"9F8127"),//maxTarget
                getTlvValue(customerTlvData,"9F8128"),//target
                getTlvValue(customerTlvData,"9F8129")//threshold
        );
        // Same 9F66 block as loadPayWaveAid, built from this caller's list.
        TlvObject tlvObject =new TlvObject();
        TlvTag tag = new TlvTag("9F66");
        tlvObject.setTlv(tag,HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F66")));
        byte[] kernelTlv = tlvObject.toBytes();
        currentAid.CombinationData = buildKernelTags(
                buildContactlessTags(parseLongOrZero(getTlvValue(customerTlvData,"9F92810D")), parseLongOrZero(getTlvValue(customerTlvData,"9F92810E")),parseLongOrZero(getTlvValue(customerTlvData,"9F92810F")),0L),
                null,
                kernelTlv,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        // Returns the code of the second EmvSetAid only.
        return emvManager.EmvSetAid(currentAid);
    }

    /**
     * Load Mastercard kernel tag values
     */
    public static int loadMastercardAid(List<TlvItem> customerTlvData) {
        // Uses setAidWithRiskData, which also initialises emvManager, with the DF8120 to DF8126
        // tags for TACs and limits and 9F1D as risk data. Unlike the other loaders it passes
        // DF8125 as the contactless CVM limit, so DF04 can appear in both the first and second
        // limit blocks.
        setAidWithRiskData(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"DF8121"),//tacDenial
                getTlvValue(customerTlvData,"DF8122"),//tacOnline
                getTlvValue(customerTlvData,"DF8120"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"DF8124"),//transLimit
                getTlvValue(customerTlvData,"DF8126"),//cvmLimit
                getTlvValue(customerTlvData,"DF8123"),//contactlessFloorLimit
                getTlvValue(customerTlvData,"DF8125"),
                getTlvValue(customerTlvData,"9F1D")
        );
        // The TACs are decoded again from the same three tags after the first send, so the AID
        // sent next carries these values.
        currentAid.TACDefault = HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF8120"));
        currentAid.TACDenial = HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF8121"));
        currentAid.TACOnline = HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF8122"));
        // Thirteen tags are copied by value from the caller's list into the block that goes into
        // the DF13 slot below.
        TlvObject tlvObject =new TlvObject();
        tlvObject.setTlv(new TlvTag("9F53"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F53")));
        tlvObject.setTlv(new TlvTag("9F5C"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F5C")));
        tlvObject.setTlv(new TlvTag("9F6D"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F6D")));
        tlvObject.setTlv(new TlvTag("DF810C"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF810C")));
        tlvObject.setTlv(new TlvTag("DF810D"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF810D")));
        tlvObject.setTlv(new TlvTag("DF8117"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF8117")));
        tlvObject.setTlv(new TlvTag("DF8118"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF8118")));
        tlvObject.setTlv(new TlvTag("DF8119"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF8119")));
        tlvObject.setTlv(new TlvTag("DF811A"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF811A")));
        tlvObject.setTlv(new TlvTag("DF811B"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF811B")));
        tlvObject.setTlv(new TlvTag("DF811E"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF811E")));
        tlvObject.setTlv(new TlvTag("DF811F"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF811F")));
        tlvObject.setTlv(new TlvTag("DF812C"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF812C")));
        byte[] kernelTlv = tlvObject.toBytes();
        // All four limits come from the DF812x tags. Each is dropped from the block when absent or
        // non-numeric, because parseLongOrZero returns 0 for it.
        currentAid.CombinationData = buildKernelTags(
                buildContactlessTags(parseLongOrZero(getTlvValue(customerTlvData,"DF8124")), parseLongOrZero(getTlvValue(customerTlvData,"DF8126")),parseLongOrZero(getTlvValue(customerTlvData,"DF8123")),parseLongOrZero(getTlvValue(customerTlvData,"DF8125"))),
                null,
                null,
                kernelTlv,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        return emvManager.EmvSetAid(currentAid);
    }

    /**
     * Load Discover kernel TLV data
     */
    public static int loadUnionPayAid(List<TlvItem> customerTlvData) {
        // Reads limits from 9F8208 to 9F820A instead of the 9F92810x tags, and puts its 9F66 block
        // in the DF14 slot; otherwise the steps match loadPayWaveAid.
        setAidWithTargets(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"9F812B"),//tacDenial
                getTlvValue(customerTlvData,"9F812C"),//tacOnline
                getTlvValue(customerTlvData,"9F812A"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"9F8208"),//transLimit
                getTlvValue(customerTlvData,"9F8209"),//cvmLimit
                getTlvValue(customerTlvData,"9F820A"),//contactlessFloorLimit
                "0",//contactlessCVMLimit
                getTlvValue(customerTlvData,"9F8125"),//ddol
                getTlvValue(customerTlvData,"9F8127"),//maxTarget
                getTlvValue(customerTlvData,"9F8128"),//target
                getTlvValue(customerTlvData,"9F8129")//threshold
        );

        // The same 9F66 block as in loadPayWaveAid.
        TlvObject tlvObject =new TlvObject();
        TlvTag tag = new TlvTag("9F66");
        tlvObject.setTlv(tag,HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F66")));
        byte[] kernelTlv = tlvObject.toBytes();
        currentAid.CombinationData = buildKernelTags(
                buildContactlessTags(parseLongOrZero(getTlvValue(customerTlvData,"9F8208")), parseLongOrZero(getTlvValue(customerTlvData,"9F8209")),parseLongOrZero(getTlvValue(customerTlvData,"9F820A")),0L),
                null,
                null,
                null,
                kernelTlv,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        // Returns the code of the second EmvSetAid only.
        return emvManager.EmvSetAid(currentAid);
    }

    /**
     * Load American Express kernel TLV data
     */
    public static int loadInteracAid(List<TlvItem> customerTlvData) {
        // Takes limits from 9F8208 to 9F820A, as loadUnionPayAid does, but builds a block of 9F6D
        // and 9F6E and places it in the DF15 slot.
        setAidWithTargets(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"9F812B"),//tacDenial
                getTlvValue(customerTlvData,"9F812C"),//tacOnline
                getTlvValue(customerTlvData,"9F812A"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"9F8208"),//transLimit
                getTlvValue(customerTlvData,"9F8209"),//cvmLimit
                getTlvValue(customerTlvData,"9F820A"),//contactlessFloorLimit
                "0",//contactlessCVMLimit
                getTlvValue(customerTlvData,"9F8125"),//ddol
                getTlvValue(customerTlvData,"9F8127"),//maxTarget
                getTlvValue(customerTlvData,"9F8128"),//target
                getTlvValue(customerTlvData,"9F8129")//threshold
        );

        // Two tags are set in this order; a missing tag still gets an entry built from the empty
        // value getTlvValue returns.
        TlvObject tlvObject =new TlvObject();
        tlvObject.setTlv(new TlvTag("9F6D"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F6D")));
        tlvObject.setTlv(new TlvTag("9F6E"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F6E")));

        byte[] kernelTlv = tlvObject.toBytes();
        currentAid.CombinationData = buildKernelTags(
                buildContactlessTags(parseLongOrZero(getTlvValue(customerTlvData,"9F8208")),parseLongOrZero(getTlvValue(customerTlvData,"9F8209")),parseLongOrZero(getTlvValue(customerTlvData,"9F820A")),0L),
                null,
                null,
                null,
                null,
                kernelTlv,
                null,
                null,
                null,
                null,
                null,
                null
        );
        // Returns the code of the second EmvSetAid only.
        return emvManager.EmvSetAid(currentAid);
    }


    /**
     * Load RuPay kernel TLV data
     */
    public static int loadMirAid(List<TlvItem> customerTlvData) {
        setAidWithTargets(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"9F812B"),//tacDenial
                getTlvValue(customerTlvData,"9F812C"),//tacOnline
                getTlvValue(customerTlvData,"9F812A"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"9F8208"),//transLimit
                getTlvValue(customerTlvData,"9F8209"),//cvmLimit
                getTlvValue(customerTlvData,"9F820A"),//contactlessFloorLimit
                "0",//contactlessCVMLimit
                getTlvValue(customerTlvData,"9F8125"),//ddol
                getTlvValue(customerTlvData,"9F8127"),//maxTarget
                getTlvValue(customerTlvData,"9F8128"),//target
                getTlvValue(customerTlvData,"9F8129")//threshold
        );
        // Reads the same tags as loadInteracAid; here the 9F6D and 9F6E block goes into the DF18
        // slot.
        TlvObject tlvObject =new TlvObject();
        tlvObject.setTlv(new TlvTag("9F6D"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F6D")));
        tlvObject.setTlv(new TlvTag("9F6E"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F6E")));

        byte[] kernelTlv = tlvObject.toBytes();
        currentAid.CombinationData = buildKernelTags(
                buildContactlessTags(parseLongOrZero(getTlvValue(customerTlvData,"9F8208")),parseLongOrZero(getTlvValue(customerTlvData,"9F8209")),parseLongOrZero(getTlvValue(customerTlvData,"9F820A")),0L),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                kernelTlv,
                null,
                null,
                null
        );
        return emvManager.EmvSetAid(currentAid);
    }

    /**
     * Load MIR kernel TLV data
     */
    public static int loadAmexAid(List<TlvItem> customerTlvData) {
        // Reads limits from DF53, DF52 and DF51 and passes DF54 as the contactless CVM limit, so
        // the first send can carry DF04. The rebuilt limit block passes 0L for that limit, so the
        // AID sent the second time has no DF04. Its DF55 block goes into the DF17 slot.
        setAidWithTargets(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"9F812B"),//tacDenial
                getTlvValue(customerTlvData,"9F812C"),//tacOnline
                getTlvValue(customerTlvData,"9F812A"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"DF53"),//transLimit
                getTlvValue(customerTlvData,"DF52"),//cvmLimit
                getTlvValue(customerTlvData,"DF51"),//contactlessFloorLimit
                getTlvValue(customerTlvData,"DF54"),
                getTlvValue(customerTlvData,"9F8125"),//ddol
                getTlvValue(customerTlvData,"9F8127"),//maxTarget
                getTlvValue(customerTlvData,"9F8128"),//target
                getTlvValue(customerTlvData,"9F8129")//threshold
        );

        // A one-tag block holding the decoded DF55 value.
        TlvObject tlvObject =new TlvObject();
        tlvObject.setTlv(new TlvTag("DF55"),HexUtil.hexToBytes(getTlvValue(customerTlvData,"DF55")));
        byte[] kernelTlv = tlvObject.toBytes();
        currentAid.CombinationData = buildKernelTags(
                buildContactlessTags(parseLongOrZero(getTlvValue(customerTlvData,"DF53")),parseLongOrZero(getTlvValue(customerTlvData,"DF52")),parseLongOrZero(getTlvValue(customerTlvData,"DF51")),0L),
                null,
                null,
                null,
                null,
                null,
                null,
                kernelTlv,
                null,
                null,
                null,
                null
        );
        // Returns the code of the second EmvSetAid only.
        return emvManager.EmvSetAid(currentAid);
    }

    /**
     * Load PURE kernel TLV data
     */
    public static int loadDiscoverAid(List<TlvItem> customerTlvData) {
        // Reads the same tags as loadPayWaveAid, including the 9F92810D to 9F92810F limits and
        // 9F66; the block goes into the DF19 slot.
        setAidWithTargets(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"9F812B"),//tacDenial
                getTlvValue(customerTlvData,"9F812C"),//tacOnline
                getTlvValue(customerTlvData,"9F812A"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"9F92810D"),//transLimit
                getTlvValue(customerTlvData,"9F92810E"),//cvmLimit
                getTlvValue(customerTlvData,"9F92810F"),//contactlessFloorLimit
                "0",//contactlessCVMLimit
                getTlvValue(customerTlvData,"9F8125"),//ddol
                getTlvValue(customerTlvData,"9F8127"),//maxTarget
                getTlvValue(customerTlvData,"9F8128"),//target
                getTlvValue(customerTlvData,"9F8129")//threshold
        );
        // Same 9F66 block as in loadPayWaveAid, built from this caller's list.
        TlvObject tlvObject =new TlvObject();
        TlvTag tag = new TlvTag("9F66");
        tlvObject.setTlv(tag,HexUtil.hexToBytes(getTlvValue(customerTlvData,"9F66")));
        byte[] kernelTlv = tlvObject.toBytes();
        currentAid.CombinationData = buildKernelTags(
                buildContactlessTags(parseLongOrZero(getTlvValue(customerTlvData,"9F92810D")), parseLongOrZero(getTlvValue(customerTlvData,"9F92810E")),parseLongOrZero(getTlvValue(customerTlvData,"9F92810F")),0L),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                kernelTlv,
                null,
                null
        );
        // Returns the code of the second EmvSetAid only.
        return emvManager.EmvSetAid(currentAid);
    }

    public static void doNothingF() {
    }
    public static void doNothingC() {
    }
    /**
     * Load JCB AID and kernel configuration
     */
    public static int loadJcbKernel(List<TlvItem> customerTlvData) {
        // Sends the base AID through setAidWithTargets and keeps buildAid's CombinationData, which
        // holds only the DF10 limit block. It then passes a fixed Config TLV to EmvSetTerminal
        // with selector 25. The result is that terminal call's code, which the log treats as
        // success only when it is 0; the EmvSetAid result is not returned.
        setAidWithTargets(
                getTlvValue(customerTlvData,"9F06"),//aid
                getTlvValue(customerTlvData,"DF01"),//selectionIndicator
                getTlvValue(customerTlvData,"9F09"),//version
                getTlvValue(customerTlvData,"9F812B"),//tacDenial
                getTlvValue(customerTlvData,"9F812C"),//tacOnline
                getTlvValue(customerTlvData,"9F812A"),//tacDefault
                getTlvValue(customerTlvData,"9F1B"),//floorLimit
                getTlvValue(customerTlvData,"9F8208"),//transLimit
                getTlvValue(customerTlvData,"9F8209"),//cvmLimit
                getTlvValue(customerTlvData,"9F820A"),//contactlessFloorLimit
                "0",//contactlessCVMLimit
                getTlvValue(customerTlvData,"9F8125"),//ddol
                getTlvValue(customerTlvData,"9F8127"),//maxTarget
                getTlvValue(customerTlvData,"9F8128"),//target
                getTlvValue(customerTlvData,"9F8129")//threshold
        );
        // The Config bytes are a fixed hex string and do not depend on the caller's TLV list.
        Bundle bundle = new Bundle();
        bundle.putByteArray(
                "Config",
                HexUtil.hexToBytes("9F5303730000DF1B013FDF300107DF310101DF320101"));
        // Uses getDefault() directly rather than the emvManager field.
        int ncfg = POIEmvCoreManager.getDefault().EmvSetTerminal(25, bundle);
        if (ncfg != 0) {
            Log.d("EmvParamLoader", "loadJCB: failed");
        } else {
            Log.d("EmvParamLoader", "loadJCB: success");
        }
        return ncfg;
    }

    /**
     * Build kernel TLV structure
     */
    private static byte[] buildKernelTags(byte[] kernel,
                                          byte[] visa,
                                          byte[] unionpay,
                                          byte[] mastercard,
                                          byte[] discover,
                                          byte[] amex,
                                          byte[] jcb,
                                          byte[] mir,
                                          byte[] rupay,
                                          byte[] pure,
                                          byte[] interac,
                                          byte[] eftpos) {
        // Stores each non-null argument under its own tag: kernel under DF10, then the scheme
        // blocks from DF11 to DF1B in parameter order. The tag a caller fills depends only on
        // argument position, not on the parameter name; null arguments add nothing.
        TlvObject tlv = new TlvObject();

        // The limit block from buildContactlessTags always goes here, under DF10.
        if (kernel != null) {
            tlv.setTlv(new TlvTag("DF10"), kernel);
        }
        if (visa != null) {
            tlv.setTlv(new TlvTag("DF11"), visa);
        }
        if (unionpay != null) {
            tlv.setTlv(new TlvTag("DF12"), unionpay);
        }
        if (mastercard != null) {
            tlv.setTlv(new TlvTag("DF13"), mastercard);
        }
        if (discover != null) {
            tlv.setTlv(new TlvTag("DF14"), discover);
        }
        if (amex != null) {
            tlv.setTlv(new TlvTag("DF15"), amex);
        }
        if (jcb != null) {
            tlv.setTlv(new TlvTag("DF16"), jcb);
        }
        if (mir != null) {
            tlv.setTlv(new TlvTag("DF17"), mir);
        }
        if (rupay != null) {
            tlv.setTlv(new TlvTag("DF18"), rupay);
        }
        if (pure != null) {
            tlv.setTlv(new TlvTag("DF19"), pure);
        }
        if (interac != null) {
            tlv.setTlv(new TlvTag("DF1A"), interac);
        }
        if (eftpos != null) {
            tlv.setTlv(new TlvTag("DF1B"), eftpos);
        }
        return tlv.toBytes();
    }

    private static byte[] buildContactlessTags(long transactionLimit,
                                               long CVMLimit,
                                               long contactlessFloorLimit,
                                               long contactlessCVMLimit) {
        // Maps the transaction limit, CVM limit, contactless floor limit and contactless CVM limit
        // to DF01 to DF04, leaving out any that is 0. For example, (99999999, 0, 0, 0) yields a
        // block holding only DF01 with 000099999999 packed into six bytes.
        TlvObject tlv = new TlvObject();

        // Zero means absent here, so a limit configured as exactly 0 can't be sent.
        if (transactionLimit != 0) {
            tlv.setTlv(new TlvTag("DF01"), toPaddedHex(transactionLimit));
        }
        if (CVMLimit != 0) {
            tlv.setTlv(new TlvTag("DF02"), toPaddedHex(CVMLimit));
        }
        if (contactlessFloorLimit != 0) {
            tlv.setTlv(new TlvTag("DF03"), toPaddedHex(contactlessFloorLimit));
        }
        if (contactlessCVMLimit != 0) {
            tlv.setTlv(new TlvTag("DF04"), toPaddedHex(contactlessCVMLimit));
        }
        return tlv.toBytes();
    }

    /**
     * Writes the decimal digits of val, pads them on the left with '0' to 12 characters, and
     * passes that text to Util.HexStringToByteArray. Read as hex, 1500 becomes "000000001500",
     * that is, the six bytes 00 00 00 00 15 00.
     */
    private static byte[] toPaddedHex(long val) {
        StringBuilder hexStr = new StringBuilder(12);
        hexStr.append(val);
        // Padding only adds digits: a value with more than 12 digits is neither padded nor cut,
        // and a negative value keeps its '-' in the text.
        while (hexStr.length() < 12) {
            hexStr.insert(0, '0');
        }
        return Util.HexStringToByteArray(hexStr.toString());
    }

    private static byte[] encodeEntryPoint(EntryPointOptions opts) {
        byte[] epCfg = new byte[1];
        if (opts.statusRequired) epCfg[0] |= 0x08;
        if (opts.cvmRequired) epCfg[0] |= 0x10;
        if (opts.dataExchange) epCfg[0] |= 0x20;
        if (opts.onDeviceCvm) epCfg[0] |= (byte) 0x80;
        if (opts.fieldOffRequired) epCfg[0] |= 0x40;
        return epCfg;
    }

    /**
     * Returns 0 for an empty, null or non-numeric string, since Long.parseLong throws
     * NumberFormatException for each; buildContactlessTags then leaves that tag out.
     */
    private static long parseLongOrZero(String val) {
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    static class TerminalFlags {
        boolean pseEnabled = true;
        boolean cvmSupported = true;
        boolean reserved = false;
        boolean pinBypass = true;
        boolean onlineSupported = true;
        boolean emvSupported = true;
    }

    static class KernelFlags {

        boolean pinRequired = false;
        boolean tornEnabled = true;
        boolean logEnabled = true;
        boolean cdaRequired = false;
        boolean statusCheck = true;
        boolean fieldsRequired = true;
        boolean offlineAllowed = false;
        boolean onDeviceCvm = false;
        boolean exceptionCheck = true;
        boolean velocityCheck = false;
    }

    static class EntryPointOptions {
        boolean statusRequired;
        boolean cvmRequired;
        boolean dataExchange;
        boolean onDeviceCvm;
        boolean fieldOffRequired;
    }
}
