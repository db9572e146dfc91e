/*
 * Builds and shows a support-request window that gathers contact details and a problem
 * description, then uploads them, saves them to a file or previews them. Every editable field is
 * registered in one of two maps under its label text, and collectFieldInfo turns those maps into
 * "name=value" lines, so adding a field to a map puts it in all three outputs. The check box
 * decides whether log content goes along: Send attaches the two log files, while Preview and
 * Export inline their text through collectAllInfo. One log path comes from the root logger's
 * "file" appender, the other from a temp file that the service is asked to fill.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import util.MultipartFileUpload;
import util.ServiceConnect;

public class TechSupportFrame extends JFrame 
{
   /**
    * Reused for both text areas' scroll panes; after construction it refers to the Details pane.
    */
   JScrollPane scrollPane;
   JCheckBox sendLogs;
   /**
    * Reused for every contact label, so each label is tied to its field with setLabelFor before
    * the next assignment replaces it.
    */
   JLabel label;
   static Logger logger = Logger.getLogger(TechSupportFrame.class);
   
   /**
    * Keys are the visible label texts and become the keys in the text built by collectFieldInfo;
    * because this is a HashMap, their order in that text is not fixed.
    */
   HashMap<String, JTextField> textFields = new HashMap<String, JTextField>();
   HashMap<String, JTextArea> textAreas = new HashMap<String, JTextArea>();
   
   
   /**
    * Constructing the frame also packs, centres and shows it, so callers only need to create it.
    */
   public TechSupportFrame() 
   {
      super("Contact Technical Support");
      // DISPOSE_ON_CLOSE closes only this window and leaves the rest of the application running.
      this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      this.setPreferredSize(new Dimension(500,500));
      
      JTextArea textArea;
      JPanel contactInfo = new JPanel();
      contactInfo.setLayout(new BoxLayout(contactInfo, BoxLayout.X_AXIS));
      contactInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
      contactInfo.add(label = new JLabel("Contact name"));
      contactInfo.add(Box.createRigidArea(new Dimension(5,0)));
      JTextField contactName = new JTextField(40);
      label.setLabelFor(contactName);
      contactInfo.add(contactName);
      textFields.put("Contact name", contactName);
      contactInfo.add(Box.createRigidArea(new Dimension(20,0)));
      contactInfo.add(label = new JLabel("Contact phone"));
      contactInfo.add(Box.createRigidArea(new Dimension(5,0)));
      JTextField contactPhone = new JTextField(15);
      label.setLabelFor(contactPhone);
      contactInfo.add(contactPhone);
      textFields.put("Contact phone", contactPhone);
      JPanel contactInfo2 = new JPanel();
      contactInfo2.setLayout(new BoxLayout(contactInfo2, BoxLayout.X_AXIS));
      contactInfo2.setAlignmentX(Component.LEFT_ALIGNMENT);
      contactInfo2.add(label = new JLabel("Contact email"));
      contactInfo2.add(Box.createRigidArea(new Dimension(5,0)));
      JTextField contactEmail = new JTextField(30);
      label.setLabelFor(contactEmail);
      contactInfo2.add(contactEmail);
      textFields.put("Contact email", contactEmail);
      
      Box upperPanel = Box.createVerticalBox();
      upperPanel.setBorder(BorderFactory.createEmptyBorder(5,5,0,5));
      upperPanel.add(new JLabel(
            "<html>T.O.V.A. Technical Support is always free, and here you can contact tech support at the press of a button. " +
            "This system must be connected to the internet to send your support request, or you can export the " +
            "information and send it by your own means (copy it to another system and email from there, for instance.).</html>"));
      upperPanel.add(Box.createRigidArea(new Dimension(0,5)));
      upperPanel.add(new JLabel(
            "<html>The best tech support tool we have is information. Therefore, the TOVA collects " +
            "information about your system's configuration and any errors that may have occurred, etc. " +
            "Because we also respect your privacy, we will not send this information without your " +
            "consent. Please uncheck the box below if you do not want to send technical information with your support request.</html>"));
      upperPanel.add(Box.createRigidArea(new Dimension(0,5)));
      upperPanel.add(contactInfo);
      upperPanel.add(Box.createRigidArea(new Dimension(0,5)));
      upperPanel.add(contactInfo2);
      upperPanel.add(Box.createRigidArea(new Dimension(0,5)));
      upperPanel.add(new JLabel(
            "<html>Problem - a simple summary of the problems or questions you have</html>"));
      upperPanel.add(scrollPane = new JScrollPane(textArea = new JTextArea()));
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.setAlignmentX(LEFT_ALIGNMENT);
      // Keeps the Problem pane at least 40 pixels high while its minimum width stays whatever the
      // pane already reports.
      scrollPane.setMinimumSize(new Dimension(scrollPane.getMinimumSize().width, 40));
      textArea.setRows(2);
      textAreas.put("Problem", textArea);
      upperPanel.add(Box.createRigidArea(new Dimension(0,5)));
      upperPanel.add(new JLabel(
            "<html>Details - as much information you can give us, error messages, background, " +
            "history, theories, etc.</html>"));
      
      JPanel centerPanel = new JPanel();
      centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
      centerPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
      // The Details area sits in the frame's CENTER region, so it takes whatever height the north
      // and south panels leave.
      centerPanel.add(scrollPane = new JScrollPane(textArea = new JTextArea()));
      centerPanel.setAlignmentX(LEFT_ALIGNMENT);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.setAlignmentX(LEFT_ALIGNMENT);
      textAreas.put("Details", textArea);
      
      
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      buttonPanel.add(new JButton(new AbstractAction("Send") {
         public void actionPerformed(ActionEvent e) {
            try {
               // Both entries stay null when the check box is unchecked, so the upload then
               // receives a two-element array of nulls.
               File[] files = new File[2];
               if (sendLogs.isSelected()) {
               files[0] = getJUILog();
               files[1] = getPTEServiceLog();
               }
               // The server's reply is shown as-is in a new window. Any failure ends in an
               // ExceptionDialog instead, including a missing "file" appender or a service reply
               // other than "DONE".
               String text = 
                  (new MultipartFileUpload()).Upload(collectFieldInfo(), files);
               displayText("Tech Support server response", text);
            }
            catch (Exception ex) {
               new ExceptionDialog(ex);
            }
         }
         }));
         
      
      buttonPanel.add(new JButton(new AbstractAction("Export support request") {
         public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            // Cancelling or closing the chooser returns without writing anything.
            if (chooser.showSaveDialog(TechSupportFrame.this) != JFileChooser.APPROVE_OPTION)
               return;
            try {
               String text = sendLogs.isSelected() ? collectAllInfo() : collectFieldInfo();
               // Files.write with no options creates the file or truncates an existing one, so
               // choosing an existing file overwrites it.
               Files.write(chooser.getSelectedFile().toPath(), text.getBytes("UTF-8"));
            }
            catch (IOException ex) {
               new ExceptionDialog(ex);
            }
         }
         }));
      buttonPanel.add(new JButton(new DisposeAction(this, "Cancel")));
      
      
      
      JPanel sendLogsPanel = new JPanel();
      sendLogsPanel.setLayout(new BoxLayout(sendLogsPanel, BoxLayout.X_AXIS));
      // Checked by default; Send, Export and Preview all read its state at the moment they are
      // clicked.
      sendLogsPanel.add(sendLogs = new JCheckBox("Send error logs, system information with report", true));
      sendLogsPanel.add(new JButton(new AbstractAction("Preview") {
         public void actionPerformed(ActionEvent e) {
            String text;
            if (sendLogs.isSelected()) {
               text = collectAllInfo();
            }
            else {
               text = collectFieldInfo();
            }
            displayText("Preview support request", text); 
         }
         }));
      
      JPanel lowerPanel = new JPanel();
      lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.Y_AXIS));
      lowerPanel.add(sendLogsPanel);
      lowerPanel.add(buttonPanel);
      this.add(upperPanel, BorderLayout.NORTH);
      this.add(centerPanel, BorderLayout.CENTER);
      this.add(lowerPanel, BorderLayout.SOUTH);
      
      this.pack();
      this.setLocationRelativeTo(null);
      this.setVisible(true);
   }
   
   
   /**
    * Decodes the whole stream with the given charset in 8192-character chunks and closes the
    * reader after the last chunk. read returns -1 at end of stream, which ends the loop.
    */
   private static String readString(InputStream in, String charset) throws IOException
   {
       Reader reader = new InputStreamReader(in, charset);
       final int bufSize = 8192;
       char[] data = new char[bufSize];

       StringBuilder buf = new StringBuilder();
       int count = 0;
       while ((count = reader.read(data)) > 0) {
           buf.append(data, 0, count);
       }
       reader.close();

       return buf.toString();
   }
   
   //
   // collect info (everything except log files, etc.)
   //
   protected String collectFieldInfo() {
      // Starts with a "Support Info" header and adds one line per field, text fields first and
      // then text areas. For example, an untouched phone field and a Problem of "crash" give lines
      // "Contact phone=" and "Problem=crash".
      String text = "Support Info";
      for (String name : textFields.keySet()) {
         text += "\n" + name + "=" + textFields.get(name).getText();
      }
      for (String name : textAreas.keySet()) {
         text += "\n" + name + "=" + textAreas.get(name).getText();
      }
      
      return text;
   }
   /**
    * Appends both logs' text to the field info. Each log sits in its own try block, so a failure
    * on the first still lets the second be tried, and every error becomes text instead of being
    * thrown.
    */
   private String collectAllInfo() {
      String text = collectFieldInfo();
      File file;
      //
      // JUI log file
      //
      try {
         file = getJUILog();
         text += "\nJUI Logfile - '" + file.getName() + "'";
         text += "\n\n" + readString(new FileInputStream(file), "UTF-8");
      } catch (FileNotFoundException ex) {
         text += "Log file was not found.\n\n" + ex.getMessage();
      } catch (IOException ex) {
         text += "Log file could not be read.\n\n" + ex.getMessage();
      } catch (Exception ex) {
          text += ex.getMessage();
      }
      try {
          text += "\nService Logfile - '" + getPTEServiceLog().getName() + "'";
          text += "\n\n" + readString(new FileInputStream(getPTEServiceLog()), "UTF-8");
      } catch (IOException ex) {
          text += "Log file could not be read.\n\n" + ex.getMessage();
      } catch (Exception ex) {
          text += ex.getMessage();
      }
      
      return text;
   }
   
   /**
    * Opens an independent read-only window. pack sizes it from the 40-row, 100-column text area,
    * replacing the 300x300 size set earlier.
    */
   protected void displayText(String title, String text)
   {
      JFrame previewFrame = new JFrame(title);
      JTextArea taTextResponse = new JTextArea(40, 100);
      taTextResponse.setEditable(false);
      previewFrame.add(new JScrollPane(taTextResponse));
      previewFrame.setSize(300, 300);
      
      taTextResponse.setText(text);
      
      previewFrame.pack();
      previewFrame.setLocationRelativeTo(null);
      previewFrame.setVisible(true);
   }
   
   /**
    * Takes the path from the root logger's appender named "file", which UI.main points at an
    * OS-specific location. If no such appender exists, fa is null and the call throws a
    * NullPointerException.
    */
   private File getJUILog() throws Exception {
       FileAppender fa = (FileAppender)Logger.getRootLogger().getAppender("file");    
       return new File(fa.getFile());
   }

   /**
    * Creates an empty temp file and sends "GETLOG" followed directly by its absolute path to the
    * service. Any reply other than exactly "DONE" is treated as failure, and the file is marked
    * for deletion when the JVM exits.
    */
   private File getPTEServiceLog() throws Exception {
       File file = File.createTempFile("PTESvc", ".log");
       file.deleteOnExit();
       String response = new ServiceConnect().SendCommand("GETLOG" + file.getAbsolutePath());
       if (!response.equals("DONE")) {//saving the log failed
           throw new Exception("Could not read PTE Activation Service log.");
       }
       return file;
   }
}
