/*
 * Task settings that keep a retry count, starting at 1, and a delay, starting at 0, on top of the
 * WorkflowConfigObject base state. Encoding opens one JSON object, lets the base class write into
 * it, then appends these two ints and closes the object. Decoding follows the same order: the base
 * class reads first, then the two ints. isConfigured returns true whatever the values are.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

public class TryCatchTaskConfig extends WorkflowConfigObject {
    public TryCatchTaskConfig() {
    }

    public int getRetries() {return retries;}

    public TryCatchTaskConfig setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public int getDelay() {return delay;}

    public TryCatchTaskConfig setDelay(int delay) {
        this.delay = delay;
        return this;
    }
    
    public Object clone() throws CloneNotSupportedException {
        TryCatchTaskConfig c = (TryCatchTaskConfig) super.clone();
	c.retries = retries;
        c.delay = delay;
	return c;
    }

    public boolean isConfigured() {
        return true;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The base class writes into the object that is already open, so its fields and these two
        // share one object. The order startObject, super call, appends, endObject has to stay as
        // it is.
        super.encodeJSON(b.startObject());
        return b.append("retries"   , retries)  
                .append("delay"   , delay)
                .endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        this.retries  = jb.readInt("retries");
        this.delay    = jb.readInt("delay");
	return jb;
    }

    @Override
    public int hashCode() {
        // The hash uses only retries and delay, while equals also requires the base class to be
        // equal; equal objects still hash alike.
        int hash = 7;
        hash = 11 * hash + this.retries;
        hash = 11 * hash + this.delay;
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
        final TryCatchTaskConfig other = (TryCatchTaskConfig) obj;
        if (this.retries != other.retries) {
            return false;
        }
        if (this.delay != other.delay) {
            return false;
        }
        return true;
    }
    

    
    private int retries = 1;
    private int delay = 0;
    
    static final long serialVersionUID = 2708002191740211884L;
}
