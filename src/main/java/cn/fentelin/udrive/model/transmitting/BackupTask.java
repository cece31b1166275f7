/*
 * Builds one BackupModel for each of the backup types 0, 1, 3, 4 and 5, each seeded with that
 * type's auto-backup flag from Configurations. It exposes running, stopped and paused views that
 * are recomputed from the full list on every call. The bound backup service is kept in a static
 * field shared by every instance. When the connection comes up, it sends the backup path,
 * registers each model's listener under its type, and starts auto backup for the qualifying types.
 * Attaching to the refresh subject lets Update push a changed backup path to the service once it
 * is bound.
 */
package cn.fentelin.udrive.model.transmitting;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.IBackupService;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;

import java.util.ArrayList;
import java.util.List;

public class BackupTask implements IObserver {
    /**
     * all is the only source list. run, stop and onPouse are reused buffers that their getters
     * clear and refill, so a list returned earlier changes on the next call.
     */
    List<BackupModel> all = new ArrayList<>();
    List<BackupModel> run = new ArrayList<>();
    List<BackupModel> stop = new ArrayList<>();
    List<BackupModel> onPouse = new ArrayList<>();
    List<BackupModel> complete = new ArrayList<>();

    /**
     * The field is static, so the connection of any instance, or setBackupService, replaces it for
     * all instances.
     */
    public static IBackupService backupService;
    public static String TAG = "BackupTask";
    Context mContext;

    public BackupTask(Context context) {
        this.mContext = context;
        /**
         * isPoused: 是否暂停
         * isStart: 是否执行中
         */

        BackupModel pictureModel = new BackupModel(0, 0, R.drawable.nas_style_icon_sound_big_lenovo, 0, 0, "0", R.string.pictures, false, false,
                Configurations.getAutoBackup(context, 0));
        // The type codes passed here are the same codes later used for registerListener and
        // startAutoBackup, so each model only receives events for its own type.
        BackupModel videoModel = new BackupModel(1, 0, R.drawable.nas_style_icon_sound_big_lenovo, 0, 0, "0", R.string.video, false, false,
                Configurations.getAutoBackup(context, 1));
        BackupModel audioModel = new BackupModel(3, 0, R.drawable.nas_style_icon_sound_big_lenovo, 0, 0, "0", R.string.audio, false, false,
                Configurations.getAutoBackup(context, 3));
        BackupModel docModel = new BackupModel(4, 0, R.drawable.nas_style_icon_sound_big_lenovo, 0, 0, "0", R.string.doc, false, false,
                Configurations.getAutoBackup(context, 4));
        BackupModel wechatModel = new BackupModel(5, 0, R.drawable.nas_style_icon_sound_big_lenovo, 0, 0, "0", R.string.wechat_backup, false, false,
                Configurations.getAutoBackup(context, 5));
        all.add(pictureModel);
        all.add(videoModel);
        all.add(audioModel);
        all.add(docModel);
        all.add(wechatModel);
        // The subject holds a reference to this instance from construction on, so Update calls
        // reach it as long as it stays attached.
        MySubjects.getInstance().getBackupRefreshSubject().Attach(this);
    }

    // the backup folder was chosen again (ActivityPhoneBackup): hand it to the bound service
    @Override
    public void Update(int id) {
        // Before the service binds there is nothing to update. onServiceConnected sends the
        // current path itself when the binding arrives.
        if (backupService == null) {
            return;
        }
        try {
            backupService.modifyBackupPath(Configurations.getBackupPathEntity(mContext));
        } catch (RemoteException e) {
            Log.e(TAG, "modifyBackupPath: " + e.getMessage());
        }
    }

    public List<BackupModel> getAll() {
        return all;
    }

    public void setAll(List<BackupModel> all) {
        this.all = all;
    }

    /**
     * Keeps only models whose isStart is true.
     */
    public List<BackupModel> getRun() {
        run.clear();
        for (BackupModel b : all) {
            if (b.getStart()) {
                run.add(b);
            }
        }
        return run;
    }

    /**
     * Adds paused models that still have unfinished work. For example, allNumber 12, progress 25
     * and paused true puts a stopped model in the list, while progress 100 leaves it out.
     */
    public List<BackupModel> getRun2() {
        run.clear();
        for (BackupModel b : all) {
            if (b.getStart()) {
                run.add(b);
            } else if (b.getAllNumber() > 0 && b.getProgress() < 100 && b.getPoused()) {
                run.add(b);
            }
        }
        return run;
    }

