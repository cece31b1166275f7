/*
 * Shows the phone backup settings screen: the chosen remote backup folder, a Wi-Fi-only toggle,
 * and one navigation row per content kind whose text shows the auto-backup status read from
 * Configurations. Tapping the folder row opens ActivitySetBackUpDir2. Its result saves the path,
 * records a BackupPathEntity for the current remote server and notifies the backup refresh
 * subject. The album, video, audio, document and WeChat rows each open a setup screen for a
 * result, and on RESULT_OK they re-read only their own status text. The contacts row opens its
 * screen without asking for a result. Every content row first requires a saved default backup
 * path.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.model.transmitting.BackupTask;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.util.PermissionsUtil;
import cn.fentelin.widgets.controls.MyToggleButton;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

import java.util.HashMap;

public class ActivityPhoneBackup extends BaseActivity
        implements
        ViewSettingItemNavigation.OnNavigatedListener, View.OnClickListener, MyToggleButton.onToggleListener {

    public static final String TAG = "ActivityPhoneBackup";
    /**
     * Request code for the folder picker. Its result is matched together with
     * ActivitySetBackUpDir2.RESULT_UPLOAD_PATH, not RESULT_OK.
     */
    private static final int REQUEST_CODE_BACK_UP = 1001;//备份目录
    public static final String INTENT_NAME = "INTENT_NAME";
    public final static int RESULT_CODE = 2000;
    /**
     * Each setup screen has its own request code, so onActivityResult can refresh just the row
     * that was edited.
     */
    private static final int REQUEST_CODE_PHOTO = 2340;//照片
    private static final int REQUEST_CODE_VIDEO = 2341;//视频
    private static final int REQUEST_CODE_AUDIO = 2342;//音频
    private static final int REQUEST_CODE_DOC = 2343;//文档
    private static final int REQUEST_CODE_WECHAT = 2344;//微信
    /**
     * Navigation rows whose content text shows whether auto backup is on or off. The contacts row
     * is never given content text in this class.
     */
    private ViewSettingItemNavigation backup_folders_auto_set;
    private ViewSettingItemNavigation backup_videos_auto_set;
    private ViewSettingItemNavigation backup_audio_auto_set;
    private ViewSettingItemNavigation backup_albums_auto_set;
    private ViewSettingItemNavigation backup_wechat_auto_set;
    private ViewSettingItemNavigation backup_contact_auto_set;

    private MyToggleButton mToggleWifi;
    private TextView backup_path;
    private RelativeLayout mRlBackupPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the flag already holds false while the base class's
        // onCreate runs.
        isinitStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_backup);
        initActionBar();
        // initview must run before initData, because initData writes into the views that initview
        // looks up.
        initview();
        initData();
    }


    private void initData() {
        // A null or empty saved path shows the prompt string instead of a blank label.
        if (!TextUtils.isEmpty(Configurations.getDefalutBackupPath(this))) {
            backup_path.setText(Configurations.getDefalutBackupPath(this));
        } else {
            backup_path.setText(getString(R.string.choose_backup_path));
        }

        // The numbers passed to getAutoBackup are the same values sent as the TYPE extra in
        // onNavigated: 0 albums, 1 videos, 3 audio, 4 documents.
        backup_albums_auto_set.setContent(Configurations.getAutoBackup(ActivityPhoneBackup.this, 0) ? (getString(R.string.auto_backup_enable)) : (getString(R.string.auto_backup_unable)));

        backup_videos_auto_set.setContent(Configurations.getAutoBackup(ActivityPhoneBackup.this, 1) ? (getString(R.string.auto_backup_enable)) : (getString(R.string.auto_backup_unable)));

        backup_audio_auto_set.setContent(Configurations.getAutoBackup(ActivityPhoneBackup.this, 3) ? (getString(R.string.auto_backup_enable)) : (getString(R.string.auto_backup_unable)));

        backup_folders_auto_set.setContent(Configurations.getAutoBackup(ActivityPhoneBackup.this, 4) ? (getString(R.string.auto_backup_enable)) : (getString(R.string.auto_backup_unable)));

        // 微信的四种类型任一开启即视为已开启
        if (Configurations.getAutoBackup(ActivityPhoneBackup.this, 7)
                || Configurations.getAutoBackup(ActivityPhoneBackup.this, 8)
                || Configurations.getAutoBackup(ActivityPhoneBackup.this, 9)
                || Configurations.getAutoBackup(ActivityPhoneBackup.this, 10)) {
            backup_wechat_auto_set.setContent(getString(R.string.auto_backup_enable));
        } else {
            backup_wechat_auto_set.setContent(getString(R.string.auto_backup_unable));
        }

    }

    private void initview() {
        backup_path = findViewById(R.id.backup_path);
        mToggleWifi = findViewById(R.id.toggle_wifi);
        mRlBackupPath = findViewById(R.id.default_backup_path);
        mRlBackupPath.setOnClickListener(this);
        mToggleWifi.setOnToggleListener(this);

        backup_albums_auto_set = findViewById(R.id.backup_albums_auto_set);
        backup_videos_auto_set = findViewById(R.id.backup_videos_auto_set);
        backup_audio_auto_set = findViewById(R.id.backup_audio_auto_set);
        backup_folders_auto_set = findViewById(R.id.backup_doc_folders_auto_set);
        backup_wechat_auto_set = findViewById(R.id.backup_wechat_folders_auto_set);
        backup_contact_auto_set = findViewById(R.id.backup_contact_folders_auto_set);

        backup_albums_auto_set.setOnNavigatedListener(this);
        backup_videos_auto_set.setOnNavigatedListener(this);
        backup_audio_auto_set.setOnNavigatedListener(this);
        backup_folders_auto_set.setOnNavigatedListener(this);
        backup_wechat_auto_set.setOnNavigatedListener(this);
        backup_contact_auto_set.setOnNavigatedListener(this);

        // The toggle starts from the stored Wi-Fi-only flag, and each change is written back in
        // onToggle.
        mToggleWifi.setValue(Configurations.isWifiOnlyBackUp());
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            // Inflated against a throwaway LinearLayout with attachToRoot false, so the layout
            // params resolve without the view being added anywhere.
            View actionbar_layout = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            // With only DISPLAY_SHOW_CUSTOM set, the custom view is shown and the default title
            // and home icon are turned off.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionbar_layout);

            ImageView iv_back = actionbar_layout.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            TextView tv_title = actionbar_layout.findViewById(R.id.tv_title);
            tv_title.setText(R.string.backup_set);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回键关闭当前页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Returning true consumes the event, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNavigated(View view) {
        // Each case first checks the saved backup path. When it is empty, the case shows a short
        // toast and returns without opening anything.
        switch (view.getId()) {
            case R.id.backup_albums_auto_set:
                //相册自动备份
            {
                if (TextUtils.isEmpty(Configurations.getDefalutBackupPath(this))) {
                    ToastUtils.showIsShort("请设置备份路径");
                    return;
                }
                Intent intent = new Intent(this, MediaBaackupSetActivity.class);
                // The TYPE extra tells MediaBaackupSetActivity which kind to configure, and it
                // matches the getAutoBackup index used later to redraw this row.
                intent.putExtra("TYPE", 0);
                startActivityForResult(intent, REQUEST_CODE_PHOTO);
                break;
            }
            case R.id.backup_videos_auto_set: {
                //视频自动备份
                if (TextUtils.isEmpty(Configurations.getDefalutBackupPath(this))) {
                    ToastUtils.showIsShort("请设置备份路径");
                    return;
                }
                Intent intent = new Intent(this, MediaBaackupSetActivity.class);
                intent.putExtra("TYPE", 1);
                startActivityForResult(intent, REQUEST_CODE_VIDEO);
                break;
            }
            case R.id.backup_audio_auto_set: {
                //音频自动备份
                if (TextUtils.isEmpty(Configurations.getDefalutBackupPath(this))) {
                    ToastUtils.showIsShort("请设置备份路径");
                    return;
                }
                Intent intent = new Intent(this, MediaBaackupSetActivity.class);
                intent.putExtra("TYPE", 3);
                startActivityForResult(intent, REQUEST_CODE_AUDIO);
                break;
            }
            case R.id.backup_doc_folders_auto_set: {
                //文档自动备份
                if (TextUtils.isEmpty(Configurations.getDefalutBackupPath(this))) {
                    ToastUtils.showIsShort("请设置备份路径");
                    return;
                }
                Intent intent = new Intent(this, MediaBaackupSetActivity.class);
                intent.putExtra("TYPE", 4);
                startActivityForResult(intent, REQUEST_CODE_DOC);
                break;
            }
            case R.id.backup_wechat_folders_auto_set: {
                //微信自动备份
                if (TextUtils.isEmpty(Configurations.getDefalutBackupPath(this))) {
                    ToastUtils.showIsShort("请设置备份路径");
                    return;
                }
                // The WeChat screen gets no TYPE extra. Its four settings are read back as types 7
                // to 10 when it returns.
                Intent intent = new Intent(this,ActivityWeChatSet.class);
                startActivityForResult(intent, REQUEST_CODE_WECHAT);
                break;
            }
            case R.id.backup_contact_folders_auto_set: {
                //联系人自动备份
                if (TextUtils.isEmpty(Configurations.getDefalutBackupPath(this))) {
                    ToastUtils.showIsShort("请设置备份路径");
                    return;
                }
                // Uses request code 1 for the permission prompt. If the check returns false, this
                // tap opens nothing.
                if (!PermissionsUtil.checkAndRequestPermission(this, 1, "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS")){
                    return;
                }
                Intent intent = new Intent(this, ActivityContactsBackupAccount.class);
                // Started without a result, so the contacts row text is not refreshed when that
                // screen closes.
                startActivity(intent);
                break;
            }
            default:
                break;

        }
    }


    private void checkService() {
        // Only shows a warning when the static backupService is null; callers carry on either way.
        if (BackupTask.backupService == null) {
            ToastUtils.showIsShort("服务未启动，服务器异常");
        }
    }

    //保存备份监控目录
    private void saveBackupFolders(final HashMap<String, String> mapPath, int type) {
        // The warning does not stop the save: the monitor paths for this type are stored even when
        // no service is running.
        checkService();
        Configurations.setBackupMonitorPath(this, mapPath, type);
    }


    /** The backup service reads the folder from the entity: every kind goes under it. */
    public static void setBackupPathEntity(String path, String id, Context context) {
        // Requires a current remote server to be selected, because the returned server is
        // dereferenced without a null check.
        AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        // The server is stored both serialized and by its identifier. The path fills the third
        // slot and the last six slots, with two empty strings in between.
        Configurations.setBackupPathEntity(new BackupPathEntity(server.saveToString(), server.getServerIdentifier(),
                path, id, "", "", path, path, path, path, path, path), context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //选择备份目录
        if (requestCode == REQUEST_CODE_BACK_UP && resultCode == ActivitySetBackUpDir2.RESULT_UPLOAD_PATH && null != data) {
            String path = data.getStringExtra("KEY_PATH_NAME");
            String id = data.getStringExtra("KEY_PATH_ID");
            // The path is saved first, then the entity and the label are updated. The refresh
            // subject is notified last, so anything that reacts to it sees the new values.
            Configurations.setDefalutBackupPath(path, this);
            setBackupPathEntity(path, id, this);
            backup_path.setText(path);
            MySubjects.getInstance().getBackupRefreshSubject().Notify();
            // This early return skips super.onActivityResult for the picker result only; every
            // other result reaches it.
            return;
        } else {
            // A setup screen must finish with RESULT_OK for its row to be redrawn. A cancelled
            // screen leaves the old text in place.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_CODE_PHOTO: {
                        backup_albums_auto_set.setContent(Configurations.getAutoBackup(ActivityPhoneBackup.this, 0) ? (getString(R.string.auto_backup_enable)) : (getString(R.string.auto_backup_unable)));
                        break;
                    }
                    case REQUEST_CODE_VIDEO: {
                        backup_videos_auto_set.setContent(Configurations.getAutoBackup(ActivityPhoneBackup.this, 1) ? (getString(R.string.auto_backup_enable)) : (getString(R.string.auto_backup_unable)));
                        break;
                    }
                    case REQUEST_CODE_AUDIO: {
                        backup_audio_auto_set.setContent(Configurations.getAutoBackup(ActivityPhoneBackup.this, 3) ? (getString(R.string.auto_backup_enable)) : (getString(R.string.auto_backup_unable)));
                        break;
                    }
                    case REQUEST_CODE_DOC: {
                        backup_folders_auto_set.setContent(Configurations.getAutoBackup(ActivityPhoneBackup.this, 4) ? (getString(R.string.auto_backup_enable)) : (getString(R.string.auto_backup_unable)));
                        break;
                    }
                    case REQUEST_CODE_WECHAT: {
                        if (Configurations.getAutoBackup(ActivityPhoneBackup.this, 7)
                                || Configurations.getAutoBackup(ActivityPhoneBackup.this, 8)
                                || Configurations.getAutoBackup(ActivityPhoneBackup.this, 9)
                                || Configurations.getAutoBackup(ActivityPhoneBackup.this, 10)) {
                            backup_wechat_auto_set.setContent(getString(R.string.auto_backup_enable));
                        } else {
                            backup_wechat_auto_set.setContent(getString(R.string.auto_backup_unable));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.default_backup_path: {
                // The chosen folder comes back through onActivityResult under
                // REQUEST_CODE_BACK_UP.
                Intent intent = new Intent(this, ActivitySetBackUpDir2.class);
                startActivityForResult(intent, REQUEST_CODE_BACK_UP);
                break;
            }
        }
    }

    @Override
    public void onToggle(MyToggleButton mToggleButton, boolean bToggle) {
        switch (mToggleButton.getId()) {
            case R.id.toggle_wifi: {
                // The flag is saved immediately on each toggle, and nothing else on this screen
                // reads it.
                Configurations.setWifiOnlyBackUp(bToggle, this);
                break;
            }
        }
    }
}
