package com.dallara.wf.config;

import com.dallara.situate.DangerLevel;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.util.Objects;

/**
 * Configuration for a trigger that starts a workflow manually.
 */
public class ManualTriggerConfig extends TriggerConfigObject {

	public ManualTriggerConfig() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ManualTriggerConfig c = (ManualTriggerConfig) super.clone();

		// dangerLevel is cloned so the copy does not share a DangerLevel instance with this
		// object. A null level stays null.
		if (this.dangerLevel != null) {
			c.dangerLevel = (DangerLevel) dangerLevel.clone();
		} else {
			c.dangerLevel = null;
		}

		// strings are immutable, so no problem.
		c.groupName = this.groupName;

		return c;
	}

	@Override
	public boolean requiresRunAsUser() {
		// This always returns false for manual triggers, whatever groupName or dangerLevel hold.
		return false;
	}

	/**
	 * Returns the danger level of this manual trigger to check
	 * before the workflow is executed.
	 *
	 * @return the danger level.
	 */
	public DangerLevel getDangerLevel() {
		return dangerLevel;
	}

	/**
	 * the danger level of this trigger to check before executing
	 * the trigger instance.
	 *
	 * @param dangerLevel the danger level to use with this trigger.
	 */
	public void setDangerLevel(DangerLevel dangerLevel) {
		this.dangerLevel = dangerLevel;
	}

	/**
	 * Gets the logical group name that this manual trigger is
	 * placed in.
	 *
	 * @return the group name of this manual trigger.
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Places this manual trigger into a logical group to hold related
	 * values.
	 *
	 * @param groupName the name of the group.
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		// startObject must come before super.encodeJSON so the base fields land in this object,
		// and endObject must close it last.
		b.startObject();
		super.encodeJSON(b);
		b.append("groupName", groupName);
		return b.append("dangerLevel", dangerLevel).endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
		super.decodeJSON(jb);
		groupName = jb.readString("groupName");
		// The cast requires readObject to return a DangerLevel for this key.
		dangerLevel = (DangerLevel) jb.readObject(DangerLevel.class, "dangerLevel");
		return jb;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 97 * hash + Objects.hashCode(this.groupName);
		hash = 97 * hash + Objects.hashCode(this.dangerLevel);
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
		final ManualTriggerConfig other = (ManualTriggerConfig) obj;
		if (!Objects.equals(this.groupName, other.groupName)) {
			return false;
		}
		if (!Objects.equals(this.dangerLevel, other.dangerLevel)) {
			return false;
		}
		return true;
	}
	private String groupName = null;
	private DangerLevel dangerLevel = null;
	static final long serialVersionUID = -2506551212425344371L;
}
