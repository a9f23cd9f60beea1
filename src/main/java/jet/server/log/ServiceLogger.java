/*
 * Appends timestamped lines to error.log, debug.log and access.log under the logs directory of
 * ServerEnv.homePath. Each file is opened in append mode on first use, and its writer stays open
 * in a shared table. Each line holds the date, the level and the text, followed by a stack trace
 * when a throwable is given. log and closeAll are both synchronized on the class, so lines from
 * different threads do not interleave.
 */
package jet.server.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import jet.server.ServerEnv;

/** One line an event in the home's logs/; message ids are written as numbers. */
public class ServiceLogger
{
    /**
     * Maps each file name to its open PrintWriter; log adds entries and only closeAll removes
     * them.
     */
    private static Hashtable logs = new Hashtable();

    public static void logError(int id, int level) { log("error.log", level, id + "", null); }
    public static void logError(Throwable ex) { logError(ex, 1); }
    public static void logError(Throwable ex, int level) { log("error.log", level, ex.toString(), ex); }
    public static void logDebug(int id, String arg, int level) { log("debug.log", level, id + " " + arg, null); }

    public static void logAccessSuccessEvent(String realm, String user, String sessionId, int id, String resource, int level)
    {
        log("access.log", level, id + " " + realm + " " + user + " " + sessionId + " " + resource, null);
    }

    private static synchronized void log(String file, int level, String text, Throwable ex)
    {
        PrintWriter out = (PrintWriter)logs.get(file);
        try
        {
            // homePath is resolved when each file is first used, so a later change of homePath
            // does not move logs that are already open.
            if (out == null)
            {
                File dir = new File(ServerEnv.homePath + "logs");
                dir.mkdirs();
                out = new PrintWriter(new FileWriter(new File(dir, file), true));
                logs.put(file, out);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // If the file cannot be opened, the event is dropped and the next call tries to open
            // it again.
            return;
        }
        out.println(new Date() + " " + level + " " + text);
        if (ex != null)
            ex.printStackTrace(out);
        // Flushing after every line keeps the file current even though the writer stays open.
        out.flush();
    }

    public static synchronized void closeAll()
    {
        for (Enumeration e = logs.elements(); e.hasMoreElements();)
            ((PrintWriter)e.nextElement()).close();
        // After clearing, the next log call reopens its file in append mode.
        logs.clear();
    }
}
