package reports;

import data.TestInfo;

import file.Tova7File;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportRunner {
  // Simple helper function to load raw data in file-based report testing.
  private static TestInfo load(InputStream in) {
    try {
      return new Tova7File(in).getTestInfo();
    } catch (Exception e) {
      e.printStackTrace(); // not into the report, which may go to standard output
      return null;
    }
  }

  // Simple helper function to show file-related errors.
  private static void showErrors(String name, TestInfo test) {
    List<String> errors = test.getErrors();
    if (errors == null || errors.size() <= 0) return;
    System.err.println("Errors in " + name);
    for (String err : errors) System.err.println("  " + err);
  }
  
  public static void main(String[] args) throws Exception {    
    // The first argument names the report class, which must implement Report and have a public
    // no-argument constructor.
    Class<?> reportclass = Class.forName(args[0]);
    Report report = (Report) reportclass.newInstance();
    List<TestInfo> tests = new ArrayList<TestInfo>();
    Map<TestInfo, String> names = null;
    TestInfo info;
    int i;
    // The default is set before any option is parsed, so an "-anticipatory" option overrides it
    // for the files named after it.
    Tova7File.useAnticipatoryTime(150);
    if (args.length >= 2) { // Good to go -- run the analysis.
      names = new HashMap<TestInfo, String>();      
      for (i = 1; i < args.length; i++) {
        // Options and files are handled in argument order, so an option only affects the files
        // that follow it.
        if (args[i].charAt(0) == '-') {
          if (args[i].equals("-anticipatory")) {
            // "-anticipatory" takes the next argument as its value in milliseconds and skips past
            // it.
            int time = Integer.parseInt(args[++i]);
            Tova7File.useAnticipatoryTime(time);
            report.setAnticipatoryTime(time);
          } else report.setFlag(args[i].substring(1));
        } else {
          try (InputStream in = new FileInputStream(args[i])) {
            info = load(in);
          }
          // A file that fails to load is left out; names maps each loaded test to the path it came
          // from.
          if (info != null) {
            showErrors(args[i], info);
            tests.add(info); 
            names.put(info, args[i]);
          }
        }
      }      
    } else {
      // No file arguments: read a single test from standard input.
      info = load(System.in);
      if (info != null) 
        tests.add(info);
    }
    // names stays null when the test came from standard input.
    report.runReport(tests, names, System.out);
  }
}
