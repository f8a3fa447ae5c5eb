package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.util.Objects;

/*** 
 * Stores the configuration for a JoinTask. 
 **/
public class JoinConfig extends WorkflowConfigObject {

	/*** The join task will continue only if all tasks leading up to it have executed***/
	public static final int SYNCHRONIZE_ALL = -1;	
	/*** 
	 * Only proceed if all the tasks that are conneceted in the chain to this join
	 * node have executed. If a task is ignored before it reaches the join, it won't be
	 * included in the total number of tasks to wait for in the join.	 
	 **/
	public static final int SYNCHRONIZE_CONNECTED = -2;

	/*** Getter for synchronize property **/
	public int getSynchronize() {
		return synchronize;
	}

	/***
	 * Sets whether all tasks need to be executed, or only those
	 * connected to the join based on logical conditionals, before
	 * execution can continue.
	 * @param synchronize 
	 */
	public void setSynchronize(int synchronize) {
		this.synchronize = synchronize;
	}

	/*** generates a deep-copy copy of this object. **/
	@Override
	public Object clone() throws CloneNotSupportedException {
		// This builds a fresh instance, so only synchronize and matchingSplitTask reach the copy.
		JoinConfig c = new JoinConfig();
		c.synchronize = synchronize;
		c.matchingSplitTask = matchingSplitTask;
		return c;
	}

	/*** Returns the name of the split task that matches to this JoinTask.
	 * @return the split task name
	 **/
	public String getMatchingSplitTask() {
		return matchingSplitTask;
	}

	/*** 
	 * sets the name of the matching Split task. 
	 * @param matchingSplitTask the taskName of the split
	 **/
	public void setMatchingSplitTask(String matchingSplitTask) {
		this.matchingSplitTask = matchingSplitTask;
	}

	@Override
	public void taskRenamed(String from, String to) {
		// Follows a rename of the matching split task so the link survives. A null link is left
		// unchanged.
		if (getMatchingSplitTask() != null && getMatchingSplitTask().equals(from)) {
			setMatchingSplitTask(to);
		}
	}

	@Override
	public boolean testTaskDelete(String taskName) {
		// Returns false only when taskName names the matching split task. taskName must not be
		// null.
		if (!taskName.equals(matchingSplitTask)) {
			return true;
		} else {
			return false;
		}
	}

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        return b.append("matchingSplitTask", matchingSplitTask).
               append("synchronize", synchronize).endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        matchingSplitTask = jb.readString("matchingSplitTask");
        synchronize = jb.readInt("synchronize");
        return jb;
    }
    
    @Override
    public int hashCode() {
        // Example: a null matchingSplitTask and the default SYNCHRONIZE_CONNECTED (-2) give 5,
        // 445, 39603.
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.matchingSplitTask);
        hash = 89 * hash + this.synchronize;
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
        final JoinConfig other = (JoinConfig) obj;
        if (this.synchronize != other.synchronize) {
            return false;
        }
        if (!Objects.equals(this.matchingSplitTask, other.matchingSplitTask)) {
            return false;
        }
        return true;
    }
    
    
	/**
	 * New joins default to SYNCHRONIZE_CONNECTED, not SYNCHRONIZE_ALL.
	 */
	private int synchronize = SYNCHRONIZE_CONNECTED;
	private String matchingSplitTask;
	static final long serialVersionUID = -5389359645762584550L;
}
