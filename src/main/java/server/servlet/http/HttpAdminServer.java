/*
 * A second server on the admin port. It shares the main HttpServer's property table, settings and
 * init parameters, and passes admin requests to the main server's jspservlet. Its handlers accept
 * only paths starting with /admin or /jradmin and answer 404 to everything else. Its plain and
 * secure ports are both adminport, so start() in the base class opens just one listener per host
 * address.
 */
package server.servlet.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletException;

public class HttpAdminServer extends HttpServerBase
{
    private HttpServer server;

    public HttpAdminServer(HttpServer server)
    {
        super(server.getServerProps());
        this.server = server;
        // The settings are copied once at construction, so later changes to the main server's
        // fields do not reach this server.
        hostAddrs = server.hostAddrs;
        backlog = server.backlog;
        timeout = server.timeout;
        adminport = server.adminport;
        maxHandlers = server.maxHandlers;
        maxConnections = server.maxConnections;
        mimeTypeTable = server.mimeTypeTable;
        shutdownTimeout = server.shutdownTimeout;
        htmlPath = server.htmlPath;
        name = server.name;
    }

    public HttpServer getServer() { return server; }
    public void setServer(HttpServer server) { this.server = server; }
    protected int getServicePort() { return adminport; }
    protected int getSecureServicePort() { return adminport; }
    protected String getThreadGroupName() { return "Admin Service"; }

    public void startHandler()
    {
        HttpServerHandlerBase handler = new HttpServerHandlerBase(this)
        {
            protected void service(HttpRequest req, HttpResponse res) throws ServletException, IOException
            {
                String path = getValidPath(parsePath(req.getRequestPath(), req));
                // A null result from getValidPath is also treated as not found.
                if (path == null || !(path.startsWith("/admin") || path.startsWith("/jradmin")))
                {
                    res.sendError(404);
                    return;
                }
                // The whole path becomes the servlet path before the request goes to the servlet
                // that the main server looks up or creates.
                req.setServletPath(path);
                getServer().getServlet("jspservlet").service(req, res);
            }
        };
        // The handler is recorded in handlerThreads and runs in the "Admin Service" thread group
        // that the base constructor creates.
        handlerThreads.addElement(handler);
        new Thread(handlers, handler).start();
    }

    public Set getResourcePaths(String path) { return server.getResourcePaths(path); }
    public String getInitParameter(String key) { return server.getInitParameter(key); }
    public Enumeration getInitParameterNames() { return server.getInitParameterNames(); }
}
