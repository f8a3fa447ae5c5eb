package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

/**
 * Status of a delay task, holding the time until which the task is delayed.
 */
public class DelayTaskStatus extends TaskStatus {

	public DelayTaskStatus(int status) {
		super(status);
	}

	public DelayTaskStatus(int status, long delayUntilInSecs) {
		super(status);
		this.delayUntilInSecs = delayUntilInSecs;
	}

	private static final long serialVersionUID = -744934334123892677L;
	private long delayUntilInSecs;
	
	/**
	 * @return Returns the delayUntilInSecs.
	 */
	public long getDelayUntilInSecs() {
		return delayUntilInSecs;
	}

	/**
	 * @param delayUntilInSecs
	 *            The delayUntilInSecs to set.
	 */
	public void setDelayUntilInSecs(long delayUntilInSecs) {
		this.delayUntilInSecs = delayUntilInSecs;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
		jb.startObject();
		// Base fields are written into the object opened above, before delayUntilInSecs is
		// appended.
		super.encodeJSON(jb);
		
		// The value is written under the field's own name, so readers look up delayUntilInSecs.
		jb.append("delayUntilInSecs", delayUntilInSecs);
		
		jb.endObject();

		
		return jb;
	}
}
