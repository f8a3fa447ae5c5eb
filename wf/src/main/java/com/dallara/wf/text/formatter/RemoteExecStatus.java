/*
 * Adds per-host detail for a remote-exec task after the base formatter's parts: each host gets a
 * section titled by asset name and hostname, or by the unexpanded asset text when no asset was
 * resolved. Under it go a retry count when nonzero, and view and tail log actions when a log file
 * is known.
 */
package com.dallara.wf.text.formatter;

import com.dallara.situate.AssetData;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.task.RemoteExecTaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.text.Formatter;

/**
 * Formatter for the RemoteExec task: one section per host with its retries and a link to the
 * command's log.
 */
public class RemoteExecStatus extends Formatter {

	public void paintInstanceParts(FormatWriter formatWriter, TaskStatus status, Object obj)
	{
		super.paintInstanceParts(formatWriter, status, obj);
		// Other status types get only the base parts.
		if (status instanceof RemoteExecTaskStatus == false) {
			return;
		}
		RemoteExecTaskStatus statusData = (RemoteExecTaskStatus)status;
		for (int index = 0; index < statusData.getHostStatusSize(); index++) {
			RemoteExecTaskStatus.HostStatus hostStatus = statusData.getHostStatus(index);
			AssetData asset = hostStatus.getAssetData();
			if (asset != null) {
				formatWriter.addSectionTitle(asset.getName() + " (" + asset.getHostname() + ")");
			}
			else {
				formatWriter.addSectionTitle(hostStatus.getUnexpandedAsset());
			}
			// Zero retries adds no label at all.
			if (hostStatus.getRetries() > 0) {
				formatWriter.addLabel("Retries:");
				formatWriter.addValue("" + hostStatus.getRetries(), null, null, 0);
			}
			if (asset != null && hostStatus.getTaskData() != null && hostStatus.getTaskData().getLogfile() != null) {
				String logUrl = "file://" + asset.getId() + hostStatus.getTaskData().getLogfile();
				formatWriter.addViewLogAction(logUrl, "UTF-8");
				formatWriter.addQuickTailAction(logUrl, "UTF-8");
			}
		}
	}
}
