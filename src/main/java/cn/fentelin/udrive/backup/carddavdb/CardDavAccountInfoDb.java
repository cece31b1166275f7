/*
 * Stores CardDAV account records in one SQLite table, through a lazily created singleton that gets
 * its database from DBManager. Each operation opens the writable database, runs one statement, and
 * closes the database and any cursor in finally through closeDatabase. insertAccount creates the
 * table first if it is missing. Most failures are printed and turned into -1, null or an empty
 * list. Rows are read back by column position, which must follow the order in TABLE_CREATE.
 */
package cn.fentelin.udrive.backup.carddavdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;

import java.util.ArrayList;
import java.util.List;

public class CardDavAccountInfoDb{
	
	public static final String TABLE_NAME = "accountInfo";
	
	public static final String KEY_HOST = "host";
	
	public static final String KEY_ACCOUNT = "account";
	
	public static final String KEY_PWD = "pwd";
	
	public static final String KEY_ALIAS = "alias";
	
	public static final String KEY_ADDRESSBOOK = "addressBook";
	
	public static final String KEY_ADDRESSBOOKURL = "addressBookUrl";
	
	public static final String KEY_LASTUPDATE = "lastUpdate";
	
	/**
	 * alias is unique, so a second account with the same alias is rejected and insertAccount
	 * returns -1. The column order here fixes the indices that getAccount and getAccountList read.
	 */
	public static final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + " (" + KEY_HOST + " text,"
			+ KEY_ACCOUNT + " text ," + KEY_PWD + " text," + KEY_ALIAS + " text unique," + KEY_ADDRESSBOOK + " text," + KEY_ADDRESSBOOKURL + " text,"
					+ KEY_LASTUPDATE + " integer);";
	
	public static final String TABLE_DROP = "drop table if exists "+TABLE_NAME;
	
	public static final String TABLE_DELETE = "delete from "+TABLE_NAME;
	
	private static CardDavAccountInfoDb accountInfoDb;
	
	private DBManager dbManager;
	
	/**
	 * Holds the handle opened by the current call so closeDatabase can close it.
	 */
	private SQLiteDatabase db;

	
	private CardDavAccountInfoDb(DBManager dbManager){
		this.dbManager = dbManager;
	}
	
	/**
	 * Lazy singleton with no synchronization.
	 */
	public static CardDavAccountInfoDb getInstance(){
		if(accountInfoDb == null){
			accountInfoDb = new CardDavAccountInfoDb(DBManager.getInstance());
		}
		return accountInfoDb;
	}
	
	public void createTable(){
		try {
			db = dbManager.openDatabase();
			db.execSQL(TABLE_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}
	}
	
	public void dropTable(){
		try {
			db = dbManager.openDatabase();
			db.execSQL(TABLE_DROP);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}
	}
	
	public long insertAccount(CardDavAccountInfo info){
		// Lets an insert work before the table exists. This opens and closes the database once
		// before the insert opens it again.
		createTable();
		ContentValues values = new ContentValues();
		values.put(KEY_HOST, info.getHost());
		values.put(KEY_ACCOUNT, info.getAccount());
		values.put(KEY_ADDRESSBOOK,info.getAddressBook());
		values.put(KEY_ADDRESSBOOKURL,info.getAddressBookUrl());
		values.put(KEY_ALIAS, info.getAlias());
		values.put(KEY_PWD, info.getPwd());
		values.put(KEY_LASTUPDATE, info.getLastUpdate());
		try {
			db = dbManager.openDatabase();
			// Returns the new row ID, or -1 when SQLite rejects the row, such as for a duplicate
			// alias.
			return db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}

		// Reached only after an exception was caught above.
		return -1;
	}
	
	public int deleteAccount(String alias){
		try {
			db = dbManager.openDatabase();
			// Returns the number of rows removed: 0 when no account has this alias, -1 on an
			// exception.
			return db.delete(TABLE_NAME, " "+KEY_ALIAS + " = ?", new String[]{alias});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}

		return -1;
	}
	
	public int refreshLastUpdate(String alias){
		// Opened outside the try, so a failure to open reaches the caller instead of returning -1.
		db = dbManager.openDatabase();
		ContentValues values = new ContentValues();
		// The stored time is 20 seconds (20000 ms) ahead of the current time.
		values.put(KEY_LASTUPDATE, System.currentTimeMillis() + 20000);
		try {
			return db.update(TABLE_NAME, values, " "+KEY_ALIAS + " = ?", new String[]{alias});
		} catch (Exception e){
			
		} finally {
			closeDatabase(null);
		}
		return -1;
	}
	
	public CardDavAccountInfo getAccount(String alias){
			
		Cursor c = null;
		CardDavAccountInfo info = null;
		try {

			db = dbManager.openDatabase();
			String sql = "select * from " + TABLE_NAME + " where " + KEY_ALIAS + " = ? ;";

			c = db.rawQuery(sql, new String[]{alias});
			// When nothing matches, the count below is 0 and null is returned.
			c.moveToFirst();
			int infoCount = c.getCount();

			if(infoCount > 0) {
				info= new CardDavAccountInfo();
				int index = 0;
				// Indices 0 to 6 follow TABLE_CREATE: host, account, pwd, alias, addressBook,
				// addressBookUrl, lastUpdate.
				info.setHost(c.getString(index++));
				info.setAccount(c.getString(index++));
				info.setPwd(c.getString(index++));
				info.setAlias(c.getString(index++));
				info.setAddressBook(c.getString(index++));
				info.setAddressBookUrl(c.getString(index++));
				info.setLastUpdate(c.getLong(index++));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(c);
		}
	
		return info;
	}

	public List<CardDavAccountInfo> getAccountList(){
		Cursor c = null;
		List<CardDavAccountInfo> list = new ArrayList<CardDavAccountInfo>();
		try {

			db = dbManager.openDatabase();
			String sql = "select * from " + TABLE_NAME + " ;";

			c = db.rawQuery(sql, null);
			int infoCount = c.getCount();

			// moveToFirst is called only when the count is above 0, so the do-while starts on a
			// real row.
			if(infoCount > 0) {
				c.moveToFirst();
				do {

					CardDavAccountInfo info= new CardDavAccountInfo();
					int index = 0;
					info.setHost(c.getString(index++));
					info.setAccount(c.getString(index++));
					info.setPwd(c.getString(index++));
					info.setAlias(c.getString(index++));
					info.setAddressBook(c.getString(index++));
					info.setAddressBookUrl(c.getString(index++));
					info.setLastUpdate(c.getLong(index++));
					list.add(info);
				} while(c.moveToNext());
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(c);
		}
	
		return list;
	}
	
	/**
	 * Closes the cursor before the database it came from. The db field is left holding the closed
	 * handle until the next open.
	 */
	private void closeDatabase(Cursor c) {
		if (c != null)
			c.close();
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
