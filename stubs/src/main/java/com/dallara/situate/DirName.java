// Stand-in for the platform library's DirName (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A directory name: {@code ["/" | "//"] entry ("/" entry)*}. "//" starts at a remote object (host, endpoint),
 * a single "/" at the local directory root; "/" alone is the root.
 */
public class DirName implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String prefix;
    private final ArrayList<DirNameEntry> entries = new ArrayList<DirNameEntry>();

    private DirName(String prefix)
    {
        this.prefix = prefix;
    }

    public static DirName createFromString(String s) throws DirectoryException
    {
        String prefix = s.startsWith("//") ? "//" : s.startsWith("/") ? "/" : "";
        DirName dn = new DirName(prefix);
        int[] pos = { prefix.length() };
        while (pos[0] < s.length()) {
            dn.entries.add(DirNameEntry.parse(s, pos));
            if (pos[0] < s.length())
                pos[0]++; // the '/' between entries
            if (pos[0] == s.length() && s.endsWith("/") && s.length() > prefix.length())
                throw DirNameEntry.syntax(s, pos[0]);
        }
        return dn;
    }

    /**
     * The file at path on the host asset: {@code //host:id="asset"/filesystem:name="/"/directory:name="a"/file:name="b"}.
     * A path that starts with a drive letter ("C:\x\y") gets the filesystem "C:" and is split on '\' and '/'.
     */
    public static DirName createFromAssetAndPath(String asset, String path) throws DirectoryException
    {
        if (asset == null || path == null)
            throw new BadArgumentException("badDirName", new Attribute[] { new Attribute(asset + ":" + path) });
        DirName dn = new DirName("//");
        DirNameEntry host = new DirNameEntry("host");
        host.setAttribute("id", asset);
        dn.entries.add(host);
        String filesystem = "/";
        String rest = path;
        String separators = "/";
        if (path.matches("^[a-zA-Z]:.*")) {
            filesystem = path.substring(0, 2);
            rest = path.substring(2);
            separators = "[/\\\\]";
        }
        DirNameEntry fs = new DirNameEntry("filesystem");
        fs.setAttribute("name", filesystem);
        dn.entries.add(fs);
        ArrayList<String> parts = new ArrayList<String>();
        for (String p : rest.split(separators))
            if (!p.isEmpty())
                parts.add(p);
        for (int i = 0; i < parts.size(); i++) {
            DirNameEntry e = new DirNameEntry(i == parts.size() - 1 ? "file" : "directory");
            e.setAttribute("name", parts.get(i));
            dn.entries.add(e);
        }
        return dn;
    }

    /** {@code file://asset/path} as createFromAssetAndPath(asset, "/path"). */
    public static DirName fromFileURL(String url) throws DirectoryException
    {
        if (url == null || !url.startsWith("file://"))
            throw new BadArgumentException("badDirName", new Attribute[] { new Attribute(url) });
        String s = url.substring("file://".length());
        int slash = s.indexOf('/');
        if (slash <= 0)
            throw new BadArgumentException("badDirName", new Attribute[] { new Attribute(url) });
        return createFromAssetAndPath(s.substring(0, slash), s.substring(slash));
    }

    /** The entry at index (0 = first after the prefix). */
    public DirNameEntry get(int index) throws DirectoryException
    {
        if (index < 0 || index >= entries.size())
            throw new NotFoundException("noSuchEntry", new Attribute[] { new Attribute(toString()), new Attribute(index) });
        return entries.get(index);
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(prefix);
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0)
                b.append('/');
            b.append(entries.get(i));
        }
        return b.length() == 0 ? "/" : b.toString();
    }
}
