/*
 * Explains failed remote execution tasks host by host. For each host status, it turns the task
 * data's exit condition into a message. For every host that gets a message, it adds a root cause
 * naming that asset and carrying the tail of the host's log file, fetched through the analyzer's
 * gatherOutput. Hosts whose exit condition produces no message add nothing.
 */
package com.dallara.wf.rootcause.plugins;

import com.dallara.situate.AssetData;
import com.dallara.situate.Principal;
import com.dallara.situate.task.TaskData;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.rootcause.AnalyzerPlugin;
import com.dallara.wf.rootcause.AssetEntity;
import com.dallara.wf.rootcause.RootCause;
import com.dallara.wf.rootcause.RootCauseAnalyzer;
import com.dallara.wf.rootcause.RootCauses;
import com.dallara.wf.task.RemoteExecTaskStatus;

import java.util.StringTokenizer;

public class RemoteExec implements AnalyzerPlugin
{
	public RemoteExec()
	{
	}

	@Override
	public int getType()
	{
		// task plugin
		return AP_TASK;
	}

    @Override
    public Class getObjectClass()
    {
        // Matches only statuses whose runtime class is exactly RemoteExecTaskStatus.
        return RemoteExecTaskStatus.class;
    }

    @Override
    public void analyze(Principal caller, RootCauseAnalyzer rca, Workflow w, TaskStatus ts, RootCauses rcs)
    {
        // convert the status to this type
        RemoteExecTaskStatus r = (RemoteExecTaskStatus) ts;
        Workflow.TaskRef tr = WorkflowUtils.findTask(w, r.getTaskName());
        // The task's configuration supplies the user-listed exit codes that count as success.
        RemoteExecConfig rc = (RemoteExecConfig) tr.getTaskConfig();

        for (int i = 0; i < r.getHostStatusSize(); i++)
        {
            RemoteExecTaskStatus.HostStatus hs = r.getHostStatus(i);

            // translate the exit condition into a readable message
            String s = null;

            TaskData td = hs.getTaskData();
            // Conditions not listed here, and some listed cases in certain states, leave s null,
            // so no root cause is made for that host.
            switch (td.getExitCondition())
            {
            // Condition 1 yields a message only when the task was canceled.
            case 1:
                if (td.isCanceled())
                {
                    s = "Canceled (but still running)";
                }
                break;

            // Condition 2 reports a cancel, reports success when the task did not wait for the
            // process, or otherwise checks the exit status against the configured exit codes.
            case 2:
                {
                    boolean found = false;

                    if (td.isCanceled())
                    {
                        s = "Task was canceled. Exit status = " + td.getExitStatus();
                    }
                    else if (!td.isWaitForProcess())
                    {
                        s = "Succeeded. (Not waiting for process)";
                        found = true;
                    }
                    else
                    {
                        // wait for process == true
                        // therefore, search user specified exit codes
                        String es = rc.getExitCodes();
                        // Tokens are split on commas and spaces, so exit codes 0, 3 give tokens 0
                        // and 3; exit status 3 then matches and no message is made, while exit
                        // status 1 gives Task failed. Exit status = 1. A token that is not an
                        // integer makes parseInt throw NumberFormatException out of analyze.
                        StringTokenizer tx = new StringTokenizer(es, ", ");
                        while (tx.hasMoreTokens())
                        {
                            String x1 = tx.nextToken();
                            int x = Integer.parseInt(x1);
                            if (td.getExitStatus() == x)
                                found = true;
                        }
                        if (!found)
                        {
                            s = "Task failed. Exit status = " + td.getExitStatus();
                        }
                    }

                    // TODO: if not found, then display nicer
                }
                break;

            case 3:
                s = "Exited Abnormally: Signal = " + td.getExitSignal();
                break;

            case 4:
                s = "Exited Abnormally: Signal = " + td.getExitSignal() + " (core dump)";
                break;

            case 5:
                s = "Error: Could not create logfile";
                break;

            case 6:
                s = "Error: Invalid User for the target computer";
                break;

            case 7:
                s = "A login/password were not available or were incorrect for the "
                    + "selected user on the target computer";
                break;

            case 8:
                s = "Unable to create child process";
                break;

            // Condition 9 uses the task data's reason text as is; when that is null, the host adds
            // nothing.
            case 9:
                s = td.getCannotStartWhy();
                break;

            // Condition 10 prefers the reason text and falls back to a generic message when it is
            // null or empty.
            case 10:
                {
                    // be more user friendly if possible
                    String x = td.getCannotStartWhy();
                    if (x != null && x.length() > 0)
                        s = x;
                    else
                        s = "Error: Unexpected failure";
                }
                break;

            case 11:
                s = "Error: No logged on user could be found to run interactive command";
                break;
                
            case 13:
                s = "Win32 API failure: " + td.getCannotStartWhy();
                break;
            }

            if (s != null)
            {
                RootCause rx;

                rx = new RootCause(ts, tr, s);
                AssetData ad = hs.getAssetData();
                // Ties the root cause to the host's asset by id and name.
                rx.addSubEntity(new AssetEntity(ad.getId(), ad.getName()));
                
                // Log output is fetched through the analyzer, which reads the log file for this
                // host's asset.
                String output = rca.gatherOutput(caller, hs.getAssetData(),
            			hs.getTaskData().getLogfile());
                rx.setOutput(output);

                rcs.add(rx);
            }

            
        } // for


    }
}
