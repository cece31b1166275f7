package cn.fentelin.widgets.swipelistview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The swipe menus of a list (SwipeMenuListView, SwipeMenuAutoRefreshListView):
 * a horizontal swipe slides a row aside to show its menu; a touch elsewhere closes it.
 */
class SwipeMenuHelper {
    /** onTouchEvent results: leave the event to the list, take it, or take it and cancel the list's own touch. */
    static final int PASS = 0;
    static final int TAKE = 1;
    static final int START = 2;

    private final ListView mList;
    private final int mTouchSlop;
    SwipeMenuCreator mCreator;
    OnMenuItemClickListener mMenuItemClickListener;
    OnSwipeListener mSwipeListener;
    Interpolator mOpenInterpolator;
    Interpolator mCloseInterpolator;

    private float mDownX, mDownY;
    private SwipeMenuLayout mTouchRow; // row under the finger
    private SwipeMenuLayout mOpenRow; // row whose menu is open
    private int mStartOffset;
    private boolean mSwiping;
    private boolean mEating; // the gesture only closed a menu

    SwipeMenuHelper(ListView list) {
        mList = list;
        mTouchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
    }

    ListAdapter wrap(ListAdapter adapter) {
        return adapter == null ? null : new SwipeMenuAdapter(adapter, this);
    }

    /** A row is reused for another position: it starts closed. */
    void recycle(SwipeMenuLayout row) {
        row.reset();
        if (row == mOpenRow) {
            mOpenRow = null;
        }
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        if (mMenuItemClickListener != null) {
            mMenuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
        }
        row.close(mCloseInterpolator);
        if (row == mOpenRow) {
            mOpenRow = null;
        }
    }

    /** Returns true when the list should take the gesture from its rows. */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return down(ev);
            case MotionEvent.ACTION_MOVE:
                return mEating || mSwiping || startSwipe(ev);
            default:
                return mEating || mSwiping;
        }
    }

    int onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mEating) {
            mEating = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            return TAKE;
        }
        int result = TAKE;
        if (!mSwiping) {
            if (action != MotionEvent.ACTION_MOVE || !startSwipe(ev)) {
                return PASS;
            }
            result = START;
        }
        mTouchRow.setOffset(mStartOffset + (int) (mDownX - ev.getX()));
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mSwiping = false;
            if (mTouchRow.getOffset() * 2 > mTouchRow.getMenuWidth()) {
                mTouchRow.open(mOpenInterpolator);
                mOpenRow = mTouchRow;
            } else {
                mTouchRow.close(mCloseInterpolator);
                if (mTouchRow == mOpenRow) {
                    mOpenRow = null;
                }
            }
            if (mSwipeListener != null) {
                mSwipeListener.onSwipeEnd(mTouchRow.getPosition());
            }
        }
        return result;
    }

    private boolean down(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        int position = mList.pointToPosition((int) mDownX, (int) mDownY);
        View child = position < 0 ? null : mList.getChildAt(position - mList.getFirstVisiblePosition());
        mTouchRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        // a touch outside the open menu closes it and does nothing else
        mEating = mOpenRow != null && (mOpenRow != mTouchRow || mDownX < mOpenRow.getWidth() - mOpenRow.getOffset());
        if (mEating) {
            mOpenRow.close(mCloseInterpolator);
            mOpenRow = null;
        }
        return mEating;
    }

    private boolean startSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
        if (mTouchRow == null || !mTouchRow.hasMenu() || dx < mTouchSlop || dx < dy * 2) {
            return false;
        }
        mSwiping = true;
        mDownX = ev.getX();
        mStartOffset = mTouchRow.getOffset();
        mTouchRow.setPressed(false);
        mList.requestDisallowInterceptTouchEvent(true);
        if (mSwipeListener != null) {
            mSwipeListener.onSwipeStart(mTouchRow.getPosition());
        }
        return true;
    }
}
