/*
 * Holds the parameters of a reverse operation on a transaction: its ID, the reverse action, an
 * optional return amount and currency, receipt contacts, a JSON object and an external ID. It is a
 * plain mutable holder with no checks between fields. reset clears all eight fields to null, and
 * the copy constructor duplicates another instance. Unlike PaymentContext, it is not Serializable
 * and does not truncate the amount to a currency scale.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.ReverseAction;

import org.json.JSONObject;

public class ReversePaymentContext {
    private String transactionID;
    private String receiptEmail;
    private String receiptPhone;

    private ReverseAction action;
    /**
     * A boxed Double so it can be null; the default constructor and reset both leave it null.
     */
    private Double returnAmount;
    private Currency currency;

    private JSONObject auxData;
    private String extID;

    public void reset() {
        this.transactionID = null;
        this.receiptEmail = null;
        this.receiptPhone = null;
        this.action = null;
        this.returnAmount = null;
        this.currency = null;
        this.auxData = null;
        this.extID = null;
    }

    public ReversePaymentContext() {
        //EMPTY
    }

    /**
     * Copies all eight fields through the setters. The copy is shallow, so both instances share
     * the same auxData JSONObject and a change to it shows in both. A null parent throws
     * NullPointerException.
     */
    public ReversePaymentContext(ReversePaymentContext parent) {
        setTransactionID(parent.getTransactionID());
        setAction(parent.getAction());
        setCurrency(parent.getCurrency());
        setReturnAmount(parent.getReturnAmount());
        setAuxData(parent.getAuxData());
        setReceiptEmail(parent.getReceiptEmail());
        setReceiptPhone(parent.getReceiptPhone());
        setExtID(parent.getExtID());
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public void setAction(ReverseAction action) {
        this.action = action;
    }

    public ReverseAction getAction() {
        return this.action;
    }

    public Currency getCurrency() {
        return this.currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Double getReturnAmount() {
        return returnAmount;
    }

    public void setReturnAmount(Double returnAmount) {
        this.returnAmount = returnAmount;
    }

    public void setAuxData(JSONObject auxData) {
        this.auxData = auxData;
    }

    public JSONObject getAuxData() {
        return auxData;
    }

    public String getReceiptEmail() {
        return this.receiptEmail;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public String getReceiptPhone() {
        return this.receiptPhone;
    }

    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }

    public String getExtID() {
        return this.extID;
    }

    public void setExtID(String extID) {
        this.extID = extID;
    }
}
