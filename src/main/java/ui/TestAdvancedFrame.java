package ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;

import data.Prefs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The advanced settings of a new test: its format and timings, at first the
 * chosen format and the timings in the preferences.  The frame is shown only
 * when asked for; OK takes the values typed in it.
 */
public class TestAdvancedFrame extends JFrame {
	/**
	 * Read by the caller after the frame is hidden; they change only when OK is pressed.
	 */
	public int format;
	public int isi;
	public int onTime;
	public int offTime;

	public TestAdvancedFrame(boolean isVisual, int format) {
		super("Advanced " + (isVisual ? "Visual" : "Auditory") + " Test Settings");
		Prefs prefs = Prefs.getPrefs();
		this.format = format;
		isi = prefs.getISI();
		onTime = prefs.getOnTime();
		offTime = prefs.getOffTime();
		// The holders keep typed values across Cancel, since the frame is hidden rather than
		// disposed; reopening shows the cancelled edits.
		final ValueHolder[] values = {new ValueHolder(format), new ValueHolder(isi),
				new ValueHolder(onTime), new ValueHolder(offTime)};
		String[] labels = {"Format", "ISI", "On time", "Off time"};
		LabelledPanel fields = new LabelledPanel();
		for (int i = 0; i < values.length; i++) {
			fields.add(labels[i], BasicComponentFactory.createIntegerField(values[i]));
		}
		add(fields, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Qualified because the constructor parameter format is in scope here and would
				// otherwise be the target.
				TestAdvancedFrame.this.format = values[0].intValue();
				isi = values[1].intValue();
				onTime = values[2].intValue();
				offTime = values[3].intValue();
				setVisible(false);
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}));
		add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}
}
