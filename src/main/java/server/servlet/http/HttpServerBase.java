/*
 * Shared core of the HTTP servers, which also serves as their ServletContext. start() runs
 * initLoader, opens a ServiceHandler listener for each host address and port, and then starts
 * maxHandlers handlers through the subclass. addSocket queues accepted sockets, and nextSocket
 * hands them out one at a time to waiting handler threads. shutdown() sets the stop flag, closes
 * the listeners' server sockets, wakes the waiting threads, waits up to shutdownTimeout while the
 * listener list is not empty, and then destroys every cached servlet. Servlets are created on
 * first lookup from the servlet.<name>.code property through the loader.
 */
package server.servlet.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jet.cs.ExProperties;
import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;
import jet.server.util.MimeTypeTable;
import jet.server.util.SortExProperties;

import server.servlet.ServletLoader;

public abstract class HttpServerBase implements ServletContext
{
    protected int port = 8888;
    protected int adminport = 8889;
    /**
     * When this equals the service port, start() opens no second, secure listener.
     */
    protected int securePort = 8888;
    protected int backlog = 50;
    /**
     * Passed to each ServiceHandler together with backlog.
     */
    protected int timeout = 30000;
    /**
     * The number of handlers start() creates; 0 unless set.
     */
    protected int maxHandlers;
    /**
     * The limit on queued sockets that are not yet taken. At the default of 0, addSocket closes
     * every socket it is given.
     */
    protected int maxConnections;
    protected String name = "HttpServer";
    protected String hostName;
    protected boolean useAllHosts;
    /**
     * start() opens listeners on each of these, so the array must be set before start() runs.
     */
    protected InetAddress[] hostAddrs;
    protected String servPropName;
    protected ExProperties serverProps;
    protected String servletPropFile;
    protected MimeTypeTable mimeTypeTable;
    protected int shutdownTimeout;
    protected String htmlPath;
    /**
     * Names from servlets.startup, filled by loadServletProps.
     */
    protected String[] autoStartedServlets;
    /**
     * Used by getServletEx to load servlet classes; initLoader here does not set it.
     */
    protected ServletLoader loader;
    protected ThreadGroup handlers;
    /**
     * Handlers added by startHandler, as the admin server does.
     */
    protected Vector handlerThreads = new Vector();
    /**
     * Listeners added by start(); shutdown closes their server sockets and waits while this list
     * is not empty.
     */
    protected Vector serviceHandlers = new Vector();
    /**
     * Volatile so that a stop set by shutdown is seen by the other threads that read the flag.
     */
    protected volatile boolean stopRequested;

    /**
     * The queue of accepted sockets, which is also the monitor that nextSocket waits on.
     */
    private Vector sockets = new Vector();
    private Properties servletProps = new Properties();
    private Properties appInitParameters = new Properties();
    /**
     * Maps a servlet name to its initialized instance; getServletEx fills it lazily and shutdown
     * empties it.
     */
    private Hashtable servlets = new Hashtable();
    private Hashtable attributes = new Hashtable();

    public HttpServerBase(ExProperties props)
    {
        serverProps = props;
        // The thread group name comes from a subclass method that runs before the subclass's
        // fields are initialized, so it has to return a value that does not depend on them, as the
        // admin server's constant does.
        handlers = new ThreadGroup(getThreadGroupName());
    }

    public abstract void startHandler();
    protected abstract int getServicePort();
    protected abstract int getSecureServicePort();
    protected abstract String getThreadGroupName();

    /**
     * A hook that start() runs before any listener opens; it does nothing here.
     */
    public void initLoader()
    {
    }

    public void start()
    {
        stopRequested = false;
        initLoader();
        // Opens one plain listener per address, plus a secure one when the secure port differs.
        // E.g. two addresses with ports 8888 and 8443 give four listeners.
        for (int i = 0; i < hostAddrs.length; i++)
        {
            listen(hostAddrs[i], getServicePort(), false);
            if (getSecureServicePort() != getServicePort())
                listen(hostAddrs[i], getSecureServicePort(), true);
        }
        for (int i = 0; i < maxHandlers; i++)
            startHandler();
    }

    private void listen(InetAddress address, int port, boolean secure)
    {
        try
        {
            // A listener that fails with IOException is logged and skipped, and the remaining
            // listeners still start.
            ServiceHandler handler = new ServiceHandler(this, port, backlog, address, secure, timeout);
            serviceHandlers.addElement(handler);
            new Thread(handler).start();
        }
        catch (IOException ex)
        {
            ServiceLogger.logError(ex, 1);
        }
    }

