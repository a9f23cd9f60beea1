/*
 * Runs as a worker loop that takes accepted sockets from the server one at a time, wraps each in a
 * request and a response, and passes them to the subclass's service method. A failure is logged
 * and, if nothing has been sent yet, becomes a 500 answer. The response is then finished and the
 * socket closed. The two helpers decode a request path and normalise it.
 */
package server.servlet.http;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;

import jet.cs.CSUtil;
import jet.server.log.ServiceLogger;

public abstract class HttpServerHandlerBase implements Runnable
{
    protected HttpServerBase server;

    protected HttpServerHandlerBase(HttpServerBase server)
    {
        this.server = server;
    }

    protected abstract void service(HttpRequest req, HttpResponse res) throws ServletException, IOException;

    public void run()
    {
        for (Socket socket = server.nextSocket(); socket != null; socket = server.nextSocket())
        {
            HttpResponse res = null;
            try
            {
                res = new HttpResponse(socket.getOutputStream());
                service(new HttpRequest(this, socket), res);
            }
            catch (Throwable ex)
            {
                ServiceLogger.logError(ex);
                try
                {
                    // A committed response has already sent its status line, so a 500 can only
                    // replace an answer that has not started.
                    if (res != null && !res.isCommitted())
                        res.sendError(500, "");
                }
                catch (IOException ignore)
                {
                }
            }
            try
            {
                // res stays null only when the socket's output stream could not be opened; the
                // socket is still closed.
                if (res != null)
                    res.finish();
                socket.close();
            }
            catch (IOException ignore)
            {
            }
        }
        // The loop ends once nextSocket returns null; the handler then takes itself off the
        // server's handler list.
        server.handlerThreads.removeElement(this);
    }

    protected String parsePath(MessageBytes path, HttpRequest req)
    {
        // '+' stands for itself in a path.
        return CSUtil.decode(path.toString().replace("+", "%2B"));
    }

    /** The path with "." and ".." resolved; null when it is empty, relative or climbs above the root. */
    protected String getValidPath(String path)
    {
        if (path == null || !path.startsWith("/"))
            return null;
        // For example, /a/./b/../c/ keeps a and then c, and because it ends in a slash it gives
        // /a/c/. / gives /, and /a/../.. gives null.
        Vector segments = new Vector();
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens())
        {
            String segment = st.nextToken();
            if (segment.equals(".."))
            {
                if (segments.isEmpty())
                    return null;
                segments.removeElementAt(segments.size() - 1);
            }
            else if (!segment.equals("."))
                segments.addElement(segment);
        }
        StringBuffer valid = new StringBuffer();
        for (int i = 0; i < segments.size(); i++)
            valid.append('/').append(segments.elementAt(i));
        if (valid.length() == 0 || path.endsWith("/"))
            valid.append('/');
        return valid.toString();
    }
}
