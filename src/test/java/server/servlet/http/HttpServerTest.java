/*
 * Tests the HTTP server end to end over real sockets. Each test builds a temporary home with
 * servlet and mapping settings, starts a server with its admin server on free ports, and sends raw
 * HTTP/1.0 requests. It then checks the status line, headers and body that come back. The servlet
 * T echoes its path, query and context values, so the checks can see how a request was dispatched.
 * One test runs the server through main in a child process to check saving, locking and exit.
 */
package server.servlet.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jet.cs.ExProperties;
import jet.server.ServerEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Servers joined as main joins them, from a temporary home; the licence wall lets .gif and .css through. */
public class HttpServerTest
{
    private File home;
    private int port;
    private int adminPort;
    private HttpAdminServer admin;

    /** Echoes what it sees; its parameters make it fail, forward, include, lock or quit. */
    public static class T extends HttpServlet
    {
        /**
         * Dispatchers are cached per target string, so a second forward to the same target reuses
         * the first dispatcher.
         */
        private Hashtable forwards = new Hashtable();

        protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
        {
            String fail = req.getParameter("fail");
            if (fail != null)
                throw fail.length() == 0 ? new ServletException() : new ServletException(fail);
            String fwd = req.getParameter("fwd");
            if (fwd != null)
            {
                if (!forwards.containsKey(fwd))
                    forwards.put(fwd, req.getRequestDispatcher(fwd));
                ((RequestDispatcher)forwards.get(fwd)).forward(req, res);
                return;
            }
            // An empty inc is skipped, which lets an included request carry inc= and stop further
            // nesting.
            if (req.getParameter("inc") != null && req.getParameter("inc").length() > 0)
                req.getRequestDispatcher(req.getParameter("inc")).include(req, res);
            ServletContext ctx = getServletContext();
            res.getWriter().print("[sp=" + req.getServletPath() + " pi=" + req.getPathInfo() + " q=" + req.getParameter("q")
                + " a=" + getInitParameter("a") + " g=" + ctx.getInitParameter("g") + " admin="
                + (ctx.getAttribute(ServerEnv.ID_ADMINSERVER) != null) + " paths=" + ctx.getResourcePaths("/").contains("/s.css") + "]");
            // Flushed so the echo is written before lock or quit run.
            res.getWriter().flush();
            HttpServer server = (HttpServer)ctx.getAttribute(ServerEnv.ID_SERVER);
            if ("lock".equals(req.getParameter("do")))
                server.lockForPreviewServer();
            if ("quit".equals(req.getParameter("do")))
                server.quit();
        }
    }

    @Before
    public void makeHome() throws IOException
    {
        home = Files.createTempDirectory("home").toFile();
        // Registers three servlets; t gets the init argument a=1, jrservlet and t load at startup,
        // and every servlet's context gets g=2.
        write("bin/servlet.properties", "servlet.jspservlet.code=jet.server.servlets.JspServlet\nservlet.jrservlet.code="
            + "jet.server.servlets.JRServlet\nservlet.t.code=" + T.class.getName() + "\nservlet.t.initArgs=a=1\n"
            + "servlets.startup=jrservlet t\napp.initArgs=g=2\n");
        // Maps two suffixes to servlets, one suffix to a servlet name that is not registered, and
        // the prefix /t to t.
        write("bin/mapping.properties", ".jsp=jspservlet\n.T.GIF=t\n.bad.gif=nosuch\n/t=t\n");
        write("public_html/s.css", "body{}");
        write("public_html/jinfonet/expired.jsp", "EXPIRED");
        write("public_html/admin/p.jsp", "ADMIN");
        // d.css is a directory, so a request for it must not be served as a file.
        new File(home, "public_html/d.css").mkdir();
        port = freePort();
        adminPort = freePort();
    }

    @After
    public void stop()
    {
        if (admin != null)
        {
            // Stops the running server without ending the JVM, then the admin server; the SSL test
            // also calls this mid-test before starting again.
            admin.getServer().quitWithoutExit();
            admin.shutdown();
        }
    }

