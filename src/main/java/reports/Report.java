package reports;

import data.TestInfo;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

/**
 * Command-line options reach a report through setAnticipatoryTime and setFlag. runReport declares
 * plain Exception, so any failure while reading tests or writing output propagates to the caller.
 */
public interface Report {
  /**
   * Run the report.
   * 
   * @param tests Test files to read.
   * @param names Map from test file to corresponding filename.
   * @param output Output stream to which to write the report.
   */
  void runReport(Collection<TestInfo> tests, Map<TestInfo, String> names, 
                 OutputStream output) throws Exception;
  /**
   * Set the anticipatory response criterion.
   * Flag of the form "-anticipatory 150" will be passed to report as
   * <code>report.setAnticipatoryTime(150)</code>.
   * 
   * @param time Anticipatory response criterion in milliseconds.
   */
  void setAnticipatoryTime(int time);
  
  /**
   * Set a flag.  Any argument of the form "-willFlag" will be passed to the 
   * <code>Report</code> as <code>report.setFlag("willFlag");</code>.
   * 
   * @param flag Flag to set, of the form "flag" for argument "-flag". 
   */
  void setFlag(String flag);
}
