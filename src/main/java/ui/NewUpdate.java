package ui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import util.DownloadUpdate;

/**
 * Tells the user, on the first start after an update, which version is now
 * installed.
 */
public class NewUpdate {
	/**
	 * Returns only once the user closes the message.
	 */
	public NewUpdate(JFrame parent) {
		JOptionPane.showMessageDialog(parent, "The T.O.V.A. program has been updated to version "
				+ DownloadUpdate.getCurrentVersion() + ".", "T.O.V.A. Updated", JOptionPane.INFORMATION_MESSAGE);
	}
}
