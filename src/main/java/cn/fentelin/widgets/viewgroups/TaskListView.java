package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/** The expandable list of a transfer direction's tasks (running and finished groups). */
public class TaskListView extends ExpandableListView {

    public TaskListView(Context context) {
        super(context);
    }

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
