/*
 * Evaluates a configured boolean expression through the execution model and reports the outcome to
 * a status publisher as 1 (true) or 0. set stores the model, task and condition references, index
 * and publisher, and pulls the config out of the condition reference. It must run before
 * processCondition, which reads every one of those fields.
 */
package com.dallara.wf.condition;

import com.dallara.situate.Attribute;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Condition;
import com.dallara.wf.ConditionTaskStatus;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.UnlessConditionConfig;

public class UnlessCondition implements Condition
{
    private UnlessConditionConfig config;
    private ExecutionModel em;
    private Workflow.TaskRef taskRef;
    private Workflow.ConditionRef condRef;
    private int index;
    private TaskStatusPublisher publisher;

    @Override
    public int processCondition()
    {
        int result = 0;
        System.out.println("EM = "+em);
        System.out.println("config = "+config);
        try
        {
            // The expression is evaluated under a key built from the task name and condition
            // index; task "load" with index 2 gives "task/load/condition/2".
            if ( em.evaluateBoolean("task/" + taskRef.getName() + "/condition/" + index, config.getCondition() ))
            {
                result = 1;
            }
        }
        catch ( WorkflowException ex )
        {
            // On an evaluation error a FAILED status with result 0 is published. Control then
            // falls through, so a COMPLETE status with result 0 is published right after it.
            ConditionTaskStatus ts = new ConditionTaskStatus( TaskStatus.FAILED );
            ts.setDescription( "javascriptError", new Attribute[] { new Attribute( "expression" ) } );
            ts.setException( ex );
            ts.setResult( 0 );
            publisher.update( ts );
        }
        ConditionTaskStatus ts = new ConditionTaskStatus( TaskStatus.COMPLETE );
        ts.setResult( result );
        publisher.update( ts );
        return result;
    }


    @Override
    public void set( ExecutionModel em, Workflow.TaskRef taskRef, Workflow.ConditionRef condRef, int index, TaskStatusPublisher publisher )
    {
        System.out.println("SET called in cond");
        this.em = em;
        this.taskRef = taskRef;
        this.condRef = condRef;
        this.publisher = publisher;
        this.index = index;
        // The cast throws ClassCastException if the condition reference carries any other config
        // type.
        this.config = (UnlessConditionConfig) condRef.getConditionConfig();
    }

}
