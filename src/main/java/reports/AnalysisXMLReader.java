/*
 * Turns a collection of test records into an XML report by posing as a SAX XMLReader that fires
 * element events straight into a ContentHandler instead of parsing any input. runReport hands this
 * reader to an identity Transformer, which calls parse and serializes the resulting events to the
 * output stream. parse writes a sessions root holding one tova element per test, and generate
 * builds each one from the test's attributes, validity, medications, statistics with norms and
 * z-scores, interpretation notes and raw per-response data, in that order. groupNames is shared
 * state that analyze resets for each test, so analyze must run before any method that names
 * groups.
 */
package reports;

import data.Medication;
import data.Norms;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

import usbd.USBD;

import util.DownloadUpdate;
import util.MeanVariance;

public class AnalysisXMLReader implements XMLReader, Report {
  // Empty string, since we do not use namespaces.
  protected final static String nsuri = "";

  /**
   * Report sections that can be switched on; getTovaAttributes turns each enabled constant into a
   * "show" attribute, so RAWGRAPHS becomes showrawgraphs="true", and a disabled page gets no
   * attribute at all.
   */
  public enum Page {
    INTRO, INTERP, PATTERNS, NORMS, ADHD, TABLES, 
    RAWGRAPHS, ERRORGRAPHS, HISTOGRAMS
  }
  
  /**
   * date and time use the default locale's short styles, while reportDate keeps a fixed
   * year/month/day pattern for the report-date attribute.
   */
  protected static final DateFormat date = 
    DateFormat.getDateInstance(DateFormat.SHORT);
  protected static final DateFormat reportDate = new SimpleDateFormat("yyyy/MM/dd");
  protected static final DateFormat time = 
    DateFormat.getTimeInstance(DateFormat.SHORT);    
  protected static final NumberFormat number = NumberFormat.getInstance();  
  /**
   * Column labels for the analysed groups; analyze keeps only the last entries, as many as there
   * are analyses, so the total column "T" always comes last.
   */
  protected static final String[] allGroups = {
    "Q1", "Q2", "Q3", "Q4", "H1", "H2", "T"
  };
  
  /**
   * Cutoff in milliseconds passed to the analysis and to getTypes when classifying responses.
   */
  protected int anticipatoryTime;
  /**
   * Receives every SAX event, so setContentHandler must be called before parse (runReport relies
   * on the Transformer to do this).
   */
  protected ContentHandler handler;
  protected Collection<TestInfo> tests;
  /**
   * Labels for the current test's groups, rebuilt by analyze and read by writeValidity, write and
   * rawData, which index it by group position.
   */
  protected String[] groupNames;
  protected EnumSet<Page> enabledPages;
  
  public AnalysisXMLReader() {
    // number is static and shared by all instances, so this limit applies to every medication
    // dosage and interval, e.g. 2.456 formats as 2.46.
    number.setMaximumFractionDigits(2);  
    anticipatoryTime = 150;
    enabledPages = 
      EnumSet.of(Page.INTRO, Page.INTERP, Page.PATTERNS, Page.NORMS, Page.ADHD, Page.TABLES);
  }
 
  /**
   * Construct a new AnalysisXMLReader to transform the tests to XML.
   * 
   * @param tests TestInfo objects to be transformed.
   * @param anticipatoryTime cutoff in milliseconds.
   */
  public AnalysisXMLReader(Collection<TestInfo> tests, int anticipatoryTime) {
    number.setMaximumFractionDigits(2);
    // Replaced immediately by the setAnticipatoryTime call below, which stores the caller's
    // cutoff.
    this.anticipatoryTime = 150;
    enabledPages = 
      EnumSet.of(Page.INTRO, Page.INTERP, Page.PATTERNS, Page.NORMS, Page.ADHD, Page.TABLES);
    setAnticipatoryTime(anticipatoryTime);
    setTests(tests);
  }
  
  public void setTests(Collection<TestInfo> tests) {
    this.tests = tests;
  }
  
