package util;

/**
 * The program's version, and its updates from the maker's update server.
 */
public class DownloadUpdate {
    /** Version of this program. */
    private static final String CURRENT_VERSION = "8.0.0";

    /**
     * @return the version of this program
     */
    public static String getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
