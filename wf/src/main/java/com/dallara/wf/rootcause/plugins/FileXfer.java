/*
 * Turns a failed file-transfer task status into root causes, one per failed transfer on each host.
 * The analyzer calls analyze with the shared RootCauses for the run, and this plugin only appends
 * to it, so causes from other statuses stay untouched.
 */
package com.dallara.wf.rootcause.plugins;

import com.dallara.situate.AssetData;
import com.dallara.situate.FileTransferStatus;
import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.rootcause.AnalyzerPlugin;
import com.dallara.wf.rootcause.AssetEntity;
import com.dallara.wf.rootcause.FileTransferEntity;
import com.dallara.wf.rootcause.RootCause;
import com.dallara.wf.rootcause.RootCauseAnalyzer;
import com.dallara.wf.rootcause.RootCauses;
import com.dallara.wf.task.FileTransferTaskStatus;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;

/**
 * Handles statuses whose class is exactly FileTransferTaskStatus, so the cast below holds.
 */
public class FileXfer implements AnalyzerPlugin
{
	private final static Log log = LogFactory.getLog(FileXfer.class);
	
	public FileXfer()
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
        // The analyzer compares this with == against the status's runtime class, so a subclass of
        // FileTransferTaskStatus goes to the task default instead.
        return FileTransferTaskStatus.class;
    }

    @Override
    public void analyze(Principal caller, RootCauseAnalyzer rca,
    		Workflow w, TaskStatus ts, RootCauses rcs)
    {
        FileTransferTaskStatus ss = (FileTransferTaskStatus) ts;
        Workflow.TaskRef tr = WorkflowUtils.findTask(w, ts.getTaskName());

        log.debug("RCA:FileXfer: host status size: " + ss.getHostStatusSize());
        // One cause per failed transfer on each host, carrying the host's asset and the source and
        // destination. A status with no failed transfer yields no cause at all, not even a generic
        // one.
        for (int i = 0; i < ss.getHostStatusSize(); i++)
        {
            // Hosts are walked by index from zero up to getHostStatusSize, so a status with no
            // hosts adds nothing.
            FileTransferTaskStatus.HostStatus hs = ss.getHostStatus(i);
            ArrayList<FileTransferStatus> fts = hs.getTransferStatus();

            Iterator<FileTransferStatus> ii = fts.iterator();
            while (ii.hasNext())
            {
                FileTransferStatus ff = ii.next();

                if (ff.isFailed())
                {
                    RootCause rx;
                    // The transfer's own error buffer is the cause's text, so two failed transfers
                    // give two causes with different messages.
                    rx = new RootCause(ts, tr, ff.getErrorBuf());

                    // Every failed transfer of one host gets an asset entity built from that same
                    // host's asset data.
                    AssetData ad = hs.getAssetData();
                    rx.addSubEntity(new AssetEntity(ad.getId(), ad.getName()));
                    rx.addSubEntity(new FileTransferEntity(ff.getSrc(), ff.getDestDir()));
                    log.info("added two entities: " + rx.getSubEntities().size());

                    // Causes are appended in host order, then in each host's transfer order.
                    rcs.add(rx);
                }
            }
        }
	}
}
