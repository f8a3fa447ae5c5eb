/*
 * Holds the settings for loading a CSV file into a database table: where to connect, which table
 * and file, how to parse the text, and a list of Row entries mapping CSV columns to table columns.
 * The outer config and each Row write and read themselves as JSON objects, and the list is decoded
 * element by element into Row instances. clone gives the copy its own list of cloned Rows.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Config of the CSVToDb task: load the CSV file fileName into table of the database named by
 * endpoint, one Row per column.
 */
public class CSVToDbConfig extends WorkflowConfigObject {

    private static final long serialVersionUID = 1L;

    private String endpoint;
    private String table;
    private String fileName;
    /**
     * Null means UTF-8.
     */
    private String charEncoding;
    /**
     * Quote and field separator characters of the file.
     */
    private String quote = "\"";
    private String field = ",";
    private int headerLines;
    /**
     * Seconds; 0 means no timeout.
     */
    private int queryTimeout;
    /**
     * Starts empty, so a new config has no mappings rather than null. getRows hands out this same
     * list, so callers that add to it change the config.
     */
    private List<Row> rows = new ArrayList<>();

    /**
     * One column: CSV column fromRow (1 = first) goes to table column toRow, of DBType code type and the
     * given size. A non-empty script computes the value instead.
     */
    public static class Row implements Serializable, Cloneable, JSONSupport {

        private static final long serialVersionUID = 1L;

        /**
         * Row has no setters; these fields are filled by decodeJSON and copied by clone.
         */
        private int fromRow;
        private String toRow;
        private int type;
        private int size;
        private String script;

        public Row() {
        }

        public int getFromRow() {
            return fromRow;
        }

        public String getToRow() {
            return toRow;
        }

        public int getType() {
            return type;
        }

        public int getSize() {
            return size;
        }

        public String getScript() {
            return script;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // The shallow copy from Object.clone is a full copy here, since every field is an int
            // or an immutable String.
            return super.clone();
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // Key names must match those read in decodeJSON, or a round trip loses that field.
            return b.startObject().append("fromRow", fromRow).append("toRow", toRow)
                    .append("type", type).append("size", size).append("script", script)
                    .endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            fromRow = jb.readInt("fromRow");
            toRow = jb.readString("toRow");
            type = jb.readInt("type");
            size = jb.readInt("size");
            script = jb.readString("script");
            return jb;
        }
    }

    public CSVToDbConfig() {
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getTable() {
        return table;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCharEncoding() {
        return charEncoding;
    }

    public String getQuote() {
        return quote;
    }

    public String getField() {
        return field;
    }

    public int getHeaderLines() {
        return headerLines;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public List<Row> getRows() {
        return rows;
    }

    @Override
    public boolean isConfigured() {
        // Reports configured whatever the field values, so a config with no endpoint, table or
        // rows still passes.
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        CSVToDbConfig c = (CSVToDbConfig) super.clone();
        // Without a new list, both configs would share one rows list. If rows is null, the copy
        // gets an empty list.
        c.rows = new ArrayList<>();
        if (rows != null) {
            for (Row r : rows) {
                c.rows.add((Row) r.clone());
            }
        }
        return c;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // rows is appended as a list, and each Row writes its own object through Row.encodeJSON.
        return b.startObject().append("endpoint", endpoint).append("table", table)
                .append("fileName", fileName).append("charEncoding", charEncoding)
                .append("quote", quote).append("field", field)
                .append("headerLines", headerLines).append("queryTimeout", queryTimeout)
                .append("rows", rows)
                .endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // Every field is assigned from the reader, so the quote and separator defaults are
        // replaced by the values read.
        endpoint = jb.readString("endpoint");
        table = jb.readString("table");
        fileName = jb.readString("fileName");
        charEncoding = jb.readString("charEncoding");
        quote = jb.readString("quote");
        field = jb.readString("field");
        headerLines = jb.readInt("headerLines");
        queryTimeout = jb.readInt("queryTimeout");
        // Passing Row.class lets the reader build each element as a Row and fill it through
        // Row.decodeJSON.
        rows = jb.readArrayList(Row.class, "rows");
        return jb;
    }
}
