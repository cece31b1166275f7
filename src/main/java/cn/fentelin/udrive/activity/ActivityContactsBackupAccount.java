/*
 * Screen that backs up the phone's contacts to the current remote server and restores them from
 * it, showing the local count, the server count and the last backup date. onCreate builds the
 * shared ContactBackupHelper from the current remote server, registers a callback on it and loads
 * both contact sets on a background thread. The helper's callbacks post message codes to mHandler,
 * which updates the views and dialogs on the main thread. currModel picks the direction, 1 for
 * backup and 0 for restore, and each sync reads it. Restoring a chosen backup from the history
 * screen fetches that backup's data first, then runs the sync in restore mode once the data has
 * arrived.
 */
package cn.fentelin.udrive.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.dialog.DialogContactRecovery;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.utils.CommonService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactLocalService;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.util.PermissionsUtil;

import com.githang.statusbar.StatusBarCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

public class ActivityContactsBackupAccount extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ActivityContactBackup";
    /**
     * Static, so it outlives this activity instance. initData replaces it only when a current
     * remote server exists; otherwise the previous helper, or null, stays in place.
     */
    public static ContactBackupHelper backupHelper;
    private TextView server_contact_number, phone_contact_number, mTvBackupDate;

    private CommonDialog commonDialog;
    private TextView mTvBackUp, mTvRecover;
    // 是否是接收到的通讯录恢复
    boolean isRecive = false;

    /**
     * Intent extra key that the history screen's result carries, holding the name of the backup to
     * restore.
     */
    public static final String NAME_ = "NAME_";

    /**
     * Not reassigned in this class, so every helper call that takes it passes 0.
     */
    private long lastUpdate = 0;//上次备份日期long

    /**
     * Sync direction read by doContactBackup and the WHAT_END and WHAT_ERROR branches: 1 backs up,
     * 0 restores. Both of those branches put it back to 1 after a restore.
     */
    private int currModel = 1;
    // 云端
    private int serverCount = 0;
    // 本地
    private int localCount = 0;
    /**
     * Handler message codes built from 100 upward: GET_DATA 101, END 102, ERROR_SERVER 103, ERROR
     * 104, PUSH 105, DELETE 106, START 107, OLD 108.
     */
    private final int WHAT_UPDATE_ITEM = 100;
    private final int WHAT_GET_DATA = WHAT_UPDATE_ITEM + 1;
    private final int WHAT_END = WHAT_GET_DATA + 1;
    private final int WHAT_ERROR_SERVER = WHAT_END + 1;
    /**
     * ERROR_SERVER + 6 is 109, one past WHAT_OLD, so it collides with no other code.
     */
    private final int WHAT_ERROR_LOCAL = WHAT_ERROR_SERVER + 6;
    private final int WHAT_ERROR = WHAT_ERROR_SERVER + 1;
    private final int WHAT_PUSH = WHAT_ERROR + 1;
    private final int WHAT_DELETE = WHAT_PUSH + 1;
    private final int WHAT_START = WHAT_DELETE + 1;
    private final int WHAT_OLD = WHAT_START + 1;
    /**
     * Shares the value 100 with WHAT_UPDATE_ITEM, so the handler cannot tell the two apart.
     */
    private final int WHAT_MESSAGE = WHAT_UPDATE_ITEM;

    private final static int REQUEST_PERMISSION_CODE = 100;
    private ContactBackupHelper.ContactBackupCallBack callBack;
    /**
     * Created while the activity is constructed, so it binds to the main looper. Callbacks that
     * arrive on worker threads can therefore touch views only through this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent on every onItemSuccess, so the loading dialog closes after the first item
                // that succeeds.
                case WHAT_UPDATE_ITEM:
                    commonDialog.dismissLoadingDialog();
                    break;
                // Reached after getSyncData has loaded a chosen backup and the helper has called
                // onGetDataFinal.
                case WHAT_GET_DATA:
                    localCount = backupHelper.getLocalCount();
                    phone_contact_number.setText(String.valueOf(localCount));
                    // Passes currModel to the helper's getUpdateMessage; the second argument is
                    // not used.
                    changeModel(currModel, true);
                    // isRecive is set only by onActivityResult, so the restore starts by itself
                    // only for a backup picked on the history screen. It is cleared first so that
                    // a later data load does not start another sync.
                    if (isRecive) {
                        isRecive = false;
                        doContactBackup(null);
                    } else {
                        commonDialog.dismissLoadingDialog();
                    }
                    break;
                // Sent by onFinal, which has already stored the current time as the last update
                // time.
                case WHAT_END:
                    Log.e(TAG, "WHAT_END WHAT_END");
                    commonDialog.dismissLoadingDialog();
                    localCount = backupHelper.getLocalCount();
                    phone_contact_number.setText(String.valueOf(localCount));
                    // After a backup the server is taken to hold exactly the local contacts, so
                    // both the label and the stored backup count take the local count. For
                    // example, 250 local contacts store "250".
                    if (currModel == 1) {
                        server_contact_number.setText(String.valueOf(localCount));
                        Toast.makeText(ActivityContactsBackupAccount.this, R.string.contact_backup_complete, Toast.LENGTH_SHORT).show();
                        Configurations.setContactBackupNum(ActivityContactsBackupAccount.this, String.valueOf(localCount));
                        serverCount = localCount;
                    } else {
                        Toast.makeText(ActivityContactsBackupAccount.this, "通讯录恢复完成", Toast.LENGTH_SHORT).show();
                        currModel = 1;
                    }

                    // Reloads both sides and refreshes the backup date label from the time onFinal
                    // saved.
                    getLocalAndRemoteData();
                    break;
                case WHAT_ERROR_SERVER:
                    commonDialog.dismissLoadingDialog();
                    Toast.makeText(ActivityContactsBackupAccount.this, R.string.error_contact_server_message, Toast.LENGTH_SHORT).show();
                    break;

                case WHAT_ERROR_LOCAL:
                    commonDialog.dismissLoadingDialog();
                    Toast.makeText(ActivityContactsBackupAccount.this, R.string.error_contact_local_message, Toast.LENGTH_SHORT).show();
                    break;
                // Shows a backup or restore failure message depending on the mode, then returns to
                // backup mode.
                case WHAT_ERROR:
                    if (currModel == 1) {
                        Toast.makeText(ActivityContactsBackupAccount.this, R.string.contact_backup_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ActivityContactsBackupAccount.this, "恢复失败", Toast.LENGTH_SHORT).show();
                    }
                    currModel = 1;

                    commonDialog.dismissLoadingDialog();
                    break;
                // Restore mode opens no dialog in doContactBackup, so the helper's onStart
                // callback opens it here.
                case WHAT_START:
                    commonDialog.showLoadingDialog("通讯录恢复中");
                    break;
                // WHAT_PUSH, WHAT_DELETE and WHAT_OLD arrive here and change nothing on screen.
                default:
                    break;
            }
        }


    };

    private ContactBackupService remoteServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate; the status bar colour is set right after the layout.
        isinitStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_backup_account2);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_36458f));
        server_contact_number = (TextView) findViewById(R.id.server_contact_number);
        phone_contact_number = (TextView) findViewById(R.id.phone_contact_number);
        mTvBackUp = (TextView) findViewById(R.id.tv_backup);
        mTvRecover = (TextView) findViewById(R.id.tv_recover);
        mTvBackupDate = (TextView) findViewById(R.id.tv_backup_date);

        // Only the restore view gets a listener here; onClick handles tv_recover alone.
        mTvRecover.setOnClickListener(this);
        initActionbar();
        // Must run before initCallBack and getLocalAndRemoteData, because both depend on
        // backupHelper being set.
        initData();
        initCallBack();
        getLocalAndRemoteData();
    }

    /**
     * Returns without showing anything when no helper exists. Otherwise it shows the loading
     * dialog and sets the date label from the stored last update time, with a value of 0 or less
     * meaning no backup yet. It then fetches remote and local data on a new thread and shows both
     * counts on the main thread.
     */
    private void getLocalAndRemoteData() {
        if (backupHelper == null) return;
        if (commonDialog == null) {
            commonDialog = new CommonDialog(this);
        }
        commonDialog.showLoadingDialog();
        long lastUpdateTime = Configurations.getContactLastUpdateTime(BaseApplication.getThis());
        if (lastUpdateTime <= 0) {
            mTvBackupDate.setText("未备份");
        } else {
            // The date is shown by day only, e.g. "2020-03-05", with no time part.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String format = sdf.format(new Date(lastUpdateTime));
            mTvBackupDate.setText(String.format("上次备份时间 ： %s", format));
        }

        // The remote and local fetches run one after the other, before the single emission, so the
        // counts are read only after both have finished.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                backupHelper.getRemoteContactData(lastUpdate);
                backupHelper.getLocalContactData();
                emitter.onNext(1);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // The static helper is checked again because it may have changed while the
                        // fetch ran.
                        if (backupHelper == null) return;
                        localCount = backupHelper.getLocalCount();
                        if (phone_contact_number != null) {
                            phone_contact_number.setText(String.valueOf(localCount));
                        }
                        serverCount = backupHelper.getServerCount();
                        if (server_contact_number != null) {
                            server_contact_number.setText(String.valueOf(serverCount));
                        }
                        if (commonDialog != null) {
                            commonDialog.dismissLoadingDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (commonDialog != null) {
                            commonDialog.dismissLoadingDialog();
                        }
                    }
                });
    }

    /**
     * Sets the direction and asks the helper to compute its update message for that mode.
     */
    private void changeModel(int model, boolean silenceSync) {
        currModel = model;
        backupHelper.getUpdateMessage(model, lastUpdate, this);
    }

    /**
     * Builds the account info from the serialized current remote server and the default backup
     * path, then the helper from a local contact service and that remote service.
     */
    private void initData() {
        if (commonDialog == null) {
            commonDialog = new CommonDialog(this);
        }
        if (MySubjects.getInstance().getServerSubject().getCurrentRemoteServer() != null) {
            ContactAccountInfo info = new ContactAccountInfo(
                    MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().saveToString(),
                    123, Configurations.getDefalutBackupPath(this), Configurations.getDefalutBackupPath(this), "", "", lastUpdate, "");
            remoteServer = new CommonService(getApplicationContext(), info);
            backupHelper = new ContactBackupHelper(new ContactLocalService(getApplicationContext(), "123"), remoteServer);
        }
        String backupNum = Configurations.getContactBackupNum(this);
        Log.e(TAG, "backupNum:" + backupNum);

        // Shows "0" for the server count when no backup count has been stored.
        // getLocalAndRemoteData overwrites it later with the helper's server count.
        if (TextUtils.isEmpty(backupNum)){
            server_contact_number.setText("0");
        }
    }

    /**
     * Replaces the action bar with a custom view: the action icon closes the screen and the
     * history icon opens the backup history.
     */
    private void initActionbar() {
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            View inflate = LayoutInflater.from(this).inflate(R.layout.action_bar_contacts_backup, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(inflate);

            ImageView ivAction = inflate.findViewById(R.id.iv_action);
            TextView tvTitle = inflate.findViewById(R.id.tv_title);
            ImageView ivHistory = inflate.findViewById(R.id.iv_history);
            tvTitle.setText("通讯录备份");
            ivAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Any RESULT_OK coming back is treated as a chosen backup, because onActivityResult
            // does not check request code 1.
            ivHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityContactsBackupAccount.this, ActivityContactBackupHistory.class);
                    //请求码
                    startActivityForResult(intent, 1);
                }
            });
        }

    }

    /**
     * Turns each helper callback into a handler message so the UI work runs on the main thread.
     * The callback is registered only when a helper exists.
     */
    private void initCallBack() {
        callBack = new ContactBackupHelper.ContactBackupCallBack() {
            @Override
            public void setOld(Map<String, LocalContactInfo> m) {
                // The map of old contacts goes in msg.obj, but the WHAT_OLD code falls into the
                // handler's default branch.
                Message msg = mHandler.obtainMessage();
                msg.obj = m;
                msg.what = WHAT_OLD;
                msg.sendToTarget();
            }

            @Override
            public void onStart() {
                mHandler.sendEmptyMessage(WHAT_START);
            }

            @Override
            public void onItemSuccess() {
                Log.e("TAGG", "onItemSuccess onItemSuccess onItemSuccess");
                mHandler.sendEmptyMessage(WHAT_UPDATE_ITEM);
            }

            @Override
            public void onItemFailed() {
                Log.e("TAGG", "onItemFailed onItemFailed onItemFailed");
            }

            @Override
            public void onPushSuccess() {
                Log.e("TAGG", "onPushSuccess onPushSuccess onPushSuccess");

                mHandler.sendEmptyMessage(WHAT_PUSH);
            }

            @Override
            public void onFeleteSuccess() {
                mHandler.sendEmptyMessage(WHAT_DELETE);
            }

            @Override
            public void onFinal() {
                Log.e("TAGG", "onFinal onFinal onFinal");
                // The timestamp is saved here, on the callback's thread, before WHAT_END refreshes
                // the date label.
                Configurations.setContactLastUpdateTime(System.currentTimeMillis(), BaseApplication.getThis());
                mHandler.sendEmptyMessage(WHAT_END);
            }

            @Override
            public void onError() {
                Log.e("TAGG", "onError onError onError");
                mHandler.sendEmptyMessage(WHAT_ERROR);
            }

            @Override
            public void onGetDataFinal() {
                // Leads to the WHAT_GET_DATA branch, which starts the pending restore when one is
                // waiting.
                mHandler.sendEmptyMessage(WHAT_GET_DATA);
            }

            @Override
            public void onGetLocalDataError() {
            }

            @Override
            public void onGetServerDataError() {
                mHandler.sendEmptyMessage(WHAT_ERROR_SERVER);
            }
        };
        if (backupHelper != null) {
            backupHelper.setContactBackupCallBack(callBack);
        }
    }

    /**
     * Entry point for backup, which forces mode 1 when a view is passed, and for the automatic
     * restore after a history choice, which passes null and keeps mode 0. It returns early when
     * the contacts permission check fails.
     */
    public void doContactBackup(View view) {
        if (!PermissionsUtil.checkAndRequestPermission(this, REQUEST_PERMISSION_CODE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
            return;
        }

        if (view != null) currModel = 1;
        // The dialog is opened here only for backup; restore relies on WHAT_START.
        if (currModel == 1) {
            if (commonDialog == null) {
                commonDialog = new CommonDialog(this);
            }
            commonDialog.showLoadingDialog();
        }

        // The subscriber does nothing, so progress, completion and errors reach the UI only
        // through the helper callback.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                backupHelper.sync(currModel);
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * 获取指定备份的数据，使用新线程
     */
    private void getSyncData(String syncname) {
        // Loads the named backup on a new thread with the loading dialog open. The following
        // WHAT_GET_DATA message continues the flow.
        if (backupHelper == null) return;
        if (commonDialog == null) {
            commonDialog = new CommonDialog(this);
        }
        commonDialog.showLoadingDialog();
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                backupHelper.getSyncData(lastUpdate, syncname);
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restore mode and isRecive are set before the fetch, so the WHAT_GET_DATA branch syncs in
        // restore direction.
        if (resultCode == RESULT_OK) {
            isRecive = true;
            currModel = 0;
            String filename = data.getStringExtra(NAME_);
            getSyncData(filename);
        }

    }

    /**
     * Opens the recovery dialog in restore mode, using the remote vCards already loaded by
     * getLocalAndRemoteData.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_recover) {
            if (backupHelper == null) return;
            Map<String, VCard> remoteVCard = backupHelper.getRemoteVCard();
            currModel = 0;
            showDialogRecovery(null, localCount, remoteVCard);
        }
    }

    /**
     * The dialog gets both counts as strings, the remote vCards and the shared helper; the file
     * argument is not used.
     */
    private void showDialogRecovery(AbsFile file, int localNum, Map<String, VCard> remoteVCard) {
        new DialogContactRecovery.Builder(this)
                .setContact_backup(serverCount+"")
                .setContact_local(localNum+"")
                .setBackupHelper(backupHelper)
                .setVCard(remoteVCard)
                .setConfirmCallback(new DialogContactRecovery.ConfirmCallback() {
                    @Override
                    public void confirm() {

                    }
                })
                .show();
    }

}
