/*
 * Holds the single approve-time option, whether to enable the workflow, which defaults to true. It
 * round-trips through JSON as one enableWorkflow member.
 */
package com.dallara.wf;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;

/**
 * Options configurable by users when an approve() operation is performed.
 */
public class WorkflowApproveOptions implements Serializable, JSONSupport {

    public WorkflowApproveOptions() {
        
    }
    
    public boolean isEnableWorkflow() {
        return enableWorkflow;
    }

    public void setEnableWorkflow(boolean enableWorkflow) {
        this.enableWorkflow = enableWorkflow;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException {
        // Writes a one-member object, for example {"enableWorkflow": true}.
        return b.
                startObject().
                append("enableWorkflow", enableWorkflow).
                endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader b) throws JSONException {
        // A missing member leaves the current value, so decoding an empty object keeps the default
        // of true.
        if (b.hasMember("enableWorkflow")) {
            this.enableWorkflow = b.readBoolean("enableWorkflow");
        }
        return b;
    }
    
    // ---------------- members ----------
	public static final long serialVersionUID = -8028114889749251888L;

    // Enable workflow at approval time
    private boolean enableWorkflow = true;    
}
