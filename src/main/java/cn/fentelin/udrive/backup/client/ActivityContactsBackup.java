/*
 * Contact sync screen for one account chosen by Intent extras. A non-empty alias selects a CardDAV
 * account; otherwise an id selects a generic contact account. Either way, a ContactBackupHelper is
 * built that pairs local contacts with the remote service. On each resume the helper fetches sync
 * data on a worker thread, starting from the stored last-update time. When that fetch finishes,
 * the selected mode's update message is shown. Pressing start runs helper.sync(currModel) on
 * another worker thread. The helper's callbacks may arrive on those threads, so they only bump a
 * counter and post messages. mHandler then updates progress, shows toasts and, at the end,
 * refreshes the account's last-update time in its database.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.carddavdb.CardDavAccountInfoDb;
import cn.fentelin.udrive.backup.carddavdb.ContactAccountInfoDb;
import cn.fentelin.udrive.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.utils.CardDavService;
import cn.fentelin.unetworking.transport.carddav.utils.CommonService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactLocalService;
import cn.fentelin.widgets.controls.ProgressIndicator;

public class ActivityContactsBackup extends BaseActivity
{
    private static final String TAG = "ActivityContactsBackup";
    public static final String TAG_ALIAS = "alias";
    public static final String TAG_ID = "id";
    /**
     * alias takes precedence over id; updateLastUpdateTime branches the same way.
     */
    private String alias;
    private String id;
    private ProgressIndicator progress;
    private View view_progress;
    private TextView text_progress;
    private Button btn_start;

    private ContactAccountInfoDb contactAccountInfoDb;
    private CardDavAccountInfoDb cardDavAccountInfoDb;

    private ContactBackupService remoteServer;
    private ContactBackupHelper backupHelper;
    private ContactTaskInfo taskInfo;
    /**
     * Reference time passed to getSyncData and getUpdateMessage. It starts from the account
     * record, and after a finished sync it is set 20 seconds ahead of the current time.
     */
    private long lastUpdate;
    private CommonDialog commonDialog;
    /**
     * sum is the helper's task total. curr counts successful items; it is volatile because the
     * worker thread increments it while mHandler reads it.
     */
    private int sum;
    private volatile int curr;

    private ImageView mergeImg;
    private ImageView localImg;
    private ImageView serverImg;
    private TextView mergeHintText;
    private TextView localHintText;
    private TextView serverHintText;

    /**
     * Row currently marked as selected. It stays null until the first changeModel call, so
     * clearing the old row is guarded.
     */
    private ImageView preSelectImg;
    private TextView preSelectText;

    private ContactBackupHelper.ContactBackupCallBack callBack;

    /**
     * Message codes the callback posts to mHandler.
     */
    private final int WHAT_UPDATE_ITEM = 100;
    private final int WHAT_GET_DATA = 101;
    private final int WHAT_END = 102;
    private final int WHAT_ERROR_SERVER = 103;
    private final int WHAT_ERROR_LOCAL = 105;
    private final int WHAT_ERROR = 104;

    /**
     * Created without a Looper argument, so the handler is bound to the thread that builds the
     * activity, the main thread, where view updates are allowed.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case WHAT_ERROR:

                    Toast.makeText(ActivityContactsBackup.this, R.string.contact_backup_failed, Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_ERROR_LOCAL:

                    Toast.makeText(ActivityContactsBackup.this, R.string.error_contact_local_message, Toast.LENGTH_SHORT).show();
                    break;

                case WHAT_ERROR_SERVER:
                    // A failed server fetch closes the loading dialog that getSyncData opened.
                    commonDialog.dismissLoadingDialog();
                    Toast.makeText(ActivityContactsBackup.this, R.string.error_contact_server_message, Toast.LENGTH_SHORT).show();
                    break;

                case WHAT_END:
                    commonDialog.dismissLoadingDialog();
                    taskInfo = null;
                    // The local reference time moves 20 000 ms past now; later getSyncData calls
                    // on resume start from it.
                    lastUpdate = System.currentTimeMillis() + 20 * 1000;
                    // The run counts as complete when every counted item succeeded, or when the
                    // service is not CardDAV and shows no counter. In that case progress is reset
                    // and the progress view hidden. Otherwise only curr resets, the bar keeps its
                    // total, and a failure toast is shown. For example, sum 10 and curr 10 means
                    // complete; sum 10 and curr 7 means failed.
                    if (curr == sum || !remoteServer.isCardDav())
                    {
                        progress.setCapacity(0);
                        progress.setProgress(0);
                        text_progress.setText("0/0");
                        sum = 0;
                        curr = 0;
                        view_progress.setVisibility(View.GONE);
                        btn_start.setVisibility(View.VISIBLE);
                        if (preSelectText != null)preSelectText.setVisibility(View.GONE);
                        Toast.makeText(ActivityContactsBackup.this, R.string.contact_backup_complete, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        curr = 0;
                        btn_start.setVisibility(View.VISIBLE);
                        if (preSelectText != null)preSelectText.setVisibility(View.GONE);
                        Toast.makeText(ActivityContactsBackup.this, R.string.contact_backup_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Runs on both outcomes, so the account's stored time is refreshed even after
                    // a partial run.
                    updateLastUpdateTime();
                    break;

                case WHAT_UPDATE_ITEM:
                    // Redraws text and bar from the shared counters; curr 3 with sum 12 shows
                    // 3/12.
                    text_progress.setText(curr + "/" + sum);
                    progress.setCapacity(sum);
                    progress.setProgress(curr);
                    break;
                case WHAT_GET_DATA:
                    commonDialog.dismissLoadingDialog();
                    // A currModel of -1 falls back to mode 0. Otherwise the current mode is
                    // redrawn with needForce set, so its message is rebuilt from the fresh data.
                    if (currModel == -1)
                    {
                        changeModel(0, true);
                    }
                    else
                    {
                        changeModel(currModel, true);
                    }
                    break;
            }
        }
    };
    /**
     * Selected mode: 0 is merge, 1 local and 2 server, matching the three rows in click. sync
     * passes it to the helper.
     */
    private int currModel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_backup);

        initValues();
        initActionBar();
        initCallBack();
    }


    private void initValues()
    {
        progress = (ProgressIndicator) findViewById(R.id.contacts_backup_progress);
        view_progress = findViewById(R.id.contacts_backup_view_progress);
        text_progress = (TextView) findViewById(R.id.contacts_backup_text_progress);
        btn_start = (Button) findViewById(R.id.contacts_backup_btn_start);
        mergeImg = (ImageView) findViewById(R.id.backup_contact_select_merge);
        localImg = (ImageView) findViewById(R.id.backup_contact_select_local);
        serverImg = (ImageView) findViewById(R.id.backup_contact_select_server);
        mergeHintText = (TextView) findViewById(R.id.backup_contact_hint_merge);
        localHintText = (TextView) findViewById(R.id.backup_contact_hint_local);
        serverHintText = (TextView) findViewById(R.id.backup_contact_hint_server);
        commonDialog = new CommonDialog(this);

        alias = getIntent().getStringExtra(TAG_ALIAS);
        // With neither extra set, only a toast is shown and backupHelper stays null; initCallBack,
        // getSyncData and onDestroy check for that.
        if (!TextUtils.isEmpty(alias))
        {
            cardDavAccountInfoDb = CardDavAccountInfoDb.getInstance();
            CardDavAccountInfo accountInfo = cardDavAccountInfoDb.getAccount(alias);
            // The last-update time starts from the account record stored in the CardDAV account
            // database.
            lastUpdate = accountInfo.getLastUpdate();
            remoteServer = new CardDavService(accountInfo);
            backupHelper = new ContactBackupHelper(new ContactLocalService(getApplicationContext(), accountInfo.getAccount()), remoteServer);
        }
        else
        {
            id = getIntent().getStringExtra(TAG_ID);
            if (!TextUtils.isEmpty(id))
            {
                contactAccountInfoDb = ContactAccountInfoDb.getInstance();
                ContactAccountInfo accountInfo = contactAccountInfoDb.getAccount(id);
                lastUpdate = accountInfo.getLastUpdate();
                remoteServer = new CommonService(getApplicationContext(), accountInfo);
                backupHelper = new ContactBackupHelper(new ContactLocalService(getApplicationContext(), id), remoteServer);
            }
            else
            {
                Toast.makeText(this, R.string.account_information_error, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void initCallBack()
    {
        // The callbacks touch only curr and mHandler, leaving all view work to the main thread.
        // onItemFailed and onGetLocalDataError post nothing.
        callBack = new ContactBackupHelper.ContactBackupCallBack()
        {
            @Override
            public void onItemSuccess()
            {
                curr++;
                mHandler.sendEmptyMessage(WHAT_UPDATE_ITEM);
            }

            @Override
            public void onItemFailed()
            {
            }

            @Override
            public void onFinal()
            {
                mHandler.sendEmptyMessage(WHAT_END);
            }

            @Override
            public void onError()
            {
                mHandler.sendEmptyMessage(WHAT_ERROR);
            }

            @Override
            public void onGetServerDataError()
            {
                mHandler.sendEmptyMessage(WHAT_ERROR_SERVER);
            }

            @Override
            public void onGetLocalDataError()
            {
            }

            @Override
            public void onGetDataFinal()
            {
                mHandler.sendEmptyMessage(WHAT_GET_DATA);
            }
        };
        // The callback is attached only when an account was loaded.
        if (backupHelper != null)
        {
            backupHelper.setContactBackupCallBack(callBack);
        }
    }

    private void initActionBar()
    {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            //自定义标题
            View mActionBarView = inflater.inflate(R.layout.action_bar_common, new LinearLayout(this), false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(mActionBarView);
            ImageView iv_back = (ImageView) mActionBarView.findViewById(R.id.action_bar_common_iv_back);
            iv_back.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            });
            TextView tv_title = (TextView) mActionBarView.findViewById(R.id.action_bar_common_text_title);
            tv_title.setText(R.string.settings_backup_contacts);
        }
    }

    /**
     * Click handler for views wired in the layout. Start launches sync; the three rows switch the
     * mode, and a tap on the current mode does nothing.
     */
    public void click(View view)
    {
        switch (view.getId())
        {
            case R.id.contacts_backup_btn_start:
                sync();
                break;
            case R.id.backup_contact_view_merge:
                changeModel(0, false);
                break;
            case R.id.backup_contact_view_local:
                changeModel(1, false);
                break;
            case R.id.backup_contact_view_server:
                changeModel(2, false);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Fetches sync data again every time the screen returns to the foreground.
        getSyncData();
    }

    private void getSyncData()
    {
        taskInfo = null;
        if (backupHelper == null) return;
        // The loading dialog stays until the helper reports onGetDataFinal or a server-data error.
        commonDialog.showLoadingDialog();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                backupHelper.getSyncData(lastUpdate);
            }
        }).start();
    }

    private void sync()
    {
        // Stops early when the helper's last fetch produced zero tasks.
        if (backupHelper.getTotalTask() == 0)
        {
            Toast.makeText(this, R.string.contact_no_data_to_update, Toast.LENGTH_SHORT).show();
            return;
        }
        btn_start.setVisibility(View.GONE);
        // CardDAV runs show a step counter fed by onItemSuccess. Other services show only the
        // loading dialog until WHAT_END.
        if (remoteServer.isCardDav())
        {
            view_progress.setVisibility(View.VISIBLE);
        }
        else
        {
            commonDialog.showLoadingDialog();
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // currModel is read on the worker thread when the run starts.
                backupHelper.sync(currModel);
            }
        }).start();
    }

    private void changeModel(int model, boolean needForce)
    {
        // Returns early for the same mode unless forced. Otherwise the old row is unmarked, the
        // helper builds the message for the new mode, and sum is read after that call.
        if (currModel == model && !needForce) return;
        currModel = model;
        if (preSelectImg != null)
        {
            preSelectText.setVisibility(View.GONE);
            preSelectImg.setImageResource(R.drawable.backup_unselected_icon);
        }
        String message = backupHelper.getUpdateMessage(model, lastUpdate, this);
        sum = backupHelper.getTotalTask();
        switch (model)
        {
            case 0:
                preSelectImg = mergeImg;
                preSelectText = mergeHintText;
                break;
            case 1:
                preSelectImg = localImg;
                preSelectText = localHintText;
                break;
            case 2:
                preSelectImg = serverImg;
                preSelectText = serverHintText;
                break;
        }
        // Marks the new row and shows its message, which the end-of-sync handling hides again.
        preSelectImg.setImageResource(R.drawable.backup_selected_icon);
        preSelectText.setText(message);
        preSelectText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Asks the helper to pause when the screen is destroyed; skipped when no account was
        // loaded.
        if (backupHelper != null) backupHelper.pause();
    }

    private void updateLastUpdateTime()
    {
        // Picks the same database as initValues: the CardDAV one when alias is set, otherwise the
        // one keyed by id.
        if (!TextUtils.isEmpty(alias))
        {
            cardDavAccountInfoDb.refreshLastUpdate(alias);
        }
        else
        {
            contactAccountInfoDb.refreshLastUpdate(id);
        }
    }
}
