/*
 * Stand-in for a reader with a built-in thermal printer: the card reader of ReaderStandIn, plus
 * the two printer paths the SDK drives.
 *   0x50/0xC0  the K7 printer: the data is a printer control sequence. 1B 53 starts a job,
 *              1B 1B 33 n sets the line spacing, 1D + GBK bytes prints one line of text,
 *              1B 1D 2F w h_lo h_hi announces h bitmap rows of w bytes that follow as 1D + rows
 *              (one or several rows a frame),
 *              1B 1B 64 n feeds paper, 1B 54 ends the job. The answer's second data byte is the
 *              printer status: 0x10 when the paper is out, else 0x00.
 *   0x20/0x0D  print through the reader: type 01 + width(2) + height(2) + bitmap prints an image
 *              chunk, type 02 asks for the state. The answer echoes the type, then status 00 and
 *              (type 01) the printer state: 00 normal, 02 no paper. An image chunk is answered
 *              with the result code set by setImageResult (00 unless set).
 *   0x41/0x40  signature pad: answers with the bitmap the cardholder drew (setSignature), or
 *              result 01 while nothing has been drawn.
 *   0x11/0x30  device information for the fingerprint facade: length-prefixed bootloader,
 *              firmware and hardware versions, battery (mV), charging, USB, track 1-3 support.
 * What was printed is kept: the text lines and the number of bitmap bytes.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses each request frame in answer, taking the command from bytes 4 and 5 and a big-endian data
 * length from bytes 7 and 8, clipped to the frame length minus 10 and copied from byte 9; frames
 * under 10 bytes or with no matching command go to ReaderStandIn.answer. The text lines, bitmap
 * count and job count are changed and read only under the instance lock, while the paper,
 * signature and image-result settings are volatile so another thread can set them.
 */
public class PrinterStandIn extends ReaderStandIn {

    private static final Charset GBK = Charset.forName("GBK");

    private final List<String> lines = new ArrayList<>();
    private volatile boolean paper = true;
    private int bitmapBytesLeft = 0;
    private int bitmapBytes = 0;
    private int jobs = 0;
    private volatile byte[] signature;
    private volatile int imageResult = 0;

    public PrinterStandIn(InputStream in, OutputStream out) {
        super(in, out);
    }

    public void setPaper(boolean paper) {
        this.paper = paper;
    }

    /** The result code of the answer to an image chunk (0: printed). */
    public void setImageResult(int result) {
        imageResult = result;
    }

    /** The 1-bit bitmap the cardholder draws on the pad. */
    public void setSignature(byte[] bitmap) {
        signature = bitmap;
    }

    public synchronized List<String> getLines() {
        return new ArrayList<>(lines);
    }

    public synchronized int getBitmapBytes() {
        return bitmapBytes;
    }

    /** Jobs ended with 1B 54. */
    public synchronized int getJobs() {
        return jobs;
    }

    @Override
    synchronized byte[] answer(byte[] frame) {
        if (frame.length < 10) {
            return super.answer(frame);
        }
        int code = frame[4] & 0xFF, sub = frame[5] & 0xFF;
        int dataLen = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
        byte[] data = new byte[Math.max(0, Math.min(dataLen, frame.length - 10))];
        System.arraycopy(frame, 9, data, 0, data.length);
        if (code == 0x50 && sub == 0xC0) {
            printerSequence(data);
            return reply(code, sub, 0, new byte[]{0x00, (byte) (paper ? 0x00 : 0x10)});
        }
        if (code == 0x20 && sub == 0x0D && data.length > 0) {
            int type = data[0] & 0xFF;
            if (type == 1 && data.length >= 5) {
                if (imageResult != 0) {
                    return reply(code, sub, imageResult, new byte[]{0x01});
                }
                if (paper) {
                    bitmapBytes += data.length - 5;
                }
                return reply(code, sub, 0, new byte[]{0x01, 0x00, (byte) (paper ? 0x00 : 0x02)});
            }
            if (type == 2) {
                return reply(code, sub, 0, new byte[]{0x02, 0x00});
            }
        }
        if (code == 0x11 && sub == 0x30) {
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            for (String v : new String[]{"1.0", "2.1.0", "D20"}) {
                o.write(v.length());
                o.write(v.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, v.length());
            }
            o.write(new byte[]{2, 0x0F, (byte) 0xA0, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1}, 0, 13);
            return reply(code, sub, 0, o.toByteArray());
        }
        if (code == 0x41 && sub == 0x40) {
            byte[] drawn = signature;
            return drawn == null ? reply(code, sub, 1, new byte[0]) : reply(code, sub, 0, drawn);
        }
        return super.answer(frame);
    }

    private void printerSequence(byte[] d) {
        if (!paper || d.length == 0) {
            return;
        }
        if ((d[0] & 0xFF) == 0x1D) {
            if (bitmapBytesLeft > 0) {
                bitmapBytesLeft -= d.length - 1;
                bitmapBytes += d.length - 1;
            } else {
                lines.add(new String(d, 1, d.length - 1, GBK));
            }
        } else if (d.length >= 6 && (d[0] & 0xFF) == 0x1B && (d[1] & 0xFF) == 0x1D && (d[2] & 0xFF) == 0x2F) {
            bitmapBytesLeft = (d[3] & 0xFF) * ((d[4] & 0xFF) | ((d[5] & 0xFF) << 8));
        } else if (d.length == 2 && (d[0] & 0xFF) == 0x1B && (d[1] & 0xFF) == 0x54) {
            jobs++;
        }
    }
}
