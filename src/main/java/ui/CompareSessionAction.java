package ui;

import data.TestInfo;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;

/**
 * Opens a report comparing the selected sessions.
 */
public class CompareSessionAction extends SessionAction {
	public CompareSessionAction(String name, ListSelectionModel selection, TestTableModel tests) {
		super(name, selection, tests);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		List<TestInfo> selected = selectedTests();
		JFrame frame = new JFrame("Compare Tests");
		// Disposing on close frees only this report window; the rest of the program keeps running.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new ReportPanel(selected));
		frame.pack();
		// Maximizing after pack keeps any state bits already set.
		frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
		frame.setVisible(true);
	}
}
