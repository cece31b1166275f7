/*
 * Lets the user pick internal storage or the SD card from a small popup and hands the choice to a
 * callback as INTERNAL_STORAGE (0) or SDCARD (1). The constructor applies the bg_popup background
 * and wires the two text rows. show positions the window from the anchor's location on screen, and
 * a tap reports the choice and then dismisses the popup.
 */
package cn.fentelin.udrive.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/** 选择内置存储和sd卡的弹框 */
public class PopWindowLocalServer extends PopupWindow implements View.OnClickListener {
    public static final int INTERNAL_STORAGE = 0;
    public static final int SDCARD = 1;

    private View contentView;
    private View anchorView;
    private Context context;

    //控件
    private TextView tv_internal;
    private TextView tv_sdcard;

    private selectCallback callback;
    public PopWindowLocalServer(Context context, View anchor, View contentView,
                                int width, int height, boolean focusable){
        super(contentView, width, height, focusable);
        this.context = context;
        this.anchorView = anchor;
        this.contentView = contentView;
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popup));
        setTouchable(true);
        setFocusable(true);
        initView();
    }

    public void setCallback(selectCallback callback) { this.callback = callback;}

    /**
     * Both ids must exist in contentView, or setOnClickListener throws on a null view.
     */
    private void initView(){
        tv_internal = (TextView)contentView.findViewById(R.id.tv_internal_storage);
        tv_sdcard = (TextView)contentView.findViewById(R.id.tv_sdcard);

        tv_internal.setOnClickListener(this);
        tv_sdcard.setOnClickListener(this);
    }

    /**
     * The anchor's screen x becomes the horizontal offset. Because gravity is LEFT|BOTTOM, the
     * anchor's height becomes the distance from the bottom edge. For example, an anchor at x=40
     * that is 120 px tall puts the window 40 px from the left and 120 px above the bottom.
     */
    public void show(){
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        showAtLocation(anchorView, Gravity.LEFT|Gravity.BOTTOM, location[0], anchorView.getHeight());
    }

    /**
     * The callback runs before dismiss; with no callback set, a tap only closes the popup.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_internal_storage: {
                if (callback != null)
                    callback.select(INTERNAL_STORAGE);
                dismiss();
                break;
            }
            case R.id.tv_sdcard: {
                if (callback != null)
                    callback.select(SDCARD);
                dismiss();
                break;
            }
        }
    }

    public interface selectCallback {
        void select(int type);
    }
}
