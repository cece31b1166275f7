/*
 * Runs image-loading tasks on a ThreadPoolExecutor whose queue hands out the newest task first.
 * Threads are named imageLoader#1, imageLoader#2 and so on. removeTasks drops everything still
 * waiting.
 */
package cn.fentelin.imageloader;

import android.util.Log;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageThreadPool extends ThreadPoolExecutor {
    private static final String TAG = "IMAGE_THREAD_POOL";

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // The factory is static, so thread numbering continues across every pool built from this
        // class.
        private final AtomicInteger  mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "imageLoader#" + mCount.getAndIncrement());
        }
    };




    public ImageThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new MyLinkedBlockingDeque<Runnable>(), sThreadFactory);
    }

    public void removeTasks() {
        this.getQueue().clear();
        Log.i(TAG,"queue clear called");
    }


    // queues new tasks at the head so the most recent requests run first
    static class MyLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {
        @Override
        public boolean add(T e) {
            try {
                addFirst(e);
                return true;
            } catch (IllegalStateException e1) {
                return false;
            }
        }

        @Override
        public void put(T e) throws InterruptedException {
            putFirst(e);
        }

        @Override
        public boolean offer(T e) {
            // The executor submits through offer and workers take from the head, so the queue acts
            // as a stack: tasks A, B, C queued in that order run C, B, A.
            return offerFirst(e);
        }

    }
}
