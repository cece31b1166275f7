/*
 * Lazily creates one shared DBManager and one DataBaseHelper, and openDatabase returns that
 * helper's writable database. The helper is built once from whatever mContext holds at first use,
 * so init should be called before the first openDatabase.
 */
package cn.fentelin.udrive.backup.carddavdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

	private DataBaseHelper helper;

	private static DBManager dBManager;

	private static Context mContext;

	private DBManager() {

	}

	public static DBManager getInstance() {
		if (dBManager == null) {

			dBManager = new DBManager();
		}
		return dBManager;
	}

	public static void init(Context ctx) {
		mContext = ctx;
	}

	public void closeDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

	public SQLiteDatabase openDatabase() {
		return getDatabaseHelper().getWritableDatabase();
	}

	public DataBaseHelper getDatabaseHelper() {
		if (helper == null) {
			helper = new DataBaseHelper(mContext);
		}
		return helper;
	}

}
