/*
 * Moves custom and EMV parameter segments to and from the device over an APDU channel in three
 * phases. First a size request (sub-command 0x90), then chunk transfers addressed by offset (0xA0
 * to write, 0xA1 to read), then a segment request (0x91). Each phase builds a hex payload, sends a
 * CommandFrame with code 0x16 and waits for the reply. The first reply that posService rejects
 * stops the call. configSize and configData are instance state, set by one phase and used by the
 * next, so each new read replaces the previous read's results.
 */
package com.gardazo.xpos;

public class CustomParamManager {

    /**
     * Segments that can be addressed; the size and segment requests encode CUSTOM1, CUSTOM2,
     * EMV_APP and EMV_CAPK as codes 02, 03, 00 and 01.
     */
    public enum ParamSegment {
        CUSTOM_PARAM_SEG_CUSTOM1,
        CUSTOM_PARAM_SEG_CUSTOM2,
        CUSTOM_PARAM_SEG_EMV_APP,
        CUSTOM_PARAM_SEG_EMV_CAPK
    }

    private QPOSService posService;
    /**
     * Length returned by the last size request; for the EMV segments readCustomParam reads this
     * many bytes instead of the caller's size.
     */
    private int configSize = 0;
    /**
     * Hex text of the bytes gathered by the last readChunks call.
     */
    private String configData = "";
    /**
     * Records the mode of the last size or segment request.
     */
    private AccessMode accessMode = AccessMode.READ;
    /**
     * Bytes per read request; a 300-byte read becomes requests of 128, 128 and 44.
     */
    private static final int MAX_READ_CHUNK = 128;
    /**
     * Bytes per write command; 600 bytes are sent as 256, 256 and 88.
     */
    private static final int MAX_WRITE_CHUNK = 256;

    /**
     * posService checks every device reply and receives the result of a successful read.
     */
    protected CustomParamManager(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * Writes hex data into the given custom parameter segment.
     */
    protected boolean writeCustomParam(ApduChannel apduChannel, CustomParamManager.ParamSegment paramSegment, int offset, String data) {
        // data is hex text, so two characters make one byte; "0A1B" gives size 2, which the size
        // request announces before any chunk is sent.
        int size = data.length() / 2;
        // request custom config size
        if (!requestConfigSize(apduChannel, AccessMode.WRITE, paramSegment, size)) {
            return false;
        }

        // write custom config content
        if (!writeChunks(apduChannel, AccessMode.WRITE, paramSegment, offset, data)) {
            return false;
        }

        // send segment request
        if (!sendSegmentRequest(apduChannel, AccessMode.WRITE, paramSegment)) {
            // Any failed phase ends the write at once, so the segment request is sent only after
            // every chunk was accepted.
            return false;
        }
        return true;
    }

    /**
     * The hex that is read goes to posService instead of being returned; the boolean only reports
     * whether all three phases succeeded.
     */
    protected boolean readCustomParam(ApduChannel apduChannel, CustomParamManager.ParamSegment paramSegment, int offset, int size) {
        // Cleared before the size request, which sets it to the device's reported length.
        configSize = 0;
        // request custom config size
        boolean requestSize = requestConfigSize(apduChannel, AccessMode.READ, paramSegment, size);
        if (!requestSize)
            return requestSize;

        //read custom param content
        if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK ||
                paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            // With a reported length of 300, the EMV segments are read in requests of 128, 128 and
            // 44 bytes, whatever size was passed in.
            size = this.configSize;
        }
        boolean readChunks = readChunks(apduChannel, AccessMode.READ, paramSegment, offset, size);
        if (!readChunks)
            return readChunks;

        // send segment request
        boolean sendSegment = sendSegmentRequest(apduChannel, AccessMode.READ, paramSegment);
        if (!sendSegment)
            return sendSegment;

        // Reached only after all three phases succeed; on failure the caller gets false and
        // nothing is reported here.
        posService.onReturnCustomConfigResult(sendSegment, configData);
        return sendSegment;
    }

