package cn.fentelin.widgets.swipelistview;

/** Fills the menu of each list row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
