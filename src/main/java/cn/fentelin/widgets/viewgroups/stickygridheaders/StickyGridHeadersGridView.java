/*
 * A GridView that, given a StickyGridHeadersSimpleAdapter, installs a cell-mapping wrapper and
 * works in its cell positions. Click listeners are told adapter positions, measuring keeps the
 * wrapper's column count in step, and drawing adds the current section's header over the top of
 * the grid. With any other adapter it acts as a plain grid where each position is an item.
 */
package cn.fentelin.widgets.viewgroups.stickygridheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersBaseAdapterWrapper.Position;

/**
 * A GridView of sections (see StickyGridHeadersSimpleAdapter): each section opens
 * with a full-width header, and the top section's header stays pinned while
 * scrolling. Item click listeners get adapter positions; header clicks are ignored.
 */
public class StickyGridHeadersGridView extends GridView {
    private StickyGridHeadersBaseAdapterWrapper mWrapper;
    private View mPinnedHeader;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false); // headers reach over their row
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mWrapper = adapter instanceof StickyGridHeadersSimpleAdapter
                ? new StickyGridHeadersBaseAdapterWrapper((StickyGridHeadersSimpleAdapter) adapter, this) : null;
        // Any other adapter, or null, is set unwrapped and clears the wrapper.
        super.setAdapter(mWrapper != null ? mWrapper : adapter);
    }

    /** What the grid position shows: an item (with its adapter position), a header or a filler. */
    public Position translatePosition(int position) {
        return mWrapper != null ? mWrapper.translatePosition(position) : new Position(position, 0, Position.ITEM);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Position p = translatePosition(position);
                if (p.isViewTypeItem()) {
                    // Header and filler taps are dropped; for items the id is the inner adapter's.
                    listener.onItemClick(parent, view, p.mPosition, id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Position p = translatePosition(position);
                return p.isViewTypeItem() && listener.onItemLongClick(parent, view, p.mPosition, id);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first pass settles the column count; if it changed, the wrapper rebuilds its cells
        // and a second pass measures them.
        if (mWrapper != null && mWrapper.setNumColumns(getNumColumns())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mWrapper == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        Position top = translatePosition(first);
        // Nothing is pinned past the end of the cells, or while the top child is the section's own
        // header at or below the top padding.
        if (top.mHeader < 0 || (top.mKind == Position.HEADER && getChildAt(0).getTop() >= getPaddingTop())) {
            return; // the section's own header is in place
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The previous pinned view goes back as the convert view, so the adapter can refresh it.
        mPinnedHeader = mWrapper.getHeaderView(top.mHeader, mPinnedHeader, this);
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mPinnedHeader.getMeasuredHeight();
        mPinnedHeader.layout(0, 0, width, height);
        // the next section's header pushes the pinned one up
        int shift = 0;
        for (int i = 0; i < getChildCount(); i++) {
            Position p = translatePosition(first + i);
            if (p.mKind == Position.HEADER && p.mHeader != top.mHeader) {
                // The first visible header of another section pushes the pinned one up. With a 60
                // px pinned header and that header 40 px below the padding, shift is -20; from 60
                // px down it stays 0.
                shift = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - height);
                break;
            }
        }
        canvas.save();
        // The header was laid out at 0,0, so translating by the padding places it inside the
        // padded area.
        canvas.translate(getPaddingLeft(), getPaddingTop() + shift);
        mPinnedHeader.draw(canvas);
        canvas.restore();
    }
}
