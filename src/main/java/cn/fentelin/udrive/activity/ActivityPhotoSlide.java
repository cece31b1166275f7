/*
 * Shows the images of the shared Contracts lists full screen, starting at the index passed in the
 * intent, with an optional strip of thumbnails below. The server is rebuilt from the intent's
 * SERVER_STR and given to both views; the display view reports page changes to onItemChange, which
 * updates the title and, when the page really moved, re-centres the strip.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.widgets.viewgroups.ViewImageDisplay;
import cn.fentelin.widgets.viewgroups.ViewSlidePhotos;

/**
 * 图片浏览：左右滑动查看 Contracts.thumbnailList 中的图片，标题显示 [序号/总数] 文件名；
 * SHOULE_SHOW_ICON 为 true 时在底部显示缩略图条
 */
public class ActivityPhotoSlide extends BaseActivity implements ViewImageDisplay.OnItemChangeListener {
    private static final String TAG = "ActivityPhotoSlide";
    /**
     * Fills to e.g. [3/10] name.jpg for position 2 of 10; positions are 0-based, hence the +1 in
     * onItemChange.
     */
    private static final String IMAGE_INFO_FORMAT = "[%d/%d] %s";

    private AbsServer server;
    private ViewImageDisplay vg_image_display;
    private ViewSlidePhotos vg_slide_photos;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_slide);
        initActionBar();

        server = AbsServer.loadFromString(this, getIntent().getStringExtra("SERVER_STR"));
        int index = getIntent().getIntExtra("THUMBNAIL_INDEX", 0);
        vg_image_display = findViewById(R.id.vg_image_display);
        vg_image_display.setOnItemChangeListener(this);
        // onItemChange takes file names from this same list by the display's position.
        vg_image_display.setImageShowModels(Contracts.imageShowModels);
        vg_image_display.setData(server, Contracts.thumbnailList, index);

        if (getIntent().getBooleanExtra("SHOULE_SHOW_ICON", false)) {
            vg_slide_photos = findViewById(R.id.vg_slide_photos);
            vg_slide_photos.setVisibility(View.VISIBLE);
            vg_slide_photos.setData(server, Contracts.thumbnailList, index);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            tv_title = customView.findViewById(R.id.tv_title);
            customView.findViewById(R.id.iv_action).setOnClickListener(v -> finish());
        }
    }

    @Override
    public void onItemChange(int change, int position) {
        if (tv_title != null) {
            tv_title.setText(String.format(IMAGE_INFO_FORMAT, position + 1, vg_image_display.getCount(),
                    Contracts.imageShowModels.get(position).getFileName()));
        }
        // vg_slide_photos stays null unless the strip was shown; a change of 0 only refreshes the
        // title.
        if (vg_slide_photos != null && change != 0) {
            vg_slide_photos.setData(server, Contracts.thumbnailList, position);
        }
    }
}
