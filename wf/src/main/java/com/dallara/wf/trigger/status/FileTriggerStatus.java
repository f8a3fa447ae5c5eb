/*
 * Status for a file trigger that carries a set of file names, written under "files" in its JSON
 * and deep-copied on clone.
 */
package com.dallara.wf.trigger.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.util.HashSet;
import java.util.Set;

public class FileTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 2842379489843360382L;
	private Set<String> files = new HashSet<String>();

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		b.startObject();
		super.encodeJSON(b);
		return b.append("files", files).endObject();
	}

	public FileTriggerStatus(String name, int status) {
		super(name, status);
	}

	public Object clone() throws CloneNotSupportedException {
		FileTriggerStatus obj = (FileTriggerStatus) super.clone();
		// A fresh set is filled from this one, so adding or removing names on the clone leaves the
		// original untouched.
		obj.files = new HashSet<String>();
		for (String x : files) {
			obj.files.add(x);
		}
		return obj;
	}

	/**
	 * Returns the live set, so callers that change it change this status.
	 */
	public Set<String> getFiles() {
		return files;
	}

	/**
	 * Stores the given set itself, not a copy.
	 */
	public void setFiles(Set<String> files) {
		this.files = files;
	}
}
