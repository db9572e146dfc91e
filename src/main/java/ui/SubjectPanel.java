/*
 * Builds the subject editor and the table of that subject's sessions. The selected subject flows
 * from the shared selection model into a PresentationModel whose buffered fields hold edits until
 * Save commits them to the bean; selecting another subject or pressing Revert flushes them
 * instead. Custom field rows are fetched on a background thread and added later on the event
 * thread, buffered against the same trigger as the fixed fields. A SubjectChange object, created
 * after both actions exist, watches typing and buffering state to enable Save and Revert, and both
 * actions disable it again when they finish.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import db.SubjectTestModel;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import util.EmptyFormatter;
import util.SmartCalendarFormat;

public class SubjectPanel extends TablePanel
{
	/**
	 * Enables and disables Save and Revert. It is assigned only at the end of the constructor, so
	 * listeners registered earlier reach it through this field at event time.
	 */
	private final SubjectChange change;

	/**
	 * Date, Time and Age all read model column 1 and differ only in renderer. Age is computed
	 * against the given birth date model.
	 */
	private static TableColumnModel makeSessionColumnModel(ValueModel birthDate)
	{
		TableColumnModel model = new DefaultTableColumnModel();

		model.addColumn(column(0, "Type", new EnumRenderer("Auditory", "Visual")));
		model.addColumn(column(1, "Date", new DateRenderer(DateFormat.getDateInstance(DateFormat.SHORT))));
		model.addColumn(column(1, "Time", new DateRenderer(DateFormat.getTimeInstance(DateFormat.SHORT))));
		model.addColumn(column(1, "Age", new AgeRenderer(birthDate)));
		model.addColumn(column(2, "Tester", null));

		return model;
	}

	@SuppressWarnings("serial")
	public SubjectPanel(ValueModel subjectSelection, final SubjectsFrame subjectsFrame)
	{
		super(new BorderLayout());

		JPanel subjectEditor = new JPanel(new BorderLayout());

		final PresentationModel subjectModel = new PresentationModel(subjectSelection);

		subjectSelection.addValueChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent pce)
				{
					// Discards pending edits so the editor shows the newly selected bean instead
					// of carrying edits over from the previous one.
					subjectModel.triggerFlush();
				}
			});

		// Every buffer, including the custom field buffers, shares this trigger, so one commit or
		// flush covers all of them together.
		final ValueModel trigger = subjectModel.getTriggerChannel();
		final ValueModel customFieldsModel = subjectModel.getModel("customFields");
		final JPanel fields = new LabelledPanel();
		new Thread()
		{
			public void run()
			{
				// The database query runs here, off the event thread.
				final List<FieldDef> defs = getFields();
				// on the event thread; the change handler is looked up when a field changes,
				// since the constructor may not have set it yet
				SwingUtilities.invokeLater(() -> {
					for(FieldDef customField : defs)
					{
						ValueModel model = new MapValueAdapter(customFieldsModel, customField);
						BufferedValueModel buffer = new BufferedValueModel(model, trigger);
						fields.add(customField + ":", BasicComponentFactory.createTextField(buffer, false));
						buffer.addPropertyChangeListener(e -> change.propertyChange(e));
					}

					// The rows arrive after the frame is laid out, so the frame is revalidated to
					// make room for them.
					subjectsFrame.validate();
				});
			}
		}.start();

		NumberFormat nf = NumberFormat.getInstance();
		// Without grouping, subject 1234 shows as "1234" rather than "1,234".
		nf.setGroupingUsed(false);
		JFormattedTextField id = BasicComponentFactory.createIntegerField(subjectModel.getBufferedModel("subject"), nf);
		fields.add("Subject Id:", id);

		fields.add("Name:", BasicComponentFactory.createTextField(subjectModel.getBufferedModel("name"), false));

		Container dob = Box.createHorizontalBox();
		ValueModel birthDateModel = subjectModel.getBufferedModel("birthDate");
		EmptyFormatter birthDateFormatter = new EmptyFormatter(SmartCalendarFormat.getDateInstance(DateFormat.MEDIUM));
		JTextField birthField = BasicComponentFactory.createFormattedTextField(birthDateModel, birthDateFormatter);
		dob.add(birthField);
		// The age label follows the buffered birth date, so it updates before Save.
		dob.add(BasicComponentFactory.createLabel(new AgeConverter(birthDateModel)));
		fields.add("Birthdate:", dob);

		JPanel g = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// The two radio buttons write Boolean.TRUE or Boolean.FALSE into the buffered "male"
		// property.
		ValueModel genderModel = subjectModel.getBufferedModel("male");
		g.add(BasicComponentFactory.createRadioButton(genderModel, Boolean.TRUE, "Male"));
		g.add(BasicComponentFactory.createRadioButton(genderModel, Boolean.FALSE, "Female"));
		fields.add("Gender:", g);

		subjectEditor.add(fields, BorderLayout.CENTER);

		Box subjectButtonBox = Box.createVerticalBox();
		Action saveAction = new AbstractAction("Save")
			{
				@Transactional
				public void actionPerformed(ActionEvent event)
				{
					// Commit comes first so the bean holds the edited values that validate and
					// saveOrUpdate then read.
					subjectModel.triggerCommit();
					Session session = TransactionalAspect.getCurrentSession();
					SubjectInfo bean = (SubjectInfo)subjectModel.getBean();
					if(validate(bean, subjectsFrame))
					{
						// A subject without a number gets one more than the highest stored one,
						// for example 42 when the highest is 41, or 1 when no subject has a
						// number.
						if(bean.getSubject() == null)
						{
							Integer maxSubject = (Integer)session.createQuery("select max(o.subject) from data.SubjectInfo o").uniqueResult();
							if(maxSubject == null)
								bean.setSubject(1);
							else
								bean.setSubject(maxSubject + 1);
						}
						session.saveOrUpdate(bean);
						// Listeners such as SubjectTableModel reload their subject lists here.
						SubjectTestModel.getInstance().fireSubjectsChanged();
						// Nothing is pending after a save, so Save and Revert are disabled until
						// the next edit.
						change.disable();
					}
				}
			};

		Action revertAction = new AbstractAction("Revert")
			{
				public void actionPerformed(ActionEvent ev)
				{
					subjectModel.triggerFlush();
					change.disable();
				}
			};

		subjectButtonBox.add(new JButton(saveAction));
		subjectButtonBox.add(new JButton(revertAction));
		subjectEditor.add(subjectButtonBox, BorderLayout.EAST);

		add(subjectEditor, BorderLayout.NORTH);

		final TestTableModel testModel = new TestTableModel(subjectSelection);
		// The table reads the unbuffered birth date, so ages shown in it change only after a save.
		final JTable tests = new JTable(testModel, makeSessionColumnModel(subjectModel.getModel("birthDate")));

		NewTestAction newTest = new NewTestAction("New", subjectModel.getBeanChannel());
		final ViewSessionAction viewSession = new ViewSessionAction("Show", tests.getSelectionModel(), testModel);
		final CompareSessionAction compare = new CompareSessionAction("Compare", tests.getSelectionModel(), testModel);
		final Action export = new AbstractAction("Export")
			{
				public void actionPerformed(ActionEvent e)
				{
					// Only the lead selected row is exported, even when several rows are selected.
					new ExportFrame(testModel.getRow(tests.getSelectedRow()));
				}
			};
		final DeleteSessionAction deleteSessionAction = new DeleteSessionAction("Delete", tests.getSelectionModel(), testModel);
		addDeleteHandler(tests, deleteSessionAction);

		JPanel sessionsButtons = new JPanel();
		sessionsButtons.add(new JButton(newTest));
		sessionsButtons.add(new JButton(viewSession));
		sessionsButtons.add(new JButton(compare));
		sessionsButtons.add(new JButton(export));
		sessionsButtons.add(new JButton(deleteSessionAction));

		add(makeTablePanel("Sessions", sessionsButtons, tests));

		tests.addMouseListener(new DoubleClickAdapter(viewSession));
		tests.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				{
					// set the initial enabled state of the actions
					valueChanged(null);
				}

				// Compare needs at least two selected sessions. The other actions need at least
				// one.
				public void valueChanged(ListSelectionEvent e)
				{
					int numSelected = tests.getSelectedRowCount();
					viewSession.setEnabled(numSelected > 0);
					compare.setEnabled(numSelected > 1);
					export.setEnabled(numSelected > 0);
					deleteSessionAction.setEnabled(numSelected > 0);
				}
			});

		tests.setDragEnabled(true);
		tests.setTransferHandler(new ReassignSubjectHandler());

		// The document listeners catch typing in the formatted id and birth date fields before the
		// typed value reaches its buffer. The "buffering" listener covers the other fields. The
		// final disable makes the editor start with both buttons off.
		change = new SubjectChange(saveAction, revertAction);
		id.getDocument().addDocumentListener(change);
		birthField.getDocument().addDocumentListener(change);
		subjectModel.addPropertyChangeListener("buffering", change);
		change.disable();
	}

	public SubjectChange getSubjectChange()
	{
		return change;
	}

	/**
	 * Returns false when the birth date is missing or the user cancels a duplicate warning. Each
	 * of the three duplicate checks excludes the subject's own row. An unsaved subject has no id,
	 * so -1 is used in that exclusion.
	 */
	private boolean validate(SubjectInfo subject, SubjectsFrame subjectsFrame)
	{
		if(subject.getBirthDate() == null)
		{
			JOptionPane.showMessageDialog(subjectsFrame, "Please fill in the birth date.");
			return false;
		}
		Long id = subject.getId() == null ? Long.valueOf(-1) : subject.getId();

		List<SubjectInfo> matching = TransactionalAspect.query(SubjectInfo.class,
			Restrictions.conjunction().add(Restrictions.not(Restrictions.idEq(id))).add(Restrictions.eq("birthDate", subject.getBirthDate())));
		if(matching != null && matching.size() > 0)
		{
			String msg = "There are subjects with matching birthdates: ";
			for(SubjectInfo s : matching)
				msg += s.getName() + "; ";
			if(JOptionPane.CANCEL_OPTION == JOptionPane.showConfirmDialog(subjectsFrame, msg + " Continue?", "Duplicate Birthdate", JOptionPane.OK_CANCEL_OPTION))
				return false;
		}

		// Without a match mode, ilike compares the whole name case-insensitively. A null first or
		// last name is compared as "".
		matching = TransactionalAspect.query(SubjectInfo.class, Restrictions.conjunction().add(Restrictions.not(Restrictions.idEq(id)))
			.add(Restrictions.ilike("lastName", subject.getLastName() == null ? "" : subject.getLastName()))
			.add(Restrictions.ilike("firstName", subject.getFirstName() == null ? "" : subject.getFirstName())));
		if(matching != null && matching.size() > 0)
		{
			DateFormat dateFormat = DateFormat.getDateInstance();
			String msg = "There are subjects with matching names: ";
			for(SubjectInfo s : matching)
				msg += dateFormat.format(s.getBirthDate().getTime()) + "; ";
			if(JOptionPane.CANCEL_OPTION == JOptionPane.showConfirmDialog(subjectsFrame, msg + " Continue?", "Duplicate Name", JOptionPane.OK_CANCEL_OPTION))
				return false;
		}

		matching = TransactionalAspect.query(SubjectInfo.class, Restrictions.conjunction().add(Restrictions.not(Restrictions.idEq(id))).add(Restrictions.eq("subject", subject.getSubject())));
		if(matching != null && matching.size() > 0)
		{
			String msg = "There are subjects with matching identifiers: ";
			for(SubjectInfo s : matching)
				msg += s.getName() + "; ";
			// When the preference requires unique identifiers, a duplicate is an error the user
			// cannot override.
			if(Prefs.getPrefs().isUniqueIDs())
			{
				JOptionPane.showMessageDialog(subjectsFrame, msg + " Identifiers must be unique.", "Duplicate Identifier", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if(JOptionPane.CANCEL_OPTION == JOptionPane.showConfirmDialog(subjectsFrame, msg + " Continue?", "Duplicate Identifier", JOptionPane.OK_CANCEL_OPTION))
				return false;
		}

		return true;
	}

	@Transactional
	private static List<FieldDef> getFields()
	{
		return TransactionalAspect.getCurrentSession().createCriteria("SubjectFieldDef").list();
	}
}
