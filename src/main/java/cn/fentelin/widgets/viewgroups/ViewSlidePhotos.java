/*
 * Shows a photo browser that swipes horizontally through a list of thumbnails, using three
 * side-by-side pages for the previous, current and next photo. Touch drags scroll the view, and on
 * release a fling or a snap to the nearest page is animated with a Scroller. When the animation
 * ends on an outer page, computeScroll shifts curPosition by one, reloads the three pages through
 * ImageLoader and jumps back to the middle page without animation. The view therefore always rests
 * on the middle page, and only curPosition records which photo is shown.
 */
package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.PhotoThumbnail;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.util.ArrayList;
import java.util.List;

public class ViewSlidePhotos extends RelativeLayout {
    /**
     * Index one is the previous photo, two the current photo and three the next, matching the
     * child order given to addView.
     */
    private ImageView iv_one, iv_two, iv_three;
    private View rl_one, rl_two, rl_three;
    private TextView tv_one, tv_two, tv_three;
    private ImageLoader imageLoader;
    private List<PhotoThumbnail> thumbnailList = new ArrayList<>();
    private AbsServer curServer;
    /**
     * Index into thumbnailList of the photo on the middle page; it moves by at most one after each
     * swipe.
     */
    private int curPosition = 0;
    private int imageViewHeight;
    private int imageViewWidth;
    private Scroller scroller;
    /**
     * Number of pages laid out side by side, which sets the maximum scroll of two page widths.
     */
    private static final int SCREEN_COUNT = 3;

    /**
     * Measured in pixels per second, because the velocity is computed with a 1000 ms unit on
     * release.
     */
    public static final int SCROLL_VELOCITY = 600;
    private VelocityTracker velocityTracker;

    /**
     * Last x seen during the drag, so each move scrolls by the step since the previous event only.
     */
    float startX;
    float originX;
    float originY;
    /**
     * A release counts as a click only if it lands under 30 px from the down point on both axes
     * and under 500 ms after it.
     */
    private static final int CLICK_DISTANCE = 30;
    private static final int CLICK_INTERVAL = 500;
    long downTime = 0;


