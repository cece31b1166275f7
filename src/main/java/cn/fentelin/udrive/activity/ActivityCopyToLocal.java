/*
 * Lets the user pick a destination folder on internal storage or the SD card for copying the first
 * selected file, then publishes that folder to the copy-to subject. The `dir` stack holds folder
 * names relative to the chosen storage root; together with `isInternalStorage` it is the
 * navigation state. `getLocalServerPath`, `showFileList` and `showDir` all read this state, and
 * the navigation and click handlers change it. A root view offering the two storages and a file
 * view showing folder contents take turns being visible. Floating top and home buttons appear
 * after each list change or scroll stop and hide themselves after a delay.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterCopyToFolder;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ActivityCopyToLocal extends BaseActivity implements OnClickListener {
    public static final int RESULT_COPY_TO_PATH = 100001;
    private static final int HIDE_POP_BUTTONS = 9898;
    private static final int HIDE_BUTTON_DELAY = 2000;

    /**
     * Shared local server used for listing, creating folders and resolving the two storage roots;
     * set in `initServer` before `initViews` reads it.
     */
    MyLocalHostServer mServer;
    private RelativeLayout layout_files;
    private LinearLayout layout_root, ll_internal_storage, ll_sdcard;
    private TextView tv_dir;
    private ListView lv_folder;
    private AdapterCopyToFolder adapterCopyToFolder;
    private ImageView iv_top, iv_home, iv_back;
    private Button btn_cancel, btn_copy_to;
    /**
     * The same list instance is handed to the adapter in `initViews`, so it is refilled in place
     * rather than replaced.
     */
    private List<AbsFile> fileList = new ArrayList<>();
    private Stack<String> dir;// 记录目录路径
    private boolean isInternalStorage = true;
    private HorizontalScrollView hs_dir;
    private AbsFile fileToCopy;
    /**
     * Set to true again on every adapter refresh, so the first scroll callback with visible rows
     * loads thumbnails without waiting for the list to go idle.
     */
    boolean firstScrollFlag = true;

    /**
     * Delivers the delayed hide request queued by `showPopButtons`.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_POP_BUTTONS:
                    hidePopButtons();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_copy_local_file);
        // The file to copy comes from the first selected file; `initServer` needs it, so this must
        // run before that call.
        fileToCopy = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);

        initServer();
        initActionBar();
        initViews();
        // Skips the storage chooser and opens straight into the folder that `initServer` derived
        // from the file's location.
        layout_root.setVisibility(View.GONE);
        layout_files.setVisibility(View.VISIBLE);
        showFileList();
    }

    /**
     * Builds the custom action bar with a back icon and a create-folder icon; without an action
     * bar neither is wired.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_move_copy,
                new LinearLayout(this), false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(actionBarView);
        TextView tv_title = (TextView) actionBarView.findViewById(R.id.tv_title);
        tv_title.setText(R.string.copy_to_title);
        iv_back = (ImageView) actionBarView.findViewById(R.id.iv_action);
        iv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks up one level, or returns to the storage chooser when already at a storage
                // root.
                openUpperDirectory();
            }
        });
        View iv_create = actionBarView.findViewById(R.id.iv_create);
        iv_create.setOnClickListener((v) -> new DialogEditText.Builder(ActivityCopyToLocal.this, R.style.customizedEditTextDialog)
                .setTitle(R.string.create_folder).hideSubTitle().setWidth(ViewGroup.LayoutParams.WRAP_CONTENT).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setHintRes(R.string.type_in_folder_name).setConfirmCallback(new DialogEditText.ConfirmCallback() {
                    @Override
                    public void confirm(CharSequence satisfiedText) {
                        // The new folder is created inside the folder currently shown, and the
                        // list is reloaded only when `createFolder` returns a non-null pair.
                        SmartPath localServerPath = getLocalServerPath();
                        android.util.Pair<String, String> success = mServer.createFolder(localServerPath, satisfiedText.toString(), null);
                        if (success != null) {
                            showFileList();
                            Toast.makeText(ActivityCopyToLocal.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(ActivityCopyToLocal.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
                    }
                }).show());
    }

    /**
     * Looks up the views and attaches listeners; the SD card entry is hidden when the server
     * reports no card.
     */
    private void initViews() {
        layout_root = (LinearLayout) findViewById(R.id.layout_root);
        ll_internal_storage = (LinearLayout) findViewById(R.id.ll_internal_storage);
        ll_sdcard = (LinearLayout) findViewById(R.id.ll_sdcard);
        ll_internal_storage.setOnClickListener(this);
        ll_sdcard.setOnClickListener(this);
        if (!mServer.isHasSdcard())
        {
            ll_sdcard.setVisibility(View.GONE);
        }

        layout_files = (RelativeLayout) findViewById(R.id.layout_files);
        layout_files.setVisibility(View.GONE);
        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_home = (ImageView) findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);
        lv_folder = (ListView) findViewById(R.id.lv_folders);
        // Overriding `notifyDataSetChanged` ties the first-scroll thumbnail load to every list
        // refresh.
        adapterCopyToFolder = new AdapterCopyToFolder(this, fileList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_folder.setAdapter(adapterCopyToFolder);

        lv_folder.setOnScrollListener(new OnScrollListener() {
            // Last visible row range reported by `onScroll`, reused when scrolling stops.
            int imgStart, imgEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        // The top button is offered only when the list has scrolled past its first
                        // row.
                        showPopButtons(view.getFirstVisiblePosition() > 0);
                        loadImages(imgStart, imgEnd);
                        break;
                    default:
                        // Any scroll movement hides the floating buttons until the list settles.
                        hidePopButtons();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                imgStart = firstVisibleItem;
                // End of the range is first plus count, one past the last visible row;
                // `loadImages` skips indexes outside the list.
                imgEnd = firstVisibleItem + visibleItemCount;
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());

        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_copy_to = (Button) findViewById(R.id.btn_copy);
        btn_copy_to.setOnClickListener(this);

        hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
    }

    /**
     * Converts the source file's folder into storage root plus relative name stack. Example: root
     * "/storage/emulated/0" and folder "/storage/emulated/0/DCIM/Camera" leave "/DCIM/Camera",
     * which splits into "", "DCIM", "Camera"; empty parts are skipped, so the stack holds DCIM
     * then Camera.
     */
    private void initServer() {
        mServer = MyLocalHostServer.getInstance();
        dir = new Stack<String>();
        String selectedPathStr = fileToCopy.getFolder().namePath();
        String internalStoragePathStr = mServer.getInternalRootDir().namePath();
        if (selectedPathStr.startsWith(internalStoragePathStr)) {
            isInternalStorage = true;
            dir.clear();
            String[] paths = selectedPathStr.replaceFirst(internalStoragePathStr, "").split(File.separator);
            for (String p : paths) {
                if (!TextUtils.isEmpty(p)) {
                    dir.push(p);
                }
            }
        } else if (mServer.isHasSdcard() && selectedPathStr.startsWith(mServer.getSdcardRootDir().namePath())) {
            isInternalStorage = false;
            dir.clear();
            String[] paths = selectedPathStr.replaceFirst(mServer.getSdcardRootDir().namePath(), "").split(File.separator);
            for (String p : paths) {
                if (!TextUtils.isEmpty(p)) {
                    dir.push(p);
                }
            }
        }
    }

    /**
     * Shows only the path relative to the storage root, built from the stack in push order, oldest
     * at the start.
     */
    private void showDir() {
        SmartPath smartPath = new SmartPath();
        Iterator<String> iterator = dir.iterator();
        while (iterator.hasNext()) {
            String p = iterator.next();
            smartPath.appendSelf(p, p, false);
        }
        tv_dir.setText(smartPath.namePath());
        // Posting defers the scroll until the new text has been laid out, so the deepest folder
        // name ends up in view.
        hs_dir.post(new Runnable() {

            @Override
            public void run() {
                hs_dir.fullScroll(ScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Resolves the current folder by appending each stack entry, bottom first, to the chosen
     * storage root; a stack of DCIM, Camera yields root/DCIM/Camera.
     */
    final SmartPath getLocalServerPath() {
        SmartPath path = null;
        if (isInternalStorage)
            path = mServer.getInternalRootDir();
        else
            path = mServer.getSdcardRootDir();
        Iterator<String> iterator = dir.iterator();

        while (iterator.hasNext()) {
            String p = iterator.next();
            path.appendSelf(p, p, false);
        }
        return path;
    }

    /**
     * Reloads the current folder from the server, refreshes the adapter, jumps to the top and
     * updates the path label.
     */
    public void showFileList() {
        AbsFile[] files = mServer.listFiles(getLocalServerPath(), null);
        fillInFileArray(files);
        adapterCopyToFolder.notifyDataSetChanged();
        lv_folder.setSelection(0);
        showPopButtons(false);
        showDir();
    }

    /**
     * Pushes the folder name before reloading, so `getLocalServerPath` already points into it.
     */
    public void openFolder(AbsFile file) {
        dir.push(file.getFileName());
        showFileList();
        lv_folder.setSelection(0);
        showPopButtons(false);
    }

    /**
     * Returns false only while the storage chooser is visible, letting the back key fall through
     * to the default handling.
     */
    public boolean openUpperDirectory() {
        if (layout_root.getVisibility() == View.VISIBLE)
            return false;

        if (!dir.isEmpty()) {
            // After moving up, the list scrolls back to the folder just left, and the top button
            // appears if that folder is not the first row.
            String currentDirName = dir.pop();
            showFileList();
            int position = getFileIndex(currentDirName);
            scrollToItem(position);
            showPopButtons(position > 0);
        } else {
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
            iv_back.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Keeps only readable entries and sorts them with `FileSorter`, refilling the list shared with
     * the adapter.
     */
    private void fillInFileArray(AbsFile[] files) {
        fileList.clear();
        for (int i = 0; i < files.length; i++)
            if (files[i].isReadable())
                fileList.add(files[i]);

        Collections.sort(fileList, new FileSorter());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_top:
                scrollTop();
                break;
            // Going home clears the stack, so the next storage chosen opens at its root.
            case R.id.iv_home_dir:
                layout_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                iv_back.setVisibility(View.GONE);
                dir.clear();
                break;
            // Both storage entries switch to the file view and list that storage using whatever is
            // on the stack, which is empty after going home.
            case R.id.ll_internal_storage:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                iv_back.setVisibility(View.VISIBLE);
                isInternalStorage = true;
                showFileList();
                break;
            case R.id.ll_sdcard:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                iv_back.setVisibility(View.VISIBLE);
                isInternalStorage = false;
                showFileList();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            // Copying into the folder the file already sits in is refused with a message and the
            // screen stays open.
            case R.id.btn_copy:
                SmartPath dir = getLocalServerPath();
                if (fileToCopy.getFolder().equals(dir)) {
                    Toast.makeText(this, R.string.same_folder, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The activity finishes first, then the chosen path is set on the copy-to subject
                // and its observers are notified.
                finish();
                MySubjects.getInstance().getCopyToSubject().setPath(dir);
                MySubjects.getInstance().getCopyToSubject().Notify();
                break;
        }

    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    /**
     * Removing pending hide messages restarts the timer, so the buttons stay visible for the full
     * delay after the latest call.
     */
    public void showPopButtons(boolean displayTop) {
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(displayTop ? View.VISIBLE : View.GONE);
        iv_home.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    /**
     * Posted so the scroll runs after any pending list layout.
     */
    public void scrollTop() {
        lv_folder.post(new Runnable() {
            @Override
            public void run() {
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);

            }
        });
    }

    /**
     * Does nothing for a null name or a negative index.
     */
    public void scrollToFile(String fn) {
        if (fn != null) {
            int position = getFileIndex(fn);
            if (position >= 0) {
                lv_folder.smoothScrollToPositionFromTop(position, 0, 10);
            }
        }
    }

    public void scrollToItem(int position) {
        if (position >= 0) {
            lv_folder.smoothScrollToPositionFromTop(position, 0, 10);
        }
    }

    /**
     * Returns the index of the first entry whose name matches, counting from zero, and -1 for an
     * empty list; for names a, b, c and "b" it returns 1.
     */
    private int getFileIndex(String fn) {
        int position = -1;
        for (AbsFile f : fileList) {
            position++;
            if (f.getFileName().equals(fn)) {
                break;
            }
        }
        return position;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks up one folder while browsing and only leaves the screen from the storage
        // chooser.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (openUpperDirectory())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens only directories; taps on files are ignored.
     */
    class SimpleItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            AbsFile f = (AbsFile) arg0.getAdapter().getItem(position);
            if (f.isDirectory()) {
                boolean canOpen = true;
                List<AbsFile> selectedFiles = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
                for (int i = 0; i < selectedFiles.size(); i++) {
                    AbsFile selectedFile = selectedFiles.get(i);
                    // A folder that is itself among the selected files cannot be entered, which
                    // keeps a folder from being copied into itself.
                    if (f.getFullPath().equals(selectedFile.getFullPath())) {
                        canOpen = false;
                        Toast.makeText(ActivityCopyToLocal.this, R.string.cannot_copy_into_self, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                if (canOpen)
                    openFolder(f);
                return;
            }
        }
    }

    /**
     * Requests thumbnails for rows from start to end inclusive, skipping indexes outside the list.
     */
    protected void loadImages(int imgStart, int imgEnd) {
        for (int i = imgStart; i <= imgEnd; i++) {
            if ((i < 0) || (i >= fileList.size()))
                continue;
            AbsFile f = fileList.get(i);
            int fe = FileUtil.getFileExtension(f);
            // only these file types have thumbnails to load
            if ((fe == 11)
                    || (fe == 59)
                    || (fe == 58) || (fe == 60)
                    || (fe == 61)) {
                RequestImageEntity requestImageEntity = new RequestImageEntity();
                requestImageEntity.server = f.getAttachedServer();
                requestImageEntity.path = f.getFullPath();
                // Only rows whose image view is currently attached with a matching tag get a
                // request, so rows scrolled out of view cost nothing.
                ImageView imageViewByTag = (ImageView) lv_folder.findViewWithTag(requestImageEntity.getIdentifier());
                if (imageViewByTag != null) {
                    requestImageEntity.imageView = imageViewByTag;
                    // The requested size is twice the pixel value of 40 dp on both sides.
                    requestImageEntity.reqWidth = requestImageEntity.reqHeight = 2 * DensityUtil.dip2px(this, 40);
                    requestImageEntity.loadingResId = R.drawable.loading_small;
                    ImageLoader.getInstance().bindBitmap(requestImageEntity);
                }
            }
        }
    }
}
