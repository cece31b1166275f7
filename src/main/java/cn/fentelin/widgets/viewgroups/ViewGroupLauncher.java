/*
 * A pager that sizes each child to its own full size and lays the children side by side, one width
 * apart, so scrollX picks the page shown. Touches are intercepted once a horizontal drag passes
 * the touch slop, and dragging then scrolls directly. Lifting the finger snaps with a Scroller to
 * the next, previous or same page. A forward swipe from the last page snaps back to it and calls
 * the launch listener.
 */
package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The guide pager: its children are pages side by side. A swipe turns a page;
 * swiping on from the last page launches (onLaunch).
 */
public class ViewGroupLauncher extends ViewGroup {

    public interface onLaunchListener {
        void onLaunch();
    }

    private static final int FLING_VELOCITY = 600;
    private static final int SNAP_MS = 300;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private float mDownX, mLastX;
    private int mPage;
    private onLaunchListener mListener;

    public ViewGroupLauncher(Context context) {
        this(context, null);
    }

    public ViewGroupLauncher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLaunchListener(onLaunchListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        if (changed) {
            // After a size change the current page is shown again at its new offset; page 2 at
            // width 1080 becomes scrollX 2160.
            scrollTo(mPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // mLastX is set here because, once intercepted, onTouchEvent sees a move without this
            // down and scrolls from this point.
            mDownX = mLastX = ev.getX();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mDownX = mLastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolling stays between the first page and a third of a page past the last, so 3
                // pages of 900 px allow 0 to 2100; a forward swipe from the last page drags into
                // that overshoot.
                int max = Math.max(0, getChildCount() - 1) * getWidth() + getWidth() / 3;
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - x))), 0);
                mLastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give px per second, and a negative x velocity means the finger
                // moved left, toward the next page.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                float moved = mDownX - x;
                // Moving more than a quarter width or flinging faster than 600 px/s turns a page.
                // On a 1000 px screen a slow 260 px drag left goes forward, while a 200 px drag
                // springs back.
                if (moved > getWidth() / 4f || velocity < -FLING_VELOCITY) {
                    nextPage();
                } else if (moved < -getWidth() / 4f || velocity > FLING_VELOCITY) {
                    snapTo(mPage - 1);
                } else {
                    snapTo(mPage);
                }
                break;
        }
        return true;
    }

    private void nextPage() {
        if (mPage < getChildCount() - 1) {
            snapTo(mPage + 1);
            return;
        }
        snapTo(mPage);
        if (mListener != null) {
            mListener.onLaunch();
        }
    }

    private void snapTo(int page) {
        // The page is clamped to the children, so snapping before the first page or past the last
        // stays put; with no children it is 0.
        mPage = Math.max(0, Math.min(page, getChildCount() - 1));
        int dx = mPage * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_MS);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each frame scrolls to the Scroller's position and asks for another frame until the
            // Scroller finishes.
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
