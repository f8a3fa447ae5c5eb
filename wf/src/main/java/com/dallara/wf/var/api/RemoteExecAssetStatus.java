/*
 * Exposes one host's part of a remote execution task through getters that each delegate to the
 * wrapped host status or its task data; the principal argument is unused. Instances are made per
 * host by RemoteExecStatus, and the asset and task log wrappers are built fresh on each call.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.Principal;
import com.dallara.wf.task.RemoteExecTaskStatus;

import java.util.Date;

public class RemoteExecAssetStatus {
	RemoteExecTaskStatus.HostStatus hs= null;

	public final static int objectID= 20005;

	/**
	 * Package-private: only code in this package creates these, one per host entry.
	 */
	RemoteExecAssetStatus( RemoteExecTaskStatus.HostStatus hs ) {
		this.hs= hs;
	}

	public Asset getAsset( Principal p ) {
		return new Asset( hs.getAssetData() );
	}

	/**
	 * Returns the asset identifier as stored before expansion, whereas getAsset wraps the asset
	 * data itself.
	 */
	public String getAssetId( Principal p ) {
		return hs.getUnexpandedAsset();
	}

	public int getRetries( Principal p ) {
		return hs.getRetries();
	}

	public int getCondition( Principal p ) {
		return hs.getTaskData().getExitCondition();
	}

	public String getConditionName( Principal p ) {
		return hs.getTaskData().getExitConditionName();
	}

	public String getTaskId( Principal p ) {
		return hs.getTaskData().getTaskId();
	}

	public String getCommand( Principal p ) {
		return hs.getTaskData().getCommand();
	}

	public TaskLog getTaskLog( Principal p ) {
		// The log is located by the asset data's id together with the task's log file.
		return new TaskLog( hs.getAssetData().getId(), hs.getTaskData().getLogfile() );
	}

	public boolean isWaitForProcess( Principal p ) {
		return hs.getTaskData().isWaitForProcess();
	}

	public int getPid( Principal p ) {
		return hs.getTaskData().getPid();
	}

	public Date getTimeStarted( Principal p ) {
		return hs.getTaskData().getTimeStarted();
	}

	public Date getTimeExited( Principal p ) {
		return hs.getTaskData().getTimeExited();
	}

	public int getExitStatus( Principal p ) {
		return hs.getTaskData().getExitStatus();
	}

	public int getExitSignal( Principal p ) {
		return hs.getTaskData().getExitSignal();
	}

	public String getCannotStartReason( Principal p ) {
		return hs.getTaskData().getCannotStartWhy();
	}

	public String toJSON( Principal p ) {
		// If encoding throws NoJSONMappingException it is swallowed, and whatever the builder
		// holds so far is returned.
		JSONUtils.JBuilder b= JSONUtils.create( 2, null );
		try {
			hs.encodeJSON( b );
		}
		catch( NoJSONMappingException e ) {}
		return b.toString();
	}
}
