/*
 * Exposes software deployment as a "softwareDeployer" domain in the initial directory, and carries
 * out the one operation it accepts, setRelease. For a list of application CIs, setRelease logs in
 * as the configured deployment user and finds each application's approved workflow through the
 * CI's workflowId. It then checks that the caller may approve that workflow. Only when every
 * application passes does it rewrite the assignedArtifact and assignedContainer relationships in
 * the CMDB and write an audit event for each change. propertiesChanged runs from the constructor
 * and sets the deployment user and the debug/trace flags that setRelease reads.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SearchHelper;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.TypeException;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.CMDB;
import com.dallara.situate.cmdb2.CMDBException;
import com.dallara.situate.cmdb2.Relationship;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * The service portal for deploying applications
 */

public class SoftwareDeployerImpl implements SoftwareDeployer
{
    /**
     * The logger is keyed to the SoftwareDeployer interface, so deployer messages appear under
     * that category rather than under this class.
     */
    private static final Log log = LogFactory.getLog(SoftwareDeployer.class);

    /**
     * Domain id returned when this object is federated into the initial directory; every object
     * built by resolve belongs to this domain.
     */
    private final String          domainId;
    private final DirectoryChangeHelper changeHelper;
    private final WorkflowMgr  wfm;
    /**
     * Stays null until propertiesChanged sees a non-empty deployment_user, and setRelease refuses
     * to run while it is null. A later empty value only logs a warning and keeps the earlier user.
     */
    private String                deployerUser = null;
    /**
     * Both flags are rewritten from log_deployer on every propertiesChanged call: debug adds
     * per-application progress messages, and trace adds step-by-step query and save messages.
     */
    private boolean               debug;
    private boolean               trace;

    /**
     * Federation has to come first because the change helper is looked up by the domain id it
     * returns. propertiesChanged runs last so the user and flags are set before any request
     * arrives.
     */
    public SoftwareDeployerImpl( WorkflowMgr wfm )
    {
        this.wfm = wfm;
        this.domainId = SituateFactory.getInstance().getInitialDirectory().federate(this, "softwareDeployer", true);
        this.changeHelper = SituateFactory.getInstance().getInitialDirectory().getChangeHelper( domainId );
        propertiesChanged( wfm.getSituateProperties() );
    }


    /**
     * Builds a directory object in this domain straight from the entry's "id" attribute, with no
     * CMDB or workflow lookup. An entry without an id yields the null-id root object, which is the
     * only target execute accepts.
     */
    public DirectoryObject resolve(Principal caller, DirectoryObject dirObject, DirNameEntry dirNameEntry) throws DirectoryException
    {
        String          id = dirNameEntry.getStringAttribute("id");
        DirectoryObject res = new DirectoryObject(domainId,id);

        return res;
    }

    /**
     * Searching is not supported here: the results enumeration is left untouched.
     */
    public void search(Principal caller, SearchHelper helper, DirectoryObject from, DirNameEntry pattern, DirectoryEnumeration results) throws DirectoryException
    {
    }

    /**
     * No attributes are exposed for deployer objects; callers receive null.
     */
    public Attributes getAttributes(Principal caller, DirectoryObject object) throws DirectoryException
    {
        return null;
    }

    /**
     * No ACL is kept for deployer objects; callers receive null.
     */
    public Acl getAcl(Principal caller, DirectoryObject object) throws DirectoryException
    {
        return null;
    }

    /**
     * Dispatches directory operations. Only "setRelease" on the domain root (null object id) is
     * handled, and any other operation or object id throws NotImplementedException.
     */
    public Object execute(Principal caller, DirectoryObject object, String operation, Object[] args) throws Exception
    {
        String objectId = (String)object.getObjectId();
        if ( objectId == null )
        {
            if ( "setRelease".equals(operation))
            {
                // Arguments are positional: args[0] holds the application CI ids as a String[],
                // args[1] the artifact CI id and args[2] the container CI id. The two ids may be
                // null or empty.
                String[] appId = (String[])args[0];
                String assignedArtifactId = (String)args[1];
                String assignedContainerId = (String)args[2];


                return setRelease( caller,appId,assignedArtifactId,assignedContainerId);
            }
        }

        throw new NotImplementedException();
    }

