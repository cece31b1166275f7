package cn.fentelin.udrive.util;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool that runs transfer tasks. Its queue is a PriorityBlockingQueue of
 * {@link PriorityRunnable}s; a task paused while it waits is skipped by its runnable.
 */
public class PausableThreadPool extends ThreadPoolExecutor {

    private static final String TAG = "PausableThreadPool";

    public PausableThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                              TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // a task that throws must not pass unnoticed (the worker thread is replaced)
        if (t != null) {
            Log.e(TAG, "task failed: " + r, t);
        }
    }
}
