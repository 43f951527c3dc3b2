/*
 * Drives a card reader through chunked reads and writes of configuration segments and certificate
 * slots, and reports the results through the service object. Custom param transfers keep a fixed
 * order: a size command opens the segment, the data moves in chunks that each carry an explicit
 * offset and length, and a select command closes the segment. Certificate transfers carry a type
 * byte and a 16-bit offset, and reads continue until the device's result code stops them. The
 * fields configSize and resultData are shared between steps: sendSegmentSize sets configSize, each
 * reader rebuilds resultData, and callers copy resultData out before the next read clears it. Each
 * device exchange sends one command, waits for one response and lets checkCmdId decide success.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import com.gardazo.xpos.bean.emvCofig.EmvApp;
import com.gardazo.xpos.bean.emvCofig.EmvCapk;
import com.gardazo.xpos.bean.emvCofig.inter.EmvItem;

import java.util.ArrayList;

public class SaveCustomParam {
    /**
     * Reads request at most 128 bytes per command, so a 300-byte read becomes requests of 128, 128
     * and 44 bytes.
     */
    private static final int READ_CHUNK_SIZE = 128;
    /**
     * Writes carry at most 256 data bytes per command, for custom param segments and certificates
     * alike.
     */
    private static final int WRITE_CHUNK_SIZE = 256;
    private MPOSService qposService;
    /**
     * Set from the device reply in sendSegmentSize. readCustomParam resets it to 0 first, and uses
     * it as the read length for the EMV segments.
     */
    private int configSize = 0;
    /**
     * Hex text rebuilt by readDataChunks, readCertificate and analyseDigEnvelope. Each of them
     * clears it first, so any value that is still needed must be copied out before the next read.
     */
    String resultData = "";

    protected SaveCustomParam(MPOSService service) {
        this.qposService = service;
    }

    /**
     * The string is hex, so its byte count is half its length. Size, chunks and select run in that
     * order, and the first failure returns false without running the later steps.
     */
    protected boolean writeCustomParam(Vpos pos, CustomParam customParam, int offset, String customParamString) {
        int customParamSize = customParamString.length();
        customParamSize = customParamSize / 2;

        // send segment size
        boolean success = sendSegmentSize(pos, operationLogo.WRITE, customParam, customParamSize);
        if (!success) {
            return false;
        }
        // send data chunk
        success = writeDataChunks(pos, operationLogo.WRITE, customParam, offset, customParamString);
        if (!success) {
            return false;
        }

        //send select for packet completed
        success = sendSegmentSelect(pos, operationLogo.WRITE, customParam);
        if (!success) {
            return false;
        }

        return true;
    }

    /**
     * Success is reported to the service together with the hex in resultData. Each failure returns
     * false without any notification.
     */
    protected boolean readCustomParam(Vpos pos, CustomParam customParam, int offset, int customParamSize) {
        configSize = 0;
        boolean success = sendSegmentSize(pos, operationLogo.READ, customParam, customParamSize);
        if (!success) {
            return success;
        }
        // For the EMV app and CAPK segments the caller's size only goes into the size command, and
        // the read uses the size the device returned. Other segments read exactly customParamSize
        // bytes.
        if (customParam == CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK || customParam == CustomParam.CUSTOM_PARAM_SEG_EMV_APP) {
            customParamSize = configSize;
        }

        // send data chunk
        success = readDataChunks(pos, operationLogo.READ, customParam, offset, customParamSize);
        if (!success) {
            return success;
        }

        //send select for packet completed
        success = sendSegmentSelect(pos, operationLogo.READ, customParam);
        if (!success) {
            return success;
        }

        qposService.notifyCustomConfigResult(success, resultData);
        return success;
    }

    enum operationLogo {READ, WRITE}

    protected enum CustomParam {
        CUSTOM_PARAM_SEG_CUSTOM1,
        CUSTOM_PARAM_SEG_CUSTOM2,
        CUSTOM_PARAM_SEG_EMV_APP,
        CUSTOM_PARAM_SEG_EMV_CAPK,
    }

    /**
     * Overwritten by sendSegmentSize and sendSegmentSelect with the operation of the latest call.
     */
    private operationLogo operation = operationLogo.READ;

    /**
     * Each chunk payload is a 4-byte big-endian offset, a 2-byte length, then the data. For 600
     * bytes at offset 0 this gives chunks of 256, 256 and 88 bytes at offsets 0, 256 and 512.
     * Offset and index advance separately, because the device offset may start at any value while
     * index walks the local array from 0.
     */
    boolean writeDataChunks(Vpos pos, operationLogo opLogo, CustomParam customParam, int offset, String customParamString) {
        int bytesRead = 0;
        String hexString = "";
        int customParamSize = customParamString.length();
        customParamSize = customParamSize / 2;
        Tip.logDebug("offset: " + offset + ", size: " + customParamSize);
        byte[] data = Util.HexStringToByteArray(customParamString);
        int index = 0;

        // Zero bytes means no command is sent and the method returns true.
        while (customParamSize > 0) {
            // offset
            int b4 = offset >> 24;
            int b3 = (offset >> 16) & 0xFF;
            int b2 = (offset >> 8) & 0xFF;
            int b1 = offset & 0xFF;
            hexString = Util.byteArray2Hex(Util.IntToHex(b4));
            hexString += Util.byteArray2Hex(Util.IntToHex(b3));
            hexString += Util.byteArray2Hex(Util.IntToHex(b2));
            hexString += Util.byteArray2Hex(Util.IntToHex(b1));
            // send size
            bytesRead = customParamSize;
            if (bytesRead > WRITE_CHUNK_SIZE) {
                bytesRead = WRITE_CHUNK_SIZE;
            }
            b2 = (bytesRead >> 8) & 0xFF;
            b1 = bytesRead & 0xFF;
            hexString += Util.byteArray2Hex(Util.IntToHex(b2));
            hexString += Util.byteArray2Hex(Util.IntToHex(b1));
            //data
            byte[] tempData = new byte[bytesRead];
            System.arraycopy(data, index, tempData, 0, bytesRead);
            hexString += Util.byteArray2Hex(tempData);
            byte[] returndata = Util.HexStringToByteArray(hexString);
            PosCommand pkg = null;
            pkg = new PosCommand(0x16, 0xA0, 10, returndata);
            PosResponse rsp = null;
            pos.sendCommand(pkg);
            rsp = pos.receiveResponse(10);
            boolean success = qposService.checkCmdId(rsp);
            if (!success) {
                return false;
            }
            // advance to the next chunk
            customParamSize -= bytesRead;
            offset += bytesRead;
            index += bytesRead;
        }
        return true;
    }

    /**
     * Uses the same offset and length header as the write path but sends no data. Each reply's
     * bytes are appended as hex, so resultData holds the chunks in request order.
     */
    private boolean readDataChunks(Vpos pos, operationLogo opLogo, CustomParam customParam, int offset, int customParamSize) {

        Tip.logDebug("start read custom param");
        Tip.logDebug("offset: " + offset + ", size: " + customParamSize);
        String hexString = "";
        resultData = "";
        while (customParamSize > 0) {
            // offset
            int b4 = offset >> 24;
            int b3 = (offset >> 16) & 0xFF;
            int b2 = (offset >> 8) & 0xFF;
            int b1 = offset & 0xFF;
            hexString = Util.byteArray2Hex(Util.IntToHex(b4));
            hexString += Util.byteArray2Hex(Util.IntToHex(b3));
            hexString += Util.byteArray2Hex(Util.IntToHex(b2));
            hexString += Util.byteArray2Hex(Util.IntToHex(b1));
            // send size
            int bytesRead = customParamSize;
            if (bytesRead > READ_CHUNK_SIZE) {
                bytesRead = READ_CHUNK_SIZE;
            }
            b2 = (bytesRead >> 8) & 0xFF;
            b1 = bytesRead & 0xFF;
            hexString += Util.byteArray2Hex(Util.IntToHex(b2)); //Bytes#2 and #1: size
            hexString += Util.byteArray2Hex(Util.IntToHex(b1));
            byte[] returndata = Util.HexStringToByteArray(hexString);
            PosCommand pkg = new PosCommand(0x16, 0xA1, 10, returndata);
            PosResponse rsp = null;
            pos.sendCommand(pkg);
            rsp = pos.receiveResponse(10);
            boolean success = qposService.checkCmdId(rsp);
            if (!success) {
                return false;
            }

            // advance to the next chunk
            customParamSize -= bytesRead;
            offset += bytesRead;
            // The full reply is appended whatever its length, while offset moves by the requested
            // count.
            resultData += Util.byteArray2Hex(rsp.getBytes(0, rsp.length()));
        }
        return true;
    }

    /**
     * Payload layout: operation byte (00 read, 01 write), segment byte (00 EMV app, 01 CAPK, 02
     * custom1, 03 custom2), the 4-byte big-endian size, then the fixed byte 10. Writing 1000 bytes
     * to CUSTOM1 sends 01 02 000003E8 10.
     */
    boolean sendSegmentSize(Vpos pos, operationLogo opLogo, CustomParam customParam, int customParamSize) {
        byte[] returndata = new byte[0];
        String hexString = "";
        operation = opLogo;
        if (opLogo == operationLogo.READ) {
            hexString += "00";
        } else {
            hexString += "01";
        }
        if (customParam == CustomParam.CUSTOM_PARAM_SEG_EMV_APP) {
            hexString += "00";
        } else if (customParam == CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK) {
            hexString += "01";
        } else if (customParam == CustomParam.CUSTOM_PARAM_SEG_CUSTOM1) {
            hexString += "02";
        } else if (customParam == CustomParam.CUSTOM_PARAM_SEG_CUSTOM2) {
            hexString += "03";
        }

        int b4 = customParamSize >> 24;
        int b3 = (customParamSize >> 16) & 0xFF;
        int b2 = (customParamSize >> 8) & 0xFF;
        int b1 = customParamSize & 0xFF;
        hexString += Util.byteArray2Hex(Util.IntToHex(b4));
        hexString += Util.byteArray2Hex(Util.IntToHex(b3));
        hexString += Util.byteArray2Hex(Util.IntToHex(b2));
        hexString += Util.byteArray2Hex(Util.IntToHex(b1));
        hexString += "10";
        returndata = Util.HexStringToByteArray(hexString);
        PosCommand pkg = null;
        pkg = new PosCommand(0x16, 0x90, 10, returndata);
        PosResponse rsp = null;
        pos.sendCommand(pkg);
        rsp = pos.receiveResponse(10);
        boolean success = qposService.checkCmdId(rsp);
        if (!success) {
            return false;
        }
        byte[] data = rsp.getBytes(0, rsp.length());
        Tip.logDebug("save custom param: " + Util.byteArray2Hex(data));
        // Updated on every successful call, writes included. Only readCustomParam uses the value.
        configSize = Util.byteArrayToInt(data);
        Tip.logDebug("config size: " + configSize);
        return true;
    }

    /**
     * Sends only the operation and segment bytes, coded the same way as in sendSegmentSize.
     */
    boolean sendSegmentSelect(Vpos pos, operationLogo opLogo, CustomParam customParam) {
        byte[] returndata = new byte[0];
        String hexString = "";

        operation = opLogo;
        if (opLogo == operationLogo.READ) {
            hexString += "00";
        } else {
            hexString += "01";
        }
        if (customParam == CustomParam.CUSTOM_PARAM_SEG_EMV_APP) {
            hexString += "00";
        } else if (customParam == CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK) {
            hexString += "01";
        } else if (customParam == CustomParam.CUSTOM_PARAM_SEG_CUSTOM1) {
            hexString += "02";
        } else if (customParam == CustomParam.CUSTOM_PARAM_SEG_CUSTOM2) {
            hexString += "03";
        }

        returndata = Util.HexStringToByteArray(hexString);
        PosCommand pkg = new PosCommand(0x16, 0x91, 10, returndata);
        PosResponse rsp = null;
        pos.sendCommand(pkg);
        rsp = pos.receiveResponse(10);
        boolean success = qposService.checkCmdId(rsp);
        if (!success) {
            return false;
        }

        return true;
    }

    /**
     * Sizes the EMV app and CAPK segments from the number of entries in the list.
     * Platform 1 uses 384 bytes per entry and a 24 KB limit, other platforms
     * 670 bytes per app, 288 bytes per CAPK and a 32 KB limit.
     */
    public void initEmvParams(Vpos pos, ArrayList<EmvItem> xmlDatas, int platform) throws Exception {
        int totalCount = 0;
        int aidByteCount = 0;
        int capkByteCount = 0;
        // Despite their names, these two variables count entries rather than bytes; the byte sizes
        // are derived below.
        for (EmvItem obj : xmlDatas) {
            if (obj instanceof EmvApp) {
                aidByteCount++;
            } else if (obj instanceof EmvCapk) {
                capkByteCount++;
            }
        }

        // For example, on a platform other than 1, 10 apps and 20 CAPKs give 6700 + 5760 = 12460
        // bytes, within the 32768 limit. On platform 1, 40 apps and 20 CAPKs give 15360 + 7680 =
        // 23040 bytes, within 24576.
        int aidByteCountSize = platform == 1 ? aidByteCount * 384 : aidByteCount * 670;
        int capkByteCountSize = platform == 1 ? capkByteCount * 384 : capkByteCount * 288;
        totalCount = aidByteCountSize + capkByteCountSize;

        Tip.logInfo("aidByteCount: " + aidByteCount + "capkByteCount" + capkByteCount);
        // The size check runs before any command, so an oversized list leaves the device
        // untouched.
        if (totalCount > (platform == 1 ? 24 * 1024 : 32 * 1024)) {
            throw new Exception("The xml file size is too large");
        }
        // Only the segment sizes are declared here, through a size command and a select with no
        // data. If the app segment fails, the exception means the CAPK segment is never sized.
        initSegmentSize(pos, aidByteCountSize, CustomParam.CUSTOM_PARAM_SEG_EMV_APP);
        initSegmentSize(pos, capkByteCountSize, CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK);
    }

    protected void requestDeviceCsr(Vpos pos, String csrString, int timeout) {
        // The text is sent as ASCII hex behind a two-byte byte count, so "ABC" goes out as 414243
        // with a prefix of 3.
        String tempStr = Util.convertAscIIStringToHex(csrString);
        tempStr = Util.byteArray2Hex(Util.IntToHex2(tempStr.length() / 2)) + tempStr;
        PosCommand pkg = new PosCommand(0x11, 0xa3, timeout, Util.HexStringToByteArray(tempStr));
        pos.sendCommand(pkg);
        PosResponse rsp = pos.receiveResponse(timeout);
        boolean success = qposService.checkCmdId(rsp);
        // A failed command check returns without calling reportCsrResult.
        if (!success) return;
        String csrStr = "";
        // A nonzero result code reports an empty string instead of reply bytes.
        if (rsp.getResultCode() == 0) {
            csrStr = Util.byteArray2Hex(rsp.getBytes(0, rsp.length()));
        }
        qposService.reportCsrResult(csrStr);
    }

    /**
     * Each certificate is stored from offset 0 behind its byte count, the same two-byte prefix
     * that the readers strip as four hex characters. If the device certificate fails, the chain is
     * not written and false is reported.
     */
    protected void storeCertificates(Vpos pos, String certificates, String certificatesChain) {
        String btTemp = Util.byteArray2Hex(Util.IntToHex2(certificates.length() / 2));

        boolean success = writeCertificate(pos, CertificatesType.DEVICE_CERT, 0, btTemp + certificates);
        if (!success) {
            qposService.reportCertificatesStoreResult(false);
            return;
        }
        btTemp = Util.byteArray2Hex(Util.IntToHex2(certificatesChain.length() / 2));
        success = writeCertificate(pos, CertificatesType.CertificatesChain, 0, btTemp + certificatesChain);
        if (!success) {
            qposService.reportCertificatesStoreResult(false);
            return;
        }
        qposService.reportCertificatesStoreResult(true);
    }

    /**
     * Writes the signing certificate, the encryption certificate and the chain in that order. Any
     * failure reports false and skips the rest, and true is reported only after all three succeed.
     */
    protected void storeServerCertificates(Vpos pos, String serverSignCert, String serverEncryptCert, String certificatesChain) {
        String btTemp = Util.byteArray2Hex(Util.IntToHex2(serverSignCert.length() / 2));
        boolean success = writeCertificate(pos, CertificatesType.SERVER_SIGNING_CERT, 0, btTemp + serverSignCert);
        if (!success) {
            qposService.reportCertificatesStoreResult(false);
            return;
        }

        btTemp = Util.byteArray2Hex(Util.IntToHex2(serverEncryptCert.length() / 2));
        success = writeCertificate(pos, CertificatesType.SERCER_ENCRYPT_CERT, 0, btTemp + serverEncryptCert);
        if (!success) {
            qposService.reportCertificatesStoreResult(false);
            return;
        }

        btTemp = Util.byteArray2Hex(Util.IntToHex2(certificatesChain.length() / 2));
        success = writeCertificate(pos, CertificatesType.CertificatesChain, 0, btTemp + certificatesChain);
        if (!success) {
            qposService.reportCertificatesStoreResult(false);
            return;
        }
        qposService.reportCertificatesStoreResult(true);
    }

    protected void getSignatureAndCertificates(Vpos pos, String inputData) {
        boolean success = analyseDigEnvelope(pos, inputData, 10);
        if (!success) {
            qposService.reportSignatureAndCertificates("", "", "");
            return;
        }
        // Copied before readCertificate, because it clears resultData.
        String dataSignature = resultData;
        success = readCertificate(pos, CertificatesType.DEVICE_CERT, 0);
        if (!success) {
            qposService.reportSignatureAndCertificates("", "", "");
            return;
        }
        // Drops the stored two-byte length prefix. A reply shorter than four characters reports
        // empty results.
        if (resultData.length() < 4) {
            qposService.reportSignatureAndCertificates("", "", "");
            return;
        }
        String certificates = resultData.substring(4);
        success = readCertificate(pos, CertificatesType.CertificatesChain, 0);
        if (!success) {
            qposService.reportSignatureAndCertificates("", "", "");
            return;
        }
        if (resultData.length() < 4) {
            qposService.reportSignatureAndCertificates("", "", "");
            return;
        }
        String certificatesTree = resultData.substring(4);

        qposService.reportSignatureAndCertificates(dataSignature, certificates, certificatesTree);
    }

    /**
     * On any failure both values are reported as null. The encryption certificate is read only
     * after the signing certificate has been read and checked.
     */
    protected void getServerCertificates(Vpos pos) {
        boolean success = readCertificate(pos, CertificatesType.SERVER_SIGNING_CERT, 0);
        if (!success) {
            qposService.reportServerCert(null, null);
            return;
        }
        if (resultData.length() < 4) {
            qposService.reportServerCert(null, null);
            return;
        }
        String serverSignCert = resultData.substring(4);

        success = readCertificate(pos, CertificatesType.SERCER_ENCRYPT_CERT, 0);
        if (!success) {
            qposService.reportServerCert(null, null);
            return;
        }

        if (resultData.length() < 4) {
            qposService.reportServerCert(null, null);
            return;
        }
        String serverEncryptCert = resultData.substring(4);
        qposService.reportServerCert(serverSignCert, serverEncryptCert);

    }

    /**
     * Returns the certificate hex without its length prefix, and null on failure, instead of
     * reporting through a callback.
     */
    protected String getServerSignCert(Vpos pos) {
        boolean success = readCertificate(pos, CertificatesType.SERVER_SIGNING_CERT, 0);
        if (!success) {
            return null;
        }

        if (resultData.length() < 4) {
            return null;
        }
        return resultData.substring(4);
    }


    /**
     * Reads the device certificate and then the chain, and strips the four-character length prefix
     * from each. A failed read or a too-short reply reports null for both.
     */
    protected void getDeviceSigningCert(Vpos pos) {
        boolean success = readCertificate(pos, CertificatesType.DEVICE_CERT, 0);
        if (!success) {
            qposService.reportDeviceSigningCert(null, null);
            return;
        }
        if (resultData.length() < 4) {
            qposService.reportDeviceSigningCert(null, null);
            return;
        }
        String certificates = resultData.substring(4);

        success = readCertificate(pos, CertificatesType.CertificatesChain, 0);
        if (!success) {
            qposService.reportDeviceSigningCert(null, null);
            return;
        }
        if (resultData.length() < 4) {
            qposService.reportDeviceSigningCert(null, null);
            return;
        }
        String certificatesTree = resultData.substring(4);
        qposService.reportDeviceSigningCert(certificates, certificatesTree);
    }

    /**
     * On the wire these are type bytes 01, 02, 03 and 04. In the write and read branches any value
     * not matched earlier falls to 04.
     */
    protected enum CertificatesType {DEVICE_CERT, SERVER_SIGNING_CERT, SERCER_ENCRYPT_CERT, CertificatesChain}

    /**
     * Each chunk payload is a type byte, a 2-byte offset, a 2-byte length and up to 256 data
     * bytes. The offset field holds only the low 16 bits of offset.
     */
    private boolean writeCertificate(Vpos pos, CertificatesType certificatesType, int offset, String customParamString) {
        int bytesRead = 0;
        String hexString = "";
        int customParamSize = customParamString.length();

        customParamSize = customParamSize / 2;
        Tip.logDebug("offset: " + offset + ", size: " + customParamSize);
        byte[] data = Util.HexStringToByteArray(customParamString);
        int index = 0;

        while (customParamSize > 0) {
            // certificate type
            if (certificatesType == CertificatesType.DEVICE_CERT) {
                hexString = "01";
            } else if (certificatesType == CertificatesType.SERVER_SIGNING_CERT) {
                hexString = "02";
            } else if (certificatesType == CertificatesType.SERCER_ENCRYPT_CERT) {
                hexString = "03";
            } else {
                hexString = "04";
            }
            // offset
            int b2 = (offset >> 8) & 0xFF;
            int b1 = offset & 0xFF;
            hexString += Util.byteArray2Hex(Util.IntToHex(b2));
            hexString += Util.byteArray2Hex(Util.IntToHex(b1));
            // send size
            bytesRead = customParamSize;
            if (bytesRead > WRITE_CHUNK_SIZE) {
                bytesRead = WRITE_CHUNK_SIZE;
            }
            b2 = (bytesRead >> 8) & 0xFF;
            b1 = bytesRead & 0xFF;
            hexString += Util.byteArray2Hex(Util.IntToHex(b2));
            hexString += Util.byteArray2Hex(Util.IntToHex(b1));
            //data
            byte[] tempData = new byte[bytesRead];
            System.arraycopy(data, index, tempData, 0, bytesRead);
            hexString += Util.byteArray2Hex(tempData);
            byte[] returndata = Util.HexStringToByteArray(hexString);
            PosCommand pkg = null;
            pkg = new PosCommand(0x11, 0xA1, 10, returndata);
            PosResponse rsp = null;
            pos.sendCommand(pkg);
            rsp = pos.receiveResponse(10);
            boolean success = qposService.checkCmdId(rsp);
            if (!success) {
                return false;
            }
            // advance to the next chunk
            customParamSize -= bytesRead;
            offset += bytesRead;
            index += bytesRead;
        }
        return true;
    }

    /**
     * Accepts 1 to 64 bytes of hex input. Each rejected input raises an error through onError and
     * returns false without contacting the device.
     */
    protected Boolean analyseDigEnvelope(Vpos pos, String data, int timeout) {
        resultData = "";
        if (data == null || TextUtils.isEmpty(data)) {
            qposService.onError(QPOSService.Error.INPUT_INVALID);
            return false;
        }
        byte[] tmp = Util.HexStringToByteArray(data);
        int len = tmp.length;
        if (len > 64 || len == 0) {
            qposService.onError(QPOSService.Error.INPUT_OUT_OF_RANGE);
            return false;
        }
        // A 32-byte input gives a 34-byte payload: 01, then 20 (the length), then the data.
        byte[] temp = new byte[len + 2];
        temp[0] = 0x01;
        temp[1] = (byte) (0xFF & len);
        System.arraycopy(tmp, 0, temp, 2, len);
        Tip.logInfo("paras::" + Util.byteArray2Hex(temp));
        PosCommand pkg = new PosCommand(0x40, 0xF1, timeout, temp);
        pos.sendCommand(pkg);
        PosResponse rsp = pos.receiveResponse(timeout);
        boolean success = qposService.checkCmdId(rsp);
        if (!success) return false;
        // A nonzero result code reports a null analysis. A failed command check returns false
        // without that report.
        if (rsp.getResultCode() != 0) {
            qposService.reportDigitalEnvelopeAnalysis(null);
            return false;
        }
        // two-byte length followed by the result data
        int index = 0;
        int result_len = Util.byteArrayToInt(rsp.getBytes(index, 2));
        index += 2;
        // Only the declared result_len bytes after the two length bytes become resultData. The
        // signature is what getSignatureAndCertificates later copies.
        resultData = Util.byteArray2Hex(rsp.getBytes(index, result_len));
        return true;

    }

    /**
     * Reads a stored certificate in chunks until the device reports the end (0) or a failure (1).
     */
    private boolean readCertificate(Vpos pos, SaveCustomParam.CertificatesType certificatesType, int offset) {
        String hexString = "";
        resultData = "";
        Boolean flag = true;
        // Each request carries only the type byte and the offset, so the device chooses each
        // chunk's length. For example, a 200-byte reply with another code followed by a 50-byte
        // reply with code 0 leaves 250 bytes, requested at offsets 0 and 200.
        while (flag) {
            // certificate type
            if (certificatesType == CertificatesType.DEVICE_CERT) {
                hexString = "01";
            } else if (certificatesType == CertificatesType.SERVER_SIGNING_CERT) {
                hexString = "02";
            } else if (certificatesType == CertificatesType.SERCER_ENCRYPT_CERT) {
                hexString = "03";
            } else {
                hexString = "04";
            }
            // offset
            int b2 = (offset >> 8) & 0xFF;
            int b1 = offset & 0xFF;
            hexString += Util.byteArray2Hex(Util.IntToHex(b2));
            hexString += Util.byteArray2Hex(Util.IntToHex(b1));

            byte[] returndata = Util.HexStringToByteArray(hexString);
            PosCommand pkg = new PosCommand(0x11, 0xA2, 10, returndata);
            PosResponse rsp = null;
            pos.sendCommand(pkg);
            rsp = pos.receiveResponse(10);
            boolean success = qposService.checkCmdId(rsp);
            if (!success) {
                return false;
            }
            // if ending
            if (rsp.getResultCode() == 0) {
                flag = false;
            } else if (rsp.getResultCode() == 1) {
                flag = false;
                return flag;
            }
            resultData += Util.byteArray2Hex(rsp.getBytes(0, rsp.length()));
            offset += rsp.length();
        }
        return true;
    }

    /**
     * Turns a failed size or select step into an exception, which aborts initEmvParams. A
     * successful call returns true.
     */
    boolean initSegmentSize(Vpos pos, int customParamSize, CustomParam customParam) throws Exception {
        boolean success = sendSegmentSize(pos, operationLogo.WRITE, customParam, customParamSize);
        if (!success) {
            throw new Exception("init size failed");
        }

        success = sendSegmentSelect(pos, operationLogo.WRITE, customParam);
        if (!success) {
            throw new Exception("init size failed");
        }
        return true;

    }


}
