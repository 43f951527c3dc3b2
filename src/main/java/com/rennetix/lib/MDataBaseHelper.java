/*
 * Owns the app's SQLite file through one lazily created SQLiteOpenHelper and offers query, insert,
 * replace and update helpers over a single table mapping a unique key type to a string value. The
 * constructor opens the writable database at once and keeps it in a static field, so every caller
 * of getDataBase shares that connection. Opening it may run onCreate or onUpgrade, and a version
 * increase drops the table, so stored values do not survive it.
 */
package com.rennetix.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MDataBaseHelper extends SQLiteOpenHelper{

    private static final String TAG = MDataBaseHelper.class.getSimpleName();

    protected static final String DATABASE_NAME = "rennetixJar.db";
    protected static final int DATABASE_VERSION = 5;

    protected static final String TABLE_KEYS = "Keys_Table";
    protected static final String COLUMN_KEY = "keyType";
    protected static final String COLUMN_VALUE = "keyValue";
    protected static final String ROW_KEY_PRIVATE = "private";
    protected static final String ROW_KEY_PUBLIC = "public";
    protected static final String ROW_KEY_EXPONENT = "exponent";
    protected static final String ROW_KEY_TEMP = "temp";
    protected static final String ROW_KEY_MAIN = "des";
    protected static final String ROW_KEY_DEVICE_ID = "deviceId";
    protected static final String ROW_KEY_PIN_SHA1 = "pinsha1";
    protected static final String ROW_KEY_JSON = "json";
    protected static final String ROW_KEY_BIN = "bin";
    private static MDataBaseHelper dataBaseHelper = null;
    private static SQLiteDatabase db;

    /**
     * The unique constraint on the key column is what makes a conflicting plain insert fail and
     * makes insertOrUpdateQuery replace the existing row.
     */
    private static final String CREATE_TABLE_KEYS = "CREATE TABLE IF NOT EXISTS " + TABLE_KEYS + " (_id INTEGER PRIMARY KEY autoincrement, " + COLUMN_KEY
            + " VARCHAR unique, " + COLUMN_VALUE + " VARCHAR);";


    public final static boolean debug = false;

    private MDataBaseHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        db = getWritableDatabase();
    }

    /**
     * After the first call, the same instance is returned regardless of the context passed.
     */
    protected static MDataBaseHelper getDataBaseHelper(Context context) {

        if (dataBaseHelper == null) {
            dataBaseHelper = new MDataBaseHelper(context);
        }
        return dataBaseHelper;

    }

    protected SQLiteDatabase getDataBase() {

        return db;
    }

    /**
     * Selects only the value column for one key and moves to the first row so callers can read
     * column 0 directly; callers must close the cursor.
     */
    protected Cursor query(SQLiteDatabase db, String rowKey) {

        Cursor cursor = db.query(TABLE_KEYS, new String[]
                        {COLUMN_VALUE}, COLUMN_KEY + "=?", new String[]{rowKey}, null,
                null, null);
        if (cursor != null)
            cursor.moveToFirst();

        return cursor;
    }

    protected void insertQuery(SQLiteDatabase db, String rowKey, String value) {

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, rowKey);
        cv.put(COLUMN_VALUE, value);

        db.insert(TABLE_KEYS, null, cv);

    }

    /**
     * With CONFLICT_REPLACE, SQLite deletes the row holding the same key and inserts a new one, so
     * the row gets a new _id.
     */
    protected void insertOrUpdateQuery(SQLiteDatabase db, String rowKey, String value) {

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, rowKey);
        cv.put(COLUMN_VALUE, value);
        db.insertWithOnConflict(TABLE_KEYS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

    }

    /**
     * Never inserts: when no row has this key, nothing changes.
     */
    protected void updateQuery(SQLiteDatabase db, String rowKey, String value) {

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_VALUE, value);
        db.update(TABLE_KEYS, cv, COLUMN_KEY + "=?", new String[]{rowKey});
    }

    /**
     * Returns null when the key has no row, and closes the cursor on both paths.
     */
    protected String getKey(SQLiteDatabase db, String rowKey) {

        Cursor cur = query(db, rowKey);
        if (cur.getCount() < 1) {
            cur.close();
            return null;

        }

        String key = cur.getString(0);
        cur.close();
        return key;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE_KEYS);
    }

    /**
     * Discards all rows instead of migrating them, then rebuilds the empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYS);

        onCreate(db);

    }

    /**
     * Performs the same drop and recreate as onUpgrade, but on demand, on the database passed in.
     */
    public void delete(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYS);
        onCreate(db);
    }

}
