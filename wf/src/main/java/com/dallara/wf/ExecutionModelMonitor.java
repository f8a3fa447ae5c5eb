package com.dallara.wf;

/**
 * This is an interface of objects wishing to be informed of the completion
 * and state of an ExecutionModel.
 *
 */
public interface ExecutionModelMonitor
{
    /**
     * This is called to inform the monitor that a task/workflow exeuction
     * has completed on the specified execution model.
     *
     * @param model The execution model when it completed.
     * @param ts    The status of the task/workflow that has completed.
     */
    void notifyStrategyComplete(ExecutionModel model, TaskStatus ts);

    /**
     * This is called to inform the monitor that the entire execution model
     * has completed.  There are no more actions.
     *
     * @param model The execution model when it completed.
     */
    void notifyExecutionComplete(ExecutionModel model);

    /**
     * This is an optional call.  This is only made when an "unexpected"
     * error occured; for example, the decoder/server could not be talked
     * to.
     *
     * @param model The execution model when it had a failure.
     * @param ts    The status of the task/workflow that failed; does not
     *              have workflow/task stats in it.
     */
    void notifyInternalFailure(ExecutionModel model, TaskStatus ts);
}
