// Stand-in for the platform library's DirNameEntry (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One step of a directory name: {@code class:attr="value",attr=value}. A class with no attributes
 * ({@code file:}) names the class container. Values are written quoted, with \" and \\ escaped.
 */
public class DirNameEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String classname;
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

    DirNameEntry(String classname)
    {
        this.classname = classname;
    }

    public static DirNameEntry createFromString(String s) throws DirectoryException
    {
        int[] pos = { 0 };
        DirNameEntry e = parse(s, pos);
        if (pos[0] != s.length())
            throw syntax(s, pos[0]);
        return e;
    }

    static BadArgumentException syntax(String s, int pos)
    {
        return new BadArgumentException("badDirName", new Attribute[] { new Attribute(s), new Attribute(pos) });
    }

    /** Parses one entry of s from pos[0] up to the next unquoted '/' or the end; pos[0] is left there. */
    static DirNameEntry parse(String s, int[] pos) throws DirectoryException
    {
        int i = pos[0];
        int colon = s.indexOf(':', i);
        int slash = s.indexOf('/', i);
        if (colon <= i || (slash >= 0 && slash < colon))
            throw syntax(s, i);
        DirNameEntry e = new DirNameEntry(s.substring(i, colon));
        i = colon + 1;
        while (i < s.length() && s.charAt(i) != '/') {
            int eq = s.indexOf('=', i);
            if (eq <= i)
                throw syntax(s, i);
            String name = s.substring(i, eq).trim();
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            if (i < s.length() && s.charAt(i) == '"') {
                i++;
                while (true) {
                    if (i >= s.length())
                        throw syntax(s, i);
                    char c = s.charAt(i++);
                    if (c == '"')
                        break;
                    if (c == '\\' && i < s.length())
                        c = s.charAt(i++);
                    value.append(c);
                }
            } else {
                while (i < s.length() && s.charAt(i) != ',' && s.charAt(i) != '/')
                    value.append(s.charAt(i++));
            }
            e.attributes.put(name, value.toString());
            if (i < s.length() && s.charAt(i) == ',')
                i++;
            else if (i < s.length() && s.charAt(i) != '/')
                throw syntax(s, i);
        }
        pos[0] = i;
        return e;
    }

    void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public String getClassname()
    {
        return classname;
    }

    /** The value of attribute name, or null. */
    public String getStringAttribute(String name)
    {
        return attributes.get(name);
    }

    /** The value of attribute name as a string Attribute, or null. */
    public Attribute getAttribute(String name)
    {
        String v = attributes.get(name);
        return v == null ? null : new Attribute(v);
    }

    public String[] getAttributeNames()
    {
        return attributes.keySet().toArray(new String[attributes.size()]);
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(classname).append(':');
        boolean first = true;
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            if (!first)
                b.append(',');
            first = false;
            b.append(a.getKey()).append("=\"").append(a.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return b.toString();
    }
}
