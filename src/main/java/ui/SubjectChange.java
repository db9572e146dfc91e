package ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Enables the subject editor's Save and Revert actions while there are
 * edits: any change of a field's text or buffered value enables them.
 */
public class SubjectChange implements DocumentListener, PropertyChangeListener {
	private final Action[] actions;

	public SubjectChange(Action... actions) {
		this.actions = actions;
	}

	/**
	 * Enables the actions: there are edits.
	 */
	public void enable() {
		for (Action a : actions) {
			a.setEnabled(true);
		}
	}

	/**
	 * Disables the actions: the edits have been saved or reverted.
	 */
	public void disable() {
		for (Action a : actions) {
			a.setEnabled(false);
		}
	}

	/**
	 * Enables on every buffered value change and when buffering starts. Only buffering turning
	 * false is ignored.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// the end of buffering comes with a save or revert, which disable
		if (!Boolean.FALSE.equals(evt.getNewValue()) || !"buffering".equals(evt.getPropertyName())) {
			enable();
		}
	}

	/**
	 * Any text edit counts, even one that puts back the original text.
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		enable();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		enable();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		enable();
	}
}
