package cn.fentelin.widgets.swipelistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The menu items a swipe reveals on one list row, left to right. */
public class SwipeMenu {
    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    public SwipeMenu(Context context) {
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
