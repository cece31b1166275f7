/*
 * Shows one fragment at a time in a single container: the four tab fragments plus an optional
 * category fragment are added once and then hidden or shown, with currentFragment naming the
 * visible one. The activity observes shared subjects for mode, selection, move-to and copy-to, and
 * mode 1 means multi-select, which swaps the tab bar for the operation bar and rebuilds the custom
 * action bar. Operations on the selection either route to the visible fragment or open a picker
 * activity for a result, and download or upload results start UpLoadIntentService with a
 * direction. Launch intents, new intents and the OPEN_FOLDER_ACTION broadcast can all open a given
 * folder on the server or phone tab.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.database.ShareLinkDb;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.dialog.DialogLinkCreate;
import cn.fentelin.udrive.dialog.DialogOperationMore;
import cn.fentelin.udrive.fragment.FragmentCategoryBase;
import cn.fentelin.udrive.fragment.FragmentCategoryFiles;
import cn.fentelin.udrive.fragment.FragmentCategoryPhotos;
import cn.fentelin.udrive.fragment.FragmentLocal;
import cn.fentelin.udrive.fragment.FragmentServer;
import cn.fentelin.udrive.fragment.FragmentSettings;
import cn.fentelin.udrive.fragment.FragmentTask;
import cn.fentelin.udrive.model.ShareLink;
import cn.fentelin.udrive.model.transmitting.BackupTask;
import cn.fentelin.udrive.popup.PopWindowCategories;
import cn.fentelin.udrive.popup.PopWindowOperation;
import cn.fentelin.udrive.service.TaskIntentService;
import cn.fentelin.udrive.service.UpLoadIntentService;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.LenovoUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ejlchina.okhttps.OkHttps;

import java.util.List;

/**
 * 主界面：底部四个标签（服务器、手机、传输列表、设置）切换碎片；
 * 多选模式下底部换成操作栏（传输、删除、更多），复制/移动/下载/上传交给选择目录的界面
 */
public class ActivityMain extends BaseFragmentActivity implements IObserver, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, FragmentServer.SelectCategoryCallback {
    private static final String TAG = "ActivityMain";
    public static final String OPEN_FOLDER_ACTION = "OPEN_FOLDER_ACTION";
    /**
     * Request codes for the picker activities; onActivityResult checks only the download and
     * upload codes.
     */
    private static final int REQUEST_MOVE = 1;
    private static final int REQUEST_COPY = 2;
    private static final int REQUEST_DOWNLOAD = 3;
    private static final int REQUEST_UPLOAD = 4;

    /** 从传输列表打开文件所在目录时为 true，手机标签返回时回到传输列表 */
    public boolean isfromtaskpage = false;
    public RadioButton rb_task;
    private RadioButton rb_server;
    private RadioButton rb_local;
    private RadioGroup rg_tabs;
    private LinearLayout ll_operation;

    private FragmentServer fragmentServer;
    private FragmentLocal fragmentLocal;
    private FragmentTask fragmentTask;
    private FragmentSettings fragmentSettings;
    /**
     * Null while the server tab lists all files; when set, it stands in for fragmentServer as the
     * server tab's content in onCheckedChanged, getCurrentFiles and onBackPressed.
     */
    private FragmentCategoryBase fragmentCategory;
    /**
     * The one fragment not hidden; every hide/show transaction, the action bar, back handling and
     * the routing of operations compare against it by identity.
     */
    private Fragment currentFragment;
    /**
     * Also stored in LenovoUtil.backupTask; its connection is bound in onCreate and unbound in
     * onDestroy, so both must use this same object.
     */
    private BackupTask backupTask;

    /**
     * Created during construction on the main thread, so it posts to the main looper; onCreate
     * uses it to run openFolder after onCreate returns.
     */
    private final Handler mHandler = new Handler();

