/*
 * Lets the user pick which local folders that hold videos should be backed up, and hands the
 * chosen folder map back to the calling screen. onCreate sets up the action bar, builds the data
 * objects and the list, then asks for read-storage permission; once permission is granted,
 * searchVideos queries MediaStore for video paths, reduces them to their parent folders and lists
 * the matching files in each. The saved selection (pathMap) and the scanned folders (videoFolders)
 * are passed by reference to the adapter. An observer on that adapter calls refreshData after each
 * change to update the confirm count and the select-all label. confirmSelection returns the same
 * pathMap instance through setResult with RESULT_CODE.
 */
package cn.fentelin.udrive.backup.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.adapter.AdapterSelectLocalVideoFolder;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivitySelectVideoFolders extends BaseActivity implements View.OnClickListener {
    public static final int RESULT_CODE = 2000;
    public static final String INTENT_NAME = "INTENT_NAME";

    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7890;

    private RecyclerView gv_video_folders;
    private Button btn_confirm;
    private TextView tv_selectAll;

    private boolean allSelected = false;

    // Backed Up Selected Folders
    private HashMap<String, String> pathMap;
    private AdapterSelectLocalVideoFolder adapterSelectLocalFolders;
    private Map<String, List<String>> videoFolders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_video_folder);
        initActionBar();
        // initData must run before initView, because initView attaches adapterSelectLocalFolders
        // and reads pathMap.size(), and both are still null until initData assigns them.
        initData();
        initView();

        // Permission is requested last because searchVideos, reached directly when permission is
        // already held, fills videoFolders and notifies the adapter, and both must exist first.
        requestPermission();
    }

    @SuppressLint("ObsoleteSdkInt")
    private void scanFolder() {
        File file = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath());
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(ActivitySelectVideoFolders.this,
                    "cn.fentelin.udrive.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
        mMediaScanIntent.setData(uri);
        sendBroadcast(mMediaScanIntent);
    }


    /*********************************************************
     * Layout & UI
     *********************************************************/
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Initialize
            View titleNaviOperatorView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(titleNaviOperatorView);
            // Set button navi event
            ImageView iv_navi = titleNaviOperatorView.findViewById(R.id.iv_action);
            iv_navi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Set title
            TextView tv_title = titleNaviOperatorView.findViewById(R.id.tv_title);
            tv_title.setText(R.string.backup_video_select_folder);
            // Initialize operator
            tv_selectAll = titleNaviOperatorView.findViewById(R.id.tv_operator);
            tv_selectAll.setText(R.string.select_files_select_all);
            // Toggle select all / deselect all
            tv_selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapterSelectLocalFolders == null) {
                        return;
                    }

                    // allSelected is not flipped here. It is recomputed in refreshData when the
                    // adapter change reaches the observer, so the label and the flag stay
                    // consistent with pathMap.
                    if (!allSelected) {
                        adapterSelectLocalFolders.selectAll();
                    } else {
                        adapterSelectLocalFolders.unSelectAll();
                    }
                }
            });
        }
    }

    private void initView() {
        // Folder grid
        gv_video_folders = findViewById(R.id.gv_folder);
        gv_video_folders.setLayoutManager(new LinearLayoutManager(this));
        gv_video_folders.setAdapter(adapterSelectLocalFolders);
        // Confirm
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        btn_confirm.setOnClickListener(this);
    }

    private void initData() {
        // The returned map is handed to the adapter and later returned unchanged in
        // confirmSelection, so the same instance carries both the saved and the edited selection.
        pathMap = Configurations.getBackupMonitorPath(ActivitySelectVideoFolders.this, 1);
        videoFolders = new HashMap<>();
        adapterSelectLocalFolders = new AdapterSelectLocalVideoFolder(this, videoFolders, pathMap);
        // Only onChanged is overridden, so refreshData runs on notifyDataSetChanged calls, such as
        // the one at the end of searchVideos. Finer-grained notifications do not trigger it.
        adapterSelectLocalFolders.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

                // Refresh data
                refreshData();
            }
        });
    }

    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            searchVideos();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Scanning starts only if the first result is a grant. On denial, videoFolders stays empty
        // and the list shows nothing.
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            searchVideos();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void searchVideos() {
        // Scan
        Set<String> folders = new HashSet<>();
        String[] projection = {MediaStore.Video.Media.DATA};
        String[] selectionArgs = null;
        // Rows are sorted by file path. managedQuery ties the cursor to this activity's lifecycle,
        // which is why it is closed explicitly only below API 14.
        Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, selectionArgs, MediaStore.Video.Media.DATA);
        if (cursor.moveToFirst()) {
            do {
                // Get absolute path of a video
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                File videoFile = new File(path);
                path = videoFile.getAbsolutePath();
                // The HashSet collapses duplicates, so a folder holding ten videos is added once.
                // An empty folder path from FileUtil.getFolderPath is skipped.
                path = FileUtil.getFolderPath(path);
                if (!TextUtils.isEmpty(path)) {
                    folders.add(path);
                }
                if (cursor.isClosed()) {
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (Build.VERSION.SDK_INT < 14) {
            cursor.close();
        }

        // Scan Selected Folders
        videoFolders.clear();
        for (String path : pathMap.keySet()) {
            videoFolders.put(path, new ArrayList<String>());
        }
        for (String folder : folders) {
            File parent = new File(folder);
            // A path reported by MediaStore may no longer exist on disk, so it is skipped.
            if (!parent.exists()) {
                continue;
            }
            final List<String> videoList = new ArrayList<>();
            File[] videos = parent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Subdirectories are rejected, so each list holds only the direct files of
                    // that folder.
                    if (pathname.isDirectory()) {
                        return false;
                    }
                    // Extension type 13: video files
                    int type = FileUtil.getFileExtension(pathname.getName());
                    // Besides code 13, the codes 65 to 68 returned by FileUtil.getFileExtension
                    // are also accepted.
                    return type == 13 || type == 65 || type == 66 || type == 67 || type == 68;
                }
            });

            // listFiles returns null if the folder cannot be read. Such folders, and folders with
            // no matching files, get no entry here unless they were already seeded from pathMap.
            if (videos == null || videos.length == 0) {
                continue;
            }
            for (File video : videos) {
                videoList.add(video.getAbsolutePath());
            }

            videoFolders.put(folder, videoList);
        }
        // The key list is regenerated after the map is refilled and before notifyDataSetChanged,
        // which also fires the observer and so refreshData.
        adapterSelectLocalFolders.generateKeyList();
        adapterSelectLocalFolders.notifyDataSetChanged();
    }

    private void confirmSelection() {
        Intent intent = new Intent();
        // HashMap is Serializable, so the whole selection travels in the result Intent.
        intent.putExtra(INTENT_NAME, pathMap);
        setResult(RESULT_CODE, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                confirmSelection();
                break;
        }
    }

    private void refreshData() {
        if (btn_confirm != null) {
            btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        }

        if (tv_selectAll != null && videoFolders != null && pathMap != null) {
            // The flag compares counts only. For example, 3 scanned folders with 3 entries in
            // pathMap gives true, 3 folders with 2 entries gives false, and 0 with 0 gives false
            // because an empty selection never counts as all selected.
            allSelected = pathMap.size() > 0 && videoFolders.keySet().size() == pathMap.size();
            tv_selectAll.setText((allSelected ? R.string.select_files_deselect_all : R.string.select_files_select_all));
        }
    }

    /**
     * Tells the adapter whether scrolling has stopped, and redraws only once the view is idle
     * again.
     */
    class simpleScrollChangedListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                adapterSelectLocalFolders.setGridViewIdle(true);
                adapterSelectLocalFolders.notifyDataSetChanged();
            } else {
                adapterSelectLocalFolders.setGridViewIdle(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Forwards a tapped position to the adapter, which toggles that folder's selection.
     */
    class simpleItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            adapterSelectLocalFolders.toggleSelection(position);
        }
    }
}
