/*
 * Lets the user pick files from five category lists and upload the selection to a chosen remote
 * folder, while following progress reported by a bound backup service. The five lists are
 * fragments stacked in one container, and only the current one is shown. Selection state lives in
 * the shared MySubjects singletons, and this activity observes them to keep the upload button
 * label current. Backup service callbacks are turned into messages on the base-class commHandler
 * and handled in handleMessageInfo, which also polls flags on the shared backup singleton.
 * onDestroy undoes every attachment, binding and listener registration made during setup.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.IBackupListener;
import cn.fentelin.udrive.backup.IBackupService;
import cn.fentelin.udrive.backup.ProgressEntity;
import cn.fentelin.udrive.backup.WechatBackUp;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.fragment.FrangmentWeChat_lenovo2;
import cn.fentelin.udrive.service.UpLoadIntentService;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.NetworkUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.udrive.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the category lists and the upload controls, and acts as the single click listener for
 * every view it wires in initView.
 */
public class ActivityWechatBackup2 extends BaseFragmentActivity implements View.OnClickListener, IObserver {

    private static final String TAG = "ActivityWechatBackup";

    /**
     * Category codes start at 1, so code i+1 matches index i in mIcons, mIconChooses, checks and
     * unChecks.
     */
    public static final int FRAGMENT_DOC = 1;        //全部文档
    public static final int FRAGMENT_PICTURE = 2;   //全部图片
    public static final int FRAGMENT_VIDEO = 3;     //全部视频
    public static final int FRAGMENT_MUSIC = 4;     //全部音乐
    public static final int FRAGMENT_OTHER = 5;     //其他文件

    private ImageView mIvBack;
    private TextView mTvCancle;
    private TextView mTvTitle;
    private ImageView mIvMore;
    private TextView mTvAll;
    private ImageView mIvSet;
    private LinearLayout mLlCheckType;
    private TextView mTvSelectPath;
    private Button mBtnUpload;

    /**
     * The five views of each kind follow the category order: documents, pictures, videos, music,
     * other.
     */
    private ImageView mIvIcon1,mIvIcon2,mIvIcon3,mIvIcon4,mIvIcon5;
    private ImageView mIvChoose1,mIvChoose2,mIvChoose3,mIvChoose4,mIvChoose5;
    private LinearLayout mLlCheck1,mLlCheck2,mLlCheck3,mLlCheck4,mLlCheck5;
    /**
     * initView fills these lists in category order, so the loop in onClick can highlight the
     * current category by index.
     */
    private List<ImageView> mIcons = new ArrayList<>();
    private List<ImageView> mIconChooses = new ArrayList<>();



    /**
     * One fragment per category, all added to the same container; switchFragment changes which one
     * is visible with show and hide rather than replacing fragments.
     */
    FrangmentWeChat_lenovo2 FragmentDoc;
    FrangmentWeChat_lenovo2 FragmentPhoto;
    FrangmentWeChat_lenovo2 FragmentVideo;
    FrangmentWeChat_lenovo2 FragmentMusic;
    FrangmentWeChat_lenovo2 FragmentOther;

    /**
     * The folder-picker result is accepted only when this request code comes back together with
     * result code 2001.
     */
    private final int REQUEST_UPLOAD_PATH = 2000;

    /**
     * Holds one of the FRAGMENT_* codes; it starts at FRAGMENT_DOC because initFragment shows the
     * document list first.
     */
    private int currentFragment = 1;
    
    /**
     * Read once in initView; its identifier is the key for the chosen upload path in
     * ServerContainer.
     */
    private AbsRemoteServer mServer;
    private String sFormat;
    /**
     * Drawable pairs indexed 0 to 4 in category order; the entry at index i is used when the
     * category with code i+1 is or is not current.
     */
    private int[] checks = new int[]{R.drawable.icon_file_checked,R.drawable.icon_picture_checked,
            R.drawable.icon_video_checked,R.drawable.icon_music_checked,R.drawable.icon_others_checked};
    private int[] unChecks = new int[]{R.drawable.icon_file_unchecked,R.drawable.icon_picture_unchecked,
            R.drawable.icon_video_unchecked,R.drawable.icon_music_unchecked,R.drawable.icon_others_unchecked};

