/*
 * Queries a card terminal over an ApduChannel and turns its replies into string tables. Each
 * public-facing method has a private sender build an ApduCommand, send it and block on
 * receiveCommandWaitResult2, then checks the reply with qposService.isValidResponse. The reply is
 * read as a run of length-prefixed fields: one length byte, then that many data bytes, with offset
 * moving past both. Leading fields are read unconditionally, while later ones are guarded by
 * offset < length, so a shorter reply leaves them as "". Results go back through qposService
 * callbacks, except getQposIdInfo, which returns its table.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

public class QposResponseHandler2 {
    /**
     * The only shared state: every reply is validated through it and every callback result is
     * delivered to it.
     */
    private QPOSService qposService;

    protected QposResponseHandler2(QPOSService service) {
        qposService = service;
    }

    /**
     * Reports only whether the reply passed isValidResponse; the reply's payload bytes are never
     * read.
     */
    protected void setSleepTime(ApduChannel apduChannel,
                                int sleepTime) {
        ApduResponse result = sendSetSleepCommand(apduChannel, sleepTime);
        if (qposService.isValidResponse(result)) {
            qposService.onReturnSetSleepTimeResult(true);
        } else {
            qposService.onReturnSetSleepTimeResult(false);
        }
    }

    /**
     * Parses the ID reply into a table with a fixed key set and passes it to onQposIdResult. An
     * invalid reply returns without any callback, so the listener hears nothing in that case.
     */
    protected void parseQposId(ApduChannel apduChannel,
                               int shortPackageMessageMode) {
        ApduResponse rs = sendCommand(apduChannel, shortPackageMessageMode);
        if (!qposService.isValidResponse(rs)) {
            return;
        }
        PosLog.logDebug("pos id : " + HexUtil.bytesToHex(rs.getBytes(0, rs.length())));

        // Every optional group below compares offset with this value, so a reply that ends early
        // stops cleanly at a group boundary.
        int length = rs.length();// 取一次防止length方法被多次调用
        int offset = 0;

        String qPOSId = "";
        String CSQ = "";
        String psamId = "";
        String nfcId = "";
        String merchantId = "";
        String vendorCode = "";
        String deviceNumber = "";
        String psamNo = "";

        // Example layout: for a reply starting 02 AA BB 03 …, len is 2, psamId comes from bytes AA
        // BB, and offset ends at 3, where the next length byte sits. Because len is a signed Java
        // byte, each field is taken to be at most 127 bytes long.
        byte len = rs.getByte(offset++);
        psamId = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        offset += len;
        len = rs.getByte(offset++);
        qPOSId = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        offset += len;

        len = rs.getByte(offset++);
        // merchantId and vendorCode are decoded as text with the platform default charset, whereas
        // psamId and qPOSId are rendered as hex.
        merchantId = new String(rs.getBytes(offset,
                len));
        offset += len;
        len = rs.getByte(offset++);
        vendorCode = new String(rs.getBytes(offset,
                len));
        offset += len;
        // deviceNumber and psamNo share one guard, so a reply that contains the first field must
        // also contain the second.
        if (offset < length) {
            len = rs.getByte(offset++);
            deviceNumber = new String(rs.getBytes(offset,
                    len));
            offset += len;
            len = rs.getByte(offset++);
            psamNo = new String(rs.getBytes(offset,
                    len));
            offset += len;
        }
        String csn = "";
        if (offset < length) {
            len = rs.getByte(offset++);
            csn = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;
        }

        String tmk0Status = "";
        String tmk1Status = "";
        String dukptStatus = "";
        String tdesStatus = "";
        String sm4Status = "";
        // Five key-status fields are read together under one guard and kept as hex text. The last
        // three are stored under the keys tmk2Status, tmk3Status and tmk4Status.
        if (offset < length) {
            len = rs.getByte(offset++);
            tmk0Status = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;

            len = rs.getByte(offset++);
            tmk1Status = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;

            len = rs.getByte(offset++);
            dukptStatus = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;

            len = rs.getByte(offset++);
            tdesStatus = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;

            len = rs.getByte(offset++);
            sm4Status = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;
        }

        String isKeyboard = "";
        if (offset < length) {
            len = rs.getByte(offset++);
            String k_8 = HexUtil.bytesToHex(rs.getBytes(offset, len));
            // Only the exact text "00" maps to "false". Any other result, including a longer
            // field, gives "true".
            if ("00".equals(k_8)) {
                isKeyboard = "false";
            } else {
                isKeyboard = "true";
            }
            offset += len;

        }
        String macAddress = "";
        // Only this method reads the MAC field; getQposIdInfo stops after the keyboard flag. If
        // the conversion below throws, the empty catch leaves macAddress as last assigned and
        // parsing carries on to build the table.
        try {
            if (offset < length) {
                len = rs.getByte(offset++);
                String k9 = HexUtil.bytesToHex(rs.getBytes(offset, len));
                macAddress = k9;
                offset += len;
                // reverse the hex pairs and join them with ':'
                if (macAddress.length() != 0) {
                    // Trace for the hex text "001122334455" (12 chars): the buffer is 12+5 = 17
                    // bytes, and i starts at 11. Each pass copies the pair at i-1 and i to
                    // positions j and j+1, so the characters keep their order inside each pair
                    // while the pairs themselves run backwards. A ':' follows each pair except the
                    // one ending at index 0. The result is "55:44:33:22:11:00".
                    byte[] bytes_addr = macAddress.getBytes();
                    byte[] bytes_adds;
                    int i = 5;
                    int j = 0;
                    bytes_adds = new byte[bytes_addr.length + i];
                    for (i = bytes_addr.length - 1; i >= 0; i--) {
                        bytes_adds[j + 1] = bytes_addr[i];
                        i--;
                        bytes_adds[j] = bytes_addr[i];
                        j += 2;
                        if (i != 0) {
                            bytes_adds[j] = ':';
                            j++;
                        }
                    }
                    macAddress = new String(bytes_adds);
                }
            }
        } catch (Exception ex) {
        }


        // Every key is always put, with "" for fields the reply did not contain, so callers can
        // look up keys without null checks.
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("posId", qPOSId);
        data.put("psamId", psamId);
        data.put("merchantId", merchantId);
        data.put("vendorCode", vendorCode);
        data.put("deviceNumber", deviceNumber);
        data.put("psamNo", psamNo);
        data.put("csn", csn);
        data.put("tmk0Status", tmk0Status);
        data.put("tmk1Status", tmk1Status);
        data.put("tmk2Status", dukptStatus);
        data.put("tmk3Status", tdesStatus);
        data.put("tmk4Status", sm4Status);
        data.put("isKeyboard", isKeyboard);
        data.put("macAddress", macAddress);

        qposService.onQposIdResult(data);
    }

    /**
     * Applies the same field layout as parseQposId but returns the table to the caller instead of
     * using a callback. An invalid reply yields an empty table rather than a table of "" values,
     * and no macAddress key is ever produced.
     */
    protected Hashtable getQposIdInfo(ApduChannel apduChannel,
                                      int shortPackageMessageMode) {

        Hashtable<String, String> data = new Hashtable<String, String>();

        ApduResponse rs = sendCommand(apduChannel, shortPackageMessageMode);
        if (!qposService.isValidResponse(rs)) {
            return data;
        }
        PosLog.logDebug("pos id : " + HexUtil.bytesToHex(rs.getBytes(0, rs.length())));
        int length = rs.length();// 取一次防止length方法被多次调用
        int offset = 0;
        String qPOSId = "";
        String CSQ = "";
        String psamId = "";
        String nfcId = "";
        String merchantId = "";
        String vendorCode = "";
        String deviceNumber = "";
        String psamNo = "";
        byte len = rs.getByte(offset++);
        psamId = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        offset += len;
        len = rs.getByte(offset++);
        qPOSId = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        offset += len;

        len = rs.getByte(offset++);
        merchantId = new String(rs.getBytes(offset,
                len));
        offset += len;
        len = rs.getByte(offset++);
        vendorCode = new String(rs.getBytes(offset,
                len));
        offset += len;
        if (offset < length) {
            len = rs.getByte(offset++);
            deviceNumber = new String(rs.getBytes(offset,
                    len));
            offset += len;
            len = rs.getByte(offset++);
            psamNo = new String(rs.getBytes(offset,
                    len));
            offset += len;
        }
        String csn = "";
        if (offset < length) {
            len = rs.getByte(offset++);
            csn = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;
        }

        String tmk0Status = "";
        String tmk1Status = "";
        String dukptStatus = "";
        String tdesStatus = "";
        String sm4Status = "";
        if (offset < length) {
            len = rs.getByte(offset++);
            tmk0Status = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;

            len = rs.getByte(offset++);
            tmk1Status = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;

            len = rs.getByte(offset++);
            dukptStatus = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;

            len = rs.getByte(offset++);
            tdesStatus = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;

            len = rs.getByte(offset++);
            sm4Status = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;
        }


        String isKeyboard = "";
        if (offset < length) {
            len = rs.getByte(offset++);
            String k_8 = HexUtil.bytesToHex(rs.getBytes(offset, len));
            if ("00".equals(k_8)) {
                isKeyboard = "false";
            } else {
                isKeyboard = "true";
            }
            offset += len;

        }

        data.put("posId", qPOSId);
        data.put("psamId", psamId);
        data.put("merchantId", merchantId);
        data.put("vendorCode", vendorCode);
        data.put("deviceNumber", deviceNumber);
        data.put("psamNo", psamNo);
        data.put("csn", csn);
        data.put("tmk0Status", tmk0Status);
        data.put("tmk1Status", tmk1Status);
        data.put("tmk2Status", dukptStatus);
        data.put("tmk3Status", tdesStatus);
        data.put("tmk4Status", sm4Status);
        data.put("isKeyboard", isKeyboard);
        return data;
    }

    /**
     * Reads four mandatory fields in this fixed order: uid, trackKsn, emvKsn, pinKsn. None is
     * guarded by a length check, so the reply must contain all four. The result goes to
     * onQposIdResult, the same callback as the ID reply, but with a different key set.
     */
    protected void parseKsn(ApduChannel apduChannel) {
        ApduResponse rs = sendKsnCommand(apduChannel);
        if (!qposService.isValidResponse(rs)) {
            return;
        }
        PosLog.logDebug("ksn : " + HexUtil.bytesToHex(rs.getBytes(0, rs.length())));
        int offset = 0;
        byte len = rs.getByte(offset++);
        String uid = HexUtil.bytesToHex(rs.getBytes(offset,
                len));

        offset += len;
        len = rs.getByte(offset++);
        String trackKsn = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        offset += len;
        len = rs.getByte(offset++);
        String emvKsn = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        offset += len;
        len = rs.getByte(offset++);
        String pinKsn = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        offset += len;

        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("pinKsn", pinKsn);
        data.put("trackKsn", trackKsn);
        data.put("emvKsn", emvKsn);
        data.put("uid", uid);
        qposService.onQposIdResult(data);
    }

    /**
     * Reads nine mandatory fields in this fixed order: three version strings, battery voltage,
     * charging flag, USB flag and three track-support flags. It then reads up to four guarded
     * optional ones and delivers the table through onQposInfoResult.
     */
    protected void parseDeviceInfo(ApduChannel apduChannel) {
        ApduResponse rs = sendDeviceInfoCommand(apduChannel);
        if (!qposService.isValidResponse(rs)) {
            return;
        }

        PosLog.logDebug("device info : " + HexUtil.bytesToHex(rs.getBytes(0, rs.length())));

        int length = rs.length();
        int offset = 0;

        String isSupportedTrack1 = "";
        String isSupportedTrack2 = "";
        String isSupportedTrack3 = "";

        String bootLoaderVersion = "";
        String firmwareVersion = "";
        String isUsbConnected = "";
        String isCharging = "";
        String batteryLevel = "";

        String hardwareVersion = "";

        // 获取bootloader版本
        byte len = rs.getByte(offset++);
        bootLoaderVersion = new String(rs.getBytes(offset,
                len));
        offset += len;

        // 获取固件版本
        len = rs.getByte(offset++);
        firmwareVersion = new String(rs.getBytes(offset,
                len));
        offset += len;
        // 获取硬件版本
        len = rs.getByte(offset++);
        hardwareVersion = new String(rs.getBytes(offset,
                len));
        offset += len;
        // 获取电池电量
        len = rs.getByte(offset++);
        PosLog.logDebug("batteryLevelLen:" + len);
        // The field's bytes become an integer via HexUtil.bytesToInt, with " mV" appended. A
        // result of 3900 would read "3900 mV".
        batteryLevel = HexUtil.bytesToInt(rs.getBytes(offset,
                len)) + " mV";
        offset += len;
        // 获取刷卡是否接上充电器

        len = rs.getByte(offset++);
        String ischarge_8 = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        // The same "00" rule applies to each flag here: only exactly "00" gives "false".
        if ("00".equals(ischarge_8)) {
            isCharging = "false";
        } else {
            isCharging = "true";
        }
        offset += len;
        // 获取刷卡是否通过USB连接
        len = rs.getByte(offset++);
        String isUsbConnected_8 = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        if ("00".equals(isUsbConnected_8)) {
            isUsbConnected = "false";
        } else {
            isUsbConnected = "true";
        }

        offset += len;

        // 是否支持解析磁道1
        len = rs.getByte(offset++);
        String isSupportedTrack1_8 = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        if ("00".equals(isSupportedTrack1_8)) {
            isSupportedTrack1 = "false";
        } else {
            isSupportedTrack1 = "true";
        }

        offset += len;
        // 是否支持解析磁道2
        len = rs.getByte(offset++);
        String isSupportedTrack2_8 = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        if ("00".equals(isSupportedTrack2_8)) {
            isSupportedTrack2 = "false";
        } else {
            isSupportedTrack2 = "true";
        }

        offset += len;
        // 是否支持解析磁道3
        len = rs.getByte(offset++);
        String isSupportedTrack3_8 = HexUtil.bytesToHex(rs.getBytes(offset,
                len));
        if ("00".equals(isSupportedTrack3_8)) {
            isSupportedTrack3 = "false";
        } else {
            isSupportedTrack3 = "true";
        }
        offset += len;

        String dataEncryptionMode = "";
        // The encryption mode is logged but is not put into the result table.
        if (offset < length) {
            // 加密类型
            len = rs.getByte(offset++);
            dataEncryptionMode = HexUtil.bytesToHex(rs.getBytes(offset, len));
            offset += len;
        }
        PosLog.logError("dataEncryptionMode: " + dataEncryptionMode);

        String updateWorkKeyFlag = "";
        // Each optional field has its own guard, so a reply may stop after any one of them.
        if (offset < length) {
            // update WorkKey Flag
            len = rs.getByte(offset++);
            String updateWorkKeyFlag_8 = HexUtil.bytesToHex(rs.getBytes(offset,
                    len));
            if ("00".equals(updateWorkKeyFlag_8)) {
                updateWorkKeyFlag = "false";
            } else {
                updateWorkKeyFlag = "true";
            }

            offset += len;
        }

        String isKeyboard = "";
        if (offset < length) {
            len = rs.getByte(offset++);
            String k_8 = HexUtil.bytesToHex(rs.getBytes(offset, len));
            if ("00".equals(k_8)) {
                isKeyboard = "false";
            } else {
                isKeyboard = "true";
            }
            offset += len;

        }
        String battery = "";
        // Only the first byte of this field is used, read as a signed value.
        if (offset < length) {
            len = rs.getByte(offset++);
            byte[] k_8 = rs.getBytes(offset, len);
            // clamp the percentage to 0..100
            if (k_8[0] > 100) {
                k_8[0] = 100;
            } else if (k_8[0] < 0) {
                k_8[0] = 0;
            }
            String k_1 = String.valueOf(k_8[0]);
            battery = k_1 + "%";
            offset += len;

        }


        // The key set is fixed. "batteryPercentage" and "batteryLevel" come from separate fields,
        // and the optional ones stay "" when absent.
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("isSupportedTrack1", isSupportedTrack1);
        data.put("isSupportedTrack2", isSupportedTrack2);
        data.put("isSupportedTrack3", isSupportedTrack3);
        data.put("bootloaderVersion", bootLoaderVersion);
        data.put("firmwareVersion", firmwareVersion);
        data.put("isUsbConnected", isUsbConnected);
        data.put("isCharging", isCharging);
        data.put("batteryLevel", batteryLevel);
        data.put("hardwareVersion", hardwareVersion);
        data.put("updateWorkKeyFlag", updateWorkKeyFlag);
        data.put("isKeyboard", isKeyboard);
        data.put("batteryPercentage", battery);
        qposService.onQposInfoResult(data);
    }

    /**
     * The 5 passed to the command is also the argument to receiveCommandWaitResult2; the two
     * values are kept equal.
     */
    private ApduResponse sendKsnCommand(ApduChannel apduChannel) {
        ApduResponse ret = null;
        ApduCommand cmd = null;

        // 获取KSN
        cmd = new ApduCommand(0x11, 0x40, 5);
        apduChannel.sendCommand(cmd);
        ret = apduChannel.receiveCommandWaitResult2(5);

        return ret;
    }

    /**
     * shortPackageMessageMode goes both into the command and into the wait call, so the request
     * and the receive side use the same mode value.
     */
    private ApduResponse sendCommand(ApduChannel apduChannel,
                                     int shortPackageMessageMode) {
        ApduResponse ret = null;
        ApduCommand cmd = null;

        // 增加短包报文模式
        cmd = new ApduCommand(0x10, 0x00,
                shortPackageMessageMode);
        apduChannel.sendCommand(cmd);
        ret = apduChannel.receiveCommandWaitResult2(shortPackageMessageMode);

        return ret;
    }

    /**
     * Follows the same pattern as sendKsnCommand, differing only in the second command byte.
     */
    private ApduResponse sendDeviceInfoCommand(ApduChannel apduChannel) {
        ApduResponse ret = null;
        ApduCommand cmd = null;

        // 获取设备信息
        cmd = new ApduCommand(0x11, 0x30, 5);
        apduChannel.sendCommand(cmd);
        ret = apduChannel.receiveCommandWaitResult2(5);

        return ret;
    }

    /**
     * Packs time into a two-byte payload.
     */
    private ApduResponse sendSetSleepCommand(ApduChannel apduChannel,
                                             int time) {
        ApduResponse result = null;
        ApduCommand cmd = null;
        // 设置休眠时间
        byte[] buf = new byte[2];
        // If intToHexBytes1 returns two or more bytes, the first two are copied in order and any
        // extra bytes are dropped. A single byte is placed low with a zero high byte, so {0x3C}
        // becomes {0x00, 0x3C}.
        byte[] bs = HexUtil.intToHexBytes1(time);
        if (bs.length > 1) {
            buf[0] = bs[0];
            buf[1] = bs[1];
        } else {
            buf[0] = 0x00;
            buf[1] = bs[0];
        }

        cmd = new ApduCommand(0x20, 0xd0, 5, buf);
        apduChannel.sendCommand(cmd);
        result = apduChannel.receiveCommandWaitResult2(5);

        return result;
    }
}
