// Stand-in for the platform's FileListing, a directory listing from an agent (com.dallara.situate
// is not in the repository).
package com.dallara.situate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileListing implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ArrayList<FileListingEntry> files = new ArrayList<FileListingEntry>();

    public List<FileListingEntry> getFiles()
    {
        return files;
    }

    public static class FileListingEntry implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String path;
        private final int mode;
        private final long modified;
        private final long size;

        public FileListingEntry(String path, int mode, long modified, long size)
        {
            this.path = path;
            this.mode = mode;
            this.modified = modified;
            this.size = size;
        }

        public String getPath()
        {
            return path;
        }

        /** Unix mode bits (type and permissions, e.g. 040755 for a directory). */
        public int getMode()
        {
            return mode;
        }

        public long getModified()
        {
            return modified;
        }

        public long getSize()
        {
            return size;
        }
    }
}
