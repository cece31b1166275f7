/*
 * Shows a read-only summary of one shared link in a centered dialog that has a single confirm
 * button. A Builder collects the context, size, callbacks and ShareLink. Its show() picks a
 * constructor by theme, and the constructor copies the Builder's values into fields. When the
 * dialog is first shown, onCreate inflates the layout and initView fills the text views from the
 * ShareLink; show() then resizes and centers the window. Pressing the button dismisses the dialog
 * and then runs the confirm callback if one was set.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.ShareLink;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogShareDetails extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView dialog_share_name;
    private TextView dialog_share_catogare;
    private TextView dialog_share_days;
    private TextView dialog_share_sender;
    private TextView dialog_share_message;
    private TextView dialog_share_time;
    private Button dialog_share_sure;
    private RecyclerView recyclerView;

    private int width;
    private int height;

    /**
     * Source of every value shown. When it is null, initView still wires the button but leaves all
     * text views as the layout defines them.
     */
    private ShareLink shareLink;

    private CharSequence link_title;
    private CharSequence error1;
    private boolean hideSubtitle = false;
    private boolean showBoldText = true;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;

    /**
     * 构造器
     */
    public DialogShareDetails(Context context, int dialogThemeResId, Builder builder) {
        super(context, dialogThemeResId);
        // Values are copied out of the Builder here, so setters called on the Builder afterwards
        // do not change this dialog.
        readValueFromBuilder(builder);
    }

    public DialogShareDetails(Context context, Builder builder) {
        super(context, R.style.customizedDialog);
        readValueFromBuilder(builder);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_details);
        // Views are looked up only after setContentView, because findViewById searches the
        // inflated layout.
        initView();
    }

    private void initView() {
        dialog_share_name = findViewById(R.id.dialog_share_name);
        dialog_share_catogare = findViewById(R.id.dialog_share_catogare);
        dialog_share_days = findViewById(R.id.dialog_share_days);
        dialog_share_sender = findViewById(R.id.dialog_share_sender);
        dialog_share_message = findViewById(R.id.dialog_share_message);
        dialog_share_time = findViewById(R.id.dialog_share_time);

        dialog_share_sure = findViewById(R.id.dialog_share_sure);
        dialog_share_sure.setOnClickListener(this);

        if (shareLink != null) {
            dialog_share_name.setText(shareLink.getAbsfile_name());
            // Link type 1 gets the download label; every other value, including 0 or an unknown
            // type, gets the upload label.
            if (shareLink.getLink_type() == 1){

                dialog_share_catogare.setText("下载");
            }else {
                dialog_share_catogare.setText("上传");

            }
            // An empty duration leaves the days view as the layout has it. Otherwise the day unit
            // is appended, so "7" shows as 7 followed by the day suffix.
            if (!shareLink.getTime().equals("")){
                dialog_share_days.setText(shareLink.getTime()+"天");
            }
            dialog_share_sender.setText(shareLink.getSender());
            dialog_share_message.setText(shareLink.getMessage());
            // The creation time string is read as milliseconds since the epoch, which is what
            // Date(long) expects, and is formatted below in the device's default time zone.
            long time = Long.valueOf(shareLink.getCreate_time());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            String date = sdf.format(new Date(time));
            dialog_share_time.setText(date);
        }

    }


    private void readValueFromBuilder(Builder builder) {
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
        this.shareLink = builder.shareLink;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The dialog is dismissed before the callback runs, so the callback sees it already closed
        // and may open another dialog.
        if (id == R.id.dialog_share_sure) {
            this.dismiss();
            if (confirmCallback != null) {
                confirmCallback.confirm();
            }
        }
    }

    @Override
    public void show() {
        // On first use super.show() creates the dialog, which runs onCreate. The size set below
        // therefore overrides whatever size the theme and layout gave the window.
        super.show();
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        // Both values default to WRAP_CONTENT from the Builder; a caller may pass MATCH_PARENT or
        // a pixel size instead.
        attributes.height = height;
        attributes.width = width;
        this.getWindow().setAttributes(attributes);
        this.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * builder 构造方法
     */
    public static class Builder {
        private Context context;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        private ShareLink shareLink;

        /**
         * -1 means no theme was given. Builder.show() treats any value not above zero as absent
         * and falls back to the customizedDialog style.
         */
        private int themeResId = -1;

        /**
         * builder 方法构造
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * builder 方法构造
         */
        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        /**
         * 获取连接对象
         */
        public ShareLink getShareLink() {
            return shareLink;
        }

        /**
         * 设置连接对象
         */
        public Builder setShareLink(ShareLink shareLink) {
            this.shareLink = shareLink;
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
         * 一切设置完成后，调用show()将窗口进行显示
         */
        public void show() {
            // Each call builds a new dialog, so calling show() twice on one Builder opens two
            // dialogs.
            if (themeResId > 0)
                new DialogShareDetails(context, themeResId, this).show();
            else
                new DialogShareDetails(context, this).show();
        }
    }

    /**
     * 确认按钮回调接口
     */
    public interface ConfirmCallback {
        /**
         * 确认按钮回调触发
         */
        void confirm();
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
}
