/*
 * A pull-to-refresh list driven by a four-step state machine (done, pull, release, refreshing) in
 * onTouchEvent. The pull distance is kept in mPull and applied as extra top padding by setPull,
 * and dispatchDraw paints a status text in that gap. Passing mThreshold turns pull into release,
 * and lifting the finger in release starts refreshing: the gap stays open at the threshold and the
 * listener runs until onRefreshComplete resets it. Load-more is separate: the scroll listener
 * fires it once each time the list reaches its end.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.fentelin.udrive.R;

/**
 * A ListView that refreshes when pulled down from its top and asks for more
 * when scrolled to its end. The pull opens a gap above the rows that shows
 * the state; onRefreshComplete closes it.
 */
public class MyAutoRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Pull means the gap is below the threshold, release means it is at or past it, and refreshing
     * holds the gap open while touches are ignored.
     */
    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final int mThreshold; // pull height that starts a refresh
    private final int mBaseTop; // top padding from the layout
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mState = STATE_DONE;
    private int mPull;
    private float mDownY = -1; // -1: no pull tracked
    /**
     * Set once onLoadMore has been called for the current stay at the end, and cleared when the
     * list scrolls away, so each arrival at the end asks only once.
     */
    private boolean mLoadMoreAsked;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;

    /**
     * The list's own scroll listener (load more at the end). A caller that sets
     * its own scroll listener passes the calls on to this one.
     */
    public AbsListView.OnScrollListener myOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With 10 as the first visible row, 5 rows visible and 15 in total, 15 >= 15 means the
            // end is reached; an empty list never counts as at its end.
            boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
            if (!atEnd) {
                mLoadMoreAsked = false;
            } else if (!mLoadMoreAsked && mLoadMoreListener != null) {
                mLoadMoreAsked = true;
                mLoadMoreListener.onLoadMore();
            }
        }
    };

    public MyAutoRefreshListView(Context context) {
        this(context, null);
    }

    public MyAutoRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The threshold is 60dp, which is 120px at density 2.
        mThreshold = (int) (60 * density);
        // The padding is captured once, so each pull adds to the layout's value and a pull of 0
        // restores it.
        mBaseTop = getPaddingTop();
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * density);
        super.setOnScrollListener(myOnScrollListener);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /** Ends a refresh: the gap closes and the list can be pulled again. */
    public void onRefreshComplete() {
        mState = STATE_DONE;
        setPull(0);
    }

    private boolean atTop() {
        // True when row 0 is visible and its top is not above the padding, so the list cannot
        // scroll further up; an empty list counts as at the top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void setPull(int pull) {
        mPull = pull;
        setPadding(getPaddingLeft(), mBaseTop + pull, getPaddingRight(), getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_REFRESHING) {
                    break;
                }
                if (mDownY < 0) { // the down went to a row
                    mDownY = ev.getY();
                }
                // The gap grows at half the finger's speed: a 240px drag gives a pull of 120,
                // which at density 2 reaches the threshold.
                int pull = (int) ((ev.getY() - mDownY) / 2);
                // Once a pull has begun it goes on without atTop, because the growing padding
                // moves the rows down.
                if (pull > 0 && (mState != STATE_DONE || atTop())) {
                    if (mState == STATE_DONE) {
                        cancelListTouch(ev); // no tap or long press on the row under the finger
                    }
                    mState = pull >= mThreshold ? STATE_RELEASE : STATE_PULL;
                    setPull(pull);
                    // Consuming the move keeps the ListView from scrolling its rows while the gap
                    // opens.
                    return true;
                }
                // The finger went back above its start point, so the gap closes and the move falls
                // through to normal scrolling.
                if (mState != STATE_DONE) {
                    mState = STATE_DONE;
                    setPull(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared so the next gesture measures from its own start.
                mDownY = -1;
                if (mState == STATE_RELEASE) {
                    mState = STATE_REFRESHING;
                    // The gap is held at threshold height during the refresh and cannot be
                    // dragged, because moves are skipped while refreshing.
                    setPull(mThreshold);
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh();
                    }
                    return true;
                }
                if (mState == STATE_PULL) {
                    mState = STATE_DONE;
                    setPull(0);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void cancelListTouch(MotionEvent ev) {
        // A copy with its action changed to cancel makes the ListView drop its press; the copy is
        // recycled because it was obtained.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPull <= 0) {
            return;
        }
        int text = mState == STATE_REFRESHING ? R.string.widgets_refreshing
                : mState == STATE_RELEASE ? R.string.widgets_release_to_refresh : R.string.widgets_pull_to_refresh;
        // The text is centred across the width, and its baseline sits at the middle of the gap
        // plus a third of the text size: with a base of 0, a pull of 120 and a size of 28, y is
        // about 69.
        canvas.drawText(getResources().getString(text), getWidth() / 2f,
                mBaseTop + mPull / 2f + mTextPaint.getTextSize() / 3, mTextPaint);
    }
}
