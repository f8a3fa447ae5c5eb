// Part of the stand-in for the platform's host (com.dallara.situate is not in the repository): the
// agent of every asset, acting on this machine. //host:id="A" answers uptime, boot time (this machine's,
// from /proc/uptime), arch tag, install path and version; reboot and agent upgrade are refused (they
// can't happen here). Under it:
//   task:     exec, exec2 (lengthy: progress as SitEvents), execwait, cancel, eventGetStatus,
//             eventRemove, setupScript; commands run with "sh -c" (ProcessBuilder), output to
//             <install>/logs/tasklogs/<taskId>.log; an embedded script runs with sh from
//             <install>/data/tmp/scripts/<setupId>; a task with _SYSD=<workflow id> in its
//             environment is a supervised application: it is also named by that id (sysdStatus,
//             cancel) and its start, its being up after the minimum start time (exit condition
//             15) and its end go out as "systemd" SitEvents
//   file: and the filesystem:/directory:/file: names of DirName.createFromAssetAndPath:
//             readBytes, writeBytes, quickMkdir, createDirectory, quickRename, rename, createLink,
//             remove, changePermissions, changeOwner, changeGroupOwner, getListing (java.nio;
//             with a guid the end goes out as a lengthy-op SitEvent); the copy ops of LocalCopies
//   memory:, cpu:  uptime, free memory and swap, processor count and load of this machine
//   nativeUser:    getAuthLogin
//   service:       every op is refused (service control can't happen here)
//   deployHelper:  remove (0 removed, 1 nothing there)
package com.dallara.situate.agent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.dallara.situate.AssetData;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FileIo;
import com.dallara.situate.FileListing;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.UptimeData;
import com.dallara.situate.alert.RuleSet;
import com.dallara.situate.task.TaskData;

public class LocalAgent
{
    static final int AGENT_VERSION = 10800;
    private static final int BLOCK = 64 * 1024;

    private static final ConcurrentHashMap<String, Process> processes = new ConcurrentHashMap<String, Process>();
    private static final ConcurrentHashMap<String, TaskData> tasks = new ConcurrentHashMap<String, TaskData>();
    private static final ConcurrentHashMap<String, SitEvent> lengthyOps = new ConcurrentHashMap<String, SitEvent>();
    /** supervised applications: the workflow id (_SYSD of the task's environment) to the task id */
    private static final ConcurrentHashMap<String, String> sysdTasks = new ConcurrentHashMap<String, String>();
    private static final ConcurrentHashMap<String, RuleSet> rules = new ConcurrentHashMap<String, RuleSet>();

