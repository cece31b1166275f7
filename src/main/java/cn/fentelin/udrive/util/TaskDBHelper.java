/*
 * Keeps upload, download and backup transfer tasks in three SQLite tables that share one schema,
 * through a single helper instance that getInstance returns. Each insert method first deletes any
 * row matching the task on seven identifying columns, then writes all sixteen task fields, so one
 * task keeps one row in its table. The fetch methods page through one table by finish time, newest
 * first, and rebuild each row as a CompletedTask. Finished and running rows are told apart only by
 * whether STATUS equals MyAbsTask.STATUS_SUCCESS. Direction codes 0, 1 and 2 select the table, and
 * any other code gives no table.
 */
package cn.fentelin.udrive.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.transmitting.CompletedTask;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.unetworking.transport.data.SmartPath;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>完成任务的sqlite数据库操作</p>
 */
public class TaskDBHelper extends SQLiteOpenHelper {
    /**
     * 数据库句柄
     */
    private static TaskDBHelper dbHelper;
    /**
     * 速度限制
     */
    private static float SPEED_LIMITED = 0;
    /**
     * 数据库名称
     */
    private static final String DATABASE_NAME = "TRANSMISSION_TASK";
    /**
     * 已上传任务表名称
     */
    private static final String TABLE_UPLOADED = "UPLOADED_TASK";
    /**
     * 已下载任务表名称
     */
    private static final String TABLE_DOWNLOADED = "DOWNLOADED_TASK";
    /**
     * 已备份任务表名称
     */
    private static final String TABLE_BACKUPED = "BACKUPED_TASK";
    /**
     * 字段
     */
    private static final String[] DB_COLUMN_NAME = new String[] {
            "SRC_SERVER_STR",
            "SRC_SERVER_ID",
            "SRC_NAME_PATH",
            "SRC_ID_PATH",
            "DEST_SERVER_STR",
            "DEST_SERVER_ID",
            "DEST_NAME_PATH",
            "DEST_ID_PATH",
            "FILE_NAME",
            "FILE_ID",
            "FILE_SIZE",
            "FINISH_TIME",
            "IS_DIR",
            "IP",
            "USER_NAME",
            "STATUS"};
    /**
     * Where clause shared by deleteFinishedTask and deleteTask. It matches SRC_SERVER_ID,
     * DEST_SERVER_ID, SRC_NAME_PATH, DEST_NAME_PATH, FILE_NAME, IP and USER_NAME, in that order,
     * so the seven bind arguments passed with it must follow the same order. FILE_ID and both id
     * paths play no part in the match.
     */
    private static final String DELETE_SYNTAX = DB_COLUMN_NAME[1]
            + "=? and " + DB_COLUMN_NAME[5] + "=? and " + DB_COLUMN_NAME[2]
            + "=? and " + DB_COLUMN_NAME[6]
            + "=? and " + DB_COLUMN_NAME[8] + "=? and " + DB_COLUMN_NAME[13]
            + "=? and " + DB_COLUMN_NAME[14]
            + "=?";
    /**
     * 字段索引定义
     */
    private static final int COLUMN_INDEX_SRC_SERVER_STR = 0;
    /**
     * Each index is the position of its name in DB_COLUMN_NAME, so reordering one list without the
     * other corrupts both inserts and reads. Reads add one to each index because SELECT * returns
     * the autoincrement _id column first; FILE_NAME, for example, is index 8 here and cursor
     * column 9.
     */
    private static final int COLUMN_INDEX_SRC_SERVER_ID = 1;
    private static final int COLUMN_INDEX_SRC_NAME_PATH = 2;
    private static final int COLUMN_INDEX_SRC_ID_PATH = 3;
    private static final int COLUMN_INDEX_DEST_SERVER_STR = 4;
    private static final int COLUMN_INDEX_DEST_SERVER_ID = 5;
    private static final int COLUMN_INDEX_DEST_NAME_PATH = 6;
    private static final int COLUMN_INDEX_DEST_ID_PATH = 7;
    private static final int COLUMN_INDEX_FILE_NAME = 8;
    private static final int COLUMN_INDEX_FILE_ID = 9;
    private static final int COLUMN_INDEX_FILE_SIZE = 10;
    private static final int COLUMN_INDEX_FINISH_TIME = 11;
    private static final int COLUMN_INDEX_IS_DIR = 12;
    private static final int COLUMN_INDEX_IP = 13;
    private static final int COLUMN_INDEX_USER_NAME = 14;
    private static final int COLUMN_INDEX_STATUS = 15;

