/*
 * Decodes a hex string of system parameters into string fields by cutting fixed-width slices at
 * hard-coded byte offsets. The constructor passes its argument to parseBody. parseBody moves one
 * running offset through the decoded bytes, stores each slice back as hex through the setters, and
 * reads nothing past byte 131. Several declared fields are never filled by parsing and stay null
 * until a setter runs, and toString shows only part of the state.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.AppLog;
import com.gardazo.xpos.HexUtil;

public class SysParamEntity extends BaseEntity {
    private String usedFlag;//4
    private String tpCaliFlag;//4
    private String battLevelAdc;//24
    private String engineeringCmdFlag;//4
    private String cardSerialNumber;//10
    private String apduDecryptKey;//16
    private String posRsaValidFlag;//4
    private String btMacAddress;//8
    private String showSleepModeTime; //4
    private String sleepDelayTime;//4
    private String selfDestructStatus;//4
    private String shutdownTime; // 4
    private String generalFlag; // 4
    /**
     * None of this field and the six after it is read from the data; parseBody gives this one a
     * fixed value, and the other six stay null unless their setters are called.
     */
    private String logOutputLevel;
    private String updateWorkKeyFlag;
    private String bluetoothTestResult;
    private String posTestResult;
    private String inputAmountFlag;
    private String clientModeFlag;
    private String workKeyMode;
    private String lowBattShutdownFlag;



    public String getClientModeFlag() {
        return clientModeFlag;
    }

    public void setClientModeFlag(String clientModeFlag) {
        this.clientModeFlag = clientModeFlag;
    }

    public String getShutdownTime() {
        return shutdownTime;
    }

    public void setShutdownTime(String shutdownTime) {
        this.shutdownTime = shutdownTime;
    }

    public String getGeneralFlag() {
        return generalFlag;
    }

    public void setGeneralFlag(String generalFlag) {
        this.generalFlag = generalFlag;
    }

    public String getLogOutputLevel() {
        return logOutputLevel;
    }

    public void setLogOutputLevel(String logOutputLevel) {
        this.logOutputLevel = logOutputLevel;
    }

    public String getUpdateWorkKeyFlag() {
        return updateWorkKeyFlag;
    }

    public void setUpdateWorkKeyFlag(String updateWorkKeyFlag) {
        this.updateWorkKeyFlag = updateWorkKeyFlag;
    }

    public String getBluetoothTestResult() {
        return bluetoothTestResult;
    }

    public void setBluetoothTestResult(String bluetoothTestResult) {
        this.bluetoothTestResult = bluetoothTestResult;
    }

    public String getPosTestResult() {
        return posTestResult;
    }

    public void setPosTestResult(String posTestResult) {
        this.posTestResult = posTestResult;
    }

    public String getInputAmountFlag() {
        return inputAmountFlag;
    }

    public void setInputAmountFlag(String inputAmountFlag) {
        this.inputAmountFlag = inputAmountFlag;
    }

    public String getWorkKeyMode() {
        return workKeyMode;
    }

    public void setWorkKeyMode(String workKeyMode) {
        this.workKeyMode = workKeyMode;
    }

    public String getLowBattShutdownFlag() {
        return lowBattShutdownFlag;
    }

    public void setLowBattShutdownFlag(String lowBattShutdownFlag) {
        this.lowBattShutdownFlag = lowBattShutdownFlag;
    }

    public String getShowSleepModeTime() {
        return showSleepModeTime;
    }

    public void setShowSleepModeTime(String showSleepModeTime) {
        this.showSleepModeTime = showSleepModeTime;
    }

    public String getSleepDelayTime() {
        return sleepDelayTime;
    }

    public void setSleepDelayTime(String sleepDelayTime) {
        this.sleepDelayTime = sleepDelayTime;
    }

    public String getSelfDestructStatus() {
        return selfDestructStatus;
    }

    public void setSelfDestructStatus(String selfDestructStatus) {
        this.selfDestructStatus = selfDestructStatus;
    }

    /**
     * The log line is written before parsing, so it appears even when parseBody throws; a failed
     * parse leaves the constructor with its exception and no instance is returned.
     */
    public SysParamEntity(String param){
        AppLog.info("SYSEntity");
        parseBody(param);
    }

    private void parseBody(String param) {
        // Both null and "" satisfy TextUtils.isEmpty, so either one stops here with a
        // NullPointerException before HexUtil is reached.
        if (TextUtils.isEmpty(param)) {
            throw new NullPointerException("param is null");
        }
        //0~3 4
        byte[] datas = HexUtil.hex2ByteArray(param);
        int index = 0;
        setUsedFlag(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        // The flag takes bytes 0 to 3, but the offset then jumps to 32, so bytes 4 to 31 are
        // passed over and tpCaliFlag is read at 32 to 35.
        index += 32;
        setTpCaliFlag(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        index += 4;
        setBattLevelAdc(HexUtil.byteArray2Hex(subBytes(datas, index, 24)));
        index += 24;
        // shutdownTime is read straight after the 24-byte battLevelAdc slice, at bytes 60 to 63,
        // though its field is declared later; this read order, not the declaration order, fixes
        // the layout.
        setShutdownTime(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        index += 4;

        setEngineeringCmdFlag(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        index += 4;

        setGeneralFlag(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        // The log output level is not taken from the data; it is set to this constant whatever the
        // input holds.
        setLogOutputLevel("00000009");
        // generalFlag covers 68 to 71, and the offset then moves by 5, skipping byte 72, so the
        // 10-byte card serial number sits at 73 to 82.
        index += 5;
        setCardSerialNumber(HexUtil.byteArray2Hex(subBytes(datas, index, 10)));
        // Moving by 11 after a 10-byte read skips byte 83; the 16-byte apduDecryptKey then fills
        // 84 to 99.
        index += 11;
        setApduDecryptKey(HexUtil.byteArray2Hex(subBytes(datas, index, 16)));
        // The jumps of 20 and then 8 skip bytes 100 to 103 and 108 to 111, which places
        // posRsaValidFlag at 104 to 107 and btMacAddress at 112 to 119.
        index += 20;
        setPosRsaValidFlag(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        index += 8;
        setBtMacAddress(HexUtil.byteArray2Hex(subBytes(datas, index, 8)));
        index += 8;
        // The last three 4-byte values are packed together at 120, 124 and 128, so the input must
        // hold at least 132 bytes for every field to be reached.
        setShowSleepModeTime(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        index += 4;
        setSleepDelayTime(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));
        index += 4;
        setSelfDestructStatus(HexUtil.byteArray2Hex(subBytes(datas, index, 4)));

    }

    public String getUsedFlag() {
        return usedFlag;
    }

    @Override
    public String toString() {
        // Prints eight fields under sys_para_ labels. shutdownTime, generalFlag, the sleep and
        // self-destruct values, logOutputLevel and the fields that parsing never fills do not
        // appear.
        return lineSeparator +"SYSEntity{" +lineSeparator +
                "sys_para_used_flag='" + usedFlag + '\'' +lineSeparator +
                ", sys_para_tp_cali_flag='" + tpCaliFlag + '\'' +lineSeparator +
                ", sys_para_batt_level_adc='" + battLevelAdc + '\'' +lineSeparator +
                ", sys_para_engineering_cmd_flag='" + engineeringCmdFlag + '\'' +lineSeparator +
                ", sys_para_card_serial_number='" + cardSerialNumber + '\'' +lineSeparator +
                ", sys_para_apdu_dencrypt_key='" + apduDecryptKey + '\'' +lineSeparator +
                ", sys_para_pos_rsa_isvaild_flag='" + posRsaValidFlag + '\'' +lineSeparator +
                ", sys_para_bt_mac_address='" + btMacAddress + '\'' +lineSeparator +
                '}';
    }

    public void setUsedFlag(String usedFlag) {
        this.usedFlag = usedFlag;
    }

    public String getTpCaliFlag() {
        return tpCaliFlag;
    }

    public void setTpCaliFlag(String tpCaliFlag) {
        this.tpCaliFlag = tpCaliFlag;
    }

    public String getBattLevelAdc() {
        return battLevelAdc;
    }

    public void setBattLevelAdc(String battLevelAdc) {
        this.battLevelAdc = battLevelAdc;
    }

    public String getEngineeringCmdFlag() {
        return engineeringCmdFlag;
    }

    public void setEngineeringCmdFlag(String engineeringCmdFlag) {
        this.engineeringCmdFlag = engineeringCmdFlag;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public String getApduDecryptKey() {
        return apduDecryptKey;
    }

    public void setApduDecryptKey(String apduDecryptKey) {
        this.apduDecryptKey = apduDecryptKey;
    }

    public String getPosRsaValidFlag() {
        return posRsaValidFlag;
    }

    public void setPosRsaValidFlag(String posRsaValidFlag) {
        this.posRsaValidFlag = posRsaValidFlag;
    }

    public String getBtMacAddress() {
        return btMacAddress;
    }

    public void setBtMacAddress(String btMacAddress) {
        this.btMacAddress = btMacAddress;
    }
}
