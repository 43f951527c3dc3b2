/* Stand-in for the host payment framework ("elvevo core"): its helpers for plug-ins, only those the plug-ins call. */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.Locale;

public class CoreUtil {

    /** Reads BER-TLV data given as hex: one level, tags of one or more bytes, short and long lengths. */
    public static class TLVParser {
        public static class TLV {
            public String tag;
            public String value;

            TLV(String tag, String value) {
                this.tag = tag;
                this.value = value;
            }
        }

        public static ArrayList<TLV> parse(String hex) {
            ArrayList<TLV> list = new ArrayList<>();
            if (hex == null) return list;
            int i = 0;
            while (i + 4 <= hex.length()) {
                int start = i;
                int first = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if ((first & 0x1F) == 0x1F) {
                    // Further tag bytes follow while bit 8 is set.
                    int b;
                    do {
                        b = Integer.parseInt(hex.substring(i, i + 2), 16);
                        i += 2;
                    } while ((b & 0x80) != 0);
                }
                String tag = hex.substring(start, i);
                int len = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if ((len & 0x80) != 0) {
                    int n = len & 0x7F;
                    len = Integer.parseInt(hex.substring(i, i + 2 * n), 16);
                    i += 2 * n;
                }
                if (i + 2 * len > hex.length()) break;
                list.add(new TLV(tag, hex.substring(i, i + 2 * len)));
                i += 2 * len;
            }
            return list;
        }
    }

    /** The card scheme from the first digits of a card number (masked digits may follow). */
    public static String cardTypeBasedOnBin(String pan) {
        if (pan == null || pan.length() < 4) return "UNKNOWN";
        String p = pan.toUpperCase(Locale.US);
        int two = Integer.parseInt(p.substring(0, 2));
        int four = Integer.parseInt(p.substring(0, 4));
        if (p.startsWith("4")) return "VISA";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MASTERCARD";
        if (two == 34 || two == 37) return "AMEX";
        if (p.startsWith("6011") || two == 65 || (four >= 6440 && four <= 6499)) return "DISCOVER";
        if (two == 35) return "JCB";
        if (two == 62) return "UNIONPAY";
        return "UNKNOWN";
    }

    /** The constant of sample's enum that bears the given name, or null when it has none. */
    public static <E extends Enum<E>> E checkIfEnumExists(E sample, String name) {
        for (E e : sample.getDeclaringClass().getEnumConstants()) {
            if (e.name().equals(name)) return e;
        }
        return null;
    }

    /** The server's reply as the TLV a chip card completes with: 8A response code, 91 issuer data. */
    public static String convertToTLV(CoreSaleResponse response) {
        StringBuilder sb = new StringBuilder();
        String code = response.getResponseCode();
        sb.append("8A").append(String.format(Locale.US, "%02X", code.length()));
        for (char c : code.toCharArray()) sb.append(String.format(Locale.US, "%02X", (int) c));
        String iad = response.getIssuerAuthenticationData();
        if (iad != null && !iad.isEmpty()) {
            sb.append("91").append(String.format(Locale.US, "%02X", iad.length() / 2)).append(iad);
        }
        return sb.toString();
    }

    /** The sale as a chip sale, keeping what it holds. */
    public static CoreSale retrieveEmvFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleEmv ? sale : new CoreSaleEmv(sale);
    }

    /** The sale as a swiped sale, keeping what it holds. */
    public static CoreSale retrieveTrackFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleTrack ? sale : new CoreSaleTrack(sale);
    }
}
