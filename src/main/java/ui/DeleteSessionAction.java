package ui;

import data.SubjectInfo;
import data.TestInfo;

import db.SubjectTestModel;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * Deletes the selected sessions, once the user agrees.
 */
public class DeleteSessionAction extends SessionAction {
	public DeleteSessionAction(String name, ListSelectionModel selection, TestTableModel tests) {
		super(name, selection, tests);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		List<TestInfo> selected = selectedTests();
		// With no selection nothing is asked or deleted. Any answer but Yes cancels, including
		// closing the dialog.
		if (selected.isEmpty() || JOptionPane.showConfirmDialog(null, "Delete the " + selected.size()
				+ " selected session(s)?", "Delete Sessions", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		delete(selected);
		// Only the first session's subject is refreshed, so the selection is taken to be one
		// subject's sessions.
		SubjectInfo subject = selected.get(0).getSubject();
		SubjectTestModel.getInstance().fireTestsChanged(subject);
	}

	/**
	 * All deletions go through TransactionalAspect's current session.
	 */
	@Transactional
	private void delete(List<TestInfo> selected) {
		for (TestInfo test : selected) {
			TransactionalAspect.getCurrentSession().delete(test);
		}
	}
}
