package cn.fentelin.widgets.swipelistview;

/** Told when item index of the menu of row position (adapter position) is tapped. */
public interface OnMenuItemClickListener {
    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
