/*
 * Drives a printer over an ApduChannel by sending a series of CommandFrame objects, each built
 * with the same three header values and a byte payload, and reading one reply after each send. For
 * text, the static splitToLines helpers first wrap the text to 32 GBK bytes per line. Then come a
 * fixed opening frame, an optional line-spacing frame, one frame per line and two fixed closing
 * frames, stopping with NO_PAPER as soon as a reply flags it. Graphic printing sends a fixed frame
 * sequence around raster rows that sendRasterRows cuts into chunks, and checks no reply. The only
 * instance state is the powerOffPos flag.
 */
package com.gardazo.xpos;

import java.io.UnsupportedEncodingException;

// 打印机管理类
public class PrintManager {
    private static PrintManager instance;
    private static int retryCount = 3;  // 重试次数
    public static final int NO_PAPER = -1;  // 缺纸
    public static final int TOO_HOT = -2;  // 过热
    public static final int SUCCESS = 0;  // 成功
    /**
     * Defaults to true; within this class it is only read and written through its getter and
     * setter.
     */
    private boolean powerOffPos = true;  // 是否关机

    // 打印文本
    // 返回值：0成功，-1缺纸
    public int printText(ApduChannel channel, String text, Integer lineSpace) {
        // The text is wrapped before sending, so each line is at most 32 GBK bytes; see
        // splitToLines for how blank lines and the trailing newline are handled.
        return printTextLines(channel, splitToLines(text), lineSpace);
    }

