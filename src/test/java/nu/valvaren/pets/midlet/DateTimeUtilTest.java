/*
 * Checks DateTimeUtil's conversions between milliseconds and counts of a unit, and its HH:MM.SS
 * formatting, against fixed values.
 */
package nu.valvaren.pets.midlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeUtilTest {

	private final DateTimeUtil util = new DateTimeUtil();

	@Test
	public void getNumberTruncatesAndNeverGivesZero() {
		// 179999 ms is 2.99 minutes and truncates to 2, while 59999 ms is under an hour yet gives
		// 1; an unknown unit such as 9 returns the amount unchanged.
		assertEquals(2, util.getNumber(DateTimeUtil.MINUTE, 179999));
		assertEquals(1, util.getNumber(DateTimeUtil.HOUR, 59999));
		assertEquals(1, util.getNumber(DateTimeUtil.DAY, 90000000));
		assertEquals(1234, util.getNumber(9, 1234));
	}

	@Test
	public void getTimeMultipliesByUnit() {
		assertEquals(5000, util.getTime(DateTimeUtil.SECOND, 5));
		assertEquals(7200000, util.getTime(DateTimeUtil.HOUR, 2));
		assertEquals(172800000, util.getTime(DateTimeUtil.DAY, 2));
		assertEquals(0, util.getTime(9, 2));
	}

	@Test
	public void formatValuePadsAndDoesNotWrapHours() {
		assertEquals("01:02.03", util.formatValue(3723000));
		// 360059999 ms is 100 h 0 min 59.999 s, so the fraction is dropped and the hours keep
		// three digits.
		assertEquals("100:00.59", util.formatValue(360059999));
	}
}
