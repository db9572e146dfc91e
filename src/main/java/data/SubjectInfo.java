package data;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A person who takes tests: number, group, name, birth date, gender and the
 * user's custom fields.  One instance corresponds to each row in the
 * <code>subjects</code> database table.
 */
@Bound
public class SubjectInfo extends BeanEventAspect.BoundBean {
    /** Milliseconds in an average year. */
    private static final double YEAR = 365.2425 * 24 * 60 * 60 * 1000;
    /** Hibernate identifier. */
    private Long subjectid;
    /** Subject number, the user's ID for the subject. */
    private Integer subject;
    /** Group number, or a negative number for none. */
    private int group;
    /** Last name. */
    private String lastName;
    /** First name. */
    private String firstName;
    /** Middle name. */
    private String middleName;
    /** Date of birth. */
    private Calendar birthDate;
    /** Whether the subject is male. */
    private boolean male;
    /** Custom fields/values associated with this subject. */
    private Map<FieldDef, String> customFields = new HashMap<FieldDef, String>();

    // The setter methods are advised by BeanEventAspect, which fires a
    // PropertyChangeEvent for the property after each set.

    /**
     * @return the database identifier, null until the subject is saved
     */
    public Long getId() {
        return subjectid;
    }

    /**
     * @return the subject number
     */
    public Integer getSubject() {
        return subject;
    }

    /**
     * @param subject the subject number to set
     */
    public void setSubject(final Integer subject) {
        this.subject = subject;
    }

    /**
     * @return the group
     */
    public int getGroup() {
        return group;
    }

    /**
     * @param group the group to set
     */
    public void setGroup(final int group) {
        this.group = group;
    }

    /**
     * @return the last name
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName the last name to set
     */
    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the first name
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName the first name to set
     */
    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return the middle name
     */
    public String getMiddleName() {
        return middleName;
    }

    /**
     * @param middleName the middle name to set
     */
    public void setMiddleName(final String middleName) {
        this.middleName = middleName;
    }

    /**
     * @return the full name, as "Last, First Middle"
     */
    public String getName() {
        // Null or empty parts are left out: last "A", first "B", no middle gives "A, B".
        final StringBuilder b = new StringBuilder(lastName == null ? "" : lastName);
        if (firstName != null && firstName.length() > 0)
            b.append(", ").append(firstName);
        if (middleName != null && middleName.length() > 0)
            b.append(' ').append(middleName);
        return b.toString();
    }

    /**
     * Sets the last, first and middle names from a full name.
     * @param name the full name, as "Last, First Middle"
     */
    public void setName(final String name) {
        // Each of the three setters fires its own event, so listeners see three changes. A null
        // name clears all three parts.
        final String full = name == null ? "" : name.trim();
        final int comma = full.indexOf(',');
        // Without a comma the whole text becomes the last name.
        if (comma < 0) {
            setLastName(full);
            setFirstName("");
            setMiddleName("");
            return;
        }
        setLastName(full.substring(0, comma).trim());
        // Limit 2 keeps everything after the first name as the middle: "A, B C D" gives first "B",
        // middle "C D".
        final String[] given = full.substring(comma + 1).trim().split("\\s+", 2);
        setFirstName(given[0]);
        setMiddleName(given.length > 1 ? given[1] : "");
    }

    /**
     * @return the birth date
     */
    public Calendar getBirthDate() {
        return birthDate;
    }

    /**
     * @param birthDate the birth date to set
     */
    public void setBirthDate(final Calendar birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * @return whether the subject is male
     */
    public boolean isMale() {
        return male;
    }

    /**
     * @param male whether the subject is male
     */
    public void setMale(final boolean male) {
        this.male = male;
    }

    /**
     * @return the custom fields
     */
    public Map<FieldDef, String> getCustomFields() {
        return customFields;
    }

    /**
     * @param customFields the custom fields to set
     */
    public void setCustomFields(final Map<FieldDef, String> customFields) {
        this.customFields = customFields;
    }

    /**
     * @return the subject's age now, in years
     */
    public double getAge() {
        return getAge(Calendar.getInstance());
    }

    /**
     * @param date the day at which to count the age
     * @return the subject's age on that day, in years
     */
    public double getAge(final Calendar date) {
        // Average-year division: the difference between two dates ten calendar years apart, over
        // 31,556,952,000 ms, gives about 10.0. Throws if no birth date is set.
        return (date.getTimeInMillis() - getBirthDate().getTimeInMillis()) / YEAR;
    }

    /**
     * @param age an age in years
     * @return the age in whole years and months
     */
    public static String ageString(final double age) {
        // Both parts are truncated: 7.5 gives 7 years and (int) 90 % 12 = 6 months.
        return (int) age + " years, " + (int) (age * 12) % 12 + " months";
    }

    /**
     * Saved subjects are the same when their identifiers are, whichever
     * database session loaded them.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {
        // Unsaved subjects are equal only to themselves; saved ones by identifier.
        if (subjectid == null || !(o instanceof SubjectInfo))
            return this == o;
        return subjectid.equals(((SubjectInfo) o).subjectid);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Saving sets subjectid and so changes this hash; a subject put in a hash set or used as a
        // map key before saving will not be found there afterwards.
        return subjectid == null ? System.identityHashCode(this) : subjectid.hashCode();
    }
}