    /**
     * These labels are passed to the fragment factory as the list type and also become the title
     * text in switchFragment.
     */
    public static final String WECHAT_TYPE_WORD = "全部文档";
    public static final String WECHAT_TYPE_IMAGE = "全部图片";
    public static final String WECHAT_TYPE_VIDEO = "全部视频";
    public static final String WECHAT_TYPE_AUDIO = "全部音乐";
    public static final String WECHAT_TYPE_OTHER = "其他文件";

    /**
     * Each key is an absolute folder under the external storage root and each value is a short
     * label; the map is filled once, when the class is initialized, through an anonymous HashMap
     * subclass.
     */
    public static final HashMap<String,String> WECHAT_PATH = new HashMap(){{
        put(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/WeiXin","WeiXin_Image");
        put(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm/MicroMsg/Download","Download");
        put(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg/Weixin","Weixin");
        put(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg/Download","Download1");

    }};

    // 备份子线程通知
    private final static int MSG_AUTO_BACKUP_STARTED = 1;
    /**
     * Codes for backup service events; of these, only MSG_PROGRESS has its own case in
     * handleMessageInfo.
     */
    private final static int MSG_AUTO_BACKUP_STOPPED = 2;
    private final static int MSG_BACKUP_STARTED = 3;
    private final static int MSG_DIF_FILES = 4;
    private final static int MSG_PROGRESS = 5;
    private final static int MSG_BACKUP_FINISHED = 6;

    /**
     * Polling codes kept apart from 1 to 6 so they cannot be mistaken for service events on the
     * same handler.
     */
    private static final int MSG_HASSELECT = 101;
    private static final int MSG_HASSUCCESS = 102;

    /**
     * Bundle keys for progress messages; handleMessageInfo reads the path with the literal
     * "PROGRESS_PATH", which is the same value as PROGRESS_PATH.
     */
    private static final String PROGRESS_INDEX = "PROGRESS_INDEX";
    private static final String PROGRESS_COUNT = "PROGRESS_COUNT";
    private static final String PROGRESS_PATH = "PROGRESS_PATH";
    private static final String PROGRESS_VALUE = "PROGRESS_VALUE";
    private static final String DIF_FILES_COUNT = "DIF_FILES_COUNT";

    /**
     * Stays null until onServiceConnected runs, so onDestroy checks it before unregistering.
     */
    protected IBackupService backupService;
    /**
     * Created lazily in refreshData; this class only ever dismisses it, from the MSG_HASSUCCESS
     * polling.
     */
    private CommonDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_backup2);
        initActionBar();
        initView();
        initFragment();
        refreshData();
        bindService();
    }

    /**
     * After a configuration change the fragment manager may already hold these fragments, so they
     * are looked up by tag first and added only when isAdded is false; this prevents duplicate
     * lists in the container.
     */
    private void initFragment(){

        FragmentDoc = findOrCreateFragment("FragmentDoc", WECHAT_TYPE_WORD);
        FragmentPhoto = findOrCreateFragment("FragmentPhoto", WECHAT_TYPE_IMAGE);
        FragmentVideo = findOrCreateFragment("FragmentVideo", WECHAT_TYPE_VIDEO);
        FragmentMusic = findOrCreateFragment("FragmentMusic", WECHAT_TYPE_AUDIO);
        FragmentOther = findOrCreateFragment("FragmentOther", WECHAT_TYPE_OTHER);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(!FragmentDoc.isAdded()){
            transaction.add(R.id.fragment_container_local,FragmentDoc,"FragmentDoc");
        }
        if(!FragmentPhoto.isAdded()){
            transaction.add(R.id.fragment_container_local,FragmentPhoto,"FragmentPhoto");
        }
        if(!FragmentVideo.isAdded()){
            transaction.add(R.id.fragment_container_local,FragmentVideo,"FragmentVideo");
        }
        if(!FragmentMusic.isAdded()){
            transaction.add(R.id.fragment_container_local,FragmentMusic,"FragmentMusic");
        }
        if(!FragmentOther.isAdded()){
            transaction.add(R.id.fragment_container_local,FragmentOther,"FragmentOther");
        }
        // Visibility is set for all five fragments in every case, so the document list is the only
        // one shown, whether the fragments are new or restored.
        transaction.show(FragmentDoc);
        transaction.hide(FragmentPhoto);
        transaction.hide(FragmentVideo);
        transaction.hide(FragmentMusic);
        transaction.hide(FragmentOther);

        transaction.commit();

    }

    /**
     * Returns the fragment already registered under tag, or a new instance for type; the tag must
     * match the tag used in transaction.add, or restored fragments will not be found.
     */
    private FrangmentWeChat_lenovo2 findOrCreateFragment(String tag, String type) {
        FrangmentWeChat_lenovo2 fragment = (FrangmentWeChat_lenovo2) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = FrangmentWeChat_lenovo2.getInstance(type);
        }
        return fragment;
    }

    /**
     * Caches the views, routes their clicks to onClick, attaches this activity to the mode and
     * selection subjects, and sets up an initial upload path.
     */
    private void initView() {
        mIvBack = (ImageView)findViewById(R.id.iv_back);
        mTvCancle = (TextView)findViewById(R.id.tv_cancle);
        mTvTitle = (TextView)findViewById(R.id.tv_title);
        mIvMore = (ImageView)findViewById(R.id.iv_more);
        mTvAll = (TextView)findViewById(R.id.tv_all);
        mIvSet = (ImageView)findViewById(R.id.iv_set);
        mIvSet.setVisibility(View.GONE);
        mLlCheckType = (LinearLayout)findViewById(R.id.ll_check_type);
        mTvSelectPath = (TextView)findViewById(R.id.tv_upload_folder);
        mBtnUpload = (Button)findViewById(R.id.btn_upload);

        mIvIcon1 = (ImageView)findViewById(R.id.iv_icon_1);
        mIvIcon2 = (ImageView)findViewById(R.id.iv_icon_2);
        mIvIcon3 = (ImageView)findViewById(R.id.iv_icon_3);
        mIvIcon4 = (ImageView)findViewById(R.id.iv_icon_4);
        mIvIcon5 = (ImageView)findViewById(R.id.iv_icon_5);
        // The order of these adds must match the category order of checks and unChecks.
        mIcons.add(mIvIcon1);
        mIcons.add(mIvIcon2);
        mIcons.add(mIvIcon3);
        mIcons.add(mIvIcon4);
        mIcons.add(mIvIcon5);

        mIvChoose1 = (ImageView)findViewById(R.id.iv_choose_1);
        mIvChoose2 = (ImageView)findViewById(R.id.iv_choose_2);
        mIvChoose3 = (ImageView)findViewById(R.id.iv_choose_3);
        mIvChoose4 = (ImageView)findViewById(R.id.iv_choose_4);
        mIvChoose5 = (ImageView)findViewById(R.id.iv_choose_5);
        mIconChooses.add(mIvChoose1);
        mIconChooses.add(mIvChoose2);
        mIconChooses.add(mIvChoose3);
        mIconChooses.add(mIvChoose4);
        mIconChooses.add(mIvChoose5);

        mLlCheck1 = (LinearLayout)findViewById(R.id.ll_check_1);
        mLlCheck2 = (LinearLayout)findViewById(R.id.ll_check_2);
        mLlCheck3 = (LinearLayout)findViewById(R.id.ll_check_3);
        mLlCheck4 = (LinearLayout)findViewById(R.id.ll_check_4);
        mLlCheck5 = (LinearLayout)findViewById(R.id.ll_check_5);
        mLlCheck1.setOnClickListener(this);
        mLlCheck2.setOnClickListener(this);
        mLlCheck3.setOnClickListener(this);
        mLlCheck4.setOnClickListener(this);
        mLlCheck5.setOnClickListener(this);

        mIvBack.setOnClickListener(this);
        mTvCancle.setOnClickListener(this);
        mTvTitle.setOnClickListener(this);
        mIvMore.setOnClickListener(this);
        mTvAll.setOnClickListener(this);
        mIvSet.setOnClickListener(this);
        mTvSelectPath.setOnClickListener(this);
        mBtnUpload.setOnClickListener(this);
        mLlCheckType.setOnClickListener(this);

        // The cancel text is hidden here, so the back icon is the visible way out.
        mTvCancle.setVisibility(View.GONE);


        // Attach registers this activity for Update callbacks; the matching Detach calls in
        // onDestroy keep the singleton from holding a destroyed activity.
        MySubjects.getInstance().getModeSubject().Attach(this);
        // upload() only proceeds while the server subject reports local, and this line is where
        // that flag is set for this screen.
        MySubjects.getInstance().getServerSubject().setCurrentLocal(true);
        MySubjects.getInstance().getSelectFileSubject().Attach(this);

        // A new SmartPath is the starting upload path, and its namePath is shown as the folder
        // text.
        SmartPath uploadPath = new SmartPath();
        mServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        String path = uploadPath.namePath();
        mTvSelectPath.setText(path);

        // Stores the path under the current server's identifier; btn_upload later reads it back
        // from ServerContainer under the same key. This line needs a non-null current remote
        // server.
        ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), uploadPath);

    }

    /**
     * Uses the platform ActionBar; when the theme provides none, getActionBar returns null and the
     * custom bar is skipped. The throwaway LinearLayout only supplies layout parameters, because
     * attachToRoot is false.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View actionView = LayoutInflater.from(this).inflate(R.layout.action_bar_wechat_backup, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionView);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Back resets the mode to 0 and notifies observers before finishing, so any list
            // showing selection state leaves that mode.
            case R.id.iv_back:
                MySubjects.getInstance().getModeSubject().setMode(0);
                MySubjects.getInstance().getModeSubject().Notify();
                finish();
                break;
            case R.id.tv_cancle:
                finish();
                break;
            // The title, the more icon and the picker itself toggle the category picker, then
            // repaint all five rows. For example, with currentFragment 3, index 2 gets checks[2]
            // and a visible tick, and the other four rows get their unChecks drawable with the
            // tick hidden.
            case R.id.tv_title:
            case R.id.iv_more:
            case R.id.ll_check_type:
                if (mLlCheckType == null) {
                    return;
                }
                if (mLlCheckType.getVisibility() == View.VISIBLE) {
                    mLlCheckType.setVisibility(View.GONE);
                } else {
                    mLlCheckType.setVisibility(View.VISIBLE);
                }

                for(int i = 0; i < 5; i++){
                    if(currentFragment == (i+1)){
                        mIcons.get(i).setImageResource(checks[i]);
                        mIconChooses.get(i).setVisibility(View.VISIBLE);
                    }else{
                        mIcons.get(i).setImageResource(unChecks[i]);
                        mIconChooses.get(i).setVisibility(View.GONE);
                    }
                }
                break;
            // Select-all switches to mode 1 and notifies observers, then calls selectAll on the
            // fragment for the current category only.
            case R.id.tv_all:
                MySubjects.getInstance().getModeSubject().setMode(1);
                MySubjects.getInstance().getModeSubject().Notify();
                switch (currentFragment){
                    case FRAGMENT_DOC:
                        if (FragmentDoc != null) {
                            FragmentDoc.selectAll();
                        }
                        break;
                    case FRAGMENT_PICTURE:
                        if (FragmentPhoto != null) {
                            FragmentPhoto.selectAll();
                        }
                        break;
                    case FRAGMENT_VIDEO:
                        if (FragmentVideo != null) {
                            FragmentVideo.selectAll();
                        }
                        break;
                    case FRAGMENT_MUSIC:
                        if (FragmentMusic != null) {
                            FragmentMusic.selectAll();
                        }
                        break;
                    case FRAGMENT_OTHER:
                        if (FragmentOther != null) {
                            FragmentOther.selectAll();
                        }
                        break;
                }
                // The label is chosen after selectAll from the subject's all-selected flag: the
                // deselect-all text when everything is selected, otherwise the select-all text.
                if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
                    mTvAll.setText("全不选");
                } else {
                    mTvAll.setText("全选");

                }
                break;
            case R.id.iv_set:
                Intent intent = new Intent(this,ActivityWeChatSet.class);
                startActivity(intent);
                // Clears hasSuccess, the flag that the MSG_HASSUCCESS polling waits on before it
                // dismisses the dialog.
                WechatBackUp.getInstance().hasSuccess = false;
                break;
            case R.id.tv_upload_folder:
                Intent selectNAS = new Intent(this, ActivityUploadDir.class);
                selectNAS.putExtra("SERVER_ID", MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getServerIdentifier());
                // The picker receives the current server's identifier; its answer arrives in
                // onActivityResult under REQUEST_UPLOAD_PATH.
                startActivityForResult(selectNAS,REQUEST_UPLOAD_PATH);
                break;
            case R.id.btn_upload:
                // Checks run in order (folder chosen, files selected, network up, transfer
                // allowed) and stop at the first one that fails with a toast or dialog.
                SmartPath path = ServerContainer.getInstance().getServerUploadPath(mServer.getServerIdentifier());
                String selectPathName = path.nameString();
                // An empty name string means no upload folder has been chosen yet.
                if (selectPathName.length() == 0) {
                    Toast.makeText(this, R.string.upload_dir_not_specified,Toast.LENGTH_SHORT).show();
                    return;
                }
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                    Toast.makeText(this, R.string.no_select,Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NetworkUtil.networkAvailable()) {
                    Toast.makeText(this, R.string.network_unavailable,Toast.LENGTH_SHORT).show();
                    return;
                }

                // When the transfer is not allowed on the current network, the dialog's confirm
                // turns off wifi-only and then uploads. The return makes sure upload runs only
                // from that confirm.
                if (!NetworkUtil.shouldAllowTransmit()) {
                    new DialogAlert.Builder(this,R.style.customizedEditTextDialog)
                            .setTitle(R.string.network_wifi_unavailable)
                            .showSubTitle(R.string.network_allow_none_wifi)
                            .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                                @Override
                                public void confirm() {
                                    Configurations.setWifiOnly(false, ActivityWechatBackup2.this);
                                    upload();
                                }
                            })
                            .show();
                    return;
                }
                upload();
                break;
            // The five check rows map one-to-one onto the category codes.
            case R.id.ll_check_1:
                switchFragment(FRAGMENT_DOC);
                break;
            case R.id.ll_check_2:
                switchFragment(FRAGMENT_PICTURE);
                break;
            case R.id.ll_check_3:
                switchFragment(FRAGMENT_VIDEO);
                break;
            case R.id.ll_check_4:
                switchFragment(FRAGMENT_MUSIC);
                break;
            case R.id.ll_check_5:
                switchFragment(FRAGMENT_OTHER);
                break;
        }

    }

    /**
     * Clears the selection and resets the mode to 0, notifying both subjects before the switch so
     * the previous list and the button drop their selected state. Then the chosen fragment is
     * shown, the title is set and that list is reloaded.
     */
    private void switchFragment(int fragment){

        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);

        MySubjects.getInstance().getModeSubject().Notify();
        MySubjects.getInstance().getSelectFileSubject().Notify();

        // currentFragment is updated before the switch. An unknown code would leave the
        // transaction with no show or hide, but onClick only passes codes 1 to 5.
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (fragment){
            case FRAGMENT_DOC:
                transaction.show(FragmentDoc);
                transaction.hide(FragmentPhoto);
                transaction.hide(FragmentVideo);
                transaction.hide(FragmentMusic);
                transaction.hide(FragmentOther);
                mTvTitle.setText(WECHAT_TYPE_WORD);
                FragmentDoc.refreshData2();
                break;
            case FRAGMENT_PICTURE:
                transaction.hide(FragmentDoc);
                transaction.show(FragmentPhoto);
                transaction.hide(FragmentVideo);
                transaction.hide(FragmentMusic);
                transaction.hide(FragmentOther);
                mTvTitle.setText(WECHAT_TYPE_IMAGE);
                FragmentPhoto.refreshData2();
                break;
            case FRAGMENT_VIDEO:
                transaction.hide(FragmentDoc);
                transaction.hide(FragmentPhoto);
                transaction.show(FragmentVideo);
                transaction.hide(FragmentMusic);
                transaction.hide(FragmentOther);
                mTvTitle.setText(WECHAT_TYPE_VIDEO);
                FragmentVideo.refreshData2();
                break;
            case FRAGMENT_MUSIC:
                transaction.hide(FragmentDoc);
                transaction.hide(FragmentPhoto);
                transaction.hide(FragmentVideo);
                transaction.show(FragmentMusic);
                transaction.hide(FragmentOther);
                mTvTitle.setText(WECHAT_TYPE_AUDIO);
                FragmentMusic.refreshData2();
                break;
            case FRAGMENT_OTHER:
                transaction.hide(FragmentDoc);
                transaction.hide(FragmentPhoto);
                transaction.hide(FragmentVideo);
                transaction.hide(FragmentMusic);
                transaction.show(FragmentOther);
                mTvTitle.setText(WECHAT_TYPE_OTHER);
                FragmentOther.refreshData2();
                break;
        }

        mLlCheckType.setVisibility(View.GONE);
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws after the
        // activity's state has been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Time of the last list refresh that ran, in milliseconds; starting at 0 lets the first
     * refreshFileList call through.
     */
    private long lastTime = 0;

    /**
     * Runs only when the server subject is marked local; it then shows a toast, starts
     * UpLoadIntentService with direction 0 and closes this screen. Otherwise it does nothing.
     */
    private void upload() {
        if (MySubjects.getInstance().getServerSubject().isCurrentLocal()) {
            ToastUtils.showIsShort(getString(R.string.uplod_add_file_sucess));
            Intent intent = new Intent(this, UpLoadIntentService.class);
            intent.putExtra("direction", 0);
            startService(intent);
            finish();
        }
    }

    /**
     * 刷新数据
     */

    public void refreshData(){
        // Creates the loading dialog only once, so repeated calls reuse it.
        if(progressDialog == null){
            progressDialog = new CommonDialog(this);
        }
        // Each flag is used once: if isOpen or isUpload is set, it is cleared and this call skips
        // the refresh. Only when both are false does the singleton refresh and the MSG_HASSELECT
        // polling start.
        if(WechatBackUp.getInstance().isOpen){
            WechatBackUp.getInstance().isOpen = false;
        }else if(WechatBackUp.getInstance().isUpload) {
            WechatBackUp.getInstance().isUpload = false;
        }else{
            WechatBackUp.getInstance().refresh();
            // commHandler comes from the base class; the null check keeps refreshData from failing
            // before the handler exists.
            if(commHandler != null){
                commHandler.sendEmptyMessage(MSG_HASSELECT);
            }
        }

    }

    /**
     * Binder callback object given to the backup service. Callbacks can run off the main thread,
     * so each one only posts a Message to commHandler instead of touching views.
     */
    private IBackupListener listener = new IBackupListener.Stub() {
        @Override
        public void onNotifyProgress(ProgressEntity progress) throws RemoteException {
            Log.e(TAG, "onNotifyDifFiles: " + progress.index + "||"
                                              + progress.path + "||"
                                              + progress.totalCount + "||"
                                              + progress.progress);
            // Progress with a totalCount of 0 is dropped, so only reports from a counted run reach
            // the handler.
            if (progress.totalCount != 0 && commHandler != null) {
                Message message = commHandler.obtainMessage();
                message.what = MSG_PROGRESS;
                Bundle data = new Bundle();
                data.putString(PROGRESS_PATH, progress.path);
                data.putInt(PROGRESS_INDEX, progress.index);
                data.putInt(PROGRESS_COUNT, progress.totalCount);
                data.putInt(PROGRESS_VALUE, progress.progress);
                message.setData(data);
                message.sendToTarget();
            }
        }

        @Override
        public void onNotifyDifFiles(int total) throws RemoteException {
            if (commHandler != null) {
                Message message = commHandler.obtainMessage();
                message.what = MSG_DIF_FILES;
                Bundle data = new Bundle();
                data.putInt(DIF_FILES_COUNT, total);
                message.setData(data);
                message.sendToTarget();
            }
        }

        @Override
        public void onNotifyBackupStarted() throws RemoteException {
        }

        @Override
        public void onNotifyBackupFinished() throws RemoteException {
            if (commHandler != null) {
                Message message = commHandler.obtainMessage();
                message.what = MSG_BACKUP_FINISHED;
                message.sendToTarget();
            }
        }

        @Override
        public void onNotifyMonitorStarted() throws RemoteException {
            if (commHandler != null) {
                Message message = commHandler.obtainMessage();
                message.what = MSG_AUTO_BACKUP_STARTED;
                message.sendToTarget();
            }
        }

        @Override
        public void onNotifyMonitorStopped() throws RemoteException {
            if (commHandler != null) {
                Message message = commHandler.obtainMessage();
                message.what = MSG_AUTO_BACKUP_STOPPED;
                message.sendToTarget();
            }
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
     * onDestroy.
     */
    protected void bindService() {
        bindService(new Intent(this, BackupService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On connect, the raw binder is wrapped with asInterface and the listener is registered under
     * MSG_PROGRESS. A RemoteException is only printed, so the screen runs on without progress
     * updates.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            backupService = IBackupService.Stub.asInterface(service);
            try {
                backupService.registerListener(MSG_PROGRESS, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void handleMessageInfo(Message msg) {
        // The base class handles the message first; the cases below add this screen's own
        // reactions.
        super.handleMessageInfo(msg);
        switch (msg.what){
            case MSG_PROGRESS://移除已备份的路径并刷新当前列表
                // These four counters are read on every progress message, but only the two _num
                // values are logged.
                int iCount_images = WechatBackUp.getInstance().image;
                int iCount_images_num = WechatBackUp.getInstance().image_num;
                int iCount_video = WechatBackUp.getInstance().vedio;
                int iCount_video_num = WechatBackUp.getInstance().vedio_num;
                Log.e(TAG, iCount_images_num + ":" + iCount_video_num);
                Bundle data = new Bundle();
                data = msg.getData();
                String progress = data.getString("PROGRESS_PATH");
                // The reported path is removed from the singleton's list before the refresh, so
                // the visible list drops files the service has already handled.
                WechatBackUp.getInstance().getList().remove(progress);
                refreshFileList();
                break;
            // Polls once a second until hasSelect becomes true, then hands over to MSG_HASSUCCESS.
            // Each step reposts itself as long as its flag stays false and the handler exists.
            case MSG_HASSELECT:
                if(WechatBackUp.getInstance().hasSelect){
                    if(commHandler != null){
                        commHandler.sendEmptyMessageDelayed(MSG_HASSUCCESS,1000);
                    }
                }else{
                    if(commHandler != null){
                        commHandler.sendEmptyMessageDelayed(MSG_HASSELECT,1000);
                    }
                }
                break;
            case MSG_HASSUCCESS:
                // When hasSuccess becomes true the loading dialog is dismissed and polling stops;
                // until then it retries every 1000 ms.
                if(WechatBackUp.getInstance().hasSuccess){
                    if(progressDialog != null){
                        progressDialog.dismissLoadingDialog();
                    }
                }else{
                    if(commHandler != null){
                        commHandler.sendEmptyMessageDelayed(MSG_HASSUCCESS,1000);
                    }
                }
               break;
            default:break;
        }
    }

    /**
     * Throttles reloads to one every 5000 ms. For example, if a call at time T runs, calls at
     * T+3000 and T+4999 return early and one at T+6000 runs. A skipped call is not retried, so its
     * change appears with the next progress message that gets through.
     */
    public void refreshFileList(){
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastTime < 5000){
            return;
        }
        lastTime = currentTime;
        // Only the visible category's fragment is reloaded; the hidden lists reload when
        // switchFragment shows them.
        switch (currentFragment) {
            case FRAGMENT_DOC:
                if (FragmentDoc != null) {
                    FragmentDoc.refreshData();
                }
                break;
            case FRAGMENT_PICTURE:
                if (FragmentPhoto != null) {
                    FragmentPhoto.refreshData();
                }
                break;
            case FRAGMENT_VIDEO:
                if (FragmentVideo != null) {
                    FragmentVideo.refreshData();
                }
                break;
            case FRAGMENT_MUSIC:
                if (FragmentMusic != null) {
                    FragmentMusic.refreshData();
                }
                break;
            case FRAGMENT_OTHER:
                if (FragmentOther != null) {
                    FragmentOther.refreshData();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the selection and resets the mode, notifying before the Detach calls so other
        // observers see the reset. Then the service is unbound and the listener unregistered if a
        // proxy was ever obtained.
        super.onDestroy();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().Notify();
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getModeSubject().Notify();
        MySubjects.getInstance().getModeSubject().Detach(this);
        MySubjects.getInstance().getSelectFileSubject().Detach(this);
        unbindService(mConnection);
        try {
            if (backupService != null) {
                backupService.unregisterListener(MSG_PROGRESS, listener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UPLOAD_PATH && resultCode == 2001) {
            String selectPathName = data.getStringExtra("KEY_PATH_NAME");
            String pathId = data.getStringExtra("KEY_PATH_ID");
            // The third constructor argument is true for picked folders, while initView uses the
            // no-argument constructor.
            SmartPath path = new SmartPath(selectPathName, pathId, true);
            mTvSelectPath.setText(selectPathName);
            ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), path);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void Update(int mode) {
        switch (mode) {
            case 0:
                Log.e(TAG, "onItemLongClick: " + mode+"|ID_MODE|"+MySubjects.getInstance().getModeSubject().getMode());
                // Back in mode 0 the selection is cleared, so leaving selection mode also empties
                // the count shown on the button.
                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                }
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() > 0) {
                    sFormat = getResources().getString(R.string.upload_upload_format);
                    sFormat = String.format(sFormat, "(" + MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() + ")");
                } else {
                    sFormat = getResources().getString(R.string.upload_upload);
                    sFormat = String.format(sFormat, "");
                }
                mBtnUpload.setText(sFormat);
                break;
            case 4:
                Log.e(TAG, "onItemLongClick: " + mode+"|ID_SELECTED_FILES|"+MySubjects.getInstance().getModeSubject().getMode());
                Log.e(TAG, "Update: MySubjects.ID_SELECTED_FILES");
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() > 0) {
                    sFormat = getResources().getString(R.string.upload_upload_format);
                    sFormat = String.format(sFormat, "(" + MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() + ")");
                    // The select-all text is visible only while at least one file is selected.
                    mTvAll.setVisibility(View.VISIBLE);
                } else {
                    sFormat = getResources().getString(R.string.upload_upload);
                    sFormat = String.format(sFormat, "");
                    mTvAll.setVisibility(View.INVISIBLE);
                }
                mBtnUpload.setText(sFormat);
                // A selection made while in mode 0 moves the mode to 1 without calling Notify, so
                // other observers are not told about the change.
                if(MySubjects.getInstance().getModeSubject().getMode() == 0){
                    MySubjects.getInstance().getModeSubject().setMode(1);
                }
                break;
        }
    }
    /**
     * Sets the select-all text from string resources, while onClick writes the same label with
     * literal text.
     */
    public void setIsAll(boolean isAll) {
        if (isAll) {
            mTvAll.setText(R.string.select_files_deselect_all);
        } else {
            mTvAll.setText(R.string.select_files_select_all);
        }
    }


}
