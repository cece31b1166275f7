/*
 * Shows a popup menu of operations on the selected files and keeps each button's enabled state in
 * step with how many files are selected. The constructor attaches this window to the selected-file
 * subject and sets the initial button states. Update re-checks the states when message 4 arrives,
 * and dismiss detaches the window again. A tap on any of the five buttons calls the matching
 * callback method, if a callback is set, and then closes the window.
 */
package cn.fentelin.udrive.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;

/** 针对于选中文件的 操作 按钮菜单 的PopupWindow */
public class PopWindowOperation extends PopupWindow implements View.OnClickListener, IObserver {
    private Context context;
    private View contentView;
    private View anchorView;
    /**
     * Height of the whole window. show uses it to turn the anchor's bottom edge into an offset
     * measured up from the window's bottom.
     */
    private int windowHeight;

    private TextView tv_rename;
    private TextView tv_move;
    private TextView tv_copy;
    private TextView tv_transmit;
    private TextView tv_detail;


    /**
     * May stay null. A tap then only closes the window, with no operation run.
     */
    private PopOperationCallback callback;



// ///////////////////////////////////////////////////////////
// 消息响应
// ///////////////////////////////////////////////////////////

    @Override
    public void Update(int message) {
        // 4: 文件勾选状态变化
        if (message == 4)
            setButtonsState();
    }

    // ##########################################################
    // ### UI交互函数
    // ##########################################################
    public PopWindowOperation(Context context, View anchor, View contentView,
                              int width, int height, boolean focusable, int windowHeight){
        super(contentView, width, height, focusable);
        this.context = context;
        this.anchorView = anchor;
        this.contentView = contentView;
        this.windowHeight = windowHeight;
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popup));
        setTouchable(true);
        setFocusable(true);

        tv_rename = contentView.findViewById(R.id.tv_rename);
        tv_rename.setOnClickListener(this);

        tv_move = contentView.findViewById(R.id.tv_move);
        tv_move.setOnClickListener(this);

        tv_copy = contentView.findViewById(R.id.tv_copy);
        tv_copy.setOnClickListener(this);

        tv_transmit = contentView.findViewById(R.id.tv_transmit);
        tv_transmit.setOnClickListener(this);

        tv_detail = contentView.findViewById(R.id.tv_detail);
        tv_detail.setOnClickListener(this);

        // From here on the subject holds a reference to this window. dismiss must run to detach
        // it, or Update keeps firing for a window that is gone.
        MySubjects.getInstance().getSelectFileSubject().Attach(this);
        setButtonsState();
    }

    public void show(){
        Rect windowRect = new Rect();
        anchorView.getGlobalVisibleRect(windowRect);
        // Example: windowHeight 1920 and anchor bottom 1800 give top 120. Adding the anchor height
        // of 100 gives a y offset of 220 from the bottom with END|BOTTOM gravity, so the popup's
        // bottom meets the anchor's top at 1700, right-aligned.
        int top = windowHeight - windowRect.bottom;
        showAtLocation(anchorView, Gravity.END| Gravity.BOTTOM,
                0,
                top + anchorView.getHeight());
    }

    @Override
    public void dismiss() {
        // Detaching comes before the window closes. This runs after every button tap as well as on
        // outside dismissal.
        MySubjects.getInstance().getSelectFileSubject().Detach(this);
        super.dismiss();
    }

    /** 根据当前勾选 文件数量，设置按钮状态 */
    private void setButtonsState() {
        // Zero selected disables every button and one selected enables them all. Two or more keep
        // move, copy and transmit but disable rename and detail.
        if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
            tv_rename.setEnabled(false);
            tv_move.setEnabled(false);
            tv_copy.setEnabled(false);
            tv_transmit.setEnabled(false);
            tv_detail.setEnabled(false);
        } else if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 1) {
            tv_rename.setEnabled(true);
            tv_move.setEnabled(true);
            tv_copy.setEnabled(true);
            tv_transmit.setEnabled(true);
            tv_detail.setEnabled(true);
        } else {
            tv_rename.setEnabled(false);
            tv_move.setEnabled(true);
            tv_copy.setEnabled(true);
            tv_transmit.setEnabled(true);
            tv_detail.setEnabled(false);
        }
    }


    @Override
    public void onClick(View v) {
        // A view id not listed below falls through the switch with no action, and the window stays
        // open.
        switch (v.getId()) {
            case R.id.tv_rename: {
                if (callback != null)
                    callback.rename();
                // The callback runs before the dismiss, so the window is still attached and
                // showing while the operation starts.
                dismiss();
                break;
            }
            case R.id.tv_move: {
                if (callback != null)
                    callback.move();
                dismiss();
                break;
            }
            case R.id.tv_copy: {
                if (callback != null)
                    callback.copy();
                dismiss();
                break;
            }
            case R.id.tv_transmit: {
                if (callback != null)
                    callback.transmit();
                dismiss();
                break;
            }
            case R.id.tv_detail: {
                if (callback != null)
                    callback.showDetail();
                dismiss();
                break;
            }
        }
    }

    /**
     * Replaces any earlier callback. Passing null turns the buttons into close-only taps.
     */
    public void setPopOperationCallback(PopOperationCallback callback) {this.callback = callback; }

    public interface PopOperationCallback {
        void rename();
        void move();
        void copy();
        void transmit();
        void showDetail();
    }
}
