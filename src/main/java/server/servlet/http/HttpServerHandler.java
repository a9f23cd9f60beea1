/*
 * Routes each HTTP request on the main port to a servlet or to a static file. The request path is
 * normalized first, replaced by the expiry page when a virtual licence has expired, and refused
 * outright for admin paths or paths containing script markers. The server's servlet mappings are
 * then searched: keys starting with "." match by file suffix, and other keys match as a path
 * prefix ending on a segment boundary. The first match hands the request to its servlet. When
 * nothing matches, serveStaticFile resolves the path under the server's real path, sets a MIME
 * type from the extension, and streams the bytes in 8 KB chunks.
 */
package server.servlet.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;
import jet.server.util.HtmlEncoder;
import jet.server.util.ServerUtil;

public class HttpServerHandler extends HttpServerHandlerBase
{
    private String jspPath = null;
    /**
     * Read from the "web.dhtml_jsp_path" server property; request paths starting with this value
     * are excluded from prefix mappings, so they reach only suffix mappings or the static-file
     * path.
     */
    private String dhtmlJspPath = null;

    protected HttpServerHandler (HttpServer server)
    {
        super(server);
        jspPath = server.getServerEnv().getJspPath();
        dhtmlJspPath = server.getServerProps().getProperty("web.dhtml_jsp_path");
    }

    protected void service (HttpRequest req, HttpResponse res)
        throws ServletException, IOException
    {
        MessageBytes path = req.getRequestPath();
        String reqPath = parsePath(path, req);

        ServiceLogger.logDebug(6680040, reqPath, 6);

        // A null path from here ends in the 404 below, unless the licence check replaces it first.
        reqPath = getValidPath(reqPath);

        // Once a virtual licence has expired, every request except .gif and .css, including a null
        // path, is rerouted to expired.jsp, so images and stylesheets are still served.
        if(ServerEnv.isVirtualLicence())
        {
            String message = ServerEnv.checkExpired();
            if(message!=null)
            {
                if(reqPath==null ||
                   (!reqPath.endsWith(".gif") && !reqPath.endsWith(".css")))
                    reqPath = "/jinfonet/expired.jsp";
            }
        }

        if (reqPath == null)
        {
            // The raw path is HTML-encoded before it is echoed into the error page.
            res.sendError(404, "The requested resource (" + HtmlEncoder.encode(path.toString()) +
                          ") is not available.");
            return;
        }

        // The whole request path is the servlet path by default; a prefix match later replaces it
        // with the matched key.
        req.setServletPath(reqPath);

        if (reqPath.startsWith("/jradmin") || reqPath.startsWith("/admin"))
        {
            res.sendError(403, "Please use http admin server port "+
                          server.adminport + " to access it!");
            return;
        }
        else
        if (reqPath.toLowerCase().indexOf("<script>") != -1 ||
            reqPath.toLowerCase().indexOf("%3cscript%3e") != -1 ||
            reqPath.toLowerCase().indexOf("javascript:") != -1 ||
            reqPath.toLowerCase().indexOf("vbscript:") != -1)
        {
            // Paths are lowercased before the checks, so literal or percent-encoded script tags
            // and javascript:/vbscript: schemes in any case get a plain 404.
            res.sendError(404, "File not found!");
            return;
        }

        // Stays false unless a mapping takes the request; false sends the request to static file
        // serving at the end.
        boolean serviceFlag = false;

        Properties servletMap = ((HttpServer)server).getMappings();
        // Properties is a Hashtable, whose enumeration order is unspecified, so when several keys
        // could match, which one wins depends on that order.
        Enumeration keys = servletMap.keys();
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            String value = (String)servletMap.get(key);

            if (key.startsWith("."))
            {
                // Suffix keys compare case-insensitively, e.g. ".jsp" matches "/reports/a.JSP".
                if (reqPath.toLowerCase().endsWith(key.toLowerCase()))
                {
                    serviceFlag = true;

                    // A JSP that is not on disk gets a 404 here rather than reaching the JSP
                    // servlet.
                    if (key.equals(".jsp" )) {
                        File jspFile = new File(server.getRealPath(reqPath));
                        if (!jspFile.exists()) {
                            res.sendError(404, "File not found: "+HtmlEncoder.encode(reqPath));
                            return;
                        }
                    }

                    Servlet servlet = ((HttpServer)server).getServlet(value);
                    if (servlet == null)
                    {
                        res.sendError(404, "Cannot load servlet "+value+
                                      " for serving request");
                        return;
                    }

                    try {
                    servlet.service(req, res);
                    } catch (ServletException ex) {
                        // the "can't mix text and binary input" failure is tolerated; any
                        // other, with or without a message, is rethrown
                        String msg = ex.getMessage();
                        if (msg == null || msg.indexOf("can't mix text and binary input") < 0)
                            throw ex;
                    }
                    // Only the first matching key is served; the loop ends here.
                    break;
                }
            }
            else
            {
                if (reqPath.startsWith(key) && !reqPath.startsWith(dhtmlJspPath))
                {
                    Servlet svt = null;
                    // Holds what follows the key, e.g. key "/servlet" with "/servlet/run" gives
                    // "/run".
                    String rest = reqPath.substring(key.length());

                    // The match must end on a path segment boundary, so key "/a" matches "/a" and
                    // "/a/x" but not "/ab", which goes on to the other keys.
                    if ((rest.length() == 0) ||
                        (rest.charAt(0) == '/') ||
                        (rest.charAt(0) == '\\'))
                    {
                        svt = ((HttpServer)server).getServlet(value);
                    }
                    else
                        continue;

                    if (svt == null)
                    {
                        res.sendError(404, "Cannot load servlet " + value +
                            " for serving request");
                        return;
                    }

                    serviceFlag = true;

                    // Key "/servlet" with path "/servlet/run/x" gives servlet path "/servlet" and
                    // path info "/run/x"; "/servlet" or "/servlet/" gives null path info.
                    req.setServletPath(key);
                    String pathInfo = reqPath.substring(key.length());
                    if (pathInfo.equals("") || pathInfo.equals("/"))
                        pathInfo = null;

                    req.setPathInfo(pathInfo);

                    svt.service(req, res);
                    break;
                }
                else
                {
                    if ((reqPath != null && reqPath.startsWith(jspPath)) ||
                        (reqPath != null && reqPath.startsWith(dhtmlJspPath)))
                    {
                        int jspMatched = 1;
                    }
                }
            }
        }

