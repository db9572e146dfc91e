package ui;

import data.TestInfo;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;

/**
 * Opens a report comparing the selected sessions.
 */
public class CompareSessionAction extends AbstractAction {
	private final ListSelectionModel selection;
	private final TestTableModel tests;

	public CompareSessionAction(String name, ListSelectionModel selection, TestTableModel tests) {
		super(name);
		this.selection = selection;
		this.tests = tests;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		List<TestInfo> selected = tests.getSelectedRows(selection);
		JFrame frame = new JFrame("Compare Tests");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new ReportPanel(selected));
		frame.pack();
		frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
		frame.setVisible(true);
	}
}
