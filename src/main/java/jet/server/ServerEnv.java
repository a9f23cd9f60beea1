/*
 * Holds process-wide server settings: the home directory taken from the reporthome system
 * property, the public_html root beneath it, and the table read from bin/server.properties there.
 * check() and recheck() both re-read that file and pass its URL encoding to CSUtil. Until one of
 * them has run, the getters read an empty table and return their defaults.
 */
package jet.server;

import java.io.File;
import java.io.IOException;

import jet.cs.CSUtil;
import jet.cs.ExProperties;
import jet.server.util.MimeTypeTable;
import jet.server.util.SortExProperties;

public class ServerEnv
{
    public static final String ID_SERVER = "jet.server.HttpServer";
    public static final String ID_ADMINSERVER = "jet.server.HttpAdminServer";

    /**
     * A relative default until recheck() replaces it with the home; ServiceLogger builds its log
     * directory from this value.
     */
    public static String homePath = "." + File.separator;
    public static String htmlPath;
    private static ExProperties props = new ExProperties();
    private static MimeTypeTable mimeTypeTable = new MimeTypeTable();

    /** Read before check(), so it takes the home from reporthome itself. */
    public static String getServPropName() { return home() + "bin" + File.separator + "server.properties"; }

    private static String home()
    {
        String home = System.getProperty("reporthome", ".");
        // Adds a trailing separator so callers can append names directly, e.g. reporthome=/opt/r
        // gives /opt/r/ on a system whose separator is '/'.
        return home.endsWith(File.separator) ? home : home + File.separator;
    }

    public static void check()
    {
        recheck();
    }

    public static void recheck()
    {
        homePath = home();
        htmlPath = homePath + "public_html";
        SortExProperties p = new SortExProperties();
        // A missing or unreadable file leaves an empty table, so every typed getter falls back to
        // its default.
        try
        {
            p.load(getServPropName());
        }
        catch (IOException noFile)
        {
        }
        // The new table is swapped in only after loading finishes, rather than being filled in
        // place.
        props = p;
        CSUtil.setUrlEncoding(props.getProperty("httpserver.url.encoding"));
    }

    public static ExProperties getServerProps() { return props; }
    public static MimeTypeTable getMimeTypeTable() { return mimeTypeTable; }
    /**
     * Returns 30000 when the key is missing or is not an integer.
     */
    public static int getShutdownTimeout() { return props.getProperty("httpserver.shutdown.timeout", 30000); }
    public static boolean isUseOldForwardMethod() { return props.getProperty("httpserver.old.forward", false); }
    public static String getOutputEncoding() { return props.getProperty("httpserver.output.encoding"); }
    public static String getActiveRealm() { return props.getProperty("httpserver.realm"); }
    /**
     * The only instance method here, which is why HttpServerBase.getServerEnv creates a ServerEnv
     * object.
     */
    public String getJspPath() { return props.getProperty("web.jsp_path", "/jinfonet/"); }

    public static boolean isVirtualLicence() { return LicenceChecker.isVirtual(); }
    public static String checkExpired() { return LicenceChecker.checkExpired(); }
}
