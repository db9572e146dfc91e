package ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * Opens a frame, or brings the one already open to the front.  The frame
 * class shows itself when it is made.
 */
public class SingletonFrame extends AbstractAction {
	private final Class<? extends JFrame> frameClass;
	private JFrame frame;

	public SingletonFrame(String name, Class<? extends JFrame> frameClass) {
		super(name);
		this.frameClass = frameClass;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A disposed frame is no longer displayable, so the next click after dispose builds a new
		// one.
		if (frame != null && frame.isDisplayable()) {
			frame.setVisible(true);
			frame.toFront();
			return;
		}
		try {
			frame = frameClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			// Exceptions thrown by the frame's constructor arrive wrapped, so the cause is shown
			// instead.
			new ExceptionDialog(ex.getCause() == null ? ex : ex.getCause());
		}
	}
}
