package cn.fentelin.udrive.backup;

import android.util.Log;

import cn.fentelin.udrive.activity.ActivityWechatBackup2;
import cn.fentelin.udrive.backup.data.BackupEntity;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * State of the WeChat backup screen: the files found in the WeChat folders and the ones
 * the backup service still has to send.
 */
public class WechatBackUp {

    private static final String TAG = "WechatBackUp";

    private static volatile WechatBackUp instance;

    public volatile boolean hasSuccess;      // the screen has shown the scanned files
    public volatile boolean hasSelect;       // the last refresh() has finished scanning
    public boolean isOpen;          // a file was opened from the screen: skip the next refresh
    public boolean isUpload;        // an upload was started from the screen: skip the next refresh
    public int image;               // images found by the last scan
    public int image_num;           // images still waiting for backup
    public int vedio;               // videos found by the last scan
    public int vedio_num;           // videos still waiting for backup

    private volatile List<AbsFile> mFileList = new ArrayList<>();
    private volatile List<String> mList = Collections.synchronizedList(new ArrayList<String>());
    private boolean mRefreshing;

    private WechatBackUp() {
    }

    public static WechatBackUp getInstance() {
        if (instance == null) {
            synchronized (WechatBackUp.class) {
                if (instance == null) {
                    instance = new WechatBackUp();
                }
            }
        }
        return instance;
    }

    /** Paths of the files the backup service still has to send. */
    public List<String> getList() {
        return mList;
    }

    /** The files found in the WeChat folders by the last refresh, newest first. */
    public List<AbsFile> getmFileList() {
        return mFileList;
    }

    /** Called by the backup service with the files it is about to back up. */
    public void setAbsFiles(List<BackupEntity> entities) {
        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        int images = 0;
        int videos = 0;
        if (entities != null) {
            for (BackupEntity entity : entities) {
                if (entity == null || entity.file == null) {
                    continue;
                }
                paths.add(entity.file.getAbsolutePath());
                int type = FileUtil.getFileExtensionAll(entity.file.getName());
                if (type == FileUtil.EXTENSION_IMAGE) {
                    images++;
                } else if (type == FileUtil.EXTENSION_VIDEO) {
                    videos++;
                }
            }
        }
        mList = paths;
        image_num = images;
        vedio_num = videos;
    }

    /** Rescans the WeChat folders in the background; hasSelect turns true when it is done. */
    public void refresh() {
        synchronized (this) {
            hasSelect = false;
            if (mRefreshing) {
                return;
            }
            mRefreshing = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> found = new ArrayList<>();
                try {
                    for (String folder : ActivityWechatBackup2.WECHAT_PATH.keySet()) {
                        collectFiles(new File(folder), found);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "refresh: " + e.getMessage());
                }
                Collections.sort(found, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        long l = lhs.lastModified();
                        long r = rhs.lastModified();
                        return l == r ? 0 : (l > r ? -1 : 1);
                    }
                });
                List<AbsFile> files = new ArrayList<>(found.size());
                int images = 0;
                int videos = 0;
                MyLocalHostServer server = MyLocalHostServer.getInstance();
                for (File file : found) {
                    files.add(new LocalFileAdapter(server, file));
                    int type = FileUtil.getFileExtensionAll(file.getName());
                    if (type == FileUtil.EXTENSION_IMAGE) {
                        images++;
                    } else if (type == FileUtil.EXTENSION_VIDEO) {
                        videos++;
                    }
                }
                Log.e(TAG, "refresh: " + files.size() + " files");
                synchronized (WechatBackUp.this) {
                    mFileList = files;
                    image = images;
                    vedio = videos;
                    mRefreshing = false;
                    hasSelect = true;
                }
            }
        }, TAG).start();
    }

    private static void collectFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectFiles(child, out);
            } else if (child.isFile()) {
                out.add(child);
            }
        }
    }
}
