package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import usbd.USBD;

public class OfflineCreditsFrame extends JFrame {
	public OfflineCreditsFrame(USBD usbd, int count) {
		super("Offline Credit Order");
		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
		try {
			String serialNumber = usbd.getSerialNumber();
			top.add(new JLabel("Serial Number: " + serialNumber));
			usbd.normalOrder(count);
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
		center.add(new JButton("Save to file"));
		center.add(new JButton("E-mail"));
		add(center, BorderLayout.CENTER);
		JPanel bottom = new JPanel();
		bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
		bottom.add(Box.createRigidArea(new Dimension(0, 10)));
		bottom.add(new JLabel("Enter credit authorization:"));
		JTextField auth = new JTextField();
		auth.setColumns(20);
		bottom.add(auth);
		bottom.add(new JButton("OK"));
		add(bottom, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
