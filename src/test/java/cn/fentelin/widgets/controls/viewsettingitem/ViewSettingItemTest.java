/*
 * Checks that clicking each of the three setting rows calls its own listener, with that row passed
 * as the argument.
 */
package cn.fentelin.widgets.controls.viewsettingitem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewSettingItemTest {

    @Test
    public void rowsCallTheirListenersWithTheRow() {
        Context context = RuntimeEnvironment.getApplication();
        // One-element arrays let the lambdas store results, since lambdas can capture only
        // effectively final locals; a slot left null means that listener never ran.
        View[] got = new View[3];
        boolean[] toggled = new boolean[1];
        ViewSettingItemNavigation navigation = new ViewSettingItemNavigation(context);
        navigation.setOnNavigatedListener(v -> got[0] = v);
        ViewSettingItemSelection selection = new ViewSettingItemSelection(context);
        selection.setOnSelectedListener(v -> got[1] = v);
        ViewSettingItemToggle toggle = new ViewSettingItemToggle(context);
        toggle.setOnToggleListener((v, value) -> {
            got[2] = v;
            toggled[0] = value;
        });

        navigation.performClick();
        selection.performClick();
        toggle.performClick();
        assertArrayEquals(new View[]{navigation, selection, toggle}, got);
        // The toggle starts off, so its single click reports true.
        assertTrue(toggled[0]);
    }
}
