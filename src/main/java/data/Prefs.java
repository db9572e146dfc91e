package data;

import java.util.EnumSet;
import java.util.prefs.Preferences;

import reports.AnalysisXMLReader;

/**
 * The user's preferences, kept between runs with
 * {@link java.util.prefs.Preferences}.
 */
@Bound
public final class Prefs extends BeanEventAspect.BoundBean {

    /**
     * What the subject list shows of each subject.
     */
    public enum SubjectShow {
        /** Names only. */
        NAME("Name"),
        /** Subject IDs only. */
        ID("ID"),
        /** Names and IDs. */
        NAME_ID("Name and ID");

        /** Text shown to the user. */
        private final String label;

        /**
         * @param label Text shown to the user.
         */
        private SubjectShow(final String label) {
            this.label = label;
        }

        /**
         * @return whether names are shown
         */
        public boolean isShowName() {
            // NAME and NAME_ID both show names.
            return this != ID;
        }

        /**
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            // The label is what lists and combo boxes display.
            return label;
        }
    }

    /** The single instance. */
    private static final Prefs prefs = new Prefs();
    /** Where the preferences are kept. */
    private final Preferences node = Preferences.userNodeForPackage(Prefs.class);

    /** Only one instance. */
    private Prefs() { }

    /**
     * @return the user's preferences
     */
    public static Prefs getPrefs() {
        return prefs;
    }

    // The setter methods are advised by BeanEventAspect, which fires a
    // PropertyChangeEvent for the property after each set.

    /**
     * @return whether to check for updates at start-up
     */
    public boolean isAutomaticUpdate() {
        // Each getter returns its default while the key has never been saved.
        return node.getBoolean("automaticUpdate", true);
    }

    /**
     * @param automaticUpdate whether to check for updates at start-up
     */
    public void setAutomaticUpdate(final boolean automaticUpdate) {
        node.putBoolean("automaticUpdate", automaticUpdate);
    }

    /**
     * @return whether subject IDs must be unique
     */
    public boolean isUniqueIDs() {
        return node.getBoolean("uniqueIDs", false);
    }

    /**
     * @param uniqueIDs whether subject IDs must be unique
     */
    public void setUniqueIDs(final boolean uniqueIDs) {
        node.putBoolean("uniqueIDs", uniqueIDs);
    }

    /**
     * @return the inter-stimulus interval of new tests, in milliseconds
     */
    public int getISI() {
        return node.getInt("ISI", 2000);
    }

    /**
     * @param isi the inter-stimulus interval of new tests, in milliseconds
     */
    public void setISI(final int isi) {
        // The aspect fires this as property "ISI", since its first two letters are capitals.
        node.putInt("ISI", isi);
    }

    /**
     * @return the stimulus on time of new tests, in milliseconds
     */
    public int getOnTime() {
        return node.getInt("onTime", 200);
    }

    /**
     * @param onTime the stimulus on time of new tests, in milliseconds
     */
    public void setOnTime(final int onTime) {
        node.putInt("onTime", onTime);
    }

    /**
     * @return the stimulus off time of new tests, in milliseconds
     */
    public int getOffTime() {
        return node.getInt("offTime", 300);
    }

    /**
     * @param offTime the stimulus off time of new tests, in milliseconds
     */
    public void setOffTime(final int offTime) {
        node.putInt("offTime", offTime);
    }

    /**
     * @return the time, in milliseconds, before which a response is anticipatory
     */
    public int getAnticipatoryTime() {
        return node.getInt("anticipatoryTime", 150);
    }

    /**
     * @param anticipatoryTime the time, in milliseconds, before which a
     *            response is anticipatory
     */
    public void setAnticipatoryTime(final int anticipatoryTime) {
        node.putInt("anticipatoryTime", anticipatoryTime);
    }

    /**
     * @return what the subject list shows
     */
    public SubjectShow getSubjectUI() {
        // Stored as the constant's name; a stored text that names no constant makes valueOf throw.
        return SubjectShow.valueOf(node.get("subjectUI", SubjectShow.NAME_ID.name()));
    }

    /**
     * @param subjectUI what the subject list shows
     */
    public void setSubjectUI(final SubjectShow subjectUI) {
        node.put("subjectUI", subjectUI.name());
    }

    /**
     * @return the pages that reports show
     */
    public EnumSet<AnalysisXMLReader.Page> getPages() {
        final String saved = node.get("pages", null);
        // Only a never-saved value gives the defaults. A saved empty set reads back as no pages,
        // because the empty piece from split is skipped.
        if (saved == null) // the pages AnalysisXMLReader shows by default
            return EnumSet.of(AnalysisXMLReader.Page.INTRO, AnalysisXMLReader.Page.INTERP,
                    AnalysisXMLReader.Page.PATTERNS, AnalysisXMLReader.Page.NORMS,
                    AnalysisXMLReader.Page.ADHD, AnalysisXMLReader.Page.TABLES);
        final EnumSet<AnalysisXMLReader.Page> pages = EnumSet.noneOf(AnalysisXMLReader.Page.class);
        for (String page : saved.split(","))
            if (page.length() > 0)
                pages.add(AnalysisXMLReader.Page.valueOf(page));
        return pages;
    }

    /**
     * @param pages the pages that reports show
     */
    public void setPages(final EnumSet<AnalysisXMLReader.Page> pages) {
        final StringBuilder b = new StringBuilder();
        // Leaves a trailing comma, e.g. "INTRO,NORMS,"; split drops the empty piece after it.
        for (AnalysisXMLReader.Page page : pages)
            b.append(page.name()).append(',');
        node.put("pages", b.toString());
    }
}
