/*
 * Holds the settings of a task that works with a rule set: a rule set name, an asset list string,
 * an optional embedded RuleSet and an integer action. encodeJSON and decodeJSON write and read
 * these under fixed keys after the inherited fields. clone gives the copy its own RuleSet, and
 * equals and hashCode cover the same four fields on top of the inherited ones.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.alert.RuleSet;
import com.dallara.wf.WorkflowConfigObject;

import java.util.Objects;

public class RuleSetTaskConfig extends WorkflowConfigObject
{
	static final long serialVersionUID = 3306040357943586782L;

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The embedded RuleSet is cloned so that edits to the copy's rule set do not reach this
		// object; the strings are immutable and can be shared, and action is a primitive.
		RuleSetTaskConfig rc = (RuleSetTaskConfig)super.clone();
		rc.ruleSetName = ruleSetName;
		rc.assetList = assetList;
		if (ruleSet != null)
			rc.ruleSet = (RuleSet)ruleSet.clone();
		rc.action = action;
		return rc;
	}

	public String getAssetList() {
		return assetList;
	}

	public void setAssetList(String assetId) {
		assetList = assetId;
	}

	public RuleSet getRuleSet() {
		return ruleSet;
	}

	public void setRuleSet(RuleSet ruleSet)
	{
		this.ruleSet = ruleSet;
	}

	public String getRuleSetName() {
		return ruleSetName;
	}

	public void setRuleSetName(String ruleSetId) {
		this.ruleSetName = ruleSetId;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int verb) {
		this.action = verb;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		// The inherited fields are written inside the same object before this class's keys, and
		// each key string here must match the one decodeJSON reads.
		b.startObject();
		super.encodeJSON(b);
		return b.append("ruleSetName", ruleSetName).append("assetList", assetList)
				.append("ruleSet", ruleSet).append("action", action).endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
	{
		super.decodeJSON(jb);
		ruleSetName = jb.readString("ruleSetName");
		assetList = jb.readString("assetList");
		ruleSet = (RuleSet) jb.readObject(com.dallara.situate.alert.RuleSet.class, "ruleSet");
		action = jb.readInt("action");
		return jb;
	}

	private String ruleSetName;
	private String assetList;
	private RuleSet ruleSet;
	public int action;

	@Override
	public int hashCode()
	{
		// With an inherited hash of 0, null fields and action 0, the steps give 5, 295, 17405,
		// 1026895 and 60586805; int overflow simply wraps.
		int hash = 5 + super.hashCode();
		hash = 59 * hash + Objects.hashCode(this.ruleSetName);
		hash = 59 * hash + Objects.hashCode(this.assetList);
		hash = 59 * hash + Objects.hashCode(this.ruleSet);
		hash = 59 * hash + this.action;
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
		final RuleSetTaskConfig other = (RuleSetTaskConfig) obj;
		if (this.action != other.action)
		{
			return false;
		}
		if (!Objects.equals(this.ruleSetName, other.ruleSetName))
		{
			return false;
		}
		if (!Objects.equals(this.assetList, other.assetList))
		{
			return false;
		}
		if (!Objects.equals(this.ruleSet, other.ruleSet))
		{
			return false;
		}
		return true;
	}
}
