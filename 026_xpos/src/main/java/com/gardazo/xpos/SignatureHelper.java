/*
 * Sends one command to the device through a Vpos and passes the accepted reply to a QPOSService
 * callback. The reply goes on only when the service's checkResponse approves it. Two private
 * helpers read a whole file into a byte array and write raw pixel rows out as a 1-bit bitmap file.
 */
package com.gardazo.xpos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureHelper {

    private QPOSService service;

    protected SignatureHelper(QPOSService service) {
        this.service = service;
    }

    protected void requestSignature(Vpos mPos) {
        PosCommand msg = null;
        PosResponse rsp = null;
        msg = new PosCommand(0x41, 0x40, 300);
        mPos.sendCommand(msg);
        rsp = mPos.receiveResponse(300);

        // Only an accepted response reaches onRequestSignatureResult, as the full byte range
        // 0..length() of its payload; otherwise nothing is reported from here.
        boolean isSuccess = service.checkResponse(rsp);
        if (isSuccess)
            service.onRequestSignatureResult(rsp.subBytes(0, rsp.length()));
    }

    /**
     * Returns an empty array when the file cannot be opened or an IOException occurs while
     * reading.
     */
    private byte[] readFileBytes(File file) {
        byte[] bytes = new byte[0];
        try {
            FileInputStream fis = new FileInputStream(file);

            bytes = new byte[(int) file.length()];
            fis.read(bytes);


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Writes dat as the pixel array of a 1-bit-per-pixel BMP behind a 62-byte header: 14-byte file
     * header, 40-byte info header and a two-entry palette. dat must already hold rows padded to a
     * multiple of 4 bytes, as it is written unchanged.
     */
    private void saveAsBitmap(byte[] dat, File file, int bmpWidth, int bmpHeight) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            out.write(new String("BM").getBytes());
            // Multi-byte fields are written low byte first, since OutputStream.write(int) keeps
            // only the low 8 bits; e.g. 1000 data bytes give size 1062, written as 0x26, 0x04,
            // 0x00, 0x00.
            int size = dat.length + 62;// length vary regarding to image height
            out.write(size);// file size
            out.write(size >> 8);
            out.write(size >> 16);
            out.write(size >> 24);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(62);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(40);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(bmpWidth);
            out.write(bmpWidth >> 8);
            out.write(bmpWidth >> 16);
            out.write(bmpWidth >> 24);
            // A negative height marks the rows in dat as stored top row first.
            out.write(-bmpHeight);
            out.write(-bmpHeight >> 8);
            out.write(-bmpHeight >> 16);
            out.write(-bmpHeight >> 24);
            out.write(1);
            out.write(0);
            out.write(1);
            out.write(0);
            out.write(0);// compression flag
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(dat.length);// image length vary regarding to image size
            out.write(dat.length >> 8);
            out.write(dat.length >> 16);
            out.write(dat.length >> 24);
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
            // Palette entry 0 is white (ff ff ff) and entry 1 is black, so a set bit in dat shows
            // as a black pixel.
            out.write(0xff);
            out.write(0xff);
            out.write(0xff);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(dat, 0, dat.length);// all content of image

            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            PosLog.logDebug("FileNotFoundException");
        } catch (IOException e) {
            PosLog.logDebug("IOException");
            e.printStackTrace();
        }
    }
}
