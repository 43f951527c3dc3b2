/*
 * Posts each PostType request to the payment server and returns what ResponseHandler makes of the
 * reply. post records the type and has buildRequest collect the common fields from the Controller,
 * then adds the fields for that type. A HAND_SHAKE goes out as that JSON object. Every other
 * request is wrapped as {deviceId, data}, where data is the request text enciphered by
 * controller.encryptRequest. send posts the body to the base URL plus the lower-cased type name
 * and reads the reply. All state lives on one shared instance, and setMySingleTon must supply the
 * controller before any post.
 */
package com.rennetix.lib;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts the controller's requests to the payment server and hands each reply to ResponseHandler.
 * The handshake goes in clear; every later request is enciphered under the key it agreed.
 */
public class ConnectionManager {

    /**
     * The lower-cased constant name is the last segment of the request URL, so SALE posts to
     * getBaseUrl() + "sale" and SIGANTURE_BLANK to getBaseUrl() + "siganture_blank". Renaming a
     * constant changes the endpoint it reaches.
     */
    public enum PostType {
        HAND_SHAKE, SIGN_IN, LOGIN, SALE, PRE_AUTH, REFUND, VOID, VOID_LIST, CASH, CHEQUE, TIP,
        SETTLEMENT, HISTORY, SMS, EMAIL, RECEIPT, TRANSACTION_RECEIPT, CAPTURE_SIGNATURE,
        SIGANTURE_BLANK, UPDATE_TC, CHECK_INVOICE, SALE_COMPLETE, SALE_COMPLETE_LIST, RESET_PIN,
        INITIALIZATION, SI
    }

    /**
     * getConnectionManager creates this on the first call and then returns it every time, so the
     * controller, session and user set on it are shared by all callers.
     */
    static ConnectionManager connectionManager;
    private Controller controller;
    /**
     * Set at the start of every post, before the request is built, so getCurrentPostType names the
     * request whose reply ResponseHandler is handling, even when building or sending failed.
     */
    private PostType currentPostType;
    /**
     * When non-null, sessionId and userId take precedence over the controller's getSessionID and
     * getuserID in every request except HAND_SHAKE and SIGN_IN.
     */
    private String sessionId;
    private String userId;

    public static ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager();
        }
        return connectionManager;
    }

    /**
     * Must be called before post, because buildRequest and post read every field, the key
     * operations and the base URL from this controller.
     */
    protected void setMySingleTon(Controller controller) {
        this.controller = controller;
    }

    protected Controller getController() {
        return controller;
    }

    protected PostType getCurrentPostType() {
        return currentPostType;
    }

    protected void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Sends one request and returns what ResponseHandler made of the reply.
     */
    protected String post(PostType type) {
        currentPostType = type;
        String reply;
        try {
            String request = buildRequest(type).toString();
            JSONObject body;
            // The handshake body is the request object itself. Any other body shows only deviceId
            // in clear and carries the whole request as enciphered text under "data".
            if (type == PostType.HAND_SHAKE) {
                body = new JSONObject(request);
            } else {
                body = new JSONObject();
                body.put("deviceId", controller.getDeviceId());
                body.put("data", controller.encryptRequest(request));
            }
            // For example, a base URL ending in "/mpos/" and type TIP post to ".../mpos/tip".
            reply = send(controller.getBaseUrl() + type.name().toLowerCase(), body.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply = null;
        }
        try {
            return new ResponseHandler(this).handleResponse(reply);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every request starts with the application, version, OS, user and location fields. The switch
     * then adds the fields for its type, and types without a case, such as LOGIN, SETTLEMENT or
     * VOID_LIST, send only the common fields and the session fields.
     */
    private JSONObject buildRequest(PostType type) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("applicationId", controller.getApplicationId());
        json.put("appVersion", controller.getAppVersion());
        json.put("osId", controller.getOsId());
        json.put("userName", controller.getUserName());
        json.put("latitude", controller.getLatitude());
        json.put("longitude", controller.getLongitude());
        if (type != PostType.HAND_SHAKE && type != PostType.SIGN_IN) {
            json.put("sessionId", sessionId != null ? sessionId : controller.getSessionID());
            json.put("userId", userId != null ? userId : controller.getuserID());
        }
        switch (type) {
            case HAND_SHAKE:
                json.put("publicKey", controller.getEncryptedPublicKey());
                json.put("exponent", controller.getEncryptedExponent());
                json.put("make", controller.getMake());
                json.put("model", controller.getModel());
                json.put("androidVersion", controller.getAndroidVersion());
                break;
            case SIGN_IN:
                json.put("pin", controller.getPin());
                json.put("isBinAvailable", controller.isBinAvailable());
                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
                json.put("amount", controller.getAmount());
                json.put("cashbackAmount", controller.getCashbackAmount());
                json.put("billNumber", controller.getInvoiceNumber());
                json.put("description", controller.getDescription());
                json.put("customerMobile", controller.getCustomerMobile());
                json.put("customerEmail", controller.getCustomerEmail());
                json.put("merchantRef1", controller.getMerchantRef1());
                json.put("deviceType", controller.getDeviceType());
                json.put("cvm", controller.getCvm());
                // cardData is the controller's transaction map copied into a JSON object; a null
                // map is sent as {}.
                json.put("cardData", toJson(controller.getTranscationMap()));
                break;
            case UPDATE_TC:
            case CAPTURE_SIGNATURE:
            case SIGANTURE_BLANK:
                json.put("transactionId", controller.getTransactionId());
                json.put("cardData", toJson(controller.getTranscationMap()));
                json.put("signature", controller.getSignature());
                break;
            case VOID:
            case TRANSACTION_RECEIPT:
                json.put("transactionId", controller.getTransactionId());
                break;
            case RECEIPT:
                json.put("billNumber", controller.getDescription());
                break;
            case TIP:
                json.put("transactionId", controller.getTransactionId());
                json.put("tipAmount", controller.getTipAmount());
                break;
            case HISTORY:
                json.put("noOfTransactions", controller.getId());
                break;
            case SMS:
                json.put("transactionId", controller.getTransactionId());
                json.put("phoneNumber", controller.getPhoneNumber());
                break;
            case EMAIL:
                json.put("transactionId", controller.getTransactionId());
                json.put("email", controller.getEmail());
                break;
            case CASH:
            case CHEQUE:
                // CASH and CHEQUE require the controller to be a Rennetix. The ClassCastException
                // any other Controller would raise is not among the exceptions post catches.
                Rennetix rennetix = (Rennetix) controller;
                json.put("amount", controller.getAmount());
                // The name comes from getNameCash or getNameCheque according to the type, while
                // chequeNo and orderId are sent for both types.
                json.put("name", type == PostType.CASH ? controller.getNameCash() : controller.getNameCheque());
                json.put("chequeNo", rennetix.getChequeNo());
                json.put("orderId", rennetix.getOrderId());
                break;
            default:
                break;
        }
        return json;
    }

    /**
     * Copies each entry as a string pair; a null map yields an empty object instead of failing.
     */
    private static JSONObject toJson(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    /**
     * Posts the UTF-8 body with a 30 s connect timeout and a 60 s read timeout, and returns the
     * whole reply body as text. The connection is closed in finally, even when the write or read
     * throws.
     */
    private static String send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above reads the error stream, so the server's error body comes
            // back as the reply instead of an exception. A null error stream skips the loop and
            // gives "".
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                reply.write(buffer, 0, n);
            }
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
