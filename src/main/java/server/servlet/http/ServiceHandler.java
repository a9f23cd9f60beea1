/*
 * Listens on one address and port and feeds accepted connections to the server. run loops on
 * accept until server.stopRequested is set, gives each socket the configured read timeout, and
 * passes it to server.addSocket. Secure handlers obtain their listening socket from a
 * JRServerSocketFactory that is created once and shared. When the loop ends, the handler removes
 * itself from server.serviceHandlers and wakes threads waiting on the server.
 */
package server.servlet.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

import jet.server.log.ServiceLogger;

public class ServiceHandler implements Runnable
{
    ServerSocket serverSocket;
    int port;
    int backlog;
    InetAddress address;
    HttpServerBase server;
    int timeout;

    public InetAddress getHostAddr()
    {
        return address;
    }

    public String getHostName()
    {
        // Falls back to the numeric address when no host name is returned.
        String ret = address.getHostName();
        if (ret != null)
            return ret;

        return address.getHostAddress();
    }

    public ServiceHandler (HttpServerBase server, int port, int backlog,
                           InetAddress address, int timeout)
    throws IOException
    {
        this.server = server;
        this.port = port;
        this.backlog = backlog;
        this.address = address;
        this.timeout = timeout;
        // The socket is bound here, so a port already in use surfaces as an IOException from the
        // constructor.
        serverSocket = new ServerSocket(port, backlog, address);
    }

    public ServiceHandler (HttpServerBase server, int port, int backlog, 
                           InetAddress address, boolean secure, int timeout) 
    throws IOException
    {
        this.server = server;
        this.port = port;
        this.backlog = backlog;
        this.address = address;
        this.timeout = timeout;

        // If the secure socket cannot be created, the error is printed and thrown on.
        if (secure)
        {
            try
            {
                serverSocket = createServerSocket(port, backlog,address);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new IOException(ex);
            }
        }
        else
        serverSocket = new ServerSocket(port, backlog, address);
    }

    private static SSLServerSocketFactory sslServerSocketFactory = null;
    /**
     * Created on first use and then shared by every secure handler.
     */
    private static JRServerSocketFactory serverSocketFactory = null;

    private ServerSocket createServerSocket(int port, int backlog, InetAddress address)
            throws Exception
    {
        if (serverSocketFactory == null)
             serverSocketFactory = new JRServerSocketFactory();

        return serverSocketFactory.createSocket(port, backlog, address);
    }

    public void run()
    {
        try
        {
            // The stop flag is read only between accepts, since accept blocks until a connection
            // arrives or the socket fails.
            while (!server.stopRequested)
            {
                if (serverSocket != null)
                {
                    Socket socket = serverSocket.accept();

                    // Sets the read timeout in milliseconds; 0 means reads wait indefinitely.
                    socket.setSoTimeout(timeout);

                    server.addSocket(socket);
                }
            }
        }
        catch (IOException ex)
        {
            // An accept failure after a stop request is treated as normal shutdown and not logged.
            // Otherwise it is logged and the socket is closed, and the loop ends either way.
            if (!server.stopRequested)
            {
                ServiceLogger.logError(ex, 1);

                if (serverSocket != null)
                    try
                    {
                        serverSocket.close();
                    }
                    catch (IOException ex1)
                    {}
            }
        }

        synchronized(server.serviceHandlers)
        {
            server.serviceHandlers.removeElement(this);
        }


        // Wakes any thread waiting on the server's monitor, which can then see that this handler
        // has left serviceHandlers.
        synchronized(server)
        {
            server.notifyAll();
        }
    }
}
