/*
 * Trigger for runs started by another workflow. It sets up no schedule of its own, so arm does
 * nothing and disarm only runs the base behaviour. The status it builds records the caller's
 * parameter variables as strings, keyed by attribute name.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Principal;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.trigger.status.TriggerStatus;
import com.dallara.wf.trigger.status.WorkflowTriggerStatus;

import java.util.Date;
import java.util.HashMap;

public class WorkflowTrigger extends Trigger
{

    public WorkflowTrigger(WorkflowMgr wm,
                                               WorkflowContainer w,
                                               Workflow.TriggerRef tr)
    {
        super(wm, w, tr);
    }


    @Override
    public int arm()
    {
        // Returns 1 without registering anything, where ScheduleTrigger returns 0 after arming.
        return 1; // nothing to do
    }

    @Override
    public void disarm()
    {
        super.disarm();        
    }

    @Override
    public TriggerType type()
    {
        return TriggerType.WORKFLOW;
    }

    @Override
    public TriggerStatus createTriggerStatus(Principal caller, Date lastRun, String user, InstanceStartupInfo isi, AnyMap paramVars)
    {
        WorkflowTriggerStatus wts = new WorkflowTriggerStatus(tr.getTriggerName(), TaskStatus.INITIAL);
        HashMap<String, String> vm = new HashMap<>();
        // A null parameter map still gives the status an empty variable map.
        if (paramVars != null)
        {
            for (String key : paramVars.getAttributeNames())
            {
                Any a = paramVars.getAttribute(key);
                if (a != null)
                {
                    vm.put(key, a.toString());
                }
                else
                {
                    // Missing values are stored as the text "null", so every attribute name still
                    // appears in the map.
                    vm.put(key, "null");
                }
            }
        }
        
        wts.setVariables(vm);
        return wts;
    }
}