    /** Fills the machine details of an asset: they are this machine's. */
    static void describe(AssetData a)
    {
        String ip;
        try
        {
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (IOException e)
        {
            ip = "127.0.0.1";
        }
        a.setSystem(ip, System.getProperty("os.arch"), System.getProperty("os.version"),
                System.getProperty("os.version"), archTag(), String.valueOf(AGENT_VERSION));
    }

    private static String archTag()
    {
        return System.getProperty("os.name").replace(' ', '_') + "_" + System.getProperty("os.arch");
    }

    static void watchRuleSet(String key, RuleSet rs)
    {
        rules.put(key, rs);
    }

    /** false when no rule set was set under the key */
    static boolean unwatchRuleSet(String key)
    {
        return rules.remove(key) != null;
    }

    // ---- dispatch ----

    static Object execute(Principal caller, AssetData asset, List<DirNameEntry> rest, String op, Object[] args,
            String guid) throws Exception
    {
        if (args == null)
            args = new Object[0];
        if (rest.isEmpty())
            return host(asset, op);
        String cls = rest.get(0).getClassname();
        switch (cls)
        {
            case "task":
                return task(caller, asset, rest.get(0), op, args, guid);
            case "file":
            case "filesystem":
            case "directory":
                if (rest.size() == 1 && LocalCopies.serves(op))
                    return LocalCopies.execute(op, args);
                return file(asset, localPath(rest), op, args, guid);
            case "memory":
            case "cpu":
                if (op.equals("uptime"))
                    return uptime();
                break;
            case "nativeUser":
                if (op.equals("getAuthLogin"))
                    return "sit-" + LocalHost.getDomain();
                break;
            case "service":
                // service control can't happen here
                throw new PermissionDeniedException("notOnThisHost", new Attribute[] { new Attribute(op),
                        new Attribute(asset.getName()) });
            case "deployHelper":
                if (op.equals("remove"))
                {
                    // like rm -rf's exit code: 0 removed, 1 nothing there
                    Path p = Paths.get((String) args[0]);
                    if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS))
                        return 1;
                    remove(p);
                    return 0;
                }
                break;
            default:
                break;
        }
        throw new NotImplementedException();
    }

    static void search(Principal caller, AssetData asset, List<DirNameEntry> rest, DirectoryEnumeration results)
            throws DirectoryException
    {
        if (rest.size() == 1 && (rest.get(0).getClassname().equals("cpu") || rest.get(0).getClassname().equals("memory")))
        {
            String cls = rest.get(0).getClassname();
            results.append(DirNameEntry.createFromString(cls + ":name=instance"), getAttributes(caller, asset, rest), null);
            return;
        }
        throw new NotImplementedException();
    }

    static Attributes getAttributes(Principal caller, AssetData asset, List<DirNameEntry> rest) throws DirectoryException
    {
        Attributes a = new Attributes();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (rest.isEmpty())
        {
            a.setAttribute("id", asset.getId());
            a.setAttribute("name", asset.getName());
            a.setAttribute("hostname", asset.getHostname());
            a.setAttribute("sysname", asset.getSysname());
            return a;
        }
        String cls = rest.get(0).getClassname();
        if (cls.equals("cpu"))
        {
            a.setAttribute("count", os.getAvailableProcessors());
            a.setAttribute("load", os.getSystemLoadAverage());
            a.setAttribute("arch", os.getArch());
            return a;
        }
        if (cls.equals("memory"))
        {
            // free memory and swap of this machine, in bytes
            com.sun.management.OperatingSystemMXBean m = (com.sun.management.OperatingSystemMXBean) os;
            a.setAttribute("memFree", m.getFreeMemorySize());
            a.setAttribute("swapFree", m.getFreeSwapSpaceSize());
            return a;
        }
        throw new NotImplementedException();
    }

    // ---- the host ----

    private static Object host(AssetData asset, String op) throws DirectoryException, IOException
    {
        switch (op)
        {
            case "getUptime":
                // the boot time of this machine in seconds since the epoch
                return (int) (System.currentTimeMillis() / 1000 - machineUptime());
            case "uptime":
                return uptime();
            case "getArchTag":
                return archTag();
            case "getInstallPath":
                return LocalHost.getInstallPath();
            case "getVersion":
                return String.valueOf(AGENT_VERSION);
            case "reboot":
            case "upgrade":
                throw new PermissionDeniedException("notOnThisHost", new Attribute[] { new Attribute(op),
                        new Attribute(asset.getName()) });
            default:
                throw new NotImplementedException();
        }
    }

    private static UptimeData uptime() throws IOException
    {
        double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        return new UptimeData(load < 0 ? 0 : load, machineUptime());
    }

    /** Seconds since this machine started: the first figure of /proc/uptime. */
    private static long machineUptime() throws IOException
    {
        String s = new String(Files.readAllBytes(Paths.get("/proc/uptime")));
        return (long) Double.parseDouble(s.substring(0, s.indexOf(' ')));
    }

    // ---- tasks ----

    private static Object task(Principal caller, AssetData asset, DirNameEntry e, String op, Object[] args,
            String guid) throws Exception
    {
        String taskId = e.getStringAttribute("taskId");
        if (taskId != null && sysdTasks.containsKey(taskId))
            taskId = sysdTasks.get(taskId);
        switch (op)
        {
            case "exec":
            case "exec2":
                return start(asset, (TaskData) args[0], op.equals("exec2") ? (guid != null ? guid : (String) args[1]) : null);
            case "execwait":
            case "sysdStatus":
                return status(taskId);
            case "cancel":
            {
                Process p = taskId == null ? null : processes.get(taskId);
                if (p == null)
                    throw new NotFoundException("task", new Attribute[] { new Attribute(String.valueOf(taskId)) });
                TaskData d = tasks.get(taskId);
                if (d != null)
                    d.setCanceled(true);
                // the command's own processes too (sh -c does not pass the signal on)
                boolean soft = args.length > 0 && Boolean.TRUE.equals(args[0]);
                p.descendants().forEach(soft ? ProcessHandle::destroy : ProcessHandle::destroyForcibly);
                if (soft)
                    p.destroy();
                else
                    p.destroyForcibly();
                return null;
            }
            case "eventGetStatus":
            case "eventRemove":
                return lengthyOp(op, args);
            case "setupScript":
            {
                // the folder an embedded script is copied to before it runs
                File dir = scriptDir((String) args[0]);
                dir.mkdirs();
                return dir.getAbsolutePath();
            }
            default:
                throw new NotImplementedException();
        }
    }

    private static File scriptDir(String setupId)
    {
        return new File(LocalHost.getInstallPath(), "data/tmp/scripts/" + setupId);
    }

    /**
     * The shell command of a task: an embedded script "___<setupId>/<scriptGuid>/<name>" runs
     * with sh from its setup folder, with the arguments of _EMBARGS in the environment.
     */
    private static String command(TaskData d)
    {
        String cmd = d.getCommand();
        if (!cmd.startsWith("___"))
            return cmd;
        String[] p = cmd.substring(3).split("/", 3);
        String a = envValue(d.getEnv(), "_EMBARGS");
        String args = a == null ? "" : " " + a;
        return "sh '" + new File(scriptDir(p[0]), p[p.length - 1]).getPath().replace("'", "'\\''") + "'" + args;
    }

    private static TaskData status(String taskId) throws DirectoryException
    {
        TaskData d = taskId == null ? null : tasks.get(taskId);
        if (d == null)
            throw new NotFoundException("task", new Attribute[] { new Attribute(String.valueOf(taskId)) });
        synchronized (d)
        {
            return d.clone();
        }
    }

    /** Starts the command; for a lengthy op (guid) progress and the end go out as SitEvents. */
    private static TaskData start(final AssetData asset, TaskData req, final String guid)
    {
        final TaskData d = req.clone();
        if (d.getTaskId() == null || d.getTaskId().isEmpty())
            d.setTaskId(SituateFactory.getInstance().makeMiniGUID());
        File log = new File(LocalHost.getInstallPath(), "logs/tasklogs/" + d.getTaskId() + ".log");
        log.getParentFile().mkdirs();
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command(d));
        pb.redirectErrorStream(true);
        pb.redirectOutput(log);
        if (d.getWorkDir() != null && !d.getWorkDir().isEmpty())
            pb.directory(new File(d.getWorkDir()));
        if (d.getEnv() != null)
            for (String kv : d.getEnv().split("\u001b"))
            {
                int i = kv.indexOf('=');
                if (i > 0)
                    pb.environment().put(kv.substring(0, i), kv.substring(i + 1));
            }
        final Process p;
        try
        {
            p = pb.start();
        }
        catch (IOException e)
        {
            d.setCannotStart("Error starting task: " + e.getMessage());
            if (guid != null)
                lengthyEvent(asset.getId(), guid, 3, d, e.getMessage());
            return d;
        }
        d.setLogfile(log.getAbsolutePath());
        d.setPid((int) p.pid());
        d.setTimeStarted(System.currentTimeMillis() / 1000);
        d.setExitCondition(TaskData.EC_RUNNING);
        tasks.put(d.getTaskId(), d);
        processes.put(d.getTaskId(), p);
        if (guid != null)
            lengthyEvent(asset.getId(), guid, 1, d.clone(), null);
        final String sysd = envValue(d.getEnv(), "_SYSD");
        if (sysd != null)
        {
            sysdTasks.put(sysd, d.getTaskId());
            sysdEvent(asset.getId(), sysd, d.clone());
            // still running after its minimum start time (at least a second): available
            ThreadPool.setTimer(() -> {
                TaskData up = null;
                synchronized (d)
                {
                    if (d.getExitCondition() == TaskData.EC_RUNNING)
                    {
                        d.setExitCondition(TaskData.EC_AVAILABLE);
                        up = d.clone();
                    }
                }
                if (up != null)
                    sysdEvent(asset.getId(), sysd, up);
            }, Math.max(1, d.getMinStartTime()) * 1000);
        }
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                int rc;
                try
                {
                    rc = p.waitFor();
                }
                catch (InterruptedException e)
                {
                    rc = -1;
                }
                TaskData done;
                synchronized (d)
                {
                    d.setTimeExited(System.currentTimeMillis() / 1000);
                    if (d.isCanceled())
                    {
                        d.setExitCondition(TaskData.EC_SIGNALED);
                        d.setExitSignal(15);
                    }
                    else
                    {
                        d.setExitCondition(TaskData.EC_EXITED);
                        d.setExitStatus(rc);
                    }
                    done = d.clone();
                }
                processes.remove(d.getTaskId());
                if (guid != null)
                    lengthyEvent(asset.getId(), guid, done.isCanceled() ? 4 : 2, done, null);
                if (sysd != null)
                    sysdEvent(asset.getId(), sysd, done);
            }
        }, "task " + d.getTaskId());
        t.setDaemon(true);
        t.start();
        return d.clone();
    }

    /** A supervised application's state (its TaskData) for the SysdTrigger of workflow wfId. */
    private static void sysdEvent(String assetId, String wfId, TaskData d)
    {
        SitEvent ev = new SitEvent("", wfId, "systemd", "update", null, null, d, null);
        ev.setAsset(assetId, assetId);
        SitEventHelper.broadcastEvent(ev);
    }

    private static String envValue(String env, String name)
    {
        if (env != null)
            for (String kv : env.split("\u001b"))
                if (kv.startsWith(name + "="))
                    return kv.substring(name.length() + 1);
        return null;
    }

    /**
     * Records and broadcasts a lengthy-op update: 1 running, 2 done, 3 failed, 4 canceled. The
     * event names the object by the id its name was given with (an asset id or an endpoint id).
     */
    static void lengthyEvent(String objectId, String guid, int updateType, Object object, String description)
    {
        SitEvent ev = new SitEvent("", guid, "lengthy-operation", "update", null, null, object, null);
        ev.setAsset(objectId, objectId);
        ev.setUpdateType(updateType);
        ev.setDescription(description);
        lengthyOps.put(guid, ev);
        SitEventHelper.broadcastEvent(ev);
    }

    /** eventGetStatus (the last update of a lengthy op) and eventRemove. */
    static Object lengthyOp(String op, Object[] args) throws DirectoryException
    {
        if (op.equals("eventRemove"))
        {
            lengthyOps.remove((String) args[0]);
            return null;
        }
        SitEvent ev = lengthyOps.get((String) args[0]);
        if (ev == null)
            throw new NotFoundException("event", new Attribute[] { new Attribute((String) args[0]) });
        return ev;
    }

    // ---- files ----

    /** The local path of a file: name (either file:name=..., or filesystem:/directory:/file:). */
    private static Path localPath(List<DirNameEntry> rest)
    {
        StringBuilder b = new StringBuilder();
        for (DirNameEntry e : rest)
        {
            String n = e.getStringAttribute("name");
            if (n == null || n.isEmpty())
                continue;
            if (b.length() > 0 && b.charAt(b.length() - 1) != '/')
                b.append('/');
            b.append(n);
        }
        return b.length() == 0 ? null : Paths.get(b.toString());
    }

    /** With a guid (a lengthy op) the end goes out as a SitEvent: 2 with the result, or 3 with the error. */
    private static Object file(AssetData asset, Path named, String op, Object[] args, String guid) throws Exception
    {
        if (guid == null)
            return file(named, op, args);
        try
        {
            lengthyEvent(asset.getId(), guid, 2, file(named, op, args), null);
        }
        catch (Exception e)
        {
            lengthyEvent(asset.getId(), guid, 3, null, e.toString());
        }
        return null;
    }

    private static Object file(Path named, String op, Object[] args) throws Exception
    {
        switch (op)
        {
            case "readBytes":
                return readBytes(Paths.get((String) args[0]), ((Number) args[1]).longValue());
            case "writeBytes":
                return writeBytes(Paths.get((String) args[0]), (FileIo) args[1]);
            case "quickMkdir":
                Files.createDirectories(Paths.get((String) args[0]));
                return null;
            case "createDirectory":
            {
                // (path, mask, recursive, ignoreAlreadyExists, fixPermissions)
                Path p = args.length > 0 && args[0] instanceof String ? Paths.get((String) args[0]) : named;
                if (Files.isDirectory(p) && args.length > 3 && Boolean.TRUE.equals(args[3]))
                    return null;
                if (args.length > 2 && Boolean.TRUE.equals(args[2]) && p.getParent() != null)
                    Files.createDirectories(p.getParent());
                Files.createDirectory(p);
                if (args.length > 1 && args[1] instanceof Number)
                    Files.setPosixFilePermissions(p, perms(((Number) args[1]).intValue()));
                return null;
            }
            case "quickRename":
                Files.move(Paths.get((String) args[0]), Paths.get((String) args[1]), StandardCopyOption.REPLACE_EXISTING);
                return null;
            case "rename":
                if (args.length > 1)
                    Files.move(Paths.get((String) args[0]), Paths.get((String) args[1]), StandardCopyOption.REPLACE_EXISTING);
                else
                    Files.move(named, named.resolveSibling((String) args[0]), StandardCopyOption.REPLACE_EXISTING);
                return null;
            case "createLink":
                // (link, target)
                Files.createSymbolicLink(Paths.get((String) args[0]), Paths.get((String) args[1]));
                return null;
            case "remove":
                // (recursive, ignoreNotThere, guid) on the named path, or (path)
                if (args.length > 0 && args[0] instanceof String)
                    return remove(Paths.get((String) args[0]));
                if (!Files.exists(named, LinkOption.NOFOLLOW_LINKS) && args.length > 1 && Boolean.TRUE.equals(args[1]))
                    return null;
                if (!Boolean.TRUE.equals(args.length > 0 ? args[0] : null) && Files.isDirectory(named, LinkOption.NOFOLLOW_LINKS))
                {
                    Files.delete(named);
                    return null;
                }
                return remove(named);
            case "changePermissions":
                Files.setPosixFilePermissions(named, perms(args[0] instanceof Number ? ((Number) args[0]).intValue()
                        : Integer.parseInt(String.valueOf(args[0]), 8)));
                return null;
            case "changeOwner":
            case "changeGroupOwner":
                // (principal, recursive, followLinks, guid)
                owner(named, op.equals("changeGroupOwner"), (String) args[0], Boolean.TRUE.equals(args[1]),
                        Boolean.TRUE.equals(args[2]));
                return null;
            case "getListing":
                return listing(args.length > 0 && args[0] instanceof String && named == null ? Paths.get((String) args[0]) : named);
            default:
                throw new NotImplementedException();
        }
    }

    /** The owner or group of a path, by the name of a user or group of this machine. */
    private static void owner(Path p, boolean group, String name, boolean recursive, boolean follow) throws IOException
    {
        UserPrincipalLookupService ls = p.getFileSystem().getUserPrincipalLookupService();
        LinkOption[] lo = follow ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
        try (Stream<Path> s = recursive ? Files.walk(p) : Stream.of(p))
        {
            for (Path x : (Iterable<Path>) s::iterator)
            {
                PosixFileAttributeView v = Files.getFileAttributeView(x, PosixFileAttributeView.class, lo);
                if (group)
                    v.setGroup(ls.lookupPrincipalByGroupName(name));
                else
                    v.setOwner(ls.lookupPrincipalByName(name));
            }
        }
    }

    private static FileIo readBytes(Path p, long ofs)
    {
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "r"))
        {
            long size = f.length();
            int n = (int) Math.max(0, Math.min(BLOCK, size - ofs));
            byte[] b = new byte[n];
            f.seek(ofs);
            f.readFully(b);
            FileIo io = new FileIo(size, ofs, 0, b);
            io.setAcl(mode(p) & 07777);
            return io;
        }
        catch (IOException e)
        {
            FileIo io = new FileIo(0, ofs, 2, new byte[0]);
            io.setErrorDesc(e.toString());
            return io;
        }
    }

    /** null when written, else the error. */
    private static String writeBytes(Path p, FileIo io)
    {
        try
        {
            if (p.getParent() != null)
                Files.createDirectories(p.getParent());
            try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw"))
            {
                if (io.getOfs() == 0)
                    f.setLength(0);
                f.seek(io.getOfs());
                f.write(io.getBytes());
            }
            if (io.getAcl() != 0)
                Files.setPosixFilePermissions(p, perms(io.getAcl()));
            return null;
        }
        catch (IOException | UnsupportedOperationException e)
        {
            return e.toString();
        }
    }

    private static Object remove(Path p) throws IOException
    {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("No such file: " + p);
        try (Stream<Path> s = Files.walk(p))
        {
            for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(x);
        }
        return null;
    }

    private static FileListing listing(Path dir) throws IOException
    {
        FileListing l = new FileListing();
        try (Stream<Path> s = Files.list(dir))
        {
            for (Path x : (Iterable<Path>) s.sorted()::iterator)
                l.getFiles().add(new FileListing.FileListingEntry(x.toString(), mode(x),
                        Files.getLastModifiedTime(x, LinkOption.NOFOLLOW_LINKS).toMillis(), Files.size(x)));
        }
        return l;
    }

    /** Unix mode bits: type (0100000 file, 040000 directory, 0120000 link) and permissions. */
    private static int mode(Path p)
    {
        int m = Files.isSymbolicLink(p) ? 0120000 : Files.isDirectory(p) ? 040000 : 0100000;
        try
        {
            Set<PosixFilePermission> ps = Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS);
            PosixFilePermission[] all = PosixFilePermission.values();
            for (int i = 0; i < all.length; i++)
                if (ps.contains(all[i]))
                    m |= 1 << (8 - i);
        }
        catch (IOException | UnsupportedOperationException e)
        {
            // no permission bits
        }
        return m;
    }

    private static Set<PosixFilePermission> perms(int mode)
    {
        Set<PosixFilePermission> r = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int i = 0; i < all.length; i++)
            if ((mode & (1 << (8 - i))) != 0)
                r.add(all[i]);
        return r;
    }
}
