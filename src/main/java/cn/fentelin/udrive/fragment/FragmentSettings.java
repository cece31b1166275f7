/*
 * Builds the main settings screen. Each row shows a current setting read from Configurations, the
 * server subject or cache sizes, and tapping a row opens the matching settings activity.
 * onCreateView binds the rows and routes every tap to this fragment's listener methods.
 * refreshContent fills in the row values and runs on resume and whenever the fragment is shown
 * again, so values edited on other screens appear on return. The WiFi toggle writes straight to
 * Configurations, and the backup path comes back through onActivityResult. The restore-default
 * button asks for confirmation, then logs out to the login screen, dropping the current server
 * unless login is remembered.
 */
package cn.fentelin.udrive.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityAbout;
import cn.fentelin.udrive.activity.ActivityClearCache;
import cn.fentelin.udrive.activity.ActivityContactsBackupAccount;
import cn.fentelin.udrive.activity.ActivityContactsBackupShare;
import cn.fentelin.udrive.activity.ActivityDeclare;
import cn.fentelin.udrive.activity.ActivityIdentifier;
import cn.fentelin.udrive.activity.ActivityLanguage;
import cn.fentelin.udrive.activity.ActivityLogin;
import cn.fentelin.udrive.activity.ActivityMain;
import cn.fentelin.udrive.activity.ActivityPhoneBackup;
import cn.fentelin.udrive.activity.ActivitySetBackUpDir2;
import cn.fentelin.udrive.activity.ActivitySetSpeed;
import cn.fentelin.udrive.activity.ActivityVideoHistory;
import cn.fentelin.udrive.activity.ActivityWechatBackup2;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.Sever_Detail;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.util.PermissionsUtil;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemToggle;

import com.owncloud.android.lib.common.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.List;

