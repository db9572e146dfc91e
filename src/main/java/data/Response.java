package data;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Database record storing information about a subject response after
 * a TOVA trial.
 */
public class Response {

    /**
     * Available response types.
     */
    public enum Type {
        /** A missed trial. */
        OMISSION("Omission"),
        /** An incorrect response. */
        COMMISSION("Commission"),
        /** A response made too quickly. */
        ANTICIPATORY("Anticipatory"),
        /** A response made after a commission error. */
        POSTCOMMISSION("Post-commission"),
        /** More than one response made during a trial. */
        MULTIPLE("Multiple"),
        /** A response made during a break period. */
        INTERRUPT("Interrupt"),
        /** A response made with the hardware in an unknown state. */
        HARDWARE("Hardware");
        /**
         * The string name of the ResponseType.
         */
        private final String name;

        /**
         * Creates a new ResponseType.
         * @param label
         *            the string name of the new ResponseType
         */
        private Type(final String label) {
            // This label, not the constant name, is what toString and errorString display.
            name = label;
        }

        /**
         * @see java.lang.Object#toString()
         * @return the string name of the ResponseType
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /** Hibernate identifier. */
    @SuppressWarnings("unused")
    private long responseid;
    /** Whether the response was during an inter-block period. */
    private boolean interrupt;
    /** Whether the trial occurred with the hardware in an erroneous state. */
    private boolean error;
    /**
     * All reported reaction times, in milliseconds, for the trial, ordered by subject
     * response. Times after the first represent repeated responses
     * after the first.  A vector of length 0 indicates an omission.
     */
    private List<Integer> time;

    /**
     * No-arg Constructor only for Hibernate. Performs no checks.
     */
    @SuppressWarnings("unused")
    private Response() { }

    /**
     * Creates a new <code>Response</code>. A response list of length 0
     * indicates an omission error.
     * @param interrupt
     *            whether the stimulus occurred during an inter-block period
     * @param error
     *            whether the stimulus occurred during a period of hardware error
     * @param time
     *            an increasing list of reaction times of subject responses, in
     *            milliseconds.
     *            A list of length 0 represents an omission.
     */
    public Response(final boolean interrupt, final boolean error,
            final List<Integer> time) {
        setInterrupt(interrupt);
        setError(error);
        setTime(time);
    }

    /**
     * Changes indicator for whether the stimulus occurred during an
     * inter-block period.
     * @param interrupt
     *            whether the stimulus occurred during an inter-block period
     */
    public void setInterrupt(final boolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * Checks whether the stimulus occurred during an inter-block period.
     * @return whether the stimulus occurred during an inter-block period
     */
    public boolean isInterrupt() {
        return interrupt;
    }

    /**
     * Changes indicator for whether the stimulus occurred during a period of
     * hardware error.
     * @param error
     *            whether the stimulus occurred during a period of hardware error
     */
    public void setError(final boolean error) {
        this.error = error;
    }

    /**
     * Checks whether the stimulus occurred during a period of hardware error.
     * @return whether the stimulus occurred during a period of hardware error
     */
    public boolean isError() {
        return error;
    }

    /**
     * Changes all reported reaction times, in milliseconds, ordered by
     * subject response.
     * Responses after the first represent repeated responses after the
     * first.  A vector of length 0 indicates an omission.
     * @param time
     *            the new all reported reaction times, in milliseconds, ordered by
     *            subject response
     */
    public void setTime(final List<Integer> time) {
        this.time = time;
    }

    /**
     * Gets all reported reaction times, in milliseconds, ordered by
     * subject response.
     * Responses after the first represent repeated responses after the
     * first.  A vector of length 0 indicates an omission.
     * @return the all reported reaction times, in milliseconds, ordered by
     *         subject response
     */
    public List<Integer> getTime() {
        return time;
    }

    /**
     * Checks whether the subject responded too quickly.
     * @param limit
     *            the shortest acceptable reaction time, in milliseconds
     * @return whether the subject responded before limit milliseconds
     */
    public boolean isAnticipatory(final int limit) {
        // An empty list is an omission, which is never anticipatory. This check also keeps get(0)
        // from failing. A null list, which the no-arg constructor leaves, throws
        // NullPointerException here.
        if (getTime().isEmpty())
            return false;
        // Only the first response counts, and the test is strict. With limit 150, a first time of
        // 149 is anticipatory but 150 is not.
        if (getTime().get(0) < limit)
            return true;
        return false;
    }

    /**
     * Checks the type of performance during the trial.
     * @param anticipatoryTime
     *            the time in milliseconds before which a response is anticipatory
     * @param target
     *            whether a stimulus was shown
     * @return a set of error values for this response, based on the above parameters
     */
    public EnumSet<Type> errors(final int anticipatoryTime,
            final boolean target) {
        // EnumSet iterates in declaration order, so errorString lists errors in Type order
        // whatever order they are added. POSTCOMMISSION is never added here.
        final EnumSet<Type> errs = EnumSet.noneOf(Type.class);
        // This chain adds at most one of ANTICIPATORY, OMISSION or COMMISSION, and ANTICIPATORY
        // takes precedence. An early response to a non-target is reported as anticipatory, not as
        // a commission. A timely response to a target adds none of the three.
        if (isAnticipatory(anticipatoryTime))
            errs.add(Type.ANTICIPATORY);
        else if (target && getTime().isEmpty())
            errs.add(Type.OMISSION);
        else if (!target && !getTime().isEmpty())
            errs.add(Type.COMMISSION);
        // MULTIPLE is checked independently of the chain above. Times [120, 400] with limit 150
        // give both ANTICIPATORY and MULTIPLE.
        if (getTime().size() > 1)
            errs.add(Type.MULTIPLE);
        // The interrupt and hardware flags are added whatever the outcome above, so an otherwise
        // correct trial can still report them.
        if (isInterrupt())
            errs.add(Type.INTERRUPT);
        if (isError())
            errs.add(Type.HARDWARE);
        return errs;
    }

    /**
     * Forms a single displayable string from each error type in <code>errs</code>.
     * @param errs The errors to convert to a single <code>String</code>
     * @param join The separater to place between each error type
     * @return A string of all the errors separated by <code>join</code>
     */
    public static String errorString(final EnumSet<Type> errs,
            final String join) {
        // Without this early return, iter.next() on an empty set would throw
        // NoSuchElementException.
        if (errs.isEmpty())
            return "";
        final Iterator<Type> iter = errs.iterator();
        // The first element seeds the buffer so that join appears only between elements.
        // {OMISSION, MULTIPLE} joined with ", " gives "Omission, Multiple".
        final StringBuffer b = new StringBuffer(iter.next().toString());
        while (iter.hasNext())
            b.append(join).append(iter.next());
        return b.toString();
    }
}
