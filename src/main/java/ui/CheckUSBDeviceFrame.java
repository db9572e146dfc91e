package ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows what the T.O.V.A. USB device tells of itself, and opens a terminal
 * to send it commands.
 */
public class CheckUSBDeviceFrame extends JFrame {
	public CheckUSBDeviceFrame() {
		super("Check USB Device");
		// Closing disposes only this frame and does not exit the application.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		DeviceInfoPanel info = new DeviceInfoPanel();
		info.setBorder(BorderFactory.createTitledBorder("T.O.V.A. USB Device"));
		add(info, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		JButton terminal = new JButton(new AbstractAction("Open Terminal") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click opens a new terminal.
				new DeviceTerminal();
			}
		});
		// Enabled only if the device was detected when the frame was built; this is not checked
		// again.
		terminal.setEnabled(info.isDetected());
		buttons.add(terminal);
		buttons.add(new JButton(new DisposeAction(this, "Close")));
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		// The constructor shows the frame itself, so callers only construct it.
		setVisible(true);
	}
}
