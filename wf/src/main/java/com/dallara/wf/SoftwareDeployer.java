package com.dallara.wf;

import com.dallara.situate.DirectorySPI;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.wf.WorkflowException;

import java.util.List;

/**
 * Provide services that control how a software system is deployed.
 *
 */
public interface SoftwareDeployer extends DirectorySPI {

    /**
     * Notify this SPI that the Situate properties have changed.
     * @param props new properties of the system
     */
    void propertiesChanged(SituateProperties props);

    /**
     * Set the release of the given components.
     *
     * @param principal caller
     * @param components components to change
     * @param release release to set
     * @param reason reason for the change
     * @return approval requirements
     * @throws com.dallara.situate.wf.WorkflowException
     */
    List<ApprovalRequirement> setRelease(Principal principal, String[] components,
            String release, String reason) throws WorkflowException;
}
