/*
 * Maps each kind of task group started with Seq.startGroup to the task class named in the group's
 * TaskRef and to the config class its config must match exactly.
 */
package com.dallara.wf.build;

import com.dallara.wf.config.ProvisionTaskConfig;
import com.dallara.wf.config.SubstituteUserTaskConfig;
import com.dallara.wf.config.TimeoutTaskConfig;
import com.dallara.wf.config.TryCatchTaskConfig;
import com.dallara.wf.task.ProvisionTask;
import com.dallara.wf.task.SubstituteUserTask;
import com.dallara.wf.task.TimeoutTask;
import com.dallara.wf.task.TryCatchTask;

public enum GroupType {
    RETRY(TryCatchTask.class, TryCatchTaskConfig.class),
    TIMEOUT(TimeoutTask.class, TimeoutTaskConfig.class),
    SUBSTITUTEUSER(SubstituteUserTask.class, SubstituteUserTaskConfig.class),
    LOADBALANCE(ProvisionTask.class, ProvisionTaskConfig.class),;

    private final Class className;
    private final Class c;

    private GroupType(Class className, Class c) {
	this.className = className;
	this.c = c;
    }

    /**
     * Checked in Seq.Node.emit with ==, so a config subclass fails.
     */
    public Class getConfigClass() {
	return c;
    }

    public String className() {
	return className.getName();
    }

}
