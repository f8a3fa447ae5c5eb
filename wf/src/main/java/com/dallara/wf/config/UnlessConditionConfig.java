/*
 * Holds a single condition string as a workflow config object. The string is written to and read
 * from JSON under the key "condition", and it alone decides equality and hashing within this
 * class.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.util.Objects;

/**
 * Config of an Unless condition: a JavaScript boolean expression.
 */
public class UnlessConditionConfig extends WorkflowConfigObject {

    private static final long serialVersionUID = 1L;

    private String condition;

    public UnlessConditionConfig() {
    }

    public String getCondition() {
        return condition;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // Only the condition is written; the base class adds nothing to this object, and
        // decodeJSON likewise reads just this key.
        return b.startObject().append("condition", condition).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        condition = jb.readString("condition");
        return jb;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast runs only after the base check passes. Equal objects share a condition, so
        // hashing on condition alone keeps equal objects hashing equally.
        return super.equals(obj) && Objects.equals(condition, ((UnlessConditionConfig) obj).condition);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(condition);
    }
}
