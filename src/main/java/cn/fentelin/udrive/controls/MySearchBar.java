/*
 * A single-line EditText with the system search icon at its left edge. Both are set after super,
 * so they override the same settings from layout attributes.
 */
package cn.fentelin.udrive.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** 带搜索图标的单行输入框 */
public class MySearchBar extends EditText {

    public MySearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
    }
}
