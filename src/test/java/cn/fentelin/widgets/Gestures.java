/*
 * Shows a view in a Robolectric activity and feeds it synthetic touch sequences whose events share
 * one down time. After each gesture it idles the main looper, so work the view posted runs before
 * the test checks anything.
 */
package cn.fentelin.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Puts a view on screen and sends it finger gestures. */
public final class Gestures {

    public static Activity show(View view) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        idle();
        return activity;
    }

    public static void idle() {
        // Advances the paused main looper's clock by one second and runs each task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Drags from (x0, y0) to (x1, y1) in four moves, lifts, and lets things settle. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        send(view, down, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) {
            // Move i lands at fraction i/4 of the way, 20 ms apart; from (0, 0) to (100, 200) the
            // moves hit (25, 50), (50, 100), (75, 150) and (100, 200).
            send(view, down, down + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        send(view, down, down + 100, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        send(view, down, down + 50, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void send(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // MotionEvent instances come from a pool, so the view must not hold on to the event once
        // dispatch returns.
        event.recycle();
    }
}
