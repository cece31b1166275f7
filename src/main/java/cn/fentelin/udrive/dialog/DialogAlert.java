/*
 * Shows a confirm/cancel alert that callers set up through the nested Builder: title, optional
 * subtitle, button labels, window size and two callbacks, then Builder.show(). That call picks a
 * theme and constructs the dialog, which copies every Builder field into its own fields, and then
 * shows it. The first show() runs onCreate, which inflates dialog_alert and applies the copied
 * values to the views through initView. show() then resizes the window. Either button dismisses
 * the dialog before running its callback, if one was given.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.widgets.controls.TextButton;

/**
 * One listener serves both of its own buttons; onClick tells them apart by view id.
 */
public class DialogAlert extends Dialog implements View.OnClickListener {

    private Context context;

    /**
     * 标题
     */
    private CharSequence title;
    /**
     * Looked up in initView, so it stays null until onCreate has run.
     */
    private TextView tv_title;
    /**
     * 子标题
     */
    private CharSequence subtitle;
    private TextView tv_subtitle;
    /**
     * 是否隐藏子标题
     */
    private boolean hideSubTitle = false;
    /**
     * 是否显示加粗文字
     */
    private boolean showBoldText = true;

    private TextButton btn_cancel;
    /**
     * 取消的提示文字
     */
    private CharSequence cancelPrompt;

    private TextButton btn_confirm;
    /**
     * 确定的提示文字
     */
    private CharSequence confirmPrompt;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;

    /**
     * Pixels or a ViewGroup.LayoutParams constant such as WRAP_CONTENT (-2), written into the
     * window attributes in show().
     */
    private int width;
    private int height;

    /**
     * Used when the Builder holds a positive theme id. Values are copied here at construction, so
     * Builder setters called afterwards do not reach this dialog.
     */
    private DialogAlert(Context context, int resStyle, Builder builder) {
        super(context, resStyle);
        readValueFromBuilder(builder);
    }

    /**
     * Fallback when the theme id is not positive, such as the Builder's default of -1.
     */
    private DialogAlert(Context context, Builder builder) {
        super(context, R.style.customizedDialog);
        readValueFromBuilder(builder);
    }

    /**
     * A null text or callback copied here stays null and is skipped later. The layout's own text
     * then remains, or the button only closes the dialog.
     */
    private void readValueFromBuilder(Builder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.hideSubTitle = builder.hideSubTitle;
        this.showBoldText = builder.showBoldText;
        this.height = builder.height;
        this.width = builder.width;
        this.confirmPrompt = builder.confirmPrompt;
        this.cancelPrompt = builder.cancelPrompt;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除dialog对话框上面的标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_alert);


        // The views exist only after setContentView, so initView has to run after it.
        initView();
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        if (title != null) {
            tv_title.setText(title);
        }

        // Bold by default, since both this field and the Builder's start as true.
        if (showBoldText) {
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }


        tv_subtitle = findViewById(R.id.tv_subtitle_switch);


        if (subtitle != null) {
            tv_subtitle.setText(subtitle);
        }

        // Visibility is set in both branches, so the result depends only on the flag and not on
        // the layout's default.
        if (hideSubTitle) {
            tv_subtitle.setVisibility(View.GONE);
        } else {
            tv_subtitle.setVisibility(View.VISIBLE);
        }


        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        // Null prompts leave the layout's button labels in place.
        if (cancelPrompt != null) {
            btn_cancel.setText(cancelPrompt);
        }

        if (confirmPrompt != null) {
            btn_confirm.setText(confirmPrompt);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Dismisses first and then runs the callback, so the callback sees a closed dialog
                // and may open another one.
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.cancel();
                }
                break;
            case R.id.btn_confirm:
                dismiss();
                if (confirmCallback != null) {
                    confirmCallback.confirm();
                }

                break;
        }

    }

    @Override
    public void show() {
        // On the first call, super.show() creates the content and runs onCreate; the size is
        // applied afterwards. Example: with no setWidth or setHeight, both stay WRAP_CONTENT.
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = height;
        params.width = width;
        getWindow().setAttributes(params);
    }

    /**
     * The dialog's constructors are private, so outside this class a dialog is made only through
     * show(), and each show() call creates a new one.
     */
    public static class Builder {
        private Context context;
        /**
         * -1 means that no theme was chosen; show() treats any value not above zero the same way.
         */
        private int themeResId = -1;
        /**
         * 标题
         */
        private CharSequence title;

        /**
         * 子标题
         */
        private CharSequence subtitle;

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

        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }


        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Resolves the string immediately through the Builder's context, which must therefore be
         * non-null at this call.
         */
        public Builder setTitle(int resId) {
            title = context.getString(resId);
            return this;
        }

        /**
         * The later of hideSubTitle and showSubTitle wins. hideSubTitle().showSubTitle(x) leaves
         * the subtitle visible, while showSubTitle(x).hideSubTitle() hides it.
         */
        public Builder hideSubTitle() {
            hideSubTitle = true;
            return this;
        }

        public Builder showBoldText(boolean showBoldText) {
            this.showBoldText = showBoldText;
            return this;
        }

        public Builder showSubTitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            hideSubTitle = false;
            return this;
        }

        public Builder showSubTitle(int resId) {
            subtitle = context.getString(resId);
            hideSubTitle = false;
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

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        /**
         * Example: new Builder(ctx) leaves themeResId at -1, so the else branch uses
         * customizedDialog, whereas new Builder(ctx, 5) takes the first branch. The dialog is not
         * returned, so callers react only through the callbacks.
         */
        public void show() {
            if (themeResId > 0) {
                DialogAlert dialogAlert = new DialogAlert(context, themeResId, this);
                dialogAlert.show();
            } else {
                DialogAlert dialogAlert = new DialogAlert(context, this);
                dialogAlert.show();
            }
        }


    }

    /**
     * Invoked after the confirm button has already dismissed the dialog.
     */
    public interface ConfirmCallback {
        void confirm();
    }

    public interface CancelCallback {
        void cancel();
    }

}
