/*
 * Lets the user pick a local folder on internal storage or an SD card as the download target, then
 * finishes with a result code. A root screen offers the storage volumes; choosing one swaps it for
 * a folder list built from the server's listing of the selected root plus the relative path held
 * in dirs. Listing runs either directly on the calling thread (showFileList) or on a worker thread
 * that hands the array back through mHandler. Back, up and home actions all edit dirs and switch
 * the root and file layouts together with the create-folder icon. Confirming saves the chosen
 * path, checks network policy and finishes.
 */
package cn.fentelin.udrive.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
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
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.NetworkUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityDownloadDir extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ActivityDownloadDir";

    public static final String KEY_PATH = "KEY_PATH";
    public static final String KEY_IS_INTERNAL = "KEY_IS_INTERNAL";
    public static final int RESULT_DOWNLOAD_PATH = 1001;// 打开下载目录
    /**
     * Result code passed to setResult by download(); the chosen folder itself is stored through
     * setDownloadDir, not in a result Intent.
     */
    public static final int RESULT_DODWNLOAD = 699;
    // 隐藏按钮时间间隔
    private static final int HIDE_BUTTON_DELAY = 2000;

    /**
     * Message sent with a delay by showPopButtons; when it fires, the floating top and home
     * buttons are hidden.
     */
    private static final int HIDE_POP_BUTTONS = 9898;
    /**
     * Message sent after the worker thread's listing has been copied into fileList, so the adapter
     * refresh sees the new entries.
     */
    private static final int SHOW_FILE_LIST = 3000;

    MyLocalHostServer mServer;
    private TextView tv_dir;
    private HorizontalScrollView hs_dir;
    private ImageView iv_top, iv_home, mIvCreate, iv_back;
    private ListView lv_folder;
    private Button btn_cancel, btn_download;
    private AdapterLocalFolder adapterLocalFolder;//文件夹界面适配器

    private LinearLayout layout_root;
    private RelativeLayout layout_files;
    private LinearLayout ll_internal_storage, ll_sdcard;
    /**
     * True when the SD card root is not writable; it is set on the background thread started by
     * initSDlimit.
     */
    private Boolean write_limited = false;
    /**
     * Path, relative to the SD root, of the app's external files folder; back navigation treats
     * any dirs whose text is no longer than this as the top of the SD card.
     */
    private String write_limited_path;

    /**
     * Same list instance the adapter holds; fillInFileArray clears and refills it in place so the
     * adapter sees the changes.
     */
    private List<AbsFile> fileList = new ArrayList<AbsFile>();
    /**
     * Re-armed on every adapter data change so the first onScroll that reports visible rows loads
     * their thumbnails once without waiting for the list to go idle.
     */
    private boolean firstScrollFlag = true;

    /**
     * Path relative to the selected storage root; an empty path means the top of that volume.
     */
    private SmartPath dirs = new SmartPath();

    /**
     * Chooses which root getLocalServerPath and the download button prefix to dirs.
     */
    private boolean isInternalStorage = true;
    private File sdcardFile;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_POP_BUTTONS:
                    hidePopButtons();
                    break;
                case SHOW_FILE_LIST:
                    adapterLocalFolder.notifyDataSetChanged();
                    lv_folder.setSelection(0);
                    showPopButtons(false);
                    showDir();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_dir);
        mServer = MyLocalHostServer.getInstance();

        // Starts from the configured download folder and splits it into a storage root and a
        // relative path, e.g. a folder under the internal root sets internal storage and keeps
        // only the part after that root in dirs. A folder under neither root leaves dirs empty and
        // internal storage selected.
        SmartPath downloadPaths = mServer.getDownloadFolders();
        if (downloadPaths != null) {
            if (downloadPaths.startsWith(MyLocalHostServer.getInstance().getInternalRootDir())) {
                isInternalStorage = true;
                dirs = downloadPaths.trimStart(MyLocalHostServer.getInstance().getInternalRootDir());
            } else if (MyLocalHostServer.getInstance().isHasSdcard()) {
                if (downloadPaths.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir())) {
                    isInternalStorage = false;
                    dirs = downloadPaths.trimStart(MyLocalHostServer.getInstance().getSdcardRootDir());
                }
            }
        }
        // The writability probe only runs when an SD card is present; otherwise write_limited
        // stays false.
        if(MyLocalHostServer.getInstance().isHasSdcard()){
            initSDlimit();
        }

        // initActionBar assigns mIvCreate, which initView then uses, so this order must be kept.
        initActionBar();
        initView();

        // A non-empty relative path opens straight into the file list; otherwise the storage
        // chooser is shown.
        if (dirs.namePath().length() > 0) {
            layout_root.setVisibility(View.GONE);
            layout_files.setVisibility(View.VISIBLE);
            mIvCreate.setVisibility(View.VISIBLE);
        } else {
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
            mIvCreate.setVisibility(View.GONE);
        }

        showFileList_Thread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Probes the SD root off the main thread; the File is kept in sdcardFile for the SD card click
     * handler.
     */
    private void initSDlimit() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                sdcardFile = new File(mServer.getSdcardRootDir().namePath());
                write_limited = !sdcardFile.canWrite();
            }
        }).start();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_download_dir, new LinearLayout(this), false);
            mIvCreate = (ImageView) customView.findViewById(R.id.iv_create);
            iv_back = (ImageView) customView.findViewById(R.id.iv_action);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);

            iv_back.setOnClickListener(new View.OnClickListener() {// 返回按钮
                @Override
                public void onClick(View v) {
                    // 如果不是内置空间，则判断是否有权限写
                    if (write_limited && write_limited_path != null && dirs.namePath().length() <= write_limited_path.length()) {
                        if (layout_root.getVisibility() == View.VISIBLE) { // 根目录
                            finish();
                            return;
                        }
                        layout_root.setVisibility(View.VISIBLE);
                        layout_files.setVisibility(View.GONE);
                        mIvCreate.setVisibility(View.GONE);
                        dirs.clear();
                    } else {
                        // openUpperDirectory returns false only while the storage chooser is
                        // visible, which closes the screen.
                        if (!openUpperDirectory()) {
                            finish();
                        }
                    }
                }
            });

            // Creates a folder with the typed name inside the directory currently shown; on
            // success the list is reloaded so the new folder appears.
            mIvCreate.setOnClickListener(v -> {   //创建文件夹
                new DialogEditText.Builder(this, R.style.customizedEditTextDialog)
                        .setTitle(R.string.create_folder)
                        .hideSubTitle()
                        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new DialogEditText.ConfirmCallback() {
                            @Override
                            public void confirm(CharSequence text) {
                                mServer.createFolder(getLocalServerPath(), text.toString(), new CreateFolderCallback() {

                                    @Override
                                    public void onSuccess(SmartPath response) {
                                        showFileList();
                                        Toast.makeText(ActivityDownloadDir.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFolderExists(SmartPath path) {
                                        Toast.makeText(ActivityDownloadDir.this, R.string.create_folder_exists, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailed(SmartPath path) {
                                        Toast.makeText(ActivityDownloadDir.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).show();
            });

        }
    }

    private void initView() {
        layout_root = (LinearLayout) findViewById(R.id.layout_root);
        ll_internal_storage = (LinearLayout) findViewById(R.id.ll_internal_storage);// 内部存储空间
        ll_sdcard = (LinearLayout) findViewById(R.id.ll_sdcard);// 外部存储空间
        ll_internal_storage.setOnClickListener(this);
        ll_sdcard.setOnClickListener(this);

        // Without an SD card only the internal storage entry is offered.
        if (!mServer.isHasSdcard()) {
            ll_sdcard.setVisibility(View.GONE);
        }
        layout_files = (RelativeLayout) findViewById(R.id.layout_files);
        layout_files.setVisibility(View.GONE);
        mIvCreate.setVisibility(View.GONE);

        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_home = (ImageView) findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);

        lv_folder = (ListView) findViewById(R.id.lv_download_dir);
        // Every data change re-arms firstScrollFlag so thumbnails for the newly visible rows are
        // requested on the next onScroll.
        adapterLocalFolder = new AdapterLocalFolder(this, fileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_folder.setAdapter(adapterLocalFolder);
        lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Last visible range reported by onScroll, reused when scrolling stops.
            int imgStart, imgEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The top button appears only when the first visible row is not row 0; the
                    // home button always appears.
                    showPopButtons(view.getFirstVisiblePosition() > 0);
                    loadImages(imgStart, imgEnd);
                } else {
                    hidePopButtons();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                imgStart = firstVisibleItem;
                // imgEnd is one past the last visible row, e.g. first row 3 with 8 visible gives 3
                // and 11; loadImages treats the end as inclusive and skips indexes outside the
                // list.
                imgEnd = imgStart + visibleItemCount;
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());


        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_download = (Button) findViewById(R.id.btn_download);
        btn_cancel.setOnClickListener(this);
        btn_download.setOnClickListener(this);

        hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
    }

    /**
     * 显示目录
     */
    private void showDir() {
        tv_dir.setText(dirs.namePath());
        // Posted so the scroll happens after the new text is laid out, keeping the deepest folder
        // name in view.
        hs_dir.post(new Runnable() {
            @Override
            public void run() {
                hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Builds the absolute path of the current folder: the selected storage root followed by dirs.
     */
    final SmartPath getLocalServerPath() {
        SmartPath serverPath;
        if (isInternalStorage) {
            serverPath = mServer.getInternalRootDir().copy();
        } else {
            serverPath = mServer.getSdcardRootDir().copy();
        }
        serverPath.appendSelf(dirs);
        return serverPath;
    }

    /**
     * 显示文件列表
     */
    public void showFileList() {
        SmartPath serverPath = getLocalServerPath();
        AbsFile[] fs = mServer.listFiles(serverPath, null);
        fillInFileArray(fs);
        adapterLocalFolder.notifyDataSetChanged();
        lv_folder.setSelection(0);
        showPopButtons(false);
        showDir();
    }

    /**
     * 开启自动线程显示文件列表
     */
    public void showFileList_Thread() {
        new Thread(new Runnable() {
            public void run() {
                SmartPath serverPath = getLocalServerPath();
                AbsFile[] fs = mServer.listFiles(serverPath, null);
                mHandler.post(() -> {
                    fillInFileArray(fs);
                    mHandler.sendEmptyMessage(SHOW_FILE_LIST);
                });
            }
        }).start();
    }

    /**
     * 打开文件夹
     *
     * @param folder
     */
    public void openFolder(AbsFile folder) {
        // Adds the folder's name and id as the last segment of dirs before reloading.
        dirs.appendSelf(folder.getFileName(), folder.getFileId(), false);
        showFileList();
        lv_folder.setSelection(0);
        showPopButtons(false);
    }

    /**
     * 打开父文件夹
     *
     * @return 是否成功
     */
    public boolean openUpperDirectory() {
        if (layout_root.getVisibility() == View.VISIBLE) {
            return false;
        }

        if (dirs.getDepth() > 0) {
            Pair<String, String> pair = dirs.removeLast();
            showFileList();
            int pos = getFileIndex(pair.first);
            scrollToItem(pos);
            showPopButtons(pos > 0);
        } else {
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
            mIvCreate.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Rebuilds fileList from the listing, dropping unreadable entries and the entry whose full
     * path is "/homes", then sorts with FileSorter.
     */
    private void fillInFileArray(AbsFile[] fs) {
        fileList.clear();
        for (int i = 0; i < fs.length; i++) {
            if (!fs[i].isReadable()) {
                continue;
            }
            if ("/homes".equals(fs[i].getFullPath().nameString())) continue;
            fileList.add(fs[i]);

        }
        Collections.sort(fileList, new FileSorter());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_internal_storage:
                // Opening a volume shows the file view and reloads from its root plus whatever
                // dirs currently holds.
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                mIvCreate.setVisibility(View.VISIBLE);
                isInternalStorage = true;
                showFileList();
                break;
            case R.id.ll_sdcard:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                mIvCreate.setVisibility(View.VISIBLE);
                isInternalStorage = false;

                // When the SD root is not writable, browsing is confined to the app's external
                // files folder: the part of its path after the server root's text becomes both
                // dirs and write_limited_path.
                if (write_limited) {
                    // On Android 7.0 and later this also launches the volume access request; the
                    // listing below does not wait for its answer.
                    if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N){
                        check_sd_p();
                    }
                    String sd_root = getExternalFilesDir(null).getPath();
                    String sd_child = sd_root.substring(sd_root.indexOf(mServer.getRootDir().namePath()) + mServer.getRootDir().namePath().length());
                    SmartPath path = new SmartPath(sd_child, sd_child, true);
                    write_limited_path = sd_child;
                    dirs.clear();
                    dirs = path;
                } else {
                    sdcardFile.delete();
                }
                showFileList();
                break;
            case R.id.iv_top:// 置顶
                scrollTop();
                break;
            case R.id.iv_home_dir:// 根目录
                layout_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                mIvCreate.setVisibility(View.GONE);
                dirs.clear();
                break;
            case R.id.btn_cancel:// 取消
                finish();
                break;
            case R.id.btn_download:// 下载
                // Builds the same path as getLocalServerPath and refuses to save it unless the
                // folder is writable.
                SmartPath serverPath;
                if (isInternalStorage) {
                    serverPath = mServer.getInternalRootDir().copy();
                } else {
                    serverPath = mServer.getSdcardRootDir().copy();
                }
                serverPath.appendSelf(dirs);
                File f = new File(serverPath.namePath());
                if (!f.canWrite()) {
                    Toast.makeText(this, R.string.write_permission_denied_local, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The folder is saved before the network checks, so it stays saved even when the
                // download is then refused.
                MyLocalHostServer.getInstance().setDownloadDir(serverPath.namePath());
                ServerContainer.getInstance().save(this);
                if (!NetworkUtil.networkAvailable()) {
                    Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                // When transfers are not allowed on the current network, the dialog lets the user
                // turn off the Wi-Fi-only setting and proceed; otherwise the screen stays open.
                if (!NetworkUtil.shouldAllowTransmit()) {
                    new DialogAlert.Builder(this, R.style.customizedEditTextDialog)
                            .setTitle(R.string.network_wifi_unavailable)
                            .showSubTitle(R.string.network_allow_none_wifi)
                            .setConfirmCallback(new DialogAlert.ConfirmCallback() {

                                @Override
                                public void confirm() {
                                    Configurations.setWifiOnly(false, ActivityDownloadDir.this);
                                    download();
                                }
                            }).show();
                } else {
                    download();
                }
                break;
            default:
                break;
        }
    }

    private void download() {
        setResult(RESULT_DODWNLOAD);
        finish();
    }

    /**
     * Asks for access to the whole SD card volume; createAccessIntent(null) requests the volume's
     * root directory.
     */
    private void check_sd_p(){
        StorageManager sm = getSystemService(StorageManager.class);
        StorageVolume volume = sm.getStorageVolume(new File(MyLocalHostServer.getInstance().getSdcardRootDir().namePath()));
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivity(volume.createAccessIntent(null));

    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    /**
     * Cancels any pending hide and schedules a new one, so the buttons vanish 2000 ms after the
     * last call.
     */
    public void showPopButtons(boolean hasTop) {
        mHandler.removeMessages(HIDE_POP_BUTTONS);

        iv_top.setVisibility(hasTop ? View.VISIBLE : View.GONE);
        iv_home.setVisibility(View.VISIBLE);

        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    public void scrollTop() {
        // Posted so the scroll runs after pending layout of the list.
        lv_folder.post(new Runnable() {
            @Override
            public void run() {
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    /**
     * Does nothing for a null name or one not in fileList.
     */
    public void scrollToFile(String filename) {
        if (filename == null) {
            return;
        }
        int p = getFileIndex(filename);
        if (p >= 0) {
            lv_folder.smoothScrollToPositionFromTop(p, 0, 10);
        }
    }

    public void scrollToItem(int position) {
        if (position >= 0) {
            lv_folder.smoothScrollToPositionFromTop(position, 0, 10);
        }
    }

    /**
     * Linear search by file name; returns the first matching index or -1.
     */
    private int getFileIndex(String filename) {
        int idx = -1;
        for (AbsFile f : fileList) {
            idx++;
            if (f.getFileName().equals(filename)) {
                return idx;
            }
        }
        return -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back icon, but only while the file view is shown; if nothing here handles
        // the key, the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 如果不是内置空间，则判断是否有权限写
            if (layout_root.getVisibility() != View.VISIBLE && dirs != null && write_limited_path != null && write_limited && dirs.namePath().length() <= write_limited_path.length()) {
                layout_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                mIvCreate.setVisibility(View.GONE);
                dirs.clear();
                return true;
            }
            if (openUpperDirectory()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests thumbnails for rows start through end inclusive, only for the listed file type
     * codes and only where a row's ImageView tagged with the request identifier is currently in
     * the list, at twice 40 dp on each side.
     */
    protected void loadImages(int start, int end) {
        for (int i = start; i <= end; i++) {
            if (i < 0 || i >= fileList.size()) {
                continue;
            }
            AbsFile f = fileList.get(i);

            int fileType = FileUtil.getFileExtension(f);
            // 仅为图片类文件加载缩略图
            switch (fileType) {
                case 11:
                case 59:
                case 58:
                case 60:
                case 61:
                    RequestImageEntity requestImage = new RequestImageEntity();
                    requestImage.server = f.getAttachedServer();
                    requestImage.path = f.getFullPath();
                    ImageView imageView = (ImageView) lv_folder.findViewWithTag(requestImage.getIdentifier());
                    if (imageView != null) {
                        requestImage.imageView = imageView;
                        requestImage.reqHeight = DensityUtil.dip2px(this, 40) * 2;
                        requestImage.reqWidth = DensityUtil.dip2px(this, 40) * 2;
                        requestImage.loadingResId = R.drawable.loading_small;
                        ImageLoader.getInstance().bindBitmap(requestImage);
                    }
                    break;
            }
        }
    }

    /**
     * Only directories react to taps; tapping a file does nothing.
     */
    class SimpleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            AbsFile f = (AbsFile) adapter.getItem(position);
            if (f.isDirectory()) {
                openFolder(f);
            }
        }
    }
}
