package reports;

import data.TestInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.xml.sax.InputSource;

import xml.Filters;
import xml.SAXObjectFilter;

/**
 * This class generates the PDF report, at the moment, no error or warning messages are printed
 * out.
 */

public class TovaPDFReport implements Report {

	/**
	 * Contains the classpath name of the XSL transformation template for a stand alone report.
	 */
	public static final String TEST_REPORT = "report.xsl";
	
	/**
	 * Contains the classpath name of the XSL transformation template for a compare report.
	 */
	public static final String COMPARE_REPORT = "compare.xsl";

	/**
	 * Contains the XSLT transformer factory.
	 */
	protected static final TransformerFactory xsltFactory = TransformerFactory.newInstance();
	
	/**
	 * Contains the Apache FOP factory.
	 */
	protected static final FopFactory fopFactory = FopFactory.newInstance();
	
	/**
	 * Contains the anticipatory time passed on to the analysis.
	 */
	protected int anticipatoryTime = 150;	

	/**
	 * Indicates which pages will be included in the report.
	 */
	protected EnumSet<AnalysisXMLReader.Page> pages = EnumSet.allOf(AnalysisXMLReader.Page.class);

	/**
	 * Sets the pages to include.
	 *
	 * @param pages the pages to include.
	 */
	public void setPages(EnumSet<AnalysisXMLReader.Page> pages) { this.pages = pages; }

	/**
	 * Contains the chart filter placed between the XSL transformation and FOP.
	 */
	protected final SAXObjectFilter chartFilter;

	/**
	 * Contains the XSL transformation template.
	 */
	protected final Templates xslt;

	/**
	 * Prepares a new user agent to generate the PDF.
	 * 
	 * @param tests the list of tests to report upon.
	 */
	private FOUserAgent getAgent(Collection<TestInfo> tests) {
		FOUserAgent agent = fopFactory.newFOUserAgent();
		agent.setCreator("TOVA 8.0");
		// The document title is set only when the report covers exactly one test.
		if(tests.size() == 1) {
			agent.setTitle("TOVA for " + tests.iterator().next().getSubject().getName());
		}
		return agent;
	}
	
	/**
	 * Creates the actual PDF generation layer.
	 * 
	 * @param tests the list of tests.
	 * @param fop the FOP streamer.
	 * @throws FOPException
	 * @throws TransformerException
	 */
	private void generate(Collection<TestInfo> tests, Fop fop) throws FOPException, TransformerException {
		// The XML is produced by AnalysisXMLReader from the tests themselves; the empty
		// InputSource only satisfies SAXSource.
		SAXSource in = new SAXSource(new AnalysisXMLReader(tests, anticipatoryTime).setPages(pages), new InputSource());
		// The chart filter sits between the XSLT output and FOP, and is re-pointed at this run's
		// Fop each time.
		chartFilter.setContentHandler(fop.getDefaultHandler());
		// A new Transformer is made from the compiled Templates on each run, so the stylesheet is
		// parsed only once.
		Transformer transformer = xslt.newTransformer();
		transformer.transform(in, new SAXResult(chartFilter));
	}
	
	/**
	 * Creates a new PDF report engine using the stand alone report template.
	 * 
	 * @throws TransformerConfigurationException in case of malformed XSLT.
	 */
	public TovaPDFReport() throws TransformerConfigurationException { this(TEST_REPORT); }

	/**
	 * Creates a new PDF report engine.
	 * 
	 * @param report the classpath name of the XSL file to use.
	 * @throws TransformerConfigurationException in case of malformed XSLT.
	 */
	public TovaPDFReport(String report) throws TransformerConfigurationException {
		// The stylesheet must be on the system classpath; getSystemResource returns null when it
		// is not.
		String path = ClassLoader.getSystemResource(report).toString();
		StreamSource source = new StreamSource(path);
		xslt = xsltFactory.newTemplates(source);
		// The filter shares the transformer factory used for the report stylesheet.
		chartFilter = new Filters(xsltFactory);
	}

	/**
	 * Generates PDF on the stream.
	 * 
	 * @param tests the list of tests.
	 * @param out the output to write the PDF report to.
	 */
	public void generatePDF(Collection<TestInfo> tests, OutputStream out) throws FOPException, TransformerException {
		generate(tests, "application/pdf", out);
	}

	/**
	 * Generates RTF on the stream.
	 * 
	 * @param tests the list of tests.
	 * @param out the output to write the RTF file to.
	 */
	public void generateRTF(Collection<TestInfo> tests, OutputStream out) throws FOPException, TransformerException {
		generate(tests, "application/rtf", out);
	}

	/**
	 * Generates text on the stream.
	 * 
	 * @param tests the list of tests.
	 * @param out the output to write the text file to.
	 */
	public void generateTXT(Collection<TestInfo> tests, OutputStream out) throws FOPException, TransformerException {
		generate(tests, "text/plain", out);
	}

	/**
	 * Generates the report in the given output format.
	 * 
	 * @param tests the list of tests to report upon.
	 * @param format the MIME type of the output format.
	 * @param out the stream to which the report will be written.
	 * 
	 * @throws FOPException if there's something wrong with FOP.
	 * @throws TransformerException if there's something wrong with the algorithms in the XSL code.
	 */
	public void generate(Collection<TestInfo> tests, String format, OutputStream out) throws FOPException, TransformerException {
		// The MIME type selects FOP's output renderer; each run gets a new user agent.
		generate(tests, fopFactory.newFop(format, getAgent(tests), out));
	}

	/**
	 * Generates the PDF report.
	 * 
	 * @param tests the list of tests to report upon.
	 * @param output the stream to which the PDF report will be written.
	 * 
	 * @throws IOException if an I/O error occurs.
	 * @throws FOPException if there's something wrong with FOP.
	 * @throws TransformerException if there's something wrong with the algorithms in the XSL code.
	 */
	public void runReport(Collection<TestInfo> tests, Map<TestInfo,String> names, OutputStream output) throws IOException, FOPException, TransformerException {
		// This always produces PDF; names and flags are not used.
		generatePDF(tests, output);
	}

	/**
	 * @see reports.Report#setAnticipatoryTime(int)
	 */
	public void setAnticipatoryTime(int time) { this.anticipatoryTime = time; }
	
	/**
	 * @see reports.Report#setFlag(java.lang.String)
	 */
	public void setFlag(String flag) { };

}
