package cn.fentelin.udrive.model;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.io.File;

/**
 * The phone itself as a server: internal storage, the removable SD card and the download folder.
 * The download folder is persisted by ServerContainer.save(Context) and restored when it loads.
 */
public class MyLocalHostServer extends LocalServer {

    private static final String TAG = "MyLocalHostServer";
    // default download folder under the internal storage
    private static final String DEFAULT_DOWNLOAD_FOLDER = "UCloud";

    private static volatile MyLocalHostServer instance;

    // absolute path chosen through setDownloadDir, null until one is set
    private volatile String mDownloadDir;

    private MyLocalHostServer() {
        super(BaseApplication.getThis());
    }

    public static MyLocalHostServer getInstance() {
        if (instance == null) {
            synchronized (MyLocalHostServer.class) {
                if (instance == null) {
                    instance = new MyLocalHostServer();
                }
            }
        }
        return instance;
    }

    private static SmartPath toSmartPath(String absolutePath) {
        return new SmartPath(absolutePath, absolutePath, true);
    }

    /** Root of the internal (primary) storage, split by folder like the paths of local files. */
    public SmartPath getInternalRootDir() {
        return toSmartPath(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** Root of the removable SD card, or null when there is none. */
    public SmartPath getSdcardRootDir() {
        String root = findSdcardRoot();
        return root == null ? null : toSmartPath(root);
    }

    public boolean isHasSdcard() {
        return findSdcardRoot() != null;
    }

    // the first removable volume among the app's external files dirs, cut back to the volume root
    private String findSdcardRoot() {
        Context context = appContext != null ? appContext : BaseApplication.getThis();
        if (context == null) {
            return null;
        }
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            boolean removable;
            try {
                removable = Environment.isExternalStorageRemovable(dir);
            } catch (RuntimeException e) {
                Log.e(TAG, "findSdcardRoot: " + e.getMessage());
                continue;
            }
            if (!removable || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int cut = path.indexOf(File.separator + "Android" + File.separator + "data");
            return cut > 0 ? path.substring(0, cut) : path;
        }
        return null;
    }

    /** Where downloads go: the folder last set, else <internal storage>/UCloud (created if missing). */
    public SmartPath getDownloadPath() {
        String dir = mDownloadDir;
        if (dir == null) {
            dir = getInternalRootDir().namePath() + File.separator + DEFAULT_DOWNLOAD_FOLDER;
            File folder = new File(dir);
            if (!folder.exists() && !folder.mkdirs()) {
                Log.e(TAG, "getDownloadPath: cannot create " + dir);
            }
        }
        return toSmartPath(dir);
    }

    public void setDownloadDir(String path) {
        if (path == null || path.trim().length() == 0) {
            mDownloadDir = null;
            return;
        }
        String dir = path.trim();
        while (dir.length() > 1 && dir.endsWith(File.separator)) {
            dir = dir.substring(0, dir.length() - 1);
        }
        mDownloadDir = dir;
    }

    /** The download folder that was set (and is saved), or null when none was chosen. */
    public SmartPath getDownloadFolders() {
        String dir = mDownloadDir;
        return dir == null ? null : toSmartPath(dir);
    }
}
