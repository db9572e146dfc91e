/*
 * Collects the date, tester, comments and medications for a new test, checks that the USB device
 * answers and has credits, and hands a filled TestInfo to LaunchTovaFrame. Date, tester and
 * comments are edited through buffered models, so nothing reaches the TestInfo until Next commits
 * them; the timing settings are copied from the TestAdvancedFrame at that same moment. The parent
 * frame is hidden while this one is open, shown again by Back and disposed by Cancel.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;

import data.Medication;
import data.SubjectInfo;
import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import usbd.USBD;

import util.DownloadUpdate;
import util.SmartCalendarFormat;

/**
 * A frame for entering the details of a new test before launching it.
 *
 */

public class TestEntryFrame extends JFrame
{
   private static final Format dateFormat = SmartCalendarFormat.getDateTimeInstance(-50);
   
   /**
    * Returns the device only when it reports at least one credit. Zero or negative credits, or any
    * exception while opening or querying the device, show a message and return null.
    */
   public static USBD checkCredits() {
      try {
         USBD dongle = new USBD();
         int credits = dongle.getRemainingCredits();
         if (credits <= 0) {
            JOptionPane.showMessageDialog(null, "Not enough credits to take a test!");
            return null;
         }
         else {
            return dongle;
         }
      }
      catch (Exception e) {
         JOptionPane.showMessageDialog(null, "Can't communicate with the T.O.V.A. USB device!");
         return null;
      }
   }
   
   /**
    * Constructing the frame shows it. If the credit check fails, the frame is disposed before any
    * component is added and the parent stays visible.
    */
   public TestEntryFrame(final JFrame parent, final SubjectInfo subject, final boolean isVisual) {
      super("New " + ((isVisual)?"Visual":"Auditory") + " T.O.V.A. Test");
      final TestAdvancedFrame advanced;
      final TestInfo testInfo = new TestInfo();
      
      // The advanced frame starts from the format chosen by the subject's age, and its values are
      // read only when Next is pressed.
      advanced = new TestAdvancedFrame(isVisual, chooseFormat(subject));
   
      testInfo.setSubject(subject);
      testInfo.setVersion(DownloadUpdate.getCurrentVersion());
      testInfo.setDate(Calendar.getInstance());
      testInfo.setTester("");
      testInfo.setComments("");
      
      final PresentationModel<TestInfo> testModel = new PresentationModel<TestInfo>(testInfo);
      
      USBD device = checkCredits();
      if (device == null) {
         this.dispose();
         return;
      }
      final String serial;
      try {
         serial = device.getSerialNumber();
      }
      catch (Exception e) {
         JOptionPane.showMessageDialog(null, "Can't communicate with the T.O.V.A. USB device!");
         return;
      }
      
      
      // The parent is hidden only after both device checks have succeeded.
      parent.setVisible(false);
      Box fields = Box.createVerticalBox();
      fields.setBorder(new EmptyBorder(6,6,6,6));
      Box timeFields = new Box(BoxLayout.LINE_AXIS);
      timeFields.add(new JLabel("Test Date: "));
      // Bound to the buffered "date" property, so edits stay in the buffer until triggerCommit
      // runs.
      timeFields.add(BasicComponentFactory.createFormattedTextField(testModel.getBufferedModel("date"), dateFormat));
      fields.add(timeFields);
      
      JPanel ageFields = new JPanel();
      ageFields.add(new JLabel("Subject's age at Session: "));
      JLabel ageLabel = new JLabel(SubjectInfo.ageString(subject.getAge()));
      ageFields.add(ageLabel);
      fields.add(ageFields);
      
      JPanel testerFields = new JPanel();
      
      testerFields.add(new JLabel("Tester: "));
      JTextField testerText = BasicComponentFactory.createTextField(testModel.getBufferedModel("tester"));
      Dimension dim = testerText.getPreferredSize();
      // Widens the tester field by 200 pixels beyond its default preferred width.
      dim.width += 200;
      testerText.setPreferredSize(dim);
      testerFields.add(testerText);
      fields.add(testerFields);
      
      ArrayList<Medication> meds = new ArrayList<Medication>();
      // The same list object is later stored on the TestInfo by Next.
      final MedicationPanel medicationPanel = new MedicationPanel(meds);
      
      JPanel commentPanel = new JPanel(new BorderLayout(5,5));
      commentPanel.setBorder(new EmptyBorder(6,6,6,6));
      commentPanel.add(new JLabel("Comments:"),BorderLayout.NORTH);
      JTextArea commentsArea = BasicComponentFactory.createTextArea(testModel.getBufferedModel("comments"));
      JScrollPane scrollpane = new JScrollPane ( commentsArea );
      commentPanel.add(scrollpane,BorderLayout.CENTER);
      commentsArea.setSize(new Dimension(500, 300));

      JPanel buttons = new JPanel();
      buttons.add(new JButton(new AbstractAction("<<Back") 
      {
         public void actionPerformed(ActionEvent e) {
            parent.setVisible(true);
            TestEntryFrame.this.dispose();
         }
      }));
      buttons.add(new JButton(new AbstractAction("Next>>")
         {
            public void actionPerformed(ActionEvent e){
               // Commits the buffered date, tester and comments into testInfo before the remaining
               // settings are copied in.
               testModel.triggerCommit();
               testInfo.setFormat(advanced.format);
               testInfo.setIsi(advanced.isi);
               testInfo.setOnTime(advanced.onTime);
               testInfo.setOffTime(advanced.offTime);
               testInfo.setVisual(isVisual);
               testInfo.setSerial(serial);
               testInfo.setMedications(meds);
               new LaunchTovaFrame(TestEntryFrame.this, testInfo);
            }
         }
      ));
      
      buttons.add(new JButton( new AbstractAction("Cancel") 
      {
         public void actionPerformed(ActionEvent e) {
            parent.dispose();
            TestEntryFrame.this.dispose();
         }
      }));
      
      JPanel footer = new JPanel(new BorderLayout(5,5));
      footer.add(medicationPanel,BorderLayout.NORTH);
      footer.add(buttons,BorderLayout.SOUTH);
      
      this.setLayout(new BorderLayout(5,5));
      this.add(fields,BorderLayout.NORTH);
      this.add(commentPanel,BorderLayout.CENTER);
      this.add(footer,BorderLayout.SOUTH);
      this.pack();
      this.setLocationRelativeTo(null);
      this.setVisible(true);
   }
   
   
   /**
    * Ages from 4.0 up to but not including 6.0 get format 6, and every other age gets format 1.
    * For example, 5.9 gives 6, while 6.0 or 3.5 gives 1. TestInfoPanel shows 6 as "Short form" and
    * 1 as "Standard".
    */
   private int chooseFormat(SubjectInfo subject) {
      double age = subject.getAge();
      if (age >= 4.0 && age < 6.0) {
         return 6;
      }
      else {
         return 1;
      }
   }
   
}
