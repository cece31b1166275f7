/*
 * Lets the user pick document folders for backup. Creation shows a blocking progress dialog, loads
 * the saved path map into the adapter and then asks for storage read permission. Once permission
 * is granted, a worker thread asks FileUtil.readFile for document locations and collects them in
 * imageFolderSet. Each callback posts message 1 to mHandler, which rebuilds album on the main
 * thread from those folders plus the saved paths, and refreshes the adapter. Confirming returns
 * the saved path map to the caller and closes the screen.
 */
package cn.fentelin.udrive.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import cn.fentelin.udrive.adapter.AdapterSelectLocalDoc;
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

public class ActivitySelectDoc2 extends BaseActivity implements View.OnClickListener {
        public static final String INTENT_NAME = "INTENT_NAME";
    /**
     * Passed to setResult in place of RESULT_OK, so the caller has to compare the result code
     * against this value.
     */
    public static final int RESULT_CODE = 2000;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
     * permission request.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7890;
    public static final String TAG = "ActivitySelectDoc";
    private RecyclerView gv_album;
    private Button btn_confirm;
    private AdapterSelectLocalDoc adapterSelectLocalAlbum;
    /**
     * Maps a folder path to the matching file paths in that folder. The adapter holds this same
     * instance, so the map is cleared and refilled in place rather than replaced.
     */
    private Map<String, List<String>> album;
    /**
     * Saved backup paths read in initData. Their keys seed album, and this same instance is
     * returned to the caller as the result.
     */
    private HashMap<String, String> pathMap;
    /**
     * Folder paths reported by the FileUtil.readFile callback on the worker thread, and read by
     * mHandler when it rebuilds album.
     */
    Set<String> imageFolderSet = new HashSet<>();
    private TextView tv_selectAll;
    private boolean allSelected = false;
    private ProgressDialog progressDialog;
    /**
     * Created while the activity is being constructed on the main thread, so it posts to the main
     * looper; only message 1 is acted on.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                // Clearing first means each message rebuilds the map from scratch. With an SD card
                // present, search runs twice, and a second message redoes the work instead of
                // appending duplicates.
                album.clear();
                progressDialog.dismiss();;
                Iterator iterator = pathMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String path = (String) iterator.next();
                    // Seeds each saved path with an empty list so it appears as a key even when no
                    // matching file is found there; a scanned folder with matches replaces the
                    // entry at the later put.
                    album.put(path, new ArrayList<String>());
                }
                Log.e(TAG, "imageFolderSet:" + imageFolderSet.size());
                Iterator<String> it = imageFolderSet.iterator();
                while (it.hasNext()) {
                    String dirPath = (String) it.next();
                    File dir = new File(dirPath);
                    // Folders deleted since they were reported are skipped.
                    if (!dir.exists()) continue;

                    List<String> list = new ArrayList<>();
                    // 支持的文件格式
                    File[] fileList =  dir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            if (file.isDirectory()) {
                                return false;
                            }
                            int flag = FileUtil.getFileExtension(file.getName());
                            if (ArrayContains(arryType, flag)) {
                                return true;
                            }
                            return false;
                        }
                    });
                    // A folder with no matching files is not added, so it stays absent, or keeps
                    // its empty seeded list if it is a saved path.
                    if(fileList == null || fileList.length == 0) continue;
                    for (File audio : fileList) {
                        list.add(audio.getAbsolutePath());
                        Log.e(TAG, "ptah:" + audio.getAbsolutePath());
                    }
                    album.put(dirPath, list);
                }
                // The key list is regenerated only after the map is final, before the view is told
                // to redraw.
                adapterSelectLocalAlbum.generateKeyList();
                adapterSelectLocalAlbum.notifyDataSetChanged();
            }
        }
    };
    /**
     * MIME types handed to FileUtil.readFile to choose which documents it reports.
     */
    public static final String []docType = {
            "application/msword",
            "application/pdf",
            "application/vnd.ms-powerpoint",
            "application/vnd.ms-works",
            "application/vnd.ms-excel"
    };
    /**
     * Extension codes from FileUtil.getFileExtension that are accepted when a folder is listed,
     * checked with ArrayContains.
     */
    public static final int []arryType = {2, 4, 14};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_doc2);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setTitle("");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(null);
        // The dialog cannot be cancelled, so it stays up until mHandler handles a result or the
        // permission is refused.
        progressDialog.show();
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(rootUri);
            sendBroadcast(intent);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, rootUri));
        }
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
            tvTitle.setText("选择备份的文档");
            tv_selectAll = titleView.findViewById(R.id.tv_operator);
            // The action bar's operator text reads as a completion action and confirms the
            // selection just like the bottom button.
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
        gv_album = findViewById(R.id.gv_album);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        gv_album.setLayoutManager(linearLayoutManager);
        gv_album.setAdapter(adapterSelectLocalAlbum);
        btn_confirm = findViewById(R.id.btn_confirm);
        // The label is formatted with the number of saved paths loaded at startup.
        btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        btn_confirm.setOnClickListener(this);
    }
    private void initData() {
        album = new HashMap<>();
        // The adapter receives the same album and pathMap instances this activity keeps, so
        // changes made through either side are visible to both.
        pathMap = Configurations.getBackupMonitorPath(this, 4);
        adapterSelectLocalAlbum = new AdapterSelectLocalDoc(this, album, pathMap);
    }
    private void refreshData() {
        if(btn_confirm != null) {
            btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        }
        if(tv_selectAll != null && album != null && pathMap != null) {
                allSelected = pathMap.size() > 0 && (album.keySet().size() == pathMap.size());
                tv_selectAll.setText(allSelected ? R.string.select_files_deselect_all : R.string.select_files_select_all);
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
            // 有这个权限直接扫描文档
            BrowserFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If permission is refused or the request is cancelled (empty grantResults), the dialog is
        // dismissed so the screen is not left blocked.
        if(requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BrowserFile();
            } else {
                progressDialog.dismiss();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // 扫描手机中的文档
    public void BrowserFile() {
        // Scanning runs off the main thread. Results reach the UI only through mHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Clearing here stops folders from an earlier scan from carrying over into a new
                // one.
                imageFolderSet.clear();
                // The SD card root is scanned in addition to internal storage only when one is
                // reported present.
                if (MyLocalHostServer.getInstance().isHasSdcard()) {
                    search(new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath()));
                    search(new File(MyLocalHostServer.getInstance().getSdcardRootDir().namePath()));
                } else {
                    search(new File(MyLocalHostServer.getInstance().getInternalRootDir().namePath()));
                }
            }
        }).start();
    }

    private void search(File file) {
        // Delegates to FileUtil.readFile with the document MIME types. The callback adds the
        // reported paths, skipping a null list, and always posts message 1 so the dialog is
        // dismissed even when nothing is found.
        FileUtil.readFile(docType,this, new FileUtil.IReadCallBack() {
            @Override
            public void callBack(List<String> localPath) {
                if(localPath != null) {
                    Log.e(TAG,"localPath:"+localPath);
                    imageFolderSet.addAll(localPath);
                }
                mHandler.sendEmptyMessage(1);

            }
        });

    }

    /**
     * Returns the pathMap instance shared with the adapter as a Serializable HashMap extra under
     * INTENT_NAME, then closes the screen.
     */
    private void confirmSelection() {
        Intent intent = new Intent();
        intent.putExtra(INTENT_NAME, pathMap);
        setResult(RESULT_CODE, intent);
        finish();
    }


    class simpleScrollChangedListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only the confirm button is routed through this listener.
        if (i == R.id.btn_confirm) {
            confirmSelection();
        }
    }
    /**
     * Linear scan that stops at the first match. For example, code 4 against {2, 4, 14} returns
     * true, 3 returns false, and an empty array always returns false.
     */
    private boolean ArrayContains(int[] arr, int targetValue) {
        boolean ret = false;
        for(int i : arr) {
            if(i == targetValue) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
