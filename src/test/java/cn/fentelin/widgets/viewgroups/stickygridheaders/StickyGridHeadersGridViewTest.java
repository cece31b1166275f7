/*
 * Checks how the grid lays out sectioned adapter data in three columns. Each section gets a full
 * header row, and its items are padded to whole rows, so grid positions differ from adapter
 * positions; translatePosition maps one to the other. Item clicks are reported with adapter
 * positions, and header clicks are not reported.
 */
package cn.fentelin.widgets.viewgroups.stickygridheaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fentelin.widgets.Gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickyGridHeadersGridViewTest {
    /**
     * The header id of each adapter item; getCount and getHeaderId both read this array, and runs
     * of equal ids form the sections.
     */
    private static final long[] HEADER_IDS = {1, 1, 2, 2, 2};

    /** Items 0-1 are in section "1", items 2-4 in section "2". */
    static class Adapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
        private final Context mContext;

        Adapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return HEADER_IDS.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(mContext);
            view.setText("item " + position);
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            return HEADER_IDS[position];
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(mContext);
            view.setText("header " + getHeaderId(position));
            return view;
        }
    }

    @Test
    public void sectionsByHeaderIdAndTranslatedPositions() {
        Context context = RuntimeEnvironment.getApplication();
        StickyGridHeadersGridView grid = new StickyGridHeadersGridView(context);
        grid.setNumColumns(3);
        grid.setAdapter(new Adapter(context));
        List<Integer> clicked = new ArrayList<>();
        grid.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
        Gestures.show(grid);

        // rows: [header 1, -, -] [item 0, item 1, -] [header 2, -, -] [item 2, item 3, item 4]
        assertEquals(12, grid.getCount());
        // Section 1 takes 3 slots for its header row plus 3 for two items and a filler, and
        // section 2 takes 3 plus 3, giving 12 in all. Position 6 opens section 2's header row, and
        // its header view sits inside a wrapping group.
        assertEquals("header 2", ((TextView) ((ViewGroup) grid.getChildAt(6)).getChildAt(0)).getText());
        // Section 2's items start at position 9, so item 3 sits at position 10.
        assertEquals("item 3", ((TextView) grid.getChildAt(10)).getText());

        StickyGridHeadersBaseAdapterWrapper.Position item = grid.translatePosition(4);
        assertTrue(item.isViewTypeItem());
        // Position 4 is row 1, column 1, which is item 1 of section index 0.
        assertEquals(1, item.mPosition);
        assertEquals(0, item.mHeader);
        StickyGridHeadersBaseAdapterWrapper.Position header = grid.translatePosition(6);
        assertFalse(header.isViewTypeItem());
        assertEquals(1, header.mHeader);
        // Position 5 is the filler after item 1, not an item.
        assertFalse(grid.translatePosition(5).isViewTypeItem());
        assertEquals(3, grid.translatePosition(10).mPosition);

        // The click at grid position 10 should reach the listener as adapter position 3. The
        // header click at 6 should report nothing, leaving only [3].
        grid.performItemClick(grid.getChildAt(10), 10, 3);
        grid.performItemClick(grid.getChildAt(6), 6, -1);
        assertEquals(List.of(3), clicked);
    }
}
