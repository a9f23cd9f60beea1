package server.servlet.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/** The keystore comes from the javax.net.ssl.keyStore and keyStorePassword system properties. */
public class JRServerSocketFactory
{
    public ServerSocket createSocket(int port, int backlog, InetAddress address) throws IOException
    {
        // A null address listens on all local addresses; backlog caps pending connections.
        return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
    }
}
