/*
 * Prints through the VPosK7UartChannel singleton. Each job runs prepare() to power the channel on
 * and cycle a sysfs power-control file, then opens the channel. Every printer command is sent as
 * CommandFrame(0x50, 0xC0, 10, payload), and the job waits for its reply with receiveResponse(15)
 * before the next one. printGbkText wraps text to 32 GBK bytes per line and stops with NO_PAPER as
 * soon as a reply has 0x10 at byte 1. printTestPage sends a fixed sequence plus a bitmap and
 * ignores the replies. Both end in close(), which writes the power-control file, closes the
 * channel and powers it off when powerOffPos is true.
 */
package com.gardazo.xpos;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class VposPrinter
{

    /**
     * Created on the first getInstance call; the constructor is private.
     */
    private static VposPrinter instance;
    /**
     * Fixed at 3, which makes both power-management methods use /sys/power/printer.
     */
    private static int deviceType = 3;
    /**
     * printText returns only NO_PAPER or 0, the same value as SUCCESS.
     */
    public static final int NO_PAPER = -1;
    public static final int TOO_HOT = -2;
    public static final int SUCCESS = 0;
    /**
     * When true, close() also powers the channel off; setPowerOffPos(false) keeps it powered
     * between jobs.
     */
    private boolean powerOffPos = true;

    private VposPrinter() {
    }

    public static VposPrinter getInstance() {
        if (instance == null) {
            instance = new VposPrinter();
        }
        return instance;
    }

    /**
     * A null vertical_spacing skips the line-spacing command. The result is 0 or NO_PAPER. A
     * missing gbk charset surfaces as a RuntimeException after the channel is closed.
     */
    public int printGbkText(String gbkText, Integer vertical_spacing) {
        return this.printText(splitToLines(gbkText), vertical_spacing);
    }

    private VPosK7UartChannel printer = null;

    private int printText(String gbkText, Integer vertical_spacing) {
        // Power-up and the power-management cycle happen before the channel is opened.
        prepare();

        printer = VPosK7UartChannel.getInstance();

        printer.open();

        // splitToLines ends every line with a newline, and String.split drops trailing empty
        // strings, so no blank last line is sent.
        String[] lines = gbkText.split("\\n");

        CommandFrame frame;
        ParsedFrame response;
        // Each command waits for its reply before the next one goes out. A reply with 0x10 at byte
        // 1 ends the job at once through close(), and later commands, including the closing ones,
        // are not sent.
        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B53"));
        printer.sendPacket(frame);
        response = printer.receiveResponse(15);
        // A null reply, e.g. after a timeout, does not stop the job; only the 0x10 check does.
        if (response != null && response.getByte(1) == 0x10) {
            close();
            return NO_PAPER;
        }

        if (null != vertical_spacing) {
            String space = "";
            // Pads to two hex digits so the hex string keeps whole bytes: 5 becomes "05".
            if (vertical_spacing < 16) {
                space = "0" + Integer.toHexString(vertical_spacing).toUpperCase();
            } else {
                space = Integer.toHexString(vertical_spacing).toUpperCase();
            }
            frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B33" + space));
            printer.sendPacket(frame);
            response = printer.receiveResponse(15);
            if (response != null && response.getByte(1) == 0x10) {
                close();
                return NO_PAPER;
            }
        }

        // One frame and one reply wait per wrapped line.
        for (int i = 0; i < lines.length; i++) {
            byte[] tmp = null;
            try {
                // each text line is sent with a 0x1D prefix
                tmp = lines[i].getBytes("gbk");
                byte[] tmp2 = new byte[tmp.length + 1];
                tmp2[0] = (byte)0x1D;
                System.arraycopy(tmp, 0, tmp2, 1, tmp.length);
                tmp = tmp2;
            } catch (UnsupportedEncodingException e) {
                close();
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            frame = new CommandFrame(0x50, 0xC0, 10, tmp);
            printer.sendPacket(frame);
            response = printer.receiveResponse(15);
            if (response != null && response.getByte(1) == 0x10) {
                close();
                return NO_PAPER;
            }
        }

        // After the lines come two fixed commands with the same paper check, then close() and a 0
        // result.
        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B6410"));
        printer.sendPacket(frame);
        response = printer.receiveResponse(15);
        if (response != null && response.getByte(1) == 0x10) {
            close();
            return NO_PAPER;
        }

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B54"));
        printer.sendPacket(frame);
        response = printer.receiveResponse(15);
        if (response != null && response.getByte(1) == 0x10) {
            close();
            return NO_PAPER;
        }
        close();
        return 0;
    }

    /**
     * picData holds the picture's rows of 26 bytes. Replies are ignored, so this has no paper
     * check and no result.
     */
    public void printTestPage(byte[] picData) {
        printTestPattern(picData);
    }

    private void printTestPattern(byte[] picData) {
        // Replies in this method are stored but never examined, so the sequence runs to its end
        // whatever the replies contain.
        prepare();

        VPosK7UartChannel channel = VPosK7UartChannel.getInstance();

        channel.open();

        CommandFrame frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B53"));
        channel.sendPacket(frame);
        ParsedFrame response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B4D01"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);
        AppLog.log("打印机16点阵：：1B1B4D01");

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B6100"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);


        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D6162636465663A213F0D0A"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);


        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D41424344454647484D0D0A"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D313233343536373839300D0A"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B2D01"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B2D00"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B2108"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DBCD3B4D6D7D6CCE50A0D"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B2100"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D2101"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DB1B6B8DFD7D6CCE50A0D"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D2100"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D2111"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D2100"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D4201"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1D4200"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        // The bitmap is sent mid-sequence on the channel opened above.
        printBitmap(frame, response,picData);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B4000"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B6100"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        // The same text frame is sent 15 times, with one reply wait each.
        for (int i = 0; i < 15; i++) {
            frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB"));
            channel.sendPacket(frame);
            response = channel.receiveResponse(15);
        }

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        // Ends with the same two commands printText sends before close().
        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B1B6410"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        frame = new CommandFrame(0x50, 0xC0, 10, HexUtil.hexToBytes("1B54"));
        channel.sendPacket(frame);
        response = channel.receiveResponse(15);

        close();
    }


    /**
     * Expects the channel to be open already. Row k is read from offset k * 26; every whole row
     * of picData is announced and sent.
     */
    private void printBitmap(final CommandFrame frame,final ParsedFrame response,byte[] picData){
        VPosK7UartChannel channel = VPosK7UartChannel.getInstance();

        // Integer division drops a trailing partial row: 1300 bytes give 50 rows, and 1310 also
        // give 50, with the last 10 bytes unsent.
        int rows = picData.length / 26;
        // The row count follows four fixed bytes as low byte then high byte, e.g. 300 rows are
        // sent as 0x2C, 0x01.
        CommandFrame frame1 = new CommandFrame(0x50, 0xC0, 10, new byte[]{0x1B, 0x1D, 0x2F, 0x1A, (byte) rows, (byte) (rows >> 8)});
        channel.sendPacket(frame1);
        ParsedFrame response1 = channel.receiveResponse(15);
        // image data is sent as rows of 26 bytes, each with a 0x1D prefix
        for (int k = 0; k < rows; k++) {
            // 27 bytes: the 0x1D prefix plus one 26-byte row.
            byte[] b = new byte[27];
            b[0] = 0x1D;
            System.arraycopy(picData, k * 26, b, 1, 26);
            frame1 = new CommandFrame(0x50, 0xC0, 10, b);
            channel.sendPacket(frame1);
            response1 = channel.receiveResponse(15);
        }
    }

    /**
     * Powers the channel on, writes disable then enable to the power-control file with 500 ms and
     * 300 ms pauses, then waits 200 ms more. That is about one second before the caller opens the
     * channel. Always returns true.
     */
    private boolean prepare() {
        VPosK7UartChannel.getInstance().powerOn();
        disablePowerManagement();
        enablePowerManagement();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Called on every exit path of printText, including the NO_PAPER and encoding-failure paths,
     * and at the end of printTestPattern. Power-off is skipped when powerOffPos is false.
     */
    private void close() {
        disablePowerManagement();
        this.printer = VPosK7UartChannel.getInstance();
        printer.close();
        if (this.isPowerOffPos()) {
            VPosK7UartChannel.getInstance().powerOff();
        }
    }

    /**
     * Unlike close(), powers off regardless of powerOffPos and does not call the channel's close.
     */
    public void powerOffPrint() {
        this.disablePowerManagement();
        VPosK7UartChannel.getInstance().powerOff();
    }

    private void clearInstance() {
        instance = null;
    }

    /**
     * Device types 0 and 1 use /sys/power/vbat_acc, and any other value uses /sys/power/printer. A
     * failed write is ignored, so the method still pauses 500 ms and returns 0.
     */
    private int disablePowerManagement() {
        String path = "/sys/power/vbat_acc";
        if (deviceType == 1) {
            path = "/sys/power/vbat_acc";
        } else if (deviceType == 0) {
            path = "/sys/power/vbat_acc";
        }  else if (deviceType == 2) {
            path = "/sys/power/printer";
        } else {
            path = "/sys/power/printer";
        }
        try {
            FileWriter localFileWriter = new FileWriter(path);
            BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
            localBufferedWriter.write("disable");
            localBufferedWriter.close();
        } catch (IOException ioException) {
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses the same path choice as disablePowerManagement; writes enable, ignores write errors and
     * pauses 300 ms.
     */
    private int enablePowerManagement() {
        String path = "/sys/power/vbat_acc";
        if (deviceType == 1) {
            path = "/sys/power/vbat_acc";
        } else if (deviceType == 0) {
            path = "/sys/power/vbat_acc";
        } else if (deviceType == 2) {
            path = "/sys/power/printer";
        } else {
            path = "/sys/power/printer";
        }
        try {
            FileWriter localFileWriter = new FileWriter(path);
            BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
            localBufferedWriter.write("enable");
            localBufferedWriter.close();
        } catch (IOException ioException) {
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }



    private byte[] readFileBytes(String fileName) {
        return null;
    }


    /**
     * Greedy wrap of one line, one UTF-16 char at a time. Each char's GBK byte count (1 for ASCII,
     * 2 for a double-byte char) is added while it still fits in 32; otherwise a newline is
     * inserted and the char starts the next line. E.g. after 31 ASCII chars a 2-byte char finds 32
     * − 31 = 1 < 2, so it opens a new line with count 2. If the gbk charset is unavailable, every
     * char counts 0.
     */
    public static String splitToLines2(String str) {
        String tempStr = "";
        int CompensationCount = 0;
        int newLinecount = 32;

        // wrap so that each line holds at most 32 GBK bytes
        for (int i = 0; i < str.length(); ) {

            String tempStr2 = "";

            tempStr2 = str.substring(i, i + 1);

            int cou;

            byte[] buf = new byte[0];
            try {
                buf = tempStr2.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {

            }
            cou = buf.length;
            if (newLinecount - CompensationCount >= cou) {
                CompensationCount = CompensationCount + buf.length;
                tempStr += tempStr2;
                i++;
            } else {
                tempStr += "\n";
                tempStr += tempStr2;
                CompensationCount = 0;
                CompensationCount = CompensationCount + buf.length;
                i++;
            }
        }

        return tempStr;
    }

    public boolean isPowerOffPos() {
        return powerOffPos;
    }

    public void setPowerOffPos(boolean powerOffPos) {
        this.powerOffPos = powerOffPos;
    }



    /**
     * Splits on newlines, wraps each piece with splitToLines2 and appends a newline after every
     * piece. So two lines "ab" and "cd" come back unchanged, followed by a trailing newline.
     */
    public static String splitToLines(String str) {
        String tempStr = "";

        String temp[] = str.split("\\n");
        for (String s : temp) {
            tempStr += splitToLines2(s) + "\n";
        }

        return tempStr;
    }
}
