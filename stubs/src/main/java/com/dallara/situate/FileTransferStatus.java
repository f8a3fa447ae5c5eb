// Stand-in for the platform's FileTransferStatus, the progress and result of a file copy
// (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;

public class FileTransferStatus implements Cloneable, Serializable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    private boolean failed;
    private boolean successful;
    private String errorBuf;
    private String errorStrerror;
    private String src;
    private String destDir;
    private String file;
    private String logFile;
    private long totalBytesCopied;
    private long totalBytesToCopy;
    private long fileBytesCopied;
    private long fileBytesToCopy;

    public boolean isFailed()
    {
        return failed;
    }

    public void setFailed(boolean failed)
    {
        this.failed = failed;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public void setSuccessful(boolean successful)
    {
        this.successful = successful;
    }

    public String getErrorBuf()
    {
        return errorBuf;
    }

    public void setErrorBuf(String errorBuf)
    {
        this.errorBuf = errorBuf;
    }

    public String getErrorStrerror()
    {
        return errorStrerror;
    }

    public void setErrorStrerror(String errorStrerror)
    {
        this.errorStrerror = errorStrerror;
    }

    public String getSrc()
    {
        return src;
    }

    public void setSrc(String src)
    {
        this.src = src;
    }

    public String getDestDir()
    {
        return destDir;
    }

    public void setDestDir(String destDir)
    {
        this.destDir = destDir;
    }

    public String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    public String getLogFile()
    {
        return logFile;
    }

    public void setLogFile(String logFile)
    {
        this.logFile = logFile;
    }

    public long getTotalBytesCopied()
    {
        return totalBytesCopied;
    }

    public void setTotalBytesCopied(long v)
    {
        totalBytesCopied = v;
    }

    public long getTotalBytesToCopy()
    {
        return totalBytesToCopy;
    }

    public void setTotalBytesToCopy(long v)
    {
        totalBytesToCopy = v;
    }

    public long getFileBytesCopied()
    {
        return fileBytesCopied;
    }

    public void setFileBytesCopied(long v)
    {
        fileBytesCopied = v;
    }

    public long getFileBytesToCopy()
    {
        return fileBytesToCopy;
    }

    public void setFileBytesToCopy(long v)
    {
        fileBytesToCopy = v;
    }

    /** The file name as shown to users: the last path component. */
    public static String fixFileName(String name)
    {
        if (name == null)
            return null;
        int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(i + 1);
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("failed", failed).append("successful", successful).append("errorBuf", errorBuf)
                .append("errorStrerror", errorStrerror).append("src", src).append("destDir", destDir)
                .append("file", file).append("logFile", logFile).append("totalBytesCopied", totalBytesCopied)
                .append("totalBytesToCopy", totalBytesToCopy).append("fileBytesCopied", fileBytesCopied)
                .append("fileBytesToCopy", fileBytesToCopy).endObject();
    }
}
