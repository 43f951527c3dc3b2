/*
 * Loads EMV kernel configuration into the payment SDK's POIEmvCoreManager: terminal-wide
 * parameters, application (AID) entries, public keys, exception-file entries and revocation
 * entries, mostly taken from lists of TLV tag entries. Most setAid methods call buildAidWithDol
 * (setAidTacs calls buildAidWithRisk), which turns tag values into a PosEmvAid, stores it in
 * currentAid and submits it. They then replace currentAid's CombinationData with a richer nested
 * TLV block and submit it again. That block comes from buildContactlessLimits, which packs amounts
 * as 6-byte BCD under DF01 to DF04, wrapped by buildTlvSchemes together with at most one extra
 * block per DF1x slot. The shared static emvCoreManager must already be set by setTerminalParams,
 * deleteAids or buildAidWithRisk before any path through buildAidWithDol runs.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.os.Bundle;
import android.util.Log;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.utils.TagEntry;
import com.gardazo.xpos.utils.TlvUtil;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvBuilder;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;
import com.pos.sdk.emvcore.POIEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvAid;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvExceptionFile;
import com.pos.sdk.emvcore.PosEmvRevocationIPK;
import com.pos.sdk.utils.PosUtils;

import java.util.List;

class EmvConfigurator {
    /**
     * Each identifier is a ten-hex-digit string, that is five bytes once decoded.
     */
    static final String visaAid = "A000000003";
    static final String mastercardAid = "A000000004";
    static final String discoverAid = "A000000152";
    static final String pureAid = "A000000324";
    static final String amexAid = "A000000025";
    static final String rupayAid = "A000000524";
    static final String mirAid = "A000000658";
    static final String jcbAid = "A000000065";
    static final String unionpayAid = "A000000333";
    static final String placeholderAid = "D999999999";
    static final String testAid = "AAA0000001";
    static final String eftposAid = "A000000371";
    /**
     * Set lazily by setTerminalParams, deleteAids and buildAidWithRisk. buildAidWithDol and every
     * setAid method dereference it without setting it, so one of those three must run first. The
     * CAPK, exception-file, revocation and JCB methods fetch their own manager through getDefault
     * instead.
     */
    static POIEmvCoreManager emvCoreManager;
    /**
     * Holds the last PosEmvAid built by buildAidWithDol or buildAidWithRisk. The setAid methods
     * read it right after that call, rewrite its CombinationData and submit it again.
     */
    static PosEmvAid currentAid;

    private EmvConfigurator() {}

    /**
     * Returns the value of the first match TlvUtil.find reports, or "" when the tag is absent.
     * Callers therefore never see null: an absent tag compares unequal to "01", falls back to the
     * build methods' defaults, and parses to 0 in parseLongOrZero.
     */
    private static String getTagValue(List<TagEntry> allTagList, String tagName) {
        if (TlvUtil.find(allTagList, tagName) != null)
            return TlvUtil.find(allTagList, tagName).value;
        else
            return "";
    }

    /**
     * Fills a Bundle of named terminal settings and passes it to EmvSetTerminal with type 1,
     * returning that call's code unchanged. Most byte fields are the raw characters of the hex
     * text, not decoded bytes. For example, a 9F1A value "0840" becomes the four bytes of the
     * characters '0','8','4','0'.
     */
    public static int setTerminalParams(List<TagEntry> allTagList) {

        if (emvCoreManager == null) emvCoreManager = POIEmvCoreManager.getDefault();
        Bundle b = new Bundle();

        // Decoded only so that its length can be logged on the next line; the Bundle entry below
        // decodes the tag again.
        byte[] id = Util.HexStringToByteArray(getTagValue(allTagList, "9F1C"));

        Tip.i("id = " + id.length);

        // An all-zero 16-digit terminal id is replaced by the eight ASCII bytes of "00000000". Any
        // other value is hex-decoded, so "3132333435363738" gives eight raw bytes.
        if (getTagValue(allTagList, "9F1C").equals("0000000000000000")) {
            b.putByteArray("TerminalId", "00000000".getBytes());
        } else
            b.putByteArray("TerminalId", Util.HexStringToByteArray(getTagValue(allTagList, "9F1C")));

        b.putByteArray("MerchantId", getTagValue(allTagList, "9F16").getBytes());
        b.putByteArray("MerchantCategoryCode", getTagValue(allTagList, "9F15").getBytes());
        // The merchant name is the only text field converted from hex to characters before
        // getBytes, so the stored bytes are the name's text rather than its hex digits.
        b.putByteArray("MerchantName", Util.convertHexToString(getTagValue(allTagList, "9F4E")).getBytes());
        b.putByteArray("TerminalCountryCode", getTagValue(allTagList, "9F1A").getBytes());
        b.putByteArray("TransCurrencyCode", getTagValue(allTagList, "5F2A").getBytes());
        b.putByteArray("TransCurrencyExp", getTagValue(allTagList, "5F36").getBytes());
        // The reference currency code and exponent reuse the same 5F2A and 5F36 values as the
        // transaction currency.
        b.putByteArray("TransReferCurrencyCode", getTagValue(allTagList, "5F2A").getBytes());
        b.putByteArray("TransReferCurrencyExp", getTagValue(allTagList, "5F36").getBytes());
        b.putByteArray("TerminalType", getTagValue(allTagList, "9F35").getBytes());
        b.putByteArray("TerminalCapability", getTagValue(allTagList, "9F33").getBytes());
        b.putByteArray("TerminalExCapability", getTagValue(allTagList, "9F40").getBytes());
        b.putByteArray("IfdSerialNumber", getTagValue(allTagList, "9F1E").getBytes());
        b.putByteArray("TerminalEntryMode", getTagValue(allTagList, "9F39").getBytes());

        // Tag-driven switches are true only when the tag value is exactly "01". A missing tag
        // yields "" and so false.
        b.putBoolean("Pse", getTagValue(allTagList, "9F8117").equals("01"));
        b.putBoolean("CardHolderConfirm", getTagValue(allTagList, "9F8303").equals("01"));
        b.putBoolean("LanguageSelect", true);
        b.putBoolean("DefaultDDOL", true);
        b.putBoolean("DefaultTDOL", true);

        // When 9F873B is present, PIN bypass is enabled only for "00". When it is absent or empty,
        // bypass defaults to true.
        if (getTagValue(allTagList, "9F873B") != null && !"".equals(getTagValue(allTagList, "9F873B")))
            b.putBoolean("BypassPINEntry", getTagValue(allTagList, "9F873B").equals("00"));
        else b.putBoolean("BypassPINEntry", true);

        b.putBoolean("SubsequentBypassPINEntry", true);
        b.putBoolean("GetDataForPINCounter", true);
        b.putBoolean("FloorLimitChecking", getTagValue(allTagList, "9F8143").equals("01"));
        b.putBoolean("RandomTransactionSelection", true);
        b.putBoolean("VelocityChecking", getTagValue(allTagList, "9F8145").equals("01"));
        b.putBoolean("ExceptionFile", true);
        b.putBoolean("RevocationIssuerPublicKey", true);
        b.putBoolean("IssuerReferral", false);
        b.putBoolean("UnableToGoOnline", false);
        b.putBoolean("ForcedOnline", getTagValue(allTagList, "9F8147").equals("01"));
        b.putBoolean("ForcedAccept", false);
        return emvCoreManager.EmvSetTerminal(1, b);
    }



    /**
     * Removes every AID the kernel holds. It also initialises emvCoreManager, so calling it first
     * satisfies buildAidWithDol's need for that field.
     */
    public static void deleteAids() {
        if (emvCoreManager == null) emvCoreManager = POIEmvCoreManager.getDefault();

        emvCoreManager.EmvDeleteAid();
    }

    /**
     * Fills empty string arguments with defaults, parses the numeric ones as decimal, builds the
     * AID through createAidDol, records it in currentAid and submits it. Any non-decimal numeric
     * argument throws NumberFormatException before anything is submitted. Example: an empty
     * tranLimit becomes "000099999999" and parses to 99999999L, which is then stored as a limit in
     * CombinationData.
     */
    public static void buildAidWithDol(String aid, String selcet, String ver, String tacD, String tanO, String tacDefualt, String flr, String tranLimit, String cvLimit, String cltFlr, String dyCvm, String ddol, String maxTri, String tri, String th) {


        // The floor limit goes through Integer.valueOf, so unlike the long limits it must fit in
        // an int.
        if ("".equals(flr)) flr = "00000000";
        if ("".equals(tranLimit)) tranLimit = "000099999999";
        if ("".equals(cvLimit)) cvLimit = "000000000000";
        if ("".equals(cltFlr)) cltFlr = "000000000000";
        if ("".equals(dyCvm)) dyCvm = "000099999999";
        if ("".equals(th)) th = "10000";
        if ("".equals(tri)) tri = "0";
        if ("".equals(maxTri)) maxTri = "99";

        PosEmvAid aidObj;

        // The select flag is true only for "01". The limits arrive as boxed Longs and are unboxed
        // by createAidDol's buildContactlessLimits call.
        aidObj = createAidDol(aid, selcet.equals("01"), ver, tacD, tanO, tacDefualt, Integer.valueOf(flr), Long.valueOf(Long.parseLong(tranLimit)), Long.valueOf(Long.parseLong(cvLimit)), Long.valueOf(Long.parseLong(cltFlr)), Long.valueOf(Long.parseLong(dyCvm)), ddol, maxTri, tri, th);


        currentAid = aidObj;

        // Uses emvCoreManager without null-checking it, so an earlier initialising call is
        // required. The return code is discarded.
        emvCoreManager.EmvSetAid(aidObj);
    }

    /**
     * Same flow as buildAidWithDol, but it initialises emvCoreManager itself. It takes no DDOL or
     * percentage arguments; risk is stored as terminal risk-management data. The threshold, target
     * and max-target arguments have no defaults here because createAidRisk fixes them.
     */
    public static void buildAidWithRisk(String aid, String selcet, String ver, String tacD, String tanO, String tacDefualt, String flr, String tranLimit, String cvLimit, String cltFlr, String dyCvm, String risk) {

        if (emvCoreManager == null) emvCoreManager = POIEmvCoreManager.getDefault();
        if ("".equals(flr)) flr = "00000000";
        if ("".equals(tranLimit)) tranLimit = "000099999999";
        if ("".equals(cvLimit)) cvLimit = "000000000000";
        if ("".equals(cltFlr)) cltFlr = "000000000000";
        if ("".equals(dyCvm)) dyCvm = "000099999999";

        PosEmvAid aidObj;

        aidObj = createAidRisk(aid, selcet.equals("01"), ver, tacD, tanO, tacDefualt, Integer.valueOf(flr), Long.valueOf(Long.parseLong(tranLimit)), Long.valueOf(Long.parseLong(cvLimit)), Long.valueOf(Long.parseLong(cltFlr)), Long.valueOf(Long.parseLong(dyCvm)), risk);


        currentAid = aidObj;

        emvCoreManager.EmvSetAid(aidObj);
    }

    /**
     * The threshold and both target percentages are parsed with Integer.parseInt, so a non-decimal
     * tag throws. TDOL is always the same fixed value. CombinationData here holds only
     * the limits block, and the setAid methods overwrite it.
     */
    private static PosEmvAid createAidDol(String aidStr, boolean selectInd, String terminalVerStr, String tdFallbackStr, String tdOnlineStr, String tdDefaultStr, int floorLimit, Long tranLimit, Long tranLimitCVM, Long floorLimitCTLS, Long ctlsDymiCVM, String ddol, String maxTri, String tri, String th) {
        PosEmvAid aid = new PosEmvAid();

        aid.AID = PosUtils.hexStringToBytes(aidStr);
        aid.Version = PosUtils.hexStringToBytes(terminalVerStr);
        aid.SelectIndicator = selectInd;

        aid.dDOL = PosUtils.hexStringToBytes(ddol);
        aid.tDOL = PosUtils.hexStringToBytes("9F3704");
        aid.TACDenial = PosUtils.hexStringToBytes(tdFallbackStr);
        aid.TACOnline = PosUtils.hexStringToBytes(tdOnlineStr);
        aid.TACDefault = PosUtils.hexStringToBytes(tdDefaultStr);
        aid.Threshold = Integer.parseInt(th);
        aid.TargetPercentage = Integer.parseInt(tri);
        aid.MaxTargetPercentage = Integer.parseInt(maxTri);
        aid.FloorLimit = floorLimit;

        byte[] limits = buildContactlessLimits(tranLimit, tranLimitCVM, floorLimitCTLS, ctlsDymiCVM);
        aid.CombinationData = buildTlvSchemes(limits, null, null, null, null, null, null, null, null, null, null, null);
        return aid;
    }

    private static PosEmvAid createAidRisk(String aidStr, boolean selectInd, String terminalVerStr, String tdFallbackStr, String tdOnlineStr, String tdDefaultStr, int floorLimit, Long tranLimit, Long tranLimitCVM, Long floorLimitCTLS, Long ctlsDymiCVM, String con) {
        PosEmvAid aid = new PosEmvAid();

        aid.AID = PosUtils.hexStringToBytes(aidStr);
        aid.Version = PosUtils.hexStringToBytes(terminalVerStr);
        aid.SelectIndicator = selectInd;
        // The DDOL, TDOL, threshold and both percentages are constants for every AID built this
        // way. Only the TACs, floor limit, limits and risk data vary.
        aid.dDOL = PosUtils.hexStringToBytes("9F0206");
        aid.tDOL = PosUtils.hexStringToBytes("9F3704");
        aid.TACDenial = PosUtils.hexStringToBytes(tdFallbackStr);
        aid.TACOnline = PosUtils.hexStringToBytes(tdOnlineStr);
        aid.TACDefault = PosUtils.hexStringToBytes(tdDefaultStr);
        aid.Threshold = 10000;
        aid.TargetPercentage = 0;
        aid.MaxTargetPercentage = 99;
        aid.FloorLimit = floorLimit;

        // The raw hex from the caller, which setAidTacs takes from tag 9F1D.
        aid.TerminalRiskManagementData = PosUtils.hexStringToBytes(con);

        // As in createAidDol, zero limits are omitted. A caller passing "0" for the dynamic CVM
        // limit therefore gets no DF04 entry.
        byte[] limits = buildContactlessLimits(tranLimit, tranLimitCVM, floorLimitCTLS, ctlsDymiCVM);
        aid.CombinationData = buildTlvSchemes(limits, null, null, null, null, null, null, null, null, null, null, null);
        return aid;
    }






    /**
     * Deletes every CAPK through a freshly fetched manager rather than the static field.
     */
    public static void deleteCapks() {
        POIEmvCoreManager emv = POIEmvCoreManager.getDefault();

        emv.EmvDeleteCapk();
    }


    /**
     * Normalises the exponent hex with Util.processHexString before decoding, then submits the key
     * and returns the SDK result code. Other fields are decoded as given.
     */
    public static int setCapk(String rid, String capkIndex, String module, String exponent, String checkSum) {
        POIEmvCoreManager emv = POIEmvCoreManager.getDefault();

        exponent = Util.processHexString(exponent);

        PosEmvCapk capk = buildCapk(rid, capkIndex, module, exponent, checkSum);
        return emv.EmvSetCapk(capk);
    }

    private static PosEmvCapk buildCapk(String rid, String index, String module, String exponent, String checkSum) {
        PosEmvCapk c = new PosEmvCapk();
        c.RID = PosUtils.hexStringToBytes(rid);
        // Only the first decoded byte is kept as the index; any further bytes in the string are
        // ignored.
        c.CapkIndex = PosUtils.hexStringToBytes(index)[0];
        c.Module = PosUtils.hexStringToBytes(module);
        c.Exponent = PosUtils.hexStringToBytes(exponent);
        c.Checksum = PosUtils.hexStringToBytes(checkSum);
        // Both indicators are fixed at 1 for every key loaded through setCapk.
        c.AlgorithmInd = 1;
        c.HashInd = 1;

        return c;
    }

    /**
     * Clears the exception file, then adds two fixed entries in order. Neither SDK return code is
     * checked or returned.
     */
    public static void setExceptionFiles() {
        POIEmvCoreManager emv = POIEmvCoreManager.getDefault();

        emv.EmvDeleteExceptionFile();

        PosEmvExceptionFile exception = new PosEmvExceptionFile();
        exception.PAN = PosUtils.hexStringToBytes("5413339123401596");
        exception.SerialNo = PosUtils.hexStringToBytes("00");
        emv.EmvSetExceptionFile(exception);

        exception = new PosEmvExceptionFile();
        exception.PAN = PosUtils.hexStringToBytes("5413339123401196");
        exception.SerialNo = PosUtils.hexStringToBytes("01");
        emv.EmvSetExceptionFile(exception);
    }


    /**
     * Clears the revocation list, then adds two entries that differ only in RID. Only the second
     * EmvSetRevocationIPK result is returned; the first is ignored.
     */
    public static int setRevocationKeys() {
        POIEmvCoreManager emv = POIEmvCoreManager.getDefault();

        emv.EmvDeleteRevocationIPK();

        PosEmvRevocationIPK r = new PosEmvRevocationIPK();
        r.RID = PosUtils.hexStringToBytes("A000000124");
        r.SerialNo = PosUtils.hexStringToBytes("001000");
        r.CapkIndex = -8;
        emv.EmvSetRevocationIPK(r);

        r = new PosEmvRevocationIPK();
        r.RID = PosUtils.hexStringToBytes("A000000224");
        r.SerialNo = PosUtils.hexStringToBytes("001000");
        r.CapkIndex = -8;
        return emv.EmvSetRevocationIPK(r);
    }


    /**
     * The AID is submitted twice: first by buildAidWithDol with limits-only combination data, then
     * again with the 9F66 block under DF11. The method returns only the second submission's code.
     * The fifth limit argument is the literal "0", so the first submission has no DF04.
     */
    public static int setAidOnlineLimits(List<TagEntry> allTagList) {

        buildAidWithDol(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"), getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "9F812B"),
                getTagValue(allTagList, "9F812C"),
                getTagValue(allTagList, "9F812A"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "9F92810D"),
                getTagValue(allTagList, "9F92810E"),
                getTagValue(allTagList, "9F92810F"),
                "0",
                getTagValue(allTagList, "9F8125"),
                getTagValue(allTagList, "9F8127"),
                getTagValue(allTagList, "9F8128"),
                getTagValue(allTagList, "9F8129"));


        TlvBuilder btm = new TlvBuilder();
        TlvTag btmtag = new TlvTag("9F66");
        btm.add(btmtag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F66")));

        // parseLongOrZero turns an absent tag into 0, which drops that DF0x entry. buildAidWithDol
        // instead substituted its own defaults, so the two submissions can differ in which limits
        // they carry.
        byte[] limits = buildContactlessLimits(parseLongOrZero(getTagValue(allTagList, "9F92810D")),
                parseLongOrZero(getTagValue(allTagList, "9F92810E")),
                parseLongOrZero(getTagValue(allTagList, "9F92810F")), 0L);
        currentAid.CombinationData = buildTlvSchemes(limits, btm.build(), null, null, null, null, null, null, null, null, null, null);

        return emvCoreManager.EmvSetAid(currentAid);
    }

    /**
     * Same two-step submission as setAidOnlineLimits, but the 9F66 block goes into the third slot
     * of buildTlvSchemes, which wraps it under DF12.
     */
    public static int setAidCvmLimits(List<TagEntry> allTagList) {
        buildAidWithDol(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"), getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "9F812B"),
                getTagValue(allTagList, "9F812C"),
                getTagValue(allTagList, "9F812A"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "9F92810D"),
                getTagValue(allTagList, "9F92810E"),
                getTagValue(allTagList, "9F92810F"),
                "0",
                getTagValue(allTagList, "9F8125"),
                getTagValue(allTagList, "9F8127"),
                getTagValue(allTagList, "9F8128"),
                getTagValue(allTagList, "9F8129"));


        TlvBuilder cvm = new TlvBuilder();
        TlvTag cvmtag = new TlvTag("9F66");
        cvm.add(cvmtag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F66")));

        byte[] limits = buildContactlessLimits(parseLongOrZero(getTagValue(allTagList, "9F92810D")),
                parseLongOrZero(getTagValue(allTagList, "9F92810E")),
                parseLongOrZero(getTagValue(allTagList, "9F92810F")), 0L);
        currentAid.CombinationData = buildTlvSchemes(limits, null, cvm.build(), null, null, null, null, null, null, null, null, null);


        return emvCoreManager.EmvSetAid(currentAid);
    }


    /**
     * Builds through buildAidWithRisk, so the DDOL, threshold and percentages are the fixed
     * risk-path values, and 9F1D supplies the risk data. It then rebuilds CombinationData with the
     * kernel block under DF13 and resubmits, returning the second EmvSetAid result.
     */
    public static int setAidTacs(List<TagEntry> allTagList) {
        buildAidWithRisk(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"),
                getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "DF8121"),
                getTagValue(allTagList, "DF8122"),
                getTagValue(allTagList, "DF8120"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "DF8124"),
                getTagValue(allTagList, "DF8126"),
                getTagValue(allTagList, "DF8123"),
                getTagValue(allTagList, "DF8125"),
                getTagValue(allTagList, "9F1D"));

        // Reapplies the TACs from the same three tags already passed to buildAidWithRisk.
        currentAid.TACDefault = PosUtils.hexStringToBytes(getTagValue(allTagList, "DF8120"));
        currentAid.TACDenial = PosUtils.hexStringToBytes(getTagValue(allTagList, "DF8121"));
        currentAid.TACOnline = PosUtils.hexStringToBytes(getTagValue(allTagList, "DF8122"));


        TlvBuilder kernel = new TlvBuilder();
        TlvTag kernelConfigurationTag = new TlvTag("9F53");
        TlvTag mobileCapabilitiesTag = new TlvTag("9F5C");
        TlvTag messageHoldTimeTag = new TlvTag("9F6D");
        TlvTag kernelConfigTag = new TlvTag("DF810C");
        TlvTag kernelCapabilitiesTag = new TlvTag("DF810D");
        TlvTag unableToGoOnlineTag = new TlvTag("DF8117");
        TlvTag cardDecodingTag = new TlvTag("DF8118");
        TlvTag cvm1RequiredLimTag = new TlvTag("DF8119");
        TlvTag statusCheckSupportedTag = new TlvTag("DF811A");
        TlvTag zeroAmtNoAllowedTag = new TlvTag("DF811B");
        TlvTag readerContactlessTxnLimitTag = new TlvTag("DF811E");
        TlvTag readerContactlessTxnLimitNoOnDeviceCVMTag = new TlvTag("DF811F");
        TlvTag readerCVMequiredLimTag = new TlvTag("DF812C");


        // The tags are added in this fixed order whether or not each one is present in the input
        // list.
        kernel.add(kernelConfigurationTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "9F53")));
        kernel.add(mobileCapabilitiesTag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F5C")));
        kernel.add(messageHoldTimeTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "9F6D")));
        kernel.add(kernelConfigTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF810C")));
        kernel.add(kernelCapabilitiesTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF810D")));
        kernel.add(unableToGoOnlineTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF8117")));
        kernel.add(cardDecodingTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF8118")));

        kernel.add(cvm1RequiredLimTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF8119")));
        kernel.add(statusCheckSupportedTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF811A")));
        kernel.add(zeroAmtNoAllowedTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF811B")));
        kernel.add(readerContactlessTxnLimitTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF811E")));
        kernel.add(readerContactlessTxnLimitNoOnDeviceCVMTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF811F")));
        kernel.add(readerCVMequiredLimTag,
                PosUtils.hexStringToBytes(getTagValue(allTagList, "DF812C")));

        // Only this method fills the fourth limit slot from input (DF8125), so its resubmitted
        // block can carry DF04.
        byte[] limits = buildContactlessLimits(parseLongOrZero(getTagValue(allTagList, "DF8124")),
                parseLongOrZero(getTagValue(allTagList, "DF8126")),
                parseLongOrZero(getTagValue(allTagList, "DF8123")),
                parseLongOrZero(getTagValue(allTagList, "DF8125")));
        currentAid.CombinationData = buildTlvSchemes(limits, null, null, kernel.build(), null, null, null, null, null, null, null, null);

        return emvCoreManager.EmvSetAid(currentAid);
    }

    /**
     * Reads the limits from 9F8208, 9F8209 and 9F820A instead of the 9F92810x tags. The 9F66 block
     * is passed in the fifth buildTlvSchemes slot and is wrapped under DF14.
     */
    public static int setAidReaderLimits(List<TagEntry> allTagList) {

        buildAidWithDol(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"),
                getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "9F812B"),
                getTagValue(allTagList, "9F812C"),
                getTagValue(allTagList, "9F812A"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "9F8208"),
                getTagValue(allTagList, "9F8209"),
                getTagValue(allTagList, "9F820A"),
                "0",
                getTagValue(allTagList, "9F8125"),
                getTagValue(allTagList, "9F8127"),
                getTagValue(allTagList, "9F8128"),
                getTagValue(allTagList, "9F8129"));

        TlvBuilder reader = new TlvBuilder();
        TlvTag readerConfigurationTag = new TlvTag("9F66");

        reader.add(readerConfigurationTag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F66")));

        byte[] limits = buildContactlessLimits(parseLongOrZero(getTagValue(allTagList, "9F8208")),
                parseLongOrZero(getTagValue(allTagList, "9F8209")),
                parseLongOrZero(getTagValue(allTagList, "9F820A")), 0L);
        currentAid.CombinationData = buildTlvSchemes(limits, null, null, null, reader.build(), null, null, null, null, null, null, null);

        return emvCoreManager.EmvSetAid(currentAid);
    }

    /**
     * Builds the same 9F6D and 9F6E block as setAidFloorLimits, but passes it in the sixth slot,
     * giving DF15.
     */
    public static int setAidTlvLimits(List<TagEntry> allTagList) {
        buildAidWithDol(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"),
                getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "9F812B"),
                getTagValue(allTagList, "9F812C"),
                getTagValue(allTagList, "9F812A"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "9F8208"),
                getTagValue(allTagList, "9F8209"),
                getTagValue(allTagList, "9F820A"),
                "0",
                getTagValue(allTagList, "9F8125"),
                getTagValue(allTagList, "9F8127"),
                getTagValue(allTagList, "9F8128"),
                getTagValue(allTagList, "9F8129"));

        TlvBuilder tlv = new TlvBuilder();
        TlvTag tlvConfigurationTag = new TlvTag("9F6D");
        TlvTag tlvMobileSupportIndicatorTag = new TlvTag("9F6E");
        tlv.add(tlvConfigurationTag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F6D")));
        tlv.add(tlvMobileSupportIndicatorTag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F6E")));


        byte[] limits = buildContactlessLimits(parseLongOrZero(getTagValue(allTagList, "9F8208")),
                parseLongOrZero(getTagValue(allTagList, "9F8209")),
                parseLongOrZero(getTagValue(allTagList, "9F820A")), 0L);
        currentAid.CombinationData = buildTlvSchemes(limits, null, null, null, null, tlv.build(), null, null, null, null, null, null);

        return emvCoreManager.EmvSetAid(currentAid);
    }

    /**
     * Identical to setAidTlvLimits except that the block goes in the ninth slot and is wrapped
     * under DF18.
     */
    public static int setAidFloorLimits(List<TagEntry> allTagList) {
        buildAidWithDol(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"),
                getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "9F812B"),
                getTagValue(allTagList, "9F812C"),
                getTagValue(allTagList, "9F812A"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "9F8208"),
                getTagValue(allTagList, "9F8209"),
                getTagValue(allTagList, "9F820A"),
                "0",
                getTagValue(allTagList, "9F8125"),
                getTagValue(allTagList, "9F8127"),
                getTagValue(allTagList, "9F8128"),
                getTagValue(allTagList, "9F8129"));

        TlvBuilder tlv = new TlvBuilder();
        TlvTag tlvConfigurationTag = new TlvTag("9F6D");
        TlvTag tlvMobileSupportIndicatorTag = new TlvTag("9F6E");
        tlv.add(tlvConfigurationTag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F6D")));
        tlv.add(tlvMobileSupportIndicatorTag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F6E")));


        byte[] limits = buildContactlessLimits(parseLongOrZero(getTagValue(allTagList, "9F8208")),
                parseLongOrZero(getTagValue(allTagList, "9F8209")),
                parseLongOrZero(getTagValue(allTagList, "9F820A")), 0L);
        currentAid.CombinationData = buildTlvSchemes(limits, null, null, null, null, null, null, null, tlv.build(), null, null, null);

        return emvCoreManager.EmvSetAid(currentAid);
    }

    /**
     * Takes limits from DF53, DF52 and DF51, and DF54 as the dynamic CVM limit. DF54 reaches only
     * the first submission: the rebuilt limits pass 0L for the fourth value, so the resubmitted
     * block has no DF04. The DF55 block lands in the eighth slot, DF17.
     */
    public static int setAidExtendedLimits(List<TagEntry> allTagList) {
        buildAidWithDol(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"),
                getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "9F812B"),
                getTagValue(allTagList, "9F812C"),
                getTagValue(allTagList, "9F812A"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "DF53"),
                getTagValue(allTagList, "DF52"),
                getTagValue(allTagList, "DF51"),
                getTagValue(allTagList, "DF54"),
                getTagValue(allTagList, "9F8125"),
                getTagValue(allTagList, "9F8127"),
                getTagValue(allTagList, "9F8128"),
                getTagValue(allTagList, "9F8129"));

        TlvBuilder tlvExtended = new TlvBuilder();
        TlvTag kernelExtentedTag = new TlvTag("DF55");

        tlvExtended.add(kernelExtentedTag, PosUtils.hexStringToBytes(getTagValue(allTagList, "DF55")));


        byte[] limits = buildContactlessLimits(parseLongOrZero(getTagValue(allTagList, "DF53")),
                parseLongOrZero(getTagValue(allTagList, "DF52")),
                parseLongOrZero(getTagValue(allTagList, "DF51")), 0L);
        currentAid.CombinationData = buildTlvSchemes(limits, null, null, null, null, null, null, tlvExtended.build(), null, null, null, null);

        return emvCoreManager.EmvSetAid(currentAid);
    }


    /**
     * Same inputs as setAidOnlineLimits, but the 9F66 block is passed in the tenth slot and
     * wrapped under DF19.
     */
    public static int setAidTsLimits(List<TagEntry> allTagList) {
        buildAidWithDol(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"),
                getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "9F812B"),
                getTagValue(allTagList, "9F812C"),
                getTagValue(allTagList, "9F812A"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "9F92810D"),
                getTagValue(allTagList, "9F92810E"),
                getTagValue(allTagList, "9F92810F"),
                "0",
                getTagValue(allTagList, "9F8125"),
                getTagValue(allTagList, "9F8127"),
                getTagValue(allTagList, "9F8128"),
                getTagValue(allTagList, "9F8129"));


        TlvBuilder kernelType = new TlvBuilder();
        TlvTag kernelIdentifierTag = new TlvTag("9F66");
        kernelType.add(kernelIdentifierTag, PosUtils.hexStringToBytes(getTagValue(allTagList, "9F66")));


        byte[] limits = buildContactlessLimits(parseLongOrZero(getTagValue(allTagList, "9F92810D")),
                parseLongOrZero(getTagValue(allTagList, "9F92810E")),
                parseLongOrZero(getTagValue(allTagList, "9F92810F")), 0L);
        currentAid.CombinationData = buildTlvSchemes(limits, null, null, null, null, null, null, null, null, kernelType.build(), null, null);

        return emvCoreManager.EmvSetAid(currentAid);
    }


    public static void doNothing() {
    }

    public static void deleteCapksPlaceholder() {
    }

    /**
     * Builds and submits the AID as the other setAid methods do, ignoring that submission's
     * result. It then sends a fixed hex configuration under the Bundle key "Config" with
     * EmvSetTerminal type 25. Only that second call's code is returned; 0 is logged as success and
     * any other value as failure.
     */
    public static int setJcbConfig(List<TagEntry> allTagList) {
        buildAidWithDol(getTagValue(allTagList, "9F06"),
                getTagValue(allTagList, "DF01"),
                getTagValue(allTagList, "9F09"),
                getTagValue(allTagList, "9F812B"),
                getTagValue(allTagList, "9F812C"),
                getTagValue(allTagList, "9F812A"),
                getTagValue(allTagList, "9F1B"),
                getTagValue(allTagList, "9F8208"),
                getTagValue(allTagList, "9F8209"),
                getTagValue(allTagList, "9F820A"),
                "0",
                getTagValue(allTagList, "9F8125"),
                getTagValue(allTagList, "9F8127"),
                getTagValue(allTagList, "9F8128"),
                getTagValue(allTagList, "9F8129"));

        String data = "9F5303730000DF1B013FDF300107DF310101DF320101";
        Bundle b = new Bundle();
        b.putByteArray("Config", PosUtils.hexStringToBytes(data));
        POIEmvCoreManager emv = POIEmvCoreManager.getDefault();
        int ret = emv.EmvSetTerminal(25, b);
        if (ret != 0) {
            Log.d("WYL", "loadJCB: failed");
        } else {
            Log.d("WYL", "loadJCB: success");
        }
        return ret;
    }


    // Packs each non-null block under its own tag, DF10 through DF1B in argument order
    private static byte[] buildTlvSchemes(byte[] visa, byte[] mastercard, byte[] unionpay,
                                          byte[] kernel, byte[] btm, byte[] reader, byte[] tls, byte[] legacyAttr, byte[] extended, byte[] dpas, byte[] interslale, byte[] dymic) {
        // Blocks are appended in parameter order, so the output order never depends on call order.
        // With all arguments null the result is whatever an empty TlvBuilder builds.
        TlvBuilder b = new TlvBuilder();
        if (visa != null) b.add(new TlvTag("DF10"), visa);
        if (mastercard != null) b.add(new TlvTag("DF11"), mastercard);
        if (unionpay != null) b.add(new TlvTag("DF12"), unionpay);
        if (kernel != null) b.add(new TlvTag("DF13"), kernel);
        if (btm != null) b.add(new TlvTag("DF14"), btm);
        if (reader != null) b.add(new TlvTag("DF15"), reader);
        if (tls != null) b.add(new TlvTag("DF16"), tls);
        if (legacyAttr != null) b.add(new TlvTag("DF17"), legacyAttr);
        if (extended != null) b.add(new TlvTag("DF18"), extended);
        if (dpas != null) b.add(new TlvTag("DF19"), dpas);
        if (interslale != null) b.add(new TlvTag("DF1A"), interslale);
        if (dymic != null) b.add(new TlvTag("DF1B"), dymic);
        return b.build();
    }

    // Zero limits are left out of the TLV
    private static byte[] buildContactlessLimits(long floor, long cvmLimit, long transLimit, long dyn) {
        // Each value is written as 6 BCD bytes. For example, floor 5000 gives DF01 with 00 00 00
        // 00 50 00. The fourth argument is the only one that every caller except setAidTacs sets
        // to zero after buildAidWithDol.
        TlvBuilder b = new TlvBuilder();
        if (floor != 0) b.add(new TlvTag("DF01"), toPaddedHex(floor));
        if (cvmLimit != 0) b.add(new TlvTag("DF02"), toPaddedHex(cvmLimit));
        if (transLimit != 0) b.add(new TlvTag("DF03"), toPaddedHex(transLimit));
        if (dyn != 0) b.add(new TlvTag("DF04"), toPaddedHex(dyn));
        return b.build();
    }

    // Left-pads the decimal digits to 12 and reads them as hex, giving 6 BCD bytes
    private static byte[] toPaddedHex(long value) {
        StringBuilder sb = new StringBuilder(12);
        // A value with more than 12 digits is not padded and yields a longer digit string.
        sb.append(value);
        while (sb.length() < 12) sb.insert(0, '0');
        return Util.HexStringToByteArray(sb.toString());
    }

    /**
     * Packs the five booleans into distinct bits of one byte; the low three bits always stay zero.
     * For example, signature plus cvmRequired gives 0x08 | 0x10 = 0x18, and adding statusCheck
     * sets the top bit, which makes the Java byte negative.
     */
    private static byte[] buildEntryPointFlags(EntryPointFlags flags) {
        byte[] b = new byte[1];
        if (flags.signature) {
            b[0] |= 0x08;
        }
        if (flags.cvmRequired) {
            b[0] |= 0x10;
        }
        if (flags.onlinePin) {
            b[0] |= 0x20;
        }
        if (flags.statusCheck) {
            b[0] |= 0x80;
        }
        if (flags.cdcvm) {
            b[0] |= 0x40;
        }
        return b;
    }

    /**
     * Holds defaults only through field initialisers. setTerminalParams builds its Bundle from
     * tags and literals rather than from these fields.
     */
    static class DefaultFlags {
        boolean selectLanguage = true;
        boolean defaultDdol = true;
        boolean issuerReferral = false;
        boolean pseEnabled = true;
        boolean randomSelection = true;
        boolean forcedAccept = true;
    }

    static class TerminalFlags {
        boolean bypassPin = false;
        boolean subsequentBypass = true;
        boolean pinCounter = true;
        boolean floorLimitCheck = false;
        boolean velocityCheck = true;
        boolean exceptionFile = true;
        boolean unableOnline = false;
        boolean forcedOnline = false;
        boolean revocationKey = true;
        boolean issuerReferralFlag = false;
    }

    /**
     * All flags start false; buildEntryPointFlags maps each one to its own bit.
     */
    static class EntryPointFlags {
        boolean onlinePin;
        boolean signature;
        boolean cvmRequired;
        boolean statusCheck;
        boolean cdcvm;
    }

    /**
     * Parses decimal text only. An empty string, null, hex digits such as "00A0", or a value
     * beyond the long range all give 0, and buildContactlessLimits then drops that limit from the
     * TLV.
     */
    private static long parseLongOrZero(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
