package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.util.List;

/**
 * Trigger with a systemd restart policy: whether to restart after failure, how many times, how
 * long to wait, and whether a later change to the trigger allows restarting again.
 */
public class SysdTriggerConfig extends TriggerConfigObject {

	@Override
	public Object clone() throws CloneNotSupportedException {
		// All four fields are primitives, so assigning them completes the copy.
		SysdTriggerConfig c = (SysdTriggerConfig) super.clone();
		c.restartDelay = restartDelay;
		c.maxRestarts = maxRestarts;
		c.restartOnFailure = restartOnFailure;
		c.restartIfAfter = restartIfAfter;
		return c;
	}
	
	@Override
	public void queryDependencies(DependencyQueryEngine e) {
		super.queryDependencies(e);
	}

	@Override
	public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
		// After what the superclass reports, each changed restart field adds one Difference. rhs
		// must be a SysdTriggerConfig.
		super.getDifferences(diffs, rhs);
		SysdTriggerConfig r = (SysdTriggerConfig) rhs;
		if (restartOnFailure != r.restartOnFailure) {
			diffs.add(new Difference(Difference.DF_MODIFIED, "Restart on failure was changed",
					Difference.fromBoolean(restartOnFailure), Difference.fromBoolean(r.restartOnFailure)));
		}
		if (maxRestarts != r.maxRestarts) {
			diffs.add(new Difference(Difference.DF_MODIFIED, "Maximum restarts was changed", "" + maxRestarts, "" + r.maxRestarts));
		}
		if (restartDelay != r.restartDelay) {
			diffs.add(new Difference(Difference.DF_MODIFIED, "Restart delay was changed", "" + restartDelay, "" + r.restartDelay));
		}
		if (restartIfAfter != r.restartIfAfter) {
			diffs.add(new Difference(Difference.DF_MODIFIED, "Restart if changed after the maximum was changed",
					Difference.fromBoolean(restartIfAfter), Difference.fromBoolean(r.restartIfAfter)));
		}
	}

	/**
	 * Get whether to restart the trigger on systemd failure.  Defaults to false.
	 * @return true/false
	 */
	public boolean isRestartOnFailure() {
		return restartOnFailure;
	}

	/**
	 * Set whether to restart the trigger on systemd failure.
	 * @param restartOnFailure
	 */
	public void setRestartOnFailure(boolean restartOnFailure) {
		this.restartOnFailure = restartOnFailure;
	}

	/**
	 * Get the maximum number of times to restart the systemd unit when
	 * {@link #isRestartOnFailure()} is true.
	 * @return -1 if there is no maximum; otherwise the max number of restarts allowed
	 */
	public int getMaxRestarts() {
		return maxRestarts;
	}


	/**
	 * Set the maximum number of times to restart the systemd unit when
	 * {@link #isRestartOnFailure()} is true. Set to -1 to have no maximum at all.
	 * 
	 * @param maxRestarts the new maximum, or -1 for no maximum
	 */
	public void setMaxRestarts(int maxRestarts) {
		this.maxRestarts = maxRestarts;
	}

	/**
	 * Get the number of seconds to wait before restarting the systemd unit
	 * @return the number of seconds
	 */
	public int getRestartDelay() {
		return restartDelay;
	}

	/**
	 * Set the number of seconds to wait before restarting the systemd unit
	 * @param restartDelay
	 */
	public void setRestartDelay(int restartDelay) {
		this.restartDelay = restartDelay;
	}

	/**
	 * Get whether we can restart again if some change to the 
	 * trigger occurs after the maximum number of restarts was exhausted.
	 * @return true/false
	 */
	public boolean isRestartIfAfter() {
		return restartIfAfter;
	}

	/**
	 * Set whether to restart on change.  Set to true to restart the systemd unit if this trigger
	 * changes after restartOnFailure has finished its maxRestarts.
	 * 
	 * @param restartIfAfter
	 */
	public void setRestartIfAfter(boolean restartIfAfter) {
		this.restartIfAfter = restartIfAfter;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		b.startObject();
		super.encodeJSON(b);
		// decodeJSON reads these same four keys, so a rename must be made on both sides.
		b.append("restartOnFailure", restartOnFailure);
		b.append("maxRestarts", maxRestarts);
		b.append("restartDelay", restartDelay);
		b.append("restartIfAfter", restartIfAfter);
		return b.endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
		super.decodeJSON(jb);
		this.restartOnFailure = jb.readBoolean("restartOnFailure");
		this.maxRestarts = jb.readInt("maxRestarts");
		this.restartDelay = jb.readInt("restartDelay");
		this.restartIfAfter = jb.readBoolean("restartIfAfter");
		return jb;
	}

	@Override
	public int hashCode() {
		// Base-class state is not hashed. This is allowed because equals still requires
		// super.equals. With defaults the steps give 7, 133, 2526, 48009, 912171.
		int hash = 7;
		hash = 19 * hash + (this.restartOnFailure ? 1 : 0);
		hash = 19 * hash + this.maxRestarts;
		hash = 19 * hash + this.restartDelay;
		hash = 19 * hash + (this.restartIfAfter ? 1 : 0);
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
		final SysdTriggerConfig other = (SysdTriggerConfig) obj;
		if (this.restartOnFailure != other.restartOnFailure) {
			return false;
		}
		if (this.maxRestarts != other.maxRestarts) {
			return false;
		}
		if (this.restartDelay != other.restartDelay) {
			return false;
		}
		if (this.restartIfAfter != other.restartIfAfter) {
			return false;
		}
		return true;
	}

	private boolean restartOnFailure = false;
	/**
	 * -1 means no limit on restarts.
	 */
	private int maxRestarts = -1;
	/**
	 * Seconds to wait before a restart.
	 */
	private int restartDelay = 15;
	private boolean restartIfAfter = false;
	
	static final long serialVersionUID = -7111043889043632830L;
	
}
