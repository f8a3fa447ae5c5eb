/*
 * Configures a trigger that fires on a Schedule, with an optional DangerLevel, on top of the
 * inherited trigger settings. Both values are written and read as JSON after the inherited fields,
 * cloned when present, and included in equals and hashCode. The schedule also takes part in
 * dependency searches, where it reports a dependency when it references the calendar being asked
 * about.
 */
package com.dallara.wf.config;

import com.dallara.situate.DangerLevel;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.schedule.Schedule;

import java.util.Objects;

public class ScheduleTriggerConfigObject extends TriggerConfigObject
{
	static final long serialVersionUID = -5031418653740819564L;

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		b.startObject();
		super.encodeJSON(b);
		return b.append("schedule", schedule)
				.append("dangerLevel", dangerLevel)
				.endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
	{
		super.decodeJSON(jb);
		// Both fields are replaced outright, so values set before decoding do not survive it.
		schedule = (Schedule)jb.readObject(com.dallara.wf.schedule.Schedule.class, "schedule");
		dangerLevel = (DangerLevel)jb.readObject(com.dallara.situate.DangerLevel.class, "dangerLevel");
		return jb;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		ScheduleTriggerConfigObject co = (ScheduleTriggerConfigObject)super.clone();
		if (schedule != null)
			co.schedule = (Schedule)schedule.clone();
		if (dangerLevel != null)
			co.dangerLevel = (DangerLevel)dangerLevel.clone();
		return co;
	}

	@Override
	public void queryDependencies(DependencyQueryEngine e)
	{
		super.queryDependencies(e);
		// The schedule is only asked when it is present; a trigger without one adds nothing beyond
		// the inherited query.
		if (schedule != null)
			schedule.queryDependencies(e);
	}

	@Override
	public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query)
	{
		// Only calendar queries can match, and query must be non-null because getType is called
		// first. For example, a calendar query whose name the schedule references yields one
		// Dependency built from the three given names, and every other case yields null.
		if (query.getType() == DependencyQuery2.OBJ_CALENDAR &&
			schedule != null &&
			schedule.isCalendarReferenced(query.getName()))
		{
			Dependency[] rc = new Dependency[1];
			rc[0] = new Dependency(2, workflowName, workflowId, otherName);
			return rc;
		}
		return null;
	}

	public DangerLevel getDangerLevel() {
		return dangerLevel;
	}

	public void setDangerLevel(DangerLevel dangerLevel) {
		this.dangerLevel = dangerLevel;
	}

	private Schedule schedule = null;
	private DangerLevel dangerLevel = null;

	@Override
	public int hashCode()
	{
		int hash = 5 + super.hashCode();
		hash = 59 * hash + Objects.hashCode(this.schedule);
		hash = 59 * hash + Objects.hashCode(this.dangerLevel);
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
		final ScheduleTriggerConfigObject other = (ScheduleTriggerConfigObject) obj;
		if (!Objects.equals(this.schedule, other.schedule))
		{
			return false;
		}
		if (!Objects.equals(this.dangerLevel, other.dangerLevel))
		{
			return false;
		}
		return true;
	}
}
