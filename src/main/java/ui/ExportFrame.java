package ui;

import data.Prefs;
import data.TestInfo;

import file.Tova7File;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import reports.Spreadsheet;

/**
 * Saves a session as a T.O.V.A. 7 data file or as a spreadsheet row with
 * its legend.
 */
public class ExportFrame extends JFrame {
	private final TestInfo test;
	/**
	 * All three buttons share one group, so exactly one kind is chosen. The data file is the
	 * default.
	 */
	private final JRadioButton dataFile = new JRadioButton("T.O.V.A. 7 data file", true);
	private final JRadioButton comma = new JRadioButton("Spreadsheet, comma separated");
	private final JRadioButton tab = new JRadioButton("Spreadsheet, tab separated");

	public ExportFrame(TestInfo test) {
		super("Export Test");
		this.test = test;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Box kinds = Box.createVerticalBox();
		kinds.setBorder(BorderFactory.createTitledBorder("Save as"));
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton b : new JRadioButton[] {dataFile, comma, tab}) {
			group.add(b);
			kinds.add(b);
		}
		add(kinds, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Save...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showSaveDialog(ExportFrame.this) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				try {
					// The frame closes only after a successful export. On failure it stays open
					// for another try.
					export(chooser.getSelectedFile());
					dispose();
				} catch (Exception ex) {
					new ExceptionDialog(ex, "Could not export the test: " + ex.getMessage());
				}
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "Cancel")));
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Writes the test to a file in the chosen form.
	 */
	void export(File file) throws Exception {
		// JFileChooser does not ask before replacing, so an existing file is overwritten.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			if (dataFile.isSelected()) {
				new Tova7File(test).dump(out);
			} else {
				// The separator is a comma only when that button is chosen, otherwise a tab. The
				// anticipatory time preference applies to the figures, and the file name is paired
				// with the single test.
				Spreadsheet sheet = new Spreadsheet(out, comma.isSelected() ? ',' : '\t');
				sheet.setAnticipatoryTime(Prefs.getPrefs().getAnticipatoryTime());
				sheet.runReport(Collections.singletonList(test), Collections.singletonMap(test, file.getName()), out);
			}
		} finally {
			// Closing in finally releases the file even when writing fails, which leaves a partial
			// file.
			out.close();
		}
	}
}
