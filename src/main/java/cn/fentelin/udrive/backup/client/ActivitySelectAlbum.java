/*
 * Lets the user choose which local image folders are monitored for backup and returns that choice.
 * initData loads the monitored path map from Configurations and builds AdapterSelectLocalAlbum
 * over it and an empty album map. searchImages then fills album from MediaStore image paths,
 * grouped by folder, once storage read permission is available. Whenever the adapter reports a
 * change, refreshData updates the confirm button's count and the select-all label. Confirming
 * returns pathMap under INTENT_NAME with RESULT_CODE.
 */
package cn.fentelin.udrive.backup.client;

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
import cn.fentelin.udrive.backup.adapter.AdapterSelectLocalAlbum;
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

public class ActivitySelectAlbum extends BaseActivity implements View.OnClickListener {

    private RecyclerView gv_album;
    private TextView tv_selectAll;
    /**
     * Recomputed by refreshData; decides whether the header action selects or deselects every
     * folder.
     */
    private boolean allSelected = false;
    private Button btn_confirm;
    private AdapterSelectLocalAlbum adapterSelectLocalAlbum;

    /**
     * Monitored folders as loaded by Configurations.getBackupMonitorPath; its size is shown on the
     * confirm button, and the map itself is returned on confirm.
     */
    private HashMap<String, String> pathMap;
    /**
     * Folder path mapped to the absolute paths of the matching image files in it, rebuilt by
     * searchImages.
     */
    private Map<String, List<String>> album;

    public static final int RESULT_CODE = 2000;
    public static final String INTENT_NAME = "INTENT_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_album);
        initActionBar();

