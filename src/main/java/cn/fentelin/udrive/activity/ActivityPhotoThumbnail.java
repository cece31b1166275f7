/*
 * Shows a four-column grid of photo thumbnails from a remote server and opens a slide viewer when
 * one is tapped. The intent supplies the serialized server and two parcelable lists, and if either
 * list is null or empty the activity finishes. The lists are copied into static fields used by the
 * adapter and the click listener. On a tap they are copied again into Contracts' lists before
 * ActivityPhotoSlide starts at the tapped index. Bitmaps are requested only for visible cells:
 * once after the first layout, and again each time scrolling stops.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterPhotoThumbnail;
import cn.fentelin.udrive.model.ImageShowModel;
import cn.fentelin.udrive.model.PhotoThumbnail;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.util.ArrayList;

public class ActivityPhotoThumbnail extends BaseActivity {
    private static final String TAG = "PHOTO_THUMBNAIL";
    public static final String SERVER_STR = "SERVER_STR";
    public static final String THUMBNAIL_LIST = "THUMBNAIL_LIST";
    public static final String IMAGE_SHOW_MODELS = "IMAGE_SHOW_MODELS";
    /**
     * Number of grid columns, also used to divide the screen width into the cell width.
     */
    private static final int COLUMN_COUNT = 4;
    /**
     * Multiplier for the requested bitmap size, so each cell is decoded at twice its width in both
     * dimensions.
     */
    private static final int BOLDER = 2;
    private AbsServer curServer;

    /**
     * Static, so the contents outlive this instance. initData clears and refills both lists on
     * every create.
     */
    public static ArrayList<PhotoThumbnail> thumbnailList = new ArrayList<>();
    public static ArrayList<ImageShowModel> imageShowModels = new ArrayList<>();

    private AdapterPhotoThumbnail adapterPhotoThumbnail;
    private RecyclerView recyclerView;
    int thumbnail_width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_thumbnail);
        initActionBar();
        initData();
        // Calling finish() inside initData does not end onCreate, so a missing adapter is the
        // signal to skip view setup.
        if (null == adapterPhotoThumbnail) {
            return;
        }
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            View actionbar_layout = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionbar_layout);
            TextView title = actionbar_layout.findViewById(R.id.tv_title);
            title.setText(R.string.image_thumbnails);
            ImageView iv_back = actionbar_layout.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    private void initData() {
        curServer = AbsServer.loadFromString(this, getIntent().getStringExtra(SERVER_STR));
        ArrayList<PhotoThumbnail> thumbnails = getIntent().getParcelableArrayListExtra(THUMBNAIL_LIST);
        ArrayList<ImageShowModel> imageShows = getIntent().getParcelableArrayListExtra(IMAGE_SHOW_MODELS);
        if (null == thumbnails || thumbnails.size() == 0) {
            finish();
            return;
        }
        if (null == imageShows || imageShows.size() == 0){
            finish();
            return;
        }

        //此界面全局数据
        thumbnailList.clear();
        thumbnailList.addAll(thumbnails);
        imageShowModels.clear();
        imageShowModels.addAll(imageShows);

        adapterPhotoThumbnail = new AdapterPhotoThumbnail(this, curServer, thumbnailList) {
        };
        adapterPhotoThumbnail.setOnItemClickListener(new ThumbnailClickListener());
        // For example, a 1080-pixel-wide screen gives 270 per cell, and loadImages then requests
        // 540 by 540.
        thumbnail_width = ScreenUtil.getScreenWidth(this) / COLUMN_COUNT;
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_thumbnail);
        GridLayoutManager layoutManager = new GridLayoutManager(this, COLUMN_COUNT);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapterPhotoThumbnail);
        // Adds 2 dp on every side of every cell, so neighbouring cells sit 4 dp apart and the
        // outer cells sit 2 dp from the list border.
        SpacesItemDecoration decoration = new SpacesItemDecoration(DensityUtil.dip2px(this, 2));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loading waits for the idle state, so flings do not queue requests for cells that
                // only scroll past.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    //停止滑动后，加载图片
                    loadImages();
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        adapterPhotoThumbnail.notifyDataSetChanged();
        // Posted so it runs after the first layout pass, when the visible positions are known.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadImages();
            }
        });
    }

    protected void loadImages() {
        // Either position can be -1 when nothing is laid out. The bounds check in the loop skips
        // such values.
        int firstVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            if (i < 0 || i >= thumbnailList.size()){
                continue;
            }
            PhotoThumbnail photoThumbnail = thumbnailList.get(i);
            int fileType = FileUtil.getFileExtension(photoThumbnail.getPath().getLastName());
            // 只为可生成缩略图的文件类型加载
            if (11 == fileType ||
                    59 == fileType ||
                    58 == fileType ||
                    60 == fileType ||
                    61 == fileType) {
                // Only entries whose extension code is one of the listed values get a request;
                // other files keep whatever the adapter bound.
                RequestImageEntity requestImageEntity = new RequestImageEntity();
                requestImageEntity.server = curServer;
                requestImageEntity.path = photoThumbnail.getPath();
                // The ImageView is found by a tag equal to the request identifier. When no
                // attached view carries that tag, no load is made.
                ImageView imageView = recyclerView.findViewWithTag(requestImageEntity.getIdentifier());
                if (null != imageView) {
                    requestImageEntity.imageView = imageView;
                    requestImageEntity.reqHeight = thumbnail_width * BOLDER;
                    requestImageEntity.reqWidth = thumbnail_width * BOLDER;
                    requestImageEntity.loadingResId = R.drawable.loading_small;
                    ImageLoader.getInstance().bindBitmap(requestImageEntity);
                }
            }
        }
    }

    /**
     * 为每个item的上下左右设置相同的间距
     */
    class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.top = space;
            outRect.bottom = space;
        }
    }

    class ThumbnailClickListener implements AdapterPhotoThumbnail.OnItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Does nothing when either shared list is null or empty.
            if (null == thumbnailList || thumbnailList.size() == 0 || null == imageShowModels || imageShowModels.size() == 0){
                return;
            }
            // The slide viewer receives the lists through Contracts rather than the intent; only
            // the server and the index travel as extras.
            Contracts.thumbnailList.clear();
            Contracts.thumbnailList.addAll(thumbnailList);
            Contracts.imageShowModels.clear();
            Contracts.imageShowModels.addAll(imageShowModels);
            Intent intent = new Intent(ActivityPhotoThumbnail.this, ActivityPhotoSlide.class);
            intent.putExtra("SERVER_STR", curServer.saveToString());
            intent.putExtra("THUMBNAIL_INDEX", position);
            intent.putExtra("SHOULE_SHOW_ICON", false);
            startActivity(intent);
        }
    }
}
