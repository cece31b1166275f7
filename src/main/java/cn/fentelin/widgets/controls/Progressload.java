package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The progress bar of a task row, from 0 to 100. */
public class Progressload extends ProgressBar {

    public Progressload(Context context) {
        this(context, null);
    }

    public Progressload(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
