/*
 * Decodes a fixed-layout system parameter block, given as a hex string, into hex-string fields.
 * The constructor calls parse, which turns the text into bytes, reads each field with subBytes at
 * a hand-advanced offset pos, and re-encodes it with Util.byteArray2Hex. Several gaps between
 * fields are skipped without being read, so an offset is not simply the sum of the widths before
 * it. Only the fields parse sets get values from the input. Flags with no read step, such as the
 * client mode or low-battery shutdown flags, stay null until their setters are called.
 */
package com.gardazo.xpos.bean;

import android.text.TextUtils;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

public class SysParamEntity extends BaseEntity {

    private String usedFlag;
    private String tpCaliFlag;
    private String battLevelAdc;
    private String engineeringCmdFlag;
    private String cardSerialNumber;
    private String apduDencryptKey;
    private String posRsaIsvaildFlag;
    private String btMacAddress;
    private String showSleepmodeTime;
    private String sleepDelayTime;
    private String selfDestructfStatus;
    private String shutdownTime;//关机时间
    private String generalFlag;//通用标志
    private String logOutputLevel;//LOG输出级别
    private String updateWorkKeyFlag;
    private String bluetoothTestResult;
    private String posTestResult;
    private String posInputAmountFlag;
    private String clientModeFlag;//客户模式标志
    private String warkKeyMode;
    private String lowBattShutdownFlag;//低电关机标志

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

    public String getPosInputAmountFlag() {
        return posInputAmountFlag;
    }

    public void setPosInputAmountFlag(String posInputAmountFlag) {
        this.posInputAmountFlag = posInputAmountFlag;
    }

    public String getWarkKeyMode() {
        return warkKeyMode;
    }

    public void setWarkKeyMode(String warkKeyMode) {
        this.warkKeyMode = warkKeyMode;
    }

    public String getLowBattShutdownFlag() {
        return lowBattShutdownFlag;
    }

    public void setLowBattShutdownFlag(String lowBattShutdownFlag) {
        this.lowBattShutdownFlag = lowBattShutdownFlag;
    }

    public String getShowSleepmodeTime() {
        return showSleepmodeTime;
    }

    public void setShowSleepmodeTime(String showSleepmodeTime) {
        this.showSleepmodeTime = showSleepmodeTime;
    }

    public String getSleepDelayTime() {
        return sleepDelayTime;
    }

    public void setSleepDelayTime(String sleepDelayTime) {
        this.sleepDelayTime = sleepDelayTime;
    }

    public String getSelfDestructfStatus() {
        return selfDestructfStatus;
    }

    public void setSelfDestructfStatus(String selfDestructfStatus) {
        this.selfDestructfStatus = selfDestructfStatus;
    }


    /**
     * Logs through Tip.d, then parses at once, so every field that parse covers is set before the
     * constructor returns normally.
     */
    public SysParamEntity(String param) {
        Tip.d("SYSEntity");
        parse(param);
    }

    /**
     * TextUtils.isEmpty is true for both null and an empty string, and both end in
     * NullPointerException. The last read ends at offset 131, so the hex string must encode at
     * least 132 bytes.
     */
    private void parse(String param) {
        if (TextUtils.isEmpty(param)) {
            throw new NullPointerException("param is null");
        }
        byte[] bytes = Util.HexStringToByteArray(param);

        int pos = 0;

        setUsedFlag(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//使用标志
        // The used flag takes bytes 0 to 3, but pos jumps by 32, so bytes 4 to 31 are skipped. The
        // TP calibration flag is read at 32, followed by the 24-byte battery ADC field at 36.
        pos += 32;
        setTpCaliFlag(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//TP校验标志
        pos += 4;
        setBattLevelAdc(Util.byteArray2Hex(subBytes(bytes, pos, 24)));//电池电量ADC
        pos += 24;
        setShutdownTime(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//关机时间
        pos += 4;
        setEngineeringCmdFlag(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//工程命令标志
        pos += 4;
        setGeneralFlag(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//通用标志
        // The log level comes from this fixed string, not from the input bytes, so whatever the
        // block holds for it is ignored.
        setLogOutputLevel("00000009");//LOG输出级别
        // The general flag is 4 bytes at 68, yet pos moves by 5, so byte 72 is skipped and the
        // card serial number starts at 73.
        pos += 5;
        setCardSerialNumber(Util.byteArray2Hex(subBytes(bytes, pos, 10)));//银行卡序列号
        // The serial number spans 73 to 82; byte 83 is skipped and the 16-byte APDU key starts at
        // 84.
        pos += 10 + 1;//偏移1位
        setApduDencryptKey(Util.byteArray2Hex(subBytes(bytes, pos, 16)));//APDU解密密钥
        // The key ends at 99 and four more bytes are skipped, so the POS key flag is read at 104.
        pos += 16 + 4;//偏移4位
        setPosRsaIsvaildFlag(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//POS密钥是否有效标志
        // The flag is 4 bytes but pos moves by 8, leaving bytes 108 to 111 unread; the Bluetooth
        // MAC field then occupies 112 to 119.
        pos += 8;
        setBtMacAddress(Util.byteArray2Hex(subBytes(bytes, pos, 8)));//蓝牙MAC地址

        // The remaining three fields are 4 bytes each and back to back: sleep-mode display time at
        // 120, sleep delay at 124 and self-destruct status at 128.
        pos += 8;
        setShowSleepmodeTime(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//进入睡眠模式显示时间

        pos += 4;
        setSleepDelayTime(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//睡眠延迟时间

        pos += 4;
        setSelfDestructfStatus(Util.byteArray2Hex(subBytes(bytes, pos, 4)));//自毁状态
    }

    public String getUsedFlag() {
        return usedFlag;
    }

    /**
     * Prints only the fields from the used flag through the Bluetooth MAC address, one per line
     * via the inherited newLine; the timing, status and later flag fields are left out.
     */
    @Override
    public String toString() {
        return newLine + "SYSEntity{" +
                newLine + "sys_para_used_flag='" + usedFlag + '\'' +
                newLine + ", sys_para_tp_cali_flag='" + tpCaliFlag + '\'' +
                newLine + ", sys_para_batt_level_adc='" + battLevelAdc + '\'' +
                newLine + ", sys_para_engineering_cmd_flag='" + engineeringCmdFlag + '\'' +
                newLine + ", sys_para_card_serial_number='" + cardSerialNumber + '\'' +
                newLine + ", sys_para_apdu_dencrypt_key='" + apduDencryptKey + '\'' +
                newLine + ", sys_para_pos_rsa_isvaild_flag='" + posRsaIsvaildFlag + '\'' +
                newLine + ", sys_para_bt_mac_address='" + btMacAddress + '\'' +
                newLine + '}';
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

    public String getApduDencryptKey() {
        return apduDencryptKey;
    }

    public void setApduDencryptKey(String apduDencryptKey) {
        this.apduDencryptKey = apduDencryptKey;
    }

    public String getPosRsaIsvaildFlag() {
        return posRsaIsvaildFlag;
    }

    public void setPosRsaIsvaildFlag(String posRsaIsvaildFlag) {
        this.posRsaIsvaildFlag = posRsaIsvaildFlag;
    }

    public String getBtMacAddress() {
        return btMacAddress;
    }

    public void setBtMacAddress(String btMacAddress) {
        this.btMacAddress = btMacAddress;
    }
}
