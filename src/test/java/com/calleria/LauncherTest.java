/*
 * JUnit tests drive Window, LoginForm, Settings and JPanelBackground through their Swing
 * components, reaching private fields by reflection. Once per class, a free port is picked,
 * stubs/start.sh is started with it, and setup waits for the host's ready line. Before each test,
 * the launcher's two host fields are pointed back at that address, the working folders and saved
 * files are deleted, and the Settings singleton is reset, so nothing from one test reaches the
 * next. After each test every open AWT window is disposed. Several checks poll with short sleeps
 * because the news pane and the started game report back later.
 */
package com.calleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of what the launcher does, run against the stand-ins in stubs/ started by stubs/start.sh.
 */
public class LauncherTest {

	/**
	 * Base URL of the local host, set once and copied into both Launcher host fields before every
	 * test, since some tests point those fields at port 1 to force a refused connection.
	 */
	private static String hosts;

	@BeforeClass
	public static void startStandIns() throws IOException {
		// Binding port 0 lets the system choose a free port; the socket is closed at once so the
		// script's server can bind that same number.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// The script path comes from the basedir system property, which must be set when the tests
		// run; merging stderr into stdout lets one reader drain both.
		final Process process = new ProcessBuilder("sh", System.getProperty("basedir") + "/stubs/start.sh",
				String.valueOf(port)).redirectErrorStream(true).start();
		// Nothing else stops the script, so the hook destroys it when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				process.destroy();
			}
		});
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// Blocks until the host prints its ready line, echoing earlier output; if the process ends
		// first, readLine gives null and setup goes on without it.
		while ((line = out.readLine()) != null && !line.startsWith("Hosts listening")) {
			System.out.println(line);
		}
		hosts = "http://127.0.0.1:" + port;
	}

	@Before
	public void emptyWorkingFolder() throws IOException {
		// Without these deletions a new Window could load settings, a username or installed
		// versions that an earlier test saved.
		FileUtils.deleteDirectory(new File("versions"));
		FileUtils.deleteDirectory(new File("texturespacks"));
		new File("launcher.info").delete();
		new File("username.txt").delete();
		Launcher.filesHost = hosts;
		Launcher.loginHost = hosts;
		Settings.instance = null;
	}

	@After
	public void closeWindows() {
		// Closes the main window, login forms, settings dialogs and any leftover message dialog
		// alike.
		for (java.awt.Window window : java.awt.Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	public void launcherOpensBothWindowsLoadsVersionsAndKeepsUpdating() throws Exception {
		// main starts a 100 ms Timer that calls update; waiting up to 50 × 100 ms for the button
		// text to become Install shows that update runs without the test calling it.
		Launcher.main(new String[0]);
		Window window = Launcher.getWindow();
		assertTrue(window.isVisible());
		assertTrue(window.getTitle().endsWith("v1.1"));
		assertTrue(LoginForm.instance.isVisible());
		assertEquals("3 versions founds", status(window));
		JButton play = (JButton) field(window, "play");
		for (int i = 0; i < 50 && !play.getText().equals("Install"); i++) {
			Thread.sleep(100);
		}
		assertEquals("Install", play.getText());
	}

	@Test
	public void versionListHidesSnapshotsAndFallsBackToInstalledFolders() throws Exception {
		Window window = newWindow();
		window.start();
		assertEquals("3 versions founds", status(window));
		// Three versions are counted but only two listed, because the snapshot 26w50a is hidden
		// until snapshotActive is set and the list is reloaded.
		assertEquals("[0.30, 0.31]", items(window));
		window.snapshotActive = true;
		((JButton) find(window, JButton.class, "Reload")).doClick();
		assertEquals("[0.30, 26w50a, 0.31]", items(window));
		new File("versions/mine").mkdirs();
		Launcher.filesHost = "http://127.0.0.1:1";
		window.start();
		assertEquals("Unable to get versions online, loaded installed versions", status(window));
		assertEquals("[mine]", items(window));
	}

	@Test
	public void installFetchesEveryFileAndStopsAtAFailedOne() throws Exception {
		Window window = newWindow();
		window.start();
		JButton play = (JButton) field(window, "play");
		window.update();
		assertEquals("Install", play.getText());
		// downloadVersion has finished by the time it returns, so the status, the 8 entries in
		// versions/0.30 and the 50 files of the default pack can be checked at once.
		window.downloadVersion("0.30");
		assertEquals("0.30 installed. Press the button Play for play", status(window));
		assertTrue(new File("versions/0.30/0.30.jar").exists());
		assertEquals(8, new File("versions/0.30").list().length);
		assertEquals(50, FileUtils.listFiles(new File("texturespacks/default"), null, true).size());
		window.update();
		assertEquals("Play", play.getText());
		assertTrue(play.isEnabled());

		// Installing 0.31 fails on one of its files, so the status starts with "Error: ", started
		// stays false and the jar is never written.
		window.downloadVersion("0.31");
		assertTrue(status(window).startsWith("Error: "));
		assertFalse(window.started);
		assertFalse(new File("versions/0.31/0.31.jar").exists());

		// While started is true, update disables both Play and the version list.
		window.started = true;
		window.update();
		assertFalse(play.isEnabled());
		assertFalse(((JComboBox) field(window, "versions")).isEnabled());
	}

	@Test
	public void playChecksTheUsernameThenStartsTheGameWithThePack() throws Exception {
		Window window = newWindow();
		window.start();
		window.downloadVersion("0.30");
		new File("texturespacks/mine").mkdirs();
		new File("texturespacks/mine/sky.png").createNewFile();
		window.resourcepack = "mine";
		window.update();
		JTextField username = (JTextField) field(window, "username");
		JButton play = (JButton) field(window, "play");

		// "abc" has 3 characters, under the 4-character minimum, so Play is refused before
		// username.txt is written or the game starts.
		username.setText("abc");
		play.doClick();
		assertEquals("ERROR: Username length is < of 4!", status(window));
		assertFalse(new File("username.txt").exists());
		assertFalse(window.started);

		username.setText("steve");
		// The game prints "session: none" since no login ran, and sky.png was copied from the
		// chosen pack into the version folder.
		String out = playGame(play);
		assertEquals("steve", Files.readString(Path.of("username.txt")));
		assertTrue(new File("versions/0.30/sky.png").exists());
		assertTrue(out.contains("session: none\nusername: steve\n"));
		assertTrue(out.contains("\n1 .png files found"));

		// the game logs each texture to its error stream, more than a pipe holds for a big pack
		for (int i = 0; i < 2000; i++) {
			// 2000 more files make 2001 .png files; the game logs one stderr line per file, so the
			// count line only arrives if that stream is drained while the game runs.
			new File("texturespacks/mine/block" + i + ".png").createNewFile();
		}
		assertTrue(playGame(play).contains("\n2001 .png files found"));
	}

	@Test
	public void settingsListsPacksAndCarriesTheFormIntoTheWindow() throws Exception {
		new File("texturespacks/mine").mkdirs();
		Window window = newWindow();
		// the saved pack is the one listed second, so that the first-added entry is not it
		String saved = new File("texturespacks").list()[1];
		window.resourcepack = saved;
		JButton button = (JButton) find(window, JButton.class, "Settings");
		button.doClick();
		Settings settings = Settings.instance;
		assertTrue(settings.isVisible());
		// A second click reuses the open dialog instead of building another one.
		button.doClick();
		assertSame(settings, Settings.instance);
		assertEquals(2, settings.resources.getItemCount());
		assertEquals(saved, settings.resources.getSelectedItem());
		// While the default-JRE box is ticked, update keeps the Java location field disabled.
		window.update();
		assertFalse(settings.javaloc.isEnabled());

		settings.jredefault.setSelected(false);
		settings.snapshot.setSelected(true);
		settings.javaloc.setText("my-java");
		settings.resources.setSelectedItem(settings.resources.getItemAt(0));
		// update copies each form value into the window's fields and enables the location field
		// once the default-JRE box is cleared.
		window.update();
		assertFalse(window.usedefaultjre);
		assertTrue(window.snapshotActive);
		assertEquals("my-java", window.jrelocation);
		assertEquals(settings.resources.getItemAt(0), window.resourcepack);
		assertTrue(settings.javaloc.isEnabled());
	}

	@Test
	public void savedSettingsAndUsernameComeBackAtTheNextStart() throws Exception {
		Window window = newWindow();
		window.usedefaultjre = false;
		window.snapshotActive = true;
		window.jrelocation = "my-java";
		window.resourcepack = "mine";
		window.saveInfos();
		Files.writeString(Path.of("username.txt"), "alex");
		// A new Window reads back all four saved settings, and its username field takes the
		// content of username.txt.
		Window next = newWindow();
		assertFalse(next.usedefaultjre);
		assertTrue(next.snapshotActive);
		assertEquals("my-java", next.jrelocation);
		assertEquals("mine", next.resourcepack);
		assertEquals("alex", ((JTextField) field(next, "username")).getText());
	}

	@Test
	public void newsPaneShowsTheHostsPage() throws Exception {
		// With a null text, find returns the first JTextPane; the loop polls up to 5 s for the
		// page to arrive.
		JTextPane news = (JTextPane) find(newWindow(), JTextPane.class, null);
		String text = "";
		for (int i = 0; i < 50 && !text.contains("stands in for the news"); i++) {
			Thread.sleep(100);
			text = news.getDocument().getText(0, news.getDocument().getLength());
		}
		assertTrue(text.contains("Launcher news"));
	}

	@Test
	public void loginFillsDetailLoginOrShowsTheError() throws Exception {
		Window window = newWindow();
		LoginForm form = new LoginForm();
		form.setVisible(true);
		form.username.setText("alice");
		form.password.setText("nope");
		// A rejected login shows the error in a dialog, leaves the token null and keeps the form
		// open.
		assertEquals("Wrong username or password", clickLogin(form));
		assertNull(window.detailLogin.token);
		assertTrue(form.isVisible());

		Launcher.loginHost = "http://127.0.0.1:1";
		assertEquals("Connection refused", clickLogin(form));

		Launcher.loginHost = hosts;
		form.password.setText("wonderland");
		// A null result means no dialog opened; the form fills the window's detailLogin through
		// Launcher.window and then hides itself.
		assertNull(clickLogin(form));
		assertEquals("alice", window.detailLogin.username);
		assertNotNull(window.detailLogin.token);
		assertFalse(form.isVisible());
	}

	@Test
	public void backgroundTilesOneCellMoreThanFitsWhole() {
		// 100 / 33 gives 3 whole tiles, which cover pixels 0 to 98; pixel 99 is red only if a
		// fourth, partial tile is drawn.
		BufferedImage tile = new BufferedImage(33, 33, BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = tile.getGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 33, 33);
		JPanelBackground panel = new JPanelBackground(tile);
		panel.setSize(100, 33);
		BufferedImage painted = new BufferedImage(100, 33, BufferedImage.TYPE_INT_ARGB);
		panel.paint(painted.getGraphics());
		assertEquals(Color.RED.getRGB(), painted.getRGB(99, 16));
	}

	/**
	 * Clicks Play and returns what the launcher printed until the game reported its count.
	 */
	private static String playGame(JButton play) throws Exception {
		// System.out is swapped for a buffer and restored in finally, even if the wait throws; the
		// wait lasts at most 100 × 100 ms.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			play.doClick();
			for (int i = 0; i < 100 && !out.toString().contains("files found"); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	private static Window newWindow() {
		// The code under test reaches the window through Launcher.window, so each new Window must
		// be stored there.
		Launcher.window = new Window();
		return Launcher.window;
	}

	private static String status(Window window) throws Exception {
		return ((JLabel) field(window, "status")).getText();
	}

	private static String items(Window window) throws Exception {
		JComboBox versions = (JComboBox) field(window, "versions");
		String items = "";
		for (int i = 0; i < versions.getItemCount(); i++) {
			items += (i == 0 ? "" : ", ") + versions.getItemAt(i);
		}
		return "[" + items + "]";
	}

	/**
	 * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static Component find(Container parent, Class<?> type, String text) {
		for (Component child : parent.getComponents()) {
			// Depth-first search returning the first match; a non-null text casts the match to
			// AbstractButton, so it works only for buttons.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks Login on the event thread and closes the message dialog it opens, if any; returns its
	 * message, or null when none opened.
	 */
	private static String clickLogin(LoginForm form) throws Exception {
		final JButton login = (JButton) find(form, JButton.class, "Login");
		final AtomicBoolean done = new AtomicBoolean();
		// The click runs on the event thread, so while a message dialog holds it open, this thread
		// is still free to find and dispose that dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				login.doClick();
				done.set(true);
			}
		});
		String message = null;
		// Polls up to 10 s; if several dialogs open, message keeps the last one's text.
		for (int i = 0; i < 100 && !done.get(); i++) {
			Thread.sleep(100);
			for (java.awt.Window dialog : java.awt.Window.getWindows()) {
				if (dialog instanceof JDialog && dialog.isVisible()) {
					message = ((JOptionPane) find((JDialog) dialog, JOptionPane.class, null)).getMessage().toString();
					dialog.dispose();
				}
			}
		}
		return message;
	}
}
