/*
 * Checks the list's pull-to-refresh and load-more callbacks by counting how often they fire over a
 * 50-row list shown in an activity. Each test gets a fresh list, because JUnit builds a new
 * instance of the class for every test method.
 */
package cn.fentelin.widgets.controls;

import static cn.fentelin.widgets.Gestures.drag;
import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import cn.fentelin.widgets.Gestures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyAutoRefreshListViewTest {
    private MyAutoRefreshListView mList;
    private int mRefreshes, mLoads;

    @Before
    public void setUp() {
        mList = new MyAutoRefreshListView(RuntimeEnvironment.getApplication());
        mList.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, Collections.nCopies(50, "row")));
        mList.setOnRefreshListener(() -> mRefreshes++);
        mList.setOnLoadMoreListener(() -> mLoads++);
        Gestures.show(mList);
    }

    @Test
    public void pullPastThresholdRefreshesOnceUntilComplete() {
        drag(mList, 100, 50, 100, 100); // 25 px: short of the threshold
        assertEquals(0, mRefreshes);
        // Two long pulls give only one refresh, because the second arrives while the first is
        // still running; onRefreshComplete is what lets the third pull refresh again.
        drag(mList, 100, 50, 100, 400);
        drag(mList, 100, 50, 100, 400);
        assertEquals(1, mRefreshes);
        mList.onRefreshComplete();
        drag(mList, 100, 50, 100, 400);
        assertEquals(2, mRefreshes);
    }

    @Test
    public void scrollingToTheEndLoadsMoreThroughTheChainedListener() {
        // This listener forwards both callbacks to myOnScrollListener, and the test expects
        // load-more to still fire through that chain.
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                mList.myOnScrollListener.onScrollStateChanged(view, state);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                mList.myOnScrollListener.onScroll(view, first, visible, total);
            }
        });
        Gestures.idle();
        assertEquals(0, mLoads);
        // Jumping to row 49, the last one, reaches the end of the list; idling then delivers the
        // scroll callbacks, and exactly one load is expected.
        mList.setSelection(49);
        Gestures.idle();
        assertEquals(1, mLoads);
    }
}
