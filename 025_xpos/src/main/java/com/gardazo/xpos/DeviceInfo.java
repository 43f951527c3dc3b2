/*
 * Holds twelve descriptive and result values for one device as mutable fields, exposed through
 * protected getters and setters to the package and subclasses, and renders them all as one
 * JSON-style object string in toString.
 */
package com.gardazo.xpos;

public class DeviceInfo {
    private String date;
    private String sdkVersion;
    private String audioVersion;
    private String brand;
    private String model;
    private String communicationMode;
    private String mcrResult;
    private String iccResult;
    private String terminalNo;
    private String posIdResult;
    /**
     * The only non-string value; it stays false until setDlResult is called, and toString prints
     * it as the quoted text true or false.
     */
    private boolean dlResult;
    private String tradingHours;
    protected String getDate() {
        return date;
    }
    protected void setDate(String mDate) {
        this.date = mDate;
    }
    protected String getTerminalNo() {
        return terminalNo;
    }
    /**
     * Stores into terminalNo despite the parameter name; posIdResult is a separate field set only
     * through setPosIdResult.
     */
    protected void setTerminalNo(String posId) {
        this.terminalNo = posId;
    }
    protected String getSdkVersion() {
        return sdkVersion;
    }
    protected void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
    protected String getAudioVersion() {
        return audioVersion;
    }
    protected void setAudioVersion(String audioVersion) {
        this.audioVersion = audioVersion;
    }
    protected String getBrand() {
        return brand;
    }
    protected void setBrand(String brand) {
        this.brand = brand;
    }
    protected String getModel() {
        return model;
    }
    protected void setModel(String model) {
        this.model = model;
    }
    protected String getMcrResult() {
        return mcrResult;
    }
    protected void setMcrResult(String mCRResult) {
        this.mcrResult = mCRResult;
    }
    protected String getIccResult() {
        return iccResult;
    }
    protected void setIccResult(String iCCResutl) {
        this.iccResult = iCCResutl;
    }
    protected String getPosIdResult() {
        return posIdResult;
    }
    /**
     * toString writes this value under the key GetterminalNoResult, not under posIdResult.
     */
    protected void setPosIdResult(String getPosIdResult) {
        this.posIdResult = getPosIdResult;
    }
    protected String getCommunicationMode() {
        return communicationMode;
    }
    protected void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }
    protected boolean isDlResult() {
        return dlResult;
    }
    protected void setDlResult(boolean dLResult) {
        this.dlResult = dLResult;
    }
    protected String getTradingHours() {
        return tradingHours;
    }
    protected void setTradingHours(String tradingHours) {
        this.tradingHours = tradingHours;
    }
    /**
     * Builds the text by plain concatenation. Keys such as mDate, MCRResult, ICCResutl and
     * DLResult differ from the field names. Values are inserted without escaping, and an unset
     * field prints as null inside quotes, e.g. "brand":"null".
     */
    @Override
    public String toString() {
        String str ="{\"mDate\":\"" + date + "\",\"terminalNo\":\"" + terminalNo + "\",\"sdkVersion\":\"" + sdkVersion
                + "\",\"audioVersion\":\"" + audioVersion + "\",\"brand\":\"" + brand + "\""
                + ",\"model\":\"" + model + "\",\"MCRResult\":\"" + mcrResult + "\""
                + ",\"ICCResutl\":\"" + iccResult + "\",\"GetterminalNoResult\":\"" + posIdResult + "\""
                + ",\"communicationMode\":\"" + communicationMode + "\",\"DLResult\":\"" + dlResult + "\""
                +",\"tradingHours\":\""+tradingHours+"\"}";
        return str;

    }
}
