/*
 * Checks that the launcher pages through its three children on left swipes, and fires the launch
 * listener only when the user swipes on from the last page.
 */
package cn.fentelin.widgets.viewgroups;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import cn.fentelin.widgets.Gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewGroupLauncherTest {
    private int mLaunches;

    @Test
    public void swipingOnFromTheLastPageLaunches() {
        Context context = RuntimeEnvironment.getApplication();
        ViewGroupLauncher launcher = new ViewGroupLauncher(context);
        for (int i = 0; i < 3; i++) {
            launcher.addView(new View(context));
        }
        launcher.setOnLaunchListener(() -> mLaunches++);
        Gestures.show(launcher);
        int width = launcher.getWidth();
        // Each drag runs right to left across nearly the full width, from width-10 to x = 10.
        Gestures.drag(launcher, width - 10, 100, 10, 100); // to page 2
        Gestures.drag(launcher, width - 10, 100, 10, 100); // to page 3, the last
        assertEquals(0, mLaunches);
        Gestures.drag(launcher, width - 10, 100, 10, 100);
        assertEquals(1, mLaunches);
    }
}
