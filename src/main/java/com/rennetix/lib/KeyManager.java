/*
 * Keeps the app's key material in MDataBase, each key stored enciphered with DES3ede under the
 * value getTemKey derives from the stored temp key. prepareForHandShake clears the database,
 * stores a new temp key, then stores the RSA values. A handshake reply's DES3Key is recovered with
 * RSA, using the server exponent and modulus and the stored private values, and stored as the main
 * key. Later requests are enciphered and replies deciphered under that main key, and a reply
 * carrying a new 48-character DES3Key replaces it along with the deviceId. Every method opens a
 * new MDataBase on the application context.
 */
package com.rennetix.lib;

import android.content.Context;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyManager {
    private Context context;
    /**
     * The server's RSA values used to read DES3Key; the system properties rennetix.serverExponent
     * and rennetix.serverModulus replace these defaults.
     */
    private final static String EXPONENT = System.getProperty("rennetix.serverExponent", "113174398256696115215705041153748956255184933170579486170965046548570942985701");
    private final static String MODULUS = System.getProperty("rennetix.serverModulus", "12817433142964288262962052746139636040380091255018719699646920466350241036072033932140195830593133711147118275079619971558994851384294783664190517041992677");

    public KeyManager(Context act) {

        // Keeps the application context, not the one passed in, and every MDataBase is opened on
        // it.
        context = act.getApplicationContext();
    }

    /**
     * Prepare for handshake.
     */
    public void prepareForHandShake() {
        // The order matters: insertPKI enciphers under getTemKey, which needs the temp key just
        // inserted, and running deleteDatabase afterwards would drop both.
        deleteDatabase();
        insertTempKey();
        insertPKI();
    }

    public void insertPKI() {
        MDataBase dataBase = new MDataBase(context);
        try {
            RSA rsa = RSA.getInstance();
            // The exponent e is stored through insertPublicKey and the modulus n through
            // insertExponentKey, so getPublicKey and getExponent return those values. Each is
            // enciphered with a fresh getTemKey call.
            dataBase.insertPrivateKey(DES3ede.ED(getTemKey(),
                    rsa.d.toString()));
            dataBase.insertPublicKey(DES3ede.ED(getTemKey(),
                    rsa.e.toString()));
            dataBase.insertExponentKey(DES3ede.ED(getTemKey(),
                    rsa.n.toString()));
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

    }

    public void deleteDatabase() {
        MDataBase dataBase = new MDataBase(context);
        dataBase.delete();
    }

    /**
     * Insert temp key.
     */
    public void insertTempKey() {
        MDataBase dataBase = new MDataBase(context);
        dataBase.insertTempKey();
    }

    /**
     * Decrypt response.
     *
     * @param encodedString the encoded string
     * @return the j object
     */

    public JSONObject decryptResponse(String encodedString) {
        // Deciphers the reply under the plain main key, which getEncryptedMainKey recovers from
        // the database.
        String decodedString = DES3ede.DD(getEncryptedMainKey(), encodedString);

        JSONObject jobj = null;
        try {
            jobj = new JSONObject(decodedString);
            if (jobj != null) {
                // If DES3Key is absent the JSONException is caught after jobj was set, so the
                // parsed reply is returned with no key change. "NA" also means no new key.
                String encryptedDES3Key = jobj.getString("DES3Key");
                if (encryptedDES3Key != null && !encryptedDES3Key.equals("NA")) {
                    String des3Key = getDecryptedDes3Key(encryptedDES3Key);
                    // Only a recovered key of exactly 48 hex characters (24 bytes) replaces the
                    // main key, and only then is this reply's deviceId stored.
                    if (des3Key.length() == 48) {
                        updateMainKey(des3Key);
                        updateDeviceId(jobj.getString("deviceId"));
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jobj;
    }

    public void updateDeviceId(String devID) {
        MDataBase dataBase = new MDataBase(context);
        dataBase.updateDeviceId(devID);
    }

    public void updateMainKey(String mainKeyS) {
        MDataBase dataBase = new MDataBase(context);
        // Like every stored key, the main key is kept enciphered under the temp key.
        dataBase.updateMainKey(DES3ede.ED(getTemKey(), mainKeyS));
    }

    private String getDecryptedDes3Key(String encryptedDES3KeyS) {
        String decryptedDES3Key = null;
        try {
            RSA rsa = RSA.getInstance();
            // Needs the private key and modulus stored by insertPKI; both are deciphered from the
            // database on each call.
            decryptedDES3Key = rsa.receiveMessageFrom(encryptedDES3KeyS,
                    EXPONENT, MODULUS, getEncryptedPrivateKey(), getEncryptedExponent());
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return decryptedDES3Key;
    }

    /**
     * Despite the name, this returns the deciphered value read through getExponent, which is the
     * modulus n stored by insertPKI.
     */
    public String getEncryptedExponent() {
        return DES3ede.DD(getTemKey(), getExponent());
    }

    public String getExponent() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.getExponentKey();
    }

    public String getEncryptedPrivateKey() {
        return DES3ede.DD(getTemKey(), getPrivateKey());
    }

    public String getPrivateKey() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.getPrivateKey();
    }

    public String getEncryptedMainKey() {
        return DES3ede.DD(getTemKey(), getMainKey());
    }

    public String getMainKey() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.getMainKey();
    }

    /**
     * An empty stored temp key gives "". Otherwise 48 characters starting at offset 231 are taken,
     * then 37 rounds follow. In each round every pair of hex digits, read as a number from 0 to
     * 255, is replaced by the two temp-key characters at that offset. Each round therefore keeps
     * the length at 48. The stored temp key must be at least 279 characters long, and its
     * characters must be digits or uppercase hex so the next round can read them.
     */
    public String getTemKey() {

        String outputString = null;
        String temkeysub;

        MDataBase dataBase = new MDataBase(context);
        String tempKey = dataBase.getTempKey();
        temkeysub = "";

        if (!tempKey.equals("")) {

            int index = 231;
            int length = 48;

            temkeysub = tempKey.substring(index, index + length);

            // each hex digit pair points at the next two characters taken from the stored key
            for (int outCount = 0; outCount < 37; outCount++) {
                outputString = "";

                for (int inCount = 0; inCount < temkeysub.length(); inCount = inCount + 2) {
                    // The high digit is shifted left by four and the low digit added, so "C7"
                    // gives 12 × 16 + 7 = 199 and selects tempKey.substring(199, 201). A lowercase
                    // letter counts from 'A' too, so 'a' becomes 42.
                    int counter = (temkeysub.charAt(inCount) >= 'A' ? (temkeysub.charAt(inCount) - 'A') + 10
                            : temkeysub.charAt(inCount) - '0') << 4;
                    counter = counter
                            + (temkeysub.charAt(inCount + 1) >= 'A' ? (temkeysub.charAt(inCount + 1) - 'A') + 10
                            : temkeysub.charAt(inCount + 1) - '0');

                    outputString = outputString
                            + tempKey.substring(counter, counter + 2);
                }
                temkeysub = outputString;
            }
        }
        return temkeysub;
    }

    /**
     * Decrypt hand shake response.
     *
     * @param encodedString the encoded string
     * @return the j object
     */
    public JSONObject decryptHandShakeResponse(String encodedString) {

        JSONObject jobj = null;
        try {
            jobj = new JSONObject(encodedString);
            // A DES3Key that deciphers to exactly 48 characters is stored as the main key; any
            // other length makes the method return null.
            String key = getDecryptedDes3Key(jobj.getString("DES3Key"));
            if (key.length() == 48 && key != null) {
                insertMainKey(getDecryptedDes3Key(jobj.getString("DES3Key")));
                return jobj;
            }else {
                jobj=null;
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jobj;
    }

    public void insertMainKey(String key) {
        MDataBase dataBase = new MDataBase(context);
        // Enciphered under getTemKey before storing, so the temp key must already be present, as
        // prepareForHandShake ensures.
        dataBase.insertMainKey(encryptKey(key));
    }

    private String encryptKey(String strKey) {

        return DES3ede.ED(getTemKey(), strKey);
    }

    /**
     * Inserts the device id.
     *
     * @param deviceId the device id
     */
    public void insertDeviceId(String deviceId) {
        MDataBase dataBase = new MDataBase(context);
        dataBase.insertDeviceId(deviceId);
    }

    /**
     * Gets the device id.
     *
     * @return the device id
     */
    public String getDeviceId() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.getDeviceId();
    }

    /**
     * Encrypt image.
     *
     * @param b      the image bytes
     * @param Sigkey the sigkey
     * @return the string
     */
    public String encryptImage(byte[] b, SecretKey Sigkey) {
        String encodedString = null;
        // encrypt cipher byte code
        try {
            // Single DES in ECB mode with PKCS5 padding under the caller's key, Base64-encoded
            // without line breaks. Any failure returns null.
            Cipher ecipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, Sigkey);
            encodedString = Base64.encodeToString(ecipher.doFinal(b), Base64.NO_WRAP);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return encodedString;
    }

    public String getEncryptedPublicKey() {
        return DES3ede.DD(getTemKey(), getPublicKey());

    }

    public String getPublicKey() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.getPublicKey();
    }

    public boolean isBinAvailable() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.isBinAvailable();
    }

    /**
     * Enciphers under the plain main key, so this needs a main key stored by a successful
     * handshake.
     */
    public String encryptRequest(String request) {
        return DES3ede.ED(getEncryptedMainKey(), request);
    }

    public boolean isMainKeyAvailable() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.isMainKeyAvailable();

    }

    public void insertPinSHA1(String pinSha1) {
        try {
            // The salted hash of the given value is stored, never the value itself; a hashing
            // failure stores nothing.
            String pinSha = SaltedSHA1.createHash(pinSha1);
            MDataBase dataBase = new MDataBase(context);
            dataBase.insertPinSHA1(pinSha);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    public void insertBins(String binStr) {
        MDataBase dataBase = new MDataBase(context);
        dataBase.insertBins(binStr);
    }

    public void insertResponseJsonString(String binStr) {
        MDataBase dataBase = new MDataBase(context);
        dataBase.insertResponseJsonString(binStr);
    }

    public String getResponseJsonString() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.getResponseJsonString();

    }

    public String getBins() {
        MDataBase dataBase = new MDataBase(context);
        return dataBase.getBins();

    }
}
