/*
 * Holds descriptive values about the terminal and its environment in mutable fields, read and
 * written through protected accessors by code in the same package or by subclasses. Nothing here
 * validates or converts the values. toString puts every field in a JSON-style object with each
 * value in double quotes, so null prints as "null" and the boolean as "true" or "false".
 */
package com.gardazo.xpos;

public class PosInfo {
    private  String mDate;
    private  String sdkVersion;
    private String audioVersion;
    private String brand;
    private String model;
    /**
     * Several fields share one declaration, and each holds a result text set by its own setter.
     */
    private String mcrResult,iccResult,terminalNo,posIdResult;
    private String communicationMode;
    private boolean dlResult;
    private String tradingHours;

    protected  String getDate() {
        return mDate;
    }

    protected void setDate(String mDate) {
        this.mDate = mDate;
    }

    protected  String getTerminalNo() {
        return terminalNo;
    }

    /**
     * The posId argument is stored as the terminal number; posIdResult is a separate field.
     */
    protected  void setTerminalNo(String posId) {
        this.terminalNo = posId;
    }

    protected  String getSdkVersion() {
        return sdkVersion;
    }

    protected  void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    protected  String getAudioVersion() {
        return audioVersion;
    }

    protected  void setAudioVersion(String audioVersion) {
        this.audioVersion = audioVersion;
    }

    protected  String getBrand() {
        return brand;
    }

    protected  void setBrand(String brand) {
        this.brand = brand;
    }

    protected  String getModel() {
        return model;
    }

    protected  void setModel(String model) {
        this.model = model;
    }

    protected  String getMcrResult() {
        return mcrResult;
    }

    protected  void setMcrResult(String mCRResult) {
        this.mcrResult = mCRResult;
    }

    protected  String getIccResult() {
        return iccResult;
    }

    protected  void setIccResult(String iCCResutl) {
        this.iccResult = iCCResutl;
    }

    protected  String getPosIdResult() {
        return posIdResult;
    }

    protected  void setPosIdResult(String getPosIdResult) {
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
     * Keys do not always match field names: mcrResult is written as "MCRResult", iccResult as
     * "ICCResutl", posIdResult as "GetterminalNoResult" and dlResult as "DLResult". Values are
     * concatenated into the string as they are.
     */
    @Override
    public String toString() {
        String s = "{"+
                "\"mDate\":\"" + mDate +'\"'+
                ",\"terminalNo\":\"" + terminalNo +'\"'+
                ",\"sdkVersion\":\"" + sdkVersion +'\"'+
                ",\"audioVersion\":\"" + audioVersion +'\"'+
                ",\"brand\":\"" + brand +'\"'+
                ",\"model\":\"" + model +'\"'+
                ",\"MCRResult\":\"" + mcrResult +'\"'+
                ",\"ICCResutl\":\"" + iccResult +'\"'+
                ",\"GetterminalNoResult\":\"" + posIdResult +'\"'+
                ",\"communicationMode\":\"" + communicationMode +'\"'+
                ",\"DLResult\":\"" + dlResult +'\"'+
                ",\"tradingHours\":\"" + tradingHours +'\"'+
                '}';
        return s;
    }
}
