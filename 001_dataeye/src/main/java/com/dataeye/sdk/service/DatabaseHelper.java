/*
 * Owns the SQLite file that holds two single-column text tables, the agenda log and the history
 * log, and hands out writable handles to it; schema creation and upgrade both drop and recreate
 * the tables.
 */
package com.dataeye.sdk.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dataeye.sdk.core.AppInfo;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static String dbNameFormat = "dataeye_database_%1$s.db";

    final private String dropAgendaTableSql = "DROP TABLE IF EXISTS dataeye_agenda_log";
    final private String dropHistoryTableSql = "DROP TABLE IF EXISTS dataeye_history_log";
    final private String createAgendaTableSql = "CREATE TABLE dataeye_agenda_log  (_id INTEGER PRIMARY KEY AUTOINCREMENT, agenda_data TEXT not null default ''   )";
    final private String createHistoryTableSql = "CREATE TABLE dataeye_history_log  (_id INTEGER PRIMARY KEY AUTOINCREMENT, history_data VARCHAR not null default ''   )";

    public DatabaseHelper(Context context) {
        // There is one database per app key, e.g. key K gives dataeye_database_K.db; the schema
        // version is 12.
        super(context, String.format(dbNameFormat, AppInfo.getAppKey(context)), null, 12);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createAgendaTable(database);
        createHistoryTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any older version drops and recreates both tables, so rows stored before the upgrade are
        // discarded.
        if (oldVersion < 12) {
            createAgendaTable(db);
            createHistoryTable(db);
        }
    }

    private void createAgendaTable(SQLiteDatabase db) {
        // Dropping first lets the same method serve both onCreate and onUpgrade without a
        // table-exists error.
        db.execSQL(dropAgendaTableSql);
		db.execSQL(createAgendaTableSql);
    }

    private void createHistoryTable(SQLiteDatabase db){
        db.execSQL(dropHistoryTableSql);
		db.execSQL(createHistoryTableSql);
    }

    public SQLiteDatabase getDatabase() {
        SQLiteDatabase database = null;
        // Returns null when the database cannot be opened, so callers must check before use.
        try {
            database = getWritableDatabase();
        } catch (Exception e) {
            DebugLog.logError("Invoke getSQLiteDatabase error, reason:" + e.getMessage(), e);
        }
        return database;
    }

    public void closeDatabase(SQLiteDatabase database) {
        if (null != database) {
            database.close();
        }
    }

}
