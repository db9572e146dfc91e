package ui;

import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import db.SubjectTestModel;
import db.Transactional;
import db.TransactionalAspect;

import file.Tova7File;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Imports T.O.V.A. 7 data files.  Each test joins the stored subject that
 * matches it exactly; otherwise the user picks one of the likely subjects
 * (same ID, name or birth date) or a new subject.
 */
public class ImportAction extends AbstractAction {
	private static final String NEW_SUBJECT = "A new subject";
	private final JFrame parent;

	public ImportAction(String name, JFrame parent) {
		super(name);
		this.parent = parent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		importFiles(chooser.getSelectedFiles());
	}

	/**
	 * Imports the files and says how many tests were imported.
	 */
	void importFiles(File[] files) {
		// This is set once, so every file in the batch uses the same anticipatory time preference.
		Tova7File.useAnticipatoryTime(Prefs.getPrefs().getAnticipatoryTime());
		int imported = 0;
		for (File file : files) {
			// Each file succeeds or fails on its own. A failure is reported, and the remaining
			// files are still imported.
			try {
				InputStream in = new FileInputStream(file);
				TestInfo test;
				try {
					test = new Tova7File(in).getTestInfo();
				} finally {
					// The stream is closed before any dialog, so no file stays open while the user
					// chooses.
					in.close();
				}
				if (chooseSubject(test, file.getName())) {
					save(test);
					imported++;
				}
			} catch (Exception ex) {
				new ExceptionDialog(ex, "Could not import " + file.getName() + ": " + ex.getMessage());
			}
		}
		// Listeners are told once after the batch, even when nothing was imported.
		SubjectTestModel.getInstance().fireSubjectsChanged();
		JOptionPane.showMessageDialog(parent, imported + " of " + files.length + " test(s) imported.");
	}

	/**
	 * @return whether the test has a subject to join: a matching one, or the one the user chose
	 */
	private boolean chooseSubject(TestInfo test, String fileName) {
		SubjectInfo s = test.getSubject();
		// Likely subjects share the ID, or both names ignoring case, or the birth date. A missing
		// ID is queried as -1 and missing names as empty, so no null goes into those restrictions.
		List<SubjectInfo> likely = TransactionalAspect.query(SubjectInfo.class, Restrictions.disjunction()
				.add(Restrictions.eq("subject", s.getSubject() == null ? Integer.valueOf(-1) : s.getSubject()))
				.add(Restrictions.conjunction()
						.add(Restrictions.ilike("lastName", s.getLastName() == null ? "" : s.getLastName()))
						.add(Restrictions.ilike("firstName", s.getFirstName() == null ? "" : s.getFirstName())))
				.add(Restrictions.eq("birthDate", s.getBirthDate())));
		DuplicatesFinder finder = new DuplicatesFinder();
		// On an exact match the stored subject is already set on the test, and no question is
		// asked.
		if (finder.setSubject(test, likely)) {
			return true;
		}
		DateFormat dateFormat = DateFormat.getDateInstance();
		// Insertion order keeps the query order, with the new-subject option last. Two subjects
		// with the same label collapse into one entry.
		Map<String, SubjectInfo> choices = new LinkedHashMap<String, SubjectInfo>();
		for (SubjectInfo c : likely) {
			choices.put(c.getName() + ", ID " + c.getSubject() + ", born " + dateFormat.format(c.getBirthDate().getTime())
					+ (c.isMale() ? ", male" : ", female"), c);
		}
		choices.put(NEW_SUBJECT, null);
		Object choice = JOptionPane.showInputDialog(parent, "<html>" + fileName + ": the test of " + s.getName() + ", ID "
				+ s.getSubject() + ", born " + dateFormat.format(s.getBirthDate().getTime())
				+ ",<br>matches no stored subject. Whose test is it?</html>", "Import", JOptionPane.QUESTION_MESSAGE,
				null, choices.keySet().toArray(), NEW_SUBJECT);
		// Cancelling skips this file, and it is not counted as imported.
		if (choice == null) {
			return false;
		}
		// Choosing the new subject keeps the subject read from the file.
		if (choices.get(choice) != null) {
			test.setSubject(choices.get(choice));
		}
		return true;
	}

	@Transactional
	private void save(TestInfo test) {
		Session session = TransactionalAspect.getCurrentSession();
		SubjectInfo subject = test.getSubject();
		// A subject not yet stored is saved before the test that refers to it.
		if (subject.getId() == null) {
			if (subject.getSubject() == null) {
				// A missing ID becomes one past the largest stored ID, or 1 when none is stored.
				// For example, stored IDs 1, 4 and 7 give 8.
				Integer max = (Integer) session.createQuery("select max(o.subject) from data.SubjectInfo o").uniqueResult();
				subject.setSubject(max == null ? 1 : max + 1);
			}
			session.save(subject);
		}
		session.save(test);
	}
}
