/*
 * Dispatches an "expect" operation to an SSH endpoint as a lengthy directory operation. executeIt
 * builds the endpoint's directory name and creates one GUID, then registers a
 * LengthyOperationMonitor under that GUID in the inherited lom field. It then calls
 * executeWithLengthyOp with the same GUID and listener, passing a fixed argument list.
 */
package com.dallara.wf.task;

import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.SituateFactory;
import com.dallara.wf.LengthyOperationMonitor;

public class SSHExpectTask extends SSHBaseTask {
	
	@Override
	void executeIt(FutureResultListener lomListener, EndpointData ed) throws DirectoryException {
		log.info("\nWill dispatch to endpoing: " + ed.getId());
		// For endpoint id abc this gives //endpoint:id="abc".
		DirName dn = DirName.createFromString("//endpoint:id=\"" + ed.getId() + "\"");
		String guid = SituateFactory.getInstance().makeGUID();
		lom = new LengthyOperationMonitor(em, dn, guid, "ssh", "convo", this, null);

		String sessionId = "s1";
		int daysToKeep = em.getWorkflowInstance().getWorkflow().getDaysToKeep();
		log.info("Calling send from client");
		em.getWorkflowInstance().getDirectory().executeWithLengthyOp(dn, guid, lomListener, "expect", new Object[] {sessionId, em.getWorkflowInstance().getWorkflow().getId(), "sessionTaskName", tr.getTaskName(), guid, "localhost", 22, daysToKeep, "ls -l\n"});
	}

}
