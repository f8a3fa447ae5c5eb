/*
 * A trigger configuration that adds no fields of its own, so cloning and JSON encoding just
 * delegate to the inherited trigger settings.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class GlobalTriggerConfig extends TriggerConfigObject {
    @Override
    public Object clone() throws CloneNotSupportedException {
        GlobalTriggerConfig c = (GlobalTriggerConfig)super.clone();
        return c;
    }

    /**
     * used during deserialization
     */
    static final long serialVersionUID = 7995515842811957746L;

    @Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
			throws NoJSONMappingException {
		b.startObject();
		// Inherited fields must be written after the object opens and before it closes.
		super.encodeJSON(b);
		return b.endObject();
	}
}
