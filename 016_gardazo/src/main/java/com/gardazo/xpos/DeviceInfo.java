/*
 * Holds a set of terminal status values (versions, brand, model, reader check results,
 * communication mode, trading hours) behind protected accessors. Only code in the same package or
 * a subclass can read or set them. toString renders them as a JSON-style object string.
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

	private String tradingHours;

	/**
	 * Stays false until setDlResult is called, since it is a primitive boolean.
	 */
	private boolean dlResult;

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
	 * The terminal number is stored here; posIdResult is a separate field with its own setter.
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

	protected void setMcrResult(String mcrResult) {
		this.mcrResult = mcrResult;
	}

	protected String getIccResult() {
		return iccResult;
	}

	protected void setIccResult(String iccResult) {
		this.iccResult = iccResult;
	}

	protected String getPosIdResult() {
		return posIdResult;
	}

	protected void setPosIdResult(String posIdResult) {
		this.posIdResult = posIdResult;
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

	protected void setDlResult(boolean dlResult) {
		this.dlResult = dlResult;
	}

	protected String getTradingHours() {
		return tradingHours;
	}

	protected void setTradingHours(String tradingHours) {
		this.tradingHours = tradingHours;
	}

	@Override
	public String toString(){
		// Each value is concatenated into quotes as is, so an unset field appears as the text
		// null, e.g. "brand":"null", and the boolean becomes a quoted string such as
		// "DLResult":"false". Keys do not always match field names: date is written under "mDate"
		// and posIdResult under "GetterminalNoResult", so readers of this string must use the keys
		// exactly as written here.
		String str="{" +
				"\"mDate\":\""+this.date+"\","+
				"\"terminalNo\":\""+this.terminalNo+"\","+
				"\"sdkVersion\":\""+this.sdkVersion+"\","+
				"\"audioVersion\":\""+this.audioVersion+"\","+
				"\"brand\":\""+this.brand+"\","+
				"\"model\":\""+this.model+"\","+
				"\"MCRResult\":\""+this.mcrResult+"\","+
				"\"ICCResutl\":\""+this.iccResult+"\","+
				"\"GetterminalNoResult\":\""+this.posIdResult+"\","+
				"\"communicationMode\":\""+this.communicationMode+"\","+
				"\"DLResult\":\""+this.dlResult+"\","+
				"\"tradingHours\":\""+this.tradingHours+"\"" +
				"}";
		return str;
	}

}
