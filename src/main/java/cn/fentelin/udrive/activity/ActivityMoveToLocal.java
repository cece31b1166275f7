/*
 * Lets the user choose a folder on internal storage or the SD card as the destination for the
 * first selected file, browsing local folders through MyLocalHostServer. The current location is
 * two pieces of shared state: isInternalStorage picks the storage root and dirs holds the path
 * below it. getLocalServerPath joins them, and showFileList lists that folder, keeps readable
 * entries, sorts them and refreshes the adapter and path label. The screen switches between a
 * storage chooser panel and a file list panel; the back key and back icon climb through
 * openUpperDirectory until the chooser shows. Confirming publishes the chosen path through the
 * move-to subject and closes the screen.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import cn.fentelin.udrive.adapter.AdapterMoveToFolder;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityMoveToLocal extends BaseActivity implements View.OnClickListener {

    public static final int RESULT_MOVE_TO_PATH = 1001;

    /**
     * Set in initServer, which onCreate calls before initViews because initViews already asks it
     * whether an SD card exists.
     */
    MyLocalHostServer mServer;

    private HorizontalScrollView hs_dir;
    private TextView tv_dir;
    private ImageView iv_top, iv_home, iv_back;

    private RelativeLayout layout_files;
    private ListView lv_folder;

    private Button btn_cancel, btn_move_to;

    private AdapterMoveToFolder adapterMoveToFolder;

    /**
     * First entry of the shared selection; its folder decides the starting storage and path, and
     * confirming is refused when the destination equals that folder.
     */
    private AbsFile fileToMove;

    /**
     * Shared with the adapter and refilled in place by fillInFileArray, so the adapter sees each
     * new listing after notifyDataSetChanged.
     */
    private List<AbsFile> fileList = new ArrayList<AbsFile>();

    /**
     * Path relative to the chosen storage root; depth 0 means the root itself, and it is empty
     * whenever the chooser panel is visible.
     */
    private SmartPath dirs;

    private LinearLayout layout_root;
    private LinearLayout ll_internal_storage, ll_sdcard;
    private boolean isInternalStorage = true;

    private static final int HIDE_BUTTON_DELAY = 2000;

    private static final int HIDE_POP_BUTTONS = 9898;

    /**
     * Runs delayed HIDE_POP_BUTTONS messages on the looper of the thread that creates the
     * activity, so hiding the floating buttons touches views on that thread.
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
        setContentView(R.layout.activity_move_local_file);

        // Assumes the selection holds at least one file, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        fileToMove = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
        initServer();
        initActionBar();
        initViews();

        // initViews hides the file panel, so this reverses it to open straight into the starting
        // folder.
        layout_root.setVisibility(View.GONE);
        layout_files.setVisibility(View.VISIBLE);
        showFileList();
    }

    private void initActionBar() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View actionBarView = LayoutInflater.from(this).inflate(
                    R.layout.action_bar_move_copy, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);

            iv_back = (ImageView) actionBarView.findViewById(R.id.iv_action);// 返回上一层按钮
            iv_back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUpperDirectory();
                }

            });

            View iv_create = actionBarView.findViewById(R.id.iv_create);// 创建文件夹
            iv_create.setOnClickListener(view -> {
                new DialogEditText.Builder(ActivityMoveToLocal.this, R.style.customizedEditTextDialog)
                        .setTitle(R.string.create_folder).hideSubTitle().setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new DialogEditText.ConfirmCallback() {

                            @Override
                            public void confirm(CharSequence text) {
                                // Creates the folder inside the folder currently shown; a null
                                // pair counts as failure, and on success the listing is reloaded
                                // so the new folder appears.
                                android.util.Pair<String, String> file = mServer.createFolder(getLocalServerPath(), text.toString(), null);
                                if (file != null) {
                                    showFileList();
                                    Toast.makeText(ActivityMoveToLocal.this,
                                            R.string.create_folder_success, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(ActivityMoveToLocal.this,
                                            R.string.create_folder_failed, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }).show();
            });
        }
    }

    private void initViews() {
        layout_root = (LinearLayout) findViewById(R.id.layout_root);
        ll_internal_storage = (LinearLayout) findViewById(R.id.ll_internal_storage);
        ll_sdcard = (LinearLayout) findViewById(R.id.ll_sdcard);
        ll_internal_storage.setOnClickListener(this);
        ll_sdcard.setOnClickListener(this);

        // Without an SD card the chooser offers internal storage only.
        if (!mServer.isHasSdcard()) {
            ll_sdcard.setVisibility(View.GONE);
        }

        layout_files = (RelativeLayout) findViewById(R.id.layout_files);
        layout_files.setVisibility(View.GONE);

        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_home = (ImageView) findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);

        lv_folder = (ListView) findViewById(R.id.lv_folders);
        // Every refresh sets firstScrollFlag again, so the next onScroll that reports visible rows
        // loads thumbnails once without waiting for a scroll to stop.
        adapterMoveToFolder = new AdapterMoveToFolder(this, fileList) {

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_folder.setAdapter(adapterMoveToFolder);
        lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Latest visible window reported by onScroll, reused when scrolling stops.
            int imgStart = 0;
            int imgEnd = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The top button appears only when the list is scrolled past its first row;
                    // the home button always appears.
                    showPopButtons(view.getFirstVisiblePosition() > 0);

                    loadImages(imgStart, imgEnd);
                } else {
                    hidePopButtons();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                imgStart = firstVisibleItem;
                imgEnd = imgStart + visibleItemCount;
                if (firstScrollFlag && visibleItemCount > 0) {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());

        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_move_to = (Button) findViewById(R.id.btn_move);
        btn_move_to.setOnClickListener(this);

        hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
    }

    private void initServer() {
        mServer = MyLocalHostServer.getInstance();
        dirs = new SmartPath();
        // If the file's folder lies under a storage root, that root prefix is removed and the
        // remainder goes into dirs; for example root "/r" and folder "/r/a/b" give "/a/b". When
        // neither root matches, dirs stays empty and isInternalStorage keeps true, so listing
        // starts at the internal root.
        String peerNameDir = fileToMove.getFolder().namePath();
        String internalDir = mServer.getInternalRootDir().namePath();
        if (peerNameDir.startsWith(internalDir)) {
            isInternalStorage = true;
            dirs.clear();
            String fillPath = peerNameDir.replaceFirst(internalDir, "");
            dirs.appendSelf(fillPath, fillPath, true);
        } else if (mServer.isHasSdcard()) {
            String sdcardDir = mServer.getSdcardRootDir().namePath();
            if (peerNameDir.startsWith(sdcardDir)) {
                isInternalStorage = false;
                dirs.clear();
                String fillPath = peerNameDir.replaceFirst(mServer.getSdcardRootDir().namePath(), "");
                dirs.appendSelf(fillPath, fillPath, true);
            }
        }
    }

    private void showDir() {
        tv_dir.setText(dirs.namePath());
        // Posted so the scroll runs after the new text is laid out, keeping the deepest end of the
        // path in view.
        hs_dir.post(new Runnable() {

            @Override
            public void run() {
                hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Works on the object returned by copy() of the chosen root rather than the root itself before
     * appending dirs to it.
     */
    final SmartPath getLocalServerPath(){
        SmartPath path;
        if (isInternalStorage) {
            path = mServer.getInternalRootDir().copy();
        }else {
            path = mServer.getSdcardRootDir().copy();
        }
        path.appendSelf(dirs);
        return path;
    }

    /**
     * Resets the list to its first row and restarts the floating button timer with only the home
     * button shown.
     */
    public void showFileList() {
        AbsFile[] files = mServer.listFiles(getLocalServerPath(), null);
        fillInFileArray(files);
        adapterMoveToFolder.notifyDataSetChanged();
        lv_folder.setSelection(0);
        showPopButtons(false);
        showDir();
    }

    public void openFolder(AbsFile file) {
        // Adds the folder's name and id as a new level of dirs before listing it.
        dirs.appendSelf(file.getFileName(), file.getFileId(), false);
        showFileList();
        lv_folder.setSelection(0);
        showPopButtons(false);
    }

    /**
     * Returns false only when the chooser panel is already showing, which lets the back key fall
     * through to the default handling; every other call consumes the event.
     */
    public boolean openUpperDirectory() {
        if (layout_root.getVisibility() == View.VISIBLE) {
            return false;
        }
        boolean isShown = false;
        if (dirs.getDepth() > 0) {
            // Example: at depth 2 with last level "b", this removes "b", lists the parent, finds
            // "b" at index 3, scrolls to it and shows the top button because 3 > 0.
            String directory = dirs.removeLast().first;
            showFileList();
            int i = getFileIndex(directory);
            scrollToItem(i);
            isShown = i > 0;
            showPopButtons(isShown);
        } else {
            // At depth 0 there is no parent folder, so the chooser panel replaces the list.
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
            iv_back.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Dereferences every element and the array itself, so listFiles must return a non-null array
     * without null entries; unreadable entries are left out before FileSorter orders the rest.
     */
    private void fillInFileArray(AbsFile[] files) {
        fileList.clear();
        for (int i = 0; i < files.length; i++ ){
            if (files[i].isReadable()) {
                fileList.add(files[i]);
            }
        }
        Collections.sort(fileList, new FileSorter());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                this.finish();
                break;
            case R.id.btn_move:
                SmartPath thisPath = getLocalServerPath();
                // Moving a file into the folder it already lives in is refused with a toast and
                // the screen stays open.
                if (fileToMove.getFolder().equals(thisPath)) {
                    Toast.makeText(this, R.string.same_folder, Toast.LENGTH_SHORT).show();
                    return;
                }
                // After closing, the path is set on the move-to subject and its observers are
                // notified to carry out the move.
                this.finish();
                MySubjects.getInstance().getMoveToSubject().setPath(thisPath);
                MySubjects.getInstance().getMoveToSubject().Notify();
                break;
            case R.id.iv_top:
                scrollTop();
                break;
            case R.id.iv_home_dir:
                layout_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                iv_back.setVisibility(View.GONE);

                // Clearing dirs means the next storage choice starts at that storage's root.
                dirs.clear();
                break;
            case R.id.ll_internal_storage:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                iv_back.setVisibility(View.VISIBLE);
                isInternalStorage = true;
                // dirs is empty here (home clears it and back reaches the chooser only at depth
                // 0), so this lists the root of the chosen storage.
                showFileList();
                break;
            case R.id.ll_sdcard:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                iv_back.setVisibility(View.VISIBLE);
                isInternalStorage = false;
                showFileList();
                break;
        }
    }

    public void hidePopButtons() {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    public void showPopButtons(boolean isShowTop) {
        // Removing any pending hide message first restarts the timer, so the buttons hide
        // HIDE_BUTTON_DELAY ms after the last call.
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(isShowTop ? View.VISIBLE : View.GONE);
        iv_home.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    public void scrollTop() {
        lv_folder.post(new Runnable() {

            @Override
            public void run() {
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    /**
     * Does nothing for a null name or one not present in the current listing.
     */
    public void scrollToFile(final String fileName) {
        if (fileName == null) {
            return;
        }
        int i = getFileIndex(fileName);
        if (i < 0) {
            return;
        }
        lv_folder.smoothScrollToPositionFromTop(i, 0, 10);
    }

    public void scrollToItem(final int i) {
        if (i >= 0) {
            lv_folder.smoothScrollToPositionFromTop(i, 0, 10);
        }
    }

    /**
     * Linear search by exact name returning the first match's index in fileList, or -1 when
     * absent.
     */
    private int getFileIndex(final String fileName) {
        int i = -1;
        for (AbsFile file : fileList) {
            i++;
            if (file.getFileName().equals(fileName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key climbs one folder per press and only reaches the default handling once the
        // chooser panel is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK && openUpperDirectory()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set by each adapter refresh and cleared after the first load of thumbnails for the new
     * listing.
     */
    boolean firstScrollFlag = true;// 记录是否刚打开列表
    /**
     * Walks indexes from imgStart through imgEnd inclusive, skipping any outside fileList. A
     * request is made only when a row view tagged with the entity's identifier is found in the
     * list, so rows not currently attached get no thumbnail; the requested size is twice
     * DensityUtil's pixel value for 40.
     */
    protected void loadImages(final int imgStart, final int imgEnd) {
        for (int i = imgStart; i <= imgEnd; i++) {
            if (i < 0 || i >= fileList.size()) {
                continue;
            }
            AbsFile file = fileList.get(i);
            int fileType = FileUtil.getFileExtension(file);
            // file types that get a thumbnail
            if (fileType == 11
                    || fileType == 59
                    || fileType == 58
                    || fileType == 60
                    || fileType == 61) {
                RequestImageEntity entity = new RequestImageEntity();
                entity.server = file.getAttachedServer();
                entity.path = file.getFullPath();
                ImageView iv = (ImageView) lv_folder.findViewWithTag(entity.getIdentifier());
                if (iv != null) {
                    entity.imageView = iv;
                    entity.reqHeight = DensityUtil.dip2px(this,40)*2;
                    entity.reqWidth = DensityUtil.dip2px(this,40)*2;
                    entity.loadingResId = R.drawable.loading_small;
                    ImageLoader.getInstance().bindBitmap(entity);
                }
            }
        }
    }

    /**
     * Taps on files are ignored; a directory is entered only if its full path differs from every
     * selected file's, which stops a folder being moved into itself.
     */
    class SimpleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            AbsFile file = (AbsFile) adapterView.getAdapter().getItem(position);
            if (file.isDirectory()) {
                boolean canEnter = true;
                AbsFile dir;
                List<AbsFile> selectedFiles = MySubjects.getInstance().getSelectFileSubject()
                        .getSelectedFiles();
                for (int i = 0; i < selectedFiles.size(); i++) {
                    dir = selectedFiles.get(i);
                    if (file.getFullPath().equals(dir.getFullPath())) {
                        Toast.makeText(ActivityMoveToLocal.this,
                                R.string.cannot_move_into_self, Toast.LENGTH_SHORT).show();
                        canEnter = false;
                        break;
                    }
                }
                if (!canEnter) {
                    return;
                }
                openFolder(file);
            }
        }
    }

}
