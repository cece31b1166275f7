/*
 * Shows and edits the automatic-backup settings for one media kind, picked by the integer TYPE
 * extra; only the values 0, 1, 3 and 4 have branches. onCreate reads the type, then builds the
 * action bar title, wires the toggle and the folder navigation item, and fills both from
 * Configurations. Flipping the toggle stores the flag, resets stored local folders, asks the
 * shared BackupTask.backupService to start or stop, and on enable opens a folder picker. Picker
 * results come back through onActivityResult, are saved to Configurations and then pushed to the
 * service. When the static service field is null a toast appears and remote calls are skipped, but
 * settings are still stored.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.transmitting.BackupTask;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.widgets.controls.MyToggleButton;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

import java.util.HashMap;
import java.util.HashSet;

public class MediaBaackupSetActivity extends BaseActivity {
    /**
     * Intent extra key for the media kind; a missing extra reads as 0.
     */
    public static final String TYPE = "TYPE";
    public static final String TAG = "MediaBaackupSetActivity";
    /**
     * Each request code is matched together with its picker's own RESULT_CODE in onActivityResult,
     * so a result is only accepted from the picker that was opened.
     */
    private static final int REQUEST_CODE_PHOTO = 2340;
    private static final int REQUEST_CODE_VIDEO = 2341;
    private static final int REQUEST_CODE_AUDIO = 2342;
    private static final int REQUEST_CODE_DOC = 2343;
    private MyToggleButton mMyToggleButton;
    private ViewSettingItemNavigation mViewSettingItemNavigation;
    /**
     * Any value other than 0, 1, 3 or 4 (for example 2) gets the layout's default title, an empty
     * summary and no picker.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_baackup_set);
        // Must be read before initActionBar and initView, since both switch on it.
        type = getIntent().getIntExtra(TYPE, 0);
        initActionBar();
        initView();
        initData();
        requestPermission();
    }

    private void requestPermission() {
    }


    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater from = LayoutInflater.from(this);
            // Inflating against a throwaway LinearLayout with attachToRoot false lets the root's
            // layout params resolve without attaching the view anywhere.
            View actionBarView = from.inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);

            ImageView imageView = (ImageView) actionBarView.findViewById(R.id.iv_action);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back icon and the hardware back key both return RESULT_OK, so the caller
                    // sees the same result whichever is used.
                    setResult(RESULT_OK);
                    finish();
                }
            });

            TextView tv_title = (TextView) actionBarView.findViewById(R.id.tv_title);
            switch (type) {
                case 0:
                    tv_title.setText(R.string.auto_backup_album);
                    break;
                case 1:
                    tv_title.setText(R.string.auto_backup_vidoe);
                    break;
                case 3:
                    tv_title.setText(R.string.auto_backup_audio);
                    break;
                case 4:
                    tv_title.setText(R.string.auto_backup_doc);
                    break;
            }

            TextView tv_opeartor = (TextView) actionBarView.findViewById(R.id.tv_operator);
            tv_opeartor.setVisibility(View.GONE);
        }
    }


    private void initData() {
        // The summary counts the monitored folders. For example, 3 saved entries for type 0 format
        // select_backup_folder_num with "3" and the pictures string. A null or empty map clears
        // the summary.
        HashMap<String, String> monitorPaths = Configurations.getBackupMonitorPath(this, type);
        int size = monitorPaths == null ? 0 : monitorPaths.size();
        String text = "";
        if (monitorPaths != null && monitorPaths.size() > 0) {
            switch (type) {
                case 0:
                    text = String.format(getString(R.string.select_backup_folder_num), String.valueOf(size), getString(R.string.pictures));
                    break;
                case 1:
                    text = String.format(getString(R.string.select_backup_folder_num), String.valueOf(size), getString(R.string.video));
                    break;
                case 3:
                    text = String.format(getString(R.string.select_backup_folder_num), String.valueOf(size), getString(R.string.audio));
                    break;
                case 4:
                    text = String.format(getString(R.string.select_backup_folder_num), String.valueOf(size), getString(R.string.doc));
                    break;
            }
            mViewSettingItemNavigation.setContent(text);
        } else mViewSettingItemNavigation.setContent("");
        mMyToggleButton.setValue(Configurations.getAutoBackup(this, type));
    }

    private void initView() {
        mMyToggleButton = (MyToggleButton) findViewById(R.id.toggle);
        mViewSettingItemNavigation = (ViewSettingItemNavigation) findViewById(R.id.set_navigation);
        // Order on toggle: persist the flag, run doAction, clear monitored paths when turned off,
        // then open the matching picker when turned on.
        mMyToggleButton.setOnToggleListener(new MyToggleButton.onToggleListener() {
            @Override
            public void onToggle(MyToggleButton toggleButton, boolean value) {
                Configurations.setAutoBackup(MediaBaackupSetActivity.this, type, value);
                doAction(type, value);
                if (!value) {
                    // Clearing the paths on disable means a later enable starts with no folders
                    // selected.
                    Configurations.setBackupMonitorPath(MediaBaackupSetActivity.this, null, type);
                }
                if (value) {
                    switch (type) {
                        case 0:
                            startActivityForResult(new Intent(MediaBaackupSetActivity.this, ActivitySelectAlbum2.class), REQUEST_CODE_PHOTO);
                            break;
                        case 1:
                            startActivityForResult(new Intent(MediaBaackupSetActivity.this, ActivitySelectVideoFolders2.class), REQUEST_CODE_VIDEO);
                            break;
                        case 3:
                            startActivityForResult(new Intent(MediaBaackupSetActivity.this, ActivitySelectAudio2.class), REQUEST_CODE_AUDIO);
                            break;
                        case 4:
                            startActivityForResult(new Intent(MediaBaackupSetActivity.this, ActivitySelectDoc2.class), REQUEST_CODE_DOC);
                            break;
                    }
                }
            }
        });
        // The picker opens only while auto backup for this type is stored as on; otherwise a short
        // toast asks the user to enable it first.
        mViewSettingItemNavigation.setOnNavigatedListener(new ViewSettingItemNavigation.OnNavigatedListener() {
            @Override
            public void onNavigated(View v) {
                switch (type) {
                    case 0:
                        if (!Configurations.getAutoBackup(MediaBaackupSetActivity.this, 0)) {
                            ToastUtils.showIsShort(getResources().getString(R.string.open_auto_backup_album));
                            return;
                        }
                        startActivityForResult(new Intent(MediaBaackupSetActivity.this, ActivitySelectAlbum2.class), REQUEST_CODE_PHOTO);
                        break;
                    case 1:
                        if (!Configurations.getAutoBackup(MediaBaackupSetActivity.this, 1)) {
                            ToastUtils.showIsShort(getResources().getString(R.string.open_auto_backup_video));
                            return;
                        }
                        startActivityForResult(new Intent(MediaBaackupSetActivity.this, ActivitySelectVideoFolders2.class), REQUEST_CODE_VIDEO);
                        break;
                    case 3:
                        if (!Configurations.getAutoBackup(MediaBaackupSetActivity.this, 3)) {
                            ToastUtils.showIsShort(getResources().getString(R.string.open_auto_backup_audio));
                            return;
                        }
                        startActivityForResult(new Intent(MediaBaackupSetActivity.this, ActivitySelectAudio2.class), REQUEST_CODE_AUDIO);
                        break;
                    case 4:
                        if (!Configurations.getAutoBackup(MediaBaackupSetActivity.this, 4)) {
                            ToastUtils.showIsShort(getResources().getString(R.string.open_auto_backup_doc));
                            return;
                        }
                        startActivityForResult(new Intent(MediaBaackupSetActivity.this, ActivitySelectDoc2.class), REQUEST_CODE_DOC);
                        break;
                }
            }
        });
    }


    /**
     * Compares the service's current state with the requested value and calls start or stop only
     * when they differ; a matching state is just logged.
     */
    private void doAction(int type, boolean value) {
        // for debug
        Log.e(TAG, type + ":" + value);
        checkService();

        Log.e(TAG, "onToggle:!value " + !value);
        {
            // turned on/off auto backup, reset stored folders

            HashSet<String> mBackupFolders = new HashSet<>();
            // An empty folder set is stored on both enable and disable, so earlier local folder
            // choices never carry over.
            Configurations.setBackupLocalFolders(BaseApplication.getThis(), type, mBackupFolders);
        }

        // Without a service the flag and folders are already stored, but nothing is started or
        // stopped.
        if (BackupTask.backupService == null) {
            return;
        }
        try {
            boolean setValue = BackupTask.backupService.getIsInAutoBackup(type);
            Log.i(TAG, "auto backup " + (setValue ? "on" : "off, and trying to turn it " + (value ? "on" : "off")));
            if (setValue && !value) {
                // request to stop auto backup
                BackupTask.backupService.stopAutoBackup(type);
            } else if (!setValue && value) {
                // request to start auto backup
                BackupTask.backupService.startAutoBackup(type);

            } else {
                Log.e(TAG, "onToggle:setValue " + setValue);
            }


        } catch (RemoteException e) {
            // A remote failure is only logged; the stored flag keeps the requested value even if
            // the service did not change.
            Log.i(TAG, "remote error occurred while turning it " + (value ? "on" : "off"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs the matching request code, the picker's RESULT_CODE and non-null data;
        // the folder map is read from the "INTENT_NAME" extra. Any other result is ignored, and
        // super is called in every case.
        if ((requestCode == REQUEST_CODE_PHOTO) && (resultCode == ActivitySelectAlbum2.RESULT_CODE) && (data != null)) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("INTENT_NAME");
            onFoldersSelected(map, 0);
        } else if ((requestCode == REQUEST_CODE_VIDEO) && (resultCode == ActivitySelectVideoFolders2.RESULT_CODE) && (data != null)) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("INTENT_NAME");
            onFoldersSelected(map, 1);
        } else if ((requestCode == REQUEST_CODE_AUDIO) && (resultCode == ActivitySelectAudio2.RESULT_CODE) && (data != null)) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("INTENT_NAME");
            onFoldersSelected(map, 3);
        } else if ((requestCode == REQUEST_CODE_DOC) && (resultCode == ActivitySelectDoc2.RESULT_CODE) && (data != null)) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("INTENT_NAME");
            onFoldersSelected(map, 4);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null map returns before anything is saved. The map is saved before the remote call, so the
     * selection stays stored if the service is absent or the call throws.
     */
    private void onFoldersSelected(HashMap<String, String> map, int type) {
        checkService();
        if (map == null) {
            return;
        }
        saveBackupFolders(map, type);
        if (BackupTask.backupService == null) {
            return;
        }
        try {
            BackupTask.backupService.modifyMonitorDirectories(type, map);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only warns with a toast; callers go on and check the field again themselves.
     */
    private void checkService() {
        if (BackupTask.backupService == null) {
            ToastUtils.showIsShort("服务未启动，服务器异常");
        }
    }

    private void saveBackupFolders(HashMap<String, String> list, int type) {
        checkService();
        Configurations.setBackupMonitorPath(this, list, type);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the default finish does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
