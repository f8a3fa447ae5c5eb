// Stand-in for the platform library's text.SpecialFormatters (com.dallara.situate is not in the repository).
package com.dallara.situate.text;

import java.util.Locale;

/** Human-readable sizes and durations. */
public final class SpecialFormatters
{
    private SpecialFormatters()
    {
    }

    /**
     * A size with a binary prefix and no unit, so the caller appends the unit: 512 gives "512 ",
     * 1536 gives "1.5 K", then M, G, T and P (powers of 1024).
     */
    public static String bytesSize(long bytes)
    {
        if (bytes < 1024)
            return bytes + " ";
        String[] prefixes = { "K", "M", "G", "T", "P" };
        double v = bytes;
        int p = -1;
        while (v >= 1024 && p < prefixes.length - 1) {
            v /= 1024;
            p++;
        }
        return String.format(Locale.ROOT, "%.1f %s", v, prefixes[p]);
    }

    /** A number of seconds as days, hours, minutes and seconds: 3723 gives "1h 2m 3s". */
    public static String intervalTime(long seconds)
    {
        long d = seconds / 86400;
        long h = (seconds % 86400) / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        StringBuilder b = new StringBuilder();
        if (d > 0)
            b.append(d).append("d ");
        if (h > 0 || d > 0)
            b.append(h).append("h ");
        if (m > 0 || h > 0 || d > 0)
            b.append(m).append("m ");
        b.append(s).append('s');
        return b.toString();
    }
}
