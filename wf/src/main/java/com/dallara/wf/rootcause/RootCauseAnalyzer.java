/*
 * Service contract: getRootCauses returns RootCauses for a system, task and run id on behalf of a
 * user, or throws NotFoundException; gatherOutput returns a string for an asset and system.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.AssetData;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.Principal;

public interface RootCauseAnalyzer
{

    RootCauses getRootCauses(Principal authenticatedUser, String systemId,
                             String taskId, int workflowRunId)
        throws NotFoundException;

    String gatherOutput(Principal authenticatedUser,
                        AssetData assett, String systemId);

}
