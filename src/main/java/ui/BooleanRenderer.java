package ui;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Boolean in a table cell as one of two words.
 */
public class BooleanRenderer extends DefaultTableCellRenderer {
	private final String trueText;
	private final String falseText;

	public BooleanRenderer(String trueText, String falseText) {
		this.trueText = trueText;
		this.falseText = falseText;
	}

	@Override
	protected void setValue(Object value) {
		// Null is blank; any value other than Boolean.TRUE shows falseText.
		setText(value == null ? "" : Boolean.TRUE.equals(value) ? trueText : falseText);
	}
}
