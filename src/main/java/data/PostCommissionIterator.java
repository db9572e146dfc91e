package data;

import java.util.Iterator;

/**
 * Iterates over a series of responses, indicating whether each response follows
 * a commission error and is thus potentially a post-commission response.
 * Whenever a correct response (that is, a non-anticipatory response of the correct type) follows a
 * commission error, it is assumed a post-commission response and <code>isPostCommission()</code>
 * will return <code>true</code>.
 *
 */
public class PostCommissionIterator implements Iterator<Response> {
    /** The Response iterator from which to obtain data. */
    private final Iterator<Response> base;
    /** The TestPattern on which to perform the completion checks. */
    private final TestPattern pattern;
    /** Anticipatory cutoff time. */
    private final int anticipatoryTime;

    /** The index of the current response. */
    private int index = -1;

    /** Whether the previous response was a stimulus which the subject followed. */
    boolean followsCommission = false;
    /** Whether the current response is a post-commission response. */
    boolean postCommission = false;

    /**
     * Creates a new <code>PostCommisionIterator</code> with an
     * initial state of "not post-commission".
     * Responses are obtained from <code>base</code>, whose indices
     * are positions in <code>pattern</code>.
     * @param base Basis for responses.
     * @param pattern Test pattern for target checks.
     * @param anticipatoryTime Anticipatory time cutoff
     */
    public PostCommissionIterator(final Iterator<Response> base, final TestPattern pattern,
            final int anticipatoryTime) {
        this.base = base;
        this.pattern = pattern;
        this.anticipatoryTime = anticipatoryTime;
    }

    /**
     * Creates a new <code>PostCommissionIterator</code> with the given initial state.
     * Responses are obtained from <code>base</code>, whose indices
     * are positions in <code>pattern</code>.
     * @param base Basis for responses.
     * @param pattern Test pattern for target checks.
     * @param anticipatoryTime Anticipatory time cutoff
     * @param lastCommission Presumed previous response state
     */
    public PostCommissionIterator(final Iterator<Response> base, final TestPattern pattern,
            final int anticipatoryTime, final boolean lastCommission) {
        this.base = base;
        this.pattern = pattern;
        this.anticipatoryTime = anticipatoryTime;
        // Lets a series continue from a state earlier read with getCommission.
        followsCommission = lastCommission;
    }

    /**
     * @return <code>true</code> if there are more responses to process.
     */
    public boolean hasNext() {
        return base.hasNext();
    }

    /**
     * Advances to the next <code>Response</code> and returns it.
     * The value <code>isPostCommission()</code> will change as appropriate for each
     * response.
     * @return The next Response.
     */
    public Response next() {
        // Starts at -1, so the first response is index 0, its position in the pattern.
        ++index;
        final Response cur = base.next();
        // An empty time list means no press during this trial.
        final boolean hasResponse = !cur.getTime().isEmpty();
        final boolean anticipatory = cur.isAnticipatory(anticipatoryTime);
        final boolean validResponse = !cur.isError() && hasResponse
                && !anticipatory;
        // Only a target trial can be post-commission.
        final boolean targetAfterCommission = pattern.isTarget(index)
                && followsCommission;
        postCommission = validResponse && targetAfterCommission;
        // An error, or any non-anticipatory press, clears the flag. Blank and anticipatory-only
        // trials leave it set, so it carries on to the next target.
        if (cur.isError() || (hasResponse && !anticipatory))
            followsCommission = false;
        // A valid press on a non-target is a commission. This must come after the clearing step,
        // or the commission would be wiped at once.
        if (validResponse && !pattern.isTarget(index))
            followsCommission = true;
        return cur;
    }

    /**
     * @return whether the current <code>Response</code> is a post-commission response.
     */
    public boolean isPostCommission() {
        return postCommission;
    }

    /**
     * @return The presumption on whether the subject follows the previous trial.
     */
    public boolean getCommission() {
        // Pass this as lastCommission to an iterator over the responses that follow.
        return followsCommission;
    }

    /**
     * Removes the current response from the underlying iterator.
     */
    public void remove() {
        // The index counts calls to next, so removing does not shift the pattern positions of
        // later responses.
        base.remove();
    }
}
