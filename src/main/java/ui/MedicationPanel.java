package ui;

import data.Medication;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Lists a test's medications and adds and removes them; the changes go to
 * the list given.
 */
public class MedicationPanel extends JPanel {
	/**
	 * The list model starts as a copy of the list, and every add and remove changes both.
	 */
	public MedicationPanel(final List<Medication> medications) {
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Medications"));
		final DefaultListModel<Medication> model = new DefaultListModel<Medication>();
		for (Medication m : medications) {
			model.addElement(m);
		}
		final JList<Medication> list = new JList<Medication>(model);
		list.setVisibleRowCount(3);
		add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Add") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JTextField name = new JTextField(15);
				JTextField dosage = new JTextField(5);
				JTextField interval = new JTextField(5);
				JCheckBox challenge = new JCheckBox();
				LabelledPanel form = new LabelledPanel();
				form.add("Name:", name);
				form.add("Dosage:", dosage);
				form.add("Hours between doses:", interval);
				form.add("Challenge dose:", challenge);
				// After a bad number the same form is shown again with what was typed; Cancel or
				// closing adds nothing. An empty name is accepted.
				while (JOptionPane.showConfirmDialog(MedicationPanel.this, form, "Add Medication",
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					try {
						// Dosage and hours take decimals, as "2.5".
						Medication m = new Medication(name.getText().trim(), Double.parseDouble(dosage.getText().trim()),
								Double.parseDouble(interval.getText().trim()), challenge.isSelected());
						medications.add(m);
						model.addElement(m);
						return;
					} catch (NumberFormatException ex) {
						JOptionPane.showMessageDialog(MedicationPanel.this, "Please give the dosage and hours as numbers.");
					}
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = list.getSelectedIndex();
				if (i >= 0) {
					// Removes from the list the first medication equal to the one taken from the
					// model.
					medications.remove(model.remove(i));
				}
			}
		}));
		add(buttons, BorderLayout.SOUTH);
	}
}
