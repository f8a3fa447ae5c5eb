// Stand-in for the platform library's csv.CSVParserImpl (com.dallara.situate is not in the repository).
package com.dallara.situate.csv;

import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Comma-separated values with double-quote quoting. */
public class CSVParserImpl implements CSVParser
{
    public CSVParserImpl()
    {
    }

    /** Reads the whole file (through the platform's file stream) into a CSV object. */
    @Override
    public CSV parse(SitFile file) throws IOException
    {
        List<List<String>> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new SitInputStream(file), StandardCharsets.UTF_8))) {
            CsvSplitter s = new CsvSplitter(r, '"', ',');
            List<String> fields;
            while ((fields = s.next()) != null)
                rows.add(fields);
        }
        return new CSV(rows);
    }

    /** The fields of one line: "a, \"b,c\"" gives [a, b,c] (fields are trimmed outside quotes). */
    public static List<String> parseString(String line)
    {
        List<String> out = new ArrayList<>();
        if (line == null)
            return out;
        try {
            CsvSplitter s = new CsvSplitter(new BufferedReader(new StringReader(line)), '"', ',');
            List<String> fields = s.next();
            if (fields != null)
                for (String f : fields)
                    out.add(f.trim());
        } catch (IOException e) {
            // an unterminated quote: the line is one field
            out.add(line.trim());
        }
        return out;
    }
}
