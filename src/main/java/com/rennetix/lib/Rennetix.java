/*
 * Keeps one shared instance that holds the call's settings and starts each call with either a
 * sign-in handshake or the card reader. Every server answer is turned into ResultData. initialise
 * and processTransaction record the waiting post with setDefaultPost before the handshake.
 * onSuccess then sees the sign-in answer and runs that post; the SALE post runs by opening the
 * card reader. Result texts come from a static code table that setMap fills. A nested view records
 * a signature and stores it as PNG bytes.
 */
package com.rennetix.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The library's controller as MosCallback drives it: keeps the call's fields, signs in first when
 * needed and then runs the call that was waiting, and hands every server answer to the host's
 * TransactionResult as ResultData.
 */
public class Rennetix extends Controller implements MosResponseListener, OnAutoLockScreen {

    /**
     * Static, so every caller uses the preferences of the last constructed instance; the
     * constructor reassigns it.
     */
    protected static SharedPreferences sharedpreferences;
    /**
     * Maps a result code to its message text and is shared by all instances. getHashmap gives null
     * for a code until setMap has put it.
     */
    private static final HashMap<String, String> hashmap = new HashMap<>();
    /**
     * The single instance that getInstance hands out; it is also stored in Controller's instance
     * field.
     */
    static Rennetix rennetix;

    private String chequeNo;
    private String orderId;

    /**
     * Opens the MyPREFERENCES store in private mode and passes this object to SuccListener.
     */
    protected Rennetix(Context context) {
        super(context);
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SuccListener(this);
    }

    /**
     * Creates the instance on the first call only. Later calls return it and ignore the context
     * they pass.
     */
    public static Rennetix getInstance(Context context) {
        if (rennetix == null) {
            rennetix = new Rennetix(context);
            instance = rennetix;
        }
        return rennetix;
    }

    public static String getHashmap(String code) {
        return hashmap.get(code);
    }

    /**
     * Fills the table of result messages.
     */
    protected void setMap() {
        hashmap.put("MD01", "Success");
        hashmap.put("MD02", "Please give the user name of the reader for usb mode");
        hashmap.put("MD03", "Please enter valid user ID or pin");
        hashmap.put("MD15", "More than one reader is paired. Please keep only one paired");
        hashmap.put("MD16", "No reader is paired");
        hashmap.put("MD17", "No internet connection");
        hashmap.put("MD18", "Card could not be read");
        hashmap.put("MD19", "Unable to connect to the reader");
        hashmap.put("MD20", "Session expired");
        hashmap.put("MD21", "Please change your pin");
        hashmap.put("MD22", "Request failed");
        hashmap.put("MD23", "Transaction declined");
    }

    protected void initialiseFields(String requestType, String customerMobile, String appKey, boolean invoiceCheck, String customerEmail, String merchantRef1, String commMode, String invoiceDate, String cashbackAmount) {
        setCustomerMobile(customerMobile);
        setInvoiceCheck(invoiceCheck);
        setCustomerEmail(customerEmail);
        setMerchantRef1(merchantRef1);
        setCommunicationMode(commMode);
        setInvoiceDate(invoiceDate);
        setCashbackAmount(cashbackAmount);
    }

    /**
     * The credentials and the TransactionResult are stored before the connectivity check, so the
     * MD17 result has a receiver. Setting SIGN_IN as the default post marks that no other post
     * waits, so onSuccess reports the sign-in answer itself instead of resuming a post.
     */
    protected void initialise(String id, String pwd, TransactionResult tr) {
        setUserName(id);
        setPin(pwd);
        setTransactionResult(tr);
        setDefaultPost(ConnectionManager.PostType.SIGN_IN);
        if (!isConnected()) {
            setObjectOfResultData(false, "MD17", getHashmap("MD17"), "", "", null);
            return;
        }
        checkHandShake();
    }

    /**
     * The user signed in last, as doLogin keeps it.
     */
    @Override
    protected String getStringFromSharedpreferences() {
        // Gives the empty string when no user name has been stored yet.
        return sharedpreferences.getString("name", "");
    }

