package data;

/**
 * Definition of a custom field that the user added to subjects
 * (entity <code>SubjectFieldDef</code>) or sessions
 * (entity <code>SessionFieldDef</code>).
 */
public class FieldDef {
    /** Hibernate identifier. */
    @SuppressWarnings("unused")
    private Long fieldid;
    /** Name of the field. */
    private String name;

    /** Private constructor only for use by Hibernate. */
    @SuppressWarnings("unused")
    private FieldDef() { }

    /**
     * Creates a new field definition.
     * @param name Name of the field.
     */
    public FieldDef(final String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Fields are the same when their names are: each kind keeps its names
     * unique, and maps keyed by a field outlive their database session.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {
        // Needs a non-null name; a null name throws here and in hashCode. The field id is ignored,
        // so unsaved and saved copies match.
        return o instanceof FieldDef && name.equals(((FieldDef) o).name);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the name only, consistent with equals.
        return name.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The name is what is shown wherever a field is displayed.
        return name;
    }
}
