package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.answer;
import static ui.Swing.button;
import static ui.Swing.clickLater;
import static ui.Swing.edt;
import static ui.Swing.field;
import static ui.Swing.find;
import static ui.Swing.run;
import static ui.Swing.until;

import data.Prefs;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Help, the device check and terminal, tech support and updates, against the stand-in servers. */
class SupportTest {
	private static final Path UPDATES = Path.of("target/support/update");
	private static final Path HOME = Path.of("target/support/home");
	private static StandIn standIn;
	private static String home;

	@BeforeAll
	static void servers() throws Exception {
		Files.createDirectories(UPDATES);
		Files.createDirectories(HOME);
		// The ports are read back after start and passed to the program through system properties.
		standIn = new StandIn(0, 0, UPDATES.toFile(), new File("target/support/uploads"));
		standIn.start();
		System.setProperty("tova.server", "http://localhost:" + standIn.getHttpPort());
		System.setProperty("tova.pte.port", "" + standIn.getPTEPort());
		// user.home is redirected so downloads land under target; stop puts the old value back.
		home = System.getProperty("user.home");
		System.setProperty("user.home", HOME.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
		System.clearProperty("tova.server");
		System.clearProperty("tova.pte.port");
		System.setProperty("user.home", home);
	}

	@BeforeEach
	void offer() throws Exception {
		// version.txt gives the offered version, then its file name. 8.1.0 is newer than the
		// running 8.0.0, so every test starts with an update on offer.
		Files.writeString(UPDATES.resolve("version.txt"), "8.1.0\nTOVA-8.1.0.txt\n");
		Files.writeString(UPDATES.resolve("TOVA-8.1.0.txt"), "installer");
		// Removes the last download, so reading it later proves a fresh one.
		Files.deleteIfExists(HOME.resolve("TOVA-8.1.0.txt"));
	}

	@AfterEach
	void close() {
		// Closes every window, so a later frame lookup cannot match one left by an earlier test.
		run(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** @return the showing frame of the type whose title is given */
	static <T extends JFrame> T frame(Class<T> type, String title) {
		Predicate<Window> p = w -> type.isInstance(w) && w.isShowing() && title.equals(((JFrame) w).getTitle());
		// Waits first, then looks again on the event thread; if the window closes in between, null
		// is returned.
		until(() -> {
			for (Window w : Window.getWindows()) {
				if (p.test(w)) {
					return true;
				}
			}
			return false;
		});
		return edt(() -> {
			for (Window w : Window.getWindows()) {
				if (p.test(w)) {
					return type.cast(w);
				}
			}
			return null;
		});
	}

	static boolean label(java.awt.Container c, String text) {
		return edt(() -> find(c, JLabel.class, l -> text.equals(l.getText())) != null);
	}

	@Test
	void helpShowsSoftwareAndDevice() {
		HelpFrame help = edt(HelpFrame::new);
		for (String s : new String[] { "Software Version: 8.0.0", "User type: CLINICAL",
				"Device version: 1.0 (simulated)", "Serial number:SIM00001", "0 credits remaining" }) {
			assertTrue(label(help, s), s);
		}
	}

	@Test
	void checkForUpdatesSaysUpToDateOrDownloads() throws Exception {
		HelpFrame help = edt(HelpFrame::new);
		// Offers only the running version, so the check reports up to date.
		Files.writeString(UPDATES.resolve("version.txt"), "8.0.0\n");
		clickLater(button(help, "Check for Updates"));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("is up-to-date"));
		// Offers 8.1.0 again, so the second check offers the download.
		offer();
		clickLater(button(help, "Check for Updates"));
		assertTrue(answer(JOptionPane.YES_OPTION).contains("A new version of the TOVA, 8.1.0, is available"));
		// YES accepts the download; the next message confirms it.
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Version 8.1.0 has been downloaded to"));
		assertEquals("installer", Files.readString(HOME.resolve("TOVA-8.1.0.txt")));
	}

	private static void key(DeviceTerminal t, int code) {
		// Only KEY_PRESSED is sent, straight to the command field.
		run(() -> t.command.dispatchEvent(new KeyEvent(t.command, KeyEvent.KEY_PRESSED, 0, 0, code,
				KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	void checkUSBDeviceOpensTerminalWithHistory() {
		HelpFrame help = edt(HelpFrame::new);
		run(() -> button(help, "Check USB Device").doClick());
		CheckUSBDeviceFrame check = frame(CheckUSBDeviceFrame.class, "Check USB Device");
		assertTrue(label(check, "Serial number:SIM00001"));
		run(() -> button(check, "Open Terminal").doClick());
		DeviceTerminal t = frame(DeviceTerminal.class, "Send Commands to T.O.V.A. USB Device");
		try {
			// Each command must echo, then give its reply, then OK.
			for (String[] c : new String[][] { { "serial", "SIM00001" }, { "credit", "0" } }) {
				run(() -> t.command.setText(c[0]));
				key(t, KeyEvent.VK_ENTER);
				until(() -> t.log.getText().endsWith(c[0] + "\n" + c[1] + "\nOK\n"));
			}
			// "ver" is typed but never sent. With two commands in history, the third UP stays on
			// the oldest, and DOWN past the newest brings back the typed text.
			run(() -> t.command.setText("ver"));
			key(t, KeyEvent.VK_UP);
			key(t, KeyEvent.VK_UP);
			key(t, KeyEvent.VK_UP);
			assertEquals("serial", edt(t.command::getText));
			key(t, KeyEvent.VK_DOWN);
			assertEquals("credit", edt(t.command::getText));
			key(t, KeyEvent.VK_DOWN);
			assertEquals("ver", edt(t.command::getText));
		} finally {
			// stops its reading of the device's replies
			run(() -> t.dispatchEvent(new WindowEvent(t, WindowEvent.WINDOW_CLOSING)));
		}
	}

	@Test
	void techSupportPreviewsSendsAndExportsWithLogsWhenChecked() throws Exception {
		HelpFrame help = edt(HelpFrame::new);
		run(() -> button(help, "Contact Tech Support").doClick());
		TechSupportFrame ts = frame(TechSupportFrame.class, "Contact Technical Support");
		run(() -> ((JTextField) field(ts, "Contact name")).setText("Dr Test"));
		run(() -> button(ts, "Preview").doClick());
		JFrame shown = frame(JFrame.class, "Preview support request");
		String preview = edt(() -> find(shown, JTextArea.class, a -> true).getText());
		assertTrue(preview.contains("\nContact name=Dr Test"), preview);
		assertTrue(preview.contains("JUI Logfile - 'tova_8_jui.log'"), preview);
		assertTrue(preview.contains("Service Logfile - 'PTESvc"), preview);
		assertTrue(preview.contains("PTE: GETLOG"), preview);
		// The logs box is toggled after each send. The first send goes with logs and the second
		// without, so the box starts checked.
		String[] answers = new String[2];
		for (int i = 0; i < 2; i++) {
			run(() -> button(ts, "Send").doClick());
			JFrame response = frame(JFrame.class, "Tech Support server response");
			answers[i] = edt(() -> find(response, JTextArea.class, a -> true).getText());
			run(response::dispose);
			run(() -> button(ts, "Send error logs, system information with report").doClick());
		}
		assertTrue(answers[0].matches("Received your request \\(\\d+ bytes\\), file tova_8_jui.log, file PTESvc\\d+\\.log\\..*"),
				answers[0]);
		assertTrue(answers[1].startsWith("Received your request"), answers[1]);
		assertFalse(answers[1].contains("file"), answers[1]);

		String[] exports = new String[2];
		for (int i = 0; i < 2; i++) {
			// Deleted first, so the wait below sees only the new export's bytes.
			File f = HOME.resolve("request" + i + ".txt").toFile();
			f.delete();
			clickLater(button(ts, "Export support request"));
			SessionsTest.choose(f);
			until(() -> f.length() > 0);
			exports[i] = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			// Two toggles in the send loop left the box checked again, so export 0 has logs and
			// export 1 has none.
			run(() -> button(ts, "Send error logs, system information with report").doClick());
		}
		assertTrue(exports[0].contains("JUI Logfile - 'tova_8_jui.log'"), exports[0]);
		assertTrue(exports[1].contains("\nContact name=Dr Test"), exports[1]);
		assertFalse(exports[1].contains("Logfile"), exports[1]);
		run(() -> button(ts, "Cancel").doClick());
		assertFalse(ts.isDisplayable());
	}

	@Test
	void startUpOffersNewVersionAndNewSaysWhichIsInstalled() throws Exception {
		Prefs.getPrefs().setAutomaticUpdate(true);
		// UI.main changes these globals; finally restores them so later tests keep their setup.
		String lock = System.getProperty("tova.lock");
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		LookAndFeel laf = UIManager.getLookAndFeel();
		// A lock file of its own, so this start-up is not refused as a second instance.
		System.setProperty("tova.lock", "target/support/tova.lock");
		// main gets a thread of its own, so this thread can answer the modal messages it shows.
		Thread main = new Thread(() -> {
			try {
				UI.main(new String[] { "-new" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			main.start();
			// "-new" makes start-up report the version just installed.
			assertEquals("The T.O.V.A. program has been updated to version 8.0.0.", answer(JOptionPane.OK_OPTION));
			SubjectsFrame frame = frame(SubjectsFrame.class, "T.O.V.A.");
			until(() -> button(frame, "Install version 8.1.0") != null && button(frame, "Install version 8.1.0").isVisible());
			run(() -> button(frame, "Install version 8.1.0").doClick());
			assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Version 8.1.0 has been downloaded to"));
			assertNotNull(Files.readString(HOME.resolve("TOVA-8.1.0.txt")));
			main.join(15000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			UIManager.setLookAndFeel(laf);
			if (lock == null) {
				System.clearProperty("tova.lock");
			} else {
				System.setProperty("tova.lock", lock);
			}
		}
	}
}
