// Stand-in for the platform library's csv.CCSVParser (com.dallara.situate is not in the repository).
package com.dallara.situate.csv;

import com.dallara.situate.Any;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/** Parses CSV text into an expression-language value. */
public final class CCSVParser
{
    private CCSVParser()
    {
    }

    /** The outcome: error is null on success, result the parsed value. */
    public static class Result
    {
        public com.dallara.situate.sel.Error error;
        public Any result;
    }

    /**
     * headerRow is the 1-based line of the header (0 = no header). Without a header the result is an
     * array of rows, each an array of strings; with one it is an array of maps from the header names
     * to the strings of each row after the header (lines before the header are skipped).
     */
    public static Result parse(String text, String quoteChar, String fieldSeparator, int headerRow)
    {
        Result r = new Result();
        CsvSplitter s = new CsvSplitter(new BufferedReader(new StringReader(text == null ? "" : text)),
                CsvSplitter.quoteChar(quoteChar), CsvSplitter.separatorChar(fieldSeparator));
        CAnyArray rows = new CAnyArray();
        List<String> header = null;
        int record = 0;
        try {
            List<String> fields;
            while ((fields = s.next()) != null) {
                record++;
                if (headerRow > 0 && record < headerRow)
                    continue;
                if (headerRow > 0 && record == headerRow) {
                    header = fields;
                    continue;
                }
                if (header == null) {
                    CAnyArray row = new CAnyArray();
                    for (String f : fields)
                        row.add(CAny.createString(f));
                    rows.add(row);
                } else {
                    CAnyMap row = new CAnyMap();
                    for (int i = 0; i < header.size(); i++)
                        row.setAttribute(header.get(i), i < fields.size() ? fields.get(i) : "");
                    rows.add(row);
                }
            }
        } catch (IOException e) {
            r.error = new com.dallara.situate.sel.Error("SyntaxError", 1, e.getMessage(), "<csv>", s.getRecordLine());
            return r;
        }
        r.result = CAny.create(rows);
        return r;
    }
}
