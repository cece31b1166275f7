/*
 * A task row with a hidden menu beneath it, both inflated into a vertical layout. onClick handles
 * every click: a tap on the row opens or closes the menu, while a tap on either menu item closes
 * the menu and reports to the listener, passing this layout so the caller can tell which task it
 * was.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/**
 * A running-task row. Tapping the row shows a menu under it with a function
 * item (pause, resume or retry, set by the adapter) and a delete item.
 */
public class RunningTaskLayout extends LinearLayout implements View.OnClickListener {

    public interface OnMenuClickListener {
        void functionMenuClick(RunningTaskLayout v);

        void deleteMenuClick(RunningTaskLayout v);
    }

    private View mRow;
    private View mMenu;
    private TextView mTvFunction;
    private View mTvDelete;
    private OnMenuClickListener mListener;

    public RunningTaskLayout(Context context) {
        this(context, null);
    }

    public RunningTaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The row is inflated first so the menu, inflated next, lies under it in the vertical
        // order.
        inflate(context, R.layout.view_running_task, this);
        inflate(context, R.layout.view_running_task_menu, this);
        mRow = findViewById(R.id.ll_running_task);
        mMenu = findViewById(R.id.ll_running_menu);
        mTvFunction = findViewById(R.id.tv_menu_function);
        mTvDelete = findViewById(R.id.tv_menu_delete);
        mRow.setOnClickListener(this);
        mTvFunction.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
    }

    /** Binds the row to a task's listener; the menu starts closed. */
    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mListener = listener;
        mMenu.setVisibility(GONE);
    }

    public void setFunctionText(int stringRes) {
        mTvFunction.setText(stringRes);
    }

    @Override
    public void onClick(View v) {
        if (v == mRow) {
            mMenu.setVisibility(mMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
            return;
        }
        // The menu closes even when no listener is set.
        mMenu.setVisibility(GONE);
        if (mListener == null) {
            return;
        }
        if (v == mTvFunction) {
            mListener.functionMenuClick(this);
        } else {
            mListener.deleteMenuClick(this);
        }
    }
}
