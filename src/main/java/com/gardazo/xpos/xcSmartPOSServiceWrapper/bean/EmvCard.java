package com.gardazo.xpos.xcSmartPOSServiceWrapper.bean;

import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvDecoder;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvEntry;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTree;

/**
 * The card fields of the EMV kernel's transaction data (TLV): card number (5A, or the masked
 * number in DF33 as text), cardholder name (5F20), expiry date (5F24, YYMMDD) and service code
 * (5F30). A field the data lacks reads as null.
 */
public class EmvCard {
    private String cardNumber;
    private String cardHolderName;
    private ExpireDate cardExpireDate;
    private String serviceCode;

    public EmvCard(byte[] tlv) {
        TlvTree tree = new TlvDecoder().parse(tlv);
        TlvEntry e = tree.find(new TlvTag("5A"));
        if (e != null) {
            cardNumber = e.value().replace("F", "");
        } else if ((e = tree.find(new TlvTag("DF33"))) != null) {
            cardNumber = e.rawValue();
        }
        if ((e = tree.find(new TlvTag("5F20"))) != null) {
            cardHolderName = e.rawValue().trim();
        }
        if ((e = tree.find(new TlvTag("5F24"))) != null && e.value().length() >= 4) {
            cardExpireDate = new ExpireDate(e.value().substring(0, 2), e.value().substring(2, 4));
        }
        if ((e = tree.find(new TlvTag("5F30"))) != null && e.value().length() >= 3) {
            serviceCode = e.value().substring(e.value().length() - 3);
        }
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public ExpireDate getCardExpireDate() {
        return cardExpireDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    /** Expiry year and month, two digits each. */
    public static class ExpireDate {
        private final String year;
        private final String month;

        ExpireDate(String year, String month) {
            this.year = year;
            this.month = month;
        }

        public String getYear() {
            return year;
        }

        public String getMonth() {
            return month;
        }
    }
}
