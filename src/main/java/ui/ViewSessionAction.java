package ui;

import data.TestInfo;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;

/**
 * Opens each selected session in a {@link ViewTestFrame}.
 */
public class ViewSessionAction extends SessionAction {
	public ViewSessionAction(String name, ListSelectionModel selection, TestTableModel tests) {
		super(name, selection, tests);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Opens one frame per selected test, each independent of the others.
		for (TestInfo test : selectedTests()) {
			new ViewTestFrame(test);
		}
	}
}
