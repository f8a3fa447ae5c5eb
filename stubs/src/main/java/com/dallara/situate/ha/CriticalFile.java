// Stand-in for the platform's CriticalFile, a file the HA service replicates (com.dallara.situate is
// not in the repository). On one machine it only names a file; relative paths are relative to the
// host install folder.
package com.dallara.situate.ha;

import java.io.File;

import com.dallara.situate.agent.LocalHost;

public class CriticalFile
{
    private final String relativePath;
    private final int mode;
    private final int level;
    private final boolean recursive;
    private final String suffix;

    public CriticalFile(String relativePath)
    {
        this(relativePath, 0664, 1, false, null);
    }

    public CriticalFile(String relativePath, int mode)
    {
        this(relativePath, mode, 1, false, null);
    }

    public CriticalFile(String relativePath, int mode, int level)
    {
        this(relativePath, mode, level, false, null);
    }

    public CriticalFile(String relativePath, int mode, int level, boolean recursive, String suffix)
    {
        this.relativePath = relativePath;
        this.mode = mode;
        this.level = level;
        this.recursive = recursive;
        this.suffix = suffix;
    }

    public String getRelativePath()
    {
        return relativePath;
    }

    public int getMode()
    {
        return mode;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean isRecursive()
    {
        return recursive;
    }

    public String getSuffix()
    {
        return suffix;
    }

    /** Deletes the file. */
    public boolean remove()
    {
        return resolve(relativePath).delete();
    }

    static File resolve(String path)
    {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(LocalHost.getInstallPath(), path);
    }
}
