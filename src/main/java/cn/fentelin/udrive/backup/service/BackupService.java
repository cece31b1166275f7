/*
 * An Android bound service that holds six auto-backup workers (photo, video, file, audio, document
 * and WeChat) and exposes them to clients through an IBackupService binder keyed by an integer
 * kind. Each binder call maps the kind to a worker with getBackupServiceByKind. It then starts or
 * stops monitoring, runs a full backup, reports state or progress, or changes the monitored
 * directories; an unknown kind yields false, null or nothing. Clients register IBackupListener
 * callbacks per kind, and the public notify methods send events to them; each worker is
 * constructed with this service. onCreate must run first: it loads the shared backup path, builds
 * the workers and registers two receivers, one that stops monitoring on request and one that
 * tracks network state and halts running tasks when connectivity is lost.
 */
package cn.fentelin.udrive.backup.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.IBackupListener;
import cn.fentelin.udrive.backup.IBackupService;
import cn.fentelin.udrive.backup.ProgressEntity;
import cn.fentelin.udrive.backup.service.auto.AudioBackupService;
import cn.fentelin.udrive.backup.service.auto.DocBackupService;
import cn.fentelin.udrive.backup.service.auto.FileBackupService;
import cn.fentelin.udrive.backup.service.auto.IAutoBackupService;
import cn.fentelin.udrive.backup.service.auto.PhotoBackupService;
import cn.fentelin.udrive.backup.service.auto.VideoBackupService;
import cn.fentelin.udrive.backup.service.auto.WeChatBackupService;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class BackupService extends Service {

    private static final String TAG = "BACKUP_SERVICE";
    /**
     * Action that StopAutoBackupReceiver listens for; the kind to stop is read from the
     * KEY_STOP_MONITORING int extra.
     */
    public static final String ACTION_AUTO_BACKUP_RECEIVER = "ACTION_AUTO_BACKUP_RECEIVER";
    public static final String KEY_STOP_MONITORING = "KEY_STOP_MONITORING";

    /**
     * Shared backup destination, loaded in onCreate, replaced by modifyBackupPath and set to null
     * by removeBackupPath; each worker is also given its own reference.
     */
    private BackupPathEntity backupPathEntity;

    /**
     * One callback list per listenable kind (0, 1, 3, 4, 5, 6); kind 2 and the WeChat sub-kinds 7
     * to 10 have no list, so events for them reach no one.
     */
    private RemoteCallbackList<IBackupListener> photoBackupListener = new RemoteCallbackList<>();
    private RemoteCallbackList<IBackupListener> videoBackupListener = new RemoteCallbackList<>();
    private RemoteCallbackList<IBackupListener> folderBackupListener = new RemoteCallbackList<>();
    private RemoteCallbackList<IBackupListener> docBackupListener = new RemoteCallbackList<>();
    private RemoteCallbackList<IBackupListener> audioBackupListener = new RemoteCallbackList<>();
    private RemoteCallbackList<IBackupListener> wechatBackupListener = new RemoteCallbackList<>();

    private PhotoBackupService photoBackupService;
    private VideoBackupService videoBackupService;
    private FileBackupService fileBackupService;
    private WeChatBackupService weChatBackupService;
    private AudioBackupService audioBackupService;
    private DocBackupService docBackupService;

    private StopAutoBackupReceiver stopAutoBackupReceiver;
    private NetworkConnectionReceiver networkConnectionReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate onCreate onCreate");
        // Loaded before any worker is built, because every worker constructor receives this
        // entity.
        backupPathEntity = Configurations.getBackupPathEntity(this);
        photoBackupService = new PhotoBackupService(this, backupPathEntity);
        videoBackupService = new VideoBackupService(this, backupPathEntity);
        fileBackupService = new FileBackupService(this, backupPathEntity);
        audioBackupService = new AudioBackupService(this, backupPathEntity);
        docBackupService = new DocBackupService(this, backupPathEntity);
        weChatBackupService = new WeChatBackupService(this, backupPathEntity);
        // Receivers are registered only after all six workers exist, so their onReceive handlers
        // can call the workers.
        registerBroadcastReceiver();
        // Called once at creation; after that, NetworkConnectionReceiver keeps
        // NetworkUtil.networkState up to date.
        NetworkUtil.getNetworkState(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "bind service");
        // Every bind gets the same binder instance, so all clients share the same workers and
        // listener lists.
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "service destroyed");
        // Each worker is stopped before the receivers are unregistered and before super.onDestroy
        // runs.
        photoBackupService.onStop();
        videoBackupService.onStop();
        fileBackupService.onStop();
        weChatBackupService.onStop();
        audioBackupService.onStop();
        docBackupService.onStop();
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        stopAutoBackupReceiver = new StopAutoBackupReceiver();
        registerReceiver(stopAutoBackupReceiver, new IntentFilter(ACTION_AUTO_BACKUP_RECEIVER));
        networkConnectionReceiver = new NetworkConnectionReceiver();
        IntentFilter filter = new IntentFilter();
        // The system connectivity-change broadcast; NetworkConnectionReceiver reads the current
        // wifi and mobile state itself rather than relying on the intent extras.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkConnectionReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        // The null checks cover the case where registerBroadcastReceiver never ran.
        if (stopAutoBackupReceiver != null)
            unregisterReceiver(stopAutoBackupReceiver);
        if (networkConnectionReceiver != null)
            unregisterReceiver(networkConnectionReceiver);
    }

    // Kind 5 and the WeChat sub-kinds 7 to 10 are all served by the WeChat service
    IAutoBackupService getBackupServiceByKind(int kind) {
        // Kind 2 has no case and returns null, as does any value outside 0 to 10.
        switch (kind) {
            case 0:
                return photoBackupService;
            case 1:
                return videoBackupService;
            case 6:
                return fileBackupService;
            case 3:
                return audioBackupService;
            case 4:
                return docBackupService;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                return weChatBackupService;
            default:
                return null;
        }
    }

    /**
     * Created when the service object is built, before onCreate. Its methods use the worker
     * fields, so they need onCreate to have run.
     */
    private IBinder binder = new IBackupService.Stub() {

        @Override
        public boolean startAutoBackup(int kind) throws RemoteException {
            IAutoBackupService backupService = getBackupServiceByKind(kind);
            if (backupService == null) {
                return false;
            }
            // Already monitoring: only the running task is cancelled, monitoring stays on, and
            // false is returned. For example, kind 0 with photo monitoring active cancels the
            // current photo task and returns false.
            if (backupService.isInMonitoring()) {
                backupService.stopCurrentBackupTask();
                return false;
            } else {
                backupService.startMonitoring();
                return true;
            }
        }

        @Override
        public boolean stopAutoBackup(int kind) throws RemoteException {
            IAutoBackupService backupService = getBackupServiceByKind(kind);
            // The WeChat worker serves several kinds. When its list holds more than one entry,
            // only kind 5 may stop it. For example, with two entries, kind 7 returns false and
            // monitoring continues; with one entry, kind 7 stops it. The instanceof test is false
            // for a null worker, so the null check below still handles unknown kinds.
            if (backupService instanceof WeChatBackupService) {
                if (((WeChatBackupService) backupService).getList().size() > 1 && kind != 5) {
                    return false;
                }
            }
            if  (backupService == null) {
                return false;
            }

            // Returns false if monitoring was already off, so true means this call actually
            // stopped it.
            if  (!backupService.isInMonitoring()) {
                return false;
            }

            backupService.stopMonitoring();
            return true;
        }

        @Override
        public boolean getIsInAutoBackup(int kind) throws RemoteException {
            IAutoBackupService backupService = getBackupServiceByKind(kind);
            if (backupService == null) {
                return false;
            }
            // Unknown kinds report false rather than failing.
            return backupService.isInMonitoring();
        }

        @Override
        public boolean getIsInBackup(int kind) throws RemoteException {
            IAutoBackupService backupService = getBackupServiceByKind(kind);
            if (backupService == null) {
                return false;
            }
            // Backup activity is a separate state from monitoring; a worker can be monitoring with
            // no backup running.
            return backupService.isInBackup();
        }

        @Override
        public ProgressEntity getBackupProgress(int kind) throws RemoteException {
            IAutoBackupService backupService = getBackupServiceByKind(kind);
            if  (backupService == null) {
                return null;
            }
            // Returns null both for an unknown kind and when the worker itself has no progress to
            // report.
            return backupService.getBackupProgress();
        }

        @Override
        public boolean doFullBackup(int kind) throws RemoteException {
            Log.e(TAG, "doFullBackup: " + TAG);
            IAutoBackupService backupService = getBackupServiceByKind(kind);
            if (backupService == null) {
                return false;
            }
            // If a backup is already running no second one is started, yet true is still returned.
            // True only means the kind is known.
            if  (!backupService.isInBackup())
                backupService.doFullBackup();
            return true;
        }

        @Override
        public boolean stopCurrentBackupTask(int kind) throws RemoteException {
            IAutoBackupService backupService = getBackupServiceByKind(kind);
            if (backupService == null) {
                return false;
            }
            backupService.stopCurrentBackupTask();
            return true;
        }

        @Override
        public void modifyMonitorDirectories(int kind, Map map) throws RemoteException {
            IAutoBackupService backupService = getBackupServiceByKind(kind);
            if  (backupService == null) {
                return;
            }
            // The cast requires the map that arrives to be a HashMap; any other Map type fails
            // with ClassCastException.
            backupService.setMonitorDirectories((HashMap) map);
            if  (backupService instanceof WeChatBackupService) {
                ((WeChatBackupService) backupService).setList(kind + "");
                // Once the WeChat list is empty, the size check in stopAutoBackup no longer
                // blocks, so any WeChat kind here turns monitoring off.
                if  (((WeChatBackupService) backupService).getList().size() == 0) {
                    stopAutoBackup(kind);
                }
            }
        }

        @Override
        public void modifyBackupPath(BackupPathEntity entity) throws RemoteException {
            // The entity must be non-null: entity.toString() on the next line would throw for
            // null, after the field has already been updated.
            backupPathEntity = entity;
            Log.e(TAG, "modifyBackupPath: " + entity.toString());
            // All six workers get the new entity, whatever kind the caller is concerned with.
            photoBackupService.setBackupPathEntity(entity);
            videoBackupService.setBackupPathEntity(entity);
            fileBackupService.setBackupPathEntity(entity);
            weChatBackupService.setBackupPathEntity(entity);
            audioBackupService.setBackupPathEntity(entity);
            docBackupService.setBackupPathEntity(entity);
        }

        @Override
        public void removeBackupPath() throws RemoteException {
            // Clears the shared field and each worker's copy, so no worker keeps the old
            // destination.
            backupPathEntity = null;
            photoBackupService.removeBackupPathEntity();
            videoBackupService.removeBackupPathEntity();
            fileBackupService.removeBackupPathEntity();
            weChatBackupService.removeBackupPathEntity();
            audioBackupService.removeBackupPathEntity();
            docBackupService.removeBackupPathEntity();
        }

        @Override
        public void registerListener(int kind, IBackupListener listener) throws RemoteException {
            // Only kinds 0, 1, 3, 4, 5 and 6 are accepted. Listeners for other kinds, including
            // WeChat sub-kinds 7 to 10, are dropped without error.
            switch (kind) {
                case 0:
                    photoBackupListener.register(listener);
                    break;
                case 1:
                    videoBackupListener.register(listener);
                    break;
                case 6:
                    folderBackupListener.register(listener);
                    break;
                case 3:
                    audioBackupListener.register(listener);
                    break;
                case 4:
                    docBackupListener.register(listener);
                    break;
                case 5:
                    wechatBackupListener.register(listener);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void unregisterListener(int kind, IBackupListener listener) throws RemoteException {
            // Mirrors registerListener; unregistering an unknown kind does nothing.
            switch (kind) {
                case 0:
                    photoBackupListener.unregister(listener);
                    break;
                case 1:
                    videoBackupListener.unregister(listener);
                    break;
                case 6:
                    folderBackupListener.unregister(listener);
                    break;
                case 3:
                    audioBackupListener.unregister(listener);
                    break;
                case 4:
                    docBackupListener.unregister(listener);
                    break;
                case 5:
                    wechatBackupListener.unregister(listener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same kind-to-list mapping as registerListener. Returns null for every other kind, and each
     * notify method handles that null differently.
     */
    private RemoteCallbackList<IBackupListener> getCallbackListByType(int kind) {
        switch (kind) {
            case 0:
                return photoBackupListener;
            case 1:
                return videoBackupListener;
            case 6:
                return folderBackupListener;
            case 3:
                return audioBackupListener;
            case 4:
                return docBackupListener;
            case 5:
                return wechatBackupListener;
            default:
                return null;
        }
    }

    /**
     * Null-safe: an unknown kind skips the broadcast entirely. An IllegalStateException from
     * beginBroadcast, which RemoteCallbackList throws while another broadcast on the same list is
     * in progress, is ignored, so the event is dropped.
     */
    public void notifyBackupStarted(int kind) {
        RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(kind);
        try {
            if  (callbackList != null)
                callbackList.beginBroadcast();
            for (int i = 0; callbackList != null && i < callbackList.getRegisteredCallbackCount(); i++) {
                // Catching per callback means one listener whose process has died does not stop
                // delivery to the rest.
                try {
                    callbackList.getBroadcastItem(i).onNotifyBackupStarted();
                } catch (RemoteException e) {
                }
            }
            // finishBroadcast must follow every beginBroadcast on a list before that list can be
            // broadcast on again.
            if  (callbackList != null)
                callbackList.finishBroadcast();
        }catch (IllegalStateException e) {
        }
    }


    /**
     * Same pattern as notifyBackupStarted, carrying the difFile count to each listener unchanged.
     */
    public void notifyDifFiles(int kind ,int difFile) {
        RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(kind);
        try {
            if  (callbackList != null)
                callbackList.beginBroadcast();
            for (int i = 0; callbackList != null && i < callbackList.getRegisteredCallbackCount(); i++) {
                try {
                    callbackList.getBroadcastItem(i).onNotifyDifFiles(difFile);
                } catch (RemoteException e) {
                }
            }
            if  (callbackList != null)
                callbackList.finishBroadcast();
        }catch (IllegalStateException e) {
        }
    }

    /**
     * Has no null guard, but catches every Exception, so an unknown kind's NullPointerException is
     * absorbed silently. If a callback throws anything other than RemoteException, finishBroadcast
     * is skipped.
     */
    public void notifyProgress(int kind, ProgressEntity entity) {
        RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(kind);
        try {
            callbackList.beginBroadcast();
            for (int i = 0; i < callbackList.getRegisteredCallbackCount(); i++) {
                try {
                    callbackList.getBroadcastItem(i).onNotifyProgress(entity);
                } catch (RemoteException e) {
                }
            }
            callbackList.finishBroadcast();
        }catch (Exception e) {
        }
    }

    /**
     * Has no null check and no outer catch. Callers must pass a kind that has a listener list (0,
     * 1, 3, 4, 5 or 6), or the NullPointerException reaches them. A broadcast already in progress
     * on the list makes beginBroadcast throw to the caller.
     */
    public void notifyBackupFinished(int kind) {
        RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(kind);
        callbackList.beginBroadcast();
        for (int i = 0; i < callbackList.getRegisteredCallbackCount(); i++) {
            try {
                callbackList.getBroadcastItem(i).onNotifyBackupFinished();
            } catch (RemoteException e) {
            }
        }
        callbackList.finishBroadcast();
    }

    /**
     * Logs the kind as a number, for example "SERVICE 0 started", before notifying that kind's
     * listeners.
     */
    public void notifyMonitorStarted(int kind) {
        Log.i(TAG, "SERVICE " + String.valueOf(kind) + " started");

        RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(kind);
        try {
            callbackList.beginBroadcast();
            for (int i = 0; i < callbackList.getRegisteredCallbackCount(); i++) {
                try {
                    callbackList.getBroadcastItem(i).onNotifyMonitorStarted();
                } catch (RemoteException e) {
                }
            }
            callbackList.finishBroadcast();
        }catch (Exception e) {
        }
    }

    /**
     * Same broad catch as notifyMonitorStarted, so failures in the broadcast are not reported to
     * the caller.
     */
    public void notifyMonitorStopped(int kind) {
        RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(kind);
        try {
            callbackList.beginBroadcast();
            for (int i = 0; i < callbackList.getRegisteredCallbackCount(); i++) {
                try {
                    callbackList.getBroadcastItem(i).onNotifyMonitorStopped();
                } catch (RemoteException e) {
                }
            }
            callbackList.finishBroadcast();
        }catch (Exception e) {
        }
    }


    /**
     * Calls stopMonitoring directly, without the isInMonitoring check or the WeChat list-size
     * check that the binder's stopAutoBackup applies.
     */
    class StopAutoBackupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra defaults to 0 and therefore stops photo monitoring.
            int kind = intent.getIntExtra(KEY_STOP_MONITORING, 0);
            // Only kinds 0, 1, 6 and 5 are handled; audio (3) and document (4) monitoring cannot
            // be stopped through this broadcast.
            switch (kind) {
                case 0:
                    photoBackupService.stopMonitoring();
                    break;
                case 1:
                    videoBackupService.stopMonitoring();
                    break;
                case 6:
                    fileBackupService.stopMonitoring();
                    break;
                case 5:
                    weChatBackupService.stopMonitoring();
                    break;
                default:
                    break;
            }
        }
    }

    class NetworkConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Both network types are queried and wifi is tested first, so when wifi and mobile are
            // both connected the state is 0.
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // networkState: 0 = wifi, 1 = mobile, 2 = disconnected
            if (wifi != null && wifi.isConnected()) {
                Log.i(TAG, "wifi connected");
                NetworkUtil.networkState = 0;
            } else if (gprs != null && gprs.isConnected()) {
                Log.i(TAG, "mobile connected");
                NetworkUtil.networkState = 1;
            } else {
                // Only the file, video, photo and WeChat tasks are cancelled here. Audio and
                // document tasks keep running, and monitoring itself is not stopped for any kind.
                Log.i(TAG, "disconnected");
                NetworkUtil.networkState = 2;
                if  (fileBackupService != null)
                    fileBackupService.stopCurrentBackupTask();
                if  (videoBackupService != null)
                    videoBackupService.stopCurrentBackupTask();
                if  (photoBackupService != null)
                    photoBackupService.stopCurrentBackupTask();
                if  (weChatBackupService != null)
                    weChatBackupService.stopCurrentBackupTask();
            }
        }
    }
}
