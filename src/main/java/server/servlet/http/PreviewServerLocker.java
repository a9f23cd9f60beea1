/*
 * Shares one locker through newInstance until releaseInstance clears it; the next call then makes
 * a fresh one. lock opens bin/preview.lck under the server home and takes an exclusive lock on it,
 * and destroy closes the channel. The main test expects a second process to be refused the lock
 * meanwhile.
 */
package server.servlet.http;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;

public class PreviewServerLocker
{
    private static PreviewServerLocker instance;
    private FileChannel channel;

    public static synchronized PreviewServerLocker newInstance()
    {
        if (instance == null)
            instance = new PreviewServerLocker();
        return instance;
    }

    public static synchronized void releaseInstance()
    {
        instance = null;
    }

    /** Waits while another process holds the lock. */
    public void lock()
    {
        try
        {
            channel = new RandomAccessFile(ServerEnv.homePath + "bin" + File.separator + "preview.lck", "rw").getChannel();
            // Blocks until the lock is granted; a failure to open or lock is only logged.
            channel.lock();
        }
        catch (IOException ex)
        {
            ServiceLogger.logError(ex);
        }
    }

    public void destroy()
    {
        try
        {
            // Closing the channel releases its lock.
            if (channel != null)
                channel.close();
        }
        catch (IOException ex)
        {
            ServiceLogger.logError(ex);
        }
    }
}
