/*
 * Implements TransactionCallback by forwarding each request to the shared Rennetix instance after
 * a common gate. Most request methods first record the post type and parameters on Rennetix. They
 * then stop with result code MD17 when not connected. After that they call
 * checkLoggedInUserStatus, which resolves a user name and either lets the request run or starts a
 * handshake, login check or login instead. Results are reported through setObjectOfResultData, so
 * the methods returning ResultData or String always return null.
 */
package com.rennetix.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.Set;

public class MosCallback implements TransactionCallback {

    Context context;
    ResultData result = new ResultData();
    String userName;
    String password;
    String communicationMode;
    /**
     * Static, so all MosCallback objects share it; each constructor reassigns it from
     * Rennetix.getInstance.
     */
    static Rennetix rennetix;
    private boolean UserMatchSatus;

    public MosCallback(Context context) {
        this.context = context;
        rennetix = Rennetix.getInstance(context);
    }

    public void initialiseFields(String requestType, String customerMobile, String appKey, boolean invoiceCheck, String customerEmail, String merchantRef1, String commMode, String invoiceDate, String cashbackAmount) {
        rennetix.initialiseFields(requestType, customerMobile, appKey, invoiceCheck, customerEmail, merchantRef1, commMode, invoiceDate, cashbackAmount);
    }

    /**
     * The context, map and result listener are registered before rennetix.initialise runs; the id
     * is passed through without being kept here.
     */
    @Override
    public void initialise(String id, String pwd, TransactionResult tr) {
        rennetix.setActiveActivity(context);
        rennetix.setMap();
        rennetix.resultSuccListener(tr);
        password = pwd;
        rennetix.initialise(id, password, tr);
    }

