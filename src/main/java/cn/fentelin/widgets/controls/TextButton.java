package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text that acts as a button (dialog actions). */
public class TextButton extends TextView {

    public TextButton(Context context) {
        this(context, null);
    }

    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
