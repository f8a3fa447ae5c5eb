/*
 * Configures a CSV refiner: whether a header is present, which row holds it, the field separator
 * and the quote string. A second constructor fills these from a CSVRefinerConfig and fixes the
 * behavior to BHV_SINGLE. getDifferences, JSON encoding, clone and equality each build on the
 * superclass's result before handling these fields.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;
import java.util.Objects;

public class CSV2RefinerConfig extends RefinerConfigObject {

    private boolean containsHeader;

    public CSV2RefinerConfig() {
    }

    /**
     * Takes the variable name, header flag and header row from the given config and sets the
     * behavior to BHV_SINGLE. The separator and quote keep their defaults.
     */
    public CSV2RefinerConfig(CSVRefinerConfig r) {
        super.setVarName(r.getVarName());
        super.setBehavior(BHV_SINGLE);

        this.containsHeader = r.isContainsHeader();
        this.headerRow = r.getHeaderRow();
    }

    public boolean isContainsHeader() {
        return containsHeader;
    }

    public void setContainsHeader(boolean containsHeader) {
        this.containsHeader = containsHeader;
    }

    public int getHeaderRow() {
        return headerRow;
    }

    public void setHeaderRow(int headerRow) {
        this.headerRow = headerRow;
    }

    /**
     * Return the current field separator string.
     */
    public String getFieldSeparator() {
        return fieldSeparator;
    }

    /**
     * Change the field separator to a specified string.
     */
    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    /**
     * Return the string being used as a quote.
     */
    public String getQuoteCharacter() {
        return quoteCharacter;
    }

    /**
     * Set the characters used as quotes in a CSV file.
     */
    public void setQuoteCharacter(String quoteCharacter) {
        this.quoteCharacter = quoteCharacter;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Every copied field is a primitive or a String, so the shallow super.clone plus these
        // assignments gives a complete copy.
        CSV2RefinerConfig c = (CSV2RefinerConfig) super.clone();
        c.containsHeader = containsHeader;
        c.headerRow = headerRow;
        c.fieldSeparator = fieldSeparator;
        c.quoteCharacter = quoteCharacter;
        return c;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
        CSV2RefinerConfig r = (CSV2RefinerConfig) rhs;
        // The superclass's differences are added first, then the header row and header flag are
        // checked. For example, headerRow -1 against 0 adds a change from "-1" to "0". Changes to
        // the separator or quote are not reported.
        super.getDifferences(diffs, rhs);
        if (headerRow != r.headerRow) {
            diffs.add(new Difference(Difference.DF_MODIFIED, "headerRow was changed", "" + headerRow, "" + r.headerRow));
        }
        if (containsHeader != r.containsHeader) {
            diffs.add(new Difference(Difference.DF_MODIFIED, "containsHeader was changed", "" + containsHeader, "" + r.containsHeader));
        }
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        b.append("headerRow", this.headerRow);
        b.append("containsHeader", this.containsHeader);
        b.append("fieldSeparator", this.fieldSeparator);
        b.append("quoteCharacter", this.quoteCharacter);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // Reads the four keys that encodeJSON writes, after the superclass's fields.
        this.headerRow = jb.readInt("headerRow");
        this.containsHeader = jb.readBoolean("containsHeader");
        this.fieldSeparator = jb.readString("fieldSeparator");
        this.quoteCharacter = jb.readString("quoteCharacter");
        return jb;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields this class's equals compares, so equal configs hash alike.
        int hash = 3;
        hash = 17 * hash + (this.containsHeader ? 1 : 0);
        hash = 17 * hash + this.headerRow;
        hash = 17 * hash + Objects.hashCode(this.fieldSeparator);
        hash = 17 * hash + Objects.hashCode(this.quoteCharacter);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final CSV2RefinerConfig other = (CSV2RefinerConfig) obj;
        if (this.containsHeader != other.containsHeader) {
            return false;
        }
        if (this.headerRow != other.headerRow) {
            return false;
        }
        if (!Objects.equals(this.fieldSeparator, other.fieldSeparator)) {
            return false;
        }
        if (!Objects.equals(this.quoteCharacter, other.quoteCharacter)) {
            return false;
        }
        return true;
    }

    /**
     * The header row starts at -1, the separator at a comma and the quote at a double quote.
     */
    private int headerRow = -1;
    private String fieldSeparator = ",";
    private String quoteCharacter = "\"";
    private static final long serialVersionUID = 4123259816729423014L;

}
