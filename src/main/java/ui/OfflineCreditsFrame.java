/*
 * Shows an offline credit-order window for a USBD with the serial number, order messages, a
 * save-to-file button and an authorization field. Building the window places a normal order for
 * count credits before listing messages. If any device call throws, the trace is printed and the
 * frame is disposed before it is shown. OK passes the typed authorization to the device and
 * reports the remaining credits.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import usbd.USBD;

public class OfflineCreditsFrame extends JFrame {
	public OfflineCreditsFrame(final USBD usbd, int count) {
		super("Offline Credit Order");
		final JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
		try {
			String serialNumber = usbd.getSerialNumber();
			top.add(new JLabel("Serial Number: " + serialNumber));
			usbd.normalOrder(count);
			// Messages are read only after normalOrder has been called; each one becomes its own
			// label in top.
			for(String message : usbd.getMessages(0)) {
				top.add(new JLabel("Message: " + message));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			dispose();
			return;
		}
		add(top, BorderLayout.NORTH);
		JPanel center = new JPanel();
		center.add(new JButton("Print"));
		center.add(new JButton(new AbstractAction("Save to file") {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showSaveDialog(OfflineCreditsFrame.this) != JFileChooser.APPROVE_OPTION)
					return;
				// the serial number and the order messages, as shown
				try (PrintWriter out = new PrintWriter(chooser.getSelectedFile())) {
					// Only JLabels are added to top, so the cast holds; the file gets one line per
					// label in display order.
					for (Component label : top.getComponents())
						out.println(((JLabel) label).getText());
				} catch (IOException ex) {
					new ExceptionDialog(ex);
				}
			}
		}));
		center.add(new JButton("E-mail"));
		add(center, BorderLayout.CENTER);
		JPanel bottom = new JPanel();
		bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
		bottom.add(Box.createRigidArea(new Dimension(0, 10)));
		bottom.add(new JLabel("Enter credit authorization:"));
		final JTextField auth = new JTextField();
		auth.setColumns(20);
		bottom.add(auth);
		bottom.add(new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				// tag,message as in CreditsFrame's "Enter credit authorization"
				String[] parts = auth.getText().split(",");
				try {
					usbd.acceptMessage(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
					JOptionPane.showMessageDialog(OfflineCreditsFrame.this, "You have " + usbd.getRemainingCredits() + " credits.");
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(OfflineCreditsFrame.this, "Invalid authorization. " + ex.getMessage());
				}
			}
		}));
		add(bottom, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
