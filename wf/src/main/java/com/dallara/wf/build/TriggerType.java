/*
 * Maps each trigger kind to the trigger class named in a Workflow.TriggerRef and to its config
 * class. Seq.Node.emit rejects any trigger whose config is not exactly that class, subclasses
 * included.
 */
package com.dallara.wf.build;

import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.ActionTriggerConfig;
import com.dallara.wf.config.EventTriggerConfig;
import com.dallara.wf.config.FileTriggerConfig;
import com.dallara.wf.config.ManualTriggerConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.config.SysdTriggerConfig;
import com.dallara.wf.config.WorkflowTriggerConfig;
import com.dallara.wf.trigger.ActionTrigger;
import com.dallara.wf.trigger.EventTrigger;
import com.dallara.wf.trigger.FileTrigger;
import com.dallara.wf.trigger.ManualTrigger;
import com.dallara.wf.trigger.ScheduleTrigger;
import com.dallara.wf.trigger.SysdTrigger;
import com.dallara.wf.trigger.WorkflowTrigger;

public enum TriggerType {
    MANUAL(ManualTrigger.class, ManualTriggerConfig.class),
    FILE(FileTrigger.class, FileTriggerConfig.class),
    SCHEDULE(ScheduleTrigger.class, ScheduleTriggerConfigObject.class),
    WORKFLOW(WorkflowTrigger.class, WorkflowTriggerConfig.class),
    ACTION(ActionTrigger.class, ActionTriggerConfig.class),
    EVENT(EventTrigger.class, EventTriggerConfig.class),
    SYSD(SysdTrigger.class, SysdTriggerConfig.class),;

    private final Class className;
    private final Class c;

    private TriggerType(Class className, Class c) {
	this.className = className;
	this.c = c;
    }

    /**
     * Compared with == to the config's runtime class, so only this exact class passes.
     */
    public Class<? extends WorkflowConfigObject> getConfigClass() {
	return c;
    }

    /**
     * Fully qualified class name written into the TriggerRef.
     */
    public String className() {
	return className.getName();
    }
}
