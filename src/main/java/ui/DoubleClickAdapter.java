package ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;

/**
 * Runs an action, when it is enabled, on a double click.
 */
public class DoubleClickAdapter extends MouseAdapter {
	private final Action action;

	public DoubleClickAdapter(Action action) {
		this.action = action;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a count of exactly 2 acts, and a disabled action is skipped. The command string is
		// always "open".
		if (e.getClickCount() == 2 && action.isEnabled()) {
			action.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "open"));
		}
	}
}
