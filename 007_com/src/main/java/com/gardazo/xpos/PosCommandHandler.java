/*
 * Drives a card terminal over a Vpos link. Each method builds a PosCommand from a command pair and
 * a payload, sends it with v.setCommand, and blocks on v.receiveResponse. It then runs the reply
 * through posService.checkResponse, decodes fields of the reply, and reports them through a
 * posService callback. Large payloads go out in numbered frames, each with a two-byte header equal
 * to the source offset divided by 16, and are followed by a closing command. EMV methods cache
 * their last list or data reply in fields that the reporting methods read afterwards, and the PIN
 * flows hand off to other threads through static flags on CancelFlags and PinKeypad.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.utils.AESUtil;
import com.gardazo.xpos.utils.TlvUtil;

import java.nio.charset.Charset;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Holds no connection of its own: every call receives the Vpos to talk to. A method must finish
 * one command/response exchange before the next is issued on the same link, because each
 * receiveResponse pairs with the setCommand just before it.
 */
public class PosCommandHandler {
    /**
     * Service that validates every reply and receives every result callback. It also supplies the
     * running flag that the PIN wait loops poll.
     */
    private MPOSService posService;
    /**
     * Session helper built around the same service. The PIN flows use it to send the RSA-wrapped
     * session key and to reset the pin-done flag.
     */
    private CancelFlags cvmSession;
    /**
     * Hex of the last AttainList reply after the empty-entry cleanup in emvOperationPrimary or
     * emvOperationSecondary. The reporting methods read it later, so it only holds the right value
     * straight after an AttainList call.
     */
    private String emvAttainList;
    /**
     * Hex of the last getEmv reply, or of a getCustomEmv reply on the primary path. It starts
     * empty, so a read before any fetch yields an empty string rather than null.
     */
    private String emvDataHex = "";
    private static final int chunkSize = 64;

    /**
     * Stores the service and builds the CancelFlags session from it; every later exchange uses
     * both.
     */
    protected PosCommandHandler(MPOSService mposService) {
        posService = mposService;
        cvmSession = new CancelFlags(mposService);
    }

    /**
     * Sends the raw bytes as command (17, 16). If the reply passes checkResponse, the whole reply
     * payload goes to onMacResult as a hex string; after a failed check this method reports
     * nothing further.
     */
    protected void sendRawHexCommand(Vpos v, byte[] cmd, int timeout) {
        v.setCommand(new PosCommand(17, 16, timeout, cmd));
        PosResponse uc = v.receiveResponse(timeout);

        if (!posService.checkResponse(uc))
            return;
        String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        posService.onMacResult(result);
    }

