/*
 * A ListView that sends touches through a SwipeMenuHelper and passes each adapter through that
 * helper's wrapper. The setters only store callbacks and interpolators on the helper, which reads
 * them while it builds menus, swipes and animates.
 */
package cn.fentelin.widgets.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A ListView whose rows show a menu when swiped left (see SwipeMenuCreator). */
public class SwipeMenuListView extends ListView {
    private final SwipeMenuHelper mSwipe = new SwipeMenuHelper(this);

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mSwipe.mCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mSwipe.mMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mSwipe.mSwipeListener = listener;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        mSwipe.mOpenInterpolator = interpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        mSwipe.mCloseInterpolator = interpolator;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(mSwipe.wrap(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper looks first, so a swipe or a menu-closing touch is taken from the rows before
        // the list's own interception runs.
        return mSwipe.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int use = mSwipe.onTouchEvent(ev);
        if (use == SwipeMenuHelper.START) { // the list lets go of the row it was about to tap
            // A copy marked as a cancel makes the list drop the press or tap it had begun on the
            // row that is now swiping.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        // The list handles the event itself only when the helper passed on it.
        return use != SwipeMenuHelper.PASS || super.onTouchEvent(ev);
    }
}