        // initData must run before initView, because initView attaches the adapter and reads
        // pathMap.size(); in the other order both would still be null.
        initData();
        initView();
        // Runs last so that searchImages, which fills album and notifies the adapter, finds the
        // adapter already built.
        requestPermission();
    }

    /**
     * Asks the media scanner to rescan the internal root directory. From Android N the Uri comes
     * from the FileProvider authority, since file Uris may not be shared there, and before KitKat
     * a media-mounted broadcast is sent instead.
     */
    private void scanFolder(){
        File media = new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath());
        Uri contentUri;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(this, "cn.fentelin.udrive.provider", media);
        } else {
            contentUri = Uri.fromFile(media);
        }
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        }else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View custom = inflater.inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(custom);

            ImageView action = custom.findViewById(R.id.iv_action);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            TextView title = custom.findViewById(R.id.tv_title);
            title.setText(R.string.backup_album_select_folder);
            tv_selectAll = custom.findViewById(R.id.tv_operator);
            tv_selectAll.setText(R.string.select_files_select_all);
            tv_selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header exists before initData runs, so a tap must tolerate a missing
                    // adapter.
                    if (adapterSelectLocalAlbum == null) {
                        return;
                    }
                    if (!allSelected) {
                        // The header text is not changed here; it follows when the adapter's
                        // change notification reaches refreshData.
                        adapterSelectLocalAlbum.selectAll();
                    } else {
                        adapterSelectLocalAlbum.unSelectAll();
                    }
                }
            });
        }
    }

    private void initView() {
        gv_album = findViewById(R.id.gv_album);
        gv_album.setLayoutManager(new LinearLayoutManager(this));
        gv_album.setAdapter(adapterSelectLocalAlbum);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        btn_confirm.setOnClickListener(this);
    }

    private void initData() {
        album = new HashMap<>();
        pathMap = Configurations.getBackupMonitorPath(this, 0);
        adapterSelectLocalAlbum = new AdapterSelectLocalAlbum(this, album, pathMap);
        // Only onChanged is overridden, so only whole-data notifications such as
        // notifyDataSetChanged refresh the button and header; item-range notifications do not
        // reach refreshData.
        adapterSelectLocalAlbum.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshData();
            }
        });
    }

    private void refreshData() {
        // Guards against notifications that arrive before initView has found the button.
        if (btn_confirm != null) {
            btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        }
        if (tv_selectAll != null && album != null && pathMap != null) {
            // Only counts are compared, and an empty pathMap never counts as all selected. For
            // example, 5 album folders with 5 monitored paths gives true, while 5 folders with 3
            // paths gives false.
            allSelected = pathMap.size() > 0 && album.keySet().size() == pathMap.size();
            tv_selectAll.setText(allSelected ? R.string.select_files_deselect_all : R.string.select_files_select_all);
        }
    }

    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7890;

    private void requestPermission() {
        // When permission is missing, searchImages runs only after the grant, from
        // onRequestPermissionsResult; a denial leaves the album empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            searchImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                searchImages();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void searchImages() {
        Set<String> fileSet = new HashSet<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        // Queries only the image file path column, sorted by that path, through an
        // activity-managed cursor.
        final Cursor mImageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATA);
        if (mImageCursor.moveToFirst()) {
            do {
                String path = mImageCursor.getString(mImageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                File picFile = new File(path);
                String myPath = picFile.getAbsolutePath();
                String folderPath = FileUtil.getFolderPath(myPath);
                // The HashSet collapses the many images of one folder into a single folder entry.
                if (!TextUtils.isEmpty(folderPath)) {
                    fileSet.add(folderPath);
                }

                if (mImageCursor.isClosed()) {
                    break;
                }
            } while (mImageCursor.moveToNext());
        }
        // The cursor is closed by hand only below Ice Cream Sandwich; on newer versions the
        // activity's managedQuery handling owns it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mImageCursor.close();
        }

        // Every monitored path is first given an empty entry so it stays listed even if no images
        // are found there. The loop below overwrites the folders that do contain matching images.
        album.clear();
        Set<String> keys=pathMap.keySet();
        for (String key : keys){
            album.put(key, new ArrayList<String>());
        }
        for (String filePath : fileSet) {
            File temp = new File(filePath);
            // Folders that MediaStore still lists but that no longer exist on disk are skipped.
            if(!temp.exists())continue;

            List<String> childPathList = new ArrayList<>();
            // Subdirectories are excluded, and only files whose FileUtil extension code is one of
            // the five listed values are kept.
            File fileChild[] = temp.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    } else {
                        String name = file.getName();
                        int type = FileUtil.getFileExtension(name);
                        return type == 11 || type == 58 || type == 59 || type == 60 || type == 61;
                    }
                }
            });
            // listFiles returns null for unreadable folders; these, and folders with no matching
            // files, get no new entry here.
            if(fileChild == null || fileChild.length==0)continue;

            for (File child : fileChild) {

                String cPath = child.getAbsolutePath();
                childPathList.add(cPath);
            }
            album.put(filePath, childPathList);
        }
        // The adapter's key list is regenerated from album before the notification, so its
        // positions match the rebuilt map.
        adapterSelectLocalAlbum.generateKeyList();
        adapterSelectLocalAlbum.notifyDataSetChanged();
    }

    private void confirmSelection() {
        Intent intent = new Intent();
        // pathMap is a HashMap and therefore Serializable, which lets it travel as an intent
        // extra.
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
            default:
                break;
        }
    }

    /**
     * Marks the adapter idle when scrolling stops and refreshes it; touch scrolls and flings clear
     * the idle flag without a refresh.
     */
    class SimpleScrollChangedListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://gridView处于空闲状态
                    adapterSelectLocalAlbum.setGridViewIdle(true);
                    adapterSelectLocalAlbum.notifyDataSetChanged();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://拖动滑动
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING://放开滑动
                default:
                    adapterSelectLocalAlbum.setGridViewIdle(false);
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    class SimpleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Flips the selection of the folder at the clicked position inside the adapter.
            adapterSelectLocalAlbum.toggleSelection(position);
        }
    }


}
