// Stand-in for the platform's SitInputStream (com.dallara.situate is not in the repository): reads
// a SitFile from this machine (see SitFile). With an encoding, the text is handed on as UTF-8.
package com.dallara.situate;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SitInputStream extends FilterInputStream
{
    public SitInputStream(SitFile file) throws IOException
    {
        super(new FileInputStream(file.getLocalFile()));
    }

    public SitInputStream(SitFile file, String encoding) throws IOException
    {
        super(open(file, encoding));
    }

    private static InputStream open(SitFile file, String encoding) throws IOException
    {
        if (encoding == null || encoding.isEmpty())
            return new FileInputStream(file.getLocalFile());
        byte[] b = Files.readAllBytes(file.getLocalFile().toPath());
        return new ByteArrayInputStream(new String(b, encoding).getBytes(StandardCharsets.UTF_8));
    }
}
