/*
 * Builds reader commands from hex strings and integers, sends each through Vpos, waits for the
 * reply and turns it into values reported back to MPOSService. Most entries follow one path: a
 * private request helper or exchange sends a PosCommand and returns the PosResponse, checkCmdId
 * gates the rest, and sub-code 0x00 means success. Reply payloads are runs of a one-byte length
 * followed by data, walked with a running index, with trailing fields read only while bytes
 * remain. Some state spans calls: trade log results, the first session key round, and static PIN
 * hand-off flags shared with other threads.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DeviceOperator {
    /**
     * Every parsed result goes out through this service, and its checkCmdId decides whether a
     * reply is used at all.
     */
    private MPOSService qposService;
    private int lastTradeLogIndex = 0;
    /**
     * Decrypts the key data in generateSessionKey before it is re-encrypted under the reader's RSA
     * key.
     */
    byte[] desKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; // DES key placeholder
    /**
     * Hand-off flag: getTradePin stores tradePinResponse and clears waitingTradePin before setting
     * this, so a thread that sees true also sees the stored response.
     */
    protected static volatile boolean tradePinReady = false;
    /**
     * When true, pinMapSync routes to getTradePin, which clears it once a reply is stored.
     */
    protected static boolean waitingTradePin;
    /** Set by the service when the trade is cancelled and when the link is closed. */
    protected static volatile boolean tradeCancelled;
    protected static volatile boolean closed;
    protected static volatile PosResponse tradePinResponse;

    protected DeviceOperator(MPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * Only checkCmdId decides the reported result; the reply's sub-code and payload are not read.
     */
    protected void setSleepTime(Vpos pos, int timeout) {
        PosResponse response = requestSetSleepTime(pos, timeout);
        // Unlike most methods here, a failed check is still reported, as false, instead of
        // returning silently.
        boolean success = qposService.checkCmdId(response);
        qposService.notifySleepTimeResult(success);
    }

    public void setShutdownTimeOnConnected(Vpos pos, int timeout) {
        PosResponse response = requestSetConnectedShutDownTime(pos, timeout);
        // Same as setSleepTime: the check result itself is what gets reported.
        boolean success = qposService.checkCmdId(response);
        qposService.notifySetConnectedShutDownTimeResult(success);
    }

    protected boolean isCardExist(Vpos pos, int timeout) {
        PosResponse response = requestCardExist(pos, timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return false;

        // The whole payload decides: exactly "00" reports absent and "01" present; any other reply
        // returns false with no report.
        String isCardExist = Util.byteArray2Hex(response.copyBytes(0, response.length()));
        boolean cardIsExist = false;
        if (isCardExist.equals("00")) {
            cardIsExist = false;
            qposService.reportCardExist(cardIsExist);
            return false;
        } else if (isCardExist.equals("01")) {
            cardIsExist = true;
            qposService.reportCardExist(cardIsExist);
            return true;
        }
        return false;
    }

    protected void setManagementKey(Vpos pos, String pinData) {
        PosResponse response = requestRsaKeyData(pos, pinData);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        boolean Mangementflag = false;
        // Only the sub-code matters; the payload is ignored.
        if (response.getCmdSubCode() == 0x00) Mangementflag = true;
        else Mangementflag = false;

        qposService.notifySetManagementKey(Mangementflag);
    }

    protected void posSelfTest(Vpos pos, int timeout, int paras) {
        PosResponse response = requestTestSelf(pos, timeout, paras);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("result =" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        String data = "";
        // On success the payload, if any, goes out as hex; on failure false goes out with an empty
        // string.
        if (response.getCmdSubCode() == 0x00) {
            if (response.length() > 0) {
                data = Util.byteArray2Hex(response.copyBytes(0, response.length()));
            }
            qposService.reportTestSelfCommandResult(true, data);
        } else {
            qposService.reportTestSelfCommandResult(false, data);
        }
    }

    protected void initMode(Vpos pos, String paras) {
        // First of a three-step chain: this packet, then initModeSecondStep, then
        // initModeFinalStep, each started only on sub-code 0x00.
        PosResponse response = sendPacketAndReceive(20, pos, paras);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("result =" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        // A non-zero sub-code at any step reports false once and stops the chain.
        if (response.getCmdSubCode() == 0x00) {
            initModeSecondStep(pos, " 2003AA998871");
        } else {
            qposService.reportInitModeResult(false);
        }
    }

    protected void initModeSecondStep(Vpos pos, String paras) {
        PosCommand command = null;
        PosResponse response = null;
        // Sends 0x33/0x20 with 0x14 (20) as its timeout and waits the same 20 for the reply.
        command = new PosCommand(0x33, 0x20, 0x14, Util.HexStringToByteArray(paras));
        pos.sendCommand(command);
        response = pos.receiveResponse(0x14);
        boolean success = qposService.checkCmdId(response);
        // A failed check here or in the final step returns without reportInitModeResult, so the
        // caller gets no result for the chain.
        if (!success) return;

        Tip.i("result =" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        if (response.getCmdSubCode() == 0x00) {
            initModeFinalStep(pos, "2003");
        } else {
            qposService.reportInitModeResult(false);
        }
    }

    protected void initModeFinalStep(Vpos pos, String paras) {
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x33, 0x21, 0x14, Util.HexStringToByteArray(paras));
        pos.sendCommand(command);
        response = pos.receiveResponse(0x14);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("result =" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        if (response.getCmdSubCode() == 0x00) {
            qposService.reportInitModeResult(true);
        } else {
            qposService.reportInitModeResult(false);
        }
    }

    protected PosResponse sendPacketAndReceive(int timeout, Vpos pos, String paras) {
        PosCommand command = null;
        PosResponse response = null;
        // Shared by initMode and the D20 helpers: any hex parameter string goes out under
        // 0x20/0x80, and one timeout serves both the command and the wait.
        command = new PosCommand(0x20, 0x80, timeout, Util.HexStringToByteArray(paras));
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        return response;
    }

    protected void requestPinStart(Vpos pos, int timeout) {
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x17, 0xB0, timeout);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("request pin result =" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        List<String> list = new ArrayList<>();
        if (response.getCmdSubCode() == 0x00) {
            if (response.length() > 0) {
                // The first byte is a count, and each of the next count bytes becomes a
                // two-character hex string. Example: 03 0A 0B 0C gives ["0A","0B","0C"].
                int len = response.getByte(0);
                Tip.d("len = " + len);
                for (int i = 1; i < len + 1; i++) {
                    list.add(Util.byteArray2Hex(response.copyBytes(i, 1)));
                }
            }
            qposService.reportPinStartResult(list);
        } else {
            // A non-zero sub-code still reports, with an empty list.
            qposService.reportPinStartResult(list);
        }
    }

    protected void getPin(Vpos pos, String updateFirmwareStr, int timeout) {
        PosCommand command = new PosCommand(0x17, 0xB2, timeout, Util.HexStringToByteArray(updateFirmwareStr));
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        // While the reply's delay byte is 0x53, its first byte goes to notifyGetPinInputResult and
        // 0x22/0x00 requests the next reply with a 30 wait; the loop runs before checkCmdId.
        while (response.getDelay() == 0x53) {
            Tip.d("commid = 53");
            if (response.length() > 0) {
                int len = response.getByte(0);
                Tip.d("commid get pin = " + encryptedData + " len = " + len);

                qposService.notifyGetPinInputResult(len);
            }
            command = new PosCommand(0x22, 0x00, 0x00, 0x0f);
            pos.sendCommand(command);
            response = pos.receiveResponse(30);
            Tip.d("commid 222= " + response.getDelay());
        }

        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Hashtable<String, String> hashtable = new Hashtable<>();
        if (response.getCmdSubCode() == 0x00) {
            // From offset 2: two bytes are read and discarded, then a length-prefixed KSN and a
            // length-prefixed PIN block. Example: with a 10-byte KSN its length sits at index 4,
            // the KSN at 5 to 14, and the block length at 15.
            int index = 2;
            Util.byteArrayToInt(response.copyBytes(index, 2));
            index += 2;
            int pinKsnLen = response.getByte(index++);
            String pinKsn = Util.byteArray2Hex(response.copyBytes(index, pinKsnLen));
            index += pinKsnLen;
            int pinBlockLen = response.getByte(index++);
            String pinBlock = Util.byteArray2Hex(response.copyBytes(index, pinBlockLen));
            index += pinBlockLen;

            hashtable.put("pinKsn", pinKsn);
            hashtable.put("pinBlock", pinBlock);

            qposService.notifyGetPinResult(hashtable);
        } else if (response.getCmdSubCode() == 0x08) {
            qposService.notifyGetPinResult(null);
        } else {
            qposService.notifyGetPinResult(null);
        }
    }

    protected void pinMapSync(Vpos pos, int timeout, String datas) {
        // While a trade is waiting for its PIN, the same keypad command is diverted to
        // getTradePin.
        if (waitingTradePin) {
            getTradePin(pos, timeout, datas);
            return;
        }
        PosCommand command = null;
        PosResponse response = null;
        // Starts true and turns false as soon as any 0x53 progress reply arrives; it is reported
        // with the final result.
        boolean isNeedPin = true;
        byte[] paras = Util.HexStringToByteArray(datas);
        command = new PosCommand(0x17, 0xB1, timeout, paras);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        String result = "";
        while (response.getDelay() == 0x53) {
            Tip.d("commid = 53");
            isNeedPin = false;
            if (response.length() > 0) {
                // Progress replies here carry the length at byte 1 and data from byte 2, unlike
                // getPin and getTradePin. Example: xx 02 31 32 reports "3132".
                int len = response.getByte(1);
                result = Util.byteArray2Hex(response.copyBytes(2, len));
                Tip.d("commid get pin = " + result + " len = " + len);
                qposService.notifyKeyboardInputResult(result);
            }
            command = new PosCommand(0x22, 0x00, 0x00, 0x0f);
            pos.sendCommand(command);
            response = pos.receiveResponse(30);
            Tip.d("commid 222= " + response.getDelay());
        }
        success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("request pin result =" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        if (response.getCmdSubCode() == 0x00) {
            // Success needs sub-code 0x00 and a payload of exactly the single byte 0x0E; anything
            // else reports false.
            if (Util.byteArray2Hex(response.copyBytes(0, response.length())).equals("0E")) {
                qposService.reportPinMapSyncResult(true, isNeedPin);
            } else {
                qposService.reportPinMapSyncResult(false, isNeedPin);
            }

        } else {
            qposService.reportPinMapSyncResult(false, isNeedPin);
        }
    }

    protected void getTradePin(Vpos pos, int timeout, String datas) {
        PosCommand command = null;
        PosResponse response = null;
        byte[] paras = Util.HexStringToByteArray(datas);
        // Same 0x17/0xB1 exchange as pinMapSync, but the final reply is kept for the waiting trade
        // instead of being reported.
        command = new PosCommand(0x17, 0xB1, timeout, paras);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        while (response.getDelay() == 0x53) {
            if (response.length() > 0) {
                int len = response.getByte(0);
                Tip.d("len = " + len);
                qposService.notifyGetPinInputResult(len);
            }
            command = new PosCommand(0x22, 0x00, 0x00, 0x0f);
            pos.sendCommand(command);
            response = pos.receiveResponse(30);
            Tip.d("commid 222= " + response.getDelay());
        }
        // On a failed check the flags are left as they are, so a waiting trade keeps waiting.
        success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("request trade pin result =" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        // Publishes only if a trade is still waiting; the response is stored before the ready flag
        // is set.
        if (waitingTradePin) {
            tradePinResponse = response;
            waitingTradePin = false;
            tradePinReady = true;
        }
    }

    protected void sendTestCommand(Vpos pos, int timeout, int paras) {
        PosResponse response = requestTestCommand(pos, timeout, paras);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("result =" + Util.byteArray2Hex(response.copyBytes(0, response.length())));

        String data = "";
        if (response.getCmdSubCode() == 0x00) {
            if (response.length() > 0) {
                // paras picks how a non-empty reply is read: 0x09 reports the payload as hex, 0x10
                // a count-prefixed byte list through reportPinStartResult, 0xA0 to 0xA3 true only
                // for the single byte 0x0E, and any other value true with empty data.
                if (paras == 0x09) {
                    data = Util.byteArray2Hex(response.copyBytes(0, response.length()));
                    qposService.reportTestCommandResult(true, data);
                } else if (paras == 0x10) {
                    List<String> list = new ArrayList<>();
                    int len = response.getByte(0);
                    Tip.d("len = " + len);
                    for (int i = 1; i < len + 1; i++) {
                        list.add(Util.byteArray2Hex(response.copyBytes(i, 1)));
                    }
                    qposService.reportPinStartResult(list);
                } else if (paras == 0xa0 || paras == 0xa1 || paras == 0xa2 || paras == 0xa3) {
                    if (Util.byteArray2Hex(response.copyBytes(0, response.length())).equals("0E")) {
                        qposService.reportTestCommandResult(true, data);
                    } else {
                        qposService.reportTestCommandResult(false, data);
                    }
                } else {
                    qposService.reportTestCommandResult(true, data);
                }
            } else {
                // An empty payload with sub-code 0x00 reports true for every paras.
                qposService.reportTestCommandResult(true, data);
            }

        } else {
            qposService.reportTestCommandResult(false, data);
        }
    }

    protected void getPosId(Vpos pos, int timeout) {
        PosResponse response = requestPosId(pos, timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.d("pos id : " + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        int countLen = response.length();

        int index = 0;
        // Fixed fields come first: PSAM id and POS id as hex, then merchant id and vendor code as
        // text, each after its own length byte.
        int psamIdLen = response.getByte(index++);
        String psamId = Util.byteArray2Hex(response.copyBytes(index, psamIdLen));
        index += psamIdLen;

        int posIdLen = response.getByte(index++);
        String posId = Util.byteArray2Hex(response.copyBytes(index, posIdLen));
        index += posIdLen;

        String merchantId = "";
        String vendorCode = "";
        String deviceNumber = "";
        String psamNo = "";
        int merchantIdLen = response.getByte(index++);
        merchantId = new String(response.copyBytes(index, merchantIdLen));
        index += merchantIdLen;

        int vendorCodeLen = response.getByte(index++);
        vendorCode = new String(response.copyBytes(index, vendorCodeLen));
        index += vendorCodeLen;
        // Optional groups follow, each read only if bytes remain, so a shorter reply leaves later
        // fields empty; device number and PSAM number are read together.
        if (index < countLen) {
            int deviceNumberLen = response.getByte(index++);
            deviceNumber = new String(response.copyBytes(index, deviceNumberLen));
            index += deviceNumberLen;

            int psamNoLen = response.getByte(index++);
            psamNo = new String(response.copyBytes(index, psamNoLen));
            index += psamNoLen;
        }

        String csn = "";
        if (index < countLen) {
            int csnLen = response.getByte(index++);
            csn = Util.byteArray2Hex(response.copyBytes(index, csnLen));
            index += csnLen;
        }

        String tmk0Status = "";
        String tmk1Status = "";
        String tmk2Status = "";
        String tmk3Status = "";
        String tmk4Status = "";
        // The five TMK statuses form one group behind a single check, all read or none.
        if (index < countLen) {
            int tmk0Len = response.getByte(index++);
            tmk0Status = Util.byteArray2Hex(response.copyBytes(index, tmk0Len));
            index += tmk0Len;

            int tmk1Len = response.getByte(index++);
            tmk1Status = Util.byteArray2Hex(response.copyBytes(index, tmk1Len));
            index += tmk1Len;

            int tmk2Len = response.getByte(index++);
            tmk2Status = Util.byteArray2Hex(response.copyBytes(index, tmk2Len));
            index += tmk2Len;

            int tmk3Len = response.getByte(index++);
            tmk3Status = Util.byteArray2Hex(response.copyBytes(index, tmk3Len));
            index += tmk3Len;

            int tmk4Len = response.getByte(index++);
            tmk4Status = Util.byteArray2Hex(response.copyBytes(index, tmk4Len));
            index += tmk4Len;
        }

        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = response.getByte(index++);
            keyboardflag = Util.byteArray2Hex(response.copyBytes(index, keyboardflaglen));
            // "00" becomes "false"; any other value, including a multi-byte one, becomes "true".
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }

        String mac = "";
        // Any exception in this block is swallowed, and parsing goes on to the NFC id from
        // wherever index stopped.
        try {
            if (index < countLen) {
                int maclen = response.getByte(index++);
                mac = Util.byteArray2Hex(response.copyBytes(index, maclen));
                index += maclen;
                if (mac.length() != 0) {
                    // Reformats the MAC hex into colon-separated pairs in reverse byte order; the
                    // buffer fits exactly 12 hex characters plus 5 colons.
                    byte[] macarr = mac.getBytes();
                    int macarrlen = macarr.length;
                    byte[] macsrc = new byte[macarrlen + 5];

                    // Each pass copies one two-character pair from the end, keeping the pair's own
                    // order. Example: "001122334455" becomes "55:44:33:22:11:00".
                    for (int i = macarrlen - 1, macIndex = 0; i >= 0; i--) {
                        macsrc[macIndex + 1] = macarr[i];
                        macsrc[macIndex] = macarr[--i];
                        macIndex += 2;
                        if (i == 0) {
                        } else {
                            macsrc[macIndex++] = ':';
                        }
                    }
                    mac = new String(macsrc);
                }
            }
        } catch (Exception e) {
        }

        String nfcID = "";
        if (index < countLen) {
            int nfcIDlen = response.getByte(index++);
            nfcID = Util.byteArray2Hex(response.copyBytes(index, nfcIDlen));
            index += nfcIDlen;

        }

        Hashtable<String, String> ksnDict = new Hashtable<>();

        ksnDict.put("posId", posId);
        ksnDict.put("psamId", psamId);
        ksnDict.put("merchantId", merchantId);
        ksnDict.put("vendorCode", vendorCode);
        ksnDict.put("deviceNumber", deviceNumber);
        ksnDict.put("psamNo", psamNo);
        ksnDict.put("csn", csn);

        ksnDict.put("tmk0Status", tmk0Status);
        ksnDict.put("tmk1Status", tmk1Status);
        ksnDict.put("tmk2Status", tmk2Status);
        ksnDict.put("tmk3Status", tmk3Status);
        ksnDict.put("tmk4Status", tmk4Status);

        ksnDict.put("isKeyboard", keyboardflag);
        ksnDict.put("macAddress", mac);
        ksnDict.put("nfcID", nfcID);

        qposService.reportIdResult(ksnDict);
    }

    /**
     * Same parse as getPosId up to the keyboard flag, but the table is returned instead of
     * reported, and no MAC or NFC id is read.
     */
    protected Hashtable<String, String> getQposIdInfo(Vpos pos, int timeout) {
        Hashtable<String, String> ksnDict = new Hashtable<>();
        PosResponse response = requestPosId(pos, timeout);
        boolean success = qposService.checkCmdId(response);
        // A failed check returns an empty table, never null.
        if (!success) return ksnDict;

        Tip.d("pos id : " + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        int countLen = response.length();

        int index = 0;
        int psamIdLen = response.getByte(index++);
        String psamId = Util.byteArray2Hex(response.copyBytes(index, psamIdLen));
        index += psamIdLen;

        int posIdLen = response.getByte(index++);
        String posId = Util.byteArray2Hex(response.copyBytes(index, posIdLen));
        index += posIdLen;

        String merchantId = "";
        String vendorCode = "";
        String deviceNumber = "";
        String psamNo = "";
        int merchantIdLen = response.getByte(index++);
        merchantId = new String(response.copyBytes(index, merchantIdLen));
        index += merchantIdLen;

        int vendorCodeLen = response.getByte(index++);
        vendorCode = new String(response.copyBytes(index, vendorCodeLen));
        index += vendorCodeLen;
        if (index < countLen) {
            int deviceNumberLen = response.getByte(index++);
            deviceNumber = new String(response.copyBytes(index, deviceNumberLen));
            index += deviceNumberLen;

            int psamNoLen = response.getByte(index++);
            psamNo = new String(response.copyBytes(index, psamNoLen));
            index += psamNoLen;
        }

        String csn = "";
        if (index < countLen) {
            int csnLen = response.getByte(index++);
            csn = Util.byteArray2Hex(response.copyBytes(index, csnLen));
            index += csnLen;
        }

        String tmk0Status = "";
        String tmk1Status = "";
        String tmk2Status = "";
        String tmk3Status = "";
        String tmk4Status = "";
        if (index < countLen) {
            int tmk0Len = response.getByte(index++);
            tmk0Status = Util.byteArray2Hex(response.copyBytes(index, tmk0Len));
            index += tmk0Len;

            int tmk1Len = response.getByte(index++);
            tmk1Status = Util.byteArray2Hex(response.copyBytes(index, tmk1Len));
            index += tmk1Len;

            int tmk2Len = response.getByte(index++);
            tmk2Status = Util.byteArray2Hex(response.copyBytes(index, tmk2Len));
            index += tmk2Len;

            int tmk3Len = response.getByte(index++);
            tmk3Status = Util.byteArray2Hex(response.copyBytes(index, tmk3Len));
            index += tmk3Len;

            int tmk4Len = response.getByte(index++);
            tmk4Status = Util.byteArray2Hex(response.copyBytes(index, tmk4Len));
            index += tmk4Len;
        }

        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = response.getByte(index++);
            keyboardflag = Util.byteArray2Hex(response.copyBytes(index, keyboardflaglen));
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }

        ksnDict.put("posId", posId);
        ksnDict.put("psamId", psamId);
        ksnDict.put("merchantId", merchantId);
        ksnDict.put("vendorCode", vendorCode);
        ksnDict.put("deviceNumber", deviceNumber);
        ksnDict.put("psamNo", psamNo);
        ksnDict.put("csn", csn);

        ksnDict.put("tmk0Status", tmk0Status);
        ksnDict.put("tmk1Status", tmk1Status);
        ksnDict.put("tmk2Status", tmk2Status);
        ksnDict.put("tmk3Status", tmk3Status);
        ksnDict.put("tmk4Status", tmk4Status);

        ksnDict.put("isKeyboard", keyboardflag);
        return ksnDict;
    }

    protected void getQposKsn(Vpos pos) {
        PosResponse response = requestKsn(pos);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.d("ksn : " + Util.byteArray2Hex(response.copyBytes(0, response.length())));

        int index = 0;
        // Four length-prefixed hex fields in fixed order: uid, track KSN, EMV KSN, PIN KSN; none
        // of them is optional.
        int uidLen = response.getByte(index++);
        String uid = Util.byteArray2Hex(response.copyBytes(index, uidLen));
        index += uidLen;

        int trackKsnLen = response.getByte(index++);
        String trackKsn = Util.byteArray2Hex(response.copyBytes(index, trackKsnLen));
        index += trackKsnLen;

        int emvKsnLen = response.getByte(index++);
        String emvKsn = Util.byteArray2Hex(response.copyBytes(index, emvKsnLen));
        index += emvKsnLen;

        int pinKsnLen = response.getByte(index++);
        String pinKsn = Util.byteArray2Hex(response.copyBytes(index, pinKsnLen));
        index += pinKsnLen;

        Hashtable<String, String> ksnDict = new Hashtable<>();
        ksnDict.put("pinKsn", pinKsn);
        ksnDict.put("trackKsn", trackKsn);
        ksnDict.put("emvKsn", emvKsn);
        ksnDict.put("uid", uid);

        qposService.reportKsn(ksnDict);
    }

    protected PosResponse sendGenerateSessionKeys(Vpos pos, String keyType, String grounp, String rsaRegin, String rsaN, String rsaE) {
        String order = "00";                     //order
        // The region length is one byte in hex, padded to an even digit count. Example: a
        // 10-character hex region gives 5, written "05".
        String rsaReginLen = Integer.toHexString(rsaRegin.length() / 2);
        if (rsaReginLen.length() % 2 != 0) {
            rsaReginLen = "0" + rsaReginLen;
        }
        String rsaNLen = Integer.toHexString(rsaN.length() / 2);
        // Modulus and exponent lengths are padded to four hex digits: a 256-byte modulus gives
        // "0100" and a 3-byte exponent "0003".
        if (rsaNLen.length() == 1) {
            rsaNLen = "000" + rsaNLen;
        } else if (rsaNLen.length() == 2) {
            rsaNLen = "00" + rsaNLen;
        } else if (rsaNLen.length() == 3) {
            rsaNLen = "0" + rsaNLen;
        }
        String rsaELen = Integer.toHexString(rsaE.length() / 2);
        if (rsaELen.length() == 1) {
            rsaELen = "000" + rsaELen;
        } else if (rsaELen.length() == 2) {
            rsaELen = "00" + rsaELen;
        } else if (rsaELen.length() == 3) {
            rsaELen = "0" + rsaELen;
        }

        String keyLen = "";
        if (grounp.equals("0A")) {
            keyLen = "18";
        }
        String paras = "";
        // With all three RSA parts empty, five zero bytes fill the three length fields (1 + 2 + 2
        // bytes), so the reader sees zero-length parts.
        if (rsaRegin.equals("") && rsaN.equals("") && rsaE.equals("")) {
            paras = order + keyType + "0A18" + "0000000000";
        } else {
            paras = order + keyType + "0A18" + rsaReginLen + rsaRegin +
                    rsaNLen + rsaN + rsaELen + rsaE;
        }

        byte[] parasArr = Util.HexStringToByteArray(paras);
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x10, 0xF3, 0x0A, parasArr);
        pos.sendCommand(command);
        response = pos.receiveResponse(5);
        return response;
    }

    /**
     * enPinKey and enPinKcvKey carry the first generateSessionKey round over to the second, where
     * they are reported together with the data key.
     */
    private String enPinKey;
    private String enDataCardKey;
    private String enPinKcvKey;
    private String enKcvDataCardKey;
    private String rsaRegionString;
    private String enKeyBuffer;

    {
        enPinKey = "";
        enDataCardKey = "";
        enPinKcvKey = "";
        enKcvDataCardKey = "";
        rsaRegionString = "";
        enKeyBuffer = "";
    }

    protected void generateSessionKey(Vpos pos, String keyType, String grounp, String rsaRegin, String rsaN, String rsaE) throws Exception {
        PosResponse response = sendGenerateSessionKeys(pos, keyType, grounp, rsaRegin, rsaN, rsaE);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("rsa:" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        Util.byteArray2Hex(response.copyBytes(0, response.length()));

        int index = 0;
        // Reply layout: 1-byte region length and region text, 2-byte modulus length and modulus,
        // 2-byte exponent length and exponent, then 1-byte lengths for the key data and for its
        // check value.
        if (response.getCmdSubCode() == 0) {
            int rsaReginLen = response.getByte(index++);
            String rsaReginString = Util.byteArray2Hex(response.copyBytes(index, rsaReginLen));
            rsaReginString = Util.convertHexToString(rsaReginString);

            Tip.i("rsaReginString:" + rsaReginString);
            rsaRegionString = rsaReginString;
            index += rsaReginLen;

            // copyBytes(index++, 2) together with the extra index++ steps over both length bytes.
            // Example: bytes 01 00 give nLen 256.
            String keyNLen = Util.byteArray2Hex(response.copyBytes(index++, 2));
            int nLen = Integer.parseInt(keyNLen, 16);
            index++;

            String nData = Util.byteArray2Hex(response.copyBytes(index, nLen));
            index += nLen;

            String keyELen = Util.byteArray2Hex(response.copyBytes(index++, 2));
            int eLen = Integer.parseInt(keyELen, 16);
            index++;

            String eData = Util.byteArray2Hex(response.copyBytes(index, eLen));
            index += eLen;

            RSAPublicKey pubKey = getPublicKey(nData, eData);

            // The key data length is read here through byteToInt, while the earlier lengths are
            // read as plain bytes.
            byte pDataLenByte = response.getByte(index++);
            int pDataLen = Util.byteToInt(pDataLenByte);
            String pData = Util.byteArray2Hex(response.copyBytes(index, pDataLen));

            // The unqualified call resolves to this class's own BouncyCastle desDecrypt, which
            // throws instead of returning null; the result is then RSA-OAEP encrypted under the
            // modulus and exponent just received.
            byte[] dp = desDecrypt(desKey, Util.HexStringToByteArray(pData));
            pData = Util.byteArray2Hex(dp);
            Tip.i("pdata:====" + pData);
            pData = rsaEncrypt(pubKey, pData);

            Tip.d("enpda:==========" + pData);

            index += pDataLen;

            byte pKcvLenByte = response.getByte(index++);
            int pKcvLen = Util.byteToInt(pKcvLenByte);
            String pKcvData = Util.byteArray2Hex(response.copyBytes(index, pKcvLen));

            index += pKcvLen;

            // first round keeps the PIN key and requests the data key next
            if (qposService.getGenerateSessionFlag())
            {
                enPinKey = pData;
                enPinKcvKey = pKcvData;
                // Sets the pending callback, waits 100 ms and calls generateSessionKeys again;
                // that round takes the else branch once getGenerateSessionFlag returns false.
                qposService.setPendingCallback("onQposGenerateSessionKeysResult");
                try {
                    Thread.sleep(100);
                    qposService.generateSessionKeys();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                enDataCardKey = pData;
                enKcvDataCardKey = pKcvData;
                Hashtable<String, String> table = new Hashtable<>();
                // rsaReginLen is the region's byte count, reported as decimal text.
                table.put("rsaReginLen", rsaReginLen + "");
                table.put("rsaReginString", rsaReginString);
                table.put("enPinKey", enPinKey);
                table.put("enPinKcvKey", enPinKcvKey);
                table.put("enDataCardKey", enDataCardKey);
                table.put("enKcvDataCardKey", enKcvDataCardKey);
                qposService.notifySessionKeysResult(table);
            }
        } else {
            qposService.notifySessionKeysResult(null);
        }
    }

    /**
     * Decrypts with BouncyCastle DES/ECB without padding, so input must be whole 8-byte blocks;
     * otherwise the exception goes to the caller.
     */
    public static byte[] desDecrypt(byte[] keyBytes, byte[] input)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException, ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        // 准备密钥
        SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");

        // 初始化
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, key);

        // 解密数据
        byte[] plainText = new byte[cipher.getOutputSize(input.length)];
        int ptLength = cipher.update(input, 0, input.length, plainText, 0);
        ptLength += cipher.doFinal(plainText, ptLength);
        // Returns the whole buffer sized by getOutputSize, not trimmed to ptLength.
        return plainText;

    }

    protected String rsaEncrypt(RSAPublicKey key, String data) throws Exception {
        // Adds the provider on every call; addProvider changes nothing and returns -1 once it is
        // installed.
        Security.addProvider(new BouncyCastleProvider());
        byte[] input = Util.HexStringToByteArray(data);
        // OAEP with SHA-1 limits the input to the modulus size minus 42 bytes, for example 214
        // bytes under a 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] cipherText = cipher.doFinal(input);
        return Util.byteArray2Hex(cipherText);
    }

    private RSAPublicKey getPublicKey(String modulus, String publicExponent) {
        // Both values are parsed as unsigned hex; a spec the factory rejects leaves publicKey
        // null, and rsaEncrypt then throws at init.
        BigInteger m = new BigInteger(modulus, 16);
        BigInteger e = new BigInteger(publicExponent, 16);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
        RSAPublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return publicKey;
    }

    protected void updateRsaKeys(Vpos pos, String keyType, String grounp, String rsaRegin, String rsaN, String rsaE) {
        PosResponse response = sendGenerateSessionKeys(pos, keyType, grounp, rsaRegin, rsaN, rsaE);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.i("rsa:" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        Util.byteArray2Hex(response.copyBytes(0, response.length()));
        // Same request as a session-key round, but only the sub-code is read.
        if (response.getCmdSubCode() == 0) {
            qposService.onUpdateRsaKeysResult(true);
        } else {
            qposService.onUpdateRsaKeysResult(false);
        }
    }

    protected void getPosInfo(Vpos pos) {
        PosResponse response = requestDeviceInfo(pos);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.d("device info : " + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        int countLen = response.length();
        int index = 0;
        // Required fields in order: bootloader, firmware and hardware version as text, battery
        // voltage as an integer in mV, then charging, USB and three track-support flags; each flag
        // is "false" only for "00".
        int bootloaderVersionLen = response.getByte(index++);
        String bootloaderVersion = new String(response.copyBytes(index, bootloaderVersionLen));
        index += bootloaderVersionLen;

        int firmwareVersionLen = response.getByte(index++);
        String firmwareVersion = new String(response.copyBytes(index, firmwareVersionLen));
        index += firmwareVersionLen;

        int hardwareVersionLen = response.getByte(index++);
        String hardwareVersion = new String(response.copyBytes(index, hardwareVersionLen));
        String SUB = "";
        index += hardwareVersionLen;

        int batteryLevelLen = response.getByte(index++);
        Tip.d("batteryLevelLen:" + batteryLevelLen);
        String batteryLevel = Util.byteArrayToInt(response.copyBytes(index, batteryLevelLen)) + " mV";
        index += batteryLevelLen;

        int isChargingLen = response.getByte(index++);
        String isCharging = Util.byteArray2Hex(response.copyBytes(index, isChargingLen));
        if ("00".equals(isCharging)) {
            isCharging = "false";
        } else {
            isCharging = "true";
        }
        index += isChargingLen;

        int isUsbConnectedLen = response.getByte(index++);
        String isUsbConnected = Util.byteArray2Hex(response.copyBytes(index, isUsbConnectedLen));
        if ("00".equals(isUsbConnected)) {
            isUsbConnected = "false";
        } else {
            isUsbConnected = "true";
        }
        index += isUsbConnectedLen;

        int isSupportedTrack1Len = response.getByte(index++);
        String isSupportedTrack1 = Util.byteArray2Hex(response.copyBytes(index, isSupportedTrack1Len));
        if ("00".equals(isSupportedTrack1)) {
            isSupportedTrack1 = "false";
        } else {
            isSupportedTrack1 = "true";
        }
        index += isSupportedTrack1Len;

        int isSupportedTrack2Len = response.getByte(index++);
        String isSupportedTrack2 = Util.byteArray2Hex(response.copyBytes(index, isSupportedTrack2Len));
        if ("00".equals(isSupportedTrack2)) {
            isSupportedTrack2 = "false";
        } else {
            isSupportedTrack2 = "true";
        }
        index += isSupportedTrack2Len;

        int isSupportedTrack3Len = response.getByte(index++);
        String isSupportedTrack3 = Util.byteArray2Hex(response.copyBytes(index, isSupportedTrack3Len));
        if ("00".equals(isSupportedTrack3)) {
            isSupportedTrack3 = "false";
        } else {
            isSupportedTrack3 = "true";
        }
        index += isSupportedTrack3Len;

        String dataEncryptionMode = "";
        // From here on every field is optional and read only while bytes remain.
        if (index < countLen) {
            int dataEncryptionModeLen = response.getByte(index++);
            dataEncryptionMode = Util.byteArray2Hex(response.copyBytes(index, dataEncryptionModeLen));
            index += dataEncryptionModeLen;
        }
        Tip.w("dataEncryptionMode: " + dataEncryptionMode);

        String updateWorkKeyFlag = "";
        if (index < countLen) {
            int updateWorkKeyFlagLen = response.getByte(index++);
            updateWorkKeyFlag = Util.byteArray2Hex(response.copyBytes(index, updateWorkKeyFlagLen));
            if ("00".equals(updateWorkKeyFlag)) {
                updateWorkKeyFlag = "false";
            } else {
                updateWorkKeyFlag = "true";
            }
            index += updateWorkKeyFlagLen;
        }

        String keyboardflag = "";
        if (index < countLen) {
            int keyboardflaglen = response.getByte(index++);
            keyboardflag = Util.byteArray2Hex(response.copyBytes(index, keyboardflaglen));
            if ("00".equals(keyboardflag)) {
                keyboardflag = "false";
            } else {
                keyboardflag = "true";
            }
            index += keyboardflaglen;
        }

        String batteryPercentage = "";
        if (index < countLen) {
            int batteryPercentagelen = response.getByte(index++);
            byte[] typeb = response.copyBytes(index, batteryPercentagelen);
            // Only the first byte is used and clamped to 0..100; a byte of 0x80 or more is
            // negative in Java and so becomes 0.
            int temp = typeb[0];
            if (temp > 100) {
                temp = 100;
            } else if (temp < 0) {
                temp = 0;
            }
            batteryPercentage = String.valueOf(temp);
            batteryPercentage += "%";
            index += batteryPercentagelen;
        }

        //add pci hardware version info
        String PCI_hardwareVersion = "";
        if (index < countLen) {
            int PCI_hardwareVersionLen = response.getByte(index++);
            PCI_hardwareVersion = Util.byteArray2Hex(response.copyBytes(index, PCI_hardwareVersionLen));
            // The PCI version strings arrive as ASCII bytes and are turned from hex back into
            // text.
            PCI_hardwareVersion = Util.convertHexToString(PCI_hardwareVersion);
            index += PCI_hardwareVersionLen;
        }
        //add pci firmware version info
        String PCI_firmwareVersion = "";
        if (index < countLen) {
            int PCI_firmwareVersionLen = response.getByte(index++);
            PCI_firmwareVersion = Util.byteArray2Hex(response.copyBytes(index, PCI_firmwareVersionLen));
            PCI_firmwareVersion = Util.convertHexToString(PCI_firmwareVersion);
            index += PCI_firmwareVersionLen;
        }
        //add compile time info
        String compileTime = "";
        if (index < countLen) {
            int compileTimeLen = response.getByte(index++);
            byte[] bytes = response.copyBytes(index, compileTimeLen);
            compileTime = new String(bytes);
            index += compileTimeLen;
        }

        Hashtable<String, String> deviceInfoData = new Hashtable<>();
        deviceInfoData.put("isSupportedTrack1", isSupportedTrack1);
        deviceInfoData.put("isSupportedTrack2", isSupportedTrack2);
        deviceInfoData.put("isSupportedTrack3", isSupportedTrack3);
        deviceInfoData.put("bootloaderVersion", bootloaderVersion);
        deviceInfoData.put("firmwareVersion", firmwareVersion);
        deviceInfoData.put("isUsbConnected", isUsbConnected);
        deviceInfoData.put("isCharging", isCharging);
        deviceInfoData.put("batteryLevel", batteryLevel);
        // Voltage carries the same value as batteryLevel under a second key.
        deviceInfoData.put("Voltage", batteryLevel);
        deviceInfoData.put("hardwareVersion", hardwareVersion);
        deviceInfoData.put("SUB", SUB);
        deviceInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
        deviceInfoData.put("isKeyboard", keyboardflag);
        deviceInfoData.put("batteryPercentage", batteryPercentage);
        deviceInfoData.put("PCI_hardwareVersion", PCI_hardwareVersion);
        deviceInfoData.put("PCI_firmwareVersion", PCI_firmwareVersion);
        deviceInfoData.put("compileTime", compileTime);


        qposService.notifyDeviceInfo(deviceInfoData);
    }

    protected void setBuzzerTime(Vpos pos, int paras) {
        PosResponse response = requestBuzzerTime(pos, paras);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        if (response.getCmdSubCode() == 0x00) {
            qposService.notifySetBuzzerTimeResult(true);
        } else {
            qposService.notifySetBuzzerTimeResult(false);
        }
    }

    protected void setBuzzerStatus(Vpos pos, int paras) {
        PosResponse response = requestBuzzerStatus(pos, paras);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        if (response.getCmdSubCode() == 0x00) {
            qposService.notifySetBuzzerStatusResult(true);
        } else {
            qposService.notifySetBuzzerStatusResult(false);
        }
    }

    protected void getBuzzerStatus(Vpos pos) {
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x23, 0x11, 0x14);
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0A);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        Tip.d("buzzer===" + Util.byteArray2Hex(response.copyBytes(0, response.length())));
        if (response.getCmdSubCode() == 0) {
            qposService.notifyGetBuzzerStatusResult(Util.byteArray2Hex(response.copyBytes(0, response.length())));
        } else {
            qposService.notifyGetBuzzerStatusResult(null);
        }
    }

    protected void setBuzzer(Vpos pos, int paras) {
        PosResponse response = requestBuzzer(pos, paras);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        byte id = response.getDelay();
        Tip.d("-->uc.length" + response.length());
        boolean flag = false;
        // Success is read from the delay byte equalling 0x24, not from the sub-code.
        if (id == 0x24) {
            flag = true;
        } else {
            flag = false;
        }

        qposService.notifySetBuzzerResult(flag);
    }

    private PosResponse requestKsn(Vpos pos) {
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x11, 0x40, 0x05);
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);

        return response;
    }

    private PosResponse requestBuzzer(Vpos pos, int paras) {
        PosCommand command = null;
        PosResponse response = null;
        String p = "";
        // The parameter is 00C8 followed by paras in hex; 0 to 9 get a leading zero. Example: 5
        // gives "00C805" and 200 gives "00C8c8".
        if (paras >= 0 && paras < 10) {
            p = "00C80" + Integer.toHexString(paras);
        } else {
            p = "00C8" + Integer.toHexString(paras);
        }
        command = new PosCommand(0x17, 0x90, 0x0a, Util.HexStringToByteArray(p));
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0a);
        return response;
    }

    private PosResponse requestBuzzerTime(Vpos pos, int paras) {
        PosCommand command = null;
        PosResponse response = null;
        // The value is left-padded to 8 hex digits (4 bytes). Example: 300 gives "0000012c".
        String p = Integer.toHexString(paras);
        int len = p.length();
        for (int i = 0; i < 8 - len; i++) {
            p = "0" + p;
        }

        // The command timeout grows with the value as 0x0a + paras, while the wait stays at 0x0a.
        command = new PosCommand(0x17, 0xC0, 0x0a + paras, Util.HexStringToByteArray(p));
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0a);
        return response;
    }

    private PosResponse requestBuzzerStatus(Vpos pos, int paras) {
        PosCommand command = null;
        PosResponse response = null;
        String p = Integer.toHexString(paras);
        // A single hex digit is padded to one byte. Example: 1 gives "01".
        if (p.length() == 1) {
            p = "0" + p;
        }
        command = new PosCommand(0x23, 0x10, 0x0a + paras, Util.HexStringToByteArray(p));
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0a);
        return response;
    }

    private PosResponse requestCardExist(Vpos pos, int timeout) {
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x17, 0x70, timeout);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);

        return response;
    }

    private PosResponse requestTestSelf(Vpos pos, int timeout, int paras) {
        PosCommand command = null;
        PosResponse response = null;
        byte[] paras2 = new byte[1];
        // The int is narrowed to one byte, so only its low 8 bits are sent.
        paras2[0] = (byte) paras;
        command = new PosCommand(0x51, 0x51, timeout, paras2);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);

        return response;
    }

    private PosResponse requestTestCommand(Vpos pos, int timeout, int paras) {
        PosCommand command = null;
        PosResponse response = null;
        byte[] paras2 = new byte[1];
        paras2[0] = (byte) paras;
        command = new PosCommand(0x51, 0x50, timeout, paras2);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);

        return response;
    }

    private PosResponse requestPosId(Vpos pos, int timeout) {
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x10, 0x00, timeout);
        pos.sendCommand(command);
        response = pos.receiveResponse(timeout);

        return response;
    }

    /**
     * Filled by sendTradeLogRequest or sendTradeLogByBatchIdRequest and read by tradeLogOperation
     * right after, so each request and its parse stay paired.
     */
    private String tradeLogNum;
    private String tradeLogFlag;

    {
        tradeLogNum = "";
        tradeLogFlag = "";
    }

    protected void tradeLogOperation(Vpos pos, QPOSService.DoTransactionType type, int paras) {
        PosResponse response = sendTradeLogRequest(pos, type, paras);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        // sendTradeLogRequest has already set tradeLogNum or tradeLogFlag; this branch routes on
        // them.
        if (response.getCmdSubCode() == 0) {
            if (type == QPOSService.DoTransactionType.GetAll) {
                qposService.reportTradeLogNum(tradeLogNum);
            } else if (type == QPOSService.DoTransactionType.GetOne) {
                // An empty flag, from a reply shorter than 11 bytes, reports nothing.
                if (tradeLogFlag != null && tradeLogFlag.length() > 0) {
                    Tip.d("=====2222" + tradeLogFlag);
                    Tip.i("---------------dataOne go0");
                    // The flag routes the record: "00" is parsed as a swipe, "99" as EMV data from
                    // byte 1, "03" or "05" as NFC offline data; any other flag reports null.
                    if (tradeLogFlag.equals("00")) {
                        Tip.i("---------------dataOne 00" + Util.byteArray2Hex(response.getBytes()));
                        QPOSService.DoTradeResult tradeResult = QPOSService.DoTradeResult.MCR;
                        TradeExecutor tradeExecutor = new TradeExecutor(qposService);
                        tradeExecutor.parseEmvCardData(tradeResult, response);
                    } else if (tradeLogFlag.equals("99")) {
                        Tip.i("---------------dataOne 99");
                        DoEmvApp doEmvApp = new DoEmvApp(qposService);
                        doEmvApp.handleOnlineResult(response.copyBytes(1, response.length() - 1));
                        Hashtable<String, String> hashtable = doEmvApp.analysisEmvResult(response.copyBytes(1, response.length() - 1));
                        String iccData = hashtable.get("iccData");
                        Tip.d("icc===" + iccData);
                        String orderId = hashtable.get("tagC");
                        qposService.reportTradeLog(iccData, orderId);
                    } else if (tradeLogFlag.equals("03") || tradeLogFlag.equals("05")) {
                        String ucStr = Util.byteArray2Hex(response.copyBytes(0, response.length()));
                        Tip.d("usstr++++" + ucStr);
                        QPOSService.DoTradeResult tradeResult = QPOSService.DoTradeResult.NFC_OFFLINE;
                        TradeExecutor tradeExecutor = new TradeExecutor(qposService);
                        tradeExecutor.parseEmvCardData(tradeResult, response);
                    } else {
                        qposService.reportTradeLog(null, null);
                    }
                }
            } else if (type == QPOSService.DoTransactionType.ClearOne) {
                qposService.reportDoTradeLog(true);
            } else if (type == QPOSService.DoTransactionType.ClearLast) {
                qposService.reportDoTradeLog(true);
            } else if (type == QPOSService.DoTransactionType.Clear) {
                qposService.reportDoTradeLog(true);
            }
        } else {
            qposService.reportDoTradeLog(false);
        }
    }

    protected void tradeLogOperation(Vpos pos, QPOSService.DoTransactionType type, String paras) {
        // The batch id goes out as the hex of its ASCII text; reportTradeLog later receives that
        // hex, not the text.
        paras = Util.convertAscIIStringToHex(paras);
        PosResponse response = sendTradeLogByBatchIdRequest(pos, type, paras);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        if (response.getCmdSubCode() == 0) {
            if (type == QPOSService.DoTransactionType.ClearOneByBatchID) {
                qposService.reportDoTradeLog(true);
            } else if (type == QPOSService.DoTransactionType.GetOneByBatchID) {
                if (tradeLogFlag != null && tradeLogFlag.length() > 0) {
                    Tip.d("=====2222" + tradeLogFlag);
                    Tip.i("---------------dataOne go0");
                    if (tradeLogFlag.equals("00")) {
                        QPOSService.DoTradeResult tradeResult = QPOSService.DoTradeResult.MCR;
                        TradeExecutor tradeExecutor = new TradeExecutor(qposService);
                        tradeExecutor.parseEmvCardData(tradeResult, response);
                    } else if (tradeLogFlag.equals("99")) {
                        Tip.i("---------------dataOne 99");
                        DoEmvApp doEmvApp = new DoEmvApp(qposService);
                        doEmvApp.handleOnlineResult(response.copyBytes(1, response.length() - 1));
                        Hashtable<String, String> hashtable = doEmvApp.analysisEmvResult(response.copyBytes(1, response.length() - 1));
                        String iccData = hashtable.get("iccData");
                        Tip.d("icc===" + iccData);
                        qposService.reportTradeLog(iccData, paras);
                    } else if (tradeLogFlag.equals("03") || tradeLogFlag.equals("05")) {
                        String ucStr = Util.byteArray2Hex(response.copyBytes(0, response.length()));
                        Tip.d("usstr++++" + ucStr);
                        QPOSService.DoTradeResult tradeResult = QPOSService.DoTradeResult.NFC_OFFLINE;
                        TradeExecutor tradeExecutor = new TradeExecutor(qposService);
                        tradeExecutor.parseEmvCardData(tradeResult, response);
                    } else {
                        qposService.reportTradeLog(null, null);
                    }
                }
            }
        } else {
            qposService.reportDoTradeLog(false);
        }
    }

    private PosResponse sendTradeLogRequest(Vpos pos, QPOSService.DoTransactionType type, int data) {
        PosCommand command = null;
        PosResponse response = null;
        String p = "";
        // Sub-functions: 00 clear, 01 get all, 04 clear last, and 02 or 03 followed by a 4-byte
        // index. Example: index 5 gives "0200000005" and index 200 gives "02000000c8".
        switch (type) {
            case Clear:
                p = "00";
                type = QPOSService.DoTransactionType.Clear;
                break;
            case GetAll:
                p = "01";
                break;
            case GetOne:
                if (data >= 0 && data < 16) {
                    p = "020000000" + Integer.toHexString(data);
                } else if (data >= 16) {
                    p = "02000000" + Integer.toHexString(data);
                }
                lastTradeLogIndex = data;
                type = QPOSService.DoTransactionType.GetOne;
                Tip.d("p: " + p);
                break;
            case ClearOne:
                if (data >= 0 && data < 16) {
                    p = "030000000" + Integer.toHexString(data);
                } else if (data >= 16) {
                    p = "03000000" + Integer.toHexString(data);
                }
                lastTradeLogIndex = data;
                type = QPOSService.DoTransactionType.ClearOne;
                break;
            case ClearLast:
                p = "04";
                type = QPOSService.DoTransactionType.ClearLast;
                break;
            default:
                break;
        }
        command = new PosCommand(0x17, 0xB0, 0x0a, Util.HexStringToByteArray(p));
        pos.sendCommand(command);
        response = pos.receiveResponse(30);
        boolean success = qposService.checkCmdId(response);
        if (!success) return null;

        int index = 0;
        Tip.w("DoTransactionType end");
        if (type == QPOSService.DoTransactionType.GetAll) {
            // GetAll: the count is the second-to-last byte of the whole reply. Example: a reply
            // ending in hex 0712 gives "07".
            tradeLogNum = Util.byteArray2Hex(response.getBytes());
            index = tradeLogNum.length();
            tradeLogNum = tradeLogNum.substring(index - 4, index - 2);
        } else if (type == QPOSService.DoTransactionType.GetOne) {
            tradeLogFlag = Util.byteArray2Hex(response.getBytes());
            // GetOne: the flag is byte 10 of the raw reply (hex characters 20 and 21); shorter
            // replies give an empty flag.
            tradeLogFlag = tradeLogFlag.length() >= 22 ? tradeLogFlag.substring(20, 22) : "";
            Tip.d("dataOne: " + tradeLogFlag);
        }
        return response;
    }

    private PosResponse sendTradeLogByBatchIdRequest(Vpos pos, QPOSService.DoTransactionType type, String data) {
        PosCommand command = null;
        PosResponse response = null;
        // The length byte counts the id's bytes. Example: an 8-character id, 16 hex digits after
        // conversion, gives "08".
        String len = Integer.toHexString(data.length() / 2);
        if (len.length() % 2 == 1) {
            len = "0" + len;
        }

        String p = "";
        switch (type) {
            case ClearOneByBatchID:
                p = "05" + len + data;
                break;
            case GetOneByBatchID:
                p = "06" + len + data;
                break;
            default:
                break;
        }
        command = new PosCommand(0x17, 0xB0, 0x0a, Util.HexStringToByteArray(p));
        pos.sendCommand(command);
        response = pos.receiveResponse(30);
        boolean success = qposService.checkCmdId(response);
        if (!success) return null;

        Tip.w("DoTransactionType end");
        if (type == QPOSService.DoTransactionType.GetOneByBatchID) {
            tradeLogFlag = Util.byteArray2Hex(response.getBytes());
            tradeLogFlag = tradeLogFlag.length() >= 22 ? tradeLogFlag.substring(20, 22) : "";
            Tip.d("dataOne: " + tradeLogFlag);
        }
        return response;
    }

    private PosResponse sendEncryptData(Vpos pos, String data, String keyType, String keyIndex, int delay) {
        PosCommand command = null;
        PosResponse response = null;

        int len = data.length() / 2;
        String dataLen = "";
        // The data length is written as 4 hex digits after "0000", key type and key index.
        // Example: 20 bytes of data give "0014".
        if (len >= 0 && len < 16) {
            dataLen = "000" + Integer.toHexString(len);
        } else if (len >= 16 && len < 256) {
            dataLen = "00" + Integer.toHexString(len);
        } else if (len >= 256 && len < 4096) {
            dataLen = "0" + Integer.toHexString(len);
        } else {
            dataLen = Integer.toHexString(len);
        }
        data = "0000" + keyType + keyIndex + dataLen + data;
        Tip.i("++++++++=dataLen:" + dataLen);
        command = new PosCommand(0x11, 0x21, delay, Util.HexStringToByteArray(data));
        pos.sendCommand(command);
        response = pos.receiveResponse(delay);

        return response;
    }

    private PosResponse sendRawEncryptData(Vpos pos, String data, int delay) {
        PosCommand command = null;
        PosResponse response = null;

        int len = data.length() / 2;
        String dataLen = "";
        if (len >= 0 && len < 17) {
            dataLen = "000" + len;
        }
        command = new PosCommand(0x11, 0x21, delay, Util.HexStringToByteArray(data));
        pos.sendCommand(command);
        response = pos.receiveResponse(delay);

        return response;
    }

    private String encryptedData;

    {
        encryptedData = "";
    }

    protected void encryptWithKey(Vpos pos, String data, String keyType, String keyIndex, int delay) {
        PosResponse response = sendEncryptData(pos, data, keyType, keyIndex, delay);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        encryptedData = Util.byteArray2Hex(response.copyBytes(0, response.length()));
        // Success and failure go to two different service methods: onEncryptData with the hex,
        // notifyEncryptData with null.
        if (response.getCmdSubCode() == 0) {
            qposService.onEncryptData(encryptedData);
        } else {
            qposService.notifyEncryptData(null);
        }
    }

    private PosResponse requestAddKey(Vpos pos, String data) {
        PosCommand command = null;
        PosResponse response = null;
        // Sent with 0x1e and waited on with 30, the same value in decimal.
        command = new PosCommand(0x11, 0x41, 0x1e, Util.HexStringToByteArray(data));
        pos.sendCommand(command);
        response = pos.receiveResponse(30);

        return response;
    }

    protected void addKsn(Vpos pos, String data) {
        PosResponse response = requestAddKey(pos, data);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        if (response.getCmdSubCode() == 0) {
            qposService.notifyAddKey(true);
        } else {
            qposService.notifyAddKey(false);
        }
    }

    private PosResponse requestDeviceInfo(Vpos pos) {
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x11, 0x30, 0x05);
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);
        return response;
    }

    private PosResponse requestManagementRsaPublicKey(Vpos pos, String pinTransactionData) {
        PosCommand command = null;
        PosResponse response = null;
        int pinTransactionDataLen = 0;
        String str = "";
        if (pinTransactionData != null && !"".equals(pinTransactionData)) {
            pinTransactionDataLen = pinTransactionData.length();
            str = Util.byteArray2Hex(pinTransactionData.getBytes());
        }
        // The parameter is sent as hex bytes, with 0x3c (60) as both the command timeout and the
        // wait.
        byte[] paras = Util.HexStringToByteArray(pinTransactionData);
        command = new PosCommand(0x30, 0x60, 0x3c, paras);
        pos.sendCommand(command);
        response = pos.receiveResponse(0x3c);
        return response;
    }

    private PosResponse requestRsaKeyData(Vpos pos, String paras) {
        PosCommand command = null;
        PosResponse response = null;
        // Same 0x30/0x60 command as requestManagementRsaPublicKey, with 0x1e (30) instead of 60.
        command = new PosCommand(0x30, 0x60, 0x1e, Util.HexStringToByteArray(paras));
        pos.sendCommand(command);
        response = pos.receiveResponse(0x1e);
        return response;
    }

    protected void setSleepModeTime(Vpos pos, int time) {
        PosResponse response = requestSleepModeTime(pos, time);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        boolean flag = false;
        if (response.getCmdSubCode() == 0) {
            flag = true;
        } else {
            flag = false;
        }
        qposService.notifySetSleepModeTime(flag);
    }

    protected void getSleepModeTime(Vpos pos) {
        PosCommand command = new PosCommand(0x22, 0x80, 0x0a);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        String time = "";
        int index = 0;
        if (response.getCmdSubCode() == 0) {
            // The first 4 payload bytes are reported as 8 hex digits; failure reports null.
            time = Util.byteArray2Hex(response.copyBytes(index, 4));
        } else {
            time = null;
        }
        qposService.notifyGetSleepModeTime(time);
    }

    protected void getShutDownTime(Vpos pos) {
        PosCommand command = new PosCommand(0x20, 0xe0, 0x0a);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0a);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        String time = "";
        int index = 0;
        if (response.getCmdSubCode() == 0) {
            Tip.d("timer:++++" + Util.byteArray2Hex(response.getBytes()));
            // The whole payload is reported as hex; failure reports null.
            time = Util.byteArray2Hex(response.copyBytes(index, response.length()));
        } else {
            time = null;
        }
        qposService.notifyGetShutDownTime(time);
    }

    public void getShutdownTimeOnConnected(Vpos pos) {
        PosCommand command = new PosCommand(0x20, 0xe2, 0x0a);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0a);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        String time = "";
        int index = 0;
        if (response.getCmdSubCode() == 0) {
            Tip.d("timer:++++" + Util.byteArray2Hex(response.getBytes()));
            time = Util.byteArray2Hex(response.copyBytes(index, response.length()));
        } else {
            time = null;
        }
        qposService.notifyGetConnectedShutDownTimeResult(time);
    }

    private PosResponse requestSleepModeTime(Vpos pos, int time) {
        Integer.toHexString(time);
        byte[] paras = new byte[4];
        byte[] arrs = Util.IntToHex(time);
        // IntToHex bytes are right-aligned in a 4-byte field: a 2-byte result b0 b1 becomes 00 00
        // b0 b1, and a longer result keeps its first four bytes.
        if (arrs.length <= 4) {
            switch (arrs.length) {
                case 1:
                    paras[0] = 0;
                    paras[1] = 0;
                    paras[2] = 0;
                    paras[3] = arrs[0];
                    break;
                case 2:
                    paras[0] = 0;
                    paras[1] = 0;
                    paras[2] = arrs[0];
                    paras[3] = arrs[1];
                    break;
                case 3:
                    paras[0] = 0;
                    paras[1] = arrs[0];
                    paras[2] = arrs[1];
                    paras[3] = arrs[2];
                    break;
                case 4:
                    paras = arrs;
                    break;
                default:
                    break;
            }
        } else {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
            paras[2] = arrs[2];
            paras[3] = arrs[3];
        }
        PosCommand command = new PosCommand(0x22, 0x70, 0x05, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);
        return response;
    }

    private PosResponse requestShutDownTime(Vpos pos, int time) {
        Integer.toHexString(time);
        byte[] paras = new byte[4];
        byte[] arrs = Util.IntToHex(time);
        if (arrs.length <= 4) {
            switch (arrs.length) {
                case 1:
                    paras[0] = 0;
                    paras[1] = 0;
                    paras[2] = 0;
                    paras[3] = arrs[0];
                    break;
                case 2:
                    paras[0] = 0;
                    paras[1] = 0;
                    paras[2] = arrs[0];
                    paras[3] = arrs[1];
                    break;
                case 3:
                    paras[0] = 0;
                    paras[1] = arrs[0];
                    paras[2] = arrs[1];
                    paras[3] = arrs[2];
                    break;
                case 4:
                    paras = arrs;
                    break;
                default:
                    break;
            }
        } else {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
            paras[2] = arrs[2];
            paras[3] = arrs[3];
        }
        // Same 4-byte layout as requestSleepModeTime, sent as 0x22/0x90.
        PosCommand command = new PosCommand(0x22, 0x90, 0x0a, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);
        return response;
    }

    private PosResponse requestSetSleepTime(Vpos pos, int timeout) {
        byte[] paras = new byte[2];
        byte[] arrs = Util.IntToHex(timeout);
        // Two-byte field: a 1-byte IntToHex result follows a zero byte, and with more than two
        // bytes only the first two are sent.
        if (arrs.length > 1) {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
        } else {
            paras[0] = 0;
            paras[1] = arrs[0];
        }
        PosCommand command = new PosCommand(0x20, 0xd0, 0x05, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);

        return response;
    }

    private PosResponse requestSetConnectedShutDownTime(Vpos pos, int timeout) {
        // Same 2-byte layout as requestSetSleepTime, under 0x20/0xd2.
        byte[] paras = new byte[2];
        byte[] arrs = Util.IntToHex(timeout);
        if (arrs.length > 1) {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
        } else {
            paras[0] = 0;
            paras[1] = arrs[0];
        }
        PosCommand command = new PosCommand(0x20, 0xd2, 0x05, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);

        return response;
    }

    protected boolean setManagementRsaPublicKey(Vpos pos, String pinTransactionData) {
        PosResponse response = requestManagementRsaPublicKey(pos, pinTransactionData);
        boolean success = qposService.checkCmdId(response);
        if (!success) return false;

        int len = response.length();
        String ucString = Util.byteArray2Hex(response.copyBytes(0, len));
        Tip.d("doSetManagementRsaPublicKey: " + ucString + len);
        // True whenever the check passes; the sub-code is not read and the payload is only logged.
        return true;
    }

    public void getCheckValue(Vpos pos, int keyIndex, QPOSService.CHECKVALUE_KEYTYPE mCheckvalue_keytype
            , int timeout, int checkValue_len) {
        PosResponse response = requestKeyCheckValue(pos, keyIndex, mCheckvalue_keytype, timeout, checkValue_len);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        List<String> datas = new ArrayList<>();
        int len = response.length();
        String ucString = Util.byteArray2Hex(response.copyBytes(0, len));
        // Byte length becomes hex characters. For DUKPT_MKSK_ALLTYPE the reply is cut into equal
        // chunks, until exactly 60 hex characters remain, when the chunk size switches to 20.
        checkValue_len *= 2;
        if (mCheckvalue_keytype == QPOSService.CHECKVALUE_KEYTYPE.DUKPT_MKSK_ALLTYPE) {
            // Example: checkValue_len 8 and a 124-character reply give four 16-character values,
            // then three 20-character values.
            for (int i = 0; i < ucString.length(); i += checkValue_len) {
                if ((ucString.length() - i) == 60) {
                    checkValue_len = 20;
                }
                String substring = ucString.substring(i, i + checkValue_len);
                datas.add(substring);
            }
        } else {
            datas.add(ucString);
        }

        qposService.onGetKeyCheckValue(datas);
    }

    private PosResponse requestKeyCheckValue(Vpos pos, int keyIndex
            , QPOSService.CHECKVALUE_KEYTYPE mCheckvalue_keytype
            , int timeout
            , int checkValue_len) {

        // Parameter: two zero bytes, key index, key type, check value length; the 512-byte scratch
        // buffer is trimmed to the 5 bytes used.
        int index = 0;
        byte[] temp = new byte[512];
        temp[index++] = 0x00;
        temp[index++] = 0x00;
        temp[index++] = (byte) keyIndex;
        if (mCheckvalue_keytype == QPOSService.CHECKVALUE_KEYTYPE.DUKPT_MKSK_ALLTYPE) {
            temp[index++] = (byte) 0xFF;
        } else {
            // The key type goes out as its enum ordinal, so the order of CHECKVALUE_KEYTYPE is
            // part of the command.
            temp[index++] = (byte) mCheckvalue_keytype.ordinal();
        }

        temp[index++] = (byte) checkValue_len;

        byte[] paras = new byte[index];
        System.arraycopy(temp, 0, paras, 0, index);
        PosCommand command = new PosCommand(0x23, 0x20, timeout, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);

        return response;
    }

    public void getDevicePublicKey(Vpos pos, int timeout) {
        PosResponse response = requestDevicePubKey(pos, timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        String datas = Util.byteArray2Hex(response.copyBytes(0, response.length()));
        qposService.onGetDevicePubKey(datas);
    }

    private PosResponse requestDevicePubKey(Vpos pos, int timeout) {
        int index = 0;
        byte[] temp = new byte[512];
        temp[index++] = 0x01;
        temp[index++] = 0x08;
        byte[] paras = new byte[index];
        System.arraycopy(temp, 0, paras, 0, index);
        PosCommand command = new PosCommand(0x21, 0xA0, timeout, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);

        return response;
    }

    public void setPosBlePinCode(Vpos pos, String bluPinCode, int timeout) {
        // A null or empty PIN reports false without contacting the reader.
        if (TextUtils.isEmpty(bluPinCode)) {
            qposService.onSetPosBlePinCode(false);
            return;
        }
        PosResponse response = requestBlePinCode(pos, bluPinCode, timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;
        if (response.getCmdSubCode() == 0) {
            qposService.onSetPosBlePinCode(true);
        } else {
            qposService.onSetPosBlePinCode(false);
        }
    }

    private PosResponse requestBlePinCode(Vpos pos, String bluPinCode, int timeout) {
        int index = 0;
        byte[] temp = new byte[512];
        temp[index++] = 0x00;
        temp[index++] = 0x00;
        temp[index++] = 'T';
        temp[index++] = 'S';
        temp[index++] = 'B';
        temp[index++] = 0x02;
        // Layout: 00 00, the ASCII letters T S B, 02, the PIN length, then one byte per character.
        temp[index++] = (byte) bluPinCode.length();
        for (int i = 0; i < bluPinCode.length(); i++) {
            int code = bluPinCode.charAt(i);
            if (code <= 127 && code >= 0) {// check ascii code
                temp[index++] = (byte) code;
            } else {
                // A non-ASCII character returns null before anything is sent.
                return null;
            }
        }
        byte[] paras = new byte[index];
        System.arraycopy(temp, 0, paras, 0, index);
        PosCommand command = new PosCommand(0x21, 0x50, timeout, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0A);

        return response;
    }

    public void makeDataSignature(Vpos pos, String makeSignatureData) {
        // The data goes out as bytes in the platform default charset, and the reply is decoded
        // back the same way.
        byte[] bytes = makeSignatureData.getBytes();
        PosCommand command = new PosCommand(0x18, 0x10, 0x0F, bytes);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0A);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        if (response.getCmdSubCode() == 0) {
            byte[] allBytes = response.getBytes();
            qposService.onReturnSignature(true, new String(allBytes));
        } else {
            qposService.onReturnSignature(false, null);
        }
    }

    public void convertEncryptedBlockFormat(Vpos pos, int keyIndex, String pinStr) {
        int index = 0;
        byte[] temp = new byte[512];
        temp[index++] = (byte) keyIndex;
        // pinStr is split on "//": the first and last parts are hex sent as bytes, middle parts
        // are sent as their character bytes, each after a one-byte length. Example: "AABB//x1//CC"
        // sends keyIndex, 02 AA BB, 02 78 31, 01 CC.
        String[] split = pinStr.split("//");
        byte[] bytes = null;
        for (int i = 0; i < split.length; i++) {
            if (i != 0 && i != split.length - 1) {
                bytes = split[i].getBytes();
            } else {
                bytes = Util.HexStringToByteArray(split[i]);
            }
            temp[index++] = (byte) bytes.length;
            System.arraycopy(bytes, 0, temp, index, bytes.length);
            index += bytes.length;
        }
        byte[] paras = new byte[index];
        System.arraycopy(temp, 0, paras, 0, index);
        PosCommand command = null;
        PosResponse response = null;
        command = new PosCommand(0x10, 0x80, 0x05, paras);
        pos.sendCommand(command);
        response = pos.receiveResponse(0x05);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;

        // A non-zero sub-code reports nothing.
        if (response.getCmdSubCode() == 0) {
            qposService.onReturnConverEncryptedBlockFormat(Util.byteArray2Hex(response.copyBytes(0, response.length())));
        }
    }

    protected boolean isCardExistInOnlineProcess(Vpos pos, int timeout) {
        PosResponse response = requestCardExist(pos, timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return false;

        // Same reply rules as isCardExist, reported through the online-process callback instead.
        String isCardExist = Util.byteArray2Hex(response.copyBytes(0, response.length()));
        boolean cardIsExist = false;
        if (isCardExist.equals("00")) {
            cardIsExist = false;
            qposService.notifyCardExistInOnlineProcess(cardIsExist);
            return false;
        } else if (isCardExist.equals("01")) {
            cardIsExist = true;
            qposService.notifyCardExistInOnlineProcess(cardIsExist);
            return true;
        }
        return false;
    }

    public String readFlash(Vpos pos, String fieldAddr, String dataLen, int timeout) {
        int index = 0;
        byte[] temp = new byte[512];
        byte[] AddrBytes = Util.HexStringToByteArray(fieldAddr);
        // The address must supply at least 4 bytes; only the first four are sent.
        for (int i = 0; i < 4; i++) {
            temp[index++] = AddrBytes[i];
        }
        // A length over 8 hex digits is replaced by "0400", and shorter ones are left-padded to 8.
        // Example: "100" becomes "00000100".
        if (dataLen.length() > 8) {
            dataLen = "0400";
        }
        int cou = 8 - dataLen.length();
        for (int i = 0; i < cou; i++) {
            dataLen = "0" + dataLen;
        }
        byte[] dataLenBytes = Util.HexStringToByteArray(dataLen);
        for (int i = 0; i < 4; i++) {
            temp[index++] = dataLenBytes[i];
        }
        byte[] paras = new byte[index];
        System.arraycopy(temp, 0, paras, 0, index);
        PosCommand command = new PosCommand(0x41, 0xB0, timeout, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        // The timeout argument goes only into the command; the wait is fixed at 0x0A.
        response = pos.receiveResponse(0x0A);

        boolean success = qposService.checkCmdId(response);
        if (!success) return null;

        return Util.byteArray2Hex(response.copyBytes(0, response.length()));
    }

    public boolean writeFlash(Vpos pos, String addr, String value, int timeout) {
        int index = 0;
        byte[] temp = new byte[512];
        byte[] AddrBytes = Util.HexStringToByteArray(addr);
        for (int i = 0; i < 4; i++) {
            temp[index++] = AddrBytes[i];
        }

        byte[] valueBytes = Util.HexStringToByteArray(value);
        // Exactly 4 value bytes are sent, so value must supply at least 8 hex digits and any extra
        // is dropped.
        for (int i = 0; i < 4; i++) {
            temp[index++] = valueBytes[i];
        }
        byte[] paras = new byte[index];
        System.arraycopy(temp, 0, paras, 0, index);
        PosCommand command = new PosCommand(0x41, 0xB1, timeout, paras);
        PosResponse response = null;
        pos.sendCommand(command);
        response = pos.receiveResponse(0x0A);

        boolean success = qposService.checkCmdId(response);
        if (!success) return false;

        return response.getCmdSubCode() == 0x00;
    }

    public void rebootDevice(Vpos pos) {
        int index = 0;
        byte[] temp = new byte[512];
        temp[index++] = 0x00;
        temp[index++] = 0x00;
        byte[] paras = new byte[index];
        System.arraycopy(temp, 0, paras, 0, index);
        PosCommand command = new PosCommand(0x20, 0x30, 0x0A, paras);
        // No response is read after the reboot command.
        pos.sendCommand(command);
    }

    public int checkBootloaderVersion(Vpos pos) throws Exception {
        PosResponse response = requestDeviceInfo(pos);
        boolean success = qposService.checkCmdId(response);
        if (!success) {
            throw new Exception("check CmdId error!");
        } else {
            int index = 0;
            int bootloaderVersionLen = response.getByte(index++);
            String bootloaderVersion = new String(response.copyBytes(index, bootloaderVersionLen));
            // The version text must parse as a number: "4.1" returns 1, "3.9" returns 0, and text
            // such as "4.1.2" throws NumberFormatException to the caller.
            double v = Double.parseDouble(bootloaderVersion);
            if (v >= 4.0) {
                return 1;
            }
            return 0;
        }
    }

    /*
     * The requests below are the ones the service sends that no copy of this class carries. Those
     * built on an existing request (add-KSN, BLE settings, the 0x20/0x80 packet of the D20
     * sub-functions) keep its command; the others use the command codes noted at each, which no
     * copy documents.
     */

    /** Adds the KSN before a trade; the trade starts only when the reader accepts it. */
    protected boolean syncAddKsn(Vpos pos, String ksn) {
        PosResponse response = requestAddKey(pos, ksn);
        // Returns the check alone; the sub-code is not examined.
        return qposService.checkCmdId(response);
    }

    /** Bluetooth settings go out with the BLE request (0x21/0x50). */
    protected void setBluetoothConfig(Vpos pos, String params, MPOSService.BLuConfigMode mode, int timeout) {
        // params is framed exactly like a BLE PIN, so a non-ASCII character ends the call before
        // anything is sent.
        PosResponse response = requestBlePinCode(pos, params, timeout);
        boolean success = qposService.checkCmdId(response);
        if (!success) return;
        qposService.onSetPosBluConfig(response.getCmdSubCode() == 0x00);
    }

    /** A D20 sub-function query ("2003": status) over the packet command; the reply is reported as hex. */
    protected String getDeviceStatus(Vpos pos, String subFunction) {
        PosResponse response = sendPacketAndReceive(20, pos, subFunction);
        boolean success = qposService.checkCmdId(response);
        // Null on a failed check; otherwise the hex is both reported and returned.
        if (!success) return null;
        String status = Util.byteArray2Hex(response.copyBytes(0, response.length()));
        qposService.reportD20Status(status);
        return status;
    }

    /** A D20 sub-function command ("2000" + value) over the packet command. */
    protected void sendCommandData(Vpos pos, String subFunction) {
        PosResponse response = sendPacketAndReceive(20, pos, subFunction);
        // Nothing is returned or reported beyond what checkCmdId itself does with the response.
        qposService.checkCmdId(response);
    }

    /**
     * One timeout serves both the command and the wait, for the commands below that have no
     * request helper of their own.
     */
    private PosResponse exchange(Vpos pos, int code, int subCode, int timeout, String parasHex) {
        PosCommand command = new PosCommand(code, subCode, timeout, Util.HexStringToByteArray(parasHex));
        pos.sendCommand(command);
        return pos.receiveResponse(timeout);
    }

    /**
     * Turns text into its ASCII hex behind a one-byte length, treating null as empty. Example:
     * "AB" gives "024142".
     */
    private static String lengthPrefixed(String text) {
        String hex = Util.convertAscIIStringToHex(text == null ? "" : text);
        // The length is cast to a byte, so a 256-character text is prefixed 00.
        return Util.byteArray2Hex(new byte[]{(byte) (hex.length() / 2)}) + hex;
    }

    /** 0x23/0x30: LED by type; colour, direction, status and the three timings. */
    protected void operateLedByType(Vpos pos, MPOSService.LEDType type, String color, MPOSService.LEDDirection direction,
                                    MPOSService.LEDStatus status, int onTime, int offTime, int times) {
        // Layout: type ordinal, length-prefixed colour, direction and status ordinals, on and off
        // times through IntToHex2, then the count as one byte; every enum goes out by ordinal, so
        // its order is part of the command.
        String paras = Util.byteArray2Hex(new byte[]{(byte) type.ordinal()}) + lengthPrefixed(color)
                + Util.byteArray2Hex(new byte[]{(byte) direction.ordinal(), (byte) status.ordinal()})
                + Util.byteArray2Hex(Util.IntToHex2(onTime)) + Util.byteArray2Hex(Util.IntToHex2(offTime))
                + Util.byteArray2Hex(new byte[]{(byte) times});
        PosResponse response = exchange(pos, 0x23, 0x30, 10, paras);
        if (!qposService.checkCmdId(response)) return;
        qposService.notifyOperateLedByTypeResult(response.getCmdSubCode() == 0x00);
    }

    /** 0x23/0x31: buzzer by type, on time, off time, count. */
    protected void playBuzzerByType(Vpos pos, MPOSService.BuzzerType type, int onTime, int offTime, int times) {
        // Same timing layout as operateLedByType, without colour, direction or status.
        String paras = Util.byteArray2Hex(new byte[]{(byte) type.ordinal()})
                + Util.byteArray2Hex(Util.IntToHex2(onTime)) + Util.byteArray2Hex(Util.IntToHex2(offTime))
                + Util.byteArray2Hex(new byte[]{(byte) times});
        PosResponse response = exchange(pos, 0x23, 0x31, 10, paras);
        if (!qposService.checkCmdId(response)) return;
        qposService.notifyPlayBuzzerByTypeResult(response.getCmdSubCode() == 0x00);
    }

    /** 0x23/0x32: the LED colours, each length-prefixed. */
    protected void setDeviceLedColor(Vpos pos, int timeout, String red, String green, String blue, String yellow, String white) {
        // Five colours always go in the order red, green, blue, yellow, white; a null colour is
        // sent as length 00.
        String paras = lengthPrefixed(red) + lengthPrefixed(green) + lengthPrefixed(blue) + lengthPrefixed(yellow) + lengthPrefixed(white);
        PosResponse response = exchange(pos, 0x23, 0x32, timeout, paras);
        if (!qposService.checkCmdId(response)) return;
        qposService.reportLedColorSetResult(response.getCmdSubCode() == 0x00);
    }

    /** 0x23/0x33: the LED colours as the reader holds them. */
    protected void getDeviceLedColor(Vpos pos, int timeout) {
        PosResponse response = exchange(pos, 0x23, 0x33, timeout, "");
        if (!qposService.checkCmdId(response)) return;
        // The payload is decoded as text in the platform default charset.
        qposService.reportLedColorGetResult(new String(response.copyBytes(0, response.length())));
    }

    /** 0x41/0x60: text and QR link to show, each length-prefixed. */
    protected void displayQrCode(Vpos pos, String text, String link, int timeout) {
        PosResponse response = exchange(pos, 0x41, 0x60, timeout, lengthPrefixed(text) + lengthPrefixed(link));
        if (!qposService.checkCmdId(response)) return;
        qposService.reportDisplayQrCodeResult(response.getCmdSubCode() == 0x00);
    }

    /** 0x41/0x61: a logo (hex image data) for the idle screen. */
    protected void displayCustomLogo(Vpos pos, String logoHex, int timeout) {
        // A null logo sends an empty parameter.
        PosResponse response = exchange(pos, 0x41, 0x61, timeout, logoHex == null ? "" : logoHex);
        if (!qposService.checkCmdId(response)) return;
        qposService.notifyCustomLogoDisplay(response.getCmdSubCode() == 0x00);
    }

    /** 0x41/0x70: self-destruct status and records. */
    protected void getSelfDestructRecords(Vpos pos, int timeout) {
        PosResponse response = exchange(pos, 0x41, 0x70, timeout, "");
        if (!qposService.checkCmdId(response)) return;
        // The hex payload is reported even when the sub-code signals failure.
        qposService.reportSelfDestructRecords(response.getCmdSubCode() == 0x00,
                Util.byteArray2Hex(response.copyBytes(0, response.length())));
    }

    /** 0x41/0x71: the SP log of a log group. */
    protected void getDeviceLog(Vpos pos, int logGroup) {
        // The log group is narrowed to one byte, and the wait is fixed at 20.
        PosResponse response = exchange(pos, 0x41, 0x71, 20, Util.byteArray2Hex(new byte[]{(byte) logGroup}));
        if (!qposService.checkCmdId(response)) return;
        qposService.reportSpLogResult(Util.byteArray2Hex(response.copyBytes(0, response.length())));
    }

    /** 0x41/0x72: firmware mode and the app version the device should sync to. */
    protected void setFirmwareStatus(Vpos pos, QPOSService.FirmwareStatus status, String appVersion, int timeout) {
        PosResponse response = exchange(pos, 0x41, 0x72, timeout,
                Util.byteArray2Hex(new byte[]{(byte) status.ordinal()}) + lengthPrefixed(appVersion));
        if (!qposService.checkCmdId(response)) return;
        // The first reply byte is a QposStatus ordinal; an empty reply, a value past the enum or a
        // byte of 0x80 or more (negative) falls back to UNKOWN.
        int mode = response.length() > 0 ? response.getByte(0) : QPOSService.QposStatus.UNKOWN.ordinal();
        QPOSService.QposStatus[] modes = QPOSService.QposStatus.values();
        qposService.reportSyncVersionInfo(status, appVersion, mode >= 0 && mode < modes.length ? modes[mode] : QPOSService.QposStatus.UNKOWN);
    }

    /** 0x41/0x73: the device's ECC public key for an app version. */
    protected void getDeviceEccPublicKey(Vpos pos, String appVersion, int timeout) {
        PosResponse response = exchange(pos, 0x41, 0x73, timeout, lengthPrefixed(appVersion));
        if (!qposService.checkCmdId(response)) return;
        qposService.notifyDeviceEccPublicKey(Util.byteArray2Hex(response.copyBytes(0, response.length())));
    }

    /** 0x41/0x74: the server's ECC public key (hex) for the device. */
    protected void sendEccPublicKeyData(Vpos pos, String publicKeyHex, int timeout) {
        PosResponse response = exchange(pos, 0x41, 0x74, timeout, publicKeyHex);
        if (!qposService.checkCmdId(response)) return;
        qposService.notifyServerEccPublicKeyUpdate(response.getCmdSubCode() == 0x00);
    }

    /** D20 sleep time of a module ("2001" + module name) over the packet command. */
    protected void getD20SleepTime(Vpos pos, String moduleName) {
        // The module name is appended as ASCII hex without a length prefix. Example: "AB" sends
        // "20014142".
        PosResponse response = sendPacketAndReceive(20, pos, "2001" + Util.convertAscIIStringToHex(moduleName == null ? "" : moduleName));
        if (!qposService.checkCmdId(response)) return;
        qposService.reportD20SleepTimeResult(response.getCmdSubCode() == 0x00);
    }

    /** Encrypts data with a reader key and hands the result back instead of calling back. */
    protected Hashtable<String, String> syncEncryptWithKey(Vpos pos, String data, String keyType, String keyIndex, int delay) {
        PosResponse response = sendEncryptData(pos, data, keyType, keyIndex, delay);
        Hashtable<String, Object> check = new Hashtable<String, Object>();
        // Null on a failed check or a non-zero sub-code; success returns a table holding only
        // encryptData.
        if (!qposService.syncCheckCmdId(response, check) || response.getCmdSubCode() != 0) return null;
        Hashtable<String, String> result = new Hashtable<String, String>();
        result.put("encryptData", Util.byteArray2Hex(response.copyBytes(0, response.length())));
        return result;
    }

    /** 0x10/0xE4: the key information the master-key update derives its key block from. */
    protected PosResponse readKeyInfo(Vpos pos, int timeout) {
        // Returns the raw response unchecked, so the caller has to run checkCmdId itself.
        return exchange(pos, 0x10, 0xE4, timeout, "");
    }

    /** 0x11/0xA4: creates the device key pair of the PKI under a device name. */
    protected boolean initDevicePKI(Vpos pos, String deviceName) {
        PosResponse response = exchange(pos, 0x11, 0xA4, 20, lengthPrefixed(deviceName));
        // The short-circuit keeps getCmdSubCode from running on a reply that failed the check.
        return qposService.checkCmdId(response) && response.getCmdSubCode() == 0x00;
    }

    /** 0x20/0x31: puts the reader into its boot loader before the boot sessions are replayed. */
    protected void prepareBootUpdate(Vpos pos) {
        PosResponse response = exchange(pos, 0x20, 0x31, 10, "");
        // No result is reported; only checkCmdId sees the reply.
        qposService.checkCmdId(response);
    }

    /**
     * The transport-key request (0x10/0xFF, as DeviceHelper.generateTransportKey) with the RSA
     * public key the key is to be returned under: modulus and exponent each with a 2-byte length,
     * then the key length.
     */
    protected void generateTransportKeyByRsa(Vpos pos, String modulus, String exponent, int keyLength, int timeout) {
        // Lengths count bytes: a 512-digit modulus is prefixed 256 and a 6-digit exponent 3, each
        // in 2 bytes; the key length goes out in 4 bytes.
        String paras = Util.byteArray2Hex(Util.IntToHex2(modulus.length() / 2)) + modulus
                + Util.byteArray2Hex(Util.IntToHex2(exponent.length() / 2)) + exponent
                + Util.byteArray2Hex(Util.IntToHex4(keyLength));
        PosResponse response = exchange(pos, 0x10, 0xFF, timeout, paras);
        if (!qposService.checkCmdId(response)) return;
        Hashtable<String, String> map = new Hashtable<String, String>();
        // Success is read from getResultCode here, not from getCmdSubCode.
        if (response.getResultCode() == 0x00) {
            // From byte 1: a 2-byte key length, the key, a 1-byte check value length, then the
            // check value.
            int index = 1;
            int keyLen = Util.byteArrayToInt(response.copyBytes(index, 2));
            index += 2;
            map.put("transportKey", Util.byteArray2Hex(response.copyBytes(index, keyLen)));
            index += keyLen;
            int kcvLen = response.getByte(index++);
            String kcv = Util.byteArray2Hex(response.copyBytes(index, kcvLen));
            // The check value is cut to its first 6 hex digits, 3 bytes.
            map.put("checkValue", kcv.length() > 6 ? kcv.substring(0, 6) : kcv);
        }
        // The map is reported even on failure, empty in that case.
        qposService.onRequestGenerateTransportKey(map);
    }
}
