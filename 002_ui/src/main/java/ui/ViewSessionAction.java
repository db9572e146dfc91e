package ui;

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
		for (int i = selection.getMinSelectionIndex(); i >= 0 && i <= selection.getMaxSelectionIndex(); i++) {
			if (selection.isSelectedIndex(i)) {
				new ViewTestFrame(tests.getRow(i));
			}
		}
	}
}
