/*
 * Reads a log file stored under an asset path into an in-memory list of lines, then returns the
 * whole text, the last n lines or the first n lines. Each of contents, tail and head calls readIt
 * first, so every result reflects the file at the time of the call. readIt runs the read as the
 * given principal through a guarded operation, against the directory served by the thread's
 * context class loader. The lines list is shared state that is refilled on each read, and any
 * Throwable from the read is caught and dropped.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Directory;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.Principal;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.agent.ModuleClassLoader;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * Represents a task's log file.
 */
public class TaskLog
{

    /**
     * Creates a new <code>TaskLog</code>
     *
     * @param wfid  the asset the log file belongs to
     * @param log   the path of the log file
     *
     */
    public TaskLog(String wfid, String log)
    {
        // For example, wfid "a1" and log "/task.log" give "//a1/task.log".
        String s = "//" + wfid + log;
        file = new SitFile(null, "asset", s);

    }

    /**
     * Reads the log file's lines as the given principal.
     */
    public void readIt(Principal garden)
    {
        // This cast sits outside the try, so a context class loader that is not a
        // ModuleClassLoader throws ClassCastException to the caller.
        ModuleClassLoader mcl = (ModuleClassLoader)
            Thread.currentThread().getContextClassLoader();
        Directory d = mcl.getServesDirectory();
        file.setDirectory(d);
        GuardedOperation go;
        try
        {
            go = new GuardedOperation(d, garden)
                {
                    public Object run()
                        throws Throwable
                        {
                            // Clearing happens inside run, so a failure before run starts leaves
                            // the earlier lines in place.
                            lines.clear();
                            SitInputStream sis = new SitInputStream(file);
                            try
                            {
                                LineNumberReader r =
                                    new LineNumberReader(
                                        new InputStreamReader(sis));
                                String line;
                                while ( (line = r.readLine()) != null)
                                {
                                    lines.add(line);
                                }
                                r.close();
                            }
                            finally
                            {
                                sis.close();
                            }
                            return null;
                        }
                };
            go.execute();
        }
        catch (Throwable e)
        {}

    }

    public String contents(Principal garden)
    {
        this.readIt(garden);
        StringBuilder b = new StringBuilder();
        for (String s : lines)
        {
            // Every line gets a trailing newline, and an empty file yields "".
            b.append(s).append('\n');
        }
        return b.toString();
    }

    public String tail(Principal garden, int n)
    {
        this.readIt(garden);
        int x = lines.size();
        x = x - n;
        if (x < 0)
        {
            x = 0;
        }
        StringBuilder b = new StringBuilder();
        for (int i = x; i < lines.size(); i++)
        {
            b.append(lines.get(i)).append('\n');
        }
        return b.toString();
    }

    public String head(Principal garden, int n)
    {
        this.readIt(garden);
        // The loop also stops at the list size, so n=5 over 3 lines returns all 3.
        if (n < 0)
        {
            n = 0;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n && i < lines.size(); i++)
        {
            b.append(lines.get(i)).append('\n');
        }
        return b.toString();
    }

    public final static int objectID = 20009;

    private SitFile file;

    private ArrayList<String> lines = new ArrayList<String>();

}
