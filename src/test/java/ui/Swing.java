package ui;

import static org.junit.jupiter.api.Assertions.fail;

import data.SubjectInfo;

import db.TransactionalAspect;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/** Drives the program's windows in tests, and stores test data beside it. */
final class Swing {
	private static SessionFactory factory;

	private Swing() {
	}

	/** Runs on the event thread and waits. */
	static <T> T edt(Callable<T> c) {
		// A one-element array carries the result out of the lambda.
		Object[] r = new Object[1];
		try {
			// invokeAndWait throws an Error when called on the event thread, so none of these
			// helpers may be called from there.
			SwingUtilities.invokeAndWait(() -> {
				try {
					r[0] = c.call();
				} catch (Exception e) {
					// Checked exceptions are wrapped; invokeAndWait wraps them again in
					// InvocationTargetException before the outer catch.
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	static void run(Runnable r) {
		edt(() -> {
			r.run();
			return null;
		});
	}

	/** Waits, for at most 15 seconds, until the condition holds on the event thread. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked every 50 ms, and the test fails only after a check made past
		// the deadline has failed.
		while (!edt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** @return the first component of a type under root that meets the condition, or null */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		// Depth first, checking a container before its children. Owned dialogs are separate
		// windows and are not searched.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = find((Container) c, type, p);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** @return the field labelled with the text */
	static Component field(Container root, String label) {
		JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
		// Null when there is no such label or it has no labelFor.
		return l == null ? null : l.getLabelFor();
	}

	/** Clicks a button without waiting, for buttons that open modal dialogs. */
	static void clickLater(AbstractButton b) {
		// A doClick through run would block until the modal dialog closed.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** @return the pane of a shown message or question (not of a progress monitor), or null */
	static JOptionPane shownPane() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				// The exact-class test skips JOptionPane subclasses, which is how a progress
				// monitor's pane is left out.
				JOptionPane p = find((JDialog) w, JOptionPane.class, x -> x.getClass() == JOptionPane.class);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/** Waits for a message or question, answers it and gives its text. */
	static String answer(Object value) {
		return answer(value, null);
	}

	static String answer(Object value, Object input) {
		until(() -> shownPane() != null);
		JOptionPane p = edt(Swing::shownPane);
		// The message may be any object, so its text is taken before the pane closes.
		String text = String.valueOf(p.getMessage());
		run(() -> {
			if (input != null) {
				// The input is set before the value, because setting the value closes the dialog.
				p.setInputValue(input);
			}
			p.setValue(value);
		});
		// Waits until this pane is gone, so the next answer cannot pick up the same dialog.
		until(() -> shownPane() != p);
		return text;
	}

	static Calendar day(int year, int month, int day) {
		// Calendar months start at 0: day(2003, 2, 3) is 3 February 2003.
		return new GregorianCalendar(year, month - 1, day);
	}

	static SubjectInfo subject(Integer id, String name, Calendar birth, boolean male) {
		SubjectInfo s = new SubjectInfo();
		s.setSubject(id);
		s.setName(name);
		s.setBirthDate(birth);
		s.setMale(male);
		return s;
	}

	/** Stores objects (entity name, object pairs for custom fields) with a session factory of the tests' own. */
	static synchronized void save(Object... objects) {
		// Built once, on first use; synchronized so two callers cannot build two factories.
		if (factory == null) {
			TransactionalAspect.init(null);
			Configuration cfg = new Configuration().configure();
			// Uses the database named by tova.db.
			cfg.setProperty("hibernate.connection.url", System.getProperty("tova.db"));
			factory = cfg.buildSessionFactory();
		}
		try (Session s = factory.openSession()) {
			s.beginTransaction();
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] instanceof String) {
					// A String takes the next element as its object; a String at the end throws
					// ArrayIndexOutOfBoundsException.
					s.save((String) objects[i], objects[++i]);
				} else {
					s.save(objects[i]);
				}
			}
			s.getTransaction().commit();
		}
	}
}
