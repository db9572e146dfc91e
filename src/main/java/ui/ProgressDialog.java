package ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shown while the database opens; whoever opens it disposes of the dialog.
 */
@SuppressWarnings("serial")
public class ProgressDialog extends JDialog
{
	/**
	 * Not modal, so setVisible returns at once and the caller goes on opening the database.
	 */
	public ProgressDialog(JFrame owner)
	{
		super(owner, "Please wait");
		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Opening the database..."), BorderLayout.NORTH);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.CENTER);
		add(panel);
		// The user cannot close it; only the caller disposes of it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
}