    private void write(String path, String text) throws IOException
    {
        new File(home, path).getParentFile().mkdirs();
        Files.write(new File(home, path).toPath(), text.getBytes());
    }

    private String read(String path) throws IOException
    {
        return new String(Files.readAllBytes(new File(home, path).toPath()));
    }

    private static int freePort() throws IOException
    {
        // Binding port 0 lets the system pick an unused port; closing the socket frees that number
        // for the server.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private HttpServer start(String settings) throws Exception
    {
        System.setProperty("reporthome", home.getPath());
        ExProperties props = new ExProperties();
        // The settings are space-separated key=value pairs split at the first '='. trim drops the
        // trailing space when settings is empty, so no empty pair reaches substring.
        for (String s : ("httpserver.port=" + port + " httpserver.admin.port=" + adminPort + " httpserver.host.all=false"
            + " httpserver.host.name=127.0.0.1 httpserver.max.handlers=3 web.dhtml_jsp_path=/dhtmljsp " + settings).trim().split(" "))
            props.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        HttpServer server = new HttpServer(props, false);
        admin = new HttpAdminServer(server);
        // Server and admin server are linked to each other before either starts.
        server.setAdminServer(admin);
        admin.setServer(server);
        server.start();
        admin.start();
        return server;
    }

    private static String exchange(Socket socket, String path, String headers) throws IOException
    {
        // HTTP/1.0 makes the server close the connection after the answer. Host: h is what the
        // old-forward redirect puts into Location.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: h\r\n" + headers + "\r\n").getBytes());
        // The \A delimiter makes next() return everything up to end of stream: the status line,
        // headers and body.
        String res = new Scanner(socket.getInputStream(), "ISO-8859-1").useDelimiter("\\A").next();
        socket.close();
        return res;
    }

    private static String get(int port, String path) throws IOException
    {
        return exchange(new Socket("127.0.0.1", port), path, "");
    }

    private String get(String path) throws IOException
    {
        return get(port, path);
    }

    private static void awaitPort(int port) throws Exception
    {
        // Tries up to 300 times, 100 ms apart, so a server gets about 30 seconds to open the port.
        for (int i = 0; i < 300; i++)
            try
            {
                new Socket("127.0.0.1", port).close();
                return;
            }
            catch (IOException notYet)
            {
                Thread.sleep(100);
            }
        fail("nothing on " + port);
    }

    @Test
    public void mainSavesSettingsAndQuitFreesThePreviewLockAndExits() throws Exception
    {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Dreporthome=" + home, HttpServer.class.getName(), "httpserver.port=" + port, "httpserver.admin.port=" + adminPort,
            "httpserver.max.handlers=2", "web.dhtml_jsp_path=/dhtmljsp").inheritIO().start();
        try
        {
            awaitPort(port);
            String props = read("bin/server.properties");
            // main is expected to write its settings to bin/server.properties, including the
            // default backlog of 50.
            assertTrue(props.contains("httpserver.port=" + port + "\n") && props.contains("httpserver.backlog=50\n"));
            get("/t/x.css?do=lock");
            FileChannel lock = new RandomAccessFile(new File(home, "bin/preview.lck"), "rw").getChannel();
            // tryLock returns null while the server process holds the preview lock taken by
            // do=lock.
            assertNull(lock.tryLock());
            try
            {
                get("/t/x.css?do=quit");
            }
            catch (Exception endedMidAnswer)
            {
            }
            // The quit request may lose its connection mid-answer, so that exception is ignored.
            // The process must then end within 20 seconds with exit code 0, and the lock becomes
            // free.
            assertTrue(process.waitFor(20, TimeUnit.SECONDS) && process.exitValue() == 0);
            assertNotNull(lock.tryLock());
        }
        finally
        {
            process.destroy();
        }
    }

