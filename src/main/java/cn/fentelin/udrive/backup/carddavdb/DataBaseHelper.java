/*
 * Creates and opens the SQLite database that stores CardDAV accounts in accountInfo and other
 * account records in otherAccountInfo, and turns off automatic indexing each time a writable
 * connection opens.
 */
package cn.fentelin.udrive.backup.carddavdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String TAG ="DataBaseHelper";

    public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DataBaseHelper(Context context) {
        // Opens the database file TRANSMISSION_TASK at schema version 11 with the default cursor
        // factory.
        this(context, "TRANSMISSION_TASK", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because alias is unique, a second row with an existing alias is rejected.
        String sql = "create table if not exists accountInfo (host text,account text ,pwd text,alias text unique,addressBook text,addressBookUrl text,lastUpdate integer);";
        db.execSQL(sql);

        String otherAccountSql = "create table if not exists otherAccountInfo (id INTEGER PRIMARY KEY AUTOINCREMENT,serverString text,namePath text ,idPath text,modelName text,modelId text,lastUpdate integer,displayMsg text);";
        db.execSQL(otherAccountSql);
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        if (!db.isReadOnly()){
            // Skipped on read-only connections; on writable ones it stops SQLite from building
            // temporary indexes for queries.
            db.execSQL("PRAGMA automatic_index = off;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