    /**
     * Unlike the other requests, this one needs only a resolved user name, not
     * checkLoggedInUserStatus. If that name differs from the one in shared preferences, the
     * preferences are cleared and the new name is saved before the transaction runs.
     */
    @Override
    public ResultData processTransaction(String orderId, Double paymentAmount, Double orderAmount, String shipperId) {

        userName = rennetix.getUserName();
        communicationMode = rennetix.getCommunicationMode();
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return null;
        }
        if (setUserName()) {
            if (userName.equals(rennetix.getStringFromSharedpreferences())) {
                rennetix.processTransaction(orderId, paymentAmount, orderAmount, shipperId);
            } else {
                // The PIN is read before clearing and written back afterwards, so a user switch
                // keeps it while other stored values are dropped.
                String pin = rennetix.getPin();
                rennetix.clearSharedPreferences();
                rennetix.setPin(pin);
                rennetix.setUserName(userName);
                rennetix.processTransaction(orderId, paymentAmount, orderAmount, shipperId);
            }
        }
        return null;
    }

    /**
     * Parameters are stored on Rennetix before the connection check, so they are set even when the
     * request is refused.
     */
    public void doChequeCash(ConnectionManager.PostType type, Double paymentAmount, String name, String chequeNo, String orderId) {
        rennetix.setDefaultPost(type);
        rennetix.setPaymentAmount(paymentAmount);
        rennetix.setName(name);
        rennetix.setChequeNo(chequeNo);
        rennetix.setOrderId(orderId);
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return;
        }

        if (checkLoggedInUserStatus()) {
            rennetix.doChequeCash(type, paymentAmount, name, chequeNo, orderId);
        }
    }

    /**
     * Returns true at once when a name is already set. Otherwise USB mode fails with MD02, and
     * other modes look at bonded EMV Bluetooth devices: more than one gives MD15, none gives MD16,
     * and exactly one supplies the name. For example, a single bonded device named X makes X the
     * user name and returns true.
     */
    private boolean setUserName() {
        userName = rennetix.getUserName();
        communicationMode = rennetix.getCommunicationMode();
        if (userName == null || userName.equals("")) {
            if (communicationMode.equals("usb")) {
                rennetix.setObjectOfResultData(false, "MD02", Rennetix.getHashmap("MD02"), "", "", null);
                return false;
            } else {
                Set<BluetoothDevice> deviceList = rennetix.getBondedEMVDevices();
                TRACE.i("=====" + deviceList.size());
                if (deviceList.size() > 1) {
                    rennetix.setObjectOfResultData(false, "MD15", Rennetix.getHashmap("MD15"), "", "", null);
                    return false;
                } else if (deviceList.size() == 1) {
                    // A Set has no index, so it is copied to an array to take its only element.
                    userName = ((BluetoothDevice) deviceList.toArray()[0]).getName();
                    rennetix.setUserName(userName);
                    return true;
                } else if (deviceList.size() == 0) {
                    rennetix.setObjectOfResultData(false, "MD16", Rennetix.getHashmap("MD16"), "", "", null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when the name resolves, a key is available, the name matches the stored
     * one and loginStatus is false. Every other branch starts another step and returns false: no
     * key runs doHandShake, a different user clears preferences except the PIN and runs
     * checkLogin, and a true loginStatus runs doLogin.
     */
    private boolean checkLoggedInUserStatus() {
        boolean status = false;
        if (setUserName()) {
            if (rennetix.isKeyAvailable()) {
                if (rennetix.getUserName().equals(rennetix.getStringFromSharedpreferences())) {
                    if (!rennetix.loginStatus()) {
                        UserMatchSatus = true;
                        status = true;
                    } else {
                        // Re-reads userName and communicationMode from Rennetix; the boolean
                        // result is ignored here.
                        setUserName();
                        rennetix.doLogin();
                    }

                } else {
                    String pin = rennetix.getPin();
                    rennetix.clearSharedPreferences();
                    rennetix.setPin(pin);
                    rennetix.setUserName(userName);
                    rennetix.checkLogin();
                    status = false;
                }

            } else {
                setUserName();
                rennetix.doHandShake();
            }
        }
        return status;
    }

    @Override
    public String getMetaData(String invoiceNo) {
        // For this request the invoice number is stored as the description, under the RECEIPT post
        // type.
        rennetix.setDefaultPost(ConnectionManager.PostType.RECEIPT);
        rennetix.setDescription(invoiceNo);
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return null;
        }
        if (checkLoggedInUserStatus()) {
            rennetix.getMetaData(invoiceNo);
        }
        return null;
    }

    public void setSleepTime(int sleepSecs) {
        rennetix.setSleepTime(sleepSecs);
    }

    public void addTipAmount(Double tipAmount, Long transactionId) {

        rennetix.setDefaultPost(ConnectionManager.PostType.TIP);
        rennetix.setTipAmount(tipAmount);
        // String.valueOf on a null Long yields the text "null", while the original Long is still
        // passed to addTipAmount.
        rennetix.setTransactionId(String.valueOf(transactionId));
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return;
        }
        if (checkLoggedInUserStatus()) {
            rennetix.addTipAmount(tipAmount, transactionId);
        }
    }

    public void getTransactionHistory(String noOfTransactions) {

        rennetix.setDefaultPost(ConnectionManager.PostType.HISTORY);
        rennetix.setNoOfTransactions(noOfTransactions);
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return;
        }

        if (checkLoggedInUserStatus())
            rennetix.getTransactionHistory(noOfTransactions);

    }

    public void doVoid(String tid) {

        rennetix.setDefaultPost(ConnectionManager.PostType.VOID);
        rennetix.setTransactionId(tid);
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return;
        }
        if (checkLoggedInUserStatus())
            rennetix.doVoid(tid);
    }

    public void getReceipt(String tid) {

        rennetix.setTransactionId(tid);
        rennetix.setDefaultPost(ConnectionManager.PostType.TRANSACTION_RECEIPT);
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return;
        }

        if (checkLoggedInUserStatus())
            rennetix.getTransactionReceipt(tid);
    }

    /**
     * Takes no parameters, so only the post type is recorded before the gate.
     */
    public void doSettlement() {

        rennetix.setDefaultPost(ConnectionManager.PostType.SETTLEMENT);

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return;
        }

        if (checkLoggedInUserStatus())
            rennetix.doSettlement();

    }

    /**
     * Forwarded directly, with no connection or login gate.
     */
    @Override
    public void initializeSignatureView(FrameLayout signatureLayout, String drawPenColor, String drawBackgroundColor) {
        rennetix.initializeSignatureView(signatureLayout, drawPenColor, drawBackgroundColor);
    }

    public void sendSMS(Long transanctionID, String phoneNumber) {
        rennetix.setDefaultPost(ConnectionManager.PostType.SMS);
        rennetix.setTransactionId(String.valueOf(transanctionID));
        rennetix.setPhoneNumber(phoneNumber);
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
            return;
        }
        if (checkLoggedInUserStatus())
            rennetix.sendSMS(transanctionID, phoneNumber);
    }

    /**
     * Forwarded directly, with no connection or login gate.
     */
    public void posReset() {
        rennetix.posReset();
    }

}
