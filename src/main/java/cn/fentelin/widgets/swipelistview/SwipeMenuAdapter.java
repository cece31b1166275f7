/*
 * Wraps a ListAdapter so that each row handed to the list is a SwipeMenuLayout around the inner
 * adapter's view. getView reuses the row the list offers and lets the inner adapter refresh that
 * row's content. It closes the reused row through the helper, builds a menu only for rows that
 * have none, and stamps the row with its current position. Every other call goes straight to the
 * inner adapter.
 */
package cn.fentelin.widgets.swipelistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/** Wraps a list's adapter so that each row carries the creator's menu. */
class SwipeMenuAdapter implements WrapperListAdapter {
    private final ListAdapter mAdapter;
    private final SwipeMenuHelper mHelper;

    SwipeMenuAdapter(ListAdapter adapter, SwipeMenuHelper helper) {
        mAdapter = adapter;
        mHelper = helper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
        // The inner adapter gets back its own earlier view, not the wrapping row, so it can
        // recycle as usual; anything that is not a SwipeMenuLayout counts as no recycled view.
        View content = mAdapter.getView(position, row == null ? null : row.getContent(), parent);
        if (row == null) {
            row = new SwipeMenuLayout(parent.getContext(), mHelper);
        } else {
            // A reused row may still be open or animating from its old position, so the helper
            // snaps it shut and stops counting it as the open row.
            mHelper.recycle(row);
        }
        row.setContent(content);
        // The creator runs once per row object, so a recycled row keeps the menu built for it;
        // with no creator the row has zero menu width and never starts a swipe.
        if (row.getMenu() == null && mHelper.mCreator != null) {
            SwipeMenu menu = new SwipeMenu(parent.getContext());
            mHelper.mCreator.create(menu);
            row.setMenu(menu);
        }
        row.setPosition(position);
        return row;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }
}
