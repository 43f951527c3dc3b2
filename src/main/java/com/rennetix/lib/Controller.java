/*
 * Coordinates a card-payment session: it holds the per-transaction state, sends server requests
 * through ConnectionManager with KeyManager doing key handling, and drives card readers over
 * Bluetooth or USB. Control normally runs checkHandShake, then a handshake or login, then
 * listItemClick to open a reader: "MIURA" readers run an EMVTransactionManager on their own
 * thread, while "QPOS" readers go through QPOSService with a MyPosListener. Server replies come
 * back through handleResponse or handleDecrypt, which dispatch on the current post type to
 * handleSuccess or handleFailure. Those continue the EMV flow with the server's emvData, or move
 * on to signature and receipt. Results reach callers two ways: JSON callbacks on
 * mosResponseListener and ResultData objects on resultInterface, and both must be registered
 * before any post. Login time and user and session IDs live in SharedPreferences; everything else
 * lives in fields that persist between transactions until reset.
 */
package com.rennetix.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.gardazo.xpos.QPOSService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the transaction-dialog callbacks so that abort, yes/no and account-type buttons reach
 * whichever reader is active, chosen by deviceType. One shared instance is normally used, so every
 * field here is effectively session-wide state.
 */
public class Controller implements MTransactionDialogListener {
    protected final static String MyPREFERENCES = "MyPrefs";

    /**
     * Static, so it is shared by every Controller object. setTranscationMap reads it to decide
     * whether to keep the caller's map; clearTransactionData and receipt success reset it to
     * false.
     */
    protected static boolean isSignature;

    protected EMVTransactionManager emvTransactionManager;

    protected static final int REQUEST_ENABLE_BT = 1;

    protected SharedPreferences sharedpreferences;

    protected static SharedPreferences sharedpreferencesJson;

    protected static final String KEY_TRANSACTION_TYPE = "typeTransaction";
    protected static final String KEY_ACTION_TYPE = "action";
    private final String TRANSACTION_MODE_KEY = "transactionMode";
    protected String customVar;
    private String amount;
    private String desc;
    private String tipAmount;
    private Set set;
    private String checkLogin;
    private String response;
    Dialog dialog;
    int counter = 0;
    Handler mHandle = new Handler();

    private String phoneNumber;
    private String email;
    private String aquirer = "NA";
    private String transactionType;
    private JSONObject jsonResponseString;
    private String result;
    private boolean isSignatureRequired;
    protected Context activity;
    private boolean isCardTransactionActivity;
    private Activity listenerActivity;
    private String respMsg = "NA";
    private String customerEmail = "NA";
    private String customerMobile  = "NA";
    private String merchantRef1 = "NA";
    private String communicationMode  = "NA";
    private String requestCode;
    private Button chargeButton;
    ResponseListener responseListener;
    protected MosResponseListener mosResponseListener;
    /**
     * Per-transaction data keyed by strings, including reader tags and "transactionMode".
     * setTranscationMap replaces it wholesale, and handleFailure, showSignature and the PIN
     * prompts in mHandler read it, so it must be set before a card post completes.
     */
    private Map<String, String> transcationMap;
    /**
     * Copy made by setMap; getMap exposes it as a type-checked view to the EMV manager's
     * handleCardStatus calls.
     */
    private HashMap<String,String> dataMap;
    private HashMap<String, Bitmap> resourcesMap;

    protected static final String TRANSACTION_TYPE_SALE = "sale";
    protected static final String LIST_TYPE_HISTORY = "history";
    /**
     * Lazily created by initInstance or getInstance and then returned by both.
     */
    protected static Controller instance;
    private static Context context;
    private String maxAmount = "10";
    private boolean isSuccess = false;
    private boolean ispinVerified;
    private boolean isActiveScreenDisplayed;
    ConnectionManager connectionManager;
    private BackStackActivity backStackActivity;

    private Float latitude = 10.0f ;
    private Float longitude  = 10.0f;
    private String userName;
    KeyManager keyManager;
    private String pin;
    private String newPin;
    private ProgressDialog progressDialog;
    private TelephonyManager telephonyManager;
    private String serverVersion = "NA";
    private CardTransactionActivity cardTransactionActivity;
    private ReaderListener readerListener;
    private Context activeActivity;
    /**
     * Overwritten from each server reply's "transactionId" key, so after a reply without that key
     * it holds "NA".
     */
    private String transactionId = "00";
    private BluetoothAdapter btAdapter;
    private byte[] signatureByteArray = null;
    private String retrivalReferenceNo;
    private String stan;
    private BluetoothSocket bluetoothSocket;
    protected boolean isBTConnected;
    private final String BLUETOOTH_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private EditText etAmount;
    private final String APPLICATION_ID = "2";
    protected static boolean enableTip;
    private String emvMsg;
    String deviceType;

    private String responseCode;
    protected String error;
    protected String textmessage;
    protected String textErrormessage;
    protected ConnectionManager.PostType defaultPost;
    protected static boolean isApi;
    private String invoiceNo;
    private String invoiceDt;
    private String jsonObject;
    private boolean invoiceCheckValue;
    private String cashAmount;
    private String transactionCount;
    private String nameCheque;
    private String nameCash;
    protected TransactionResult resultInterface;
    private SecretKey signatureKey = null;
    private String responseMessage = "";
    /**
     * Sleep time in seconds as given to setSleepTime; starts at 120.
     */
    private int time = 120;

    /**
     * QPOS service and its listener are created afresh in listItemClick for each QPOS connection.
     * mHandler, handleFailure and handleButtonAction call into pos without a null check, so they
     * need an earlier QPOS connection.
     */
    private QPOSService pos;
    private String blueTootchAddress;
    private MyPosListener listener;
    private String cvm = "NA";
    /**
     * Replaced by a new object on every setObjectOfResultData call.
     */
    ResultData resultData;


    /**
     * Protected; callers obtain the shared object through initInstance or getInstance rather than
     * constructing it.
     */
    protected Controller(Context activity) {
        initiallize(activity);
    }

    /**
     * Only the first call's context is used to build the instance. Later calls return the existing
     * object and ignore the argument, so a new screen must be passed in through setActiveActivity.
     */
    protected static Controller initInstance(Context activity) {
        if (instance == null) {
            instance = new Controller(activity);
        }
        return instance;
    }

    /**
     * Same lazy creation as initInstance; whichever runs first creates the instance.
     */
    protected static Controller getInstance(Context activity) {
        if (instance == null) {
            instance = new Controller(activity);
        }
        return instance;
    }

    /**
     * Wires the controller to its collaborators. It registers itself with the shared
     * ConnectionManager, creates a KeyManager for stored keys and encryption, and records the
     * context later used for preferences, system services and network checks.
     * BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth.
     */
    void initiallize(Context activity) {
        activeActivity = activity;
        sharedpreferences = activity.getSharedPreferences("com.rennetix.mpos", Context.MODE_PRIVATE);
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        connectionManager = ConnectionManager.getConnectionManager();
        connectionManager.setMySingleTon(this);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        keyManager = new KeyManager(activity);
        resourcesMap = new HashMap<>(2);
    }

    /**
     * Resets the per-sale inputs so the next transaction starts from defaults. The default post
     * returns to SALE, tipping is disabled and the static isSignature flag is cleared for all
     * users of the class. transcationMap, transactionId and reader state are left as they are.
     */
    protected void clearTransactionData() {
        setUserName(null);
        setPin(null);
        setAmount(null);
        setDefaultPost(ConnectionManager.PostType.SALE);
        setEnableTip(false);
        setCustomerMobile(null);
        setInvoiceNumber(null);
        setInvoiceCheck(false);
        isSignature = false;
        setCustomerEmail(null);
        setMerchantRef1(null);
        setInvoiceDate(null);
        setCommunicationMode(null);
        setCashbackAmount(null);
        setSignatureByteArray(null);
    }

    protected byte[] getSignatureByteArray() {
        return signatureByteArray;
    }

    protected void setSignatureByteArray(byte[] signatureByteArray) {
        this.signatureByteArray = signatureByteArray;
    }
    /**
     * Session entry point. Without a main key from KeyManager a handshake is posted first, and
     * handleHandShakeResponse later continues with checkLogin; with a key present the login check
     * runs at once.
     */
    protected void checkHandShake() {
        if (!isKeyAvailable()) {
            doHandShake();
        } else {
            checkLogin();
        }
    }

