/*
 * Checks that DateUtils.convertSecondsToDuration writes seconds as zero-padded hours, minutes and
 * seconds, carrying whole units: 3661 s is one hour, one minute and one second.
 */
package com.evnetia.android.bollywicket.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

	@Test
	public void durationCarriesWholeHoursAndMinutes() {
		assertEquals("01:00:00", DateUtils.convertSecondsToDuration(3600));
		assertEquals("00:01:00", DateUtils.convertSecondsToDuration(60));
		assertEquals("01:01:01", DateUtils.convertSecondsToDuration(3661));
	}
}
