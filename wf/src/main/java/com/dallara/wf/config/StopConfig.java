/*
 * Holds the one setting of a stop step: the status value that becomes the workflow's final status
 * when the stop runs, which defaults to TaskStatus.COMPLETE. Clone, JSON encoding and decoding,
 * hashCode and equals each handle the superclass's part first and then add finalStatus.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WorkflowConfigObject;

public class StopConfig extends WorkflowConfigObject
{
    
    /** 
     * Get finalStatus.  The final status of the workflow which will be set when
     * this Stop gets called.
     * @return the int
     */
    
    public int getFinalStatus()
    {
	return finalStatus;
    }
    
    /** 
     * Set finalStatus
     * @param finalStatus The final status to set for the workflow
     */
    
    public StopConfig setFinalStatus(int finalStatus)
    {
	this.finalStatus = finalStatus;
	return this;
    }
    
	@Override
    public Object clone() throws CloneNotSupportedException {
		StopConfig rc = (StopConfig)super.clone();
		rc.finalStatus = finalStatus;
		return rc;
	}
    /**
     * Does nothing; always returns true
     * @return true
     */
    @Override
    public boolean isConfigured() {
	return true;
    }
    
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The object is opened before super.encodeJSON writes, so the inherited fields and
        // finalStatus land in one JSON object, which endObject then closes.
        b.startObject();
        super.encodeJSON(b);
        b.append("finalStatus",finalStatus);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // The key must match the "finalStatus" written by encodeJSON, or a round trip loses the
        // value.
        this.finalStatus = jb.readInt("finalStatus");
        return jb;
    }

    @Override
    public int hashCode() {
        // Folding in super.hashCode keeps the hash consistent with equals, which also requires
        // super.equals to hold.
        int hash = 5 + super.hashCode();
       
        hash = 71 * hash + this.finalStatus;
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
        final StopConfig other = (StopConfig) obj;
        if (this.finalStatus != other.finalStatus) {
            return false;
        }
      
        return true;
    }
    
    /**
     * A stop that never calls setFinalStatus still ends the workflow as COMPLETE.
     */
    private int finalStatus = TaskStatus.COMPLETE;
	static final long serialVersionUID = 7311204699806450304L;

}
