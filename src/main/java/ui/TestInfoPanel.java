/*
 * Shows a saved test's details and lets the tester, the comments and the custom fields be edited
 * and saved back to the database. The editable fields use buffered models that share the
 * presentation model's trigger channel, so one triggerCommit in Save writes all of them into the
 * bean at once. Custom field definitions are loaded off the event thread, and their text fields
 * are added on it afterwards, once the query returns.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.Prefs;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.hibernate.Session;

/**
 * A panel for test info.
 *
 */
public class TestInfoPanel extends JPanel
{
   private static final DateFormat dateFormat = DateFormat.getDateInstance();
   private static final DateFormat timeFormat = DateFormat.getTimeInstance();
   
   public TestInfoPanel(final TestInfo test, final ReportPanel reportPanel)
   {
      super(new BorderLayout());
      
      final JPanel fields = new LabelledPanel();
      
      final PresentationModel<TestInfo> testModel = new PresentationModel<TestInfo>(test);
      int anticipatoryTime = Prefs.getPrefs().getAnticipatoryTime();

      // The date and time labels both read the same converted "date" model, which is not buffered,
      // so they are display-only.
      ValueModel dateModel = new CalendarConverter(testModel.getModel("date"));
      fields.add("Test Date:", BasicComponentFactory.createLabel(dateModel, dateFormat));
      fields.add("Test Time:", BasicComponentFactory.createLabel(dateModel, timeFormat));
      fields.add("Tester:", BasicComponentFactory.createTextField(testModel.getBufferedModel("tester")));
      JLabel medicationLabel = new JLabel("Medications:", JLabel.TRAILING);
      medicationLabel.setAlignmentY(Component.TOP_ALIGNMENT);
      fields.add(new MedicationPanel(test.getMedications()), medicationLabel);
    
      JTextArea commentsText = BasicComponentFactory.createTextArea(testModel.getBufferedModel("comments"));
      commentsText.setRows(2);
      fields.add("Comments:", new JScrollPane(commentsText));

      // add custom fields
      final ValueModel trigger = testModel.getTriggerChannel();
      // Each custom field reads and writes its entry in the test's customFields map through
      // MapValueAdapter. It is buffered on the same trigger as the other editable fields.
      final ValueModel customFieldsModel = testModel.getModel("customFields");
      new Thread() {
         public void run() {
            // The database query runs on this background thread; Swing components are touched only
            // inside invokeLater.
            final List<FieldDef> defs = getFields();
            SwingUtilities.invokeLater(() -> {
               for (FieldDef customField : defs) {
                  ValueModel model = new MapValueAdapter(customFieldsModel, customField);
                  BufferedValueModel buffer = new BufferedValueModel(model, trigger);
                  // Custom fields are appended only when the query finishes, so their position
                  // among the other fields depends on timing.
                  fields.add(customField + ":", BasicComponentFactory.createTextField(buffer, false));
               }
               fields.revalidate();
            });
         }
      }.start();
      
      
      fields.add("Format:", new JLabel(formatString(test.getFormat())));
      fields.add("Session:", BasicComponentFactory.createLabel(testModel.getModel("session"), NumberFormat.getIntegerInstance()));
      fields.add("Serial number:", new JLabel(test.getSerial()));
      fields.add("Version:", new JLabel(test.getVersion()));
      fields.add("Inter-stimulus interval:", new JLabel(Integer.toString(test.getIsi())));
      fields.add("On time:", new JLabel(Integer.toString(test.getOnTime())));
      fields.add("Off time:", new JLabel(Integer.toString(test.getOffTime())));
      // The anticipatory time comes from the current preferences, not from the stored test.
      fields.add("Anticipatory time:", new JLabel(Integer.toString(anticipatoryTime)));
      // The import log list appears only when the test carries errors.
      if (!test.getErrors().isEmpty()) {
         fields.add("Import log:", new JScrollPane(new JList(test.getErrors().toArray())));
      }
      
      JPanel buttons = new JPanel();
      buttons.add(new JButton(new AbstractAction("Save") {
         public void actionPerformed(ActionEvent e) {
            // Commits all buffers, custom fields included, then refreshes the report before the
            // bean is written.
            testModel.triggerCommit();
            reportPanel.refresh(test);
            save(testModel.getBean());
         }
         }));


      
      this.add(fields, BorderLayout.CENTER);
      this.add(buttons, BorderLayout.SOUTH);
   }
   
   @Transactional
   private static List<FieldDef> getFields()
   {
      Session session = TransactionalAspect.getCurrentSession();
      return session.createCriteria("SessionFieldDef").list();
   }
   
   @Transactional
   private void save(TestInfo test) {
      Session session = TransactionalAspect.getCurrentSession();
      session.update(test);
   }
   
   /**
    * Maps 1 and 6 to names and otherwise falls back to the raw number, so format 3 shows as "Test
    * format 3".
    */
   private static String formatString(int format) {
      switch (format)
      {
      case 1:
         return "Standard";
      case 6:
         return "Short form";
      default:
         return "Test format " + format;
      }
   }
}
