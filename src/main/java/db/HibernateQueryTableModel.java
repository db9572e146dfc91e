package db;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

import ui.ExceptionDialog;

/**
 * A table of the stored objects of a class that meet a criterion, one
 * property of each object per column, sorted by one of the columns.
 * The query runs behind the window; the rows change on the event thread.
 *
 * @param <T> the class listed
 */
public class HibernateQueryTableModel<T> extends AbstractTableModel
{
	/** Runs the queries one after the other, away from the event thread. */
	private static final ExecutorService queries = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "table queries");
				// Daemon, so a query still waiting does not keep the JVM from exiting.
				t.setDaemon(true);
				return t;
			}
		});

	private final Class<T> type;
	private final String[] properties;
	private final PropertyDescriptor[] descriptors;
	private Criterion criterion;
	private int sortColumn = -1;
	private boolean ascending = true;
	private List<T> rows = new ArrayList<T>();

	/**
	 * @param type the class listed
	 * @param properties the property shown in each column
	 */
	public HibernateQueryTableModel(Class<T> type, String... properties)
	{
		this.type = type;
		this.properties = properties;
		descriptors = new PropertyDescriptor[properties.length];
		try
		{
			// PropertyDescriptor needs both a getter and a setter, so a wrong name or a read-only
			// property fails here as IllegalArgumentException rather than on the first paint.
			for(int i = 0; i < properties.length; i++)
				descriptors[i] = new PropertyDescriptor(properties[i], type);
		}
		catch(IntrospectionException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Sorts by a column; sorting again by the same column reverses the order.
	 *
	 * @param column the model index of the column
	 */
	public void sort(int column)
	{
		// A new column starts ascending and the same column again flips the order, so the first
		// click sorts ascending and the second descending.
		ascending = column != sortColumn || !ascending;
		sortColumn = column;
		updateList();
	}

	/**
	 * @param criterion the condition that the listed objects meet, or null for all
	 */
	public void setCriterion(Criterion criterion)
	{
		this.criterion = criterion;
		updateList();
	}

	/**
	 * Queries the database again.
	 */
	public void updateList()
	{
		// Copied before leaving the event thread, so the query uses the settings as they were when
		// it was asked for, even if they change meanwhile.
		final Criterion c = criterion;
		final String order = sortColumn < 0 ? null : properties[sortColumn];
		final boolean asc = ascending;
		// One query thread and invokeLater both keep submission order, so the result of the last
		// request is the one left showing.
		queries.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						final List<T> list = query(c, order, asc);
						SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									// An equal list fires only row updates, which repaint without
									// clearing the table's selection; any other result fires a
									// full refresh.
									boolean same = list.equals(rows);
									rows = list;
									if(same && !list.isEmpty())
										fireTableRowsUpdated(0, list.size() - 1);
									else
										fireTableDataChanged();
								}
							});
					}
					catch(RuntimeException e)
					{
						// On failure the rows stay as they were.
						new ExceptionDialog(e);
					}
				}
			});
	}

	/**
	 * Runs on the query thread, which has no open transaction, so the aspect opens and commits one
	 * for each call.
	 */
	@Transactional
	@SuppressWarnings("unchecked")
	private List<T> query(Criterion c, String order, boolean asc)
	{
		Criteria crit = TransactionalAspect.getCurrentSession().createCriteria(type);
		if(c != null)
			crit.add(c);
		if(order != null)
			crit.addOrder(asc ? Order.asc(order) : Order.desc(order));
		return crit.list();
	}

	/**
	 * @param i a row index
	 * @return the object shown in that row
	 */
	public T getRow(int i)
	{
		return rows.get(i);
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public int getColumnCount()
	{
		return properties.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return properties[column];
	}

	public Object getValueAt(int row, int column)
	{
		try
		{
			// TableModel methods declare no checked exceptions, so reflection failures are
			// rethrown unchecked.
			return descriptors[column].getReadMethod().invoke(rows.get(row));
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