    /**
     * Runs in two passes. The first loads and checks every application and writes nothing. The
     * second updates the CMDB. The result is the first non-empty list of unmet approval
     * requirements, or null once all updates are done. An empty appId array skips both loops and
     * returns null.
     */
    @Override
    public List<ApprovalRequirement> setRelease(Principal caller,String[] appId,String assignedArtifactId,String assignedContainerId) throws WorkflowException
    {
        // One timestamp is shared by every audit event recorded during this call.
        Date now = new Date();

        // We need to login as the service user
        if ( deployerUser == null )
        {
            throw new WorkflowException("deployerNotConfigured",new Attribute[] { new Attribute("deployment_user")});
        }

        // CMDB reads and writes use this service principal, while approval checks and the audit
        // user name come from the caller.
        Principal p = ((WorkflowMgrImpl)wfm).loginUser(deployerUser);
        if ( p == null )
        {
            throw new WorkflowException("deployerUnableToLogin", null);
        }

        CMDB cmdb = wfm.getCMDB();

        CI assignedArtifactCI = null;
        CI assignedContainerCI = null;
        // See if we need to load up the assigned artifact
        try
        {
            // The artifact and container CIs are loaded only to put their "version" attribute into
            // audit messages. A null or empty id skips the load and leaves the CI null.
            if (assignedArtifactId != null && !assignedArtifactId.isEmpty()) 
            {
                    assignedArtifactCI = cmdb.load(p, assignedArtifactId);
            } 

            if (assignedContainerId != null && !assignedContainerId.isEmpty()) 
            {
                    assignedContainerCI = cmdb.load(p, assignedContainerId);
            }
        }
        catch (CMDBException | PermissionDeniedException e )
        {
            // A fresh Exception is logged to capture this stack, and the CMDB cause travels inside
            // the WorkflowException.
            log.error("Deployer: Unable to update the CMDB",new Exception());
            throw new WorkflowException("deployerCMDBFailed", null, e);
        }

        // Use the caller to see if each application in the list has an approval for the set release operation.
        // If there is one that does not have approval immediately return with the requirements.
        ArrayList<WorkflowContainer> wcl = new ArrayList<WorkflowContainer>();
        // Validation pass only: if a later application lacks approval, no CMDB change has been
        // made for any application yet.
        for (String id : appId) 
        {
            // We need to find the CI to get the workflow id.
            String wid = null;
            CI assigned;
            try
            {
                if (trace)
                {
                    log.info("Deployer: finding application CI");
                }
                assigned = cmdb.load(p,id);
                
                // A missing or non-string workflowId leaves wid null. The application is then
                // accepted only if findApprovedApplication returns a container for null.
                Any workflowIdValue = assigned.getProperties().getAttribute("workflowId");
                if ( workflowIdValue != null )
                {
                    try
                    {
                        wid = workflowIdValue.getString();
                    }
                    catch (TypeException ex)
                    {
                        // A TypeException goes to java.util.logging rather than to the class
                        // logger and does not stop the loop; wid stays null.
                        Logger.getLogger(SoftwareDeployerImpl.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            catch (CMDBException | PermissionDeniedException e )
            {
                log.error("Deployer: Unable to update the CMDB",new Exception());
                throw new WorkflowException("deployerCMDBFailed", null, e);
            }

            if ( trace)
            {
                log.info("Deployer: finding application, CI indicates the id = " + wid);
            }
            WorkflowContainer wc = wfm.findApprovedApplication(wid);
            if ( wc == null )
            {
                // Every application id must map to an approved workflow; one unknown application
                // aborts the call before any update.
                throw new WorkflowException("noSuchApplication", null);
            }

            // Check that the caller has the access to set approve the operation.
            ApprovalEngine e = ((WorkflowMgrImpl) wfm).getApprovalEngine();

            // The approvals list is empty, so the test weighs only the caller against the
            // workflow's requirements.
            List<Workflow.ApprovalEntry> approvals = new ArrayList<Workflow.ApprovalEntry>();
            List<ApprovalRequirement> inRequirements = e.getApprovalRequirements(wc.getWorkflow());
            List<ApprovalRequirement> metRequirements = new ArrayList<ApprovalRequirement>();
            try
            {
                // A non-empty result is returned at once, so applications later in the array are
                // not checked and nothing is written.
                List<ApprovalRequirement> ar = e.testApprove(caller, approvals, inRequirements, metRequirements);
                if (!ar.isEmpty())
                {
                    return ar;
                }
            }
            catch (DirectoryException ex)
            {
                log.info("Deployer: Unable to test approval to perform software release operation",ex);
                throw new WorkflowException("unableToDeploy", null, ex);
            }

            // wcl is filled in appId order, which lets the update pass fetch each container with
            // wcl.get(i).
            wcl.add(wc);
        }

        try // to catch exceptions thrown by the CMDB
        {
            // Update pass. A CMDB failure here aborts the loop, and relationships already saved
            // for earlier applications are kept.
            for (int i = 0; i < appId.length; i++) 
            {
                String id = appId[i];
                boolean changed = false;
                // "none" is the old value recorded in the audit when a relationship is created
                // rather than changed.
                String oldAssignedArtifactId = "none";
                String oldAssignedContainerId = "none";

                WorkflowContainer wc = wcl.get(i);
                // The workflow containing this application's workflow supplies the system name
                // used in the audit message text.
                Workflow systemWf = this.wfm.findApprovedWorkflowById(wc.getWorkflow().getContainedBy());

                // Update the CMDB
                // FIXME: If we get partial failures, we will have inconsistent results in the CMDB
                // this would be better if we had transactions.
                if (assignedArtifactId != null && !assignedArtifactId.isEmpty()) 
                {

                    if (debug) {
                        log.info("Deployer: setting application = " + id + ", to assigned artifact = " + assignedArtifactId);
                    }

                    // Use the CMDB query to get the relationship between the appId and the artifact.
                    Attributes queryParams = new Attributes();
                    // Relationships run from the application (out) to the assigned target (to), so
                    // the query asks for the application's outgoing assignedArtifact links.
                    queryParams.setAttribute("out", id);
                    if (trace) 
                    {
                        log.info("Deployer: will query for assigned artifacts with out = " + id);
                    }
                    
                    ArrayList<CI> results = cmdb.query(p,"select * from assignedArtifact where out = :out",queryParams);
                    int rs = results.size();
                    if (trace) {
                        log.info("Deployer: " + rs + " results were returned");
                    }
                    // More than one assignedArtifact for an application cannot be resolved to a
                    // single target, so the call stops with deployerQueryFailed.
                    if ( rs > 1 )
                    {
                        log.error("Deployer: results from assigned artifact query returned too many results",new Exception()); 
                        throw new WorkflowException("deployerQueryFailed", null);
                    }

                    // The CMDB Relationship between the application and the assigned artifact
                    Relationship r;
                    // Example: the stored target is A1 and A2 is requested, so the relationship is
                    // saved with to = A2, the old id becomes A1 and an audit event follows. If A2
                    // is already stored, nothing is written or audited.
                    if (rs == 1) 
                    {
                        // If the assigned artifact does not match the one in the db, update it. Keep track of the old
                        // artifact along with the new one.
                        r = (Relationship) results.get(0);
                        if (!r.getTo().equals(assignedArtifactId)) 
                        {
                            // FIXME we might want to have multiple artifacts, or something here...
                            oldAssignedArtifactId = r.getTo();
                            r.setTo(assignedArtifactId);
                            if (trace) 
                            {
                                log.info("Deployer: setting 'to' relation to " + assignedArtifactId + " and saving");
                            }
                            cmdb.save(p, r);
                            changed = true;
                        } 
                        else 
                        {
                            if (trace) 
                            {
                                log.info("Deployer: setting 'to' already set to " + assignedArtifactId + ". No change");
                            }
                        }
                    } 
                    else                    {
                        // No relationship found between the deployed artifact and the application. Create the relation.
                        if (trace) {
                            log.info("Deployer: creating new assigned artifact, to = " + assignedArtifactId);
                        }
                        // The new relationship gets a null id and runs from the application id
                        // (out) to the artifact id (to).
                        r = new Relationship(null, "assignedArtifact", new Attributes(), id, assignedArtifactId, null);

                        cmdb.create(p, r);
                        changed = true;
                    }

                    // The audit message reads the artifact CI's version. That CI was loaded in the
                    // first phase because this branch runs only when an artifact id is given.
                    if (changed) {
                        // Record a change event
                        wfm.getAuditLogger().log(257,
                                now,
                                null, //instance id
                                id,
                                wc.getWorkflow().getName(),
                                wc.getWorkflow().getGroup(),
                                "Assigned Artifact",
                                caller.getSituateUser().getName(),
                                AuditLogger.KEYS_ASSIGNED_ARTIFACT,
                                new String[]{id, assignedArtifactId, oldAssignedArtifactId},
                                null, //trigger
                                "Changed " + systemWf.getName() + "/" + wc.getWorkflow().getName() + " to " + assignedArtifactCI.getProperties().getAttribute("version"),
                                null, //start
                                null //end
                        );
                    }
                }

                // Update the CMDB
                if (assignedContainerId != null && !assignedContainerId.isEmpty()) {
                    // Reset so that an artifact change does not cause a container audit event.
                    changed = false;
                    if (debug) {
                        log.info("Deployer: setting application = " + id + ", to assigned container = " + assignedContainerId);
                    }

                    // Use the CMDB query to get the relationship between the appId and the container.
                    Attributes queryParams = new Attributes();
                    queryParams.setAttribute("out", id);
                    if (trace) {
                        log.info("Deployer: will query for assigned container with out = " + id);
                    }

                    // Same single-relationship rule as for artifacts, applied to assignedContainer
                    // links.
                    ArrayList<CI> results = cmdb.query(p, "select * from assignedContainer where out = :out", queryParams);
                    int rs = results.size();
                    if (trace) {
                        log.info("Deployer: " + rs + " results were returned");
                    }
                    if (rs > 1) {
                        log.error("Deployer: results from assigned container query returned too many results", new Exception());
                        throw new WorkflowException("deployerQueryFailed", null);
                    }

                    // The CMDB Relationship between the application and the assigned container
                    Relationship r;
                    if (rs == 1) {
                        // If the assigned container does not match the one in the db, update it. Keep track of the old
                        // container along with the new one.
                        r = (Relationship) results.get(0);
                        // Example: the stored container is C1 and C2 is requested, so the
                        // relationship is saved with to = C2 and the audit records C2 as new and
                        // C1 as old.
                        if (!r.getTo().equals(assignedContainerId)) {
                            oldAssignedContainerId = r.getTo();
                            r.setTo(assignedContainerId);
                            if (trace) {
                                log.info("Deployer: setting 'to' relation to " + assignedContainerId + " and saving");
                            }
                            cmdb.save(p, r);
                            changed = true;
                        } else {
                            if (trace) {
                                log.info("Deployer: setting 'to' already set to " + assignedContainerId + ". No change");
                            }
                        }
                    } else {
                        // No relationship found between the container and the application. Create the relation.
                        if (trace) {
                            log.info("Deployer: creating new assigned artifact, to = " + assignedContainerId);
                        }
                        r = new Relationship(null, "assignedContainer", new Attributes(), id, assignedContainerId, null);

                        cmdb.create(p, r);
                        changed = true;
                    }

                    // The audit message reads the container CI's version, loaded in the first
                    // phase whenever a container id was given.
                    if (changed) {
                        // Record a change event
                        wfm.getAuditLogger().log(257,
                                now,
                                null, //instance id
                                id,
                                wc.getWorkflow().getName(),
                                wc.getWorkflow().getGroup(),
                                "Assigned Container",
                                caller.getSituateUser().getName(),
                                AuditLogger.KEYS_ASSIGNED_CONTAINER,
                                new String[]{id, assignedContainerId, oldAssignedContainerId},
                                null, //trigger
                                "Changed " + systemWf.getName() + "/" + wc.getWorkflow().getName() + " to container " + assignedContainerCI.getProperties().getAttribute("version"),
                                null, //start
                                null //end
                        );
                    }
                } else {
                    // No container assigned. Remove any container set for this application
                    if (debug) {
                        log.info("Deployer: setting application = " + id + ", to not use a container");
                    }

                    // Use the CMDB query to get the relationship between the appId and the container.
                    Attributes queryParams = new Attributes();
                    queryParams.setAttribute("out", id);
                    if (trace) {
                        log.info("Deployer: will query for assigned container with out = " + id);
                    }

                    // With no container requested, every assignedContainer link of the application
                    // is deleted, with no limit of one as in the assign paths.
                    ArrayList<CI> results = cmdb.query(p, "select * from assignedContainer where out = :out", queryParams);
                    int rs = results.size();
                    if (trace) {
                        log.info("Deployer: " + rs + " results were returned");
                    }

                    // Stays null if nothing is deleted, so no audit is written. Otherwise it holds
                    // the target of the last deleted link.
                    oldAssignedContainerId = null;
                    // The CMDB Relationship between the application and the assigned container
                    for (CI containerCI : results) {
                        if (trace) {
                            log.info("Deployer: " + rs + " deleting container " + containerCI.getId());
                        }
                        Relationship r = (Relationship) containerCI;
                        oldAssignedContainerId = r.getTo();
                        cmdb.delete(p, containerCI.getId());
                    }
                    // The removal audit records an empty string as the new container, with the old
                    // container id.
                    if ( oldAssignedContainerId != null ) 
                    {
                        // Record a change event
                        wfm.getAuditLogger().log(257,
                                now,
                                null, //instance id
                                id,
                                wc.getWorkflow().getName(),
                                wc.getWorkflow().getGroup(),
                                "Assigned Container",
                                caller.getSituateUser().getName(),
                                AuditLogger.KEYS_ASSIGNED_CONTAINER,
                                new String[]{id, "", oldAssignedContainerId},
                                null, //trigger
                                "removed container from " + systemWf.getName() + "/" + wc.getWorkflow().getName(),
                                null, //start
                                null //end
                        );
                    }
                }
            }
        } 
        catch (CMDBException | PermissionDeniedException e ) 
        {
            // Converts CMDB and permission failures from the update pass into deployerCMDBFailed.
            log.error("Deployer: Unable to update the CMDB",new Exception());
            throw new WorkflowException("deployerCMDBFailed", null, e);
        }
        // Null tells the caller that every application passed and the CMDB was updated, as opposed
        // to a list of outstanding requirements.
        return null; //no requirements
    }


    /**
     * Declared final because the constructor calls it; no subclass can override it before the
     * object is fully built.
     */
    @Override
    public final void propertiesChanged(SituateProperties p)
    {
        String x;

        // An absent property reads as "", which fails the non-empty test and leaves deployerUser
        // unchanged.
        x = p.getStringProperty("deployment_user","");
        if ( x != null && !x.isEmpty() )
        {
            deployerUser = x;
            log.info("Deployer: The user for software deployment is: " + x);
        }
        else
        {
            log.warn("Deployer: No deployment_user is set. Software deployment will be turned off");
        }

        // log_deployer defaults to 3. Level 1 turns on debug and trace, level 2 turns on debug
        // only, and any other value turns both off.
        int logLevel = p.getLevelProperty("log_deployer", 3);
        if (logLevel == 1) {
            debug = true;
            trace = true;
        }
        else
        if (logLevel == 2) {
            debug = true;
            trace = false;
        }
        else 
        {
            debug = false;
            trace = false;
        }
        
    }
}
