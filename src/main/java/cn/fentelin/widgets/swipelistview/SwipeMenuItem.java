package cn.fentelin.widgets.swipelistview;

import android.content.Context;

/** One item of a SwipeMenu: an icon on a coloured background, of a given width. */
public class SwipeMenuItem {
    private int mBackground; // colour or drawable resource
    private int mIcon; // drawable resource
    private int mWidth; // px

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(int colorRes) {
        mBackground = colorRes;
    }

    public void setWidth(int px) {
        mWidth = px;
    }

    public void setIcon(int drawableRes) {
        mIcon = drawableRes;
    }

    int getBackground() {
        return mBackground;
    }

    int getIcon() {
        return mIcon;
    }

    int getWidth() {
        return mWidth;
    }
}
