/*
 * Lets the user pick local images and upload them to the current remote server. The activity
 * observes two shared subjects (mode and selected files) and receives their notifications in
 * Update. It keeps an image grid fragment and an album list fragment in one container, switching
 * between them with show/hide. The upload destination comes from the "namepath"/"idpath" extras or
 * from ActivityUploadDir, and is stored in ServerContainer under the server's identifier. The
 * upload button checks the destination, the selection and the network, then starts
 * UpLoadIntentService and finishes.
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
import cn.fentelin.udrive.fragment.FragmnetUpdateImage2;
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

public class ActivityUploadImages extends BaseFragmentActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        IObserver {
    private static final String TAG = "ActivityUploadServer";
    /**
     * Request code for ActivityUploadDir; onActivityResult accepts a path for it only when the
     * result code is 2001.
     */
    private final int REQUEST_UPLOAD_PATH = 2000;
    private final int REQUEST_ADD_SERVER = 128;
    List<AbsFile> now;
    private List<AbsRemoteServer> serverList;
    private Button btn_upload;
    private boolean isAll;
    private FragmnetUpdateImage2 fragmentLocal;
    private TextView tv_dir;
    /**
     * Read once in onCreate from the server subject. Its identifier is the key for the upload path
     * in ServerContainer, so it must be non-null before initView runs.
     */
    private AbsRemoteServer mServer;
    private LinearLayout mLlChooseImage;
    private TextView mTvAll;
    private TextView mTitle;
    private ImageView mIvMore;
    private TextView mTvCancle;
    private TextView mTvClose;
    /**
     * Assigned only in initActionBar. Cancelling the album picker restores mTitle from this value,
     * so a title set by showAlbumImage is not kept after a cancel.
     */
    private String title;
    /**
     * Label for the upload button, rebuilt in Update whenever the selection changes.
     */
    private String sFormat;
    private FragmentShowAlbum mFragmentShowAlbum;
    private CommonDialog mLoadDiaalog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Attaching both observers and setting current-local to true happen before super.onCreate.
        // Any subject state read while fragments are restored there already reflects this screen.
        // upload() proceeds only while current-local is true.
        MySubjects.getInstance().getModeSubject().Attach(this);
        MySubjects.getInstance().getServerSubject().setCurrentLocal(true);
        MySubjects.getInstance().getSelectFileSubject().Attach(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_images);
        // This must run before initView, which dereferences mServer's identifier.
        mServer = MySubjects.getInstance().getServerSubject()
                .getCurrentRemoteServer();
        initActionBar();
        initView();
        initFragments();
    }

    /**
     * The lookups by tag come first so that fragments restored after recreation are reused rather
     * than created again. Both fragments share fragment_container_local, and the transaction
     * starts with the image grid shown and the album list hidden.
     */
    private void initFragments() {
        FragmentManager fm = getSupportFragmentManager();
        if (fragmentLocal == null) {
            fragmentLocal = (FragmnetUpdateImage2) fm.findFragmentByTag("SHOWIMAGE");
        }
        if (fragmentLocal == null) {
            fragmentLocal = new FragmnetUpdateImage2();
        }

        if (mFragmentShowAlbum == null) {
            mFragmentShowAlbum = (FragmentShowAlbum) fm.findFragmentByTag("ALBUMIMAGE");
        }
        if (mFragmentShowAlbum == null) {
            mFragmentShowAlbum = new FragmentShowAlbum(0);
        }

        FragmentTransaction ft = fm.beginTransaction();

        // The isAdded checks stop a fragment from being added a second time, which the
        // FragmentManager rejects with an IllegalStateException.
        if (!fragmentLocal.isAdded()) {
            ft.add(R.id.fragment_container_local, fragmentLocal, "SHOWIMAGE");
        }

        if (!mFragmentShowAlbum.isAdded()) {
            ft.add(R.id.fragment_container_local, mFragmentShowAlbum, "ALBUMIMAGE");
        }
        ft.show(fragmentLocal);
        ft.hide(mFragmentShowAlbum);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        // Clears the all-selected and current-local flags that this screen set on the shared
        // subjects. Detaching both observers stops Update calls after destruction.
        super.onDestroy();
        MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
        MySubjects.getInstance().getServerSubject().setCurrentLocal(false);
        MySubjects.getInstance().getModeSubject().Detach(this);
        MySubjects.getInstance().getSelectFileSubject().Detach(this);
    }

    /**
     * Precondition: the activity needs an action bar. Otherwise these view fields stay null, yet
     * showAlbumImage, onClick and Update use them without null checks.
     */
    private void initActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            // A throwaway LinearLayout parent with attachToRoot false lets the layout params from
            // the XML be resolved without attaching the view anywhere.
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_upload_image, new LinearLayout(this),
                    false);
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(view);
            mLlChooseImage = (LinearLayout) view.findViewById(R.id.choose_image);
            mTvAll = (TextView) view.findViewById(R.id.tv_all);
            mTitle = (TextView) view.findViewById(R.id.tv_title);
            mTvClose = (TextView) view.findViewById(R.id.tv_close);
            mIvMore = (ImageView) view.findViewById(R.id.image_more);
            mTvCancle = (TextView) view.findViewById(R.id.tv_canlce);

            mLlChooseImage.setOnClickListener(this);
            mTitle.setText("全部图片");
            mTvCancle.setOnClickListener(this);
            mTvClose.setOnClickListener(this);
            mTvAll.setOnClickListener(this);
            mTvAll.setText(R.string.select_files_select_all);
        }
        isAll = true;
        title = "全部图片";
    }


    /**
     * Builds a SmartPath from the launching intent's name and id extras, shows its name path and
     * stores it for mServer. The upload button later tests this stored path. The placeholder text
     * set first is immediately overwritten.
     */
    private void initView() {
        serverList = new ArrayList<>();
        serverList.addAll(ServerContainer.getInstance().getServerList());
        btn_upload = (Button) findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);
        tv_dir = (TextView) findViewById(R.id.tv_upload_folder);
        tv_dir.setText(R.string.upload_dir_not_specified);
        tv_dir.setOnClickListener(this);
        SmartPath mPath = new SmartPath();
        Intent intent = getIntent();
        String namePath = intent.getStringExtra("namepath");
        String idpath = intent.getStringExtra("idpath");
        mPath.appendSelf(namePath, idpath, true);
        String writePath = mPath.namePath();
        tv_dir.setText(writePath);
        ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), mPath);
        now = new ArrayList<>();

    }


    /**
     * Back first closes the album list if it is visible and consumes the key. Otherwise the grid
     * fragment handles back, the mode is reset and the activity finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFragmentShowAlbum != null && !mFragmentShowAlbum.isHidden()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.show(fragmentLocal);
                ft.hide(mFragmentShowAlbum);
                ft.commit();
                return true;
            } else {
                fragmentLocal.onBackKeyPressed();
            }

            // Setting mode 0 and notifying tells mode observers that selection mode has ended
            // before the screen closes.
            MySubjects.getInstance().getModeSubject().setMode(0);
            MySubjects.getInstance().getModeSubject().Notify();
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called with a chosen album: it passes the images to the grid fragment, restores the grid's
     * action-bar controls and switches back to the grid. The title is applied only when it is
     * non-empty. The isAll parameter shadows the field, so the field is left unchanged.
     */
    public void showAlbumImage(List<AbsFile> albumImages, boolean isAll, String title) {
        if (mTitle != null && !TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
        mTvAll.setVisibility(View.VISIBLE);
        mIvMore.setVisibility(View.VISIBLE);
        mTvCancle.setVisibility(View.GONE);
        mTvClose.setVisibility(View.VISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fragmentLocal != null) {
            fragmentLocal.setAlbumImages(albumImages, isAll);
        }
        ft.show(fragmentLocal);
        ft.hide(mFragmentShowAlbum);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        // A transaction is begun on every click but committed only in the choose_image and
        // tv_canlce branches.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        switch (v.getId()) {
            case R.id.btn_upload:

                // The checks run in order: destination name not empty, at least one file selected,
                // network available, then transmission allowed. The stored path is non-null here
                // because initView always stores one for mServer.
                if (ServerContainer.getInstance()
                        .getServerUploadPath(mServer.getServerIdentifier())
                        .nameString().length() == 0) {
                    Toast.makeText(this, R.string.upload_dir_not_specified,
                            Toast.LENGTH_SHORT).show();
                } else if (MySubjects.getInstance().getSelectFileSubject()
                        .getSelectedFiles().size() == 0) {
                    Toast.makeText(this, R.string.no_select, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    if (!NetworkUtil.networkAvailable()) {
                        Toast.makeText(
                                this,
                                R.string.network_unavailable,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (NetworkUtil.shouldAllowTransmit()) {
                            upload();
                        } else {
                            // When transmission is not allowed, a dialog asks whether to allow a
                            // non-Wi-Fi upload, and the upload runs only after confirmation.
                            new DialogAlert.Builder(this, R.style.customizedEditTextDialog)
                                    .setTitle(R.string.network_wifi_unavailable)
                                    .showSubTitle(R.string.network_allow_none_wifi)
                                    .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                                        @Override
                                        public void confirm() {
                                            // Confirming turns the Wi-Fi-only setting off through
                                            // Configurations rather than allowing just this one
                                            // upload.
                                            Configurations.setWifiOnly(false,
                                                    ActivityUploadImages.this);
                                            upload();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
                break;
            case R.id.choose_image:
                Log.e(TAG, "开始加载相册");
                // Switches to album mode: the select-all and more controls are hidden, cancel
                // replaces close, and the album list replaces the grid.
                mTvAll.setVisibility(View.INVISIBLE);
                mIvMore.setVisibility(View.INVISIBLE);
                mTvCancle.setVisibility(View.VISIBLE);
                mTvClose.setVisibility(View.GONE);
                mTitle.setText("选择相册");
                ft.hide(fragmentLocal);
                ft.show(mFragmentShowAlbum) ;
                // commitAllowingStateLoss does not throw if the state has already been saved. The
                // visibility change can then be lost on restore.
                ft.commitAllowingStateLoss();
                break;
            case R.id.tv_all:
                // Mode 1 is set and notified before selectAll so observers are in selection mode.
                // The label is read after selectAll, so it reflects the new all-selected state.
                MySubjects.getInstance().getModeSubject().setMode(1);
                MySubjects.getInstance().getModeSubject().Notify();
                if (fragmentLocal != null) {
                    fragmentLocal.selectAll();
                }
                if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
                    mTvAll.setText("全不选");
                } else {
                    mTvAll.setText("全选");
                }
                break;
            case R.id.tv_canlce:
                mTitle.setText(title);
                mTvAll.setVisibility(View.VISIBLE);
                mIvMore.setVisibility(View.VISIBLE);
                mTvClose.setVisibility(View.VISIBLE);
                mTvCancle.setVisibility(View.GONE);
                ft.show(fragmentLocal);
                ft.hide(mFragmentShowAlbum);
                ft.commitAllowingStateLoss();
                break;
            case R.id.tv_close:
                MySubjects.getInstance().getModeSubject().setMode(0);
                MySubjects.getInstance().getModeSubject().Notify();
                finish();
                break;
            case R.id.tv_upload_folder:
                Intent intent = new Intent(ActivityUploadImages.this,
                        ActivityUploadDir.class);
                // The server id comes from the subject's current remote server, not from mServer.
                // The two match unless the current server changed after onCreate.
                intent.putExtra(
                        "SERVER_ID",
                        MySubjects.getInstance().getServerSubject()
                                .getCurrentRemoteServer().getServerIdentifier());
                startActivityForResult(intent, REQUEST_UPLOAD_PATH);
                break;
        }
    }

    /**
     * Does nothing unless current-local is true, which onCreate sets. The intent carries only
     * direction 0, with no file list or destination, and the activity finishes right after
     * starting the service.
     */
    private void upload() {
        if (MySubjects.getInstance().getServerSubject().isCurrentLocal()) {
            ToastUtils.showIsShort(getString(R.string.uplod_add_file_sucess));
            Intent intent = new Intent(ActivityUploadImages.this,
                    UpLoadIntentService.class);
            intent.putExtra("direction", 0);
            startService(intent);
            finish();
        }
    }

    /**
     * Refreshes tv_dir from the stored path for mServer and falls back to the placeholder when no
     * path is stored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        SmartPath uploadPath = ServerContainer.getInstance()
                .getServerUploadPath(mServer.getServerIdentifier());
        if (uploadPath != null) {
            tv_dir.setText(uploadPath.namePath());
        } else {
            tv_dir.setText(R.string.upload_dir_not_specified);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UPLOAD_PATH) {
            // On result 2001 the returned name and id replace the stored path. data must then be
            // non-null, and tv_dir shows the raw name rather than namePath().
            if (resultCode == 2001) {
                String name = data.getStringExtra("KEY_PATH_NAME");
                String id = data.getStringExtra("KEY_PATH_ID");
                SmartPath mPath = new SmartPath(name, id, true);
                tv_dir.setText(name);
                ServerContainer.getInstance().setServerUploadPath(mServer.getServerIdentifier(), mPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Subject id 0 refreshes the grid and, in mode 0, clears the selection. Id 4 rebuilds the
     * button and select-all labels. Other ids are ignored.
     */
    @Override
    public void Update(int subjectId) {
        switch (subjectId) {
            // file list refreshed
            case 0:
                fragmentLocal.refreshData();
                if (MySubjects.getInstance().getModeSubject()
                        .getMode() == 0) {
                    MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()
                            .clear();
                }
                break;
            // selected files changed
            case 4:
                Log.e(TAG, "Update: MySubjects.ID_SELECTED_FILES");

                if (MySubjects.getInstance().getSelectFileSubject()
                        .getSelectedFiles().size() > 0) {
                    sFormat = getResources().getString(R.string.upload_upload_format);
                    // With three files selected, the format string receives "(3)". With none
                    // selected, the plain upload string is formatted with an empty argument.
                    sFormat = String.format(sFormat,
                            "(" + MySubjects.getInstance().getSelectFileSubject()
                                    .getSelectedFiles().size() + ")");
                } else {
                    sFormat = getResources().getString(R.string.upload_upload);
                    sFormat = String.format(sFormat, "");
                }

                btn_upload.setText(sFormat);

                // The select-all control toggles its label so that it shows the opposite of the
                // current all-selected state.
                if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
                    mTvAll.setText(R.string.select_files_deselect_all);
                } else {
                    mTvAll.setText(R.string.select_files_select_all);
                }
                break;
        }
    }


}
