/*
 * Translates service-level requests into framed commands for a card terminal and turns the
 * terminal's replies into callbacks on an MPOSService. Most methods follow one pattern. They build
 * a PosCommand from a command code, subcode, timeout and payload, send it through the given Vpos,
 * and wait with receiveResponse. They then let callback.checkCmdId (or syncCheckCmdId) vet the
 * reply, and only after that read result() and parse the body at fixed offsets. Long payloads are
 * split into frames whose two-byte header is the byte offset divided by 16, followed by a closing
 * command. EMV list and data replies are cached in fields between the fetch and the callback, and
 * PIN entry blocks the calling thread while polling static flags of ProtocolHandler and
 * DeviceOperator.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.utils.AESUtil;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;

import java.nio.charset.Charset;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * All state here is per instance and unsynchronized. The EMV cache fields are written by one
 * request and read back by the method that issued it, so overlapping EMV requests on one instance
 * would overwrite each other's data.
 */
public class DeviceHelper {
    /**
     * Receives every outcome of the device exchanges and vets each reply through checkCmdId or
     * syncCheckCmdId before any method here reads the reply's result or body.
     */
    private MPOSService callback;
    /**
     * Built from the same callback. processPinEntry sends the RSA-encrypted session key through
     * its changePin and clears its completion flag before waiting for online PIN entry.
     */
    private ProtocolHandler cvmHandler;
    /**
     * Payload bytes per frame in loadKeyBlock and sendWorkKeyBlocks. sendDataBlocks128 declares
     * its own local value of 128 instead, and calculateDoubleMac uses 128 directly.
     */
    private static final int BLOCK_SIZE = 64;
    /**
     * Count-adjusted list text from the last AttainList request, kept so the calling method can
     * pass it to a callback or return it after the reply has been vetted.
     */
    private String emvListData;


    /**
     * The callback is shared with the ProtocolHandler so both report through the same service
     * object; neither field is reassigned later.
     */
    protected DeviceHelper(MPOSService cb) {
        callback = cb;
        cvmHandler = new ProtocolHandler(cb);
    }

    /**
     * Single-frame MAC request under command 0x11/0x10; the caller's timeout is both put in the
     * command and used for the wait.
     */
    protected void calculateMac(Vpos pos, byte[] macKey, int timeout) {
        PosCommand cmd = new PosCommand(0x11, 0x10, timeout, macKey);
        PosResponse uc = null;

        pos.sendCommand(cmd);

        uc = pos.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        // No result code is checked. Once the reply passes checkCmdId, its whole body (offset 0
        // through its length) goes to notifyRequestCalculateMac, so a device error body is
        // reported the same way as a MAC.
        callback.notifyRequestCalculateMac(Util.byteArray2Hex(uc.subBytes(0, uc.length())));
    }

    //0x11, 0x12
    protected void calculateMacVariant(Vpos pos, byte[] noPinData, int timeout) {
        // Same exchange as calculateMac but with subcode 0x12. The body is forwarded unchanged,
        // whereas calculateMacWithKsn splits a 0x12 reply into MAC and KSN.
        PosCommand cmd = new PosCommand(0x11, 0x12, timeout, noPinData);
        PosResponse uc = null;
        pos.sendCommand(cmd);

        uc = pos.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        callback.notifyRequestCalculateMac(Util.byteArray2Hex(uc.subBytes(0, uc.length())));
    }

    // 0x11, 0x24
    protected void calculateDoubleMac(Vpos pos, byte[] doubleMacShaData, int timeout) {
        // Streams the data in 128-byte frames under 0x11/0x24, each waiting 10 seconds for its own
        // reply, then asks for the result with 0x11/0x14. For 300 bytes, n_index is 2: frames
        // carry bytes 0-127 (header 0), 128-255 (header 8) and a 44-byte tail (header 16),
        // followed by the closing request. A frame rejected by checkCmdId ends the method without
        // any notifyRequestCalculateMac call.
        Tip.d("doDoubleMacSha = " + Util.byteArray2Hex(doubleMacShaData));
        int remaining = doubleMacShaData.length;
        byte[] data = doubleMacShaData;
        int pi = 0;
        // Number of full 128-byte frames; the frame whose index equals it is the short tail.
        int n_index = data.length / 128;
        int p_len = 128;
        int part_cont = 0;
        // Two header bytes plus one frame of payload; replaced by a smaller array only for the
        // tail frame.
        byte[] pack_data = new byte[p_len + 2];
        int tempR = 0;
        int parm = 0;
        while (remaining > 0) {
            Tip.d("remaining = " + remaining);
            // The header value is the byte offset of this frame divided by 16, so successive full
            // frames carry 0, 8, 16 and so on.
            tempR = pi / 16;
            // When Util.IntToHex yields two or more bytes, the first two form the header; a single
            // byte is placed after a leading 0x00.
            if (Util.IntToHex(tempR).length > 1) {
                pack_data[0] = Util.IntToHex(tempR)[0];
                pack_data[1] = Util.IntToHex(tempR)[1];
            } else {
                pack_data[0] = 0x00;
                pack_data[1] = Util.IntToHex(tempR)[0];
            }
            // Copies one frame. The loop breaks out early after copying the tail, so parm never
            // reaches p_len on that frame.
            for (parm = 0; parm < p_len; parm++) {
                if (part_cont != n_index) {
                    pack_data[2 + parm] = data[pi];
                    pi++;
                    remaining--;
                } else {
                    // This branch runs only on the frame after n_index full frames. The array is
                    // resized to the remaining bytes plus the 2-byte header. When the length is an
                    // exact multiple of 128, remaining reaches zero first and no short frame is sent.
                    pack_data = new byte[data.length - part_cont * 128 + 2];
                    if (Util.IntToHex(tempR).length > 1) {
                        pack_data[0] = Util.IntToHex(tempR)[0];
                        pack_data[1] = Util.IntToHex(tempR)[1];
                    } else {
                        pack_data[0] = 0x00;
                        pack_data[1] = Util.IntToHex(tempR)[0];
                    }
                    for (parm = 0; parm < data.length - part_cont * 128; parm++) {
                        pack_data[2 + parm] = data[pi];
                        pi++;
                        remaining--;
                    }
                    part_cont++;
                    break;
                }
            }
            // Counts the frame just built. The tail frame also increments it inside the branch,
            // and remaining is zero by then, so the loop ends.
            part_cont++;
            // Frames use a fixed 10-second timeout whatever the caller passed; the caller's value
            // applies only to the closing request.
            PosCommand cmd = new PosCommand(0x11, 0x24, 10, pack_data);
            PosResponse uc = null;

            pos.sendCommand(cmd);
            uc = pos.receiveResponse(10);
            boolean ok = callback.checkCmdId(uc);
            if (!ok) {
                return;
            }
        }
        PosCommand cmd = new PosCommand(0x11, 0x14, timeout);
        PosResponse uc = null;

        pos.sendCommand(cmd);
        uc = pos.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        // Unlike calculateMac, the result code is checked here: a non-zero result sends null
        // instead of the body.
        if (uc.result() == 0x00) {
            callback.notifyRequestCalculateMac(Util.byteArray2Hex(uc.subBytes(0, uc.length())));
        } else {
            callback.notifyRequestCalculateMac(null);
        }
    }

    //0x11, 0x10
    protected Hashtable<String, Object> calculateMacWithResult(Vpos pos, byte[] macKey, int timeout, Hashtable<String, Object> retMap) {
        // Synchronous form of calculateMac. It sends the same 0x11/0x10 request, but the outcome
        // is written into the caller's retMap and returned instead of going to a notify callback.
        PosCommand cmd = new PosCommand(0x11, 0x10, timeout, macKey);
        PosResponse uc = null;

        pos.sendCommand(cmd);

        uc = pos.receiveResponse(timeout);

        // retMap is handed to syncCheckCmdId too; on rejection this method only adds code=false
        // and returns the same table.
        boolean ok = callback.syncCheckCmdId(uc, retMap);

        if (!ok) {

            retMap.put("code", false);
            return retMap;
        }

        String result = Util.byteArray2Hex(uc.subBytes(0, uc.length()));

        // On success the table gets code=true and content holding the whole reply body; the result
        // code is not inspected.
        retMap.put("code", true);
        retMap.put("content", result);
        return retMap;
    }

    //0x11,0x12
    protected Hashtable<String, Object> calculateMacWithKsn(Vpos pos, byte[] noPinData, int timeout, Hashtable<String, Object> retMap) {
        // Synchronous 0x11/0x12 request that separates MAC and KSN when the reply is
        // length-prefixed, writing them into the caller's retMap.
        PosCommand cmd = new PosCommand(0x11, 0x12, timeout, noPinData);
        PosResponse uc = null;
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(timeout);
        boolean ok = callback.syncCheckCmdId(uc, retMap);

        if (!ok) {
            retMap.put("code", false);
            return retMap;
        }
        int pos_bit = 0;
        String result = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
        Tip.i("result = " + result);
        retMap.put("code", true);
        // The first body byte is read as a MAC length only when it is smaller than the body
        // length; otherwise the body is taken as a bare MAC. For a 20-byte body starting with
        // 0x08, the MAC is bytes 1-8, byte 9 is the KSN length (say 10), and the KSN is read from
        // the byte after it.
        if (Util.byteToInt(uc.getByte(0)) < uc.length())// macLen+mac+ksnLen+ksn
        {
            int macLen = Util.byteToInt(uc.getByte(pos_bit++));
            String mac = Util.byteArray2Hex(uc.subBytes(pos_bit, macLen));
            pos_bit += macLen;
            // The KSN part is optional. When the MAC fills the body, only content is set and no
            // ksn key is added.
            if (pos_bit < uc.length()) {
                int ksnLen = Util.byteToInt(uc.getByte(pos_bit++));
                String ksn = Util.byteArray2Hex(uc.subBytes(pos_bit++, ksnLen));
                retMap.put("ksn",ksn);
            }
            retMap.put("content",mac);
        } else {
            // Bare layout: content holds the whole body, exactly as calculateMacWithResult would
            // report it.
            retMap.put("content",result);
        }
        return retMap;
    }

    //0x11,0x11
    protected void calculateMacSimple(Vpos pos, byte[] message, int timeout) {
        // Single-frame MAC under subcode 0x11. The message bytes are sent as given, and the whole
        // body is reported without checking the result code.
        PosCommand cmd = new PosCommand(0x11, 0x11, timeout, message);
        PosResponse uc = null;
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }

