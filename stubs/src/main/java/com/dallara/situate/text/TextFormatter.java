// Stand-in for the platform library's text.TextFormatter (com.dallara.situate is not in the repository).
package com.dallara.situate.text;

/** Text helpers. */
public final class TextFormatter
{
    private TextFormatter()
    {
    }

    /** "realized by trade 12" becomes "Realized By Trade 12": the first letter of each word upper case, the rest lower case. */
    public static String toCamelCase(String text)
    {
        if (text == null)
            return null;
        StringBuilder b = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                start = true;
                b.append(c);
            } else {
                b.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
                start = false;
            }
        }
        return b.toString();
    }

    /** Escapes &amp; &lt; &gt; and quotes for HTML; with newlines true, line breaks become &lt;br&gt;. */
    public static String escapeHTML(String text, boolean newlines)
    {
        if (text == null)
            return "";
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append("&#39;"); break;
            case '\r': if (!newlines) b.append(c); break;
            case '\n': b.append(newlines ? "<br>" : "\n"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