    @Test
    public void licenceWallAnswersWithTheExpiryPage() throws Exception
    {
        start("");
        assertTrue(get("/t/page.html").endsWith("EXPIRED"));
        // A path climbing above the root also gets the expiry page rather than s.css.
        assertTrue(get("/../s.css").endsWith("EXPIRED"));
    }

    @Test
    public void staticFiles() throws Exception
    {
        start("");
        String res = get("/s.css");
        // Content-Length 6 is the length of body{}.
        assertTrue(res, res.startsWith("HTTP/1.1 200") && res.contains("Content-Type: text/css")
            && res.contains("Content-Length: 6") && res.endsWith("\r\n\r\nbody{}"));
        String since = HttpResponse.dateFormat().format(new Date(new File(home, "public_html/s.css").lastModified()));
        // An If-Modified-Since equal to the file's own modification time, in the server's date
        // format, gets 304 with no body.
        assertTrue(exchange(new Socket("127.0.0.1", port), "/s.css", "If-Modified-Since: " + since + "\r\n").startsWith("HTTP/1.1 304"));
        // The 404 message shows the path HTML-escaped.
        assertTrue(get("/<i>.css").matches("HTTP/1.1 404(?s).*File /&lt;i&gt;.css not.*"));
        assertTrue(get("/d.css").startsWith("HTTP/1.1 404"));
        // Dot segments resolve: d.css, then '.', then '..' back to the root, leaving /s.css.
        assertTrue(get("/d.css/./../s.css").endsWith("body{}"));
    }

    @Test
    public void servletsMappedBySuffixAndPrefix() throws Exception
    {
        start("");
        // The suffix .T.GIF matches .t.gif, so suffix matching ignores case. A suffix match puts
        // the whole path in the servlet path and leaves path info null.
        assertTrue(get("/x.t.gif").contains("[sp=/x.t.gif pi=null"));
        assertTrue(get("/t/x.css").contains("[sp=/t pi=/x.css"));
        write("public_html/tx.css", "tx");
        // /tx.css only shares the letters of the prefix /t, so it is served as a file.
        assertTrue(get("/tx.css").endsWith("\r\ntx"));
        // The suffix mapped to the unregistered servlet nosuch gives 404.
        assertTrue(get("/x.bad.gif").startsWith("HTTP/1.1 404"));
        new File(home, "public_html/jinfonet/expired.jsp").delete();
        // A .jsp request falls through to the expiry page; with that page deleted, the answer
        // names it as not found.
        assertTrue(get("/x.jsp").contains("File not found: /jinfonet/expired.jsp"));
    }

    @Test
    public void servletExceptionsAnswer500ButTheToleratedOne() throws Exception
    {
        start("");
        assertTrue(get("/t/x.css?fail=").startsWith("HTTP/1.1 500"));
        assertTrue(get("/x.t.gif?fail=").startsWith("HTTP/1.1 500"));
        // The decoded message can't mix text and binary input is expected to pass with 200, while
        // a ServletException without a message gives 500.
        assertTrue(get("/x.t.gif?fail=can%27t+mix+text+and+binary+input").startsWith("HTTP/1.1 200"));
    }

