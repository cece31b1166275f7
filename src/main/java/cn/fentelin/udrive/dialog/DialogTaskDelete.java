/*
 * Asks the user to confirm a task deletion, with a tappable checkbox image whose state is handed
 * to the confirm callback. Both constructors are private, so these dialogs are made only through
 * Builder.show(). That method chooses the theme and lets readValueFromBuilder copy titles, button
 * labels, size, the bold flag and callbacks into the dialog. onCreate inflates the layout, and
 * initView applies each non-null text, the title weight and the click handlers; show() then sizes
 * the window. Either button dismisses the dialog before calling its callback, and confirm receives
 * the current checkbox state.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;

public class DialogTaskDelete extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView tv_title;
    private TextView tv_subtitle;
    private ImageView dialog_task_delete_select;
    private CharSequence title;
    private CharSequence subtitle;

    private int width;
    private int height;

    private CharSequence confirmPrompt;
    private CharSequence cancelPrompt;
    private Button btn_confirm;
    private Button btn_cancel;
    private boolean hideSubTitle = false;
    private boolean showBoldText = true;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    /**
     * Checkbox state. It starts false on every new dialog, is toggled by the image's click handler
     * and is read only when confirm is pressed.
     */
    private boolean isSelect = false;

    private DialogTaskDelete(Context context, int dialogThemeResId, Builder builder) {
        super(context, dialogThemeResId);
        readValueFromBuilder(builder);
    }

    /**
     * Used when no positive theme id was given; applies the customizedDialog style.
     */
    private DialogTaskDelete(Context context, Builder builder) {
        super(context, R.style.customizedDialog);
        readValueFromBuilder(builder);
    }

    public static class Builder {
        private Context context;
        private CharSequence title;
        private CharSequence subtitle;
        private CharSequence confirmPrompt;
        private CharSequence cancelPrompt;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        /**
         * -1 stands for no theme; show() uses only values greater than zero.
         */
        private int themeResId = -1;
        private boolean hideSubTitle = false;
        /**
         * The title is bold unless showBoldText(false) is called.
         */
        private boolean showBoldText = true;

        /**
         * dialog构造方法
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        /**
         * 设置标题
         */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * 设置标题
         */
        public Builder setTitle(int resId) {
            // The resource is resolved now through the Builder's context, so the text is fixed at
            // build time rather than when the dialog is shown.
            this.title = this.context.getString(resId);
            return this;
        }

        /**
         * 隐藏子标题
         */
        public Builder hideSubTitle() {
            // Only the flag is recorded. A later showSubTitle call clears it again, so whichever
            // of the two is called last wins.
            this.hideSubTitle = true;
            return this;
        }

        /**
         * 是否显示加粗文字
         */
        public Builder showBoldText(boolean showBoldText) {
            this.showBoldText = showBoldText;
            return this;
        }

        /**
         * 显示子标题
         */
        public Builder showSubTitle(CharSequence subTitle) {
            // Sets the text and clears hideSubTitle, which undoes an earlier hideSubTitle() call.
            this.subtitle = subTitle;
            this.hideSubTitle = false;
            return this;
        }

        public Builder showSubTitle(int subTitleId) {
            this.subtitle = this.context.getString(subTitleId);
            this.hideSubTitle = false;
            return this;
        }

        /**
         * 弹窗的宽度，不设置默认是WRAP_CONTENT
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * 弹窗高度，不设置默认是WRAP_CONTENT
         */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * 确认按钮文字
         */
        public Builder setConfirmPrompt(int confirmStrId) {
            this.confirmPrompt = this.context.getString(confirmStrId);
            return this;
        }

        /**
         * 确认按钮文字
         */
        public Builder setConfirmPrompt(CharSequence confirmStr) {
            this.confirmPrompt = confirmStr;
            return this;
        }

        /**
         * 取消按钮文字
         */
        public Builder setCancelPrompt(int cancelStrId) {
            this.cancelPrompt = this.context.getString(cancelStrId);
            return this;
        }

        /**
         * 取消按钮文字
         */
        public Builder setCancelPrompt(CharSequence cancelStr) {
            this.cancelPrompt = cancelStr;
            return this;
        }

        /**
         * 确认按钮回调
         */
        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }


        /**
         * 取消回调
         */
        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }


        /**
         * 一切设置完成后：show()将窗口显示
         */
        public void show() {
            // Each call builds and shows a fresh dialog, with isSelect reset to false.
            if (themeResId > 0)
                new DialogTaskDelete(context, themeResId, this).show();
            else
                new DialogTaskDelete(context, this).show();
        }
    }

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
        // Must precede setContentView, because window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_task_delete);
        initView();
    }

    private void initView() {
        dialog_task_delete_select = findViewById(R.id.dialog_task_delete_select);
        // Flips isSelect and swaps the icon in the same step so the picture always matches the
        // flag: unselected, tap, selected, tap, unselected.
        dialog_task_delete_select.setOnClickListener(v -> {
            if (isSelect) {
                isSelect = false;
                dialog_task_delete_select.setImageResource(R.drawable.list_file_unselected);
            } else {
                isSelect = true;
                dialog_task_delete_select.setImageResource(R.drawable.list_file_selected);
            }

        });
        tv_title = (TextView) findViewById(R.id.dialog_task_delete_title);
        // A null title keeps the layout's text; any non-null value, even an empty one, replaces
        // it.
        if (null != title) {
            tv_title.setText(title);
        }
        // Both branches set a typeface, so the layout's own title typeface is replaced either way.
        if (showBoldText)
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        else
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        tv_subtitle = (TextView) findViewById(R.id.dialog_task_delete_message);
        if (null != subtitle) {
            tv_subtitle.setText(subtitle);
        }

        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        // onClick matches this same id, so renaming it must change both places.
        btn_confirm = (Button) findViewById(R.id.btn_comfirm);
        btn_confirm.setOnClickListener(this);

        // Button labels change only when a prompt was set on the Builder; otherwise the layout's
        // labels stay.
        if (null != cancelPrompt) {
            btn_cancel.setText(cancelPrompt);
        }
        if (null != confirmPrompt) {
            btn_confirm.setText(confirmPrompt);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            // The dialog is dismissed before the callback, so the callback runs with the dialog
            // already closed.
            this.dismiss();
            if (cancelCallback != null)
                cancelCallback.cancel();
        } else if (id == R.id.btn_comfirm) {
            this.dismiss();
            // Passes the checkbox state at the moment of the press, for example true after an odd
            // number of taps on the image.
            if (confirmCallback != null)
                confirmCallback.confirm(isSelect);
        }
    }

    /**
     * 确认按钮回调接口
     */
    public interface ConfirmCallback {
        /**
         * 确认按钮回调触发，参数为是否勾选
         */
        void confirm(boolean isSelect);
    }

    /**
     * 取消按钮回调接口
     */
    public interface CancelCallback {
        /**
         * 取消按钮回调触发
         */
        void cancel();
    }


    @Override
    public void show() {
        // super.show() runs onCreate on first show, then the Builder's size is applied. No gravity
        // is set here, so position comes from the theme.
        super.show();
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        attributes.height = height;
        attributes.width = width;
        this.getWindow().setAttributes(attributes);
    }
}