    /**
     * 构造函数
     *
     * @param context
     */
    private TaskDBHelper(Context context) {
        // Schema version 11. onUpgrade rebuilds the tables when an installed database reports a
        // lower number, so a schema change must raise this value together with the check there.
        super(context, DATABASE_NAME, null, 11);
    }

    /**
     * 获取单例
     * @param context
     * @return
     */
    public static TaskDBHelper getInstance(Context context) {
        // Double-checked creation. The outer test skips the lock once the instance exists, and the
        // inner test stops a thread that waited on the lock from building a second helper.
        if (dbHelper == null) {
            synchronized (SQLiteOpenHelper.class) {
                if (dbHelper == null) {
                    // A null context falls back to the application object. The application context
                    // is kept in either case, so the singleton does not hold on to an activity.
                    Context ContextFinal = context == null
                            ? BaseApplication.getThis() : context;
                    dbHelper = new TaskDBHelper(ContextFinal.getApplicationContext());
                }
            }
        }
        // Later calls return the first instance and ignore their context argument.
        return dbHelper;
    }

    @Override

    /**
     * 创建数据库表
     */
    public void onCreate(SQLiteDatabase db) {
        // Direction codes 0, 1 and 2 map to the upload, download and backup tables, so these calls
        // build all three with identical columns.
        createTable(db, 0);
        createTable(db, 1);
        createTable(db, 2);
    }

