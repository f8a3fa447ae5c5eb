// Stand-in for the platform library's csv.hyper.HyperCSV (com.dallara.situate is not in the repository).
package com.dallara.situate.csv.hyper;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.Principal;
import com.dallara.situate.TypeException;
import com.dallara.situate.csv.CsvSplitter;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.Parser;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.Result;
import com.dallara.situate.sel.SelBigDecimal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A streaming CSV reader that converts each record into typed column values (CSVToDb). The file is
 * on this machine (the XonaServer asset). Conversion problems are collected as errors, short
 * records as warnings; with a task log, they are also written to it.
 */
public class HyperCSV
{
    private final Principal principal;
    private final String file;
    private final String taskLog;
    private final int verbose;
    private final String charEnc;
    private final String quote;
    private final String field;
    private final int headerLines;
    private final AbstractVariableSet vars;
    private final List<CSVRow> rows = new ArrayList<>();
    private final List<com.dallara.situate.sel.Error> errors = new ArrayList<>();
    private final List<com.dallara.situate.sel.Error> warnings = new ArrayList<>();
    private BufferedReader reader;
    private CsvSplitter splitter;
    private volatile boolean canceled;

    public HyperCSV(Directory directory, DirName cwd, String file, String taskLog, int verbose, String charEnc,
            String quote, String field, int headerLines, AbstractVariableSet vars)
    {
        this(directory == null ? null : directory.getLoginPrincipal(), file, taskLog, verbose, charEnc, quote, field,
                headerLines, vars);
    }

    public HyperCSV(Principal principal, String file, String taskLog, int verbose, String charEnc, String quote,
            String field, int headerLines, AbstractVariableSet vars)
    {
        this.principal = principal;
        this.file = file;
        this.taskLog = taskLog;
        this.verbose = verbose;
        this.charEnc = charEnc;
        this.quote = quote;
        this.field = field;
        this.headerLines = headerLines;
        this.vars = vars;
    }

    public void addRow(CSVRow row)
    {
        rows.add(row);
    }

    /** Opens the file and skips the header lines; an unreadable file is reported as an error. */
    public synchronized void start()
    {
        try {
            Charset cs = charEnc == null ? StandardCharsets.UTF_8 : Charset.forName(charEnc);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), cs));
            splitter = new CsvSplitter(reader, CsvSplitter.quoteChar(quote), CsvSplitter.separatorChar(field));
            for (int i = 0; i < headerLines && splitter.next() != null; i++) {
                // skip
            }
        } catch (IOException | RuntimeException e) {
            error(errors, "IOError", "Unable to read " + file + ": " + e.getMessage(), 0);
            close();
        }
    }

    /** The next converted record, or null at the end of the file, after cancel() or on a read error. */
    public synchronized CSVResultRow getNext()
    {
        if (canceled || splitter == null)
            return null;
        List<String> record;
        try {
            record = splitter.next();
        } catch (IOException e) {
            error(errors, "SyntaxError", e.getMessage(), splitter.getRecordLine());
            close();
            return null;
        }
        if (record == null) {
            close();
            return null;
        }
        int line = splitter.getRecordLine();
        List<com.dallara.situate.sel.Error> rowErrors = new ArrayList<>();
        Any[] values = new Any[rows.size()];
        for (CSVRow r : rows) {
            String text = null;
            if (r.fromRow >= 1 && r.fromRow <= record.size())
                text = record.get(r.fromRow - 1);
            else
                error(warnings, "Warning", "Line " + line + " has no column " + r.fromRow, line);
            Any v = convert(r, text, record, line, rowErrors);
            int at = r.index - 1;
            if (at >= 0 && at < values.length)
                values[at] = v;
        }
        CAnyArray result = new CAnyArray();
        for (Any v : values)
            result.add(v);
        errors.addAll(rowErrors);
        return new CSVResultRow(result, rowErrors.toArray(new com.dallara.situate.sel.Error[0]));
    }

    private Any convert(CSVRow r, String text, List<String> record, int line, List<com.dallara.situate.sel.Error> rowErrors)
    {
        Any value = text == null ? null : CAny.createString(text);
        if (r.script != null && !r.script.trim().isEmpty()) {
            CVariableSet vs = new CVariableSet(vars);
            try {
                vs.defineVariable("value", text);
                CAnyArray all = new CAnyArray();
                for (String f : record)
                    all.add(CAny.createString(f));
                vs.defineVariable("row", all);
            } catch (ReadOnlyVariableSetException e) {
                // a new set is writable
            }
            Parser p = new Parser(file + ":" + line + "/" + r.index, r.script, vs);
            Result res = p.executeExpression(principal, vs);
            p.close();
            if (!res.isSuccessful()) {
                rowErrors.add(res.getFirstError());
                log(res.getFirstError().toString());
                return null;
            }
            value = res.getExpressionResult();
        }
        if (value == null || value.isNull() || value.isUndefined())
            return null;
        try {
            String s = value.getType() == Any.TYPE_STRING ? value.getString().trim() : null;
            switch (r.type) {
            case Any.TYPE_BOOLEAN:
                if (s != null)
                    return Attribute.createFromObject(s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes"));
                return Attribute.createFromObject(Parser.promoteToBoolean(value));
            case Any.TYPE_INT32:
                return new Attribute(Parser.promoteToInt32(value));
            case Any.TYPE_INT64:
                return new Attribute(Parser.promoteToInt64(value));
            case Any.TYPE_FLOAT:
            case Any.TYPE_DOUBLE:
                return new Attribute(s != null ? Double.parseDouble(s) : value.getDouble());
            case 13:
                return Attribute.createFromObject(s != null ? parseDate(s) : value.getObject());
            case Any.TYPE_BIGDECIMAL:
                return new Attribute(s != null ? new SelBigDecimal(new BigDecimal(s)) : value.getBigDecimal());
            default:
                return s != null ? value : CAny.createString(Parser.promoteToString(value));
            }
        } catch (TypeException | NotSerializableException | RuntimeException e) {
            com.dallara.situate.sel.Error err = new com.dallara.situate.sel.Error("TypeError", 3,
                    "Column " + r.index + ": cannot convert '" + value + "'", file, line);
            rowErrors.add(err);
            log(err.toString());
            return null;
        }
    }

    /** Milliseconds since 1970, an ISO-8601 instant, or an ISO date (midnight, local zone). */
    private static Date parseDate(String s)
    {
        if (s.matches("-?\\d+"))
            return new Date(Long.parseLong(s));
        if (s.length() == 10)
            return Date.from(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return Date.from(Instant.parse(s));
    }

    private void error(List<com.dallara.situate.sel.Error> to, String type, String message, int line)
    {
        com.dallara.situate.sel.Error e = new com.dallara.situate.sel.Error(type, 0, message, file, line);
        to.add(e);
        log(e.toString());
    }

    private void log(String message)
    {
        if (taskLog == null || verbose <= 0)
            return;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(taskLog, true), StandardCharsets.UTF_8)) {
            w.write(message + "\n");
        } catch (IOException e) {
            // the task log is optional
        }
    }

    public void cancel()
    {
        canceled = true;
    }

    public synchronized void close()
    {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // closing
            }
        }
        reader = null;
        splitter = null;
    }

    public com.dallara.situate.sel.Error[] getErrors()
    {
        return errors.toArray(new com.dallara.situate.sel.Error[0]);
    }

    public com.dallara.situate.sel.Error[] getWarnings()
    {
        return warnings.toArray(new com.dallara.situate.sel.Error[0]);
    }
}
