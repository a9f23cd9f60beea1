/*
 * Stand-in for the JSP servlet (registered as jspservlet): no JSP is compiled; the page's file is
 * sent unchanged as text/html.
 */
package jet.server.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspServlet extends HttpServlet
{
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        File page = new File(getServletContext().getRealPath(req.getServletPath()));
        if (!page.isFile())
        {
            res.sendError(404, "");
            return;
        }
        res.setContentType("text/html");
        OutputStream out = res.getOutputStream();
        FileInputStream in = new FileInputStream(page);
        byte[] buf = new byte[8 * 1024];
        for (int n = in.read(buf); n > 0; n = in.read(buf))
            out.write(buf, 0, n);
        in.close();
    }
}
