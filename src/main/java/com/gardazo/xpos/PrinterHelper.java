/*
 * Drives a printer over a Vpos link: each step wraps a payload in PosCommand(80, 0xc0, 10, ...),
 * sends it and waits on receiveResponse(15) before the next. printText wraps text with
 * splitToLines, and printLines sends a start command, an optional line-spacing command, one
 * 0x1D-prefixed GBK packet per line, then the lineFeed and cutter commands, returning NO_PAPER at
 * the first reply whose byte 1 is 0x10. printPicture sends a fixed run of setup and text packets,
 * the picture rows through sendPictureRows, and a closing run. Printer power is switched by
 * writing to a sysfs file chosen by deviceIndex.
 */
package com.gardazo.xpos;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PrinterHelper {

    private static PrinterHelper instance = null;

    /**
     * With value 3, both disableVbatAcc and enableVbatAcc take their final else branch and use
     * /sys/power/printer.
     */
    private static int deviceIndex = 3;
    // errCode
    public static final int NO_PAPER = -1;
    public static final int TOO_HOT = -2;
    public static final int SUCCESS = 0;

    /**
     * Defaults to true, so close() also calls PinpadVpos.closePort() unless
     * setPowerOffPos(false) was called first.
     */
    private boolean powerOff = true;
    /*print*/
    public int printText(Vpos mPos, String textContent, Integer mspace) {
        // A null mspace skips the line-spacing command; a GBK encoding failure surfaces as a
        // RuntimeException from printLines.
        return printLines(mPos, splitToLines(textContent), mspace);
    }

    // a response whose second byte is 0x10 aborts printing with NO_PAPER
    private int printLines(Vpos mPos, String text, Integer mspace) {
        String lineFeed="1B1B6410";//走纸
        String cutter = "1B54";//切纸
        String mstart = "1B53";
        // splitToLines ends every line with a newline and String.split drops trailing empty
        // strings, so no empty packet is sent for the final newline; e.g. "ab\ncd" becomes
        // "ab\ncd\n" and splits into two lines.
        String[] dataLines = text.split("\\n");
        PosCommand printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(mstart));
        mPos.sendCommand(printerCmd);
        PosResponse posResponse = mPos.receiveResponse(15);
        // A null response is not treated as out of paper, so printing continues.
        if (posResponse != null && posResponse.getByte(1) == 0x10) {
            return NO_PAPER;
        }
        if(null != mspace) {
            String spaceStr = "";
            // Pads to two hex digits so exactly one byte follows 1B1B33: mspace 8 gives "08", 32
            // gives "20". Only values from 0 to 255 yield a single byte.
            if(mspace < 16){
                spaceStr = "0" + Integer.toHexString(mspace);
            } else {
                spaceStr = Integer.toHexString(mspace);
            }
            printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray("1B1B33" + spaceStr));
            mPos.sendCommand(printerCmd);
            posResponse = mPos.receiveResponse(15);
            if (posResponse != null && posResponse.getByte(1) == 0x10) {
                return NO_PAPER;
            }
        }
        for (String line : dataLines) {
            byte[] bytes;
            try {

                // Lines are sent GBK-encoded, the same encoding splitToLines2 measures, so the
                // 32-byte wrap matches the bytes actually sent.
                byte[] lineBytes = line.getBytes("gbk");
                bytes = new byte[1 + lineBytes.length]; // 数组长度比字节数组原始长度大1，为了在字节数组的开始位置放0X1D
                bytes[0] = (byte) 0x1d;

                System.arraycopy(lineBytes, 0, bytes, 1, lineBytes.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            printerCmd = new PosCommand(80, 0xc0, 10, bytes);
            mPos.sendCommand(printerCmd);
            posResponse = mPos.receiveResponse(15);
            if (posResponse != null && posResponse.getByte(1) == 0x10) {
                return NO_PAPER;
            }
        }
        //走纸
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(lineFeed));
        // Feed and cut follow the last line; a 0x10 reply at either still returns NO_PAPER, though
        // every line has already been sent.
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        if (posResponse != null && posResponse.getByte(1) == 0x10) {
            return NO_PAPER;
        }

        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cutter));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        if (posResponse != null && posResponse.getByte(1) == 0x10) {
            return NO_PAPER;
        }
        return SUCCESS;

    }

    public void printPicture(Vpos mPos, byte[] buffer) {
        printPictureData(mPos, buffer);
    }

    /**
     * Unlike printLines, no reply here is examined, so every command is sent whatever the printer
     * answers and nothing is returned.
     */
    private void printPictureData(Vpos mPos, byte[] buffer) {

        String mstart = "1B53";
        PosCommand printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(mstart));
        mPos.sendCommand(printerCmd);
        PosResponse posResponse = mPos.receiveResponse(15);

        // Payloads starting with 1B are sent as given; those starting with 1D use the same
        // 0x1D-leading form that printLines uses for a text line.
        String cmd_1B1B4D01 = "1B1B4D01";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1B1B4D01));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        Tip.logDebug("打印机16点阵：" + "：" + cmd_1B1B4D01);

        String cmd_1B1B6100 = "1B1B6100";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1B1B6100));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        /*
         *
         * 打印文本3
         * */
        String cmd_1D2A3 = "1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2A3));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        /*
         *
         * 打印文本4
         * */
        String cmd_1D2A4 = "1D6162636465663A213F0D0A";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2A4));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        /*
         *
         * 打印文本5
         * */
        String cmd_1D2A5 = "1D41424344454647484D0D0A";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2A5));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        /*
         *
         * 打印文本6
         * */
        String cmd_1D2A6 = "1D313233343536373839300D0A";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2A6));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        // Paired with 1B1B2D00 after the next text payload: the same command with last byte 01
        // before that text and 00 after it.
        String cmd_1B1B2D01 = "1B1B2D01";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1B1B2D01));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        /*
         *
         * 打印文本2
         * */
        String cmd_1D2A2 = "1DCEC4D7D6BCD3CFC2BBADCFDF0A0D";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2A2));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        String cmd_1B1B2D00 = "1B1B2D00";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1B1B2D00));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        // Bracketed by 1B1B2100 after the next text payload, like the 2D pair above.
        String cmd_1B1B2108 = "1B1B2108";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1B1B2108));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        /*
         *
         * 打印文本1
         * */
        String cmd_1D2A1 = "1DBCD3B4D6D7D6CCE50A0D";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2A1));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        String cmd_1B1B2100 = "1B1B2100";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1B1B2100));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        // 1B1D2101 here and 1B1D2111 below are each followed by one text payload and then
        // 1B1D2100.
        String cmd_1D2100 = "1B1D2101";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2100));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        /*
         *
         * 打印文本
         * */
        String cmd_1D1 = "1DB1B6B8DFD7D6CCE50A0D";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D1));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        String cmd_1D2 = "1B1D2100";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);


        String cmd_1D3 = "1B1D2111";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D3));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        /*
         *
         * 打印文本
         * */
        String cmd_1D4 = "1DB1B6B8DFB1B6BFEDD7D6CCE50A0D";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D4));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        String cmd_1D5 = "1B1D2100";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D5));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        // Paired with 1B1D4200 after the next text payload.
        String cmd_2 = "1B1D4201";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_2));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        /*
         *
         * 打印文本
         * */
        String cmd_3 = "1DB7B4C9ABD0A7B9FBD7D6CCE50A0D";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_3));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        String cmd_4 = "1B1D4200";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_4));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        /*
         *
         *
         * 图片分行打印
         * */

        sendPictureRows(mPos, printerCmd, posResponse, buffer);

        String cmd_5 = "1B1B4000";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_5));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        String cmd_6 = "1B1B6100";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_6));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        // Sends the same 0x1D text payload 15 times in a row.
        for (int i = 0; i < 15; i++) {

            String rem = "1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB";

            printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(rem));
            mPos.sendCommand(printerCmd);
            posResponse = mPos.receiveResponse(15);
        }

        String cmd_1D2s7 = "1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D";
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cmd_1D2s7));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);


        // Ends the way printLines does: the lineFeed command, then cutter.
        String lineFeed = "1B1B6410";//走纸
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(lineFeed));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);

        String cutter = "1B54";//切纸
        printerCmd = new PosCommand(80, 0xc0, 10, Util.HexStringToByteArray(cutter));
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
    }

    // sends the picture's 26-byte rows in 416-byte chunks, the last chunk with the rows left
    private void sendPictureRows(Vpos mPos, PosCommand printerCmd, PosResponse posResponse, byte[] buffer) {
        // printerCmd and posResponse are parameters reused as locals; reassigning them leaves the
        // caller's variables unchanged.
        byte[] picData;
        // Drops trailing bytes that do not fill a whole 26-byte row: 4300 bytes give 165 rows and
        // size 4290, losing 10. A buffer under 26 bytes gives size 0, so only the header with row
        // count 0 is sent.
        int size = buffer.length / 26 * 26;
        // Header 1B 1D 2F 1A, then the row count low byte first: 165 rows give A5 00, 300 rows
        // give 2C 01. 0x1A equals the 26-byte row width; counts above 65535 keep only their low 16
        // bits.
        printerCmd = new PosCommand(80, 0xc0, 10, new byte[]{0x1B, 0x1D, 0x2F, 0x1A, (byte) (size / 26), (byte) (size / 26 >> 8)});
        mPos.sendCommand(printerCmd);
        posResponse = mPos.receiveResponse(15);
        // Full chunks are 416 bytes, 16 rows, behind 0x1D. When size is an exact multiple of 416
        // the last full chunk still goes through the branch below, e.g. size 832 sends 416 bytes
        // at i = 0, then 416 at i = 1 via the branch.
        for (int i = 0; 416 * i < size; ++i) {
            // The last chunk carries only the remaining bytes (130 from offset 4160 for 165 rows).
            if (416 * (i + 1) >= size) {
                picData = new byte[size - 416 * i + 1];
                picData[0] = 0x1d;
                System.arraycopy(buffer, 416 * i, picData, 1, size - 416 * i);
                printerCmd = new PosCommand(80, 0xc0, 10, picData);
                mPos.sendCommand(printerCmd);
                posResponse = mPos.receiveResponse(15);
                break;
            }
            picData = new byte[417];
            picData[0] = (byte) 0x1d;
            System.arraycopy(buffer, 416 * i, picData, 1, 416);
            printerCmd = new PosCommand(80, 0xc0, 10, picData);
            mPos.sendCommand(printerCmd);
            posResponse = mPos.receiveResponse(15);
        }
    }

    /* do the low level power control by sys */
    private boolean powerCycle() {
        // Opens the pinpad port, then switches power off and on; with the sleeps in disableVbatAcc
        // (500 ms), enableVbatAcc (300 ms) and here (200 ms) it blocks for at least one second,
        // and it returns true in every case.
        PinpadVpos.getInstance().openPort();
        disableVbatAcc();
        enableVbatAcc();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void close() {
        // Power goes off, with its 500 ms wait, before the port is closed.
        disableVbatAcc();
        if (isPowerOffPos()) {
            PinpadVpos.getInstance().closePort();
        }
    }

    private void clearInstance() {
        instance = null;
    }

    private int disableVbatAcc() {
        String path = "/sys/power/vbat_acc";
        // deviceIndex 0 and 1 map to /sys/power/vbat_acc, 2 and any other value to
        // /sys/power/printer. A failed write is ignored, the 500 ms wait still runs, and 0 is
        // returned either way.
        if (deviceIndex == 1) {
            path = "/sys/power/vbat_acc";
        } else if (deviceIndex == 0) {
            path = "/sys/power/vbat_acc";
        } else if (deviceIndex == 2) {
            path = "/sys/power/printer";
        } else {
            path = "/sys/power/printer";
        }
        try {
            FileWriter fw = new FileWriter(path);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("disable");
            bw.close();
        } catch (IOException e) {
        }
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int enableVbatAcc() {
        String path = "/sys/power/vbat_acc";
        // Same path mapping as disableVbatAcc, writing enable instead and waiting 300 ms; it also
        // returns 0 even when the write fails.
        if (deviceIndex == 1) {
            path = "/sys/power/vbat_acc";
        } else if (deviceIndex == 0) {
            path = "/sys/power/vbat_acc";
        } else if (deviceIndex == 2) {
            path = "/sys/power/printer";
        } else {
            path = "/sys/power/printer";
        }
        try {
            FileWriter fw = new FileWriter(path);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("enable");
            bw.close();
        } catch (IOException e) {
        }
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean isPowerOffPos() {
        return powerOff;
    }

    public void setPowerOffPos(boolean powerOffPos) {
        this.powerOff = powerOffPos;
    }

    // wraps text so that no line exceeds 32 bytes in GBK
    public static String splitToLines2(String text) {
        String str = "";
        int char_num = 0;
        int line_bytes = 32;
        // Counts GBK bytes per char: ASCII takes 1, a Chinese character 2. E.g. 33 ASCII chars
        // break before the 33rd; 31 ASCII chars then a 2-byte char give 33 > 32, so the newline
        // goes before that char and the new line's count starts at 2.
        for (int i = 0; i < text.length(); i++) {
            String s = text.substring(i, i + 1);
            byte b[] = new byte[0];
            try {
                b = s.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
            }
            // If GBK encoding fails, b stays empty, so that char counts as 0 bytes and never
            // forces a wrap.
            if (char_num + b.length <= line_bytes) {
                char_num = char_num + b.length;

            } else {
                str += "\n";
                char_num = b.length;
            }
            str += s;

        }
        return str;
    }

    public static String splitToLines(String text) {
        String str = "";
        // Existing line breaks are kept: each line is wrapped on its own and then given a newline,
        // e.g. "a\nb" becomes "a\nb\n". A null text throws NullPointerException here.
        String[] str_list = text.split("\\n");
        for (String s : str_list) {
            str += splitToLines2(s);
            str += "\n";
        }
        return str;
    }

}