    /**
     * 根据任务方向创建不同的数据库表
     * @param db
     * @param direction
     */
    private void createTable(SQLiteDatabase db, int direction) {
        String table = getTargetTable(direction);
        // An unknown direction yields null from getTargetTable, and no table is created.
        if (!TextUtils.isEmpty(table)) {
            // Columns follow DB_COLUMN_NAME order after the _id key. Ids, paths, names, address
            // and user are TEXT; size, finish time, folder flag and status are INTEGER.
            db.execSQL("CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_STR] + " TEXT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_ID] + " TEXT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_SRC_NAME_PATH] + " TEXT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_SRC_ID_PATH] + " TEXT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_STR] + " TEXT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_ID] + " TEXT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_DEST_NAME_PATH] + " TEXT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_DEST_ID_PATH] + " TEXT, "
                    + DB_COLUMN_NAME[COLUMN_INDEX_FILE_NAME] + " TEXT,"
                    + DB_COLUMN_NAME[COLUMN_INDEX_FILE_ID] + " TEXT,"
                    + DB_COLUMN_NAME[COLUMN_INDEX_FILE_SIZE] + " INTEGER, "/** 文件大小*/
                    + DB_COLUMN_NAME[COLUMN_INDEX_FINISH_TIME] + " INTEGER,"
                    + DB_COLUMN_NAME[COLUMN_INDEX_IS_DIR] + " INTEGER,"/**是否是文件夹*/
                    + DB_COLUMN_NAME[COLUMN_INDEX_IP] + " TEXT,"
                    + DB_COLUMN_NAME[COLUMN_INDEX_USER_NAME] + " TEXT,"
                    + DB_COLUMN_NAME[COLUMN_INDEX_STATUS] + " INTEGER);");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any older schema is handled by dropping all three tables and recreating them empty, so
        // upgrading from a version below 11 discards every stored task.
        if (oldVersion < 11) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOADED);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADED);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BACKUPED);
            onCreate(db);
        }
    }

    /**
     * 在完成任务数据表中插入一条记录
     *
     * @param task
     */
    public synchronized void insertFinishedTask(MyAbsTask task) {
        // Deleting the matching row first keeps one row per task. A task inserted twice with the
        // same servers, name paths, file name, address and user leaves a single row holding the
        // newer values.
        deleteFinishedTask(task);
        int direction = task.getDirection();
        String table = getTargetTable(direction);
        // Each getDatabase here is paired with the closeDatabase call at the end of the method.
        SQLiteDatabase db = getDatabase();
        ContentValues context = new ContentValues();
        String srcServerStr = task.getSrcServerStr();
        String srcServerId = task.getSrcServerId();
        String destServerStr = task.getDestServerStr();
        String destServerId = task.getDestServerId();
        // Only the name path and id path of each SmartPath are stored; the fetch methods pass both
        // back to CompletedTask.create.
        SmartPath src = task.getSrcFolder();
        SmartPath dest = task.getDesFolder();
        String fileName = task.getFileName();
        String fileId = task.getFileId();
        long fileSize = task.getFileSize();
        long finishTime = task.getFinishedTime();
        // SQLite has no boolean type, so the folder flag is stored as 1 or 0. The reads turn any
        // value above zero back into true.
        int isDir = task.isDir() ? 1 : 0;
        String ip = task.getIp();
        String userName = task.getUserName();
        int status = task.getStatus();
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_STR], srcServerStr);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_ID], srcServerId);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_NAME_PATH], src.namePath());
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_ID_PATH], src.idPath());
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_STR], destServerStr);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_ID], destServerId);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_NAME_PATH], dest.namePath());
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_ID_PATH], dest.idPath());
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_NAME], fileName);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_ID], fileId);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_SIZE], fileSize);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_FINISH_TIME], finishTime);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_IS_DIR], isDir);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_IP], ip);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_USER_NAME], userName);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_STATUS], status);
        // closeDatabase follows the insert to hand back the connection taken by getDatabase.
        db.insert(table, null, context);
        closeDatabase();
    }

    /**
     * 插入运行中的任务
     * @param task
     */
    public synchronized void insertRunningTask(MyAbsTask task) {
        Log.e("TAG","insertRunningTask insertRunningTask insertRunningTask");
        // The row layout matches insertFinishedTask. The earlier delete goes through deleteTask,
        // which logs a failed delete instead of ignoring it. A stored row is told apart from a
        // finished one only by its STATUS value.
        deleteTask(task);
        int direction = task.getDirection();
        String table = getTargetTable(direction);
        SQLiteDatabase db = getDatabase();
        ContentValues context = new ContentValues();
        String srcServerStr = task.getSrcServerStr();
        String srcServerId = task.getSrcServerId();
        String destServerStr = task.getDestServerStr();
        String destServerId = task.getDestServerId();
        SmartPath src = task.getSrcFolder();
        SmartPath dest = task.getDesFolder();
        String fileName = task.getFileName();
        String fileId = task.getFileId();
        long fileSize = task.getFileSize();
        long finishTime = task.getFinishedTime();
        int isDir = task.isDir() ? 1 : 0;
        int status = task.getStatus();
        String ip = task.getIp();
        String userName = task.getUserName();
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_STR], srcServerStr);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_ID], srcServerId);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_NAME_PATH], src.namePath());
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_ID_PATH], src.idPath());
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_STR], destServerStr);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_ID], destServerId);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_NAME_PATH], dest.namePath());
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_ID_PATH], dest.idPath());
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_NAME], fileName);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_ID], fileId);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_SIZE], fileSize);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_FINISH_TIME], finishTime);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_IS_DIR], isDir);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_IP], ip);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_USER_NAME], userName);
        context.put(DB_COLUMN_NAME[COLUMN_INDEX_STATUS], status);
        db.insert(table, null, context);
        closeDatabase();
    }

    /**
     * 从数据库删除完成的任务
     * @param task
     */
    public synchronized void deleteFinishedTask(MyAbsTask task) {
        // The table is chosen from the direction first, and nothing is deleted when no table
        // matches.
        int direction = task.getDirection();
        String table = getTargetTable(direction);
        if (!TextUtils.isEmpty(table)) {
            String srcServerId = task.getSrcServerId();
            String destServerId = task.getDestServerId();
            String srcNamePath = task.getSrcFolder().namePath();
            String desNamePath = task.getDesFolder().namePath();
            // The file name, not the file id, fills the FILE_NAME slot of the where clause.
            String fileId = task.getFileName();
            String ip = task.getIp();
            String userName = task.getUserName();

            // Any exception from opening the database or deleting is swallowed, and the method
            // returns normally.
            try {
                SQLiteDatabase db = getDatabase();
                db.delete(table, DELETE_SYNTAX,
                        new String[] {srcServerId, destServerId, srcNamePath, desNamePath, fileId, ip, userName});
                closeDatabase();
            }catch (Exception ignore){

            }
        }
    }

    /**
     * 删除一系列已完成任务
     * @param direction
     */
    public synchronized void deleteFinishedTasks(int direction) {
        String table = getTargetTable(direction);
        if (!TextUtils.isEmpty(table)) {
            SQLiteDatabase db = getDatabase();
            // Removes only rows whose STATUS equals MyAbsTask.STATUS_SUCCESS, so rows with any
            // other status in the same table stay.
            db.execSQL("delete from " + table + " where " + DB_COLUMN_NAME[COLUMN_INDEX_STATUS] + " = " + MyAbsTask.STATUS_SUCCESS);
            closeDatabase();
        }
    }

    /**
     * 从数据库中取出已完成任务
     * @param direction
     * @return
     */
    public List<MyAbsTask> fetchFinishedTasks(int direction,int day_diff,int index,String ip,String userName) {
        SQLiteDatabase db = getDatabase();
        // Bind values line up with the placeholders in order: status, user, address, limit,
        // offset. day_diff is bound as the LIMIT and index as the OFFSET, so day_diff 20 with
        // index 40 returns matching rows 41 to 60, newest finish time first.
        String[] params = new String[]{String.valueOf(MyAbsTask.STATUS_SUCCESS),userName,ip,String.valueOf(day_diff),String.valueOf(index)};
        List<MyAbsTask> result = new ArrayList<>();
        String table = getTargetTable(direction);
        if (!TextUtils.isEmpty(table)) {
            // Selects only successful rows for the given user and address.
            Cursor cursor = db.rawQuery("SELECT * FROM " + table + " where STATUS = ? and USER_NAME =?  and IP =?  ORDER BY FINISH_TIME DESC limit ? offset ?", params);
            while (cursor.moveToNext()) {
                String srcServerStr = cursor.getString(COLUMN_INDEX_SRC_SERVER_STR + 1);
                String srcServerName = cursor.getString(COLUMN_INDEX_SRC_SERVER_ID + 1);
                String srcNamePath = cursor.getString(COLUMN_INDEX_SRC_NAME_PATH + 1);
                String srcIdPath = cursor.getString(COLUMN_INDEX_SRC_ID_PATH + 1);
                String desServerStr = cursor.getString(COLUMN_INDEX_DEST_SERVER_STR + 1);
                String desServerName = cursor.getString(COLUMN_INDEX_DEST_SERVER_ID + 1);
                String desNamePath = cursor.getString(COLUMN_INDEX_DEST_NAME_PATH + 1);
                String desIdPath = cursor.getString(COLUMN_INDEX_DEST_ID_PATH + 1);
                String fileName = cursor.getString(COLUMN_INDEX_FILE_NAME + 1);
                String fileId = cursor.getString(COLUMN_INDEX_FILE_ID + 1);
                long fileSize = cursor.getLong(COLUMN_INDEX_FILE_SIZE+1);
                long finishTime = cursor.getLong(COLUMN_INDEX_FINISH_TIME+1);
                boolean isDir = cursor.getInt(COLUMN_INDEX_IS_DIR+1) > 0;
                int status = cursor.getInt(COLUMN_INDEX_STATUS+1);

                // ip and userName come from the method arguments, which match each row because the
                // query filtered on them. SPEED_LIMITED is 0 and is never changed in this class.
                result.add(CompletedTask.create(srcServerStr, srcServerName, desServerStr,
                        desServerName, srcNamePath, srcIdPath, desNamePath, desIdPath, fileName,
                        fileId, fileSize, finishTime, isDir, direction, SPEED_LIMITED,ip, userName, status));
            }
            // The cursor is closed before the connection is released, once every row has been
            // copied into result.
            cursor.close();
            closeDatabase();
        }
        return result;
    }

    public synchronized List<MyAbsTask> fetchRunningTasks(int direction,int day_diff, int index,String userName) {
        SQLiteDatabase db = getDatabase();
        // Unlike fetchFinishedTasks, the IP placeholder is bound to Contracts.BASIC_URL, so only
        // rows whose stored address equals that value are returned. day_diff and index keep their
        // LIMIT and OFFSET roles.
        String[] params = new String[]{String.valueOf(MyAbsTask.STATUS_SUCCESS),userName, Contracts.BASIC_URL, String.valueOf(day_diff), String.valueOf(index)};
        List<MyAbsTask> result = new ArrayList<>();
        String table = getTargetTable(direction);
        if (!TextUtils.isEmpty(table)) {
            // STATUS <> ? keeps every row not marked successful, whatever its other status value.
            Cursor cursor = db.rawQuery("SELECT * FROM " + table + " where STATUS <> ? and USER_NAME =?  and IP =?  ORDER BY FINISH_TIME DESC limit ? offset ?", params);
            while (cursor.moveToNext()) {
                String srcServerStr = cursor.getString(COLUMN_INDEX_SRC_SERVER_STR + 1);
                String srcServerName = cursor.getString(COLUMN_INDEX_SRC_SERVER_ID + 1);
                String srcNamePath = cursor.getString(COLUMN_INDEX_SRC_NAME_PATH + 1);
                String srcIdPath = cursor.getString(COLUMN_INDEX_SRC_ID_PATH + 1);
                String desServerStr = cursor.getString(COLUMN_INDEX_DEST_SERVER_STR + 1);
                String desServerName = cursor.getString(COLUMN_INDEX_DEST_SERVER_ID + 1);
                String desNamePath = cursor.getString(COLUMN_INDEX_DEST_NAME_PATH + 1);
                String desIdPath = cursor.getString(COLUMN_INDEX_DEST_ID_PATH + 1);
                String fileName = cursor.getString(COLUMN_INDEX_FILE_NAME + 1);
                String fileId = cursor.getString(COLUMN_INDEX_FILE_ID + 1);
                long fileSize = cursor.getLong(COLUMN_INDEX_FILE_SIZE + 1);
                long finishTime = cursor.getLong(COLUMN_INDEX_FINISH_TIME + 1);
                boolean isDir = cursor.getInt(COLUMN_INDEX_IS_DIR + 1) > 0;
                // Address and user name are read back from the row here rather than taken from
                // arguments.
                String ip = cursor.getString(COLUMN_INDEX_IP+1);
                String username = cursor.getString(COLUMN_INDEX_USER_NAME+1);
                int status = cursor.getInt(COLUMN_INDEX_STATUS+1);
                // Running rows are also rebuilt through CompletedTask.create, so callers get the
                // same task type from both fetch methods.
                result.add(CompletedTask.create(srcServerStr, srcServerName, desServerStr,
                        desServerName, srcNamePath, srcIdPath, desNamePath, desIdPath, fileName,
                        fileId, fileSize, finishTime, isDir, direction, SPEED_LIMITED,ip,username,status));
            }
            cursor.close();
            closeDatabase();
        }
        return result;
    }

    /**
     * 删除一个任务.
     *
     * @param task 任务信息
     */
    public synchronized void deleteTask(MyAbsTask task) {
        Log.e("run","deleteTask task");
        int direction = task.getDirection();
        String table = getTargetTable(direction);
        if (!TextUtils.isEmpty(table)) {
            String srcServerId = task.getSrcServerId();
            String destServerId = task.getDestServerId();
            String srcNamePath = task.getSrcFolder().namePath();
            String desNamePath = task.getDesFolder().namePath();
            String fileId = task.getFileName();
            String userName = task.getUserName();
            String ip = task.getIp();
            Log.e("TAG","delete task:" + srcServerId+":"+destServerId+":"+srcNamePath+":"+desNamePath+":"+fileId+":"+userName);
            try {
                SQLiteDatabase db = getDatabase();
                // delete returns the number of rows removed, and that count is what gets logged;
                // zero means no row matched all seven values.
                Log.e("TAG","delete task:" + db.delete(table, DELETE_SYNTAX,
                        new String[] {srcServerId, destServerId, srcNamePath, desNamePath, fileId, ip, userName}));
                closeDatabase();
            }catch (Exception e){
                Log.e("TAG","delete task:" + e.getMessage());
            }
        }
    }

    /**
     * 连接数据库
     * @return
     */
    protected SQLiteDatabase getDatabase() {
        // requireConnection on OpenHelperManager is called before each getWritableDatabase here,
        // and closeDatabase later hands the helper back through releaseHelper.
        OpenHelperManager.requireConnection();
        SQLiteDatabase db = getWritableDatabase();
        return db;
    }

    /**
     * 关闭数据库
     */
    protected void closeDatabase() {
        OpenHelperManager.releaseHelper(this);
    }

    /**
     * 任务方向对应的表：0 上传，1 下载，2 备份
     */
    private String getTargetTable(int direction) {
        // Maps direction codes to tables: 2 backup, 1 download, 0 upload. Any other code returns
        // null, which callers test with TextUtils.isEmpty before building SQL.
        switch (direction) {
            case 2:
                return TABLE_BACKUPED;

            case 1:
                return TABLE_DOWNLOADED;

            case 0:
                return TABLE_UPLOADED;

            default:
                return null;
        }
    }
}
