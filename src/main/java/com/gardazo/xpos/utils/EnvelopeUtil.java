package com.gardazo.xpos.utils;

import com.gardazo.xpos.Util;

/**
 * The digital envelope of the work keys: PIN, track and MAC key (hex) encrypted together under the
 * reader's RSA public key (modulus in hex, exponent 65537).
 */
public class EnvelopeUtil {
    public static String buildDigitalEnvelope(String pinKey, String trackKey, String macKey, String pubModulus) {
        try {
            return Util.getEnDeRSA(Util.getPublicKey(pubModulus, "010001"), pinKey + trackKey + macKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
