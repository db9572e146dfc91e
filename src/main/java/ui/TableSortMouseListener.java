package ui;

import db.HibernateQueryTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

/**
 * Sorts a table by the column whose header is clicked; a second click
 * reverses the order.
 */
public class TableSortMouseListener extends MouseAdapter {
	private final JTableHeader header;
	private final HibernateQueryTableModel<?> model;

	public TableSortMouseListener(JTableHeader header, HibernateQueryTableModel<?> model) {
		this.header = header;
		this.model = model;
		// Registers itself, so creating the listener is all the wiring needed.
		header.addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int column = header.columnAtPoint(e.getPoint());
		// columnAtPoint returns -1 past the last column; such clicks are ignored.
		if (column >= 0) {
			// The view index is mapped to the model index, so sorting stays right after columns
			// are moved.
			model.sort(header.getColumnModel().getColumn(column).getModelIndex());
		}
	}
}
