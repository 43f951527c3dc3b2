/*
 * Stores and reads single string values, each under a fixed row key, in one key/value table
 * through the shared MDataBaseHelper and its writable SQLiteDatabase. Every getter goes through
 * retrieveKey, which returns null when no row exists. Writers behave in three ways. insertKey does
 * a plain insert, so a second insert for the same unique key leaves the first value in place. The
 * device id, PIN hash, JSON and bin writers replace any existing row. The update methods only
 * change a row that already exists.
 */
package com.rennetix.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.security.SecureRandom;

public class MDataBase {
    /**
     * Comes from a process-wide singleton, so every MDataBase shares this helper and its database
     * connection.
     */
    private MDataBaseHelper databaseHelper;
    private SQLiteDatabase database;

    public MDataBase(Context context) {
        databaseHelper = MDataBaseHelper.getDataBaseHelper(context);
        database = databaseHelper.getDataBase();
    }

    public void insertPrivateKey(String key) {
        insertKey(key, MDataBaseHelper.ROW_KEY_PRIVATE);
    }

    public void insertPublicKey(String key) {
        insertKey(key, MDataBaseHelper.ROW_KEY_PUBLIC);
    }

    public void insertExponentKey(String key) {
        insertKey(key, MDataBaseHelper.ROW_KEY_EXPONENT);
    }

    /**
     * Stores a freshly generated random hex string instead of a caller value; being a plain
     * insert, an existing temp row is kept.
     */
    public void insertTempKey() {
        insertKey(generateRandomKey(), MDataBaseHelper.ROW_KEY_TEMP);
    }

    public void insertMainKey(String key) {
        insertKey(key, MDataBaseHelper.ROW_KEY_MAIN);
    }

    public void insertDeviceId(String deviceId) {
        insertDeviceId(deviceId, MDataBaseHelper.ROW_KEY_DEVICE_ID);
    }

    public void insertPinSHA1(String pinSha1) {
        insertPinSHA1(pinSha1, MDataBaseHelper.ROW_KEY_PIN_SHA1);
    }

    public void insertResponseJsonString(String responseJson) {
        insertResponseJsonString(responseJson, MDataBaseHelper.ROW_KEY_JSON);
    }

    /**
     * Reuses the replacing JSON writer but under the bin row key, so bins and the response JSON
     * never overwrite each other.
     */
    public void insertBins(String bins) {
        insertResponseJsonString(bins, MDataBaseHelper.ROW_KEY_BIN);
    }

    public String getBins() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_BIN);
    }

    public String getPrivateKey() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_PRIVATE);
    }

    public String getPublicKey() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_PUBLIC);
    }

    public String getExponentKey() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_EXPONENT);
    }

    public String getTempKey() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_TEMP);
    }

    public String getMainKey() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_MAIN);
    }

    public String getDeviceId() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_DEVICE_ID);
    }

    public String getPinSHA1() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_PIN_SHA1);
    }

    public String getResponseJsonString() {
        return retrieveKey(MDataBaseHelper.ROW_KEY_JSON);
    }


    /**
     * Changes only an existing row; if insertMainKey was never called, no row matches and nothing
     * is stored.
     */
    public void updateMainKey(String mainKey) {
        databaseHelper.updateQuery(database, MDataBaseHelper.ROW_KEY_MAIN, mainKey);
    }

    public void updateDeviceId(String deviceId) {
        databaseHelper.updateQuery(database, MDataBaseHelper.ROW_KEY_DEVICE_ID, deviceId);
    }

    /**
     * True when the main row exists with a non-null value; a stored empty string still counts as
     * available.
     */
    public boolean isMainKeyAvailable() {
        if (databaseHelper.getKey(database, MDataBaseHelper.ROW_KEY_MAIN) != null) {
            return true;
        } else
            return false;

    }

    public boolean isBinAvailable() {
        if (databaseHelper.getKey(database, MDataBaseHelper.ROW_KEY_BIN) != null) {
            return true;
        } else
            return false;

    }

    private void insertKey(String key, String rowKey) {
        databaseHelper.insertQuery(database, rowKey, key);
    }

    private void insertDeviceId(String deviceId, String rowKey) {
        databaseHelper.insertOrUpdateQuery(database, rowKey, deviceId);
    }

    private void insertPinSHA1(String pinSha1, String rowKey) {
        databaseHelper.insertOrUpdateQuery(database, rowKey, pinSha1);
    }

    private void insertResponseJsonString(String responseJson, String rowKey) {
        databaseHelper.insertOrUpdateQuery(database, rowKey, responseJson);
    }

    private String retrieveKey(String rowKey) {
        return databaseHelper.getKey(database, rowKey);
    }

    /**
     * Builds an uppercase hex string of 300 to 499 characters: nextInt(200) gives 0 to 199, plus
     * 300. Each character comes from nextInt(15) + 1, which is 1 to 15, so 0 never appears; for
     * example a draw of 9 becomes 10 and is formatted as "A".
     */
    private String generateRandomKey() {

        SecureRandom random = new SecureRandom();
        int fSize = random.nextInt(200) + 300;

        String hex = null;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < fSize; i++) {
            hex = String.format("%X", random.nextInt(15) + 1);
            sb.append(hex);

        }

        return sb.toString();
    }

    /**
     * Drops and recreates the table, erasing every stored value at once while the database stays
     * open.
     */
    public void delete(){
        databaseHelper.delete(database);
    }

    /**
     * Closes both the connection and the helper; since both are shared through the singleton, this
     * affects every other MDataBase too.
     */
    public void close() {
        database.close();
        databaseHelper.close();

    }



}
