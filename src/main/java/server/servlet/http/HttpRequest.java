/*
 * Reads an HTTP request line and headers from a socket at construction and exposes them through
 * the servlet request API. Headers are stored under lower-cased names, with every value kept in
 * arrival order. Parameters are built lazily from the query string and, for URL-encoded form
 * posts, from the body, which consumes it from the same stream that getInputStream reads. A table
 * set by addIncludeParameters overlays them on each lookup until resetParametersDictionary clears
 * it. Dispatchers and real paths come from the handler's server.
 */
package server.servlet.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.Principal;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jet.cs.CSUtil;

/**
 * A request read from its connection. No authentication or session store exists here: user,
 * principal, auth type and session are null.
 */
public class HttpRequest implements HttpServletRequest
{
    /**
     * Its server field supplies request dispatchers and real paths.
     */
    private HttpServerHandlerBase handler;
    private Socket socket;
    /**
     * Buffered socket input shared by header parsing, form-body reading and getInputStream, so
     * whichever reads first consumes the bytes.
     */
    private InputStream in;
    private HttpRequestLine reqLine = new HttpRequestLine();
    /**
     * Maps each lower-cased header name to a Vector of its values in arrival order.
     */
    private Hashtable headers = new Hashtable();
    private Hashtable attributes = new Hashtable();
    /**
     * Null until setServletPath is called, as the admin handler does.
     */
    private String servletPath;
    private String pathInfo;
    /**
     * Used only as getReader's charset; parameters are decoded with CSUtil's charset instead.
     */
    private String encoding;
    /** Name to String[]; null until first asked for. */
    private Hashtable params;
    /**
     * Entries here replace same-named parameters in each table that params() returns.
     */
    private Properties includeParams;

    public HttpRequest(HttpServerHandlerBase handler, Socket socket) throws IOException
    {
        this.handler = handler;
        this.socket = socket;
        in = new BufferedInputStream(socket.getInputStream());
        // The line is read as ISO-8859-1 text and turned back into the same bytes, so each byte
        // value reaches HttpRequestLine unchanged.
        byte[] line = readLine().getBytes("ISO-8859-1");
        reqLine.parse(line, 0, line.length);
        // Headers end at the first empty line. A stream that ends before that makes readLine throw
        // EOFException, which fails the constructor.
        for (String header = readLine(); header.length() > 0; header = readLine())
        {
            int colon = header.indexOf(':');
            // Lines without a colon are skipped.
            if (colon < 0)
                continue;
            // Names are lower-cased so that lookups ignore case; e.g. "Content-Type: text/html" is
            // stored under content-type with the value text/html.
            String key = header.substring(0, colon).trim().toLowerCase();
            // A repeated header adds another value to the same Vector instead of replacing the
            // earlier one.
            if (!headers.containsKey(key))
                headers.put(key, new Vector());
            ((Vector)headers.get(key)).addElement(header.substring(colon + 1).trim());
        }
    }

    private String readLine() throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads up to LF and drops every CR, so both CRLF and a bare LF end a line; the LF itself
        // is not kept.
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            // End of stream before LF throws, even when some bytes of the line were already read.
            if (c < 0)
                throw new EOFException();
            if (c != '\r')
                line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    public HttpServerHandlerBase getHandler() { return handler; }
    public HttpRequestLine getReqLine() { return reqLine; }
    public MessageBytes getRequestPath() { return reqLine.getUri(); }
    public String getServletPath() { return servletPath; }
    public void setServletPath(String path) { servletPath = path; }
    public String getPathInfo() { return pathInfo; }
    public void setPathInfo(String path) { pathInfo = path; }

    /**
     * Synchronized together with refreshtoGetCurReqParameters, so two first calls cannot both read
     * the body.
     */
    private synchronized Hashtable params()
    {
        // Built only while params is null; after that the stored table is reused, so the body is
        // read at most once.
        if (params == null)
        {
            refreshtoGetCurReqParameters();
            String type = getContentType();
            // Only a positive Content-Length with a form content type makes it read the body; a
            // missing header gives -1 and skips it. A non-numeric Content-Length throws
            // NumberFormatException out of this method.
            if (getContentLength() > 0 && type != null && type.startsWith("application/x-www-form-urlencoded"))
                try
                {
                    byte[] body = new byte[getContentLength()];
                    // readFully blocks until exactly that many bytes arrive. A short body throws
                    // EOFException, which the catch swallows, leaving whatever parameters were
                    // already added.
                    new DataInputStream(in).readFully(body);
                    // Body pairs are added after the query pairs, so a name that appears in both
                    // keeps the body value.
                    addParameters(CSUtil.parseQuery(new String(body, "ISO-8859-1")));
                }
                catch (IOException ignore)
                {
                }
        }
        // The copy keeps the include overlay out of the stored table; changing the returned table
        // leaves the stored one as it was.
        Hashtable all = new Hashtable(params);
        if (includeParams != null)
            all.putAll(includeParams);
        return all;
    }

    private void addParameters(Properties query)
    {
        for (Enumeration e = query.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            // Each name gets a one-element array, because parseQuery has already kept only the
            // last value of a repeated name.
            params.put(key, new String[] { query.getProperty(key) });
        }
    }

    public synchronized void refreshtoGetCurReqParameters()
    {
        // Resets the table to the query string alone and drops any body values. The body is not
        // read again afterwards, because params is no longer null.
        params = new Hashtable();
        addParameters(CSUtil.parseQuery(getQueryString()));
    }

