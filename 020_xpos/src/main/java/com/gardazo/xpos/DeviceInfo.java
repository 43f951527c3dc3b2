/*
 * Holds device status values that same-package code sets and reads through protected accessors,
 * and renders them with toString as a JSON-style object string. Every field is a plain value with
 * no checks, so null stays null until toString prints it.
 */
package com.gardazo.xpos;

public class DeviceInfo {
    private String date;
    private String terminalNo;
    private String sdkVersion;
    private String audioVersion;
    private String brand;
    private String model;
    private String mcrResult;
    private String iccResult;
    private String posIdResult;
    private String communicationMode;
    private boolean dlResult;
    private String tradingHours;

    protected String getDate() {
        return this.date;
    }

    protected void setDate(String mDate) {
        this.date = mDate;
    }

    protected String getTerminalNo() {
        return terminalNo;
    }

    /**
     * The parameter is named posId, but the value is stored as terminalNo.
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

    protected void setPosIdResult(String getPosIdResult) {
        this.posIdResult = getPosIdResult;
    }

    protected String getCommunicationMode() {
        return communicationMode;
    }

    protected void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }

    /**
     * Defaults to false until setDlResult is called, since the field is a primitive.
     */
    protected boolean getDlResult() {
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

    @Override
    public String toString() {
        // Several keys differ from the field names: mDate, MCRResult, ICCResutl,
        // GetterminalNoResult and DLResult. Each value is concatenated directly between quotes, so
        // a null field prints as "null" and dlResult prints as the quoted text "true" or "false".
        String str = "{\"mDate\":\"" + date + "\",\"terminalNo\":\"" + terminalNo + "\",\"sdkVersion\":\""
                + sdkVersion + "\",\"audioVersion\":\"" + audioVersion + "\",\"brand\":\"" + brand + "\",\"model\":\""
                + model + "\",\"MCRResult\":\"" + mcrResult + "\",\"ICCResutl\":\"" + iccResult
                + "\",\"GetterminalNoResult\":\"" + posIdResult + "\",\"communicationMode\":\"" + communicationMode
                + "\",\"DLResult\":\"" + dlResult + "\",\"tradingHours\":\"" + tradingHours + "\"}";
        return str;
    }

}
