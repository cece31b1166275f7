package cn.fentelin.widgets.controls.viewsettingitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.fentelin.udrive.R;
import cn.fentelin.widgets.controls.MyToggleButton;

/** A settings row with a switch; a click on the row or the switch flips it and tells the listener. */
public class ViewSettingItemToggle extends ViewSettingItem {

    public interface OnToggleListener {
        void onToggle(View v, boolean value);
    }

    private MyToggleButton mToggle;
    private OnToggleListener mListener;

    public ViewSettingItemToggle(Context context) {
        this(context, null);
    }

    public ViewSettingItemToggle(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_setting_item_toggle);
        mToggle = findViewById(R.id.tg_item_toggle);
        mToggle.setOnToggleListener(new MyToggleButton.onToggleListener() {
            @Override
            public void onToggle(MyToggleButton v, boolean on) {
                if (mListener != null) {
                    mListener.onToggle(ViewSettingItemToggle.this, on);
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mToggle.performClick();
            }
        });
    }

    public void setOnToggleListener(OnToggleListener listener) {
        mListener = listener;
    }

    /** Sets the state without telling the listener. */
    public void setValue(boolean value) {
        mToggle.setValue(value);
    }

    /** Sets the state and tells the listener. */
    public void toggleValue(boolean value) {
        mToggle.toggleValue(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mToggle.setEnabled(enabled);
    }
}
