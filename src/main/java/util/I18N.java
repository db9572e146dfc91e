package util;

/**
 * Translation of the program's texts.  No translations ship, so each text
 * is its own translation.
 */
public final class I18N {
    /** No instances. */
    private I18N() { }

    /**
     * @param text A text shown to the user.
     * @return its translation
     */
    public static String __(final String text) {
        return text;
    }
}
