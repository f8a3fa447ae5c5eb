/*
 * Per-workflow auxiliary data with no fields of its own. It encodes as an empty JSON object,
 * ignores all input on decode, reports no dependencies and clones through the shallow
 * Object.clone.
 */
package com.dallara.wf;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;

/**
 * Per-workflow auxiliary data
 */
public class WorkflowAuxData implements Serializable, Cloneable, JSONSupport {
	private static final long serialVersionUID = 8001739930086117896L;

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb)
            throws NoJSONMappingException {
        return jb.startObject().
                endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jr) throws JSONException {
        // Nothing is read from the reader; it is handed back as it came in.
        return jr;
    }
        
    @Override
    public Object clone() throws CloneNotSupportedException {
    	// With no fields declared here, the shallow copy from Object.clone is the whole clone.
    	return super.clone();
    }
    
    public void queryDependencies(DependencyQueryEngine engine) {
        // do nothing
    }

}
