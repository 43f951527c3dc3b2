/*
 * Plain data holder for eleven string fields and one boolean, each with a protected getter and
 * setter. The setters make no checks, so any value, including null, is stored as given. toString
 * is the only behaviour, writing all twelve values into one JSON-style object string.
 */
package com.gardazo.xpos;

public  class DeviceInfo {
	private String date;//时间
	private String sdkVersion;//sdk版本号
	private String audioVersion;//音频算法版本号
	private String brand;//pos品牌
	private String model;//pos型号
	private String mcrResult;//磁卡测试结果
	private String iccResult; //IC卡测试结果
	private String terminalNo;//pos id
	private String posIdResult; //获取pos id结果
	private String communicationMode;//连接方式
	/**
	 * This is the only non-string field, and it stays false until setDlResult is called.
	 */
	private boolean dlResult;//下载结果
	private String tradingHours;//工作时间

	protected String getDate() {
		return date;
	}

	protected void setDate(String mDate) {
		date = mDate;
	}

	protected String getTerminalNo() {
		return terminalNo;
	}

	protected void setTerminalNo(String posId) {
		terminalNo = posId;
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
		mcrResult = mCRResult;
	}

	protected String getIccResult() {
		return iccResult;
	}

	protected void setIccResult(String iCCResutl) {
		iccResult = iCCResutl;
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

	protected boolean isDlResult() {
		return dlResult;
	}

	protected void setDlResult(boolean dLResult) {
		dlResult = dLResult;
	}

	protected String getTradingHours() {
		return tradingHours;
	}

	protected void setTradingHours(String tradingHours) {
		this.tradingHours = tradingHours;
	}

	/**
	 * Every value, the boolean included, is written inside quotes as it stands, so a null field
	 * becomes "null" and dlResult becomes "true" or "false". Several keys differ from the field
	 * names: mDate, MCRResult, ICCResutl, GetterminalNoResult and DLResult. Renaming a field does
	 * not change these keys.
	 */
	@Override
	public String toString() {
		return "{\"mDate\":\"" + date + "\",\"terminalNo\":\"" + terminalNo
				+ "\",\"sdkVersion\":\"" + sdkVersion + "\",\"audioVersion\":\""
				+ audioVersion + "\",\"brand\":\"" + brand + "\",\"model\":\""
				+ model + "\",\"MCRResult\":\"" + mcrResult
				+ "\",\"ICCResutl\":\"" + iccResult
				+ "\",\"GetterminalNoResult\":\""
				+ posIdResult + "\",\"communicationMode\":\""
				+ communicationMode + "\",\"DLResult\":\"" + dlResult
				+ "\",\"tradingHours\":\"" + tradingHours + "\"}";

	}

}
