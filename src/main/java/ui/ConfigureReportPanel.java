package ui;

import data.Prefs;
import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import reports.AnalysisXMLReader.Page;

/**
 * Chooses the pages of a test's report; Apply makes the report again and
 * keeps the choice in the preferences.
 */
public class ConfigureReportPanel extends JPanel {
	/**
	 * Labels are indexed by Page ordinal, so they must follow the Page constants in order. A Page
	 * without a label throws ArrayIndexOutOfBoundsException when the panel is built.
	 */
	private static final String[] NAMES = {"Introduction", "Interpretation", "Patterns", "Norms",
			"ADHD score", "Tables", "Raw data graphs", "Error graphs", "Histograms"};

	public ConfigureReportPanel(final TestInfo test, final ReportPanel reportPanel) {
		super(new BorderLayout());
		Box boxes = Box.createVerticalBox();
		boxes.setBorder(BorderFactory.createTitledBorder("Report pages"));
		// Boxes start ticked from the stored preference.
		EnumSet<Page> pages = Prefs.getPrefs().getPages();
		final Map<Page, JCheckBox> checks = new EnumMap<Page, JCheckBox>(Page.class);
		for (Page page : Page.values()) {
			JCheckBox check = new JCheckBox(NAMES[page.ordinal()], pages.contains(page));
			checks.put(page, check);
			boxes.add(check);
		}
		add(boxes, BorderLayout.NORTH);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Apply") {
			@Override
			public void actionPerformed(ActionEvent e) {
				EnumSet<Page> chosen = EnumSet.noneOf(Page.class);
				for (Map.Entry<Page, JCheckBox> c : checks.entrySet()) {
					if (c.getValue().isSelected()) {
						chosen.add(c.getKey());
					}
				}
				// The choice is stored before the report is redrawn, so it also holds for later
				// reports. An empty choice is stored too.
				Prefs.getPrefs().setPages(chosen);
				reportPanel.setPages(chosen);
				reportPanel.refresh(test);
			}
		}));
		add(buttons, BorderLayout.CENTER);
	}
}
