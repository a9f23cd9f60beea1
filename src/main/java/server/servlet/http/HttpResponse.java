/*
 * Body bytes from getWriter or getOutputStream pass through the inner stream, which commits the
 * head before its first write, into a BufferedOutputStream around the socket. finish() flushes the
 * writer and then that stream; otherwise bytes reach the socket only on an explicit flush or when
 * the buffer fills. Status and header changes made after commit stay in memory and are never sent.
 * Date headers use a GMT formatter that HttpRequest also uses for parsing.
 */
package server.servlet.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the status and headers until the first body byte, flushBuffer() or finish() sends them.
 * Every response closes its connection.
 */
public class HttpResponse implements HttpServletResponse
{
    /** The writer's charset when the content type names none; ISO-8859-1 when null. */
    public static String outputEncoding;

    /**
     * The buffered wrapper around the socket stream; only the inner out stream writes to it.
     */
    private OutputStream socketOut;
    /**
     * Sent as a number with an empty reason phrase.
     */
    private int status = SC_OK;
    /** String[] { name, value } in the order set. */
    private Vector headers = new Vector();
    /**
     * Set once the head has been written; reset() refuses to run after that.
     */
    private boolean committed;
    private boolean finished;
    /**
     * Created on the first getWriter call with the charset in effect at that moment; later content
     * type changes do not affect it.
     */
    private PrintWriter writer;
    private Locale locale = Locale.getDefault();

    private ServletOutputStream out = new ServletOutputStream()
    {
        public void write(int b) throws IOException
        {
            // Every write path commits first, so the head always goes out before any body byte.
            commit();
            socketOut.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            commit();
            socketOut.write(b, off, len);
        }

        public void flush() throws IOException
        {
            commit();
            socketOut.flush();
        }

        public void close() throws IOException
        {
            // Closing only flushes; the socket itself stays open.
            flush();
        }
    };

    public HttpResponse(OutputStream socketOut)
    {
        this.socketOut = new BufferedOutputStream(socketOut);
    }

    static DateFormat dateFormat()
    {
        // SimpleDateFormat keeps mutable state, so each call builds its own formatter. A time of 0
        // formats as "Thu, 01 Jan 1970 00:00:00 GMT".
        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private void commit() throws IOException
    {
        if (committed)
            return;
        // The flag is set before the head is written, so a failure while writing it is not
        // retried.
        committed = true;
        // The reason phrase is left empty; e.g. status 404 gives "HTTP/1.1 404 " followed by CRLF.
        StringBuffer head = new StringBuffer("HTTP/1.1 " + status + " \r\n");
        for (int i = 0; i < headers.size(); i++)
        {
            String[] header = (String[])headers.elementAt(i);
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        // Connection: close is always appended, even when a Connection header was set, so the
        // client reads the body until the stream ends.
        head.append("Connection: close\r\n\r\n");
        socketOut.write(head.toString().getBytes("ISO-8859-1"));
    }

    /** Sends what is held, once; a second call does nothing. */
    public void finish() throws IOException
    {
        if (finished)
            return;
        finished = true;
        // The writer is flushed first so its encoded characters reach out before out flushes to
        // the socket.
        if (writer != null)
            writer.flush();
        // Flushing out also commits, so a response with no body still sends its head.
        out.flush();
    }

    private String getHeader(String name)
    {
        for (int i = 0; i < headers.size(); i++)
        {
            String[] header = (String[])headers.elementAt(i);
            // The comparison ignores case, and the first match is returned.
            if (header[0].equalsIgnoreCase(name))
                return header[1];
        }
        return null;
    }

    private void removeHeader(String name)
    {
        // Walks backward so that removing an element does not skip the one after it.
        for (int i = headers.size() - 1; i >= 0; i--)
            if (((String[])headers.elementAt(i))[0].equalsIgnoreCase(name))
                headers.removeElementAt(i);
    }

    public void setHeader(String name, String value)
    {
        // setHeader replaces every earlier value of the name, while addHeader keeps them.
        removeHeader(name);
        addHeader(name, value);
    }

    public void addHeader(String name, String value) { headers.addElement(new String[] { name, value }); }
    public boolean containsHeader(String name) { return getHeader(name) != null; }
    public void setIntHeader(String name, int value) { setHeader(name, String.valueOf(value)); }
    public void addIntHeader(String name, int value) { addHeader(name, String.valueOf(value)); }
    public void setDateHeader(String name, long date) { setHeader(name, dateFormat().format(new Date(date))); }
    public void addDateHeader(String name, long date) { addHeader(name, dateFormat().format(new Date(date))); }
    public void setContentLength(int len) { setIntHeader("Content-Length", len); }
    public void setContentType(String type) { setHeader("Content-Type", type); }
    /**
     * Only name=value is sent; the cookie's path, domain, age and other attributes are not
     * written.
     */
    public void addCookie(Cookie cookie) { addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue()); }
    public void setStatus(int code) { status = code; }
    /**
     * The message is ignored; the status line never carries a reason phrase.
     */
    public void setStatus(int code, String msg) { status = code; }
    /**
     * URLs are returned unchanged, since requests here have no sessions.
     */
    public String encodeURL(String url) { return url; }
    public String encodeRedirectURL(String url) { return url; }
    public String encodeUrl(String url) { return url; }
    public String encodeRedirectUrl(String url) { return url; }

    public void sendError(int code, String msg) throws IOException
    {
        status = code;
        // A Content-Length set earlier is removed so that it cannot contradict the error page.
        removeHeader("Content-Length");
        setContentType("text/html");
        // Printing commits the head if it has not been sent yet. If it has, the page is appended
        // after whatever was already written.
        out.print("<html><body><h1>" + code + "</h1>" + msg + "</body></html>");
    }

    public void sendError(int code) throws IOException { sendError(code, ""); }

    public void sendRedirect(String location)
    {
        // Sets status 302 and the Location header; writing and flushing are left to the caller.
        status = SC_MOVED_TEMPORARILY;
        setHeader("Location", location);
    }

    public String getCharacterEncoding()
    {
        String type = getHeader("Content-Type");
        // Example: "text/html; charset=UTF-8" gives "UTF-8"; everything after "charset=" up to the
        // end of the value is taken.
        int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        if (i >= 0)
            return type.substring(i + 8).trim();
        // Used when the content type names no charset.
        return outputEncoding == null ? "ISO-8859-1" : outputEncoding;
    }

    public ServletOutputStream getOutputStream() { return out; }

    public PrintWriter getWriter() throws IOException
    {
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(out, getCharacterEncoding()));
        return writer;
    }

    public void flushBuffer() throws IOException { out.flush(); }
    public boolean isCommitted() { return committed; }
    /**
     * Buffer sizing is ignored; the reported 8 KB equals the default buffer size of
     * BufferedOutputStream.
     */
    public void setBufferSize(int size) { }
    public int getBufferSize() { return 8 * 1024; }
    /**
     * Does nothing, so body bytes already written are not discarded.
     */
    public void resetBuffer() { }
    public void setLocale(Locale loc) { locale = loc; }
    public Locale getLocale() { return locale; }

    public void reset()
    {
        // A head already written cannot be taken back; before commit, status and headers return to
        // their starting state.
        if (committed)
            throw new IllegalStateException();
        status = SC_OK;
        headers.clear();
    }
}
