/*
 * Lets the user browse folders on a remote server and pick one as the upload destination, handing
 * back its name path and id path as the activity result. onCreate resolves the server from the
 * intent and loads its stored upload path into dir, and onAttachedToWindow starts the first
 * listing. Each navigation step changes dir, then starts a worker thread that lists the server
 * path and filters the entries into tempFileList, then posts a message. mHandler copies that list
 * into fileList, sorts it and refreshes the adapter. cmdThread holds the newest worker, and only
 * that worker may publish results, so a quick click cannot show an older listing.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityUploadDir extends BaseActivity implements View.OnClickListener {

    /**
     * Folder path relative to the server root, changed in place by openFolder, openUpperDirectory
     * and the home button; its namePath and idPath become the result.
     */
    private SmartPath dir;

    private static final String TAG = "ActivityUploadDir";
    public static final String KEY_PATH_NAME = "KEY_PATH_NAME";
    public static final String KEY_PATH_ID = "KEY_PATH_ID";
    public static final String KEY_SERVER_ID = "SERVER_ID";

    private RelativeLayout layout_files;
    private FrameLayout layout_loading;
    private ImageView iv_loading;
    private TextView tv_dir;
    private HorizontalScrollView hs_dir;
    private static final int CMD_LIST = 3;
    private static final int CMD_LIST_UPPER_FOLDER = 4;
    private static final int CMD_CREATE = 5;
    /**
     * Newest worker thread; volatile so workers on other threads see a replacement and can tell
     * that their result is stale.
     */
    private volatile Thread cmdThread;
    private ListView lv_folder;
    private AdapterUploadFolder adapterUploadFolder;
    private List<AbsFile> fileList = new ArrayList<>();
    /**
     * Handoff list from worker to main thread; fillInTempFileArray swaps in a fully built list
     * instead of filling this one, so the handler never reads a half-filled list.
     */
    private volatile List<AbsFile> tempFileList = new ArrayList<>();
    private ImageView iv_back;

    private static final int ANIMATION_DURATION = 1700;
    private static final int PLAY_ANIMATION = 9999;
    private static final int HIDE_POP_BUTTONS = 9898;
    private static final int HIDE_BUTTON_DELAY = 2000;
    private static final String KEY_FOLDER_ID = "KEY_FOLDER_ID";
    public static final int RESULT_UPLOAD_PATH = 2001;
    private AbsRemoteServer mServer;
    /**
     * Name path of the server root; showFileList and openUpperDirectory hide the back arrow when
     * the full path is empty or equals this.
     */
    private String rootPath;
    private ImageView iv_top;
    private ImageView iv_home;
    private Button btn_upload;
    private Button btn_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a server id that resolves to an AbsRemoteServer, mServer stays null, so initView
        // and the first listing are skipped and only the action bar is set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_dir);
        String server_id = getIntent().getStringExtra(KEY_SERVER_ID);
        AbsServer s = ServerContainer.getInstance().findServer(server_id);
        if (s != null) {
            if (s instanceof AbsRemoteServer) {
                mServer = (AbsRemoteServer) s;
                rootPath = mServer.getRootDir().namePath();
                dir = ServerContainer.getInstance().getServerUploadPath(mServer.getServerIdentifier());
            }
        }
        Log.e(TAG, "rootpath:" + rootPath);
        Log.e(TAG, "dir:" + (dir == null ? null : dir.nameString()));
        initActionBar();
        if (mServer != null) {
            initView();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // The first listing starts here rather than in onCreate, and again only when a remote
        // server was found.
        super.onAttachedToWindow();
        if (mServer != null) {
            showFileList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending animation message so the self-reposting PLAY_ANIMATION loop in
        // mHandler stops with the activity.
        mHandler.removeMessages(PLAY_ANIMATION);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup viewGroup = new LinearLayout(this);
            View actionBarView = inflater.inflate(R.layout.action_bar_download_dir, viewGroup, false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);

            iv_back = (ImageView) actionBarView.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // openUpperDirectory moves up one level or finishes the activity itself.
                    boolean openUp = openUpperDirectory();
                    if (!openUp) {
                        finish();
                    }
                }
            });
            View iv_create = findViewById(R.id.iv_create);
            // The dialog's confirm callback checks the name and creates the folder on a worker
            // thread; see CreateFolderCallback.
            iv_create.setOnClickListener(v -> {
                    new DialogEditText.Builder(ActivityUploadDir.this, R.style.customizedEditTextDialog)
                    .setTitle(R.string.create_folder)
                    .hideSubTitle()
                    .setWidth(ActionBar.LayoutParams.WRAP_CONTENT)
                    .setHeight(ActionBar.LayoutParams.WRAP_CONTENT)
                    .setHintRes(R.string.type_in_folder_name)
                    .setConfirmCallback(new CreateFolderCallback())
                    .show();
            });
        }
    }

    private void initView() {
        layout_loading = (FrameLayout) findViewById(R.id.layout_loading);
        layout_files = (RelativeLayout) findViewById(R.id.layout_files);

        //pop buttons
        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_home = (ImageView) findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);

        lv_folder = (ListView) findViewById(R.id.lv_upload_dir);
        // Overrides notifyDataSetChanged so every data change re-arms firstScrollFlag, which lets
        // the next onScroll load thumbnails without waiting for the user to scroll.
        adapterUploadFolder = new AdapterUploadFolder(this, fileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true; // set true every time while data changed. re-load pics
            }
        };
        lv_folder.setAdapter(adapterUploadFolder);
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());
        lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Visible range from the latest onScroll, used when scrolling stops.
            int imgStart, imgEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pop buttons and thumbnails are handled only in mode 0; in any other mode the
                // buttons are hidden and no images are loaded here.
                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // The scroll-to-top button shows only when the first visible row is past
                        // position 0.
                        showPopButtons(lv_folder.getFirstVisiblePosition() > 0);
                        loadImages(imgStart, imgEnd);
                    } else {
                        hidePopButtons();
                    }
                } else {
                    hidePopButtons();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                imgStart = firstVisibleItem;
                // End is one past the last visible row, for example first 3 with 5 visible gives
                // 8; loadImages runs inclusively and skips indexes outside fileList.
                imgEnd = imgStart + visibleItemCount;
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(l -> finish());

        btn_upload = (Button) findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);

        // Upload is turned off at depth 0 on protocol type 1300; mHandler repeats this check after
        // every listing because dir changes on each move.
        if(dir.getDepth() == 0 && mServer.getProtocol().getType() == 1300) {
            btn_upload.setEnabled(false);
        } else {
            btn_upload.setEnabled(true);
        }

        hs_dir = (HorizontalScrollView) this.findViewById(R.id.hs_dir);
        tv_dir = (TextView) this.findViewById(R.id.tv_dir);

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
        tv_dir.setText(dir.namePath());
        // Posted so the scroll runs after the TextView has laid out the new text, leaving the
        // deepest folder name in view.
        hs_dir.post(new Runnable() {
            @Override
            public void run() {
                hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Builds the absolute path by appending the relative dir to a copy of the server root, leaving
     * the object from getRootDir unchanged.
     */
    private SmartPath getServerPath() {
        SmartPath fi = mServer.getRootDir().copy();
        fi.appendSelf(dir);
        return fi;
    }

    public void showFileList() {
        if (mServer != null) {
            fileList.clear();
            showLoading();
            // Interrupt is only a request; the thread identity checks in the worker are what keep
            // an older listing from being shown.
            forceQuitThread();
            SmartPath path = getServerPath();
            if (!TextUtils.isEmpty(path.namePath()) && !path.namePath().equals(rootPath)) {
                iv_back.setVisibility(ImageView.VISIBLE);
            } else {
                iv_back.setVisibility(ImageView.GONE);
            }
            // Lists on a worker thread and reports back through mHandler with CMD_LIST.
            cmdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the exact name path "/homes" gets the single-user filter in
                    // fillInTempFileArray.
                    boolean pathIsHomes = "/homes".equals(path.namePath());
                    AbsFile[] files = mServer.listFiles(path, null);
                    fillInTempFileArray(files, pathIsHomes);
                    // Checked after the slow listFiles call; if another request replaced cmdThread
                    // meanwhile, this result is dropped.
                    if (Thread.currentThread() != cmdThread) return;
                    Message msg = mHandler.obtainMessage();
                    msg.what = CMD_LIST;
                    msg.sendToTarget();
                }
            });
            cmdThread.start();
            // The path label updates at once, before the listing arrives.
            showDir();
        }
    }

    public void openFolder(AbsFile myFile) {
        // Adds the folder's name and id as a new last segment of dir, then relists that deeper
        // path.
        dir.appendSelf(myFile.getFileName(), myFile.getFileId(), false);
        showFileList();
    }

    /**
     * Returns true on every path: it either moves dir up one level and relists, or calls finish()
     * itself when no level is left.
     */
    public boolean openUpperDirectory() {
        if (Contracts.isNew) {
            // With Contracts.isNew set, going up is allowed down to depth 0; otherwise dir must be
            // deeper than 3, and at those depths the activity closes.
            if (dir.getDepth() > 0) {
                // The removed segment's id (second) goes into the message, so the handler can
                // scroll back to the folder the user just left.
                Pair<String, String> folder = dir.removeLast();
                // The list is cleared and redrawn at once so stale rows are not shown while
                // loading.
                fileList.clear();
                adapterUploadFolder.notifyDataSetChanged();
                showLoading();
                forceQuitThread();
                SmartPath path = getServerPath();
                if (!TextUtils.isEmpty(path.namePath()) && !path.namePath().equals(rootPath)) {
                    iv_back.setVisibility(ImageView.VISIBLE);
                } else {
                    iv_back.setVisibility(ImageView.GONE);
                }
                cmdThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean pathIsHomes = "/homes".equals(path.namePath());
                        AbsFile[] files = mServer.listFiles(path, null);
                        fillInTempFileArray(files, pathIsHomes);
                        if (Thread.currentThread() != cmdThread) return;
                        Message msg = mHandler.obtainMessage();
                        msg.what = CMD_LIST_UPPER_FOLDER;
                        Bundle data = new Bundle();
                        data.putString(KEY_FOLDER_ID, folder.second);
                        msg.setData(data);
                        msg.sendToTarget();
                    }
                });
                cmdThread.start();
                showDir();
            } else {
                finish();
            }
        } else {
            if (dir.getDepth() > 3) {
                Pair<String, String> folder = dir.removeLast();
                fileList.clear();
                adapterUploadFolder.notifyDataSetChanged();
                showLoading();
                forceQuitThread();
                SmartPath path = getServerPath();
                if (!TextUtils.isEmpty(path.namePath()) && !path.namePath().equals(rootPath)) {
                    iv_back.setVisibility(ImageView.VISIBLE);
                } else {
                    iv_back.setVisibility(ImageView.GONE);
                }
                cmdThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean pathIsHomes = "/homes".equals(path.namePath());
                        AbsFile[] files = mServer.listFiles(path, null);
                        fillInTempFileArray(files, pathIsHomes);
                        if (Thread.currentThread() != cmdThread) return;
                        Message msg = mHandler.obtainMessage();
                        msg.what = CMD_LIST_UPPER_FOLDER;
                        Bundle data = new Bundle();
                        data.putString(KEY_FOLDER_ID, folder.second);
                        msg.setData(data);
                        msg.sendToTarget();
                    }
                });
                cmdThread.start();
                showDir();
            } else {
                finish();
            }
        }
        return true;
    }

    /**
     * Skips entries with a null name or a name starting with "."; under "/homes" it keeps only the
     * entry named as the current remote server's display user, for example [".x", "user1",
     * "user2"] with user1 signed in gives [user1].
     */
    private void fillInTempFileArray(AbsFile[] srcArr, boolean pathIsHomes) {
        List<AbsFile> tempFileList = new ArrayList<>();
        // The user name comes from the server subject's current remote server, not from mServer.
        String homeUser = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser();
        for (int i = 0; i < srcArr.length; i++) {
            if (srcArr[i].getFileName() != null && !srcArr[i].getFileName().startsWith(".")) {
                if (pathIsHomes) {
                    if (srcArr[i].getFileName().equals(homeUser)) {
                        tempFileList.add(srcArr[i]);
                    }
                } else {
                    tempFileList.add(srcArr[i]);
                }
            }
        }
        // Only the current worker may publish, so a superseded thread finishing late cannot
        // overwrite a newer listing.
        if (Thread.currentThread() == cmdThread) {
            this.tempFileList = tempFileList;
        }
    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    /**
     * The parameter controls the scroll-to-top button; the home button shows whenever dir is below
     * depth 0. Both are hidden again after HIDE_BUTTON_DELAY (2000 ms) unless another call
     * restarts the timer.
     */
    public void showPopButtons(boolean isEmpty) {
        // Drops any pending hide so the 2000 ms count starts over.
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        boolean isNotHome = (dir.getDepth() > 0);
        iv_home.setVisibility(isNotHome ? View.VISIBLE : View.GONE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    public void scrollTop() {
        // Posted so the scroll runs after the list has handled the current data change.
        lv_folder.post(new Runnable() {
            @Override
            public void run() {
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    public void scrollToFile(String myFileId) {
        if (myFileId != null) {
            int pos = getFileIndex(myFileId);
            if (pos >= 0) {
                lv_folder.smoothScrollToPositionFromTop(pos, 0, 10);
            }
        }
    }

    public void scrollToItem(int pos) {
        if (pos >= 0) {
            lv_folder.smoothScrollToPositionFromTop(pos, 0, 10);
        }
    }

    /**
     * Counts up from -1, so the first entry whose id equals myFileId gives its index from 0, and
     * an empty fileList gives -1.
     */
    private int getFileIndex(String myFileId) {
        int pos = -1;
        for (AbsFile myFile : fileList) {
            pos++;
            if (myFile.getFileId().equals(myFileId)) {
                break;
            }
        }
        return pos;
    }

    /**
     * Created on the main thread during construction, so every message, including those sent from
     * worker threads, is handled on the UI thread where views and fileList are touched.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String folderId;
            int pos;
            String fileId;
            switch (msg.what) {
                case PLAY_ANIMATION:
                    MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
                    // Re-posts itself every ANIMATION_DURATION (1700 ms) to replay the loading
                    // animation until onDestroy removes it.
                    this.sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
                    break;
                case HIDE_POP_BUTTONS:
                    hidePopButtons();
                    break;
                case CMD_LIST:
                    hideLoading();
                    if (fileList.size() > 0) {
                        fileList.clear();
                    }
                    // Copies the published list into the adapter's backing fileList on the UI
                    // thread, then sorts with FileSorter before notifying.
                    fileList.addAll(tempFileList);
                    Collections.sort(fileList, new FileSorter());
                    adapterUploadFolder.notifyDataSetChanged();
                    fileId = null;
                    // The listing senders shown leave obj unset, so they take the branch that
                    // selects row 0; a file id in obj instead scrolls to that file.
                    if (msg.obj != null) {
                        fileId = msg.obj.toString();
                    }
                    if (TextUtils.isEmpty(fileId)) {
                        lv_folder.setSelection(0);
                        showPopButtons(false);
                    } else {
                        scrollToFile(fileId);
                    }
                    if(dir.getDepth() == 0 && mServer.getProtocol().getType() == 1300) {
                        btn_upload.setEnabled(false);
                    } else {
                        btn_upload.setEnabled(true);
                    }
                    break;
                case CMD_LIST_UPPER_FOLDER:
                    hideLoading();
                    if (fileList.size() > 0)
                        fileList.clear();
                    fileList.addAll(tempFileList);
                    Collections.sort(fileList, new FileSorter());
                    adapterUploadFolder.notifyDataSetChanged();
                    // Scrolls to the folder just left; for example if it sorts to position 7 the
                    // list scrolls there and the top button shows because 7 > 0.
                    folderId = msg.getData().getString(KEY_FOLDER_ID);
                    pos = getFileIndex(folderId);
                    scrollToItem(pos);
                    showPopButtons((pos > 0) ? true : false);
                    if(dir.getDepth() == 0 && mServer.getProtocol().getType() == 1300) {
                        btn_upload.setEnabled(false);
                    } else {
                        btn_upload.setEnabled(true);
                    }
                    break;
                case CMD_CREATE:
                    hideLoading();
                    // arg1 is 1 only when the worker got a non-null result from createFolder; 0
                    // covers both a duplicate name and a failed create.
                    if (msg.arg1 > 0) {
                        // On success the current folder is listed again so the new folder appears.
                        showFileList();
                        Toast.makeText(ActivityUploadDir.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ActivityUploadDir.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            super.handleMessage(msg);
        }

    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_top:
                scrollTop();
                break;
            case R.id.iv_home_dir:
                // Home empties the relative path, returning to depth 0 under the server root.
                dir.clear();
                showFileList();
                break;
            case R.id.btn_upload :
                Intent intent = new Intent();
                // The result carries dir relative to the server root, not the full path from
                // getServerPath, as both names and ids.
                intent.putExtra(KEY_PATH_NAME, dir.namePath());
                intent.putExtra(KEY_PATH_ID, dir.idPath());
                setResult(RESULT_UPLOAD_PATH, intent);
                finish();
        }
    }

    class SimpleItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // Only directories react to a tap; files are shown but cannot be opened.
            AbsFile fFile = (AbsFile) adapterView.getAdapter().getItem(pos);
            if (fFile.isDirectory()) {
                openFolder(fFile);
            }
        }
    }

    class CreateFolderCallback implements DialogEditText.ConfirmCallback {
        @Override
        public void confirm(CharSequence txt) {
            final String name = txt.toString();
            // An empty name is ignored and no dialog feedback is given.
            if (TextUtils.isEmpty(name) == false) {
                if (fileList != null) {
                    for (int file_counter = 0; file_counter < fileList.size(); file_counter++) {
                        // A name that matches an existing folder in the current listing reports
                        // failure without contacting the server; a file with that name does not
                        // block the create.
                        if (fileList.get(file_counter).isFile() == false &&
                                name.equals(fileList.get(file_counter).getFileName())) {
                            Message message = mHandler.obtainMessage();
                            message.what = CMD_CREATE;
                            message.arg1 = 0;
                            message.sendToTarget();
                            return;
                        }
                    }
                }

                showLoading();
                forceQuitThread();
                cmdThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds the same full path as getServerPath from the dir in effect when
                        // the worker runs.
                        SmartPath path = mServer.getRootDir().copy();
                        path.appendSelf(dir);
                        Pair<String, String> createRet = mServer.createFolder(path, txt.toString(), null);
                        Message msg = mHandler.obtainMessage();
                        msg.what = CMD_CREATE;
                        msg.arg1 = (createRet == null) ? 0 : 1;
                        msg.sendToTarget();
                    }
                });
                cmdThread.start();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through openUpperDirectory, which either moves up a level or finishes,
        // so the key is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && openUpperDirectory()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void loadImages(final int start, final int end) {
        // Inclusive range; indexes past the end of fileList are skipped, so the extra row from
        // onScroll's end value is harmless.
        for (int i = start; i <= end; i++) {
            if (i >= 0 && i < fileList.size()) {
                AbsFile file = fileList.get(i);
                int ext = FileUtil.getFileExtension(file);
                // image and video types that get thumbnails
                if (ext == 11
                        || ext == 59
                        || ext == 58
                        || ext == 60
                        || ext == 61) {
                    RequestImageEntity entity = new RequestImageEntity();
                    entity.server = file.getAttachedServer();
                    entity.path = file.getFullPath();
                    // Only rows whose ImageView is currently bound with the matching tag are
                    // found; off-screen or recycled rows give null and are skipped.
                    ImageView imageView = (ImageView) lv_folder.findViewWithTag(entity.getIdentifier());
                    if (imageView != null) {
                        entity.imageView = imageView;
                        // Requests thumbnails at twice 40 dp in pixels on each side.
                        entity.reqHeight = DensityUtil.dip2px(ActivityUploadDir.this, 40) * 2;
                        entity.reqWidth = DensityUtil.dip2px(ActivityUploadDir.this, 40) * 2;
                        entity.loadingResId = R.drawable.loading_small;
                        ImageLoader.getInstance().bindBitmap(entity);
                    }
                }
            }
        }
    }

    /**
     * Set by the adapter on every data change and cleared after the first onScroll with visible
     * rows, so thumbnails load once per new listing without a scroll.
     */
    boolean firstScrollFlag = true;

    private void forceQuitThread() {
        if (cmdThread != null && cmdThread.isAlive()) {
            cmdThread.interrupt();
        }
    }

}
