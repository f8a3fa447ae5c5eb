// Stand-in for the platform's SitFile, a file on an asset named "//asset/path" (com.dallara.situate
// is not in the repository); its string form is "/<sourceType>//asset/path", which names the same
// file again. The agent stand-in acts on this machine, so every asset's files are this machine's
// files (see agent.LocalAgent).
package com.dallara.situate;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class SitFile implements Cloneable, Serializable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    private transient Directory directory;
    private String sourceType;
    private String path;

    public SitFile()
    {
    }

    public SitFile(Directory directory, String sourceType, String path)
    {
        this.directory = directory;
        this.sourceType = sourceType;
        String form = "/" + sourceType;
        this.path = path != null && path.startsWith(form + "//") ? path.substring(form.length()) : path;
    }

    public Directory getDirectory()
    {
        return directory;
    }

    public void setDirectory(Directory directory)
    {
        this.directory = directory;
    }

    public String getSourceType()
    {
        return sourceType;
    }

    /** The whole name, "//asset/path". */
    public String getPath()
    {
        return path;
    }

    /** The asset of "//asset/path", or null. */
    public String getAsset()
    {
        if (path == null || !path.startsWith("//"))
            return null;
        int i = path.indexOf('/', 2);
        return i < 0 ? path.substring(2) : path.substring(2, i);
    }

    /** The path after the asset, without its leading slash. */
    public String getAssetPart()
    {
        if (path == null)
            return null;
        if (!path.startsWith("//"))
            return path.startsWith("/") ? path.substring(1) : path;
        int i = path.indexOf('/', 2);
        return i < 0 ? "" : path.substring(i + 1);
    }

    /** The path on the asset: "/a/b" for Unix semantics (0), "a\b" style for Windows (1). */
    public String getPathPart(int ossSemantics)
    {
        String p = getAssetPart();
        if (p == null)
            return null;
        if (ossSemantics == 1 && p.matches("^[a-zA-Z]:.*"))
            return p.replace('/', '\\');
        return "/" + p;
    }

    public String getName()
    {
        String p = getAssetPart();
        if (p == null)
            return null;
        while (p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The local file this name stands for. */
    public File getLocalFile()
    {
        return new File(getPathPart(0));
    }

    public long getLastModified()
    {
        return getLocalFile().lastModified();
    }

    public long length()
    {
        return getLocalFile().length();
    }

    public boolean isDirectory()
    {
        return getLocalFile().isDirectory();
    }

    public SitFile[] list() throws IOException
    {
        return list(null);
    }

    /** The files in this directory whose names match one of the regular expressions (all when null). */
    public SitFile[] list(String[] patterns) throws IOException
    {
        File[] files = getLocalFile().listFiles();
        if (files == null)
            throw new IOException("Unable to list " + path);
        List<Pattern> ps = new ArrayList<Pattern>();
        if (patterns != null)
            for (String g : patterns)
                ps.add(Pattern.compile(g));
        String base = path.endsWith("/") ? path : path + "/";
        List<SitFile> r = new ArrayList<SitFile>();
        for (File f : files)
        {
            boolean ok = ps.isEmpty();
            for (Pattern p : ps)
                ok |= p.matcher(f.getName()).matches();
            if (ok)
                r.add(new SitFile(directory, sourceType, base + f.getName()));
        }
        return r.toArray(new SitFile[0]);
    }

    public SitFile clone()
    {
        try
        {
            return (SitFile) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof SitFile && Objects.equals(((SitFile) o).sourceType, sourceType)
                && Objects.equals(((SitFile) o).path, path);
    }

    public int hashCode()
    {
        return Objects.hash(sourceType, path);
    }

    /** "/asset//host/path" for the file "//host/path" of source type "asset". */
    public String toString()
    {
        return "/" + sourceType + path;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("sourceType", sourceType).append("path", path).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        sourceType = r.hasMember("sourceType") ? r.readString("sourceType") : "asset";
        path = r.readString("path");
        return r;
    }
}
