/*
 * Sends text and a bitmap to a printer over a PosChannel as a series of ApduCommands, each built
 * with the header values 0x50, 0xC0 and 0x0a and followed by pos.receive(15). printText wraps text
 * to at most 32 GBK bytes per line through splitToLines and splitToLines2. printLines then sends
 * an opening command, an optional spacing command, one command per line and two closing commands,
 * and stops with NO_PAPER as soon as a reply has 0x10 at index 1. printPicture sends a fixed
 * series of commands around the bitmap rows that printBitmapRows sends. The battery helpers write
 * "enable" or "disable" to a sysfs path chosen by the static printerType.
 */
package com.gardazo.xpos;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The only per-instance state is powerOffPos; printerType is static, so it is shared by every
 * instance.
 */
public class ReceiptPrinter {
    private static ReceiptPrinter instance;
    /**
     * With 0 or 1 the battery helpers write to /sys/power/vbat_acc; any other value, including
     * this default of 3, uses /sys/power/printer.
     */
    private static int printerType = 3;
    /**
     * printLines returns either NO_PAPER or SUCCESS.
     */
    public static final int NO_PAPER = -1;
    public static final int TOO_HOT = -2;
    public static final int SUCCESS = 0;

    /**
     * close reads this flag to decide whether to power off the DeviceController after disabling
     * the battery path.
     */
    private boolean powerOffPos = true;

    /**
     * The text is wrapped before it is sent, so printLines gets lines of at most 32 GBK bytes. A
     * null vertical_spacing skips the spacing command. A null gbkText fails inside splitToLines.
     */
    public int printText(PosChannel pos, String gbkText, Integer vertical_spacing) {
        return printLines(pos, splitToLines(gbkText), vertical_spacing);
    }

