package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal bar showing progress out of a capacity (the number of steps). */
public class ProgressIndicator extends ProgressBar {

    public ProgressIndicator(Context context) {
        this(context, null);
    }

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setCapacity(int max) {
        setMax(max);
    }
}
