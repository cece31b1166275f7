/*
 * Presents a list of strings in a bottom sheet with a cancel button and dims the hosting activity
 * while the sheet is shown. The constructor fills the list through AdapterSelector and passes item
 * taps straight to the listener supplied by the caller. The popup does not dismiss itself on an
 * item tap, so that listener must call dismiss to close the sheet and restore full opacity. Cancel
 * dismisses, and dismiss resets the activity window's alpha to 1.
 */
package cn.fentelin.udrive.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterSelector;

import java.util.List;

/** 全屏的底部弹出框，提供取消操作 */
public class PopWindowSecurityProtocolSelector extends PopupWindow implements View.OnClickListener {
    private View anchorView;
    private View contentView;
    private Context context;

    private ListView lv_items;
    private Button btn_cancel;

    /**
     * With a null listener, item taps do nothing. The focusable argument only reaches the
     * superclass, because setFocusable(true) below overrides it.
     */
    public PopWindowSecurityProtocolSelector(Context context, List<String> dataList,
                                       View anchor, View contentView,
                                       int width, int height, boolean focusable,
                                              AdapterView.OnItemClickListener listener){
        super(contentView, width, height, focusable);
        this.context = context;
        this.anchorView = anchor;
        this.contentView = contentView;

        lv_items = contentView.findViewById(R.id.lv_items);
        lv_items.setAdapter(new AdapterSelector(dataList, context));
        if (listener != null)
            lv_items.setOnItemClickListener(listener);

        btn_cancel = contentView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
    }


    /**
     * context must be an Activity for this cast and the one in dismiss. Alpha 0.5 dims the
     * activity window until dismiss sets it back to 1, and the sheet sits flush against the
     * bottom-left corner.
     */
    public void show() {
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        lp.alpha = 0.5f;
        ((Activity)context).getWindow().setAttributes(lp);

        showAtLocation(anchorView, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
    }

    /**
     * Restores the alpha before the superclass closes the window, whether the cancel button or the
     * item listener triggered the dismiss.
     */
    @Override
    public void dismiss() {
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        lp.alpha = 1f;
        ((Activity)context).getWindow().setAttributes(lp);

        super.dismiss();
    }

    /**
     * Only the cancel button is registered with this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel: {
                dismiss();
                break;
            }
        }
    }
}
