/*
 * Connects a card reader reached through the given streams to the Controller. intialize must run
 * before start so that a Response parser listens on the input stream; commands are written to the
 * output stream. onResponse dispatches the reader's templates: online authorisation passes card
 * data to the controller for the server, approval sends the certificate as UPDATE_TC, and a
 * decline is reported as MD23. The server's answers come back through handleContinueTransaction
 * and handleCardStatus. An abort sends D0 and stops the response timer.
 */
package com.rennetix.lib;

import com.rennetix.reader.emv.Command;
import com.rennetix.reader.emv.Response;
import com.rennetix.reader.emv.ResponseTemplate;
import com.rennetix.reader.emv.commands.OnResponseListener;
import com.rennetix.reader.emv.commands.SolicitedType;
import com.rennetix.reader.emv.commands.UnSolicitedType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * Runs a card transaction on the RFCOMM reader: starts it with the amount, posts the card's
 * online request to the server, returns the server's answer to the card and sends the card's
 * final certificate back to the server.
 */
public class EMVTransactionManager implements OnResponseListener {

    private static final String CURRENCY_CODE = "0356";
    /**
     * Only these issuer tags are copied from the server's answer into the continue command, in
     * this order; all other entries of the map are ignored.
     */
    private static final String[] ISSUER_TAGS = {"8A", "89", "91", "71", "72"};

    private final Controller controller;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private Response response;

    public EMVTransactionManager(Controller controller, InputStream inputStream, OutputStream outputStream) {
        this.controller = controller;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /**
     * Without this call no listener receives the reader's replies, and finish has no timer to
     * stop.
     */
    public void intialize() {
        response = new Response(inputStream);
        response.registerResponseListener(this);
    }

    public void start() {
        // Reads the amount from the controller when the transaction starts, so it must already be
        // set.
        send(new StartTransaction(controller.getAmount(), "00", CURRENCY_CODE));
    }

    @Override
    public void onResponse(ResponseTemplate template, Map<String, String> dataMap) {
        if (dataMap == null) {
            return;
        }
        switch (template) {
            case ONLINE_AUTHORISATION_REQUIRED:
                // Mode "1" marks chip data sent for online authorisation, while MyPosListener
                // marks a swipe with "2".
                dataMap.put("transactionMode", "1");
                // The same map object goes to setMap and to setTranscationMap, so later changes to
                // it show through both.
                controller.setMap(dataMap);
                controller.setTranscationMap(dataMap);
                controller.handleTransaction();
                break;
            case TRANSACTION_APPROVED:
                controller.setTranscationMap(dataMap);
                // The certificate is handed to the controller before the timer is stopped.
                controller.handleTransaction(ConnectionManager.PostType.UPDATE_TC);
                finish();
                break;
            case TRANSACTION_DECLINED:
                finish();
                controller.setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23"), controller.getTransactionId(), controller.getAmount(), null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUnsolicitedResponse(UnSolicitedType type, Map<String, String> dataMap) {
        if (type != null) {
            controller.setCommand(type.name());
        }
    }

    /**
     * Hands the issuer's answer (response code, authentication data, scripts) to the card.
     */
    public void handleContinueTransaction(Map<String, String> dataMap) {
        // Each present tag becomes tag, length, value, with the length in bytes as two hex digits;
        // for example 8A with value "3030" gives "8A023030". A null or "NA" value leaves the tag
        // out.
        StringBuilder tlv = new StringBuilder();
        for (String tag : ISSUER_TAGS) {
            String value = dataMap.get(tag);
            if (value != null && !value.equals("NA")) {
                tlv.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
            }
        }
        send(new ReaderCommand("D2", SolicitedType.CONTINUE_TRANSACTION, tlv.toString()));
    }

    public void handleTransaction(Hashtable<String, String> decodeData) {
        controller.setTranscationMap(decodeData);
        controller.handleTransaction();
    }

    /**
     * Answers a question of the server: 1 = cardholder confirmation ("1" yes, "2" no),
     * 2 = account type.
     */
    public void handleCardStatus(Map<String, String> dataMap, int status, String value) {
        // Any status-1 answer other than "1", including null, aborts the card transaction and
        // sends nothing to the server.
        if (status == 1 && !"1".equals(value)) {
            handleUserAbort();
            return;
        }
        // For status 2 the value goes into the caller's map as accountType. Any other status sends
        // the map back unchanged.
        if (status == 2) {
            dataMap.put("accountType", value);
        }
        controller.setTranscationMap(dataMap);
        controller.handleTransaction();
    }

    public void handleUnsuccessfulTransaction(ResponseType type) {
        // Every unsuccessful type ends the same way, with an abort command and the timer stopped.
        handleUserAbort();
    }

    public void handleUserAbort() {
        send(new ReaderCommand("D0", SolicitedType.ABORT, ""));
        finish();
    }

    private void finish() {
        if (response != null) {
            response.stopTimer();
        }
    }

    private void send(Command command) {
        try {
            outputStream.write(command.getCommand());
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A reader command of class DE with its data in an E0 template.
     */
    private static class ReaderCommand extends Command {
        private final SolicitedType type;

        ReaderCommand(String ins, SolicitedType type, String tlv) {
            this.type = type;
            cla = "DE";
            this.ins = ins;
            p1 = "00";
            p2 = "00";
            // The TLV data is wrapped in an E0 template with lengthHex. Empty TLV gives a command
            // with no data, as the abort command sends.
            data = tlv.isEmpty() ? "" : "E0" + lengthHex(tlv) + tlv;
        }

        @Override
        public SolicitedType getType() {
            return type;
        }
    }
}