    public void setRun(List<BackupModel> run) {
        this.run = run;
    }

    /**
     * Exactly the models getRun leaves out, those whose isStart is false.
     */
    public List<BackupModel> getStop() {
        stop.clear();
        for (BackupModel b : all) {
            if (!b.getStart()) {
                stop.add(b);
            }
        }
        return stop;
    }

    public void setStop(List<BackupModel> stop) {
        this.stop = stop;
    }

    public List<BackupModel> getOnPouse() {
        onPouse.clear();
        for (BackupModel b : all) {
            if (b.getPoused()) {
                onPouse.add(b);
            }
        }
        return onPouse;
    }

    public void setOnPouse(List<BackupModel> onPouse) {
        this.onPouse = onPouse;
    }

    public List<BackupModel> getComplete() {
        return complete;
    }

    public void setComplete(List<BackupModel> complete) {
        this.complete = complete;
    }

    public IBackupService getBackupService() {
        return backupService;
    }

    public void setBackupService(IBackupService backupService) {
        BackupTask.backupService = backupService;
    }

    public ServiceConnection getmConnection() {
        return mConnection;
    }

    public void setmConnection(ServiceConnection mConnection) {
        this.mConnection = mConnection;
    }

    /**
     * The service connection is the single point where the static service reference is set during
     * normal binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e(TAG, "onServiceConnected onServiceConnected onServiceConnected");
            backupService = IBackupService.Stub.asInterface(service);
            try {
                BackupPathEntity pathEntity = Configurations.getBackupPathEntity(BaseApplication.getThis());

                // The path is set before the listeners are registered and before any auto backup
                // starts, so backups run against the current folder.
                backupService.modifyBackupPath(pathEntity);
                // Each listener is registered under its model's type, and the service later
                // reports progress for that type to that listener.
                for (BackupModel b : all) {
                    backupService.registerListener(b.getType(), b.getListener());
                }
            } catch (RemoteException e) {
                // A failure here skips the remaining listener registrations, but the auto-start
                // block below still runs.
                Log.e(TAG, "onServiceConnected: " + e.getMessage());
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = Configurations.getSP(mContext);
            try {
                // WeChat backup starts when a server folder id is stored under its key and its own
                // auto flag is on. It does not depend on the global switch checked next.
                if (!sharedPreferences.getString("BACKUP_SERVER_WECHAT_FOLDER_ID", "").equals("") && Configurations.getAutoBackup(BaseApplication.getThis(), 5)) {
                    backupService.startAutoBackup(5);
                    Log.e(TAG, "微信备份开启 ");
                }
                // The global auto-backup switch gates the four media types 0, 1, 3 and 4.
                if (Configurations.getAllAutoBackup(mContext)) {
                    // Each type starts only if its server folder id is stored and its per-type
                    // auto flag is set.
                    if (!sharedPreferences.getString("BACKUP_SERVER_ALBUM_FOLDER_ID", "").equals("") && Configurations.getAutoBackup(BaseApplication.getThis(), 0)) {
                        backupService.startAutoBackup(0);
                        Log.e(TAG, "BackupType.PHOTO START");
                    }
                    if (!sharedPreferences.getString("BACKUP_SERVER_VIDEO_FOLDER_ID", "").equals("") && Configurations.getAutoBackup(BaseApplication.getThis(), 1)) {
                        backupService.startAutoBackup(1);
                        Log.e(TAG, "BackupType.VIDEO START");
                    }
                    if (!sharedPreferences.getString("BACKUP_SERVER_AUDIO_FOLDER_ID", "").equals("") && Configurations.getAutoBackup(BaseApplication.getThis(), 3)) {
                        backupService.startAutoBackup(3);
                        Log.e(TAG, "BackupType.AUDIO START");
                    }
                    if (!sharedPreferences.getString("BACKUP_SERVER_DOC_FOLDER_ID", "").equals("") && Configurations.getAutoBackup(BaseApplication.getThis(), 4)) {
                        backupService.startAutoBackup(4);
                        Log.e(TAG, "BackupType.DOC START");
                    }
                }
            } catch (RemoteException e) {
                // A RemoteException from one startAutoBackup call skips the starts that follow it
                // in this block.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };
}
