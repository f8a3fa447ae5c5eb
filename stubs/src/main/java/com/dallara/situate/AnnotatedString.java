// Stand-in for the platform library's AnnotatedString (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A value with numbered hints in front: {@code `0:Reports`a12} is the value "a12" with hint 0 (display name)
 * "Reports"; hint 2 marks a value that is an expression. A string that does not start with a backquote is a plain
 * value without hints.
 */
public class AnnotatedString
{
    private static final Pattern HINT = Pattern.compile("`(\\d+):([^`]*)");

    private final TreeMap<Integer, String> hints = new TreeMap<Integer, String>();
    private String value;

    public AnnotatedString()
    {
    }

    /** Parses s into hints and value. */
    public void setString(String s) throws AnnotatedStringException
    {
        hints.clear();
        value = s;
        if (s == null || !s.startsWith("`"))
            return;
        Matcher m = HINT.matcher(s);
        int pos = 0;
        while (m.find(pos) && m.start() == pos) {
            hints.put(Integer.valueOf(m.group(1)), m.group(2));
            pos = m.end();
        }
        if (hints.isEmpty() || pos >= s.length() || s.charAt(pos) != '`')
            throw new AnnotatedStringException("Malformed annotated string: " + s);
        value = s.substring(pos + 1);
    }

    /** The value without its hints. */
    public String getValue()
    {
        return value;
    }

    /** Replaces the value; the hints stay. */
    public void setValue(String value)
    {
        this.value = value;
    }

    /** The text of hint n, or null when there is none. */
    public String getHint(int n)
    {
        return hints.get(Integer.valueOf(n));
    }

    /** Whether s is a well-formed annotated string with at least one hint. */
    public static boolean isAnnotatedString(String s)
    {
        if (s == null || !s.startsWith("`"))
            return false;
        try {
            new AnnotatedString().setString(s);
            return true;
        } catch (AnnotatedStringException e) {
            return false;
        }
    }

    /** Whether s is an annotated string carrying a name (hint 0). */
    public static boolean isAnnotatedStringWithName(String s)
    {
        if (!isAnnotatedString(s))
            return false;
        AnnotatedString as = new AnnotatedString();
        try {
            as.setString(s);
        } catch (AnnotatedStringException e) {
            return false;
        }
        return as.getHint(0) != null;
    }
}
