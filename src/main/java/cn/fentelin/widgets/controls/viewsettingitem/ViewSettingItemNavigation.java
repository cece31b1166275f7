/*
 * A navigation row built on ViewSettingItem. The row's click listener is set to forward to the
 * caller, and the value text and arrow are changed through their setters.
 */
package cn.fentelin.widgets.controls.viewsettingitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/** A settings row with a title, a value and an arrow; a click navigates. */
public class ViewSettingItemNavigation extends ViewSettingItem {

    public interface OnNavigatedListener {
        void onNavigated(View v);
    }

    private TextView mTvContent;
    private View mIvArrow;

    public ViewSettingItemNavigation(Context context) {
        this(context, null);
    }

    public ViewSettingItemNavigation(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_setting_item_navigation);
        mTvContent = findViewById(R.id.tv_item_content);
        mIvArrow = findViewById(R.id.iv_item_arrow);
    }

    public void setOnNavigatedListener(final OnNavigatedListener listener) {
        // A null listener clears the click handler; otherwise the wrapper passes the clicked row
        // to onNavigated.
        setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNavigated(v);
            }
        });
    }

    public void setContent(String content) {
        mTvContent.setText(content);
    }

    public void setContent(int resId) {
        mTvContent.setText(resId);
    }

    /** Shows or hides the arrow. */
    public void setTv_img(boolean show) {
        // GONE removes the arrow's space, so the value text can take it.
        mIvArrow.setVisibility(show ? VISIBLE : GONE);
    }
}
