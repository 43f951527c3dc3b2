/*
 * Holds the outcome of a payment: the transaction and schedule records, an attached card, whether
 * a signature is required, the terminal name and EMV data as string pairs. Every setter except
 * setAttachedCard is package-private. So code in ibox.pro.sdk.external fills these values, and
 * other callers can only read them, apart from the attached card.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

public final class PaymentResultContext implements Serializable {
    private static final long serialVersionUID = 610843875195884412L;

    private TransactionItem transactionItem;
    private ScheduleItem scheduleItem;

    private LinkedCard attachedCard;
    /**
     * Stays false until package code calls setRequiresSignature.
     */
    private boolean requiresSignature;

    private String terminalName;
    private HashMap<String, String> emvData;

    public TransactionItem getTransactionItem() {
        return this.transactionItem;
    }

    void setTransactionItem(TransactionItem item) {
        this.transactionItem = item;
    }

    public ScheduleItem getScheduleItem() {
        return this.scheduleItem;
    }

    void setScheduleItem(ScheduleItem item) {
        this.scheduleItem = item;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    public String getTerminalName() {
        return this.terminalName;
    }

    void setTerminalName(String tn) {
        this.terminalName = tn;
    }

    public HashMap<String, String> getEmvData() {
        return this.emvData;
    }

    void setEmvData(HashMap<String, String> emvData) {
        this.emvData = emvData;
    }

    public LinkedCard getAttachedCard() {
        return attachedCard;
    }

    public void setAttachedCard(LinkedCard attachedCard) {
        this.attachedCard = attachedCard;
    }
}
