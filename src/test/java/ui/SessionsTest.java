package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.answer;
import static ui.Swing.button;
import static ui.Swing.clickLater;
import static ui.Swing.day;
import static ui.Swing.edt;
import static ui.Swing.field;
import static ui.Swing.find;
import static ui.Swing.run;
import static ui.Swing.subject;
import static ui.Swing.until;

import com.ftdichip.ftd2xx.Device;
import com.qoppa.pdfViewer.PDFViewerBean;

import data.FieldDef;
import data.Prefs;
import data.SessionInfo;
import data.SubjectInfo;
import data.TestData;
import data.TestInfo;
import data.TestPattern;

import db.TransactionalAspect;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reports.AnalysisXMLReader.Page;

import usbd.USBD;

/** The sessions under the subject editor: new, show, compare, export, delete, reassign, import. */
class SessionsTest {
	@TempDir
	File dir;
	private SubjectsFrame frame;
	private SubjectPanel editor;
	private JTable subjects;
	private JTable sessions;

	@AfterEach
	void close() {
		// Puts the simulated device back to no credits and speed 1 for the next test.
		Device.setSimulatedCredits(0);
		Device.setSimulatedSpeed(1);
		// a report still being made asks the device for its serial: let it finish before other tests use the device
		until(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				s -> java.util.Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("generatePDF"))));
		run(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** Stores a subject with tests (every target answered after 400 ms) given on the days of January 2021. */
	private static SubjectInfo stored(int id, String name, Calendar birth, int... days) {
		SubjectInfo s = subject(id, name, birth, true);
		List<Object> objects = new ArrayList<Object>(List.of(s));
		for (int d : days) {
			TestInfo t = TestData.test(1);
			t.setSubject(s);
			t.setDate(day(2021, 1, d));
			// Session numbers are id * 10 + day, so subject 9611 on days 1 and 2 gets 96111 and
			// 96112, distinct from every other test's sessions.
			t.setSession(id * 10 + d);
			objects.add(t);
		}
		Swing.save(objects.toArray());
		return s;
	}

	private static List<TestInfo> tests(SubjectInfo s) {
		return TransactionalAspect.query(TestInfo.class, Restrictions.eq("subject", s));
	}

	/** Opens the main window and selects the subject, once its sessions are listed. */
	private void open(String name, int rows) {
		frame = edt(SubjectsFrame::new);
		editor = find(frame, SubjectPanel.class, p -> true);
		subjects = find(find(frame, SearchPanel.class, p -> true), JTable.class, t -> true);
		sessions = find(editor, JTable.class, t -> t.getModel() instanceof TestTableModel);
		select(name, rows);
	}

	private void select(String name, int rows) {
		JTextField box = find(find(frame, SearchPanel.class, p -> true), JTextField.class, t -> true);
		// Searches by last name only, so every name passed here must contain a comma.
		String last = name.substring(0, name.indexOf(','));
		run(() -> {
			box.setText(last);
			box.postActionEvent();
		});
		SubjectTableModel model = (SubjectTableModel) subjects.getModel();
		until(() -> {
			int row = -1;
			for (int i = 0; i < model.getRowCount(); i++) {
				if (!String.valueOf(model.getRow(i).getName()).contains(last)) {
					return false; // the list before the search
				}
				// Several subjects can share the last name, such as Mover, Mo and Mover, Max, so
				// the row is chosen by the full name.
				row = name.equals(model.getRow(i).getName()) ? i : row;
			}
			if (row >= 0) {
				subjects.setRowSelectionInterval(row, row);
			}
			return row >= 0;
		});
		// The session table refills after the selection, so its row count is awaited.
		until(() -> sessions.getRowCount() == rows);
	}

	private static Window window(String title) {
		until(() -> shown(title) != null);
		// Read again on the event thread once the window has appeared.
		return edt(() -> shown(title));
	}

	private static Frame shown(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Frame && w.isShowing() && title.equals(((Frame) w).getTitle())) {
				return (Frame) w;
			}
		}
		return null;
	}

	/** Answers the shown file chooser with the files. */
	static void choose(File... files) {
		until(() -> chooser() != null);
		run(() -> {
			JFileChooser c = chooser();
			// Both are set so the chooser hands over the files whether it reads a single or a
			// multiple selection.
			c.setSelectedFile(files[0]);
			c.setSelectedFiles(files);
			c.approveSelection();
		});
	}

	private static JFileChooser chooser() {
		for (Window w : Window.getWindows()) {
			JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, x -> true) : null;
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** Types into a field and leaves it, as the user does. */
	private static void type(Component field, String text) {
		run(() -> {
			((JTextComponent) field).setText(text);
			for (FocusListener l : field.getFocusListeners()) {
				// Setting the text alone does not commit the value. The panels commit on focus
				// loss, which is fired by hand because the test window need not have focus.
				l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
		});
	}

	private static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) {
				list.add(type.cast(x));
			}
			if (x instanceof Container) {
				list.addAll(all((Container) x, type));
			}
		}
		return list;
	}

	/** @return the report pages the PDF viewer shows */
	private static int pages(Container c) {
		PDFViewerBean bean = find(c, PDFViewerBean.class, b -> true);
		// A page counts as a label with an image icon inside the viewer. The count is 0 while no
		// viewer exists yet.
		return bean == null ? 0 : (int) all(bean, JLabel.class).stream().filter(l -> l.getIcon() instanceof ImageIcon).count();
	}

	private static int number(String text, String regex) {
		// Takes the digits that directly follow the first match of the pattern, and fails the test
		// when there is none.
		Matcher m = Pattern.compile(regex + "(\\d+)").matcher(text);
		assertTrue(m.find(), regex + " in " + text);
		return Integer.parseInt(m.group(1));
	}

	/** The program's own tally in the practice summary agrees with the device's figures. */
	private static int[] checkSummary(String summary) {
		// The two-space lines are the program's tally, and the others are the device's figures.
		// Each pair must agree.
		int targets = number(summary, "  Targets: ");
		int omissions = number(summary, "  Omissions: ");
		assertEquals(number(summary, " out of "), targets, summary);
		assertEquals(number(summary, "\nOmissions: "), omissions, summary);
		assertEquals(number(summary, "\nCommissions: "), number(summary, "  Commissions: "), summary);
		int avg = number(summary, "Avg response: ");
		// avg / 1000 is compared with the device's milliseconds, with 1 of slack: 400000 gives
		// 400.
		assertTrue(Math.abs(avg / 1000 - number(summary, "Mean response time \\(ms\\): ")) <= 1, summary);
		return new int[] {targets, omissions, avg};
	}

	@Test
	void newTestChecksCreditsThenRunsCalibrationPracticeAndTest() throws Exception {
		SubjectInfo s = stored(9601, "Runner, Tess", day(2000, 3, 4));
		open("Runner, Tess", 0);
		clickLater(button(editor, "New"));
		clickLater(button(window("New T.O.V.A. Test"), "Visual"));
		// With no credits the refusal comes first and the entry window never opens.
		assertEquals("Not enough credits to take a test!", answer(JOptionPane.OK_OPTION));
		assertFalse(edt(() -> shown("New Visual T.O.V.A. Test") != null));

		Device.setSimulatedCredits(1);
		Device.setSimulatedSpeed(2000);
		clickLater(button(window("New T.O.V.A. Test"), "Visual"));
		Window entry = window("New Visual T.O.V.A. Test");
		// Exact class match picks the plain field and skips subclasses such as formatted fields.
		type(find(entry, JTextField.class, f -> f.getClass() == JTextField.class), "Tina");
		type(find(entry, JTextArea.class, f -> true), "calm");
		clickLater(button(entry, "Add"));
		until(() -> Swing.shownPane() != null);
		run(() -> {
			JOptionPane p = Swing.shownPane();
			((JTextField) field(p, "Name:")).setText("Ritalin");
			((JTextField) field(p, "Dosage:")).setText("10");
			((JTextField) field(p, "Hours between doses:")).setText("4");
		});
		answer(JOptionPane.OK_OPTION);
		run(() -> button(entry, "Next>>").doClick());
		// Read before launch: the new test must get the next session number after the highest
		// stored.
		int last = TransactionalAspect.query(SessionInfo.class).stream().mapToInt(SessionInfo::getSession).max().orElse(0);
		clickLater(button(window("Launch T.O.V.A Session"), "OK"));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("First there is a short practice"));

		// the practice without responses, then again with a press after each target
		until(() -> Swing.shownPane() != null);
		new USBD().fakeResponses(true);
		// No repeats the practice, now with faked presses. The first summary has every target
		// omitted and an average of 0.
		int[] none = checkSummary(answer(JOptionPane.NO_OPTION));
		assertTrue(none[0] > 0 && none[1] == none[0] && none[2] == 0);
		// Yes goes on to the test after the second practice.
		int[] pressed = checkSummary(answer(JOptionPane.YES_OPTION));
		assertTrue(pressed[0] == none[0] && pressed[1] == 0 && pressed[2] >= 300000 && pressed[2] < 550000);
		assertTrue(answer(JOptionPane.OK_OPTION).contains("Now the test begins"));

		until(() -> sessions.getRowCount() == 1);
		TestInfo t = tests(s).get(0);
		assertEquals(last + 1, t.getSession());
		assertEquals("Tina", t.getTester());
		assertEquals("calm", t.getComments());
		assertEquals("Ritalin: 10.0 @ 4.0", t.getMedications().get(0).toString());
		assertEquals(3, t.getCalibrationTimes().size());
		TestPattern pattern = TestPattern.getForTest(t);
		assertEquals(pattern.size(), t.getResponses().size());
		for (int i = 0; i < pattern.size(); i++) {
			// Every target has a response time and no non-target has one.
			assertEquals(pattern.isTarget(i), !t.getResponses().get(i).getTime().isEmpty(), "trial " + i);
		}
		// The single credit is spent by the completed test.
		assertEquals(0, new USBD().getRemainingCredits());

		run(() -> sessions.setRowSelectionInterval(0, 0));
		run(() -> button(editor, "Show").doClick());
		Window view = window("View Test");
		until(() -> pages(view) > 0);
	}

	private static boolean running(String method) {
		// Looks for the method on any live thread's stack.
		return Thread.getAllStackTraces().values().stream().anyMatch(
				s -> java.util.Arrays.stream(s).anyMatch(f -> f.getMethodName().equals(method)));
	}

	/** @return the Cancel button of a shown progress monitor, or null */
	private static AbstractButton progressCancel() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && find(w, JProgressBar.class, b -> true) != null) {
				return button(w, "Cancel");
			}
		}
		return null;
	}

	@Test
	void cancelledCalibrationOrClosedPracticeSummaryEndsTheNewTest() throws Exception {
		stored(9602, "Quitter, Quinn", day(2000, 3, 4));
		open("Quitter, Quinn", 0);
		Device.setSimulatedCredits(1);
		clickLater(button(editor, "New"));
		clickLater(button(window("New T.O.V.A. Test"), "Visual"));
		Window entry = window("New Visual T.O.V.A. Test");
		run(() -> button(entry, "Next>>").doClick());
		Window launch = window("Launch T.O.V.A Session");
		clickLater(button(launch, "OK"));
		until(() -> progressCancel() != null);
		run(() -> progressCancel().doClick());
		// The calibration thread must be gone before it is certain that no practice dialog will
		// follow.
		until(() -> !running("startCalibration"));
		assertNull(edt(Swing::shownPane)); // no practice follows

		Device.setSimulatedSpeed(2000);
		clickLater(button(launch, "OK"));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("First there is a short practice"));
		// Closing the summary, like cancelling calibration, ends the run without spending the
		// credit.
		checkSummary(answer(JOptionPane.CLOSED_OPTION));
		until(() -> !running("startPracticeTest"));
		assertNull(edt(Swing::shownPane)); // no test follows
		assertEquals(1, new USBD().getRemainingCredits());
	}

	@Test
	void buttonsFollowSelectionAndDoubleClickShowsTheTest() throws Exception {
		stored(9611, "Viewer, Val", day(2000, 4, 5), 1, 2);
		Swing.save("SessionFieldDef", new FieldDef("Booth"));
		open("Viewer, Val", 2);
		String[] names = {"Show", "Compare", "Export", "Delete"};
		// No row, one row, then two rows. Compare needs two, and the others need at least one.
		int[][] rows = {{}, {0}, {0, 1}};
		String[] enabled = {"[false, false, false, false]", "[true, false, true, true]", "[true, true, true, true]"};
		for (int i = 0; i < rows.length; i++) {
			int[] r = rows[i];
			run(() -> {
				sessions.clearSelection();
				for (int x : r) {
					sessions.addRowSelectionInterval(x, x);
				}
			});
			List<Boolean> states = new ArrayList<Boolean>();
			for (String n : names) {
				states.add(button(editor, n).isEnabled());
			}
			assertEquals(enabled[i], states.toString());
		}
		run(() -> sessions.setRowSelectionInterval(1, 1));
		TestInfo test = ((TestTableModel) sessions.getModel()).getRow(1);
		// A click count of 2 makes this a double click on the selected row.
		run(() -> sessions.dispatchEvent(new MouseEvent(sessions, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
		Window view = window("View Test");
		until(() -> pages(view) > 0);
		int all = edt(() -> pages(view));

		AbstractButton save = find(view, AbstractButton.class, b -> "Save".equals(b.getToolTipText()));
		String[] starts = {"%PDF", "{\\rtf", "Viewer, Val"};
		String[] ends = {"pdf", "rtf", "txt"};
		for (int i = 0; i < ends.length; i++) {
			File f = new File(dir, "report." + ends[i]);
			clickLater(save);
			choose(f);
			until(() -> f.length() > 0);
			// ISO-8859-1 maps every byte, so binary PDF content reads without decoding errors.
			String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
			// PDF and RTF are told apart by their header, plain text by the subject's name in it.
			assertTrue(i < 2 ? text.startsWith(starts[i]) : text.contains(starts[i]), ends[i]);
		}

		JTabbedPane tabs = find(view, JTabbedPane.class, t -> true);
		// Apply writes the page choice to the shared preferences, so it is restored in finally.
		EnumSet<Page> before = Prefs.getPrefs().getPages();
		try {
			run(() -> {
				Container configure = (Container) tabs.getComponentAt(1);
				for (JCheckBox c : all(configure, JCheckBox.class)) {
					c.setSelected(c.getText().equals("Introduction"));
				}
				button(configure, "Apply").doClick();
			});
			assertEquals(EnumSet.of(Page.INTRO), Prefs.getPrefs().getPages());
			// Only the introduction remains, so there are fewer pages than in the full report.
			until(() -> pages(view) > 0 && pages(view) < all);
			File configured = new File(dir, "configured.pdf");
			clickLater(save);
			choose(configured);
			until(() -> {
				// The file may still be partly written. A failed load counts as not yet and is
				// polled again.
				try (PDDocument pdf = PDDocument.load(configured)) {
					return pdf.getNumberOfPages() == pages(view);
				} catch (java.io.IOException e) {
					return false;
				}
			});
		} finally {
			Prefs.getPrefs().setPages(before);
		}

		Container info = (Container) tabs.getComponentAt(2);
		// The session field stored above appears as its own line on the info tab.
		until(() -> field(info, "Booth:") != null);
		type(field(info, "Tester:"), "Vera");
		type(field(info, "Booth:"), "B12");
		run(() -> button(info, "Save").doClick());
		TestInfo back = TransactionalAspect.query(TestInfo.class, Restrictions.eq("session", test.getSession())).get(0);
		assertEquals("Vera", back.getTester());
		assertTrue(back.getCustomFields().containsValue("B12"));

		JTable raw = find((Container) tabs.getComponentAt(3), JTable.class, t -> true);
		TestPattern pattern = TestPattern.getForTest(test);
		assertEquals(pattern.size(), raw.getRowCount());
		// The first four trials are enough to check the layout. Targets carry the 400 ms that
		// stored() gives every answer.
		for (int i = 0; i < 4; i++) {
			String row = raw.getValueAt(i, 1) + "|" + raw.getValueAt(i, 2) + "|" + raw.getValueAt(i, 3);
			assertEquals(pattern.isTarget(i) ? "Target|400|" : "Non-target||", row);
		}
	}

	@Test
	void compareShowsSelectedSessionsSideBySide() {
		stored(9621, "Comparer, Cy", day(2000, 5, 6), 1, 2);
		open("Comparer, Cy", 2);
		run(() -> {
			sessions.setRowSelectionInterval(0, 1);
			button(editor, "Compare").doClick();
		});
		Window compare = window("Compare Tests");
		until(() -> pages(compare) > 0);
	}

	@Test
	void exportWritesDataFileThatImportsBackAndSpreadsheets() throws Exception {
		SubjectInfo s = stored(9631, "Exporter, Eve", day(2000, 6, 7), 1);
		open("Exporter, Eve", 1);
		String[] kinds = {"T.O.V.A. 7 data file", "Spreadsheet, comma separated", "Spreadsheet, tab separated"};
		String[] names = {"eve.tova", "eve.csv", "eve.tsv"};
		for (int i = 0; i < kinds.length; i++) {
			String kind = kinds[i];
			run(() -> {
				sessions.setRowSelectionInterval(0, 0);
				button(editor, "Export").doClick();
			});
			Window export = window("Export Test");
			run(() -> find(export, JRadioButton.class, b -> kind.equals(b.getText())).setSelected(true));
			clickLater(button(export, "Save..."));
			File f = new File(dir, names[i]);
			choose(f);
			until(() -> !export.isShowing());
			if (i > 0) {
				List<String> lines = Files.readAllLines(f.toPath());
				String sep = i == 1 ? "," : "\t";
				assertEquals(2, lines.size());
				// The data row names the exported file.
				assertTrue(lines.get(1).contains("eve." + (i == 1 ? "csv" : "tsv")));
				// Quoted fields become q so that separators inside quotes are not counted. The -1
				// keeps trailing empty fields, so the header and the row must have the same number
				// of fields.
				assertEquals(lines.get(0).split(sep).length, lines.get(1).replaceAll("\"[^\"]*\"", "q").split(sep, -1).length);
			}
		}

		clickLater(button(frame, "Import"));
		// The file's subject equals the stored one, so the test joins it without a question.
		choose(new File(dir, "eve.tova"));
		assertEquals("1 of 1 test(s) imported.", answer(JOptionPane.OK_OPTION));
		until(() -> sessions.getRowCount() == 2);
		List<TestInfo> both = tests(s);
		assertEquals(2, both.size());
		for (int i = 0; i < both.get(0).getResponses().size(); i++) {
			assertEquals(both.get(0).getResponses().get(i).getTime(), both.get(1).getResponses().get(i).getTime());
		}
	}

	@Test
	void deleteAsksThenRemovesSelectedSessions() {
		SubjectInfo s = stored(9651, "Deleter, Dee", day(2000, 7, 8), 1, 2);
		open("Deleter, Dee", 2);
		run(() -> sessions.setRowSelectionInterval(0, 0));
		clickLater(button(editor, "Delete"));
		// No leaves both sessions stored.
		assertEquals("Delete the 1 selected session(s)?", answer(JOptionPane.NO_OPTION));
		assertEquals(2, tests(s).size());
		clickLater(button(editor, "Delete"));
		answer(JOptionPane.YES_OPTION);
		until(() -> sessions.getRowCount() == 1);
		assertEquals(1, tests(s).size());
	}

	@Test
	void draggingSessionOntoSubjectReassignsIt() throws Exception {
		SubjectInfo mo = stored(9661, "Mover, Mo", day(2000, 8, 9), 1);
		SubjectInfo max = stored(9662, "Mover, Max", day(2000, 8, 10));
		open("Mover, Mo", 1);
		ReassignSubjectHandler drag = (ReassignSubjectHandler) sessions.getTransferHandler();
		run(() -> sessions.setRowSelectionInterval(0, 0));
		assertEquals(TransferHandler.MOVE, drag.getSourceActions(sessions));
		Transferable t = edt(() -> drag.createTransferable(sessions));
		TransferHandler drop = subjects.getTransferHandler();
		assertTrue(drop.canImport(new TransferHandler.TransferSupport(subjects, t)));
		// Dropping back onto the session table is refused.
		assertFalse(drop.canImport(new TransferHandler.TransferSupport(sessions, t)));
		// A support built without a drop point is not a drop, so the target subject is selected
		// first.
		select("Mover, Max", 0);
		boolean[] moved = new boolean[1];
		// Run later on the event thread because importData opens a modal question, which the test
		// thread answers below.
		SwingUtilities.invokeLater(() -> {
			moved[0] = drop.importData(new TransferHandler.TransferSupport(subjects, t));
			drag.exportDone(sessions, t, TransferHandler.MOVE);
		});
		String question = answer(JOptionPane.YES_OPTION);
		assertTrue(question.startsWith("Are you sure you want to reassign the test of Mover, Mo given on ")
				&& question.endsWith(" to Mover, Max?"), question);
		// Max is selected, so his list now shows the moved session.
		until(() -> moved[0] && sessions.getRowCount() == 1);
		assertEquals(1, tests(max).size());
		select("Mover, Mo", 0);
		assertTrue(tests(mo).isEmpty());
	}

	@Test
	void importJoinsMatchingSubjectOrAsksAndKeepsTheLog() throws Exception {
		SubjectInfo ian = stored(9641, "Importer, Ian", day(2001, 2, 3));
		File[] files = new File[3];
		String[] who = {"Importer, Ian", "Importer, Ian", "Newcomer, Nia"};
		int[] ids = {9641, 9641, 9642};
		for (int i = 0; i < files.length; i++) {
			TestInfo t = TestData.test(1);
			// Birth day 3 + i: file 0 matches Ian, file 1 has his id and name but another birth
			// day, and file 2 is a new female subject.
			t.setSubject(subject(ids[i], who[i], day(2001, 2, 3 + i), i < 2));
			String[] lines = TestData.plain(TestData.dump(t)).split("\n", -1);
			lines[8] = i == 1 ? "3" : lines[8];
			files[i] = new File(dir, "f" + i + ".dat");
			Files.write(files[i].toPath(), TestData.file(String.join("\n", lines)));
		}
		open("Importer, Ian", 0);
		clickLater(button(frame, "Import"));
		choose(files);
		String born = DateFormat.getDateInstance().format(ian.getBirthDate().getTime());
		// Only file 1 asks. The reply picks the option showing Ian.
		assertTrue(answer(JOptionPane.OK_OPTION, "Importer, Ian, ID 9641, born " + born + ", male")
				.contains("f1.dat: the test of Importer, Ian, ID 9641"));
		assertTrue(answer(JOptionPane.OK_OPTION, "A new subject").contains("the test of Newcomer, Nia"));
		assertEquals("3 of 3 test(s) imported.", answer(JOptionPane.OK_OPTION));
		// Ian now has the tests of files 0 and 1.
		until(() -> sessions.getRowCount() == 2);
		List<SubjectInfo> nia = TransactionalAspect.query(SubjectInfo.class, Restrictions.eq("lastName", "Newcomer"));
		assertEquals(1, tests(nia.get(0)).size());

		// Which of Ian's two tests carries the log is not fixed by query order.
		int logged = tests(ian).get(0).getErrors().isEmpty() ? 1 : 0;
		assertTrue(tests(ian).get(logged).getErrors().contains("Bad units flag: 3"));
		run(() -> {
			sessions.setRowSelectionInterval(0, 1);
			button(editor, "Show").doClick();
		});
		// The import log appears as a field in an open test view.
		until(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && field(w, "Import log:") != null) {
					return true;
				}
			}
			return false;
		});
	}
}
