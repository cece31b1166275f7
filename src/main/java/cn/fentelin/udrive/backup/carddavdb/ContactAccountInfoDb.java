/*
 * Stores other contact account records in their own SQLite table, using the same pattern as the
 * CardDAV store: a lazy singleton, and an open, one statement, then close in finally for each
 * call. Rows carry an auto-assigned integer id. Lookups, deletes and timestamp refreshes go by
 * that id, passed as a string. insertAccount creates the table if it is missing. Most failures are
 * printed and turned into -1, null or an empty list. Reads take columns by position, so they
 * depend on the order in TABLE_CREATE.
 */
package cn.fentelin.udrive.backup.carddavdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactAccountInfoDb {

	private static final String TABLE_NAME = "otherAccountInfo";

	private static final String KEY_ID = "id";

	private static final String KEY_SERVER = "serverString";

	private static final String KEY_NAMEPATH = "namePath";

	private static final String KEY_IDPATH = "idPath";

	private static final String KEY_MODELNAME = "modelName";

	private static final String KEY_MODELID = "modelId";

	private static final String KEY_LASTUPDATE = "lastUpdate";

	private static final String KEY_DISPLAYMSG = "displayMsg";

	/**
	 * Column order is id, serverString, namePath, idPath, modelName, modelId, lastUpdate,
	 * displayMsg, and the read methods rely on it. With AUTOINCREMENT, SQLite never reuses the id
	 * of a deleted row.
	 */
	public static final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + " (" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_SERVER + " text," + KEY_NAMEPATH + " text ,"
			+ KEY_IDPATH + " text," + KEY_MODELNAME + " text," + KEY_MODELID
			+ " text," + KEY_LASTUPDATE + " integer," + KEY_DISPLAYMSG + " text);";

	public static final String TABLE_DROP = "drop table if exists " + TABLE_NAME;

	public static final String TABLE_DELETE = "delete from " + TABLE_NAME;

	private static ContactAccountInfoDb accountInfoDb;

	private DBManager dbManager;

	/**
	 * Holds the handle opened by the current call so closeDatabase can close it.
	 */
	private SQLiteDatabase db;

	private ContactAccountInfoDb(DBManager dbManager) {
		this.dbManager = dbManager;
	}

	/**
	 * Lazy singleton with no synchronization.
	 */
	public static ContactAccountInfoDb getInstance() {
		if (accountInfoDb == null) {
			accountInfoDb = new ContactAccountInfoDb(DBManager.getInstance());
		}
		return accountInfoDb;
	}

	public void createTable() {
		try {
			db = dbManager.openDatabase();
			db.execSQL(TABLE_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}
	}

	public void dropTable() {
		try {
			db = dbManager.openDatabase();
			db.execSQL(TABLE_DROP);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}
	}

	public long insertAccount(ContactAccountInfo info) {
		// Lets an insert work before the table exists, at the cost of an extra open and close.
		createTable();
		// No id is put, so SQLite assigns one; the row ID that insert returns is that id.
		ContentValues values = new ContentValues();
		values.put(KEY_SERVER, info.getServerString());
		values.put(KEY_NAMEPATH, info.getNamePath());
		values.put(KEY_IDPATH, info.getIdPath());
		values.put(KEY_MODELNAME, info.getModelName());
		values.put(KEY_MODELID, info.getModelId());
		values.put(KEY_LASTUPDATE, info.getLastUpdate());
		values.put(KEY_DISPLAYMSG, info.getDisplayMsg());
		try {
			db = dbManager.openDatabase();
			// Returns the new id, or -1 when SQLite rejects the row.
			return db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}

		return -1;
	}

	public int deleteAccount(String id) {
		try {
			db = dbManager.openDatabase();
			// Returns the number of rows removed: 0 for an unknown id, -1 on an exception.
			return db.delete(TABLE_NAME, " " + KEY_ID + " = ?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}

		return -1;
	}

	public int refreshLastUpdate(String id) {
		// Opened outside the try, so a failure to open reaches the caller instead of returning -1.
		db = dbManager.openDatabase();
		ContentValues values = new ContentValues();
		// The stored time is 20 seconds (20000 ms) ahead of the current time.
		values.put(KEY_LASTUPDATE, System.currentTimeMillis() + 20000);
		try {
			return db.update(TABLE_NAME, values, " " + KEY_ID + " = ?", new String[] { id });
		} catch (Exception e) {

		} finally {
			closeDatabase(null);
		}
		return -1;
	}

	public ContactAccountInfo getAccount(String id) {

		Cursor c = null;
		ContactAccountInfo info = null;
		try {

			db = dbManager.openDatabase();
			String sql = "select * from " + TABLE_NAME + " where " + KEY_ID + " = ? ;";

			c = db.rawQuery(sql, new String[] { id });
			// When no row has this id, the count below is 0 and null is returned.
			c.moveToFirst();
			int infoCount = c.getCount();

			if (infoCount > 0) {
				info = new ContactAccountInfo();
				int index = 0;
				// Index 0 is the integer id, and the remaining indices follow TABLE_CREATE's
				// column order.
				info.setId(c.getInt(index++));
				info.setServerString(c.getString(index++));
				info.setNamePath(c.getString(index++));
				info.setIdPath(c.getString(index++));
				info.setModelName(c.getString(index++));
				info.setModelId(c.getString(index++));
				info.setLastUpdate(c.getLong(index++));
				info.setDisplayMsg(c.getString(index++));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(c);
		}

		return info;
	}

	public List<ContactAccountInfo> getAccountList() {
		Cursor c = null;
		List<ContactAccountInfo> list = new ArrayList<ContactAccountInfo>();
		try {

			db = dbManager.openDatabase();
			String sql = "select * from " + TABLE_NAME + " ;";

			c = db.rawQuery(sql, null);
			int infoCount = c.getCount();

			// moveToFirst is called only when the count is above 0, so the do-while starts on a
			// real row.
			if (infoCount > 0) {
				c.moveToFirst();
				do {

					ContactAccountInfo info = new ContactAccountInfo();
					int index = 0;
					info.setId(c.getInt(index++));
					info.setServerString(c.getString(index++));
					info.setNamePath(c.getString(index++));
					info.setIdPath(c.getString(index++));
					info.setModelName(c.getString(index++));
					info.setModelId(c.getString(index++));
					info.setLastUpdate(c.getLong(index++));
					info.setDisplayMsg(c.getString(index++));
					list.add(info);
				} while (c.moveToNext());

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(c);
		}

		return list;
	}

	/**
	 * Closes the cursor before the database it came from.
	 */
	private void closeDatabase(Cursor c) {
		if (c != null)
			c.close();
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