    public ViewSlidePhotos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ViewSlidePhotos(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewSlidePhotos(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);

        rl_one = LayoutInflater.from(context).inflate(R.layout.view_photo, this, false);
        rl_two = LayoutInflater.from(context).inflate(R.layout.view_photo, this, false);
        rl_three = LayoutInflater.from(context).inflate(R.layout.view_photo, this, false);

        iv_one = (ImageView) rl_one.findViewById(R.id.iv_photo);
        iv_one.setImageResource(R.drawable.backup_image);

        iv_two = (ImageView) rl_two.findViewById(R.id.iv_photo);
        iv_two.setImageResource(R.drawable.backup_image);

        iv_three = (ImageView) rl_three.findViewById(R.id.iv_photo);
        iv_three.setImageResource(R.drawable.backup_image);

        tv_one = (TextView) rl_one.findViewById(R.id.tv_info);
        tv_two = (TextView) rl_two.findViewById(R.id.tv_info);
        tv_three = (TextView) rl_three.findViewById(R.id.tv_info);

        addView(rl_one);
        addView(rl_two);
        addView(rl_three);

        // The full display size is passed to the loader as the requested bitmap size, whatever
        // size the view itself has.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        imageViewWidth = display.getWidth();
        imageViewHeight = display.getHeight();

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * A null list keeps the old list, and an out-of-range position keeps the old curPosition; the
     * pages are reloaded in every case.
     */
    public void setData(AbsServer server, List<PhotoThumbnail> list, int position) {
        curServer = server;
        if (list != null) {
            thumbnailList.clear();
            thumbnailList.addAll(list);
        }
        if (position >= 0 && position < thumbnailList.size()) {
            curPosition = position;
        }
        loadImages();
    }

    private int getMinScrollX() {
        return 0;
    }

    private int getMaxScrollX() {
        return this.getWidth() * (SCREEN_COUNT - 1);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) { // 刚开始滚动时返回true , 滚动结束时返回 false
            // Moves the view to each animated step and redraws so that this method runs again
            // until the Scroller finishes.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else if (velocityTracker == null && getWidth() > 0 && getScrollX() != getWidth()) {
            // 停在前后一屏时，以该图片为当前图片，回到中间一屏
            int position = curPosition + getScrollX() / getWidth() - 1;
            // With width 1000, a rest at scrollX 0 gives curPosition - 1 and a rest at 2000 gives
            // curPosition + 1; an index past either end leaves the photo unchanged.
            if (position >= 0 && position < thumbnailList.size()) {
                curPosition = position;
                loadImages();
            }
            // Recentres even when the index was out of range, so the view can't stay on an empty
            // outer page.
            scrollTo(getWidth(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker exists only between a touch and its release, and computeScroll uses its
        // absence to know no drag is in progress.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getX() - startX);

                // Clamps the step so that scrollX stays between 0 and two widths; for example, at
                // scrollX 100 a 300 px drag to the right is cut to 100.
                if (getScrollX() - dx < getMinScrollX()) {
                    dx = getScrollX() - getMinScrollX();
                }
                if (getScrollX() - dx > getMaxScrollX()) {
                    dx = getScrollX() - getMaxScrollX();
                }

                scrollBy(-dx, 0);
                startX = event.getX();
                break;

            case MotionEvent.ACTION_DOWN:
                startX = event.getX();

                originX = event.getX();
                originY = event.getY();
                downTime = System.currentTimeMillis();

                break;

            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getXVelocity();
                // A positive x velocity means the finger moved right, which reveals the page on
                // the left, so it goes back one photo.
                if (velocity > SCROLL_VELOCITY) {
                    scrollToPreviousScreen();
                } else if (velocity < -SCROLL_VELOCITY) {
                    scrollToNextScreen();
                } else {
                    scrollToScreen();
                }

                // clear velocity Tracker
                if (velocityTracker != null) {
                    // Setting the tracker to null lets computeScroll recentre once the release
                    // animation ends.
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                long now = System.currentTimeMillis();
                // A click is checked after the snap animation starts, so a tap also snaps any
                // small drag back.
                if ((now - downTime) < CLICK_INTERVAL
                        && Math.abs(event.getX() - originX) < CLICK_DISTANCE
                        && Math.abs(event.getY() - originY) < CLICK_DISTANCE) {
                    performClick();
                }
                break;
        }
        // Consumes every event so that the later moves and the release of a gesture reach this
        // view.
        return true;
    }

    private void scrollToScreen() {
        // Rounds to the nearest page: with width 1000, scrollX 1400 gives page 1 and 1600 gives
        // page 2. The duration in ms equals the distance in pixels.
        int destination = (getScrollX() + getWidth() / 2) / getWidth();
        int change = destination * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, change, 0, Math.abs(change));
        invalidate();
    }

    private void scrollToPreviousScreen() {
        // Rounds down to the page start: with width 1000, scrollX 1300 goes to 1000 and 800 goes
        // to 0.
        int destination = getScrollX() / getWidth();
        destination = destination * getWidth();
        if (destination < 0) {
            int change = getMinScrollX() - getScrollX();
            scroller.startScroll(getScrollX(), 0, change, 0, Math.abs(change));
        } else {
            int change = destination - getScrollX();
            scroller.startScroll(getScrollX(), 0, change, 0, Math.abs(change));
        }
        invalidate();
    }

    private void scrollToNextScreen() {
        // Rounds up to the next page start and caps it at the last page: 800 goes to 1000, and
        // 1300 goes to 2000.
        int destination = (getScrollX() / getWidth() + 1) * getWidth();
        if (destination > getMaxScrollX()) {
            int change = getMaxScrollX() - getScrollX();
            scroller.startScroll(getScrollX(), 0, change, 0, Math.abs(change));
        } else {
            int change = destination - getScrollX();
            scroller.startScroll(getScrollX(), 0, change, 0, Math.abs(change));
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        int right;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // A GONE child is not laid out but still takes up its page slot, so the other pages
            // keep their offsets.
            if (child.getVisibility() != GONE) {
                right = left + this.getWidth();
                child.layout(left, 0, right, 0 + getHeight());
            }
            left += this.getWidth();
        }
        // Each layout pass puts the view back on the middle page.
        scrollTo(getWidth(), 0);
    }

    private void loadImages() {
        // Binds the current photo to the middle page; the loader shows the loading drawable until
        // the bitmap arrives.
        if (curPosition >= 0 && curPosition <= thumbnailList.size() - 1) {
            tv_two.setText(thumbnailList.get(curPosition).getPath().getLastName());

            RequestImageEntity entity = new RequestImageEntity();
            entity.imageView = iv_two;
            entity.server = curServer;
            entity.path = thumbnailList.get(curPosition).getPath();
            entity.reqHeight = imageViewHeight;
            entity.reqWidth = imageViewWidth;
            entity.loadingResId = R.drawable.list_file_photo;
            imageLoader.bindBitmap(entity);
        }

        // The previous page is filled only when an earlier photo exists.
        if (curPosition > 0) {
            tv_one.setText(thumbnailList.get(curPosition - 1).getPath().getLastName());

            RequestImageEntity entity = new RequestImageEntity();
            entity.imageView = iv_one;
            entity.server = curServer;
            entity.path = thumbnailList.get(curPosition - 1).getPath();
            entity.reqHeight = imageViewHeight;
            entity.reqWidth = imageViewWidth;
            entity.loadingResId = R.drawable.list_file_photo;
            imageLoader.bindBitmap(entity);
        }

        // The next page is filled only when a later photo exists.
        if (curPosition < thumbnailList.size() - 1) {
            tv_three.setText(thumbnailList.get(curPosition + 1).getPath().getLastName());

            RequestImageEntity entity = new RequestImageEntity();
            entity.imageView = iv_three;
            entity.server = curServer;
            entity.path = thumbnailList.get(curPosition + 1).getPath();
            entity.reqHeight = imageViewHeight;
            entity.reqWidth = imageViewWidth;
            entity.loadingResId = R.drawable.list_file_photo;
            imageLoader.bindBitmap(entity);
        }

    }
}
