/*
 * Settings screen that shows and clears two caches: the image loader's cached images and a UCloud
 * folder on external storage. refreshContent recomputes both sizes as formatted strings on create
 * and after each clear. Tapping either row or the clear-all button builds a confirmation dialog
 * from the same layout; confirm runs the matching clear, refreshes the sizes and dismisses, while
 * cancel only dismisses. Clear-all also empties a videohistory folder under the app's private
 * files directory. The builder, dialog view and dialog widgets are fields shared by all three
 * dialogs, and each button listener dismisses whatever dialog the field holds when clicked.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.imageloader.DiskLruCache;
import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

import com.githang.statusbar.StatusBarCompat;

import java.io.File;
import java.io.IOException;

public class ActivityClearCache extends BaseActivity implements View.OnClickListener,ViewSettingItemNavigation.OnNavigatedListener {

    private ViewSettingItemNavigation item_cache;
    private ViewSettingItemNavigation setting_item_file_cache;
    private Button btn_clear_all;
    /**
     * Shared by all three dialogs; each tap replaces it with a new builder.
     */
    AlertDialog.Builder builder;
    private View view1;
    private TextView title;
    private TextView iformation;
    private Button btn_cancel;
    private Button btn_comfirm;

    /**
     * Most recently created dialog; the button listeners read this field when clicked, not the
     * dialog they were built with.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_cache);
        // Tints the status bar with the action-bar blue before the action bar is set up.
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.action_bar_blue),false);
        initActionBar();
        initView();
        refreshContent();//刷新内容
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            ((ImageView)view.findViewById(R.id.iv_action)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.settings_clear_cache_title);
        }
    }
    private void initView() {

        item_cache = (ViewSettingItemNavigation) findViewById(R.id.setting_item_image_cache);
        btn_clear_all = (Button) findViewById(R.id.btn_clear_all);
        setting_item_file_cache = (ViewSettingItemNavigation) findViewById(R.id.setting_item_file_cache);
        setting_item_file_cache.setTv_img(false);
        item_cache.setTv_img(false);
        item_cache.setOnNavigatedListener(ActivityClearCache.this);
        setting_item_file_cache.setOnNavigatedListener(ActivityClearCache.this);
        btn_clear_all.setOnClickListener(this);
    }

    /**
     * Both sizes are recomputed on the calling thread each time, so they reflect the caches right
     * after a clear.
     */
    private void refreshContent() {
        //更新uil的缓存内容
        String cacheSize = FileUtil.getSizeFormat(ImageLoader.getInstance().getCachedImageSize());
        item_cache.setContent(cacheSize);
        //更新文件缓存的内容
        String fileCacheSize = FileUtil.getSizeFormat(FileUtil.getFolderSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCloud")));
        setting_item_file_cache.setContent(fileCacheSize);
    }

    @Override
    public void onNavigated(View view) {
        switch (view.getId()) {
            case R.id.setting_item_image_cache:
                builder = new AlertDialog.Builder(this, R.style.customizedDialog);
                // The chained assignment stores the inflated view both in the field and in a final
                // local used for the lookups below.
                final View view1 = this.view1 = View.inflate(this, R.layout.dialog_checkout, null);
                builder.setView(view1);
                builder.setCancelable(true);
                title = (TextView) view1.findViewById(R.id.alert_title);
                iformation = (TextView) view1.findViewById(R.id.alert_information);
                btn_cancel = (Button) view1.findViewById(R.id.btn_cancel);
                btn_comfirm = (Button) view1.findViewById(R.id.btn_comfirm);
                btn_comfirm.setTextColor(getResources().getColor(R.color.toolbar_bg));
                title.setText(R.string.alert_window_tips);
                iformation.setText(R.string.settings_confirm_clear_image_cache);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The cache is cleared before refreshContent so the row shows the size after
                // clearing.
                btn_comfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearImageCaches();
                        refreshContent();
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                dialog.show();
                // Size and gravity are applied after show(), once the dialog window exists; 310 by
                // 234 dp are converted to pixels for this screen's density.
                dialog.getWindow().setLayout(ScreenUtil.dp2px(this, 310), ScreenUtil.dp2px(this, 234));
                dialog.getWindow().setGravity(Gravity.CENTER);
                break;
            case R.id.setting_item_file_cache:
                //执行清理数据
                builder = new AlertDialog.Builder(this, R.style.customizedDialog);
                // Same dialog layout as the image row; only the message text and the confirm
                // action differ.
                final View view2 = this.view1 = View.inflate(this, R.layout.dialog_checkout, null);
                builder.setView(view2);
                builder.setCancelable(true);
                title = (TextView) view2.findViewById(R.id.alert_title);
                iformation = (TextView) view2.findViewById(R.id.alert_information);
                btn_cancel = (Button) view2.findViewById(R.id.btn_cancel);
                btn_comfirm = (Button) view2.findViewById(R.id.btn_comfirm);
                btn_comfirm.setTextColor(getResources().getColor(R.color.toolbar_bg));
                title.setText(R.string.alert_window_tips);
                iformation.setText(R.string.clean_all_files);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                /**
                 * 确认清理数据
                 */
                btn_comfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFileCaches();
                        refreshContent();
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(ScreenUtil.dp2px(this, 310), ScreenUtil.dp2px(this, 234));
                dialog.getWindow().setGravity(Gravity.CENTER);
                break;
        }
    }

    private void clearFileCaches() {
        // Deletes under the same UCloud path that refreshContent measures.
        FileUtil.deleteFolderFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCloud", false);
    }

    /**
     * Empties the videohistory directory under the app's private files dir if it exists, then
     * removes all cached images and returns the image loader's result. An IOException from
     * deleteContents is caught, so the image cache is still cleared after a partial delete.
     */
    private boolean clearAllCaches(){

        File dir = new File(getFilesDir().getPath(),"videohistory");
        // The existence check skips deleteContents when the folder was never created.
        if (dir.exists()) {
            try {
                DiskLruCache.deleteContents(dir);
            } catch (IOException e) {
            }
        }

        return ImageLoader.getInstance().removeAllCachedImages();
    }

    /**
     * Clears only the image loader's cache and returns its success flag.
     */
    private boolean clearImageCaches() {
        return ImageLoader.getInstance().removeAllCachedImages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear_all:
                builder = new AlertDialog.Builder(this, R.style.customizedDialog);
                final View view1 = this.view1 = View.inflate(this, R.layout.dialog_checkout, null);
                builder.setView(view1);
                builder.setCancelable(true);
                title = (TextView) view1.findViewById(R.id.alert_title);
                iformation = (TextView) view1.findViewById(R.id.alert_information);
                btn_cancel = (Button) view1.findViewById(R.id.btn_cancel);
                btn_comfirm = (Button) view1.findViewById(R.id.btn_comfirm);
                btn_comfirm.setTextColor(getResources().getColor(R.color.toolbar_bg));
                title.setText(R.string.alert_window_tips);
                iformation.setText(R.string.settings_confirm_clear_all_caches);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                btn_comfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clear-all covers three stores: videohistory and images through
                        // clearAllCaches, then the UCloud folder, before the sizes are refreshed.
                        clearAllCaches();
                        clearFileCaches();
                        refreshContent();
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(ScreenUtil.dp2px(this, 310), ScreenUtil.dp2px(this, 234));
                dialog.getWindow().setGravity(Gravity.CENTER);
                break;
        }
    }
}
