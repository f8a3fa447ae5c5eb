/*
 * Describes a task that schedules a named workflow through a named trigger, with an optional
 * nested WorkflowExecTaskConfig and an OffsetDateTime. JSON encoding writes the inherited fields
 * first and then these four under fixed keys, and decodeJSON reads them back the same way.
 * Dependency queries and replacements are passed on to the nested exec config when there is one.
 * clone gives the copy its own nested config and offset.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.datetime.OffsetDateTime;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.Objects;

public class ScheduleTaskConfig extends WorkflowConfigObject
{
	static final long serialVersionUID = 6547480926928739095L;

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		b.startObject();
		super.encodeJSON(b);
		// The nested config is stored under the key execTaskConfig, not under the field name, and
		// decodeJSON reads that same key; renaming either side breaks settings already saved.
		return b.append("workflowName", workflowName)
				.append("triggerName", triggerName)
				.append("execTaskConfig", wfExecTaskConfig)
				.append("offset", offset)
				.endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
	{
		super.decodeJSON(jb);
		workflowName = jb.readString("workflowName");
		triggerName = jb.readString("triggerName");
		wfExecTaskConfig = (WorkflowExecTaskConfig)jb.readObject(WorkflowExecTaskConfig.class, "execTaskConfig");
		offset = (OffsetDateTime)jb.readObject(OffsetDateTime.class, "offset");
		return jb;
	}

	@Override
	public void queryDependencies(DependencyQueryEngine e)
	{
		// The inherited query runs first, and the nested config then adds its own matches to the
		// same engine.
		super.queryDependencies(e);
		if (wfExecTaskConfig != null)
			wfExecTaskConfig.queryDependencies(e);
	}

	@Override
	public void replace(ReplaceSession e)
	{
		super.replace(e);
		if (wfExecTaskConfig != null)
			wfExecTaskConfig.replace(e);
	}

	@Override
	public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query)
	{
		// No inherited lookup is done: the result comes only from the nested exec config. A null
		// result, not an empty array, means there are none, so callers must handle null.
		if (wfExecTaskConfig != null)
			return wfExecTaskConfig.findDependencies(workflowName, workflowId, otherName, query);
		else
			return null;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowId) {
		this.workflowName = workflowId;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public WorkflowExecTaskConfig getWfExecTaskConfig() {
		return wfExecTaskConfig;
	}

	public void setWfExecTaskConfig(WorkflowExecTaskConfig wfExecTaskConfig) {
		this.wfExecTaskConfig = wfExecTaskConfig;
	}

	public OffsetDateTime getOffset() {
		return offset;
	}

	public void setOffset(OffsetDateTime offset) {
		this.offset = offset;
	}

	private String workflowName;
	private String triggerName;
	private WorkflowExecTaskConfig wfExecTaskConfig;
	private OffsetDateTime offset;

	@Override
	public int hashCode()
	{
		// Starts at 7 and multiplies by 61 for each field; any field added to equals must also be
		// mixed in here so that equal objects keep equal hashes.
		int hash = 7 + super.hashCode();
		hash = 61 * hash + Objects.hashCode(this.workflowName);
		hash = 61 * hash + Objects.hashCode(this.triggerName);
		hash = 61 * hash + Objects.hashCode(this.wfExecTaskConfig);
		hash = 61 * hash + Objects.hashCode(this.offset);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		if (!super.equals(obj))
		{
			return false;
		}
		final ScheduleTaskConfig other = (ScheduleTaskConfig) obj;
		if (!Objects.equals(this.workflowName, other.workflowName))
		{
			return false;
		}
		if (!Objects.equals(this.triggerName, other.triggerName))
		{
			return false;
		}
		if (!Objects.equals(this.wfExecTaskConfig, other.wfExecTaskConfig))
		{
			return false;
		}
		if (!Objects.equals(this.offset, other.offset))
		{
			return false;
		}
		return true;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// The strings are shared because they are immutable; the nested config and the offset are
		// cloned when non-null so that edits to the copy stay in the copy.
		ScheduleTaskConfig c = (ScheduleTaskConfig)super.clone();
		c.triggerName = triggerName;
		c.workflowName = workflowName;
		if (wfExecTaskConfig != null)
			c.wfExecTaskConfig = (WorkflowExecTaskConfig)wfExecTaskConfig.clone();
		if (offset != null)
			c.offset = (OffsetDateTime)offset.clone();
		return c;
	}
}
