/*
 * Builds and shows a window presenting one test across four tabs; the configure and test-info tabs
 * are given the same report panel instance that the first tab displays.
 */
package ui;

import data.TestInfo;

import java.awt.Frame;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class ViewTestFrame extends JFrame {
	public ViewTestFrame(TestInfo test) {
		super("View Test");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		JTabbedPane tabs = new JTabbedPane();
		add(tabs);
		
		ReportPanel reportPanel = new ReportPanel(test);
		tabs.addTab("Report", reportPanel);
		tabs.addTab("Configure", new ConfigureReportPanel(test, reportPanel));
		tabs.addTab("Test Info", new TestInfoPanel(test, reportPanel));
		tabs.addTab("Raw Data", new RawDataPanel(test));
		
		pack();
		// OR-ing keeps any existing state bits while adding maximization.
		setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);
		setVisible(true);
	}
}
