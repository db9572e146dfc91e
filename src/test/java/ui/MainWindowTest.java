package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.edt;
import static ui.Swing.run;
import static ui.Swing.find;
import static ui.Swing.until;

import data.EventType;

import db.TransactionalAspect;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import util.ApplicationSingleton;

/** Start-up: the main window, the database behind a progress dialog, one instance only. */
class MainWindowTest {
	@Test
	void startShowsMainWindowAndOpensDatabase() {
		SubjectsFrame frame = edt(SubjectsFrame::new);
		try {
			assertNotNull(find(frame, JLabel.class, l -> l.getIcon() != null), "logo");
			SearchPanel search = find(frame, SearchPanel.class, p -> true);
			SubjectPanel subject = find(frame, SubjectPanel.class, p -> true);
			assertNotNull(search);
			assertNotNull(Swing.field(subject, "Name:"));
			JTable sessions = find(subject, JTable.class, t -> t.getModel() instanceof TestTableModel);
			assertEquals("Tester", sessions.getColumnModel().getColumn(4).getHeaderValue());
			// The database is open once no progress dialog is showing. Querying earlier would race
			// its start.
			until(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof ProgressDialog && w.isShowing()) {
						return false;
					}
				}
				return true;
			});
			assertFalse(TransactionalAspect.query(EventType.class).isEmpty());
		} finally {
			run(frame::dispose);
		}
	}

	@Test
	void secondStartIsRefused() throws Exception {
		File lock = new File("target/ui-test.lock");
		// The property is set before the singleton takes the lock, so this process and the child
		// use the same file.
		System.setProperty("tova.lock", lock.getPath());
		UI.as = new ApplicationSingleton(); // kept, as the program keeps it: a collected lock is released
		// The child JVM has the same class path and lock, but its own home and in-memory database,
		// so only the lock is shared.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Dtova.lock=" + lock.getPath(), "-Duser.home=target/home", "-Dtova.db=jdbc:hsqldb:mem:second",
				"-cp", System.getProperty("java.class.path"), "ui.UI").redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A refused second start exits with 1. The output is shown if it does not.
		assertEquals(1, p.exitValue(), out);
		assertTrue(out.contains("already running"), out);
	}
}
