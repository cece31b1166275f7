package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A vertical box for a folder's levels in the file detail dialog. */
public class ViewFolder extends LinearLayout {

    public ViewFolder(Context context) {
        this(context, null);
    }

    public ViewFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
