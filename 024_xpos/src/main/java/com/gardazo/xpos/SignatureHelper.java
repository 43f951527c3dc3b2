/*
 * Requests signature data from the device and writes 1-bit bitmap files. requestSignature sends
 * one command, waits for the reply and passes all its bytes to QPOSService only when QPOSService
 * judges the reply valid; an invalid reply is dropped with no callback. saveBitmap writes a BMP
 * header, a two-colour palette and then the raw pixel bytes.
 */
package com.gardazo.xpos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureHelper {

    private QPOSService posService;

    protected SignatureHelper(QPOSService qposService){
        posService = qposService;
    }


    protected void requestSignature(PosDeviceBase pos) {
        Command command = null;
        Response cmdResponse = null;
        command = new Command(65, 64, 300);
        pos.sendCommand(command);
        cmdResponse = pos.receiveCommandWaitResult2(300);
        boolean response = posService.isResponseValid(cmdResponse);
        if (response) {
            posService.onRequestSignatureResult(cmdResponse.getBytes(0, cmdResponse.length()));
        }
    }

    private byte[] readFileBytes(File file) {
        // Stays empty if the file cannot be opened; if the read fails after that, the file-length
        // array is returned as it is.
        byte[] size = new byte[0];
        try {
            FileInputStream fis = new FileInputStream(file);
            size = new byte[(int) file.length()];
            fis.read(size);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;


    }

    private void saveBitmap(byte[] buffer, File file, int width, int high) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            String name = "BM";
            out.write(name.getBytes());
            // File size, low byte first, since write(int) keeps only the low 8 bits: pixels plus a
            // 54-byte header plus an 8-byte palette, so 1000 pixel bytes give 1062, written 0x26
            // 0x04 0x00 0x00.
            out.write(buffer.length + 54 + 8);
            out.write((buffer.length + 54 + 8) >> 8);
            out.write((buffer.length + 54 + 8) >> 16);
            out.write((buffer.length + 54 + 8) >> 24);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);

            // Offset of the pixel data, 62, just past the header and palette.
            out.write(54 + 8);
            out.write(0);
            out.write(0);
            out.write(0);


            out.write(40);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(width);
            out.write(width >> 8);
            out.write(width >> 16);
            out.write(width >> 24);

            // A negative height makes rows run top to bottom, so the first row in buffer becomes
            // the top of the image.
            out.write(-high);
            out.write(-high >> 8);
            out.write(-high >> 16);
            out.write(-high >> 24);


            // One colour plane, then 1 bit per pixel.
            out.write(1);
            out.write(0);
            out.write(1);
            out.write(0);


            // Compression 0 stores pixels uncompressed, so buffer must already hold each row
            // padded to a multiple of 4 bytes.
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);


            out.write(buffer.length);
            out.write(buffer.length >> 8);
            out.write(buffer.length >> 16);
            out.write(buffer.length >> 24);


            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);

            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);

            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);

            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);

            // Palette entry 0 is white in blue, green, red, reserved order, and entry 1 after it
            // is black, so set bits draw black.
            out.write(0xff);
            out.write(0xff);
            out.write(0xff);
            out.write(0);

            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);

            out.write(buffer, 0, buffer.length);

            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.logDebug("FileNotFoundException");
        } catch (IOException e) {
            Logger.logDebug("IOException");
            e.printStackTrace();
        }
    }
}
