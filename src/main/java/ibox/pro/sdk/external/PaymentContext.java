/*
 * Carries the parameters of one payment: amount and cash received, currency, description,
 * transaction ID, image, payment method with its NFC flag and linked card ID, acquirer code,
 * receipt contacts, product data, a JSON object and an external ID. Setters keep the state
 * consistent as they go. Setting an amount or a currency truncates the amounts to the currency's
 * scale. setMethod, setNFC and setLinkedCardID clear whichever of the NFC flag and linked card ID
 * no longer fits the method. Java serialization writes the JSON object separately as text and
 * reads it back, and reset returns every field to its initial value.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentContext implements Serializable {

    private static final long serialVersionUID = -8490642411866987340L;

    private double amount;
    private double amountCashGot;
    private Currency currency;
    private String description;
    private String transactionID;
    private byte[] image;

    /**
     * Defaults to CARD, and reset restores this same value; setMethod can also leave it null, for
     * example through setCash(false).
     */
    protected PaymentMethod method = PaymentMethod.CARD;
    private boolean nfcOnly;
    private Integer linkedCardID;

    private String acquirerCode;

    private String receiptEmail;
    private String receiptPhone;

    private String paymentProductCode;
    private HashMap<String, String> paymentProductTextData;
    private HashMap<String, byte[]> paymentProductImageData;

    /**
     * Transient because writeObject stores it as its toString() text after the default fields and
     * readObject rebuilds it from that text.
     */
    private transient JSONObject auxData;

    private String extID;

    //region utilities
    public void reset() {
        // Restores the state of a new instance: zero amounts, method CARD to match the field
        // initializer, NFC off, and every reference field null.
        amount = 0;
        amountCashGot = 0;
        currency = null;
        description = null;
        transactionID = null;
        image = null;
        method = PaymentMethod.CARD;
        nfcOnly = false;
        linkedCardID = null;
        acquirerCode = null;
        receiptEmail = null;
        receiptPhone = null;
        paymentProductCode = null;
        paymentProductTextData = null;
        paymentProductImageData = null;
        auxData = null;
        extID = null;
    }

    private void trimAmountToCurrencyE() {
        // Without a currency there is no scale to apply, so the amounts are kept exactly as given.
        if(currency == null) return;
        // ROUND_DOWN truncates toward zero. If getE() returns 2, then 10.129 becomes 10.12 and
        // -3.457 becomes -3.45. BigDecimal.valueOf uses the double's shortest decimal string, so
        // 10.12 stays 10.12 instead of picking up binary digits.
        amount = BigDecimal.valueOf(amount).setScale(currency.getE(), BigDecimal.ROUND_DOWN).doubleValue();
        amountCashGot = BigDecimal.valueOf(amountCashGot).setScale(currency.getE(), BigDecimal.ROUND_DOWN).doubleValue();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default fields go first, and readObject reads them in this same order before the extra
        // string.
        out.defaultWriteObject();
        // Writes the JSON as a String, or a null reference when there is none, so the stream
        // always carries one extra object after the fields.
        out.writeObject(auxData == null ? null : auxData.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String aux;
        try {
            aux = (String) in.readObject();
        } catch (OptionalDataException e) {
            aux = null;
        }
        try {
            auxData = aux == null ? null : new JSONObject(aux);
        } catch (JSONException e) {
            // Malformed JSON text fails the whole deserialization with an InvalidObjectException
            // carrying the parser's message.
            throw new InvalidObjectException(e.getMessage());
        }
    }
    //endregion

    //region getters & setters
    public void setAmount(double amount) {
        this.amount = amount;
        // Truncates at once when a currency is already set; otherwise the value waits for
        // setCurrency. Example: with a scale of 0, setAmount(99.99) stores 99.0.
        if(currency != null) trimAmountToCurrencyE();
    }

    public double getAmount() {
        return amount;
    }

    public double getAmountCashGot() {
        return this.amountCashGot;
    }

    /**
     * Unlike setAmount, this stores the value untruncated; it is truncated only when setAmount or
     * setCurrency next runs with a currency set. Returns this so calls can be chained.
     */
    public PaymentContext setAmountCashGot(double value) {
        this.amountCashGot = value;
        return this;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setTransactionID(String value) {
        this.transactionID = value;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }

    public void setPaymentProductCode(String paymentProductCode) {
        this.paymentProductCode = paymentProductCode;
    }

    public String getPaymentProductCode() {
        return paymentProductCode;
    }

    public void setPaymentProductImageData(HashMap<String, byte[]> paymentProductImageData) {
        this.paymentProductImageData = paymentProductImageData;
    }

    public HashMap<String, byte[]> getPaymentProductImageData() {
        return paymentProductImageData;
    }

    public void setPaymentProductTextData(HashMap<String, String> paymentProductTextData) {
        this.paymentProductTextData = paymentProductTextData;
    }

    public HashMap<String, String> getPaymentProductTextData() {
        return paymentProductTextData;
    }

    public Currency getCurrency() {
        return this.currency;
    }

    public void setCurrency(Currency value) {
        // A new currency re-truncates both amounts to its scale. The dropped digits are gone, so
        // switching from a scale of 0 back to 2 does not restore them.
        this.currency = value;
        if(currency != null) trimAmountToCurrencyE();
    }

    public final PaymentMethod getMethod() {
        return this.method;
    }

    public PaymentContext setMethod(PaymentMethod value) {
        this.method = value;

        // Keeps two rules: nfcOnly can be true only with CARD, and linkedCardID can be non-null
        // only with LINKED_CARD. Passing null clears both.
        if(this.method != PaymentMethod.CARD) this.nfcOnly = false;
        if(this.method != PaymentMethod.LINKED_CARD) this.linkedCardID = null;

        return this;
    }

    @Deprecated
    public final void setCash(boolean value) {
        // false clears the method only when it is currently CASH, leaving it null rather than
        // CARD; any other method is kept.
        if(value) {
            setMethod(PaymentMethod.CASH);
        } else if(this.method == PaymentMethod.CASH) {
            setMethod(null);
        }
    }

    @Deprecated
    public final PaymentContext setCredit(boolean value) {
        // Same rule as setCash, applied to CREDIT.
        if(value) {
            setMethod(PaymentMethod.CREDIT);
        } else if(this.method == PaymentMethod.CREDIT) {
            setMethod(null);
        }
        return this;
    }

    @Deprecated
    public final boolean isCash() {
        return this.method == PaymentMethod.CASH;
    }

    @Deprecated
    public final boolean isCredit() {
        return this.method == PaymentMethod.CREDIT;
    }

    public void setNFC(boolean val) {
        this.nfcOnly = val;
        // Turning NFC on forces CARD, which also clears any linked card ID; turning it off leaves
        // the method unchanged.
        if (nfcOnly) setMethod(PaymentMethod.CARD);
    }

    public boolean getNFC() {
        return nfcOnly;
    }

    public void setAuxData(JSONObject auxData) {
        this.auxData = auxData;
    }

    public JSONObject getAuxData() {
        return auxData;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public void setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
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

    public void setLinkedCardID(Integer linkedCardID) {
        this.linkedCardID = linkedCardID;
        // A non-null ID switches the method to LINKED_CARD and so clears the NFC flag; null clears
        // the ID but keeps the method. A later setMethod call with another method drops the ID
        // again.
        if(this.linkedCardID != null) setMethod(PaymentMethod.LINKED_CARD);
    }

    public Integer getLinkedCardID() {
        return linkedCardID;
    }

    public void setExtID(String extID) {
        this.extID = extID;
    }

    public String getExtID() {
        return extID;
    }
    //endregion
}
