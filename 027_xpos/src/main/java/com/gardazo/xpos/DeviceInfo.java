/*
 * Holds device details as strings plus one boolean and renders them as JSON-style text through
 * toString. The accessors are protected, so only the same package and subclasses read or set the
 * values.
 */
package com.gardazo.xpos;

public class DeviceInfo {

    private String date;
    private String posId;
    private String sdkVersion;
    private String audioVersion;
    private String brand;
    private String model;
    private String mcrResult;
    private String iccResult;
    private String posIdResult;
    private String communicationMode;
    private String tradingHours;
    /**
     * Stays false until setDlResult is called.
     */
    private boolean dlResult;

    protected String getDate() {
        return date;
    }

    protected void setDate(String mDate) {
        this.date = mDate;
    }

    protected String getPosId() {
        return posId;
    }

    protected void setPosId(String posId) {
        this.posId = posId;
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

    /**
     * Builds the text by plain concatenation. Each value is placed between quotes as it is, so a
     * null field shows up as the word null inside quotes, and the boolean becomes true or false,
     * also in quotes. Several keys differ from the field names: date is written as mDate, posId as
     * terminalNo and posIdResult as GetterminalNoResult. The result fields appear as MCRResult,
     * ICCResutl and DLResult. Any code that reads this text depends on these exact keys.
     */
    @Override
    public String toString() {
        String str = "{\"mDate\":\"" + date + "\"," +
                "\"terminalNo\":\"" + posId + "\"," +
                "\"sdkVersion\":\"" + sdkVersion + "\"," +
                "\"audioVersion\":\"" + audioVersion + "\"," +
                "\"brand\":\"" + brand + "\"," +
                "\"model\":\"" + model + "\"," +
                "\"MCRResult\":\"" + mcrResult + "\"," +
                "\"ICCResutl\":\"" + iccResult + "\"," +
                "\"GetterminalNoResult\":\"" + posIdResult + "\"," +
                "\"communicationMode\":\"" + communicationMode + "\"," +
                "\"DLResult\":\"" + dlResult + "\"," +
                "\"tradingHours\":\""+tradingHours+"\""+
                "}";
        return str;
    }


}
