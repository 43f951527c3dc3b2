/*
 * Sends a signature request through Vpos and passes the reply to MPOSService, and can also wrap
 * raw 1-bit pixel rows in a BMP file on external storage. getSignature sends one command, waits
 * for its reply, and hands on the reply bytes only if service.checkCmdId accepts it. convertToBmp
 * chains createStorageFile, writeBmpFile and readFileBytes: it writes the image to one fixed file,
 * then reads the whole file back as the returned bytes, so each call overwrites the previous
 * image.
 */
package com.gardazo.xpos;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Assistant class to handle all signature functions.
 */
public class SignatureHelper {

    private MPOSService service;

    protected SignatureHelper(MPOSService esc) {
        service = esc;
    }

    protected void getSignature(Vpos pos) {
        PosResponse posResponse = null;
        PosCommand posCommand = null;
        posCommand = new PosCommand(0x41, 0x40, 300);
        pos.sendCommand(posCommand);
        posResponse = pos.receiveResponse(300);
        boolean result = service.checkCmdId(posResponse);
        // When checkCmdId returns false, nothing is reported for this request.
        if (result) {
            // Passes the whole response, from offset 0 to its full length.
            service.notifySignatureResult(posResponse.getBytes(0, posResponse.length()));
        }
    }


    private byte[] convertToBmp(byte[] rawData, int width, int height) {
        File mFile = createStorageFile("/a13/", "a.bmp");
        // createStorageFile returns null only when createNewFile fails, and that case yields an
        // empty array instead of image bytes.
        if (mFile == null) {
            return new byte[0];
        } else {
            writeBmpFile(rawData, mFile, width, height);
        }

        byte[] arrs = readFileBytes(mFile);
        Tip.logDebug("arrs===" + Util.byteArray2Hex(arrs));

        return arrs;
    }

    private byte[] readFileBytes(File mFile) {
        FileInputStream mFileInputStream;
        byte[] dst = new byte[0];
        try {
            mFileInputStream = new FileInputStream(mFile);
            // Sized to the file's current length, so a 1000-byte image gives a 1062-byte array; if
            // the file cannot be opened, the empty array is returned.
            dst = new byte[(int) mFile.length()];
            mFileInputStream.read(dst);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dst;
    }

    private void writeBmpFile(byte[] rawData, File mFile, int width, int height) {
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(mFile);
            // FileOutputStream.write(int) keeps only the low 8 bits, so each 32-bit value is
            // written as four shifted calls, least significant byte first as BMP requires. The
            // file size is the pixel bytes plus 62: 14 for the file header, 40 for the info header
            // and 8 for a two-entry palette. For example, 1000 pixel bytes give 1062, written as
            // 0x26 0x04 0x00 0x00.
            fileOutputStream.write(new String("BM").getBytes());
            fileOutputStream.write(rawData.length + 62);
            fileOutputStream.write((rawData.length + 62) >> 8);
            fileOutputStream.write((rawData.length + 62) >> 16);
            fileOutputStream.write((rawData.length + 62) >> 24);
            // Four reserved bytes, then the pixel data offset 62, then the info header size 40.
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(62);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(40);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);

            fileOutputStream.write(width);
            fileOutputStream.write(width >> 8);
            fileOutputStream.write(width >> 16);
            fileOutputStream.write(width >> 24);

            // A negative height marks a top-down image, so the first row in rawData is the top of
            // the picture; height 100 is written as 0x9C 0xFF 0xFF 0xFF.
            fileOutputStream.write(-height);
            fileOutputStream.write(-height >> 8);
            fileOutputStream.write(-height >> 16);
            fileOutputStream.write(-height >> 24);

            // One plane and 1 bit per pixel, followed by compression 0, meaning none.
            fileOutputStream.write(1);
            fileOutputStream.write(0);
            fileOutputStream.write(1);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);

            // Image size field, set to the raw pixel byte count. BMP rows must be padded to a
            // multiple of 4 bytes, and rawData is written unchanged, so it must already be laid
            // out that way.
            fileOutputStream.write(rawData.length);
            fileOutputStream.write(rawData.length >> 8);
            fileOutputStream.write(rawData.length >> 16);
            fileOutputStream.write(rawData.length >> 24);

            // Horizontal and vertical resolution, colors used and important colors, all written as
            // zero.
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);

            // Palette entry 0 is white (blue, green, red, reserved) and entry 1 below is black, so
            // a 0 bit draws white and a 1 bit draws black.
            fileOutputStream.write(255);
            fileOutputStream.write(255);
            fileOutputStream.write(255);
            fileOutputStream.write(0);

            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);
            fileOutputStream.write(0);

            fileOutputStream.write(rawData, 0, rawData.length);//image

            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Tip.logDebug("FileNotFoundException");
        } catch (IOException e) {
            Tip.logDebug("IOException");
            e.printStackTrace();
        }
    }

    protected static File createStorageFile(String filepath, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), filepath + fileName);
        // Creates the directory and an empty file only when the directory does not exist yet.
        // Otherwise the File is returned as is, and a file that does not exist yet is created
        // later by FileOutputStream.
        if (!file.getParentFile().exists() && !file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return file;
    }

}
