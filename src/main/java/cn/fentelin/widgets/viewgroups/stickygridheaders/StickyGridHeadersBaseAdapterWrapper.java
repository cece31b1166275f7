/*
 * Maps an adapter of items with header ids onto a flat list of grid cells. rebuild starts a
 * section wherever the header id changes. Each section gets a header cell with fillers to end that
 * row, then its items, then fillers to complete its last row. The cells are rebuilt when the inner
 * data or the column count changes. Item cells use the inner adapter's views, while header and
 * filler cells have two extra view types of their own.
 */
package cn.fentelin.widgets.viewgroups.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a StickyGridHeadersSimpleAdapter out on a grid: each section opens with a
 * row holding its header across the grid width, and ends padded to a whole row.
 */
public class StickyGridHeadersBaseAdapterWrapper extends BaseAdapter {

    /** What a grid cell shows: an item, a section header, or an empty filler. */
    public static class Position {
        static final int ITEM = 0;
        static final int HEADER = 1;
        static final int FILLER = 2;

        public int mPosition; // adapter position; for a header, its section's first item; -1 for a filler
        public int mHeader; // section index
        final int mKind;

        Position(int position, int header, int kind) {
            mPosition = position;
            mHeader = header;
            mKind = kind;
        }

        public boolean isViewTypeItem() {
            return mKind == ITEM;
        }
    }

    private final StickyGridHeadersSimpleAdapter mAdapter;
    private final GridView mGrid;
    private final List<Position> mCells = new ArrayList<>();
    private final List<Integer> mSectionStarts = new ArrayList<>();
    /**
     * Starting at 1 means the constructor's first rebuild gives no padding until the grid reports
     * its columns.
     */
    private int mNumColumns = 1;
    private View mRowStart; // first cell of the row being filled

    StickyGridHeadersBaseAdapterWrapper(StickyGridHeadersSimpleAdapter adapter, GridView grid) {
        mAdapter = adapter;
        mGrid = grid;
        // The cells are rebuilt before the grid is notified, so the grid reads the new cell list.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuild();
                notifyDataSetInvalidated();
            }
        });
        rebuild();
    }

    /** Returns true when the column count changed (the cells are laid out again). */
    boolean setNumColumns(int numColumns) {
        if (numColumns < 1 || numColumns == mNumColumns) {
            return false;
        }
        mNumColumns = numColumns;
        rebuild();
        notifyDataSetChanged();
        return true;
    }

    private void rebuild() {
        mCells.clear();
        mSectionStarts.clear();
        long headerId = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            long id = mAdapter.getHeaderId(i);
            // i == 0 forces the first section whatever its id, so the starting headerId of 0 does
            // not matter.
            if (i == 0 || id != headerId) {
                int section = mSectionStarts.size();
                // With 3 columns, items 0 and 1 under one id and item 2 under another: cells 0-2
                // are the header and two fillers, 3-4 are items 0 and 1, 5 is a filler, 6-8 are
                // the second header and fillers, 9 is item 2, and 10-11 are fillers. The padRow
                // before the first header adds nothing, as the list is still empty.
                padRow(section - 1);
                headerId = id;
                mSectionStarts.add(i);
                mCells.add(new Position(i, section, Position.HEADER));
                padRow(section);
            }
            mCells.add(new Position(i, mSectionStarts.size() - 1, Position.ITEM));
        }
        // This closes the last row; an empty adapter adds nothing and the count stays 0.
        padRow(mSectionStarts.size() - 1);
    }

    private void padRow(int section) {
        while (mCells.size() % mNumColumns != 0) {
            mCells.add(new Position(-1, section, Position.FILLER));
        }
    }

    public Position translatePosition(int position) {
        if (position < 0 || position >= mCells.size()) {
            // Out-of-range positions get a fresh filler in section -1, which the grid view uses to
            // skip the pinned header.
            return new Position(-1, -1, Position.FILLER);
        }
        return mCells.get(position);
    }

    /** The header view of a section, for the pinned header. */
    View getHeaderView(int section, View convertView, ViewGroup parent) {
        return mAdapter.getHeaderView(mSectionStarts.get(section), convertView, parent);
    }

    @Override
    public int getCount() {
        return mCells.size();
    }

    @Override
    public Object getItem(int position) {
        Position p = translatePosition(position);
        return p.isViewTypeItem() ? mAdapter.getItem(p.mPosition) : null;
    }

    @Override
    public long getItemId(int position) {
        Position p = translatePosition(position);
        return p.isViewTypeItem() ? mAdapter.getItemId(p.mPosition) : -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Position p = translatePosition(position);
        return p.isViewTypeItem() && mAdapter.isEnabled(p.mPosition);
    }

    @Override
    public int getViewTypeCount() {
        // The extra types follow the inner ones: one inner type gives item 0, header 1 and filler
        // 2.
        return mAdapter.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        Position p = translatePosition(position);
        if (p.isViewTypeItem()) {
            return mAdapter.getItemViewType(p.mPosition);
        }
        return mAdapter.getViewTypeCount() + (p.mKind == Position.HEADER ? 0 : 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Position p = translatePosition(position);
        View view;
        if (p.isViewTypeItem()) {
            view = mAdapter.getView(p.mPosition, convertView, parent);
        } else if (p.mKind == Position.HEADER) {
            HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView : new HeaderCell(parent.getContext());
            // The header view the cell already holds is passed back for reuse, and setHeader swaps
            // it only when the adapter returns a different view.
            cell.setHeader(mAdapter.getHeaderView(p.mPosition, cell.getChildCount() > 0 ? cell.getChildAt(0) : null, cell));
            view = cell;
        } else {
            FillerCell cell = convertView instanceof FillerCell ? (FillerCell) convertView : new FillerCell(parent.getContext());
            cell.mRowStart = mRowStart;
            view = cell;
        }
        // Each column-0 cell becomes the row start that later fillers copy their height from; in a
        // header row it is the header cell.
        if (position % mNumColumns == 0) {
            mRowStart = view;
        }
        return view;
    }

    /** First cell of a header row: lays its header out across the whole grid. */
    class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
            setClipChildren(false);
        }

        void setHeader(View header) {
            if (getChildCount() == 0 || getChildAt(0) != header) {
                removeAllViews();
                addView(header);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The header is measured at the grid's inner width while the cell keeps its column
            // width, so it draws across the neighbouring cells. Before the grid has a width,
            // column width times columns is used, such as 120 × 3 = 360.
            int width = mGrid.getWidth() - mGrid.getPaddingLeft() - mGrid.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec) * mNumColumns;
            }
            View header = getChildAt(0);
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View header = getChildAt(0);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
    }

    /** Empty cell, as tall as the first cell of its row. */
    static class FillerCell extends View {
        View mRowStart;

        FillerCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is read at measure time and is 0 when there is no row start.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    mRowStart == null ? 0 : mRowStart.getMeasuredHeight());
        }
    }
}
