/*
 * Lists the folders found under the backup path's category 6 on the configured server and opens a
 * file list for the one tapped. onCreate loads the backup path and server first, because the
 * action bar title comes from the server's display address. It then binds parallel name and id
 * lists to the adapter and starts a background listing. The thread sends names and ids back in one
 * Handler message, and the handler replaces both lists on the UI thread and refreshes the adapter.
 * Tapping an item passes that folder's name and id to ActivityRemoteFiles as intent extras.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.adapter.AdapterRemoteFolder;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.List;

public class ActivityRemoteFolder extends BaseActivity {
    private static final int REMOTE_FOLDERS = 7932;
    private static final String REMOTE_FOLDERS_NAME = "REMOTE_FOLDERS_NAME";
    private static final String REMOTE_FOLDERS_ID = "REMOTE_FOLDERS_ID";

    /**
     * folderNames and folderIds are parallel lists: index i of each describes the same folder.
     * Both are shared with the adapter.
     */
    private List<String> folderNames;
    private List<String> folderIds;

    private BackupPathEntity backupPath ;
    private AbsRemoteServer server;


    private ListView lv_folders;
    private AdapterRemoteFolder adapterFolders;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_folders);

        // Must run before initActionBar, which reads server for the title, and before initData,
        // whose thread lists folders through server.
        createBackupEntry();

        initActionBar();
        initView();
        initData();
    }

    private void createBackupEntry() {
        backupPath = Configurations
                .getBackupPathEntity(getApplicationContext());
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
        lv_folders = (ListView) findViewById(R.id.lv_folders);
        folderNames = new ArrayList<String>();
        folderIds = new ArrayList<String>();
        adapterFolders = new AdapterRemoteFolder(this,
                folderNames,
                folderIds);
        lv_folders.setAdapter(adapterFolders);
        lv_folders.setOnItemClickListener(new simpleItemClickListener());
    }

    /**
     * Builds the intent from the clicked adapter item rather than from the lists, so the extras
     * match whatever the adapter reports at that position.
     */
    class simpleItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(ActivityRemoteFolder.this, ActivityRemoteFiles.class);
            // adapter items are (folder name, folder id) pairs
            intent.putExtra(ActivityRemoteFiles.FOLDER_NAME_EXTRA, (String) ((Pair) adapterView.getAdapter().getItem(position)).first);
            intent.putExtra(ActivityRemoteFiles.FOLDER_ID_EXTRA, (String) ((Pair) adapterView.getAdapter().getItem(position)).second);
            startActivity(intent);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REMOTE_FOLDERS) {
                // Both lists are cleared first, so a new result replaces the previous one instead
                // of being appended to it.
                folderNames.clear();
                folderIds.clear();
                List<String> names = msg.getData().getStringArrayList(REMOTE_FOLDERS_NAME);
                List<String> ids = msg.getData().getStringArrayList(REMOTE_FOLDERS_ID);
                // A missing list or a size mismatch would break the index pairing. Such a result
                // leaves both lists empty and returns without notifying the adapter.
                if (names == null || ids == null || names.size() != ids.size()) {
                    // The early return still passes the message to the superclass, just as the
                    // normal path does.
                    super.handleMessage(msg);
                    return;
                }
                folderNames.addAll(names);
                folderIds.addAll(ids);
                adapterFolders.notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }

    };

    private void initData() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                SmartPath httpPath = backupPath.getCategoryPath(6);

                AbsFile[] list = server.listFiles(httpPath, new AbsFileFilter() {
                    @Override
                    public boolean accept(AbsFile file) {
                        return file.isDirectory();
                    }
                }, null);
                List<String> names = new ArrayList<String>();
                List<String> ids = new ArrayList<String>();
                // Names and ids are added in the same loop iteration, which keeps index i aligned.
                // For example, folders A with id 1 and B with id 2 yield the lists [A, B] and [1,
                // 2].
                for (AbsFile file : list) {
                    names.add(file.getFileName());
                    ids.add(file.getFileId());
                }
                Message msg = mHandler.obtainMessage();
                Bundle bundle = new Bundle();
                // These casts hold because both lists are created as ArrayList.
                bundle.putStringArrayList(REMOTE_FOLDERS_NAME, (ArrayList<String>) names);
                bundle.putStringArrayList(REMOTE_FOLDERS_ID, (ArrayList<String>) ids);
                msg.what = REMOTE_FOLDERS;
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }).start();
    }
}
