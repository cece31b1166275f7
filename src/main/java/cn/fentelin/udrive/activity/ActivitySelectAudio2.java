/*
 * Lets the user choose local audio folders to back up and returns the selection to the caller.
 * Start-up loads the saved monitored-path map for type 3 from Configurations, binds an
 * AdapterSelectLocalAudio to the album and pathMap maps, and then requests read-storage
 * permission. With permission, searchImages queries MediaStore audio entries, reduces them to
 * parent folders, keeps the accepted audio files in each, and refreshes the adapter. refreshData
 * recomputes the confirm count and the select-all label from the two maps, and confirmation sends
 * pathMap back through setResult.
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
import cn.fentelin.udrive.adapter.AdapterSelectLocalAudio;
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

public class ActivitySelectAudio2 extends BaseActivity implements View.OnClickListener {

    /**
     * Maps a folder path to the absolute paths of the accepted audio files directly inside it;
     * saved folders with no matches keep an empty list.
     */
    private Map<String, List<String>> album;
    private AdapterSelectLocalAudio adapterSelectLocalAlbum;
    private Button btn_confirm;
    private TextView tv_selectAll;
    private RecyclerView gv_album;
    private boolean allSelected = false;
    /**
     * Saved monitored audio paths; the keys act as folder paths, and this map is the whole
     * returned result.
     */
    private HashMap<String, String> pathMap;
    public static final String INTENT_NAME = "INTENT_NAME";
    /**
     * Callers must check for 2000, not RESULT_OK, to read INTENT_NAME from the result.
     */
    public static final int RESULT_CODE = 2000;

    /**
     * Echoed back in onRequestPermissionsResult to identify this screen's storage request.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7890;

    /**
     * Order matters: initView needs the adapter and pathMap from initData, and the scan started by
     * requestPermission writes into album and notifies that adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio2);
        initActionBar();
        initData();
        initView();
        requestPermission();
    }

    /**
     * Broadcasts the internal root directory so the system media scanner picks up files under it.
     */
    private void scanFolder() {
        File file = new File (MyLocalHostServer.getInstance().getInternalRootDir().namePath());
        Uri contentUri;
        // On N and later a FileProvider content URI replaces a raw file URI, which may not be
        // exposed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(this, "com.lenovo.microcloudlnas.provider",  file);

        } else {
            contentUri = Uri.fromFile(file);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 判断版本是否在4.4以上，如果高于4.4版本使用下面的方法更新文件
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(contentUri);
            sendBroadcast(intent);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
        }
    }

    /**
     * Builds a custom action-bar view when an action bar exists; otherwise tv_selectAll remains
     * null, which refreshData checks for.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            // A temporary parent with attachToRoot false gives the inflated root proper layout
            // params without attaching it twice.
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_action);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText("选择备份的音乐");
            tv_selectAll = (TextView) view.findViewById(R.id.tv_operator);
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
        gv_album = (RecyclerView) findViewById(R.id.gv_album);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        gv_album.setLayoutManager(layoutManager);
        gv_album.setAdapter(adapterSelectLocalAlbum);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        // Shows how many paths were saved when the screen opened.
        btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        btn_confirm.setOnClickListener(this);
    }

    private void initData() {
        album = new HashMap<>();
        // Type 3 selects the audio backup entry, against 0 for images in ActivitySelectAlbum2.
        pathMap = Configurations.getBackupMonitorPath(this, 3);
        adapterSelectLocalAlbum = new AdapterSelectLocalAudio(this, album, pathMap);
    }

    /**
     * Each step is null-guarded, so this is harmless before the views or maps exist.
     */
    private void refreshData() {
        if (null != btn_confirm) {
            btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        }
        if (tv_selectAll != null && null != album && null != pathMap) {
            // All are selected when pathMap is non-empty and album has as many keys as pathMap;
            // for example, 4 and 4 give the deselect-all label, while an empty pathMap always
            // gives select-all.
            allSelected = pathMap.size() > 0 && album.keySet().size() == pathMap.size();
            tv_selectAll.setText(allSelected? R.string.select_files_deselect_all: R.string.select_files_select_all);
        }
    }

    /**
     * If permission is already held, the scan starts immediately; otherwise it resumes in the
     * callback.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            searchImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // Only the single requested permission's result is examined; if it is refused, no scan
            // runs and album stays empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                searchImages();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Despite its name, this scans the Audio table, reading each entry's DATA path in path order.
     */
    private void searchImages() {
        Set<String> albumSet = new HashSet<>();
        String[] projectionPhotos = {MediaStore.Audio.Media.DATA};
        //全部音频
        Cursor cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionPhotos,
                null, null, MediaStore.Audio.Media.DATA);

        //判断存储设备里有没有音频
        if (cursor == null) {
            album.clear();
            return;
        }

        String targetData;

        // The closed check guards against the activity-managed cursor being closed during the
        // walk.
        if (cursor.moveToFirst()) {
            do {
                targetData = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                File targetFile = new File(targetData);
                String parentPath = FileUtil.getFolderPath(targetFile.getAbsolutePath());
                if (!TextUtils.isEmpty(parentPath)) {
                    // The set collapses many tracks in one folder to a single folder path.
                    albumSet.add(parentPath);
                }
            } while (!cursor.isClosed() && cursor.moveToNext());
        }
        // Cursors below API 14 are closed explicitly here.
        if (Build.VERSION.SDK_INT < 14) {
            cursor.close();
        }
        album.clear();
        // Seeding with the saved keys keeps every saved folder listed even when it holds no
        // scanned audio.
        for (String key : pathMap.keySet()) {
            album.put(key, new ArrayList<String>());
        }
        for (String folder : albumSet) {
            File folderFile = new File(folder);
            if (!folderFile.exists()) {
                continue;
            }
            List<String> subList = new ArrayList<>();
            // Only plain files whose extension code is one of the four listed values pass; nested
            // folders are not entered.
            File[] files = folderFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        return false;
                    }
                    int fileType = FileUtil.getFileExtension(pathname.getName());
                    return fileType == 12 ||
                            fileType == 62 ||
                            fileType == 64 ||
                            fileType == 63;
                }
            });
            // Missing, unreadable or empty folders are skipped and keep only any seeded empty
            // list.
            if (files == null || files.length == 0) {
                continue;
            }
            for (File file : files) {
                subList.add(file.getAbsolutePath());
            }
            // A scanned folder that is also saved replaces its seed; a saved folder with 2
            // accepted tracks ends up mapped to those 2 paths.
            album.put(folder, subList);
        }
        // The adapter rebuilds its key list from album before redrawing, so new folders appear.
        adapterSelectLocalAlbum.generateKeyList();
        adapterSelectLocalAlbum.notifyDataSetChanged();
    }

    private void confirmSelection() {
        Intent intent = new Intent();
        // pathMap travels as a Serializable extra keyed by INTENT_NAME.
        intent.putExtra(INTENT_NAME, pathMap);
        setResult(RESULT_CODE, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_confirm) {
            confirmSelection();
        }
    }

    /**
     * Passes the scroll state to the adapter's idle flag and triggers a full redraw only when the
     * list comes to rest.
     */
    class simpleScrollChangedListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                adapterSelectLocalAlbum.setGridViewIdle(true);
                adapterSelectLocalAlbum.notifyDataSetChanged();
            } else {
                adapterSelectLocalAlbum.setGridViewIdle(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
}
