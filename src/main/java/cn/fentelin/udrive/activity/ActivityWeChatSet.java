/*
 * Settings screen for automatic WeChat backup, with four toggles and a navigation item that opens
 * ActivityWechatBackup2. Each toggle saves its flag in Configurations under its own key (image 7,
 * video 8, audio 9, other 10). It then asks the static BackupTask.backupService to start or stop
 * auto backup of type 5 and hands it the folder map ActivityWechatBackup2.WECHAT_PATH. The service
 * reference may be null; in that case only the settings are saved and remote calls are skipped.
 * RemoteException from the service is caught and logged, not passed to the caller.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.transmitting.BackupTask;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemToggle;

import com.githang.statusbar.StatusBarCompat;

import java.util.HashMap;

public class ActivityWeChatSet extends BaseActivity implements ViewSettingItemToggle.OnToggleListener, View.OnClickListener, ViewSettingItemNavigation.OnNavigatedListener {
    private static final int REQUEST_CODE_PHOTO = 2340;
    private static final int REQUEST_CODE_VIDEO = 2341;
    private static final int REQUEST_CODE_AUDIO = 2342;
    private static final int REQUEST_CODE_DOC = 2343;
    private static final int REQUEST_CODE_BACK_UP = 1001;
    private ViewSettingItemNavigation set_navigation;
    private ViewSettingItemToggle backup_videos_auto;
    private ViewSettingItemToggle backup_audio_auto;
    private LinearLayout backup_more;
    private ViewSettingItemToggle backup_image_auto;
    private ViewSettingItemToggle backup_other_auto;
    private TextView mTvBackupPath;
    private RelativeLayout mRlBackupPath;
    private String tag = "ActivityWeChatSet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base class's
        // onCreate runs; this screen sets its own status bar colour two lines later.
        isinitStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_chat_set);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_36458f));
        initActionBar();
        initview();

    }

    private void initview() {
        set_navigation = findViewById(R.id.set_navigation);
        backup_videos_auto = findViewById(R.id.backup_videos_auto);
        backup_audio_auto = findViewById(R.id.backup_audio_auto);
        backup_more = findViewById(R.id.backup_more);
        backup_image_auto = findViewById(R.id.backup_image_auto);
        backup_other_auto = findViewById(R.id.backup_other_auto);
        mRlBackupPath = findViewById(R.id.default_backup_path);
        mTvBackupPath = findViewById(R.id.backup_path);
        backup_videos_auto.setOnToggleListener(this);
        backup_audio_auto.setOnToggleListener(this);
        backup_image_auto.setOnToggleListener(this);
        backup_other_auto.setOnToggleListener(this);
        mRlBackupPath.setOnClickListener(this);
        set_navigation.setOnNavigatedListener(this);
        // Each toggle starts from its stored flag, using the same keys that onToggle writes.
        backup_other_auto.setValue(Configurations.getAutoBackup(this, 10));
        backup_videos_auto.setValue(Configurations.getAutoBackup(this, 8));
        backup_audio_auto.setValue(Configurations.getAutoBackup(this, 9));
        backup_image_auto.setValue(Configurations.getAutoBackup(this, 7));

    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            // inflate navigation bar layout
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);

            // enable custom view display
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // add custom view
            actionBar.setCustomView(actionBarView);

            ImageView iv_action = actionBarView.findViewById(R.id.iv_action);
            iv_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // RESULT_OK is set before finish so a caller that started this screen for a
                    // result gets it.
                    setResult(RESULT_OK);
                    finish();
                }
            });

            TextView tv_title = actionBarView.findViewById(R.id.tv_title);
            tv_title.setText(R.string.auto_backup_wechat);
        }
    }

    @Override
    public void onToggle(View view, boolean value) {
        // All four branches write the flag first, then call doAction, which reads all four flags
        // back, so the new value must be saved before that call.
        checkService();
        switch (view.getId()) {
            case R.id.backup_other_auto:
                Configurations.setAutoBackup(this, 10, value);
                doAction(5, value);
                onFoldersSelected(ActivityWechatBackup2.WECHAT_PATH, 10, value);
                break;
            case R.id.backup_videos_auto:
                Configurations.setAutoBackup(this, 8, value);
                doAction(5, value);
                onFoldersSelected(ActivityWechatBackup2.WECHAT_PATH, 8, value);
                break;
            case R.id.backup_audio_auto:
                Configurations.setAutoBackup(this, 9, value);
                doAction(5, value);
                onFoldersSelected(ActivityWechatBackup2.WECHAT_PATH, 9, value);
                break;
            case R.id.backup_image_auto:
                Configurations.setAutoBackup(this, 7, value);
                doAction(5, value);
                onFoldersSelected(ActivityWechatBackup2.WECHAT_PATH, 7, value);
                break;
        }
    }

    private void doAction(int type, boolean value) {
        checkService();
        // Auto backup stays wanted while any of the four flags is set. Example: images on and
        // videos just switched off gives false || true = true, so a running auto backup is not
        // stopped; it stops only when all four are off.
        value = value || Configurations.getAutoBackup(this, 7) || Configurations.getAutoBackup(this, 8)
                || Configurations.getAutoBackup(this, 9) || Configurations.getAutoBackup(this, 10);
        if (BackupTask.backupService == null) {
            return;
        }
        Log.e(tag, "onToggle:!value " + !value);
        try {
            boolean isInAutoBackup = BackupTask.backupService.getIsInAutoBackup(type);
            Log.i(tag, "auto backup " + (isInAutoBackup ? "on" : "off, and trying to turn it " + (value ? "on" : "off")));
            // The service is called only when its state differs from the wanted one; if they
            // match, the state is just logged.
            if (isInAutoBackup && !value) {
                BackupTask.backupService.stopAutoBackup(type);
            } else if (!isInAutoBackup && value) {
                BackupTask.backupService.startAutoBackup(type);
            } else {
                Log.e(tag, "onToggle:" + "setValue " + isInAutoBackup);
            }
        } catch (RemoteException e) {
            Log.i(tag, "remote error occurred while turning it " + (value ? "on" : "off"));
        }
    }

    private void onFoldersSelected(HashMap<String, String> selectedPaths, int type, boolean isType) {
        checkService();
        if (selectedPaths == null) {
            return;
        }
        // The folders are saved before the null-service check, so the setting persists even when
        // the remote service cannot be reached.
        saveBackupFolders(selectedPaths, type);
        if (BackupTask.backupService == null) {
            return;
        }
        try {
            BackupTask.backupService.modifyMonitorDirectories(type, selectedPaths);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void checkService() {
        // Shows a short toast when the service is missing but does not stop the caller, so each
        // caller checks for null again. One toggle runs this four times: onToggle, doAction,
        // onFoldersSelected and saveBackupFolders.
        if (BackupTask.backupService == null) {
            ToastUtils.showIsShort("服务未启动，服务器异常");
            return;
        }
    }

    private void saveBackupFolders(HashMap<String, String> selectedPaths, int type) {
        checkService();
        // All four WeChat types share one saved folder map; any other type value saves nothing.
        switch (type) {
            case 9:
            case 8:
            case 10:
            case 7:
                Configurations.setBackupWeChatFolders(selectedPaths, this);
                setTaskSize(5);
                break;
        }

    }

    private void setTaskSize(int type) {
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onNavigated(View anchor) {
        int id = anchor.getId();
        // Only the set_navigation item opens the WeChat folder screen; other anchors are ignored.
        if (id == R.id.set_navigation) {
            Intent intent = new Intent(this, ActivityWechatBackup2.class);
            startActivity(intent);
        }
    }
}
