/*
 * Stores share-link records in a ShareLink_info table of the database that DBManager hands out,
 * with operations to create, insert, list, delete by type, delete by id and drop. A single
 * instance is created lazily by getInstance. Each operation opens a handle from DBManager into the
 * shared db field, runs its statement, then closes that handle in a finally block through
 * closeDatabase. Failures are caught and printed rather than thrown: the counting methods then
 * return -1, and the list methods return whatever rows were read before the error.
 */
package cn.fentelin.udrive.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.fentelin.udrive.backup.BackupRecordsInfo;
import cn.fentelin.udrive.backup.carddavdb.DBManager;
import cn.fentelin.udrive.model.ShareLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerDb {
    /**
     * Lazily created shared instance, built on the first getInstance call with DBManager's own
     * instance.
     */
    private static ServerDb shareLinkDb;

    private static final String TAG = "ShareLinkDb";
    private static final String TABLE_NAME = "ShareLink_info";
    // ShareLink_info表格的列名
    private static final String KEY_ID = "ID";//自增ID
    private static final String KEY_TYPE = "absfile_type";//类型
    private static final String KEY_TIME = "time";//时间
    private static final String KEY_NAME = "absfile_name";//文件名
    private static final String KEY_CREATE_TIME = "create_time";//创建时间
    private static final String KEY_LINK_TYPE = "link_type";//链接类型
    private static final String KEY_LINK = "link";//链接
    private static final String KEY_SENDER = "sender";//发送者
    private static final String KEY_MESSAGE = "message";//消息
    private static final String KEY_DOWN_URL = "down_base_url";//下载基础地址

    /**
     * Ten columns in this exact order, and the read methods fetch them by position 0 to 9, so
     * adding or reordering columns here shifts every cursor index below.
     */
    public static final String
            TABLE_CREATE =
            "create table if not exists " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_TYPE + " text," +
                    KEY_TIME + " text," +
                    KEY_NAME + " text," +
                    KEY_CREATE_TIME + " text," +
                    KEY_LINK_TYPE + " text," +
                    KEY_LINK + " text," +
                    KEY_SENDER + " text," +
                    KEY_MESSAGE + " text," +
                    KEY_DOWN_URL + " text);";


    /**
     * Removes all rows but keeps the table, unlike TABLE_DROP, which removes the table itself.
     */
    public static final String TABLE_DELETE = "delete from " + TABLE_NAME;
    public static final String TABLE_DROP = "drop table if exists " + TABLE_NAME;

    /**
     * Handle for the operation in progress, overwritten by each openDatabase call; closeDatabase
     * closes whichever handle was stored last.
     */
    private SQLiteDatabase db;
    private DBManager dbManager;

    private ServerDb(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public static ServerDb getInstance() {
        if (shareLinkDb == null) {
            shareLinkDb = new ServerDb(DBManager.getInstance());
        }
        return shareLinkDb;
    }

    /**
     * The if-not-exists clause makes repeated calls harmless once the table exists; the handle is
     * released in finally even when execSQL throws.
     */
    public void createTable() {
        try {
            db = dbManager.openDatabase();
            db.execSQL(TABLE_CREATE);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
    }

    public long insertLink(ShareLink link) {
        // Makes sure the table exists before inserting; createTable opens and closes its own
        // handle, so the insert below opens a fresh one.
        createTable();
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, link.getAbsfile_type());
        values.put(KEY_TIME, link.getTime());
        values.put(KEY_NAME, link.getAbsfile_name());
        values.put(KEY_CREATE_TIME, link.getCreate_time());
        values.put(KEY_LINK_TYPE, link.getLink_type());
        values.put(KEY_LINK, link.getLink());
        values.put(KEY_SENDER, link.getSender());
        values.put(KEY_MESSAGE, link.getMessage());
        values.put(KEY_DOWN_URL, link.getDown_base_url());
        // Stays -1 if opening or inserting throws; SQLiteDatabase.insert also returns -1 on its
        // own failure, and otherwise returns the new row's ID.
        long t = -1;
        try {
            db = dbManager.openDatabase();
            t = db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }

        return t;
    }

    public void dropTable() {
        try {
            db = dbManager.openDatabase();
            db.execSQL(TABLE_DROP);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
    }

    public int deleteType(String type) {
        int result = -1;
        try {
            db = dbManager.openDatabase();
            // Returns the number of rows deleted, which is 0 when no row has that type, or -1 when
            // an exception was caught.
            result = db.delete(TABLE_NAME, " " + KEY_TYPE + "= ?", new String[]{type});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }

        return result;
    }

    public List<BackupRecordsInfo> getResouds(String type) {

        Cursor cursor = null;
        List<BackupRecordsInfo> recordList = new ArrayList<BackupRecordsInfo>();
        try {

            db = dbManager.openDatabase();
            String
                    sql =
                    "select * from " + TABLE_NAME + " where " + KEY_TYPE + " = ? ;";
            cursor = db.rawQuery(sql, new String[]{type});
            // The count check keeps an empty result from reading a nonexistent first row;
            // moveToFirst before the do-while makes sure the first row is read.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    BackupRecordsInfo info = new BackupRecordsInfo();
                    info.setId(cursor.getInt(0));
                    info.setType(cursor.getInt(1));
                    info.setTotal(cursor.getString(2));
                    info.setTime(cursor.getString(3));
                    info.setSuccess(cursor.getString(4));
                    info.setFail(cursor.getString(5));
                    info.setOri(cursor.getString(6));
                    info.setSuccessn(cursor.getInt(7));
                    info.setFailn(cursor.getInt(8));
                    info.setAll(cursor.getInt(9));
                    recordList.add(info);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(cursor);
        }

        // Sorting uses the element type's natural ordering and runs after the handle is closed, so
        // an empty or failed query still returns an empty sorted list.
        Collections.sort(recordList);
        return recordList;
    }


    public List<ShareLink> getLinks() {

        Cursor cursor = null;
        List<ShareLink> recordList = new ArrayList<ShareLink>();
        try {

            db = dbManager.openDatabase();
            String sql = "select * from " + TABLE_NAME + ";";
            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Fields are taken by column index in TABLE_CREATE order: 0 ID, 1 type, 2
                    // time, 3 name, 4 create time, 5 link type, 6 link, 7 sender, 8 message, 9
                    // download base URL; the type and link-type text columns are read back as
                    // ints.
                    ShareLink info = new ShareLink();
                    info.setId(cursor.getInt(0));
                    info.setAbsfile_type(cursor.getInt(1));
                    info.setTime(cursor.getString(2));
                    info.setAbsfile_name(cursor.getString(3));
                    info.setCreate_time(cursor.getString(4));
                    info.setLink_type(cursor.getInt(5));
                    info.setLink(cursor.getString(6));
                    info.setSender(cursor.getString(7));
                    info.setMessage(cursor.getString(8));
                    info.setDown_base_url(cursor.getString(9));
                    recordList.add(info);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(cursor);
        }

        // Natural ordering of ShareLink decides the order of the returned list, not the row ID
        // order.
        Collections.sort(recordList);
        return recordList;
    }

    public int deleteLink(int id) {
        int result = -1;
        try {
            db = dbManager.openDatabase();
            // The id is bound as text, for example 5 becomes "5"; the integer affinity of the ID
            // primary key makes that text compare equal to row 5.
            result = db.delete(TABLE_NAME, " " + KEY_ID + " = ?", new String[]{id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }

        return result;
    }

    /**
     * Closes the cursor before the database handle; callers pass null when they have no cursor,
     * and the isOpen check avoids closing a handle twice.
     */
    private void closeDatabase(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
        if (db != null && db.isOpen())
            db.close();
    }

}
