/*
 * Sends text and bitmap print jobs to a printer over a BaseChannel, one Command at a time, each
 * followed by a wait for a Response. Text is first wrapped by splitToLines so that no line exceeds
 * 32 GBK bytes. printLines then sends a start command, an optional spacing command, one
 * 0x1d-prefixed command per line and two closing commands, and stops with NO_PAPER when a
 * response's second byte is 0x10. printPicture sends a fixed command sequence around the bitmap
 * rows sent by sendPictureRows and does not inspect any response. The power helpers write
 * "disable" or "enable" to a sysfs file chosen by printerMode and switch the UART channel on or
 * off.
 */
package com.gardazo.xpos;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Built-in printer module, driven through a channel.
 */
public class ReceiptPrinter {
    /**
     * Selects the sysfs power file: modes 0 and 1 use vbat_acc, while 2 and any other value use
     * printer, so the default 3 writes to the printer file.
     */
    private static int printerMode = 3;

    private static ReceiptPrinter instance;

    /**
     * Returns SUCCESS (0) or NO_PAPER (-1) from printLines. A null verticalSpacing skips the
     * spacing command, so the printer keeps its current spacing.
     */
    public int printText(BaseChannel channel, String text, Integer verticalSpacing) {
        String msg = ReceiptPrinter.splitToLines(text);
        int ret = printLines(channel, msg, verticalSpacing);
        return ret;
    }

    public final static int NO_PAPER = -1;
    public final static int TOO_HOT = -2;
    public final static int SUCCESS = 0;
    /**
     * When true, close also powers off the UART channel after it cuts printer power.
     */
    private boolean powerOffPos = true;

    /**
     * The parameter instance holds the already wrapped text and hides the static field of the same
     * name.
     */
    private int printLines(BaseChannel channel, String instance, Integer verticalSpacing) {

        // String.split drops trailing empty strings, so the final "\n" that splitToLines appends
        // does not produce an extra blank line.
        String[] content = instance.split("\\n");
        Command command = new Command(80, 192, 10, HexUtil.hexToBytes("1B53"));
        channel.sendCommand(command);
        // Every step waits for a result with the argument 15. A null response is not treated as a
        // paper fault, so printing continues.
        Response resp = channel.receiveCommandResult(3 * 5);
        // A second byte of 0x10 returns NO_PAPER at once, and nothing after this step is sent.
        if (resp != null && resp.getByte(1) == 0X10) {
            return NO_PAPER;
        }

        if (null != verticalSpacing) {
            String spacingStr = "";
            // Pads the value to two hex digits: 8 becomes "08" and 24 becomes "18". A value above
            // 255 yields three or more digits, which adds bytes to the command.
            if (verticalSpacing < 16) {
                spacingStr = "0" + Integer.toHexString(verticalSpacing).toUpperCase();
            } else {
                spacingStr = Integer.toHexString(verticalSpacing).toUpperCase();
            }
            command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B33" + spacingStr));
            channel.sendCommand(command);
            resp = channel.receiveCommandResult(3 * 5);
            if (resp != null && resp.getByte(1) == 0X10) {
                return NO_PAPER;
            }
        }

        for (String contentValue : content) {
            byte[] send = null;
            try {
                // Each line is GBK-encoded and prefixed with 0x1d, so "abc" goes out as the 4
                // bytes 1D 61 62 63.
                byte[] value = contentValue.getBytes("gbk");
                send = new byte[value.length + 1];
                send[0] = 0x1d;
                System.arraycopy(value, 0, send, 1, value.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            command = new Command(80, 192, 10, send);
            channel.sendCommand(command);
            resp = channel.receiveCommandResult(3 * 5);

            if (resp != null && resp.getByte(1) == 0X10) {
                return NO_PAPER;
            }

        }
        // Reached only when no earlier response reported no paper.
        int printStatus = SUCCESS;

        // These two closing commands are sent after the last line, and each can still report
        // NO_PAPER.
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B6410"));

        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        if (resp != null && resp.getByte(1) == 0X10) {
            return NO_PAPER;
        }

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B54"));

        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        if (resp != null && resp.getByte(1) == 0X10) {
            return NO_PAPER;
        }

        return printStatus;
    }

    public void printPicture(BaseChannel channel, byte[] bitData) {
        printPictureReceipt(channel, bitData);
    }

    /**
     * The commands go out in a fixed order, and no response is checked, so a paper fault does not
     * stop the sequence. The caller's bitData is sent midway by sendPictureRows.
     */
    private void printPictureReceipt(BaseChannel channel, byte[] bitData) {

        Command command = new Command(80, 192, 10, HexUtil.hexToBytes("1B53"));
        channel.sendCommand(command);
        Response resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B4D01"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        AppLog.debug("打印机16点阵：：1B1B4D01");

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B6100"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1D6162636465663A213F0D0A"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1D41424344454647484D0D0A"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1D313233343536373839300D0A"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B2D01"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B2D00"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B2108"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1DBCD3B4D6D7D6CCE50A0D"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B2100"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1D2101"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1DB1B6B8DFD7D6CCE50A0D"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1D2100"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1D2111"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1D2100"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1D4201"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1D4200"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        // The command and resp passed here are reassigned only inside sendPictureRows, so this
        // method's locals are unchanged afterwards.
        sendPictureRows(channel, command, resp, bitData);

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B4000"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B6100"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);


        // The same fixed line is sent 15 times, as one command each.
        for (int i = 0; i < 15; i++) {
            command = new Command(80, 192, 10, HexUtil.hexToBytes("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB"));
            channel.sendCommand(command);
            resp = channel.receiveCommandResult(3 * 5);
        }

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        // Ends with the same two closing commands that printLines uses.
        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B1B6410"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        command = new Command(80, 192, 10, HexUtil.hexToBytes("1B54"));
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);
    }

