/*
 * Drives a card transaction on a QPOSService reader and is both the reader's listener and a
 * thread. run waits up to 30 s on a latch that onRequestQposConnected releases, then sends message
 * 1003 to the controller, or reports MD19. A chip card goes through EMV: its online request is
 * parsed from TLV and sent to the server with mode "1", and scriptUpdate returns the server's
 * answer to the card. A swiped card goes with mode "2", with a reader PIN when its BIN asks for
 * one, otherwise with a signature. The final certificate is sent as UPDATE_TC once both approval
 * and batch data have arrived, in either order.
 */
package com.rennetix.lib;

import android.app.Activity;
import android.content.Context;

import com.gardazo.xpos.QPOSService;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a card transaction on a QPOSService reader: once the reader is connected it starts the
 * trade, posts the card's online request to the server, returns the server's answer to the card
 * and sends the card's final data back to the server.
 */
class MyPosListener extends Thread implements QPOSService.QPOSServiceListener {

    private static final String CURRENCY_CODE = "356";
    private static final String[] ISSUER_TAGS = {"8A", "89", "91", "71", "72"};

    private final Controller controller;
    private final QPOSService pos;
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * batchData and approved are set by two callbacks that can come in either order; the second to
     * arrive triggers sendCertificate, which clears both.
     */
    private Map<String, String> batchData;
    private boolean approved;

    MyPosListener(Context context, Controller controller, QPOSService pos, Activity activity) {
        this.controller = controller;
        this.pos = pos;
    }

