package com.dallara.wf;

/**
 * A condition attached to a task within an execution model.
 */
public interface Condition {

    /**
     * Indicate that the condition is neither skipped nor succeeded nor failed.
     */
    public static final int NONE = 0;
    
    /**
     * Indicate that the condition should be skipped.
     */
    public static final int SKIP = 1;

    /**
     * Indicate that the condition should have succeeded.
     */
    public static final int SUCCEED = 2;

    /**
     * Indicate that the condition should have failed.
     */
    public static final int FAILED = 3;

    /**
     * Set variables in the condition.
     * @param model The execution model for this task.
     * @param ve The task within the execution model to set the status.
     * @param condition The condition reference to set the variables of.
     * @param state Whether the condition has succeeded, failed, or was skipped.
     * @param logTskStatus The publisher for the task status.
     */
    public void set(ExecutionModel model, Workflow.TaskRef ve, Workflow.ConditionRef condition, int state, TaskStatusPublisher logTskStatus);

    /**
     * Process the condition within the {@link ExecutionModel}
     * @return The result of processing the condition.
     */
    public int processCondition();
}
