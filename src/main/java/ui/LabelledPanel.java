package ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel of labelled fields, one a row: <code>add("Name:", field)</code>,
 * or <code>add(field, label)</code> with a label of one's own.
 */
public class LabelledPanel extends JPanel {
	/**
	 * Rows used so far by labelled adds; each labelled add takes the next one.
	 */
	private int rows;

	public LabelledPanel() {
		super(new GridBagLayout());
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		// Any other constraint, including none, goes to the layout unchanged, so a plain add(comp)
		// still works.
		if (!(constraints instanceof String) && !(constraints instanceof JLabel)) {
			super.addImpl(comp, constraints, index);
			return;
		}
		JLabel label = constraints instanceof JLabel ? (JLabel) constraints
				: new JLabel((String) constraints, JLabel.TRAILING);
		label.setLabelFor(comp);
		// The row count and both adds stay under the tree lock so two labelled adds cannot share a
		// row.
		synchronized (getTreeLock()) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = rows++;
			c.insets = new Insets(2, 4, 2, 4);
			c.anchor = GridBagConstraints.NORTHEAST;
			super.addImpl(label, c, -1);
			// The field gets its own copy, keeping the row and insets but not the label's column
			// and anchor.
			c = (GridBagConstraints) c.clone();
			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			super.addImpl(comp, c, -1);
		}
		revalidate();
	}
}
