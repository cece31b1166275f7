/*
 * Shows the images of one remote folder in a grid. The folder is named by the name and id extras
 * of the starting intent. onCreate reads those extras, loads the backup path and server, titles
 * the action bar with the folder name, and binds an adapter over parallel name and id lists. A
 * background thread lists the folder under category path 0, keeps only files whose extension type
 * is in a fixed set, and returns their full path names and ids in a Handler message. The grid
 * adapter gets a downloader that streams a path from the server's protocol, and the scroll
 * listener tells the adapter when the grid is idle.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.imageutils.StreamDownloader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.adapter.AdapterRemoteImagesGrid;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivityRemoteImages extends BaseActivity {

    private static final int REMOTE_IMAGES = 7932;
    private static final String REMOTE_IMAGES_NAMES = "REMOTE_IMAGES_NAMES";
    private static final String REMOTE_IMAGES_IDS = "REMOTE_IMAGES_IDS";

    /**
     * Intent extra keys the caller must fill. folderName titles the action bar, and together with
     * folderId it builds the path that is listed.
     */
    public static final String FOLDER_NAME = "FOLDER_NAME";
    public static final String FOLDER_ID = "FOLDER_ID";

    private String folderName;
    private String folderId;

    private BackupPathEntity backupPath;
    private AbsRemoteServer server;


    private GridView gv_album;

    /**
     * Parallel lists shared with the adapter. Index i of both refers to the same image, and only
     * the handler changes them.
     */
    private List<String> imageNames;
    private List<String> imageIds;

    private AdapterRemoteImagesGrid adapterRemoteImagesGrid;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_images);

        folderName = getIntent().getStringExtra(FOLDER_NAME);
        folderId = getIntent().getStringExtra(FOLDER_ID);
        createBackupEntry();
        initActionBar();
        initView();
        initData();
    }

    private void createBackupEntry() {
        backupPath = Configurations.getBackupPathEntity(getApplicationContext());
        server = backupPath.getServer(getApplicationContext());
    }

    private void initActionBar() {
        ActionBar actionBar = this.getActionBar();
        if (null != actionBar) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View titleNavigation = inflater.inflate(R.layout.action_bar_title_navi,
                    new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(titleNavigation);
            ((TextView) titleNavigation.findViewById(
                    R.id.tv_title)).setText(folderName);
            ((ImageView) titleNavigation.findViewById(
                    R.id.iv_action)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void initView() {
        gv_album = (GridView) findViewById(R.id.gv_images);
        imageNames = new ArrayList<String>();
        imageIds = new ArrayList<String>();
        // The downloader forwards the given path unchanged to the server's protocol, and
        // getURLString returns the path as it is. The string the adapter passes is therefore used
        // directly as both the remote path and its URL string.
        adapterRemoteImagesGrid = new AdapterRemoteImagesGrid(this, new StreamDownloader() {
            @Override
            public boolean downloadToStream(String path, OutputStream stream) {
                return server.getProtocol().downloadFileToStream(path, stream);
            }

            @Override
            public String getURLString(String path) {
                return path;
            }
        },
                imageNames,
                imageIds);
        gv_album.setAdapter(adapterRemoteImagesGrid);
        gv_album.setOnScrollListener(new simpleScrollChangedListener());
        gv_album.setOnItemClickListener(new simpleItemClickListener());
    }

    class simpleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        }
    }

    class simpleScrollChangedListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops, the adapter is flagged idle and redrawn. While the user drags
            // or the grid flings, only the flag is cleared and there is no redraw.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                adapterRemoteImagesGrid.setGridViewIdle(true);
                adapterRemoteImagesGrid.notifyDataSetChanged();
            } else {
                adapterRemoteImagesGrid.setGridViewIdle(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REMOTE_IMAGES) {
                // Both lists are cleared before refilling, so each result replaces the previous
                // one.
                imageNames.clear();
                imageIds.clear();
                ArrayList<String> fileNames = msg.getData().getStringArrayList(
                        REMOTE_IMAGES_NAMES);
                ArrayList<String> fileIds = msg.getData().getStringArrayList(
                        REMOTE_IMAGES_IDS);
                // Names and ids come from the same loop in initData, so the two lists have equal
                // length and stay aligned.
                imageNames.addAll(fileNames);
                imageIds.addAll(fileIds);
                adapterRemoteImagesGrid.notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }

    };

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SmartPath httpPath = backupPath.getCategoryPath(0).appendBy(folderName, folderId, false);

                AbsFile[] remoteImages = server.listFiles(httpPath, new AbsFileFilter() {
                    @Override
                    public boolean accept(AbsFile file) {
                        if (file.isDirectory()) {
                            return false;
                        }
                        // only files whose extension type is one of the accepted image types
                        int type = FileUtil.getFileExtension(file.getFileName());
                        // A file passes only when its extension type equals one of the five listed
                        // values. Every other type is left out, as are folders, which are rejected
                        // before this check.
                        return type == 11 ||
                                type == 59 ||
                                type == 58 ||
                                type == 60 ||
                                type == 61;
                    }
                }, null);
                List<String> names = new ArrayList<String>();
                List<String> ids = new ArrayList<String>();
                for (AbsFile file : remoteImages) {
                    // Stores the name path of the file's full path, not the bare file name used by
                    // the other listings.
                    names.add(file.getFullPath().namePath());
                    ids.add(file.getFileId());
                }
                Message msg = mHandler.obtainMessage();
                Bundle bundle = new Bundle();
                // These casts hold because both lists are created as ArrayList.
                bundle.putStringArrayList(REMOTE_IMAGES_NAMES, (ArrayList<String>) names);
                bundle.putStringArrayList(REMOTE_IMAGES_IDS, (ArrayList<String>) ids);
                msg.what = REMOTE_IMAGES;
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }).start();
    }
}
