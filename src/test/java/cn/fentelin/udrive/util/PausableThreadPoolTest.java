/*
 * Drives a one-thread PausableThreadPool fed by a PriorityBlockingQueue that uses TaskUtil's own
 * comparator, and checks the order in which queued start and resume runnables reach their tasks. A
 * blocker task holds the single worker while the others queue, so their order comes from the queue
 * and not from submission order. The blocker is then released, the pool drained, and the recorded
 * names compared.
 */
package cn.fentelin.udrive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.fentelin.udrive.model.transmitting.MyAbsTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PausableThreadPoolTest {

    /**
     * Names of the tasks whose start() ran, in run order; it is synchronized because the pool's
     * worker thread appends to it while the test thread reads it afterwards.
     */
    private final List<String> mRun = Collections.synchronizedList(new ArrayList<String>());

    /** A task that only records that it ran; the blocker also holds the worker until released. */
    private class RecordingTask extends MyAbsTask {
        /**
         * Counted down as soon as start() begins, so the test knows the worker is occupied before
         * it queues the rest.
         */
        private final CountDownLatch mStarted = new CountDownLatch(1);
        /**
         * Null for tasks that return at once; for the blocker, the latch that keeps start()
         * waiting.
         */
        private final CountDownLatch mRelease;

        RecordingTask(String name, CountDownLatch release) {
            // The superclass arguments only need to form a valid task; name is passed as the file
            // name, and start() records fileName.
            super("", "src", "", "dest", "/a", "/a", "/b", "/b", name, name, 1L, false, UPLOAD, 0f);
            mRelease = release;
        }

        @Override
        public void start() {
            mRun.add(fileName);
            mStarted.countDown();
            try {
                if (mRelease != null) {
                    // The bounded wait lets a test that never releases the latch still finish
                    // instead of holding the worker for good.
                    mRelease.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runsResumedTasksFirstThenInQueueOrderAndSkipsPausedOnes() throws Exception {
        // the queue order TaskUtil really uses
        Field field = TaskUtil.class.getDeclaredField("myComparator");
        // The comparator field is private, so it is opened by reflection; get(null) works because
        // the field is static.
        field.setAccessible(true);
        Comparator<Runnable> comparator = (Comparator<Runnable>) field.get(null);
        // Core and maximum size are both one, so a single worker runs tasks and everything else
        // waits in the priority queue.
        PausableThreadPool pool = new PausableThreadPool(1, 1, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(1, comparator));

        CountDownLatch release = new CountDownLatch(1);
        RecordingTask blocker = new RecordingTask("blocker", release);
        pool.execute(PriorityRunnable.createStartRunnable(blocker));
        assertTrue(blocker.mStarted.await(5, TimeUnit.SECONDS)); // the only worker is busy

        RecordingTask paused = new RecordingTask("paused", null);
        // This task is paused before it is queued, and the expected run list leaves it out.
        paused.pause();
        pool.execute(PriorityRunnable.createStartRunnable(new RecordingTask("a", null)));
        pool.execute(PriorityRunnable.createStartRunnable(paused));
        pool.execute(PriorityRunnable.createStartRunnable(new RecordingTask("b", null)));
        // Submitted fourth of the five waiting runnables but expected to run first, because the
        // comparator ranks resume runnables ahead of start runnables.
        pool.execute(PriorityRunnable.createResumeRunnable(new RecordingTask("resumed", null)));
        pool.execute(PriorityRunnable.createStartRunnable(new RecordingTask("c", null)));

        release.countDown();
        // shutdown still lets queued runnables run; awaitTermination bounds the wait so the list
        // is complete before it is compared.
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        // Expected order: the blocker (already running), then the resumed task, then a, b and c in
        // submission order, with the paused task absent.
        assertEquals(Arrays.asList("blocker", "resumed", "a", "b", "c"), mRun);
    }
}
