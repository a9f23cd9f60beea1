/*
 * Network and HTTP helpers: one lists this host's addresses, the other answers conditional
 * requests against a file's modification time.
 */
package jet.server.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerUtil
{
    public static Vector getAllLocalAddresses() throws UnknownHostException
    {
        Vector addrs = new Vector();
        // Resolves the local host name to all of its addresses and skips any duplicates.
        InetAddress[] all = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        for (int i = 0; i < all.length; i++)
            if (!addrs.contains(all[i]))
                addrs.addElement(all[i]);
        // The loopback address is appended when name resolution did not return it, so the returned
        // list always contains it.
        if (!addrs.contains(InetAddress.getLoopbackAddress()))
            addrs.addElement(InetAddress.getLoopbackAddress());
        return addrs;
    }

    public static boolean isFileNotModified(File file, HttpServletRequest req, HttpServletResponse res)
    {
        // HTTP dates carry whole seconds only.
        long modified = file.lastModified() / 1000 * 1000;
        // Last-Modified is set in both outcomes, so the client gets a date to send back later.
        res.setDateHeader("Last-Modified", modified);
        long since = req.getDateHeader("If-Modified-Since");
        // A missing header (-1) or a date older than the file means a full response, while an
        // equal or later date gives 304. Example: a file modified at 10:00:00.700 is rounded down
        // to 10:00:00, so a client that sends that same time back gets 304.
        if (since < 0 || since < modified)
            return false;
        res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return true;
    }
}
