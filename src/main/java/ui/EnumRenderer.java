package ui;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a number (or an enum's ordinal) in a table cell as one of its names.
 */
public class EnumRenderer extends DefaultTableCellRenderer {
	private final String[] names;

	public EnumRenderer(String... names) {
		this.names = names;
	}

	@Override
	protected void setValue(Object value) {
		int i = value instanceof Enum ? ((Enum<?>) value).ordinal()
				: value instanceof Number ? ((Number) value).intValue() : -1;
		// Out-of-range or non-numeric values show their own text, and null shows an empty cell.
		// For example, 1 with names "No", "Yes" shows "Yes".
		setText(i >= 0 && i < names.length ? names[i] : value == null ? "" : value.toString());
	}
}
