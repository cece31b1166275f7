package cn.fentelin.widgets.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.fentelin.udrive.R;

/** A running backup-task row: the same row as RunningTaskLayout, without its menu. */
public class BackupRunningTaskLayout extends FrameLayout {

    public BackupRunningTaskLayout(Context context) {
        this(context, null);
    }

    public BackupRunningTaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_running_task, this);
    }
}
