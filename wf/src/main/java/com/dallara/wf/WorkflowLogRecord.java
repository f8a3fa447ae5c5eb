/*
 * Carries execution log entries as serializable values and as JSON output; encodeJSON writes the
 * index and task status as one object keyed "index" and "taskStatus", while decodeJSON always
 * throws, so records can be sent out but never read back from JSON.
 */
package com.dallara.wf;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;

/**
 * One entry of an execution log: its position in the log and the task status recorded there.
 */
public class WorkflowLogRecord implements Serializable, JSONSupport {

    private static final long serialVersionUID = 1L;

    private final int index;
    private final TaskStatus taskStatus;

    public WorkflowLogRecord(int index, TaskStatus taskStatus) {
        this.index = index;
        this.taskStatus = taskStatus;
    }

    public int getIndex() {
        return index;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // Starts and ends its own object, unlike SubSchedule.encodeJSON, which writes into an
        // object its subclass has opened.
        return b.startObject().append("index", index).append("taskStatus", taskStatus).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // Output only, like TaskStatus itself.
        throw new JSONException("Illogical to write a WorkflowLogRecord");
    }
}
