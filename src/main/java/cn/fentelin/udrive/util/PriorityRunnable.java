package cn.fentelin.udrive.util;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import cn.fentelin.udrive.model.transmitting.MyAbsTask;

/**
 * A transfer task waiting in a {@link PausableThreadPool}. TaskUtil's queue runs the highest
 * {@link #priority} first and, at equal priority, the earliest {@link #estTime}.
 */
public class PriorityRunnable implements Runnable {

    private static final String TAG = "PriorityRunnable";

    /** A new (or re-run) task. */
    private static final int PRIORITY_START = 0;
    /** A resumed or retried task: it has a part done already, so it goes first. */
    private static final int PRIORITY_RESUME = 1;

    // queueing times are kept strictly increasing, so tasks of equal priority stay in order
    private static final AtomicLong sLastTime = new AtomicLong();

    // the tasks a pool has started: TaskUtil.insertTask is called again for every running task
    // (each new transfer, each backup run), and a task must not run twice at once or again when done
    private static final Set<MyAbsTask> sStarted = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<MyAbsTask, Boolean>()));

    public int priority;
    /** When the task was queued (ms). */
    public long estTime;

    private final MyAbsTask mTask;

    private PriorityRunnable(MyAbsTask task, int priority) {
        mTask = task;
        this.priority = priority;
        this.estTime = nextTime();
    }

    public static PriorityRunnable createStartRunnable(MyAbsTask task) {
        return new PriorityRunnable(task, PRIORITY_START);
    }

    public static PriorityRunnable createResumeRunnable(MyAbsTask task) {
        return new PriorityRunnable(task, PRIORITY_RESUME);
    }

    @Override
    public void run() {
        if (mTask.pauseFlag) {
            // paused while waiting: it stays paused until TaskUtil queues it again
            Log.i(TAG, "skip paused task " + mTask.getFileName());
            return;
        }
        if (!sStarted.add(mTask)) {
            Log.i(TAG, "skip task queued again " + mTask.getFileName());
            return;
        }
        mTask.start();
    }

    private static long nextTime() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = sLastTime.get();
            long next = Math.max(now, last + 1);
            if (sLastTime.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}
