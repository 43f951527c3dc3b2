/*
 * A plain holder of one outcome: whether it succeeded, the MD reason code with its text, the
 * transaction id, the amount as text, and the transaction data. Every field starts null and
 * changes only through its setter.
 */
package com.rennetix.lib;

/**
 * Result of a call handed to the host's TransactionResult.
 */
public class ResultData {
    /**
     * A Boolean rather than a boolean, so it stays null until setResult is called instead of
     * defaulting to false.
     */
    private Boolean result;
    private String reasonCode;
    private String reason;
    private String transactionId;
    private String amount;
    private String transactionData;

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(String transactionData) {
        this.transactionData = transactionData;
    }
}