    /**
     * Waits for the reader to connect, then starts the trade on the controller's handler.
     */
    @Override
    public void run() {
        try {
            // A reader that does not connect within 30 s is reported as MD19. An interrupt while
            // waiting ends the thread with neither message nor report.
            if (connected.await(30, TimeUnit.SECONDS)) {
                controller.sendMsg(1003);
            } else {
                controller.setObjectOfResultData(false, "MD19", Rennetix.getHashmap("MD19"), "", "", null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestQposConnected() {
        connected.countDown();
    }

    @Override
    public void onRequestNoQposDetected() {
        controller.setObjectOfResultData(false, "MD19", Rennetix.getHashmap("MD19"), "", "", null);
    }

    @Override
    public void onRequestSetAmount() {
        // The decimal point is removed, so an amount of "12.50" goes to the reader as "1250".
        pos.setAmount(controller.getAmount().replace(".", ""), "", CURRENCY_CODE, QPOSService.TransactionType.GOODS);
    }

    @Override
    public void onRequestTime() {
        // Local device time as a yyyyMMddHHmmss string.
        pos.sendTime(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        // ICC continues in the card's EMV application and MCR is handled here as a swipe. Any
        // other result is reported as MD18 with the result name appended.
        if (result == QPOSService.DoTradeResult.ICC) {
            pos.doEmvApp(QPOSService.EmvOption.START);
        } else if (result == QPOSService.DoTradeResult.MCR) {
            decodeData.put("transactionMode", "2");
            controller.setTranscationMap(decodeData);
            // a card whose BIN range asks for a PIN (the server's card ranges) gets it on the
            // reader first (onReturnGetPinResult goes on); the others sign
            String pan = decodeData.get("maskedPAN");
            // The BIN is the first six characters of the masked PAN. A null or shorter PAN skips
            // the PIN check and goes straight to signature.
            if (pan != null && pan.length() >= 6 && controller.checkTipBisStatus(pan.substring(0, 6)).get("pinPrompt")) {
                controller.sendMsg(1005);
                return;
            }
            controller.setCvm("SIGN");
            controller.handleTransaction();
        } else {
            controller.setObjectOfResultData(false, "MD18", Rennetix.getHashmap("MD18") + "\n" + result, "", controller.getAmount(), null);
        }
    }

    /** The PIN of a swiped card: goes with the card's data, and the sale needs no signature. */
    @Override
    public void onReturnGetPinResult(Hashtable<String, String> result) {
        if (result == null) {
            controller.setObjectOfResultData(false, "MD18", Rennetix.getHashmap("MD18"), "", controller.getAmount(), null);
            return;
        }
        // The PIN fields are merged into the transaction map stored at the swipe, so that map must
        // still be the controller's current one.
        controller.getTranscationMap().putAll(result);
        controller.setCvm("PIN");
        controller.setIspinVerified(true);
        controller.handleTransaction();
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> appList) {
        // Always selects the first application offered, whatever the list holds.
        pos.selectEmvApp(0);
    }

    @Override
    public void onRequestFinalConfirm() {
        pos.finalConfirm(true);
    }

    @Override
    public void onRequestIsServerConnected() {
        pos.isServerConnected(controller.isConnected());
    }

    @Override
    public void onRequestDisplay(QPOSService.Display displayMsg) {
        controller.setCommand(displayMsg.name());
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        // The reader's TLV is flattened to tag and value pairs, and that same map is given to both
        // setMap and setTranscationMap.
        Map<String, String> map = parse(tlv);
        map.put("transactionMode", "1");
        controller.setMap(map);
        controller.setTranscationMap(map);
        controller.handleTransaction();
    }

    /**
     * Hands the issuer's answer (response code, authentication data, scripts) to the card.
     */
    protected void scriptUpdate(JSONObject emvData) {
        StringBuilder tlv = new StringBuilder();
        for (String tag : ISSUER_TAGS) {
            // Tags that are absent or "NA" are left out. The length byte is the hex length halved,
            // so "3030" is sent as 02.
            String value = emvData.optString(tag, "NA");
            if (!value.equals("NA")) {
                tlv.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
            }
        }
        pos.sendOnlineProcessResult(tlv.toString());
    }

    @Override
    public void onRequestBatchData(String tlv) {
        // The batch data waits here until approval arrives; if approval already came, the
        // certificate goes now.
        batchData = parse(tlv);
        if (approved) {
            sendCertificate();
        }
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        if (transactionResult == QPOSService.TransactionResult.APPROVED) {
            approved = true;
            if (batchData != null) {
                sendCertificate();
            }
        } else {
            // Anything other than APPROVED ends the transaction as MD23, with the result name
            // appended and no certificate sent.
            controller.setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23") + "\n" + transactionResult, controller.getTransactionId(), controller.getAmount(), null);
        }
    }

    @Override
    public void onError(QPOSService.Error errorState) {
        controller.setObjectOfResultData(false, "MD18", Rennetix.getHashmap("MD18") + "\n" + errorState, "", controller.getAmount(), null);
    }

    private void sendCertificate() {
        // Both fields are reset before handing the data on, so the certificate is sent once per
        // transaction and the next one starts clean.
        approved = false;
        controller.setTranscationMap(batchData);
        batchData = null;
        controller.handleTransaction(ConnectionManager.PostType.UPDATE_TC);
    }

    /**
     * BER-TLV hex to tag -> value, with the contents of constructed tags flattened in.
     */
    private static Map<String, String> parse(String hex) {
        // Each entry is a tag, then a length, then a value. A first byte with all five low bits
        // set extends the tag while each following byte has bit 0x80 set, so "9F0206000000001250"
        // gives tag 9F02, length 6 and value "000000001250". A length above 0x80 means the next
        // (len & 0x7F) bytes hold the real length. A constructed tag (bit 0x20), such as E0, is
        // not stored itself; its contents are parsed and merged in. A repeated tag keeps its last
        // value, and a value running past the end stops the parse.
        Map<String, String> map = new LinkedHashMap<>();
        int i = 0;
        while (hex != null && i + 4 <= hex.length()) {
            int start = i;
            boolean constructed = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x20) != 0;
            if ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                do {
                    i += 2;
                } while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0);
            }
            i += 2;
            String tag = hex.substring(start, i).toUpperCase();
            int len = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = Integer.parseInt(hex.substring(i, i + 2 * n), 16);
                i += 2 * n;
            }
            if (i + 2 * len > hex.length()) {
                break;
            }
            String value = hex.substring(i, i + 2 * len);
            if (constructed) {
                map.putAll(parse(value));
            } else {
                map.put(tag, value);
            }
            i += 2 * len;
        }
        return map;
    }
}
