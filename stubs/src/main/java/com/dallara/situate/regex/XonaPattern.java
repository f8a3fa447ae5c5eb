// Stand-in for the platform library's regex.XonaPattern (com.dallara.situate is not in the repository).
package com.dallara.situate.regex;

import java.util.regex.Pattern;

/**
 * A regular expression (java.util.regex) that may be written between slashes with trailing flag
 * letters, as in /web[0-9]+/i. matches() looks for the pattern anywhere in the text; anchor it with
 * ^ and $ for a whole match.
 */
public class XonaPattern
{
    /** Flag bit of compile(String, int): ignore case. */
    private static final int CASE_INSENSITIVE = 1;

    private final Pattern pattern;

    private XonaPattern(Pattern pattern)
    {
        this.pattern = pattern;
    }

    /** Compiles the pattern; flags bit 1 ignores case. A /…/flags wrapper is removed. */
    public static XonaPattern compile(String regex, int flags)
    {
        int javaFlags = (flags & CASE_INSENSITIVE) != 0 ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        int end = regex.lastIndexOf('/');
        if (regex.length() > 1 && regex.startsWith("/") && end > 0 && regex.substring(end + 1).matches("[imsx]*"))
            regex = regex.substring(1, end);
        return new XonaPattern(Pattern.compile(regex, javaFlags));
    }

    /** Compiles /pattern/flags (flags i, m, s, x) or, without the slashes, the plain pattern. */
    public static XonaPattern compilePatternAndFlags(String spec)
    {
        int end = spec.lastIndexOf('/');
        if (spec.length() > 1 && spec.startsWith("/") && end > 0 && spec.substring(end + 1).matches("[imsx]*")) {
            int flags = 0;
            for (char c : spec.substring(end + 1).toCharArray()) {
                switch (c) {
                case 'i': flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
                case 'm': flags |= Pattern.MULTILINE; break;
                case 's': flags |= Pattern.DOTALL; break;
                default: flags |= Pattern.COMMENTS; break;
                }
            }
            return new XonaPattern(Pattern.compile(spec.substring(1, end), flags));
        }
        return new XonaPattern(Pattern.compile(spec));
    }

    /** Whether the pattern occurs in the text. */
    public boolean matches(String text)
    {
        return text != null && pattern.matcher(text).find();
    }

    @Override
    public String toString()
    {
        return pattern.pattern();
    }
}
