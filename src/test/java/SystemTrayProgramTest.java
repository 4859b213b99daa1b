/*
 * Tests SystemTrayProgram by calling its static setupTray and main, then reading the public
 * trayIcon and its menus. Listeners are called directly instead of through real clicks. Each test
 * swaps System.out for a buffer so printed text can be compared exactly. Opened addresses are
 * checked through the file named by OPENED_LOG. The cloud test starts CloudCountServer as a child
 * JVM, points the program at it through the cloud.count.url property, and reads the private static
 * fields numOfFilesOnCloud and time by reflection to know when checks have run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs under stubs/desktop: a display, a tray, GVfs and stubs/open-location. */
public class SystemTrayProgramTest {

	/**
	 * Kept so restoreOut can put the real stream back after each test.
	 */
	private final PrintStream originalOut = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void captureOut() {
		// Autoflush makes each println land in the buffer at once, so a later out.toString() sees
		// it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut() {
		System.setOut(originalOut);
	}

	/**
	 * Separators count as items with the label "-", so the returned list keeps the menu's exact
	 * order, separators included.
	 */
	private static List<String> labels(Menu menu) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			labels.add(menu.getItem(i).getLabel());
		}
		return labels;
	}

	/**
	 * Calls every listener on the current thread with an ACTION_PERFORMED event that carries the
	 * item's action command, skipping the AWT event queue.
	 */
	private static void fire(MenuItem item) {
		for (ActionListener listener : item.getActionListeners()) {
			listener.actionPerformed(new ActionEvent(item,
					ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
		}
	}

	/**
	 * Port 0 lets the system pick an unused port, and the socket closes before the number is
	 * returned so another server can bind it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Polls every 200 ms and fails with "timed out" after 30 s. An exception thrown by the
	 * condition ends the wait at once.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void trayHoldsIconWithTooltipAndMenu() {
		SystemTrayProgram.setupTray();

		assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons())
				.contains(SystemTrayProgram.trayIcon));
		assertEquals("Home Grown System Tray Program",
				SystemTrayProgram.trayIcon.getToolTip());
		PopupMenu popup = SystemTrayProgram.trayIcon.getPopupMenu();
		// Later tests rely on these positions: the websites submenu is item 0, the three folder
		// items are 2 to 4, and Exit is last.
		assertEquals(Arrays.asList("websites", "-", "My Picutes",
				"My Documents", "My Downloads", "-", "Exit"), labels(popup));
		assertEquals(Arrays.asList("NKU Webmail", "BlackBoard", "-", "XKCD",
				"Spiked Math", "-", "Kick Ass Torrents", "-", "SMIL Project",
				"Cloud Link", "-", "My Downloads"),
				labels((Menu) popup.getItem(0)));
	}

	@Test
	public void mouseListenerPrintsItsLines() {
		SystemTrayProgram.setupTray();
		// The Label serves only as the event source, because a MouseEvent needs a non-null
		// component.
		MouseEvent event = new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED,
				0, 0, 0, 0, 1, false);

		for (MouseListener listener : SystemTrayProgram.trayIcon
				.getMouseListeners()) {
			listener.mouseClicked(event);
			listener.mouseEntered(event);
			listener.mouseExited(event);
			listener.mousePressed(event);
			listener.mouseReleased(event);
		}

		// %n gives the platform line separator, as println writes. Each line must appear exactly
		// once, so exactly one listener may print.
		assertEquals(String.format("Tray Icon - Mouse clicked!%n"
				+ "Tray Icon - Mouse entered!%nTray Icon - Mouse exited!%n"
				+ "Tray Icon - Mouse pressed!%nTray Icon - Mouse released!%n"),
				out.toString());
	}

	/**
	 * Carries the status passed to System.exit so the test can check it after the exit has been
	 * stopped.
	 */
	@SuppressWarnings("serial")
	private static class ExitException extends SecurityException {
		final int status;

		ExitException(int status) {
			this.status = status;
		}
	}

	@SuppressWarnings("removal")
	@Test
	public void exitPrintsAndEndsWithStatusZero() {
		SystemTrayProgram.setupTray();
		PopupMenu popup = SystemTrayProgram.trayIcon.getPopupMenu();
		// The empty checkPermission allows everything else, while checkExit turns System.exit into
		// a thrown ExitException that unwinds back here, so the JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new ExitException(status);
			}
		});
		try {
			fire(popup.getItem(popup.getItemCount() - 1));
			// Reached only if the Exit action returned without calling System.exit.
			throw new AssertionError("Exit did not end the program");
		} catch (ExitException e) {
			assertEquals(0, e.status);
		} finally {
			// Cleared in finally so a failed assertion does not leave exits blocked for other
			// tests.
			System.setSecurityManager(null);
		}
		assertEquals(String.format("Exiting...%n"), out.toString());
	}

	@Test
	public void menuItemsOpenTheirAddressesWithTheDesktop() throws Exception {
		// Deleted first so lines left from an earlier run are not counted.
		final Path log = Paths.get(System.getenv("OPENED_LOG"));
		Files.deleteIfExists(log);
		SystemTrayProgram.setupTray();
		PopupMenu popup = SystemTrayProgram.trayIcon.getPopupMenu();
		Menu websites = (Menu) popup.getItem(0);
		for (int i = 0; i < websites.getItemCount(); i++) {
			fire(websites.getItem(i));
		}
		// My Picutes, My Documents, My Downloads
		for (int i = 2; i <= 4; i++) {
			// Starting at 2 skips the submenu at 0 and the separator at 1.
			fire(popup.getItem(i));
		}

		// The folder items are expected to open Windows-style paths under this user's name,
		// whatever the host system is.
		String user = "C:/Users/" + System.getProperty("user.name");
		List<String> expected = new ArrayList<String>(Arrays.asList(
				"https://webmail.nku.edu",
				"https://learnonline.nku.edu/webapps/portal/frameset.jsp",
				"http://xkcd.com/", "http://spikedmath.com/",
				"http://kickasstorrents.com", "http://project.example/player/",
				"https://appengine.google.com/dashboard?&app_id=YOUR_APP_ID",
				user + "/Downloads", user + "/Pictures", user + "/Documents",
				user + "/Downloads"));
		// Lines may be written after fire returns, so the test waits until at least as many lines
		// as expected have arrived.
		waitFor(() -> Files.exists(log)
				&& Files.readAllLines(log).size() >= expected.size());
		List<String> opened = Files.readAllLines(log);
		// Both lists are sorted because arrival order is not fixed. "/Downloads" is expected
		// twice, once from the submenu and once from the top menu, so duplicates must match too.
		Collections.sort(expected);
		Collections.sort(opened);
		assertEquals(expected, opened);
	}

	@Test
	public void mainWatchesTheCloudCount() throws Exception {
		// Two files make the server answer 2 until the test changes the folder.
		final Path cloud = Files.createTempDirectory("cloud");
		Files.createFile(cloud.resolve("a"));
		Files.createFile(cloud.resolve("b"));
		int port = freePort();
		final Process server = new ProcessBuilder(
				System.getProperty("java.home") + "/bin/java",
				"stubs/CloudCountServer.java", cloud.toString(), "" + port)
				.inheritIO().start();
		// the program's timer keeps reading until the JVM ends
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final String url = "http://localhost:" + port + "/count";
		// Waits until the child server answers, so later failed reads come only from the address
		// the test chooses.
		waitFor(() -> {
			try {
				new URL(url).openStream().close();
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		final Field baseline = SystemTrayProgram.class
				.getDeclaredField("numOfFilesOnCloud");
		baseline.setAccessible(true);
		final Field ticks = SystemTrayProgram.class.getDeclaredField("time");
		ticks.setAccessible(true);

		// the service is down at start: the watch starts all the same, and a
		// failed read throws nothing
		final List<Throwable> thrown = Collections
				.synchronizedList(new ArrayList<Throwable>());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		// Nothing listens on this fresh port, so the program's first reads fail.
		System.setProperty("cloud.count.url",
				"http://localhost:" + freePort() + "/count");
		SystemTrayProgram.main(new String[0]);
		// The test counts six ticks as one check, so this waits until at least one failed check
		// has run.
		waitFor(() -> ticks.getInt(null) >= 6);
		System.setProperty("cloud.count.url", url);
		waitFor(() -> baseline.getInt(null) == 2);
		final String added = "Someone just added a file to the cloud. There are now ";
		Files.createFile(cloud.resolve("c"));
		// Adding c takes the count from 2 to 3, which must print a message.
		waitFor(() -> out.toString().contains(added + "3 on the cloud."));
		Files.delete(cloud.resolve("a"));
		Files.delete(cloud.resolve("b"));
		// A drop from 3 to 1 is only expected to update the baseline. The final count of messages
		// allows no message for it.
		waitFor(() -> baseline.getInt(null) == 1);
		Files.createFile(cloud.resolve("d"));
		waitFor(() -> baseline.getInt(null) == 2);
		// one more check of the same count
		final int later = ticks.getInt(null) + 6;
		waitFor(() -> ticks.getInt(null) >= later);

		// a check waiting on a slow service leaves the event thread free
		try (ServerSocket slow = new ServerSocket(0)) {
			slow.setSoTimeout(30000);
			System.setProperty("cloud.count.url",
					"http://localhost:" + slow.getLocalPort() + "/count");
			try (Socket waiting = slow.accept()) {
				CountDownLatch free = new CountDownLatch(1);
				SwingUtilities.invokeLater(free::countDown);
				assertTrue(free.await(2, TimeUnit.SECONDS));
			}
		}
		System.setProperty("cloud.count.url", url);
		Thread.setDefaultUncaughtExceptionHandler(null);
		// No thread may have died from an uncaught exception during the failed, blocked or normal
		// reads.
		assertEquals(Collections.emptyList(), thrown);

		// main first prints the default and home directories. The split uses -1 so trailing empty
		// pieces are kept: three messages give four pieces. The three messages are c (2 to 3), d
		// (1 to 2) and the service coming back with 2.
		String printed = out.toString();
		FileSystemView view = FileSystemView.getFileSystemView();
		assertTrue(printed.startsWith(String.format("%s%n%s%n",
				view.getDefaultDirectory(), view.getHomeDirectory())));
		// one message an upload, and one when the service comes back with two:
		// the same count shows nothing
		assertEquals(3, printed.split(added, -1).length - 1);
	}
}
