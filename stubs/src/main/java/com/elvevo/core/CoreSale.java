/* Stand-in for the host payment framework ("elvevo core"): a card sale as the host hands it to a plug-in and the plug-in fills it in. */
package com.elvevo.core;

import java.math.BigDecimal;

public class CoreSale {
    private BigDecimal amount;
    private String deviceType;
    private String cardHolderName;
    private String maskedPan;
    private String cardType;
    private boolean fallback;
    private CoreSignature signature;

    public CoreSale(BigDecimal amount) {
        this.amount = amount;
    }

    /** A copy of another sale's fields, for the EMV and track kinds of a sale. */
    protected CoreSale(CoreSale other) {
        amount = other.amount;
        deviceType = other.deviceType;
        cardHolderName = other.cardHolderName;
        maskedPan = other.maskedPan;
        cardType = other.cardType;
        fallback = other.fallback;
        signature = other.signature;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public CoreSignature getSignature() {
        return signature;
    }

    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{amount=" + amount + ", device=" + deviceType + ", cardType=" + cardType
                + ", cardHolderName=" + cardHolderName + ", maskedPan=" + maskedPan + ", fallback=" + fallback
                + ", signed=" + (signature != null) + "}";
    }
}
