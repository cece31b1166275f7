/*
 * Offers four kinds of upload for a server folder, starts the matching picker screen, then closes
 * itself. Each choice maps to a screen class and a mode number; openUpload copies the folder's
 * namepath and idpath extras from the incoming intent unchanged and adds the mode. Images and
 * videos have their own screens, while audio and documents share ActivityUploadMedia and differ
 * only by mode.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/**
 * The upload entry of a server folder: choose what to upload (images, videos, audio or documents)
 * and go on to the screen that picks them, with the folder ("namepath", "idpath") and the media "mode".
 */
public class ActivityUploadServer extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ActivityUploadServer";
    // FileUtil.getMediaData modes
    public static final int MODE_IMAGE = 1;
    public static final int MODE_AUDIO = 2;
    public static final int MODE_VIDEO = 3;
    public static final int MODE_DOC = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_server);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            ((TextView) customView.findViewById(R.id.tv_title)).setText(R.string.upload_choose_type);
            // The back arrow shares onClick: its id matches no case, so a tap on it only reaches
            // finish().
            customView.findViewById(R.id.iv_action).setOnClickListener(this);
        }
        findViewById(R.id.tv_upload_images).setOnClickListener(this);
        findViewById(R.id.tv_upload_videos).setOnClickListener(this);
        findViewById(R.id.tv_upload_audios).setOnClickListener(this);
        findViewById(R.id.tv_upload_docs).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upload_images:
                openUpload(ActivityUploadImages.class, MODE_IMAGE);
                break;
            case R.id.tv_upload_videos:
                openUpload(ActivityUploadVideos.class, MODE_VIDEO);
                break;
            case R.id.tv_upload_audios:
                openUpload(ActivityUploadMedia.class, MODE_AUDIO);
                break;
            case R.id.tv_upload_docs:
                openUpload(ActivityUploadMedia.class, MODE_DOC);
                break;
        }
        // Runs for every click, after startActivity for the four choices, so this chooser does not
        // stay behind the picker when the user goes back.
        finish();
    }

    private void openUpload(Class<?> screen, int mode) {
        Log.i(TAG, "openUpload: " + screen.getSimpleName() + " mode " + mode);
        Intent intent = new Intent(this, screen);
        // Missing extras pass through as null; nothing here checks them.
        intent.putExtra("namepath", getIntent().getStringExtra("namepath"));
        intent.putExtra("idpath", getIntent().getStringExtra("idpath"));
        intent.putExtra("mode", mode);
        startActivity(intent);
    }
}
