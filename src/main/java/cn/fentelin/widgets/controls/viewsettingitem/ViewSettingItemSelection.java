/*
 * A check row built on ViewSettingItem. It starts unchecked, a click checks it and then reports,
 * and unchecking the other rows is left to the caller.
 */
package cn.fentelin.widgets.controls.viewsettingitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.fentelin.udrive.R;

/** A settings row with a check mark; a click selects it and tells the listener, which unselects the others. */
public class ViewSettingItemSelection extends ViewSettingItem {

    public interface OnSelectedListener {
        void onSelected(View v);
    }

    private View mIvSelected;

    public ViewSettingItemSelection(Context context) {
        this(context, null);
    }

    public ViewSettingItemSelection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_setting_item_selection);
        mIvSelected = findViewById(R.id.iv_item_selected);
        setItemSelected(false);
    }

    public void setOnSelectedListener(final OnSelectedListener listener) {
        // A click always checks this row, even with a null listener; no other row is changed here.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemSelected(true);
                if (listener != null) {
                    listener.onSelected(v);
                }
            }
        });
    }

    public void setItemSelected(boolean selected) {
        // INVISIBLE keeps the mark's space, so the row's layout stays the same whether it is
        // checked or not.
        mIvSelected.setVisibility(selected ? VISIBLE : INVISIBLE);
    }
}
