/*
 * Shows the plain files of one remote folder in a list. The folder is named by the name and id
 * extras of the starting intent. onCreate reads those extras, loads the configured backup path and
 * its server, and titles a custom action bar with the folder name. It then binds an adapter to a
 * list the activity owns and lists the folder on a background thread. The thread hands the names
 * back in a Handler message, and the handler appends them to the shared list and refreshes the
 * adapter on the UI thread.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.adapter.AdapterRemoteFiles;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.List;

public class ActivityRemoteFiles extends BaseActivity {

    /**
     * Message code for the listing result. Only this activity's handler ever sees it, so it does
     * not need to differ from the codes used by the sibling activities.
     */
    private static final int REMOTE_FILES = 7932;
    private static final String REMOTE_FILES_RESULT = "REMOTE_FILES_RESULT";

    public static final String FOLDER_NAME_EXTRA = "FOLDER_NAME_EXTRA";
    public static final String FOLDER_ID_EXTRA = "FOLDER_ID_EXTRA";

    private String folderName;
    private String folderId;


    private BackupPathEntity backupPath;
    private AbsRemoteServer server;


    private ListView lv_files;

    /**
     * Backing list shared with the adapter. It is changed only in the handler, on the thread that
     * created the activity, and the adapter must be notified after each change.
     */
    private List<String> files;

    private AdapterRemoteFiles adapterRemoteFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_files);

        folderName = getIntent().getStringExtra(FOLDER_NAME_EXTRA);
        folderId = getIntent().getStringExtra(FOLDER_ID_EXTRA);
        // createBackupEntry must run before initData, because the background thread uses
        // backupPath and server. initView must also run before initData, so the list and adapter
        // exist when the result message arrives.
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
        lv_files = (ListView) findViewById(R.id.lv_files);
        files = new ArrayList<String>();
        adapterRemoteFiles = new AdapterRemoteFiles(this, files);
        lv_files.setAdapter(adapterRemoteFiles);
    }


    /**
     * Created during field initialisation with no Looper argument, so it binds to the thread that
     * constructs the activity, the main thread. handleMessage therefore runs there and can touch
     * views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REMOTE_FILES) {
                ArrayList<String> fileNames = msg.getData().getStringArrayList(
                        REMOTE_FILES_RESULT);
                // New names are appended without clearing, so the list grows by the size of each
                // result message.
                files.addAll(fileNames);
                adapterRemoteFiles.notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }

    };

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The folder path is built under category path 6 from the name and id that came in
                // the intent.
                SmartPath httpPath = backupPath.getCategoryPath(6).appendBy(folderName, folderId, false);

                AbsFile[] remoteFiles = server.listFiles(httpPath, new AbsFileFilter() {
                    @Override
                    public boolean accept(AbsFile file) {
                        // Folders are dropped, so only files reach the list.
                        return !file.isDirectory();
                    }
                }, null);
                List<String> fileNames = new ArrayList<String>();
                for (AbsFile file : remoteFiles) {
                    fileNames.add(file.getFileName().toString());
                }


                Message msg = mHandler.obtainMessage();
                Bundle bundle = new Bundle();
                // The cast holds only because fileNames is created as an ArrayList; changing its
                // type breaks this line.
                bundle.putStringArrayList(REMOTE_FILES_RESULT, (ArrayList<String>) fileNames);
                msg.what = REMOTE_FILES;
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }).start();
    }
}
