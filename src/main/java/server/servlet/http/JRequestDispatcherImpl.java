/*
 * Dispatches to a fixed path given at construction. forward either rewrites the current request
 * line to that path and reruns the server handler, or, when the static included flag is set, sends
 * a 302 redirect with an HTML fallback page. include picks a servlet by the server's mappings
 * (suffix keys, or prefix keys outside the dhtml JSP path), falling back to "jspservlet". It
 * merges the path's query into the request parameters and always restores the old servlet path and
 * parameters afterward. setServer must be called before include, because doInclude reads the
 * server field.
 */
package server.servlet.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jet.JSRuntimeException;
import jet.cs.CSUtil;

public class JRequestDispatcherImpl implements RequestDispatcher
{
    /**
     * Static, so one value selects the forward mode for every dispatcher instance.
     */
    static boolean included = false;
    private String path;
    /**
     * Set through setServer; doInclude uses it to look up servlets and mappings.
     */
    private HttpServerBase server;

    void setServer(HttpServerBase server)
    {
        this.server = server;
    }

    public JRequestDispatcherImpl(String url)
    {
        path = url;
    }

    public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        if (!included)
        {
            HttpRequest req = (HttpRequest) request;
            HttpResponse res = (HttpResponse) response;

            HttpRequestLine requestLine = req.getReqLine();

            // The current request's method and protocol are reused, defaulting to GET and HTTP/1.1
            // when blank.
            String method = requestLine.getMethod().toString();
            if (method == null || method.trim().length() == 0)
                method = "GET";

            String protocol = requestLine.getProtocol().toString();
            if (protocol == null || protocol.trim().length() == 0)
                protocol = "HTTP/1.1";
            // For path "/r.jsp?a=1", the line becomes "GET /r.jsp?a=1 HTTP/1.1\r". It is parsed as
            // ISO-8859-1 into the same request object, and the parameters are refreshed so the
            // handler sees the new query.
            String line = method + " " + path + " " + protocol + "\r";

            byte[] buff = line.getBytes("ISO-8859-1");
            requestLine.parse(buff, 0, buff.length);
            req.refreshtoGetCurReqParameters();
            req.getHandler().service(req, res);
            res.finish();
        }
        else
        {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;

            String url = path;
            if (!path.startsWith("http://") && !path.startsWith("https://"))
            {
                url =
                req.getScheme() + "://" + req.getServerName() + ":" +
                req.getServerPort();
                if (!path.startsWith("/"))
                    throw new JSRuntimeException(650019);
                url += path;
            }

            redirect(req, res, url, path);
        }
    }

    public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        doInclude(request, response);
    }

    private void doInclude(ServletRequest request, ServletResponse response)
            throws ServletException, IOException
    {
        HttpRequest jreq = (HttpRequest) request;

        String oldPath = jreq.getServletPath();

        try
        {
            Servlet servlet;
            // Admin servers skip the mapping search and use the main server's jspservlet.
            if (! (server instanceof HttpAdminServer))
            {
                servlet = server.getServlet("jspservlet");
                String dhtmlJspPath = server.getServerProps()
                        .getProperty("web.dhtml_jsp_path");
                Properties servletMap = ( (HttpServer) server).
                        getMappings();
                Enumeration keys = servletMap.keys();
                // Unlike HttpServerHandler.service, prefix keys here match without a
                // segment-boundary check. The path is matched with any query string still
                // attached, so "/r.jsp?a=1" fails the ".jsp" suffix test.
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    String value = (String) servletMap.get(key);
                    if (key.startsWith("."))
                    {
                        if (path.toLowerCase().endsWith(key.toLowerCase()))
                        {
                            servlet = server.getServlet(value);
                            break;
                        }
                    }
                    else if (path.startsWith(key) && !path.startsWith(dhtmlJspPath))
                    {
                        servlet = server.getServlet(value);
                        break;
                    }

                }
            }
            else
            servlet = ((HttpAdminServer)server).getServer().getServlet("jspservlet");

            String ctxPath = path;
            int queryIdx = path.indexOf("?");
            // Each query value is wrapped in a one-element array to match the parameter layout
            // that addIncludeParameters takes.
            if (queryIdx > -1)
            {
                // For "/r.jsp?a=1&b=2", ctxPath is "/r.jsp" and the added parameters are a={"1"}
                // and b={"2"}.
                ctxPath = path.substring(0, queryIdx);
                Properties oneLevelQuery = CSUtil.parseQuery(path.substring(queryIdx + 1));
                Properties query = new Properties();
                Enumeration keys = oneLevelQuery.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    String value = (String) oneLevelQuery.get(key);
                    query.put(key, new String[]
                              {
                              value});
                }
                jreq.addIncludeParameters(query);
            }

            jreq.setServletPath(ctxPath);
            servlet.service(request, response);
        }
        finally
        {
            // Runs even when the servlet throws, so the caller's servlet path and parameters are
            // back in place after the include.
            jreq.setServletPath(oldPath);
            jreq.resetParametersDictionary();
        }
    }

    /**
     * Sends a 302 whose Location and Content-Location are both url. The body links to url, and the
     * link text is path encoded in the configured URL encoding, or ISO-8859-1 when none is set.
     */
    public void redirect(HttpServletRequest req, HttpServletResponse resp, String url, String path) throws IOException
    {
        resp.setStatus(resp.SC_MOVED_TEMPORARILY);
        resp.setHeader("Location", url);
        resp.setHeader("Content-Location", url);

        ServletOutputStream out = resp.getOutputStream();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Redirection Page</title>");
        out.println("</head>");
        out.println("<body>");
        out.println("<H1>Redirection Page</H1>");
        out.println(
                "If this page appears, it means your browser does not support redirection. Please click the following address to redirect:");
        out.print("<A href=\"" + url + "\">");

        if (CSUtil.getUrlEncoding() != null)
            out.write(path.getBytes(CSUtil.getUrlEncoding()));
        else
            out.write(path.getBytes("ISO-8859-1"));
        out.println("</b></A>");
        out.println("</body>");
        out.println("</html>");

        out.close();
    }
}
