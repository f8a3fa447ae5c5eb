// Stand-in for the platform library's CSV tokenizer (com.dallara.situate is not in the repository).
package com.dallara.situate.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV records: fields split by the separator, a field may be quoted, a doubled quote inside
 * quotes is one quote, and a quoted field may span lines. Records end at LF or CRLF.
 */
public final class CsvSplitter
{
    private final Reader in;
    private final char quote;
    private final char separator;
    private int line = 1;
    private int recordLine;
    private boolean eof;

    public CsvSplitter(Reader in, char quote, char separator)
    {
        this.in = in;
        this.quote = quote;
        this.separator = separator;
    }

    /** The quote character given as text; empty or null gives '"'. */
    public static char quoteChar(String s)
    {
        return (s == null || s.isEmpty()) ? '"' : s.charAt(0);
    }

    /** The separator given as text; empty or null gives ',', and the two characters \t give a tab. */
    public static char separatorChar(String s)
    {
        if (s == null || s.isEmpty())
            return ',';
        if (s.equals("\\t"))
            return '\t';
        return s.charAt(0);
    }

    /** The line on which the last record read started. */
    public int getRecordLine()
    {
        return recordLine;
    }

    /** The next record, or null at the end; an unterminated quote throws IOException. */
    public List<String> next() throws IOException
    {
        if (eof)
            return null;
        recordLine = line;
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        int c;
        while ((c = in.read()) != -1) {
            any = true;
            char ch = (char) c;
            if (quoted) {
                if (ch == quote) {
                    in.mark(1);
                    int n = in.read();
                    if (n == quote) {
                        field.append(quote);
                    } else {
                        quoted = false;
                        if (n != -1)
                            in.reset();
                    }
                } else {
                    if (ch == '\n')
                        line++;
                    field.append(ch);
                }
            } else if (ch == quote && field.toString().trim().isEmpty()) {
                field.setLength(0);
                quoted = true;
            } else if (ch == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n') {
                line++;
                fields.add(stripCr(field));
                return fields;
            } else {
                field.append(ch);
            }
        }
        eof = true;
        if (quoted)
            throw new IOException("Unterminated quoted field starting on line " + recordLine);
        if (!any)
            return null;
        fields.add(stripCr(field));
        return fields;
    }

    private static String stripCr(StringBuilder b)
    {
        int n = b.length();
        return (n > 0 && b.charAt(n - 1) == '\r') ? b.substring(0, n - 1) : b.toString();
    }
}
