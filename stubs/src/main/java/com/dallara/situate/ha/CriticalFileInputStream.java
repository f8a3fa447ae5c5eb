// Stand-in for the platform's CriticalFileInputStream (com.dallara.situate is not in the
// repository): the file is read into memory, so a failed parse can read it again (canRetry).
package com.dallara.situate.ha;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class CriticalFileInputStream extends InputStream
{
    private static final int TRIES = 3;

    private final byte[] data;
    private ByteArrayInputStream in;
    private int tries;

    public CriticalFileInputStream(String path) throws IOException
    {
        data = Files.readAllBytes(CriticalFile.resolve(path).toPath());
        in = new ByteArrayInputStream(data);
    }

    /** True while another read from the start may be tried; each call rewinds the stream. */
    public boolean canRetry()
    {
        if (tries >= TRIES)
            return false;
        tries++;
        in = new ByteArrayInputStream(data);
        return true;
    }

    public int read() throws IOException
    {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return in.read(b, off, len);
    }

    public int available()
    {
        return in.available();
    }
}
