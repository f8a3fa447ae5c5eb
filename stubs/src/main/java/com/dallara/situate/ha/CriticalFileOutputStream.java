// Stand-in for the platform's CriticalFileOutputStream (com.dallara.situate is not in the
// repository): writes a temporary file next to the target and renames it over the target on close,
// so readers never see half a file. Relative paths are relative to the host install folder.
package com.dallara.situate.ha;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CriticalFileOutputStream extends FileOutputStream
{
    private final File target;
    private final File tmp;
    private boolean closed;

    public CriticalFileOutputStream(String path, int flags) throws IOException
    {
        this(CriticalFile.resolve(path), tmpFile(CriticalFile.resolve(path)));
    }

    public CriticalFileOutputStream(String path, int flags, boolean createDirs) throws IOException
    {
        this(path, flags);
    }

    private CriticalFileOutputStream(File target, File tmp) throws IOException
    {
        super(tmp);
        this.target = target;
        this.tmp = tmp;
    }

    private static File tmpFile(File target)
    {
        target.getAbsoluteFile().getParentFile().mkdirs();
        return new File(target.getAbsoluteFile().getParentFile(), "." + target.getName() + ".tmp");
    }

    public void close() throws IOException
    {
        if (closed)
            return;
        closed = true;
        super.close();
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
