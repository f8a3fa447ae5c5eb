/*
 * Adds an integer condition result to a task status and writes the base status fields and that
 * result into one JSON object.
 */
package com.dallara.wf;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

/**
 * Status of a task condition (for example Unless); result is 1 when the condition holds.
 */
public class ConditionTaskStatus extends TaskStatus {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setResult is called.
     */
    private int result;

    public ConditionTaskStatus(int status) {
        super(status);
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
        jb.startObject();
        // The base class encodes its part after the object is opened, and result is appended
        // before the object is closed.
        super.encodeJSON(jb);
        jb.append("result", result);
        jb.endObject();
        return jb;
    }
}
