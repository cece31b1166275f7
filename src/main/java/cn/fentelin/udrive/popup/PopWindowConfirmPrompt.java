/*
 * Builds a bottom sheet with a title, a confirm button and a cancel button, dims the hosting
 * activity while it is open, and reports only a confirm tap. A Builder inflates
 * R.layout.popup_delete and collects the size and focus options. The constructor reads those
 * options, wires both buttons to this listener and can replace the confirm label. show halves the
 * activity window's alpha and pins the sheet to the bottom-left corner. The dismiss override
 * restores the alpha to 1, so closing through dismiss, including from either button, removes the
 * dimming.
 */
package cn.fentelin.udrive.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/** 全屏的底部弹出框，提供取消和确定的操作提示 */
public class PopWindowConfirmPrompt extends PopupWindow implements View.OnClickListener{
    private View anchorView;
    private View contentView;
    private Context context;

    private TextView tv_title;
    private Button btn_cancel;
    private Button btn_confirm;

    private ConfirmCallback callback;


    /**
     * Holds the constructor inputs. The content view is inflated with no parent, so the layout
     * root's own layout params are ignored and the width and height here decide the window size.
     * The defaults are WRAP_CONTENT in both directions and not focusable.
     */
    public static class Builder {
        Context context;
        View anchorView;
        View contentView;
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean focusable = false;

        public Builder(Context context, View anchorView) {
            this.context = context;
            this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_delete, null);
            this.anchorView = anchorView;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }
    }

    public PopWindowConfirmPrompt(Builder builder) {
        this(builder, null);
    }

    /**
     * A null or empty confirmString keeps the confirm label from the layout. The builder's
     * focusable flag only reaches the superclass, because setFocusable(true) below overrides it.
     */
    public PopWindowConfirmPrompt(Builder builder, String confirmString) {
        super(builder.contentView, builder.width, builder.height, builder.focusable);

        this.context = builder.context;
        this.anchorView = builder.anchorView;
        this.contentView = builder.contentView;

        tv_title = contentView.findViewById(R.id.tv_title);

        btn_confirm = contentView.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        if (!TextUtils.isEmpty(confirmString))
            btn_confirm.setText(confirmString);

        btn_cancel = contentView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
    }

    /**
     * The overloads taking an int expect a string resource id; the CharSequence ones set the text
     * directly.
     */
    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }

    public void setTitle(int resId) {
        tv_title.setText(resId);
    }

    public void setConfirmPrompt(CharSequence prompt) {
        btn_confirm.setText(prompt);
    }

    public void setConfirmPrompt(int promptId) {
        btn_confirm.setText(promptId);
    }

    public void setCancelPrompt(CharSequence prompt) {btn_cancel.setText(prompt); }

    public void setCancelPrompt(int promptId) {
        btn_cancel.setText(promptId);
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. Setting alpha to 0.5 on
     * the activity window dims everything behind the sheet. The offsets 0,0 with LEFT|BOTTOM put
     * the sheet flush against the bottom-left of the anchor's window.
     */
    public void show() {
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        lp.alpha = 0.5f;
        ((Activity)context).getWindow().setAttributes(lp);

        showAtLocation(anchorView, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
    }

    /**
     * Restores full opacity before the superclass closes the window; this pairs with the 0.5 set
     * in show.
     */
    @Override
    public void dismiss() {
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        lp.alpha = 1f;
        ((Activity)context).getWindow().setAttributes(lp);

        super.dismiss();
    }

    /**
     * Confirm calls the callback before dismissing, so the callback runs while the activity is
     * still dimmed. Cancel only dismisses and notifies nobody.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm: {
                if (callback != null)
                    callback.onConfirm();
                dismiss();
                break;
            }
            case R.id.btn_cancel: {
                dismiss();
                break;
            }
        }
    }

    /**
     * Called only for the confirm button; a cancel tap never reaches it.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }
}
