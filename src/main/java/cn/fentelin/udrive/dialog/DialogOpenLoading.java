/*
 * Shows a modal loading dialog for one file, with the file's icon, name and formatted size in the
 * header and a progress bar that is refreshed from a transfer task until the task reports success.
 * Callers set it up through the nested Builder, whose show() picks the themed or plain
 * constructor. The constructor copies the builder's values into fields, onCreate looks up the
 * views, and show() sizes the window and starts a Handler loop that polls the task every 400 ms.
 * The cancel button and every dismissal stop that loop and report back through CancelCallback.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.widgets.controls.ProgressIndicator;

public class DialogOpenLoading extends Dialog {
    private Context context;
    private CancelCallback cancelCallback;
    private MyAbsTask task;
    /**
     * Message code for the polling loop; every send and removal in this class uses it, which is
     * how dismiss() can stop the loop.
     */
    private static final int MSG_PROGRESS = 100;

    private ImageView open_drawable;//文件封面
    private TextView open_title;//文件名字
    private TextView open_size;//文件大小
    private ProgressIndicator open_progress;//进度条
    private TextView open_cancel;//取消

    /**
     * 是否显示二级提示
     */
    private boolean hideSubTitle = false;
    /**
     * 是否放大主体文本的字体
     */
    private boolean showBoldText = true;
    /**
     * 宽度和高度
     */
    private int width;
    private int height;
    private CharSequence subtitle;

    /**
     * File that fills the header; when it is null the header keeps whatever the layout shows by
     * default.
     */
    private AbsFile absFile;

    /**
     * Used by the builder only for a positive theme id; both constructors copy the builder's state
     * the same way.
     */
    private DialogOpenLoading(Context context, int theme, Builder builder) {
        super(context, theme);
        readValueFromBuilder(builder);
    }

    private DialogOpenLoading(Context context, Builder builder) {
        super(context);
        readValueFromBuilder(builder);
    }

    /**
     * Copies every value the dialog uses at runtime from the builder. The theme id is not copied
     * because the constructor has already passed it to super.
     */
    private void readValueFromBuilder(Builder builder) {
        this.context = builder.context;
        this.absFile = builder.absFile;
        this.subtitle = builder.subtitle;
        this.hideSubTitle = builder.hideSubTitle;
        this.showBoldText = builder.showBoldText;
        this.height = builder.height;
        this.width = builder.width;
        this.cancelCallback = builder.cancelCallback;
        this.task = builder.task;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        initView();
    }

    private void initView() {
        this.open_drawable = findViewById(R.id.open_drawable);
        open_title = findViewById(R.id.open_title);
        open_size = findViewById(R.id.open_size);
        open_progress = findViewById(R.id.open_progress);
        open_cancel = findViewById(R.id.open_cancel);
        // The header is filled only when a file was given to the builder.
        if (absFile != null) {
            open_drawable.setImageResource(FileUtil.getResIdForExtension(absFile));
            open_title.setText(absFile.getFileName());
            open_size.setText("文件大小: " + FileUtil.getSizeFormat(absFile.getFileSize()));
        }
        // A cancel tap calls dismiss() first, and dismiss() already calls
        // cancelCallback.dismiss(), so the callback hears dismiss() and then cancel(); removing
        // the messages a second time does nothing more, since dismiss() already removed them.
        open_cancel.setOnClickListener((v) -> {
            dismiss();
            mHandler.removeMessages(MSG_PROGRESS);
            if (cancelCallback != null) {
                cancelCallback.cancel();
            }
        });
        // The bar's capacity is 100, so each value read from task.getProgress() in the handler is
        // drawn against a scale of 0 to 100.
        open_progress.setCapacity(100);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    /**
     * Every close of the dialog passes through here, including the back key, which Dialog routes
     * through cancel() to dismiss(). So the polling loop always stops, and the callback's
     * dismiss() is told about every close, not only about cancel taps.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mHandler.removeMessages(MSG_PROGRESS);
        if (cancelCallback != null) {
            cancelCallback.dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        // The size is applied after super.show(), once the window is showing; when the builder's
        // setters are not called, both values are WRAP_CONTENT.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = height;
        params.width = width;
        getWindow().setAttributes(params);
        // A task that finished before the dialog appeared closes it at once.
        if (task != null && task.isSuccess()) {
            dismiss();
        }
        // Starts the polling loop with an immediate first tick; later ticks reschedule themselves
        // in the handler.
        mHandler.sendEmptyMessage(MSG_PROGRESS);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs the
     * dialog, so ticks run on that thread and may touch the views. On each tick a successful task
     * closes the dialog; otherwise the bar is updated and the next tick is scheduled 400 ms later.
     * With a null task the first tick does nothing, so the loop ends and the bar stays where it
     * is.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_PROGRESS) {
                if (task != null) {
                    if (task.isSuccess()) {
                        dismiss();
                    } else {
                        open_progress.setProgress(task.getProgress());
                        sendEmptyMessageDelayed(MSG_PROGRESS, 400);
                    }
                }
            }
        }
    };

    /**
     * dismiss() is called on every close of the dialog; cancel() is called only after a tap on the
     * cancel button, and after dismiss().
     */
    public interface CancelCallback {
        void cancel();

        void dismiss();
    }


    public static class Builder {
        private Context context;
        /**
         * -1 means no theme; show() uses the themed constructor only when this is greater than
         * zero, so 0 also falls back to the plain one.
         */
        private int themeResId = -1;
        private boolean hideSubTitle = false;
        private boolean showBoldText = true;
        /**
         * Window size defaults, applied by the dialog's show(); setWidth and setHeight replace
         * them.
         */
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private CharSequence confirmPrompt;
        private CharSequence cancelPrompt;
        private CharSequence subtitle;
        private CancelCallback cancelCallback;
        private MyAbsTask task;

        private AbsFile absFile;

        public MyAbsTask getTask() {
            return task;
        }

        public Builder setTask(MyAbsTask task) {
            this.task = task;
            return this;
        }

        public AbsFile getAbsFile() {
            return absFile;
        }

        public Builder setAbsFile(AbsFile file) {
            this.absFile = file;
            return this;
        }

        /**
         * Builder 构造器
         *
         * @param context 上下文
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Builder 构造器
         *
         * @param context 上下文
         * @param theme   需要指定的 theme id
         */
        public Builder(Context context, int theme) {
            this.context = context;
            this.themeResId = theme;
        }

        /**
         * 隐藏副标题
         *
         * @return builder
         */
        public Builder hideSubTitle() {
            this.hideSubTitle = true;
            return this;
        }

        /**
         * 是否显示加粗的文字，默认显示加粗，取消加粗调用 showBoldText(false)
         *
         * @param showBold
         * @return
         */
        public Builder showBoldText(boolean showBold) {
            this.showBoldText = showBold;
            return this;
        }

        /**
         * 显示副标题
         *
         * @param subtitle 副标题字符串
         * @return builder
         */
        public Builder showSubTitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            this.hideSubTitle = false;
            return this;
        }

        /**
         * 显示副标题
         *
         * @param subtitleRes 副标题资源ID
         * @return
         */
        public Builder showSubTitle(int subtitleRes) {
            this.subtitle = context.getString(subtitleRes);
            this.hideSubTitle = false;
            return this;
        }

        /**
         * 设置宽度
         *
         * @param width 宽度
         * @return
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * 设置高度
         *
         * @param height 高度
         * @return
         */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * 设置确认提醒（进行操作时会出现的弹窗提醒）
         *
         * @param promResId
         * @return
         */
        public Builder setConfirmPrompt(int promResId) {
            this.confirmPrompt = context.getString(promResId);
            return this;
        }

        /**
         * 设置确认提醒
         *
         * @param promt
         * @return
         */
        public Builder setConfirmPrompt(CharSequence promt) {
            this.confirmPrompt = promt;
            return this;
        }

        /**
         * 设置取消提醒（取消操作时会出现的弹窗提醒）
         *
         * @param promptResId
         * @return
         */
        public Builder setCancelPrompt(int promptResId) {
            this.cancelPrompt = context.getString(promptResId);
            return this;
        }

        /**
         * 设置取消提醒
         *
         * @param prompt 提醒
         * @return
         */
        public Builder setCancelPrompt(CharSequence prompt) {
            this.cancelPrompt = prompt;
            return this;
        }

        public Builder setCancelCallback(CancelCallback callback) {
            cancelCallback = callback;
            return this;
        }

        /**
         * 显示
         */
        public void show() {
            // Builds and shows a new dialog on each call and gives the caller no reference to it.
            // The dialog therefore closes only through its cancel button, task success, or
            // Dialog's standard closes such as the back key.
            if (themeResId > 0) {
                DialogOpenLoading dialog = new DialogOpenLoading(context, themeResId, this);
                dialog.show();
            } else {
                DialogOpenLoading dialog = new DialogOpenLoading(context, this);
                dialog.show();
            }
        }

    }

}
