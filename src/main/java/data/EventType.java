package data;

import db.Transactional;
import db.TransactionalAspect;

import org.hibernate.Session;

/**
 * Immutable database representation of a {@link TovaEvent}, storing
 * its code and textual description.
 */
public class EventType {
    /** Hibernate identifier. */
    @SuppressWarnings("unused")
    private long eventid;
    /** Textual description of event. */
    private String description;
    /** Code for the event. */
    private String code;
    /** Private constructor only for use by Hibernate. */
    private EventType() { }

    /**
     * Creates record for the EventType described by <code>e</code>.
     * @param e Event to describe.
     */
    public EventType(final TovaEvent e) {
        // The code copied here is what TestInfo matches on when it looks event types up.
        setDescription(e.getDescription());
        setCode(e.getCode());
    }

    /**
     * Initializes the EventType table with codes.
     */
    @Transactional
    public static void initTable() {
        final Session sesh = TransactionalAspect.getCurrentSession();
        // One record is saved for each TovaEvent constant, in declaration order.
        for (TovaEvent e: TovaEvent.values()) { // for each event type
            sesh.save(new EventType(e)); // save a record for it
        }
    }

    /**
     * Checks whether this record describes the same type as <code>e</code>.
     * @param e The event type to check.
     * @return Whether they have the same type.
     */
    public boolean equals(final TovaEvent e) {
        // This overloads equals rather than overriding equals(Object), so collections and
        // Hibernate never call it. Only codes are compared; descriptions may differ.
        return getCode().equals(e.getCode());
    }

    /**
     * @param description the description to set
     */
    private void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param code the code to set
     */
    private void setCode(final String code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }
}
