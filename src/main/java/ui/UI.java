/*
 * Starts the application: it points logging at an OS-specific file, creates the single-instance
 * guard, routes uncaught exceptions to an ExceptionDialog and opens the subjects window.
 */
package ui;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import util.ApplicationSingleton;

/**
 * The Graphical entry point for this program.
 *
 */

public class UI extends JFrame
{
   /**
    * Makes sure only one instance of the program is running.
    */
   public static ApplicationSingleton as;
   static Logger logger;
   
   /**
    * Entry point for UI program
    *
    * @param args  command line arguments
    */
   public static void main(String[] args) throws Exception {
      FileAppender fa;
      String sys;

      sys = System.getProperty("os.name");
      String logFile;
      if (sys.equals("Mac OS X"))
         logFile = System.getProperty("user.home") + "/Library/Logs/tova_8_jui";
      else if (sys.startsWith("Windows"))
         logFile = System.getenv("AllUsersProfile") + "\\Application Data\\TOVA"
                + "\\tova_8_jui.log";
      else if (sys.equals("Linux"))
         logFile = System.getProperty("user.home") + "/tova_8_jui.log";
      else
         logFile = "tova_8_jui.log";
      
      // TechSupportFrame later reads this redirected path back from the "file" appender.
      // activateOptions reopens the appender at the new file; without that appender, logging keeps
      // its configured target.
      fa = (FileAppender)Logger.getRootLogger().getAppender("file");        
      if (fa != null) {
         fa.setFile(logFile);
         fa.activateOptions();
      }
      logger = Logger.getLogger(UI.class);
      logger.info("Starting application.");
      
      as = new ApplicationSingleton();
      
      // Any exception that escapes a thread is shown to the user in an ExceptionDialog.
      Thread.setDefaultUncaughtExceptionHandler(
         new Thread.UncaughtExceptionHandler() {
         public void uncaughtException(Thread t, Throwable e) {
            new ExceptionDialog(e);
         }
      });
      
      // If the system look and feel cannot be set, the exception is ignored and the default look
      // and feel stays.
      try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) { }
      SubjectsFrame sf = new SubjectsFrame();
      // A first argument of "-new", in any letter case, also opens NewUpdate over the subjects
      // window.
      if (args.length > 0 && args[0].compareToIgnoreCase("-new") == 0) {
         new NewUpdate(sf);
      }
   }
}