    /**
     * Same exchange as sendRawHexCommand, but with command code 18 in place of 16; the full reply
     * payload goes to onMacResult as hex.
     */
    protected void sendRawTaggedCommand(Vpos v, byte[] cmd, int timeout) {
        v.setCommand(new PosCommand(17, 18, timeout, cmd));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc)) {
            return;
        }
        String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        posService.onMacResult(result);
    }

    /**
     * Streams src in frames of at most 128 data bytes with (17, 36), then issues (17, 20) and
     * reports its reply as hex, or null when its result is nonzero. Example with 300 bytes:
     * chunkNum is 2, so frames carry 128 bytes (seq 0) and 128 bytes (seq 8). Then j reaches 2 and
     * the last 44 bytes go in a 46-byte frame with seq 16. With an empty src no frame is sent,
     * only the closing command.
     */
    protected void sendDoubleMacChunked(Vpos v, byte[] src, int timeout) {
        Tip.d("doDoubleMacSha = " + Util.byteArray2Hex(src));
        int plenf = src.length;
        int i = 0;
        // Number of full 128-byte frames. When j equals it, the remaining tail is sent in a
        // shorter frame of the right size. A length that is an exact multiple of 128 never reaches
        // that branch, because plenf hits zero first.
        int chunkNum = src.length / 128;
        int j = 0;
        byte[] f = new byte[130];
        while (plenf > 0) {
            Tip.d("plenf = " + plenf);
            // Header value is the byte offset in 16-byte units, taken before the frame is filled,
            // so full frames step it by 8.
            int seq = i / 16;
            // When Util.IntToHex yields more than one byte, the first two are used. Otherwise the
            // high header byte is zero and the single byte goes second.
            if (Util.IntToHex(seq).length > 1) {
                f[0] = Util.IntToHex(seq)[0];
                f[1] = Util.IntToHex(seq)[1];
            } else {
                f[0] = 0;
                f[1] = Util.IntToHex(seq)[0];
            }
            for (int k = 0; k < 128; k++) {
                if (j != chunkNum) {
                    f[k + 2] = src[i++];
                    --plenf;
                    continue;
                }
                // Tail frame sized to the remaining bytes plus the 2 header bytes, so no bytes
                // left over from the previous full frame are sent.
                byte[] f_new = new byte[src.length - 128 * j + 2];
                if (Util.IntToHex(seq).length > 1) {
                    f_new[0] = Util.IntToHex(seq)[0];
                    f_new[1] = Util.IntToHex(seq)[1];
                } else {
                    f_new[0] = 0;
                    f_new[1] = Util.IntToHex(seq)[0];
                }
                for (int k1 = 0; k1 < src.length - 128 * j; k1++) {
                    f_new[k1 + 2] = src[i++];
                    --plenf;
                }
                f = f_new;
                j++;
                break;
            }
            // Advances the frame counter after full frames. After a tail frame it runs a second
            // time, which changes nothing because plenf is then zero and the loop ends.
            j++;

            PosCommand cmd = new PosCommand(17, 36, 10, f);
            v.setCommand(cmd);
            PosResponse uc = v.receiveResponse(10);
            // A frame that fails the response check stops the stream; the closing command is not
            // sent and no onMacResult call is made here.
            if (!posService.checkResponse(uc))
                return;
        }
        // Closing command, sent only after every frame was accepted; its reply carries the value
        // reported below.
        PosCommand cmd = new PosCommand(17, 20, timeout);
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            posService.onMacResult(result);
        } else {
            posService.onMacResult(null);
        }
    }


    /**
     * Table variant of sendRawHexCommand. It fills the caller's map in place and returns that same
     * map: "code" false after a failed check, or "code" true with "content" holding the reply as
     * hex.
     */
    protected Hashtable<String, Object> sendRawTableCommand(Vpos v, byte[] msg, int timeout, Hashtable<String, Object> map) {
        v.setCommand(new PosCommand(17, 16, timeout, msg));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponseWithTable(uc, map)) {
            map.put("code", false);
            return map;
        }
        String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        map.put("code", true);
        map.put("content", result);

        return map;
    }

    /**
     * Sends (17, 18) and splits a length-prefixed reply into content and KSN. If byte 0, read as a
     * length, is below the reply length, content is that many bytes from offset 1. When bytes
     * remain after the content, the KSN length byte follows it and the KSN comes next. Example: 08
     * + 8 bytes + 0A + 10 bytes gives 8 content bytes and a 10-byte ksn. Otherwise the whole reply
     * goes to "content".
     */
    protected Hashtable<String, Object> sendRawKsnCommand(Vpos v, byte[] msg, int timeout, Hashtable<String, Object> map) {
        v.setCommand(new PosCommand(17, 18, timeout, msg));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponseWithTable(uc, map)) {
            map.put("code", false);
            return map;
        }
        String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        Tip.i("result = " + result);
        map.put("code", true);
        int dataLength = 0;
        dataLength = Util.byteToInt(uc.getByte(0));
        if (dataLength < uc.length()) {
            // dataLength - dataLength is zero, so contenLen is byte 0 again, the same value just
            // read.
            int contenLen = Util.byteToInt(uc.getByte(dataLength - dataLength));
            String content = Util.byteArray2Hex(uc.getBytes(dataLength - dataLength + 1, contenLen));
            // Now 1 + contenLen, the offset of the KSN length byte.
            dataLength = dataLength - dataLength + 1 + contenLen;
            if (dataLength < uc.length()) {
                // The length index dataLength - (dataLength - contenLen - 1) reduces to contenLen
                // + 1, the same offset as dataLength, and the KSN starts one byte later.
                String ksn = Util.byteArray2Hex(uc.getBytes(dataLength + 1,
                        Util.byteToInt(uc.getByte(dataLength - (dataLength - contenLen - 1)))));
                map.put("ksn", ksn);
            }
            map.put("content", content);
        } else {
            map.put("content", result);
        }

        return map;
    }

    /**
     * Same send-and-report pattern as sendRawHexCommand, with command code 17; the reply hex goes
     * to onMacResult.
     */
    protected void sendRawCommandType17(Vpos v, byte[] msg, int timeout) {
        v.setCommand(new PosCommand(17, 17, timeout, msg));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        posService.onMacResult(result);
    }

    /**
     * Writes work keys with (16, 240), then fetches check values with parseKeyCheckValues. Result
     * 0 is reported as success, 8 as failure and 3 as packet verify error; any other result code
     * produces no callback here.
     */
    protected void updateWorkKey(Vpos v, byte[] src, int timeout) {

        v.setCommand(new PosCommand(16, 240, timeout, src));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        // The check-value query is a second exchange on the link, and it runs even when the key
        // write result is nonzero.
        Hashtable<String, String> result = parseKeyCheckValues(v);
        Hashtable<String, String> resultTable = new Hashtable<String, String>();

        String MKSK_TMK_KCV = result.get("MKSK_TMK_KCV");
        String MKSK_PIK_KCV = result.get("MKSK_PIK_KCV");
        String MKSK_TDK_KCV = result.get("MKSK_TDK_KCV");
        String MKSK_MCK_KCV = result.get("MKSK_MCK_KCV");
        // Hashtable rejects null values, so only check values the query actually returned are
        // copied. An empty query result leaves resultTable empty.
        if (MKSK_TMK_KCV != null) resultTable.put("MKSK_TMK_KCV", MKSK_TMK_KCV);
        if (MKSK_PIK_KCV != null) resultTable.put("MKSK_PIK_KCV", MKSK_PIK_KCV);
        if (MKSK_TDK_KCV != null) resultTable.put("MKSK_TDK_KCV", MKSK_TDK_KCV);
        if (MKSK_MCK_KCV != null) resultTable.put("MKSK_MCK_KCV", MKSK_MCK_KCV);

        if (uc.result() == 0) {
            Tip.d("work++++++++++++++++++++++UPDATE_SUCCESS");
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (uc.result() == 8) {
            Tip.d("work++++++++++++++++++++++UPDATE_FAIL");
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (uc.result() == 3) {
            Tip.d("work++++++++++++++++++++++UPDATE_PACKET_VEFIRY_ERROR");
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        }
    }

    /**
     * Like updateWorkKey, but reports through onUpdateKeyResult with the check-value table. On
     * success it immediately starts PIN entry with getPin, passing the caller's format, key index,
     * length, message and PAN plus a fixed string and 30.
     */
    protected void updateWorkKeyWithPin(Vpos v, byte[] src, int timeout, int isoFormat, int keyIndex, int pinLength, String pan, String message) {
        v.setCommand(new PosCommand(16, 240, timeout, src));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> result = parseKeyCheckValues(v);
        Hashtable<String, String> resultTable = new Hashtable<String, String>();

        String MKSK_TMK_KCV = result.get("MKSK_TMK_KCV");
        String MKSK_PIK_KCV = result.get("MKSK_PIK_KCV");
        String MKSK_TDK_KCV = result.get("MKSK_TDK_KCV");
        String MKSK_MCK_KCV = result.get("MKSK_MCK_KCV");
        resultTable.put("MKSK_TMK_KCV", MKSK_TMK_KCV);
        resultTable.put("MKSK_PIK_KCV", MKSK_PIK_KCV);
        resultTable.put("MKSK_TDK_KCV", MKSK_TDK_KCV);
        resultTable.put("MKSK_MCK_KCV", MKSK_MCK_KCV);

        if (uc.result() == 0) {
            Tip.d("work++++++++++++++++++++++UPDATE_SUCCESS");
            posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, resultTable);
            // PIN entry is chained only on result 0; failures end with the update callback alone.
            posService.getPin(isoFormat, keyIndex, pinLength, message, pan, "20170101", 30);
        } else if (uc.result() == 8) {
            Tip.d("work++++++++++++++++++++++UPDATE_FAIL");
            posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL, resultTable);
        } else if (uc.result() == 3) {
            Tip.d("work++++++++++++++++++++++UPDATE_FAIL");
            posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR, resultTable);
        }
    }

    /**
     * Queries the device with (64, 48), waiting up to 60. It reports the reply hex when the result
     * is 0, else null.
     */
    protected void queryDeviceInfo(Vpos v) {
        PosCommand cmd = new PosCommand(64, 48, 60);
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(60);

        if (!posService.checkResponse(uc))
            return;
        String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        if (uc.result() == 0) {
            posService.onDeviceQueryResult(result);
        } else {
            posService.onDeviceQueryResult(null);
        }
    }

    /**
     * Sends the hex data key in frames of at most 64 bytes with (64, 32), then closes with (64,
     * 33) and reports true only for a zero result. Framing matches sendDoubleMacChunked with 64 in
     * place of 128. For 150 bytes that gives frames of 64 (seq 0) and 64 (seq 4), then a 24-byte
     * frame holding 22 data bytes (seq 8). A failed frame stops the upload without any
     * onDataKeyResult call.
     */
    protected void sendDataKeyBlocks(Vpos v, String datakey) {
        // datakey = hex
        byte[] src = Util.HexStringToByteArray(datakey);
        int plenf = src.length;
        int i = 0;
        // Count of full 64-byte frames; the frame at that index becomes the shorter tail.
        int chunkNum = src.length / 64;
        int j = 0;
        byte[] f = new byte[66];
        while (plenf > 0) {
            int seq = i / 16;
            if (Util.IntToHex(seq).length > 1) {
                f[0] = Util.IntToHex(seq)[0];
                f[1] = Util.IntToHex(seq)[1];
            } else {
                f[0] = 0;
                f[1] = Util.IntToHex(seq)[0];
            }
            for (int k = 0; k < 64; k++) {
                if (j != chunkNum) {
                    f[k + 2] = src[i++];
                    --plenf;
                    continue;
                }
                // Tail frame sized to the leftover bytes plus the two-byte header.
                byte[] f_new = new byte[src.length - 64 * j + 2];
                if (Util.IntToHex(seq).length > 1) {
                    f_new[0] = Util.IntToHex(seq)[0];
                    f_new[1] = Util.IntToHex(seq)[1];
                } else {
                    f_new[0] = 0;
                    f_new[1] = Util.IntToHex(seq)[0];
                }
                for (int k1 = 0; k1 < src.length - 64 * j; k1++) {
                    f_new[k1 + 2] = src[i++];
                    --plenf;
                }
                f = f_new;
                j++;
                break;
            }
            j++;

            PosCommand cmd = new PosCommand(64, 32, 60, f);
            v.setCommand(cmd);
            PosResponse uc = v.receiveResponse(60);
            if (!posService.checkResponse(uc))
                return;
        }
        // Closing command, sent only after every frame passed checkResponse; its result alone
        // decides the callback.
        PosCommand cmd = new PosCommand(64, 33, 60);
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(60);
        if (!posService.checkResponse(uc))
            return;
        Tip.d("=======uc.result()=" + uc.result());
        if (uc.result() == 0) {
            posService.onDataKeyResult(true);
        } else {
            posService.onDataKeyResult(false);
        }
    }

    /**
     * Uploads src with sendChunkedCommand, then asks for the outcome with readCommandResponse.
     * Results map as 0 success, 1 fail, 3 packet verify error, 4 packet length error, and anything
     * else fail. If the upload stops early, the outcome command is never sent.
     */
    protected void sendDigestedCommand(Vpos v, byte[] src, boolean isDigists) {
        boolean bl = sendChunkedCommand(v, src, isDigists);
        if (!bl) {
            return;
        }
        PosResponse uc = readCommandResponse(v);
        if (!posService.checkResponse(uc))
            return;
        Tip.d("=======uc.result()=" + uc.result());
        if (uc.result() == 0) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (uc.result() == 1) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (uc.result() == 3) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (uc.result() == 4) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        } else {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    /**
     * Requests the result of a previous upload with (64, 16) and waits up to 180. It returns the
     * raw reply, possibly null, for the caller to check.
     */
    PosResponse readCommandResponse(Vpos v) {
        PosCommand cmd = new PosCommand(64, 16, 180);
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(180);
        return uc;
    }

    /**
     * Sends src in 64-byte frames with (64, 0) and returns false on the first rejected frame.
     * Without digest the length must be a multiple of 256; otherwise INPUT_INVALID_FORMAT is
     * reported and nothing is sent. With digest any length is accepted and a short tail gets a
     * frame of its own size. Example with digest and 100 bytes: a 66-byte frame with seq 0, then a
     * 38-byte frame with seq 4 holding 36 bytes.
     */
    boolean sendChunkedCommand(Vpos v, byte[] src, boolean digest) {
        PosCommand cmd;
        int plenf = src.length;
        int i = 0;
        int pTotalLen = src.length;
        byte[] f = new byte[66];
        if (!digest) {
            if (pTotalLen % 256 != 0) {
                posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return false;
            }
        }
        while (plenf > 0) {
            int seq = i / 16;
            if (Util.IntToHex(seq).length > 1) {
                f[0] = Util.IntToHex(seq)[0];
                f[1] = Util.IntToHex(seq)[1];
            } else {
                f[0] = 0;
                f[1] = Util.IntToHex(seq)[0];
            }
            // Full frame: the 66-byte buffer is refilled in place, after the header just written.
            if (plenf >= 64) {
                for (int k = 0; k < 64; k++) {
                    f[k + 2] = src[i++];
                    --plenf;
                }
            } else if (digest) {
                byte[] f_new = new byte[pTotalLen - i + 2];
                // Copies the header already written into f, so the tail frame carries the same
                // sequence number.
                System.arraycopy(f, 0, f_new, 0, 2);
                int k = plenf;
                for (int k1 = 0; k1 < plenf; k1++) {
                    f_new[k1 + 2] = src[i++];
                    --k;
                }
                f = f_new;
                // k has counted down to zero, so this ends the loop after the tail frame is sent.
                plenf = k;
            }

            cmd = new PosCommand(64, 0, 10, f);
            v.setCommand(cmd); //send the command
            PosResponse uc = v.receiveResponse(10);
            if (!posService.checkResponse(uc))
                return false;
        }
        return true;
    }

    /**
     * Loads a random key with (22, 208) from the hex argument. On result 0 the reply holds the key
     * length L in bytes 2-3, the key from byte 4, a check-value length byte at 4+L and the check
     * value from 5+L. Example with L = 16: key at 4..19, length byte at 20, check value from 21.
     * Both lengths are also returned as hex strings, and any nonzero result reports null.
     */
    protected void loadRandomKey(Vpos v, String datakey, int timeout) {
        PosCommand cmd = new PosCommand(22, 208, timeout, Util.HexStringToByteArray(datakey));
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            HashMap<String, String> dataMap = new HashMap<String, String>();
            String randomKeyLen = Util.byteArray2Hex(uc.getBytes(2, 2));
            String randomKey = Util.byteArray2Hex(uc.getBytes(4, Util.byteArrayToInt(uc.getBytes(2, 2))));
            dataMap.put("randomKeyLen", randomKeyLen);
            dataMap.put("randomKey", randomKey);

            String randomKeyCheckValueLen = Util.byteArray2Hex(uc.getBytes(4 + Util.byteArrayToInt(uc.getBytes(2, 2)), 1));
            String randomKeyCheckValue = Util.byteArray2Hex(uc.getBytes(5 + Util.byteArrayToInt(uc.getBytes(2, 2)), Util.byteArrayToInt(uc.getBytes(4 + Util.byteArrayToInt(uc.getBytes(2, 2)), 1))));
            dataMap.put("randomKeyCheckValueLen", randomKeyCheckValueLen);
            dataMap.put("randomKeyCheckValue", randomKeyCheckValue);
            posService.onRandomKeyResult(dataMap);
        } else if (uc.result() == 8) {
            posService.onRandomKeyResult(null);
        } else {
            posService.onRandomKeyResult(null);
        }
    }

    /**
     * Reads key check values with (35, 32), payload 00 00 00 FF 03 and a wait of 5, then splits
     * the reply hex into named entries. The first nine entries are 6 hex characters each, named by
     * CHECKVALUE_KEYTYPE ordinal with "_KCV" appended; that yields keys such as "MKSK_TMK_KCV",
     * which callers look up. Later names get no suffix. A failed check returns an empty table.
     */
    public Hashtable<String, String> parseKeyCheckValues(Vpos v) {
        byte keyTypeByte = 0;
        Hashtable<String, String> result = new Hashtable<String, String>();
        byte[] data = new byte[5];
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = (byte) 0xFF;
        data[4] = (byte) 0x03;
        PosCommand cmd = new PosCommand(35, 32, 5, data);
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(5);
        if (!posService.checkResponse(uc))
            return result;
        String kcvBlocks = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        int i = 0;
        int j = 6;
        // Worked example: a 57-byte reply is 114 hex characters. Nine 6-character entries use 54,
        // leaving 60, so three 20-character entries follow. With 72 characters left, three
        // 24-character entries follow instead.
        while (i < kcvBlocks.length()) {
            // The width is re-chosen only at entry 9; later entries keep whatever width was set
            // there.
            if (keyTypeByte == 9) {
                if (kcvBlocks.length() - i == 60) {
                    j = 20;
                } else if (kcvBlocks.length() - i == 72) {
                    j = 24;
                }
            }
            String kcv = kcvBlocks.substring(i, i + j);
            i = i + j;
            String keyTypeName = "";
            if (keyTypeByte < 9) {
                keyTypeName = QPOSService.CHECKVALUE_KEYTYPE.values()[keyTypeByte] + "_KCV";
            } else {
                keyTypeName = QPOSService.CHECKVALUE_KEYTYPE.values()[keyTypeByte] + "";
            }
            result.put(keyTypeName, kcv);
            keyTypeByte++;

        }
        return result;
    }

    /**
     * Sets the master key with (16, 226) from hex, then fetches check values and passes on only
     * the MKSK_TMK_KCV entry. Result 0 reports true and 8 reports false; other results report
     * nothing.
     */
    protected void setMasterKey(Vpos v, String src, int timeout) {
        v.setCommand(new PosCommand(16, 226, timeout, Util.HexStringToByteArray(src)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> result = parseKeyCheckValues(v);
        Hashtable<String, String> resultTable = new Hashtable<String, String>();
        String MKSK_TMK_KCV = result.get("MKSK_TMK_KCV");
        resultTable.put("MKSK_TMK_KCV", MKSK_TMK_KCV);
        if (uc.result() == 0) {
            posService.onSetMasterKeyResult(true, resultTable);
        } else if (uc.result() == 8) {
            posService.onSetMasterKeyResult(false, resultTable);
        }
    }

    /**
     * Same exchange as setMasterKey, but with command code 229 in place of 226.
     */
    protected void setMasterKeyByBaseKlk(Vpos v, String src, int timeout) {
        Tip.e("doSetMasterKeyByBaseKLK:" + Util.HexStringToByteArray(src));
        v.setCommand(new PosCommand(16, 229, timeout, Util.HexStringToByteArray(src)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> result = parseKeyCheckValues(v);
        Hashtable<String, String> resultTable = new Hashtable<String, String>();
        String MKSK_TMK_KCV = result.get("MKSK_TMK_KCV");

        resultTable.put("MKSK_TMK_KCV", MKSK_TMK_KCV);

        if (uc.result() == 0) {
            posService.onSetMasterKeyResult(true, resultTable);
        } else if (uc.result() == 8) {
            posService.onSetMasterKeyResult(false, resultTable);
        }
    }

    /**
     * Queries the serial number with sendSerialQuery and takes hex characters 17 to 25 of the
     * whole raw reply (rawData, not the payload), nine characters in all. The substring is
     * returned even when the result is nonzero, while the callback then gets null. Null is
     * returned when the check fails.
     */
    protected String getSerialNumber(Vpos v) {
        PosResponse uc = sendSerialQuery(v);
        if (!posService.checkResponse(uc))
            return null;
        byte[] data = uc.rawData();
        String result = Util.byteArray2Hex(data).substring(17, 26);
        if (uc.result() == 0) {
            posService.onSerialNumberResult(result);
        } else {
            posService.onSerialNumberResult(null);
        }
        return result;
    }

    /**
     * Sends (33, 240) and returns the reply after waiting 10, without checking it.
     */
    protected PosResponse sendSerialQuery(Vpos v) {
        v.setCommand(new PosCommand(33, 240, 10));
        return v.receiveResponse(10);
    }

    /**
     * Builds the EMV message as a one-byte operation prefix followed by the TLV hex: 01 clear, 02
     * add, 03 delete, 04 list, 05 update, and 06 for both getEmv and getCustomEmv, which differ
     * only in how callers treat the reply. Type 0 selects command (23, 160) and type 1 selects
     * (23, 161). Example: Add with "9F1B0400000000" sends bytes 02 9F 1B 04 00 00 00 00.
     */
    protected PosResponse sendEmvOperation(Vpos v, QPOSService.EMVDataOperation operation, String tlv, int type) {
        PosCommand cmd = null;
        String msg = "";
        switch (operation) {
            case Clear:
                msg = "01";
                break;
            case Add:
                msg = "02" + tlv;
                break;
            case Delete:
                msg = "03" + tlv;
                break;
            case AttainList:
                msg = "04";
                break;
            case update:
                msg = "05" + tlv;
                break;
            case getEmv:
                msg = "06" + tlv;
                break;

            case getCustomEmv:
                msg = "06" + tlv;
                break;
        }
        // Callers in this class pass only 0, from the primary path, or 1, from the secondary path.
        if (type == 0) {
            cmd = new PosCommand(23, 160, 10, Util.HexStringToByteArray(msg));
        } else if (type == 1) {
            cmd = new PosCommand(23, 161, 10, Util.HexStringToByteArray(msg));
        }
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(10);
        return uc;
    }


    /**
     * Runs an EMV operation on the primary table and caches the reply. AttainList replies go to
     * emvAttainList after the all-zero entry pattern is removed; getEmv and getCustomEmv replies
     * go to emvDataHex. The reply is returned for the caller to check.
     */
    protected PosResponse emvOperationPrimary(Vpos v, QPOSService.EMVDataOperation operation, String tlv) {
        PosResponse uc = sendEmvOperation(v, operation, tlv, 0);

        if (operation == QPOSService.EMVDataOperation.AttainList) {
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            emvAttainList = result;
            // leading byte is the entry count; drop the empty entry and decrement it
            String str = emvAttainList.substring(0, 2);

            // Example: a reply starting with count "03" whose entries include the pattern loses
            // that pattern and gets "02" as its new count.
            for (int i = 0; i < emvAttainList.length(); i++) {
                if (emvAttainList.contains("1000000000000000000000000000000000")) {
                    int val = Integer.parseInt(str, 16) - 1;
                    emvAttainList = emvAttainList.replace("1000000000000000000000000000000000", "");
                    // Re-pads the count to two hex digits: 9 becomes "09", while 26 becomes "1A".
                    if (val < 16) {
                        str = "0" + Integer.toHexString(val).toUpperCase();
                    } else {
                        str = Integer.toHexString(val).toUpperCase();
                    }
                }
            }
            // Puts the adjusted count in place of the original leading byte. Without a match str
            // is unchanged and the list equals the reply.
            emvAttainList = str + emvAttainList.substring(2);
        }
        if (operation == QPOSService.EMVDataOperation.getEmv || operation == QPOSService.EMVDataOperation.getCustomEmv) {
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            emvDataHex = result;
        }
        return uc;
    }

    /**
     * Secondary-table counterpart of emvOperationPrimary, using command (23, 161) and the same
     * AttainList cleanup. Here only getEmv replies, not getCustomEmv, are cached in emvDataHex.
     */
    protected PosResponse emvOperationSecondary(Vpos v, QPOSService.EMVDataOperation operation, String tlv) {
        PosResponse uc = sendEmvOperation(v, operation, tlv, 1);

        if (operation == QPOSService.EMVDataOperation.AttainList) {
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            emvAttainList = result;
            String str = emvAttainList.substring(0, 2);
            for (int i = 0; i < emvAttainList.length(); i++) {
                if (emvAttainList.contains("1000000000000000000000000000000000")) {
                    int val = Integer.parseInt(str, 16) - 1;
                    emvAttainList = emvAttainList.replace("1000000000000000000000000000000000", "");
                    if (val < 16) {

                        str = "0" + Integer.toHexString(val).toUpperCase();

                    } else {
                        str = Integer.toHexString(val).toUpperCase();
                    }
                }
            }
            emvAttainList = str + emvAttainList.substring(2);

        }
        if (operation == QPOSService.EMVDataOperation.getEmv) {
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            emvDataHex = result;
            Tip.d("aidEmvData" + emvDataHex);
        }
        return uc;
    }

    /**
     * Runs a primary-table EMV operation and reports by kind. AttainList sends the cached list and
     * getEmv the cached data hex. getCustomEmv sends the values of tags 9F16, 9F4E and 9F01 as
     * merchantID, merchantName and acquirerID. Every other operation gets onEmvUpdateResult(true).
     * A nonzero result reports onEmvUpdateResult(false) whatever the operation.
     */
    protected void emvOperationCallback(Vpos v, QPOSService.EMVDataOperation operation, String tlv) {
        PosResponse uc = emvOperationPrimary(v, operation, tlv);

        if (!posService.checkResponse(uc))
            return;

        if (uc.result() == 0) {
            if (operation == QPOSService.EMVDataOperation.AttainList) {
                posService.onEmvDataResult(emvAttainList);
            } else if (operation == QPOSService.EMVDataOperation.getEmv) {
                posService.onEmvDataResult(emvDataHex);
            } else if (operation == QPOSService.EMVDataOperation.getCustomEmv) {
                // Parses the cached reply as TLV; the lookups below rely on emvOperationPrimary
                // having just stored it.
                List tlvObjectList = TlvUtil.parse(emvDataHex);
                Map<String, String> hashMap = new HashMap<String, String>();
                String[] tag = new String[]{"9F16", "9F4E", "9F01"};
                hashMap.put("merchantID", TlvUtil.find(tlvObjectList, tag[0]).value);
                hashMap.put("merchantName", TlvUtil.find(tlvObjectList, tag[1]).value);
                hashMap.put("acquirerID", TlvUtil.find(tlvObjectList, tag[2]).value);
                posService.onCustomEmvResult(hashMap);
            } else {
                posService.onEmvUpdateResult(true);
            }
        } else {
            posService.onEmvUpdateResult(false);
        }
    }

    /**
     * Synchronous form of emvOperationCallback. On result 0 it returns the list for AttainList,
     * the data hex for getEmv and "true" for other operations. Any other result returns "false",
     * and a reply that fails the check returns null. markSyncCall runs only once the check has
     * passed, before the result is examined.
     */
    protected String emvOperationString(Vpos v, QPOSService.EMVDataOperation operation, String tlv) {
        PosResponse uc = emvOperationPrimary(v, operation, tlv);
        if (!posService.checkResponse(uc))
            return null;
        posService.markSyncCall("doSyncUpdateEMV");
        if (uc.result() == 0) {

            if (operation == QPOSService.EMVDataOperation.AttainList) {
                return emvAttainList;
            } else if (operation == QPOSService.EMVDataOperation.getEmv) {
                return emvDataHex;
            }
            return "true";
        } else {
            return "false";
        }
    }


    /**
     * Reads primary EMV data with the given operation and reports true only when the 4-byte value
     * of tag 9F1B is 00000000. The value starts 6 hex characters after the tag, past the tag and
     * one length byte. Example: "...9F1B0400000000..." yields "00000000" and true. A reply without
     * 9F1B leaves tlv empty and reports false.
     */
    protected void checkFloorLimit(Vpos v, QPOSService.EMVDataOperation operation, String tlv) {
        PosResponse uc = emvOperationPrimary(v, operation, tlv);
        if (!posService.checkResponse(uc))
            return;
        String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        tlv = "";
        if (result.contains("9F1B")) {
            int tlvIndex = result.indexOf("9F1B");
            tlv = result.substring(tlvIndex + 6, tlvIndex + 14);
        }
        if (tlv.equals("00000000")) {
            posService.onFloorLimitResult(true);
        } else {
            posService.onFloorLimitResult(false);
        }
    }

    /**
     * Writes tag 9F1B with a 4-byte value through the primary EMV table: 00000000 when isOffline,
     * else 10000000. 00000000 is the value checkFloorLimit treats as true. The caller picks the
     * operation, and only operations whose prefix takes a TLV send these bytes.
     */
    protected void setTerminalOption(Vpos v, QPOSService.EMVDataOperation operation, boolean isOffline) {
        String tlv = "";
        if (isOffline) {
            tlv = "9F1B040000000000";
        } else {
            tlv = "9F1B041000000000";
        }
        PosResponse uc = emvOperationPrimary(v, operation, tlv);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            posService.onEmvUpdateResult(true);
        } else {
            posService.onEmvUpdateResult(false);
        }
    }

    /**
     * Uppercases the TLV before a secondary-table operation. It then reports the cached list or
     * data for AttainList and getEmv, and onEmvSecondaryUpdateResult for other operations or for a
     * nonzero result.
     */
    protected void emvOperationUpper(Vpos v, QPOSService.EMVDataOperation operation, String tlv) {
        if (tlv != null || operation != QPOSService.EMVDataOperation.Clear && operation != QPOSService.EMVDataOperation.AttainList) {
            tlv = tlv.toUpperCase();
        }
        PosResponse uc = emvOperationSecondary(v, operation, tlv);
        if (!posService.checkResponse(uc))
            return;

        if (uc.result() == 0) {
            if (operation == QPOSService.EMVDataOperation.AttainList) {
                posService.onEmvDataResult(emvAttainList);
            } else if (operation == QPOSService.EMVDataOperation.getEmv) {
                posService.onEmvDataResult(emvDataHex);
            } else {
                posService.onEmvSecondaryUpdateResult(true);
            }
        } else {
            posService.onEmvSecondaryUpdateResult(false);
        }
    }

    /**
     * Sends a length as two big-endian bytes with (33, 160) and reports the reply hex. The hex
     * digits are left-padded to four: 300 is "12c" and becomes "012c", and 255 is "ff" and becomes
     * "00ff". The command carries 20 while the wait is 30.
     */
    protected void sendDataLength(Vpos v, int length) {
        String result = Integer.toHexString(length);
        if (result.length() == 2) {
            result = "00" + result;
        } else if (result.length() == 3) {
            result = "0" + result;
        }
        PosCommand cmd = new PosCommand(33, 160, 20, Util.HexStringToByteArray(result));
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(30);
        if (!posService.checkResponse(uc))
            return;
        String rea = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
        Tip.i("rea===" + rea);
        if (uc.result() == 0) {
            posService.onDataLengthResult(rea);
        } else {
            posService.onDataLengthResult(null);
        }
    }

    /**
     * Loads three IPEK sets in one (16, 242) command. Track, EMV and PIN key values must be
     * non-empty; if any is empty, INPUT_INVALID_FORMAT is reported and nothing is sent. The
     * payload is "0000", the group key, then KSN, key and check value for track, EMV and PIN in
     * that order. There are no length fields, so the fields are told apart only by their position.
     */
    protected void loadIpekKeys(Vpos v, String groupKey,
                                String trackKeyKSN, String trackKeyValue,
                                String trackKeyCheckValue, String emvKeyKSN, String emvKeyValue,
                                String emvKeyCheckValue, String pinKeyKSN, String pinKeyValue,
                                String pinKeyCheckValue) {
        if (trackKeyValue == null || trackKeyValue.length() == 0 || emvKeyValue == null || emvKeyValue.length() == 0
                || pinKeyValue == null || pinKeyValue.length() == 0) {
            posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        // Element 0 is only a source of zero padding. Check values shorter than 16 hex characters
        // are right-padded to 16, so "A1B2C3" becomes "A1B2C30000000000".
        String[] arg2 = {"0000000000000000", trackKeyCheckValue, emvKeyCheckValue, pinKeyCheckValue};
        for (int i = 1; i < 4; i++) {
            if (arg2[i].length() < 16) {
                arg2[i] = arg2[i] + arg2[0].substring(0, 16 - arg2[i].length());    //checkValue length defalt 16
            }
        }
        String data = "0000" + groupKey + trackKeyKSN + trackKeyValue + arg2[1]
                + emvKeyKSN + emvKeyValue + arg2[2]
                + pinKeyKSN + pinKeyValue + arg2[3];
        PosCommand cmd = new PosCommand(16, 242, 30, Util.HexStringToByteArray(data));
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(30);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            posService.onLoadIpekResult(true);
        } else {
            posService.onLoadIpekResult(false);
        }
    }

    /**
     * Builds a length-prefixed IPEK load for (16, 255): "01", ten zero hex characters and the
     * group key. Then, for track, EMV and PIN, a length byte precedes each of KSN, key and check
     * value. A set with any empty or null part is sent as three zero length bytes rather than
     * rejected here. Example: a 10-byte KSN, 16-byte key and 3-byte check value get 0A, 10 and 03
     * before their data.
     */
    protected void loadIpekExtended(Vpos v, String groupKey,
                                    String trackKsn, String trackKey, String trackCheckValue,
                                    String emvKsn, String emvKey, String emvCheckValue,
                                    String pinKsn, String pinKey, String pinCheckValue) {
        String keyIndex = "0000000000";
        String data = "01";
        // A missing or one-character group key is replaced by "00", so the group field always
        // holds at least one whole byte.
        if (groupKey == null || groupKey.length() == 0 || groupKey.length() == 1) {
            groupKey = "00";
        }

        int ksnLen = 0, keyLen = 0, checkValueLen = 0;
        if (trackKsn == null || "".equals(trackKsn) || trackKey == null || "".equals(trackKey) || trackCheckValue == null || "".equals(trackCheckValue)) {
            trackKsn = "";
            trackKey = "";
            trackCheckValue = "";
        } else {
            // Lengths are byte counts taken as hex length / 2; the byte cast keeps only the low 8
            // bits.
            ksnLen = trackKsn.length() / 2;
            keyLen = trackKey.length() / 2;
            checkValueLen = trackCheckValue.length() / 2;
        }
        String track = Util.byteArray2Hex(new byte[]{(byte) ksnLen}) + trackKsn + Util.byteArray2Hex(new byte[]{(byte) keyLen})
                + trackKey + Util.byteArray2Hex(new byte[]{(byte) checkValueLen}) + trackCheckValue;

        // Counters are reset so a skipped EMV set writes zero lengths instead of the track
        // lengths.
        ksnLen = 0;
        keyLen = 0;
        checkValueLen = 0;
        if (emvKsn == null || "".equals(emvKsn) || emvKey == null || "".equals(emvKey) || emvCheckValue == null || "".equals(emvCheckValue)) {
            emvKsn = "";
            emvKey = "";
            emvCheckValue = "";
        } else {
            ksnLen = emvKsn.length() / 2;
            keyLen = emvKey.length() / 2;
            checkValueLen = emvCheckValue.length() / 2;
        }
        String emv = track + Util.byteArray2Hex(new byte[]{(byte) ksnLen}) + emvKsn + Util.byteArray2Hex(new byte[]{(byte) keyLen})
                + emvKey + Util.byteArray2Hex(new byte[]{(byte) checkValueLen}) + emvCheckValue;

        ksnLen = 0;
        keyLen = 0;
        checkValueLen = 0;
        if (pinKsn == null || "".equals(pinKsn) || pinKey == null || "".equals(pinKey) || pinCheckValue == null || "".equals(pinCheckValue)) {
            pinKsn = "";
            pinKey = "";
            pinCheckValue = "";
        } else {
            ksnLen = pinKsn.length() / 2;
            keyLen = pinKey.length() / 2;
            checkValueLen = pinCheckValue.length() / 2;
        }
        String pin = emv + Util.byteArray2Hex(new byte[]{(byte) ksnLen}) + pinKsn + Util.byteArray2Hex(new byte[]{(byte) keyLen})
                + pinKey + Util.byteArray2Hex(new byte[]{(byte) checkValueLen}) + pinCheckValue;

        String msg = data + keyIndex + groupKey + pin;

        PosCommand cmd = new PosCommand(16, 255, 30, Util.HexStringToByteArray(msg));
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(30);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            posService.onLoadIpekResult(true);
        } else {
            posService.onLoadIpekResult(false);
        }
    }

    /**
     * Loads IPEK sets with (16, 242), using one length byte per set that covers KSN, key and check
     * value together. Check values are first right-padded with zeros to 16 hex characters.
     * Example: a KSN of 20 hex characters, a key of 32 and "A1B2C3" padded to 16 give (20+32+16)/2
     * = 34, written as 22. A set with any empty part becomes a single 00 byte. The message starts
     * with "0100" and the group key as given, unpadded.
     */
    protected void loadIpekGroup(Vpos v, String groupKey,
                                 String trackKsn, String trackKey, String trackCheckValue,
                                 String emvKsn, String emvKey, String emvCheckValue,
                                 String pinKsn, String pinKey, String pinCheckValue) {
        String data = "";
        int len = 0;
        if (trackKsn == null || "".equals(trackKsn) || trackKey == null || "".equals(trackKey) || trackCheckValue == null || "".equals(trackCheckValue)) {
            trackKsn = "";
            trackKey = "";
            trackCheckValue = "";
        } else {
            if (trackCheckValue.length() < 16) {
                trackCheckValue = trackCheckValue + "0000000000000000".substring(0, 16 - trackCheckValue.length());    //checkValue length defalt 16
            }
            len = (trackKsn.length() + trackKey.length() + trackCheckValue.length()) / 2;
        }
        String track = data + Util.byteArray2Hex(new byte[]{(byte) len}) + trackKsn + trackKey + trackCheckValue;

        // Reset so an empty EMV set writes length 00 rather than the track set's length.
        len = 0;
        if (emvKsn == null || "".equals(emvKsn) || emvKey == null || "".equals(emvKey) || emvCheckValue == null || "".equals(emvCheckValue)) {
            emvKsn = "";
            emvKey = "";
            emvCheckValue = "";
        } else {
            if (emvCheckValue.length() < 16) {
                emvCheckValue = emvCheckValue + "0000000000000000".substring(0, 16 - emvCheckValue.length());    //checkValue length defalt 16
            }
            len = (emvKsn.length() + emvKey.length() + emvCheckValue.length()) / 2;

        }
        String emv = track + Util.byteArray2Hex(new byte[]{(byte) len}) + emvKsn + emvKey + emvCheckValue;

        len = 0;
        if (pinKsn == null || "".equals(pinKsn) || pinKey == null || "".equals(pinKey) || pinCheckValue == null || "".equals(pinCheckValue)) {
            pinKsn = "";
            pinKey = "";
            pinCheckValue = "";
        } else {
            if (pinCheckValue.length() < 16) {
                pinCheckValue = pinCheckValue + "0000000000000000".substring(0, 16 - pinCheckValue.length());    //checkValue length defalt 16
            }
            len = (pinKsn.length() + pinKey.length() + pinCheckValue.length()) / 2;
        }
        String pin = emv + Util.byteArray2Hex(new byte[]{(byte) len}) + pinKsn + pinKey + pinCheckValue;

        String msg = "0100" + groupKey + pin;

        PosCommand cmd = new PosCommand(16, 242, 30, Util.HexStringToByteArray(msg));
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(30);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            posService.onLoadIpekResult(true);
        } else {
            posService.onLoadIpekResult(false);
        }
    }

    /**
     * Builds a key-attribute record and sends it with (64, 32). The record holds the keyIndex
     * digits, a one-byte usage attribute and "000000". Then come a length-prefixed IPEK_KSK, the
     * encryption key index after a "0", a length-prefixed KSN, and a length-prefixed MAC or a zero
     * length. Records over 1024 bytes are rejected with INPUT_INVALID_FORMAT before sending, and
     * result 0 reports true.
     */
    protected void sendKeyAttributes(Vpos v, boolean isKAP, QPOSService.KeyCryptMode keyClass, QPOSService.KeyUsage keyMode,
                                     boolean isKsn, String IPEK_KSK, int encryKeyIndex,
                                     String ksn, String MAC, QPOSService.MacKeyType macKEY,
                                     QPOSService.DataKeyType dataKEY, QPOSService.MacDataInputType macDataInputType,
                                     QPOSService.DataInputType dataInputType) {
        // Built as a string of decimal digits, not a number. AES, isKAP, isKsn and AES_CMAC give
        // "1112"; DES, false, false and DES_CMAC give "0001".
        String keyIndex = "";
        String Msg = "";
        if (keyClass == QPOSService.KeyCryptMode.AES) {
            keyIndex = keyIndex + 1;
        } else {
            keyIndex = keyIndex + 0;
        }
        if (isKAP) {
            keyIndex = keyIndex + 1;
        } else {
            keyIndex = keyIndex + 0;
        }
        if (isKsn) {
            keyIndex = keyIndex + 1;
        } else {
            keyIndex = keyIndex + 0;
        }
        if (keyMode == QPOSService.KeyUsage.AES_CMAC) {
            keyIndex = keyIndex + 2;
        } else if (keyMode == QPOSService.KeyUsage.DES_CMAC) {
            keyIndex = keyIndex + 1;
        } else {
            keyIndex = keyIndex + 0;
        }
        byte macDataInputTypeByte = 0;
        byte dataInputTypeByte = 0;
        byte dataKEYByte = 0;
        byte macKEYByte = 0;

        if (dataInputType == QPOSService.DataInputType.ASCII) {
            dataInputTypeByte = 1;
        }

        if (macDataInputType == QPOSService.MacDataInputType.ASCII) {
            macDataInputTypeByte = 1;
        }

        if (dataKEY == QPOSService.DataKeyType.ENCRYPT_KEY) {
            dataKEYByte = 0;
        } else {
            dataKEYByte = 1;
        }
        if (macKEY == QPOSService.MacKeyType.GENERATE_KEY) {
            macKEYByte = 0;
        } else {
            macKEYByte = 1;
        }
        int keyUseAttributeByte = 0;
        // Four flag bits follow four zero bits. ASCII data input, hex MAC input, a data key other
        // than ENCRYPT_KEY and a GENERATE_KEY MAC key give "00001010", which is 10 and is written
        // as "0A".
        keyUseAttributeByte = Integer.parseInt("0000" + dataInputTypeByte + macDataInputTypeByte + dataKEYByte + macKEYByte, 2);
        // One hex digit always suffices because the value is at most 15, so one leading "0"
        // completes the byte.
        String keyUseAttributeString = "0" + Integer.toHexString(keyUseAttributeByte).toUpperCase();
        String keyMAC = "000000";
        Msg = keyIndex + keyUseAttributeString + keyMAC;
        Msg = Msg + Util.byteArray2Hex(Util.IntToHex2(IPEK_KSK.length() / 2));
        Msg = Msg + IPEK_KSK;

        // Yields a two-character field only for indices 0 to 9.
        Msg = Msg + "0" + encryKeyIndex;
        Msg = Msg + Util.byteArray2Hex(Util.IntToHex(ksn.length() / 2));
        Msg = Msg + ksn;

        // An empty MAC or a null keyMode sends a zero MAC length and no MAC bytes.
        if ("".equals(MAC) || keyMode == null) {
            Msg = Msg + Util.byteArray2Hex(Util.IntToHex(0));
        } else {
            Msg = Msg + Util.byteArray2Hex(Util.IntToHex(MAC.length() / 2));
            Msg = Msg + MAC;
        }

        byte[] msgByte = Util.HexStringToByteArray(Msg);
        if (msgByte.length > 1024) {
            posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        PosCommand cmd = new PosCommand(64, 32, 20, msgByte);
        v.setCommand(cmd);
        PosResponse uc = v.receiveResponse(20);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            posService.onKeyAttributesResult(true);
        } else {
            posService.onKeyAttributesResult(false);
        }
    }

    /**
     * Sends f in 128-byte frames with (64, 0), each behind the offset/16 header, whose values run
     * 0, 8, 16 and so on. It returns false on the first rejected frame. A length that is not a
     * multiple of 128 reports INPUT_INVALID_FORMAT and sends nothing, so no tail frame is ever
     * needed. The command carries 30 while the wait is 10.
     */
    protected boolean sendBlocks128(Vpos v, byte[] f) {
        PosCommand cmd;

        int plenf = f.length;
        int i = 0;
        int pTotalLen = f.length;
        byte[] fByte = new byte[130];
        if (pTotalLen % 128 != 0) {
            posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return false;
        }
        while (plenf > 0) {
            int seq = i / 16;
            if (Util.IntToHex(seq).length > 1) {
                fByte[0] = Util.IntToHex(seq)[0];
                fByte[1] = Util.IntToHex(seq)[1];
            } else {
                fByte[0] = 0;
                fByte[1] = Util.IntToHex(seq)[0];
            }

            for (int k = 0; k < 128; k++) {
                fByte[k + 2] = f[i++];
                --plenf;
            }
            cmd = new PosCommand(64, 0, 30, fByte);
            v.setCommand(cmd);
            PosResponse uc = v.receiveResponse(10);
            if (!posService.checkResponse(uc))
                return false;
        }
        return true;
    }

    /**
     * Reads firmware information with (17, 80). On result 0, byte 2 is passed on as fileNameLen
     * and byte 3 is the length N of a name read as text from byte 4. Byte 4+N gives the length of
     * the info field, which starts at 5+N and is reported as hex. Example with N = 6: name at
     * 4..9, info length at 10, info from 11. Other results report -1 and nulls.
     */
    public void getFirmwareInfo(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(17, 80, timeout));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            int fileNameLen = Util.byteArrayToInt(uc.getBytes(2, 1));
            int countryFileNameLen = Util.byteArrayToInt(uc.getBytes(3, 1));
            String countryFileName = new String(uc.getBytes(4, countryFileNameLen));
            String firmwareInfo = Util.byteArray2Hex(uc.getBytes(countryFileNameLen + 4 + 1, Util.byteArrayToInt(uc.getBytes(countryFileNameLen + 4, 1))));
            posService.onFirmwareInfoResult(fileNameLen, countryFileName, firmwareInfo);
        } else if (uc.result() == 8) {
            posService.onFirmwareInfoResult(-1, null, null);
        } else {
            posService.onFirmwareInfoResult(-1, null, null);
        }
    }

    /**
     * First step of a three-step exchange reported through onUpdateMasterKeyResult with "step"
     * "1"; readFirmwareStep2 and completeFirmwareUpdate supply steps 2 and 3. On result 0 the
     * reply holds a length-prefixed RN1 followed by a length-prefixed POSID. For an 8-byte RN1:
     * RN1 at 1..8, POSID length at 9, POSID from 10. The step map is sent on failure too.
     */
    public void beginFirmwareUpdate(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(22, 224, timeout));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("step", "1");
        if (uc.result() == 0) {
            int rn1Len = Util.byteArrayToInt(uc.getBytes(0, 1));
            String rn1 = Util.byteArray2Hex(uc.getBytes(1, rn1Len));
            Tip.i("===========" + rn1);
            // rn1Len + 2 is the byte after the POSID length byte, which sits at 1 + rn1Len.
            String posId = Util.byteArray2Hex(uc.getBytes(rn1Len + 2, Util.byteArrayToInt(uc.getBytes(1 + rn1Len, 1))));
            map.put("RN1", rn1);
            map.put("POSID", posId);

            posService.onUpdateMasterKeyResult(true, map);
        } else if (uc.result() == 8) {

            posService.onUpdateMasterKeyResult(false, map);
        } else {
            posService.onUpdateMasterKeyResult(false, map);
        }
    }

    /**
     * Third step of the exchange: sends the hex argument with (22, 226) and reports only success
     * or failure with "step" "3".
     */
    public void completeFirmwareUpdate(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(22, 226, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("step", "3");
        if (uc.result() == 0) {
            posService.onUpdateMasterKeyResult(true, map);
        } else if (uc.result() == 8) {

            posService.onUpdateMasterKeyResult(false, map);
        } else {
            posService.onUpdateMasterKeyResult(false, map);
        }
    }

    /**
     * Reads key check data with (17, 32) for the hex request. It reports the whole reply hex on
     * result 0, null otherwise.
     */
    public void readKeyCheck(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(17, 32, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            posService.onKeyCheckResult(result);
        } else if (uc.result() == 8) {

            posService.onKeyCheckResult(null);
        } else {
            posService.onKeyCheckResult(null);
        }
    }

    /**
     * Sends the work key with (16, 240) and fetches check values. Only when that write returns 0
     * does it send the transfer key with (16, 241). The final callback carries check values read
     * before the transfer key was written. A failed check on either reply ends without
     * onUpdateKeyResult here.
     */
    public void updateWorkAndTransferKey(Vpos v, byte[] workKey, byte[] transferKey, int timeout) {
        Tip.d("start........workKey........");
        v.setCommand(new PosCommand(16, 240, timeout, workKey));
        PosResponse uc = v.receiveResponse(timeout);

        if (!posService.checkResponse(uc))
            return;

        Hashtable<String, String> result = parseKeyCheckValues(v);
        Hashtable<String, String> resultTable = new Hashtable<String, String>();

        String MKSK_TMK_KCV = result.get("MKSK_TMK_KCV");
        String MKSK_PIK_KCV = result.get("MKSK_PIK_KCV");
        String MKSK_TDK_KCV = result.get("MKSK_TDK_KCV");
        String MKSK_MCK_KCV = result.get("MKSK_MCK_KCV");
        resultTable.put("MKSK_TMK_KCV", MKSK_TMK_KCV);
        resultTable.put("MKSK_PIK_KCV", MKSK_PIK_KCV);
        resultTable.put("MKSK_TDK_KCV", MKSK_TDK_KCV);
        resultTable.put("MKSK_MCK_KCV", MKSK_MCK_KCV);

        if (uc.result() == 0) {
            Tip.d("success........workKey........");
            Tip.d("start........transferKey........");
            v.setCommand(new PosCommand(16, 241, timeout, transferKey));
            PosResponse uc1 = v.receiveResponse(timeout);

            if (!posService.checkResponse(uc1))
                return;

            if (uc1.result() == 0) {
                Tip.d("success........transferKey........");
                posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, resultTable);
            } else if (uc1.result() == 8) {
                posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL, resultTable);
            } else {
                posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL, resultTable);
            }

        } else if (uc.result() == 8) {

            posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL, resultTable);
        } else {
            posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL, resultTable);
        }
    }

    /**
     * Master key step command (16, 227). The step type is the fourth byte of arg0, hex characters
     * 6 and 7, so "0000000102..." gives 1; it is echoed as "step". For type 1 with result 0, the
     * first 16 reply bytes are returned as "random"; other types return an empty "random".
     */
    public void updateMasterKeyStep(Vpos v, String arg0, int timeout) {
        int type = Util.byteArrayToInt(Util.HexStringToByteArray(arg0.substring(6, 8)));
        Tip.d("typetypetypetypetypetypetypetypetyeptyep====" + type);
        v.setCommand(new PosCommand(16, 227, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("step", "" + type);
        if (uc.result() == 0) {
            if (type == 1) {
                String random = Util.byteArray2Hex(uc.getBytes(0, 16));
                Tip.d("randomrandomrandomrandomrandom=======" + random);
                map.put("random", random);
            } else {
                map.put("random", "");
            }
            Tip.d("esc.onUpdateMasterKeyResult(true,resultTable);");
            posService.onUpdateMasterKeyResult(true, map);
        } else if (uc.result() == 8) {

            posService.onUpdateMasterKeyResult(false, map);
        } else {
            posService.onUpdateMasterKeyResult(false, map);
        }
    }

    /**
     * Sends the id as its ASCII bytes with (33, 16). Result 0 reports success, always with an
     * empty table.
     */
    public void setVendorId(Vpos v, String id, int timeout) {
        v.setCommand(new PosCommand(33, 16, timeout, Util.HexStringToByteArray(Util.convertAscIIStringToHex(id))));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        Tip.d("doSetVenderId: " + Util.byteArray2Hex(uc.rawData()));

        Hashtable<String, String> resultTable = new Hashtable<String, String>();
        if (uc.result() == 0) {
            posService.onSetVendorIdResult(true, resultTable);
        } else if (uc.result() == 8) {
            posService.onSetVendorIdResult(false, resultTable);
        } else {
            posService.onSetVendorIdResult(false, resultTable);
        }

    }

    /**
     * Sends arg0 as ASCII bytes with (33, 0); result 0 reports true with an empty table.
     */
    public void setDeviceName(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(33, 0, timeout, Util.HexStringToByteArray(Util.convertAscIIStringToHex(arg0))));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> resultTable = new Hashtable<String, String>();
        if (uc.result() == 0) {
            posService.onSetParamResult(true, resultTable);
        } else if (uc.result() == 8) {
            posService.onSetParamResult(false, resultTable);
        } else {
            posService.onSetParamResult(false, resultTable);
        }
    }

    /**
     * Sends arg0 as ASCII bytes with (33, 64), reporting the same way as setDeviceName.
     */
    public void setTerminalNo(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(33, 64, timeout, Util.HexStringToByteArray(Util.convertAscIIStringToHex(arg0))));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> resultTable = new Hashtable<String, String>();
        if (uc.result() == 0) {
            posService.onSetParamResult(true, resultTable);
        } else if (uc.result() == 8) {
            posService.onSetParamResult(false, resultTable);
        } else {
            posService.onSetParamResult(false, resultTable);
        }
    }

    /**
     * Reads device information with (22, 240). On result 0 it reports the reply decoded as text
     * with the platform default charset; otherwise it reports "00".
     */
    public void readDeviceInfo(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(22, 240, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        String s = "00";

        if (uc.result() == 0) {
            s = new String(uc.getBytes(0, uc.length()));
            posService.onDeviceInfoResult(true, s);
        } else if (uc.result() == 8) {
            posService.onDeviceInfoResult(false, s);
        } else {
            posService.onDeviceInfoResult(false, s);
        }
    }

    /**
     * Sends the hex argument with (34, 0) and reports true only on result 0.
     */
    public void setDeviceTime(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(34, 0, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> resultTable = new Hashtable<String, String>();
        if (uc.result() == 0) {
            posService.onSetParamResult(true, resultTable);
        } else if (uc.result() == 8) {
            posService.onSetParamResult(false, resultTable);
        } else {
            posService.onSetParamResult(false, resultTable);
        }
    }

    /**
     * Sends arg0 with (33, 64) and, only if that returns 0, arg1 with (33, 0). Both arguments are
     * raw hex here, unlike setTerminalNo and setDeviceName, which take text. True is reported only
     * when both writes return 0.
     */
    public void setTerminalAndMerchantId(Vpos v, String arg0, String arg1, int timeout) {
        v.setCommand(new PosCommand(33, 64, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> resultTable = new Hashtable<String, String>();
        if (uc.result() == 0) {
            v.setCommand(new PosCommand(33, 0, timeout, Util.HexStringToByteArray(arg1)));
            PosResponse uc1 = v.receiveResponse(timeout);
            if (!posService.checkResponse(uc1))
                return;
            if (uc1.result() == 0) {
                posService.onSetParamResult(true, resultTable);
            } else if (uc.result() == 8) {
                posService.onSetParamResult(false, resultTable);
            } else {
                posService.onSetParamResult(false, resultTable);
            }
        } else if (uc.result() == 8) {
            posService.onSetParamResult(false, resultTable);
        } else {
            posService.onSetParamResult(false, resultTable);
        }
    }

    /**
     * Reads swiped track data with (16, 48). On result 0, byte 0 is the mode and three tracks
     * follow, each behind a one-byte length. Example with lengths 10 and 20: track 1 at 2..11,
     * length 2 at 12, track 2 at 13..32, length 3 at 33, track 3 from 34. Tracks are reported as
     * text under MCR; any other result reports BAD_SWIPE with an empty table.
     */
    public void readCardTracks(Vpos v, int timeout) {
        v.setCommand(new PosCommand(16, 48, timeout));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> resultTable = new Hashtable<String, String>();
        if (uc.result() == 0) {
            int encryptMode = Util.byteArrayToInt(uc.getBytes(0, 1));
            int track1Len = Util.byteArrayToInt(uc.getBytes(1, 1));
            String track1 = new String(uc.getBytes(2, track1Len));
            int track2Len = Util.byteArrayToInt(uc.getBytes(track1Len + 2, 1));
            String track2 = new String(uc.getBytes(track1Len + 3, track2Len));
            int track3Len = Util.byteArrayToInt(uc.getBytes(track1Len + track2Len + 3, 1));
            String track3 = new String(uc.getBytes(track1Len + track2Len + 4, track3Len));
            resultTable.put("formatID", "FF");
            resultTable.put("type", encryptMode + "");
            resultTable.put("formatID", "FF");
            resultTable.put("encTrack1", track1);
            resultTable.put("encTrack2", track2);
            resultTable.put("encTrack3", track3);
            posService.onTradeResult(QPOSService.DoTradeResult.MCR, resultTable);
        } else if (uc.result() == 8) {
            posService.onTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, resultTable);
        } else {
            posService.onTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, resultTable);
        }
    }

    /**
     * Sends a fragment in 320-byte groups with (17, 19), chaining the first 8 reply bytes of each
     * group into the next frame. Each frame is "0000", keyType, orderNum, a last flag (0, then 1
     * on the final frame), a length, the chained bytes and the data. Example with 700 bytes:
     * frames of 320 and 320 with lengths 320 and 328, then a 60-byte final frame with length 68.
     * The last reply's hex goes to onKeyFragmentResult; a nonzero result at any step reports null.
     */
    public void sendKeyFragments(Vpos v, int keyType, int orderNum, int type, String fragment, int timeout) {
        int index = 0;
        String msg = "";

        byte[] fB = Util.HexStringToByteArray(fragment);
        int fLen = fB.length;
        int groupCnt = 320;
        // The test is strictly greater, so exactly 640 bytes send one 320-byte group here and the
        // other 320 as the final frame. Fragments of 320 bytes or fewer go straight to the final
        // frame.
        while (fLen - index > groupCnt) {
            byte[] orderB = new byte[groupCnt];
            System.arraycopy(fB, index, orderB, 0, groupCnt);

            String command = "0000";//first line
            command = command + Util.byteArray2Hex(new byte[]{(byte) keyType});
            command = command + Util.byteArray2Hex(new byte[]{(byte) orderNum});
            command = command + Util.byteArray2Hex(new byte[]{(byte) 0});
            // Counts data bytes plus chained bytes (hex length / 2): none for the first frame, 8
            // for later ones.
            command = command + Util.byteArray2Hex(Util.IntToHex2(groupCnt + msg.length() / 2));

            command = command + msg;
            command = command + Util.byteArray2Hex(orderB);
            v.setCommand(new PosCommand(17, 19, timeout, Util.HexStringToByteArray(command)));
            PosResponse uc = v.receiveResponse(timeout);
            Tip.d("---------send:" + command + "-----------------------------------");
            if (!posService.checkResponse(uc))
                return;

            if (uc.result() == 0) {
                // Chained value for the next frame, taken only after a zero result, so a rejected
                // group never feeds the next frame.
                msg = Util.byteArray2Hex(uc.getBytes(0, 8));
                index = index + groupCnt;
                Tip.d((index - 64) + "~" + (index - 64 + 63) + "-------------result:====" + msg);
            } else if (uc.result() == 8) {
                posService.onKeyFragmentResult(null);
                Tip.e(index + "-------------indexindexindexindex=================================");
                return;
            } else {
                posService.onKeyFragmentResult(null);
                Tip.e(index + "-------------indexindexindexindex=================================");
                return;
            }
        }
        // Final frame carries whatever remains, 1 to 320 bytes, or no data at all for an empty
        // fragment.
        byte[] lastLine = new byte[fLen - index];
        System.arraycopy(fB, index, lastLine, 0, fLen - index);
        String indexResult = "0000";//last line
        indexResult = indexResult + Util.byteArray2Hex(new byte[]{(byte) keyType});
        indexResult = indexResult + Util.byteArray2Hex(new byte[]{(byte) orderNum});
        indexResult = indexResult + Util.byteArray2Hex(new byte[]{(byte) 1});
        indexResult = indexResult + Util.byteArray2Hex(Util.IntToHex2((fLen - index) + msg.length() / 2));
        indexResult = indexResult + msg;
        indexResult = indexResult + Util.byteArray2Hex(lastLine);
        v.setCommand(new PosCommand(17, 19, timeout, Util.HexStringToByteArray(indexResult)));
        PosResponse uc = v.receiveResponse(timeout);
        Tip.d("---------send:" + indexResult + "-----------------------------------");
        if (!posService.checkResponse(uc))
            return;

        if (uc.result() == 0) {
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            Tip.d((index) + "~" + (index + fLen - index - 1) + "------result:====" + result);
            posService.onKeyFragmentResult(result);
        } else if (uc.result() == 8) {
            posService.onKeyFragmentResult(null);
        } else {
            posService.onKeyFragmentResult(null);
        }
    }

    /**
     * Same framing as sendKeyFragments, but returns the final reply hex instead of calling back.
     * Non-final frames carry the type argument as their flag byte where sendKeyFragments writes 0.
     * Any failure or nonzero result returns null.
     */
    protected String sendKeyFragmentsForResult(Vpos v, int keyType, int orderNum, int type, String fragment, int timeout) {
        int index = 0;
        String msg = "";

        byte[] fB = Util.HexStringToByteArray(fragment);
        int fLen = fB.length;
        int groupCnt = 320;
        while (fLen - index > groupCnt) {
            byte[] orderB = new byte[groupCnt];
            System.arraycopy(fB, index, orderB, 0, groupCnt);

            String command = "0000";//first line
            command = command + Util.byteArray2Hex(new byte[]{(byte) keyType});
            command = command + Util.byteArray2Hex(new byte[]{(byte) orderNum});
            command = command + Util.byteArray2Hex(new byte[]{(byte) type});
            command = command + Util.byteArray2Hex(Util.IntToHex2(groupCnt + msg.length() / 2));

            command = command + msg;
            command = command + Util.byteArray2Hex(orderB);
            v.setCommand(new PosCommand(17, 19, timeout, Util.HexStringToByteArray(command)));
            PosResponse uc = v.receiveResponse(timeout);
            Tip.d("---------send:" + command + "-----------------------------------");
            if (!posService.checkResponse(uc))
                return null;

            if (uc.result() == 0) {
                msg = Util.byteArray2Hex(uc.getBytes(0, 8));
                index = index + groupCnt;
                Tip.d((index - 64) + "~" + (index - 64 + 63) + "-------------result:====" + msg);
            } else if (uc.result() == 8) {
                Tip.e(index + "-------------indexindexindexindex=================================");
                return null;
            } else {
                Tip.e(index + "-------------indexindexindexindex=================================");
                return null;
            }
        }
        byte[] lastLine = new byte[fLen - index];
        System.arraycopy(fB, index, lastLine, 0, fLen - index);
        String indexResult = "0000";//last line
        indexResult = indexResult + Util.byteArray2Hex(new byte[]{(byte) keyType});
        indexResult = indexResult + Util.byteArray2Hex(new byte[]{(byte) orderNum});
        indexResult = indexResult + Util.byteArray2Hex(new byte[]{(byte) 1});
        indexResult = indexResult + Util.byteArray2Hex(Util.IntToHex2((fLen - index) + msg.length() / 2));
        indexResult = indexResult + msg;
        indexResult = indexResult + Util.byteArray2Hex(lastLine);
        v.setCommand(new PosCommand(17, 19, timeout, Util.HexStringToByteArray(indexResult)));
        PosResponse uc = v.receiveResponse(timeout);
        Tip.d("---------send:" + indexResult + "-----------------------------------");
        if (!posService.checkResponse(uc))
            return null;

        if (uc.result() == 0) {
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            Tip.d((index) + "~" + (index + fLen - index - 1) + "------result:====" + result);
            return result;
        }
        return null;
    }

    /**
     * Reads encrypted data with (23, 64). It reports the reply hex on result 0, and false with an
     * empty string otherwise.
     */
    public void readEncryptedData(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(23, 64, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        String s = "";

        if (uc.result() == 0) {
            s = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            posService.onEncryptedDataResult(true, s);
        } else if (uc.result() == 8) {
            posService.onEncryptedDataResult(false, s);
        } else {
            posService.onEncryptedDataResult(false, s);
        }
    }

    /**
     * Reads card data with (23, 101): reply hex on result 0, false with an empty string otherwise.
     */
    public void readCardData(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(23, 101, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        String s = "";
        if (uc.result() == 0) {
            s = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            posService.onCardDataResult(true, s);
        } else {
            posService.onCardDataResult(false, s);
        }
    }

    /**
     * Sends the card flag with (23, 102) and reports whether the result was 0.
     */
    public void setCardFlag(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(23, 102, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        if (uc.result() == 0) {
            posService.onCardFlagResult(true);
        } else {
            posService.onCardFlagResult(false);
        }
    }

    /**
     * Sends the key flag with (23, 80) and reports whether the result was 0.
     */
    public void setKeyFlag(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(23, 80, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        if (uc.result() == 0) {
            posService.onKeyFlagResult(true);
        } else if (uc.result() == 8) {
            posService.onKeyFlagResult(false);
        } else {
            posService.onKeyFlagResult(false);
        }
    }

    /**
     * Checks card state with (23, 48). It reports true only when the result is 0 and the first
     * reply byte's hex is "0E"; a zero result with any other first byte still reports false.
     */
    public void checkCardState(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(23, 48, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        if (uc.result() == 0) {
            if (Util.byteArray2Hex(uc.getBytes(0, 1)).equals("0E")) {
                posService.onCardStateResult(true);
            } else {
                posService.onCardStateResult(false);
            }
        } else if (uc.result() == 8) {
            posService.onCardStateResult(false);
        } else {
            posService.onCardStateResult(false);
        }
    }

    /**
     * PIN flow started with (16, 113). While replies carry 0x31 or 0x32, it wraps a fresh AES
     * session key with the device's RSA key, decrypts the device's answer, publishes the random
     * data, AES key and PAN, and waits for another thread to supply the PIN reply. While replies
     * are 0x33 or 0x34, it publishes a keypad layout and waits for PinKeypad. A final zero result
     * yields pinKsn and pinBlock, and every failure path reports onPinResult(null).
     */
    public void parseCardAndKeys(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(16, 113, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        Hashtable<String, String> resultMap = new Hashtable<String, String>();

        // Stops scanning and marks EMV as started before each key exchange round.
        while (uc.result() == 0x31 || uc.result() == 0x32) {
            posService.setStopScan(true);
            posService.setEmvProcessStarted(true);

            // Reply layout: a two-byte public key length P, the key from byte 2, and a flag byte
            // at 2+P that, when nonzero, is followed by one more byte. Then come a two-byte length
            // and the model bytes. Example with P = 256 and flag 0: model length at 259..260,
            // model from 261.
            int publicLen = (Util.byteArrayToInt(uc.getBytes(0, 2)));
            String publicKey = Util.byteArray2Hex(uc.getBytes(2, publicLen));

            int modelFlag = 2 + publicLen;
            int hasMoludle = uc.getByte(modelFlag);

            if (hasMoludle != 0) {
                modelFlag += 1;
                // The byte after a nonzero flag is read but not kept; reading it only moves
                // modelFlag past it.
                uc.getByte(modelFlag);
            }
            modelFlag += 1;
            Tip.i("publick =" + publicKey);

            String model = Util.byteArray2Hex(uc.getBytes(modelFlag + 2, Util.byteArrayToInt(uc.getBytes(modelFlag, 2))));

            // A new random key is made every round, and this same randomR1 decrypts this round's
            // reply below.
            String randomR1 = AESUtil.generateKey();
            String AA = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
            // the session key is padded for the RSA block; the AES decryption uses the plain key
            String paddedR1 = randomR1 + AA;

            RSAPublicKey rsaPublicKey = Util.getPublicKey(publicKey, model);
            String encryptResult = null;
            try {
                encryptResult = Util.getEnDeRSA(rsaPublicKey, paddedR1);
            } catch (Exception e) {
                Tip.e("session key encryption failed: " + e.getMessage());
                posService.onPinResult(null);
                return;
            }

            Tip.i("encryptResult " + encryptResult);


            // A null reply aborts. A nonzero result returns to the loop test with this reply, so
            // another 0x31 or 0x32 starts a new round and any other value leaves the loop.
            uc = cvmSession.sendSessionKey(v, encryptResult);

            if (uc == null) {
                posService.onPinResult(null);
                return;
            }
            if (uc.result() != 0) {
                continue;
            }
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            String result1 = result;

            Tip.i("resut  == " + result1);

            try {
                result = AESUtil.decrypt(randomR1, result);
            } catch (Exception e) {
                Tip.e("session data decryption failed: " + e.getMessage());
                posService.onPinResult(null);
                return;
            }

            Hashtable<String, String> deviceResponse = new Hashtable<String, String>();
            // The decrypted hex holds four fields, each behind a one-byte length counted in bytes:
            // random data, AES key, PAN and optional IC data. Example: "04" plus 8 hex characters
            // fills positions 0..9, so the AES key length is read at 10.
            int indexS = 2;

            Tip.e("randomDataLen start");
            String randomDataLenC = result.substring(0, indexS);
            int randomDataLen = Integer.valueOf(randomDataLenC, 16) * 2;
            Tip.e("randomDataLen " + randomDataLen);
            String randomData = result.substring(indexS, indexS + randomDataLen);

            indexS = indexS + randomDataLen;
            String aesLenC = result.substring(indexS, indexS + 2);
            int aesLen = Integer.valueOf(aesLenC, 16) * 2;
            String aesKey = result.substring(indexS + 2, indexS + 2 + aesLen);

            String panLenC = result.substring(indexS + 2 + aesLen, indexS + 2 + aesLen + 2);
            int panLen = Integer.valueOf(panLenC, 16) * 2;
            String panC = result.substring(indexS + 2 + aesLen + 2, indexS + 2 + aesLen + 2 + panLen);

            // IC data is present only when characters remain after the PAN, and it is passed to
            // onIcData before the PIN request.
            if (indexS + 2 + aesLen + 2 + panLen < result.length()) {
                String icDataLenC = result.substring(indexS + 2 + aesLen + 2 + panLen, indexS + 2 + aesLen + 2 + panLen + 2);
                int icDataLen = Integer.valueOf(icDataLenC, 16) * 2;
                String icData = result.substring(indexS + 2 + aesLen + 2 + panLen + 2, indexS + 2 + aesLen + 2 + panLen + 2 + icDataLen);

                posService.onIcData(icData);

            }
            Tip.i("data =" + randomData);

            deviceResponse.put("RandomData", randomData);
            deviceResponse.put("AESKey", aesKey);
            deviceResponse.put("PAN", Util.convertHexToString(panC));
            deviceResponse.put("isOnlinePin", "true");
            deviceResponse.put("ResetTimes", "");
            deviceResponse.put("pinTryLimit", "0");
            // Clears the shared done flag before prompting, so a flag left set by an earlier PIN
            // entry cannot end the wait below at once.
            cvmSession.setPinDone(false);

            posService.onCvmPinRequest(deviceResponse);
            posService.requestPinInput();
            Tip.w("doCvmPin =" + CancelFlags.pinDone);
            // Polls every 100 ms until another thread sets CancelFlags.pinDone or the service
            // stops running. It then takes CancelFlags.pinResponse, which a stop leaves null.
            while (!CancelFlags.pinDone && posService.running && (!CancelFlags.pinDone)) {
                Tip.w("doCvmPin =" + CancelFlags.pinDone);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            Tip.d("doCvmPin 2222=" + CancelFlags.pinDone);
            uc = CancelFlags.pinResponse;
            // Cleared after reading, so a later round or a later call cannot pick up this reply
            // again.
            CancelFlags.pinResponse = null;
            if (uc == null) {
                posService.onPinResult(null);
                return;
            }
        }

        // the device sends a PIN keypad layout; wait until the keypad input is finished
        while (uc.result() == 0x33 || uc.result() == 0x34) {
            // Layout: byte 0 says whether a keyboard type is present. If it is nonzero, the type
            // is byte 1 and the key count byte 2; otherwise the count is byte 1. One byte per key
            // follows. Example: 01 02 0A gives type 2 and ten keys at bytes 3..12, while 00 0A
            // gives ten keys at bytes 2..11.
            int offset = 1;
            byte hasKeyboardType = uc.getByte(0);
            byte keyboardType = 0;
            if (hasKeyboardType != 0) {
                keyboardType = uc.getByte(offset);
                offset = 2;
            }
            int keyStart = offset + 1;
            byte keyCount = uc.getByte(offset);
            List<String> keyList = new ArrayList<String>();
            for (int k = keyStart; k < keyCount + keyStart; k++) {
                keyList.add(Util.byteArray2Hex(uc.getBytes(k, 1)));
            }
            // Reset before the layout callback, so the wait below cannot end on a flag left from
            // an earlier keypad session.
            PinKeypad.finished = false;
            PinKeypad.active = true;
            posService.onPinKeypadLayout(keyList, keyboardType);
            // Ends only when another thread sets PinKeypad.finished; the reply to continue with is
            // then read from PinKeypad.response.
            while (!PinKeypad.finished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            uc = PinKeypad.response;
            if (!posService.checkResponse(uc))
                return;
        }

        // Final reply: bytes 2-3 are read and discarded, byte 4 is the KSN length K, and the KSN
        // starts at 5. Byte 5+K is the PIN block length, with the block right after it. Example
        // with K = 10: KSN at 5..14, length at 15, block from 16.
        if (uc.result() == 0) {
            Util.byteArrayToInt(uc.getBytes(2, 2));
            int ksnLen = uc.getByte(4);
            String ksn = Util.byteArray2Hex(uc.getBytes(5, ksnLen));
            String pinBlock = Util.byteArray2Hex(uc.getBytes(5 + ksnLen + 1, uc.getByte(5 + ksnLen)));
            resultMap.put("pinKsn", ksn);
            resultMap.put("pinBlock", pinBlock);
            posService.onPinResult(resultMap);
        } else if (uc.result() == 8) {
            posService.onPinResult(null);
        } else {
            posService.onPinResult(null);
        }
    }

    /**
     * Variant of parseCardAndKeys that prompts with requestMpocPinInput and reports through
     * onCvmPinResult. It returns silently unless the first reply has commandType 0x24, and it has
     * no keypad stage. A null session-key or PIN reply leaves the loop and reports "TIMEOUT". A
     * final 0x24 reply with result 0 reports "CONFIRM" with pinKsn and pinBlock; anything else
     * reports "CANCEL".
     */
    public void performCvmPinFlow(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(16, 113, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        if (uc == null) {
            return;
        }
        if (uc.commandType() != 0x24) {
            return;
        }

        Hashtable<String, String> resultMap = new Hashtable<String, String>();

        while (uc.result() == 0x31 || uc.result() == 0x32) {
            posService.setStopScan(true);
            posService.setEmvProcessStarted(true);

            int publicLen = (Util.byteArrayToInt(uc.getBytes(0, 2)));
            String publicKey = Util.byteArray2Hex(uc.getBytes(2, publicLen));

            int modelFlag = 2 + publicLen;
            int hasMoludle = uc.getByte(modelFlag);

            if (hasMoludle != 0) {
                modelFlag += 1;
                uc.getByte(modelFlag);
            }
            modelFlag += 1;
            Tip.i("publick =" + publicKey);

            String model = Util.byteArray2Hex(uc.getBytes(modelFlag + 2, Util.byteArrayToInt(uc.getBytes(modelFlag, 2))));

            String randomR1 = AESUtil.generateKey();
            String AA = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
            String paddedR1 = randomR1 + AA;

            RSAPublicKey rsaPublicKey = Util.getPublicKey(publicKey, model);
            String encryptResult = null;
            try {
                encryptResult = Util.getEnDeRSA(rsaPublicKey, paddedR1);
            } catch (Exception e) {
                Tip.e("session key encryption failed: " + e.getMessage());
                posService.onCvmPinResult("CANCEL", null);
                return;
            }

            Tip.i("encryptResult " + encryptResult);


            // A null here breaks out of the loop instead of returning, so the final block reports
            // "TIMEOUT".
            uc = cvmSession.sendSessionKey(v, encryptResult);

            if (uc == null) {
                break;
            }
            if (uc.result() != 0) {
                continue;
            }
            String result = Util.byteArray2Hex(uc.getBytes(0, uc.length()));
            String result1 = result;

            Tip.i("resut  == " + result1);

            try {
                result = AESUtil.decrypt(randomR1, result);
            } catch (Exception e) {
                Tip.e("session data decryption failed: " + e.getMessage());
                posService.onCvmPinResult("CANCEL", null);
                return;
            }

            Hashtable<String, String> deviceResponse = new Hashtable<String, String>();
            int indexS = 2;

            Tip.e("randomDataLen start");
            String randomDataLenC = result.substring(0, indexS);
            int randomDataLen = Integer.valueOf(randomDataLenC, 16) * 2;
            Tip.e("randomDataLen " + randomDataLen);
            String randomData = result.substring(indexS, indexS + randomDataLen);

            indexS = indexS + randomDataLen;
            String aesLenC = result.substring(indexS, indexS + 2);
            int aesLen = Integer.valueOf(aesLenC, 16) * 2;
            String aesKey = result.substring(indexS + 2, indexS + 2 + aesLen);

            String panLenC = result.substring(indexS + 2 + aesLen, indexS + 2 + aesLen + 2);
            int panLen = Integer.valueOf(panLenC, 16) * 2;
            String panC = result.substring(indexS + 2 + aesLen + 2, indexS + 2 + aesLen + 2 + panLen);

            if (indexS + 2 + aesLen + 2 + panLen < result.length()) {
                String icDataLenC = result.substring(indexS + 2 + aesLen + 2 + panLen, indexS + 2 + aesLen + 2 + panLen + 2);
                int icDataLen = Integer.valueOf(icDataLenC, 16) * 2;
                String icData = result.substring(indexS + 2 + aesLen + 2 + panLen + 2, indexS + 2 + aesLen + 2 + panLen + 2 + icDataLen);

                posService.onIcData(icData);

            }
            Tip.i("data =" + randomData);

            deviceResponse.put("RandomData", randomData);
            deviceResponse.put("AESKey", aesKey);
            deviceResponse.put("PAN", Util.convertHexToString(panC));
            deviceResponse.put("isOnlinePin", "true");
            deviceResponse.put("ResetTimes", "");
            deviceResponse.put("pinTryLimit", "0");
            // Same reset as in parseCardAndKeys, so a stale done flag cannot skip the wait.
            cvmSession.setPinDone(false);

            posService.onCvmPinRequest(deviceResponse);
            posService.requestMpocPinInput();
            Tip.w("doCvmPin =" + CancelFlags.pinDone);
            while (!CancelFlags.pinDone && posService.running && (!CancelFlags.pinDone)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            Tip.d("doCvmPin 2222=" + CancelFlags.pinDone);
            uc = CancelFlags.pinResponse;
            CancelFlags.pinResponse = null;
            if (uc == null) {
                break;
            }
        }

        if (uc != null) {
            Tip.i("de mpoc pin = " + Util.byteArray2Hex(uc.rawData()));
        }
        // Only a reply with commandType 0x24 is decoded; its layout matches the final reply in
        // parseCardAndKeys.
        if (uc != null && uc.commandType() == 0x24) {
            if (uc.result() == 0) {
                Util.byteArrayToInt(uc.getBytes(2, 2));
                int ksnLen = uc.getByte(4);
                String ksn = Util.byteArray2Hex(uc.getBytes(5, ksnLen));
                String pinBlock = Util.byteArray2Hex(uc.getBytes(5 + ksnLen + 1, uc.getByte(5 + ksnLen)));
                resultMap.put("pinKsn", ksn);
                resultMap.put("pinBlock", pinBlock);
                posService.onCvmPinResult("CONFIRM", resultMap);
            } else if (uc.result() == 8) {
                posService.onCvmPinResult("CANCEL", null);
            } else {
                posService.onCvmPinResult("CANCEL", null);
            }
        } else if (uc == null) {
            posService.onCvmPinResult("TIMEOUT", null);
        } else {
            posService.onCvmPinResult("CANCEL", null);
        }
    }

    /**
     * Shows a custom display with (16, 192). While the device answers with commandType 65, the
     * method keeps sending (34, 0, 0, 10) and waiting 10, so only the first reply of another type
     * is checked. On result 0 the reported data is the byte count at offset 2 and that many bytes
     * from 3. The service's initiator is passed through unchanged.
     */
    public void showCustomDisplay(Vpos v, String arg0, int timeout) {
        v.setCommand(new PosCommand(16, 192, timeout, Util.HexStringToByteArray(arg0)));
        PosResponse uc = v.receiveResponse(timeout);
        while (uc != null && uc.commandType() == 65) {
            v.setCommand(new PosCommand(34, 0, 0, 10));
            uc = v.receiveResponse(10);
        }
        if (!posService.checkResponse(uc))
            return;

        Tip.i("finished the custom display");

        String s = "";

        if (uc.result() == 0) {
            s = Util.byteArray2Hex(uc.getBytes(3, uc.getByte(2)));
            posService.onCustomDisplayResult(true, s, posService.initiator);
        } else {
            posService.onCustomDisplayResult(false, null, posService.initiator);
        }
    }

    /**
     * Loads an AES key with (16, 244). Result 0 reports success and results 2 and 3 report their
     * fixed messages; other results produce no callback.
     */
    public void setAesKey(Vpos v, String msg, int timeout) {
        v.setCommand(new PosCommand(16, 244, timeout, Util.HexStringToByteArray(msg)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        if (uc.result() == 0) {
            posService.onSetAesKeyResult(true, null);
        } else if (uc.result() == 2) {
            posService.onSetAesKeyResult(false, "The AES Ciphertext length is wrong,should be 32 bytes");
        } else if (uc.result() == 3) {
            posService.onSetAesKeyResult(false, "The CRC is wrong");
        }
    }

    /**
     * Sends msg with the same (16, 244) command as setAesKey. The check value is every reply byte
     * after the first, and it is reported only on result 0.
     */
    public void readAesKeyCheck(Vpos v, String msg, int timeout) {
        v.setCommand(new PosCommand(16, 244, timeout, Util.HexStringToByteArray(msg)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        String checkValue = Util.byteArray2Hex(uc.getBytes(1, uc.length() - 1));
        if (uc.result() == 0) {

            posService.onAesKeyCheckResult(true, checkValue);
        } else {
            posService.onAesKeyCheckResult(false, null);
        }
    }

    /**
     * Loads an ASCII key block with (16, 245). The frame is byte 0 key id, bytes 1-2 block length
     * big-endian, then the block text. With a key type, byte 0 is the decimal joining of keyId and
     * the type value, so keyId 1 and type 2 give 12. Example: a block of 184 characters gives
     * "b8", padded to "00b8", sent as bytes 00 B8.
     */
    protected void loadTr31Key(Vpos v, String src, int timeout, int keyId, QPOSService.TR31KeyType keyType) {
        byte[] keyBytes = src.getBytes(Charset.forName("US-ASCII"));

        byte[] f = new byte[keyBytes.length + 3];
        if (keyType != null) {
            f[0] = (byte) Integer.parseInt(String.valueOf(keyId) + (keyType.getmTR31KeyType()));
        } else {
            f[0] = (byte) keyId;
        }
        // Left-pads the hex length to four digits, so it fills exactly the two bytes at offsets 1
        // and 2.
        String lmStr = Integer.toHexString(keyBytes.length);
        int padCount = 4 - lmStr.length();
        for (int k = 0; k < padCount; k++) {
            lmStr = "0" + lmStr;
        }
        byte[] lmB = Util.HexStringToByteArray(lmStr);
        System.arraycopy(lmB, 0, f, 1, lmB.length);
        System.arraycopy(keyBytes, 0, f, 3, keyBytes.length);
        v.setCommand(new PosCommand(16, 245, timeout, f));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        if (uc.result() == 0) {
            posService.onReturnUpdateKeyByTR_31Result(true);
        } else {
            posService.onReturnUpdateKeyByTR_31Result(false);
        }

    }

    /**
     * Loads a key block as loadTr31Key does with a plain key id. Only if that returns 0 does it
     * send the KSN with (17, 96) as "00000007" and three copies of a length byte plus KSN. Example
     * with a 10-byte KSN: 00000007 0A ksn 0A ksn 0A ksn. Success is reported only when both
     * commands return 0.
     */
    protected void loadTr31KeyWithKsn(Vpos v, String ksn, String src, int timeout, int keyId) {
        byte[] keyBytes = src.getBytes(Charset.forName("US-ASCII"));

        byte[] f = new byte[keyBytes.length + 3];
        f[0] = (byte) keyId;

        String lmStr = Integer.toHexString(keyBytes.length);
        int padCount = 4 - lmStr.length();
        for (int k = 0; k < padCount; k++) {
            lmStr = "0" + lmStr;
        }
        byte[] lmB = Util.HexStringToByteArray(lmStr);
        System.arraycopy(lmB, 0, f, 1, lmB.length);
        System.arraycopy(keyBytes, 0, f, 3, keyBytes.length);
        v.setCommand(new PosCommand(16, 245, timeout, f));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        if (uc.result() != 0) {
            posService.onReturnUpdateKeyByTR_31Result(false);
            return;
        }

        String ksn8Byte = "00000007";
        String ksnLen = Util.byteArray2Hex(Util.IntToHex(ksn.length() / 2));
        ksn8Byte += ksnLen + ksn + ksnLen + ksn + ksnLen + ksn;
        v.setCommand(new PosCommand(17, 96, timeout, Util.HexStringToByteArray(ksn8Byte)));
        PosResponse uc1 = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc1))
            return;

        if (uc1.result() == 0) {
            posService.onReturnUpdateKeyByTR_31Result(true);
        } else {
            posService.onReturnUpdateKeyByTR_31Result(false);
        }

    }

    /**
     * Like loadTr31KeyWithKsn, but byte 0 joins keyId and the type, and the KSN prefix depends on
     * the type value. Type 3 gives "00000003" and type 2 gives "00000004"; type 1 and any other
     * value keep "00000007". The KSN is still written three times, each behind its length byte.
     */
    protected void loadTr31KeyWithKsnType(Vpos v, String ksn, String src, int timeout, int keyId, QPOSService.TR31KeyType trType) {
        String ksn8Byte = "00000007";
        byte[] keyBytes = src.getBytes(Charset.forName("US-ASCII"));

        byte[] f = new byte[keyBytes.length + 3];
        f[0] = (byte) Integer.parseInt(String.valueOf(keyId) + trType.getmTR31KeyType());
        String lmStr = Integer.toHexString(keyBytes.length);
        int padCount = 4 - lmStr.length();
        for (int k = 0; k < padCount; k++) {
            lmStr = "0" + lmStr;
        }
        byte[] lmB = Util.HexStringToByteArray(lmStr);
        System.arraycopy(lmB, 0, f, 1, lmB.length);
        System.arraycopy(keyBytes, 0, f, 3, keyBytes.length);
        v.setCommand(new PosCommand(16, 245, timeout, f));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        if (uc.result() != 0) {
            posService.onReturnUpdateKeyByTR_31Result(false);
            return;
        }
        String ksnLen = Util.byteArray2Hex(Util.IntToHex(ksn.length() / 2));
        if (trType.getmTR31KeyType() == 3) {
            ksn8Byte = "00000003";
        } else if (trType.getmTR31KeyType() == 2) {
            ksn8Byte = "00000004";
        } else if (trType.getmTR31KeyType() == 1) {
            ksn8Byte = "00000007";
        }
        ksn8Byte += ksnLen + ksn + ksnLen + ksn + ksnLen + ksn;
        v.setCommand(new PosCommand(17, 96, timeout, Util.HexStringToByteArray(ksn8Byte)));
        PosResponse uc1 = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc1))
            return;

        if (uc1.result() == 0) {
            posService.onReturnUpdateKeyByTR_31Result(true);
        } else {
            posService.onReturnUpdateKeyByTR_31Result(false);
        }
    }

    /**
     * Sends a fixed block with sendBlocks128, which needs a multiple of 128 bytes, then (64, 17)
     * with aesStr, mapping results 0, 1, 3 and 4 to update callbacks. It returns false when the
     * block upload or the reply check fails. Once a reply passes the check it returns true
     * whatever the result code.
     */
    protected boolean sendFixedKeyInit(Vpos v, String aesStr, int timeout) {
        byte[] transferKey = Util.HexStringToByteArray("FFFFFFFF0000002E000B0127FC0703300403020A02001E0127FC1A004F1700000000000000000000000000000000000000000000006EFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        boolean isInitOk = sendBlocks128(v, transferKey);
        if (!isInitOk) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            return false;
        }
        v.setCommand(new PosCommand(64, 17, timeout, Util.HexStringToByteArray(aesStr)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return false;

        Tip.d("=======uc.result()=" + uc.result());
        if (uc.result() == 0) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (uc.result() == 1) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (uc.result() == 3) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (uc.result() == 4) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        }
        return true;
    }

    /**
     * Second step of the exchange that beginFirmwareUpdate starts. It sends msg with (22, 225)
     * and, on result 0, returns the length-prefixed value at byte 0 as "RN2" with "step" "2".
     */
    public void readFirmwareStep2(Vpos v, String msg, int timeout) {
        Tip.i(msg + "--------------------------");
        v.setCommand(new PosCommand(22, 225, timeout, Util.HexStringToByteArray(msg)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        Tip.i("---------------------" + Util.byteArray2Hex(uc.getBytes(0, uc.length())));
        Tip.i("---------------------uc.result()==" + uc.result());
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("step", "2");
        if (uc.result() == 0) {
            int rn1Len = Util.byteArrayToInt(uc.getBytes(0, 1));
            String rn1 = Util.byteArray2Hex(uc.getBytes(1, rn1Len));
            map.put("RN2", rn1);
            posService.onUpdateMasterKeyResult(true, map);
        } else if (uc.result() == 8) {

            posService.onUpdateMasterKeyResult(false, map);
        } else {
            posService.onUpdateMasterKeyResult(false, map);
        }
    }

    /**
     * Same frame as loadTr31Key, with a plain index in byte 0. The reply's length-prefixed field
     * at byte 0 is read and logged as text before the result decides the callback.
     */
    protected void loadTr31KeyByIndex(Vpos v, String arg0, int timeout, int keyIndex) {
        byte[] keyBytes = arg0.getBytes(Charset.forName("US-ASCII"));

        byte[] f = new byte[keyBytes.length + 3];
        f[0] = (byte) keyIndex;
        String lmStr = Integer.toHexString(keyBytes.length);
        int padCount = 4 - lmStr.length();
        for (int k = 0; k < padCount; k++) {
            lmStr = "0" + lmStr;
        }
        byte[] lmB = Util.HexStringToByteArray(lmStr);
        System.arraycopy(lmB, 0, f, 1, lmB.length);
        System.arraycopy(keyBytes, 0, f, 3, keyBytes.length);
        v.setCommand(new PosCommand(16, 245, timeout, f));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;

        String s = Util.byteArray2Hex(uc.getBytes(1, Util.byteArrayToInt(uc.getBytes(0, 1))));
        Tip.i("key type = " + Util.convertHexToString(s));
        if (uc.result() == 0) {
            posService.onReturnUpdateKeyByTR_31Result(true);
        } else {
            posService.onReturnUpdateKeyByTR_31Result(false);
        }
    }

    /**
     * Requests a transport key with (16, 255) and payload 00000010. On result 0, bytes 1-2 give
     * the key length L and the key starts at 3. Byte 3+L is the check-value length, and the check
     * value follows, cut to its first 6 hex characters. Example with L = 16: key at 3..18, length
     * at 19, check value from 20. Failure reports an empty map.
     */
    public void generateTransportKey(Vpos v, int timeout) {
        v.setCommand(new PosCommand(16, 255, timeout, Util.HexStringToByteArray("00000010")));
        PosResponse uc = v.receiveResponse(timeout);

        if (!posService.checkResponse(uc))
            return;

        Hashtable<String, String> map = new Hashtable<String, String>();

        if (uc.result() == 0) {
            int transportKeyLen = Util.byteArrayToInt(uc.getBytes(1, 2));
            String transportKey = Util.byteArray2Hex(uc.getBytes(3, transportKeyLen));

            String checkValue = Util.byteArray2Hex(uc.getBytes(3 + transportKeyLen + 1, uc.getByte(3 + transportKeyLen)));
            checkValue = checkValue.substring(0, 6);
            map.put("transportKey", transportKey);
            map.put("checkValue", checkValue);
            posService.onRequestGenerateTransportKey(map);
        } else {
            posService.onRequestGenerateTransportKey(map);
        }
    }

    /**
     * Prefixes arg0 with "010000010000" and sends it with (16, 255). It then reads check values
     * and reports success only on result 0, with the four MKSK check values.
     */
    protected void updateWorkKeyWithTmk(Vpos v, String arg0, int timeout) {
        String command = "010000010000" + arg0;
        v.setCommand(new PosCommand(16, 255, timeout, Util.HexStringToByteArray(command)));
        PosResponse uc = v.receiveResponse(timeout);
        if (!posService.checkResponse(uc))
            return;
        Hashtable<String, String> result = parseKeyCheckValues(v);
        Hashtable<String, String> resultTable = new Hashtable<String, String>();

        String MKSK_TMK_KCV = result.get("MKSK_TMK_KCV");
        String MKSK_PIK_KCV = result.get("MKSK_PIK_KCV");
        String MKSK_TDK_KCV = result.get("MKSK_TDK_KCV");
        String MKSK_MCK_KCV = result.get("MKSK_MCK_KCV");
        resultTable.put("MKSK_TMK_KCV", MKSK_TMK_KCV);
        resultTable.put("MKSK_PIK_KCV", MKSK_PIK_KCV);
        resultTable.put("MKSK_TDK_KCV", MKSK_TDK_KCV);
        resultTable.put("MKSK_MCK_KCV", MKSK_MCK_KCV);

        if (uc.result() == 0) {
            posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, resultTable);
        } else {
            posService.onUpdateKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL, resultTable);
        }
    }
}
