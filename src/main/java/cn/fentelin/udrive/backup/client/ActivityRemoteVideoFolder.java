/*
 * Shows a grid of the folders under the backup path's category 1, each mapped to the video files
 * it holds, and opens ActivityRemoteVideos for the tapped folder. onCreate loads the backup path
 * and server, titles the action bar with the server's display address, binds the adapter to a map
 * owned by the activity, and starts a background scan. The thread lists the folders, then lists
 * each folder's files, keeping those whose extension type is in a fixed set. It sends the whole
 * map back in one Handler message, and the handler replaces the map's contents on the UI thread
 * and refreshes the adapter.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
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
import cn.fentelin.udrive.backup.adapter.AdapterRemoteVideoFolderGrid;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityRemoteVideoFolder extends BaseActivity {
    private static final int REMOTE_FOLDERS = 7932;
    private static final String REMOTE_FOLDERS_RESULT = "REMOTE_FOLDERS_RESULT";

    /**
     * Maps each folder name to the full path names of its videos. The map is shared with the
     * adapter and changed only in the handler.
     */
    private Map<String, List<String>> videoFolders;

    private BackupPathEntity backupPath;
    private AbsRemoteServer server;

    private GridView gv_folder;

    private AdapterRemoteVideoFolderGrid adapterFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_video_folders);

        // Must run before initActionBar, which reads the server's display address, and before
        // initData, whose thread uses both fields.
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
                    R.id.tv_title)).setText(server.getDisplayAddress());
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
        gv_folder = (GridView) findViewById(R.id.gv_folders);
        videoFolders = new HashMap<>();
        // The downloader hands a path straight to the server's protocol, and getURLString returns
        // that path unchanged.
        adapterFolder = new AdapterRemoteVideoFolderGrid(this, new StreamDownloader() {
            @Override
            public boolean downloadToStream(String path, OutputStream stream) {
                return server.getProtocol().downloadFileToStream(path, stream);
            }

            @Override
            public String getURLString(String path) {
                return path;
            }
        },
                videoFolders);
        gv_folder.setAdapter(adapterFolder);
        gv_folder.setOnScrollListener(new simpleScrollChangedListener());
        gv_folder.setOnItemClickListener(new simpleItemClickListener());
    }

    class simpleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(ActivityRemoteVideoFolder.this, ActivityRemoteVideos.class);
            // The adapter item at this position is cast to String and sent under the key
            // "FOLDER_NAME". No folder id is passed.
            intent.putExtra("FOLDER_NAME", (String)adapterView.getAdapter().getItem(position));
            startActivity(intent);
        }
    }

    class simpleScrollChangedListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only the change to the idle state triggers a redraw. Every other scroll state just
            // clears the adapter's idle flag.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                adapterFolder.setGridViewIdle(true);
                adapterFolder.notifyDataSetChanged();
            } else {
                adapterFolder.setGridViewIdle(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REMOTE_FOLDERS) {
                // The map is cleared before the null check, so a message without a map leaves it
                // empty and the adapter is not notified.
                videoFolders.clear();
                HashMap<String, List<String>> folderNames = (HashMap<String, List<String>>) msg.getData().getSerializable(
                        REMOTE_FOLDERS_RESULT);
                if(folderNames != null) {
                    videoFolders.putAll(folderNames);
                    adapterFolder.notifyDataSetChanged();
                }
            }
            super.handleMessage(msg);
        }

    };

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SmartPath httpPath = backupPath.getCategoryPath(1);

                AbsFile[] list = server.listFiles(httpPath, new AbsFileFilter() {
                    @Override
                    public boolean accept(AbsFile file) {
                        return file.isDirectory();
                    }
                }, null);
                // folder name -> paths of the video files inside it
                Map<String, List<String>> folderNames = new HashMap<>();
                // Each folder adds one more listing request after the first. With 3 folders the
                // scan makes 4 listFiles calls, all on this background thread.
                for (AbsFile file : list) {
                    // The child path is built from the folder's own name and id, the same pattern
                    // that ActivityRemoteFiles and ActivityRemoteImages use with their intent
                    // extras.
                    SmartPath filePath = httpPath.appendBy(file.getFileName(), file.getFileId(), false);
                    AbsFile[] fileList = server.listFiles(filePath, new AbsFileFilter() {
                        @Override
                        public boolean accept(AbsFile file) {
                            if (file.isDirectory()) {
                                return false;
                            }
                            // only files whose extension type is one of the accepted video types
                            int type = FileUtil.getFileExtension(file.getFileName());
                            // A file passes only when its extension type equals one of the five
                            // listed values. Folders are rejected before this check.
                            return type == 13
                                    || type == 65
                                    || type == 66
                                    || type == 67
                                    || type == 68;
                        }
                    }, null);
                    List<String> videos = new ArrayList<>();
                    for (AbsFile videoFile : fileList) {
                        videos.add(videoFile.getFullPath().namePath());
                    }
                    // Keys are folder names, so if two folders share a name, only the videos of
                    // the one listed later are kept.
                    folderNames.put(file.getFileName(), videos);
                }


                Message msg = mHandler.obtainMessage();
                Bundle bundle = new Bundle();
                // The map travels as a Serializable. The cast needs folderNames to stay a HashMap,
                // and the handler casts it back to that same type.
                bundle.putSerializable(REMOTE_FOLDERS_RESULT, (HashMap) folderNames);
                msg.what = REMOTE_FOLDERS;
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }).start();
    }
}
