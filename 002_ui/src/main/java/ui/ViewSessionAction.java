package ui;

import data.TestInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

/**
 * Opens each selected session in a {@link ViewTestFrame}.
 */
public class ViewSessionAction extends AbstractAction {
	private final ListSelectionModel selection;
	private final TestTableModel tests;

	public ViewSessionAction(String name, ListSelectionModel selection, TestTableModel tests) {
		super(name);
		this.selection = selection;
		this.tests = tests;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (TestInfo test : tests.getSelectedRows(selection)) {
			new ViewTestFrame(test);
		}
	}
}
