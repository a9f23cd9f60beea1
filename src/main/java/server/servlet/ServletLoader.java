/*
 * Gives servlet classes from one directory precedence over classes of the same name on the parent,
 * which is the loader that loaded ServletLoader.
 */
package server.servlet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import jet.server.log.ServiceLogger;

/**
 * Loads servlet classes from its directory first, then from the server's own class path.
 */
public class ServletLoader extends URLClassLoader
{
    public ServletLoader(String dir)
    {
        super(new URL[0], ServletLoader.class.getClassLoader());
        try
        {
            addURL(new File(dir).toURI().toURL());
        }
        catch (MalformedURLException ex)
        {
            // A bad path is logged and leaves a loader with no URLs, which then only delegates to
            // the parent.
            ServiceLogger.logError(ex);
        }
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // Returning a class that is already loaded avoids defining it a second time, which would
        // throw LinkageError.
        Class c = findLoadedClass(name);
        if (c != null)
            return c;
        try
        {
            return findClass(name);
        }
        catch (ClassNotFoundException ex)
        {
            // Only names that findClass cannot find in the directory reach the parent-first lookup
            // of URLClassLoader.
            return super.loadClass(name, resolve);
        }
    }
}
