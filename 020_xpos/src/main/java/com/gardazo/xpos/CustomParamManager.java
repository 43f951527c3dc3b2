/*
 * Reads and writes segments of device custom parameters by sending a fixed sequence of commands
 * over a PosChannel. Each operation first sends a 0x90 command giving direction, segment and size.
 * It then moves the data in chunks, using 0xA0 to write and 0xA1 to read, and ends with a 0x91
 * command naming the same segment. Each command's response goes through QPOSService.checkResponse,
 * and the first failure makes the operation return false. The fields carry state between steps:
 * configSize comes from the 0x90 reply, and readData collects hex from the read chunks before it
 * is passed to QPOSService.
 */
package com.gardazo.xpos;

public class CustomParamManager {

    /**
     * Largest number of data bytes sent in one write chunk.
     */
    private static final int MAX_WRITE_LEN = 100;
    /**
     * Largest number of bytes asked for in one read chunk.
     */
    private static final int MAX_READ_LEN = 128;
    private QPOSService qposService;
    /**
     * Size the device reports in reply to requestSegment; readCustomParam uses it as the read
     * length for the EMV segments.
     */
    private int configSize = 0;
    /**
     * Hex text of all bytes read so far; readChunks clears it at the start of each read.
     */
    private String readData = "";
    private Operation operation = Operation.READ;

    protected enum CustomParamSegment {
        CUSTOM_PARAM_SEG_CUSTOM1,
        CUSTOM_PARAM_SEG_CUSTOM2,
        CUSTOM_PARAM_SEG_EMV_APP,
        CUSTOM_PARAM_SEG_EMV_CAPK
    }

    private enum Operation {
        READ,
        WRITE
    }

    protected CustomParamManager(QPOSService esc) {
        qposService = esc;
    }

    /**
     * customParamString is hex text, so its byte count is length / 2 by integer division; for
     * example "0A0B0C" gives 3 bytes.
     */
    protected boolean writeCustomParam(PosChannel pos, CustomParamSegment customParam, int offset, String customParamString) {
        int customParamSize = customParamString.length();

        customParamSize /= 2;
        boolean ok = requestSegment(pos, Operation.WRITE, customParam, customParamSize);
        if (!ok) return false;

        ok = writeChunks(pos, Operation.WRITE, customParam, offset, customParamString);
        if (!ok) return false;

        ok = selectSegment(pos, Operation.WRITE, customParam);
        if (!ok) {
            return false;
        }
        return true;
    }

