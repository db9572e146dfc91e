/*
 * Prints each test's file name, or "-" when there is no name map, followed by its import errors
 * indented by two spaces, all to standard output rather than the given stream.
 */
package reports;

import data.TestInfo;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

// Simple diagnostic report to check the import process.
public class ImportCheck implements Report {

  @Override
  public void runReport(Collection<TestInfo> tests, Map<TestInfo, String> names, OutputStream output) {
    for (TestInfo test : tests) {
      System.out.println(names == null ? "-" : names.get(test));
      for (String error : test.getErrors())
        System.out.println("  " + error);
    }   
  }
  
  @Override
  public void setAnticipatoryTime(int time) { }  
  @Override
  public void setFlag(String flag) {  }
}
