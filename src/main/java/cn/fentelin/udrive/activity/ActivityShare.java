/*
 * Lets the user pick a folder on internal storage or the SD card and saves a file received through
 * a share intent into it. The folder is kept as a SmartPath relative to the chosen storage root.
 * Each move into a folder, back up, or back to the root re-lists that folder through
 * MyLocalHostServer and refreshes the adapter and the breadcrumb text. onCreate opens the server's
 * download folder if it lies under one of the roots, and keeps the shared stream URI for the save
 * button. Scroll events drive thumbnail loading and the floating top/home buttons, which a delayed
 * Handler message hides again.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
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
import cn.fentelin.udrive.adapter.AdapterLocalFolder;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityShare extends BaseActivity implements OnClickListener {
    static final String TAG = ActivityShare.class.getSimpleName();
    public static final String KEY_PATH = "KEY_PATH";
    public static final String KEY_IS_INTERNAL = "KEY_IS_INTERNAL";
    public static final int RESULT_DOWNLOAD_PATH = 1001;

    /**
     * Milliseconds the top/home buttons stay visible before the queued HIDE_POP_BUTTONS message
     * hides them.
     */
    private static final int HIDE_BUTTON_DELAY = 2000;
    private static final int HIDE_POP_BUTTONS = 9898;

    private List<AbsFile> fileList = new ArrayList<>();
    private AdapterLocalFolder adapterLocalFolder;
    private LinearLayout layout_root;
    private LinearLayout ll_internal_storage, ll_sdcard;
    private ImageView iv_top, iv_home, iv_back;
    private ListView lv_folder;
    private RelativeLayout layout_files;
    private Button btn_create_dir, btn_download;
    /**
     * Set again by the adapter's notifyDataSetChanged so that the first onScroll with visible rows
     * loads thumbnails, without waiting for the list to go idle.
     */
    private boolean firstScrollFlag = true;
    private TextView tv_dir;
    private HorizontalScrollView hs_dir;
    /**
     * Folder path below the selected storage root; depth 0 means the root of that storage.
     */
    private SmartPath dirs = new SmartPath();
    private MyLocalHostServer mServer;
    /**
     * Chooses which root getLocalServerPath and the save button put in front of dirs.
     */
    private boolean isInternalStorage = true;
    /**
     * Stream URI of the shared content; stays null unless the activity was started with
     * ACTION_SEND and a non-empty MIME type.
     */
    private Uri uri;

    /**
     * Only HIDE_POP_BUTTONS is handled; showPopButtons queues it and removes any pending copy
     * first.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_POP_BUTTONS) {
                hidePopButtons();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        mServer = MyLocalHostServer.getInstance();
        // If the download folder lies under the internal root or, when a card exists, under the
        // card root, the picker starts there with dirs set to the part after that root; otherwise
        // it starts at the storage root.
        SmartPath downloadFolders = mServer.getDownloadFolders();
        if (downloadFolders != null) {
            if (downloadFolders.startsWith(MyLocalHostServer.getInstance().getInternalRootDir())) {
                isInternalStorage = true;
                dirs = downloadFolders.trimStart(MyLocalHostServer.getInstance().getInternalRootDir());
            } else if (MyLocalHostServer.getInstance().isHasSdcard() && downloadFolders.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir())) {
                isInternalStorage = false;
                dirs = downloadFolders.trimStart(MyLocalHostServer.getInstance().getSdcardRootDir());
            }
        }
        // initView sets iv_back's visibility, and iv_back is only assigned in initActionBar, so
        // the action bar must be set up first.
        initActionBar();
        initView();

        // Depth 0 shows the storage chooser; any deeper start path goes straight to the file list
        // with the back arrow shown.
        if (dirs.getDepth() == 0) {
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
            iv_back.setVisibility(View.GONE);
        } else {
            layout_root.setVisibility(View.GONE);
            layout_files.setVisibility(View.VISIBLE);
            iv_back.setVisibility(View.VISIBLE);
        }

        showFileList();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only a typed ACTION_SEND supplies the stream; other launches leave uri null, and then
        // the save button copies nothing.
        if (Intent.ACTION_SEND.equals(action) && !TextUtils.isEmpty(type)) {
            uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.i(TAG, String.valueOf(uri));
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A throwaway parent lets the layout's root params be read without attaching the view
            // to it.
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_share, new LinearLayout(this), false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);

            TextView tv_cancel = (TextView) actionBarView.findViewById(R.id.tv_cancel);

            iv_back = (ImageView) actionBarView.findViewById(R.id.iv_action);

            iv_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUpperDirectory();
                }
            });

            tv_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    private void initView() {
        layout_root = (LinearLayout) findViewById(R.id.layout_root);
        ll_internal_storage = (LinearLayout) findViewById(R.id.ll_internal_storage);
        ll_sdcard = (LinearLayout) findViewById(R.id.ll_sdcard);
        ll_internal_storage.setOnClickListener(this);
        ll_sdcard.setOnClickListener(this);
        // Without an SD card its entry is hidden, so only internal storage can be chosen.
        if (!mServer.isHasSdcard()) {
            ll_sdcard.setVisibility(View.GONE);
        }

        layout_files = (RelativeLayout) findViewById(R.id.layout_files);
        layout_files.setVisibility(View.GONE);

        iv_back.setVisibility(View.GONE);

        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_home = (ImageView) findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);

        lv_folder = (ListView) findViewById(R.id.lv_download_dir);
        // The subclass re-arms firstScrollFlag on every data change, so each new listing triggers
        // one thumbnail pass.
        adapterLocalFolder = new AdapterLocalFolder(this, fileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_folder.setAdapter(adapterLocalFolder);
        lv_folder.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The top button appears only once the first visible row is past position 0;
                    // the home button is always shown.
                    showPopButtons(view.getFirstVisiblePosition() > 0);
                    loadImages(imgStart, imgEnd);
                } else {
                    hidePopButtons();
                }
            }

            // Visible range recorded by onScroll and used when scrolling stops; imgEnd is one past
            // the last visible row.
            int imgStart, imgEnd;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                imgStart = firstVisibleItem;
                imgEnd = firstVisibleItem + visibleItemCount;

                // Covers a new listing that is never scrolled: thumbnails load as soon as rows
                // become visible.
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());

        btn_create_dir = (Button) findViewById(R.id.btn_create_dir);
        btn_create_dir.setOnClickListener(this);

        btn_download = (Button) findViewById(R.id.btn_download);
        btn_download.setOnClickListener(this);

        hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
    }

    private void showDir() {
        // post defers the scroll until the new text is laid out, so the right end, the deepest
        // folder name, stays in view.
        tv_dir.setText(dirs.namePath());
        hs_dir.post(new Runnable() {
            @Override
            public void run() {
                hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Builds root plus dirs; appendSelf is called on the copy() result instead of on the root
     * object returned by the server.
     */
    private SmartPath getLocalServerPath(){
        SmartPath path;
        if (isInternalStorage) {
            path = mServer.getInternalRootDir().copy();
        } else {
            path = mServer.getSdcardRootDir().copy();
        }
        path.appendSelf(dirs);
        return path;
    }

    /**
     * Lists the current folder, keeps only readable entries in sorted order, resets the list to
     * the top, and updates the breadcrumb.
     */
    public void showFileList() {
        AbsFile[] files = mServer.listFiles(getLocalServerPath(), null);
        fillInFileArray(files);
        adapterLocalFolder.notifyDataSetChanged();
        lv_folder.setSelection(0);
        showPopButtons(false);

        showDir();
    }

    /**
     * Adds the folder's name and id to dirs, then re-lists; openFolder is only called for
     * directories by SimpleItemClickListener.
     */
    public void openFolder(AbsFile file) {
        dirs.appendSelf(file.getFileName(), file.getFileId(), false);
        showFileList();
        lv_folder.setSelection(0);
        showPopButtons(false);
    }

    /**
     * Returns false only on the storage chooser, so the back key falls through to the default
     * handling there.
     */
    public boolean openUpperDirectory() {
        boolean success = false;
        if (layout_root.getVisibility() == View.VISIBLE) {
            success = false;
        } else if (dirs.getDepth() > 0) {
            Pair<String, String> pair = dirs.removeLast();
            showFileList();
            // The removed entry's first value is matched against the new listing so the list
            // scrolls to the folder just left; showPopButtons gets true only when its index is
            // above 0.
            int index = getFileIndex(pair.first);
            scrollToItem(index);
            showPopButtons(index > 0);
            success = true;
        } else {
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
            iv_back.setVisibility(View.GONE);

            success = true;
        }
        return success;
    }

    /**
     * Refills the shared fileList that the adapter reads, so notifyDataSetChanged must follow it.
     */
    private void fillInFileArray(AbsFile[] files) {
        fileList.clear();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isReadable()) {
                fileList.add(files[i]);
            }
        }
        Collections.sort(fileList, new FileSorter());
    }

    /**
     * 点击当前文件夹下的文件事件
     */

    class SimpleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AbsFile file = (AbsFile) parent.getAdapter().getItem(position);
            if (file.isDirectory()) {
                openFolder(file);
            }
        }

    }

    /**
     * Storage entries set the root and list it; home clears dirs and shows the chooser, and the
     * next storage choice lists that root.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 进入本地存储
            case R.id.ll_internal_storage:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                iv_back.setVisibility(View.VISIBLE);
                isInternalStorage = true;
                showFileList();
                break;
            // 进入SD卡存储
            case R.id.ll_sdcard:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                iv_back.setVisibility(View.VISIBLE);
                isInternalStorage = false;
                showFileList();
                break;
            // 回到顶部
            case R.id.iv_top:
                scrollTop();
                break;
            // 回到根节点
            case R.id.iv_home_dir:
                layout_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                iv_back.setVisibility(View.GONE);
                // The list is not refreshed here; it is rebuilt when a storage entry is chosen.
                dirs.clear();
                break;
            // 创建目录
            case R.id.btn_create_dir:

                new DialogEditText.Builder(this, R.style.customizedEditTextDialog).setTitle(R.string.create_folder).hideSubTitle()
                        .setWidth(LinearLayout.LayoutParams.WRAP_CONTENT).setHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
                        .setHintRes(R.string.type_in_folder_name).setConfirmCallback(new DialogEditText.ConfirmCallback() {
                            @Override
                            public void confirm(CharSequence key) {
                                // The new folder is created inside the current folder, and the
                                // list is reloaded only on success.
                                mServer.createFolder(getLocalServerPath(), key.toString(), new CreateFolderCallback() {

                                    @Override
                                    public void onSuccess(SmartPath smartPath) {
                                        showFileList();
                                        Toast.makeText(ActivityShare.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFolderExists(SmartPath smartPath) {
                                        Toast.makeText(ActivityShare.this, R.string.create_folder_exists, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailed(SmartPath path) {
                                        Toast.makeText(ActivityShare.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).show();

                break;
            // 将分享的文件保存到当前目录
            case R.id.btn_download:
                // Target folder is built the same way as getLocalServerPath: the chosen root plus
                // dirs.
                SmartPath serverPath;
                if (isInternalStorage) {
                    serverPath = MyLocalHostServer.getInstance().getInternalRootDir().copy();
                } else {
                    serverPath = MyLocalHostServer.getInstance().getSdcardRootDir().copy();
                }
                serverPath.appendSelf(dirs);

                File serverFile = new File(serverPath.namePath());
                // Stops before opening any stream if the target folder cannot be written.
                if(!serverFile.canWrite()){
                    Toast.makeText(this, R.string.write_permission_denied_local, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (uri != null) {
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        // The output name is the last segment of the URI; a name that resolves
                        // outside the target folder is rejected.
                        File file = new File(serverFile, getURIName(uri));
                        if (!isInsideFolder(serverFile, file)) {
                            throw new IOException("Invalid file name: " + file.getName());
                        }
                        // file: URIs whose path resolves inside this app's own data directory are
                        // refused as sources.
                        if ("file".equals(uri.getScheme()) && uri.getPath() != null
                                && isInsideFolder(new File(getApplicationInfo().dataDir), new File(uri.getPath()))) {
                            throw new IOException("Invalid source: " + uri);
                        }
                        inputStream = getContentResolver().openInputStream(uri);
                        outputStream = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // Copies in 1024-byte chunks until read returns -1; the success toast and
                        // re-list run only after the whole copy.
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        Toast.makeText(this, "success", Toast.LENGTH_SHORT).show();
                        showFileList();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                break;
        }
    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    public void showPopButtons(boolean isShowTopBtn) {
        // Removing the pending message first restarts the 2000 ms hide timer on every call.
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(isShowTopBtn ? View.VISIBLE : View.GONE);
        iv_home.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    public void scrollTop() {
        lv_folder.post(new Runnable() {

            @Override
            public void run() {
                // post waits until the list has laid out, so scrolling also works right after a
                // refresh.
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    /**
     * Does nothing for a null name or a negative index.
     */
    public void scrollToFile(String fileName) {
        if (fileName != null) {
            int index = getFileIndex(fileName);
            if (index >= 0) {
                lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
            }
        }
    }

    public void scrollToItem(int index) {
        if (index >= 0) {
            lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
        }
    }

    /**
     * Returns the position of the first matching name; an empty list gives -1, and if no name
     * matches the result is the last position.
     */
    private int getFileIndex(String fileName) {
        int index = -1;
        for (AbsFile file : fileList) {
            index++;
            if (file.getFileName().equals(fileName)) {
                break;
            }
        }
        return index;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one folder level or leaves the list for the chooser; only on the chooser
        // does it reach the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (openUpperDirectory()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 加载可见范围内的图片缩略图
     */
    protected void loadImages(int imgStart, int imgEnd) {
        // The end bound is inclusive, so with firstVisibleItem 3 and 5 visible rows i runs 3
        // through 8; positions outside fileList are skipped.
        for (int i = imgStart; i <= imgEnd; i++) {
            if (i < 0 || i >= fileList.size()) {
                continue;
            }
            AbsFile file = fileList.get(i);

            int fileExtension = FileUtil.getFileExtension(file);
            // Only files with one of these extension codes from FileUtil get a thumbnail request.
            if (fileExtension == 11 || fileExtension == 59 || fileExtension == 58 || fileExtension == 60 || fileExtension == 61) {

                RequestImageEntity requestImageEntity = new RequestImageEntity();
                requestImageEntity.server = file.getAttachedServer();
                requestImageEntity.path = file.getFullPath();

                // Only rows whose ImageView carries this entity's identifier as a tag are on
                // screen; the others are skipped.
                ImageView imageView = (ImageView) lv_folder.findViewWithTag(requestImageEntity.getIdentifier());
                if (imageView != null) {
                    requestImageEntity.imageView = imageView;
                    // Requested size is twice 40 dp converted to pixels, in each dimension.
                    requestImageEntity.reqHeight = DensityUtil.dip2px(this, 40) * 2;
                    requestImageEntity.reqWidth = DensityUtil.dip2px(this, 40) * 2;
                    requestImageEntity.loadingResId = R.drawable.loading_small;
                    ImageLoader.getInstance().bindBitmap(requestImageEntity);
                }
            }
        }
    }

    /**
     * Keeps only the part after the last separator of the URI's last path segment, and returns
     * null when the URI has no path segment.
     */
    String getURIName(Uri uri) {
        String segment = uri.getLastPathSegment();
        return segment == null ? null : new File(segment).getName();
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        // The trailing separator keeps a neighbour folder with a longer name from matching: base
        // "/x/out/" does not prefix "/x/out2/f".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
