/*
 * Offers three actions for a failed transfer task, delete, retry and cancel, in a full-width
 * bottom sheet that dims the hosting activity. The constructor chooses the title and the retry
 * label from the isUploadTask flag, wires all three buttons and sets the bottom animation. show
 * halves the activity window's alpha and dismiss restores it. onClick forwards delete and retry to
 * the callback and then closes the sheet.
 */
package cn.fentelin.udrive.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.udrive.R;

public class PopWindowFailedTaskHandler extends PopupWindow implements View.OnClickListener{
    private View anchorView;
    private View contentView;
    private Context context;

    private TextView tv_title;
    private Button btn_delete;
    private Button btn_load_again;
    private Button btn_cancel;

    private FailedTaskHandlerCallback callback;


    /**
     * Width is fixed at MATCH_PARENT and height at WRAP_CONTENT. When isUploadTask is true, both
     * the title and the retry button use the upload strings; when it is false, they use the
     * download ones. setTitle can replace the title later.
     */
    public PopWindowFailedTaskHandler(Context context, View contentView, View anchorView, boolean isUploadTask) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.anchorView = anchorView;
        this.contentView = contentView;

        tv_title = contentView.findViewById(R.id.tv_title);
        tv_title.setText(isUploadTask ? R.string.pop_failed_task_upload_title : R.string.pop_failed_task_download_title);

        btn_delete = contentView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);

        btn_load_again = contentView.findViewById(R.id.btn_load_again);
        btn_load_again.setText(isUploadTask ? R.string.pop_failed_task_upload_again : R.string.pop_failed_task_download_again);
        btn_load_again.setOnClickListener(this);

        btn_cancel = contentView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
    }

    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }

    public void setCallback(FailedTaskHandlerCallback callback) {
        this.callback = callback;
    }

    /**
     * context must be an Activity for the casts here and in dismiss to succeed. The sheet is
     * placed flush against the bottom-left corner with no offset.
     */
    public void show() {
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        lp.alpha = 0.5f;
        ((Activity)context).getWindow().setAttributes(lp);

        showAtLocation(anchorView, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
    }

    /**
     * Resets the alpha to 1 so the dimming from show does not outlast the sheet.
     */
    @Override
    public void dismiss() {
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        lp.alpha = 1f;
        ((Activity)context).getWindow().setAttributes(lp);

        super.dismiss();
    }


    /**
     * Delete and retry notify the callback first and then dismiss; with no callback set they only
     * close the sheet. Cancel never notifies.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete: {
                if (callback != null)
                    callback.delete();
                dismiss();
                break;
            }
            case R.id.btn_load_again: {
                if (callback != null)
                    callback.loadAgain();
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
     * Each method fires once per tap on its matching button, before the sheet closes.
     */
    public interface FailedTaskHandlerCallback {
        void delete();
        void loadAgain();
    }
}
