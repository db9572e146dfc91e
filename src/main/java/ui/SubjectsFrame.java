/*
 * Builds the main window. A search panel and a SubjectPanel sit in a split pane and share one
 * selection model and the panel's SubjectChange, so choosing a subject in the search panel loads
 * it into the editor. After the window is shown, database setup runs on a background thread with a
 * progress dialog. When the automatic-update preference is on, a second thread checks for an
 * update and reveals an install button if one is found.
 */
package ui;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import data.Prefs;
import data.SubjectInfo;

import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import util.DownloadUpdate;

public class SubjectsFrame extends JFrame
{
	private DownloadUpdate update;

	public SubjectsFrame()
	{
		super("T.O.V.A.");
		add(new Decor(), BorderLayout.WEST);
		JPanel main = new JPanel();
		main.setLayout(new BorderLayout());

		JPanel top = new JPanel();
		top.add(new JLabel(new ImageIcon(SubjectsFrame.class.getResource("tova_desktop_logo.png"))), BorderLayout.NORTH);
		main.add(top, BorderLayout.NORTH);

		JPanel bottom = new JPanel();

		JButton importButton = new JButton(new ImportAction("Import", this));
		importButton.setMnemonic(KeyEvent.VK_I);
		bottom.add(importButton);

		JButton helpButton = new JButton(new SingletonFrame("Help", HelpFrame.class));
		helpButton.setMnemonic(KeyEvent.VK_H);
		bottom.add(helpButton);

		JButton prefsButton = new JButton(new SingletonFrame("Preferences", PrefsFrame.class));
		prefsButton.setMnemonic(KeyEvent.VK_P);
		bottom.add(prefsButton);

		JButton creditsButton = new JButton(new SingletonFrame("Credits", CreditsFrame.class));
		creditsButton.setMnemonic(KeyEvent.VK_C);
		bottom.add(creditsButton);

		// Stays hidden until an update check returns an available version.
		final JButton updateButton = new JButton();
		updateButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		updateButton.setVisible(false);
		updateButton.setMnemonic(KeyEvent.VK_S);
		updateButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ev)
				{
					// The download runs off the event thread. An IOException is shown in an
					// ExceptionDialog.
					new Thread()
					{
						public void run()
						{
							try
							{
								update.download();
							}
							catch(IOException e)
							{
								new ExceptionDialog(e);
							}
						}
					}.start();
				}
			});
		bottom.add(updateButton, BorderLayout.SOUTH);

		main.add(bottom, BorderLayout.SOUTH);

		// The selection starts as a blank SubjectInfo, so the editor opens on a new, unsaved
		// subject.
		ValueModel subjectSelection = new ValueHolder(new SubjectInfo(), true);
		SubjectPanel subjectPanel = new SubjectPanel(subjectSelection, this);
		SubjectChange subjectChange = subjectPanel.getSubjectChange();
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new SearchPanel(subjectSelection, subjectChange), subjectPanel);
		main.add(split, BorderLayout.CENTER);
		add(main);
		add(Box.createRigidArea(new Dimension(10, 0)), BorderLayout.EAST);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		pack();
		setVisible(true);
		// The window is maximized only after pack and setVisible have run.
		setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
		// Extra width is shared evenly between the search panel and the editor.
		split.setResizeWeight(0.5);
		split.setBorder(null);
		new Thread()
		{
			public void run()
			{
				// Runs on its own thread so the window stays responsive while the database starts.
				TransactionalAspect.init(new ProgressDialog(SubjectsFrame.this));
			}
		}.start();

		if(Prefs.getPrefs().isAutomaticUpdate())
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						update = DownloadUpdate.check(SubjectsFrame.this);
					}
					catch(IOException e)
					{
						// A failed check leaves the update button hidden and reports nothing.
						return;
					}
					if(update != null)
					{
						// The button is changed on the event thread, because this code runs on the
						// checking thread.
						java.awt.EventQueue.invokeLater(() -> {
							updateButton.setText("Install version " + update.getAvailableVersion());
							updateButton.setVisible(true);
						});
					}
				}
			}.start();
		}
	}
}
