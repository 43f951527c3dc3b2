/*
 * Stand-in for the payment server of the com.rennetix library, on loopback HTTP. It keeps its own
 * RSA key (the library is pointed at it with the system properties rennetix.url,
 * rennetix.serverExponent and rennetix.serverModulus), registered users with their pins, the
 * devices that shook hands with their 3DES keys, sessions, the card BIN ranges it hands out at
 * sign-in, and the transactions with their state. Requests are POST /<post type>: the handshake in
 * clear JSON, the rest as {"deviceId", "data": hex 3DES-ECB of the JSON request}; replies to those
 * are enciphered the same way, "IDK" for an unknown device, "accountSelection" (in clear) for a
 * sale whose card range asks the cardholder's account first.
 */
package com.rennetix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PaymentServer {

    private static final BigDecimal SALE_LIMIT = new BigDecimal("50000.00");

    private final SecureRandom random = new SecureRandom();
    private final BigInteger exponent = BigInteger.valueOf(65537);
    private final BigInteger modulus;
    private final BigInteger privateExponent;
    private final HttpServer http;

    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, String> deviceKeys = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, Txn> transactions = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final JSONArray cardRanges = new JSONArray();
    private int nextDevice = 1;
    private int nextUser = 100;
    private long nextTransaction = 50001;
    private int batch = 1;

    private static class Txn {
        String id, user, kind, status, amount, tip = "0.00", pan, cardType, holder, billNumber;
        String approvalCode, rrn, date, time, tvr = "NA", arqc;
        boolean settled;
    }

    public PaymentServer() throws IOException {
        BigInteger p, q, phi;
        do {
            p = BigInteger.probablePrime(240, random);
            q = BigInteger.probablePrime(240, random);
            phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
        } while (!phi.gcd(exponent).equals(BigInteger.ONE));
        modulus = p.multiply(q);
        privateExponent = exponent.modInverse(phi);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        addCardRange("400000000000", "499999999999", "VISA", true, false);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Base address for rennetix.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/mpos/";
    }

    public String getExponent() {
        return exponent.toString();
    }

    public String getModulus() {
        return modulus.toString();
    }

    /**
     * A BIN range the terminal gets at sign-in: first and last card number, scheme, whether a
     * swiped card of the range is asked for its PIN, and whether a sale of the range first asks the
     * cardholder's account ("accountSelection" until the sale comes with its accountType).
     */
    public synchronized void addCardRange(String from, String to, String scheme, boolean pinPrompt, boolean accountSelection) {
        cardRanges.put(new JSONArray().put(from).put(to).put(scheme).put(pinPrompt ? "1" : "0").put("0").put("0")
                .put(accountSelection ? "1" : "0"));
    }

    /** A chip card of a range with account selection, sent without the account chosen. */
    private boolean accountToChoose(JSONObject card) throws JSONException {
        String bin = card == null ? "" : card.optString("5A", card.optString("DFAE5A"));
        if (bin.length() < 6 || card.has("accountType")) {
            return false;
        }
        bin = bin.substring(0, 6);
        for (int i = 0; i < cardRanges.length(); i++) {
            JSONArray r = cardRanges.getJSONArray(i);
            if ("1".equals(r.getString(6)) && r.getString(0).substring(0, 6).compareTo(bin) <= 0
                    && r.getString(1).substring(0, 6).compareTo(bin) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Registers a user (the reader's name) with its pin. */
    public synchronized void addUser(String userName, String pin) {
        pins.put(userName, pin);
    }

    /** SMS messages the server has sent, newest last. */
    public synchronized List<String> getOutbox() {
        return new ArrayList<>(outbox);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String type = path.substring(path.lastIndexOf('/') + 1);
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            reply = answer(type, body);
        } catch (Exception e) {
            reply = "9999";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String answer(String type, JSONObject body) throws Exception {
        if (type.equals("hand_shake")) {
            return handShake(body);
        }
        String deviceId = body.optString("deviceId");
        String key = deviceKeys.get(deviceId);
        if (key == null) {
            return "IDK";
        }
        JSONObject request = new JSONObject(new String(des3(key, bytes(body.getString("data")), false), StandardCharsets.UTF_8));
        JSONObject reply;
        if (type.equals("sign_in")) {
            reply = signIn(deviceId, request);
        } else {
            String[] session = sessions.get(request.optString("sessionId"));
            if (session == null || !session[1].equals(deviceId)) {
                reply = result("SI", "Session expired");
            } else if (type.equals("sale") && accountToChoose(request.optJSONObject("cardData"))) {
                return "accountSelection";
            } else {
                reply = request(type, session[0], request);
            }
        }
        reply.put("DES3Key", "NA");
        return hex(des3(key, reply.toString().getBytes(StandardCharsets.UTF_8), true));
    }

    /** Agrees a 3DES key with a device: signed with the server key, sealed with the device's. */
    private String handShake(JSONObject body) throws JSONException {
        BigInteger clientExponent = new BigInteger(body.getString("publicKey"));
        BigInteger clientModulus = new BigInteger(body.getString("exponent"));
        byte[] keyBytes = new byte[24];
        random.nextBytes(keyBytes);
        String key = hex(keyBytes);
        String deviceId = "DEV" + (nextDevice++);
        deviceKeys.put(deviceId, key);
        BigInteger signed = new BigInteger(key.getBytes(StandardCharsets.US_ASCII)).modPow(privateExponent, modulus);
        JSONObject reply = result("SUCCESS", "Handshake done");
        reply.put("DES3Key", signed.modPow(clientExponent, clientModulus).toString());
        reply.put("deviceId", deviceId);
        return reply.toString();
    }

    private JSONObject signIn(String deviceId, JSONObject request) throws JSONException {
        String user = request.optString("userName");
        String pin = pins.get(user);
        if (pin == null || !pin.equals(request.optString("pin"))) {
            return result("AF", "Invalid user ID or pin");
        }
        byte[] id = new byte[16];
        random.nextBytes(id);
        String sessionId = hex(id);
        sessions.put(sessionId, new String[]{user, deviceId});
        JSONObject reply = result("SUCCESS", "Signed in");
        reply.put("sessionId", sessionId);
        reply.put("userId", String.valueOf(nextUser++));
        reply.put("tgName", "HDFC");
        reply.put("currencyDigits", "7");
        reply.put("appVersion", "1.1.0.0006");
        reply.put("cardRange", cardRanges);
        return reply;
    }

    private JSONObject request(String type, String user, JSONObject request) throws JSONException {
        switch (type) {
            case "sale":
                return sale(user, request);
            case "update_tc":
                return updateTc(user, request);
            case "void": {
                Txn t = find(user, request.optString("transactionId"));
                if (t == null || !t.status.equals("APPROVED") || t.settled) {
                    return result("ERROR", t == null ? "Transaction not found" : "Transaction cannot be voided");
                }
                t.status = "VOIDED";
                return details(t, "Transaction voided");
            }
            case "transaction_receipt": {
                Txn t = find(user, request.optString("transactionId"));
                return t == null ? result("ERROR", "Transaction not found") : details(t, "Receipt");
            }
            case "receipt": {
                String bill = request.optString("billNumber");
                for (Txn t : transactions.values()) {
                    if (t.user.equals(user) && bill.equals(t.billNumber)) {
                        return details(t, "Receipt");
                    }
                }
                return result("ERROR", "No transaction for invoice " + bill);
            }
            case "settlement": {
                BigDecimal total = BigDecimal.ZERO;
                int count = 0;
                for (Txn t : transactions.values()) {
                    if (t.user.equals(user) && t.status.equals("APPROVED") && !t.settled) {
                        t.settled = true;
                        total = total.add(new BigDecimal(t.amount)).add(new BigDecimal(t.tip));
                        count++;
                    }
                }
                JSONObject reply = result("SUCCESS", "Batch settled");
                reply.put("batchNumber", String.valueOf(batch++));
                reply.put("count", count);
                reply.put("amount", total.setScale(2).toPlainString());
                return reply;
            }
            case "tip": {
                Txn t = find(user, request.optString("transactionId"));
                BigDecimal tip = amount(request.optString("tipAmount"));
                if (t == null || !t.status.equals("APPROVED") || t.settled || tip == null) {
                    return result("ERROR", t == null ? "Transaction not found" : "Tip not allowed");
                }
                t.tip = tip.toPlainString();
                return details(t, "Tip added");
            }
            case "history": {
                int n = Integer.parseInt(request.optString("noOfTransactions", "10"));
                List<Txn> mine = new ArrayList<>();
                for (Txn t : transactions.values()) {
                    if (t.user.equals(user)) mine.add(t);
                }
                mine.sort((a, b) -> b.id.compareTo(a.id));
                JSONArray list = new JSONArray();
                for (Txn t : mine.subList(0, Math.min(n, mine.size()))) {
                    list.put(details(t, null));
                }
                JSONObject reply = result("SUCCESS", list.length() + " transactions");
                reply.put("transactions", list);
                return reply;
            }
            case "sms": {
                Txn t = find(user, request.optString("transactionId"));
                String phone = request.optString("phoneNumber");
                if (t == null || !phone.matches("\\+?[0-9]{10,15}")) {
                    return result("ERROR", t == null ? "Transaction not found" : "Invalid phone number");
                }
                outbox.add(phone + ": transaction " + t.id + " of " + t.amount + " " + t.status);
                return result("SUCCESS", "SMS sent to " + phone);
            }
            case "cash":
            case "cheque": {
                BigDecimal amount = amount(request.optString("amount"));
                String name = request.optString("name");
                if (amount == null || name.isEmpty() || (type.equals("cheque") && request.optString("chequeNo").isEmpty())) {
                    return result("ERROR", "Amount, name" + (type.equals("cheque") ? " and cheque number" : "") + " are required");
                }
                Txn t = newTxn(user, type.toUpperCase(), amount, request.optString("orderId"));
                t.holder = name;
                t.status = "APPROVED";
                return details(t, type.equals("cash") ? "Cash received" : "Cheque received");
            }
            default:
                return result("ERROR", "Unsupported request " + type);
        }
    }

    /** Authorises a card sale: approved up to the limit, declined above; the card gets 8A and 91. */
    private JSONObject sale(String user, JSONObject request) throws JSONException {
        BigDecimal amount = amount(request.optString("amount"));
        JSONObject card = request.optJSONObject("cardData");
        // a chip gives the PAN as 5A, padded with F to whole bytes; a swipe its track 2 (the reader's
        // characters in hex, unencrypted from the reader stand-in), the PAN before '='
        String pan = card == null ? "" : card.optString("5A", card.optString("DFAE5A")).replaceAll("F+$", "");
        boolean swiped = pan.isEmpty() && card != null && card.has("encTrack2");
        if (swiped) {
            pan = new String(bytes(card.getString("encTrack2")), StandardCharsets.US_ASCII).split("=")[0];
        }
        if (amount == null || pan.isEmpty()) {
            return result("ERROR", "Amount and card are required");
        }
        Txn t = newTxn(user, "SALE", amount, request.optString("billNumber"));
        t.pan = pan;
        t.cardType = pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : "NA";
        t.holder = card.has("5F20") ? new String(bytes(card.getString("5F20")), StandardCharsets.US_ASCII).trim() : "NA";
        t.arqc = card.optString("9F26");
        boolean approve = amount.compareTo(SALE_LIMIT) <= 0;
        String arc = approve ? "3030" : "3035";
        t.status = approve ? (swiped ? "APPROVED" : "AUTHORISED") : "DECLINED";
        JSONObject reply = details(t, approve ? "Approved" : "Declined: over limit");
        if (swiped) {
            return reply;  // no card to complete: the host takes the signature
        }
        JSONObject emv = new JSONObject();
        emv.put("8A", arc);
        emv.put("91", arpc(t.arqc, arc) + arc);
        reply.put("emvData", emv);
        return reply;
    }

    /** Completes an authorised sale with the card's final cryptogram (TC approves, AAC declines). */
    private JSONObject updateTc(String user, JSONObject request) throws JSONException {
        Txn t = find(user, request.optString("transactionId"));
        if (t == null || !t.status.equals("AUTHORISED")) {
            return result("ERROR", "No authorised transaction " + request.optString("transactionId"));
        }
        JSONObject card = request.optJSONObject("cardData");
        boolean tc = card != null && "40".equals(card.optString("9F27")) && !card.optString("9F26").isEmpty();
        t.status = tc ? "APPROVED" : "DECLINED";
        t.tvr = card == null ? "NA" : card.optString("95", "NA");
        JSONObject reply = details(t, tc ? "Transaction approved" : "Declined by card");
        reply.put("tcResult", tc ? "1" : "0");
        return reply;
    }

    private Txn newTxn(String user, String kind, BigDecimal amount, String billNumber) {
        Txn t = new Txn();
        t.id = String.valueOf(nextTransaction++);
        t.user = user;
        t.kind = kind;
        t.amount = amount.toPlainString();
        t.billNumber = billNumber;
        t.approvalCode = String.format("%06d", random.nextInt(1000000));
        t.rrn = new SimpleDateFormat("yyDDDHH").format(new Date()) + t.id.substring(t.id.length() - 5);
        Date now = new Date();
        t.date = new SimpleDateFormat("yyyy-MM-dd").format(now);
        t.time = new SimpleDateFormat("HH:mm:ss").format(now);
        transactions.put(t.id, t);
        return t;
    }

    private Txn find(String user, String id) {
        Txn t = transactions.get(id);
        return t != null && t.user.equals(user) ? t : null;
    }

    private JSONObject details(Txn t, String message) throws JSONException {
        JSONObject json = message == null ? new JSONObject() : result("SUCCESS", message);
        json.put("transactionId", t.id);
        json.put("transactionType", t.kind);
        json.put("transactionStatus", t.status);
        json.put("amount", t.amount);
        json.put("tipAmount", t.tip);
        json.put("cardNumber", t.pan == null ? "NA" : t.pan.substring(0, 6) + "xxxxxx" + t.pan.substring(t.pan.length() - 4));
        json.put("cardType", t.cardType == null ? "NA" : t.cardType);
        json.put("cardHolderName", t.holder == null ? "NA" : t.holder);
        json.put("billNumber", t.billNumber == null ? "NA" : t.billNumber);
        json.put("approvalCode", t.approvalCode);
        json.put("retrievalReferenceNumber", t.rrn);
        json.put("date", t.date);
        json.put("time", t.time);
        json.put("tvr", t.tvr);
        json.put("batchNumber", String.valueOf(batch));
        json.put("receiptLink", getUrl() + "receipt/" + t.id);
        return json;
    }

    private static JSONObject result(String result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message);
    }

    private static BigDecimal amount(String text) {
        try {
            BigDecimal amount = new BigDecimal(text).setScale(2);
            return amount.signum() > 0 ? amount : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Issuer authentication: 8 bytes of a DES-EDE encipherment of ARQC xor ARC under the server's key. */
    private String arpc(String arqc, String arc) {
        byte[] block = new byte[8];
        byte[] a = bytes(arqc == null || arqc.length() != 16 ? "0000000000000000" : arqc);
        System.arraycopy(a, 0, block, 0, 8);
        byte[] r = bytes(arc);
        block[0] ^= r[0];
        block[1] ^= r[1];
        byte[] key = modulus.toByteArray();
        byte[] k = new byte[24];
        System.arraycopy(key, key.length - 24, k, 0, 24);
        return hex(des3(hex(k), block, true)).substring(0, 16);
    }

    private static byte[] des3(String hexKey, byte[] data, boolean encrypt) {
        try {
            byte[] block = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, block, 0, data.length);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(hexKey), "DESede"));
            byte[] out = c.doFinal(block);
            if (encrypt) {
                return out;
            }
            int len = out.length;
            while (len > 0 && out[len - 1] == 0) len--;
            byte[] text = new byte[len];
            System.arraycopy(out, 0, text, 0, len);
            return text;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
}
