package com.gardazo.xpos;

/**
 * The type Device info.
 */
public class DeviceInfo {
    private String date;
    private String sdkVersion;
    private String audioVersion;
    private String brand;
    private String model;
    private String mcrResult;
    private String iccResult;
    private String terminalNoResult;
    private String communicationMode;
    private boolean dlResult;
    private String tradingHours;
    private String terminalNo;

    /**
     * Gets date.
     *
     * @return the date
     */
    protected String getDate() {
        return date;
    }

    /**
     * Sets date.
     *
     * @param date the date
     */
    protected void setDate(String date) {
        this.date = date;
    }

    /**
     * Gets terminal no.
     *
     * @return the terminal no
     */
    protected String getTerminalNo() {
        return terminalNo;
    }

    /**
     * Sets terminal no.
     *
     * @param terminalNo the terminal no
     */
    protected void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    /**
     * Gets sdk version.
     *
     * @return the sdk version
     */
    protected String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Sets sdk version.
     *
     * @param sdkVersion the sdk version
     */
    protected void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Gets audio version.
     *
     * @return the audio version
     */
    protected String getAudioVersion() {
        return audioVersion;
    }

    /**
     * Sets audio version.
     *
     * @param audioVersion the audio version
     */
    protected void setAudioVersion(String audioVersion) {
        this.audioVersion = audioVersion;
    }

    /**
     * Gets brand.
     *
     * @return the brand
     */
    protected String getBrand() {
        return brand;
    }

    /**
     * Sets brand.
     *
     * @param brand the brand
     */
    protected void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * Gets model.
     *
     * @return the model
     */
    protected String getModel() {
        return model;
    }

    /**
     * Sets model.
     *
     * @param model the model
     */
    protected void setModel(String model) {
        this.model = model;
    }

    /**
     * Gets mcr result.
     *
     * @return the mcr result
     */
    protected String getMcrResult() {
        return mcrResult;
    }

    /**
     * Sets mcr result.
     *
     * @param mcrResult the mcr result
     */
    protected void setMcrResult(String mcrResult) {
        this.mcrResult = mcrResult;
    }

    /**
     * Gets icc resutl.
     *
     * @return the icc resutl
     */
    protected String getIccResutl() {
        return iccResult;
    }

    /**
     * Sets icc result.
     *
     * @param iccResult the icc result
     */
    protected void setIccResult(String iccResult) {
        this.iccResult = iccResult;
    }

    /**
     * Gets getterminal no result.
     *
     * @return the getterminal no result
     */
    protected String getGetterminalNoResult() {
        return terminalNoResult;
    }

    /**
     * Sets terminal no result.
     *
     * @param terminalNoResult the terminal no result
     */
    protected void setTerminalNoResult(String terminalNoResult) {
        this.terminalNoResult = terminalNoResult;
    }

    /**
     * Gets communication mode.
     *
     * @return the communication mode
     */
    protected String getCommunicationMode() {
        return communicationMode;
    }

    /**
     * Sets communication mode.
     *
     * @param communicationMode the communication mode
     */
    protected void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }

    /**
     * Is dl result boolean.
     *
     * @return the boolean
     */
    protected boolean isDlResult() {
        return dlResult;
    }

    /**
     * Sets dl result.
     *
     * @param dlResult the dl result
     */
    protected void setDlResult(boolean dlResult) {
        this.dlResult = dlResult;
    }

    /**
     * Gets trading hours.
     *
     * @return the trading hours
     */
    protected String getTradingHours() {
        return tradingHours;
    }

    /**
     * Sets trading hours.
     *
     * @param tradingHours the trading hours
     */
    protected void setTradingHours(String tradingHours) {
        this.tradingHours = tradingHours;
    }

    @Override
    public String toString() {
        // Keys keep their existing spellings (e.g. "ICCResutl") because consumers parse them by
        // name; values are not escaped, so a quote in any field breaks the JSON form.
        return "{" + "\"mDate\":\"" + date + "\","
                + "\"terminalNo\":\"" + terminalNo + "\","
                + "\"sdkVersion\":\"" + sdkVersion + "\","
                + "\"audioVersion\":\"" + audioVersion + "\","
                + "\"brand\":\"" + brand + "\","
                + "\"model\":\"" + model + "\","
                + "\"MCRResult\":\"" + mcrResult + "\","
                + "\"ICCResutl\":\"" + iccResult + "\","
                + "\"GetterminalNoResult\":\"" + terminalNoResult + "\","
                + "\"communicationMode\":\"" + communicationMode + "\","
                + "\"DLResult\":\"" + dlResult + "\","
                + "\"tradingHours\":\"" + tradingHours + "\""
                + "}";
    }
}
