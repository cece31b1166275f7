/*
 * Lists remote servers so the user can pick a backup destination, then opens a directory picker
 * and hands its result back to the caller. A tap on a list row, or a server just added, goes
 * through selectServer, which starts ActivityBackupDir with the server's list index and the model
 * received at launch. When that screen returns RESULT_BACKUP_PATH with data, the same Intent goes
 * back to the caller as RESULT_BACKUP_SERVER and this screen closes. The footer row opens the
 * OAuth screen. A server it returns is added to the shared ServerContainer list unless one with
 * the same identifier is already there, in which case the existing entry is selected instead.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityThirdPartyOAuth;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.adapter.AdapterBackupServer;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.List;

public class ActivityBackupServer extends BaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Intent extra key for the model. onCreate reads it and selectServer forwards it unchanged to
     * ActivityBackupDir.
     */
    public static final String BACKUP_SERVER_TAG_MODEL = "tag_model";
    public static final int MODEL_FILE = 0;
    public static final int MODEL_CONTACT = 1;
    /**
     * Request code for ActivityBackupDir. onActivityResult forwards a result only when it arrives
     * under this code with RESULT_BACKUP_PATH and non-null data.
     */
    public static final int REQUEST_BACKUP_PATH = 3000;
    /**
     * Result code the caller receives, carrying the Intent that ActivityBackupDir returned.
     */
    public static final int RESULT_BACKUP_SERVER = 4000;
    private static final int REQUEST_ADD_SERVER = 989;
    private ListView lv_backup_server;

    private AdapterBackupServer adapter;
    private int currModel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_server);
        // When the extra is missing, the model defaults to MODEL_FILE (0).
        currModel = getIntent().getIntExtra(BACKUP_SERVER_TAG_MODEL, MODEL_FILE);
        initActionBar();
        initView();
    }

    private void initActionBar()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflating against a throwaway LinearLayout with attachToRoot false lets the layout
            // root's parameters resolve without attaching the view anywhere.
            View actionBarView = inflater.inflate(R.layout.action_bar_title_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setCustomView(actionBarView);
            TextView tv_title = (TextView) actionBarView.findViewById(R.id.tv_title);
            tv_title.setText(R.string.backup_server_select);
            TextView tv_operator = (TextView) actionBarView.findViewById(R.id.tv_operator);
            tv_operator.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closes without calling setResult, so the caller gets no server.
                    finish();
                }
            });
        }
    }

    private void initView()
    {
        lv_backup_server = (ListView) findViewById(R.id.lv_backup_server);
        adapter = new AdapterBackupServer(this);

        // The footer is added before setAdapter because ListView on older platform versions
        // accepts footers only before an adapter is set.
        View addFooter = LayoutInflater.from(this).inflate(R.layout.footer_add_server, null);
        addFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ActivityBackupServer.this, ActivityThirdPartyOAuth.class);
                startActivityForResult(intent, REQUEST_ADD_SERVER);
            }
        });
        lv_backup_server.addFooterView(addFooter);

        lv_backup_server.setAdapter(adapter);
        lv_backup_server.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position is passed on as the server's index in the list.
        selectServer(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // data must be non-null in this branch because it is returned to the caller as the result.
        if (null != data && requestCode == REQUEST_BACKUP_PATH && resultCode == ActivityBackupDir.RESULT_BACKUP_PATH)
        {
            setResult(RESULT_BACKUP_SERVER, data);
            finish();
        }
        else if (requestCode == REQUEST_ADD_SERVER && resultCode == ActivityThirdPartyOAuth.RESULT_DRIVE_ADDED)
        {
            String serverStr = data.getStringExtra(ActivityThirdPartyOAuth.SERVER_STR);
            if (!TextUtils.isEmpty(serverStr))
            {
                AbsRemoteServer server = AbsRemoteServer.loadFromString(getApplicationContext(), serverStr);
                if (server != null)
                {
                    List<AbsRemoteServer> servers = ServerContainer.getInstance().getServerList();
                    // index stays -1 unless a listed server has the same identifier. position
                    // counts loop passes, so it equals the list index of the match; for a match in
                    // the third entry, position goes 0, 1, 2 and index becomes 2.
                    int index = -1;
                    int position = -1;
                    for (AbsRemoteServer onlineServer : servers)
                    {
                        position++;
                        if (onlineServer.getServerIdentifier().equals(server.getServerIdentifier()))
                        {
                            index = position;
                            break;
                        }
                    }
                    if (index < 0)
                    {
                        // The new server is appended to the shared list, saved, announced to
                        // server observers and shown through the adapter before it is selected.
                        // Its index is therefore the last one: with 3 servers before, size becomes
                        // 4 and index 3 is selected.
                        servers.add(server);
                        ServerContainer.getInstance().save(this);
                        MySubjects.getInstance().getServerSubject().Notify();
                        adapter.notifyDataSetChanged();
                        selectServer(ServerContainer.getInstance().getServerList().size() - 1);
                    }
                    else
                    {
                        selectServer(index);
                    }
                }
            }
        }
        // Runs for every request code, including results this method already handled.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Opens the directory picker for the server at the given list position. Its answer arrives in
     * onActivityResult under REQUEST_BACKUP_PATH.
     */
    private void selectServer(int position)
    {
        Intent intent = new Intent(this, ActivityBackupDir.class);
        intent.putExtra("KEY_SERVER_INDEX", position);
        intent.putExtra(BACKUP_SERVER_TAG_MODEL, currModel);
        startActivityForResult(intent, REQUEST_BACKUP_PATH);
    }


}
