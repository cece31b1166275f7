/*
 * Keeps share links in a ShareLink_info table inside an SQLite database file of the same name,
 * managed by Android's SQLiteOpenHelper, which creates the table on first open and drops and
 * rebuilds it when upgrading from a version below 11. A single shared instance comes from
 * getInstance. Every operation obtains the writable database through getDatabase, which first
 * calls OpenHelperManager.requireConnection, and calls closeDatabase in a finally block so each
 * acquisition is paired with OpenHelperManager.releaseHelper. Inserts stamp each row with the
 * current server address and display user, and the two-argument getLinks filters on those same two
 * columns to return only one server's and login's links.
 */
package cn.fentelin.udrive.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.fentelin.udrive.backup.BackupRecordsInfo;
import cn.fentelin.udrive.model.ShareLink;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareLinkDb extends SQLiteOpenHelper {
    /**
     * Shared helper, set on the first getInstance call that receives a non-null context.
     */
    private static ShareLinkDb shareLinkDb;

    /**
     * Changing this makes SQLiteOpenHelper call onUpgrade on existing databases, but onUpgrade
     * only rebuilds when the stored version is below 11.
     */
    private static final int DB_VERSION = 11;
    private static final String DB_NAME = "ShareLink_info";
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
    private static final String KEY_IP = "ip";//设备IP
    private static final String KEY_USER_NAME = "user_name";//设备登陆用户

    /**
     * Twelve columns; ip and user_name are written by insertLink and used as filters, while the
     * read methods use positions 0 to 9, so new columns have to stay after down_base_url to keep
     * those indices valid.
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
                    KEY_DOWN_URL + " text," +
                    KEY_IP + " text," +
                    KEY_USER_NAME + " text);";
    public static final String TABLE_DELETE = "delete from " + TABLE_NAME;
    public static final String TABLE_DROP = "drop table if exists " + TABLE_NAME;

    private ShareLinkDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; a call with a null context
     * before any instance exists returns null.
     */
    public synchronized static ShareLinkDb getInstance(Context context) {
        if (shareLinkDb == null && context != null) {
            shareLinkDb = new ShareLinkDb(context);
        }
        return shareLinkDb;
    }

    public long insertLink(ShareLink link) {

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
        // ip and user_name come from global state, not from the link, so a current remote server
        // must be set before inserting; this lookup runs outside the try, so a failure here
        // propagates to the caller.
        values.put(KEY_IP, Contracts.BASIC_URL);
        values.put(KEY_USER_NAME,
                MySubjects.getInstance().getServerSubject().getCurrentRemoteServer()
                        .getDisplayUser());

        Log.e(TAG, values.toString());
        Log.e(TAG, Contracts.BASIC_URL + ":::" +
                MySubjects.getInstance().getServerSubject().getCurrentRemoteServer()
                        .getDisplayUser());

        // Stays -1 if getDatabase or insert throws; insert also returns -1 on its own failure,
        // otherwise the new row ID, and closeDatabase still runs through finally.
        long t = -1;
        try {
            t = getDatabase().insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return t;
    }

    public void dropTable() {
        try {
            // Removes the table itself; onCreate runs only when the database file is first
            // created, so nothing here recreates the table afterwards.
            getDatabase().execSQL(TABLE_DROP);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    public int deleteType(String type) {
        int result = -1;
        try {
            // Returns the number of rows deleted, which is 0 when nothing matches, or -1 when an
            // exception was caught.
            result = getDatabase().delete(TABLE_NAME, " " + KEY_TYPE + "= ?", new String[]{type});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public List<BackupRecordsInfo> getResouds(String type) {
        List<BackupRecordsInfo> recordList = new ArrayList<>();
        try {
            String sql = "select * from " + TABLE_NAME + " where " + KEY_TYPE + " = ? ;";
            Cursor cursor = getDatabase().rawQuery(sql, new String[]{type});
            // The count check keeps an empty result from reading a first row; moveToFirst before
            // the do-while makes sure row 0 is included.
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
            closeDatabase();
        }

        // Sorted by the element type's natural ordering after release, so an empty or failed query
        // yields an empty list.
        Collections.sort(recordList);
        return recordList;
    }

    public List<BackupRecordsInfo> getResouds(String ip, String userName, String keyType) {

        List<BackupRecordsInfo> recordList = new ArrayList<>();
        try {
            String
                    sql =
                    "SELECT * FROM " + TABLE_NAME + " where IP = ? and USER_NAME =? and " + KEY_TYPE + " =?";
            Cursor
                    cursor =
                    getDatabase().rawQuery(sql, new String[]{ip, userName, String.valueOf(keyType)});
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
            closeDatabase();
        }

        Collections.sort(recordList);
        return recordList;
    }

    /**
     * Returns every stored link, whatever server or user it was saved under.
     */
    public List<ShareLink> getLinks() {
        List<ShareLink> recordList = new ArrayList<>();
        try {
            String sql = "select * from " + TABLE_NAME + ";";
            Cursor cursor = getDatabase().rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ShareLink info = new ShareLink();
                    // Columns are read by index in TABLE_CREATE order, 0 ID through 9 download
                    // base URL; the type and link-type text columns are converted to ints.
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
            closeDatabase();
        }
        // Order comes from ShareLink's natural ordering, not from insertion or ID order.
        Collections.sort(recordList);
        return recordList;
    }


    public List<ShareLink> getLinks(String ip, String userName) {
        Log.e("ShareLinkDb", ip + ":::" + userName);
        List<ShareLink> recordList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only rows saved under this address and display user come back, matching the values
            // insertLink stamped, for example the current server's address with its logged-in
            // user.
            String sql = "SELECT * FROM " + TABLE_NAME + " where IP = ? and USER_NAME =?";
            cursor = getDatabase().rawQuery(sql, new String[]{ip, userName});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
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
            // The cursor is closed before the helper is released, so it never outlives the
            // connection that produced it.
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        Collections.sort(recordList);
        return recordList;
    }

    public int deleteLink(int id) {
        int result = -1;
        try {
            // The id is bound as text, for example 7 becomes "7"; the integer affinity of the ID
            // primary key lets it match row 7.
            result = getDatabase().delete(TABLE_NAME, " " + KEY_ID + " = ?", new String[]{id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Each public method calls this once and pairs it with closeDatabase; getWritableDatabase
     * opens the file on first use and may run onCreate or onUpgrade at that moment.
     */
    protected SQLiteDatabase getDatabase() {
        OpenHelperManager.requireConnection();
        return getWritableDatabase();
    }

    /**
     * Releases through OpenHelperManager instead of closing the database directly, so the number
     * of calls here has to match the number of getDatabase calls.
     */
    protected void closeDatabase() {
        OpenHelperManager.releaseHelper(this);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Called by SQLiteOpenHelper only when the database file does not exist yet.
        sqLiteDatabase.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Going from any version below 11, for example 10 to 11, discards all stored links and
        // rebuilds the twelve-column table; an upgrade starting at 11 or higher leaves the schema
        // unchanged.
        if (oldVersion < 11) {
            //这里简单的将原来的表删除，真实环境中，需要考虑数据的保存
            String sql = "DROP TABLE IF EXISTS " + DB_NAME;
            sqLiteDatabase.execSQL(sql);
            //再次调用onCreate()方法创建新的表
            onCreate(sqLiteDatabase);
        }
    }

}
