package ui;

import data.SessionInfo;
import data.SubjectInfo;

import db.SubjectTestModel;
import db.Transactional;
import db.TransactionalAspect;

import javax.swing.JOptionPane;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Deletes a subject with its sessions, once the user agrees.
 */
public class DeleteSubjectInfo {
	/**
	 * Asks, then deletes a stored subject and the subject's sessions.
	 *
	 * @param subject the subject
	 * @return whether it was deleted
	 */
	public static boolean confirm(SubjectInfo subject) {
		// A subject never stored has nothing to delete, so no dialog is shown.
		if (subject.getId() == null) {
			return false;
		}
		int answer = JOptionPane.showConfirmDialog(null,
				"Delete the subject " + subject.getName() + " and all of the subject's sessions?",
				"Delete Subject", JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION) {
			return false;
		}
		delete(subject);
		SubjectTestModel.getInstance().fireSubjectsChanged();
		return true;
	}

	@Transactional
	private static void delete(SubjectInfo subject) {
		Session session = TransactionalAspect.getCurrentSession();
		// Sessions go first, so none is left referring to a deleted subject.
		for (Object s : session.createCriteria(SessionInfo.class).add(Restrictions.eq("subject", subject)).list()) {
			session.delete(s);
		}
		// Reloading by id deletes the instance held by this Hibernate session rather than the
		// caller's object. A subject that is already gone is skipped.
		Object stored = session.get(SubjectInfo.class, subject.getId());
		if (stored != null) {
			session.delete(stored);
		}
	}
}
