package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.answer;
import static ui.Swing.day;
import static ui.Swing.edt;
import static ui.Swing.run;
import static ui.Swing.field;
import static ui.Swing.find;
import static ui.Swing.subject;
import static ui.Swing.until;

import data.Prefs;
import data.Prefs.SubjectShow;
import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import db.TransactionalAspect;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.Test;

/** The subject list: search, sort, what it shows, selection and deletion. */
class SubjectListTest {
	/**
	 * Reads rows from the model, not the view, so the sort checks below pass only if a header
	 * click reorders the model itself.
	 */
	private static List<String> firstNames(JTable table) {
		List<String> names = new ArrayList<String>();
		SubjectTableModel model = (SubjectTableModel) table.getModel();
		for (int i = 0; i < model.getRowCount(); i++) {
			names.add(model.getRow(i).getFirstName());
		}
		return names;
	}

	/**
	 * Posts the box's action as pressing Enter would, on the event thread.
	 */
	private static void search(JTextField box, String term) {
		run(() -> {
			box.setText(term);
			box.postActionEvent();
		});
	}

	/**
	 * Finds the column by its header text, so it stays right when the shown columns change; the
	 * click lands 2 pixels inside that header.
	 */
	private static void clickHeader(JTable table, String column) {
		run(() -> {
			JTableHeader header = table.getTableHeader();
			Rectangle r = header.getHeaderRect(table.getColumnModel().getColumnIndex(column));
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
					r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	@Test
	void searchSortShowSelectAndDelete() {
		SubjectInfo amy = subject(9301, "Lister, Amy", day(2003, 2, 3), false);
		SubjectInfo bob = subject(9302, "Lister, Bob", day(2003, 2, 4), true);
		TestInfo test = new TestInfo();
		test.setSubject(bob);
		test.setDate(day(2020, 6, 15));
		test.setTester("Lister's tester");
		Swing.save(amy, bob, test);
		SubjectsFrame frame = edt(SubjectsFrame::new);
		try {
			SearchPanel search = find(frame, SearchPanel.class, p -> true);
			SubjectPanel editor = find(frame, SubjectPanel.class, p -> true);
			JTable table = find(search, JTable.class, t -> true);
			JTextField box = find(search, JTextField.class, t -> true);
			DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT);

			// Upper case and part of "Lister": the search must match names ignoring case and
			// anywhere in the name.
			search(box, "ISTER");
			until(() -> firstNames(table).size() == 2);
			// The first click sorts by ID ascending (9301 Amy, 9302 Bob), and the second
			// descending.
			clickHeader(table, "Subject ID");
			until(() -> firstNames(table).equals(List.of("Amy", "Bob")));
			clickHeader(table, "Subject ID");
			until(() -> firstNames(table).equals(List.of("Bob", "Amy")));
			search(box, "9302");
			until(() -> firstNames(table).equals(List.of("Bob")));
			// Dates are searched in the locale's short format; this one matches only Amy's birth
			// date.
			search(box, shortDate.format(day(2003, 2, 3).getTime()));
			until(() -> firstNames(table).equals(List.of("Amy")));
			// Bob's birth date differs, so this finds him only through his session's date.
			search(box, shortDate.format(day(2020, 6, 15).getTime()));
			until(() -> firstNames(table).equals(List.of("Bob")));

			JComboBox<?> show = find(search, JComboBox.class, c -> true);
			// Indexed by ordinal, so reordering SubjectShow changes which column count each choice
			// is checked against.
			int[] columns = {6, 4, 7};
			for (SubjectShow s : new SubjectShow[] {SubjectShow.NAME, SubjectShow.ID, SubjectShow.NAME_ID}) {
				run(() -> show.setSelectedItem(s));
				// Choosing in the combo box also stores the preference.
				assertEquals(s, Prefs.getPrefs().getSubjectUI());
				assertEquals(columns[s.ordinal()], (int) edt(table::getColumnCount));
			}

			// Row 0 is Bob, the only row left by the last search.
			run(() -> table.setRowSelectionInterval(0, 0));
			assertEquals("Lister, Bob", edt(((JTextField) field(editor, "Name:"))::getText));
			JTable sessions = find(editor, JTable.class, t -> t.getModel() instanceof TestTableModel);
			until(() -> sessions.getRowCount() == 1 && "Lister's tester".equals(sessions.getValueAt(0, 4)));

			// invokeLater, because the delete action shows a modal question that would block run
			// until answered.
			SwingUtilities.invokeLater(() -> table.getActionMap().get("delete").actionPerformed(null));
			assertTrue(answer(JOptionPane.YES_OPTION).contains("Lister, Bob"));
			until(() -> firstNames(table).isEmpty());
			// Checked in the database: deleting the subject also removes its session.
			assertTrue(TransactionalAspect.query(SubjectInfo.class, Restrictions.eq("firstName", "Bob")).isEmpty());
			assertTrue(TransactionalAspect.query(SessionInfo.class, Restrictions.eq("date", day(2020, 6, 15))).isEmpty());
		} finally {
			// In finally, so a failed step leaves no frame behind for later tests.
			run(frame::dispose);
		}
	}
}
