package cn.fentelin.udrive.util;

/**
 * A worker thread whose job can be cancelled: cancel() marks the runnable, which checks
 * isCancelled() between its steps and drops its result. The thread is not interrupted, so
 * a protocol connection in use is never broken half way.
 */
public class CancelableThread extends Thread {

    private final CancelableRunnable mRunnable;

    public CancelableThread(CancelableRunnable runnable) {
        super(runnable, "CancelableThread");
        mRunnable = runnable;
    }

    public void cancel() {
        mRunnable.cancel();
    }

    /**
     * The job of a {@link CancelableThread}.
     */
    public static abstract class CancelableRunnable implements Runnable {

        private volatile boolean mCancelled = false;

        public boolean isCancelled() {
            return mCancelled;
        }

        public void cancel() {
            mCancelled = true;
        }
    }
}
