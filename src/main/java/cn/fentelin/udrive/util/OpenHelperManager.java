package cn.fentelin.udrive.util;

import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Counts the open uses of the app's databases, so that a helper is closed only when the
 * last user releases it (the DB helpers are used from several threads at once).
 */
public class OpenHelperManager {

    private static final String TAG = "OpenHelperManager";
    private static int sConnectionCount = 0;

    /** Called before a database is used. */
    public static synchronized void requireConnection() {
        sConnectionCount++;
    }

    /** Called after a use; closes the helper when no use is left. */
    public static synchronized void releaseHelper(SQLiteOpenHelper helper) {
        if (sConnectionCount > 0) {
            sConnectionCount--;
        }
        if (sConnectionCount == 0 && helper != null) {
            try {
                helper.close();
            } catch (Exception e) {
                Log.e(TAG, "close helper: " + e.getMessage());
            }
        }
    }
}
