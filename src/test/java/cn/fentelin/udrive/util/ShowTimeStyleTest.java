/*
 * Checks that ShowTimeStyle.createTimeStyle turns milliseconds into mm:ss below an hour and
 * h:mm:ss from an hour on, dropping any leftover milliseconds.
 */
package cn.fentelin.udrive.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShowTimeStyleTest {

    @Test
    public void showsMinutesUnderAnHourAndHoursFromAnHour() {
        assertEquals("00:00", ShowTimeStyle.createTimeStyle(0));
        // 65,400 ms is 65 s, shown as 01:05; the 400 ms are dropped.
        assertEquals("01:05", ShowTimeStyle.createTimeStyle(65_400));
        assertEquals("59:59", ShowTimeStyle.createTimeStyle(3_599_999));
        assertEquals("1:00:00", ShowTimeStyle.createTimeStyle(3_600_000));
        assertEquals("12:02:03", ShowTimeStyle.createTimeStyle(43_323_000L));
    }
}