  public AnalysisXMLReader setPages(EnumSet<Page> pages) {
    enabledPages = pages;
    return this;
  }
  
  private void addAttribute(AttributesImpl attr, String name, String value) {
    attr.addAttribute(nsuri, name, name, "CDATA", value);
  }
  
  /**
   * Builds the tova element's attributes: subject identity, test settings, formatted dates, the
   * cutoff in use, usability from Interpretation, and one flag for each enabled page.
   */
  private AttributesImpl getTovaAttributes(TestInfo test) {
    SubjectInfo subject = test.getSubject();
    AttributesImpl attr = new AttributesImpl();
    addAttribute(attr, "subjectid", Integer.toString(subject.getSubject()));
    addAttribute(attr, "session", Integer.toString(test.getSession()));
    addAttribute(attr, "name", subject.getName());
    addAttribute(attr, "gender", subject.isMale() ? "Male" : "Female");
    addAttribute(attr, "birth-date", date.format(subject.getBirthDate().getTime()));
    addAttribute(attr, "age", SubjectInfo.ageString(test.getAge()));
    addAttribute(attr, "tester", test.getTester());
    addAttribute(attr, "test-date", date.format(test.getDate().getTime()));    
    addAttribute(attr, "test-time", time.format(test.getDate().getTime()));
    addAttribute(attr, "version", test.getVersion());
    addAttribute(attr, "serial", test.getSerial());
    addAttribute(attr, "type", test.isVisual() ? "Visual" : "Auditory");
    addAttribute(attr, "format", Integer.toString(test.getFormat()));
    addAttribute(attr, "isi", Integer.toString(test.getIsi()));
    addAttribute(attr, "on-time", Integer.toString(test.getOnTime()));
    addAttribute(attr, "off-time", Integer.toString(test.getOffTime()));
    addAttribute(attr, "anticipatory-time", Integer.toString(anticipatoryTime));
    addAttribute(attr, "comments", test.getComments());
    addAttribute(attr, "usable", Interpretation.isUsable(test) ? "true" : "false");
               
    for (Page p : enabledPages) {
      addAttribute(attr, "show" + p.name().toLowerCase(), "true");
    }
    return attr;
  }
  
  /**
   * A single attribute set is reused for every medication, with its two values overwritten before
   * each element; the medication name becomes the element's text, and an empty list writes
   * nothing.
   */
  private void medications(TestInfo test) throws SAXException {
    AttributesImpl attr = new AttributesImpl();
    addAttribute(attr, "dosage", "");
    addAttribute(attr, "interval", "");
    for (Medication m : test.getMedications()) {
      attr.setValue(0, number.format(m.getDosage()));
      attr.setValue(1, number.format(m.getInterval()));
      handler.startElement(nsuri, "medication", "medication", attr);
      handler.characters(m.getName().toCharArray(), 0, m.getName().length());
      handler.endElement(nsuri, "medication", "medication");
    }
  }
  