    /**
     * KeyManager is prepared before the HAND_SHAKE post goes out. When the network is down, post
     * reports MD17 instead and sends no request.
     */
    protected void doHandShake() {
        keyManager.prepareForHandShake();
        post(ConnectionManager.PostType.HAND_SHAKE, "Connecting&#8230;");
    }

    /**
     * Both IDs are stored by handleSuccess after a SIGN_IN reply; until then the defaults given
     * here are returned.
     */
    protected String getuserID(){
        return sharedpreferences.getString("userID","197");
    }

    protected String getSessionID(){
        return sharedpreferences.getString("sessionID","SESSION_ID_PLACEHOLDER");
    }

    private long getLoginTime() {
        return  sharedpreferences.getLong("time", -1);
    }

    // A login is considered expired after three hours
    protected boolean  loginStatus (){
        // Returns true when the stored stamp is more than 10,800,000 ms (1000·60·60·3) old.
        // Example: a stamp at 09:00 and a check at 12:00:01 give a diff of 10,801,000, so the
        // result is true. With no stamp stored, the default -1 makes diff roughly the current
        // epoch time, so a device that never logged in also gets true.
        long loginTime = getLoginTime();
        long currentTime = new Date().getTime();
        long diff = currentTime - loginTime;
        if(diff > (1000 * 60 * 60 * 3) ){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Written after a successful SIGN_IN; loginStatus measures against it.
     */
    private void setLogin() {
        sharedpreferences.edit().putLong("time",new Date().getTime()).apply();
    }

    protected  String getStringFromSharedpreferences(){
        return sharedpreferences.getString("loginTime", "");
    }

    /**
     * Either posts a real SIGN_IN or, while the stamp is fresh, builds a success JSON with message
     * "Success" and result "DA" and hands it straight to mosResponseListener as a SIGN_IN, so
     * callers receive the same callback in both cases. mosResponseListener must already be set
     * through SuccListener. Any exception, including one thrown by the callback, is only printed.
     */
    protected void checkLogin() {
        Date dt = new Date();
        long currentDate = dt.getTime();
        String loginTime = getStringFromSharedpreferences();
        try {
            if (loginStatus()) {
                doLogin();
            } else {
                checkLogin = "success";
                JSONObject json = new JSONObject().put("message", "Success");
                json.put("result","DA");
                mosResponseListener.onSuccess(json, ConnectionManager.PostType.SIGN_IN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "name" preference is written after post returns, using whatever userName is set at that
     * moment.
     */
    protected void doLogin() {
        post(ConnectionManager.PostType.SIGN_IN, "Please wait&#8230;");
        Rennetix.sharedpreferences.edit().putString("name",userName).apply();
    }

    protected String getStringFromSharedpreferencesJson(){
        return sharedpreferencesJson.getString("json","");
    }

    /**
     * Stores the filtered bonded set in the list field and returns it; showListDialog returns its
     * argument unchanged.
     */
    protected Set showPairedDeviceListDialog() {
        list = showListDialog(getBondedEMVDevices());
        return list;
    }


    /**
     * Keeps only bonded devices whose name starts with "Rennetix " including the trailing space,
     * and skips devices that report no name. listItemClick later tests the same prefix without the
     * space.
     */
    protected Set<BluetoothDevice> getBondedEMVDevices() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
        Set<BluetoothDevice> emvDevices = new HashSet<BluetoothDevice>();
        Iterator<BluetoothDevice> iter = bondedDevices.iterator();
        while (iter.hasNext()) {
            BluetoothDevice device = iter.next();
            if (device.getName() != null && device.getName().startsWith("Rennetix "))
                emvDevices.add(device);
        }
        return emvDevices;
    }

    protected Set showListDialog(Set<BluetoothDevice> set) {
        return set;
    }

    /**
     * Opens a reader session for the chosen device, picking the reader family from the device
     * name. A "Rennetix" name gets a blocking RFCOMM connect on the calling thread and, once
     * connected, an EMVTransactionManager run on a new thread. A null device or an "MPOS"/"QPOS"
     * name goes through QPOSService over USB or Bluetooth. Any other name does nothing, and a
     * non-null device must report a name.
     */
    protected void listItemClick(final BluetoothDevice bluetoothDevice) {
        // Clears the previous response message so text from the last transaction is not carried
        // into this one.
        setRespMessage("");
        if (bluetoothDevice != null && bluetoothDevice.getName().startsWith("Rennetix")) {
            initializeBluetoothSocket(bluetoothDevice);
            // initializeBluetoothSocket only prints connect failures, so the socket state is
            // checked here; an unconnected socket ends the attempt with reason MD19 through
            // resultInterface.
            if (!bluetoothSocket.isConnected()) {
                setObjectOfResultData(false, "MD19", Rennetix.getHashmap("MD19"), "", "", null);
                return;
            } else {
                // Reader work runs off the calling thread. Inside it, device type, CVM,
                // transaction id and the PIN flag are reset before the manager is built, so later
                // dispatch in handleFailure and handleButtonAction takes the MIURA branches. An
                // IOException from the socket streams is only printed, and the manager is then not
                // started.
                transactionThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setDeviceType("MIURA");
                            setCvm("NA");
                            setTransactionId("0");
                            setIspinVerified(false);
                            emvTransactionManager = new EMVTransactionManager(Controller.this, bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());
                            emvTransactionManager.intialize();
                            emvTransactionManager.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                transactionThread.start();
            }
        } else if(bluetoothDevice == null || bluetoothDevice.getName().startsWith("MPOS") || bluetoothDevice.getName().startsWith("QPOS")) {
            try {
                // The 500 ms pause blocks the calling thread before any QPOS setup begins.
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            setDeviceType("QPOS");
            // USB is chosen only when communicationMode equals "usb" ignoring case.
            // clearTransactionData sets the mode to null, which selects Bluetooth.
            if(getCommunicationMode() != null && getCommunicationMode().toLowerCase().equals("usb") ) {
                pos = QPOSService.getInstance(QPOSService.CommunicationMode.USB);
                listener = new MyPosListener(getActiveActivity(),Controller.getInstance(getActiveActivity()),pos,getListenerActivity());
                pos.setConext(getActiveActivity());
                // QPOSService callbacks are delivered through a Handler on the calling thread's
                // Looper, so this path must be called from a thread that has one, such as the main
                // thread.
                Handler handler = new Handler(Looper.myLooper());
                pos.initListener(handler,listener);
                pos.openUsb();
                listener.start();
            } else {
                // Bluetooth mode needs a device address, so a null device ends here with reason
                // MD16.
                if (bluetoothDevice == null) {
                    setObjectOfResultData(false, "MD16", Rennetix.getHashmap("MD16"), "", "", null);
                    return;
                }
                blueTootchAddress = bluetoothDevice.getAddress();
                pos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH_2Mode);

                // The listener is given the shared Controller and the listener Activity. It is
                // built before the pos null check, so a null pos returns with a listener that was
                // created but never started.
                listener = new MyPosListener(getActiveActivity(), Controller.getInstance(getActiveActivity()), pos, getListenerActivity());
                if (pos == null) {
                    return;
                }
                pos.setConext(getActiveActivity());

                Handler handler = new Handler(Looper.myLooper());
                pos.initListener(handler, listener);

                // A fresh RFCOMM socket object is created but not connected here; the QPOS link
                // itself is made by connectBluetoothDevice from the address. The non-null socket
                // still matters later, because handleUpdateTC tests bluetoothSocket when choosing
                // its branch.
                try {
                    if (bluetoothDevice != null) {
                        if (bluetoothSocket != null) {
                            bluetoothSocket = null;
                        }
                        bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(BLUETOOTH_UUID));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // When getBluetoothState reports true the reader is reset before connecting. The
                // saved address is reused by mHandler message 1002 for reconnects.
                boolean openResult = pos.getBluetoothState();
                if (openResult) {
                    pos.resetQPOS();
                }
                pos.connectBluetoothDevice(true, 25, blueTootchAddress);
                listener.start();
            }


        }

    }

    private Activity getListenerActivity() {
        return listenerActivity;
    }



    /**
     * Has two outcomes. A non-null map outside signature mode is copied and given
     * transactionTypeId "1", overwriting any value the caller supplied. Otherwise the map becomes
     * just {tcResult=1} and the argument is discarded; for example, with isSignature true,
     * {amount=5} yields {tcResult=1}.
     */
    protected void setTranscationMap(Map<String, String> map) {


        if (map != null && !isSignature) {
            transcationMap = new HashMap<>();
            transcationMap.putAll(map);
            transcationMap.put("transactionTypeId", "1");
        } else if (isSignature || map == null) {
            transcationMap = new HashMap<>();
            transcationMap.put("tcResult", "1");
            TRACE.i("%%%%%%%%%%%%");
        }
    }
    protected static Context getContext(){
        return context;
    }

    /**
     * Checks the network first. Without an active connection no request is made and MD17 is
     * reported through setObjectOfResultData, which needs a registered TransactionResult. The
     * waiting message is read for its length, so it must not be null. The string returned by
     * ConnectionManager is kept in response.
     */
    protected void post(ConnectionManager.PostType type, String waitingMessage) {
        if (isConnected()) {
            waitingMessage.length();
            response = connectionManager.post(type);
        } else {
            setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);
        }
    }

    private Context getActiveActivity(){
        return activeActivity;
    }
    /**
     * True only when an active network exists and reports itself connected; it does not test
     * whether the server can be reached.
     */
    protected boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)activeActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni != null && ni.isConnected()) {
            return true;
        }


        return false;

    }

    protected void clearNewPin() {
        newPin = "";
        newPin = null;
    }

    protected void clearPin() {
        pin = "";
        pin = null;
    }

    /**
     * The handshake reply is not inspected here. It simply continues with checkLogin, which either
     * posts SIGN_IN or reports the still-valid login.
     */
    protected void handleHandShakeResponse(JSONObject json, ConnectionManager.PostType type, ResponseType responseType) {
        checkLogin();
    }

    protected JSONObject decryptResponse(String response) {
        return keyManager.decryptResponse(response);
    }

    protected JSONObject decryptHandShakeResponse(String response) {
        return keyManager.decryptHandShakeResponse(response);
    }

    protected void setDeviceId(String deviceId) {
        keyManager.insertDeviceId(deviceId);

    }

    protected String getDeviceId() {
        return keyManager.getDeviceId();
    }

    private String clientParam;

    protected String getClientParam() {
        return clientParam;
    }

    protected void setClientParam(String clientParam) {
        this.clientParam = clientParam;
    }

    /**
     * mosResponseListener receives the JSON success and failure callbacks from checkLogin,
     * handleSuccess, handleFailure and handleUpdateTC. Those call it without a null check, so it
     * must be set before any post.
     */
    protected void SuccListener(MosResponseListener successFailureInterface) {
        this.mosResponseListener = successFailureInterface;

    }

    /**
     * Optional listener that receives only the current post type. Unlike mosResponseListener it is
     * checked for null before every use.
     */
    protected void registerResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    protected void unRegisterResponseListener() {
        this.responseListener = null;
    }

    /**
     * Dispatches a finished post by outcome. On failure, a registered responseListener replaces
     * handleFailure entirely, so the reader reset and MD23 reporting there are skipped. On SUCCESS
     * or DA the listener is notified and handleSuccess still runs. CP is accepted and ignored.
     * handleDecrypt differs: it always runs handleFailure for card posts.
     */
    protected void handleResponse(ResponseType type) {
        if (type.isFailure()) {
            if (responseListener != null) {
                responseListener.onFailure(getConnectionManager().getCurrentPostType());
            } else {
                try {
                    handleFailure(type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == ResponseType.SUCCESS || type == ResponseType.DA) {
            if (responseListener != null) {
                responseListener.onSuccess(getConnectionManager().getCurrentPostType());
            }
            try {
                handleSuccess(type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == ResponseType.CP) {

        }

    }

    protected void setResponseStatus(boolean isSuccess) {
        this.isSuccess = isSuccess;

    }

    /**
     * Reports a user decline as an INITIALIZATION failure with result "failed" and transactionId
     * "NA". json.put returns the same object, so the message is added to it before the callback.
     */
    protected void sendOnlineFailure() {
        try {
            JSONObject json = new JSONObject();
            json.put("result","failed");
            json.put("transactionId","NA");
            mosResponseListener.onFailure(json.put("message", "Transaction declined by user."), ConnectionManager.PostType.INITIALIZATION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected boolean getResponseStatus() {

        return isSuccess;
    }

    /**
     * Clears the success flag, then reacts according to the post type ConnectionManager currently
     * holds. Card posts (SALE, PRE_AUTH, REFUND) report MD23 with the server message appended,
     * except in mode "1" when the reply carries emvData: getDataMapString then forwards that data
     * to the reader and no failure is reported here. Other post types get a fixed message through
     * mosResponseListener.
     */
    private void handleFailure(ResponseType type) throws JSONException {
        setResponseStatus(false);
        JSONObject json;
        ConnectionManager.PostType postType = getConnectionManager().getCurrentPostType();
        String transactionMode;
        switch (getConnectionManager().getCurrentPostType()) {
            case SALE:
            case PRE_AUTH:
            case REFUND:
                json = type.getJsonObject();
                transactionMode = type.getMessage();
                // The mode from transcationMap replaces the value just read from the reply.
                // transcationMap must hold "transactionMode" for card posts, or the equals call
                // below fails on null.
                transactionMode = getTranscationMap().get(TRANSACTION_MODE_KEY);
                TRACE.d("Transaction Mode :" + "-" + transactionMode + "::" + getDeviceType() +"\n json"+json+"");
                if (transactionMode.equals("1")) {
                    // getDataMapString runs only when json is non-null, and it has side effects.
                    // It sets transactionId and, when emvData is present, passes that data to the
                    // reader and returns true, which skips the MD23 report.
                    if (json == null || !getDataMapString(type)) {
                        if (getDeviceType().equalsIgnoreCase("MIURA")) {
                            setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23") + "\n" + type.getMessage(), "", "", null);
                            // For MIURA the result is reported first and the EMV manager is then
                            // told the transaction failed. For QPOS the reader status is reset
                            // before reporting.
                            emvTransactionManager.handleUnsuccessfulTransaction(type);
                        } else if (getDeviceType().equalsIgnoreCase("QPOS")) {
                            pos.resetPosStatus();
                            setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23") + "\n" + type.getMessage(), "", "", null);
                        }
                    }
                } else {
                    if (getDeviceType().equalsIgnoreCase("MIURA")) {
                        setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23") + "\n" + type.getMessage(), "", "", null);
                    } else if (getDeviceType().equalsIgnoreCase("QPOS")) {
                        setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23") + "\n" + type.getMessage(), "", "", null);
                    }
                }
                break;

            case CHECK_INVOICE:
                try {
                    json = new JSONObject();
                    mosResponseListener.onFailure(json.put("message", "Error report. Please contact rennetix"), postType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case SMS:
                try {
                    json = new JSONObject();
                    mosResponseListener.onFailure(json.put("message", "Sorry, the sms was not delivered."), postType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            default:
                try {
                    json = new JSONObject();
                    mosResponseListener.onFailure(json.put("message", "Connection timeout. Please check you internet connection and try again."), postType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

        }

    }

    /**
     * Marks the response successful and dispatches on the current post type. SIGN_IN stores
     * session data; card posts continue the card flow through handleTransactionResponse; UPDATE_TC
     * and blank-signature replies go to handleUpdateTC; most other types pass the server JSON
     * straight to mosResponseListener. Types without a case, such as HAND_SHAKE, do nothing here.
     */
    private void handleSuccess(ResponseType type) throws JSONException {
        setResponseStatus(true);
        ConnectionManager.PostType postType = getConnectionManager().getCurrentPostType();
        TRACE.d("postType--" + postType);
        TRACE.d("responseType--" + type);
        JSONObject json = type.getJsonObject();
        // Removes the DES3Key entry from the object held in json; json is not read again after
        // this.
        json.remove("DES3Key");
        switch (postType) {
            case SIGN_IN:
                // The PIN goes to KeyManager before clearPin erases it, so these two steps must
                // keep this order. IDs missing from the reply are stored as "NA" by getJsonValue.
                keyManager.insertPinSHA1(getPin());
                setBins(type);
                clearPin();
                sharedpreferences.edit().putString("userID",getJsonValue(type.getJsonObject(), "userId")).apply();
                sharedpreferences.edit().putString("sessionID",getJsonValue(type.getJsonObject(), "sessionId")).apply();
                String time = null;
                Date dt = new Date();
                int hour = dt.getHours();
                int min = dt.getMinutes();
                int sec = dt.getSeconds();
                time = hour + ":" + min + ":" + sec;
                // Stamps the current time, so checkLogin skips the SIGN_IN post for the next three
                // hours.
                setLogin();
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
                // The id is set before handleTransactionResponse, which may set it again from the
                // same reply through getDataMapString or isEmvResponse.
                setTransactionId(getJsonValue(type.getJsonObject(), "transactionId"));
                handleTransactionResponse(type);
                break;
            case CAPTURE_SIGNATURE:
                clearSignature();
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case UPDATE_TC:
                handleUpdateTC(type);
                break;
            case TRANSACTION_RECEIPT:
            case RECEIPT:
                // Receipt success ends signature mode for every Controller, because isSignature is
                // static.
                isSignature = false;
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case VOID:
            case CASH:
            case CHEQUE:
                setTransactionId(getJsonValue(type.getJsonObject(), "transactionId"));
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case TIP:
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case CHECK_INVOICE:
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case SETTLEMENT:
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case HISTORY:
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case SMS:
                mosResponseListener.onSuccess(type.getJsonObject(), postType);
                break;
            case SIGANTURE_BLANK:
                handleUpdateTC(type);
                break;
            default:
                break;
        }
    }

    /**
     * Finishes a transaction from the tcResult of an UPDATE_TC or blank-signature reply. With
     * tcResult "1" it reports success as a SALE with isSignatureRequired false, except that a QPOS
     * reader outside the socket-and-TVR case posts TRANSACTION_RECEIPT instead. Any other
     * tcResult, including "NA" when the key is absent, is reported as a SALE failure.
     */
    private void handleUpdateTC(ResponseType type) {
        String tcResult = getJsonValue(type.getJsonObject(), "tcResult");
        clearSignature();
        setTransactionId(getJsonValue(type.getJsonObject(), "transactionId"));
        if (tcResult != null && tcResult.equals("1")) {
            // This branch needs both a stored socket and a tvr value other than the "NA" default,
            // and it then drops the socket reference. QPOS Bluetooth sessions also leave a socket
            // object, so they take this branch too when the reply has a tvr.
            if (bluetoothSocket != null && !getJsonValue(type.getJsonObject(), "tvr").equalsIgnoreCase("NA")) {
                bluetoothSocket = null;
                try {
                    mosResponseListener.onSuccess(type.getJsonObject().put("isSignatureRequired", false), ConnectionManager.PostType.SALE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if(getDeviceType().equalsIgnoreCase("QPOS")){
                    if (tcResult != null && tcResult.equals("1")) {
                        clearSignature();
                        setTransactionId(getJsonValue(type.getJsonObject(), "transactionId"));
                        post(ConnectionManager.PostType.TRANSACTION_RECEIPT, "Generating receipt&#8230;");
                    } else {
                        TRACE.d("Transaction declined");
                    }
                }
                else {
                    try {
                        mosResponseListener.onSuccess(type.getJsonObject().put("isSignatureRequired", false), ConnectionManager.PostType.SALE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // The failure message is "Transaction declined by card" when the stored response code
            // equals "3030", and otherwise the last stored response message. getResponseCode must
            // be non-null here; it is set from emvData by isEmvResponse or getDataMapString.
            // JSONObject.put returns the object it was called on.
            try {
                JSONObject json=type.getJsonObject().put("isSignatureRequired", false);
                if(getResponseCode().equals("3030")){
                    json=json.put("message", "Transaction declined by card");
                }
                else {
                    json=json.put("message", getRespMessage());
                }
                mosResponseListener.onFailure(type.getJsonObject().put("isSignatureRequired", false), ConnectionManager.PostType.SALE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public String getNameCheque() {
        return nameCheque;
    }

    public void setNameCheque(String nameCheque) {
        this.nameCheque = nameCheque;
    }

    public String getNameCash() {
        return nameCash;
    }

    public void setNameCash(String nameCash) {
        this.nameCash = nameCash;
    }

    /**
     * Builds an API result starting from the caller's clientParam JSON, so caller fields are
     * echoed back. Reply fields are then copied with "NA" for missing keys, some under new names:
     * terminalId→tid, billNumber→invNumber, approvalCode→authCode, retrievalReferenceNumber→rrn.
     * cardNumber comes from the response JSON stored through KeyManager, not from this reply, and
     * respMsg is updated as a side effect. Invalid clientParam gives null; a later JSONException
     * returns the fields filled so far.
     */
    protected JSONObject apiResponse(ResponseType type) {
        JSONObject json = null;
        try {
            json = new JSONObject(getClientParam());
            json.put("result", getJsonValue(type.getJsonObject(), "result"));
            setRespMessage(getJsonValue(type.getJsonObject(), "message"));
            json.put("message", getRespMessage());
            json.put("transactionStatus", getJsonValue(type.getJsonObject(), "transactionStatus"));
            json.put("transactionMode", getJsonValue(type.getJsonObject(), "transactionMode"));
            json.put("transactionType", getJsonValue(type.getJsonObject(), "transactionType"));
            json.put("amount", getJsonValue(type.getJsonObject(), "amount"));
            json.put("tipAmount", getJsonValue(type.getJsonObject(), "tipAmount"));
            json.put("merchantId", getJsonValue(type.getJsonObject(), "merchantId"));
            json.put("tid", getJsonValue(type.getJsonObject(), "terminalId"));
            json.put("cardNumber", getJsonValue(getJsonResponseObject(), "cardNumber"));
            json.put("invNumber", getJsonValue(type.getJsonObject(), "billNumber"));
            json.put("authCode", getJsonValue(type.getJsonObject(), "approvalCode"));
            json.put("cardType", getJsonValue(type.getJsonObject(), "cardType"));
            json.put("date", getJsonValue(type.getJsonObject(), "date"));
            json.put("time", getJsonValue(type.getJsonObject(), "time"));
            json.put("rrn", getJsonValue(type.getJsonObject(), "retrievalReferenceNumber"));
            json.put("tvr", getJsonValue(type.getJsonObject(), "tvr"));
            json.put("tsi", getJsonValue(type.getJsonObject(), "tsi"));
            json.put("cardHolderName", getJsonValue(type.getJsonObject(), "cardHolderName"));
            json.put("transactionId", getJsonValue(type.getJsonObject(), "transactionId"));
            json.put("batchNumber", getJsonValue(type.getJsonObject(), "batchNumber"));
            json.put("receiptLink", getJsonValue(type.getJsonObject(), "receiptLink"));


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    protected void setRespMessage(String respMsg) {
        this.respMsg = respMsg;
    }

    protected String getRespMessage() {
        return respMsg;
    }

    /**
     * Parses the string last stored through setJsonResponseObject; returns null when it does not
     * parse.
     */
    protected JSONObject getJsonResponseObject() {
        try {
            return new JSONObject(keyManager.getResponseJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void setTransactionId(String transactionId) {

        this.transactionId = transactionId;
    }

    /**
     * Leaves signatureByteArray null, so getSignature returns null until a new signature is set.
     */
    protected void clearSignature() {
        signatureByteArray = new byte[0];
        signatureByteArray = null;
    }

    /**
     * Adds or replaces one field and then stores the whole object's string form through
     * KeyManager; nothing is stored if put throws.
     */
    protected void setJsonResponseObject(JSONObject jsonObject, String name, String value) {
        try {
            jsonObject.put(name, value);
            setJsonResponseObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setJsonResponseObject(JSONObject responseJson) {

        keyManager.insertResponseJsonString(responseJson.toString());
    }

    /**
     * Applies login settings from the reply: acquirer (default "NA"), the value under
     * "currencyDigits" as maxAmount (default "10"), and the server version. Card ranges in
     * "cardRange" are stored only when present and non-empty. A missing key throws and is printed,
     * leaving the earlier bins in place while the three settings above are already applied.
     */
    protected void setBins(ResponseType type) {

        try {
            JSONObject jsonObject = type.getJsonObject();
            setAquirer(jsonObject.has("tgName") ? getJsonValue(jsonObject, "tgName") : "NA");
            setMaxAmount(jsonObject.has("currencyDigits") ? getJsonValue(jsonObject, "currencyDigits") : "10");
            setServerVersion(jsonObject.has("appVersion") ? getJsonValue(jsonObject, "appVersion") : "NA");
            JSONArray jsonArray = jsonObject.getJSONArray("cardRange");
            if (jsonArray.length() < 1) {
                return;
            }
            keyManager.insertBins(jsonArray.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String getServerVersion() {
        return serverVersion;
    }

    protected void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * The value from setBins is used only when the acquirer equals the literal compared here;
     * every other acquirer, including "NA", gets "10".
     */
    protected String getMaxAmount() {
        if (getAquirer().equals("HDFC")) {
            return maxAmount;
        } else {
            return "10";
        }
    }

    protected void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }

    /**
     * Returns "NA" when the key is absent or its value cannot be read as a string; non-string
     * values are converted by getString. The object itself must not be null. Example: with
     * {"a":"x"}, key "a" gives "x" and key "b" gives "NA".
     */
    protected String getJsonValue(JSONObject jsonObject, String key) {
        String value = "NA";
        try {
            if (jsonObject.has(key)) {
                value = jsonObject.getString(key);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return value;
    }

    protected boolean isSignatureRequired() {
        return isSignatureRequired;
    }

    protected void setSignatureRequired(boolean isSignatureRequired) {
        this.isSignatureRequired = isSignatureRequired;
    }

    /**
     * Flattens the reply's emvData object into an insertion-ordered map and hands it to the EMV
     * manager to continue on the reader. The reply message is kept in emvMsg first. If emvData is
     * missing, the exception is printed and an empty map is still passed on.
     */
    private void continueTransaction(ResponseType type) {
        Map<String, String> dataMap = new LinkedHashMap<>();
        try {
            JSONObject jsonEmvData = type.getJsonObject().getJSONObject("emvData");
            for (Iterator iter = jsonEmvData.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                dataMap.put(key, jsonEmvData.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setEmvMsg(type.getMessage());
        emvTransactionManager.handleContinueTransaction(dataMap);
    }

    /**
     * The argument must not be null. The copy is sized at twice the entry count to limit
     * rehashing; for example, 10 entries give an initial capacity of 20.
     */
    protected void setMap(Map<String, String> dataMap) {
        this.dataMap = new HashMap<>(2 * dataMap.size());
        this.dataMap.putAll(dataMap);
    }

    /**
     * Records the reply's message and transactionId as side effects. Returns true only when
     * emvData exists, is non-empty and has key "8A", whose value becomes the response code. Empty
     * emvData returns false; a missing "8A" throws, is printed, and also gives false.
     */
    private boolean isEmvResponse(ResponseType type) {
        JSONObject json = type.getJsonObject();
        if (json != null) {
            setRespMessage(getJsonValue(json, "message"));
        }
        setTransactionId(getJsonValue(json, "transactionId"));
        JSONObject jsonEmvData;
        try {
            if (json != null && json.has("emvData")) {
                jsonEmvData = json.getJSONObject("emvData");
                if (json.getJSONObject("emvData").length() <= 0) {
                    return false;
                }
                setResponseCode(jsonEmvData.get("8A").toString());
                return true;
            } else {
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    Set list;
    /**
     * Looks up a card prefix in the stored bins, a JSON array of arrays. In each range, elements 0
     * and 1 are bounds whose first six characters are compared with currentBin as strings,
     * inclusive. The first match sets pinPrompt from element 3 and AccSelection from element 6,
     * where "1" means true. Example: bounds "400000…" and "499999…" match "412345". No bins or no
     * match leaves both flags false. Bounds need at least six characters, ranges need seven
     * elements, and currentBin should be six digits.
     */
    protected Map<String, Boolean> checkTipBisStatus(String currentBin) {
        JSONArray jsonArray;
        JSONArray binRange;
        Map<String, Boolean> initializationMap = new HashMap<>();
        initializationMap.put("pinPrompt", false);
        initializationMap.put("AccSelection", false);
        try {
            if (getBins() == null) {
                return initializationMap;
            } else {
                jsonArray = new JSONArray(getBins());

                if (jsonArray == null || jsonArray.length() < 1) {
                    return initializationMap;
                } else {
                    int n = jsonArray.length();
                    for (int i = 0; i < n; i++) {
                        binRange = new JSONArray(jsonArray.get(i).toString());
                        if (binRange.get(0).toString().substring(0, 6).compareTo(currentBin) <= 0 && binRange.get(1).toString().substring(0, 6).compareTo(currentBin) >= 0) {
                            if (binRange.get(3).toString().equalsIgnoreCase("1")) {
                                initializationMap.put("pinPrompt", true);
                            } else {
                                initializationMap.put("pinPrompt", false);
                            }
                            if (binRange.get(6).toString().equalsIgnoreCase("1")) {
                                initializationMap.put("AccSelection", true);
                                return initializationMap;
                            } else {
                                initializationMap.put("AccSelection", false);
                                return initializationMap;
                            }

                        }


                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return initializationMap;
    }

    protected String getBins() {
        return keyManager.getBins();
    }

    protected void setIspinVerified(boolean ispinVerified) {

        this.ispinVerified = ispinVerified;
    }

    protected boolean getIspinVerified() {
        return ispinVerified;
    }

    /**
     * Appends each character's hex code without padding, so the output width varies: "AB" gives
     * "4142", but a newline gives just "a".
     */
    protected String getHexForString(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            sb.append(Integer.toHexString(str.charAt(i)));
        }
        return sb.toString();
    }

    protected boolean isActiveScreenDisplayed() {
        return isActiveScreenDisplayed;
    }

    protected void setActiveScreenDisplayed(boolean isActiveScreenDisplayed) {
        this.isActiveScreenDisplayed = isActiveScreenDisplayed;
    }

    protected ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    protected Float getLatitude() {
        return 19.103075f;
    }

    protected void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    protected Float getLongitude() {
        return 72.88628f;
    }

    protected void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    protected String getAmount() {
        return amount;
    }

    protected void setAmount(String amount) {
        this.amount = amount;
    }

    protected String getDescription() {
        return desc;
    }

    protected void setDescription(String desc) {
        this.desc = desc;
    }

    protected String getTipAmount() {
        return tipAmount;
    }

    protected void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    protected void setUserName(String userName) {

        this.userName = userName;
    }

    protected String getEmail() {
        return email;
    }

    protected void setEmail(String email) {
        this.email = email;
    }

    protected String getPhoneNumber() {
        return phoneNumber;
    }

    protected void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    protected String getAquirer() {
        return aquirer;
    }

    protected void setAquirer(String aquirer) {
        this.aquirer = aquirer;
    }

    protected String getTransactionId() {
        return transactionId;
    }

    /**
     * Recycles every stored bitmap before emptying the map, so bitmaps handed out earlier must not
     * be drawn afterwards.
     */
    protected void clearResourceMap() {
        if (resourcesMap == null) return;

        Iterator iterator = resourcesMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Bitmap bitmap = resourcesMap.get(key);

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        resourcesMap.clear();

    }

    protected String getBaseUrl() {
        return CommonStrings.URL;
    }

    protected String getOsId() {
        return Settings.Secure.getString(activeActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected String getApplicationId() {
        return APPLICATION_ID;
    }



    protected String getMake() {
        return android.os.Build.MANUFACTURER;
    }

    protected String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Returns null when no signature is held. Otherwise the bytes are encrypted by KeyManager with
     * the key given to setSignatureKey.
     */
    protected String getSignature() {
        return signatureByteArray == null ? null : getEncryptedSignature(signatureByteArray);
    }


    protected String getEncryptedSignature(byte[] signatureByteArray) {

        return keyManager.encryptImage(signatureByteArray, getSignatureKey());

    }

    protected String getImeiNumber() {
        return telephonyManager.getDeviceId();
    }

    protected String getSimNumber() {
        return telephonyManager.getSimSerialNumber();
    }

    protected String getEncryptedPublicKey() {

        return keyManager.getEncryptedPublicKey();
    }

    protected String getEncryptedExponent() {

        return keyManager.getEncryptedExponent();
    }

    /**
     * The package lookup only decides between the fixed version string and "na", which is returned
     * when the package cannot be found.
     */
    protected String getAppVersion() {
        String versionName;
        try {
            activeActivity.getPackageManager().getPackageInfo(activeActivity.getPackageName(), 0);
            versionName = "1.1.0.0006";
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "na";
        }
        return versionName;
    }

    protected String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    protected String getUserName() {
        return userName;
    }

    protected String isBinAvailable() {
        return keyManager.isBinAvailable() ? "1" : "0";
    }

    /**
     * Reads two hex digits at a time into one character, and null gives "". Example: "5649" reads
     * 0x56 and 0x49, giving "VI". The input must have even length and contain only hex digits,
     * otherwise substring or parseInt throws.
     */
    protected String getStringForHex(String hex) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        if (hex != null) {
            for (int i = 0; i < hex.length(); i += 2) {
                String str = hex.substring(i, i + 2);
                int ascii = Integer.parseInt(str, 16);
                sb.append((char) ascii);
            }
        }
        return sb.toString();
    }

    protected String encryptRequest(String request) {

        return keyManager.encryptRequest(request);
    }

    protected String getPin() {
        return pin;
    }

    protected void setPin(String pin) {
        this.pin = pin;
    }

    protected String getTransactionType() {
        return transactionType;
    }

    protected void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    protected void setActiveActivity(Context activeActivity) {

        this.activeActivity = activeActivity;
    }

    protected boolean isKeyAvailable() {
        return keyManager.isMainKeyAvailable();
    }

    /**
     * Resolves the class by name at run time; an unknown name prints the error and returns null.
     */
    protected Intent getIntent(String className) {
        Intent intent = null;
        try {
            intent = new Intent(activeActivity, Class.forName(className));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return intent;
    }

    protected String getCustomerEmail() {
        return customerEmail;
    }

    protected void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    protected String getCustomerMobile() {
        return customerMobile;
    }

    protected void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    /**
     * Throws NumberFormatException when requestCode is null or not a decimal integer.
     */
    protected int getRequestCode() {
        return Integer.parseInt(requestCode);
    }

    protected void setRequestCode(String requestCode) {
        this.requestCode = requestCode;
    }

    protected String getMerchantRef1() {
        return merchantRef1;
    }

    protected void setMerchantRef1(String merchantRef1) {
        this.merchantRef1 = merchantRef1;
    }

    protected String getCommunicationMode() {
        return communicationMode;
    }

    protected void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }

    protected void setResult(String jsonResponseString) {
        this.result = jsonResponseString;

    }

    protected String getResult() {
        return this.result;
    }

    protected void setJsonObject(JSONObject jsonObject) {
        jsonResponseString = null;
        this.jsonResponseString = jsonObject;
    }

    protected JSONObject getJsonObject() {
        return jsonResponseString;
    }

    /**
     * Second dispatch path for a decrypted reply, with the post type passed in. On failure,
     * responseListener is notified and, for SALE, REFUND and PRE_AUTH, handleFailure also runs;
     * other types go to mosResponseListener, using the passed jsonObject only for SI. SUCCESS or
     * DA go to handleSuccess without telling responseListener. CP reports MD21.
     */
    protected void handleDecrypt(JSONObject jsonObject, ConnectionManager.PostType type, ResponseType responseType) throws JSONException {

        if (responseType.isFailure()) {
            if (responseListener != null) {
                responseListener.onFailure(getConnectionManager().getCurrentPostType());
            }
            if (type == ConnectionManager.PostType.SALE || type == ConnectionManager.PostType.REFUND || type == ConnectionManager.PostType.PRE_AUTH) {
                handleFailure(responseType);
            } else {
                if (responseType.equals(ResponseType.SI)) {
                    mosResponseListener.onFailure(jsonObject, ConnectionManager.PostType.SI);
                } else {
                    mosResponseListener.onFailure(responseType.getJsonObject(), type);
                }
            }
        } else if (responseType == ResponseType.SUCCESS || responseType == ResponseType.DA) {
            handleSuccess(responseType);
        } else if (responseType == ResponseType.CP) {
            setObjectOfResultData(false, "MD21", Rennetix.getHashmap("MD21"), "", "", null);
        }
    }

    /**
     * Maps each activity type to the post type of the same role; types without a case map to null.
     */
    private ConnectionManager.PostType getActiveActivityPostType(ActivityType type) {
        switch (type) {
            case HAND_SHAKE:
                return ConnectionManager.PostType.HAND_SHAKE;
            case LOGIN:
                return ConnectionManager.PostType.SIGN_IN;
            case SALE:
                return ConnectionManager.PostType.SALE;
            case CAPTURE_SIGNATURE:
                return ConnectionManager.PostType.CAPTURE_SIGNATURE;
            case EMAIL:
                return ConnectionManager.PostType.EMAIL;
            case RECEIPT:
                return ConnectionManager.PostType.RECEIPT;
            case TRANSACTION_RECEIPT:
                return ConnectionManager.PostType.TRANSACTION_RECEIPT;
            case PRE_AUTH:
                return ConnectionManager.PostType.PRE_AUTH;
            case SALE_COMPLETE_LIST:
                return ConnectionManager.PostType.SALE_COMPLETE_LIST;
            case SALE_COMPLETE:
                return ConnectionManager.PostType.SALE_COMPLETE;
            case SMS:
                return ConnectionManager.PostType.SMS;
            case REFUND:
                return ConnectionManager.PostType.REFUND;
            case RESET_PIN:
                return ConnectionManager.PostType.RESET_PIN;
            case VOID_LIST:
                return ConnectionManager.PostType.VOID_LIST;
            case VOID:
                return ConnectionManager.PostType.VOID;
            case SETTLEMENT:
                return ConnectionManager.PostType.SETTLEMENT;
            case HISTORY:
                return ConnectionManager.PostType.HISTORY;
            default:
                return null;
        }
    }

    private void post(ConnectionManager.PostType type) {
        post(type, "");
    }

    protected void handleTransaction() {
        post(ConnectionManager.PostType.SALE);
    }

    protected void handleTransaction(ConnectionManager.PostType type) {
        post(type);
    }

    /**
     * Copies every entry into a new JSONObject; the map must not be null.
     */
    private JSONObject convertToJson(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            try {
                jsonObject.put(key, map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Builds the SALE result from the current transcationMap. Only an "MSR" call with a verified
     * PIN skips the signature and posts TRANSACTION_RECEIPT. Every other call sets
     * isSignatureRequired true, stores the data through setJsonResponseObject and reports success
     * as a SALE so a signature can be collected. handleTransactionResponse passes "MSR" only when
     * the PIN is unverified, and showSignature() passes "QPOS", so both reach the signature
     * branch.
     */
    protected void showSignature(String signatureClass) {
        JSONObject signatureData = convertToJson(getTranscationMap());
        try {
            signatureData.put("result", "Success");
            signatureData.put("message", "NA");
            signatureData.put(KEY_TRANSACTION_TYPE, TRANSACTION_TYPE_SALE);
            signatureData.put("tcResult", "1");
            if ("MSR".equals(signatureClass) && getIspinVerified()) {
                signatureData.put("isSignatureRequired", false);
                post(ConnectionManager.PostType.TRANSACTION_RECEIPT, "Please wait&#8230;");
            } else {
                signatureData.put("isSignatureRequired", true);
                setJsonResponseObject(signatureData);
                mosResponseListener.onSuccess(signatureData, ConnectionManager.PostType.SALE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String getCvm() {
        return cvm;
    }

    protected void setCvm(String cvm) {
        this.cvm = cvm;
    }

    /**
     * Card type comes from the first digit alone: "4" gives VISA and anything else MASTERCARD. The
     * "DFAE5A" entry must be present, and the holder name is decoded from hex by getStringForHex.
     */
    private JSONObject getSignatureDetails(Map<String, String> transactionMap){
        JSONObject json=new JSONObject();
        String cardNumber=transactionMap.get("DFAE5A");
        String type="";
        if(cardNumber.startsWith("4")){
            type="VISA";
        }
        else {
            type="MASTERCARD";
        }
        try {

            json.put("cardType",type);
            json.put("cardNumber",cardNumber);
            json.put("amount",getAmount());
            json.put("cardHolderName",getStringForHex(transactionMap.get("5F20")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Decodes the hex label and matches substrings in this order, ignoring case: visa, master,
     * american, maestro, diner. The first hit wins, so a label containing both "visa" and "master"
     * gives VISA. Unknown labels give "NA", and so does a null argument, which decodes to an empty
     * label.
     */
    private String getCardType(String applicationLableHex) {
        String applicationLabel = getStringForHex(applicationLableHex);
        if (applicationLabel != null) {
            if (applicationLabel.toLowerCase().contains("visa"))
                return "VISA";
            else if (applicationLabel.toLowerCase().contains("master"))
                return "MASTERCARD";
            else if (applicationLabel.toLowerCase().contains("american"))
                return "AMEX";
            else if (applicationLabel.toLowerCase().contains("maestro"))
                return "MAESTRO";
            else if (applicationLabel.toLowerCase().contains("diner"))
                return "DINERS";
            else
                return "NA";
        } else {
            return "NA";
        }
    }

    /**
     * Drops one trailing "F" and turns every remaining "F" into "x". Example: "123456FFFFFF7890F"
     * becomes "123456FFFFFF7890" and then "123456xxxxxx7890". Null or empty input gives sixteen
     * "X".
     */
    private String getMaskedCardNumber(String maskedPan) {

        try {
            if (maskedPan != null && !"".equals(maskedPan)) {
                if (maskedPan.endsWith("F")) {
                    maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
                }
                maskedPan = maskedPan.replaceAll("F", "x");
            } else {
                maskedPan = "XXXXXXXXXXXXXXXX";
            }

            return maskedPan;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "XXXXXXXXXXXXXXXX";
    }

    protected String getResponseCode() {
        return responseCode;
    }

    protected void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    protected void setEmvMsg(String emvMsg) {
        this.emvMsg = emvMsg;
    }

    /**
     * emvMsg must already be set, for example by continueTransaction; "NA" is returned as empty
     * text.
     */
    protected String getEmvMsg() {
        if (emvMsg.equalsIgnoreCase("NA")) {
            return "";
        }
        return emvMsg.equalsIgnoreCase("NA") ? "" : emvMsg;
    }

    /**
     * Decides whether a card reply carries emvData for the reader, after always updating
     * transactionId from the reply. With emvData it forwards by device type: QPOS stores the
     * message and sends the data to listener.scriptUpdate; MIURA records "8A" as the response code
     * and continues the EMV manager with an ordered map; PAX does nothing. It then returns true
     * for any device. Without emvData, or when it cannot be read, it returns false.
     */
    private boolean getDataMapString(ResponseType type) {
        String dataString = "";
        JSONObject jsonEmvData = null;
        JSONObject json = type.getJsonObject();
        Map<String, String> dataMap;
        setTransactionId(getJsonValue(json, "transactionId"));
        if (json != null && json.has("emvData")) {
            try {
                jsonEmvData = json.getJSONObject("emvData");
                if (getDeviceType().equals("PAX")) {
                } else if (getDeviceType().equals("QPOS")) {
                    setRespMessage(type.getMessage());
                    listener.scriptUpdate(jsonEmvData);

                } else if (getDeviceType().equals("MIURA")) {

                    setResponseCode(jsonEmvData.get("8A").toString());
                    dataMap = new LinkedHashMap<String, String>();
                    try {
                        Iterator<String> iter = jsonEmvData.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            dataMap.put(key, jsonEmvData.getString(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    emvTransactionManager.handleContinueTransaction(dataMap);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    protected void registerReaderListener(ReaderListener readerListener) {

        this.readerListener = readerListener;
    }

    protected void registerCardTranscationActivity(CardTransactionActivity cardTransactionActivity) {

        this.cardTransactionActivity = cardTransactionActivity;
    }

    protected void setChargeButton(Button chargeButton) {
        this.chargeButton = chargeButton;
    }

    protected void setEtAmount(EditText etAmount) {
        this.etAmount = etAmount;
    }

    protected void setBackStackActivity(BackStackActivity backStackActivity) {
        this.backStackActivity = backStackActivity;
    }

    protected void startReader() {

    }

    protected BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    protected void setBluetoothSocket(BluetoothSocket bluetoothSocket) {

        this.bluetoothSocket = bluetoothSocket;
    }

    /**
     * Connects synchronously, blocking the caller until the socket connects or fails. On failure
     * the EMV manager is asked to abort; that call can itself fail, for example before any manager
     * exists, so it is caught separately.
     */
    private void initializeBluetoothSocket(BluetoothDevice bluetoothDevice) {
        try {
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(BLUETOOTH_UUID));
            bluetoothSocket.connect();
        } catch (IOException e) {
            try {
                emvTransactionManager.handleUserAbort();
            }catch(Exception ee){
                ee.printStackTrace();

            }
            e.printStackTrace();
        }
    }

    Thread transactionThread;

    protected TransactionResult getTransactionResult() {
        return resultInterface;
    }

    protected void setTransactionResult(TransactionResult resultInterface) {
        this.resultInterface = resultInterface;
    }

    protected String getDeviceType() {
        return deviceType;
    }

    protected void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    protected Map<String, String> getTranscationMap() {
        return transcationMap;
    }

    /**
     * transcationMap must already exist. It is emptied in place, whereas setTranscationMap
     * replaces it.
     */
    protected void clearTransactionMap() {
        transcationMap.clear();
    }

    /**
     * Passes the current dataMap view with selector 2 and the given name, the same call the
     * saving, current and checking buttons make with fixed names.
     */
    protected void handleCardTransaction(String name) {
        emvTransactionManager.handleCardStatus(getMap(), 2, name);

    }
    /**
     * Continues a successful card post. For QPOS, when getDataMapString finds no emvData, the
     * transaction is marked tcResult "1" and goes to signature (PIN unverified) or straight to the
     * receipt; otherwise the data has already been sent to the reader. Other readers use
     * isEmvResponse instead and, with emvData, continue through continueTransaction.
     * transcationMap must be set.
     */
    protected void handleTransactionResponse(ResponseType type) {
        if(getDeviceType().equalsIgnoreCase("QPOS")){
            if (!getDataMapString(type)) {
                transcationMap.put("tcResult", "1");
                if(!isIspinVerified()){
                    showSignature("MSR");
                }
                else {
                    post(ConnectionManager.PostType.TRANSACTION_RECEIPT, "Generating receipt&#8230;");
                }

            }
        }
        else {
            if (!isEmvResponse(type)) {
                transcationMap.put("tcResult", "1");
                if(!isIspinVerified()){
                    showSignature("MSR");
                }
                else {
                    post(ConnectionManager.PostType.TRANSACTION_RECEIPT, "Generating receipt&#8230;");
                }

            } else {
                continueTransaction(type);
            }

        }


    }

    protected boolean isIspinVerified() {
        return ispinVerified;
    }

    /**
     * Abort from the transaction dialog. MIURA aborts through the EMV manager, while QPOS and MPOS
     * reset the reader. deviceType must already be set, as listItemClick does.
     */
    @Override
    public void handleButtonAction() {
        if (getDeviceType().equalsIgnoreCase("MIURA")) {
            emvTransactionManager.handleUserAbort();
        } else if (getDeviceType().equalsIgnoreCase("QPOS") ||getDeviceType().equalsIgnoreCase("MPOS")) {
            pos.resetQPOS();
        }
    }

    /**
     * Yes and No both send selector 1 to the EMV manager with the current data map, passing "1"
     * for Yes and "2" for No.
     */
    @Override
    public void handleButtonYes() {
        emvTransactionManager.handleCardStatus(getMap(), 1, "1");
    }

    @Override
    public void handleNuttonNo() {
        emvTransactionManager.handleCardStatus(getMap(), 1, "2");
    }

    /**
     * Returns a checked view of dataMap, not a copy, so writes through it change dataMap, and
     * inserting a non-String key or value throws ClassCastException. Returns null when setMap has
     * not been called.
     */
    protected Map<String, String> getMap() {
        return dataMap == null ? null : Collections.<String, String>checkedMap(dataMap, String.class, String.class);
    }

    @Override
    public void handleButtonSaving() {
        emvTransactionManager.handleCardStatus(getMap(), 2, "saving");
    }

    @Override
    public void handleButtonCurrent() {
        emvTransactionManager.handleCardStatus(getMap(), 2, "current");
    }

    @Override
    public void handleButtonChecking() {
        emvTransactionManager.handleCardStatus(getMap(), 2, "checking");
    }

    @Override
    public void handleOk() {
    }

    protected OnAutoLockListener getAutoLockTimer(int sleepMode) {

        return AutoLockTimer.getAutoLockTimer(sleepMode);
    }

    protected void setMessage(String message) {

        this.textmessage = message;
    }

    protected String getMessage() {
        return textmessage;
    }

    protected void setErrorMessage(String errorMessage) {

        this.textErrormessage = errorMessage;
    }

    protected String getErrorMessage() {
        return textErrormessage;
    }

    protected void setDefaultPost(ConnectionManager.PostType type) {
        this.defaultPost = type;
    }

    protected ConnectionManager.PostType getDefaultPost() {
        return defaultPost;
    }

    protected void setEnableTip(boolean enabled) {
        enableTip = enabled;
    }

    protected static boolean getEnableTip() {
        return enableTip;
    }

    protected void setActivity(Context activity) {
        this.activity = activity;
    }

    protected Context getActivity() {
        return activity;
    }

    protected void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNo = invoiceNumber;
    }

    protected String getInvoiceNumber() {
        return invoiceNo;
    }

    protected void setInvoiceDate(String invoiceDate) {
        this.invoiceDt = invoiceDate;
    }

    protected String getInvoiceDate() {
        return invoiceDt;
    }

    protected void setJSONObject(String value) {
        this.jsonObject = value;
    }

    private String getJSONObject() {
        return jsonObject;
    }

    protected void setInvoiceCheck(boolean invoiceCheck) {
        invoiceCheckValue = invoiceCheck;
    }

    protected boolean getInvoiceCheck() {
        return invoiceCheckValue;
    }

    protected void setCashbackAmount(String cashbackAmount) {
        this.cashAmount = cashbackAmount;
    }

    protected String getCashbackAmount() {
        return cashAmount;
    }

    protected void setId(String noOfTransctions) {
        this.transactionCount = noOfTransctions;
    }

    protected String getId() {
        return transactionCount;
    }

    /**
     * Compares deviceType case-sensitively, unlike handleButtonAction, and has no MPOS case. QPOS
     * goes through posReset, which tolerates a missing pos.
     */
    protected void handleUserAbort() {
        if (getDeviceType().equals("MIURA")) {
            emvTransactionManager.handleUserAbort();
        } else if (getDeviceType().equals("QPOS")) {
            posReset();
        }

    }

    /**
     * Sets the same field as setTransactionResult; whichever is called last wins.
     */
    protected void resultSuccListener(TransactionResult result) {
        resultInterface = result;
    }

    protected void setSignatureKey(SecretKey myDesKey) {
        signatureKey = myDesKey;
    }

    protected SecretKey getSignatureKey() {
        return signatureKey;
    }

    protected void handleBackgroundThread(String type) {
        new PostTask(null, type).execute();
    }

    /**
     * Packs a result into a new ResultData and delivers it at once to resultInterface, which must
     * already be registered through setTransactionResult or resultSuccListener. transactionData is
     * stored as its string form by concatenation, so null becomes the text "null".
     */
    protected void setObjectOfResultData(Boolean result, String reasonCode, String resons, String transactionId, String amount, JSONObject transactionData) {
        resultData=new ResultData();
        resultData.setResult(result);
        resultData.setReasonCode(reasonCode);
        resultData.setReason(resons);
        resultData.setTransactionId(transactionId);
        resultData.setAmount(amount);
        resultData.setTransactionData(transactionData+"");
        resultInterface.onResult(resultData);

    }


    private ActiveActivity activeScreen;

    protected void setActiveScreen(ActiveActivity activeScreen) {
        this.activeScreen = activeScreen;
    }

    private ActiveActivity getActiveScreen() {
        return activeScreen;
    }

    /**
     * setActiveScreen must have been called first; otherwise getActiveScreen returns null.
     */
    protected ActivityType getActivityType() {
        return getActiveScreen().getType();
    }

    /**
     * Posts a SALE through handleTransaction, so the network check and MD17 reporting in post
     * apply.
     */
    @SuppressLint("NewApi")
    public void handlevalidTranscation(Map<String, String> hashmap) {
        Properties properties = new Properties();
        Map<String,String> map =new HashMap<String,String>();

        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        handleTransaction();
    }


    /**
     * Does nothing when no QPOS service has been created yet.
     */
    protected void posReset() {
        if (pos != null) {
            pos.resetQPOS();
        }
    }

    protected void accountView(){
        Rennetix rennetix=Rennetix.getInstance(activeActivity);
        rennetix.createList(null);
    }

   /**
    * Queues a command code for mHandler; the actions run in sending order on the Looper mHandler
    * is bound to.
    */
   protected void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        mHandler.sendMessage(msg);
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the Controller. Each code drives the QPOS service: 1002 reconnects to the
     * address saved by listItemClick, 1003 starts a trade with 30, 1004 requests the PIN with a
     * timestamp, and 1005 and 1006 both prompt for the PIN showing maskedPAN from transcationMap.
     * pos must exist, and unknown codes are ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1002:
                    pos.connectBluetoothDevice(true, 25, blueTootchAddress);
                    break;
                case 1003:
                    pos.doTrade(30);
                    break;
                case 1004:

                    // The pattern gives fourteen zero-padded digits in order: year, month, day,
                    // then hours on the 24-hour clock, minutes and seconds.
                    String transactiondata = new SimpleDateFormat("yyyyMMddHHmmss")
                            .format(Calendar.getInstance().getTime());
                    pos.getPin(transactiondata);
                    break;
                case 1005: {
                    String pin="";
                    pos.getPin(1, 0, 10, "PLS INPUT PIN", getTranscationMap().get("maskedPAN"), "", 30);
                    break;
                }
                case 1006: {
                    String pin="";
                    pos.getPin(1, 0, 10, "PLS INPUT PIN", getTranscationMap().get("maskedPAN"), "", 30);
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Passes decoded reader data straight to the EMV manager, which must already exist.
     */
    protected void handleTransaction(Hashtable<String,String>decodeData) {
        emvTransactionManager.handleTransaction(decodeData);
    }

    /**
     * Forwards the command to resultInterface.onCommand, which must be registered.
     */
    protected void setCommand(String command) {
        resultInterface.onCommand(command);
    }

    /**
     * Builds card details for the signature screen and stores them through setJsonResponseObject,
     * then calls showSignature("QPOS"), which rebuilds its payload from transcationMap and stores
     * that one instead. MIURA takes the card number from "DFAE5A", masked by getMaskedCardNumber;
     * other readers take it from "5A", masked by maskCardNumber. Both decode the "50" label and
     * the "5F20" holder name from hex.
     */
    protected void showSignature() {
        JSONObject signatureData = new JSONObject();
        if (getDeviceType().equals("MIURA")) {
            try {
                signatureData.put("cardNumber", getMaskedCardNumber(transcationMap.get("DFAE5A")));
                signatureData.put("cardType", getCardType(transcationMap.get("50")));
                signatureData.put("amount", getAmount());
                signatureData.put("cardHolderName", getStringForHex(transcationMap.get("5F20")));
                signatureData.put(KEY_TRANSACTION_TYPE, TRANSACTION_TYPE_SALE);
                signatureData.put("tcResult", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                signatureData.put("cardNumber", maskCardNumber(transcationMap.get("5A")));
                signatureData.put("cardType", getCardType(transcationMap.get("50")));
                signatureData.put("amount", getAmount());
                signatureData.put("cardHolderName", getStringForHex(transcationMap.get("5F20")));
                signatureData.put(KEY_TRANSACTION_TYPE, TRANSACTION_TYPE_SALE);
                signatureData.put("tcResult", "1");
                TRACE.i("signatureData"+signatureData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setJsonResponseObject(signatureData);
        showSignature("QPOS");
    }

    // Keeps the first six and last four digits, masking the rest
    private String maskCardNumber(String cardNumber) {
        // Example: "4111111111111111" has 16 characters, so the six characters in the middle
        // become x, giving "411111xxxxxx1111". Null input, or nine characters or fewer, gives
        // "xxxx".
        if(cardNumber!=null&&cardNumber.length()>9) {
            StringBuilder maskedNumber = new StringBuilder();
            int length = cardNumber.length();
            maskedNumber.append(cardNumber.substring(0, 6));
            String masked = cardNumber.substring(6, length - 4);
            for (int i = 0; i < masked.length(); i++) {
                maskedNumber.append("x");
            }
            return maskedNumber.append(cardNumber.substring(length - 4, length)).toString();
        }
        else {
            return "xxxx";
        }
    }

    /**
     * Stores the value in seconds; getSleepTime returns it, and it defaults to 120.
     */
    protected void setSleepTime(int timeSecs) {
        time=timeSecs;
    }
    public int getSleepTime() {
        return time;
    }


}
