/*
 * Lets the user browse folders on the current remote server and hand back one of them as the
 * backup target. The folder path relative to the server root is kept in dir. showFileList,
 * openFolder, openUpperDirectory and the home button change it and start a worker thread that
 * lists that server path, filters the entries into tempFileList and posts CMD_LIST or
 * CMD_LIST_UPPER_FOLDER to mHandler. The handler then copies the entries into the adapter's
 * fileList on the main thread. Only the worker held in cmdThread may publish; older ones are
 * interrupted and drop their output. The upload button returns the path by name and by id through
 * setResult with RESULT_UPLOAD_PATH.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterUploadFolder;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.MyAnimationDrawable;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitySetBackUpDir2 extends BaseActivity implements View.OnClickListener{

    private static final String TAG = ActivitySetBackUpDir2.class.getSimpleName();

    /**
     * Bundle key under which a worker started by openUpperDirectory passes the id of the folder
     * just left, so the handler can scroll back to it.
     */
    private static final String KEY_FOLDER_ID = "KEY_FOLDER_ID";
    public static final String KEY_SERVER_ID = "SERVER_ID";
    /** 上传目录名称 */
    public static final String KEY_PATH_NAME = "KEY_PATH_NAME";
    /** 上传目录 ID 路径 */
    public static final String KEY_PATH_ID = "KEY_PATH_ID";

    /**
     * Message codes for mHandler; the CMD_ codes are posted by worker threads when a listing or a
     * folder creation ends.
     */
    private static final int CMD_LIST = 3;
    private static final int CMD_LIST_UPPER_FOLDER = 4;
    private static final int CMD_CREATE = 5;
    /**
     * Result code sent with KEY_PATH_NAME and KEY_PATH_ID once a folder is chosen.
     */
    public static final int RESULT_UPLOAD_PATH = 2001;

    /**
     * PLAY_ANIMATION re-posts itself every ANIMATION_DURATION ms; HIDE_POP_BUTTONS hides the top
     * and home buttons HIDE_BUTTON_DELAY ms after showPopButtons last ran.
     */
    private static final int PLAY_ANIMATION = 9999;
    private static final int HIDE_POP_BUTTONS = 9898;
    private static final int ANIMATION_DURATION = 1700;
    private static final int HIDE_BUTTON_DELAY = 2000;

    private AbsRemoteServer  mServer;
    /**
     * Set to an empty string; the back icon is hidden when the full server name path is empty or
     * equal to this.
     */
    private String           rootPath;

    // View 相关
    private RelativeLayout   layout_files;
    private ListView         lv_folder;
    private FrameLayout      layout_loading;
    private ImageView        iv_loading;
    private ImageView        iv_top;
    private ImageView        iv_home;
    private HorizontalScrollView hs_dir;
    private TextView         tv_dir;
    private ImageView        iv_back;
    private Button           btn_cancel;
    private Button           btn_upload;

    private AdapterUploadFolder adapterUploadFolder;
    /**
     * Backing list handed to adapterUploadFolder, so it is changed in place, on the main thread
     * only.
     */
    private List<AbsFile> fileList = new ArrayList<AbsFile>();
    /**
     * Written by the listing worker and read by mHandler; volatile so the main thread sees the
     * list the worker last assigned.
     */
    private volatile List<AbsFile> tempFileList = new ArrayList<>();

    /**
     * Path below the server root; each segment holds a folder name and id, and its depth drives
     * the back, home and upload button rules.
     */
    private SmartPath dir;

    /**
     * The one worker whose results count; replacing it makes any older worker discard what it
     * listed.
     */
    private volatile Thread cmdThread;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_back_up_dir2);

        // With no current server, mServer stays null and neither the views nor the listing are set
        // up.
        AbsRemoteServer absRemoteServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        if (absRemoteServer != null) {
            this.mServer = absRemoteServer;
            rootPath = "";
            dir = new SmartPath();
        }
        initActionBar();
        if (mServer != null) {
            initView();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first listing starts here rather than in onCreate.
        if (mServer != null) {
            showFileList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the self-repeating PLAY_ANIMATION loop so it does not keep running after the
        // activity is gone.
        mHandler.removeMessages(PLAY_ANIMATION);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup parent = new LinearLayout(this);

            View actionBarView = inflater.inflate(R.layout.action_bar_download_dir, parent, false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);

            TextView tv_title = (TextView) actionBarView.findViewById(R.id.tv_title);
            Resources resources = getResources();
            tv_title.setText(resources.getString(R.string.backup_path_select));

            iv_back = (ImageView) actionBarView.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // openUpperDirectory finishes the activity itself once there is no upper level
                    // to open.
                    if (!openUpperDirectory()) {
                        ActivitySetBackUpDir2.this.finish();
                    }
                }
            });
            View iv_create = findViewById(R.id.iv_create);
            // Confirming the name dialog runs CreateFolderCallback against the folder now shown.
            iv_create.setOnClickListener(view -> new DialogEditText.Builder(ActivitySetBackUpDir2.this, R.style.customizedEditTextDialog).setTitle(R.string.create_folder).hideSubTitle().setWidth(LinearLayout.LayoutParams.WRAP_CONTENT).setHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
                    .setHintRes(R.string.type_in_folder_name).setConfirmCallback(new CreateFolderCallback()).show());
        }
    }

    private void initView() {
        layout_loading = (FrameLayout) findViewById(R.id.layout_loading);
        layout_files = (RelativeLayout) findViewById(R.id.layout_files);
        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_home = (ImageView) findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);

        lv_folder = (ListView) findViewById(R.id.lv_upload_dir);
        // Overriding notifyDataSetChanged re-arms firstScrollFlag, so the next onScroll that sees
        // visible rows loads thumbnails for a freshly filled list without waiting for the user to
        // scroll.
        adapterUploadFolder = new AdapterUploadFolder(this, fileList) {
            public void notifyDataSetChanged(){
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_folder.setAdapter(adapterUploadFolder);
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());
        lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Last visible range reported by onScroll, used when scrolling stops.
            int imgStart;
            int imgEnd;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pop buttons and thumbnail loading happen only while the mode subject reports
                // mode 0; any other mode keeps the buttons hidden.
                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // The scroll-to-top button appears only once the first row has scrolled
                        // out of view.
                        boolean showTop = lv_folder.getFirstVisiblePosition() > 0;
                        showPopButtons(showTop);

                        // 显示图像缩略图
                        loadImages(imgStart, imgEnd);
                    }
                    else {
                        hidePopButtons();
                    }
                }
                else {
                    hidePopButtons();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                imgStart = firstVisibleItem;
                // imgEnd is one past the last visible row; loadImages treats it as inclusive and
                // skips indexes outside fileList.
                imgEnd = firstVisibleItem + visibleItemCount;

                if(firstScrollFlag && visibleItemCount > 0) {
                    // 显示图像缩略图
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });

        View btncancel = findViewById(R.id.btn_cancel);
        btncancel.setOnClickListener(view -> finish());

        btn_upload = (Button) findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);
        // At the top level of a server whose protocol type is 1300 the upload button is disabled;
        // mHandler repeats this check after every listing because dir may have changed.
        if(dir.getDepth() == 0  && mServer.getProtocol().getType() == 1300){
            btn_upload.setEnabled(false);
        }else{
            btn_upload.setEnabled(true);
        }


        hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
    }

    /**
     * Handles the create-folder dialog: rejects names already used by a listed folder, otherwise
     * creates the folder on a worker and reports through CMD_CREATE.
     */
    class CreateFolderCallback implements DialogEditText.ConfirmCallback {
        @Override
        public void confirm(final CharSequence txt) {
            String s = txt.toString();
            // An empty name is ignored without any message.
            if (TextUtils.isEmpty(s)) return;

            // A name equal to a folder in the current list (exact, case-sensitive) is reported as
            // a failure without calling the server; a file with the same name does not block it.
            if (fileList != null) {
                for (int i = 0; i < fileList.size(); i++) {
                    if (!fileList.get(i).isFile()) {
                        if (s.equals(fileList.get(i).getFileName())) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = CMD_CREATE;
                            msg.arg1 = 0;
                            msg.sendToTarget();
                            return;
                        }
                    }
                }
            }

            // The loading view and the interrupt of the old worker come before the new thread is
            // stored in cmdThread.
            showLoading();
            forceQuitThread();
            cmdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The folder is created inside the directory now shown: server root dir plus
                    // dir.
                    SmartPath path = mServer.getRootDir().copy();
                    path.appendSelf(dir);

                    Pair<String, String> res = mServer.createFolder(path, txt.toString(), null);

                    Message msg = mHandler.obtainMessage();
                    msg.what = CMD_CREATE;
                    // A non-null result counts as success, and the handler then reloads the
                    // listing so the new folder appears.
                    msg.arg1 = (res == null ? 0 : 1);
                    msg.sendToTarget();
                }
            });
            cmdThread.start();
        }
    }

    private void showLoading() {
        layout_loading.setVisibility(View.VISIBLE);
        layout_files.setVisibility(View.GONE);
    }

    private void hideLoading() {
        layout_files.setVisibility(View.VISIBLE);
        layout_loading.setVisibility(View.GONE);
    }

    private void showDir() {
        // Posted so fullScroll runs after the new text is laid out, keeping the deepest segment in
        // view.
        tv_dir.setText(dir.namePath());
        hs_dir.post(new Runnable() {
            @Override
            public void run() {
                hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Created as the activity is constructed on the main thread, so workers reach the views only
     * through this handler.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            final String folderId;
            switch (msg.what) {

                case HIDE_POP_BUTTONS:
                    hidePopButtons();
                    break;

                case CMD_LIST: {
                    hideLoading();
                    // Contents are replaced in place because the adapter holds this same list
                    // object.
                    if (fileList.size() > 0) {
                        fileList.clear();
                    }
                    fileList.addAll(tempFileList);
                    Collections.sort(fileList, new FileSorter());
                    adapterUploadFolder.notifyDataSetChanged();
                    // showFileList posts with no obj, so a fresh listing jumps to the top; a
                    // non-empty file id would scroll to that entry instead.
                    String fileId = msg.obj == null ? null : msg.obj.toString();
                    if (TextUtils.isEmpty(fileId)) {
                        lv_folder.setSelection(0);
                        showPopButtons(false);
                    } else {
                        scrollToFile(fileId);
                    }
                    if (dir.getDepth() == 0 && mServer.getProtocol().getType() == 1300){
                        btn_upload.setEnabled(false);
                    }else{
                        btn_upload.setEnabled(true);
                    }


                }
                break;

                case CMD_LIST_UPPER_FOLDER: {
                    hideLoading();
                    if (fileList.size() > 0) {
                        fileList.clear();
                    }
                    fileList.addAll(tempFileList);
                    Collections.sort(fileList, new FileSorter());
                    adapterUploadFolder.notifyDataSetChanged();
                    // Example: leaving /a/b for /a gives b's id, and the list scrolls to b among
                    // a's children.
                    folderId = msg.getData().getString(KEY_FOLDER_ID);
                    int itemIndex = getFileIndex(folderId);
                    scrollToItem(itemIndex);
                    // The top button shows only if the folder left is not first in the list; -1
                    // for a folder not found also hides it.
                    showPopButtons(itemIndex > 0);
                    if(dir.getDepth() == 0 && mServer.getProtocol().getType() == 1300){
                        btn_upload.setEnabled(false);
                    }else{
                        btn_upload.setEnabled(true);
                    }

                }
                break;

                case CMD_CREATE: {
                    hideLoading();
                    if (msg.arg1 > 0) {
                        showFileList();
                        Toast.makeText(ActivitySetBackUpDir2.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ActivitySetBackUpDir2.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                case PLAY_ANIMATION: {
                    // Plays one run of the loading drawable and schedules the next.
                    MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
                    mHandler.sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    private SmartPath getServerPath(){
        // Full server path: the server root dir followed by the segments in dir.
        SmartPath path = mServer.getRootDir().copy();
        path.appendSelf(dir);
        return path;
    }

    public void showFileList() {
        if (mServer != null) {
            // Old entries are cleared at once; the adapter is told when CMD_LIST arrives.
            fileList.clear();
            showLoading();
            forceQuitThread();

            final SmartPath path = getServerPath();
            // The back icon is hidden when the full path has an empty name path or equals
            // rootPath.
            if(!TextUtils.isEmpty(path.namePath()) && !path.namePath().equals(rootPath)) {
                iv_back.setVisibility(View.VISIBLE);
            }else{
                iv_back.setVisibility(View.GONE);
            }

            cmdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final AbsFile[] fileArray = mServer.listFiles(path, null);
                    boolean enterHomes = false;
                    // Inside /homes only the current user's folder is listed.
                    if("/homes".equals(path.namePath())){
                        enterHomes = true;
                    }
                    fillInTempFileArray(fileArray, enterHomes);
                    // A worker replaced while it was listing posts nothing, so only the newest
                    // listing reaches the screen.
                    if (Thread.currentThread() != cmdThread) return;
                    Message msg = mHandler.obtainMessage();
                    msg.what = CMD_LIST;
                    msg.sendToTarget();
                }
            });
            cmdThread.start();
            // The path text updates at once, before the listing returns.
            showDir();
        }
    }

    public void openFolder(AbsFile file) {
        // Both name and id are appended so dir.idPath() can later be returned alongside the name
        // path.
        dir.appendSelf(file.getFileName(), file.getFileId(), false);
        showFileList();
    }

    /**
     * 打开上层目录，已在最上层时关闭页面
     * @return 始终返回 true
     */
    public boolean openUpperDirectory() {
        // When Contracts.isNew is set, the user can go up to depth 0; otherwise the lowest
        // reachable depth is 3, and going up from there closes the page.
        if (Contracts.isNew) {
            if (dir.getDepth() > 0) {
                // entry.second is the removed folder's id, handed to the handler so the list
                // scrolls back to it.
                final Pair entry = dir.removeLast();

                fileList.clear();
                adapterUploadFolder.notifyDataSetChanged();
                showLoading();
                forceQuitThread();

                final SmartPath path = getServerPath();
                if(!TextUtils.isEmpty(path.namePath()) && !path.namePath().equals(rootPath)) {
                    iv_back.setVisibility(View.VISIBLE);
                }else{
                    iv_back.setVisibility(View.GONE);
                }

                cmdThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final AbsFile[] fileArray = mServer.listFiles(path, null);
                        boolean enterHomes = false;
                        if("/homes".equals(path.namePath())){
                            enterHomes = true;
                        }
                        fillInTempFileArray(fileArray, enterHomes);
                        if (Thread.currentThread() != cmdThread) return;
                        Message msg = mHandler.obtainMessage();
                        msg.what = CMD_LIST_UPPER_FOLDER;
                        Bundle data = new Bundle();
                        data.putString(KEY_FOLDER_ID, (String) entry.second);
                        msg.setData(data);
                        msg.sendToTarget();
                    }
                });
                cmdThread.start();
                showDir();
            }else{
                finish();
            }
            return true;
        } else {
            // Same listing as the branch above, but dir may not shrink below depth 3.
            if (dir.getDepth() > 3) {
                final Pair entry = dir.removeLast();

                fileList.clear();
                adapterUploadFolder.notifyDataSetChanged();
                showLoading();
                forceQuitThread();

                final SmartPath path = getServerPath();
                if(!TextUtils.isEmpty(path.namePath()) && !path.namePath().equals(rootPath)) {
                    iv_back.setVisibility(View.VISIBLE);
                }else{
                    iv_back.setVisibility(View.GONE);
                }

                cmdThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final AbsFile[] fileArray = mServer.listFiles(path, null);
                        boolean enterHomes = false;
                        if("/homes".equals(path.namePath())){
                            enterHomes = true;
                        }
                        fillInTempFileArray(fileArray, enterHomes);
                        if (Thread.currentThread() != cmdThread) return;
                        Message msg = mHandler.obtainMessage();
                        msg.what = CMD_LIST_UPPER_FOLDER;
                        Bundle data = new Bundle();
                        data.putString(KEY_FOLDER_ID, (String) entry.second);
                        msg.setData(data);
                        msg.sendToTarget();
                    }
                });
                cmdThread.start();
                showDir();
            }else{
                finish();
            }
            return true;
        }
    }

    /**
     * 过滤隐藏文件后填入临时列表；在 /homes 下只保留当前用户的目录
     * @param enterHomes 是否是进入个人主页
     */
    private void fillInTempFileArray(final AbsFile[] fileArray, boolean enterHomes){
        // Entries with a null name or a name starting with "." are dropped; with enterHomes only
        // the entry named like the server's display user is kept.
        List<AbsFile> list = new ArrayList<>();
        String displayUser = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser();
        for (int i = 0; i < fileArray.length; i++) {
            if (fileArray[i].getFileName() != null) {
                if(!fileArray[i].getFileName().startsWith(".")){
                    if(enterHomes){
                        if(fileArray[i].getFileName().equals(displayUser)){
                            list.add(fileArray[i]);
                        }

                    }else{
                        list.add(fileArray[i]);
                    }
                }
            }
        }
        // A worker that is no longer cmdThread leaves tempFileList untouched.
        if (Thread.currentThread() == cmdThread) {
            tempFileList = list;
        }
    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    public void showPopButtons(boolean showTop) {
        // Cancelling the pending hide restarts the timer, so the buttons stay up for
        // HIDE_BUTTON_DELAY ms after the last call.
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(showTop ? View.VISIBLE : View.GONE);
        // The home button only makes sense below the top level.
        boolean showHome = dir.getDepth() > 0;
        iv_home.setVisibility(showHome ? View.VISIBLE : View.GONE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    public void scrollTop() {
        // Posted so the smooth scroll starts after pending layout work.
        lv_folder.post(new Runnable() {
            @Override
            public void run() {
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    public void scrollToFile(String fileId) {
        if (fileId != null) {
            // A file id not in fileList leaves the list where it is.
            int i = getFileIndex(fileId);
            if (i >= 0) {
                lv_folder.smoothScrollToPositionFromTop(i, 0, 10);
            }
        }
    }

    public void scrollToItem(int itemIndex) {
        if(itemIndex >= 0) {
            lv_folder.smoothScrollToPositionFromTop(itemIndex, 0, 10);
        }
    }

    /**
     * Linear search by file id; example: ids [x, y, z] and "y" gives 1, an unknown id gives -1.
     */
    private int getFileIndex(String fileId) {
        int i = -1;
        for (AbsFile file : fileList) {
            i++;
            if (file.getFileId().equals(fileId)) return i;
        }
        return -1;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_top: {
                scrollTop();
                break;
            }

            case R.id.iv_home_dir:
                // Home clears dir and lists the server root.
                dir.clear();
                showFileList();
                break;

            case R.id.btn_upload:
                String namePath = dir.namePath();
                // An empty name path means the server top level, which cannot be chosen.
                if(TextUtils.isEmpty(namePath)){
                    ToastUtils.showIsShort(getString(R.string.backup_path_not_root));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(KEY_PATH_NAME, namePath);
                intent.putExtra(KEY_PATH_ID, dir.idPath());
                setResult(RESULT_UPLOAD_PATH,intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // openUpperDirectory returns true in every branch, so back is always consumed here
                // and either goes up a level or closes the page.
                if (openUpperDirectory()) {
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    class SimpleItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AbsFile item = (AbsFile) parent.getAdapter().getItem(position);
            // Only folders open; taps on files do nothing.
            if (item.isDirectory()) {
                openFolder(item);
            }
        }
    }

    protected void loadImages(int start, int end) {
        for (int i = start; i <= end; i++) {
            if(i >= 0 && i < fileList.size()) {
                AbsFile af = fileList.get(i);
                int ext = FileUtil.getFileExtension(af);
                // Thumbnails load only for the five extension codes listed here.
                if (ext == 11
                        || ext == 59
                        || ext == 58
                        || ext == 60
                        || ext == 61) {
                    RequestImageEntity entity = new RequestImageEntity();
                    entity.server = af.getAttachedServer();
                    entity.path = af.getFullPath();

                    // Only a row whose image view is currently tagged with this entity's
                    // identifier gets a thumbnail; off-screen rows are skipped.
                    ImageView iv = (ImageView) lv_folder.findViewWithTag(entity.getIdentifier());
                    if (iv != null) {
                        entity.imageView = iv;
                        // Requests the bitmap at twice the pixel size of 40dp on each side.
                        entity.reqHeight = DensityUtil.dip2px(this, 40) * 2;
                        entity.reqWidth = DensityUtil.dip2px(this, 40) * 2;
                        entity.loadingResId = R.drawable.loading_small;
                        ImageLoader.getInstance().bindBitmap(entity);
                    }
                }
            }
        }
    }

    /**
     * True until onScroll loads the first visible thumbnails after a data change.
     */
    boolean firstScrollFlag = true;

    /**
     * Only asks the old worker to stop; its results are kept off the screen by the cmdThread
     * identity checks, not by the interrupt.
     */
    private void forceQuitThread() {
        if (cmdThread != null && cmdThread.isAlive()) {
            cmdThread.interrupt();
        }
    }
}