  /**
   * Walks all responses in blocks of pattern.sectionSize(), naming block i with groupNames[i];
   * with 10 responses and a block size of 4 the blocks cover 0-3, 4-7 and 8-9. isi is a running
   * index across every block, used for both types and pattern.isTarget, so each response is
   * matched to its own type set and target flag.
   */
  private void rawData(TestInfo test) throws SAXException {
    TestPattern pattern = TestPattern.getForTest(test);
    AttributesImpl name = new AttributesImpl();
    AttributesImpl target = new AttributesImpl();
    AttributesImpl response = new AttributesImpl();
    AttributesImpl error = new AttributesImpl();
    addAttribute(name, "name", "");
    addAttribute(target, "target", "");
    addAttribute(response, "time", "");
    addAttribute(error, "type", "");
    List<EnumSet<Response.Type>> types = 
      test.getTypes(anticipatoryTime);
    List<Response> total = test.getResponses();
    Iterator<Response> responses;
    int isi = 0;
    int blockLength = pattern.sectionSize();
    // The loop ends when isi reaches the number of responses, so the last block may be shorter,
    // and there must be no more blocks than group names.
    for (int i = 0; isi < total.size(); i++) {
      int hi = Math.min(total.size(), isi + blockLength);
      List<Response> block = total.subList(isi, hi);      
      responses = block.iterator();
      name.setValue(0, groupNames[i]);
      handler.startElement(nsuri, "block", "block", name);
      while (responses.hasNext()) {        
        Response r = responses.next();
        EnumSet<Response.Type> t = types.get(isi);
        // MULTIPLE is dropped here, and POSTCOMMISSION is turned into an attribute instead of an
        // error element; both removals change the set that getTypes returned.
        t.remove(Response.Type.MULTIPLE);
        if (t.remove(Response.Type.POSTCOMMISSION)) 
          addAttribute(response, "postCommission", "true");
        target.setValue(0, pattern.isTarget(isi) ? "true" : "false");
        handler.startElement(nsuri, "isi", "isi", target);
        for (int time : r.getTime()) {
          response.setValue(0, String.valueOf(time));          
          handler.startElement(nsuri, "response", "response", response);
          handler.endElement(nsuri, "response", "response");
          // Only the first response element of an interval keeps the postCommission attribute; it
          // is removed after that element is written.
          if (response.getLength() > 1) response.removeAttribute(1);
        }
        // Whatever types remain after the removals above are written as empty error elements named
        // by the type.
        for (Response.Type e : t) {
          error.setValue(0, e.toString());
          handler.startElement(nsuri, "error", "error", error);
          handler.endElement(nsuri, "error", "error");
        }
        handler.endElement(nsuri, "isi", "isi");
        isi++;
      }
      handler.endElement(nsuri, "block", "block");
    }
  }
  
  /**
   * The validity element is started while attr is still empty, so it carries no attributes; the
   * same object is then filled with name, usable and valid for each group element.
   */
  private void writeValidity(Analysis[] analysis) throws SAXException {
    AttributesImpl attr = new AttributesImpl();
    handler.startElement(nsuri, "validity", "validity", attr);
    addAttribute(attr, "name", "");
    addAttribute(attr, "usable", "");
    addAttribute(attr, "valid", "");
    for (int i = 0; i < analysis.length; i++) {
      attr.setValue(0, groupNames[i]);
      attr.setValue(1, analysis[i].isUsable() ? "true" : "false");
      attr.setValue(2, analysis[i].isValid() ? "true" : "false");
      handler.startElement(nsuri, "group", "group", attr);
      handler.endElement(nsuri, "group", "group");
    }  
    handler.endElement(nsuri, "validity", "validity");
  }
  
  /**
   * Writes one element of the given kind with one group child per value, named by group position.
   * Doubles are formatted with %f, giving six decimals, while other numbers use toString; when
   * ratios are given, each group also gets a ratio attribute, which generate fills with the
   * denominator of a count.
   */
  private void write(String kind, String name, String units, Number[] values, 
                     Number[] ratios) throws SAXException {
    AttributesImpl attr = new AttributesImpl();
    addAttribute(attr, "name", name);
    if (units != null)
      addAttribute(attr, "units", units);
    handler.startElement(nsuri, kind, kind, attr);
    attr.clear();
    addAttribute(attr, "name", "");
    addAttribute(attr, "value", "");    
    if (ratios != null)
      addAttribute(attr, "ratio", "");
    for (int i = 0; i < values.length; i++) {
      attr.setValue(0, groupNames[i]);
      if (values[i] instanceof Double) 
        attr.setValue(1, String.format("%f", values[i]));
      else
        attr.setValue(1, values[i].toString());
      if (ratios != null)
        attr.setValue(2, ratios[i].toString());
      handler.startElement(nsuri, "group", "group", attr);
      handler.endElement(nsuri, "group", "group");
    }
    handler.endElement(nsuri, kind, kind);
  }
  
  private void write(String kind, String name, String units, 
                     Number[] values) throws SAXException {
    write(kind, name, units, values, null);
  }
  
  private void stat(String name, String units, Number[] values) 
    throws SAXException {
    write("statistics", name, units, values);
  }
  