    protected void clearSharedPreferences() {
        // commit writes synchronously and returns only after the store is written, unlike the
        // apply used in onAutoLock.
        sharedpreferences.edit().clear().commit();
    }

    /**
     * Records SALE as the waiting post, the order id as both invoice number and orderId, the
     * shipper id as description, and the amount as two-decimal text. The reader opens at once only
     * when isKeyAvailable is true and loginStatus is false. Otherwise checkHandShake runs first,
     * and its sign-in answer makes onSuccess open the reader, because SALE is the default post.
     */
    protected void processTransaction(String orderId, Double paymentAmount, Double orderAmount, String shipperId) {
        setDefaultPost(ConnectionManager.PostType.SALE);
        this.orderId = orderId;
        setInvoiceNumber(orderId);
        setDescription(shipperId);
        setAmount(format(paymentAmount));
        if (isKeyAvailable() && !loginStatus()) {
            startCardReader();
        } else {
            checkHandShake();
        }
    }

    /**
     * Opens the reader named by the user name: a paired Bluetooth reader, or the USB reader.
     */
    private void startCardReader() {
        // equalsIgnoreCase makes "USB" match too, while a null mode does not match and falls
        // through to Bluetooth. The USB reader is opened through listItemClick with no device.
        if ("usb".equalsIgnoreCase(getCommunicationMode())) {
            listItemClick(null);
            return;
        }
        // Picks the bonded device whose name equals the user name exactly, case included. The
        // first match in the set's iteration order wins and ends the search, and unnamed devices
        // are skipped.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getName() != null && device.getName().equals(getUserName())) {
                listItemClick(device);
                return;
            }
        }
        // Reached only when no bonded device carries that name.
        setObjectOfResultData(false, "MD16", getHashmap("MD16"), "", "", null);
    }

    protected void setPaymentAmount(Double paymentAmount) {
        // format would render a null Double as the text "null", so null is passed on as null. A
        // value of 12.5 becomes "12.50".
        setAmount(paymentAmount == null ? null : format(paymentAmount));
    }

    protected void setName(String name) {
        // The same name fills both the cash field and the cheque field.
        setNameCash(name);
        setNameCheque(name);
    }

    protected void setChequeNo(String chequeNo) {
        this.chequeNo = chequeNo;
    }

    protected String getChequeNo() {
        return chequeNo;
    }

    protected void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    protected String getOrderId() {
        return orderId;
    }

    protected void setTipAmount(Double tipAmount) {
        // Delegates to the String overload, so the tip reaches Controller as two-decimal text; 3.5
        // becomes "3.50".
        setTipAmount(format(tipAmount));
    }

    protected void setNoOfTransactions(String noOfTransactions) {
        // The count is kept in Controller's id field.
        setId(noOfTransactions);
    }

    /**
     * Each of these methods runs one post through Controller's handleTransaction, with the
     * PostType the method names. None of them sets the default post, so a sign-in answer that
     * arrives meanwhile resumes whatever setDefaultPost last recorded.
     */
    protected void doChequeCash(ConnectionManager.PostType type, Double paymentAmount, String name, String chequeNo, String orderId) {
        handleTransaction(type);
    }

    protected void getMetaData(String invoiceNo) {
        handleTransaction(ConnectionManager.PostType.RECEIPT);
    }

    protected void addTipAmount(Double tipAmount, Long transactionId) {
        handleTransaction(ConnectionManager.PostType.TIP);
    }

    protected void getTransactionHistory(String noOfTransactions) {
        handleTransaction(ConnectionManager.PostType.HISTORY);
    }

    protected void doVoid(String tid) {
        handleTransaction(ConnectionManager.PostType.VOID);
    }

    protected void getTransactionReceipt(String tid) {
        handleTransaction(ConnectionManager.PostType.TRANSACTION_RECEIPT);
    }

    protected void doSettlement() {
        handleTransaction(ConnectionManager.PostType.SETTLEMENT);
    }

    protected void sendSMS(Long transactionId, String phoneNumber) {
        handleTransaction(ConnectionManager.PostType.SMS);
    }

    /**
     * Offers the account types to choose from; the host answers through the dialog listener.
     */
    protected void createList(List<String> accounts) {
        // With no list given, the three default types are offered. The command is
        // "accountSelection:" followed by the list's toString, for example
        // "accountSelection:[saving, current, checking]".
        if (accounts == null) {
            accounts = Arrays.asList("saving", "current", "checking");
        }
        setCommand("accountSelection:" + accounts);
    }

    /**
     * Puts a signature pad into the layout; each finished stroke stores the drawing as PNG.
     */
    protected void initializeSignatureView(FrameLayout signatureLayout, String drawPenColor, String drawBackgroundColor) {
        // Earlier child views, such as a previous pad, are removed so that one pad gets the
        // touches. Color.parseColor accepts forms such as "#RRGGBB" or a colour name and throws
        // IllegalArgumentException for anything else.
        signatureLayout.removeAllViews();
        signatureLayout.addView(new SignatureView(signatureLayout.getContext(), Color.parseColor(drawPenColor), Color.parseColor(drawBackgroundColor)));
    }

    @Override
    public void onSuccess(JSONObject response, ConnectionManager.PostType postType) {
        // A sign-in answer that arrives while another post waits is not reported. The waiting post
        // runs instead: SALE through the card reader, any other type through handleTransaction.
        // Only answers that resume nothing reach the report below.
        if (postType == ConnectionManager.PostType.SIGN_IN && getDefaultPost() != null && getDefaultPost() != ConnectionManager.PostType.SIGN_IN) {
            if (getDefaultPost() == ConnectionManager.PostType.SALE) {
                startCardReader();
            } else {
                handleTransaction(getDefaultPost());
            }
            return;
        }
        // For SALE the amount is the one this controller formatted; other posts take it from the
        // answer's "amount" field.
        String amount = postType == ConnectionManager.PostType.SALE ? getAmount() : getJsonValue(response, "amount");
        setObjectOfResultData(true, "MD01", getJsonValue(response, "message"), getTransactionId(), amount, response);
    }

    @Override
    public void onFailure(JSONObject response, ConnectionManager.PostType postType) {
        // The failure code depends on the post: SI gives MD20, SIGN_IN gives MD03, and any other
        // post gives MD22. The server's "message" is used when present; a null answer, or one
        // without a message, falls back to the table text. For example, a failed SIGN_IN with no
        // body reports "Please enter valid user ID or pin".
        String code = postType == ConnectionManager.PostType.SI ? "MD20" : postType == ConnectionManager.PostType.SIGN_IN ? "MD03" : "MD22";
        String reason = response != null && response.has("message") ? getJsonValue(response, "message") : getHashmap(code);
        setObjectOfResultData(false, code, reason, getTransactionId(), getAmount(), response);
    }

    /**
     * Locks the session: the next call signs in again.
     */
    @Override
    public void onAutoLock() {
        // Only the "time" entry is removed, so the stored user name stays. apply returns at once
        // and writes in the background.
        super.sharedpreferences.edit().remove("time").apply();
    }

    private static String format(Double amount) {
        // Locale.US keeps the decimal separator a dot whatever the device locale, where a German
        // locale would give "12,50". %.2f always gives two decimals, so 7 becomes "7.00".
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * A single Path collects every stroke, so each stored PNG holds all strokes drawn since the
     * pad was created, not only the last one.
     */
    private class SignatureView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int background;

        SignatureView(Context context, int penColor, int background) {
            super(context);
            this.background = background;
            paint.setColor(penColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The background is filled on every draw, so it is part of the PNG as well.
            canvas.drawColor(background);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                // ACTION_DOWN starts a new sub-path at the touch point. Returning true for it is
                // what lets the view receive the MOVE and UP events that follow.
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    // createBitmap rejects a zero width or height, so a view not yet laid out
                    // still gets a 1×1 bitmap. draw runs onDraw into that canvas, and the quality
                    // argument is ignored because PNG is lossless.
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
                    draw(new Canvas(bitmap));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    setSignatureByteArray(png.toByteArray());
                    break;
                default:
                    // Other actions, such as ACTION_CANCEL, are not consumed and cause no redraw.
                    return false;
            }
            // Schedules onDraw so the new segment shows.
            invalidate();
            return true;
        }
    }
}