        // Reached when no mapping claimed the request, including when the mappings are empty.
        if (!serviceFlag)
            serveStaticFile(req, res, reqPath);
    }

    private void serveStaticFile(HttpServletRequest request,
                                 HttpServletResponse response,
                                 String path)
               throws IOException
    {
        ServiceLogger.logDebug(6680041, path, 6);

        String resourcePath = path;

        // A null, empty or root path serves "/index.htm".
        if (resourcePath == null ||
            resourcePath.equals("") || resourcePath.equals("/"))
            resourcePath = "/index.htm";

        String extension = "";
        // The extension runs from the last dot, e.g. "/img/logo.gif" gives ".gif"; a path without
        // a dot passes "" to the MIME table.
        int extensionIdx = resourcePath.lastIndexOf('.');
        if (extensionIdx > 0)
            extension = resourcePath.substring(extensionIdx);

        response.setContentType(ServerEnv.getMimeTypeTable().getMimeType(extension));

        try{
            // Directory-like paths, paths starting with "/..", and ".jsp.bak" files are answered
            // with 404 instead of being read.
            if (resourcePath.endsWith("/") ||
                resourcePath.endsWith(File.separator) ||
                resourcePath.startsWith("/..") ||
                resourcePath.endsWith(".jsp.bak"))
            {
                response.sendError(404, "File " + HtmlEncoder.encode(resourcePath) + " not found!");
                return;
            }

            // Unlike the lowercase check in service, these comparisons are case-sensitive.
            if (resourcePath.indexOf("<script>") > 0 ||
                resourcePath.indexOf("javascript:") > 0)
            {
                response.sendError(404, "File not found!");
                return;
            }

            File fp = new File(server.getRealPath(resourcePath));

            if (fp.isDirectory())
            {
                response.sendError(404, "File " + HtmlEncoder.encode(resourcePath) + " not found!");
                return;
            }

            // When this reports the file unchanged, the access is logged and the method returns
            // without writing a body.
            if (ServerUtil.isFileNotModified(fp, request, response)) {
                HttpSession session = request.getSession(false);
                String sessionId = session == null ? null : session.getId();
                ServiceLogger.logAccessSuccessEvent(ServerEnv.getActiveRealm(), request.getRemoteUser(), sessionId, 5680042, resourcePath, 5);
                return;
            }
        }catch(Throwable ex){
            ServiceLogger.logError(ex);
        }

        response.setStatus(HttpServletResponse.SC_OK);

        OutputStream out = response.getOutputStream();

        // Content is read through the server's resource lookup, not through the File above; a null
        // stream becomes a 404.
        InputStream in = server.getResourceAsStream(resourcePath);
        if (in == null)
        {
            response.sendError(404, "File " + HtmlEncoder.encode(resourcePath) + " not found!");
            return;
        }

        response.setContentLength(in.available());

        byte[] arr = new byte[8*1024];
        try{
            // Copies until read returns 0 or -1 at end of stream.
            int n = in.read(arr);
            while (n > 0)
            {
                out.write(arr, 0, n);
                n = in.read(arr);
            }
        }catch(Throwable ex){
            // A copy failure is logged only; both streams are still closed and the access is still
            // logged as a success.
            ServiceLogger.logError(ex);
        }
        in.close();
        out.close();

        HttpSession session = request.getSession(false);
        String sessionId = session == null ? null : session.getId();
        ServiceLogger.logAccessSuccessEvent(ServerEnv.getActiveRealm(), request.getRemoteUser(), sessionId, 5680043, resourcePath, 6);
    }
}
