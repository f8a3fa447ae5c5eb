/*
 * Configures a JSON refiner that adds no fields of its own: cloning, hashing, equality,
 * differences and JSON encoding all defer to RefinerConfigObject. A second constructor builds one
 * from a CSV refiner's settings.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;

public class JSONRefinerConfig extends RefinerConfigObject {

    public JSONRefinerConfig() {
    }

    public JSONRefinerConfig(CSVRefinerConfig r) {
        // Only the variable name carries over from the CSV refiner, and behavior is set to
        // BHV_SINGLE whatever the source used.
        super.setVarName(r.getVarName());
        super.setBehavior(BHV_SINGLE);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The cast holds because Object.clone keeps the runtime class; with no own fields, nothing
        // more is copied.
        JSONRefinerConfig c = (JSONRefinerConfig) super.clone();
        return c;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();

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
        // Exact class match keeps this from equaling another refiner subclass with the same parent
        // state.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JSONRefinerConfig other = (JSONRefinerConfig) obj;
        if (!super.equals(obj)) {
            return false;
        }
        return true;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {

        // The rhs argument must be a JSONRefinerConfig, or this cast throws.
        JSONRefinerConfig r = (JSONRefinerConfig) rhs;
        super.getDifferences(diffs, rhs);

    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The braces bracket whatever super.encodeJSON appends, which is this object's whole JSON
        // body.
        b.startObject();
        super.encodeJSON(b);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        return jb;
    }
    private static final long serialVersionUID = 4123259818729413094L;
}
