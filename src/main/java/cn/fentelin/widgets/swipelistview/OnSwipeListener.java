package cn.fentelin.widgets.swipelistview;

/** Told when a swipe of row position (adapter position) starts and ends. */
public interface OnSwipeListener {
    void onSwipeStart(int position);

    void onSwipeEnd(int position);
}
