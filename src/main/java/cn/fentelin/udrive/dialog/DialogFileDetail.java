/*
 * Displays an AbsFile's details: name, type icon, containing folder, size, type and modification
 * time, plus the app currently set to open its extension. onCreate inflates the layout, initView
 * looks up views and fills the open-with label, then setData fills the fields. show() then either
 * docks the dialog full-width at the bottom (type 0) or keeps the hierarchy close button visible.
 * For a folder whose reported size is zero, a worker thread sums its sub-files and hands the total
 * to mHandler, which writes it into tv_size; dismiss interrupts that worker if it is still alive.
 * The back and hierarchy buttons flip between the info and hierarchy views with a two-phase 3D
 * rotation.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fentelin.animation.Rotate3DAnimation;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.widgets.controls.TextButton;
import cn.fentelin.widgets.viewgroups.ViewFolder;

import java.io.File;
import java.util.List;

public class DialogFileDetail extends Dialog implements
        View.OnClickListener{

    /**
     * Passed to DisplayNextView to pick which view is shown at the midpoint of the flip.
     */
    private static final int ANIMATION_SHOW_HIERARCHY = 1;
    private static final int ANIMATION_SHOW_INFO = 2;
    private final int MSG_FILE_SIZE = 10000; //用于计算文件总大小

    private RelativeLayout layout_container;
    private LinearLayout layout_info;
    private TextButton tb_back;
    private TextButton tb_view_hierarchy;
    private TextView tv_folder;
    /**
     * Folder-size worker. It stays null unless setData starts one, and dismiss checks it before
     * interrupting.
     */
    private Thread thread = null;

    private AbsFile absFile;
    private TextButton tb_known_info;
    private TextButton tb_known_hierarchy;

    private TextView tv_size;
    private TextView tv_time;
    private TextView date;

    private TextView tv_name;
    private ImageView mIvFileType;
    private TextView tv_type;
    private LinearLayout l_size;
    private LinearLayout l_time;

    private LinearLayout mLlOpen;
    private ViewFolder viewFolder;

    private TextView tv_open;
    private TextView tv_open_select;
    /**
     * Apps able to open the file, reloaded by intList each time the open-select row is tapped.
     */
    private List<ResolveInfo> list;

    /**
     * 0 gives the bottom, full-width presentation with the hierarchy close button hidden; any
     * other value keeps the theme's placement and shows that button.
     */
    private int type = 0;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the dialog. The worker's size message is therefore applied to tv_size there, not on the
     * worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FILE_SIZE) {
                long fileSize = (long) msg.obj;
                tv_size.setText(FileUtil.getSizeFormat(fileSize));
            }
            super.handleMessage(msg);
        }
    };


    public DialogFileDetail(Context context, AbsFile absFile) {
        super(context);
        this.absFile = absFile;
        this.type = 0;
    }

    public DialogFileDetail(Context context, AbsFile absFile, int themeResId) {
        super(context, themeResId);
        this.absFile = absFile;
        this.type = 0;
    }

    public DialogFileDetail(Context context, AbsFile absFile, int themeResId, int type) {
        super(context, themeResId);
        this.absFile = absFile;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_file_details);
        this.initView();
        this.setData();
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so tb_known_hierarchy has already been
        // looked up when it is touched below.
        super.show();
        if (type == 0) {
            this.getWindow().setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            this.getWindow().setAttributes(lp);
            tb_known_hierarchy.setVisibility(View.GONE);
        } else {
            tb_known_hierarchy.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttachedToWindow() {

    }

    private void initView() {

        mLlOpen = (LinearLayout) findViewById(R.id.layout_open);
        mIvFileType = (ImageView) findViewById(R.id.file);
        tv_type = (TextView) findViewById(R.id.tv_type);
        date = (TextView) findViewById(R.id.date);

        layout_container = (RelativeLayout) findViewById(R.id.layout_container);
        layout_info = (LinearLayout) findViewById(R.id.layout_info);

        tv_open =  (TextView) findViewById(R.id.tv_open);//open file always
        tv_open_select = (TextView) findViewById(R.id.tv_open_select);//open file

        tv_name = (TextView) findViewById(R.id.tv_name);

        tv_folder = (TextView) findViewById(R.id.tv_folder);
        tv_size = (TextView) findViewById(R.id.tv_size);
        tv_time = (TextView) findViewById(R.id.tv_time);

        // Fills the open-with label once at creation; it is called again each time the chooser
        // dialog confirms.
        open();

        tb_known_hierarchy = (TextButton) findViewById(R.id.btn_hierarchy_known);
        tb_known_hierarchy.setOnClickListener(this);

        //open file select
        tv_open_select.setOnClickListener(view->{
            // The app list is rebuilt before every chooser, so each tap gets a fresh list.
            intList();
            new DialogOpenFile.Builder(getContext())
                    .setList(list)
                    .setCallback(null)
                    .setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
                        @Override
                        public void confirm() {
                            open();
                        }
                    }).show();
        });
    }

    /**
     * Shows the entry from FileUtil.hasAlways only when it returns exactly three entries and the
     * third is non-null. A null result, any other length, or a null third entry all fall back to
     * the defaults string.
     */
    final void open() {

        String extension = FileUtil.getFileExtensionChar(absFile.getFileName());
        String[] array = FileUtil.hasAlways(extension, getContext());
        if (array == null) {
            tv_open.setText(R.string.defaults);
        } else if (array.length == 3){
            if (array[2] != null) {
                tv_open.setText(array[2]);
                Log.e("TAG", "initView: "+array[2]);
            } else {
                tv_open.setText(R.string.defaults);
            }
        } else {
            tv_open.setText(R.string.defaults);
        }

    }

    private void setData() {
        tv_name.setText(absFile.getFileName());
        if (!TextUtils.isEmpty(absFile.getFileName())){
            mIvFileType.setImageResource(FileUtil.getResIdForExtension(absFile.getFileName(),absFile.isDirectory()));
        }
        // A file with no folder shows its full path, size and time, then returns early, leaving
        // the type label and the open row as the layout defines them.
        if(absFile.getFolder() == null) {
            tv_folder.setText(absFile.getFullPath().namePath());
            tv_size.setText(FileUtil.getSizeFormat(absFile.getFileSize()));
            if (absFile.getFileTime() == 0) {
                tv_time.setText("");
                date.setText("");
            } else {
                tv_time.setText(TimeUtil.getModifyTimeFormat(absFile.getFileTime()));
                date.setText(TimeUtil.getModifyTimeFormat(absFile.getFileTime()));
            }
            return;
        } else {
            String folderName = absFile.getFolder().namePath();
            // Local files swap a known storage root prefix for a readable label, checking internal
            // storage first. For example, with internal root /storage/emulated/0, folder
            // /storage/emulated/0/Download becomes the internal-storage label followed by
            // /Download. The SD card prefix is tried only when the server reports a card and its
            // root is non-null.
            if (absFile instanceof LocalFileAdapter) {
                String internalRootDir = MyLocalHostServer.getInstance().getInternalRootDir().namePath();
                SmartPath sdcardPath = MyLocalHostServer.getInstance().getSdcardRootDir();
                if (folderName.startsWith(internalRootDir)) {
                    folderName = folderName.replaceFirst(internalRootDir, getContext().getString(R.string.internal_storage));
                } else if (MyLocalHostServer.getInstance().isHasSdcard() && sdcardPath != null && folderName.startsWith(sdcardPath.namePath())) {
                    folderName = folderName.replaceFirst(sdcardPath.namePath(), getContext().getString(R.string.sdcard));
                }
            } else {
                // Remote files drop the server's root prefix. If only separators remain, as with
                // root /share and folder /share/, the folder is the root and the root-directory
                // label is shown.
                String rootDir = absFile.getAttachedServer().getRootDir().namePath();
                if (folderName.startsWith(rootDir)) {
                    folderName = folderName.replaceFirst(rootDir, "");
                }
                if (TextUtils.isEmpty(folderName.replaceAll(File.separator, ""))) {
                    folderName = getContext().getString(R.string.file_detail_root_dir);
                }
            }
            tv_folder.setText(folderName);
            // Only plain files get the open-with row and a type derived from their name; anything
            // else is labelled as a folder.
            if (absFile.isFile()) {
                mLlOpen.setVisibility(View.VISIBLE);
                tv_size.setText(FileUtil.getSizeFormat(absFile.getFileSize()));
                tv_type.setText(FileUtil.checkFileType(absFile.getFileName()));
            } else {
                tv_type.setText(R.string.folder);

                mLlOpen.setVisibility(View.GONE);
                // A non-zero reported size is shown directly. Zero starts the background sum, and
                // the calculating text stays until the handler replaces it.
                if (absFile.getFileSize() != 0) {
                    tv_size.setText(FileUtil.getSizeFormat(absFile.getFileSize()));
                } else {
                    tv_size.setText(R.string.calculating_size);
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            long fileSize = 0;
                            // Any failure during traversal is printed, and whatever was summed so
                            // far is still posted; a failure before the first file posts 0.
                            try {
                                List<AbsFile> list = new java.util.ArrayList<>(absFile.getAttachedServer().traverseSubFiles(absFile));
                                for (AbsFile file:list) {
                                    fileSize += file.getFileSize();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message.what = MSG_FILE_SIZE;
                            message.obj = fileSize;
                            message.sendToTarget();
                        }
                    });
                    thread.start();
                }
            }
            // A time of 0 counts as unknown and blanks both time fields instead of being
            // formatted.
            if (absFile.getFileTime() == 0) {
                tv_time.setText("");
                date.setText("");
            } else {
                tv_time.setText(TimeUtil.getModifyTimeFormat(absFile.getFileTime()));
                date.setText(TimeUtil.getModifyTimeFormat(absFile.getFileTime()));
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                applyRotation(ANIMATION_SHOW_INFO, 0, 90);
                break;
            case R.id.btn_view_hierarchy:
                applyRotation(ANIMATION_SHOW_HIERARCHY, 0, 90);
                break;
            // Both close buttons only dismiss, which also interrupts any running size worker.
            case R.id.btn_hierarchy_known:
            case R.id.btn_info_known:
                this.dismiss();
                break;
        }

    }

    /**
     * First half of the flip: turns the container from start to end degrees about its centre at
     * depth 310 over 500 ms. DisplayNextView completes the flip when this half ends.
     */
    private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = layout_container.getWidth() / 2.0f;
        final float centerY = layout_container.getHeight() / 2.0f;
        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        Rotate3DAnimation rotation = new Rotate3DAnimation(start, end, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        // Holds the container at the end angle, so the view swap happens while it is edge-on
        // instead of after it snaps back.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));
        layout_container.startAnimation(rotation);
    }

    private void intList(){
        list = FileUtil.getOpenApps(absFile.getFileName(), getContext());
    }

    /**
     * Second half of the flip: when the first rotation ends, it swaps the visible view and turns
     * the container back from 90 to 0 degrees.
     */
    private final class DisplayNextView implements Animation.AnimationListener {

        private final int mAnimation;

        private DisplayNextView(int animation) {
            mAnimation = animation;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            final float centerX = layout_container.getWidth() / 2.0f;
            final float centerY = layout_container.getHeight() / 2.0f;

            Rotate3DAnimation rotation = new Rotate3DAnimation(90, 0, centerX, centerY, 310.0f, false);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            // Only layout_info is toggled: it is hidden for the hierarchy view, and shown and
            // focused for the info view, while the container is edge-on.
            if (mAnimation == ANIMATION_SHOW_HIERARCHY) {
                layout_info.setVisibility(View.GONE);
            } else if (mAnimation == ANIMATION_SHOW_INFO) {
                layout_info.setVisibility(View.VISIBLE);
                layout_info.requestFocus();
            }
            layout_container.startAnimation(rotation);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
}
