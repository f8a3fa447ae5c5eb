/*
 * A task status that carries a FileOperationTaskConfig, copying that config when cloned so the
 * clone does not share the original's reference.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.config.FileOperationTaskConfig;

public class FileOperationTaskStatus extends TaskStatus implements Cloneable {
	
	/**
	 * 
	 * @param status
	 */
	public FileOperationTaskStatus(FileOperationTaskConfig config, int status) {
		super(status);
		this.config = config;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		FileOperationTaskStatus taskStatus = (FileOperationTaskStatus) super.clone();
		
		// super.clone copies fields shallowly, so the config is cloned on its own here; a null
		// config would throw NullPointerException.
		taskStatus.config = (FileOperationTaskConfig) this.config.clone();
		
		return taskStatus;
	}

	/**
	 * @return the config
	 */
	public FileOperationTaskConfig getConfig() {
		return config;
	}

	private FileOperationTaskConfig config;

	private static final long serialVersionUID = 2849379489843360388L;

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		// Encodes as an empty object, {}, without calling super.encodeJSON, so no base status
		// fields appear.
		return b.startObject().endObject();
	}
}
