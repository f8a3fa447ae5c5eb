/*
 * Task status for an interactive task that adds an expiry time in seconds, written to JSON under
 * the key expiresInSecs.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

public class InteractTaskStatus extends TaskStatus {
	private static final long serialVersionUID = -8378391151256153518L;

	/**
	 * Leaves expiresTimeInSecs at 0 until setExpiresTimeInSecs is called.
	 */
	public InteractTaskStatus(int status) {
		super(status);
	}

	public InteractTaskStatus(int status, long expires) {
		super(status);
		this.expiresTimeInSecs = expires;
	}

	public long getExpiresTimeInSecs() {
		return expiresTimeInSecs;
	}

	public void setExpiresTimeInSecs(long delayUntilInSecs) {
		this.expiresTimeInSecs = delayUntilInSecs;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
		jb.startObject();
		super.encodeJSON(jb);
		jb.append("expiresInSecs", expiresTimeInSecs);
		jb.endObject();
		return jb;
	}

	private long expiresTimeInSecs;
	/**
	 * Constant string whose value matches its name.
	 */
	public static final String emailFailed = "emailFailed";
}
