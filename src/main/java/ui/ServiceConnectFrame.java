package ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import util.ServiceConnect;

/**
 * Sends a command to the PTE service and shows a message until it answers.
 */
public class ServiceConnectFrame extends JFrame {
	public ServiceConnectFrame(final String command, String message) {
		super("T.O.V.A.");
		JLabel label = new JLabel(message);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(label, BorderLayout.CENTER);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		add(bar, BorderLayout.SOUTH);
		// The user cannot close the window. The worker thread disposes it whatever the outcome.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		new Thread() {
			@Override
			public void run() {
				try {
					String answer = new ServiceConnect().SendCommand(command);
					// Any answer other than DONE is reported as a failure. A null answer throws
					// here and is reported the same way.
					if (!answer.equals("DONE")) {
						throw new Exception("The PTE service answered " + answer + " to " + command);
					}
				} catch (Exception e) {
					new ExceptionDialog(e, "The PTE service failed: " + e.getMessage());
				} finally {
					dispose();
				}
			}
		}.start();
	}
}
