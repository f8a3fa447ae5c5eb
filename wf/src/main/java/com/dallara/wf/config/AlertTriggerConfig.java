package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.alert.filter.Filter;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;
import java.util.Objects;

/**
 * Trigger configuration for starting workflows from alerts.
 *
 */
public class AlertTriggerConfig extends TriggerConfigObject {
    private static final long serialVersionUID = 9134945143129414129L;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // When a filter is present it is cloned, so the copy does not share it. A null filter
        // stays null.
        AlertTriggerConfig c = (AlertTriggerConfig)super.clone();
        c.delay = delay;
        if(filter != null) {
            c.filter = (Filter)filter.clone();
        }
        return c;
    }

    /**
     * The delay in seconds from when the alert is received until it starts processing.
     * If after the delay the alert matches the conditions, it will start.
     * @return the delay
     */
    public int getDelay() {
		return delay;
	}

    /**
     * The delay in seconds from when the alert is received until it starts processing.
     * If after the delay the alert matches the conditions, it will start.
     * @param delay the delay to set
     */
	public void setDelay(int delay) {
		this.delay = delay;
	}

    /**
     * Returns the filter used for determining which events will launch workflows.
     * @return the filter
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Sets the filter used for determining which workflow events can be accepted.
     * @param filter filter
     */
    public void setFilter(final Filter filter) {
        this.filter = filter;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
        // Both changes are reported at level 2. A missing filter is shown as empty text.
        AlertTriggerConfig r = (AlertTriggerConfig)rhs;
        // Objects.equals treats a null filter on either side correctly.
        if(!Objects.equals(filter, r.filter)) {
            diffs.add(new Difference(Difference.DF_MODIFIED,"Filters were changed",
                    filter == null ? "" : filter.getStringRepresentation(),
                    r.filter == null ? "" : r.filter.getStringRepresentation()));
        }
        if(delay != r.delay) {
            diffs.add(new Difference(Difference.DF_MODIFIED,"Delay was changed",""+delay,""+r.delay));
        }
        // This class's differences are added before the superclass's.
        super.getDifferences(diffs, rhs);
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    	b.startObject();
    	super.encodeJSON(b);
    	// Superclass fields are written first, then filter and delay. decodeJSON reads them back
    	// in the same order.
    	return b.append("filter", filter).append("delay", delay).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    	// The superclass is decoded first, mirroring encodeJSON, before filter and delay are read.
    	super.decodeJSON(jb);
    	filter = (Filter)jb.readObject(Filter.class,"filter");
    	delay = jb.readInt("delay");
    	return jb;
    }

    @Override
    public int hashCode() {
        // Only filter and delay are hashed, while equals also checks super.equals. Objects that
        // are equal still hash alike.
        int hash = 7;
        hash = 61 * hash + Objects.hashCode(this.filter);
        hash = 61 * hash + this.delay;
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
        // An exact class match is required, so a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final AlertTriggerConfig other = (AlertTriggerConfig) obj;
        if (this.delay != other.delay) {
            return false;
        }
        if (!Objects.equals(this.filter, other.filter)) {
            return false;
        }
        return true;
    }


    /**
     * By default there is no filter and the delay is 0 seconds.
     */
    private Filter filter = null;
    private int delay = 0;
}
