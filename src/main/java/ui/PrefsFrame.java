/*
 * Builds and shows a preferences window whose checkboxes and integer fields are bound straight to
 * the shared Prefs object through a JGoodies PresentationModel, so edits change Prefs as they are
 * made. Below these settings, two list panels manage custom field definitions for the
 * SubjectFieldDef and SessionFieldDef entities. Each panel is seeded by fieldNames, and its Add
 * and Remove buttons update the list and call addField or removeField, which work through the
 * Hibernate session from TransactionalAspect. Disposing the window releases the presentation
 * model.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.Prefs;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class PrefsFrame extends JFrame {
	/**
	 * Wraps the Prefs object; each getModel(property) call returns a ValueModel tied to that bean
	 * property, so the components below write into Prefs directly.
	 */
	private final PresentationModel<Prefs> model;
	
	public PrefsFrame() {
		super("Preferences");
		setLayout(new BorderLayout());
		
		model = new PresentationModel<>(Prefs.getPrefs());
		
		Box box = Box.createVerticalBox();
		{
			ValueModel updateModel = model.getModel("automaticUpdate");
			box.add(BasicComponentFactory.createCheckBox(updateModel, "Check for updates at startup"));
		}
		{
			Box privacy = Box.createVerticalBox();
			privacy.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			ValueModel uniqueModel = model.getModel("uniqueIDs");
			final JCheckBox cb = BasicComponentFactory.createCheckBox(uniqueModel, "Enforce unique IDs");
			privacy.add(cb);
			box.add(privacy);
		}
		{
			JPanel p = new LabelledPanel();
			p.setBorder(BorderFactory.createTitledBorder("Timing"));
			// Each field is bound by property name, so these strings must match the Prefs bean's
			// int properties.
			p.add("ISI", BasicComponentFactory.createIntegerField(model.getModel("ISI")));
			p.add("On", BasicComponentFactory.createIntegerField(model.getModel("onTime")));
			p.add("Off", BasicComponentFactory.createIntegerField(model.getModel("offTime")));
			p.add("Anticipatory", 
					BasicComponentFactory.createIntegerField(model.getModel("anticipatoryTime")));
			box.add(p);
		}
		add(box, BorderLayout.NORTH);
		
		{
			JPanel p = new JPanel(new BorderLayout());
			// The second argument is a Hibernate entity name rather than a class; it chooses which
			// set of field definitions the panel reads and writes.
			p.add(makeCustomFieldsPanel("Custom subject fields", "SubjectFieldDef"), BorderLayout.NORTH);
			p.add(makeCustomFieldsPanel("Custom session fields", "SessionFieldDef"), BorderLayout.SOUTH);
			add(p, BorderLayout.CENTER);
		}
		// Packing before centering lets setLocationRelativeTo use the final size; because
		// setVisible is called here, constructing the frame also shows it.
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}
	
	JPanel makeCustomFieldsPanel(String title, String entity) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder(title));
		DefaultListModel customModel = new DefaultListModel<>();
		for (String name : fieldNames(entity)) {
			customModel.addElement(name);
		}
		final JList customList = new JList<>(customModel);
		p.add(new JScrollPane(customList), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Add") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = JOptionPane.showInputDialog("Custom field name");
				// A null name means the dialog was cancelled.
				if (name == null) return;
				name = name.trim();
				// Blank names and names already listed are ignored: for example "  Age " is
				// trimmed to "Age" and dropped if "Age" is already in the list.
				if (name.length() > 0 && !customModel.contains(name)) {
					customModel.addElement(name);
					addField(entity, name);
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int sel = customList.getSelectedIndex();
				if (sel >= 0) {
					// The name is read before the row is removed from the model, because removing
					// it first would make get(sel) return a different entry.
					removeField(entity, (String) customModel.get(sel));
					customModel.remove(sel);
				}
			}
		}));
		p.add(buttons, BorderLayout.SOUTH);
		return p;
	}
	
	@Transactional
	private List<String> fieldNames(String entity) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.setProjection(Projections.property("name"));
		ScrollableResults results = c.scroll(ScrollMode.FORWARD_ONLY);
		List<String> names = new ArrayList<>();
		while (results.next()) {
			names.add((String) results.get(0));
		}
		return names;
	}
	
	@Transactional
	public void addField(String entity, String name) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", name));
		// uniqueResult yields null when no row matches and throws when several rows share the
		// name.
		FieldDef field = (FieldDef) c.uniqueResult();
		// A definition is created only when none with this name exists, so repeated adds leave a
		// single row.
		if (field == null) {
			field = new FieldDef(name);
			// The same FieldDef class is saved under whichever entity name is passed, which lets
			// one class serve both subject and session fields.
			session.save(entity, field);
		}
	}
	
	@Transactional
	public void removeField(String entity, String name) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", name));
		FieldDef field = (FieldDef) c.uniqueResult();
		// A name with no definition is a no-op. SubjectFieldDef maps to the customFields table and
		// every other entity name to sessionCustomFields.
		if (field != null) {
			// the stored values of the field go with it
			session.createSQLQuery("delete from " + (entity.equals("SubjectFieldDef") ? "customFields" : "sessionCustomFields")
				+ " where fieldid = :id").setParameter("id", session.getIdentifier(field)).executeUpdate();
			// The definition is deleted only after its value rows, so no stored value still refers
			// to its id.
			session.delete(field);
		}
	}
	
	@Override
	public void dispose() {
		// Removes the model's listeners from the long-lived Prefs object before the frame is
		// disposed.
		model.release();
		super.dispose();
	}
}
