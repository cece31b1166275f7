/*
 * Shows a single-line text input dialog that is configured through its nested Builder. The Builder
 * collects title, subtitle, prefilled text, hint, focus, size and two callbacks, then creates and
 * shows the dialog in one step. The private constructors copy every Builder value into fields.
 * onCreate then inflates the layout and initView applies those values to the views, and show()
 * sizes the window afterwards. Pressing either button dismisses the dialog first and then reports
 * to the matching callback; the confirm callback receives the field's text.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;

public class DialogEditText extends Dialog implements View.OnClickListener {
    private Context context;
    private CharSequence title;
    private CharSequence subtitle;
    private CharSequence contentTxt;
    private CharSequence hinttxt;
    /**
     * Number of leading characters to pre-select in the field. Zero or below leaves the selection
     * untouched, and -1 is the unset value.
     */
    private int selectTextWidth;
    /**
     * When true the edit field gets focus on open; otherwise the dialog's container takes it.
     */
    private boolean requestFocus;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;

    private Button btn_confirm;
    private Button btn_cancel;
    private EditText edt_text;
    private ImageView edt_delete;
    private TextView tv_title;
    private TextView tv_subtitle;

    private LinearLayout layout_dialog;

    /**
     * Window size applied in show(), copied unchanged from the Builder, whose defaults are -2.
     */
    private int width;
    private int height;
    private boolean hideSubTitle = false;
    private boolean showBoldText = true;

    public interface ConfirmCallback {
        void confirm(CharSequence text);
    }

    public interface CancelCallback {
        void cancel();
    }

    /**
     * Builder.show() uses this constructor only when it was given a positive theme id. The
     * defaults set here are overwritten at once by readValueFromBuilder.
     */
    private DialogEditText(Context context, int themeResId, final Builder builder) {
        super(context, themeResId);
        this.selectTextWidth = -1;
        this.requestFocus = false;
        this.readValueFromBuilder(builder);
    }

    /**
     * Falls back to the customizedDialog style when the Builder has no positive theme id.
     */
    private DialogEditText(Context context, Builder builder) {
        super(context, R.style.customizedDialog);
        this.selectTextWidth = -1;
        this.requestFocus = false;
        this.readValueFromBuilder(builder);
    }

    /**
     * Copies every Builder setting except the theme id, which has already gone to the super
     * constructor.
     */
    private void readValueFromBuilder(Builder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.hideSubTitle = builder.hideSubTitle;
        this.showBoldText = builder.showBoldText;
        this.contentTxt = builder.contentTxt;
        this.selectTextWidth = builder.selectTextWidth;
        this.hinttxt = builder.hinttxt;
        this.requestFocus = builder.requestFocus;
        this.height = builder.height;
        this.width = builder.width;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        this.requestWindowFeature(1);
        this.setContentView(R.layout.dialog_edittext);
        // initView must run after setContentView, because every lookup in it searches the inflated
        // layout.
        this.initView();
    }

    @Override
    public void onAttachedToWindow() {
    }

    private void initView() {
        this.layout_dialog = (LinearLayout)this.findViewById(R.id.layout_dialog);
        this.edt_delete = (ImageView)this.findViewById(R.id.edt_delete);
        // Clearing the field also hides this icon, because the text watcher below reacts to the
        // now-empty text.
        this.edt_delete.setOnClickListener(v -> edt_text.setText(""));

        this.tv_title = (TextView)this.findViewById(R.id.tv_title);
        if (this.title != null) {
            this.tv_title.setText(this.title);
        }

        if (this.showBoldText) {
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        this.tv_subtitle = (TextView)this.findViewById(R.id.tv_subtitle_switch);
        if (this.subtitle != null) {
            this.tv_subtitle.setText(this.subtitle);
        }
        // Hiding wins over a supplied subtitle: the text is still set, but the view is removed
        // from the layout.
        if (hideSubTitle) {
            this.tv_subtitle.setVisibility(View.GONE);
        }

        this.edt_text = (EditText)this.findViewById(R.id.edt_text);
        this.edt_text.setText(this.contentTxt);
        // Selects the first selectTextWidth characters. For example, prefilled "report.txt" with
        // width 6 highlights "report", so typing replaces only that part.
        if (this.selectTextWidth > 0) {
            this.edt_text.setSelection(0, this.selectTextWidth);
        }

        // The watcher is added after the prefilled text is set, so it does not fire for that text.
        // The delete icon's starting visibility comes from the layout, and only later edits toggle
        // it.
        this.edt_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    edt_delete.setVisibility(View.VISIBLE);
                } else {
                    edt_delete.setVisibility(View.GONE);
                }

            }
        });


        if (this.hinttxt != null) {
            this.edt_text.setHint(this.hinttxt);
        }

        // Exactly one view takes focus: either the edit field, or the container, which leaves the
        // field unfocused.
        if (this.requestFocus) {
            this.edt_text.setFocusable(true);
            this.edt_text.setFocusableInTouchMode(true);
            this.edt_text.requestFocus();
        } else {
            this.layout_dialog.setFocusable(true);
            this.layout_dialog.setFocusableInTouchMode(true);
            this.layout_dialog.requestFocus();
        }

        this.btn_cancel = (Button)this.findViewById(R.id.btn_cancel);
        this.btn_cancel.setOnClickListener(this);
        this.btn_confirm = (Button)this.findViewById(R.id.btn_comfirm);
        this.btn_confirm.setOnClickListener(this);
    }

    /**
     * Both buttons dismiss the dialog before invoking their callback; if no callback was set, the
     * button just closes the dialog.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_cancel:
                this.dismiss();
                if (this.cancelCallback != null) {
                    this.cancelCallback.cancel();
                }
                break;
            case R.id.btn_comfirm:
                this.dismiss();
                if (this.confirmCallback != null) {
                    // Passes the field's text as it stands when confirming; an untouched field
                    // yields the prefilled content.
                    this.confirmCallback.confirm(this.edt_text.getText());
                }
                break;
            default:
        }
    }

    /**
     * The size is applied after super.show(), by which point onCreate has run and the window is
     * set up. With the Builder defaults, both dimensions are set to -2.
     */
    public void show() {
        super.show();
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.height = this.height;
        params.width = this.width;
        this.getWindow().setAttributes(params);
    }

    /**
     * Collects settings through chained setters and builds the dialog only in show(). The int
     * overloads resolve string resources immediately, using the builder's context.
     */
    public static class Builder {
        private Context context;
        private CharSequence title;
        private CharSequence subtitle;
        private CharSequence contentTxt;
        private CharSequence hinttxt;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        /**
         * Stays -1 unless the two-argument constructor supplies a value; only positive values are
         * passed on as a theme.
         */
        private int themeResId = -1;
        private boolean hideSubTitle = false;
        private boolean showBoldText = true;
        private int selectTextWidth = -1;
        private boolean requestFocus = false;
        private int width = -2;
        private int height = -2;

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

        public Builder setTitle(int title) {
            this.title = this.context.getString(title);
            return this;
        }

        public Builder hideSubTitle() {
            this.hideSubTitle = true;
            return this;
        }

        public Builder showBoldText(boolean isShowBoldText) {
            this.showBoldText = isShowBoldText;
            return this;
        }

        public Builder showSubTitle(CharSequence subTitle) {
            this.subtitle = subTitle;
            return this;
        }

        public Builder showSubTitle(int subTitle) {
            this.subtitle = this.context.getString(subTitle);
            return this;
        }

        public Builder setContentText(CharSequence contentTxt) {
            this.contentTxt = contentTxt;
            return this;
        }

        public Builder setContentText(int contentTxt) {
            this.contentTxt = this.context.getString(contentTxt);
            return this;
        }

        public Builder setSelectTextWidth(int selectTextWidth) {
            this.selectTextWidth = selectTextWidth;
            return this;
        }

        public Builder setHint(CharSequence hint) {
            this.hinttxt = hint;
            return this;
        }

        public Builder setHintRes(int hint) {
            this.hinttxt = this.context.getString(hint);
            return this;
        }

        public Builder setRequestFocus() {
            this.requestFocus = true;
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

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        /**
         * Each call creates a fresh dialog, so repeated calls show several dialogs built from the
         * same settings.
         */
        public void show() {
            DialogEditText dialogEditText;
            if (this.themeResId > 0) {
                dialogEditText = new DialogEditText(this.context, this.themeResId, this);
            } else {
                dialogEditText = new DialogEditText(this.context, this);
            }

            dialogEditText.show();
        }
    }
}
