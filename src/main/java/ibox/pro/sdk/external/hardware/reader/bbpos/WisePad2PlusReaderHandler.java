/*
 * Adds receipt printing to the WisePad 2 handler. printText lays the text out with
 * BitmapReceiptBuilder, asks the device to start a print and blocks on printerResponseMonitor. The
 * device then calls onRequestPrintData, which sends the rendered image wrapped in command bytes.
 * onReturnPrintResult or onError stores a PrintResult and wakes the waiter. The isOnPrint flag,
 * set only while printText waits, decides whether errors end the print or go to the base handler,
 * and it lets printer callbacks through while paused. Calls to printText share the builder, the
 * flag and the response field, so they must not overlap.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class WisePad2PlusReaderHandler extends WisePad2ReaderHandler {
    private static final String LogTag = "Wisepad2_PLUS";

    /**
     * Raw command byte sequences. onRequestPrintData uses INIT, POWER_ON and POWER_OFF, in that
     * order around the image.
     */
    private static class KeyWord {
        public static byte[] INIT = {(byte) 0x1B, (byte) 0x40};
        public static byte[] POWER_ON = {(byte) 0x1B, (byte) '=', (byte) 0x01};
        public static byte[] POWER_OFF = {(byte) 0x1B, (byte) '=', (byte) 0x02};
        public static byte[] NEW_LINE = {(byte) 10};

        public static byte[] ALIGN_LEFT = {(byte) 0x1B, (byte) 'a', (byte) 0x00};
        public static byte[] ALIGN_CENTER = {(byte) 0x1B, (byte) 'a', (byte) 0x01};
        public static byte[] ALIGN_RIGHT = {(byte) 0x1B, (byte) 'a', (byte) 0x02};

        public static byte[] EMPHASIZE_ON = {(byte) 0x1B, (byte) 'E', (byte) 0x01};
        public static byte[] EMPHASIZE_OFF = {(byte) 0x1B, (byte) 'E', (byte) 0x00};

        public static byte[] FONT_5X8 = {(byte) 0x1B, (byte) 'M', (byte) 0x00};
        public static byte[] FONT_5X12 = {(byte) 0x1B, (byte) 'M', (byte) 0x01};
        public static byte[] FONT_8X12 = {(byte) 0x1B, (byte) 'M', (byte) 0x02};
        public static byte[] FONT_10X18 = {(byte) 0x1B, (byte) 'M', (byte) 0x03};
        public static byte[] FONT_SIZE_0 = {(byte) 0x1D, (byte) '!', (byte) 0x00};
        public static byte[] FONT_SIZE_1 = {(byte) 0x1D, (byte) '!', (byte) 0x11};
        public static byte[] CHAR_SPACING_0 = {(byte) 0x1B, (byte) ' ', (byte) 0x00};
        public static byte[] CHAR_SPACING_1 = {(byte) 0x1B, (byte) ' ', (byte) 0x01};

        public static byte[] TAB = {(byte) 0x48, (byte) 0x54};
        public static byte[] SET_TABS = {(byte) 0x1B, (byte) 0x44};

    }

    /**
     * Holds the receipt for the current print. printText fills it and onRequestPrintData renders
     * it.
     */
    private BitmapReceiptBuilder textBuilder;
    /**
     * Monospace paint with an 18-pixel text size, used for all text given to printText.
     */
    private final TextPaint plainPaint;
    /**
     * Lock that printText waits on and that the result callbacks notify.
     */
    private Object printerResponseMonitor = new Object();
    /**
     * True only while printText is waiting. Callbacks use it to tell print traffic from reader
     * traffic.
     */
    private volatile boolean isOnPrint = false;
    /**
     * Null means no result has arrived yet. It is volatile because printText reads it again after
     * leaving the lock.
     */
    private volatile PaymentController.PrintResult printerResponse;

    private static WisePad2PlusReaderHandler instance = null;

    public WisePad2PlusReaderHandler(Context context, String deviceName, ReaderListener readerListener) {
        // usbMode is always false here, matching isUSBSupported.
        super(context, deviceName, readerListener, false);
        textBuilder = new BitmapReceiptBuilder();

        plainPaint = new TextPaint();
        plainPaint.setTypeface(Typeface.MONOSPACE);
        plainPaint.setTextSize(18f);
    }

    @Override
    public boolean isUSBSupported() {
        return false;
    }

    @Override
    protected String getLogTag() {
        return LogTag;
    }

    @Override
    public void onError(BBDeviceController.Error errorState, String errorMessage) {
        // Callbacks are dropped once stopped. While paused they are dropped unless a print is
        // pending, so a print started before pausing can still finish.
        if (isStopped || (isPaused && !isOnPrint)) return;
        // During a print, any device error ends the wait in printText instead of reaching the base
        // handler. TIMEOUT maps to TIMEOUT and every other error to PRINTER_ERROR.
        if (isOnPrint) {
            if (DEBUG) Log.d(getLogTag(), "onError:" + errorState);
            synchronized (printerResponseMonitor) {
                this.printerResponse = errorState == BBDeviceController.Error.TIMEOUT ? PaymentController.PrintResult.TIMEOUT :
                        PaymentController.PrintResult.PRINTER_ERROR;
                // The result is set inside the lock before notifyAll, so the woken printText finds
                // it non-null when it checks its loop condition.
                printerResponseMonitor.notifyAll();
            }
        } else {
            super.onError(errorState, errorMessage);
        }
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        // Unlike the other printer callbacks, this one is ignored whenever the reader is paused,
        // even during a print.
        if (isStopped || isPaused) return;
        super.onWaitingReprintOrPrintNext();
    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        // Results that arrive when no print is pending are dropped. SUCCESS, no paper, wrong command
        // and OVERHEAT keep their meaning; all other values become PRINTER_ERROR.
        if (isStopped || (isPaused && !isOnPrint)) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnPrinterResult (" + printResult.toString() + ")");
        if (isOnPrint) {
            synchronized (printerResponseMonitor) {
                if (printResult == BBDeviceController.PrintResult.SUCCESS) {
                    printerResponse = PaymentController.PrintResult.SUCCESS;
                } else {
                    switch (printResult) {
                        case NO_PAPER_OR_COVER_OPENED:
                            printerResponse = PaymentController.PrintResult.NO_PAPER;
                            break;
                        case WRONG_PRINTER_COMMAND:
                            printerResponse = PaymentController.PrintResult.WRONG_CMD;
                            break;
                        case OVERHEAT:
                            printerResponse = PaymentController.PrintResult.OVERHEAT;
                            break;
                        default:
                            printerResponse = PaymentController.PrintResult.PRINTER_ERROR;
                    }
                }
                printerResponseMonitor.notifyAll();
            }

        }
    }

    @Override
    public void onRequestPrintData(int index, boolean isReprint) {
        if (isStopped || (isPaused && !isOnPrint)) return;
        // The base handler sees every request, including reprints. Only a first, non-reprint
        // request while printText waits gets receipt data from this class.
        super.onRequestPrintData(index, isReprint);
        if (DEBUG) Log.d(getLogTag(), "onRequestPrintData " + index + ", " + isReprint);
        if (!isReprint && isOnPrint) {
            // The payload is INIT, POWER_ON, the image command for the rendered receipt, then
            // POWER_OFF. If a step throws, the bytes written before it are still sent.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                baos.write(KeyWord.INIT);
                baos.write(KeyWord.POWER_ON);
                // The builder must already hold the receipt here, which printText ensures by
                // filling it before startPrint.
                baos.write(BBDeviceController.getImageCommand(textBuilder.getBitmap(), 100));

                baos.write(KeyWord.POWER_OFF);
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceController.sendPrintData(baos.toByteArray());
        }
    }

    @Override
    public void onPrintDataEnd() {
        if (isStopped || (isPaused && !isOnPrint)) return;
        if (DEBUG) Log.d(getLogTag(), "onPrintDataEnd");
    }

    @Override
    public void onPrintDataCancelled() {
        if (isStopped || (isPaused && !isOnPrint)) return;
        if (DEBUG) Log.d(getLogTag(), "onPrintDataCancelled");
    }

    /**
     * Blocks the caller with no timeout of its own until onReturnPrintResult or onError sets
     * printerResponse. Returns PRINTER_ERROR at once when stopped, within half a second when the
     * reader is stopped during the wait, and also when the wait is interrupted.
     */
    public PaymentController.PrintResult printText(String text, Layout.Alignment alignment) {
        if (isStopped) return PaymentController.PrintResult.PRINTER_ERROR;
        if (DEBUG) Log.d(getLogTag(), "printText: " + text + " | " + alignment);
        // The builder is filled before the flag is set and the print is started, because
        // onRequestPrintData renders it as soon as the device asks for data.
        textBuilder.reset();
        textBuilder.addText(text, alignment, plainPaint);

        // Cleared before isOnPrint goes up, so a result left over from an earlier print cannot end
        // this wait.
        printerResponse = null;
        isOnPrint = true;
        deviceController.startPrint(1, 120);
        // Block until a printer callback reports the result
        synchronized (printerResponseMonitor) {
            // The condition is checked again after every wake-up, whether the thread was notified,
            // timed out or woke spuriously. The loop ends on a result or a stop.
            while (printerResponse == null && !isStopped) {
                try {
                    printerResponseMonitor.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // Once cleared, late print results are dropped and late errors go to the base handler.
        isOnPrint = false;
        return printerResponse == null ? PaymentController.PrintResult.PRINTER_ERROR : printerResponse;
    }

    /**
     * Stacks text blocks and images top to bottom into one bitmap of fixed width. Its height is
     * the sum of the item heights.
     */
    private static class BitmapReceiptBuilder {
        protected enum Type {
            Text, Image
        };
        public enum TextAlignment {
            ALIGN_NORMAL, ALIGN_CENTER, ALIGN_OPPOSITE
        };

        private class Data {
            public Type type;
            public Bitmap image;
            public StaticLayout textLayout;
        }

        class TextProperties {
            public String typeFace;
            public int textSize;
            public TextProperties(String typeFace, int textSize) {
                this.typeFace = typeFace;
                this.textSize = textSize;
            }
        }

        /**
         * Static, so every builder lays text out and sizes its bitmap at this same width.
         */
        protected static int totalWidth = 384;  // pixels
        protected ArrayList <Data> dataList;
        /**
         * Running sum of item heights, kept in step by each add. getBitmap uses it as the bitmap
         * height.
         */
        protected int totalHeight = 0; // pixels

        public BitmapReceiptBuilder() {
            reset();
        }

        public void reset() {
            // A new list replaces the old one and the height returns to zero, so the next bitmap
            // holds only items added after this call.
            dataList = new ArrayList<Data>();
            totalHeight = 0;
        }

        public void addImage (String imageBase64) {
            // The string is Base64-decoded with NO_WRAP, and the resulting bytes are decoded into
            // a Bitmap.
            byte[] imageData = Base64.decode(imageBase64, Base64.NO_WRAP);
            Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            addImage(bmp);
        }

        public void addImage (Bitmap image) {
            Data data = new Data();
            data.type = Type.Image;
            data.image = image;
            dataList.add(data);
            totalHeight += image.getHeight();
        }

        public void addText(String text, TextAlignment alignment, TextProperties textProperties) {
            TextPaint myTextPaint = new TextPaint();
            myTextPaint.setTypeface(
                    Typeface.create(textProperties.typeFace, Typeface.NORMAL));
            myTextPaint.setTextSize(textProperties.textSize);


            // Maps the builder's own alignment to Layout.Alignment, keeping ALIGN_NORMAL when no
            // branch matches.
            Layout.Alignment textAlignment = Layout.Alignment.ALIGN_NORMAL;
            if (alignment.equals(TextAlignment.ALIGN_NORMAL)) {
                textAlignment = Layout.Alignment.ALIGN_NORMAL;
            } else if (alignment.equals(TextAlignment.ALIGN_CENTER)) {
                textAlignment = Layout.Alignment.ALIGN_CENTER;
            } else if (alignment.equals(TextAlignment.ALIGN_OPPOSITE)) {
                textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            }

            addText(text, textAlignment, myTextPaint);
        }

        public void addText(String text, Layout.Alignment alignment, TextPaint paint) {
            Data data = new Data();
            data.type = Type.Text;
            // Text wraps at totalWidth with a line spacing multiplier of 1, plus one extra pixel
            // per line and no font padding. The layout's full height is added to totalHeight.
            data.textLayout = new StaticLayout(text, paint, totalWidth, alignment, 1.f, 1.f, false);
            dataList.add(data);
            totalHeight += data.textLayout.getHeight();
        }

        public Bitmap getBitmap() {

            Bitmap img = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(img);

            // Each item is drawn at the canvas origin, and then the canvas moves down by that
            // item's height. For example, a 40-pixel text followed by a 100-pixel image puts the
            // image at y = 40 in a 140-pixel-tall bitmap.
            int height = 0;
            for (Data data : dataList) {
                if (data.type.equals(Type.Text)) {
                    data.textLayout.draw(canvas);
                    height = data.textLayout.getHeight();
                } else if (data.type.equals(Type.Image)) {
                    canvas.drawBitmap(data.image, 0, 0, (Paint) null);
                    height = data.image.getHeight();
                }

                canvas.translate(0, height);
            }

            return img;

        }
    }
}
