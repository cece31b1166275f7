/*
 * Shows a message dialog from dialog_contact_progress with two text lines and a btn_start view,
 * set up through the nested Builder. Builder.show() picks a theme and constructs the dialog, which
 * copies the two texts, size, callbacks and a few other values, then shows it. onCreate fills the
 * texts and attaches the click listener to btn_start. onClick dismisses on btn_start without a
 * callback, and in its btn_cancel and btn_restart branches dismisses and then calls the cancel or
 * confirm callback. The window is resized to the Builder's width and height right after
 * super.show().
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/**
 * Receives clicks from every view that initView registers it on, and routes them by view id.
 */
public class DialogContactProgress extends Dialog implements View.OnClickListener {
    private Context context;

    private CharSequence error;

    private CharSequence error1;


    private Button btn_start;

    private Button btn_cancal;

    private Button btn_confirm;

    /**
     * 是否隐藏子标题
     */
    private boolean hideSubtitle = false;
    /**
     * 是否显示加粗文字
     */
    private boolean showBoldText = true;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;

    /**
     * Taken from the Builder, where both default to WRAP_CONTENT; applied to the window in show().
     */
    private int width;
    private int height;
    /**
     * Texts for the two lines of the layout; null keeps the layout's own text.
     */
    private CharSequence success_text1;
    private CharSequence success_text2;
    private TextView dialog_contact_sucess_text1;
    private TextView dialog_contact_sucess_text2;

    /**
     * Public, so callers may also construct one directly from a Builder and a style, then call
     * show().
     */
    public DialogContactProgress(Context context, int resStyle, Builder builder) {
        super(context, resStyle);
        readValueFromBuilder(builder);
    }

    /**
     * Falls back to common_dialog_style, which Builder.show() picks when no positive theme id was
     * given.
     */
    public DialogContactProgress(Context context, Builder builder) {
        super(context, R.style.common_dialog_style);
        readValueFromBuilder(builder);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除dialog对话框上面的标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_contact_progress);


        // Runs after setContentView so that findViewById can locate the inflated views.
        initView();
    }

    private void initView() {
        dialog_contact_sucess_text1 = findViewById(R.id.dialog_contact_sucess_text1);

        // Leaves the layout's text untouched when no first text was set.
        if (success_text1 != null) {
            dialog_contact_sucess_text1.setText(success_text1);
        }
        dialog_contact_sucess_text2 = findViewById(R.id.dialog_contact_sucess_text2);
        if (success_text2 != null) {
            dialog_contact_sucess_text2.setText(success_text2);
        }

        btn_start = findViewById(R.id.btn_start);
        // btn_start is the one view given this listener here, so its clicks reach the btn_start
        // case below.
        btn_start.setOnClickListener(this);
    }

    /**
     * Called from both constructors; values are fixed at construction, so Builder changes made
     * afterwards have no effect on this instance.
     */
    private void readValueFromBuilder(Builder builder) {
        this.error = builder.error;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;

        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;

        this.success_text1 = builder.success_text1;
        this.success_text2 = builder.success_text2;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Dismisses before notifying, so the callback runs with the dialog already closed.
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.cancel();
                }
                break;
            case R.id.btn_restart:
                dismiss();
                if (confirmCallback != null) {
                    confirmCallback.confirm();
                }
                break;
            // Closes without invoking either callback, so neither callback learns of this
            // dismissal.
            case R.id.btn_start:
                dismiss();
                break;
        }

    }

    @Override
    public void show() {
        // onCreate runs inside the first super.show(), so the layout is built before the size is
        // set below.
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = height;
        params.width = width;
        getWindow().setAttributes(params);
    }

    /**
     * Holds settings until show(). Each setter returns this for chaining, and each show() call
     * creates a new dialog.
     */
    public static class Builder {
        private Context context;
        /**
         * -1 marks no theme; show() uses the supplied id only when it is above zero.
         */
        private int themeResId = -1;

        private CharSequence error;

        private CharSequence error1;

        /**
         * 是否隐藏子标题
         */
        private boolean hideSubTitle = false;
        /**
         * 是否显示加粗文字
         */
        private boolean showBoldText = true;

        /**
         * 取消的提示文字
         */
        private CharSequence cancelPrompt;
        /**
         * 确定的提示文字
         */
        private CharSequence confirmPrompt;

        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;

        /**
         * WRAP_CONTENT (-2) lets the window size itself to its content unless setWidth or
         * setHeight replaces it.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private CharSequence success_text1;
        private CharSequence success_text2;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        /**
         * Returns the stored text, which is null until setSuccess_text1 is called.
         */
        public CharSequence getSuccess_text1() {
            return success_text1;
        }

        /**
         * The value is copied into the dialog at construction and shown in
         * dialog_contact_sucess_text1.
         */
        public Builder setSuccess_text1(CharSequence success_text1) {
            this.success_text1 = success_text1;
            return this;
        }

        public CharSequence getSuccess_text2() {
            return success_text2;
        }

        /**
         * The value ends up in dialog_contact_sucess_text2; passing null keeps the layout's text.
         */
        public Builder setSuccess_text2(CharSequence success_text2) {
            this.success_text2 = success_text2;
            return this;
        }

        public CharSequence getError1() {
            return error1;
        }

        public Builder setError1(CharSequence error1) {
            this.error1 = error1;
            return this;
        }

        public CharSequence getError() {
            return error;
        }

        public Builder setError(CharSequence error) {
            this.error = error;
            return this;
        }

        public Builder hideSubTitle() {
            hideSubTitle = true;
            return this;
        }

        public Builder showBoldText(boolean showBoldText) {
            this.showBoldText = showBoldText;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;

        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setConfirmPrompt(int resId) {
            confirmPrompt = context.getString(resId);
            return this;
        }

        public Builder setConfirmPrompt(CharSequence confirmPrompt) {
            this.confirmPrompt = confirmPrompt;
            return this;
        }

        public Builder setCancelPrompt(int resId) {
            cancelPrompt = context.getString(resId);
            return this;
        }

        public Builder setCancelPrompt(CharSequence cancelPrompt) {
            this.cancelPrompt = cancelPrompt;
            return this;
        }

        /**
         * Runs from the btn_restart branch of onClick, after dismissal.
         */
        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        /**
         * Example: new Builder(ctx) keeps themeResId at -1, so the else branch uses
         * common_dialog_style. The created dialog is not returned to the caller.
         */
        public void show() {
            if (themeResId > 0) {
                DialogContactProgress dialogContactProgress = new DialogContactProgress(context, themeResId, this);
                dialogContactProgress.show();
            } else {
                DialogContactProgress dialogContactProgress = new DialogContactProgress(context, this);
                dialogContactProgress.show();
            }
        }


    }

    public interface ConfirmCallback {
        void confirm();
    }

    /**
     * Runs from the btn_cancel branch of onClick, after the dialog is dismissed.
     */
    public interface CancelCallback {
        void cancel();
    }

}
