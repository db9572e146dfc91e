package ui;

import data.TestInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

/**
 * An action on the sessions selected in a subject's sessions table.
 */
public abstract class SessionAction extends AbstractAction {
	private final ListSelectionModel selection;
	private final TestTableModel tests;

	protected SessionAction(String name, ListSelectionModel selection, TestTableModel tests) {
		super(name);
		this.selection = selection;
		this.tests = tests;
	}

	/**
	 * @return the selected sessions, in table order
	 */
	protected List<TestInfo> selectedTests() {
		List<TestInfo> selected = new ArrayList<TestInfo>();
		// With nothing selected the minimum index is -1, so the loop never runs and the list is
		// empty. Gaps in a multiple selection are skipped by the check below.
		for (int i = selection.getMinSelectionIndex(); i >= 0 && i <= selection.getMaxSelectionIndex(); i++) {
			if (selection.isSelectedIndex(i)) {
				selected.add(tests.getRow(i));
			}
		}
		return selected;
	}
}
