/*
 * Checks TimeUtil's two formatters: a modify time shown to the minute with seconds dropped and an
 * empty string for zero, and a play position in milliseconds shown as hh:mm:ss with hours going
 * past 24.
 */
package cn.fentelin.udrive.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class TimeUtilTest {

    @Test
    public void formatsModifyTimeAndPlayPosition() {
        Calendar c = Calendar.getInstance();
        // clear resets every field, milliseconds included, so only the values set next count.
        c.clear();
        c.set(2021, Calendar.MARCH, 5, 14, 7, 59);
        assertEquals("2021-03-05 14:07", TimeUtil.getModifyTimeFormat(c.getTimeInMillis()));
        assertEquals("", TimeUtil.getModifyTimeFormat(0)); // unknown time

        assertEquals("00:00:59", TimeUtil.mm2hsm(59_999));
        assertEquals("01:02:03", TimeUtil.mm2hsm(3_723_000));
        // 100,000,000 ms is 100,000 s, which is 27 h 46 min 40 s; the hours are not wrapped into
        // days.
        assertEquals("27:46:40", TimeUtil.mm2hsm(100_000_000));
    }
}