    /**
     * On success the hex data goes to qposService.onReturnCustomConfigResult; on any failure the
     * method only returns false and makes no callback.
     */
    protected boolean readCustomParam(PosChannel pos, CustomParamSegment customParam, int offset, int customParamSize) {

        boolean ok;
        configSize = 0;

        ok = requestSegment(pos, Operation.READ, customParam, customParamSize);
        if (!ok) {
            return ok;
        }

        // For the two EMV segments the caller's size is replaced by the size the device reported,
        // so the caller's value for those segments only goes into the 0x90 request.
        if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK || customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            customParamSize = configSize;
        }
        ok = readChunks(pos, Operation.READ, customParam, offset, customParamSize);
        if (!ok) {
            return ok;
        }
        ok = selectSegment(pos, Operation.READ, customParam);
        if (!ok) {
            return ok;
        }
        qposService.onReturnCustomConfigResult(ok, readData);
        return ok;
    }

    /**
     * Each chunk payload is a 4-byte offset, high byte first, then a 2-byte length, then that many
     * data bytes.
     */
    private boolean writeChunks(PosChannel pos, Operation opLogo, CustomParamSegment customParam, int offset, String customParamString) {

        String aStr = "";

        int customParamSize = customParamString.length() / 2;
        Log2.debug("offset: " + offset + ", size: " + customParamSize);
        byte[] arrs = ByteUtils.hexToBytes(customParamString);
        int index = 0;
        // Example: 250 bytes from offset 0 go as three chunks: 100 bytes at 0, 100 at 100 and 50
        // at 200.
        while (customParamSize > 0) {
            int tmp = offset;

            int byte3 = (tmp >> 24);
            int byte2 = (tmp >> 16) & 0xFF;
            int byte1 = (tmp >> 8) & 0xFF;
            int byte0 = tmp & 0xFF;

            aStr = ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte3));
            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte2));
            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte1));
            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte0));

            // Chunk length is the remaining size capped at MAX_WRITE_LEN.
            tmp = customParamSize;
            if (tmp > MAX_WRITE_LEN) {
                tmp = MAX_WRITE_LEN;
            }
            byte1 = (tmp >> 8) & 0xFF;
            byte0 = (tmp) & 0xFF;

            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte1));
            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte0));
            byte[] tmparrs = new byte[tmp];
            // index counts position in the decoded bytes from zero, while offset is the device
            // position and starts at the caller's value.
            System.arraycopy(arrs, index, tmparrs, 0, tmp);
            aStr += ByteUtils.byteArray2Hex(tmparrs);

            byte[] paras = ByteUtils.hexToBytes(aStr);

            ApduCommand command = new ApduCommand(0x16, 0xA0, 10, paras);
            ApduResponse response = null;
            pos.send(command);
            response = pos.receive(10);

            boolean ok = qposService.checkResponse(response);
            if (!ok) {
                return false;
            }
            // All three counters advance only after the chunk is accepted; a rejected chunk ends
            // the write at once.
            customParamSize -= tmp;
            offset += tmp;
            index += tmp;
        }
        return true;
    }

    private boolean readChunks(PosChannel pos, Operation opLogo, CustomParamSegment customParam, int offset, int customParamSize) {
        Log2.debug("start read custom param");
        Log2.debug("offset: " + offset + ", size: " + customParamSize);
        String aStr = "";
        readData = "";
        // Same header as the write chunks but without data; for example, 300 bytes are asked for
        // as 128, 128 and 44.
        while (customParamSize > 0) {
            int tmp = offset;

            int byte3 = (tmp >> 24);
            int byte2 = (tmp >> 16) & 0xFF;
            int byte1 = (tmp >> 8) & 0xFF;
            int byte0 = tmp & 0xFF;

            aStr = ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte3));
            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte2));
            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte1));
            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte0));

            tmp = customParamSize;
            if (tmp > MAX_READ_LEN) {
                tmp = MAX_READ_LEN;
            }
            byte1 = (tmp >> 8) & 0xFF;
            byte0 = (tmp) & 0xFF;

            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte1));
            aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte0));

            byte[] paras = ByteUtils.hexToBytes(aStr);

            ApduCommand command = new ApduCommand(0x16, 0xA1, 10, paras);
            ApduResponse response = null;
            pos.send(command);
            response = pos.receive(10);

            boolean ok = qposService.checkResponse(response);

            if (!ok) {
                return false;
            }

            customParamSize -= tmp;
            offset += tmp;
            // The whole response payload is appended, whatever its length, not just tmp bytes.
            readData += ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));

        }

        return true;
    }

    /**
     * The payload is a direction byte (00 read, 01 write), a segment code, the size as four bytes
     * high first, and a fixed 10 byte.
     */
    private boolean requestSegment(PosChannel pos, Operation opLogo, CustomParamSegment customParam, int customParamSize) {

        byte[] paras = new byte[0];
        String aStr = "";
        operation = opLogo;
        if (opLogo == Operation.READ) {
            aStr += "00";
        } else {
            aStr += "01";
        }

        // The segment codes do not follow enum order: EMV_APP is 00, EMV_CAPK 01, CUSTOM1 02 and
        // CUSTOM2 03.
        if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            aStr += "00";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK) {
            aStr += "01";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM1) {
            aStr += "02";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM2) {
            aStr += "03";
        }
        int tmp = customParamSize;

        int byte3 = (tmp >> 24);
        int byte2 = (tmp >> 16) & 0xFF;
        int byte1 = (tmp >> 8) & 0xFF;
        int byte0 = tmp & 0xFF;

        aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte3));
        aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte2));
        aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte1));
        aStr += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(byte0));
        aStr += "10";

        paras = ByteUtils.hexToBytes(aStr);

        ApduCommand command = new ApduCommand(0x16, 0x90, 10, paras);
        ApduResponse response = null;
        pos.send(command);
        response = pos.receive(10);

        boolean ok = qposService.checkResponse(response);
        if (!ok) {
            return false;
        }

        // The response bytes are turned into configSize for both reads and writes, though only
        // readCustomParam uses it.
        byte[] arrs = response.getBytes(0, response.length());
        Log2.debug("save custom param: " + ByteUtils.byteArray2Hex(arrs));
        configSize = ByteUtils.bytesToInt(arrs);
        Log2.debug("config size: " + configSize);

        return true;
    }

    /**
     * Sends only the two-byte direction and segment code, with the same values as requestSegment,
     * as command 0x91 after the data transfer.
     */
    private boolean selectSegment(PosChannel pos, Operation opLogo, CustomParamSegment customParam) {

        byte[] paras = new byte[0];

        String aStr = "";
        operation = opLogo;
        if (opLogo == Operation.READ) {
            aStr += "00";
        } else {
            aStr += "01";
        }

        if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            aStr += "00";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK) {
            aStr += "01";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM1) {
            aStr += "02";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM2) {
            aStr += "03";
        }
        paras = ByteUtils.hexToBytes(aStr);

        ApduCommand command = new ApduCommand(0x16, 0x91, 10, paras);
        ApduResponse response = null;
        pos.send(command);
        response = pos.receive(10);

        boolean ok = qposService.checkResponse(response);
        if (!ok) {
            return false;
        }
        return true;
    }

}
