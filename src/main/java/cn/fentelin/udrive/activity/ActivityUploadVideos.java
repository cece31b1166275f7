/*
 * Lets the user pick local videos and queue them for upload to a folder on the current remote
 * server. Two fragments share one container and are swapped by show/hide transactions: a video
 * list and an album chooser. The activity observes the mode and selected-file subjects and
 * refreshes the upload button and select-all label when they notify. The target folder is stored
 * in ServerContainer under the server's identifier. It is first seeded from intent extras and
 * later replaced by the result from ActivityUploadDir. The upload button checks the folder, the
 * selection and the network in order, then starts UpLoadIntentService.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.fragment.FragmentShowAlbum;
import cn.fentelin.udrive.fragment.FragmnetUpdateVideo;
import cn.fentelin.udrive.service.UpLoadIntentService;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.NetworkUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.udrive.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.List;

public class ActivityUploadVideos extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, IObserver {

    private static final String TAG = "ActivityUploadServer";
    /**
     * Request code that onActivityResult matches before reading a folder returned by
     * ActivityUploadDir.
     */
    private final int REQUEST_UPLOAD_PATH = 2000;
    private final int REQUEST_ADD_SERVER = 128;
    /**
     * Filled in initView with a copy of ServerContainer's list, so later changes to the container
     * are not reflected here.
     */
    private List<AbsRemoteServer> serverList;
    /**
     * Read once in onCreate; its identifier is the key for every upload-path read and write in
     * this activity, so it must be non-null before initView runs.
     */
    private AbsRemoteServer mServer;
    private Button btn_upload;
    private TextView tv_dir;
    private FragmentShowAlbum mFragmentShowAlbum;
    private FragmnetUpdateVideo fragmentLocal;
    /**
     * Title shown in the action bar; tv_canlce restores it when leaving the album chooser.
     */
    private String title;
    private boolean isAll;
    private int mode;
    private String sFormat;
    private TextView mTitle;
    private TextView mTvAll, mTvClose, mTvCancle;
    private ImageView mIvMore;
    private LinearLayout mLlChooseImage;
    private CommonDialog mLoadDiaalog;
    List<AbsFile> now;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Update dereferences fragmentLocal and btn_upload, which are only assigned further down,
        // so no notification on these subjects should arrive before initFragments has run.
        MySubjects.getInstance().getModeSubject().Attach(this);
        // upload() does nothing unless this flag is true; onDestroy sets it back to false.
        MySubjects.getInstance().getServerSubject().setCurrentLocal(true);
        MySubjects.getInstance().getSelectFileSubject().Attach(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_images);
        // The mode is reset to 0 here without Notify, so observers are not told about this reset.
        MySubjects.getInstance().getModeSubject().setMode(0);
        mServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        Intent intent = getIntent();
        if (intent != null) {
            mode = intent.getIntExtra("mode", 0);
        }
        // The action bar views must exist before the click handlers and showAlbumImage use them;
        // if getActionBar returns null they stay null.
        initActionBar();
        initView();
        initFragments();

    }

    /**
     * Fragments are looked up by tag first, so after the activity is recreated the instances kept
     * by the FragmentManager are reused instead of duplicated. The list fragment is shown and the
     * album fragment hidden.
     */
    private void initFragments() {
        final FragmentManager manager = getSupportFragmentManager();
        if (fragmentLocal == null) {
            fragmentLocal = (FragmnetUpdateVideo) manager.findFragmentByTag("SHOWIMAGE");
        }
        if (fragmentLocal == null) {
            fragmentLocal = new FragmnetUpdateVideo();
        }
        if (mFragmentShowAlbum == null) {
            mFragmentShowAlbum = (FragmentShowAlbum) manager.findFragmentByTag("ALBUMIMAGE");
        }
        if (mFragmentShowAlbum == null) {

            mFragmentShowAlbum = new FragmentShowAlbum(1);
        }
        final FragmentTransaction transaction = manager.beginTransaction();
        // The isAdded checks stop a fragment found by tag from being added a second time to the
        // container.
        if (!fragmentLocal.isAdded()) {
            transaction.add(R.id.fragment_container_local, fragmentLocal, "SHOWIMAGE");
        }
        if (!mFragmentShowAlbum.isAdded()) {
            transaction.add(R.id.fragment_container_local, mFragmentShowAlbum, "ALBUMIMAGE");
        }
        transaction.show(fragmentLocal);
        transaction.hide(mFragmentShowAlbum);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared all-selected flag and the local flag, and detaches so the subjects
        // stop calling Update on a finished activity.
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        MySubjects.getInstance().getServerSubject().setCurrentLocal(false);
        MySubjects.getInstance().getModeSubject().Detach(this);
        MySubjects.getInstance().getSelectFileSubject().Detach(this);
    }

    private void initActionBar() {

        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            // 显示自定义布局
            LayoutInflater inflater = LayoutInflater.from(this);
            // A throwaway LinearLayout parent with attachToRoot false lets the layout parameters
            // resolve without attaching the view anywhere.
            View customView = inflater.inflate(R.layout.action_bar_upload_image, new LinearLayout(this), false);
            // Passing only DISPLAY_SHOW_CUSTOM clears every other display flag, so only the custom
            // view is drawn.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            mLlChooseImage = (LinearLayout) customView.findViewById(R.id.choose_image);
            mTvAll = (TextView) customView.findViewById(R.id.tv_all);
            mTitle = (TextView) customView.findViewById(R.id.tv_title);
            mTvClose = (TextView) customView.findViewById(R.id.tv_close);
            mIvMore = (ImageView) customView.findViewById(R.id.image_more);
            mTvCancle = (TextView) customView.findViewById(R.id.tv_canlce);
            mLlChooseImage.setOnClickListener(this);
            mTitle.setText("全部视频");
            mTvCancle.setOnClickListener(this);
            mTvClose.setOnClickListener(this);
            mTvAll.setOnClickListener(this);
            mTvAll.setText(R.string.select_files_select_all);
        }
        // These are set even when there is no action bar.
        isAll = true;
        title = "全部视频";

    }

    private void initView() {
        serverList = new ArrayList<>();
        serverList.addAll(ServerContainer.getInstance().getServerList());
        btn_upload = (Button) findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);
        tv_dir = (TextView) findViewById(R.id.tv_upload_folder);
        tv_dir.setText(R.string.upload_dir_not_specified);
        tv_dir.setOnClickListener(this);
        // The first folder comes from the "namepath" and "idpath" extras. It is stored in
        // ServerContainer under mServer's identifier, where btn_upload and onItemClick read it
        // back.
        SmartPath path = new SmartPath();
        Intent intent = getIntent();
        String pathName = intent.getStringExtra("namepath");
        String pathID = intent.getStringExtra("idpath");
        path.appendSelf(pathName, pathID, true);
        pathName = path.namePath();
        tv_dir.setText(pathName);
        // Replaces any folder stored earlier for this server.
        ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), path);
        now = new ArrayList<>();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes the album chooser if it is visible and consumes the key. Otherwise it
        // tells the list fragment, resets the mode to 0, notifies observers and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFragmentShowAlbum != null && !mFragmentShowAlbum.isHidden()) {
                final FragmentManager manager = getSupportFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.show(fragmentLocal);
                transaction.hide(mFragmentShowAlbum);
                transaction.commit();
                return true;
            }
            fragmentLocal.onBackKeyPressed();
            MySubjects.getInstance().getModeSubject().setMode(0);
            MySubjects.getInstance().getModeSubject().Notify();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hands the album's files to the list fragment, puts the action bar back in list state and
     * switches from the chooser to the list. Name becomes the title only when it is non-empty.
     */
    public void showAlbumImage(List<AbsFile> list, boolean isNeedName, String Name) {
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        if (null != mTitle && !TextUtils.isEmpty(Name)) {
            mTitle.setText(Name);
        }
        mTvAll.setVisibility(View.VISIBLE);
        mIvMore.setVisibility(View.VISIBLE);
        mTvCancle.setVisibility(View.GONE);
        mTvClose.setVisibility(View.VISIBLE);
        if (null != fragmentLocal) {
            fragmentLocal.setAlbumImages(list, isNeedName);
        }
        transaction.show(fragmentLocal);
        transaction.hide(mFragmentShowAlbum);
        transaction.commit();

    }


    @Override
    public void onClick(View v) {
        final FragmentManager manager = getSupportFragmentManager();
        // A transaction is begun on every click but only committed in the choose_image and
        // tv_canlce branches.
        final FragmentTransaction transaction = manager.beginTransaction();
        switch (v.getId()) {
            case R.id.tv_close: {
                MySubjects.getInstance().getModeSubject().setMode(0);
                MySubjects.getInstance().getModeSubject().Notify();
                finish();
            }
            break;
            case R.id.btn_upload:
                // Checks run in this order: the folder name is empty, then the selection is empty,
                // then the network is down, then transmission is not allowed. The first that
                // applies shows a toast or dialog and stops.
                if (ServerContainer.getInstance().getServerUploadPath(mServer.getServerIdentifier()).nameString().length() == 0) {
                    Toast.makeText(this, R.string.upload_dir_not_specified, Toast.LENGTH_SHORT).show();
                } else if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                    Toast.makeText(this, R.string.no_select, Toast.LENGTH_SHORT).show();
                } else {
                    if (!NetworkUtil.networkAvailable()) {
                        Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!NetworkUtil.shouldAllowTransmit()) {
                            // On confirm, wifi-only is switched off in Configurations, then the
                            // upload runs. The return skips the direct upload below so it happens
                            // only after confirmation.
                            DialogAlert.Builder dialogBuilder = new DialogAlert.Builder(this, R.style.customizedEditTextDialog);
                            dialogBuilder.setTitle(R.string.network_wifi_unavailable)//
                                    .showSubTitle(R.string.network_allow_none_wifi)//
                                    .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                                        @Override
                                        public void confirm() {
                                            Configurations.setWifiOnly(false, ActivityUploadVideos.this);
                                            upload();
                                        }
                                    }).show();
                            return;
                        }
                        upload();
                    }
                }
                break;
            case R.id.choose_image: {
                // Enters chooser state: select-all and more are hidden, cancel replaces close, and
                // the album fragment replaces the list.
                mTvAll.setVisibility(View.INVISIBLE);
                mIvMore.setVisibility(View.INVISIBLE);
                mTvCancle.setVisibility(View.VISIBLE);
                mTvClose.setVisibility(View.GONE);
                mTitle.setText("选择视频");
                transaction.hide(fragmentLocal);
                transaction.show(mFragmentShowAlbum);
                transaction.commitAllowingStateLoss();
            }
            break;
            case R.id.tv_all: {
                if (fragmentLocal != null) {

                    // Only the selection changes here; the select-all / deselect-all label is
                    // updated later in Update case 4.
                    fragmentLocal.selectAll();
                }
            }
            break;
            case R.id.tv_canlce: {
                mTitle.setText(title);
                mTvAll.setVisibility(View.VISIBLE);
                mIvMore.setVisibility(View.VISIBLE);
                mTvClose.setVisibility(View.VISIBLE);
                mTvCancle.setVisibility(View.GONE);
                transaction.show(fragmentLocal);
                transaction.hide(mFragmentShowAlbum);
                transaction.commitAllowingStateLoss();
            }
            break;
            case R.id.tv_upload_folder:
                Intent intent = new Intent(this, ActivityUploadDir.class);
                // The server comes from the subject, not from mServer; its identifier is passed as
                // SERVER_ID.
                AbsRemoteServer currentRemoteServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
                intent.putExtra("SERVER_ID", currentRemoteServer.getServerIdentifier());
                startActivityForResult(intent, REQUEST_UPLOAD_PATH);
                break;
        }
    }

    /**
     * 上传
     */
    private void upload() {
        // The intent carries only direction 0 and no file list. After queuing, the activity
        // finishes.
        if (MySubjects.getInstance().getServerSubject().isCurrentLocal()) {
            ToastUtils.showIsShort(getString(R.string.uplod_add_file_sucess));
            Intent intent = new Intent(this, UpLoadIntentService.class);
            intent.putExtra("direction", 0);
            this.startService(intent);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Refreshes the folder label from the stored path, falling back to the placeholder text
        // when none is stored.
        SmartPath path = ServerContainer.getInstance().getServerUploadPath(mServer.getServerIdentifier());
        if (path != null) {
            String namePath = path.namePath();
            tv_dir.setText(namePath);
        } else {
            tv_dir.setText(R.string.upload_dir_not_specified);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both the request code and ActivityUploadDir's result code must match. The label then
        // shows the raw KEY_PATH_NAME rather than SmartPath.namePath() as initView does.
        if (requestCode == REQUEST_UPLOAD_PATH && resultCode == ActivityUploadDir.RESULT_UPLOAD_PATH) {
            String pathName = data.getStringExtra("KEY_PATH_NAME");
            String pathID = data.getStringExtra("KEY_PATH_ID");
            SmartPath path = new SmartPath(pathName, pathID, true);
            tv_dir.setText(pathName);
            ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), path);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void Update(int mID) {
        switch (mID) {
            case 0:
                Log.e(TAG, "onItemLongClick: " + mID + "|ID_MODE|" + MySubjects.getInstance().getModeSubject().getMode());
                fragmentLocal.refreshData();
                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                }
                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() > 0) {
                    sFormat = getResources().getString(R.string.upload_upload_format);
                    // With 3 selected files, the upload_upload_format string is filled with "(3)";
                    // with none, upload_upload is filled with an empty string.
                    sFormat = String.format(sFormat, "(" + MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() + ")");
                } else {
                    sFormat = getResources().getString(R.string.upload_upload);
                    sFormat = String.format(sFormat, "");
                }
                btn_upload.setText(sFormat);
                break;
            case 4:
                Log.e(TAG, "onItemLongClick: " + mID + "|ID_SELECTED_FILES|" + MySubjects.getInstance().getModeSubject().getMode());
                Log.e(TAG, "Update: MySubjects.ID_SELECTED_FILES");

                if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() > 0) {
                    sFormat = getResources().getString(R.string.upload_upload_format);
                    sFormat = String.format(sFormat, "(" + MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() + ")");
                } else {
                    sFormat = getResources().getString(R.string.upload_upload);
                    sFormat = String.format(sFormat, "");
                }
                btn_upload.setText(sFormat);
                if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
                    // After a switch from 0, the mode-1 check below passes, so the select-all
                    // label is set at once. Any mode other than 0 or 1 leaves the label unchanged.
                    MySubjects.getInstance().getModeSubject().setMode(1);
                }
                if (MySubjects.getInstance().getModeSubject().getMode() == 1) {
                    if (!MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
                        // The label follows the subject's all-selected flag: Select all while it
                        // is false, Deselect all once it is true.
                        mTvAll.setText(R.string.select_files_select_all);
                    } else {
                        mTvAll.setText(R.string.select_files_deselect_all);
                    }
                }
                break;
        }
    }
}
