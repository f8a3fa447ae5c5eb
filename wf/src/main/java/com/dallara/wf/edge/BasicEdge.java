package com.dallara.wf.edge;

import com.dallara.situate.log.LogFactory;
import com.dallara.wf.Edge;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.BasicEdgeConfig;

import org.apache.commons.logging.Log;

/**
 * A basic edge (control flow) leaving the task <code>src</code>. Whether it is followed depends on the configured condition and the final status of the source task.
 * 
 */
public class BasicEdge implements Edge {

    private static final Log log = LogFactory.getLog(BasicEdge.class);

    /**
     * Constructs an BasicEdge
     * @param model The execution model
     * @param edgeRef The definition of the edge
     */
    public BasicEdge(ExecutionModel model, Workflow.EdgeRef edgeRef) {
        this.edgeRef = edgeRef;
        // The config must be a BasicEdgeConfig or null; any other type throws ClassCastException
        // here.
        this.config = (BasicEdgeConfig) edgeRef.getEdgeConfigObject();
        this.src = edgeRef.getFromTask();
        this.model = model;
    }

    public boolean evaluate() {
        if (log.isDebugEnabled()) {
            log.debug(model.getUniqueName() + ": Basic Edge: " + edgeRef.getEdgeName() + " executing");
        }
        // With no config, condition 2 applies.
        int condition = BasicEdgeConfig.COND_ON_SUCCESS;
        if (config != null) {
            condition = config.getCondition();
        }

        // Condition 1 is followed regardless of the source task's status
        if (condition == BasicEdgeConfig.COND_ON_COMPLETION) {
            return true;
        }

        TaskStatus status = model.getFinalTaskStatus(src);
        if (log.isDebugEnabled()) {
            log.debug(model.getUniqueName() + ": Basic Edge: Task status = " + src + ", status = " + status);
        }
        boolean result = true;
        // If the source task has no final status, the edge is followed unless the condition is 3.
        if (status == null) {
            if (condition == BasicEdgeConfig.COND_ON_FAILURE) {
                result = false;
            } else {
                result = true;
            }
        } else if (condition == BasicEdgeConfig.COND_ON_SUCCESS) {
            // Condition 2 follows only on status 3, and condition 3 only on status 6. Any other
            // condition leaves result true.
            result = (status.getStatus() == TaskStatus.COMPLETE);
        } else if (condition == BasicEdgeConfig.COND_ON_FAILURE) {
            result = (status.getStatus() == TaskStatus.FAILED);
        }
        if (log.isDebugEnabled()) {
            log.debug(model.getUniqueName() + ": Basic Edge: " + edgeRef.getEdgeName() + ", will return " + result);
        }
        return result;
    }
    Workflow.EdgeRef edgeRef;
    private final BasicEdgeConfig config;
    private final String src;
    private final ExecutionModel model;
}