    /**
     * A broadcast marks the request as coming from the task list before openFolder switches tabs.
     */
    private final BroadcastReceiver openFolderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isfromtaskpage = true;
            openFolder(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ll_operation = findViewById(R.id.ll_operation);
        findViewById(R.id.tv_operate_transmit).setOnClickListener(this);
        findViewById(R.id.tv_operate_delete).setOnClickListener(this);
        findViewById(R.id.tv_operate_more).setOnClickListener(this);
        rg_tabs = findViewById(R.id.rg_tabs);
        rb_server = findViewById(R.id.rb_server);
        rb_local = findViewById(R.id.rb_local);
        rb_task = findViewById(R.id.rb_task);

        fragmentServer = new FragmentServer();
        fragmentServer.setCallback(this);
        fragmentLocal = new FragmentLocal();
        fragmentTask = new FragmentTask();
        fragmentSettings = new FragmentSettings();
        // All four fragments are added once and three hidden, so tab switches only toggle
        // visibility and each fragment keeps its state; commit() queues the transaction rather
        // than running it now.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragmentSettings)
                .add(R.id.fragment_container, fragmentServer)
                .add(R.id.fragment_container, fragmentLocal)
                .add(R.id.fragment_container, fragmentTask)
                .hide(fragmentSettings).hide(fragmentLocal).hide(fragmentTask)
                .commit();
        // Must match the only fragment left visible by the transaction above.
        currentFragment = fragmentServer;
        // Set after the fragments exist, because onCheckedChanged switches between them.
        rg_tabs.setOnCheckedChangeListener(this);

        // Each Attach here has a matching Detach in onDestroy; Update receives these subjects'
        // ids.
        MySubjects.getInstance().getModeSubject().Attach(this);
        MySubjects.getInstance().getSelectFileSubject().Attach(this);
        MySubjects.getInstance().getMoveToSubject().Attach(this);
        MySubjects.getInstance().getCopyToSubject().Attach(this);
        registerReceiver(openFolderReceiver, new IntentFilter(OPEN_FOLDER_ACTION));

        backupTask = LenovoUtil.backupTask = new BackupTask(this);
        bindService(new Intent(this, BackupService.class), backupTask.getmConnection(), BIND_AUTO_CREATE);
        // The task service is started only when a remote server is already current.
        if (MySubjects.getInstance().getServerSubject().getCurrentRemoteServer() != null) {
            startService(new Intent(this, TaskIntentService.class));
        }
        // 碎片的视图创建之后再打开启动时指定的目录
        mHandler.post(() -> openFolder(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest request.
        setIntent(intent);
        openFolder(intent);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registrations: receiver, service binding and the four subject
        // attachments.
        unregisterReceiver(openFolderReceiver);
        unbindService(backupTask.getmConnection());
        MySubjects.getInstance().getModeSubject().Detach(this);
        MySubjects.getInstance().getSelectFileSubject().Detach(this);
        MySubjects.getInstance().getMoveToSubject().Detach(this);
        MySubjects.getInstance().getCopyToSubject().Detach(this);
        super.onDestroy();
    }

    /** 打开 KEY_FOLDER_NAME_PATH 指定的目录：带 KEY_SERVER_INDEX 时在服务器标签，否则在手机标签 */
    private void openFolder(Intent intent) {
        String namePath = intent.getStringExtra(FragmentServer.KEY_FOLDER_NAME_PATH);
        // Without a folder path nothing is opened; the action bar is still rebuilt, which covers
        // the posted call from onCreate on a plain launch.
        if (namePath == null) {
            switchActionBar();
            return;
        }
        String fileName = intent.getStringExtra(FragmentServer.KEY_FILE_NAME);
        // The server tab is used only for an index inside the server list; the default -1 or an
        // index past the end, such as 2 with two servers, goes to the phone tab.
        int index = intent.getIntExtra("KEY_SERVER_INDEX", -1);
        List<AbsRemoteServer> servers = ServerContainer.getInstance().getServerList();
        if (index >= 0 && index < servers.size()) {
            // Checking the tab fires onCheckedChanged when the tab actually changes, which leaves
            // select mode and shows the tab's fragment.
            rb_server.setChecked(true);
            // A shown category is reset to all files so that the folder opens in the server
            // listing.
            if (fragmentCategory != null) onSelect(PopWindowCategories.CATEGORY_ALL);
            fragmentServer.setServerWithPath(servers.get(index), namePath,
                    intent.getStringExtra(FragmentServer.KEY_FOLDER_ID_PATH), fileName,
                    intent.getStringExtra(FragmentServer.KEY_FILE_ID));
        } else {
            rb_local.setChecked(true);
            fragmentLocal.locateFile(namePath, fileName);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Selection is cleared on any tab change, so it never carries over to another fragment.
        exitSelectMode();
        Fragment target;
        switch (checkedId) {
            case R.id.rb_local:
                target = fragmentLocal;
                break;
            case R.id.rb_task:
                target = fragmentTask;
                break;
            case R.id.rb_settings:
                target = fragmentSettings;
                break;
            default:
                // The server tab shows the category fragment when one exists, otherwise the plain
                // server listing.
                target = fragmentCategory != null ? fragmentCategory : fragmentServer;
                break;
        }
        showFragment(target);
    }

    private void showFragment(Fragment target) {
        // Same fragment: no transaction, only the action bar is rebuilt.
        if (target == currentFragment) {
            switchActionBar();
            return;
        }
        // commitNow applies the hide/show before returning instead of queueing it.
        getSupportFragmentManager().beginTransaction().hide(currentFragment).show(target).commitNow();
        currentFragment = target;
        switchActionBar();
    }

    /** 服务器标签的分类选择：6 为全部文件，其余为对应分类 */
    @Override
    public void onSelect(int select) {
        // Stays null for all files; photos get their own fragment, video, music and documents map
        // to file types, and any other value becomes CATE_OTHERS.
        FragmentCategoryBase category = null;
        if (select == PopWindowCategories.CATEGORY_PHOTO) {
            category = new FragmentCategoryPhotos();
            ((FragmentCategoryPhotos) category).setType(FragmentCategoryBase.CATE_PHOTO);
        } else if (select != PopWindowCategories.CATEGORY_ALL) {
            FragmentCategoryFiles files = new FragmentCategoryFiles();
            files.setType(select == PopWindowCategories.CATEGORY_VIDEO ? FragmentCategoryBase.CATE_VIDEO
                    : select == PopWindowCategories.CATEGORY_MUSIC ? FragmentCategoryBase.CATE_MUSIC
                    : select == PopWindowCategories.CATEGORY_DOC ? FragmentCategoryBase.CATE_DOCUMENT
                    : FragmentCategoryBase.CATE_OTHERS);
            category = files;
        }
        // The old category is removed first; if it was visible, fragmentServer is shown and made
        // current, so showFragment below never tries to hide a removed fragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragmentCategory != null) {
            ft.remove(fragmentCategory);
            if (currentFragment == fragmentCategory) {
                ft.show(fragmentServer);
                currentFragment = fragmentServer;
            }
        }
        ft.commitNow();
        fragmentCategory = category;
        if (category != null) {
            // The new category is added hidden; showFragment then hides the current fragment and
            // shows it, keeping exactly one visible.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, category).hide(category).commitNow();
        }
        // 分类列出服务器当前目录下（含子目录）的文件，不是手机的
        MySubjects.getInstance().getServerSubject().setCurrentLocal(category == null);
        showFragment(category != null ? category : fragmentServer);
        // Data is loaded only after the category is shown and the current-local flag set above.
        if (category != null) category.refreshData();
    }

    /** 根据当前显示的碎片、目录层级和多选状态重建标题栏 */
    public void switchActionBar() {
        ActionBar actionBar = getActionBar();
        // Nothing to rebuild when the window has no platform action bar.
        if (actionBar == null) return;
        // A fresh custom view is inflated on every call, so text, listeners and visibility from an
        // earlier state never carry over; the throwaway parent only supplies layout params.
        View bar = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(bar);
        ImageView iv_action = bar.findViewById(R.id.iv_action);
        TextView tv_title = bar.findViewById(R.id.tv_title);
        TextView tv_operator = bar.findViewById(R.id.tv_operator);
        // In select mode the title shows the selection count, the icon leaves select mode and the
        // operator toggles selection.
        if (isSelectMode()) {
            List<AbsFile> selected = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
            tv_title.setText(getString(R.string.main_selected_count, selected.size()));
            iv_action.setOnClickListener(v -> exitSelectMode());
            // Compares counts: with 3 of 3 files selected, all is true, the button reads deselect
            // all and a tap calls selectAll(false).
            boolean all = selected.size() == getCurrentFiles().size();
            tv_operator.setText(all ? R.string.select_files_deselect_all : R.string.select_files_select_all);
            tv_operator.setOnClickListener(v -> selectAll(!all));
            return;
        }
        // Stays true for the task and settings tabs, which hides the back icon.
        boolean root = true;
        if (currentFragment == fragmentServer) {
            AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
            tv_title.setText(server != null ? server.getDisplayAddress() : getString(R.string.main_tab_server));
            root = fragmentServer.isCurrentDirRoot();
            tv_operator.setText(R.string.main_categories);
            tv_operator.setOnClickListener(v -> fragmentServer.showPopWindowCategories());
        } else if (currentFragment == fragmentLocal) {
            tv_title.setText(R.string.main_tab_local);
            root = fragmentLocal.isCurrentDirRoot();
            tv_operator.setVisibility(View.GONE);
        } else if (currentFragment == fragmentCategory) {
            tv_title.setText(fragmentCategory.getTitle());
            // A category always shows the back icon; back returns it to all files.
            root = false;
            tv_operator.setText(R.string.search);
            tv_operator.setOnClickListener(v -> fragmentCategory.searchFile());
        } else {
            tv_title.setText(currentFragment == fragmentTask ? R.string.main_tab_task : R.string.main_tab_settings);
            tv_operator.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the icon's space so the title does not shift.
        iv_action.setVisibility(root ? View.INVISIBLE : View.VISIBLE);
        iv_action.setOnClickListener(v -> onBackPressed());
    }

    private boolean isSelectMode() {
        // Mode 1 is select mode; exitSelectMode sets 0.
        return MySubjects.getInstance().getModeSubject().getMode() == 1;
    }

    private List<AbsFile> getCurrentFiles() {
        // The task and settings tabs fall through to the server fragment's files.
        return currentFragment == fragmentCategory ? fragmentCategory.getCurrentFiles()
                : (currentFragment == fragmentLocal ? fragmentLocal : fragmentServer).getCurrentFiles();
    }

    private void refreshFiles() {
        // A category only redraws its list; otherwise both the server and phone fragments reload,
        // whichever is shown.
        if (currentFragment == fragmentCategory) {
            fragmentCategory.notifyDataSetChanged();
        } else {
            fragmentServer.refreshData();
            fragmentLocal.refreshData();
        }
    }

    private void selectAll(boolean all) {
        List<AbsFile> selected = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        // The shared list is cleared and refilled in place, so every holder of it sees the change
        // before the subject notifies.
        selected.clear();
        if (all) selected.addAll(getCurrentFiles());
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(all);
        MySubjects.getInstance().getSelectFileSubject().Notify();
        refreshFiles();
    }

    private void exitSelectMode() {
        // A no-op outside select mode, so tab changes can call it freely.
        if (!isSelectMode()) return;
        // Selection is cleared before the mode changes, so observers of the mode already see an
        // empty list.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getModeSubject().Notify();
        refreshFiles();
    }

    @Override
    public void Update(int id) {
        switch (id) {
            case MySubjects.ID_MODE:
                boolean selecting = isSelectMode();
                // The operation bar and the tab bar swap places as select mode starts or ends.
                ll_operation.setVisibility(selecting ? View.VISIBLE : View.GONE);
                rg_tabs.setVisibility(selecting ? View.GONE : View.VISIBLE);
                switchActionBar();
                break;
            case MySubjects.ID_SELECTED_FILES:
                // Selection changes only matter to the title while selecting.
                if (isSelectMode()) switchActionBar();
                break;
            case MySubjects.ID_MOVE_TO:
                SmartPath moveTo = MySubjects.getInstance().getMoveToSubject().getPath();
                // Targets go to the phone fragment when it is shown; categories and other tabs
                // fall to the server fragment.
                if (currentFragment == fragmentLocal) fragmentLocal.moveFile(moveTo);
                else fragmentServer.moveFiles(moveTo);
                break;
            case MySubjects.ID_COPY_TO:
                SmartPath copyTo = MySubjects.getInstance().getCopyToSubject().getPath();
                if (currentFragment == fragmentLocal) fragmentLocal.copyFile(copyTo);
                else fragmentServer.copyFiles(copyTo);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        List<AbsFile> selected = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        // Every operation button does nothing while no file is selected.
        if (selected.size() == 0) return;
        switch (v.getId()) {
            case R.id.tv_operate_transmit:
                operationCallback.transmit();
                break;
            case R.id.tv_operate_delete:
                new DialogAlert.Builder(this, R.style.customizedEditTextDialog)
                        .setTitle(getString(R.string.main_delete_selected, selected.size()))
                        .hideSubTitle()
                        .setConfirmCallback(() -> {
                            // Deletion goes to the visible fragment, then select mode ends.
                            if (currentFragment == fragmentLocal) fragmentLocal.deleteFiles();
                            else if (currentFragment == fragmentCategory) fragmentCategory.deleteFiles();
                            else fragmentServer.deleteFiles();
                            exitSelectMode();
                        }).show();
                break;
            case R.id.tv_operate_more:
                // The phone tab gets a popup anchored to the operation bar, the others a dialog;
                // both report to the same callback.
                if (currentFragment == fragmentLocal) {
                    View content = LayoutInflater.from(this).inflate(R.layout.popup_operation, null);
                    PopWindowOperation pop = new PopWindowOperation(this, ll_operation, content,
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true,
                            getWindow().getDecorView().getHeight());
                    pop.setPopOperationCallback(operationCallback);
                    pop.show();
                } else {
                    DialogOperationMore dialog = new DialogOperationMore(this, R.style.customizedDialog);
                    dialog.setPopOperationCallback(operationCallback);
                    dialog.show();
                }
                break;
        }
    }

    /**
     * One shared callback serves the transmit button, the popup and the dialog.
     */
    private final OperationCallback operationCallback = new OperationCallback();

    /** 多选操作：重命名、移动、复制、传输（下载或上传）、详情 */
    private class OperationCallback implements PopWindowOperation.PopOperationCallback, DialogOperationMore.PopOperationCallback {
        private boolean local() {
            // Decides phone versus server for each operation; a category counts as server.
            return currentFragment == fragmentLocal;
        }

        @Override
        public void rename() {
            // Takes the first selected file; the menus that call this open only after onClick's
            // non-empty check.
            final AbsFile file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
            new DialogEditText.Builder(ActivityMain.this, R.style.customizedEditTextDialog)
                    .setTitle(R.string.main_rename)
                    .hideSubTitle()
                    .setContentText(file.getFileName())
                    .setConfirmCallback(text -> {
                        if (local()) fragmentLocal.renameFile(text.toString());
                        else fragmentServer.renameFile(text.toString());
                        exitSelectMode();
                    }).show();
        }

        @Override
        public void move() {
            startActivityForResult(new Intent(ActivityMain.this,
                    local() ? ActivityMoveToLocal.class : ActivityMoveToServer.class), REQUEST_MOVE);
        }

        @Override
        public void copy() {
            startActivityForResult(new Intent(ActivityMain.this,
                    local() ? ActivityCopyToLocal.class : ActivityCopyToServer.class), REQUEST_COPY);
        }

        @Override
        public void transmit() {
            if (local()) {
                // Upload needs a current server, whose id goes to the folder picker; without one
                // nothing happens.
                AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
                if (server == null) return;
                Intent intent = new Intent(ActivityMain.this, ActivityUploadDir.class);
                intent.putExtra(ActivityUploadDir.KEY_SERVER_ID, server.getServerIdentifier());
                startActivityForResult(intent, REQUEST_UPLOAD);
            } else {
                startActivityForResult(new Intent(ActivityMain.this, ActivityDownloadDir.class), REQUEST_DOWNLOAD);
            }
        }

        @Override
        public void showDetail() {
            AbsFile file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
            new DialogFileDetail(ActivityMain.this, file, R.style.customizedDialog, 0).show();
        }

        @Override
        public void downloadLink() {
            createLink(1);
        }

        @Override
        public void uploadLink() {
            createLink(0);
        }

        /** 在服务器上为选中的文件建立链接（1 下载、0 上传），建好的记入 ShareLinkDb */
        private void createLink(final int type) {
            // The file is captured before the dialog opens, since the confirm callback clears the
            // selection before the request is sent.
            final AbsFile file = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
            final DialogLinkCreate.Builder builder = new DialogLinkCreate.Builder(ActivityMain.this).setLink_type(type)
                    .setLink_title(getString(type == 1 ? R.string.download_link : R.string.upload_link));
            builder.setConfirmCallback((password, days, sender, message) -> {
                // The dialog closes and select mode ends at once; the result arrives
                // asynchronously.
                builder.dismiss();
                exitSelectMode();
                OkHttps.async(Contracts.getUrl("/?controller=explorer&operate=createLink"))
                        .addBodyPara("path", file.getFullPath().namePath())
                        .addBodyPara("type", type == 1 ? "download" : "upload")
                        .addBodyPara("password", password)
                        .addBodyPara("days", days)
                        .addBodyPara("sender", sender)
                        .addBodyPara("message", message)
                        .setOnException(e -> ToastUtils.showNoShort(getString(R.string.share_link_failed)))
                        .setOnResBody(body -> {
                            try {
                                JSONObject data = JSON.parseObject(body.toString()).getJSONObject("data");
                                // Only a true result returns early; a false result, a missing data
                                // object or a parse error all fall through to the failure toast.
                                if (data.getBoolean("result")) {
                                    ShareLink link = new ShareLink();
                                    link.setAbsfile_name(file.getFileName());
                                    // 0 marks a folder, 1 a file.
                                    link.setAbsfile_type(file.isDirectory() ? 0 : 1);
                                    link.setLink_type(type);
                                    link.setLink(data.getString("uuid"));
                                    link.setDown_base_url(data.getString("url"));
                                    link.setTime(days);
                                    link.setSender(sender);
                                    link.setMessage(message);
                                    // Creation time in milliseconds, stored as text.
                                    link.setCreate_time(String.valueOf(System.currentTimeMillis()));
                                    ShareLinkDb.getInstance(ActivityMain.this).insertLink(link);
                                    return;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "createLink: " + e.getMessage());
                            }
                            ToastUtils.showNoShort(getString(R.string.share_link_failed));
                        }).post();
            }).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs both its request code and the picker's result code; any other pairing
        // is ignored.
        if (requestCode == REQUEST_DOWNLOAD && resultCode == ActivityDownloadDir.RESULT_DODWNLOAD) {
            startTransmit(1);
        } else if (requestCode == REQUEST_UPLOAD && resultCode == ActivityUploadDir.RESULT_UPLOAD_PATH) {
            AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
            // The chosen folder becomes the current server's upload path before the service
            // starts, so the new upload tasks can use it.
            ServerContainer.getInstance().setServerUploadPath(server.getServerIdentifier(),
                    new SmartPath(data.getStringExtra(ActivityUploadDir.KEY_PATH_NAME), data.getStringExtra(ActivityUploadDir.KEY_PATH_ID), false));
            startTransmit(0);
        }
    }

    /** 0 上传、1 下载选中的文件，由 UpLoadIntentService 建立任务 */
    private void startTransmit(int direction) {
        Intent intent = new Intent(this, UpLoadIntentService.class);
        // 1 downloads and 0 uploads the selection.
        intent.putExtra("direction", direction);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode, then lets the visible fragment go up a folder, then turns
        // a category back into all files.
        if (isSelectMode()) {
            exitSelectMode();
            return;
        }
        boolean handled = false;
        if (currentFragment == fragmentServer) {
            handled = fragmentServer.onBackKeyPressed();
        } else if (currentFragment == fragmentLocal) {
            handled = fragmentLocal.onBackKeyPressed();
        } else if (currentFragment == fragmentCategory) {
            onSelect(PopWindowCategories.CATEGORY_ALL);
            handled = true;
        }
        if (handled) {
            // In-app navigation changes the title and back icon, so the bar is rebuilt; unhandled
            // back goes to the default behaviour.
            switchActionBar();
        } else {
            super.onBackPressed();
        }
    }
}