  private void stat(String name, String units, Number[] values, Number[] ratios)
    throws SAXException {
    write("statistics", name, units, values, ratios);
  }
  
  /**
   * Standardises each raw value against its normative mean and standard deviation, or writes
   * nothing when no norms exist for this test. For a mean of 300, a raw value of 330 and a stddev
   * of 20 the result is (300-330)/20 = -1.5; for D prime the sign flips, so a mean of 3, a raw
   * value of 4 and a stddev of 0.5 give 2.
   */
  private void zscore(TestInfo test, String name, Norms type, Number[] raw) 
    throws IOException, SAXException {
    MeanVariance[] norm = Norms.getNorms(
       type, test.isVisual(), test.getFormat(), test.getAge(), 
       test.getSubject().isMale()
    );
    if (norm == null) return;
    Number[] values = new Number[raw.length];
    int sign = type == Norms.DPRIME ? -1 : 1;
    for (int i = 0; i < raw.length; i++) 
      values[i] = sign * (norm[i].getMean() - raw[i].doubleValue()) / 
                  norm[i].getStddev();
    write("zscore", name, null, values);    
  }
  
  private void norm(TestInfo test, String name, Norms type) 
    throws IOException, SAXException {
    MeanVariance[] norm = Norms.getNorms(
       type, test.isVisual(), test.getFormat(), test.getAge(), 
       test.getSubject().isMale()
    );
    // Norms are skipped when there are fewer group names than norm entries, since write labels
    // each value by group name.
    if (norm == null || groupNames.length < norm.length) return;
    Number[] values = new Number[norm.length];
    for (int i = 0; i < norm.length; i++) values[i] = norm[i].getMean();
    write("norm", name + " Mean", null, values);
    for (int i = 0; i < norm.length; i++) values[i] = norm[i].getStddev();
    write("norm", name + " StdDev", null, values);
  }
  
  /**
   * The color attribute is written only together with a result, so a null result suppresses both.
   */
  private void header(String klass, String title, String result, 
                      String color) throws SAXException {
    AttributesImpl attr = new AttributesImpl();
    addAttribute(attr, "class", klass);
    if (result != null) addAttribute(attr, "result", result);
    if (result != null) addAttribute(attr, "color", color);
    handler.startElement(nsuri, "header", "header", attr);
    handler.characters(title.toCharArray(), 0, title.length());
    handler.endElement(nsuri, "header", "header");
  }
  
  private void note(String klass, String lead, 
                    String content) throws SAXException {
     AttributesImpl attr = new AttributesImpl();
     addAttribute(attr, "class", klass);
     if (lead != null) addAttribute(attr, "lead", lead);
     handler.startElement(nsuri, "note", "note", attr);
     handler.characters(content.toCharArray(), 0, content.length());
     handler.endElement(nsuri, "note", "note");
  }
  
  /**
   * A note that starts with the WARNING or CAUTION lead text is split: the lead goes into the lead
   * attribute and the rest becomes the text.
   */
  private void note(String klass, String content) throws SAXException {
    if (content.startsWith(Interpretation.Validity.WARNING.lead))
      note(klass, Interpretation.Validity.WARNING.lead,
           content.substring(Interpretation.Validity.WARNING.lead.length()));    
    else if (content.startsWith(Interpretation.Validity.CAUTION.lead))
      note(klass, Interpretation.Validity.CAUTION.lead,
           content.substring(Interpretation.Validity.CAUTION.lead.length()));
    else
      note(klass, null, content);
  }
  
  /**
   * Runs the analysis and keeps that many labels from the end of allGroups, e.g. three analyses
   * give H1, H2 and T; more analyses than allGroups holds would make arraycopy throw.
   */
  private Analysis[] analyze(TestInfo test) {
    List<Analysis> analysis = Analysis.analyze(test, anticipatoryTime);
    int length = analysis.size();
    groupNames = new String[length];
    System.arraycopy(allGroups, allGroups.length - length, 
                     groupNames, 0, length);
    return analysis.toArray(new Analysis[length]);
  }
  
