package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Tells the user about an error: its message and, below it, the details.
 * The error is logged as well; without a display it goes to standard error.
 */
public class ExceptionDialog
{
	private static final Logger logger = Logger.getLogger(ExceptionDialog.class);

	public ExceptionDialog(Throwable e)
	{
		this(e, null);
	}

	public ExceptionDialog(final Throwable e, String message)
	{
		// A null or empty message falls back to the exception's own message, shown as "null" when
		// that is missing too.
		final String text = message == null || message.length() == 0 ? String.valueOf(e.getMessage()) : message;
		logger.error(text, e);
		// Without a display a dialog cannot be shown, so the error goes to standard error.
		if(GraphicsEnvironment.isHeadless())
		{
			System.err.println(text);
			e.printStackTrace();
			return;
		}
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		final JPanel panel = new JPanel(new BorderLayout(0, 6));
		JTextArea summary = new JTextArea(text);
		summary.setLineWrap(true); // a long message wraps at the width of the details
		summary.setWrapStyleWord(true);
		summary.setEditable(false);
		summary.setOpaque(false);
		// Giving the summary a width before layout lets its wrapped height be computed. The 500
		// matches the details pane.
		summary.setSize(500, Short.MAX_VALUE);
		panel.add(summary, BorderLayout.NORTH);
		JTextArea details = new JTextArea(trace.toString());
		details.setEditable(false);
		JScrollPane scroll = new JScrollPane(details);
		scroll.setPreferredSize(new Dimension(500, 200));
		panel.add(scroll, BorderLayout.CENTER);
		// The dialog is shown later on the event thread, so this constructor can be called from
		// any thread and does not wait.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(null, panel, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
