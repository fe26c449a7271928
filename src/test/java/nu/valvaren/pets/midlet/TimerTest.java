/*
 * Unit tests for Timer: its value while running, the string it writes and parses back, and the
 * floor at zero when subtracting.
 */
package nu.valvaren.pets.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerTest {

	/** A running timer with this increment whose start lies elapsed ms back. */
	private static long runningValue(long increment, long elapsed) {
		Timer timer = new Timer(0, false);
		timer.setIncrement(increment);
		timer.start();
		// Moving the start time back simulates elapsed running time without waiting.
		timer.startTime -= elapsed;
		return timer.getValue();
	}

	@Test
	public void getValueFloorsRunningTimeToWholeIncrements() {
		long under = runningValue(10000, 3000);
		// Below one increment the elapsed time itself shows, while 15000 and 35000 ms floor to
		// 10000 and 30000; with increment 0 the raw time shows.
		assertTrue(under + "", under >= 3000 && under < 10000);
		assertEquals(10000, runningValue(10000, 15000));
		assertEquals(30000, runningValue(10000, 35000));
		long exact = runningValue(0, 15000);
		assertTrue(exact + "", exact >= 15000 && exact < 16000);
	}

	@Test
	public void toStringAndParseStringRoundTrip() {
		Timer timer = new Timer(0, false);
		timer.setName("Lunch");
		timer.setIncrement(60000);
		timer.start();
		timer.stop();
		timer.adjust(0, 5000);
		String s = timer.toString();
		// The first and last characters are stripped before parsing, and parsing yields the timer
		// that is written again.
		assertEquals(s, new Timer(0, false).parseString(s.substring(1, s.length() - 1)).toString());
	}

	@Test
	public void adjustNeverGoesBelowZero() {
		Timer timer = new Timer(3000, false);
		// Subtracting 5000 from 3000 leaves 0, not -2000.
		timer.adjust(1, 5000);
		assertEquals(0, timer.getValue());
	}
}