    void addSocket(Socket socket)
    {
        synchronized (sockets)
        {
            // When the queue already holds maxConnections sockets, the new socket is closed
            // without a response.
            if (sockets.size() < maxConnections)
            {
                sockets.addElement(socket);
                // notify wakes a single waiting thread, which is enough for one socket.
                sockets.notify();
                return;
            }
        }
        try
        {
            socket.close();
        }
        catch (IOException ignore)
        {
        }
    }

    /** The next accepted connection, or null once a stop is requested. */
    Socket nextSocket()
    {
        synchronized (sockets)
        {
            try
            {
                // The loop repeats the check after each wakeup, because the wakeup may be spurious
                // or another thread may have taken the socket first.
                while (!stopRequested && sockets.isEmpty())
                    sockets.wait();
            }
            catch (InterruptedException ex)
            {
                // Being interrupted ends the wait the same way a stop does.
                return null;
            }
            // A stop takes priority over queued sockets, which stay in the queue unhandled.
            if (stopRequested)
                return null;
            // First in, first out: the oldest socket is taken.
            Socket socket = (Socket)sockets.elementAt(0);
            sockets.removeElementAt(0);
            return socket;
        }
    }

    public void shutdown()
    {
        stopRequested = true;
        // Closing a server socket makes an accept blocked on it throw, so the listener can end.
        synchronized (serviceHandlers)
        {
            for (int i = 0; i < serviceHandlers.size(); i++)
                try
                {
                    ((ServiceHandler)serviceHandlers.elementAt(i)).serverSocket.close();
                }
                catch (Exception ignore)
                {
                }
        }
        synchronized (sockets)
        {
            // notifyAll wakes every thread blocked in nextSocket, so each one sees the stop and
            // returns null.
            sockets.notifyAll();
        }
        // A deadline in milliseconds. Math.max below keeps the timeout at 1 or more, because
        // wait(0) would block with no limit.
        long end = System.currentTimeMillis() + shutdownTimeout;
        synchronized (this)
        {
            try
            {
                // Ends before the deadline only if the listener list is found empty after a
                // wakeup.
                while (!serviceHandlers.isEmpty() && System.currentTimeMillis() < end)
                    wait(Math.max(1, end - System.currentTimeMillis()));
            }
            catch (InterruptedException ignore)
            {
            }
        }
        // Servlets are destroyed after the wait whether or not the listener list has emptied.
        for (Enumeration e = servlets.elements(); e.hasMoreElements();)
            ((Servlet)e.nextElement()).destroy();
        servlets.clear();
    }

    public void quit()
    {
        // Does the same as shutdown here.
        shutdown();
    }

    public void loadServletProps()
    {
        try
        {
            SortExProperties props = new SortExProperties();
            props.load(servletPropFile);
            // On a read error the previous servlet table stays, and the startup list and
            // application arguments are rebuilt from it.
            servletProps = props;
        }
        catch (IOException ex)
        {
            ServiceLogger.logError(ex);
        }
        // servlets.startup is a whitespace-separated list of servlet names.
        StringTokenizer st = new StringTokenizer(servletProps.getProperty("servlets.startup", ""));
        autoStartedServlets = new String[st.countTokens()];
        for (int i = 0; i < autoStartedServlets.length; i++)
            autoStartedServlets[i] = st.nextToken();
        appInitParameters = parseArgs(servletProps.getProperty("app.initArgs"));
    }

