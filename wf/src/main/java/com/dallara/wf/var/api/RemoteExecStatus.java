/*
 * Specialises Status for remote execution tasks, presenting each host's result as a
 * RemoteExecAssetStatus wrapper.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Principal;
import com.dallara.wf.task.RemoteExecTaskStatus;

public class RemoteExecStatus extends Status {
	private RemoteExecAssetStatus[] hs= null;

	public final static int objectID= 20004;

	public RemoteExecStatus( RemoteExecTaskStatus ts ) {
		super( ts );
	}
	
	public RemoteExecAssetStatus[] getAssetStatus( Principal p ) {
		// The array is built on the first call and cached, so later calls return the same array
		// without rereading the task status.
		if( hs != null ) {
			return hs;
		}
		// The cast relies on the status given to the constructor being a RemoteExecTaskStatus.
		RemoteExecTaskStatus rts= (RemoteExecTaskStatus) ts;
		hs= new RemoteExecAssetStatus[ rts.getHostStatusSize() ];
		for( int i= 0; i< rts.getHostStatusSize(); i++ ) {
			hs[ i ]= new RemoteExecAssetStatus( rts.getHostStatus( i ) );
		}
		return hs;
	}
	/**
	 * Uses the first host's log; when the host status size is 0 it returns null.
	 */
	@Override
	public TaskLog getTaskLog( Principal p) {
		RemoteExecAssetStatus[] r= getAssetStatus( p );
		if( r.length > 0 ) {
			return r[ 0 ].getTaskLog( p );
		}
		return null;
	}
}
