/*
 * Holds the SQL for two tables, countries and languages, each with a text _id and two required
 * columns; createTables builds them and dropAndRecreateTables rebuilds them from empty.
 */
package com.ellalia.android.ellalia.database;

import android.database.sqlite.SQLiteDatabase;

public final class DatabaseSchema {

    public static final void createTables(SQLiteDatabase db) {
        db.execSQL("" +
                " CREATE TABLE countriesTable(" +
                "_id TEXT NOT NULL , " +
                "countryName TEXT NOT NULL , " +
                "country INTEGER NOT NULL" +
                ");"
        );
        db.execSQL("" +

                " CREATE TABLE languagesTable(" +
                "_id TEXT NOT NULL , " +
                "name TEXT NOT NULL , " +
                "code INTEGER NOT NULL " +
                " " +
                ");"
        );
    }

    /**
     * Both version numbers are ignored, so every upgrade loses all stored rows. IF EXISTS keeps
     * the drop from failing when a table is absent, and createTables then rebuilds both tables.
     */
    public static final void dropAndRecreateTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " +
                "countriesTable"
        );
        db.execSQL("DROP TABLE IF EXISTS " +
                "languagesTable"
        );

        createTables(db);

    }


}
