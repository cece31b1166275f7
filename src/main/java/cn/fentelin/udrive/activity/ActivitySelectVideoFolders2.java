/*
 * Lets the user pick video folders for backup. After the saved path map and adapter are set up, it
 * asks for storage read permission and then queries MediaStore on the main thread for every
 * video's file path. From those paths it gathers the distinct parent folders and rebuilds
 * videoFolders, seeded with the saved paths, so that each folder maps to its video files; the
 * adapter is then refreshed. Confirming returns the saved path map to the caller and closes the
 * screen.
 */
package cn.fentelin.udrive.activity;

import android.Manifest;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.adapter.AdapterSelectLocalVideoFolder;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivitySelectVideoFolders2 extends BaseActivity implements View.OnClickListener {
    public static final String INTENT_NAME = "INTENT_NAME";
    /**
     * Passed to setResult in place of RESULT_OK, so callers compare against this value.
     */
    public static final int RESULT_CODE = 2000;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7890;
    private RecyclerView gv_video_folders;
    private Button btn_confirm;
    private AdapterSelectLocalVideoFolder adapterSelectLocalFolders;
    /**
     * Maps a folder path to its video file paths. The adapter shares this instance, so it is
     * cleared and refilled in place.
     */
    private Map<String, List<String>> videoFolders;
    /**
     * Saved backup paths that seed videoFolders, returned unchanged as the same instance when the
     * user confirms.
     */
    private HashMap<String, String> pathMap;
    private TextView tv_selectAll;
    private boolean allSelected = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData runs before initView because initView attaches the adapter and reads
        // pathMap.size(); the query runs only after the permission check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video_folders2);
        initActionBar();
        initData();
        initView();
        requestPermission();
    }

    private void scanFolder() {
        File rootDir = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath());
        Uri rootUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rootUri = FileProvider.getUriForFile(this,
                    "com.lenovo.microcloudlnas.provider", rootDir);
        } else {
            rootUri = Uri.fromFile(rootDir);
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
        intent.setData(rootUri);
        sendBroadcast(intent);
    }
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View titleView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(titleView);

            ImageView imageView = titleView.findViewById(R.id.iv_action);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            TextView tvTitle = titleView.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.backup_video_select_folder);

            tv_selectAll = titleView.findViewById(R.id.tv_operator);
            // The operator text is set to a completion label, and tapping it confirms the
            // selection like the bottom button.
            tv_selectAll.setText(R.string.actionbar_op_complete);
            tv_selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSelection();
                }
            });
        }
    }
    private void initView() {
        gv_video_folders = findViewById(R.id.gv_folder);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        gv_video_folders.setLayoutManager(linearLayoutManager);
        gv_video_folders.setAdapter(adapterSelectLocalFolders);
        btn_confirm = findViewById(R.id.btn_confirm);
        // The label is formatted with the number of saved paths loaded at startup.
        btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        btn_confirm.setOnClickListener(this);
    }
    private void initData() {
        pathMap = Configurations.getBackupMonitorPath(this, 1);
        videoFolders = new HashMap<>();
        // The adapter gets the same map instances this activity keeps, so the rebuild in
        // searchVideos is what it displays.
        adapterSelectLocalFolders = new AdapterSelectLocalVideoFolder(this, videoFolders, pathMap);
    }
    private void refreshData() {
        if(btn_confirm != null) {
            btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        }
        if(tv_selectAll != null && videoFolders != null && pathMap != null) {
            allSelected = pathMap.size() > 0 && (videoFolders.keySet().size() == pathMap.size());
            tv_selectAll.setText(allSelected ? R.string.select_files_deselect_all : R.string.select_files_select_all);
        }
    }
    class simpleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            adapterSelectLocalFolders.toggleSelection(position);

        }
    }

    // 申请要加载的权限
    private void requestPermission() {
        //判断是否已有相关权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            // 有这个权限直接扫描视频
            searchVideos();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // On refusal nothing is scanned, and the list stays as initData left it, empty until a
            // later grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                searchVideos();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs synchronously on the calling thread, which is the main thread from both onCreate and
     * the permission callback.
     */
    private void searchVideos(){
        Set<String> videoFolderSet = new HashSet<>();
        String[] projection = new String[]{
                MediaStore.Video.Media.DATA
        };
        // Asks only for the DATA column (the file path), sorted by that path. managedQuery ties
        // the cursor to this activity's lifecycle.
        Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATA);

        // With no cursor, the map is emptied and the method returns without notifying the adapter.
        if (cursor == null) {
            videoFolders.clear();
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                File file = new File(filePath);
                String folderPath = FileUtil.getFolderPath(file.getAbsolutePath());
                // The set removes duplicates: two videos in /a/b produce a single /a/b entry, and
                // an empty folder path is skipped.
                if(!TextUtils.isEmpty(folderPath)){
                    videoFolderSet.add(folderPath);
                }

            } while (!cursor.isClosed() && cursor.moveToNext());
        }

        // The cursor is closed here only on releases before ICE_CREAM_SANDWICH; otherwise it is
        // left to the activity that manages it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cursor.close();
        }
        // The rebuild starts from an empty map, then adds an empty list for each saved path so
        // each one appears as a key; a scanned folder with matches replaces that entry.
        videoFolders.clear();
        Iterator iterator = pathMap.keySet().iterator();
        while (iterator.hasNext()) {
            String path = (String) iterator.next();
            videoFolders.put(path, new ArrayList<String>());
        }
        Iterator<String> it = videoFolderSet.iterator();
        while (it.hasNext()) {
            String dirPath = (String) it.next();
            File dir = new File(dirPath);
            // Folders that no longer exist are skipped.
            if (!dir.exists()) continue;

            List<String> list = new ArrayList<>();
            // 支持的视频格式（FileUtil 的扩展名代码）
            File[] fileList =  dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    }
                    int flag = FileUtil.getFileExtension(file.getName());
                    if (flag == 13 || flag == 65 ||
                            flag == 66 || flag == 67 || flag == 68) {
                        return true;
                    }
                    return false;
                }
            });
            // A folder with no matching files is left out, or keeps its empty seeded list if it is
            // a saved path.
            if(fileList == null || fileList.length == 0) continue;
            for (File audio : fileList) {
                list.add(audio.getAbsolutePath());
            }
            videoFolders.put(dirPath, list);
        }
        // The key list is regenerated after the map is complete, before the redraw.
        adapterSelectLocalFolders.generateKeyList();
        adapterSelectLocalFolders.notifyDataSetChanged();

    }


    /**
     * Returns the shared pathMap as a Serializable HashMap extra under INTENT_NAME with
     * RESULT_CODE, then finishes.
     */
    private void confirmSelection() {
        Intent intent = new Intent();
        intent.putExtra(INTENT_NAME, pathMap);
        setResult(RESULT_CODE, intent);
        finish();
    }
    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only the confirm button is handled through this listener.
        if (i == R.id.btn_confirm) {
            confirmSelection();
        }
    }
    class simpleScrollChangedListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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
}
