/*
 * Builds and shows a help window in one constructor call, with no fields kept, and disposes of it
 * rather than hiding it when closed. The window has four titled panels: system information (the
 * installed version and a DeviceInfoPanel), fixed contact text, a column of documentation buttons,
 * and a support row. The update check in the support row runs on its own thread and asks
 * DownloadUpdate whether a newer version exists, then offers to download it. The other two support
 * buttons open their frames through SingletonFrame and then close this window.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import util.DownloadUpdate;

public class HelpFrame extends JFrame {
	public HelpFrame() {
		super("Help");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The logo is looked up relative to the UI class, not HelpFrame; the URL is turned into
		// the header image near the end of the constructor.
		URL url = UI.class.getResource("tova_desktop_logo.png");
		String installedVersion = DownloadUpdate.getCurrentVersion();

		JPanel sysInfoPanel = new JPanel();
		sysInfoPanel.setLayout(new BoxLayout(sysInfoPanel, BoxLayout.PAGE_AXIS));
		sysInfoPanel.setBorder(BorderFactory.createTitledBorder("T.O.V.A. System Information"));
		sysInfoPanel.add(new JLabel("Software Version: " + installedVersion));
		sysInfoPanel.add(new DeviceInfoPanel());

		JPanel contactPanel = new JPanel();
		contactPanel.setLayout(new BoxLayout(contactPanel, BoxLayout.PAGE_AXIS));
		contactPanel.setBorder(BorderFactory.createTitledBorder("Example Company Contact Info"));
		// One variable is reassigned inside each add call, so the label just added can be centred
		// on the following line.
		JLabel l;
		contactPanel.add(l = new JLabel("100 Example Street"));
		l.setAlignmentX(CENTER_ALIGNMENT);
		contactPanel.add(l = new JLabel("Springfield, ST 00000 USA"));
		l.setAlignmentX(CENTER_ALIGNMENT);
		contactPanel.add(l = new JLabel("Phone: 555.010.0100 or 555.010.0101"));
		l.setAlignmentX(CENTER_ALIGNMENT);
		contactPanel.add(l = new JLabel("Fax: 555.010.0102 or 555.010.0103"));
		l.setAlignmentX(CENTER_ALIGNMENT);
		contactPanel.add(l = new JLabel("http://www.company.example"));
		l.setAlignmentX(CENTER_ALIGNMENT);
		JPanel docPanel = new JPanel();
		docPanel.setLayout(new BoxLayout(docPanel, BoxLayout.PAGE_AXIS));
		docPanel.setBorder(BorderFactory.createTitledBorder("Documentation"));
		JButton b;
		// Each button gets a maximum size of Short.MAX_VALUE in both directions, so the page-axis
		// BoxLayout can stretch it to the full column width and the buttons come out equal in
		// width.
		docPanel.add(b = new JButton("User's Manual"));
		b.setAlignmentX(CENTER_ALIGNMENT);
		b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		b.setMnemonic('u');
		docPanel.add(b = new JButton("Clinical Manual"));
		b.setAlignmentX(CENTER_ALIGNMENT);
		b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		b.setMnemonic('c');
		docPanel.add(b = new JButton("Professional Manual"));
		b.setAlignmentX(CENTER_ALIGNMENT);
		b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		b.setMnemonic('p');
		docPanel.add(b = new JButton("Release Notes"));
		b.setAlignmentX(CENTER_ALIGNMENT);
		b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		b.setMnemonic('r');
		docPanel.add(b = new JButton("License Agreement"));
		b.setAlignmentX(CENTER_ALIGNMENT);
		b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		b.setMnemonic('l');
		docPanel.add(b = new JButton("Online Knowledgebase"));
		b.setAlignmentX(CENTER_ALIGNMENT);
		b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		b.setMnemonic('k');

		JPanel supportPanel = new JPanel();
		supportPanel.setLayout(new BoxLayout(supportPanel, BoxLayout.LINE_AXIS));
		supportPanel.setBorder(BorderFactory.createTitledBorder("Support"));
		supportPanel.add(b = new JButton(new AbstractAction("Check for Updates") {
			public void actionPerformed(ActionEvent ev){
				// The check and the download both can throw IOException, so they run on a new
				// thread and the window keeps responding while they work.
				new Thread() {
					public void run() {
						try {
							DownloadUpdate du = DownloadUpdate.check(HelpFrame.this);
							// A null from check means no newer version is available; the user is
							// told so and the thread ends.
							if (du == null) {
								JOptionPane.showMessageDialog(HelpFrame.this,
										"Your T.O.V.A. is up-to-date. No update is required.", "Version Confirmed",
										JOptionPane.INFORMATION_MESSAGE);
								return;
							}
							String Prompt = "A new version of the TOVA, " + du.getAvailableVersion() + ", " +
							"is available. Would you like to download it?";
							String PromptTitle = "Download T.O.V.A. update?";
							// Only a Yes answer starts the download; No or closing the dialog lets
							// the thread end without downloading.
							if (JOptionPane.showConfirmDialog(HelpFrame.this, Prompt, PromptTitle,
									JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
								du.download();
							}
						} catch (IOException e) {
							// An IOException from either the check or the download ends up here
							// and is shown in an ExceptionDialog.
							new ExceptionDialog(e, "Check for update failed");
						}
					}
				}.start();

			}
		}))
		;
		b.setMnemonic('d');
		supportPanel.add(b = new JButton(new SingletonFrame(
			"Check USB Device", CheckUSBDeviceFrame.class) {
			// After SingletonFrame's own action has run, the help window is disposed, so the
			// opened frame replaces it.
			public void actionPerformed(ActionEvent ev) {
				super.actionPerformed(ev);
				HelpFrame.this.dispose();
			}
		}));
		b.setMnemonic('b');
		supportPanel.add(b = new JButton(new SingletonFrame(
				"Contact Tech Support", TechSupportFrame.class) {
			public void actionPerformed(ActionEvent ev) {
				super.actionPerformed(ev);
				HelpFrame.this.dispose();
			}
		}));
		b.setMnemonic('t');

		// System info fills the centre with contact text below it; the frame then puts the logo
		// north, documentation east and support south.
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(sysInfoPanel, BorderLayout.CENTER);
		centerPanel.add(contactPanel, BorderLayout.SOUTH);

		add(new JLabel("", new ImageIcon(url), JLabel.CENTER), BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		add(docPanel, BorderLayout.EAST);
		add(supportPanel, BorderLayout.SOUTH);
		// pack sizes the window to its preferred size first, so that centring on the screen with a
		// null reference uses the final size.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
