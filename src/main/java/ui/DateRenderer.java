package ui;

import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Calendar or Date in a table cell in a DateFormat.
 */
public class DateRenderer extends DefaultTableCellRenderer {
	private final DateFormat format;

	public DateRenderer(DateFormat format) {
		this.format = format;
	}

	@Override
	protected void setValue(Object value) {
		// DateFormat.format takes a Date or Number, not a Calendar, so a Calendar is turned into a
		// Date. Null shows an empty cell.
		if (value instanceof Calendar) {
			value = ((Calendar) value).getTime();
		}
		setText(value == null ? "" : format.format(value));
	}
}
