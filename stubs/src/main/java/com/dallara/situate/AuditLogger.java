// Stand-in for the platform's AuditLogger (com.dallara.situate is not in the repository): each
// record is appended as one line to <install>/logs/audit.log of the host install folder, its fields
// separated by tabs: time, kind, code, then start, end and the object's (a task's instance) id, ...
// cleanupInstance removes the lines of that id.
package com.dallara.situate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.dallara.situate.agent.LocalHost;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;

public class AuditLogger
{
    private static final Log log = LogFactory.getLog(AuditLogger.class);

    public static final String[] KEYS_WORKFLOW = { "name", "id" };
    public static final String[] KEYS_WORKFLOWINSTANCE = { "name", "id", "trigger", "status" };
    public static final String[] KEYS_WORKFLOWGROUP = { "queue", "id" };
    public static final String[] KEYS_WORKFLOWMGRADMIN = { "id", "state" };
    public static final String[] KEYS_ASSIGNED_CONTAINER = { "container", "artifact" };
    public static final String[] KEYS_ASSIGNED_ARTIFACT = { "artifact", "container" };

    private final File file;

    public AuditLogger()
    {
        this(new File(LocalHost.getInstallPath(), "logs/audit.log"));
    }

    public AuditLogger(File file)
    {
        this.file = file;
    }

    /** An audited change of an object. */
    public void log(int disposition, Date start, Date end, String objId, String objName, String group,
            String objType, String user, String[] keys, String[] values, Object oldValue, Object newValue,
            Object extra1, Object extra2)
    {
        write("object", disposition, fmt(start), fmt(end), objId, objName, group, objType, user,
                keys == null ? null : Arrays.toString(keys), values == null ? null : Arrays.toString(values),
                newValue == null ? null : String.valueOf(newValue));
    }

    /** A task run as a user on an asset. */
    public void log(String instanceId, String workflowId, String asset, String unexpandedAsset, String taskClass,
            String taskName, long start, long end, int status, int flags)
    {
        write("task", status, String.valueOf(start), String.valueOf(end), instanceId, workflowId, asset,
                unexpandedAsset, taskClass, taskName, String.valueOf(flags));
    }

    public void log(String instanceId, String workflowId, String asset, String unexpandedAsset, String taskClass,
            String taskName, long start, long end, int status)
    {
        log(instanceId, workflowId, asset, unexpandedAsset, taskClass, taskName, start, end, status, 0);
    }

    /** Drops the records of the instance. */
    public synchronized void cleanupInstance(String instanceId)
    {
        if (!file.isFile())
            return;
        try
        {
            List<String> kept = new ArrayList<String>();
            for (String line : Files.readAllLines(file.toPath(), Charset.defaultCharset()))
            {
                String[] f = line.split("\t", 7);
                if (f.length < 6 || !f[5].equals(instanceId))
                    kept.add(line);
            }
            Files.write(file.toPath(), kept, Charset.defaultCharset());
        }
        catch (IOException e)
        {
            log.error("Unable to clean up the audit log " + file, e);
        }
    }

    private static String fmt(Date d)
    {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(d);
    }

    private synchronized void write(String kind, int code, String... fields)
    {
        StringBuilder b = new StringBuilder();
        b.append(fmt(new Date())).append('\t').append(kind).append('\t').append(code);
        for (String f : fields)
            b.append('\t').append(f == null ? "" : f.replace('\t', ' ').replace('\n', ' '));
        file.getParentFile().mkdirs();
        try (PrintWriter w = new PrintWriter(new FileWriter(file, true)))
        {
            w.println(b);
        }
        catch (IOException e)
        {
            log.error("Unable to write the audit log " + file, e);
        }
    }
}