public class FragmentSettings extends Fragment implements View.OnClickListener,
        ViewSettingItemNavigation.OnNavigatedListener, ViewSettingItemToggle.OnToggleListener {
    /**
     * Request code for the backup-directory picker; onActivityResult only handles results that
     * carry this code.
     */
    private static final int REQUEST_CODE_BACK_UP = 1001;

    /**
     * Root view inflated in onCreateView; every row field below is looked up from it.
     */
    private View view;

    private ViewSettingItemNavigation item_login_sever; // 登录服务器
    private ViewSettingItemNavigation item_login_account; // 登录账号
    private ViewSettingItemNavigation item_speed; // 速度设置
    private ViewSettingItemNavigation item_backup; // 备份
    private ViewSettingItemNavigation item_backup_path;
    private ViewSettingItemNavigation item_backup_contacts; // 备份
    private ViewSettingItemToggle item_wifi; // WiFi下备份
    private ViewSettingItemNavigation item_identifier; // 服务器显示方式
    private ViewSettingItemNavigation item_vedio; // 视频播放
    private ViewSettingItemNavigation item_share; // 联系人分享
    private ViewSettingItemNavigation item_language; // 语言
    private ViewSettingItemNavigation item_backup_wechat; // 微信备份
    private ViewSettingItemNavigation item_cache; // 清除缓存
    private ViewSettingItemNavigation item_declare; // 友情声明
    private ViewSettingItemNavigation item_about; // 关于我们
    private Button btn_restore_default; // 恢复默认
    /**
     * Holds the last dialog built by show_clean or by the restore-default button. Each dialog's
     * button listeners read this field at click time, so it must be assigned before the dialog is
     * shown, which the create-then-show order guarantees.
     */
    private AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        item_login_sever = view.findViewById(R.id.item_login_sever);
        item_login_account = view.findViewById(R.id.item_login_account);
        item_speed = view.findViewById(R.id.item_speed);
        // The speed row stays hidden, though its listener is still registered below.
        item_speed.setVisibility(View.GONE);
        item_backup = view.findViewById(R.id.item_backup);
        item_backup_contacts = view.findViewById(R.id.item_backup_contacts);
        item_wifi = view.findViewById(R.id.item_wifi);
        item_identifier = view.findViewById(R.id.item_identifier);
        item_language = view.findViewById(R.id.item_language);
        item_cache = view.findViewById(R.id.item_cache);
        item_declare = view.findViewById(R.id.item_declare);
        item_about = view.findViewById(R.id.item_about);
        btn_restore_default = view.findViewById(R.id.btn_restore_default);
        item_vedio = view.findViewById(R.id.item_video_history);
        item_share = view.findViewById(R.id.item_backup_share);
        item_backup_wechat = view.findViewById(R.id.item_backup_wechat);
        item_backup_path = view.findViewById(R.id.item_backup_path);
        // All navigation rows share onNavigated, which switches on the view id, so a new row needs
        // both a listener here and a case there.
        item_backup_path.setOnNavigatedListener(this);
        item_vedio.setOnNavigatedListener(this);
        item_share.setOnNavigatedListener(this);
        item_login_sever.setOnNavigatedListener(this);
        item_login_account.setOnNavigatedListener(this);
        item_speed.setOnNavigatedListener(this);
        item_backup.setOnNavigatedListener(this);
        item_backup_contacts.setOnNavigatedListener(this);
        item_wifi.setOnToggleListener(this);
        item_cache.setOnNavigatedListener(this);
        item_identifier.setOnNavigatedListener(this);
        item_language.setOnNavigatedListener(this);
        item_declare.setOnNavigatedListener(this);
        item_about.setOnNavigatedListener(this);
        btn_restore_default.setOnClickListener(this);
        item_backup_wechat.setOnNavigatedListener(this);
        return view;
    }

    /**
     * A fragment switched by hide and show gets no onResume, so becoming visible again is where
     * values changed elsewhere are reloaded.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only when the fragment becomes visible. The host must be ActivityMain or the cast
        // throws ClassCastException.
        if (!hidden) {
            refreshContent();
            ((ActivityMain) getActivity()).switchActionBar();
        }
    }

    /**
     * Rereads every displayed value. The account and server rows call getCurrentRemoteServer
     * without a null check, so a current remote server must be set before this runs.
     */
    public void refreshContent() {
        // The default local root path is compared with the internal storage root first, and with
        // the sdcard root only when an sdcard is present.
        String path = Configurations.getDefaultLocalRootPath();
        if (path.startsWith(MyLocalHostServer.getInstance().getInternalRootDir().namePath())) {
            path.replaceFirst(MyLocalHostServer.getInstance().getInternalRootDir().namePath(),
                    getActivity().getString(R.string.internal_storage));
        } else if (MyLocalHostServer.getInstance().isHasSdcard()
                && path.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir().namePath())) {
            path.replaceFirst(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(),
                    getActivity().getString(R.string.sdcard));
        }

        // The cache size shown is the UCloud folder under external storage plus the image loader's
        // cached images. For example, 3 MB of files and 2 MB of images are shown as 5 MB after
        // formatting.
        long totalSize = FileUtil.getFolderSize(
                new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCloud"))
                + ImageLoader.getInstance().getCachedImageSize();
        String formatSize = FileUtil.getSizeFormat(totalSize);
        item_cache.setContent(formatSize);

        item_login_account
                .setContent(MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser());
        // Shows the display address without its last seven characters, so a 20-character address
        // shows its first 13. An address shorter than seven characters makes substring throw.
        item_login_sever.setContent(
                MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayAddress().substring(0,
                        MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayAddress()
                                .length() - 7));
        item_wifi.toggleValue(Configurations.isWifiOnly());
        // A stored identifier of 0 selects the IP label; any other value selects the alias label.
        item_identifier.setContent(Configurations.getServerIdentifier() == 0 ? R.string.settings_identifier_ip
                : R.string.settings_identifier_alias);
        // Simplified Chinese is the starting value, so a stored language outside 0 to 2 still
        // labels the row as simplified Chinese.
        int resId = R.string.settings_simple_chinese;
        switch (Configurations.getLanguage()) {
            case 0:
                resId = R.string.settings_english;
                break;

            case 1:
                resId = R.string.settings_simple_chinese;
                break;

            case 2:
                resId = R.string.settings_traditional_chinese;
                break;
        }
        item_language.setContent(resId);

        // A null or empty stored backup path shows a prompt instead of a path.
        if (TextUtils.isEmpty(Configurations.getDefalutBackupPath(getActivity()))) {
            item_backup_path.setContent(getString(R.string.set_the_backup_path));
        } else {
            item_backup_path.setContent(Configurations.getDefalutBackupPath(getActivity()));
        }
    }

    @Override
    public void onNavigated(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.item_backup:
                startActivity(new Intent(getContext(), ActivityPhoneBackup.class));
                break;
            case R.id.item_backup_contacts:
                // Contacts backup needs a backup path first. Without one it shows a toast and
                // returns before any permission request.
                if (TextUtils.isEmpty(Configurations.getDefalutBackupPath(getActivity()))) {
                    ToastUtils.showIsShort("请设置备份路径");
                    return;
                }
                // Asks for contacts read and write access with request code 1, and opens the
                // account screen only when the call returns true.
                if (PermissionsUtil.checkAndRequestPermission(this, 1, "android.permission.READ_CONTACTS",
                        "android.permission.WRITE_CONTACTS")) {
                    startActivity(new Intent(getContext(), ActivityContactsBackupAccount.class));
                }
                break;
            case R.id.item_backup_path:
                // Started for a result, so the chosen directory arrives in onActivityResult under
                // REQUEST_CODE_BACK_UP.
                startActivityForResult(new Intent(getContext(), ActivitySetBackUpDir2.class), REQUEST_CODE_BACK_UP);
                break;
            case R.id.item_cache:
                startActivity(new Intent(getContext(), ActivityClearCache.class));
                break;
            case R.id.item_backup_share:
                startActivity(new Intent(getContext(), ActivityContactsBackupShare.class));
                break;
            case R.id.item_video_history:
                startActivity(new Intent(getContext(), ActivityVideoHistory.class));
                break;
            case R.id.item_backup_wechat:
                startActivity(new Intent(getContext(), ActivityWechatBackup2.class));
                break;
            case R.id.item_declare:
                startActivity(new Intent(getContext(), ActivityDeclare.class));
                break;
            case R.id.item_about:// 点击关于
                intent = new Intent(getContext(), ActivityAbout.class);
                startActivity(intent);
                break;
            case R.id.item_speed:// 点击速度显示
                startActivity(new Intent(getContext(), ActivitySetSpeed.class));
                break;
            case R.id.item_identifier:
                intent = new Intent(getActivity(), ActivityIdentifier.class);
                startActivity(intent);
                break;
            case R.id.item_language:
                startActivity(new Intent(getContext(), ActivityLanguage.class));
                break;
            default:
                break;
        }
    }

    /**
     * Shows a 270 by 223 dp confirmation dialog. Confirm clears the cached images, refreshes the
     * rows so the cache size updates, then closes the dialog; cancel only closes it.
     */
    private void show_clean() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View inflate = View.inflate(getActivity(), R.layout.clear_cache_text_alert, null);
        builder.setView(inflate);
        builder.setCancelable(true);
        Button btn_cancel = inflate.findViewById(R.id.btn_cancel);
        Button btn_comfirm = inflate.findViewById(R.id.btn_comfirm);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn_comfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clearAllCaches();
                refreshContent();
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(ScreenUtil.dp2px(getActivity(), 270),
                ScreenUtil.dp2px(getActivity(), 223));
    }

    /**
     * Clears the image loader's cached images and returns the loader's boolean result, which the
     * confirm listener ignores.
     */
    private boolean clearAllCaches() {
        return ImageLoader.getInstance().removeAllCachedImages();
    }

    @Override
    public void onToggle(View view, boolean checked) {
        switch (view.getId()) {
            case R.id.item_wifi:
                Configurations.setWifiOnly(checked, getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_restore_default:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.customizedDialog);
                View inflate = View.inflate(getActivity(), R.layout.dialog_checkout, null);
                builder.setView(inflate);
                builder.setCancelable(true);
                // 标题
                TextView alert_title = inflate.findViewById(R.id.alert_title);
                TextView alert_information = inflate.findViewById(R.id.alert_information);
                Button btn_cancel = inflate.findViewById(R.id.btn_cancel);
                Button btn_comfirm = inflate.findViewById(R.id.btn_comfirm);
                btn_comfirm.setTextColor(getResources().getColor(R.color.toolbar_bg));
                // 消息内容
                alert_title.setText(R.string.app_name);
                // The dialog shows the app name as its title and the logout confirmation text as
                // its message.
                alert_information.setText(R.string.logout_confirm);
                btn_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // 关闭弹窗
                        dialog.dismiss();
                    }
                });
                btn_comfirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        doout();
                        dialog.dismiss();
                    }
                });
                // Assigned to the shared dialog field before show, so the cancel and confirm
                // listeners above dismiss this dialog.
                dialog = builder.create();
                dialog.show();
                // Sized at 310 by 234 dp, converted to pixels for the screen density, and centred.
                dialog.getWindow().setLayout(ScreenUtil.dp2px(getActivity(), 310),
                        ScreenUtil.dp2px(getActivity(), 234));
                dialog.getWindow().setGravity(Gravity.CENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Logs out. Unless the remember-login preference is true, it removes the current server from
     * the saved server list, saves the container and sets both remember-login and https
     * preferences to false. In every case it then opens the login screen with auto-login off and
     * finishes the host activity.
     */
    private void doout() {
        if (!SharedPreferencesUtils.getinstance(BaseApplication.getThis())
                .getBooleanValue("remember_login_check", false)) {
            List<AbsRemoteServer> remoteServers = ServerContainer.getInstance().getServerList();
            // Looks for the first saved server whose identifier matches the current one, and
            // removes it only when Sever_Detail also reports the two as equal. The loop breaks
            // after that first match either way, which also stops the for-each from iterating over
            // the list it has just changed.
            for (AbsRemoteServer server : remoteServers) {
                String serverIdentifier = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer()
                        .getServerIdentifier();
                MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser();
                if (server.getServerIdentifier().equals(serverIdentifier)) {
                    if (new Sever_Detail(server).isequals(new Sever_Detail(
                            MySubjects.getInstance().getServerSubject().getCurrentRemoteServer()))) {
                        remoteServers.remove(server);
                    }
                    break;
                }
            }
            // The container is saved even when no server was removed.
            ServerContainer.getInstance().save(getActivity());
            SharedPreferencesUtils.getinstance(BaseApplication.getThis())
                    .setBooleanValue("remember_login_check", false);
            SharedPreferencesUtils.getinstance(BaseApplication.getThis())
                    .setBooleanValue("https_check", false);
        }
        // 跳转到登录界面
        Intent i = new Intent(getActivity(), ActivityLogin.class);
        // AUTO_LOGIN is set to false so the login screen does not sign in on its own.
        i.putExtra("AUTO_LOGIN", false);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        startActivity(i);
        // Finishing the host activity removes the settings screen of the logged-out session from
        // the back stack.
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择备份目录
        if (requestCode == REQUEST_CODE_BACK_UP && resultCode == ActivitySetBackUpDir2.RESULT_UPLOAD_PATH && null != data) {
            // The path name is stored as the default backup path and shown in the row, while the
            // name and the path id together are passed to ActivityPhoneBackup.
            String path = data.getStringExtra("KEY_PATH_NAME");
            Configurations.setDefalutBackupPath(path, getActivity());
            ActivityPhoneBackup.setBackupPathEntity(path, data.getStringExtra("KEY_PATH_ID"), getActivity());
            item_backup_path.setContent(path);
            // Notifies observers of the backup-refresh subject that the backup path has changed.
            MySubjects.getInstance().getBackupRefreshSubject().Notify();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContent();
    }
}
