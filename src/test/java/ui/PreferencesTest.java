package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.answer;
import static ui.Swing.button;
import static ui.Swing.clickLater;
import static ui.Swing.edt;
import static ui.Swing.run;
import static ui.Swing.field;
import static ui.Swing.find;
import static ui.Swing.until;

import data.FieldDef;
import data.Prefs;
import data.Prefs.SubjectShow;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.util.Calendar;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import reports.AnalysisXMLReader.Page;

/** The preferences: kept between runs, and the custom fields. */
class PreferencesTest {
	/**
	 * Prefs stores its values in this node, which is cleared after each test so values do not
	 * carry into the next.
	 */
	private final Preferences node = Preferences.userNodeForPackage(Prefs.class);

	@AfterEach
	void defaults() throws Exception {
		node.clear();
	}

	private static JPanel titled(PrefsFrame frame, String title) {
		return find(frame, JPanel.class, p -> p.getBorder() instanceof TitledBorder
				&& title.equals(((TitledBorder) p.getBorder()).getTitle()));
	}

	@Test
	void checkBoxesAndTimingsAreKept() throws Exception {
		PrefsFrame frame = edt(PrefsFrame::new);
		try {
			// Both clicks flip the defaults. The asserts read with the opposite default, so an
			// absent key fails.
			run(() -> button(frame, "Check for updates at startup").doClick());
			run(() -> button(frame, "Enforce unique IDs").doClick());
			edt(() -> {
				JFormattedTextField isi = (JFormattedTextField) field(frame, "ISI");
				isi.setText("2100");
				// Without commitEdit the typed text never becomes the field's value.
				isi.commitEdit();
				return null;
			});
		} finally {
			run(frame::dispose);
		}
		node.flush();
		assertFalse(node.getBoolean("automaticUpdate", true));
		assertTrue(node.getBoolean("uniqueIDs", false));
		assertEquals(2100, node.getInt("ISI", 0));
	}

	@Test
	void clearedTimingErrorWrapsToFitTheScreen() {
		PrefsFrame frame = edt(PrefsFrame::new);
		try {
			run(() -> {
				JFormattedTextField off = (JFormattedTextField) field(frame, "Off");
				off.setText("");
				try {
					off.commitEdit();
				} catch (Exception e) { // as the program's handler of uncaught exceptions shows it
					new ExceptionDialog(e);
				}
			});
			until(() -> Swing.shownPane() != null);
			int width = edt(() -> SwingUtilities.getWindowAncestor(Swing.shownPane()).getWidth());
			// The error text must wrap, keeping the dialog narrower than 800 pixels.
			assertTrue(width < 800, "width " + width);
			answer(JOptionPane.OK_OPTION);
		} finally {
			run(frame::dispose);
		}
	}

	@Test
	void prefsKeepValuesAndFallBackToDefaults() throws Exception {
		Prefs p = Prefs.getPrefs();
		// The node is cleared after getPrefs, so the getters below must fall back to their
		// defaults.
		node.clear();
		assertTrue(p.isAutomaticUpdate());
		assertFalse(p.isUniqueIDs());
		assertEquals(List.of(2000, 200, 300, 150), List.of(p.getISI(), p.getOnTime(), p.getOffTime(), p.getAnticipatoryTime()));
		assertEquals(SubjectShow.NAME_ID, p.getSubjectUI());
		assertEquals(EnumSet.of(Page.INTRO, Page.INTERP, Page.PATTERNS, Page.NORMS, Page.ADHD, Page.TABLES), p.getPages());
		p.setOnTime(250);
		p.setOffTime(350);
		p.setAnticipatoryTime(100);
		p.setSubjectUI(SubjectShow.ID);
		p.setPages(EnumSet.of(Page.HISTOGRAMS));
		node.flush();
		// This is the same node by path, read directly to show what was stored.
		Preferences stored = Preferences.userRoot().node("data");
		assertEquals(List.of(250, 350, 100), List.of(stored.getInt("onTime", 0), stored.getInt("offTime", 0),
				stored.getInt("anticipatoryTime", 0)));
		assertEquals(SubjectShow.ID, p.getSubjectUI());
		assertEquals(EnumSet.of(Page.HISTOGRAMS), p.getPages());
		// An empty set is kept as empty, not replaced by the defaults.
		p.setPages(EnumSet.noneOf(Page.class));
		assertTrue(p.getPages().isEmpty());
	}

	@Test
	void customFieldsAreAddedToEditorsAndRemoved() {
		PrefsFrame frame = edt(PrefsFrame::new);
		try {
			JPanel subjectFields = titled(frame, "Custom subject fields");
			clickLater(button(subjectFields, "Add"));
			answer(JOptionPane.OK_OPTION, "Grade");
			clickLater(button(titled(frame, "Custom session fields"), "Add"));
			answer(JOptionPane.OK_OPTION, "Cabin");
			assertTrue(fieldNames("Custom subject fields").contains("Grade"));

			SubjectsFrame main = edt(SubjectsFrame::new);
			until(() -> field(find(main, SubjectPanel.class, p -> true), "Grade:") != null);
			run(main::dispose);
			TestInfo test = new TestInfo();
			test.setDate(Calendar.getInstance());
			TestInfoPanel info = edt(() -> new TestInfoPanel(test, null));
			until(() -> field(info, "Cabin:") != null);

			// "Size" is stored directly rather than through the window, so it stays after "Grade"
			// is removed.
			Swing.save("SubjectFieldDef", new FieldDef("Size"));
			storeWithFields(Swing.subject(9701, "Fields, Fay", Swing.day(2001, 1, 1), false), "Grade", "4", "Size", "M");
			JList<?> list = find(subjectFields, JList.class, l -> true);
			run(() -> list.setSelectedValue("Grade", false));
			run(() -> button(subjectFields, "Remove").doClick());
			assertFalse(fieldNames("Custom subject fields").contains("Grade"));
			SubjectInfo fay = TransactionalAspect.query(SubjectInfo.class, Restrictions.eq("subject", 9701)).get(0);
			// Removing "Grade" drops the subject's value for it and keeps "Size".
			assertEquals(Map.of(new FieldDef("Size"), "M"), fay.getCustomFields());
		} finally {
			run(frame::dispose);
		}
	}

	@Transactional
	private static void storeWithFields(SubjectInfo subject, String... values) {
		Session session = TransactionalAspect.getCurrentSession();
		for (int i = 0; i < values.length; i += 2) {
			FieldDef field = (FieldDef) session.createCriteria("SubjectFieldDef").add(Restrictions.eq("name", values[i])).uniqueResult();
			subject.getCustomFields().put(field, values[i + 1]);
		}
		session.save(subject);
	}

	/** @return the stored fields, as a newly opened preferences window lists them */
	private static List<Object> fieldNames(String title) {
		// A new window each time lists what is stored, not what an open window shows.
		PrefsFrame frame = edt(PrefsFrame::new);
		JList<?> list = find(titled(frame, title), JList.class, l -> true);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			names.add(list.getModel().getElementAt(i));
		}
		run(frame::dispose);
		return names;
	}
}
