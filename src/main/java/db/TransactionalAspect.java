package db;

import data.EventType;
import data.TestInfo;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;

import ui.ProgressDialog;

/**
 * Runs each {@link Transactional} method inside a Hibernate session and
 * transaction.  The outermost call on a thread opens them, commits at its
 * end and rolls back when it throws; calls made inside it join it.
 */
@Aspect
public class TransactionalAspect {
    /** Default database, a file database in the user's home folder. */
    private static final String DEFAULT_URL = "jdbc:hsqldb:file:"
            + System.getProperty("user.home") + "/.tova/tovadb;shutdown=true";
    /** The session factory, built on first use. */
    private static SessionFactory factory;
    /** The session open on each thread, if any. */
    private static final ThreadLocal<Session> current = new ThreadLocal<Session>();

    /**
     * Opens the database: builds the session factory, updates the schema,
     * fills the event type table when it is empty and loads the event types.
     * @param progress Dialog shown meanwhile, closed at the end; may be null.
     */
    public static synchronized void init(final ProgressDialog progress) {
        try {
            if (factory == null) {
                // The tova.db system property, when set, replaces the default URL.
                final Configuration cfg = new Configuration().configure();
                cfg.setProperty("hibernate.connection.url",
                        System.getProperty("tova.db", DEFAULT_URL));
                // factory must be set before the query below: that query goes through getFactory,
                // which would call init again while factory is still null. The lock is reentrant,
                // so this thread gets through.
                factory = cfg.buildSessionFactory();
                if (query(EventType.class).isEmpty())
                    EventType.initTable();
                TestInfo.loadEventTypes();
            }
        } finally {
            // disposing waits for the event thread, which may be waiting for this lock
            if (progress != null)
                java.awt.EventQueue.invokeLater(progress::dispose);
        }
    }

    /**
     * @return the session factory, opening the database on first use
     */
    private static synchronized SessionFactory getFactory() {
        // init holds the same lock, so threads racing here still build one factory.
        if (factory == null)
            init(null);
        return factory;
    }

    /**
     * @return the session of the transaction open on this thread
     */
    public static Session getCurrentSession() {
        final Session session = current.get();
        if (session == null)
            throw new IllegalStateException("No transaction is open; call from a @Transactional method");
        return session;
    }

    /**
     * Lists all objects of a class.
     * @param <T> The class listed.
     * @param c The class listed.
     * @return all its stored objects
     */
    @Transactional
    public static <T> List<T> query(final Class<T> c) {
        return query(c, null);
    }

    /**
     * Lists the objects of a class that meet a criterion.
     * @param <T> The class listed.
     * @param c The class listed.
     * @param criterion The condition, or null for all.
     * @return the matching stored objects
     */
    @SuppressWarnings("unchecked")
    @Transactional
    public static <T> List<T> query(final Class<T> c, final Criterion criterion) {
        final Criteria crit = getCurrentSession().createCriteria(c);
        if (criterion != null)
            crit.add(criterion);
        return crit.list();
    }

    /**
     * Wraps a {@link Transactional} method in a transaction, or lets it join
     * the one already open on this thread.
     * @param pjp The advised call.
     * @return what the method returns
     * @throws Throwable what the method throws, after the rollback
     */
    @Around("execution(@db.Transactional * *(..))")
    public Object transaction(final ProceedingJoinPoint pjp) throws Throwable {
        // A call inside an open transaction joins it. Only the outermost call commits, and an
        // exception from a nested call reaches the outermost one, which rolls back everything.
        if (current.get() != null)
            return pjp.proceed();
        // Opened before the try, so a failure here leaves nothing to close.
        final Session session = getFactory().openSession();
        Transaction tx = null;
        try {
            // Set before beginTransaction, so the finally clause clears it even when that call
            // fails; tx then stays null and no rollback is tried.
            current.set(session);
            tx = session.beginTransaction();
            final Object ret = pjp.proceed();
            tx.commit();
            return ret;
        } catch (final Throwable t) {
            if (tx != null && tx.isActive())
                tx.rollback();
            throw t;
        } finally {
            // Cleared before closing, so the next call on this thread opens a fresh session
            // instead of finding a closed one.
            current.remove();
            session.close();
        }
    }
}
