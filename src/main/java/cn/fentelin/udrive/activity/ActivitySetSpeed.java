/*
 * Shows and edits the upload and download speed limits. The two setting rows are filled from
 * Configurations. Tapping a row opens a number dialog prefilled with the current value, and its
 * confirm callback hands the text to saveSpeed. saveSpeed stores the limit, asks TaskUtil to apply
 * limits for that direction, then redraws both rows from Configurations.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

/**
 * 传输限速: upload and download limits in KB/s (0 = unlimited), applied to the running tasks.
 */
public class ActivitySetSpeed extends BaseActivity implements ViewSettingItemNavigation.OnNavigatedListener {

    private static final String TAG = "ActivitySetSpeed";

    private ViewSettingItemNavigation item_upload_speed;
    private ViewSettingItemNavigation item_download_speed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_speed);
        initActionBar();
        initView();
        // Must follow initView, because it writes into the rows that initView looks up.
        refreshContent();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            view.findViewById(R.id.iv_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.settings_speed_title);
        }
    }

    private void initView() {
        item_upload_speed = findViewById(R.id.setting_item_upload_speed);
        item_download_speed = findViewById(R.id.setting_item_download_speed);
        item_upload_speed.setOnNavigatedListener(this);
        item_download_speed.setOnNavigatedListener(this);
    }

    private void refreshContent() {
        // Both rows are read back from Configurations rather than from the dialog, so they show
        // what was stored.
        item_upload_speed.setContent(speedText(Configurations.getUploadSpeedShow(this)));
        item_download_speed.setContent(speedText(Configurations.getDownloadSpeedShow(this)));
    }

    private String speedText(float speed) {
        // A limit above 0 is cast to long and formatted by FileUtil, so 512.0 becomes 512. Zero or
        // less shows the unlimited label.
        return speed > 0 ? FileUtil.getSpeedFormat((long) speed) : getString(R.string.settings_speed_unlimited);
    }

    @Override
    public void onNavigated(View view) {
        // The two rows open the same dialog and differ only in direction code, title and the value
        // read from Configurations.
        switch (view.getId()) {
            case R.id.setting_item_upload_speed:
                showSpeedDialog(0, R.string.settings_upload_speed, Configurations.getUploadSpeedShow(this));
                break;
            case R.id.setting_item_download_speed:
                showSpeedDialog(1, R.string.settings_download_speed, Configurations.getDownloadSpeedShow(this));
                break;
        }
    }

    // transType: 0 upload, 1 download, as TaskUtil counts them
    private void showSpeedDialog(final int transType, int title, float speed) {
        // The float limit is cut to an int for the edit box, so 512.9 appears as "512".
        new DialogEditText.Builder(this, R.style.customizedEditTextDialog)
                .setTitle(title)
                .showSubTitle(R.string.settings_speed_hint)
                .setContentText(String.valueOf((int) speed))
                .setConfirmCallback(new DialogEditText.ConfirmCallback() {
                    @Override
                    public void confirm(CharSequence text) {
                        saveSpeed(transType, text);
                    }
                }).show();
    }

    private void saveSpeed(int transType, CharSequence text) {
        int speed;
        try {
            // An empty box means 0, which is unlimited. Otherwise spaces are trimmed, so " 256 "
            // parses to 256, while "abc" or a number past int range throws.
            speed = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text.toString().trim());
        } catch (NumberFormatException e) {
            // On bad input nothing is stored and no task is touched; the user only sees the toast.
            Log.e(TAG, "saveSpeed: " + text);
            ToastUtils.showIsShort(getString(R.string.settings_speed_invalid));
            return;
        }
        // Any code other than 0 is treated as download, which matches the 1 passed by onNavigated.
        if (transType == 0) {
            Configurations.setUploadSpeed(speed, this);
        } else {
            Configurations.setDownloadSpeed(speed, this);
        }
        // Comes after the Configurations write, so the new value is in place when TaskUtil is told
        // to apply limits for this direction.
        TaskUtil.getInstance().setTasksSpeedLimited(transType, this);
        refreshContent();
    }
}
