/*
 * Process-wide singleton SQLiteOpenHelper for the locations database. onCreate builds the table
 * the first time the database is opened, and each row is stamped with its insert time by default.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the locations database of SqliteLocationStore, creating its table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "locationmanager.db";
    static final int DATABASE_VERSION = 1;
    static final String TABLE_NAME = "locations";
    /** Seconds since the epoch at which a record was stored. */
    static final String COLUMN_RECORDED_AT = "recorded_at";

    private static DatabaseHelper instance;

    /**
     * Synchronized so that two threads cannot build two helpers. Only the application context is
     * kept, so the static field never holds on to a calling Activity or Service.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // recorded_at defaults to Unix seconds at the moment of insert, so a row inserted without
        // it gets the current time; a row inserted at second 1000 stores 1000. AUTOINCREMENT keeps
        // the ids of deleted rows from being reused, and locked starts at 0.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "data TEXT NOT NULL, "
                + "label TEXT, "
                + "locked INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_RECORDED_AT + " INTEGER NOT NULL DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
