package db;

import data.SubjectInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Passes changes of the stored subjects and tests on to the lists that show
 * them.  The listeners are told on the event thread, after the event that
 * made the change, so after its transaction has been committed.
 */
public class SubjectTestModel
{
	private static final SubjectTestModel instance = new SubjectTestModel();

	/**
	 * Copy on write lets a listener be added while the others are being told; each loop walks a
	 * snapshot.
	 */
	private final List<SubjectTestListener> listeners = new CopyOnWriteArrayList<SubjectTestListener>();

	private SubjectTestModel()
	{
	}

	public static SubjectTestModel getInstance()
	{
		return instance;
	}

	public void addListener(SubjectTestListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Tells the listeners that subjects were added, changed or deleted.
	 */
	public void fireSubjectsChanged()
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Listeners run in the order they were added.
					for(SubjectTestListener l : listeners)
						l.fireSubjectsChanged();
				}
			});
	}

	/**
	 * Tells the listeners that tests of a subject were added, changed or deleted.
	 *
	 * @param subject the subject whose tests changed
	 */
	public void fireTestsChanged(final SubjectInfo subject)
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					for(SubjectTestListener l : listeners)
						l.fireTestsChanged(subject);
				}
			});
	}
}
