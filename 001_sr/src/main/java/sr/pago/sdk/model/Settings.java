/*
 * Reads and writes typed values in one private SharedPreferences file, named by
 * Definitions.SR_PAGO_SDK(), through static methods that share a lazily built singleton. Each
 * getter returns a fixed default for a missing key, and each setter or clear commits at once. The
 * context is taken from SrPago when the class loads, so SrPago must already hold one.
 */
package sr.pago.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import sr.pago.sdk.SrPago;
import sr.pago.sdk.definitions.Definitions;

public class Settings {
    protected static Settings instance;
    protected volatile SharedPreferences preferenceInstance = null;
    /**
     * Read once at class load, so a null context here makes every later call throw.
     */
    static final Context mContext = SrPago.getInstance().getContext();

    protected Settings() {
        preferenceInstance = getInstance(Definitions.SR_PAGO_SDK());
    }

    /**
     * Only synchronized public methods reach this, so the class lock keeps the lazy creation to
     * one instance.
     */
    private static SharedPreferences getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance.preferenceInstance;
    }

    private static SharedPreferences getInstance(String filename) {
        return mContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor() {
        return getInstance().edit();
    }

    public synchronized static String getString(String key) {
        return getInstance().getString(key, null);
    }

    public synchronized static void setString(String key, String value) {
        // commit() writes before returning; its success flag is ignored.
        getEditor().putString(key, value).commit();
    }

    public synchronized static boolean getBoolean(String key) {
        return getInstance().getBoolean(key, false);
    }

    public synchronized static void setBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    public synchronized static int getInt(String key) {
        return getInstance().getInt(key, 0);
    }

    public synchronized static void setInt(String key, int value) {
        getEditor().putInt(key, value).commit();
    }

    public synchronized static long getLong(String key) {
        // A missing key yields -1 here, not 0 as in getInt.
        return getInstance().getLong(key, -1);
    }

    public synchronized static void setLong(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    public synchronized static void clearPreference(String key){
        getEditor().remove(key).commit();
    }

    public synchronized static void clearAllPreferences(){
        getEditor().clear().commit();
    }
}
