package ui;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A panel holding tables with their buttons.
 */
public class TablePanel extends JPanel {
	public TablePanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * @param modelIndex the model column shown
	 * @param name the column's header
	 * @param renderer the column's renderer, or null for the default one
	 * @return a table column
	 */
	protected static TableColumn column(int modelIndex, String name, TableCellRenderer renderer) {
		// The column is not added to any table here. A null renderer leaves the table's default
		// renderer for the column's class in use.
		TableColumn column = new TableColumn(modelIndex);
		column.setHeaderValue(name);
		column.setCellRenderer(renderer);
		return column;
	}

	/**
	 * @return a titled panel with the table in a scroll pane and the buttons below it
	 */
	protected static JPanel makeTablePanel(String title, JPanel buttons, JTable table) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		// Inside a scroll pane the table shows its header; the buttons stay below, outside the
		// scrolled area.
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Makes the Delete key in the table run an action.
	 */
	protected static void addDeleteHandler(JTable table, Action action) {
		// The binding holds only while the table itself has focus. The "delete" key must match the
		// action map entry below.
		table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		table.getActionMap().put("delete", action);
	}
}
