/*
 * Checks that a click flips the button's value and reports it to the listener, that setValue
 * changes the value without reporting it, and that a disabled button ignores clicks.
 */
package cn.fentelin.widgets.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyToggleButtonTest {
    private final List<Boolean> mToggles = new ArrayList<>();
    private MyToggleButton mButton;

    @Before
    public void setUp() {
        mButton = new MyToggleButton(RuntimeEnvironment.getApplication());
        // The listener checks that it is handed the button itself, then records each reported
        // value in order.
        mButton.setOnToggleListener((v, on) -> {
            assertSame(mButton, v);
            mToggles.add(on);
        });
    }

    @Test
    public void clickTogglesAndNotifies() {
        mButton.performClick();
        assertTrue(mButton.getToggleValue());
        mButton.performClick();
        assertEquals(Arrays.asList(true, false), mToggles);
    }

    @Test
    public void setValueDoesNotNotify() {
        mButton.setValue(true);
        assertTrue(mButton.getToggleValue());
        assertTrue(mToggles.isEmpty());
    }

    @Test
    public void disabledIgnoresClicks() {
        mButton.setEnabled(false);
        mButton.performClick();
        // The value is still false after the click, which also shows that a new button starts off.
        assertFalse(mButton.getToggleValue());
        assertTrue(mToggles.isEmpty());
    }
}
