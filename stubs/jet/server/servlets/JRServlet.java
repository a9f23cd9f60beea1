/*
 * Stand-in for the report servlet: an HttpServlet with nothing of its own.
 */
package jet.server.servlets;

import javax.servlet.http.HttpServlet;

public class JRServlet extends HttpServlet
{
}
