/*
 * A Swing action that asks for a file and writes the report for its tests there, choosing the
 * format from the file name.
 */
package ui;

import data.TestInfo;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;

import reports.TovaPDFReport;

public class SaveAction extends AbstractAction {
	private final JFileChooser filechooser = new JFileChooser();
	private final Collection<TestInfo> tests;
	private final TovaPDFReport report;
	
	public SaveAction(Icon icon, Collection<TestInfo> tests, TovaPDFReport report) {
		super("", icon);
		this.tests = tests;
		this.report = report;
	}
	
	public void actionPerformed(ActionEvent event) {
		int result = filechooser.showSaveDialog(null);
		// Cancelling the dialog writes nothing.
		if (result != JFileChooser.APPROVE_OPTION) return;
		
		File file = filechooser.getSelectedFile();
		// try-with-resources closes the file even on failure; any error is shown in a dialog.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			// The extension check ignores case, so "report.TXT" gives text; any other name, even
			// one without an extension, gets a PDF.
			if (file.getName().toLowerCase().endsWith(".rtf")) {
				report.generateRTF(tests, out);
			} else if (file.getName().toLowerCase().endsWith(".txt")) {
				report.generateTXT(tests, out);
			} else {
				report.generatePDF(tests, out);
			}
		} catch (Exception e) {
			new ExceptionDialog(e);
		}
	}
}
