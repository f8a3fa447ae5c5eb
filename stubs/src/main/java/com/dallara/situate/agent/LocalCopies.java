// Part of the stand-in for the platform's agents (com.dallara.situate is not in the repository):
// the file copies of //host:id="A"/file:. Source and destination agents are both this machine,
// so a copy is a local copy of each FileTransfer entry into its destination folder:
//   startCopy(guid, FileTransfer, logBase, instanceId)  records the transfer on the source
//   getPreCopyStatus(guid)                              successful once recorded
//   copyTo2(guid, kind, AssetData dest, EndpointData) / copyTo(guid, host, port)
//                                                       copies on a worker thread
//   getCopyStatus(guid, host)                           progress and result (FileTransferStatus)
//   endCopy(guid), cancel(guid)                         forget / stop the transfer
//   readStructure(path)                                 "s<bytes>" of a file or tree, "x<error>"
// Entry options honoured: renameTo, omitSrcDir, createDestinationPath, move and the include (0) /
// exclude (1) name filters.
package com.dallara.situate.agent;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FileTransfer;
import com.dallara.situate.FileTransferStatus;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;

class LocalCopies
{
    private static final ConcurrentHashMap<String, FileTransfer> transfers = new ConcurrentHashMap<String, FileTransfer>();
    private static final ConcurrentHashMap<String, FileTransferStatus> status = new ConcurrentHashMap<String, FileTransferStatus>();
    private static final ConcurrentHashMap<String, Boolean> canceled = new ConcurrentHashMap<String, Boolean>();

    static boolean serves(String op)
    {
        switch (op)
        {
            case "startCopy":
            case "getPreCopyStatus":
            case "copyTo":
            case "copyTo2":
            case "getCopyStatus":
            case "endCopy":
            case "cancel":
            case "readStructure":
                return true;
            default:
                return false;
        }
    }

    static Object execute(String op, Object[] args) throws DirectoryException
    {
        String guid = (String) args[0];
        switch (op)
        {
            case "startCopy":
                transfers.put(guid, (FileTransfer) args[1]);
                return null;
            case "getPreCopyStatus":
            {
                transfer(guid);
                FileTransferStatus s = new FileTransferStatus();
                s.setSuccessful(true);
                return s;
            }
            case "copyTo":
            case "copyTo2":
            {
                final FileTransfer t = transfer(guid);
                final String g = guid;
                FileTransferStatus s = new FileTransferStatus();
                status.put(g, s);
                Thread th = new Thread(() -> copy(g, t), "copy " + g);
                th.setDaemon(true);
                th.start();
                return null;
            }
            case "getCopyStatus":
            {
                FileTransferStatus s = status.get(guid);
                if (s == null)
                    return null;
                synchronized (s)
                {
                    return s.clone();
                }
            }
            case "endCopy":
                transfers.remove(guid);
                status.remove(guid);
                canceled.remove(guid);
                return null;
            case "cancel":
                canceled.put(guid, Boolean.TRUE);
                return null;
            case "readStructure":
                return structure(Paths.get(guid));
            default:
                throw new NotImplementedException();
        }
    }

    private static FileTransfer transfer(String guid) throws DirectoryException
    {
        FileTransfer t = transfers.get(guid);
        if (t == null)
            throw new NotFoundException("copy", new Attribute[] { new Attribute(guid) });
        return t;
    }

    private static String structure(Path p)
    {
        try (Stream<Path> s = Files.walk(p))
        {
            long size = 0;
            for (Path x : (Iterable<Path>) s::iterator)
                if (Files.isRegularFile(x))
                    size += Files.size(x);
            return "s" + size;
        }
        catch (IOException | RuntimeException e)
        {
            return "x" + e.getMessage();
        }
    }

    private static void copy(String guid, FileTransfer t)
    {
        FileTransferStatus s = status.get(guid);
        try
        {
            long total = 0;
            for (FileTransfer.FileListEntry e : t.getFileList())
                total += Long.parseLong(structure(Paths.get(e.getSourceFile())).substring(1).replaceAll("\\D.*", "0"));
            synchronized (s)
            {
                s.setTotalBytesToCopy(total);
            }
            for (FileTransfer.FileListEntry e : t.getFileList())
            {
                synchronized (s)
                {
                    s.setSrc(e.getSourceFile());
                    s.setDestDir(e.getDestDir());
                }
                copyEntry(guid, e, s);
            }
            synchronized (s)
            {
                // the end of the whole transfer names no entry
                s.setSrc(null);
                s.setDestDir(null);
                s.setSuccessful(true);
            }
        }
        catch (IOException | RuntimeException ex)
        {
            synchronized (s)
            {
                s.setFailed(true);
                s.setErrorBuf("Copy failed: " + ex.getMessage());
                s.setErrorStrerror(ex.getClass().getSimpleName());
            }
        }
    }

    private static void copyEntry(String guid, FileTransfer.FileListEntry e, FileTransferStatus s) throws IOException
    {
        Path src = Paths.get(e.getSourceFile());
        Path dest = Paths.get(e.getDestDir());
        if (!Files.exists(src))
            throw new IOException("No such file " + src);
        if (!Files.isDirectory(dest))
        {
            if (!e.isCreateDestinationPath())
                throw new IOException("No such directory " + dest);
            Files.createDirectories(dest);
        }
        List<PathMatcher> include = new ArrayList<PathMatcher>();
        List<PathMatcher> exclude = new ArrayList<PathMatcher>();
        if (e.getFilters() != null)
            for (FileTransfer.FilterEntry f : e.getFilters())
                (f.getType() == 1 ? exclude : include).add(FileSystems.getDefault().getPathMatcher("glob:" + f.getPattern()));
        Path base;
        if (Files.isDirectory(src))
            base = e.isOmitSrcDir() ? dest : dest.resolve(e.getRenameTo() != null && !e.getRenameTo().isEmpty()
                    ? e.getRenameTo() : src.getFileName().toString());
        else
            base = dest.resolve(e.getRenameTo() != null && !e.getRenameTo().isEmpty() ? e.getRenameTo()
                    : src.getFileName().toString());
        List<Path> all = new ArrayList<Path>();
        try (Stream<Path> w = Files.walk(src))
        {
            w.forEach(all::add);
        }
        for (Path x : all)
        {
            if (canceled.containsKey(guid))
                throw new IOException("Canceled");
            Path name = x.getFileName();
            boolean ok = include.isEmpty() || Files.isDirectory(x) || include.stream().anyMatch(m -> m.matches(name));
            ok &= exclude.stream().noneMatch(m -> m.matches(name));
            if (!ok)
                continue;
            Path to = x.equals(src) ? base : base.resolve(src.relativize(x).toString());
            if (Files.isDirectory(x))
                Files.createDirectories(to);
            else
            {
                Files.createDirectories(to.getParent());
                Files.copy(x, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                synchronized (s)
                {
                    s.setFile(to.toString());
                    s.setFileBytesToCopy(Files.size(x));
                    s.setFileBytesCopied(Files.size(x));
                    s.setTotalBytesCopied(s.getTotalBytesCopied() + Files.size(x));
                }
            }
        }
        if (e.isMove())
            try (Stream<Path> w = Files.walk(src))
            {
                for (Path x : (Iterable<Path>) w.sorted(Comparator.reverseOrder())::iterator)
                    Files.delete(x);
            }
    }
}