  /**
   * The InputSource is ignored; all content comes from tests. Any failure to read the device
   * serial leaves "N/A", and standard output is restored in every case.
   */
  public void parse(InputSource ignored) throws IOException, SAXException {
    Date today = new Date();
    String serial = "N/A";
    java.io.PrintStream stdout = System.out; // the report may be going there:
    System.setOut(System.err);               // USBD's console notes go aside
    try {
      serial = new USBD().getSerialNumber();
    } catch (Exception ignored2) { } finally { System.setOut(stdout); }
    AttributesImpl attr = new AttributesImpl();
    addAttribute(attr, "report-date", reportDate.format(today.getTime()));
    addAttribute(attr, "report-time", time.format(today.getTime()));
    addAttribute(attr, "version", DownloadUpdate.getCurrentVersion());
    addAttribute(attr, "serial", serial);    
    handler.startDocument();
    handler.startElement(nsuri, "sessions", "sessions", attr);
    for (TestInfo test : tests) generate(test);
    handler.endElement(nsuri, "sessions", "sessions");
    handler.endDocument();
  }
  
  private void interpret(TestInfo test, Analysis[] analysis) 
    throws SAXException {
    Interpretation interp = new Interpretation(test, analysis);
    interp.interpret();
    header("validity", "Test and Response Validity", interp.getValidity(), 
           interp.getValidityColor());
    for (String note : interp.getValidityNotes()) note("validity", note);
    header("norm", "Comparison to the Normative Sample", interp.getNormal(),
           interp.getNormalColor());
    for (String note : interp.getNormNotes()) note("norm", note);
    header("adhd", "Comparison to the ADHD Sample", null, null);
    header("summary", "TOVA Interpretation Summary", null, null);
    if (interp.getSummary() != null) note("summary", interp.getSummary());
    for (String note : interp.getPatternNotes()) note("patterns", note);
  }
  
