/*
 * Runs one swipe-menu scenario against both list classes. The creator gives every row a menu of
 * two 60 px items, and the start, end and click callbacks are logged as strings, so the test can
 * compare their exact order.
 */
package cn.fentelin.widgets.swipelistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.fentelin.widgets.Gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<SwipeMenu> mMenus = new ArrayList<>();
    private final List<String> mEvents = new ArrayList<>();

    private final SwipeMenuCreator mCreator = menu -> {
        // Each menu is recorded so the click listener can check that it receives a menu this
        // creator built.
        mMenus.add(menu);
        for (int i = 0; i < 2; i++) {
            SwipeMenuItem item = new SwipeMenuItem(mContext);
            item.setWidth(60);
            item.setBackground(android.R.color.holo_red_dark);
            menu.addMenuItem(item);
        }
    };
    private final OnSwipeListener mSwipes = new OnSwipeListener() {
        @Override
        public void onSwipeStart(int position) {
            mEvents.add("start " + position);
        }

        @Override
        public void onSwipeEnd(int position) {
            mEvents.add("end " + position);
        }
    };
    private final OnMenuItemClickListener mClicks = (position, menu, index) -> {
        assertTrue(mMenus.contains(menu));
        mEvents.add("click " + position + " " + index);
    };

    @Test
    public void swipeMenuListView() {
        SwipeMenuListView list = new SwipeMenuListView(mContext);
        list.setMenuCreator(mCreator);
        list.setOnSwipeListener(mSwipes);
        list.setOnMenuItemClickListener(mClicks);
        swipeRowTwoAndTapItemOne(list);
    }

    @Test
    public void swipeMenuAutoRefreshListView() {
        SwipeMenuAutoRefreshListView list = new SwipeMenuAutoRefreshListView(mContext);
        list.setMenuCreator(mCreator);
        list.setOnSwipeListener(mSwipes);
        list.setOnMenuItemClickListener(mClicks);
        swipeRowTwoAndTapItemOne(list);
    }

    private void swipeRowTwoAndTapItemOne(ListView list) {
        list.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Collections.nCopies(10, "row")));
        Gestures.show(list);
        View row = list.getChildAt(2);
        // The vertical middle of row 2, the third child; every gesture uses this y so that all of
        // them hit that row.
        float y = row.getTop() + row.getHeight() / 2f;
        int width = list.getWidth();
        Gestures.tap(list, width - 30, y); // closed: the menu is not there
        // The drag moves 180 px left, past the two items' combined 120 px, and should open row 2's
        // menu, firing start and then end.
        Gestures.drag(list, width - 20, y, width - 200, y);
        // Exact equality also shows that the first tap, made while the menu was closed, logged no
        // click.
        assertEquals(Arrays.asList("start 2", "end 2"), mEvents);
        // With the two items side by side, item 0 spans width-120 to width-60 and item 1 spans the
        // rest, so x = width-30 falls inside item 1.
        Gestures.tap(list, width - 30, y); // item 1 is the rightmost 60 px
        assertEquals(Arrays.asList("start 2", "end 2", "click 2 1"), mEvents);
    }
}
