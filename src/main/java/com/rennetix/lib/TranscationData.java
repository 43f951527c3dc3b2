package com.rennetix.lib;

/**
 * Encapsulates Transaction Data
 */
public final class TranscationData {
    /**
     * userName, data and ksn are null after clear(), so their getters throw NullPointerException
     * until the object is rebuilt.
     */
    private String userName;

    private String data;
    private String ksn;
    private String amount;
    private String invoiceNumber;


    /**
     * Instantiates a new transaction data.
     *
     * @param userName the user name
     * @param ksn    the ksn
     * @param data      the data
     */
    public TranscationData(String userName, String ksn, String data) {
        this.userName = userName;
        this.ksn = ksn;
        this.data = data;
    }

    /**
     * returns  UserName.
     *
     * @return new String(userName).trim().
     */
    public String getUserName() {
        // The returned name is trimmed; a name of only spaces comes back empty.
        return new String(userName).trim();
    }

    /**
     * Returns  Data.
     *
     * @return new String(data).
     */
    public String getData() {
        return new String(data);
    }
    /**
     * Returns  ksn.
     *
     * @return new String(ksn).
     */
    public String getKsn() {
        return new String(ksn);
    }

    /**
     * Amount and invoice number are set separately from the constructor and are null until set.
     */
    public String getAmount() {
        return amount;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }


    public void setAmount(String mAmount) {
        this.amount = mAmount;
    }

    public void setInvoiceNumber(String invoice) {
        this.invoiceNumber = invoice;
    }

/**
 * Clear data.
 */
    public void clear() {
        // Each field ends as null; the empty-string assignment before it is overwritten at once.
        userName = "";
        userName = null;
        ksn = "";
        ksn = null;
        data = "";
        data = null;

        amount = "";
        amount = null;
        invoiceNumber = "";
        invoiceNumber = null;

    }
}
