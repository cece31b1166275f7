/*
 * Lets the user pick local audio files or documents and send them to a folder on the current
 * remote server. onCreate subscribes this screen to the mode and selected-file subjects, flags the
 * server subject as local, and places FragmnetUpdateMedia, whose selection changes arrive through
 * Update to relabel the button. The target folder is kept in ServerContainer per server
 * identifier: it starts from the intent and is replaced by ActivityUploadDir's result. The upload
 * button checks folder, selection and network before starting UpLoadIntentService, and onDestroy
 * undoes the subscriptions and flags.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.fragment.FragmnetUpdateMedia;
import cn.fentelin.udrive.service.UpLoadIntentService;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.NetworkUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

/**
 * Upload of the phone's audio files or documents (the "mode" of FileUtil.getMediaData) into a server folder:
 * the twin of ActivityUploadVideos around FragmnetUpdateMedia's list.
 */
public class ActivityUploadMedia extends BaseFragmentActivity implements View.OnClickListener, IObserver {
    private static final String TAG = "ActivityUploadMedia";
    /**
     * Request code for ActivityUploadDir; onActivityResult acts only on this code.
     */
    private final int REQUEST_UPLOAD_PATH = 2000;

    private AbsRemoteServer mServer;
    private Button btn_upload;
    private TextView tv_dir;
    private FragmnetUpdateMedia fragmentLocal;
    /**
     * Media kind from the intent's "mode" extra; it picks the title and is passed to the fragment.
     */
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These subscriptions and the local flag are set before super.onCreate, which is where a
        // FragmentActivity restores saved fragments.
        MySubjects.getInstance().getModeSubject().Attach(this);
        MySubjects.getInstance().getServerSubject().setCurrentLocal(true);
        MySubjects.getInstance().getSelectFileSubject().Attach(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_images);
        MySubjects.getInstance().getModeSubject().setMode(0);
        // mServer comes from the server subject, not the intent, and its identifier keys the
        // upload path below.
        mServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        // Without a "mode" extra the screen defaults to audio.
        mode = getIntent().getIntExtra("mode", ActivityUploadServer.MODE_AUDIO);
        initActionBar();
        initView();
        // After a recreation the fragment already exists under the "SHOWMEDIA" tag and is reused,
        // so no second copy is added. Either way it gets the mode and this activity as upload
        // server.
        fragmentLocal = (FragmnetUpdateMedia) getSupportFragmentManager().findFragmentByTag("SHOWMEDIA");
        if (fragmentLocal == null) {
            fragmentLocal = new FragmnetUpdateMedia();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_local, fragmentLocal, "SHOWMEDIA").commit();
        }
        fragmentLocal.setMode(mode);
        fragmentLocal.setUploadServer(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the selection and the local flag set in onCreate, then detaches from both
        // subjects so they stop calling Update on this screen.
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        MySubjects.getInstance().getServerSubject().setCurrentLocal(false);
        MySubjects.getInstance().getModeSubject().Detach(this);
        MySubjects.getInstance().getSelectFileSubject().Detach(this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            ((TextView) customView.findViewById(R.id.tv_title)).setText(
                    mode == ActivityUploadServer.MODE_DOC ? R.string.upload_docs : R.string.upload_audios);
            customView.findViewById(R.id.iv_action).setOnClickListener(this);
        }
    }

    private void initView() {
        btn_upload = findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);
        tv_dir = findViewById(R.id.tv_upload_folder);
        tv_dir.setOnClickListener(this);
        SmartPath path = new SmartPath();
        // Builds the starting folder from the "namepath" and "idpath" extras and stores it at once
        // as this server's upload path, so the upload check sees it even if the folder picker is
        // never opened.
        path.appendSelf(getIntent().getStringExtra("namepath"), getIntent().getStringExtra("idpath"), true);
        tv_dir.setText(path.namePath());
        ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), path);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The fragment gets the back key first, then the screen closes; returning true stops
            // the default back handling.
            fragmentLocal.onBackKeyPressed();
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void close() {
        // Setting the mode to 0 and calling Notify lets other observers of the mode subject learn
        // that this screen's mode has ended before it finishes.
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getModeSubject().Notify();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_action:
                close();
                break;
            case R.id.btn_upload:
                // The checks run in order: a folder name, at least one selected file, a network,
                // then whether the current network may transmit. Only the last opens a dialog
                // instead of a toast.
                if (ServerContainer.getInstance().getServerUploadPath(mServer.getServerIdentifier()).nameString().length() == 0) {
                    Toast.makeText(this, R.string.upload_dir_not_specified, Toast.LENGTH_SHORT).show();
                } else if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
                    Toast.makeText(this, R.string.no_select, Toast.LENGTH_SHORT).show();
                } else if (!NetworkUtil.networkAvailable()) {
                    Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                } else if (NetworkUtil.shouldAllowTransmit()) {
                    upload();
                } else {
                    new DialogAlert.Builder(this, R.style.customizedEditTextDialog)
                            .setTitle(R.string.network_wifi_unavailable)
                            .showSubTitle(R.string.network_allow_none_wifi)
                            .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                                @Override
                                public void confirm() {
                                    // Confirming switches off the Wi-Fi-only setting in
                                    // Configurations, a lasting change, before uploading.
                                    Configurations.setWifiOnly(false, ActivityUploadMedia.this);
                                    upload();
                                }
                            }).show();
                }
                break;
            case R.id.tv_upload_folder:
                Intent intent = new Intent(this, ActivityUploadDir.class);
                intent.putExtra("SERVER_ID", mServer.getServerIdentifier());
                startActivityForResult(intent, REQUEST_UPLOAD_PATH);
                break;
        }
    }

    private void upload() {
        // onCreate set this flag; while it is still set, the service is started with direction 0
        // and the screen finishes.
        if (MySubjects.getInstance().getServerSubject().isCurrentLocal()) {
            ToastUtils.showIsShort(getString(R.string.uplod_add_file_sucess));
            Intent intent = new Intent(this, UpLoadIntentService.class);
            intent.putExtra("direction", 0);
            startService(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result coded RESULT_UPLOAD_PATH replaces the folder; any other result leaves the
        // previous path and label in place.
        if (requestCode == REQUEST_UPLOAD_PATH && resultCode == ActivityUploadDir.RESULT_UPLOAD_PATH) {
            String pathName = data.getStringExtra(ActivityUploadDir.KEY_PATH_NAME);
            // The path is rebuilt from the returned name and id, the name is shown as is, and the
            // path is stored under this server's identifier for the upload check.
            SmartPath path = new SmartPath(pathName, data.getStringExtra(ActivityUploadDir.KEY_PATH_ID), true);
            tv_dir.setText(pathName);
            ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), path);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void Update(int id) {
        if (id == MySubjects.ID_SELECTED_FILES) {
            int count = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size();
            Log.i(TAG, "Update: selected " + count);
            // With 3 files selected the label uses the format string with "(3)". With none it
            // falls back to the plain upload string with an empty argument.
            btn_upload.setText(count > 0 ? getString(R.string.upload_upload_format, "(" + count + ")")
                    : getString(R.string.upload_upload, ""));
        }
    }
}
