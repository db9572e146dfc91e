package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Starts a new test of the subject in the editor: asks for a visual or an
 * auditory test and opens {@link TestEntryFrame}.
 */
public class NewTestAction extends AbstractAction {
	private final ValueModel subject;

	public NewTestAction(String name, ValueModel subject) {
		super(name);
		this.subject = subject;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final SubjectInfo s = (SubjectInfo) subject.getValue();
		// A subject without an id has not been saved, and a test needs a stored subject.
		if (s == null || s.getId() == null) {
			JOptionPane.showMessageDialog(null, "Please save the subject before starting a test.");
			return;
		}
		final JFrame chooser = new JFrame("New T.O.V.A. Test");
		JPanel p = new JPanel();
		p.add(new JLabel("Test " + s.getName() + ":"));
		p.add(new JButton(new AbstractAction("Visual") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// True for a visual test, false for an auditory one; the chooser goes in as the
				// parent frame.
				new TestEntryFrame(chooser, s, true);
			}
		}));
		p.add(new JButton(new AbstractAction("Auditory") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				new TestEntryFrame(chooser, s, false);
			}
		}));
		p.add(new JButton(new DisposeAction(chooser, "Cancel")));
		chooser.add(p);
		// Closing the window disposes of the chooser as Cancel does.
		chooser.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		chooser.pack();
		chooser.setLocationRelativeTo(null);
		chooser.setVisible(true);
	}
}