    /**
     * Each command carries 4 offset bytes, 2 length bytes, then the chunk. offset and index
     * advance together, so chunk n starts at offset0 + 256·n in the device and 256·n in the data.
     */
    private boolean writeChunks(ApduChannel apduChannel, AccessMode accessMode, CustomParamManager.ParamSegment paramSegment, int offset0, String data) {
        String dataFieldHex = "";
        int size = data.length() / 2;

        int offset = offset0;
        PosLog.logDebug("offset: " + offset + ", size: " + size);
        byte[] dataFieldByAscii = HexUtil.hexToBytes(data);
        int index = 0;

        // Empty data sends no command and returns true.
        while (size > 0) {
            String dataFieldWriteChunk = "";
            // Offset sent as four bytes, most significant first, using shifts of 24, 16, 8 and 0.
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1(offset >> 24));
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1((offset >> 16) & 0xff));
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1((offset >> 8) & 0xff));
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1(offset & 0xff));

            int size0 = MAX_WRITE_CHUNK;
            if (size < MAX_WRITE_CHUNK) {
                size0 = size;
            }

            // Chunk length as two bytes, high first; 256 gives 01 00 and 88 gives 00 58.
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1((size0 >> 8) & 0xff));
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1(size0 & 0xff));
            byte[] buffer = new byte[size0];
            // index is the position in the source bytes, while offset is the address in the
            // device.
            System.arraycopy(dataFieldByAscii, index, buffer, 0, size0);

            dataFieldWriteChunk += HexUtil.bytesToHex(buffer);
            CommandFrame commandBit1 = new CommandFrame(0x16, 0xA0, 10, HexUtil.hexToBytes(dataFieldWriteChunk));
            Object result2 = null;
            apduChannel.sendCommand(commandBit1);
            FrameReader frameReader2 = apduChannel.receiveCommandWaitResult2(10);
            // A rejected reply aborts the loop; chunks already accepted stay written.
            if (!posService.checkCommandResult(frameReader2))
                return false;
            size -= size0;
            offset += size0;
            index += size0;
        }
        return true;
    }

    /**
     * Each request carries the same 4-byte offset and 2-byte length as a write, with no data;
     * replies are appended to configData in request order.
     */
    private boolean readChunks(ApduChannel apduChannel, AccessMode accessMode, CustomParamManager.ParamSegment paramSegment, int offset0, int size) {
        PosLog.logDebug("start read custom param");
        PosLog.logDebug("offset: " + offset0 + ", size: " + size);
        String dataFieldHex = "";
        int offset = offset0;
        // Reset per read; if a request fails, configData keeps only the chunks read before it.
        configData = "";
        while (size > 0) {
            String dataFieldWriteChunk = "";
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1(offset >> 24));
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1((offset >> 16) & 0xff));
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1((offset >> 8) & 0xff));
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1(offset & 0xff));

            int requestSize = size;
            // The last request asks for the remainder; a size of 0 or less sends nothing.
            if (size > MAX_READ_CHUNK) {
                requestSize = MAX_READ_CHUNK;
            }

            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1((requestSize >> 8) & 0xff));
            dataFieldWriteChunk += HexUtil.bytesToHex(HexUtil.intToHexBytes1(requestSize & 0xff));

            CommandFrame commandBit1 = new CommandFrame(0x16, 0xA1, 10, HexUtil.hexToBytes(dataFieldWriteChunk));
            Object result2 = null;
            apduChannel.sendCommand(commandBit1);
            FrameReader frameReader2 = apduChannel.receiveCommandWaitResult2(10);
            if (!posService.checkCommandResult(frameReader2))
                return false;
            size -= requestSize;
            offset += requestSize;
            // The whole reply frame is appended, so configData holds what the device returned
            // rather than exactly requestSize bytes.
            configData += HexUtil.bytesToHex(frameReader2.copyRange(0, frameReader2.length()));
        }

        return true;
    }

    /**
     * Payload is the mode byte (00 read, 01 write), the segment code, the size as four bytes high
     * first, then 10; writing 2 bytes to CUSTOM1 gives 01 02 00 00 00 02 10.
     */
    private boolean requestConfigSize(ApduChannel apduChannel, AccessMode accessMode, CustomParamManager.ParamSegment paramSegment, int size) {
        byte[] dataFieldByAscii = new byte[]{};
        String dataFieldHex = "";
        this.accessMode = accessMode;
        if (accessMode == AccessMode.READ) {
            dataFieldHex += "00";
        } else {
            dataFieldHex += "01";
        }
        if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            dataFieldHex += "00";
        } else if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK) {
            dataFieldHex += "01";
        } else if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_CUSTOM1) {
            dataFieldHex += "02";
        } else if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_CUSTOM2) {
            dataFieldHex += "03";
        }

        int sizeValue = size;
        int sizeByte3 = sizeValue >> 24;
        int sizeByte2 = sizeValue >> 16;
        String hexStr = dataFieldHex + HexUtil.bytesToHex(HexUtil.intToHexBytes1(sizeByte3));
        String hexStr2 = hexStr + HexUtil.bytesToHex(HexUtil.intToHexBytes1((sizeByte2 & 255)));
        String hexStr3 = hexStr2 + HexUtil.bytesToHex(HexUtil.intToHexBytes1(((sizeValue >> 8) & 255)));
        dataFieldHex = hexStr3 + HexUtil.bytesToHex(HexUtil.intToHexBytes1((sizeValue & 255)));
        dataFieldHex += "10";
        byte[] rawData = HexUtil.hexToBytes(dataFieldHex);

        CommandFrame commandBit1 = new CommandFrame(0x16, 0x90, 10, rawData);

        Object result1 = null;
        apduChannel.sendCommand(commandBit1);
        FrameReader frameReader = apduChannel.receiveCommandWaitResult2(10);
        if (!posService.checkCommandResult(frameReader))
            return false;

        byte[] resultMsg = frameReader.copyRange(0, frameReader.length());
        PosLog.logDebug("save custom param: " + HexUtil.bytesToHex(resultMsg));
        // The reply bytes become configSize, read later by readCustomParam for the EMV segments.
        configSize = HexUtil.bytesToInt(resultMsg);
        PosLog.logDebug("config size: " + configSize);

        return true;
    }

    /**
     * Sends only the mode and segment code with sub-command 0x91; success depends solely on
     * posService accepting the reply.
     */
    private boolean sendSegmentRequest(ApduChannel apduChannel, AccessMode accessMode, CustomParamManager.ParamSegment paramSegment) {
        byte[] dataFieldByAscii = new byte[]{};
        String dataFieldHex = "";
        this.accessMode = accessMode;
        if (accessMode == AccessMode.READ) {
            dataFieldHex += "00";
        } else {
            dataFieldHex += "01";
        }
        if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            dataFieldHex += "00";
        } else if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK) {
            dataFieldHex += "01";
        } else if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_CUSTOM1) {
            dataFieldHex += "02";
        } else if (paramSegment == CustomParamManager.ParamSegment.CUSTOM_PARAM_SEG_CUSTOM2) {
            dataFieldHex += "03";
        }

        byte[] rawData = HexUtil.hexToBytes(dataFieldHex);

        CommandFrame commandBit1 = new CommandFrame(0x16, 0x91, 10, rawData);

        Object result1 = null;
        apduChannel.sendCommand(commandBit1);
        FrameReader frameReader = apduChannel.receiveCommandWaitResult2(10);
        if (!posService.checkCommandResult(frameReader))
            return false;

        return true;
    }
}
