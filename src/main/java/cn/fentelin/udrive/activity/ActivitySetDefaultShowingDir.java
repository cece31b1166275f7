/*
 * Lets the user pick which local folder is saved as the default starting directory. The screen
 * first offers a choice between internal storage and the SD card. After a choice, a sorted list of
 * readable entries is shown. The SmartPath dirs holds the path relative to the chosen root.
 * Opening a folder appends to it, and back or the action-bar arrow removes the last segment, or
 * returns to the storage choice at depth zero. Confirm joins the chosen root and dirs, stores the
 * result through Configurations and closes the activity.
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
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitySetDefaultShowingDir extends BaseActivity implements View.OnClickListener
{

    /**
     * Message id for the delayed hide of the floating top and home buttons; handleMessage in
     * mHandler matches on it.
     */
    private static final int HIDE_POP_BUTTONS = 9898;
    /**
     * Delay in milliseconds before the floating buttons hide after the last showPopButtons call.
     */
    private static final int HIDE_BUTTON_DELAY = 2000;
    private LinearLayout ll_sdcard, ll_internal_storage;
    private RelativeLayout layout_files;
    private TextView tv_dir;
    private LinearLayout layout_root;
    private ListView lv_folder;
    private ImageView iv_top, iv_home;
    private AdapterLocalFolder adapterLocalFolder;
    private Button btn_confirm, btn_create_dir;
    private ImageView iv_actionbar_back;
    /**
     * Backing list handed to the adapter; fillInFileArray clears and refills it in place before
     * each notifyDataSetChanged.
     */
    private List<AbsFile> fileList = new ArrayList<>();
    private MyLocalHostServer mServer;
    /**
     * Set whenever the adapter is notified, so the next onScroll with visible rows loads
     * thumbnails at once instead of waiting for the list to go idle.
     */
    private boolean firstScrollFlag = true;
    private HorizontalScrollView hs_dir;
    /**
     * Path below the selected storage root; depth zero means the root itself.
     */
    private SmartPath dirs = new SmartPath();
    /**
     * Chooses which root getLocalServerPath and the confirm button prefix to dirs.
     */
    private boolean isInternalStorage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_default_showing_dir);
        mServer = MyLocalHostServer.getInstance();
        String defaultDir = Configurations.getDefaultLocalRootPath();
        String dir = "";
        // The saved default is split into a root choice and a relative remainder. For example, a
        // saved path under the internal root leaves only the part after the root in dir. If
        // neither root prefix matches, dir stays empty and the internal root remains selected.
        if(defaultDir.startsWith(mServer.getInternalRootDir().namePath()))
        {
            isInternalStorage = true;
            dir = defaultDir.replaceFirst(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), "");
        }
        else if(mServer.isHasSdcard() && defaultDir.startsWith(mServer.getSdcardRootDir().namePath()))
        {
            isInternalStorage = false;
            dir = defaultDir.replaceFirst(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(), "");
        }
        dirs.appendSelf(dir, dir, true);
        initActionBar();
        initView();
        // Runs after initView, which hides layout_files, so the visibility chosen here is the one
        // that takes effect.
        if (dirs.getDepth() > 0)
        {
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
        }
        else
        {
            layout_root.setVisibility(View.GONE);
            layout_files.setVisibility(View.VISIBLE);
        }
        showFileList();
    }

    /**
     * Replaces the action bar with a custom view. The arrow walks up one directory level, and
     * cancel closes the screen without saving.
     */
    private void initActionBar()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.action_bar_initial_dir, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            ImageView ivBack = customView.findViewById(R.id.iv_action);
            ivBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openUpperDirectory();
                }
            });
            // Kept so showFileList and openUpperDirectory can show the arrow only while the file
            // list is visible.
            iv_actionbar_back = ivBack;
            TextView tvCancel = customView.findViewById(R.id.tv_cancel);
            tvCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
    }

    private void initView()
    {
        layout_root = findViewById(R.id.layout_root);
        ll_internal_storage = findViewById(R.id.ll_internal_storage);
        ll_sdcard = findViewById(R.id.ll_sdcard);
        ll_internal_storage.setOnClickListener(this);
        ll_sdcard.setOnClickListener(this);
        // Without an SD card only the internal storage entry can be picked, which keeps
        // isInternalStorage true.
        if(!mServer.isHasSdcard())
        {
            ll_sdcard.setVisibility(View.GONE);
        }
        layout_files = findViewById(R.id.layout_files);
        layout_files.setVisibility(View.GONE);

        iv_top = findViewById(R.id.iv_top);
        iv_home = findViewById(R.id.iv_home_dir);
        iv_top.setOnClickListener(this);
        iv_home.setOnClickListener(this);

        lv_folder = findViewById(R.id.lv_local_dir);
        // Overriding notifyDataSetChanged re-arms firstScrollFlag every time the listing changes.
        adapterLocalFolder = new AdapterLocalFolder(this, fileList)
        {
            @Override
            public void notifyDataSetChanged()
            {
                super.notifyDataSetChanged();
                firstScrollFlag = true;
            }
        };
        lv_folder.setAdapter(adapterLocalFolder);

        lv_folder.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Range of the visible rows from the latest onScroll, reused when scrolling stops.
            int imgStart = 0;
            int imgEnd = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    // The top button appears only when the first row is scrolled out of view; the
                    // home button always appears.
                    showPopButtons(view.getFirstVisiblePosition() > 0);
                    loadImages(imgStart,imgEnd);
                }
                else
                {
                    hidePopButtons();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                imgStart = firstVisibleItem;
                // This end index is one past the last visible row; loadImages walks it inclusively
                // and relies on its bounds check.
                imgEnd = firstVisibleItem + visibleItemCount;
                if(firstScrollFlag && visibleItemCount > 0)
                {
                    loadImages(imgStart, imgEnd);
                    firstScrollFlag = false;
                }
            }
        });
        lv_folder.setOnItemClickListener(new SimpleItemClickListener());

        btn_create_dir = findViewById(R.id.btn_create_dir);
        btn_create_dir.setOnClickListener(this);

        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        hs_dir = findViewById(R.id.hs_dir);
        tv_dir = findViewById(R.id.tv_dir);
    }

    /**
     * Posting the scroll defers it until the text view has been laid out with the new path, so the
     * deepest segment ends up visible at the right edge.
     */
    private void showDir()
    {
        tv_dir.setText(dirs.namePath());
        hs_dir.post(new Runnable()
        {
            @Override
            public void run()
            {
                hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Works on a copy of the root so appending dirs does not change the server's stored root path.
     */
    private SmartPath getLocalServerPath()
    {
        SmartPath serverPath;
        if(isInternalStorage)
        {
            serverPath = mServer.getInternalRootDir().copy();
        }
        else
        {
            serverPath = mServer.getSdcardRootDir().copy();
        }
        serverPath.appendSelf(dirs);
        return serverPath;
    }

    /**
     * Reloads the current directory and resets the view to its first row. The back arrow gets the
     * same visibility as layout_files, so it hides while the storage choice is shown.
     */
    public void showFileList()
    {
        fillInFileArray(mServer.listFiles(getLocalServerPath(), null));
        adapterLocalFolder.notifyDataSetChanged();
        lv_folder.setSelection(0);
        showPopButtons(false);
        showDir();
        if(iv_actionbar_back != null)
        {
            iv_actionbar_back.setVisibility(layout_files.getVisibility());
        }
    }

    public void openFolder(AbsFile file)
    {
        dirs.appendSelf(file.getFileName(), file.getFileId(), false);
        showFileList();
        lv_folder.setSelection(0);
        showPopButtons(false);
    }

    /**
     * Returns false while the storage choice is shown, so onKeyDown lets the default back handling
     * close the activity. Below the root it removes the last segment, reloads the parent and
     * scrolls to the folder just left. For example, leaving /DCIM/Camera shows /DCIM scrolled to
     * Camera. At depth zero it goes back to the storage choice.
     */
    public boolean openUpperDirectory()
    {
        if(layout_root.getVisibility() == View.VISIBLE)
        {
            return false;
        }

        if (dirs.getDepth() > 0)
        {
            String fn = dirs.removeLast().first;
            showFileList();
            int pos = getFileIndex(fn);
            scrollToItem(pos);
            showPopButtons(pos > 0);
        }
        else
        {
            layout_root.setVisibility(View.VISIBLE);
            layout_files.setVisibility(View.GONE);
            if(iv_actionbar_back != null)
            {
                iv_actionbar_back.setVisibility(layout_files.getVisibility());
            }
        }
        return true;
    }

    /**
     * Only readable entries are kept, and FileSorter sets the display order.
     */
    private void fillInFileArray(AbsFile[] files)
    {
        fileList.clear();
        for (int i = 0; i < files.length; i++)
        {
            if(files[i].isReadable())
            {
                fileList.add(files[i]);
            }
        }
        Collections.sort(fileList, new FileSorter());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_internal_storage:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                isInternalStorage = true;
                showFileList();
                break;
            case R.id.ll_sdcard:
                layout_root.setVisibility(View.GONE);
                layout_files.setVisibility(View.VISIBLE);
                isInternalStorage = false;
                showFileList();
                break;
            case R.id.iv_home_dir:
                layout_root.setVisibility(View.VISIBLE);
                layout_files.setVisibility(View.GONE);
                // Clearing dirs makes the next storage pick start at that root rather than at the
                // old subfolder.
                dirs.clear();
                break;
            case R.id.iv_top:
                scrollTop();
                break;
            case R.id.btn_create_dir:// 创建文件夹
                new DialogEditText.Builder(this, R.style.customizedEditTextDialog)
                        .setTitle(R.string.create_folder)
                        .hideSubTitle()
                        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setHintRes(R.string.type_in_folder_name)
                        .setConfirmCallback(new DialogEditText.ConfirmCallback()
                        {

                            @Override
                            public void confirm(CharSequence text)
                            {
                                // The name is checked before any filesystem call. A null result
                                // from createFolder is reported as failure; on success the listing
                                // is reloaded so the new folder appears.
                                if (FileUtil.isFolderLegal(text))
                                {
                                    android.util.Pair<String, String> file = mServer.createFolder(getLocalServerPath(), text.toString(), null);
                                    if (file != null)
                                    {
                                        showFileList();
                                        Toast.makeText(ActivitySetDefaultShowingDir.this, R.string.create_folder_success, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    else
                                    {
                                        Toast.makeText(ActivitySetDefaultShowingDir.this, R.string.create_folder_failed, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(ActivitySetDefaultShowingDir.this, R.string.create_folder_name_illegal, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        })
                        .show();
                break;
            case R.id.btn_confirm:
                // Builds the same full path as getLocalServerPath, root copy plus relative dirs,
                // and stores its name form as the new default.
                SmartPath path;
                if(isInternalStorage)
                {
                    path = MyLocalHostServer.getInstance().getInternalRootDir().copy();
                }
                else
                {
                    path = MyLocalHostServer.getInstance().getSdcardRootDir().copy();
                }
                path.appendSelf(dirs);
                Configurations.setDefaultLocalRootPath(path.namePath(), this);
                finish();
                break;
        }
    }

    public void hidePopButtons()
    {
        iv_top.setVisibility(View.GONE);
        iv_home.setVisibility(View.GONE);
    }

    /**
     * Removing any pending hide message before posting a new one restarts the timer. With calls at
     * 0 ms and 1500 ms, the buttons hide at 3500 ms, not at 2000 ms.
     */
    public void showPopButtons(boolean showTop)
    {
        mHandler.removeMessages(HIDE_POP_BUTTONS);
        iv_top.setVisibility(showTop ? View.VISIBLE : View.GONE);
        iv_home.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
    }

    /**
     * Created on the activity's main thread, so the delayed hide runs on the UI thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HIDE_POP_BUTTONS:
                    hidePopButtons();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void scrollTop()
    {
        // Posted so the scroll runs after any pending layout of the list, such as one queued by a
        // fresh notifyDataSetChanged.
        lv_folder.post(new Runnable()
        {
            @Override
            public void run()
            {
                lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
            }
        });
    }

    public void scrollToFile(String filename)
    {
        if (filename != null)
        {
            int index = getFileIndex(filename);
            if (index >= 0)
            {
                lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
            }
        }
    }

    public void scrollToItem(int index)
    {
        if (index >= 0)
        {
            lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
        }
    }

    private int getFileIndex(String filename)
    {
        // The index starts at -1 and is raised before each comparison, so a match returns its
        // position; an empty list gives -1.
        int index = -1;
        for (AbsFile file : fileList)
        {
            index++;
            if (file.getFileName().equals(filename))
            {
                break;
            }
        }
        return index;
    }

    /**
     * Only directories react to a tap; tapping a file does nothing, since the screen selects
     * folders.
     */
    class SimpleItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Adapter listAdapter = parent.getAdapter();
            AbsFile file = (AbsFile) listAdapter.getItem(position);
            if (file.isDirectory())
            {
                openFolder(file);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is consumed while inside the file list; at the storage choice it falls through
            // to the default.
            if (openUpperDirectory())
            {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void loadImages(int imageStart, int imageEnd)
    {
        // Each index is range-checked against fileList, so callers may pass a window running past
        // the list end.
        for (int i = imageStart; i <= imageEnd; i++)
        {
            if (i >= 0 && i < fileList.size())
            {
                AbsFile file = fileList.get(i);
                int extension = FileUtil.getFileExtension(file);
                // only image files get a thumbnail
                if (extension == 11)
                {
                    RequestImageEntity entity = new RequestImageEntity();
                    entity.server = file.getAttachedServer();
                    entity.path = file.getFullPath();
                    // The row's image view is found by the entity's identifier tag; rows not
                    // currently laid out return null and are skipped.
                    ImageView imageView = lv_folder.findViewWithTag(entity.getIdentifier());
                    if (imageView != null)
                    {
                        entity.imageView = imageView;
                        // Requests a bitmap at twice the 40 dp thumbnail size in pixels.
                        entity.reqHeight = DensityUtil.dip2px(this, 40) * 2;
                        entity.reqWidth = DensityUtil.dip2px(this, 40) * 2;
                        entity.loadingResId = R.drawable.loading_small;
                        ImageLoader.getInstance().bindBitmap(entity);
                    }
                }
            }
        }
    }
}
