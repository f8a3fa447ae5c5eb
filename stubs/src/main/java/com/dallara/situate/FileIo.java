// Stand-in for the platform's FileIo, one block of a remote file read or write
// (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;

public class FileIo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long size;
    private final long ofs;
    private final int error;
    private final byte[] bytes;
    private int acl;
    private String errorDesc;

    public FileIo(long size, long ofs, int error, byte[] bytes)
    {
        this.size = size;
        this.ofs = ofs;
        this.error = error;
        this.bytes = bytes;
    }

    /** The size of the whole file. */
    public long getSize()
    {
        return size;
    }

    public long getOfs()
    {
        return ofs;
    }

    public int getError()
    {
        return error;
    }

    public String getErrorDesc()
    {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc)
    {
        this.errorDesc = errorDesc;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public long getLen()
    {
        return bytes == null ? 0 : bytes.length;
    }

    /** The file's permission bits. */
    public int getAcl()
    {
        return acl;
    }

    public void setAcl(int acl)
    {
        this.acl = acl;
    }
}
