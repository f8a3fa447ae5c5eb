/*
 * A workflow configuration with no settings of its own, so it always reports itself configured and
 * encodes only inherited fields to JSON.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

public class NoOpConfig extends WorkflowConfigObject {

    public NoOpConfig(){
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        NoOpConfig rc = (NoOpConfig)super.clone();
        return rc;
    }

    @Override
    public boolean isConfigured(){
    	// With nothing to set, there is no missing value that could leave it unconfigured.
    	return true;
    }

    /**
     * used during deserialization
     */
    static final long serialVersionUID = 7388204699806451404L;

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
			throws NoJSONMappingException {
		b.startObject();
		// The superclass writes its fields inside the opened object, and the builder it returns
		// closes that object.
		return super.encodeJSON(b).endObject();
	}
}
