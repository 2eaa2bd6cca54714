/*
 * Checks TimeFormat.format on milliseconds: m:ss under an hour, 3599999 ms as 59:59, and h:mm:ss
 * from one hour on.
 */
package com.lorrerel.jimi_hendrix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest
{
    @Test
    public void formatsMinutesAndHours()
    {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:01", TimeFormat.format(3601000));
    }
}
