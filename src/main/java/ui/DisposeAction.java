package ui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes a window.
 */
public class DisposeAction extends AbstractAction {
	private final Window window;

	public DisposeAction(Window window, String name) {
		super(name);
		this.window = window;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Disposing, unlike hiding, releases the window's native resources.
		window.dispose();
	}
}
