/*
 * A subject list with a search box, a column-layout choice and New and Delete buttons. The static
 * block builds three shared column models, one per SubjectShow value; the combo box writes the
 * subjectUI preference and a listener swaps the table's column model to match. Selecting a row, or
 * pressing New, writes a subject into the caller's subjectSelection ValueModel and calls
 * subjectChange.disable(). The table also accepts sessions dropped on it through
 * ReassignSubjectHandler.
 */
package ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;

import data.Prefs;
import data.Prefs.SubjectShow;
import data.SubjectInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SearchPanel extends TablePanel {

	/**
	 * Indexed by SubjectShow.ordinal(); static, so every SearchPanel shares these models.
	 */
	private static final TableColumnModel[] subjectColumnModels = new TableColumnModel[3];
	static {
		for (int i = 0; i < subjectColumnModels.length; i++) {
			subjectColumnModels[i] = new DefaultTableColumnModel();
		}
		// Resulting layouts: the ID view shows Subject ID, Birthdate, Age and Gender; NAME shows
		// Last, First, Middle, Birthdate, Age and Gender; NAME_ID shows all seven columns.
		addSubjectColumn(0, "Subject ID", null, 
				SubjectShow.ID, SubjectShow.NAME_ID);
		addSubjectColumn(1, "Last", null,
				SubjectShow.NAME, SubjectShow.NAME_ID);
		addSubjectColumn(2, "First", null, 
				SubjectShow.NAME, SubjectShow.NAME_ID);
		addSubjectColumn(3, "Middle", null,
				SubjectShow.NAME, SubjectShow.NAME_ID);
		// Birthdate and Age both read model column 4; their renderers decide how that shared value
		// is displayed.
		addSubjectColumn(4, "Birthdate", new DateRenderer(DateFormat.getDateInstance(DateFormat.SHORT)), 
				SubjectShow.ID, SubjectShow.NAME, SubjectShow.NAME_ID);
		addSubjectColumn(4, "Age", new AgeRenderer(),
				SubjectShow.ID, SubjectShow.NAME, SubjectShow.NAME_ID);
		addSubjectColumn(5, "Gender", new BooleanRenderer("Male", "Female"),
				SubjectShow.ID, SubjectShow.NAME, SubjectShow.NAME_ID);
	}
	
	private static void addSubjectColumn(final int modelIndex, final String name, 
			final TableCellRenderer renderer, final SubjectShow... views) {
		// One TableColumn instance is added to every listed view's model.
		TableColumn column = column(modelIndex, name, renderer);
		for (SubjectShow view : views) {
			subjectColumnModels[view.ordinal()].addColumn(column);
		}
	}
	
	public SearchPanel(final ValueModel subjectSelection, final SubjectChange subjectChange) {
		super(new BorderLayout());
		final SubjectTableModel subjectTableModel = new SubjectTableModel();
		final Prefs prefs = Prefs.getPrefs(); 
		final JTable subjects = new JTable(subjectTableModel,
				subjectColumnModels[prefs.getSubjectUI().ordinal()]);
		// Swaps the column model whenever subjectUI changes, wherever the change comes from.
		prefs.addPropertyChangeListener("subjectUI", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				subjects.setColumnModel(subjectColumnModels[prefs.getSubjectUI().ordinal()]);
			}
		});
		new TableSortMouseListener(subjects.getTableHeader(), subjectTableModel);
		final ListSelectionModel selectionModel = subjects.getSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// With single selection the minimum index is the selected row; -1 after a cleared
				// selection publishes a blank SubjectInfo in place of a table row.
				int row = selectionModel.getMinSelectionIndex();
				subjectSelection.setValue(row < 0 ? 
						new SubjectInfo() : subjectTableModel.getRow(row));
				subjectChange.disable();
			}
		});
		
		final Action newSubjectAction = new AbstractAction("New") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With nothing selected, New publishes a blank subject itself; with a row
				// selected, clearing the selection fires the listener above, which does the same.
				if (selectionModel.getMinSelectionIndex() < 0) {
					subjectSelection.setValue(new SubjectInfo());
				} else {
					subjects.clearSelection();
				}
				subjectChange.disable();
			}
		};
		final Action deleteSubjectAction = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent e) {
				SubjectInfo subject = (SubjectInfo) subjectSelection.getValue();
				// Delete only acts when some subject is published in subjectSelection.
				if (subject != null) {
					DeleteSubjectInfo.confirm(subject);
				}
			}
		};
		addDeleteHandler(subjects, deleteSubjectAction);
		// Makes this table the drop target for sessions dragged out of a test table.
		subjects.setTransferHandler(new ReassignSubjectHandler());
		JPanel subjectsButtons = new JPanel();
		subjectsButtons.add(new JLabel("Show in subject list: "));
		SubjectShow[] formats = {
				SubjectShow.NAME,
				SubjectShow.ID,
				SubjectShow.NAME_ID
		};
		// The combo writes subjectUI on Prefs, the property the listener above watches.
		ValueModel privacyModel = new PropertyAdapter(Prefs.getPrefs(), "subjectUI");
		JComboBox combo = BasicComponentFactory.createComboBox(new SelectionInList(formats, privacyModel));
		subjectsButtons.add(combo);
		subjectsButtons.add(new JButton(newSubjectAction));
		subjectsButtons.add(new JButton(deleteSubjectAction));
		subjectSelection.addValueChangeListener(new PropertyChangeListener() {
			{
				// Runs once at construction so Delete's enabled state matches the initial
				// selection; the null event is never read.
				propertyChange(null);
			}
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				boolean hasSelection = subjectSelection.getValue() != null;
				deleteSubjectAction.setEnabled(hasSelection);
			}
		});
		final JPanel search = new JPanel(new BorderLayout());
		search.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		search.add(new JLabel("Search: "), BorderLayout.WEST);
		final JTextField searchBox = new JTextField();
		search.add(searchBox, BorderLayout.CENTER);
		// A JTextField action fires on Enter, so the search term is applied then rather than on
		// every keystroke.
		searchBox.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				subjectTableModel.setSearchTerm(searchBox.getText());
			}
		});
		add(search, BorderLayout.NORTH);
		
		add(makeTablePanel("Subjects", subjectsButtons, subjects));
	}
}
