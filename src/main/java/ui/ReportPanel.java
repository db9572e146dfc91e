/*
 * Shows a PDF report for one test or a comparison of several in an embedded viewer, with a save
 * button added to the viewer's toolbar. The constructor builds a loading panel, then
 * initReportPanel starts two threads joined by a pipe: one writes the generated PDF into it while
 * the other loads it into the viewer. When loading returns, the viewer replaces the loading panel
 * on the event thread. The report object is created once, reused by refresh, and shared with
 * SaveAction.
 */
package ui;

import com.qoppa.pdf.PDFException;
import com.qoppa.pdfViewer.PDFToolbar;
import com.qoppa.pdfViewer.PDFViewerBean;

import data.Prefs;
import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.xml.transform.TransformerConfigurationException;

import reports.AnalysisXMLReader;
import reports.TovaPDFReport;

public class ReportPanel extends JPanel {
	/**
	 * Assigned on the first initReportPanel call and kept afterwards, so refreshes and the save
	 * button use the same report.
	 */
	private TovaPDFReport report;
	private EnumSet<AnalysisXMLReader.Page> pages;
	/**
	 * Shown in the center while a PDF is produced; built once and re-added on each refresh.
	 */
	private final Box loadingPanel = Box.createVerticalBox();
	private final PDFViewerBean bean = new PDFViewerBean();

	public ReportPanel(TestInfo test) {
		this(Arrays.asList(test), "report.xsl");
	}
	
	public ReportPanel(Collection<TestInfo> tests) {
		this(tests, "compare.xsl");
	}
	
	/**
	 * Takes effect the next time initReportPanel copies it into the report.
	 */
	public void setPages(EnumSet<AnalysisXMLReader.Page> pages) {
		this.pages = pages;
	}
	
	private ReportPanel(final Collection<TestInfo> tests, final String reportXSL) {
		super();
		setLayout(new BorderLayout());
		loadingPanel.add(Box.createVerticalGlue());
		final JLabel l = new JLabel("Loading Test Info");
		l.setAlignmentX(0.5f);
		loadingPanel.add(l);
		loadingPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		Box p = Box.createHorizontalBox();
		p.add(Box.createHorizontalGlue());
		final JProgressBar progress = new JProgressBar(0, 100);
		progress.setIndeterminate(true);
		p.add(progress);
		p.add(Box.createHorizontalGlue());
		loadingPanel.add(p);
		loadingPanel.add(Box.createVerticalGlue());
		
		// Must run before initReportPanel, which passes the pages to the report.
		setPages(Prefs.getPrefs().getPages());
		
		initReportPanel(tests, reportXSL);
		
		// Reads report after initReportPanel has assigned it, so SaveAction writes with the same
		// instance and settings.
		Action saveAction = new SaveAction(
				new ImageIcon(ReportPanel.class.getResource("SaveIcon.png")), 
				tests, report);
		//adds save option to pdf toolbar
		PDFToolbar pdft = bean.getToolbar();
		pdft.getjbOpen().setVisible(false); //makes open button invisible
		JButton saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setToolTipText("Save");
		saveButton.setRolloverEnabled(true);
		saveButton.setFocusPainted(false);
		saveButton.setRequestFocusEnabled(false);
		saveButton.setFocusable(false);
		Dimension saveButtonDimension = new Dimension(38, 30);
		saveButton.setMinimumSize(saveButtonDimension);
		saveButton.setPreferredSize(saveButtonDimension);
		saveButton.setMaximumSize(saveButtonDimension);
		// Index 0 puts the save button first on the toolbar.
		pdft.add(saveButton, 0);
		add(pdft, BorderLayout.PAGE_START);
	}
	
	private void initReportPanel(final Collection<TestInfo> tests, final String reportXSL) {
		add(loadingPanel, BorderLayout.CENTER);
		try {
			if (report == null) report = new TovaPDFReport(reportXSL); // the one SaveAction writes
			report.setPages(pages);
			report.setAnticipatoryTime(Prefs.getPrefs().getAnticipatoryTime());
		} catch (TransformerConfigurationException e) {
			new ExceptionDialog(e);
		}
		// The pipe streams PDF bytes from the generator to the viewer without a temporary file;
		// writer and reader need separate threads, because a pipe's buffer fills and one thread
		// doing both would block.
		final PipedInputStream in = new PipedInputStream();
		final PipedOutputStream out = new PipedOutputStream();
		try {
			out.connect(in);
		} catch (IOException ioe) {
			new ExceptionDialog(ioe);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					report.generatePDF(tests, out);
					// Closing the output marks end of stream, which loadPDF needs in order to
					// finish.
					out.close();
				} catch (Exception e) {
					new ExceptionDialog(e);
				}
			}
		}.start();
		new Thread() {
			@Override
			public void run() {
				// Clears the previous document so a refresh does not show the old report while the
				// new one loads.
				bean.clearDocument();
				try {
					bean.loadPDF(in);
				} catch (PDFException pdfe) {
					new ExceptionDialog(pdfe);
				}
				// Swing components may only be changed on the event dispatch thread, so the swap
				// is queued there.
				java.awt.EventQueue.invokeLater(() -> {
					remove(loadingPanel);
					add(bean, BorderLayout.CENTER);
					bean.setSplitVisible(true, true);
					// A proportional location: the divider sits at 23 percent of the split pane's
					// width.
					bean.getSplitPane().setDividerLocation(0.23);
					validate();
					bean.setZoomMode(1);
				});
			}
		}.start();
	}
	
	public void refresh(TestInfo test) {
		// Always rebuilds with the single-test report.xsl template, reusing the existing report
		// object and the current pages.
		remove(bean);
		initReportPanel(Arrays.asList(test), "report.xsl");
	}
}
