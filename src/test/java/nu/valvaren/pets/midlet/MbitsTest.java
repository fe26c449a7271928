/*
 * Runs end-to-end tests of the mbits MIDlet in MicroEmulator's headless emulator. Each test calls
 * start, which writes a temporary descriptor and waits for the Business Timers list. Helpers then
 * drive the MIDlet only through its screens: waitFor polls the current screen by title, press
 * fires the command on a soft key, choose selects a list entry with SELECT, and timers reads the
 * list as one '|'-joined string. The MIDlet updates its screens on its own thread, so every read
 * polls with sleeps. destroy ends the MIDlet after each test so that the next start brings up a
 * new one.
 */
package nu.valvaren.pets.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives mbits in MicroEmulator's headless emulator as a user does: selects a list entry, presses
 * the soft key that holds a command, and reads the screen.
 */
public class MbitsTest {

	@After
	public void destroy() throws Exception {
		// No access exists when no MIDlet has been started, so nothing is destroyed then.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (access != null) access.destroyApp(true);
	}

	/** Starts mbits with the descriptor from src/main/jad and the given extra lines. */
	private static void start(String... extra) throws Exception {
		// The descriptor is copied with the extra lines appended, so a test can add a property
		// such as the date format without touching src/main/jad.
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File("src/main/jad/mbits.jad").toPath()));
		for (String line : extra) lines.add(line);
		File jad = File.createTempFile("mbits", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), lines);
		// The MIDlet class is loaded from the test class path, and start returns only once the
		// timer list is on screen.
		Headless.main(new String[] { "--quiet", "--appclassloader", "system", "--propertiesjad", jad.getPath(), mbits.class.getName() });
		waitFor("Business Timers");
	}

	private static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	private static Displayable waitFor(String title) throws InterruptedException {
		// Polls 100 times, 50 ms apart, which gives a screen about five seconds to appear; the
		// return after fail is never reached because fail throws.
		for (int i = 0; i < 100; i++) {
			Displayable d = current();
			if (d != null && title.equals(d.getTitle())) return d;
			Thread.sleep(50);
		}
		fail("screen " + title + " not shown, but " + current().getTitle());
		return null;
	}

	/** Presses the soft key whose command has this label. */
	private static void press(String label) {
		// Only commands bound to a soft button of the emulated device are found; the command is
		// fired on the current screen, as a key press would fire it.
		Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements();
		while (e.hasMoreElements()) {
			Command c = ((SoftButton) e.nextElement()).getCommand();
			if (c != null && c.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, current());
				return;
			}
		}
		fail("no soft key " + label + " on " + current().getTitle());
	}

	/** Moves the cursor of the shown list to the entry that ends with text, and presses SELECT. */
	private static void choose(String title, String text) throws InterruptedException {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) waitFor(title);
		for (int i = 0; i < list.size(); i++) {
			// Matching the end of an entry lets a timer row, which begins with its value, be found
			// by name alone.
			if (list.getString(i).endsWith(text)) {
				list.setSelectedIndex(i, true);
				press("SELECT");
				return;
			}
		}
		fail(text + " not in " + title);
	}

	private static void action(String timer, String action) throws InterruptedException {
		// The leading space makes " A" match the row "00:00.00 A" but not a longer name that ends
		// in A.
		choose("Business Timers", " " + timer);
		choose("Timer Action", action);
	}

	/** Enters amount on the Amount form and presses OK. */
	private static void amount(String amount) throws InterruptedException {
		((TextField) ((Form) waitFor("Amount")).get(0)).setString(amount);
		press("OK");
	}

	private static void adjust(String timer, String sign, String unit, String amount) throws InterruptedException {
		action(timer, "Adjust");
		choose("Adjustment", sign);
		choose("Unit", unit);
		amount(amount);
		// After OK on the amount the MIDlet returns to Timer Action, and BACK from there leads to
		// the list where the next helper starts.
		waitFor("Timer Action");
		press("BACK");
	}

	/** The timer list as it is shown, once the display thread shows part in it. */
	private static String timers(String part) throws InterruptedException {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) waitFor("Business Timers");
		String shown = "";
		// With an empty part contains is true at once, so exactly one snapshot is taken. Otherwise
		// the snapshot is retaken every 100 ms up to 40 times until part appears, and the last one
		// is returned either way, leaving the check to the caller.
		for (int t = 0; t < 40 && (t == 0 || !shown.contains(part)); t++) {
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < list.size(); i++) s.append(list.getString(i)).append('|');
			shown = s.toString();
			Thread.sleep(100);
		}
		return shown;
	}

	private static String label(String title) throws InterruptedException {
		return ((StringItem) ((Form) waitFor(title)).get(0)).getLabel();
	}

	@Test
	public void startShowsSixTimers() throws Exception {
		start();
		// Six timers A to F at zero, then the create entry, each followed by '|'.
		String list = "00:00.00 A|00:00.00 B|00:00.00 C|00:00.00 D|00:00.00 E|00:00.00 F|Create New Timer|";
		assertEquals(list, timers(list));
	}

	@Test
	public void startCountsAndStopHolds() throws Exception {
		start();
		action("A", "Start");
		// One second shown proves that the timer runs.
		String running = "00:00.01 A|";
		assertTrue(timers(running).startsWith(running));
		action("A", "Stop");
		// The first wait lets the display show the stopped value. Two snapshots 1.2 s apart must
		// then match, so a stopped timer no longer advances, and the held value must lie between
		// one and nine seconds.
		Thread.sleep(700);
		String held = timers("");
		Thread.sleep(1200);
		assertEquals(held, timers(""));
		assertTrue(held, held.startsWith("00:00.0") && !held.startsWith("00:00.00"));
	}

	@Test
	public void createAddsTimersUpToTwentySix() throws Exception {
		start();
		create('G');
		String list = "00:00.00 F|00:00.00 G|Create New Timer|";
		assertTrue(timers(list).endsWith(list));
		// H to Z bring the count to 26, and one more Create shows the Max Timer Warning instead of
		// adding a timer.
		for (char c = 'H'; c <= 'Z'; c++) create(c);
		list = "00:00.00 Y|00:00.00 Z|Create New Timer|";
		assertTrue(timers(list).endsWith(list));
		choose("Business Timers", "Create New Timer");
		waitFor("Max Timer Warning");
		press("BACK");
		waitFor("Business Timers");
	}

	/** Presses Create New Timer and waits until the display thread shows the new timer. */
	private static void create(char name) throws InterruptedException {
		choose("Business Timers", "Create New Timer");
		// A new timer appears as the last row, just above Create New Timer, so waiting for that
		// tail shows that it was added.
		timers("00:00.00 " + name + "|Create New Timer|");
	}

	@Test
	public void adjustAddsAndSubtractsThenResetClears() throws Exception {
		start();
		adjust("A", "+ Add", "Minute", "5");
		adjust("A", "- Subtract", "Second", "30");
		// 5 minutes minus 30 seconds is 4 min 30 s, shown as 00:04.30.
		String list = "00:04.30 A|";
		assertTrue(timers(list).startsWith(list));
		action("A", "Reset");
		// Reset does not lead back to the list by itself; BACK does.
		press("BACK");
		list = "00:00.00 A|";
		assertTrue(timers(list).startsWith(list));
	}

	@Test
	public void renameShowsNewName() throws Exception {
		start();
		action("B", "Rename");
		((TextField) ((Form) waitFor("Rename Timer")).get(0)).setString("Lunch");
		press("OK");
		String list = "00:00.00 A|00:00.00 Lunch|";
		assertTrue(timers(list).startsWith(list));
	}

	@Test
	public void incrMultipleIsPrefilledInChosenUnit() throws Exception {
		start();
		action("A", "Incr Multiple");
		choose("Unit", "Second");
		amount("90");
		// Reopening Incr Multiple with Second prefills the 90 entered before. BACK from Amount
		// returns to the Unit list, and 90 s in minutes is 1.5, shown truncated as 1.
		choose("Timer Action", "Incr Multiple");
		choose("Unit", "Second");
		assertEquals("90", ((TextField) ((Form) waitFor("Amount")).get(0)).getString());
		press("BACK");
		choose("Unit", "Minute");
		assertEquals("1", ((TextField) ((Form) waitFor("Amount")).get(0)).getString());
	}

	@Test
	public void exactShowsValue() throws Exception {
		start();
		adjust("C", "+ Add", "Hour", "2");
		action("C", "Exact");
		StringItem exact = (StringItem) ((Form) waitFor("Exact Value")).get(0);
		// The label holds the timer name and a newline, and 2 hours show as 02:00.00.
		assertEquals("C\n", exact.getLabel());
		assertEquals("02:00.00", exact.getText());
	}

	@Test
	public void historyIsDayFirstUnlessUs() throws Exception {
		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, hence the +1; the history shows the day, month and year
		// without zero padding.
		int day = now.get(Calendar.DAY_OF_MONTH), month = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR);
		start();
		action("A", "Start");
		action("A", "Stop");
		action("A", "History");
		String history = label("Timer History");
		// The start entry is marked '+' and comes first, and the stop entry is marked '_' on a
		// later line.
		assertTrue(history, history.startsWith("+" + day + "/" + month + "/" + year + " "));
		assertTrue(history, history.contains("\n_" + day + "/" + month + "/" + year + " "));
		// The first MIDlet is ended so that start can launch one whose descriptor adds the US
		// format, which puts the month first.
		destroy();
		start("valvaren-pets-dateformat: US");
		action("A", "Start");
		action("A", "History");
		history = label("Timer History");
		assertTrue(history, history.startsWith("+" + month + "/" + day + "/" + year + " "));
	}

	@Test
	public void deleteAfterConfirmation() throws Exception {
		start();
		action("B", "Delete");
		assertEquals("Really Delete Timer:B ?", label("Confirm Delete"));
		press("OK");
		String list = "00:00.00 A|00:00.00 C|00:00.00 D|00:00.00 E|00:00.00 F|Create New Timer|";
		assertEquals(list, timers(list));
	}

	@Test
	public void moveAfterCreateAndDelete() throws Exception {
		start();
		create('G');
		move("G", 0);
		// Moving G to index 0 puts it first; after B is deleted, moving A to the last place puts
		// it after F.
		String list = "00:00.00 G|00:00.00 A|00:00.00 B|00:00.00 C|00:00.00 D|00:00.00 E|00:00.00 F|Create New Timer|";
		assertEquals(list, timers(list));
		action("B", "Delete");
		waitFor("Confirm Delete");
		press("OK");
		move("A", -1);
		list = "00:00.00 G|00:00.00 C|00:00.00 D|00:00.00 E|00:00.00 F|00:00.00 A|Create New Timer|";
		assertEquals(list, timers(list));
	}

	/** Moves timer to place to of the Move Timer list, or to its last place for -1. */
	private static void move(String timer, int to) throws InterruptedException {
		action(timer, "Move");
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) waitFor("Move Timer");
		// -1 stands for the last index of the Move Timer list.
		if (to < 0) to = list.size() - 1;
		list.setSelectedIndex(to, true);
		// Selecting an index moves the timer there, so this waits up to 4 s for that row to show
		// the timer. BACK twice then returns through Timer Action to the list.
		for (int t = 0; t < 40 && !list.getString(to).endsWith(" " + timer); t++) Thread.sleep(100);
		press("BACK");
		waitFor("Timer Action");
		press("BACK");
	}

	@Test
	public void aboutShowsVersion() throws Exception {
		start();
		action("A", "About");
		assertTrue(label("Timecircle MBITS").startsWith("Version:\n1.0.0\n"));
	}

	@Test
	public void exitSavesAndStartLoads() throws Exception {
		start();
		adjust("D", "+ Add", "Minute", "3");
		action("C", "Rename");
		((TextField) ((Form) waitFor("Rename Timer")).get(0)).setString("Möte.1");
		press("OK");
		waitFor("Business Timers");
		// EXIT saves the timers; the MIDlet is then started anew in the same emulator, and it
		// loads them.
		press("EXIT");
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The name comes back with ',' where '.' was typed, since '.' separates the fields of a
		// saved timer. D keeps its 3 minutes.
		String list = "00:00.00 A|00:00.00 B|00:00.00 Möte,1|00:03.00 D|";
		assertTrue(timers(list).startsWith(list));
	}

	@Test
	public void pauseSavesChangedTimersAlsoAfterAStoreError() throws Exception {
		start();
		adjust("E", "+ Add", "Second", "7");
		MIDletBridge.getMIDletAccess().pauseApp();
		// Pausing writes the changed timer E to record 2: stopped, start 0, the 7 seconds added as
		// 7000 ms, and increment 1.
		saved("*E.false.0.7000.1.#");
		MIDletBridge.getMIDletAccess().startApp();
		adjust("F", "+ Add", "Second", "9");
		((mbits) MIDletBridge.getCurrentMIDlet()).timerHelper.close();
		// With the helper closed this pause shows General Error, yet record 2 must afterwards hold
		// both F's 9000 ms and E's earlier entry.
		MIDletBridge.getMIDletAccess().pauseApp();
		waitFor("General Error");
		assertTrue(saved("*F.false.0.9000.1.#").contains("*E.false.0.7000.1.#"));
	}

	/** Waits until the timers record of the record store holds part, and returns it. */
	private static String saved(String part) throws Exception {
		String saved = "";
		// Polls up to 80 times, 100 ms apart. The store is opened without creating it, so it
		// throws RecordStoreNotFoundException, which is ignored, until the first save, and record
		// 2 is read only once it exists.
		for (int t = 0; t < 80 && !saved.contains(part); t++) {
			Thread.sleep(100);
			try {
				RecordStore store = RecordStore.openRecordStore("VALVAREN_PETS", false);
				if (store.getNumRecords() > 1) saved = new String(store.getRecord(2));
			} catch (RecordStoreNotFoundException e) {
			}
		}
		assertTrue(saved, saved.contains(part));
		return saved;
	}

	@Test
	public void emptyAmountShowsErrorAndBackLeadsToList() throws Exception {
		start();
		action("A", "Adjust");
		choose("Adjustment", "+ Add");
		choose("Unit", "Second");
		amount("");
		// An empty amount gives error 4, and BACK from the error leads to the timer list instead
		// of the amount form.
		assertTrue(label("General Error").contains("error 4"));
		press("BACK");
		waitFor("Business Timers");
	}

	@Test
	public void transmitPostsTimersAndFailsWithNoServer() throws Exception {
		final StringBuffer body = new StringBuffer();
		// The status sits in an array so that the handler lambda, which can capture only
		// effectively final variables, sees the later change to 500.
		final int[] status = { 200 };
		// Port 0 lets the system pick a free port, which is read back for the location.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			// The body is read byte by byte as chars, and then a space and the request URI are
			// added, so one string shows both.
			for (int b; (b = in.read()) != -1;) body.append((char) b);
			body.append(' ').append(exchange.getRequestURI());
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		server.start();
		String location = "http://localhost:" + server.getAddress().getPort() + "/";
		start();
		adjust("A", "+ Add", "Minute", "1");
		adjust("B", "+ Add", "Second", "2");
		action("A", "Transmit");
		((TextField) ((Form) waitFor("Connection Detail")).get(2)).setString(location);
		// The location was entered as the third item of Connection Detail before OK.
		press("OK");
		waitFor("Timer Action");
		// After the user and password, the count 6 of timers precedes them, and each timer follows
		// as *...#: A's 1 minute is 60000 ms and B's 2 seconds are 2000 ms.
		assertTrue(body.toString(), body.toString().startsWith("demo_user$password%6&*A.false.0.60000.1.#*B.false.0.2000.1.#*C."));
		assertTrue(body.toString(), body.toString().endsWith(" /?midlet=PETS"));
		status[0] = 500;
		// A successful transmit leaves Timer Action on screen, so Transmit is chosen there
		// directly; the 500 answer shows error 11, and so does the stopped server below.
		choose("Timer Action", "Transmit");
		waitFor("Connection Detail");
		press("OK");
		assertTrue(label("General Error").contains("error 11"));
		server.stop(0);
		press("BACK");
		action("A", "Transmit");
		waitFor("Connection Detail");
		press("OK");
		assertTrue(label("General Error").contains("error 11"));
	}
}