        callback.notifyRequestCalculateMac(Util.byteArray2Hex(uc.subBytes(0, uc.length())));
    }

    //16, 240 (Update workkey)
    protected void updateWorkKey(Vpos pos, byte[] message, int timeout) {
        // Sends the prepared work-key payload under 0x10/0xF0 and maps the result code to an
        // UpdateInformationResult.
        PosCommand cmd = new PosCommand(0x10, 0xF0, timeout, message);

        PosResponse uc = null;
        pos.sendCommand(cmd);

        uc = pos.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        // Only results 0x00, 0x08 and 0x03 produce a callback; any other result code ends the
        // method with nothing reported.
        if (uc.result() == 0x00) {
            Tip.d("work++++++++++++++++++++++UPDATE_SUCCESS");
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (uc.result() == 0x08) {
            Tip.d("work++++++++++++++++++++++UPDATE_FAIL");
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (uc.result() == 0x03) {
            Tip.d("work++++++++++++++++++++++UPDATE_PACKET_VEFIRY_ERROR");
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        }
    }

    protected void getPinBlock(Vpos pos, byte[] message, final int timeout, int isoFormat, int keyIndex, int pinLength, String pan, String pinMessage) {
        // Uses the same 0x10/0xF0 work-key update as updateWorkKey. On success it then starts PIN
        // entry through callback.getPin with the caller's format, key index, PIN length, message
        // and PAN.
        PosCommand cmd = new PosCommand(0x10, 0xF0, timeout, message);

        PosResponse uc = null;
        pos.sendCommand(cmd);

        uc = pos.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        // Result 0x00 both reports the update and chains into getPin; 0x08 reports failure; other
        // codes report nothing.
        if (uc.result() == 0x00) {
            Tip.d("work++++++++++++++++++++++UPDATE_SUCCESS");
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
            callback.getPin(isoFormat, keyIndex, pinLength, pinMessage, pan, "20170101", 30);
        } else if (uc.result() == 0x08) {
            Tip.d("work++++++++++++++++++++++UPDATE_FAIL");
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    protected void getTr31Token(Vpos pos) {
        // Requests a token under 0x40/0x30 with a fixed 60-second timeout for both the command and
        // the wait.
        PosCommand cmd = new PosCommand(0x40, 0x30, 60);
        pos.sendCommand(cmd);
        PosResponse uc = null;
        uc = pos.receiveResponse(60);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        // The body is converted before the result check, but only a 0x00 result passes it on; any
        // other code reports null.
        String payload = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
        if (uc.result() == 0x00) {
            callback.notifyGetTr31Token(payload);
        } else {
            callback.notifyGetTr31Token(null);
        }
    }

    //0x40, 0x20,0x40, 0x21
    protected void loadKeyBlock(Vpos pos, String tr31_key) {
        // Loads a key block given as hex text. It is sent in BLOCK_SIZE frames under 0x40/0x20 and
        // then committed with 0x40/0x21, all with 60-second timeouts. For 150 bytes, n_index is 2
        // and the frames carry 64, 64 and 22 bytes with headers 0, 4 and 8.
        byte[] data = Util.HexStringToByteArray(tr31_key);
        int remaining = data.length;
        int tempR = 0;
        int pi = 0;
        // Count of full frames. When the length is an exact multiple of BLOCK_SIZE, the loop ends
        // before this index is reached, so no empty frame is sent.
        int n_index = data.length / BLOCK_SIZE;
        int parm = 0;
        int part_cont = 0;
        byte[] pack_data = new byte[BLOCK_SIZE + 2];

        // An empty key string gives zero remaining bytes, so no frame is sent and the method goes
        // straight to the 0x40/0x21 commit.
        while (remaining > 0) {
            tempR = pi / 16;
            if (Util.IntToHex(tempR).length > 1) {
                pack_data[0] = Util.IntToHex(tempR)[0];
                pack_data[1] = Util.IntToHex(tempR)[1];
            } else {
                pack_data[0] = 0x00;
                pack_data[1] = Util.IntToHex(tempR)[0];
            }
            for (parm = 0; parm < BLOCK_SIZE; parm++) {
                if (part_cont != n_index) {
                    pack_data[2 + parm] = data[pi];
                    pi++;
                    remaining--;
                } else {
                    // Tail frame: sized to the bytes left plus the two header bytes, with the
                    // header rewritten into the new array.
                    pack_data = new byte[data.length - part_cont * BLOCK_SIZE + 2];
                    if (Util.IntToHex(tempR).length > 1) {
                        pack_data[0] = Util.IntToHex(tempR)[0];
                        pack_data[1] = Util.IntToHex(tempR)[1];
                    } else {
                        pack_data[0] = 0x00;
                        pack_data[1] = Util.IntToHex(tempR)[0];
                    }
                    for (parm = 0; parm < data.length - part_cont * BLOCK_SIZE; parm++) {
                        pack_data[2 + parm] = data[pi];
                        pi++;
                        remaining--;
                    }
                    part_cont++;
                    break;
                }
            }
            part_cont++;
            PosCommand cmd = new PosCommand(0x40, 0x20, 60, pack_data);
            PosResponse uc = null;
            pos.sendCommand(cmd);
            uc = pos.receiveResponse(60);
            // A rejected frame stops the transfer before the commit, so no notifyTr31KeySendResult
            // is sent.
            boolean ok = callback.checkCmdId(uc);
            if (!ok) {
                return;
            }
        }
        PosCommand cmd = new PosCommand(0x40, 0x21, 60);
        pos.sendCommand(cmd);
        PosResponse uc = null;
        uc = pos.receiveResponse(60);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        Tip.d("=======uc.result()=" + uc.result());
        // Only the commit reply decides the reported outcome: 0x00 reports true, anything else
        // false.
        if (uc.result() == 0x00) {
            callback.notifyTr31KeySendResult(true);
        } else {
            callback.notifyTr31KeySendResult(false);
        }
    }

    /**
     * Body of the last getEmv reply, or of a getCustomEmv reply when it went through updateEmvApp;
     * read back by the method that issued the request.
     */
    private String emvData = "";

    protected void updateWorkKeyWithBlocks(Vpos pos, byte[] data, boolean isDigist) {
        // sendWorkKeyBlocks reports its own format error through onError. A false return here only
        // stops the method, so no second callback follows.
        if (sendWorkKeyBlocks(pos, data, isDigist) == false) {
            return;
        }
        // After every frame is accepted, 0x40/0x10 asks the device to apply them, waiting up to
        // 180 seconds.
        PosResponse uc = getWorkKeyResponse(pos);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        Tip.d("=======uc.result()=" + uc.result());
        // Results 0x00, 0x01, 0x03 and 0x04 map to distinct outcomes; every other code is reported
        // as UPDATE_FAIL.
        if (uc.result() == 0x00) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (uc.result() == 0x01) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (uc.result() == 0x03) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (uc.result() == 0x04) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        } else {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    /**
     * Package-private so it can be called apart from sendWorkKeyBlocks. It returns the raw reply
     * without vetting it.
     */
    PosResponse getWorkKeyResponse(Vpos pos) {
        PosCommand cmd = new PosCommand(0x40, 0x10, 180);
        pos.sendCommand(cmd);

        PosResponse uc = null;
        uc = pos.receiveResponse(180);
        return uc;
    }

    /**
     * Frames data in BLOCK_SIZE pieces under 0x40/0x00 with a 10-second timeout. Returns false on
     * a format error or a rejected frame. For a non-digest 512-byte payload, eight 64-byte frames
     * go out with headers 0, 4, 8 through 28.
     */
    boolean sendWorkKeyBlocks(Vpos pos, byte[] data, boolean isDigist) {
        int remaining = data.length;
        int tempR = 0;
        int pi = 0;
        // Here n_index is the total byte count, not a frame count as in loadKeyBlock.
        int n_index = data.length;
        int parm = 0;
        byte[] pack_data = new byte[BLOCK_SIZE + 2];
        // Non-digest data must be a multiple of 256 bytes. Because 256 is a multiple of
        // BLOCK_SIZE, such data never reaches the short-frame branch below. Empty data passes the
        // test and sends nothing.
        if (isDigist == false && n_index % 256 != 0) {
            callback.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return false;
        }

        while (remaining > 0) {
            tempR = pi / 16;
            if (Util.IntToHex(tempR).length > 1) {
                pack_data[0] = Util.IntToHex(tempR)[0];
                pack_data[1] = Util.IntToHex(tempR)[1];
            } else {
                pack_data[0] = 0x00;
                pack_data[1] = Util.IntToHex(tempR)[0];
            }
            if (remaining >= BLOCK_SIZE) {
                for (parm = 0; parm < BLOCK_SIZE; parm++) {
                    pack_data[2 + parm] = data[pi];
                    pi++;
                    remaining--;

                }
            } else {
                // Only digest data can end in a short frame. Its array is resized to the bytes
                // left plus the header copied from the previous array. For 100 bytes, the frames
                // carry 64 and then 36 bytes, the second in a 38-byte array.
                if (isDigist == true) {
                    int nLen = remaining;
                    byte[] tempdata = new byte[n_index - pi + 2];
                    System.arraycopy(pack_data, 0, tempdata, 0, 2);
                    pack_data = tempdata;
                    for (parm = 0; parm < nLen; parm++) {

                        pack_data[2 + parm] = data[pi];
                        pi++;
                        remaining--;
                    }
                }
            }

            // The whole pack_data array is sent each time, so its length sets the frame size the
            // device sees.
            PosCommand cmd = new PosCommand(0x40, 0x00, 10, pack_data);
            PosResponse uc = null;

            pos.sendCommand(cmd);

            uc = pos.receiveResponse(10);
            boolean ok = callback.checkCmdId(uc);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    protected void downloadRsaPublicKey(Vpos pos, String message, int timeout) {
        // The message is hex text, converted to bytes and sent under 0x16/0xD0.
        PosCommand cmd = new PosCommand(0x16, 0xD0, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        pos.sendCommand(cmd);

        uc = pos.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        // On 0x00 the body is read at fixed offsets: two skipped bytes, a 2-byte key length L at
        // offset 2, the key from offset 4, a 1-byte check-value length at offset 4+L, and the
        // check value after it. With L = 16, the key spans bytes 4-19, the length byte is 20 and
        // the check value starts at 21.
        if (uc.result() == 0x00) {
            HashMap<String, String> map = new HashMap<String, String>();
            int pos_bit = 0;
            pos_bit += 2;
            // The length fields are stored in the map as hex text, not as numbers; the lengths
            // used for slicing are re-read from the body with Util.byteArrayToInt.
            String randomKeyLen = Util.byteArray2Hex(uc.subBytes(pos_bit, 2));
            pos_bit += 2;
            String randomKey = Util.byteArray2Hex(uc.subBytes(pos_bit, Util.byteArrayToInt(uc.subBytes(2, 2))));
            map.put("randomKeyLen", randomKeyLen);
            map.put("randomKey", randomKey);
            pos_bit += Util.byteArrayToInt(uc.subBytes(2, 2));
            String randomKeyCheckValueLen = Util.byteArray2Hex(uc.subBytes(pos_bit, 1));
            pos_bit += 1;
            String randomKeyCheckValue = Util.byteArray2Hex(uc.subBytes(pos_bit, Util.byteArrayToInt(uc.subBytes(4 + Util.byteArrayToInt(uc.subBytes(2, 2)), 1))));
            map.put("randomKeyCheckValueLen", randomKeyCheckValueLen);
            map.put("randomKeyCheckValue", randomKeyCheckValue);
            callback.reportRsaPublicKeyDownload(map);
        } else if (uc.result() == 0x08) {
            // 0x08 and every other non-zero result are reported alike, as a null map.
            callback.reportRsaPublicKeyDownload(null);
        } else {
            callback.reportRsaPublicKeyDownload(null);
        }
    }

    protected void setMasterKey(Vpos pos, String message, int timeout) {
        // Sends hex text under 0x10/0xE2 and reports only whether the result was 0x00.
        PosCommand cmd = new PosCommand(0x10, 0xE2, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        pos.sendCommand(cmd);

        uc = pos.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            callback.onReturnSetMasterKeyResult(true);
        } else {
            callback.onReturnSetMasterKeyResult(false);
        }
    }

    protected String updateKey(Vpos pos) {
        String keyCheck = "";
        // The 0x21/0xF0 exchange is delegated so the raw reply can be obtained on its own; its
        // timeout is fixed at 10 seconds.
        PosResponse uc = sendKeyUpdateCommand(pos);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            // null marks a reply that checkCmdId rejected; no callback is made here in that case.
            return null;
        }
        // The check text is cut from the raw frame bytes, not from the body: characters 17 to 25
        // of their hex form. It is computed and returned whatever the result code, though only a
        // 0x00 result forwards it to notifyRequestUpdateKey.
        keyCheck = Util.byteArray2Hex(uc.rawBytes());
        keyCheck = keyCheck.substring(17, 26);
        if (uc.result() == 0x00) {
            callback.notifyRequestUpdateKey(keyCheck);
        } else {
            callback.notifyRequestUpdateKey(null);
        }
        return keyCheck;
    }

    protected PosResponse sendKeyUpdateCommand(Vpos pos) {
        PosCommand cmd = null;
        PosResponse uc = null;

        cmd = new PosCommand(0x21, 0xf0, 10);
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(10);
        return uc;
    }

    /**
     * Builds the EMV operation payload: a one-byte operation flag, followed by the caller's hex
     * message where the mode needs one. type picks the command: 0, which updateEmvApp passes,
     * sends under 0x17/0xA0; 1, which updateEmvCapk passes, sends under 0x17/0xA1. Returns the
     * unvetted reply after a fixed 10-second wait.
     */
    protected PosResponse operateEmvData(Vpos pos, QPOSService.EMVDataOperation mode, String message, int type) {
        PosCommand cmd = null;
        PosResponse uc = null;
        String flagType = "";
        // Clear and AttainList send the flag alone, so message is ignored for them. getEmv and
        // getCustomEmv share flag 06 and differ only in how handleEmvDataResult reads the reply.
        switch (mode) {
            case Clear:
                flagType = "01";
                break;
            case Add:
                flagType = "02" + message;
                break;
            case Delete:
                flagType = "03" + message;
                break;
            case AttainList:
                flagType = "04";
                break;
            case update:
                flagType = "05" + message;
                break;
            case getEmv:
                flagType = "06" + message;
                break;
            case getCustomEmv:
                flagType = "06" + message;
                break;
        }

        if (type == 0) {
            cmd = new PosCommand(0x17, 0xA0, 10, Util.HexStringToByteArray(flagType));
        } else if (type == 1) {
            cmd = new PosCommand(0x17, 0xA1, 10, Util.HexStringToByteArray(flagType));
        }

        pos.sendCommand(cmd);

        uc = pos.receiveResponse(10);
        return uc;
    }

    protected PosResponse updateEmvApp(Vpos pos, QPOSService.EMVDataOperation mode, String message) {
        // Sends on the type-0 command and, for list and read modes, caches the converted body in
        // emvListData or emvData before returning the unvetted reply.
        PosResponse uc = operateEmvData(pos, mode, message, 0);
        if (mode == QPOSService.EMVDataOperation.AttainList) {
            emvListData = Util.byteArray2Hex(uc.subBytes(0, uc.length()));

            int maxLength = 0;
            // The first two characters hold the entry count, parsed below as hex.
            String maxLengthString = emvListData.substring(0, 2);
            for (int i = 0; i < emvListData.length(); i++) {
                // When the list holds the fixed marker string, every occurrence is removed and the
                // count is lowered by one, rendered as two uppercase hex digits; later passes of
                // the loop find no marker. For a count of 05 this gives 04, and a count of 1A
                // gives 19.
                if (emvListData.contains("1000000000000000000000000000000000")) {
                    maxLength = Integer.parseInt(maxLengthString, 16) - 1;
                    emvListData = emvListData.replace("1000000000000000000000000000000000", "");
                    if (maxLength < 16) {
                        maxLengthString = "0" + Integer.toHexString(maxLength).toUpperCase();
                    } else {
                        maxLengthString = Integer.toHexString(maxLength).toUpperCase();
                    }
                }
            }
            // The adjusted count replaces the first two characters; with no marker, the original
            // count is put back unchanged.
            emvListData = maxLengthString + emvListData.substring(2);
        }
        // getCustomEmv is cached here too because handleEmvDataResult parses emvData as TLV for
        // that mode.
        if (mode == QPOSService.EMVDataOperation.getEmv||mode==QPOSService.EMVDataOperation.getCustomEmv) {
            emvData = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
        }

        return uc;
    }

    protected PosResponse updateEmvCapk(Vpos pos, QPOSService.EMVDataOperation mode, String message) {
        // Same caching as updateEmvApp but on the type-1 command; here only getEmv fills emvData.
        PosResponse uc = operateEmvData(pos, mode, message, 1);
        if (mode == QPOSService.EMVDataOperation.AttainList) {
            emvListData = Util.byteArray2Hex(uc.subBytes(0, uc.length()));

            int maxLength = 0;
            String maxLengthString = emvListData.substring(0, 2);
            for (int i = 0; i < emvListData.length(); i++) {
                if (emvListData.contains("1000000000000000000000000000000000")) {
                    maxLength = Integer.parseInt(maxLengthString, 16) - 1;
                    emvListData = emvListData.replace("1000000000000000000000000000000000", "");
                    if (maxLength < 16) {
                        maxLengthString = "0" + Integer.toHexString(maxLength).toUpperCase();
                    } else {
                        maxLengthString = Integer.toHexString(maxLength).toUpperCase();
                    }
                }
            }
            emvListData = maxLengthString + emvListData.substring(2);
        }
        if (mode == QPOSService.EMVDataOperation.getEmv) {
            emvData = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
            Tip.d("aidEmvData" + emvData);
        }
        return uc;
    }

    /**
     * Runs an operation through updateEmvApp and turns its result into one callback: the list, the
     * raw data, a merchant map, or an update flag. A non-zero result reports
     * notifyUpdateEmvResult(false) whatever the mode.
     */
    protected void handleEmvDataResult(Vpos pos, QPOSService.EMVDataOperation mode, String value) {
        PosResponse uc = updateEmvApp(pos, mode, value);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            if (mode == QPOSService.EMVDataOperation.AttainList) {
                callback.notifyGetEmvListResult(emvListData);
            } else if (mode == QPOSService.EMVDataOperation.getEmv) {
                callback.notifyGetEmvListResult(emvData);
            } else if (mode == QPOSService.EMVDataOperation.getCustomEmv) {
                // emvData was filled by updateEmvApp just before. Tags 9F16, 9F4E and 9F01 are
                // looked up in the parsed TLV list, and their values are stored under the merchant
                // and acquirer keys.
                List<TlvItem> tlvList = TlvParser.parse(emvData);
                Map<String, String> merchantMap = new HashMap<>();
                String[] arr = {"9F16", "9F4E", "9F01"};
                merchantMap.put("merchantID", TlvParser.findByTag(tlvList, arr[0]).value);
                merchantMap.put("merchantName", TlvParser.findByTag(tlvList, arr[1]).value);
                merchantMap.put("acquirerID", TlvParser.findByTag(tlvList, arr[2]).value);
                callback.notifyGetCustomEmvListResult(merchantMap);
            } else {
                // Clear, Add, Delete and update report a plain success flag.
                callback.notifyUpdateEmvResult(true);
            }
        } else {
            callback.notifyUpdateEmvResult(false);
        }
    }

    /**
     * Synchronous variant of handleEmvDataResult that returns text instead of calling back. It
     * returns the list or data for those read modes, "true" for other successes, "false" for a
     * non-zero result, and null for a rejected reply. getCustomEmv falls into the "true" branch.
     */
    protected String emvDataOperationString(Vpos pos, QPOSService.EMVDataOperation mode, String message) {
        PosResponse uc = updateEmvApp(pos, mode, message);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return null;
        }

        if (uc.result() == 0x00) {
            if (mode == QPOSService.EMVDataOperation.AttainList) {
                return emvListData;
            } else if (mode == QPOSService.EMVDataOperation.getEmv) {
                return emvData;
            } else {
                return "true";
            }
        } else {
            return "false";
        }
    }

    /**
     * Reads an entry through updateEmvApp and reports whether its floor limit, tag 9F1B, is zero.
     */
    protected void checkQuickEmv(Vpos pos, QPOSService.EMVDataOperation mode, String message) {
        PosResponse uc = updateEmvApp(pos, mode, message);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        String emvCard = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
        String floorLimit = "";
        // The value starts six characters after the tag (four for the tag, two for its length) and
        // is eight characters long. If the tag is absent, floorLimit stays empty and the result is
        // false.
        if (emvCard.contains("9F1B")) {
            int tagIndex = emvCard.indexOf("9F1B");
            floorLimit = emvCard.substring(tagIndex + 6, tagIndex + 14);
        }

        if (floorLimit.equals("00000000")) {
            callback.notifyGetQuickEmvResult(true);
        } else {
            callback.notifyGetQuickEmvResult(false);
        }
    }

    /**
     * Writes tag 9F1B with length 04 through updateEmvApp. enable sets an all-zero value, which
     * checkQuickEmv reads back as true; disable sets a non-zero value.
     */
    protected void updateQuickEmv(Vpos posCommand, QPOSService.EMVDataOperation mode, boolean enable) {
        String value = "";
        if (enable) {
            value = "9F1B040000000000";
        } else {
            value = "9F1B041000000000";
        }
        // mode is passed through unchanged; operateEmvData appends the value string after the
        // mode's flag byte.
        PosResponse uc = updateEmvApp(posCommand, mode, value);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            callback.notifyUpdateEmvResult(true);
        } else {
            callback.notifyUpdateEmvResult(false);
        }
    }

    /**
     * Runs a type-1 operation with the message uppercased. Reads report the list or data; other
     * modes report notifyUpdateEmvRidResult.
     */
    protected void updateEmvRid(Vpos posCommand, QPOSService.EMVDataOperation mode, String message) {
        if (message != null || (mode != QPOSService.EMVDataOperation.Clear && mode != QPOSService.EMVDataOperation.AttainList)) {
            message = message.toUpperCase();
        }
        PosResponse uc = updateEmvCapk(posCommand, mode, message);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            if (mode == QPOSService.EMVDataOperation.AttainList) {
                callback.notifyGetEmvListResult(emvListData);
            } else if (mode == QPOSService.EMVDataOperation.getEmv) {
                callback.notifyGetEmvListResult(emvData);
            } else {
                callback.notifyUpdateEmvRidResult(true);
            }
        } else {
            callback.notifyUpdateEmvRidResult(false);
        }
    }

    /**
     * Sends the data length under 0x21/0xA0 as a two-byte hex field: 256 gives "100", padded to
     * "0100", and 31 gives "1f", padded to "001f".
     */
    protected void requestRsaEncryption(Vpos posCommand, int dataLen) {
        String message = Integer.toHexString(dataLen);
        if (message.length() == 2) {
            message = "00" + message;
        } else if (message.length() == 3) {
            message = "0" + message;
        }

        PosCommand cmd = new PosCommand(0x21, 0xA0, 20, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);

        // The command carries 20 as its timeout, while the wait uses 30 seconds.
        uc = posCommand.receiveResponse(30);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        String strResult = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
        Tip.i("rea===" + strResult);


        // The body text is converted before the check but forwarded only on a 0x00 result;
        // otherwise null is reported.
        if (uc.result() == 0x00) {
            callback.notifyRsaResult(strResult);
        } else {
            callback.notifyRsaResult(null);
        }
    }

    /**
     * Loads three IPEKs with their KSNs and check values in one 0x10/0xF2 command. Each IPEK must
     * be present and exactly 32 hex characters; otherwise onError(INPUT_INVALID_FORMAT) is
     * reported and nothing is sent.
     */
    protected void updateIpekKeys(Vpos posCommand, String groupID, String trackKsn, String trackIPEK, String trackIPEKCheckValue, String emvKsn, String emvIPEK, String emvIPEKCheckValue, String pinKsn, String pinIPEK, String pinIPEKCheckValue) {
        if (trackIPEK == null || trackIPEK.length() == 0 || emvIPEK == null || emvIPEK.length() == 0 || pinIPEK == null || pinIPEK.length() == 0) {
            callback.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (trackIPEK.length() != 32 || emvIPEK.length() != 32 || pinIPEK.length() != 32) {
            callback.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        // Check values shorter than 16 characters are right-padded from this string, so "A1B2C3"
        // gains ten 0 characters. Longer ones are sent unchanged.
        String ipekCheckValue = "0000000000000000";
        if (trackIPEKCheckValue.length() < 16) {
            trackIPEKCheckValue = trackIPEKCheckValue + ipekCheckValue.substring(0, 16 - trackIPEKCheckValue.length());
        }
        if (emvIPEKCheckValue.length() < 16) {
            emvIPEKCheckValue = emvIPEKCheckValue + ipekCheckValue.substring(0, 16 - emvIPEKCheckValue.length());
        }
        if (pinIPEKCheckValue.length() < 16) {
            pinIPEKCheckValue = pinIPEKCheckValue + ipekCheckValue.substring(0, 16 - pinIPEKCheckValue.length());
        }
        // Fields are concatenated without length prefixes, after a fixed four-character prefix.
        // Only the IPEKs and check values are checked or padded to a width here.
        String keyString = "0000" + groupID + trackKsn + trackIPEK + trackIPEKCheckValue + emvKsn + emvIPEK + emvIPEKCheckValue + pinKsn + pinIPEK + pinIPEKCheckValue;
        PosCommand cmd = new PosCommand(0x10, 0xF2, 30, Util.HexStringToByteArray(keyString));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(30);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            callback.notifyUpdateIpekResult(true);
        } else {
            callback.notifyUpdateIpekResult(false);
        }

    }

    /**
     * Builds a length-tagged IPEK load under 0x10/0xFF. For track, EMV and PIN, each of KSN, IPEK
     * and check value is preceded by its own byte length. A section with any piece null or empty
     * is sent as three zero length bytes. The payload starts with a fixed twelve-character prefix
     * and the group ID.
     */
    protected void updateIpekKeysWithHeader(Vpos posCommand, String groupID, String trackKsn, String trackIPEK, String trackIPEKCheckValue, String emvKsn, String emvIPEK, String emvIPEKCheckValue, String pinKsn, String pinIPEK, String pinIPEKCheckValue) {
        String headerString = "";
        // A group ID of fewer than two characters is replaced by "00"; longer ones are sent as
        // given.
        if (groupID == null || groupID.length() == 0 || groupID.length() == 1) {
            groupID = "00";
        }
        int trackKsnLen = 0;
        int trackIPEKLen = 0;
        int trackIPEKCheckValueLen = 0;
        if (trackKsn == null || "".equals(trackKsn) || trackIPEK == null || "".equals(trackIPEK) || trackIPEKCheckValue == null || "".equals(trackIPEKCheckValue)) {
            trackKsn = "";
            trackIPEK = "";
            trackIPEKCheckValue = "";
        } else {
            // Lengths are hex characters halved: a 20-character KSN gives 10.
            trackKsnLen = trackKsn.length() / 2;
            trackIPEKLen = trackIPEK.length() / 2;
            trackIPEKCheckValueLen = trackIPEKCheckValue.length() / 2;
        }
        headerString += Util.byteArray2Hex(new byte[]{(byte) trackKsnLen}) + trackKsn + Util.byteArray2Hex(new byte[]{(byte) trackIPEKLen}) + trackIPEK + Util.byteArray2Hex(new byte[]{(byte) trackIPEKCheckValueLen}) + trackIPEKCheckValue;
        int emvKsnLen = 0;
        int emvIPEKLen = 0;
        int emvIPEKCheckValueLen = 0;
        if (emvKsn == null || "".equals(emvKsn) || emvIPEK == null || "".equals(emvIPEK) || emvIPEKCheckValue == null || "".equals(emvIPEKCheckValue)) {
            emvKsn = "";
            emvIPEK = "";
            emvIPEKCheckValue = "";
        } else {
            emvKsnLen = emvKsn.length() / 2;
            emvIPEKLen = emvIPEK.length() / 2;
            emvIPEKCheckValueLen = emvIPEKCheckValue.length() / 2;
        }

        headerString += Util.byteArray2Hex(new byte[]{(byte) emvKsnLen}) + emvKsn + Util.byteArray2Hex(new byte[]{(byte) emvIPEKLen}) + emvIPEK + Util.byteArray2Hex(new byte[]{(byte) emvIPEKCheckValueLen}) + emvIPEKCheckValue;
        int pinKsnLen = 0;
        int pinIPEKLen = 0;
        int pinIPEKCheckValueLen = 0;
        if (pinKsn == null || "".equals(pinKsn) || pinIPEK == null || "".equals(pinIPEK) || pinIPEKCheckValue == null || "".equals(pinIPEKCheckValue)) {
            pinKsn = "";
            pinIPEK = "";
            pinIPEKCheckValue = "";
        } else {
            pinKsnLen = pinKsn.length() / 2;
            pinIPEKLen = pinIPEK.length() / 2;
            pinIPEKCheckValueLen = pinIPEKCheckValue.length() / 2;
        }
        headerString += Util.byteArray2Hex(new byte[]{(byte) pinKsnLen}) + pinKsn + Util.byteArray2Hex(new byte[]{(byte) pinIPEKLen}) + pinIPEK + Util.byteArray2Hex(new byte[]{(byte) pinIPEKCheckValueLen}) + pinIPEKCheckValue;
        String keyString = "010000000000" + groupID + headerString;

        PosCommand cmd = new PosCommand(0x10, 0xFF, 30, Util.HexStringToByteArray(keyString));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(30);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        // Only 0x00 counts as success; the reply body is not read.
        if (uc.result() == 0x00) {
            callback.notifyUpdateIpekResult(true);
        } else {
            callback.notifyUpdateIpekResult(false);
        }
    }

    /**
     * Builds a compact IPEK load under 0x10/0xF2. Each of track, EMV and PIN gets one length byte
     * covering KSN, IPEK and check value together, followed by the three strings back to back. The
     * payload starts with "0100" and the group ID.
     */
    protected void updateIpekKeysCompact(Vpos pos, String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue, String emvksn, String emvipek, String emvipekCheckvalue, String pinksn, String pinipek, String pinipekCheckvalue) {
        String headerString = "";
        int len = 0;
        String ipekCheckValue = "0000000000000000";
        // An empty check value becomes sixteen 0 characters here, so it no longer counts as
        // missing in the section tests below; null stays null.
        if (emvipekCheckvalue != null && emvipekCheckvalue.length() < 16) {
            emvipekCheckvalue = emvipekCheckvalue + ipekCheckValue.substring(0, 16 - emvipekCheckvalue.length());
        }
        if (pinipekCheckvalue != null && pinipekCheckvalue.length() < 16) {
            pinipekCheckvalue = pinipekCheckvalue + ipekCheckValue.substring(0, 16 - pinipekCheckvalue.length());
        }
        if (trackipekCheckvalue != null && trackipekCheckvalue.length() < 16) {
            trackipekCheckvalue = trackipekCheckvalue + ipekCheckValue.substring(0, 16 - trackipekCheckvalue.length());
        }
        if (trackksn == null || "".equals(trackksn) || trackipek == null || "".equals(trackipek) || trackipekCheckvalue == null || "".equals(trackipekCheckvalue)) {
            trackksn = "";
            trackipek = "";
            trackipekCheckvalue = "";
        } else {
            // Byte length of the whole section: a 20-character KSN, a 32-character IPEK and a
            // 16-character check value give 68 characters, so the length byte is 34 (0x22).
            len = trackksn.length() + trackipek.length() + trackipekCheckvalue.length();
            len = len / 2;
        }
        headerString += Util.byteArray2Hex(new byte[]{(byte) len}) + trackksn + trackipek + trackipekCheckvalue;

        len = 0;

        if (emvksn == null || "".equals(emvksn) || emvipek == null || "".equals(emvipek) || emvipekCheckvalue == null || "".equals(emvipekCheckvalue)) {
            emvksn = "";
            emvipek = "";
            emvipekCheckvalue = "";
        } else {
            len = emvksn.length() + emvipek.length() + emvipekCheckvalue.length();
            len = len / 2;
        }

        headerString += Util.byteArray2Hex(new byte[]{(byte) len}) + emvksn + emvipek + emvipekCheckvalue;
        len = 0;
        if (pinksn == null || "".equals(pinksn) || pinipek == null || "".equals(pinipek) || pinipekCheckvalue == null || "".equals(pinipekCheckvalue)) {
            pinksn = "";
            pinipek = "";
            pinipekCheckvalue = "";
        } else {
            len = pinksn.length() + pinipek.length() + pinipekCheckvalue.length();
            len = len / 2;
        }
        // An omitted section (empty IPEK) is sent as its single 00 length byte.
        if ((trackipek.length() != 0 && trackipek.length() != 32) || (emvipek.length() != 0 && emvipek.length() != 32) || (pinipek.length() != 0 && pinipek.length() != 32)) {
            // A present IPEK that is not 32 characters stops the method here, after the length
            // bytes are computed but before anything is sent.
            callback.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        headerString += Util.byteArray2Hex(new byte[]{(byte) len}) + pinksn + pinipek + pinipekCheckvalue;
        // The group ID is inserted as given, with no default as in updateIpekKeysWithHeader.
        String keyString = "0100" + ipekgroup + headerString;
        PosCommand cmd = new PosCommand(0x10, 0xF2, 30, Util.HexStringToByteArray(keyString));
        PosResponse uc = null;
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(30);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        if (uc.result() == 0x00) {
            callback.notifyUpdateIpekResult(true);
        } else {
            callback.notifyUpdateIpekResult(false);
        }

    }

    /**
     * Sends data in 128-byte frames under 0x40/0x00. The length must be a multiple of 128;
     * otherwise onError(INPUT_INVALID_FORMAT) is reported and false returned. For 256 bytes, two
     * frames go out with headers 0 and 8.
     */
    protected boolean sendDataBlocks128(Vpos pos, byte[] data) {
        int remaining = data.length;
        int tempR = 0;
        int pi = 0;
        int n_index = data.length;
        int parm = 0;

        int BLOCK_SIZE = 128;
        byte[] pack_data = new byte[BLOCK_SIZE + 2];

        if (n_index % 128 != 0) {
            callback.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return false;
        }

        while (remaining > 0) {
            tempR = pi / 16;
            if (Util.IntToHex(tempR).length > 1) {
                pack_data[0] = Util.IntToHex(tempR)[0];
                pack_data[1] = Util.IntToHex(tempR)[1];
            } else {
                pack_data[0] = 0x00;
                pack_data[1] = Util.IntToHex(tempR)[0];
            }

            for (parm = 0; parm < BLOCK_SIZE; parm++) {

                pack_data[2 + parm] = data[pi];
                pi++;
                remaining--;

            }

            // The command carries 30 as its timeout, while each reply is awaited for 10 seconds.
            PosCommand cmd = new PosCommand(0x40, 0x00, 30, pack_data);
            PosResponse uc = null;

            pos.sendCommand(cmd);

            uc = pos.receiveResponse(10);
            boolean ok = callback.checkCmdId(uc);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * First streams a fixed block through sendDataBlocks128, then sends the caller's hex message
     * under 0x40/0x11 and maps the result. Returns false only when sending or vetting fails; a
     * reply with any result code returns true.
     */
    protected boolean updateWorkKeyChecked(final Vpos posCommand, final String message, final int timeout) {
        String message2 = "FFFFFFFF0000002E000B0127FC0703300403020A02001E0127FC1A004F1700000000000000000000000000000000000000000000006EFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

        // If the fixed block is refused, by the length test or by a rejected frame, UPDATE_FAIL is
        // reported; a length error has already triggered onError inside sendDataBlocks128.
        boolean isSendSccuess = sendDataBlocks128(posCommand, Util.HexStringToByteArray(message2));
        if (isSendSccuess == false) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            return false;
        }

        PosCommand cmd = new PosCommand(0x40, 0x11, timeout, Util.HexStringToByteArray(message));
        posCommand.sendCommand(cmd);

        PosResponse uc = null;
        uc = posCommand.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return false;
        }
        Tip.d("=======uc.result()=" + uc.result());
        // Results 0x00, 0x01, 0x03 and 0x04 are mapped; other codes produce no callback, although
        // true is still returned.
        if (uc.result() == 0x00) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);

        } else if (uc.result() == 0x01) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (uc.result() == 0x03) {

            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (uc.result() == 0x04) {

            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        }
        return true;

    }

    //17,80
    public void getPosComm(Vpos posCommand, String message, final int timeout) {
        // Requests device information under 0x11/0x50; message is not used.
        PosCommand cmd = new PosCommand(0x11, 0x50, timeout);
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            // Body layout: two skipped bytes, a mode byte, a version length and that many bytes,
            // then a terminal-ID length and the ID. With version length 5 and ID length 8, the
            // version is bytes 4-8, the ID length is byte 9 and the ID is bytes 10-17.
            int pos_bit = 0;
            pos_bit += 2;
            int mod = Util.byteArrayToInt(uc.subBytes(pos_bit, 1));
            pos_bit += 1;
            int len = Util.byteArrayToInt(uc.subBytes(pos_bit, 1));
            pos_bit += 1;
            // The version is decoded as text with the platform default charset, while the terminal
            // ID is reported as hex.
            String versionLen = new String(uc.subBytes(pos_bit, len));
            pos_bit += len;
            len = Util.byteArrayToInt(uc.subBytes(pos_bit, 1));
            pos_bit += 1;
            String terminalID = Util.byteArray2Hex(uc.subBytes(pos_bit, len));
            pos_bit += len;
            callback.reportPosComm(mod, versionLen, terminalID);
        } else if (uc.result() == 0x08) {
            // Failure reports mode -1 with null strings, for 0x08 and every other non-zero code
            // alike.
            callback.reportPosComm(-1, null, null);
        } else {
            callback.reportPosComm(-1, null, null);

        }
    }

    //22, 224
    public void updateMasterKeyStep1(Vpos posCommand, String message, final int timeout) {
        // First of three numbered exchanges (0x16/0xE0, 0xE1, 0xE2). Each reports through
        // reportMasterKeyUpdateResult with a "step" entry, so the receiver can tell the replies
        // apart. This one sends no payload, and message is unused.
        PosCommand cmd = new PosCommand(0x16, 0xE0, timeout);
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        int pos = 0;
        if (!ok) {
            return;
        }
        Hashtable<String, String> initTable = new Hashtable<String, String>();
        initTable.put("step", "1");
        if (uc.result() == 0x00) {
            // On success the body holds a length-prefixed RN1 followed by a length-prefixed POSID;
            // with an RN1 length of 8, the POSID length byte is at offset 9.
            int RN1Len = Util.byteArrayToInt(uc.subBytes(pos, 1));
            pos += 1;
            String RN1Str = Util.byteArray2Hex(uc.subBytes(pos, RN1Len));
            Tip.i("===========" + RN1Str);
            pos += RN1Len;
            int POSIDLen = Util.byteArrayToInt(uc.subBytes(pos, 1));
            pos += 1;
            String POSIDStr = Util.byteArray2Hex(uc.subBytes(pos, POSIDLen));
            pos += POSIDLen;
            initTable.put("RN1", RN1Str);
            initTable.put("POSID", POSIDStr);
            callback.reportMasterKeyUpdateResult(true, initTable);
        } else if (uc.result() == 0x08) {
            callback.reportMasterKeyUpdateResult(false, initTable);
        } else {
            callback.reportMasterKeyUpdateResult(false, initTable);

        }
    }

    //22, 225
    public void updateMasterKeyStep2(Vpos posCommand, String message, final int timeout) {
        Tip.i(message + "--------------------------");
        // Sends the caller's hex message under 0x16/0xE1 and, on success, reports the
        // length-prefixed value at the start of the body under the RN2 key.
        PosCommand cmd = new PosCommand(0x16, 0xE1, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        int pos = 0;
        if (!ok) {
            return;
        }
        Tip.i("---------------------" + Util.byteArray2Hex(uc.subBytes(0, uc.length())));
        Tip.i("---------------------uc.result()==" + uc.result());
        Hashtable<String, String> initTable = new Hashtable<String, String>();
        initTable.put("step", "2");
        if (uc.result() == 0x00) {
            int RN1Len = Util.byteArrayToInt(uc.subBytes(pos, 1));
            pos += 1;
            String RN1Str = Util.byteArray2Hex(uc.subBytes(pos, RN1Len));
            pos += RN1Len;
            initTable.put("RN2", RN1Str);
            callback.reportMasterKeyUpdateResult(true, initTable);
        } else if (uc.result() == 0x08) {
            callback.reportMasterKeyUpdateResult(false, initTable);
        } else {
            callback.reportMasterKeyUpdateResult(false, initTable);

        }
    }

    //22, 226
    public void updateMasterKeyStep3(Vpos posCommand, String message, final int timeout) {
        // Sends the caller's hex message under 0x16/0xE2 and reports only success or failure with
        // step 3; no body is read.
        PosCommand cmd = new PosCommand(0x16, 0xE2, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("step", "3");
        if (uc.result() == 0x00) {
            callback.reportMasterKeyUpdateResult(true, map);
        } else if (uc.result() == 0x08) {
            callback.reportMasterKeyUpdateResult(false, map);
        } else {
            callback.reportMasterKeyUpdateResult(false, map);

        }
    }

    //17,32
    public void sendPinKeyTdes(final Vpos pos, final String message, int timeout) {

        // Sends hex text under 0x11/0x20. On 0x00 the whole body is reported; otherwise null.
        PosCommand cmd = new PosCommand(0x11, 0x20, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        int position = 0;
        if (!ok) {
            return;
        }
        if (uc.result() == 0x00) {
            String resultStr = Util.byteArray2Hex(uc.subBytes(position, uc.length()));
            callback.notifyPinKeyTdesResult(resultStr);
        } else if (uc.result() == 0x08) {
            callback.notifyPinKeyTdesResult(null);
        } else {
            callback.notifyPinKeyTdesResult(null);

        }
    }

    //work key and transfer key
    public void transferWorkKey(Vpos posCommand, byte[] workkey, byte[] transferkey, final int timeout) {
        Tip.d("start........workKey........");

        // The transfer key (0x10/0xF1) is sent only after the work key (0x10/0xF0) returns 0x00. A
        // failed first step reports UPDATE_FAIL and skips the second.
        PosCommand cmd = new PosCommand(0x10, 0xF0, timeout, workkey);

        PosResponse uc = null;
        posCommand.sendCommand(cmd);

        uc = posCommand.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            Tip.d("success........workKey........");
            Tip.d("start........transferKey........");
            PosCommand cmdt = new PosCommand(0x10, 0xF1, timeout, transferkey);

            PosResponse uct = null;
            posCommand.sendCommand(cmdt);

            uct = posCommand.receiveResponse(timeout);

            // If the second reply is rejected, the method returns without any update result, even
            // though the work key was already accepted.
            boolean okt = callback.checkCmdId(uct);

            if (!okt) {
                return;
            }
            if (uct.result() == 0x00) {
                Tip.d("success........transferKey........");

                callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
            } else if (uct.result() == 0x08) {
                callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            } else {
                callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            }
        } else if (uc.result() == 0x08) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    public void updateMasterKeyByType(Vpos posCommand, String message, final int timeout) {
        // The type is the fourth byte of the hex message (characters 6-7), read before sending; it
        // becomes the "step" entry of the result.
        int type = Util.byteArrayToInt(Util.HexStringToByteArray(message.substring(6, 8)));
        Tip.d("typetypetypetypetypetypetypetypetyeptyep====" + type);
        PosCommand cmd = new PosCommand(0x10, 0xE3, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        int position = 0;
        if (!ok) {
            return;
        }
        Hashtable<String, String> initTable = new Hashtable<String, String>();
        initTable.put("step", "" + type);
        if (uc.result() == 0x00) {
            // Only type 1 reads 16 bytes from the start of the body as random; other types store
            // an empty string.
            if (type == 1) {
                String random = Util.byteArray2Hex(uc.subBytes(position, 16));
                Tip.d("randomrandomrandomrandomrandom=======" + random);
                initTable.put("random", random);
            } else {
                initTable.put("random", "");
            }
            Tip.d("esc.onUpdateMasterKeyResult(true,resultTable);");
            callback.reportMasterKeyUpdateResult(true, initTable);
        } else if (uc.result() == 0x08) {
            callback.reportMasterKeyUpdateResult(false, initTable);
        } else {
            callback.reportMasterKeyUpdateResult(false, initTable);

        }
    }

    //set vendor id
    public void setVendorId(final Vpos posCommand, final String message, final int timeout) {
        // The text is converted from ASCII to hex and then to bytes, so the device receives the
        // characters' bytes. The result map is always empty.
        PosCommand cmd = new PosCommand(0x21, 0x10, timeout, Util.HexStringToByteArray(Util.convertAscIIStringToHex(message)));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        Tip.d("doSetVenderId: " + Util.byteArray2Hex(uc.rawBytes()));
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        if (uc.result() == 0x00) {
            callback.notifySetVendorIdResult(true, map);
        } else if (uc.result() == 0x08) {
            callback.notifySetVendorIdResult(false, map);
        } else {
            callback.notifySetVendorIdResult(false, map);
        }
    }

    //set parameter
    public void setMerchantId(final Vpos posCommand, final String message, final int timeout) {
        // Same ASCII framing as setVendorId, under 0x21/0x00. Results go to notifySetParamsResult
        // with an empty map.
        PosCommand cmd = new PosCommand(0x21, 0x00, timeout, Util.HexStringToByteArray(Util.convertAscIIStringToHex(message)));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        if (uc.result() == 0x00) {
            callback.notifySetParamsResult(true, map);
        } else if (uc.result() == 0x08) {
            callback.notifySetParamsResult(false, map);
        } else {
            callback.notifySetParamsResult(false, map);
        }
    }

    //33,64
    public void setTerminalId(final Vpos posCommand, final String message, final int timeout) {
        // Same as setMerchantId but under 0x21/0x40.
        PosCommand cmd = new PosCommand(0x21, 0x40, timeout, Util.HexStringToByteArray(Util.convertAscIIStringToHex(message)));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        if (uc.result() == 0x00) {
            callback.notifySetParamsResult(true, map);
        } else if (uc.result() == 0x08) {
            callback.notifySetParamsResult(false, map);
        } else {
            callback.notifySetParamsResult(false, map);
        }
    }

    //22,240
    public void getInputAmount(Vpos posCommand, String message, final int timeout) {
        // Sends hex text under 0x16/0xF0. On success the whole body is decoded as text with the
        // platform default charset and reported as the amount.
        PosCommand cmd = new PosCommand(0x16, 0xF0, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        if (uc.result() == 0x00) {
            String amount = new String(uc.subBytes(0, uc.length()));
            callback.notifyInputAmountResult(true, amount);
        } else if (uc.result() == 0x08) {
            // Failure reports the fixed string "00" rather than null.
            callback.notifyInputAmountResult(false, "00");
        } else {
            callback.notifyInputAmountResult(false, "00");
        }
    }

    //34,0
    public void setSystemDateTime(Vpos posCommand, String message, final int timeout) {
        // message is hex text sent as-is under 0x22/0x00; its layout is left to the caller.
        PosCommand cmd = new PosCommand(0x22, 0x00, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        if (uc.result() == 0x00) {
            callback.notifySetParamsResult(true, map);
        } else if (uc.result() == 0x08) {
            callback.notifySetParamsResult(false, map);
        } else {
            callback.notifySetParamsResult(false, map);
        }
    }

    //33,64 then 33,0
    public void setTerminalMerchantId(Vpos posCommand, String terminalID, String merchantID, int timeout) {
        // terminalID is sent under 0x21/0x40 first, and its result decides whether merchantID is
        // sent at all.
        PosCommand cmd = new PosCommand(0x21, 0x40, timeout, Util.HexStringToByteArray(terminalID));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        if (uc.result() == 0x00) {
            // The merchant ID is sent only after the terminal ID was accepted. Both are taken as
            // hex, whereas setTerminalId and setMerchantId convert ASCII text first.
            PosCommand cmdm = new PosCommand(0x21, 0x00, timeout, Util.HexStringToByteArray(merchantID));
            PosResponse ucm = null;
            posCommand.sendCommand(cmdm);
            ucm = posCommand.receiveResponse(timeout);
            boolean okm = callback.checkCmdId(ucm);
            if (!okm) {
                return;
            }
            if (ucm.result() == 0x00) {
                callback.notifySetParamsResult(true, map);
            } else if (uc.result() == 0x08) {
                callback.notifySetParamsResult(false, map);
            } else {
                callback.notifySetParamsResult(false, map);
            }
        } else if (uc.result() == 0x08) {
            callback.notifySetParamsResult(false, map);
        } else {
            callback.notifySetParamsResult(false, map);
        }
    }

    //16,48 read the swiped card
    public void readMagneticCard(Vpos posCommand, final int timeout) {

        // Reads a swipe under 0x10/0x30 with no payload. It reports MCR with the track data, or
        // BAD_SWIPE with an empty table.
        PosCommand cmd = new PosCommand(0x10, 0x30, timeout);
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        if (uc.result() == 0x00) {
            // Body layout: a type byte, then three tracks, each a length byte followed by that
            // many bytes decoded as text. With lengths 0 and 19 for the first two tracks, track 2
            // spans bytes 3-21 and the track 3 length byte is at 22.
            int pos = 0;
            int type = Util.byteArrayToInt(uc.subBytes(pos++, 1));
            int len1 = Util.byteArrayToInt(uc.subBytes(pos++, 1));
            String encTrack1 = new String(uc.subBytes(pos, len1));
            pos = pos + len1;
            int len2 = Util.byteArrayToInt(uc.subBytes(pos++, 1));
            String encTrack2 = new String(uc.subBytes(pos, len2));
            pos = pos + len2;
            int len3 = Util.byteArrayToInt(uc.subBytes(pos++, 1));
            String encTrack3 = new String(uc.subBytes(pos, len3));
            decodeData.put("formatID", "FF");
            decodeData.put("type", type + "");
            decodeData.put("formatID", "FF");
            decodeData.put("encTrack1", encTrack1);
            decodeData.put("encTrack2", encTrack2);
            decodeData.put("encTrack3", encTrack3);
            callback.notifyDoTradeResult(QPOSService.DoTradeResult.MCR, decodeData);
        } else if (uc.result() == 0x08) {
            callback.notifyDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, decodeData);
        } else {
            callback.notifyDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, decodeData);

        }
    }

    //0x11, 0x13 CBC MAC, sent in chunks of 320 bytes with the previous result as the chaining value
    public void calculateMac(Vpos pos, int wkIndex, int mode, final int destination, final String Message, final int timeout) {
        // Data bytes per non-final frame. The strict loop test leaves between 1 and 320 bytes for
        // the final frame, or none for an empty message.
        int destCol = 320;
        int pos_bit = 0;
        byte[] data = Util.HexStringToByteArray(Message);
        int remaining = data.length;
        String varLen = "0000";
        byte[] pack_data = null;
        String initVector = "";
        // The test counts the message bytes left. For example, a 700-byte message goes out as
        // 320 bytes, then 320 plus an 8-byte chaining value (length field 328), then a final 60
        // plus 8 (length field 68).
        while (remaining - pos_bit > destCol) {
            pack_data = new byte[destCol];
            System.arraycopy(data, pos_bit, pack_data, 0, destCol);
            varLen = "0000";
            varLen = varLen + Util.byteArray2Hex(new byte[]{(byte) wkIndex});
            varLen = varLen + Util.byteArray2Hex(new byte[]{(byte) mode});
            varLen = varLen + Util.byteArray2Hex(new byte[]{(byte) 0});
            // Frame layout: four 0 characters, key index, mode, a last-frame flag (0 here), a
            // 2-byte length covering chaining value plus data, then the chaining value and the
            // data.
            varLen = varLen + Util.byteArray2Hex(Util.IntToHex2(destCol + initVector.length() / 2)) + initVector + Util.byteArray2Hex(pack_data);
            PosCommand cmd = new PosCommand(0x11, 0x13, timeout, Util.HexStringToByteArray(varLen));
            PosResponse uc = null;
            pos.sendCommand(cmd);
            uc = pos.receiveResponse(timeout);
            Tip.d("---------send:" + varLen + "-----------------------------------");
            boolean ok = callback.checkCmdId(uc);
            if (!ok) {
                return;
            }

            if (uc.result() == 0x00) {
                // Only the first 8 reply bytes become the next chaining value, and the offset
                // advances only after a 0x00 result; any other code reports null and stops.
                initVector = Util.byteArray2Hex(uc.subBytes(0, 8));
                pos_bit = pos_bit + destCol;
                Tip.d((pos_bit - 64) + "~" + ((pos_bit - 64) + 63) + "-------------result:====" + initVector);
            } else if (uc.result() == 0x08) {
                callback.notifyCbcMacResult(null);
                Tip.w(pos_bit + "-------------indexindexindexindex=================================");
                return;
            } else {
                callback.notifyCbcMacResult(null);
                Tip.w(pos_bit + "-------------indexindexindexindex=================================");
                return;
            }
        }
        // The final frame holds everything left and carries flag 1; a message of exactly 320 bytes
        // goes out as this single frame.
        pack_data = new byte[remaining - pos_bit];
        System.arraycopy(data, pos_bit, pack_data, 0, remaining - pos_bit);
        varLen = "0000";
        varLen = varLen + Util.byteArray2Hex(new byte[]{(byte) wkIndex});
        varLen = varLen + Util.byteArray2Hex(new byte[]{(byte) mode});
        varLen = varLen + Util.byteArray2Hex(new byte[]{(byte) 1});
        varLen = varLen + Util.byteArray2Hex(Util.IntToHex2(remaining - pos_bit + initVector.length() / 2)) + initVector + Util.byteArray2Hex(pack_data);
        PosCommand cmd = new PosCommand(0x11, 0x13, timeout, Util.HexStringToByteArray(varLen));
        PosResponse uc = null;
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(timeout);
        Tip.d("---------send:" + varLen + "-----------------------------------");
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            // The final reply's whole body, not just 8 bytes, is reported as the MAC.
            initVector = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
            Tip.d((pos_bit) + "~" + ((pos_bit) + (remaining - pos_bit) - 1) + "------result:====" + initVector);
            callback.notifyCbcMacResult(initVector);
        } else if (uc.result() == 0x08) callback.notifyCbcMacResult(null);
        else callback.notifyCbcMacResult(null);

    }

    //23, 64
    public void readBusinessCard(Vpos posCommand, String message, final int timeout) {

        // Sends hex text under 0x17/0x40. On success the whole body is reported; otherwise an
        // empty string.
        PosCommand cmd = new PosCommand(0x17, 0x40, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        String strValue = "";
        if (uc.result() == 0x00) {
            strValue = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
            callback.notifyReadBusinessCardResult(true, strValue);
        } else if (uc.result() == 0x08) {
            callback.notifyReadBusinessCardResult(false, strValue);
        } else {
            callback.notifyReadBusinessCardResult(false, strValue);
        }
    }

    //23, 101
    public void readGasCard(Vpos posCommand, String message, final int timeout) {

        // Same shape as readBusinessCard under 0x17/0x65, with any non-zero result reported as
        // failure.
        PosCommand cmd = new PosCommand(0x17, 0x65, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        String strValue = "";
        if (uc.result() == 0x00) {
            strValue = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
            callback.notifyReadGasCardResult(true, strValue);
        } else {
            callback.notifyReadGasCardResult(false, strValue);
        }
    }

    //23, 102
    public void writeGasCard(Vpos posCommand, String message, final int timeout) {

        // Writes under 0x17/0x66 and reports only whether the result was 0x00.
        PosCommand cmd = new PosCommand(0x17, 0x66, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        if (uc.result() == 0x00) {
            callback.notifyWriteGasCardResult(true);
        } else {
            callback.notifyWriteGasCardResult(false);
        }
    }

    //23, 80
    public void writeBusinessCard(Vpos posCommand, String message, final int timeout) {
        // Writes under 0x17/0x50; 0x08 and other codes are both reported as false.
        PosCommand cmd = new PosCommand(0x17, 0x50, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);
        if (!ok) {
            return;
        }
        if (uc.result() == 0x00) {
            callback.notifyWriteBusinessCardResult(true);
        } else if (uc.result() == 0x08) {
            callback.notifyWriteBusinessCardResult(false);
        } else {
            callback.notifyWriteBusinessCardResult(false);
        }
    }

    //23, 48
    public void confirmAmount(Vpos posCommand, String message, final int timeout) {

        PosCommand cmd = new PosCommand(0x17, 0x30, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            // A 0x00 result alone is not a confirmation: true is reported only when the first body
            // byte is 0x0E.
            String value = Util.byteArray2Hex(uc.subBytes(0, 1));
            if (value.equals("0E")) {
                callback.notifyConfirmAmountResult(true);
            } else {
                callback.notifyConfirmAmountResult(false);
            }
        } else if (uc.result() == 0x08) {
            callback.notifyConfirmAmountResult(false);
        } else {
            callback.notifyConfirmAmountResult(false);
        }
    }

    //16, 113
    public void processPinEntry(Vpos posCommand, String message, final int timeout) {

        // Drives PIN entry from a 0x10/0x71 request, blocking the calling thread. Replies 0x31 or
        // 0x32 start the online-PIN handshake, 0x33 or 0x34 start a keypad round, 0x00 carries the
        // PIN block, and any other code ends with notifyGetPinResult(null). Each wait polls a
        // static flag every 100 ms with no time limit.
        PosCommand cmd = new PosCommand(0x10, 0x71, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        Hashtable<String, String> decodeData = new Hashtable<String, String>();

        /* Online pin: examine the pin pad and wait for the pin as long as the device asks for it. */
        while (uc.result() == 0x31 || uc.result() == 0x32) {
            // These flags are set on every handshake round, before the reply is parsed.
            callback.setOnlinePin(true);
            callback.setCvmPin(true);
            int pos = 0;
            // Reply layout: a 2-byte length N and N bytes read as caTag; an offline-PIN length
            // byte, with a try-limit byte only when that length is non-zero; then a 2-byte length
            // and the rsaEKey bytes. With N = 256 and a zero offline length, the rsaEKey length
            // starts at offset 259.
            int posEMVKeyLen = Util.byteArrayToInt(uc.subBytes(pos, 2));
            //ca tag
            pos += 2;
            String caTag = Util.byteArray2Hex(uc.subBytes(pos, posEMVKeyLen));
            pos += posEMVKeyLen;
            int offlinePinLen = uc.getByte(pos++);
            int pinTryLimit = 0;
            if (offlinePinLen == 0) {
                pinTryLimit = 0;
            } else {
                pinTryLimit = uc.getByte(pos++);
            }

            //rsa key
            Tip.i("publick =" + caTag);
            int rsaELen = Util.byteArrayToInt(uc.subBytes(pos, 2));
            pos += 2;
            String rsaEKey = Util.byteArray2Hex(uc.subBytes(pos, rsaELen));


            String publick = caTag;
            String key = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
            // A fresh AESUtil key is generated for each round. It is prefixed to the fixed key
            // string, RSA-encrypted under the key built from caTag and rsaEKey, and kept to
            // decrypt the device's answer.
            String randomR1 = AESUtil.generateKey();
            String inputStr = randomR1 + key;
            Tip.i("randomR1 generated");
            RSAPublicKey pubKey = Util.getPublicKey(publick, rsaEKey);//Pass in the CA public key
            String result = null;
            try {
                // Any encryption failure reports null and abandons the exchange.
                result = Util.getEnDeRSA(pubKey, inputStr);
            } catch (Exception e) {
                e.printStackTrace();
                callback.notifyGetPinResult(null);
                return;
            }
            Tip.i("encryptResult " + result);
            // A null reply from changePin ends with null; a non-zero reply skips parsing and is
            // re-tested by the loop condition.
            uc = cvmHandler.changePin(posCommand, result);//examine the pin pad
            if (uc == null) {
                callback.notifyGetPinResult(null);
                return;
            }
            if (uc != null && uc.result() == 0x00) {
                String value = Util.byteArray2Hex(uc.subBytes(0, uc.length()));
                Tip.i("resut  == " + value);
                try {
                    // The answer body is decrypted with the same randomR1, yielding hex text whose
                    // fields each start with a one-byte length in bytes, doubled to count
                    // characters: a length of 10 means 16 bytes, or 32 characters.
                    value = AESUtil.decrypt(randomR1, value);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    callback.notifyGetPinResult(null);
                    return;
                }
                Tip.d("resu decrypted");
                int pos1 = 0;
                Hashtable<String, String> decodeData1 = new Hashtable<String, String>();
                Tip.w("randomDataLen start");
                //random data
                int randomDataLen = Integer.valueOf(value.substring(pos1, 2), 16) * 2;
                pos1 = pos1 + 2;
                Tip.w("randomDataLen " + randomDataLen);
                String encRandomData = value.substring(pos1, pos1 + randomDataLen);
                pos1 += randomDataLen;
                //aes key
                int PAN1EncLen = Integer.valueOf(value.substring(pos1, pos1 + 2), 16) * 2;
                pos1 += 2;
                String AESKey = value.substring(pos1, pos1 + PAN1EncLen);
                pos1 += PAN1EncLen;
                //pan
                int PAN2EncLen = Integer.valueOf(value.substring(pos1, pos1 + 2), 16) * 2;
                pos1 += 2;
                String PANData = value.substring(pos1, pos1 + PAN2EncLen);
                pos1 += PAN2EncLen;
                if (pos1 < value.length()) {
                    int keyListLen = Integer.valueOf(value.substring(pos1, pos1 + 2), 16) * 2;
                    pos1 += 2;
                    String keyList = value.substring(pos1, pos1 + keyListLen);
                    callback.setCvmKeyList(keyList);
                }
                Tip.i("data =" + encRandomData);
                decodeData1.put("RandomData", encRandomData);
                decodeData1.put("AESKey", AESKey);
                // The PAN field is converted from hex to text before it is stored with the other
                // fields.
                decodeData1.put("PAN", Util.convertHexToString(PANData));
                decodeData1.put("isOnlinePin", "true");
                decodeData1.put("ResetTimes", "");
                decodeData1.put("pinTryLimit", "0");
                // The flag is cleared before the callbacks run, so the wait below ends only on a
                // completion signalled after this point.
                cvmHandler.setChangePinFlag(false);
                callback.setEncryptData(decodeData1);
                callback.notifyRequestSetPin();
                /* Wait until the pin entry has finished */
                Tip.d("doCvmPin =" + ProtocolHandler.changePinFlag);
                // This polls every 100 ms with no time limit and ends only when ProtocolHandler.changePinFlag
                // is set elsewhere. The reply then comes from ProtocolHandler.pinResponse, which
                // re-enters the outer loop if it is again 0x31 or 0x32.
                while (true) {
                    if (ProtocolHandler.changePinFlag || (ProtocolHandler.changePinFlag)) {
                        break;
                    }
                    Tip.d("doCvmPin =" + ProtocolHandler.changePinFlag);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Tip.d("doCvmPin 2222=" + ProtocolHandler.changePinFlag);
                uc = ProtocolHandler.pinResponse;
            }
        }
        // Keypad loop: each 0x33 or 0x34 reply lists key values for the host to show, then waits
        // for the next reply supplied through DeviceOperator; the first reply of another code ends
        // the method.
        do {
            if (uc.result() != 0x33 && uc.result() != 0x34) {
                if (uc.result() == 0x00) {
                    // Success body: two skipped bytes, a 2-byte PIN length, then a length-prefixed
                    // KSN and a length-prefixed PIN block. With a 10-byte KSN, the PIN block
                    // length byte is at offset 15.
                    int pos = 2;
                    // pin length, not used
                    Util.byteArrayToInt(uc.subBytes(pos, 2));
                    pos += 2;
                    int ksnLen = uc.getByte(pos++);
                    String ksn = Util.byteArray2Hex(uc.subBytes(pos, ksnLen));
                    pos += ksnLen;
                    int pinDataLen = uc.getByte(pos++);
                    String pinData = Util.byteArray2Hex(uc.subBytes(pos, pinDataLen));
                    pos += pinDataLen;
                    decodeData.put("pinKsn", ksn);
                    decodeData.put("pinBlock", pinData);
                    callback.notifyGetPinResult(decodeData);
                } else if (uc.result() == 0x08) {
                    callback.notifyGetPinResult(null);
                } else {
                    callback.notifyGetPinResult(null);
                }
                return;
            }
            int pos = 0;
            // Keypad body: an offline-time length byte, a time byte only when that length is
            // non-zero, a key count, and that many key bytes, each reported as two hex characters.
            int offlineTimeLen = uc.getByte(pos++);
            int offlineTime = 0;
            if (offlineTimeLen != 0) {
                offlineTime = uc.getByte(pos++);
            }
            int keyboardNum = uc.getByte(pos++);
            List<String> keyboard = new ArrayList<String>();
            for (int i = pos; i < keyboardNum + pos; i++) {
                keyboard.add(Util.byteArray2Hex(uc.subBytes(i, 1)));
            }
            // tradePinReady is cleared before reportPinResult, so only a reply delivered after
            // this request releases the wait; waitingTradePin is raised at the same point.
            DeviceOperator.tradePinReady = false;
            DeviceOperator.waitingTradePin = true;
            callback.reportPinResult(keyboard, offlineTime);
            while (true) {
                if (DeviceOperator.tradePinReady)
                    break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            uc = DeviceOperator.tradePinResponse;
            // A rejected follow-up reply ends the loop without a PIN callback.
            ok = callback.checkCmdId(uc);
        } while (ok);
    }

    //16, C0  set custom display
    public void inputCustomString(Vpos pos, String message, final int timeout) {
        // Shows custom text under 0x10/0xC0 and reports what was entered.
        PosCommand cmd = new PosCommand(0x10, 0xC0, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(timeout);
        // While the reply's response type is 0x41, this keeps sending 0x22/0x00 with timeout 10.
        // Only the first reply of another type, or a missing reply, is evaluated.
        while (uc != null && uc.responseType() == 0x41) {
            cmd = new PosCommand(0x22, 0x0, 0, 10);
            pos.sendCommand(cmd);
            uc = pos.receiveResponse(10);
        }
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        Tip.i("finished the custom display");
        if (uc.result() == 0x00) {
            // Body layout: two skipped bytes, a length byte, then the input bytes, reported as hex
            // together with callback.initiator.
            int pos1 = 2;
            int len = uc.getByte(pos1++);
            String outString = Util.byteArray2Hex(uc.subBytes(pos1, len));
            pos1 += len;
            callback.notifyDoInputCustomStr(true, outString, callback.initiator);
        } else {
            callback.notifyDoInputCustomStr(false, null, callback.initiator);
        }
    }

    //16- F4(244)
    public void setAesKey(Vpos pos, String message, final int timeout) {
        // Sends hex text under 0x10/0xF4, the same code getAesKey uses; the two differ only in how
        // the reply is reported.
        PosCommand cmd = new PosCommand(0x10, 0xF4, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        // Results 0x02 and 0x03 carry fixed explanations; any other non-zero code produces no
        // callback.
        if (uc.result() == 0x00) {
            callback.reportAesSetResult(true,null);
        } else if (uc.result() == 0x02) {
            callback.reportAesSetResult(false, "The AES Ciphertext length is wrong,should be 32 bytes");
        } else if (uc.result() == 0x03) {
            callback.reportAesSetResult(false, "The CRC is wrong");
        }
    }

    //16- F4(244)
    public void getAesKey(Vpos pos, String message, final int timeout) {
        PosCommand cmd = new PosCommand(0x10, 0xF4, timeout, Util.HexStringToByteArray(message));
        PosResponse uc = null;
        pos.sendCommand(cmd);
        uc = pos.receiveResponse(timeout);
        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        // The reported key skips the first body byte and takes length minus one bytes after it; a
        // non-zero result reports null instead.
        String result = Util.byteArray2Hex(uc.subBytes(1, uc.length() - 1));
        if (uc.result() == 0x00) {
            callback.reportAesTransmissionKeyResult(true, result);
        } else {
            callback.reportAesTransmissionKeyResult(false, null);
        }
    }

    // 0x10, 0xF5; with a KSN, then 0x11, 0x60 (007 PosCommandHandler.loadTr31KeyWithKsn, loadTr31KeyWithKsnType)
    protected void updateKeyTr31(Vpos posCommand, String message, final int timeout, int mode, QPOSService.TR31KeyType trType, String ksn) {
        // The payload is a mode byte (the key index, followed by the key type's digit when one is
        // given), then a 2-byte big-endian length of the ASCII block, then the block. For
        // example, 80 characters give "50", padded to "0050", which becomes bytes 00 50.
        byte[] dataBytes = message.getBytes(Charset.forName("US-ASCII"));
        // The three extra bytes hold the mode byte and the 2-byte length.
        byte[] data = new byte[dataBytes.length + 3];
        int pos = 0;
        // mode and the key type's number are joined as decimal digits and parsed, so mode 1 with
        // type 2 gives 12, sent as 0x0C. Without a key type, mode is sent alone.
        data[pos++] = (byte) (trType != null ? Integer.parseInt(String.valueOf(mode) + trType.getmTR31KeyType()) : mode);
        String length = Integer.toHexString(dataBytes.length);
        int addLength = 4 - length.length();
        for (int i = 0; i < addLength; i++) {
            length = "0" + length;
        }
        byte[] lengthByte = Util.HexStringToByteArray(length);
        System.arraycopy(lengthByte, 0, data, pos, lengthByte.length);
        pos += 2;
        System.arraycopy(dataBytes, 0, data, pos, dataBytes.length);
        pos += dataBytes.length;
        PosCommand cmd = new PosCommand(0x10, 0xF5, timeout, data);
        PosResponse uc = null;
        posCommand.sendCommand(cmd);

        uc = posCommand.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        // The reply starts with a length byte T, and the T bytes from offset 1 are decoded from
        // hex to text as the key type; this happens before the result is checked.
        int tagLength = Util.byteArrayToInt(uc.subBytes(0, 1));
        String keyType = Util.convertHexToString(Util.byteArray2Hex(uc.subBytes(1, tagLength)));
        Tip.i("key type = " + keyType);
        if (uc.result() == 0x00 && ksn != null) {
            // the KSN three times, each after its length, under the KSN set of the key type
            String ksnLen = Util.byteArray2Hex(Util.IntToHex(ksn.length() / 2));
            // The prefix depends on the key type: none or 1 selects 00000007, 2 selects 00000004,
            // anything else 00000003. The KSN's byte length is placed before each copy, so a
            // 20-character KSN gives 10.
            String ksn8Byte = trType == null || trType.getmTR31KeyType() == 1 ? "00000007" : trType.getmTR31KeyType() == 2 ? "00000004" : "00000003";
            ksn8Byte += ksnLen + ksn + ksnLen + ksn + ksnLen + ksn;
            // When a KSN is given and the key load succeeded, this second exchange's result
            // replaces the first in the final report.
            posCommand.sendCommand(new PosCommand(0x11, 0x60, timeout, Util.HexStringToByteArray(ksn8Byte)));
            uc = posCommand.receiveResponse(timeout);
            if (!callback.checkCmdId(uc)) {
                return;
            }
        }
        if (uc.result() == 0x00) {
            callback.onReturnupdateKeyByTR_31Result(true, keyType);
        } else {
            callback.onReturnupdateKeyByTR_31Result(false, null);
        }
    }

    // 0x10, 0xF5
    protected void updateKeyByTr31(Vpos posCommand, String ksn, String message, final int timeout, int mode) {
        // Same block framing as updateKeyTr31 but with the KSN inside the one command: a KSN
        // length byte, the KSN bytes, the mode byte, the 2-byte length and the ASCII block. An
        // empty KSN gives a single 0 byte and no KSN bytes.
        byte[] dataBytes = message.getBytes(Charset.forName("US-ASCII"));
        int ksnLength = ksn.length() / 2;
        byte[] data = new byte[dataBytes.length + 3 + 1 + ksnLength];
        int pos = 0;
        data[pos++] = (byte) ksnLength;
        if (ksnLength > 0) {
            byte[] ksnByte = Util.HexStringToByteArray(ksn);
            System.arraycopy(ksnByte, 0, data, pos, ksnByte.length);
            pos += ksnLength;
        }

        data[pos++] = (byte) mode;
        String length = Integer.toHexString(dataBytes.length);
        int addLength = 4 - length.length();
        for (int i = 0; i < addLength; i++) {
            length = "0" + length;
        }
        byte[] lengthByte = Util.HexStringToByteArray(length);
        System.arraycopy(lengthByte, 0, data, pos, lengthByte.length);
        pos += 2;
        System.arraycopy(dataBytes, 0, data, pos, dataBytes.length);
        pos += dataBytes.length;
        PosCommand cmd = new PosCommand(0x10, 0xF5, timeout, data);
        PosResponse uc = null;
        posCommand.sendCommand(cmd);

        uc = posCommand.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        // The key type is read as in updateKeyTr31, before the result check; a non-zero result
        // reports null instead of it.
        int tagLength = Util.byteArrayToInt(uc.subBytes(0, 1));
        String keyType = Util.convertHexToString(Util.byteArray2Hex(uc.subBytes(1, tagLength)));
        Tip.i("key type = " + keyType);
        if (uc.result() == 0x00) {
            callback.onReturnupdateKeyByTR_31Result(true, keyType);
        } else {
            callback.onReturnupdateKeyByTR_31Result(false, null);
        }
    }

    //16,FF
    public void generateTransportKey(Vpos posCommand, final int timeout) {
        // A fixed four-byte parameter block is the whole payload of this 0x10/0xFF request.
        String paramsStr = "00000010";
        byte[] lengthByte = Util.HexStringToByteArray(paramsStr);
        PosCommand cmd = new PosCommand(0x10, 0xFF, timeout, lengthByte);
        PosResponse uc = null;
        posCommand.sendCommand(cmd);

        uc = posCommand.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }
        Hashtable<String, String> map = new Hashtable<String, String>();
        if (uc.result() == 0x00) {
            // Success body: one skipped byte, a 2-byte length L and L bytes of transport key, then
            // a check-value length byte and its bytes, of which only the first six hex characters
            // are kept. With L = 16, the check-value length byte is at offset 19.
            int pos = 1;
            int EncryptedoutHexStrLen = Util.byteArrayToInt(uc.subBytes(pos, 2));
            pos = pos + 2;
            String transportKey = Util.byteArray2Hex(uc.subBytes(pos, EncryptedoutHexStrLen));
            pos = pos + EncryptedoutHexStrLen;
            int keyValueLen = uc.getByte(pos++);
            String checkvalue = Util.byteArray2Hex(uc.subBytes(pos, keyValueLen)).substring(0, 6);
            map.put("transportKey", transportKey);
            map.put("checkValue", checkvalue);
            callback.onRequestGenerateTransportKey(map);
        } else {
            // Failure calls the same callback with an empty table.
            callback.onRequestGenerateTransportKey(map);
        }
    }


    //16,FF
    protected void updateWorkKeyPlain(Vpos posCommand, String workKeyPlain, final int timeout) {
        // The plain key follows a fixed twelve-character prefix under 0x10/0xFF, the same code
        // that updateIpekKeysWithHeader and generateTransportKey use.
        String keyString = "010000010000" + workKeyPlain;
        PosCommand cmd = new PosCommand(0x10, 0xFF, timeout, Util.HexStringToByteArray(keyString));
        PosResponse uc = null;
        posCommand.sendCommand(cmd);
        uc = posCommand.receiveResponse(timeout);

        boolean ok = callback.checkCmdId(uc);

        if (!ok) {
            return;
        }

        if (uc.result() == 0x00) {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else {
            callback.notifyWorkKeyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    /*
     * Requests the service sends that no copy of this class carries; the command codes are noted
     * at each, no copy documents them.
     */

    /** 0x10/0xE5: key check values and serial numbers; the reply is kept as hex under "". */
    protected Hashtable<String, String> getKeyCheckValueInfo(Vpos pos) {
        // The check outcome from syncCheckCmdId goes into a scratch table that is then discarded;
        // callers see only the hex text or an empty string.
        PosCommand cmd = new PosCommand(0x10, 0xE5, 10);
        pos.sendCommand(cmd);
        PosResponse uc = pos.receiveResponse(10);
        Hashtable<String, String> result = new Hashtable<String, String>();
        Hashtable<String, Object> check = new Hashtable<String, Object>();
        result.put("", callback.syncCheckCmdId(uc, check) ? Util.byteArray2Hex(uc.subBytes(0, uc.length())) : "");
        return result;
    }

    /**
     * 0x11/0x22: encrypts or MACs data with a key the request names. Flags and enums go out as
     * one byte each (their order in the enum), the key label and check value length-prefixed.
     */
    protected void updateDataWithKey(Vpos pos, boolean encrypt, QPOSService.KeyCryptMode cryptMode, QPOSService.KeyUsage keyUsage,
                                     boolean aes, String data, int keyIndex, String keyLabel, String keyChecksum,
                                     QPOSService.MacKeyType macKeyType, QPOSService.DataKeyType dataKeyType,
                                     QPOSService.MacDataInputType macDataInputType, QPOSService.DataInputType dataInputType) {
        // Null label, checksum and data are sent as empty fields with zero lengths.
        String label = keyLabel == null ? "" : keyLabel;
        String checksum = keyChecksum == null ? "" : keyChecksum;
        String body = data == null ? "" : data;
        // Nine single-byte fields come first. A null enum is sent as 0, the same byte as that
        // enum's first constant, and keyIndex is cut to its low byte.
        String paras = Util.byteArray2Hex(new byte[]{(byte) (encrypt ? 1 : 0), (byte) (cryptMode == null ? 0 : cryptMode.ordinal()),
                (byte) (keyUsage == null ? 0 : keyUsage.ordinal()), (byte) (aes ? 1 : 0), (byte) keyIndex,
                (byte) (macKeyType == null ? 0 : macKeyType.ordinal()), (byte) (dataKeyType == null ? 0 : dataKeyType.ordinal()),
                (byte) (macDataInputType == null ? 0 : macDataInputType.ordinal()), (byte) (dataInputType == null ? 0 : dataInputType.ordinal())})
                + Util.byteArray2Hex(new byte[]{(byte) (label.length() / 2)}) + label
                + Util.byteArray2Hex(new byte[]{(byte) (checksum.length() / 2)}) + checksum
                + Util.byteArray2Hex(Util.IntToHex2(body.length() / 2)) + body;
        // Fixed 30-second timeout for both the command and the wait. Data lengths count bytes (hex
        // characters halved), so a 64-character body is announced as 32.
        PosCommand cmd = new PosCommand(0x11, 0x22, 30, Util.HexStringToByteArray(paras));
        pos.sendCommand(cmd);
        PosResponse uc = pos.receiveResponse(30);
        if (!callback.checkCmdId(uc)) {
            return;
        }
        // Only a 0x00 result reports true; no body is read.
        callback.notifyUpdateDataWithKey(uc.result() == 0x00);
    }
}
