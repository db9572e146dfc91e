package data;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic information about a testing session, storing information about how the
 * test was administered (as opposed to about the {@link SubjectInfo} or the
 * {@link AnalysisSet} data from the session.  One instance corresponds to each
 * row in the <code>sessions</code> database table.
 */
@Bound
public class SessionInfo extends BeanEventAspect.BoundBean {
    /** Database potential 63-bit identifier. */
    @SuppressWarnings("unused")
    private Long sessionid;
    /** Information about the subject. */
    private SubjectInfo subject;
    /** Date of the testing session. */
    private Calendar date;
    /** Subject's session number. */
    private int session;
    /** Custom fields/values associated with this session. */
    private Map<FieldDef, String> customFields = new HashMap<FieldDef, String>();

    // The setter methods are advised by BeanEventAspect, which fires a
    // PropertyChangeEvent for the property after each set.

    /**
     * @return the subject
     */
    public SubjectInfo getSubject() {
        return subject;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject(final SubjectInfo subject) {
        this.subject = subject;
    }

    /**
     * @return the date
     */
    public Calendar getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(final Calendar date) {
        // The Calendar is kept as given, so changing it afterwards changes this session's date
        // without an event.
        this.date = date;
    }

    /**
     * @return the session
     */
    public int getSession() {
        return session;
    }

    /**
     * @param session the session to set
     */
    public void setSession(final int session) {
        this.session = session;
    }

    /**
     * Set the custom fields.
     * @param customFields New custom fields.
     */
    public void setCustomFields(final Map<FieldDef, String> customFields) {
        // Keeps the caller's map itself, so later changes through either reference show here
        // without an event.
        this.customFields = customFields;
    }

    /**
     * @return the custom fields.
     */
    public Map<FieldDef, String> getCustomFields() {
        // Returns the live map; changes to its entries fire no property event.
        return customFields;
    }

    /**
     * Convenience function returning the subject's age at the time of this
     * session's testing.
     * @return the subject's age
     */
    public double getAge() {
        // Needs both subject and date set, and the subject's birth date too; otherwise this
        // throws.
        return getSubject().getAge(getDate());
    }

}
