/*
 * Requests a signature from the device and hands the reply bytes to QPOSService. It also holds
 * private helpers that read a whole file into memory and save raw pixel data as a 1-bit BMP image.
 * requestSignature sends one ApduCommand over the given PosChannel and then reads a response on
 * that same channel. The result callback fires only when posService.checkResponse accepts the
 * response.
 */
package com.gardazo.xpos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureHandler {
    private QPOSService posService;

    protected SignatureHandler(QPOSService posService) {
        this.posService = posService;
    }

    protected void requestSignature(PosChannel channel) {
        ApduCommand apduCommand = null;
        PosResponse response = null;

        // The command is sent before the read, on the same channel; the value 300 appears both
        // here and as the readResponse argument.
        apduCommand = new ApduCommand(0x41, 0x40, 300);
        channel.sendCommand(apduCommand);

        response = channel.readResponse(300);
        // If checkResponse rejects the response, the method returns without calling
        // onRequestSignatureResult.
        boolean tmpParseRC = posService.checkResponse(response);
        if (tmpParseRC) {
            // The whole payload is passed on, from offset 0 up to response.length().
            posService.onRequestSignatureResult(response.getBytes(0, response.length()));
        }
    }


    /**
     * Returns an empty array if the file cannot be opened. Otherwise it returns an array sized to
     * file.length() and filled by a single read call.
     */
    private byte[] readFile(File file) {
        byte[] buffer = new byte[0];

        try {
            FileInputStream inputStream = new FileInputStream(file);
            buffer = new byte[(int) file.length()];
            inputStream.read(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    // Writes a 1-bit bitmap: 62-byte header (file header, info header, two-colour palette), then the pixel data
    private void writeBitmap(byte[] fileData, File savePath, int width, int high) {
        try {
            // FileOutputStream creates savePath or truncates an existing file.
            FileOutputStream outputStream = new FileOutputStream(savePath);
            // The "BM" signature comes first, then the total size, 62 + fileData.length. For
            // example, 1000 data bytes give 1062 = 0x426, written as 26 04 00 00.
            outputStream.write(new String("BM").getBytes());
            // write(int) emits only the low 8 bits of its argument, so the size is written as its
            // four little-endian bytes.
            outputStream.write(0x3e + fileData.length);
            outputStream.write((0x3e + fileData.length) >> 0x08);
            outputStream.write((0x3e + fileData.length) >> 0x10);
            outputStream.write((0x3e + fileData.length) >> 0x18);
            // Four reserved zero bytes follow, then the pixel-data offset 0x3e = 62, which is the
            // full header length.
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x3e);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            // The info header starts with its own size, 0x28 = 40 bytes, followed by the width.
            outputStream.write(0x28);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(width);
            outputStream.write(width >> 0x08);
            outputStream.write(width >> 0x10);
            outputStream.write(width >> 0x18);
            // Height is written as -high. A negative height marks a top-down bitmap, so the first
            // row of fileData is the top of the image. For example, high = 100 gives 0xFFFFFF9C,
            // written as 9C FF FF FF.
            outputStream.write(0 - high);
            outputStream.write((0 - high) >> 0x08);
            outputStream.write((0 - high) >> 0x10);
            outputStream.write((0 - high) >> 0x18);
            // One colour plane (01 00), then 1 bit per pixel (01 00), then compression 0, meaning
            // uncompressed.
            outputStream.write(0x01);
            outputStream.write(0x00);
            outputStream.write(0x01);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            // The image-size field is the raw length of fileData.
            outputStream.write(fileData.length);
            outputStream.write(fileData.length >> 0x08);
            outputStream.write(fileData.length >> 0x10);
            outputStream.write(fileData.length >> 0x18);
            // Sixteen zero bytes follow: horizontal and vertical resolution, colours used and
            // important colours.
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            // In the palette, entry 0 is white (FF FF FF plus a zero reserved byte) and entry 1 is
            // black, so a 0 bit draws white and a 1 bit draws black.
            outputStream.write(0xff);
            outputStream.write(0xff);
            outputStream.write(0xff);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x00);
            // fileData is written unchanged and no row padding is added here, so the caller must
            // supply rows already padded to a multiple of 4 bytes.
            outputStream.write(fileData, 0, fileData.length);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            PosLogger.logDebug("FileNotFoundException");
        } catch (IOException e) {
            PosLogger.logDebug("IOException");
            e.printStackTrace();
        }
    }
}