    // 打印文本行
    // 返回值：0成功，-1缺纸
    private int printTextLines(ApduChannel channel, String text, Integer lineSpace) {
        // split drops trailing empty strings, so the newline splitToLines puts after the last line
        // adds no empty frame. A blank line in the middle stays and is sent as a frame holding
        // only the 0x1D prefix. Input made only of newlines gives no lines at all.
        String[] lines = text.split("\\n");
        CommandFrame cmd = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B53"));
        channel.sendCommand(cmd);
        FrameReader resultFrame = channel.receiveCommandWaitResult2(15);
        // A reply whose second byte is 0x10 aborts the job at once with NO_PAPER; a null reply is
        // treated like success and the job goes on. The same check follows every send in this
        // method.
        if (resultFrame != null && resultFrame.getByte(1) == 0x10) {
            return NO_PAPER;
        }

        if (lineSpace != null) {
            String lineSpaceStr = "";
            // The spacing is appended as hex digits to the fixed prefix, padded to two digits: 5
            // gives "05", 40 gives "28". Values above 255 produce three or more digits and so more
            // payload bytes.
            if (lineSpace < 16) {
                lineSpaceStr = "0" + Integer.toHexString(lineSpace).toUpperCase();
            } else {
                lineSpaceStr = Integer.toHexString(lineSpace).toUpperCase();
            }
            CommandFrame cmdSpace = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B33" + lineSpaceStr));
            channel.sendCommand(cmdSpace);
            FrameReader resultFrameSpace = channel.receiveCommandWaitResult2(15);
            if (resultFrameSpace != null && resultFrameSpace.getByte(1) == 0x10) {
                return NO_PAPER;
            }
        }

        for (String line : lines) {
            byte[] data;
            try {
                // GBK stores ASCII in one byte and Chinese characters in two; the encoded bytes go
                // out behind a leading 0x1D byte, one frame per line.
                byte[] lineBytes = line.getBytes("gbk");
                data = new byte[lineBytes.length + 1];
                data[0] = 0x1D;
                System.arraycopy(lineBytes, 0, data, 1, lineBytes.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            CommandFrame cmdText = new CommandFrame(0x50, 0xC0, 0x0A, data);
            channel.sendCommand(cmdText);
            FrameReader resultText = channel.receiveCommandWaitResult2(15);
            if (resultText != null && resultText.getByte(1) == 0x10) {
                return NO_PAPER;
            }
        }

        // Two fixed closing frames follow the lines; a no-paper reply to either still returns
        // NO_PAPER even though every line was already sent.
        CommandFrame cmdEnd = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B6410"));
        channel.sendCommand(cmdEnd);
        FrameReader resultEnd = channel.receiveCommandWaitResult2(15);
        if (resultEnd != null && resultEnd.getByte(1) == 0x10) {
            return NO_PAPER;
        }

        CommandFrame cmdEndSp = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B54"));
        channel.sendCommand(cmdEndSp);
        FrameReader resultEndSp = channel.receiveCommandWaitResult2(15);
        if (resultEndSp != null && resultEndSp.getByte(1) == 0x10) {
            return NO_PAPER;
        }

        return SUCCESS;
    }

    // 打印图片
    public void printGraphic(ApduChannel channel, byte[] bmp) {
        // Returns nothing, so unlike printText no no-paper state reaches the caller.
        printGraphicData(channel, bmp);
    }

    /**
     * Sends fixed setup and text frames, then the raster rows from bmp, then more fixed frames.
     * Each send is followed by a read of its reply, but no reply is checked, so the sequence runs
     * to the end whatever the printer answers.
     */
    private void printGraphicData(ApduChannel channel, byte[] bmp) {
        CommandFrame cmdPrint = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B53"));
        channel.sendCommand(cmdPrint);
        FrameReader resultPrint = channel.receiveCommandWaitResult2(15);

        CommandFrame cmdGraphic = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B4D01"));
        channel.sendCommand(cmdGraphic);
        FrameReader resultGraphic = channel.receiveCommandWaitResult2(15);

        PosLog.logDebug("打印机16点阵：："+"1B1B4D01");
        CommandFrame cmdLeft = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B6100"));
        channel.sendCommand(cmdLeft);
        FrameReader resultLeft = channel.receiveCommandWaitResult2(15);
        // Payloads starting with 0x1D have the same form as the line frames in printTextLines:
        // that byte followed by fixed data bytes.
        CommandFrame cmdTitle = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D"));
        channel.sendCommand(cmdTitle);
        FrameReader resultTitle = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdFont1 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1D6162636465663A213F0D0A"));
        channel.sendCommand(cmdFont1);
        FrameReader resultFont1 = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdFont2 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1D41424344454647484D0D0A"));
        channel.sendCommand(cmdFont2);
        FrameReader resultFont2 = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdFont3 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1D313233343536373839300D0A"));
        channel.sendCommand(cmdFont3);
        FrameReader resultFont3 = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdUnderline = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B2D01"));
        channel.sendCommand(cmdUnderline);
        FrameReader resultUnderline = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdUnderlineText = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D"));
        channel.sendCommand(cmdUnderlineText);
        FrameReader resultUnderlineText = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdUntil = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B2D00"));
        channel.sendCommand(cmdUntil);
        FrameReader resultUntil = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdS = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B2108"));
        channel.sendCommand(cmdS);
        FrameReader resultS = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdST = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1DBCD3B4D6D7D6CCE50A0D"));
        channel.sendCommand(cmdST);
        FrameReader resultST = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdZheng = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B2100"));
        channel.sendCommand(cmdZheng);
        FrameReader resultZheng = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdBig = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1D2101"));
        channel.sendCommand(cmdBig);
        FrameReader resultBig = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdBigText = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1DB1B6B8DFD7D6CCE50A0D"));
        channel.sendCommand(cmdBigText);
        FrameReader resultBigText = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdBigText2 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1D2100"));
        channel.sendCommand(cmdBigText2);
        FrameReader resultBigText2 = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdBigText3 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1D2111"));
        channel.sendCommand(cmdBigText3);
        FrameReader resultBigText3 = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdBigText4 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D"));
        channel.sendCommand(cmdBigText4);
        FrameReader resultBigText4 = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdBigText5 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1D2100"));
        channel.sendCommand(cmdBigText5);
        FrameReader resultBigText5 = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdBigText6 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1D4201"));
        channel.sendCommand(cmdBigText6);
        FrameReader resultBigText6 = channel.receiveCommandWaitResult2(15);
        CommandFrame cmdBigText7 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D"));
        channel.sendCommand(cmdBigText7);
        FrameReader resultBigText7 = channel.receiveCommandWaitResult2(15);

        CommandFrame frame = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1D4200"));
        channel.sendCommand(frame);
        FrameReader result = channel.receiveCommandWaitResult2(15);

        // The raster rows go out after this frame's reply has been read and before the closing
        // frames below.
        sendRasterRows(channel, frame, result, bmp);

        CommandFrame cmdResetBmp = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B4000"));
        channel.sendCommand(cmdResetBmp);
        FrameReader resultResetBmp = channel.receiveCommandWaitResult2(15);

        CommandFrame cmd = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B6100"));
        channel.sendCommand(cmd);
        FrameReader resultFeed = channel.receiveCommandWaitResult2(15);

        // The same fixed 0x1D frame is sent 15 times in a row, each followed by a read of its
        // reply.
        for (int i24 = 0; i24 < 15; i24++) {
            CommandFrame printFrame2 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB"));
            channel.sendCommand(printFrame2);
            FrameReader texPrintample2 = channel.receiveCommandWaitResult2(15);
        }
        CommandFrame cmdTitle1 = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D"));
        channel.sendCommand(cmdTitle1);
        FrameReader resultTitle1 = channel.receiveCommandWaitResult2(15);

        // This closing pair matches the last two frames of printTextLines.
        CommandFrame cmdHeightDouble = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B1B6410"));
        channel.sendCommand(cmdHeightDouble);
        FrameReader resultHeightDouble = channel.receiveCommandWaitResult2(15);

        CommandFrame cmdEnd = new CommandFrame(0x50, 0xC0, 0x0A, HexUtil.hexToBytes("1B54"));
        channel.sendCommand(cmdEnd);
        FrameReader resultEnd = channel.receiveCommandWaitResult2(15);
    }

    /**
     * Sends the image as 26-byte rows: first a frame carrying the row count, then the row data in
     * chunks of 416 bytes, which is 16 rows, each chunk behind a 0x1D prefix byte.
     */
    private void sendRasterRows(ApduChannel channel, CommandFrame frame, FrameReader result, byte[] imageData) {
        // Integer division drops any partial row: 1000 bytes give 38 rows, so size is 988 and the
        // last 12 bytes are never sent.
        int size = imageData.length / 26 * 26;
        // The row count goes out as two bytes, low byte first; 38 gives 0x26 then 0x00. Only the
        // low 16 bits of the count fit, so counts above 65535 lose their high bits.
        CommandFrame cmdCut = new CommandFrame(0x50, 0xC0, 0x0A, new byte[]{0x1B, 0x1D, 0x2F, 0x1A, (byte) (size / 26), (byte) (size / 26 >> 8)});

        channel.sendCommand(cmdCut);
        FrameReader resultCut = channel.receiveCommandWaitResult2(15);

        // 分块发送图片数据（每行26字节）：每块416字节，最后一块为剩余字节
        for (int j = 0; j * 416 < size; j++) {

            // For size 988 the chunks are 416, 416 and 156 bytes: on j=2, 3*416=1248 reaches size,
            // so the rest is copied into a 157-byte array with its prefix and the method returns.
            // If size is an exact multiple of 416 the last chunk is a full one. With size 0 the
            // loop does not run and only the row-count frame is sent.
            if ((j + 1) * 416 >= size) {
                byte[] data = new byte[size - j * 416 + 1];
                data[0] = (byte) 0x1D;
                System.arraycopy(imageData, j * 416, data, 1, size - j * 416);
                CommandFrame frame1 = new CommandFrame(0x50, 0xC0, 0x0A, data);
                channel.sendCommand(frame1);
                FrameReader result1 = channel.receiveCommandWaitResult2(15);
                return;
            } else {
                byte[] data = new byte[416 + 1];
                data[0] = (byte) 0x1D;
                System.arraycopy(imageData, j * 416, data, 1, 416);
                CommandFrame frame1 = new CommandFrame(0x50, 0xC0, 0x0A, data);
                channel.sendCommand(frame1);
                FrameReader result1 = channel.receiveCommandWaitResult2(15);
            }
        }
    }

    // 文本转行
    public static String splitToLines2(String text) {
        // Wraps a single line by GBK byte width rather than character count: a line holds at most
        // 32 bytes, so 32 ASCII characters or 16 Chinese ones.
        String ret = "";
        int lineLen = 32;
        int curLen = 0;
        for (int i = 0; i < text.length(); i++) {
            String word = text.substring(i, i + 1);
            byte[] wordBytes = new byte[0];
            try {
                // If GBK encoding fails, the character keeps the empty byte array and counts as
                // zero width.
                wordBytes = word.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
            }

            // A character that would push the width past 32 starts a new line: with 31 bytes used,
            // a 2-byte character gives 33, so a newline goes before it and the count restarts at
            // 2. No newline is added at the start, and an empty input returns an empty string.
            if (curLen + wordBytes.length <= lineLen) {
                curLen += wordBytes.length;

                ret += word;
            } else {
                ret += "\n";
                ret += word;
                curLen = wordBytes.length;
            }
        }

        return ret;
    }

    public boolean isPowerOffPos() {
        return powerOffPos;
    }

    public void setPowerOffPos(boolean powerOffPos) {
        this.powerOffPos = powerOffPos;
    }

    // 文本转行
    public static String splitToLines(String text) {
        String ret = "";
        // Each input line is wrapped on its own, so existing breaks are kept and every line, the
        // last included, gets a trailing newline: "ab\ncd" becomes "ab\ncd\n". Trailing blank
        // lines are lost, since split drops trailing empty strings, while an empty input gives
        // "\n".
        String[] lines = text.split("\\n");
        for (String line : lines) {
            ret += splitToLines2(line) + "\n";
        }

        return ret;
    }
}
