package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import data.FieldDef;

import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.Test;

/**
 * Transactions around {@link Transactional} methods: commit, rollback on an
 * exception, and inner calls joining the outer transaction.
 */
class TransactionalAspectTest {
    /**
     * Throws after saving, so a committed row here would mean the rollback did not happen.
     */
    @Transactional
    private static void save(final String name, final boolean fail) {
        TransactionalAspect.getCurrentSession().save("SubjectFieldDef", new FieldDef(name));
        if (fail)
            throw new IllegalStateException("failed");
    }

    /**
     * The inner save must share the outer session, and the outer exception must then roll back the
     * inner save as well.
     */
    @Transactional
    private static void nested(final String name) {
        final org.hibernate.Session outer = TransactionalAspect.getCurrentSession();
        save(name, false);
        assertSame(outer, TransactionalAspect.getCurrentSession());
        throw new IllegalArgumentException("outer failed");
    }

    @Transactional
    private static int count(final String name) {
        return TransactionalAspect.getCurrentSession().createCriteria("SubjectFieldDef")
                .add(Restrictions.eq("name", name)).list().size();
    }

    @Test
    void commitRollbackAndJoin() {
        save("committed", false);
        assertEquals(1, count("committed"));
        assertThrows(IllegalStateException.class, () -> save("rolled back", true));
        assertEquals(0, count("rolled back"));
        assertThrows(IllegalArgumentException.class, () -> nested("joined"));
        assertEquals(0, count("joined"));
        // Outside any Transactional method there is no current session, and asking for one throws.
        assertThrows(IllegalStateException.class, TransactionalAspect::getCurrentSession);
        assertEquals(16, TransactionalAspect.query(data.EventType.class).size());
    }
}
