package com.dallara.wf.task;

import com.dallara.wf.Workflow;

/**
 * NOTE this class uses methods out of the file transfer task: be very careful
 * about changing them!
 */
public class FileCompareTask extends FileTransferTask {

    public FileCompareTask(Workflow.TaskRef tr) {
        // Passes the task reference to FileTransferTask; this class only adds a getter.
        super(tr);
        this.taskRef = tr;
    }

    public Workflow.TaskRef getTaskRef() {
        return taskRef;
    }

    private Workflow.TaskRef taskRef;
}
