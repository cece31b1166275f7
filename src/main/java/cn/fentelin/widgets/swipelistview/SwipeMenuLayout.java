/*
 * A list row with two children: the adapter's content view and a horizontal strip of one ImageView
 * per menu item. A single offset, kept between 0 and the menu's total width, slides both left
 * together. The helper sets the offset directly while a finger drags, and open, close and reset
 * move it by animation or at once. Tapping a menu item reports the row and item index to the
 * helper.
 */
package cn.fentelin.widgets.swipelistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/** A list row: the adapter's view, slid left by the offset to show the menu at its right. */
class SwipeMenuLayout extends ViewGroup {
    private static final int ANIMATION_MS = 250;

    private final SwipeMenuHelper mHelper;
    private final LinearLayout mMenuView;
    private View mContent;
    private SwipeMenu mMenu;
    private int mMenuWidth;
    private int mPosition;
    private int mOffset;
    private ValueAnimator mAnimator;

    SwipeMenuLayout(Context context, SwipeMenuHelper helper) {
        super(context);
        mHelper = helper;
        mMenuView = new LinearLayout(context);
        addView(mMenuView);
    }

    View getContent() {
        return mContent;
    }

    void setContent(View content) {
        if (content != mContent) {
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            // Index 0 keeps the content ahead of the menu strip among the children.
            addView(content, 0);
        }
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    /**
     * Each item becomes an ImageView as wide as the item and as tall as the row. mMenuWidth is
     * their sum (items of 150 and 200 px give 350), and it is both the open offset and the swipe
     * range; a zero resource id leaves that background or icon unset.
     */
    void setMenu(SwipeMenu menu) {
        mMenu = menu;
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER);
            if (item.getBackground() != 0) {
                view.setBackgroundResource(item.getBackground());
            }
            if (item.getIcon() != 0) {
                view.setImageResource(item.getIcon());
            }
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is fixed per view, but the helper reads the row's position at tap
                    // time, so the report follows reuse.
                    mHelper.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            mMenuView.addView(view, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            mMenuWidth += item.getWidth();
        }
    }

    boolean hasMenu() {
        return mMenuWidth > 0;
    }

    int getMenuWidth() {
        return mMenuWidth;
    }

    int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    int getOffset() {
        return mOffset;
    }

    /** Slides the row left by offset px, between closed (0) and open (menu width). */
    void setOffset(int offset) {
        // With a 300 px menu, 400 becomes 300 and -50 becomes 0, so a drag past either end stops
        // fully open or closed.
        mOffset = Math.max(0, Math.min(offset, mMenuWidth));
        place();
    }

    void open(Interpolator interpolator) {
        animateTo(mMenuWidth, interpolator);
    }

    void close(Interpolator interpolator) {
        animateTo(0, interpolator);
    }

    /** Closes at once (the row is reused). */
    void reset() {
        // Cancelling first keeps a running open or close from moving the row after it is reused.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        setOffset(0);
    }

    private void animateTo(int target, Interpolator interpolator) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The animation starts from the current offset, so a half-dragged row finishes from where
        // it is in 250 ms; any earlier animation is cancelled, so only one drives the offset.
        mAnimator = ValueAnimator.ofInt(mOffset, target).setDuration(ANIMATION_MS);
        if (interpolator != null) {
            mAnimator.setInterpolator(interpolator);
        }
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is measured at the row's exact width (or left unspecified if the list allows
        // that) and at its own height setting. The menu is then forced to the menu width and the
        // content's height, and the row takes the content's size.
        LayoutParams lp = mContent.getLayoutParams();
        int height = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
        int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        mContent.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec, 0, height));
        int h = mContent.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(mContent.getMeasuredWidth(), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place();
    }

    private void place() {
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        // Width 1000, menu 300 and offset 300 put the content at -300..700 and the menu at
        // 700..1000; at offset 0 the menu sits past the right edge.
        mContent.layout(-mOffset, 0, w - mOffset, h);
        mMenuView.layout(w - mOffset, 0, w - mOffset + mMenuWidth, h);
        invalidate();
    }
}