    /**
     * The given table is kept as is; it is not copied.
     */
    public void addIncludeParameters(Properties query) { includeParams = query; }
    public void resetParametersDictionary() { includeParams = null; }

    public String getParameter(String key)
    {
        String[] values = getParameterValues(key);
        // Returns the first value, or null when the name is absent.
        return values == null ? null : values[0];
    }

    public String[] getParameterValues(String key) { return (String[])params().get(key); }
    public Enumeration getParameterNames() { return params().keys(); }
    public Map getParameterMap() { return params(); }

    public String getHeader(String key)
    {
        // The name is lower-cased to match how the constructor stored it; the first value of a
        // repeated header is returned.
        Vector values = (Vector)headers.get(key.toLowerCase());
        return values == null ? null : (String)values.elementAt(0);
    }

    public Enumeration getHeaders(String key)
    {
        Vector values = (Vector)headers.get(key.toLowerCase());
        // An absent header gives an empty enumeration rather than null.
        return (values == null ? new Vector() : values).elements();
    }

    /**
     * Names come back lower-cased.
     */
    public Enumeration getHeaderNames() { return headers.keys(); }

    public int getIntHeader(String key)
    {
        String value = getHeader(key);
        // A missing header gives -1; a non-numeric value throws NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }

    public long getDateHeader(String key)
    {
        String value = getHeader(key);
        try
        {
            // Parses only the "EEE, dd MMM yyyy HH:mm:ss GMT" form in US English that HttpResponse
            // writes. Any other form throws IllegalArgumentException carrying the raw value.
            return value == null ? -1 : HttpResponse.dateFormat().parse(value).getTime();
        }
        catch (ParseException ex)
        {
            throw new IllegalArgumentException(value);
        }
    }

    public String getMethod() { return reqLine.getMethod().toString(); }
    public String getProtocol() { return reqLine.getProtocol().toString(); }
    public String getRequestURI() { return reqLine.getUri().toString(); }
    /**
     * Null when the request line has no '?'; a '?' with nothing after it gives an empty string.
     */
    public String getQueryString() { return reqLine.getQuery() == null ? null : reqLine.getQuery().toString(); }
    public StringBuffer getRequestURL() { return new StringBuffer(getScheme() + "://" + getServerName() + ":" + getServerPort() + getRequestURI()); }
    public String getContextPath() { return ""; }
    /**
     * Maps pathInfo under the server's HTML root through getRealPath.
     */
    public String getPathTranslated() { return pathInfo == null ? null : getRealPath(pathInfo); }
    public String getScheme() { return socket instanceof SSLSocket ? "https" : "http"; }
    public boolean isSecure() { return socket instanceof SSLSocket; }
    /**
     * The port the connection arrived on, not the port named in the Host header.
     */
    public int getServerPort() { return socket.getLocalPort(); }
    public String getRemoteAddr() { return socket.getInetAddress().getHostAddress(); }
    /**
     * getHostName may perform a reverse name lookup.
     */
    public String getRemoteHost() { return socket.getInetAddress().getHostName(); }

    public String getServerName()
    {
        String host = getHeader("Host");
        if (host == null)
            return socket.getLocalAddress().getHostName();
        // Removes a port, e.g. "h:8888" gives "h". Without a Host header, the host name of the
        // local socket address is used.
        return host.indexOf(':') < 0 ? host : host.substring(0, host.indexOf(':'));
    }

    public String getCharacterEncoding() { return encoding; }
    public void setCharacterEncoding(String enc) { encoding = enc; }
    /**
     * Returns -1 when the header is absent, through getIntHeader.
     */
    public int getContentLength() { return getIntHeader("Content-Length"); }
    public String getContentType() { return getHeader("Content-Type"); }

    public ServletInputStream getInputStream()
    {
        return new ServletInputStream()
        {
            // Reads straight from the shared buffered stream, so bytes already taken by form
            // parameter parsing are gone.
            public int read() throws IOException { return in.read(); }
        };
    }

    public BufferedReader getReader() throws IOException
    {
        // Uses the charset given to setCharacterEncoding, or ISO-8859-1 when none was set.
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
    }

    public Object getAttribute(String key) { return attributes.get(key); }
    public Enumeration getAttributeNames() { return attributes.keys(); }
    public void setAttribute(String key, Object value) { attributes.put(key, value); }
    public void removeAttribute(String key) { attributes.remove(key); }
    /**
     * Always the JVM default locale; the request headers are not consulted.
     */
    public Locale getLocale() { return Locale.getDefault(); }

    public Enumeration getLocales() { return Collections.enumeration(Collections.singleton(getLocale())); }

    /**
     * Dispatching and path mapping are delegated to the server that owns the handler.
     */
    public RequestDispatcher getRequestDispatcher(String path) { return handler.server.getRequestDispatcher(path); }
    public String getRealPath(String path) { return handler.server.getRealPath(path); }

    public String getAuthType() { return null; }
    public Cookie[] getCookies() { return null; }
    public String getRemoteUser() { return null; }
    public boolean isUserInRole(String role) { return false; }
    public Principal getUserPrincipal() { return null; }
    public String getRequestedSessionId() { return null; }
    public HttpSession getSession(boolean create) { return null; }
    public HttpSession getSession() { return null; }
    public boolean isRequestedSessionIdValid() { return false; }
    public boolean isRequestedSessionIdFromCookie() { return false; }
    public boolean isRequestedSessionIdFromURL() { return false; }
    public boolean isRequestedSessionIdFromUrl() { return false; }
}
