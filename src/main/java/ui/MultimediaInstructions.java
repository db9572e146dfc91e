package ui;

import javax.swing.JOptionPane;

/**
 * The instructions given to the subject before and after the practice test;
 * each waits until the tester goes on.
 */
public class MultimediaInstructions {
	private static final String TITLE = "T.O.V.A. Instructions";

	/**
	 * Returns only once the dialog is closed, and the practice starts right after.
	 */
	public static void beforePractice() {
		JOptionPane.showMessageDialog(null,
				"<html>Read the instructions to the subject:<br><br>"
				+ "You will see (or hear) two kinds of signals. Press the button as fast as you can<br>"
				+ "when the target comes, and do not press it for the other signal.<br>"
				+ "First there is a short practice.<br><br>Click OK to start the practice.</html>",
				TITLE, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns only once the dialog is closed, and the test starts right after.
	 */
	public static void afterPractice() {
		JOptionPane.showMessageDialog(null,
				"<html>Read the instructions to the subject:<br><br>"
				+ "Now the test begins. It is the same as the practice, only longer.<br>"
				+ "Keep pressing as fast as you can for the target only.<br><br>"
				+ "Click OK to start the test.</html>",
				TITLE, JOptionPane.INFORMATION_MESSAGE);
	}
}