  /**
   * values, raw and total are reused across statistics, which is possible because each stat,
   * zscore and norm call writes its events before the array is refilled.
   */
  private void generate(TestInfo test) throws IOException, SAXException {
    Analysis[] analysis = analyze(test);
    handler.startElement(nsuri, "tova", "tova", getTovaAttributes(test));
    writeValidity(analysis);
    medications(test);
    Integer[] raw = new Integer[analysis.length];
    Integer[] total = new Integer[analysis.length];
    Number[] values = new Number[analysis.length];
    int i;
    for (i = 0; i< values.length; i++) 
      values[i] = Math.sqrt(analysis[i].getCorrectResponse().getVariance());
    stat("RT Variability", "msec", values);
    zscore(test, "RT Variability", Norms.VARIANCE, values);
    for (i = 0; i < values.length; i++) 
      values[i] = analysis[i].getCorrectResponse().getMean();    
    // The norms are written before the matching statistics so that they appear first in the
    // output.
    norm(test, "Response Time", Norms.RESPONSE);
    stat("Response Time", "msec", values);
    zscore(test, "Response Time", Norms.RESPONSE, values);
    for (i = 0; i < values.length; i++) 
      values[i] = analysis[i].getPostCommission().getResponseCount();
    stat("Post-commission Responses", "#", values);    
    for (i = 0; i < values.length; i++) 
      values[i] = analysis[i].getPostCommission().getMean();
    stat("    Response Time", "msec", values);
    for (i = 0; i < values.length; i++) 
      values[i] = Math.sqrt(analysis[i].getPostCommission().getVariance());
    stat("    Variability", "msec", values);
    for (i = 0; i < values.length; i++) {
      raw[i] = analysis[i].getCommissionTimes().getResponseCount();
      total[i] = analysis[i].getNontarget();
      // The percentage uses double arithmetic, e.g. 5 commissions out of 50 nontargets give 10.0;
      // a zero total gives Infinity or NaN rather than an exception.
      values[i] = 100.0 * raw[i] / total[i];
    }
    // The raw count goes out with the total as its ratio, and the percentage is written as a
    // separate statistic and used for the z-score.
    stat("Commission Errors", "#", raw, total);
    stat("    (Impulsivity)", "%", values);
    zscore(test, "Commission Errors", Norms.COMMISSION, values);
    for (i = 0; i < values.length; i++) 
      values[i] = analysis[i].getCommissionTimes().getMean();
    stat("    Response Time", "msec", values);   
    for (i = 0; i < values.length; i++) {
      raw[i] = analysis[i].getOmission();
      total[i] = analysis[i].getTarget();
      values[i] = 100.0 * raw[i] / total[i];
    }
    stat("Omission Errors", "#", raw, total);
    stat("    (Inattention)", "%", values);
    zscore(test, "Omission Errors", Norms.OMISSION, values);
    // Anticipatory responses to both kinds of stimulus are taken as a percentage of all targets
    // and nontargets together.
    for (i = 0; i < values.length; i++) 
      values[i] = 100.0 * (analysis[i].getAnticipatoryTarget() +
                           analysis[i].getAnticipatoryNontarget()) / 
                          (analysis[i].getTarget() + analysis[i].getNontarget());
    stat("Anticipatory Responses", "%", values);
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getAnticipatoryNontarget();
    stat("    To Nontargets", "#", values);
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getAnticipatoryTarget();
    stat("    To Targets", "#", values);
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getMultiple();
    stat("Multiple Responses", "#", values);
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getCorrectResponse().getResponseCount();
    stat("Correct Responses", "#", values);
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getCorrectNonresponse();
    stat("Correct Nonresponses", "#", values);
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getDPrime();
    stat("D Prime", null, values);
    zscore(test, "D Prime", Norms.DPRIME, values);
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getBeta();
    stat("Beta", null, values);    
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getInterrupt();
    stat("User interrupts", "#", values);
    for (i = 0; i < values.length; i++)
      values[i] = analysis[i].getError();
    stat("Hardware errors", "#", values); 
    // Interpretation and raw data come after all statistics, and the closing tova tag follows
    // them.
    interpret(test, analysis);
    rawData(test);
    handler.endElement(nsuri, "tova", "tova");
  }

  @Override
  public void setContentHandler(ContentHandler handler) {
    this.handler = handler;
  }
  
  @Override
  public ContentHandler getContentHandler() {
    return handler;
  }

  @Override
  public void setErrorHandler(ErrorHandler handler) {    
  }
  
  @Override
  public ErrorHandler getErrorHandler() {
    return null;
  }  
  
  /**
   * Only parse(InputSource) produces events; a system id does nothing, and the handler, feature
   * and property methods below are inert.
   */
  @Override
  public void parse(String systemId) throws IOException, SAXException { }
  @Override
  public DTDHandler getDTDHandler() { return null; }  
  @Override
  public EntityResolver getEntityResolver() { return null; }  
  @Override
  public void setEntityResolver(EntityResolver resolver) { }  
  @Override
  public void setDTDHandler(DTDHandler handler) { }
  @Override
  public Object getProperty(String name) { return null; }
  @Override
  public void setProperty(String name, Object value) { }
  @Override
  public void setFeature(String name, boolean value) { }
  @Override
  public boolean getFeature(String name) { return false; }  

  /**
   * The identity Transformer pulls events from this reader through SAXSource and serializes them
   * unchanged; names is not used.
   */
  @Override
  public void runReport(Collection<TestInfo> tests, Map<TestInfo, String> names,
                        OutputStream output) 
    throws IOException, SAXException, TransformerException {
    Transformer id = TransformerFactory.newInstance().newTransformer();
    setTests(tests);
    SAXSource source = new SAXSource(this, new InputSource());
    id.transform(source, new StreamResult(output));    
  }
  
  @Override
  public void setAnticipatoryTime(int anticipatoryTime) {
    this.anticipatoryTime = anticipatoryTime;
  }
  
  /**
   * Flags are ignored; pages are chosen only through setPages.
   */
  @Override
  public void setFlag(String flag) { }
}
