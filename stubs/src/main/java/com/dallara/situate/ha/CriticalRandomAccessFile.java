// Stand-in for the platform's CriticalRandomAccessFile (com.dallara.situate is not in the
// repository): a RandomAccessFile; relative paths are relative to the host install folder.
package com.dallara.situate.ha;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class CriticalRandomAccessFile extends RandomAccessFile
{
    public CriticalRandomAccessFile(String path, String mode, int perms) throws FileNotFoundException
    {
        super(CriticalFile.resolve(path), mode);
    }
}
