// Stand-in for the platform's SitOutputStream (com.dallara.situate is not in the repository):
// writes (creates or replaces) a SitFile on this machine (see SitFile).
package com.dallara.situate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public class SitOutputStream extends FilterOutputStream
{
    public SitOutputStream(SitFile file, int mode) throws DirectoryException, IOException
    {
        super(open(file.getLocalFile()));
    }

    private static FileOutputStream open(File f) throws IOException
    {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        return new FileOutputStream(f);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
}
