package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.answer;
import static ui.Swing.button;
import static ui.Swing.clickLater;
import static ui.Swing.day;
import static ui.Swing.edt;
import static ui.Swing.run;
import static ui.Swing.field;
import static ui.Swing.find;
import static ui.Swing.until;

import data.Prefs;
import data.SubjectInfo;

import db.TransactionalAspect;

import java.awt.Container;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The subject editor: new, save, revert, and the checks before saving. */
class SubjectEditorTest {
	private SubjectsFrame frame;
	private SubjectPanel panel;

	@BeforeEach
	void open() {
		frame = edt(SubjectsFrame::new);
		panel = find(frame, SubjectPanel.class, p -> true);
	}

	@AfterEach
	void close() {
		run(frame::dispose);
	}

	/**
	 * New clears the editor first. commitEdit is needed so the formatted fields take the typed
	 * text as their value. A null id or birth leaves that field empty.
	 */
	private void fill(Integer id, String name, String birth, boolean male) {
		edt(() -> {
			button(find(frame, SearchPanel.class, p -> true), "New").doClick();
			if (id != null) {
				JFormattedTextField f = (JFormattedTextField) field(panel, "Subject Id:");
				f.setText(id.toString());
				f.commitEdit();
			}
			((JTextField) field(panel, "Name:")).setText(name);
			if (birth != null) {
				JFormattedTextField f = find((Container) field(panel, "Birthdate:"), JFormattedTextField.class, x -> true);
				f.setText(birth);
				f.commitEdit();
			}
			button(panel, male ? "Male" : "Female").doClick();
			return null;
		});
	}

	private static List<SubjectInfo> stored(String lastName) {
		return TransactionalAspect.query(SubjectInfo.class, Restrictions.eq("lastName", lastName));
	}

	private static String text(Calendar c, int style) {
		return DateFormat.getDateInstance(style).format(c.getTime());
	}

	@Test
	void newSubjectIsSavedWithNextNumberAndEditsRevert() {
		assertFalse(button(panel, "Save").isEnabled());
		// The next number is the highest stored id plus one. Subjects without an id count as 0.
		int max = TransactionalAspect.query(SubjectInfo.class).stream()
				.mapToInt(s -> s.getSubject() == null ? 0 : s.getSubject()).max().orElse(0);
		fill(null, "Quill, Ada M", text(day(2001, 5, 6), DateFormat.SHORT), true);
		assertTrue(button(panel, "Save").isEnabled() && button(panel, "Revert").isEnabled());
		// Saving may open a dialog, so the click is queued rather than run and waited on.
		clickLater(button(panel, "Save"));
		until(() -> stored("Quill").size() == 1);
		SubjectInfo s = stored("Quill").get(0);
		assertEquals(max + 1, s.getSubject());
		assertEquals("Ada", s.getFirstName());
		assertEquals("M", s.getMiddleName());
		assertEquals(day(2001, 5, 6).getTimeInMillis(), s.getBirthDate().getTimeInMillis());
		assertTrue(s.isMale());
		assertFalse(button(panel, "Save").isEnabled());
		SubjectTableModel list = (SubjectTableModel) find(frame, javax.swing.JTable.class,
				t -> t.getModel() instanceof SubjectTableModel).getModel();
		until(() -> {
			for (int i = 0; i < list.getRowCount(); i++) {
				if ("Quill".equals(list.getRow(i).getLastName())) {
					return true;
				}
			}
			return false;
		});

		JTextField name = (JTextField) field(panel, "Name:");
		run(() -> name.setText("Changed, Name"));
		assertTrue(button(panel, "Revert").isEnabled());
		// Revert puts back the saved values and leaves nothing to save.
		run(() -> button(panel, "Revert").doClick());
		assertEquals("Quill, Ada M", edt(name::getText));
		assertFalse(button(panel, "Save").isEnabled());

		fill(9001, "Quill, Bea", text(day(2001, 5, 7), DateFormat.MEDIUM), false);
		clickLater(button(panel, "Save"));
		until(() -> stored("Quill").size() == 2);
	}

	@Test
	void savingChecksBirthDateAndAsksAboutDuplicates() {
		fill(null, "Nobirth, Al", null, true);
		clickLater(button(panel, "Save"));
		// A missing birth date blocks the save, and nothing is stored.
		assertEquals("Please fill in the birth date.", answer(JOptionPane.OK_OPTION));
		assertTrue(stored("Nobirth").isEmpty());

		Swing.save(Swing.subject(9101, "Twin, One", day(2002, 1, 2), true));
		fill(9201, "Twin, Two", text(day(2002, 1, 2), DateFormat.SHORT), true);
		clickLater(button(panel, "Save"));
		// Same birth date under another name: Cancel keeps the subject unsaved, and OK saves it
		// anyway.
		assertTrue(answer(JOptionPane.CANCEL_OPTION).contains("matching birthdates: Twin, One"));
		clickLater(button(panel, "Save"));
		answer(JOptionPane.OK_OPTION);
		until(() -> stored("Twin").size() == 2);

		fill(9102, "Twin, One", text(day(2002, 1, 3), DateFormat.SHORT), true);
		clickLater(button(panel, "Save"));
		String msg = answer(JOptionPane.OK_OPTION);
		// Same name with another birth date: the message lists the other's birth date in the
		// default style, and OK saves.
		assertTrue(msg.contains("matching names: " + text(day(2002, 1, 2), DateFormat.DEFAULT)), msg);
		until(() -> stored("Twin").size() == 3);

		fill(9101, "Other, Person", text(day(2002, 1, 4), DateFormat.SHORT), true);
		clickLater(button(panel, "Save"));
		// Same id under another name: Cancel keeps the subject unsaved.
		assertTrue(answer(JOptionPane.CANCEL_OPTION).contains("matching identifiers: Twin, One"));
		assertTrue(stored("Other").isEmpty());

		// With unique ids required, a duplicate id cannot be saved at all. The shared preference
		// is reset in finally.
		Prefs.getPrefs().setUniqueIDs(true);
		try {
			clickLater(button(panel, "Save"));
			assertTrue(answer(JOptionPane.OK_OPTION).contains("matching identifiers: Twin, One;  Identifiers must be unique."));
			assertTrue(stored("Other").isEmpty());
		} finally {
			Prefs.getPrefs().setUniqueIDs(false);
		}
	}
}
