/*
 * Shows a swipeable image viewer built from three DynamicImageView pages laid at -width, 0 and
 * +width, where the view's scrollX decides which page is visible. setData copies the thumbnails
 * and clamps the start index, then loadImages asks the shared ImageLoader for the current, next
 * and previous images. A drag moves scrollX up to one page either way. On release, a fling or a
 * drag past one third starts a 200 ms Scroller animation, and scroll_flag records which kind it
 * is. When computeScroll sees the animation end, it rotates the three views, steps curPosition,
 * loads the newly exposed neighbour, resets scrollX to 0 and notifies the OnItemChangeListener.
 */
package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Scroller;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.ImageShowModel;
import cn.fentelin.udrive.model.PhotoThumbnail;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.widgets.controls.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class ViewImageDisplay extends FrameLayout {
    private static final String IMAGE_INFO_FORMAT = "[%d/%d] %s";
    private static final String TAG = "VG_IMAGE_DISPLAY";
    /**
     * The three pages. These fields are swapped after each completed swipe, so each field names a
     * role (left, shown, right) rather than a fixed child view.
     */
    private DynamicImageView rl_previous, rl_current, rl_next;
    private ImageLoader imageLoader;
    private List<PhotoThumbnail> thumbnailList = new ArrayList<>();
    /**
     * Per-item file names and times, read by loadImage at the same index as thumbnailList. It must
     * hold at least as many entries, so set it with setImageShowModels before setData.
     */
    private ArrayList<ImageShowModel> imageShowModels = new ArrayList<>();
    private AbsServer curServer;
    /**
     * Logical index that each completed swipe increments or decrements without bounds. Reads pass
     * it through adjustIndex to wrap it into the list.
     */
    private int curPosition = 0;
    private int imageViewHeight;
    private int imageViewWidth;

    // 用于实现Scroller滑动效果
    private Scroller scroller;
    /**
     * Records which settle animation is running, so computeScroll knows what to do once the
     * Scroller finishes.
     */
    private int scroll_flag = -1;
    private static final int SCROLL_IDLE = -1;
    private static final int SCROLL_PREVIOUS = 0;
    private static final int SCROLL_BACK = 1;
    private static final int SCROLL_NEXT = 2;

    /**
     * Fling threshold in pixels per second, compared with the VelocityTracker reading computed in
     * 1000 ms units.
     */
    private static final int SCROLL_VELOCITY = 600;
    private VelocityTracker velocityTracker;

    private MotionEvent mDownEvent;
    private MotionEvent mUpEvent;
    /**
     * scrollX captured at ACTION_DOWN, so a drag adds the finger offset to wherever the previous
     * gesture left the view.
     */
    int initScrollValue;

    /**
     * A tap posts this message after DOUBLE_TAP_TIMEOUT milliseconds. CLICK_DISTANCE is the pixel
     * radius the finger may move and still count as a tap.
     */
    private static final int SINGLE_TAP_MSG = 9999;
    private static final int CLICK_DISTANCE = 20;
    private final int DOUBLE_TAP_TIMEOUT = 200; // 双击第一次 up and
    // down 的时间间隔.

    private Handler mHandler = new Handler() {
        // Runs performClick on the UI thread when a delayed tap message comes due.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SINGLE_TAP_MSG:
                    performClick();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    public ViewImageDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ViewImageDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewImageDisplay(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);

        imageLoader = ImageLoader.getInstance();

        rl_previous = new DynamicImageView(getContext());
        rl_current = new DynamicImageView(getContext());
        rl_next = new DynamicImageView(getContext());

        rl_previous.setBackgroundColor(getResources().getColor(R.color.black));
        rl_current.setBackgroundColor(getResources().getColor(R.color.black));
        rl_next.setBackgroundColor(getResources().getColor(R.color.black));

        addView(rl_previous);
        addView(rl_current);
        addView(rl_next);

        // Display size in pixels, read once. loadImage requests bitmaps at twice these values.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        imageViewWidth = display.getWidth();
        imageViewHeight = display.getHeight();
    }

    public void setData(AbsServer server, List<PhotoThumbnail> list, int position) {
        curServer = server;
        if (list != null) {
            thumbnailList.clear();
            thumbnailList.addAll(list);
        }
        // Clamps the start index into the list, e.g. position 7 with 5 items becomes 4 and -2
        // becomes 0. An empty list returns before anything is loaded.
        curPosition = getValueBetweenSection(position, 0, thumbnailList.size() - 1);
        if (thumbnailList.isEmpty()) {
            return;
        }
        loadImages();
    }

    /**
     * Copies into the existing list, so later changes to the caller's list are not seen here.
     */
    public void setImageShowModels(List<ImageShowModel> list) {
        this.imageShowModels.clear();
        this.imageShowModels.addAll(list);
    }

    public int getCount() {
        return thumbnailList != null ? thumbnailList.size() : 0;
    }

    private void loadImages() {
        // The current image is requested before its neighbours. scrolledToCurScreen then reports
        // change 0 for the start index.
        loadImage(2); // 加载当前图片.

        loadImage(3); // 下一页
        loadImage(1); // 上一页

        scrolledToCurScreen();
    }

    /**
     * count 1, 2 and 3 select the previous, current and next page, with indices curPosition-1,
     * curPosition and curPosition+1, each wrapped by adjustIndex. Any other count loads nothing.
     */
    private void loadImage(int count) {
        int size = thumbnailList.size();

        int newPosition;
        DynamicImageView imageView = null;
        switch (count) {
            case 1:
                newPosition = adjustIndex(curPosition - 1);
                imageView = rl_previous;
                break;

            case 2:
                newPosition = adjustIndex(curPosition);
                imageView = rl_current;
                break;

            case 3:
                newPosition = adjustIndex(curPosition + 1);
                imageView = rl_next;
                break;

            default:
                newPosition = 0;
                break;
        }

        if (imageView != null) {
            RequestImageEntity entity = new RequestImageEntity();
            // The placeholder comes from the lower-cased extension including its dot, e.g.
            // IMG_01.PNG gives .png. A name without a dot gives an empty string and falls through
            // to the jpg placeholder.
            String name = thumbnailList.get(newPosition).getPath().getLastName();
            int dotIndex = name.lastIndexOf('.');
            name = dotIndex >= 0 ? name.substring(dotIndex).toLowerCase() : "";
            if (name.equals(".gif")) {
                entity.loadingResId = R.drawable.gif;
            } else if (name.equals(".png")) {
                entity.loadingResId = R.drawable.png;
            } else {
                entity.loadingResId = R.drawable.jpg;
            }
            entity.fileName = imageShowModels.get(newPosition).getFileName();
            entity.fileTime = imageShowModels.get(newPosition).getFileTime();
            entity.imageView = imageView;
            entity.server = curServer;
            entity.path = thumbnailList.get(newPosition).getPath();
            // Bitmaps are requested at twice the display size.
            entity.reqHeight = imageViewHeight * 2;
            entity.reqWidth = imageViewWidth * 2;
            entity.errorResId = R.drawable.ic_failed;
            // Only onStart acts: it starts display on the DynamicImageView captured in this
            // entity.
            entity.callback = new RequestImageEntity.RequestCallback() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onStart() {
                    ((DynamicImageView) entity.imageView).startDisplay();
                }

                @Override
                public void onFailed() {

                }
            };
            imageLoader.bindBitmap(entity);
        }
    }

    public int getCurPosition() {
        return adjustIndex(curPosition);
    }

    /**
     * Wraps any index into 0..size-1. Negative values add size until they are non-negative, others
     * take the remainder, e.g. with 5 items -1 gives 4 and 6 gives 1. The list must be non-empty.
     */
    private int adjustIndex(int index) {
        if (index < 0) {
            Log.e(TAG, "adjustIndex: " + index + "||" + thumbnailList.size());
            index = adjustIndex(index + thumbnailList.size());
        } else {
            index = index % thumbnailList.size();
        }
        return index;
    }

    /**
     * Scroll range is one page each way: -width shows the previous page and +width the next.
     */
    private int getMinScrollX() {
        return -getWidth();
    }

    private int getMaxScrollX() {
        return getWidth();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) { // 刚开始滚动时返回true , 滚动结束时返回 false
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else {
            // 当 computeScrollOffset() 方法返回 false时 , 执行一些需要在滚动全部结束之后的操作.
            switch (scroll_flag) {
                // Once the animation ends, the recorded kind decides whether pages rotate.
                // SCROLL_BACK only notifies the listener.
                case SCROLL_BACK:
                    scrolledToCurScreen();
                    break;
                case SCROLL_NEXT:
                    scrolledToNextScreen();
                    break;
                case SCROLL_PREVIOUS:
                    scrolledToPreviousScreen();
                    break;
            }
            // Reset so that later computeScroll calls made during redraws do not repeat the
            // rotation.
            scroll_flag = SCROLL_IDLE;
            return;
        }
    }

    /**
     * Runs after the animation reaches -width. It rotates the pages, snaps scrollX to 0 so the new
     * current page (now laid at 0) stays in view, and reports change -1 with the wrapped index.
     */
    private void scrolledToPreviousScreen() {
        changeViewPositionAfterScrollToPrevious();
        setScrollX(0);
        int index = adjustIndex(curPosition);
        if (changeListener != null) {
            changeListener.onItemChange(-1, index);
        }
    }

    private void scrolledToCurScreen() {
        int index = adjustIndex(curPosition);
        if (changeListener != null) {
            changeListener.onItemChange(0, index);
        }
    }

    /**
     * Runs after the animation reaches +width, with the same rotate, reset to 0 and notify steps,
     * reporting change 1.
     */
    private void scrolledToNextScreen() {
        changeViewPositionAfterScrollToNext();
        setScrollX(0);
        int index = adjustIndex(curPosition);
        if (changeListener != null) {
            changeListener.onItemChange(1, index);
        }
    }

    /**
     * Lays the old left page at the centre, the old centre on the right and the old right page at
     * the far left. It then renames the fields to match, decrements curPosition and loads the new
     * left neighbour into the recycled page.
     */
    private void changeViewPositionAfterScrollToPrevious() {
        rl_previous.layout(0, 0, getWidth(), getHeight());
        rl_current.layout(getWidth(), 0, getWidth() * 2, getHeight());
        rl_next.layout(-getWidth(), 0, 0, getHeight());

        DynamicImageView temp = rl_previous;
        DynamicImageView oldCurrent = rl_current;
        rl_current = temp;
        rl_previous = rl_next;
        rl_next = oldCurrent;
        curPosition--;

        loadImage(1);
    }

    /**
     * Mirrors the previous case: the old right page becomes the centre, the old centre moves left,
     * and the old left page is reused as the new right page, which then loads curPosition+1.
     */
    private void changeViewPositionAfterScrollToNext() {
        rl_previous.layout(getWidth(), 0, getWidth() * 2, getHeight());
        rl_current.layout(-getWidth(), 0, 0, getHeight());
        rl_next.layout(0, 0, getWidth(), getHeight());

        // Net effect of the assignments: previous takes the old current, current the old next, and
        // next the old previous.
        DynamicImageView temp = rl_previous;
        rl_previous = rl_current;
        rl_current = temp;
        rl_current = rl_next;
        rl_next = temp;
        curPosition++;

        loadImage(3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false with no items, so the touch is not consumed. adjustIndex below needs a
        // non-empty list.
        if (thumbnailList.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        int index = adjustIndex(curPosition);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left (toward the next page), measured in raw
                // screen coordinates from the down event.
                int scrollValue = (int) (-(event.getRawX() - mDownEvent.getRawX()));
                // Drags past the first or last item are swallowed, so swiping does not wrap even
                // though indices do.
                if ((index == 0 && scrollValue < 0) || (index == thumbnailList.size() - 1 && scrollValue > 0)) {
                    return true;
                } else {
                    int dx = scrollValue + initScrollValue;
                    // Clamped to one page each way, e.g. with width 1080, a 1500 px drag to the
                    // right gives -1080.
                    dx = getValueBetweenSection(dx, getMinScrollX(), getMaxScrollX());
                    scrollTo(dx, 0);
                    return true;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 处理速度
                mUpEvent = MotionEvent.obtain(event);

                // Velocity in pixels per second; positive means the finger moved right.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getXVelocity();
                // A fling right faster than 600 px/s goes back unless on the first item, and a
                // fling left goes forward unless on the last. Otherwise the position decides, and
                // the release is also tested as a tap.
                if (velocity > SCROLL_VELOCITY && index != 0) {
                    scrollToPreviousScreen();
                } else if (velocity < -SCROLL_VELOCITY && index != thumbnailList.size() - 1) {
                    scrollToNextScreen();
                } else {
                    scrollToScreen();
                    isConsideredSingleTap(mDownEvent, mUpEvent);
                }

                // clear velocity Tracker
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Keeps a copy because the framework reuses the event object. Drag offsets and the
                // tap test measure from it.
                mDownEvent = MotionEvent.obtain(event);
                initScrollValue = getScrollX();
                break;
        }
        return true;
    }

    /**
     * Compares squared distances, so no square root is needed. Moving 12 px right and 15 px down
     * gives 369 < 400, which posts a delayed click.
     */
    private void isConsideredSingleTap(MotionEvent e1, MotionEvent e2) {
        int deltaX = (int) e1.getX() - (int) e2.getX();
        int deltaY = (int) e1.getY() - (int) e2.getY();
        int distance = (deltaX * deltaX) + (deltaY * deltaY);
        if (distance < CLICK_DISTANCE * CLICK_DISTANCE) {
            mHandler.sendEmptyMessageDelayed(SINGLE_TAP_MSG, DOUBLE_TAP_TIMEOUT);
        }
    }

    /**
     * Snaps by how far the drag got: beyond one third of the width either way changes page. With
     * width 900, scrollX -350 passes -300 and goes to the previous page.
     */
    private void scrollToScreen() {
        int scroll = getScrollX();
        if (scroll < -getWidth() / 3) {
            scrollToPreviousScreen();
        } else if (scroll > getWidth() / 3) {
            scrollToNextScreen();
        } else {
            scrollToCurScreen();
        }
    }

    /**
     * Animates from the current scrollX to -width over 200 ms. computeScroll rotates the pages
     * when the animation ends.
     */
    public void scrollToPreviousScreen() {
        int scroll = getScrollX();
        scroll_flag = SCROLL_PREVIOUS;
        int delta = getMinScrollX() - scroll;
        scroller.startScroll(scroll, 0, delta, 0, 200);
        invalidate();
    }

    /**
     * Animates back to 0 over 200 ms and only reports change 0 at the end.
     */
    public void scrollToCurScreen() {
        int scroll = getScrollX();
        scroll_flag = SCROLL_BACK;
        int delta = 0 - scroll;
        scroller.startScroll(scroll, 0, delta, 0, 200);
        invalidate();
    }

    /**
     * Animates to +width over 200 ms. The rotation to the next item happens in computeScroll.
     */
    public void scrollToNextScreen() {
        scroll_flag = SCROLL_NEXT;
        int maxScrollX = getMaxScrollX();
        int delta = maxScrollX - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, 200);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Fixed slots: previous at -width..0, current at 0..width and next at width..2*width, so
        // scrollX 0 shows the current page.
        int left = 0;
        int right = 0;
        left += -getWidth();
        rl_previous.layout(left, 0, left + getWidth(), 0 + getHeight());
        left += getWidth();
        right += left + getWidth();
        rl_current.layout(left, 0, right, 0 + getHeight());
        left += getWidth();
        right += getWidth();
        rl_next.layout(left, 0, right, 0 + getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Each child is measured to exactly this view's width and height as returned by
            // getWidth and getHeight.
            int childWidth = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int childHeight = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
            child.measure(childWidth, childHeight);
        }
    }


    public interface OnItemChangeListener {
        /**
         * change is -1, 0 or 1 for previous, settle back or next. position is the wrapped current
         * index.
         */
        void onItemChange(int change, int position);
    }

    private OnItemChangeListener changeListener;

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Clamps value into min..max, e.g. (1500, -1080, 1080) gives 1080.
     */
    private int getValueBetweenSection(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
