/*
 * Chooses the Formatter subclass for a status by comparing a fully qualified task or trigger class
 * name against a fixed set of names.
 */
package com.dallara.wf.text;

import com.dallara.wf.text.formatter.DelayTaskStatusFormatter;
import com.dallara.wf.text.formatter.FileTransferStatus;
import com.dallara.wf.text.formatter.InteractTaskStatusFormatter;
import com.dallara.wf.text.formatter.ManualTriggerStatusFormatter;
import com.dallara.wf.text.formatter.RemoteExecStatus;
import com.dallara.wf.text.formatter.ReportWriterStatusFormatter;
import com.dallara.wf.text.formatter.RestStatusFormatter;
import com.dallara.wf.text.formatter.ScheduleTriggerStatusFormatter;
import com.dallara.wf.text.formatter.TimeoutTaskStatusFormatter;
import com.dallara.wf.text.formatter.TriggerStatusFormatter;
import com.dallara.wf.text.formatter.WorkflowTaskStatusFormatter;

public class FormatterFactory
{

    public static Formatter create(
        String className,
        boolean isATrigger,
        boolean isAnEdge
        )
    {
        // Names must match exactly, case included. A null or unknown name falls through to
        // TriggerStatusFormatter when isATrigger is set, and to the base Formatter otherwise. For
        // example, a null name with isATrigger false, as for a cause with no edge, task or
        // trigger, gives a plain Formatter that only paints entities. Named triggers such as
        // ScheduleTrigger get their own formatter whatever isATrigger says.
        if ("com.dallara.wf.task.RemoteExec".equals(className))
            return new RemoteExecStatus();
        else if ("com.dallara.wf.task.FileTransferTask".equals(className))
            return new FileTransferStatus();
        else if ("com.dallara.wf.task.ReportWriter".equals(className))
            return new ReportWriterStatusFormatter();
        else if ("com.dallara.wf.task.DelayTask".equals(className))
            return new DelayTaskStatusFormatter();
        else if ("com.dallara.wf.task.WorkflowExecTask".equals(className))
            return new WorkflowTaskStatusFormatter();
        else if ("com.dallara.wf.task.InteractTask".equals(className))
            return new InteractTaskStatusFormatter();
        else if ("com.dallara.wf.task.TimeoutTask".equals(className))
            return new TimeoutTaskStatusFormatter();
        else if ("com.dallara.wf.trigger.ScheduleTrigger".equals(className))
            return new ScheduleTriggerStatusFormatter();
        else if ("com.dallara.wf.trigger.ManualTrigger".equals(className))
            return new ManualTriggerStatusFormatter();
        else if ("com.dallara.wf.task.RestTask".equals(className))
            return new RestStatusFormatter();
        else
            if(isATrigger)
                return new TriggerStatusFormatter();
            else
                return new Formatter();
    }

}