    /**
     * Parses comma-separated key=value pairs and trims both sides. Entries without '=' or with an
     * empty key are skipped, e.g. " a = 1, b, =2" gives only a=1. Values cannot contain commas.
     */
    private static Properties parseArgs(String args)
    {
        Properties props = new Properties();
        StringTokenizer st = new StringTokenizer(args == null ? "" : args, ",");
        while (st.hasMoreTokens())
        {
            String arg = st.nextToken();
            int eq = arg.indexOf('=');
            if (eq > 0)
                props.put(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
        }
        return props;
    }

    /**
     * Writes serverProps to servPropName, with the value in effect of each setting that
     * loadProperties read and the file lacks. No SSL port is written when none is set, since
     * the secure port then follows the plain one.
     */
    public void saveProperties() throws IOException
    {
        SortExProperties props = new SortExProperties();
        props.put("httpserver.host.all", String.valueOf(useAllHosts));
        props.put("httpserver.host.name", hostName);
        props.put("httpserver.port", String.valueOf(port));
        props.put("httpserver.admin.port", String.valueOf(adminport));
        props.put("httpserver.backlog", String.valueOf(backlog));
        props.put("httpserver.max.handlers", String.valueOf(maxHandlers));
        props.put("httpserver.timeout", String.valueOf(timeout));
        props.put("httpserver.name", name);
        props.put("httpserver.servlet.propfile", servletPropFile);
        // merge runs last, so values in serverProps override the fields put above.
        props.merge(serverProps);
        // The empty header means no header line is written.
        props.save(servPropName, "");
    }

    public synchronized Servlet getServletEx(String servletName)
    {
        // A cached instance is returned without reading the servlet properties again.
        Servlet servlet = (Servlet)servlets.get(servletName);
        if (servlet != null)
            return servlet;
        try
        {
            String code = servletProps.getProperty("servlet." + servletName + ".code");
            // An unknown name is logged and gives null, like every other failure below.
            if (code == null)
                throw new ServletException(servletName);
            // Class.newInstance requires an accessible no-argument constructor.
            servlet = (Servlet)loader.loadClass(code).newInstance();
            // init runs before caching, so a servlet whose init throws is not cached and is tried
            // again on the next lookup.
            servlet.init(new Config(servletName));
            servlets.put(servletName, servlet);
            return servlet;
        }
        catch (Throwable ex)
        {
            // Because Throwable is caught, errors from class loading or init are also logged and
            // turned into null.
            ServiceLogger.logError(ex);
            return null;
        }
    }

    private class Config implements ServletConfig
    {
        private String servletName;
        private Properties args;

        Config(String servletName)
        {
            this.servletName = servletName;
            // Init parameters come from servlet.<name>.initArgs, parsed the same way as
            // app.initArgs.
            args = parseArgs(servletProps.getProperty("servlet." + servletName + ".initArgs"));
        }

        public String getServletName() { return servletName; }
        public ServletContext getServletContext() { return HttpServerBase.this; }
        public String getInitParameter(String key) { return args.getProperty(key); }
        public Enumeration getInitParameterNames() { return args.keys(); }
    }

    public Servlet getServlet(String servletName) { return getServletEx(servletName); }
    public Enumeration getServlets() { return servlets.elements(); }
    public Enumeration getServletNames() { return servlets.keys(); }
    public Properties getAppInitParameters() { return appInitParameters; }
    public ExProperties getServerProps() { return serverProps; }
    /**
     * Each call creates a new ServerEnv, which gives access to its one instance method,
     * getJspPath.
     */
    public ServerEnv getServerEnv() { return new ServerEnv(); }

    public ServletContext getContext(String uripath) { return null; }
    public int getMajorVersion() { return 2; }
    public int getMinorVersion() { return 3; }
    /**
     * The extension is taken from the last dot, e.g. "a/b.html" looks up ".html"; a name without a
     * dot is passed whole.
     */
    public String getMimeType(String file) { return mimeTypeTable.getMimeType(file.substring(Math.max(0, file.lastIndexOf('.')))); }
    /**
     * A plain concatenation, so path needs a leading separator, e.g. "/x.html" appended to
     * htmlPath.
     */
    public String getRealPath(String path) { return htmlPath + path; }
    public String getServerInfo() { return name; }
    public String getServletContextName() { return name; }
    public RequestDispatcher getNamedDispatcher(String servletName) { return null; }

    public URL getResource(String path) throws MalformedURLException
    {
        File file = new File(getRealPath(path));
        // Null when no file exists at the mapped path.
        return file.exists() ? file.toURI().toURL() : null;
    }

    public InputStream getResourceAsStream(String path)
    {
        try
        {
            return new FileInputStream(getRealPath(path));
        }
        catch (IOException ex)
        {
            // Any failure to open the file gives null.
            return null;
        }
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        // Each call builds a new dispatcher bound to this server.
        JRequestDispatcherImpl dispatcher = new JRequestDispatcherImpl(path);
        dispatcher.setServer(this);
        return dispatcher;
    }

    /**
     * Messages without an exception go to standard error; when an exception is given, only the
     * exception is logged and the message is dropped.
     */
    public void log(String msg) { System.err.println(msg); }
    public void log(Exception ex, String msg) { ServiceLogger.logError(ex); }
    public void log(String msg, Throwable ex) { ServiceLogger.logError(ex); }

    public Object getAttribute(String key) { return attributes.get(key); }
    public Enumeration getAttributeNames() { return attributes.keys(); }
    public void removeAttribute(String key) { attributes.remove(key); }

    public void setAttribute(String key, Object value)
    {
        // A null value removes the key, because Hashtable does not accept null values.
        if (value == null)
            attributes.remove(key);
        else
            attributes.put(key, value);
    }
}