    @Test
    public void adminPathsAndScriptsAreRefused() throws Exception
    {
        start("");
        String res = get("/admin/x.css");
        // The 403 answer names the admin port where admin pages are served.
        assertTrue(res.startsWith("HTTP/1.1 403") && res.contains("port " + adminPort));
        assertTrue(get("/x%3Cscript%3E.css").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void servletPropertiesAndContext() throws Exception
    {
        assertNotNull(start("").getJRServlet());
        // a comes from the servlet's initArgs and g from app.initArgs. The context carries the
        // admin server, and its resource paths list /s.css.
        assertTrue(get("/t/x.css").contains("a=1 g=2 admin=true paths=true]"));
    }

    @Test
    public void forwardRedispatchesWithTheNewQuery() throws Exception
    {
        start("");
        // Runs twice so the second request goes through T's cached dispatcher and still gets the
        // new query q=2.
        for (int i = 0; i < 2; i++)
            assertTrue(get("/t/a.css?q=1&fwd=/t/b.css%3Fq%3D2").contains("[sp=/t pi=/b.css q=2 "));
    }

    @Test
    public void oldForwardRedirects() throws Exception
    {
        start("httpserver.old.forward=true");
        String res = get("/t/a.css?fwd=/t/b.css%3Fq%3D2");
        // With old forwarding the answer is a 302 whose Location is built from the Host header and
        // the port.
        assertTrue(res.startsWith("HTTP/1.1 302") && res.contains("Location: http://h:" + port + "/t/b.css?q=2\r\n"));
        // A target without a leading slash gives 500.
        assertTrue(get("/t/a.css?fwd=t/b.css").startsWith("HTTP/1.1 500"));
    }

    @Test
    public void includeRunsTheMappedServletAndRestoresTheRequest() throws Exception
    {
        start("");
        String res = get("/t/a.css?q=1&inc=/t/b.css%3Fq%3D5%26inc%3D");
        // The included part echoes the target's query, q=5, with servlet path /t/b.css. After it,
        // the outer request again shows /t and q=1.
        assertTrue(res, res.contains("[sp=/t/b.css pi=/a.css q=5 ") && res.contains("][sp=/t pi=/a.css q=1 "));
    }

    @Test
    public void adminPortServesAdminPagesOnly() throws Exception
    {
        start("");
        assertTrue(get(adminPort, "/admin/p.jsp").endsWith("ADMIN"));
        // The admin port gives 404 for an ordinary public file.
        assertTrue(get(adminPort, "/s.css").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void restartServesOnTheNewPort() throws Exception
    {
        HttpServer server = start("");
        int newPort = freePort();
        // Changing only the port in the saved settings and asking for a restart must bring a new
        // server up on that port. The same admin server stays linked to it.
        write("bin/server.properties", read("bin/server.properties").replace("port=" + port, "port=" + newPort));
        server.needRestart();
        awaitPort(newPort);
        assertTrue(get(newPort, "/s.css").endsWith("body{}"));
        assertSame(admin, admin.getServer().getAdminServer());
        assertNotSame(server, admin.getServer());
    }

    @Test
    public void sslPortAnswersOverTls() throws Exception
    {
        String keys = home + "/keys.p12";
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys,
            "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=t", "-alias", "t").inheritIO().start().waitFor());
        System.setProperty("javax.net.ssl.keyStore", keys);
        System.setProperty("javax.net.ssl.keyStorePassword", "secret");
        // The client trusts the same self-signed key the server presents.
        System.setProperty("javax.net.ssl.trustStore", keys);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        int sslPort = freePort();
        start("httpserver.ssl.port=" + sslPort);
        assertTrue(exchange(SSLSocketFactory.getDefault().createSocket("127.0.0.1", sslPort), "/s.css", "").endsWith("body{}"));
        stop();
        ServerSocket taken = new ServerSocket(0);
        // With the SSL port already taken, only one service handler is expected, so the plain port
        // still serves.
        assertEquals(1, start("httpserver.ssl.port=" + taken.getLocalPort()).serviceHandlers.size());
        taken.close();
    }

    @Test
    public void logsKeepIdsAndQuitWithoutExitStopsServing() throws Exception
    {
        // With no mapping file the server still starts and serves /s.css.
        new File(home, "bin/mapping.properties").delete();
        HttpServer server = start("");
        get("/s.css");
        server.quitWithoutExit();
        // The error, access and debug logs are expected to carry these numeric ids.
        assertTrue(read("logs/error.log").contains(" 2680075"));
        assertTrue(read("logs/access.log").contains(" 5680043 "));
        assertTrue(read("logs/debug.log").contains(" 6680040 /s.css"));
        try
        {
            // After quitWithoutExit the port must refuse connections.
            new Socket("127.0.0.1", port).close();
            fail("still serving");
        }
        catch (IOException refused)
        {
        }
    }
}
