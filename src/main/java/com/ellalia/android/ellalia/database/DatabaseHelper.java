/*
 * Opens the app's SQLite database file through SQLiteOpenHelper, which runs onCreate when the file
 * is first made and onUpgrade when the stored version is below DB_VERSION. Both steps are handed
 * to DatabaseSchema.
 */
package com.ellalia.android.ellalia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "FAX.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops both tables and
     * their rows.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DatabaseSchema.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseSchema.dropAndRecreateTables(db, oldVersion, newVersion);
    }
}
