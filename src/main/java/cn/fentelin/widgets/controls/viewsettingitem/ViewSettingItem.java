/*
 * A base for the settings rows: each subclass passes a layout holding a tv_item_title view, and
 * the title is read from the XML text attribute.
 */
package cn.fentelin.widgets.controls.viewsettingitem;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/** A settings row: inflates its layout and shows the title given as android:text. */
abstract class ViewSettingItem extends LinearLayout {

    ViewSettingItem(Context context, AttributeSet attrs, int layoutRes) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, layoutRes, this);
        // Index 0 of the array is the only attribute asked for, the text; the array is recycled
        // once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.tv_item_title)).setText(a.getText(0));
        a.recycle();
    }
}
