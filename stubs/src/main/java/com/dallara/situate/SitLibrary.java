// Stand-in for the platform library's start-up class (com.dallara.situate is not in the repository).
package com.dallara.situate;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Readies the library for a program that runs outside the platform (the web gateway's own main).
 */
public class SitLibrary
{
    private static boolean initialized = false;

    /**
     * Sends log output to the console at level INFO, unless logging has been configured already
     * (for example by a log4j.properties on the class path).
     */
    public static synchronized void init()
    {
        if (initialized)
        {
            return;
        }
        initialized = true;
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements())
        {
            BasicConfigurator.configure();
            root.setLevel(Level.INFO);
        }
    }
}