    /**
     * bitData holds the picture's rows of 26 bytes; every whole row is announced and sent.
     */
    private void sendPictureRows(BaseChannel channel, Command command, Response resp, byte[] bitData) {
        // Rounds down to whole 26-byte rows: 4300 bytes give 165 rows and a size of 4290, and the
        // 10 bytes left over are never sent. An array shorter than 26 bytes gives size 0, so only
        // the header goes out.
        int size = bitData.length / 26 * 26;
        // The row count is sent as two bytes, low byte first: 165 rows give A5 00 and 300 rows
        // give 2C 01.
        command = new Command(80, 192, 10, new byte[]{0x1B, 0x1D, 0x2F, 0x1A, (byte) (size / 26), (byte) (size / 26 >> 8)});
        channel.sendCommand(command);
        resp = channel.receiveCommandResult(3 * 5);

        // Bitmap goes out in 416-byte chunks; the last chunk carries the bytes left
        for (int i = 0; i * 416 < size; i++) {
            // For 165 rows the last chunk starts at offset 10 * 416 = 4160 and ends at 4290. With
            // the 0x1d prefix it is 131 bytes, and each earlier chunk is 417 bytes.
            if ((i + 1) * 416 >= size) {
                byte[] datach = new byte[size - i * 416 + 1];
                datach[0] = 0x1d;
                System.arraycopy(bitData, i * 416, datach, 1, size - i * 416);
                command = new Command(80, 192, 10, datach);
                channel.sendCommand(command);
                resp = channel.receiveCommandResult(3 * 5);
                break;
            }

            // A full chunk holds 16 rows of 26 bytes plus the 0x1d prefix.
            byte[] datach = new byte[417];
            datach[0] = 0x1d;
            System.arraycopy(bitData, i * 416, datach, 1, 416);

            command = new Command(80, 192, 10, datach);

            channel.sendCommand(command);
            resp = channel.receiveCommandResult(3 * 5);
        }
    }


    /**
     * Powers the UART channel on, then cycles printer power off (500 ms wait) and on (300 ms
     * wait), then waits another 200 ms, about one second in total. It always returns true.
     */
    private boolean wakePrinter() {

        VPosK7UartChannel.getInstance().powerOn(); // 设置为开机
        disableVbat();
        enableVbat();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Cuts printer power first. The UART channel is powered off as well only when powerOffPos is
     * true.
     */
    private void close() {

        disableVbat();
        if (isPowerOffPos()) {
            VPosK7UartChannel.getInstance().powerOff(); // 设置为关机
        }
    }

    private void releaseInstance() {
        instance = null;
    }


    /**
     * Writes "disable" to the selected file, ignores any IOException, waits 500 ms and always
     * returns 0.
     */
    private int disableVbat() {
        // The if chain reassigns the path: modes 0 and 1 keep vbat_acc, and every other mode uses
        // printer.
        String vbat_path = "/sys/power/vbat_acc";
        if (printerMode == 1) {
            vbat_path = "/sys/power/vbat_acc";
        } else if (printerMode == 0) {
            vbat_path = "/sys/power/vbat_acc";
        } else if (printerMode == 2) {
            vbat_path = "/sys/power/printer";
        } else {
            vbat_path = "/sys/power/printer";
        }

        try {

            FileWriter FW = new FileWriter(vbat_path);
            BufferedWriter BW = new BufferedWriter(FW);
            BW.write("disable");
            BW.close();

        } catch (IOException ex) {
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Works like disableVbat but writes "enable" and waits 300 ms.
     */
    private int enableVbat() {
        String vbat_path = "/sys/power/vbat_acc";
        if (printerMode == 1) {
            vbat_path = "/sys/power/vbat_acc";
        } else if (printerMode == 0) {
            vbat_path = "/sys/power/vbat_acc";
        } else if (printerMode == 2) {
            vbat_path = "/sys/power/printer";
        } else {
            vbat_path = "/sys/power/printer";
        }

        try {
            FileWriter FW = new FileWriter(vbat_path);
            BufferedWriter BW = new BufferedWriter(FW);
            BW.write("enable");
            BW.close();
        } catch (IOException ex) {
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Wraps one line greedily at 32 GBK bytes and counts each char separately. Sixteen 2-byte
     * chars fill a line exactly, so a 20-char line becomes 16 chars, a newline, then 4 chars. At a
     * count of 31, a 2-byte char starts a new line, which leaves the previous line at 31 bytes. If
     * GBK is unavailable, vBytes stays empty and the char counts as 0.
     */
    public static String splitToLines2(String instr) {

        String str = "";
        int linelen = 32;

        int count = 0;

        for (int i = 0; i < instr.length(); i++) {
            String val = instr.substring(i, i + 1);
            byte[] vBytes = new byte[0];
            try {
                vBytes = val.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {

            }

            if (count + vBytes.length <= linelen) {
                count += vBytes.length;
                str += val;
            } else {
                str += "\n";
                str += val;
                count = vBytes.length;
            }
        }

        return str;
    }

    public boolean isPowerOffPos() {
        return powerOffPos;
    }

    public void setPowerOffPos(boolean powerOffPos) {
        this.powerOffPos = powerOffPos;
    }

    /**
     * Wraps each input line and appends "\n" after every one. Input "a\n\nb" becomes "a\n\nb\n",
     * trailing newlines are dropped by split, and an empty string becomes "\n".
     */
    public static String splitToLines(String instr) {
        String str = "";
        String[] lines = instr.split("\\n");

        for (String line : lines) {
            str += splitToLines2(line) + "\n";
        }
        return str;
    }
}
