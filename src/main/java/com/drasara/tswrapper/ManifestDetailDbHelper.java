package com.drasara.tswrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the manifest last checked, creating the table manifest_detail.
 */
public class ManifestDetailDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ManifestDetail.db";

    private static final String SQL_CREATE_DETAIL =
        "CREATE TABLE manifest_detail (" +
        "_id INTEGER PRIMARY KEY," +
        "base_url TEXT," +
        "last_updated INTEGER," +
        "last_updated_ISO TEXT)";

    public ManifestDetailDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_DETAIL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
