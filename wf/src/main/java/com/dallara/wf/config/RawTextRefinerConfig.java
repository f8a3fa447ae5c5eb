/*
 * Adds a single variable name to the parent refiner configuration and folds it into difference
 * reporting, equality, hashing, cloning and JSON, each after the parent's own handling.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;
import java.util.Objects;

public class RawTextRefinerConfig extends RefinerConfigObject {

    private static final long serialVersionUID = 4713259816729423994L;

    private String varName;

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
        // rhs must be a RawTextRefinerConfig, or this cast throws ClassCastException before any
        // difference is recorded.
        RawTextRefinerConfig r = (RawTextRefinerConfig) rhs;
        super.getDifferences(diffs, rhs);
        // Objects.equals treats two null names as equal, so only a real change, such as null to a
        // value, adds an entry with the old and new names.
        if (!Objects.equals(varName, r.varName)) {
            diffs.add(new Difference(Difference.DF_MODIFIED, "Variable name was changed", varName, r.varName));
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.varName);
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
        // Comparing exact classes keeps a subclass instance from equalling this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final RawTextRefinerConfig other = (RawTextRefinerConfig) obj;
        if (!Objects.equals(this.varName, other.varName)) {
            return false;
        }
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        RawTextRefinerConfig r = (RawTextRefinerConfig) super.clone();
        r.varName = this.varName;
        return r;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The parent writes its fields inside the object opened here, so varName sits beside them
        // and the object is closed once.
        b.startObject();
        super.encodeJSON(b);
        return b.append("varName", varName).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // Takes the string stored under the same "varName" key that encodeJSON writes.
        varName = jb.readString("varName");
        return jb;
    }
}
