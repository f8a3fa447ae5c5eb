/*
 * Maps each task kind to the task class whose name goes into a Workflow.TaskRef and to the config
 * class that Seq.Node.emit demands, compared exactly.
 */
package com.dallara.wf.build;

import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.FileTransferConfig;
import com.dallara.wf.config.JoinConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.config.SplitConfig;
import com.dallara.wf.config.StopConfig;
import com.dallara.wf.config.WaitTaskConfig;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.task.FileTransferTask;
import com.dallara.wf.task.JoinTask;
import com.dallara.wf.task.RemoteExec;
import com.dallara.wf.task.SplitTask;
import com.dallara.wf.task.StopTask;
import com.dallara.wf.task.WaitTask;
import com.dallara.wf.task.WorkflowExecTask;

/**
 * An enumeration of the types of {@link Workflow} {@link Task}s and their associated configuration classes.
 * 
 */
public enum TaskType {
    /**
     * SPLIT and JOIN nodes come only from appendSplit; appendTask flags them and emit rejects
     * them.
     */
    SPLIT(SplitTask.class, SplitConfig.class),
    JOIN(JoinTask.class, JoinConfig.class),
    REXEC(RemoteExec.class, RemoteExecConfig.class),
    WAIT(WaitTask.class, WaitTaskConfig.class),
    FILETRANSFER(FileTransferTask.class, FileTransferConfig.class),
    STOP(StopTask.class, StopConfig.class),
    WORKFLOW(WorkflowExecTask.class, WorkflowExecTaskConfig.class),;

    private final Class className;
    private Class c;

    private TaskType(Class className, Class c) {
	this.className = className;
	this.c = c;
    }

    public Class<? extends WorkflowConfigObject> getConfigClass() {
	return c;
    }

    /**
     * Fully qualified name, as Class.getName returns it.
     */
    public String className() {
	return className.getName();
    }
}
