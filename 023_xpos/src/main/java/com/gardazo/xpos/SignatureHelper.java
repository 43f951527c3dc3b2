/*
 * Asks the device for a signature by sending one command over a PosPort. If QPOSService accepts
 * the response, the whole response is passed to the service's signature callback. The other
 * helpers write raw 1-bit pixel data into a BMP file on external storage and read the file back as
 * bytes.
 */
package com.gardazo.xpos;

import android.os.Environment;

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

    protected void captureSignature(PosPort _posport) {
        PosCommand cmd = null;
        PosResponse rsp = null;
        cmd = new PosCommand(65, 64, 300);
        _posport.sendCommand(cmd);
        rsp = _posport.receiveResponse(300);
        // The result callback runs only when checkResponse accepts the response. Otherwise nothing
        // is reported.
        boolean b = service.checkResponse(rsp);
        if (b) {
            byte[] mb = rsp.getBytes(0, rsp.length());
            service.onRequestSignatureResult(mb);
        }
    }

    /**
     * Returns an empty array when the file cannot be created. Otherwise it returns whatever
     * readFileBytes gets back.
     */
    private byte[] toBmpBytes(byte[] data, int width, int height) {
        File file = createFileInStorage("/a13/", "a.bmp");
        if (file == null) {
            return new byte[0];
        }
        writeBmpFile(data, file, width, height);
        byte[] arrs = readFileBytes(file);
        Logger.logDebug("arrs===" + HexUtil.byteArray2Hex(arrs));
        return arrs;
    }

    /**
     * The array is sized from file.length() cast to int. If the file cannot be opened, an empty
     * array is returned.
     */
    private byte[] readFileBytes(File file) {
        byte[] arrs = new byte[0];
        try {
            FileInputStream fis = new FileInputStream(file);
            arrs = new byte[(int) file.length()];
            fis.read(arrs);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrs;

    }

    private void writeBmpFile(byte[] data, File file, int width, int height) {
        try {
            FileOutputStream os = new FileOutputStream(file);
            String str = new String("BM");
            os.write(str.getBytes());
            // The size fields (here and width, data length below) are written little-endian,
            // one byte at a time. For example, 100 data bytes
            // gives a file size of 162 (0xA2).
            os.write((data.length + 62) & 0xFF);
            os.write(((data.length + 62) >> 8) & 0xFF);
            os.write(((data.length + 62) >> 16) & 0xFF);
            os.write(((data.length + 62) >> 24) & 0xFF);
            for (int i = 0; i < 4; i++) os.write(0);
            // Offset 0x3E (62) to the pixel data. That is the 14-byte file header plus the 40-byte
            // info header plus two 4-byte palette entries.
            os.write(0x3E);
            for (int i = 0; i < 3; i++) os.write(0);
            // 0x28 (40) is the size of the info header that follows.
            os.write(0x28);
            for (int i = 0; i < 3; i++) os.write(0);
            os.write(width & 0xFF);
            os.write((width >> 8) & 0xFF);
            os.write((width >> 16) & 0xFF);
            os.write((width >> 24) & 0xFF);
            // Height is written as a negative number, which marks rows as stored top-down. For
            // example, a height of 2 is written as FE FF FF FF.
            os.write((-height) & 0xFF);
            os.write((-height >> 8) & 0xFF);
            os.write((-height >> 16) & 0xFF);
            os.write((-height >> 24) & 0xFF);
            // Two 16-bit fields: 1 colour plane, then 1 bit per pixel.
            os.write(1);
            os.write(0);
            os.write(1);
            os.write(0);
            // Compression 0 means the pixels are stored uncompressed.
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write((data).length & 0xFF);
            os.write(((data).length >> 8) & 0xFF);
            os.write(((data).length >> 16) & 0xFF);
            os.write(((data).length >> 24) & 0xFF);
            // Sixteen zero bytes: the horizontal and vertical resolution, then the colours-used
            // and important-colours counts.
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            // The palette maps bit 0 to white (FF FF FF) and bit 1 to black (00 00 00).
            os.write(0xFF);
            os.write(0xFF);
            os.write(0xFF);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            // Pixels are copied as given, with no row padding added. Each row must already be a
            // multiple of 4 bytes. For example, a width of 8 needs 1 byte of pixels per row,
            // padded to 4.
            os.write(data, 0, data.length);
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.logDebug("FileNotFoundException");
        } catch (IOException e) {
            Logger.logDebug("IOException");
            e.printStackTrace();
        }
    }

    /**
     * Builds the file under external storage as filePath + fileName. The directories and file are
     * created only when the parent directory is absent. When the parent exists, the File is
     * returned whether or not the file exists yet. null is returned only when createNewFile
     * throws.
     */
    protected static File createFileInStorage(String filePath, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), filePath
                + fileName);
        if (!file.getParentFile().exists() && !file.exists()) {
            File parentFile = file.getParentFile();
            parentFile.mkdirs();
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
