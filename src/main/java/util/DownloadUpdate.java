package util;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

/**
 * The program's version, and its updates from the maker's update server.
 * The server's base address is in the system property <code>tova.server</code>
 * (default <code>http://localhost</code>); its file <code>update/version.txt</code>
 * names the available version on its first line and the installer's file
 * name, in the same folder, on its second.
 */
public class DownloadUpdate {
    /** Version of this program. */
    private static final String CURRENT_VERSION = "8.0.0";
    /** The available version. */
    private final String availableVersion;
    /** The installer's file name. */
    private final String installer;
    /** The window that asked, for messages. */
    private final Component parent;

    /**
     * @param availableVersion The available version.
     * @param installer The installer's file name.
     * @param parent The window that asked.
     */
    private DownloadUpdate(final String availableVersion, final String installer, final Component parent) {
        this.availableVersion = availableVersion;
        this.installer = installer;
        this.parent = parent;
    }

    /**
     * @return the version of this program
     */
    public static String getCurrentVersion() {
        return CURRENT_VERSION;
    }

    /**
     * @return the base address of the maker's servers
     */
    public static String getServer() {
        return System.getProperty("tova.server", "http://localhost");
    }

    /**
     * Asks the update server for the available version.
     * @param parent The window that asks, for later messages.
     * @return the update, or null when this program is up to date
     * @throws IOException when the server cannot be reached or answers nonsense
     */
    public static DownloadUpdate check(final Component parent) throws IOException {
        final URLConnection conn = new URL(getServer() + "/update/version.txt").openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        try {
            final String version = in.readLine();
            final String installer = in.readLine();
            if (version == null || !version.trim().matches("[0-9]+(\\.[0-9]+)*"))
                throw new IOException("The update server gave no version: " + version);
            if (compare(version.trim(), CURRENT_VERSION) <= 0)
                return null;
            return new DownloadUpdate(version.trim(), installer == null || installer.trim().length() == 0
                    ? "TOVA-" + version.trim() + ".zip" : installer.trim(), parent);
        } finally {
            in.close();
        }
    }

    /**
     * @param a A version, numbers separated by dots.
     * @param b Another one.
     * @return negative, zero or positive as a is older than, the same as or newer than b
     */
    static int compare(final String a, final String b) {
        final String[] x = a.split("\\.");
        final String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            final int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /**
     * @return the version that the server offers
     */
    public String getAvailableVersion() {
        return availableVersion;
    }

    /**
     * Saves the installer in the user's Downloads folder (or home folder) and
     * tells the user where it is.
     * @return the saved installer
     * @throws IOException when it cannot be downloaded
     */
    public File download() throws IOException {
        File dir = new File(System.getProperty("user.home"), "Downloads");
        if (!dir.isDirectory())
            dir = new File(System.getProperty("user.home"));
        final File file = new File(dir, new File(installer).getName());
        final URLConnection conn = new URL(getServer() + "/update/" + installer).openConnection();
        conn.setConnectTimeout(5000);
        final InputStream in = conn.getInputStream();
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        final String msg = "Version " + availableVersion + " has been downloaded to " + file
                + ". Close the T.O.V.A. program and run it to install the update.";
        if (java.awt.GraphicsEnvironment.isHeadless())
            System.out.println(msg);
        else
            JOptionPane.showMessageDialog(parent, msg, "Update downloaded", JOptionPane.INFORMATION_MESSAGE);
        return file;
    }
}
