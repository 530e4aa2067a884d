package com.drasara.tswrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the manifest's files, creating the table manifest_entry.
 */
public class ManifestEntryDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ManifestEntry.db";

    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE manifest_entry (" +
        "_id INTEGER PRIMARY KEY," +
        "name TEXT," +
        "size INTEGER," +
        "md5 TEXT," +
        "last_updated INTEGER," +
        "last_updated_ISO TEXT)";

    public ManifestEntryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
