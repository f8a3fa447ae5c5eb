/*
 * Holds three settings for a CSV refiner task and gives them the base class's copy, equality,
 * difference and JSON behaviour. equals, hashCode and both JSON methods all work over varName,
 * containsHeader and headerRow, on top of whatever the base class contributes.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;
import java.util.Objects;

/**
 * Older CSV refiner settings: variable name, header flag and header row. CSV2RefinerConfig has a
 * constructor that converts from it.
 */
public class CSVRefinerConfig extends WorkflowConfigObject {

    public CSVRefinerConfig() {
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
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

    @Override
    protected Object clone() {
        // Builds a new instance with the constructor instead of super.clone. Only these three
        // fields are copied; base class state keeps its constructor defaults.
        CSVRefinerConfig c = new CSVRefinerConfig();
        c.varName = varName;
        c.containsHeader = containsHeader;
        c.headerRow = headerRow;
        return c;
    }

    /**
     * Two configs are equal only when they are the same class, their base class state passes
     * super.equals, and all three own fields match. A subclass instance therefore never equals a
     * plain CSVRefinerConfig.
     */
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
        final CSVRefinerConfig other = (CSVRefinerConfig) obj;
        if (this.containsHeader != other.containsHeader) {
            return false;
        }
        if (this.headerRow != other.headerRow) {
            return false;
        }
        if (!Objects.equals(this.varName, other.varName)) {
            return false;
        }
        return true;
    }

    /**
     * Combines only the three own fields. For example, a null varName, no header and headerRow -1
     * give 7*67=469, then 469*67=31423, then 31423*67-1=2105340.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.varName);
        hash = 67 * hash + (this.containsHeader ? 1 : 0);
        hash = 67 * hash + this.headerRow;
        return hash;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
        // rhs must be a CSVRefinerConfig. Only the variable name is compared; header changes are
        // not listed.
        CSVRefinerConfig r = (CSVRefinerConfig) rhs;
        if (!Objects.equals(varName, r.varName)) {
            diffs.add(new Difference(Difference.DF_MODIFIED, "Variable name was changed", varName, r.varName));
        }
    }

    /**
     * startObject comes before super.encodeJSON, so the base class fields land inside the same
     * JSON object as the three fields appended here.
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        b.append("varName", this.varName);
        b.append("headerRow", this.headerRow);
        b.append("containsHeader", this.containsHeader);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // The base class reads its keys first, matching the order in encodeJSON. Every own field
        // is then overwritten, so a decode replaces the -1 headerRow default with the value read.
        super.decodeJSON(jb);
        this.varName = jb.readString("varName");
        this.containsHeader = jb.readBoolean("containsHeader");
        this.headerRow = jb.readInt("headerRow");
        return jb;
    }

    private String varName;
    private boolean containsHeader;
    /**
     * Default header row is -1.
     */
    private int headerRow = -1;
    private static final long serialVersionUID = 4713259816729423994L;

}
