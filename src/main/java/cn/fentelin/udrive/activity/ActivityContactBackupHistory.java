/*
 * Lists the contacts backups of the current server on a background thread and lets the user delete
 * one or pick one to restore. loadHistory reads the backup folder through CommonService.getabs,
 * keeps only .vcf files, turns each into a ListBean with its time in seconds, and hands the sorted
 * list and a name-to-file map to the UI thread, which builds the adapter. The adapter calls back
 * onDeleteClick and onRecoverClick; delete finds the remote file by the bean's title in mFiles, so
 * it depends on loadHistory having filled that map and set mServer first.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterContactHistorylList;
import cn.fentelin.udrive.bean.AddressBookCardsData;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.carddav.utils.CommonService;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts backups of this phone: the .vcf files that ActivityContactsBackupAccount writes into the
 * backup folder of the server, newest first. Restoring one returns RESULT_OK with its name in "NAME_".
 */
public class ActivityContactBackupHistory extends BaseActivity implements AdapterContactHistorylList.RecoverClick {

    private static final String TAG = "ContactBackupHistory";

    /**
     * Set by loadHistory; when it is null loadHistory returns before any adapter exists, so the
     * click callbacks that use it cannot run.
     */
    private AbsRemoteServer mServer;
    private RecyclerView mRvHistory;
    private AdapterContactHistorylList mAdapter;
    /**
     * Backing list of the adapter; only the UI thread changes it, after the loader thread has
     * built its own copies.
     */
    private final List<AddressBookCardsData.ListBean> mList = new ArrayList<>();
    /**
     * File name to remote file, so a delete from the adapter, which only carries the bean, can
     * find what to remove; two files with the same name would keep only the last one put.
     */
    private final Map<String, AbsFile> mFiles = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_backup_history);
        initActionBar();
        mRvHistory = findViewById(R.id.rv_contact_history);
        mRvHistory.setLayoutManager(new LinearLayoutManager(this));
        loadHistory();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            ImageView ivBack = view.findViewById(R.id.iv_action);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.contact_history);
        }
    }

    /** Lists the backup folder as the account screen reaches it: the default backup path of the current server. */
    private void loadHistory() {
        mServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        if (mServer == null) {
            return;
        }
        String path = Configurations.getDefalutBackupPath(this);
        // The listing uses a CommonService built from the current server's saved string and the
        // default backup path; the other constructor arguments are fixed values.
        final CommonService remote = new CommonService(getApplicationContext(),
                new ContactAccountInfo(mServer.saveToString(), 123, path, path, "", "", 0, ""));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network listing runs off the UI thread; a null result leaves the list empty,
                // since the loop condition checks it before indexing.
                AbsFile[] files = remote.getabs();
                final List<AddressBookCardsData.ListBean> beans = new ArrayList<>();
                final Map<String, AbsFile> byName = new HashMap<>();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (!files[i].getFileName().endsWith(".vcf")) {
                        continue;
                    }
                    AddressBookCardsData.ListBean bean = new AddressBookCardsData.ListBean();
                    bean.setTitle(files[i].getFileName());
                    // Integer division drops the sub-second part, e.g. 5500 becomes 5, so backups
                    // made within the same second tie and the comparator breaks ties by title.
                    bean.setCreateTime(files[i].getFileTime() / 1000L);
                    beans.add(bean);
                    byName.put(bean.getTitle(), files[i]);
                }
                // oldest first: the adapter shows the list reversed
                Collections.sort(beans, new Comparator<AddressBookCardsData.ListBean>() {
                    @Override
                    public int compare(AddressBookCardsData.ListBean l, AddressBookCardsData.ListBean r) {
                        if (l.getCreateTime() != r.getCreateTime()) {
                            // Longs are compared directly rather than by subtracting, which could
                            // overflow when cast to int.
                            return l.getCreateTime() < r.getCreateTime() ? -1 : 1;
                        }
                        return l.getTitle().compareTo(r.getTitle());
                    }
                });
                Log.e(TAG, "backups: " + beans.size());
                // The activity's list and map are filled and the adapter created only here on the
                // UI thread, so views are never touched from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mList.addAll(beans);
                        mFiles.putAll(byName);
                        mAdapter = new AdapterContactHistorylList(ActivityContactBackupHistory.this, mList);
                        mAdapter.setRecoverClick(ActivityContactBackupHistory.this);
                        mRvHistory.setAdapter(mAdapter);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDeleteClick(View view, int position, final AddressBookCardsData.ListBean data) {
        // Looked up on the UI thread before the worker starts; the worker only uses the captured
        // file.
        final AbsFile file = mFiles.get(data.getTitle());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when delete throws, so an exception is reported the same as a refused
                // delete; only a status of 1 counts as success.
                int status = 0;
                try {
                    status = mServer.getProtocol().delete(file);
                } catch (IOException e) {
                    Log.e(TAG, "delete: " + e.getMessage());
                }
                final boolean deleted = status == 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deleted) {
                            // Removes the bean object itself and redraws every row, so the
                            // position passed to the callback is not needed.
                            mList.remove(data);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ActivityContactBackupHistory.this, R.string.contact_history_delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onRecoverClick(View view, int position, String title) {
        // The restore itself happens in the screen that started this one; here only the chosen
        // title goes back as the result.
        Intent data = new Intent();
        data.putExtra(ActivityContactsBackupAccount.NAME_, title);
        setResult(RESULT_OK, data);
        finish();
    }
}
