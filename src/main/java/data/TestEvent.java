package data;

/**
 * One event of a test, as the T.O.V.A. device reported it: its type and its
 * time, in microseconds.
 */
public class TestEvent {
    /** Time of the event, in microseconds. */
    private long time;
    /** Type of the event. */
    private EventType event;

    /** Private constructor only for use by Hibernate. */
    @SuppressWarnings("unused")
    private TestEvent() { }

    /**
     * Creates a new event.
     * @param time Time of the event, in microseconds.
     * @param event Type of the event.
     */
    public TestEvent(final long time, final EventType event) {
        // Times need not start at zero; eventsToResponses measures them from the time of the
        // TOVA_START event.
        this.time = time;
        // The type is a database record, compared with TovaEvent constants by code.
        this.event = event;
    }

    /**
     * @return the time, in microseconds
     */
    public long getTime() {
        return time;
    }

    /**
     * @return the event type
     */
    public EventType getEvent() {
        return event;
    }
}