    /**
     * Splitting drops trailing empty strings, so the final newline added by splitToLines does not
     * produce an extra blank command. An inner blank line still becomes a command holding only
     * 0x1D.
     */
    private int printLines(PosChannel pos, String gbkText, Integer vertical_spacing) {
        String[] lines = gbkText.split("\\n");
        ApduCommand command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B53"));
        pos.send(command);
        ApduResponse response = pos.receive(15);
        // A null reply counts as success. Only 0x10 in the second byte ends the job early, and
        // when that happens none of the later commands, including the closing ones, are sent.
        if (response != null && response.getByte(1) == 0x10) {
            return NO_PAPER;
        }

        if (null != vertical_spacing) {
            String space = "";
            // Values below 16 are padded so that 0 to 255 always give two hex digits, which is one
            // byte. For example 8 gives "08" and 24 gives "18".
            if (vertical_spacing < 16) {
                space = "0" + Integer.toHexString(vertical_spacing).toUpperCase();
            } else {
                space = Integer.toHexString(vertical_spacing).toUpperCase();
            }
            command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B33" + space));
            pos.send(command);
            response = pos.receive(15);
            if (response != null && response.getByte(1) == 0x10) {
                return NO_PAPER;
            }
        }

        for (String line : lines) {
            byte[] toPrint;
            byte[] bytes;
            try {
                // Each line command is byte 0x1D followed by the GBK bytes. For example "AB"
                // becomes {0x1D, 0x41, 0x42}.
                bytes = line.getBytes("gbk");
                toPrint = new byte[bytes.length + 1];
                toPrint[0] = 0x1D;
                System.arraycopy(bytes, 0, toPrint, 1, bytes.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            command = new ApduCommand(0x50, 0xC0, 0x0a, toPrint);
            pos.send(command);
            response = pos.receive(15);
            if (response != null && response.getByte(1) == 0x10) {
                return NO_PAPER;
            }
        }
        // The two closing commands are sent only after every line has gone out, and both are
        // checked for NO_PAPER like the others.
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B6410"));
        pos.send(command);
        response = pos.receive(15);
        if (response != null && response.getByte(1) == 0x10) {
            return NO_PAPER;
        }
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B54"));
        pos.send(command);
        response = pos.receive(15);
        if (response != null && response.getByte(1) == 0x10) {
            return NO_PAPER;
        }
        return SUCCESS;
    }

    public void printPicture(PosChannel pos, byte[] picData){
        printPictureData(pos, picData);
    }

    /**
     * Unlike printLines, no reply here is examined: each receive result is only stored. The method
     * returns nothing, whatever the printer answers.
     */
    private void printPictureData(PosChannel pos, byte[] picData) {
        ApduCommand command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B53"));
        pos.send(command);
        ApduResponse response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B4D01"));
        pos.send(command);
        response = pos.receive(15);
        Log2.debug("打印机16点阵：：1B1B4D01");
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B6100")); //居左
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D")); //输出
        pos.send(command);
        response = pos.receive(15);

        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1D6162636465663A213F0D0A"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1D41424344454647484D0D0A"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1D313233343536373839300D0A"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B2D01"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D")); //输出
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B2D00"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B2108"));
        pos.send(command);
        response = pos.receive(15);

        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1DBCD3B4D6D7D6CCE50A0D")); //输出
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B2100"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1D2101"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1DB1B6B8DFD7D6CCE50A0D")); //输出
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1D2100"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1D2111"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D")); //输出
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1D2100"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1D4201"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D")); //输出
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1D4200"));
        pos.send(command);
        response = pos.receive(15);
        // The command and response values passed in are reassigned inside printBitmapRows. Because
        // Java passes references by value, the locals here are left as they were.
        printBitmapRows(pos,command,response, picData);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B4000"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B6100"));
        pos.send(command);
        response = pos.receive(15);
        // The same command is sent 15 times in a row.
        for (int u = 0; u < 15; u++) {
            command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB"));
            pos.send(command);
            response = pos.receive(15);
        }
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B1B6410"));
        pos.send(command);
        response = pos.receive(15);
        command = new ApduCommand(0x50, 0xC0, 0x0a, ByteUtils.hexToBytes("1B54"));
        pos.send(command);
        response = pos.receive(15);
    }
    private void printBitmapRows(PosChannel pos, ApduCommand command, ApduResponse response, byte[] picData) {
        // Only whole 26-byte rows are sent. For example 1000 bytes gives 38 rows and size 988, and
        // the last 12 bytes are dropped.
        int size = picData.length / 26 * 26;
        // The row count follows four fixed bytes as two bytes, low byte first. For example 38 rows
        // gives 0x26, 0x00. Counts above 65535 lose their high bits.
        command = new ApduCommand(0x50, 0xC0, 0x0a, new byte[]{0x1B, 0x1D, 0x2F, 0x1A, (byte) (size / 26), (byte) (size / 26 >> 8)});
        pos.send(command);
        response = pos.receive(15);
        byte[] data = null;

        // rows of 26 bytes in chunks of 416 bytes, then a final chunk of the bytes left
        for (int k = 0; k * 416 < size; ++k) {
            // Tracing size 988: k=0 and k=1 each send 416 bytes, and at k=2 (3*416=1248 >= 988)
            // the last 156 bytes go out and the loop breaks. With size 832 the break happens at
            // k=1, which sends a full 416. With size 0 only the row-count command is sent.
            if((k + 1) * 416 >= size){
                data = new byte[size - k * 416 + 1];
                data[0] = 0x1D;
                System.arraycopy(picData, k * 416, data, 1, size - k * 416);
                command = new ApduCommand(0x50, 0xC0, 0x0a, data);
                pos.send(command);
                response = pos.receive(15);
                break;
            }
            // Each full chunk is 16 rows of 26 bytes, plus the leading 0x1D.
            data = new byte[416 + 1];
            data[0] = 0x1D;
            System.arraycopy(picData, k * 416, data, 1, 416);
            command = new ApduCommand(0x50, 0xC0, 0x0a, data);
            pos.send(command);
            response = pos.receive(15);
        }
    }


    /**
     * Resets the DeviceController, then writes "disable" and then "enable" to the power path. The
     * sleeps total about one second (500, 300 and 200 ms). The result is always true.
     */
    private boolean resetPrinter() {
        DeviceController.getInstance().reset();
        disableBattery();
        enableBattery();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The power path is disabled first; the DeviceController is powered off only while powerOffPos
     * is true.
     */
    private void close() {
        this.disableBattery();
        if (isPowerOffPos()) {
            DeviceController.getInstance().powerOff();
        }
    }

    private void clearInstance() {
        instance = null;
    }

    /**
     * The path depends only on printerType. A write failure is ignored silently, and the method
     * always returns 0 after a 500 ms pause.
     */
    private int disableBattery() {
        String str1 = "/sys/power/vbat_acc";
        if (printerType == 1) {
            str1 = "/sys/power/vbat_acc";
        } else {
            if (printerType == 0) {
                str1 = "/sys/power/vbat_acc";
            } else {
                if (printerType == 2) {
                    str1 = "/sys/power/printer";
                } else {
                    str1 = "/sys/power/printer";
                }
            }
        }
        try {
            FileWriter localFileWriter = new FileWriter(str1);
            BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
            localBufferedWriter.write("disable");
            localBufferedWriter.close();
        } catch (IOException localIOException) {
        }
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Mirrors disableBattery with "enable" and a 300 ms pause, and also always returns 0.
     */
    private int enableBattery() {
        String str1 = "/sys/power/vbat_acc";
        if (printerType == 1) {
            str1 = "/sys/power/vbat_acc";
        } else {
            if (printerType == 0) {
                str1 = "/sys/power/vbat_acc";
            } else {
                if (printerType == 2) {
                    str1 = "/sys/power/printer";
                } else {
                    str1 = "/sys/power/printer";
                }
            }
        }
        try {
            FileWriter localFileWriter = new FileWriter(str1);
            BufferedWriter localBufferedWriter = new BufferedWriter(localFileWriter);
            localBufferedWriter.write("enable");
            localBufferedWriter.close();
        } catch (IOException localIOException) {
        }
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Wraps greedily at 32 GBK bytes, one UTF-16 unit at a time. For example, 31 ASCII characters
     * followed by a two-byte character give 31+2=33 > 32, so a newline goes before it and count
     * restarts at 2. A unit that cannot be encoded adds 0 to count.
     */
    public static String splitToLines2(String text) {
        String result = "";
        byte[] bytes;
        int LEN_BYTES = 32;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            String s = text.substring(i, i + 1);
            bytes = new byte[0];
            try {
                bytes = s.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
            }
            // A unit that exactly fills the line stays on it; the newline comes before the next
            // unit instead.
            if (count + bytes.length <= LEN_BYTES) {
                count += bytes.length;
                result += s;

            } else {
                result += "\n";
                result += s;
                count = bytes.length;
            }
        }
        return result;
    }

    public boolean isPowerOffPos() {
        return powerOffPos;
    }

    public void setPowerOffPos(boolean powerOffPos) {
        this.powerOffPos = powerOffPos;
    }

    /**
     * Each input line is wrapped on its own, and every output line ends with "\n". Text "a\n\nb"
     * becomes "a\n\nb\n". Empty text becomes "\n", which printLines splits into no lines at all.
     */
    public static String splitToLines(String text) {
        String result = "";
        String[] lines = text.split("\\n");
        for (String line : lines) {
            result += splitToLines2(line) + "\n";
        }
        return result;
    }
}
