/*
 * A printer-equipped WisePad 2 driver that adds printing on top of the WisePad2 payment flow: text
 * is drawn into a bitmap and sent to the device as one image. printText blocks its caller while
 * the device runs the print through callbacks. onRequestPrintData supplies the bytes, and
 * onReturnPrintResult or onError store a mapped PrintResult and wake the waiting thread through
 * printerResponseMonitor. The shared isOnPrint flag sends errors to the print path and keeps print
 * callbacks working while the reader is paused.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;

import ibox.pro.sdk.external.PaymentController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import ru.valvovo.hardware.reader.ReaderListener;

public class WisePad2PlusReaderHandler extends WisePad2ReaderHandler {
    private static final String LogTag = "Wisepad2_PLUS";

    private static WisePad2PlusReaderHandler instance;

    @Override
    public boolean isUSBSupported() {
        return false;
    }

    /**
     * Raw command byte sequences; onRequestPrintData puts INIT and POWER_ON before the image and
     * POWER_OFF after it.
     */
    private static class KeyWord {
        public static byte[] INIT = {0x1B, 0x40};
        public static byte[] POWER_ON = {0x1B, 0x3D, 0x01};
        public static byte[] POWER_OFF = {0x1B, 0x3D, 0x02};

        public static byte[] NEW_LINE = {0x0A};
        public static byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        public static byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        public static byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
        public static byte[] EMPHASIZE_ON = {0x1B, 0x45, 0x01};
        public static byte[] EMPHASIZE_OFF = {0x1B, 0x45, 0x00};
        public static byte[] FONT_5X8 = {0x1B, 0x4D, 0x00};
        public static byte[] FONT_5X12 = {0x1B, 0x4D, 0x01};
        public static byte[] FONT_8X12 = {0x1B, 0x4D, 0x02};
        public static byte[] FONT_10X18 = {0x1B, 0x4D, 0x03};
        public static byte[] FONT_SIZE_0 = {0x1D, 0x21, 0x00};
        public static byte[] FONT_SIZE_1 = {0x1D, 0x21, 0x11};
        public static byte[] CHAR_SPACING_0 = {0x1B, 0x20, 0x00};
        public static byte[] CHAR_SPACING_1 = {0x1B, 0x20, 0x01};
        public static byte[] TAB = {0x48, 0x54};
        public static byte[] SET_TABS = {0x1B, 0x44};
    }

    public WisePad2PlusReaderHandler(Context context,  String btMAC, ReaderListener readerListener) {
        // Passes false for isUSB, which matches isUSBSupported returning false.
        super(context, btMAC, readerListener, false);

        plainPaint = new TextPaint();
        plainPaint.setTypeface(Typeface.MONOSPACE);
        plainPaint.setTextSize(18);
    }

    @Override
    protected String getLogTag() {
        return LogTag;
    }

    //*****************************************************
    // PRINT
    //*****************************************************
    @Override
    public void onError(BBDeviceController.Error error, String s) {
        // Since && binds tighter than ||, this drops the call when stopped, or when paused with no
        // print running; during a print it still goes through while paused.
        if(isStopped || isPaused && !isOnPrint)
            return;

        // During a print, an error ends the wait in printText: TIMEOUT becomes PrintResult.TIMEOUT
        // and any other error becomes PRINTER_ERROR. Outside a print, the base handler receives
        // the error.
        if (isOnPrint) {
            if(DEBUG) Log.d(getLogTag(), "onError:" + error);
            synchronized (printerResponseMonitor) {
                printerResponse = error == BBDeviceController.Error.TIMEOUT ? PaymentController.PrintResult.TIMEOUT : PaymentController.PrintResult.PRINTER_ERROR;
                printerResponseMonitor.notifyAll();
            }
        } else
            super.onError(error,s);
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        // Unlike the other print callbacks, this one is dropped whenever the reader is paused,
        // even in the middle of a print.
        if(isStopped || isPaused)
            return;

        super.onWaitingReprintOrPrintNext();
    }


    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        if(isStopped || isPaused && !isOnPrint)
            return;

        if(DEBUG) Log.d(getLogTag(), "onReturnPrinterResult (" + printResult.toString() + ")");
        // A result that arrives with no print running is only logged.
        if(isOnPrint) {
            synchronized (printerResponseMonitor) {
                // SUCCESS, NO_PAPER, WRONG_CMD and OVERHEAT map to the PaymentController result of
                // the same name; ERROR, CANCELLED and any other value become PRINTER_ERROR.
                if (printResult == BBDeviceController.PrintResult.SUCCESS) {
                    printerResponse = PaymentController.PrintResult.SUCCESS;
                } else {
                    switch (printResult) {
                        case NO_PAPER:
                            printerResponse = PaymentController.PrintResult.NO_PAPER;
                            break;
                        case WRONG_CMD:
                            printerResponse = PaymentController.PrintResult.WRONG_CMD;
                            break;
                        case OVERHEAT:
                            printerResponse = PaymentController.PrintResult.OVERHEAT;
                            break;
                        case ERROR:
                        case CANCELLED:
                        default:
                            printerResponse = PaymentController.PrintResult.PRINTER_ERROR;
                    }
                }
                // Wakes printText at once instead of leaving it to sit out the rest of its 500 ms
                // wait slice.
                printerResponseMonitor.notifyAll();
            }
        }
    }

    @Override
    public void onRequestPrintData(int i, boolean b) {
        if(isStopped || isPaused && !isOnPrint)
            return;

        super.onRequestPrintData(i, b);
        if(DEBUG)
            Log.d(getLogTag(), "onRequestPrintData " + i + ", " + b);
        // When b is false and a print is running, the whole receipt goes out as one image. If a
        // write throws, the bytes written up to that point are still sent.
        if (!b && isOnPrint) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    baos.write(KeyWord.INIT);
                    baos.write(KeyWord.POWER_ON);
                    // getBitmap draws every block added since the last reset, so printText must
                    // reset and add its text before the device asks for data.
                    baos.write(BBDeviceController.getImageCommand(textBuilder.getBitmap(),100));
                    baos.write(KeyWord.POWER_OFF);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.deviceController.sendPrintData(baos.toByteArray());

        }
    }

    @Override
    public void onPrintDataEnd() {
        if(isStopped || isPaused && !isOnPrint)
            return;

        if(DEBUG)
            Log.d(getLogTag(), "onPrintDataEnd");

    }

    @Override
    public void onPrintDataCancelled() {
        if(isStopped || isPaused && !isOnPrint)
            return;

        if(DEBUG)
            Log.d(getLogTag(), "onPrintDataCancelled");
    }

    private BitmapReceiptBuilder textBuilder = new BitmapReceiptBuilder();
    private final TextPaint plainPaint;

    private Object printerResponseMonitor = new Object();
    /**
     * volatile because printText sets it on one thread and the device callbacks read it on
     * another.
     */
    private volatile boolean isOnPrint = false;
    private volatile PaymentController.PrintResult printerResponse;

    public PaymentController.PrintResult printText(String text, Layout.Alignment alignment) {
        // A stopped reader gets PRINTER_ERROR straight away and the device is never contacted.
        if (isStopped)
            return PaymentController.PrintResult.PRINTER_ERROR;

        if (DEBUG) Log.d(getLogTag(), "printText: " + text + " | " + alignment);
        textBuilder.reset();
        textBuilder.addText(text, alignment, plainPaint);
        // Cleared before isOnPrint is raised, so a result left over from an earlier print cannot
        // end this wait early.
        printerResponse = null;
        isOnPrint = true;
        // The flag is already set here, so callbacks that fire right after startPrint take the
        // print path.
        deviceController.startPrint(1, 120);
        synchronized (printerResponseMonitor) {
            // Loops to survive spurious wakeups; an interrupt or a stopped reader ends the wait,
            // and a still-null response is reported as PRINTER_ERROR.
            while (true) {
                if (printerResponse != null || isStopped) {
                    break;
                } else {
                    try {
                        printerResponseMonitor.wait(500);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
        }
        // Lowered before returning, so later errors go back to the base handler.
        isOnPrint = false;
        // Example: a stopped reader, or an interrupt with no reply, gives PRINTER_ERROR; a
        // NO_PAPER reply gives NO_PAPER.
        return printerResponse == null ? PaymentController.PrintResult.PRINTER_ERROR : printerResponse;
    }


    /**
     * Stacks text and image blocks from top to bottom on a 384-pixel-wide canvas. totalHeight adds
     * up each block's height, so getBitmap can size the bitmap before drawing.
     */
    private static class BitmapReceiptBuilder{
        public BitmapReceiptBuilder() {
            reset();
        }

        public void reset() {
            dataList = new ArrayList<>();
            totalHeight = 0;
        }

        protected static int totalWidth = 384;

        protected int totalHeight=0;

        protected ArrayList<Data> dataList;

        protected enum Type {Text, Image}

        public enum TextAlignment { ALIGN_NORMAL, ALIGN_CENTER, ALIGN_OPPOSITE }

        class TextProperties {
            public TextProperties(String typeFace, int textSize) {
                this.typeFace = typeFace;
                this.textSize = textSize;
            }
            public String typeFace;
            public int textSize;
        }

        public void addImage(String image)
        {
            byte[] imageAsBytes= Base64.decode(image, Base64.NO_WRAP);
            Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            addImage(bmp);
        }

        public void addImage(Bitmap image)
        {
            Data data = new Data();
            data.type = Type.Image;
            data.image = image;
            dataList.add(data);
            // The image's full height is added; images are drawn at their own size and are not
            // scaled to 384.
            totalHeight+=data.image.getHeight();
        }

        /**
         * Maps the builder's own alignment enum onto Layout.Alignment and builds a new paint from
         * the typeface name and size, then hands off to the other addText.
         */
        public void addText(String Text, TextAlignment alignment, TextProperties textProperties)
        {
            TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(Typeface.create(textProperties.typeFace, Typeface.NORMAL));
            textPaint.setTextSize(textProperties.textSize);
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
            if(alignment.equals(TextAlignment.ALIGN_NORMAL))
                align = Layout.Alignment.ALIGN_NORMAL;
            else if(alignment.equals(TextAlignment.ALIGN_CENTER))
                align = Layout.Alignment.ALIGN_CENTER;
            else if(alignment.equals(TextAlignment.ALIGN_OPPOSITE))
                align = Layout.Alignment.ALIGN_OPPOSITE;
            addText(Text,align,textPaint);
        }

        public void addText(String Text, Layout.Alignment alignment, TextPaint textPaint)
        {
            Data data = new Data();
            data.type = Type.Text;
            // Text wraps at the 384-pixel width, so a long line adds rows and height instead of
            // running off the edge.
            data.textLayout = new StaticLayout(Text,textPaint, totalWidth,
                    alignment, 1.0f, 1.0f, false);
            dataList.add(data);
            totalHeight+=data.textLayout.getHeight();
        }

        public Bitmap getBitmap()
        {
            // Example: a text block 40 pixels high followed by an image 100 pixels high gives a
            // 384 by 140 bitmap.
            Bitmap img = Bitmap.createBitmap(totalWidth,totalHeight, Bitmap.Config.ARGB_8888);
            //Create a new image bitmap and attach a brand new canvas to it
            Canvas tempCanvas = new Canvas(img);
            //Draw the image bitmap into the cavas

            int heightXY=0;
            // Each block is drawn at the canvas origin, then the canvas moves down by that block's
            // height; in the example above, the image starts at y = 40.
            for(Data data : dataList) {
                if(data.type.equals(Type.Text)){
                    data.textLayout.draw(tempCanvas);
                    heightXY = data.textLayout.getHeight();
                }
                else if(data.type.equals(Type.Image)){
                    tempCanvas.drawBitmap(data.image, 0, 0, null);
                    heightXY = data.image.getHeight();
                }

                tempCanvas.translate(0,heightXY);
            }

            return img;
        }

        private class Data{
            public Type type;
            public Bitmap image;
            public StaticLayout textLayout;
        }
    }
}
