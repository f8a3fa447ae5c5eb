/*
 * Answers dependency questions against the local server: whether an object of a given type and id
 * exists, what its display name is, and which local asset or endpoint should stand in for an
 * imported reference. exists and nameForObject switch on the type constant and hand off to private
 * helpers. Those helpers query the WorkflowMgr given at construction: workflows are looked up as
 * approved and then as submitted, while assets and endpoints go through its asset mapper.
 * findReplacement instead uses the domain manager from DomMgrFactory and insists on exactly one
 * match by name.
 */
package com.dallara.wf.dependency.server;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.AssetData;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.LicenseViolationException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.domain.DomMgr;
import com.dallara.situate.domain.DomMgrFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyLookup;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.Replacement;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;

public class DependencyLookupServerImpl
    implements DependencyLookup
{

    private static final Log log = LogFactory.getLog(DependencyLookupServerImpl.class);

    /**
     * The only state; every lookup except findReplacement goes through this manager.
     */
    private WorkflowMgr wm;

    public DependencyLookupServerImpl(WorkflowMgr wm)
    {
        this.wm = wm;
    }

    /**
     * The principal is not read; workflow and application ids both count ids in
     * additionalWorkflowIds, and any type without a case, such as a group or timezone, is reported
     * as existing.
     */
    @Override
    public boolean exists(
        Principal p,
        int type,
        String id,
        List<String> additionalWorkflowIds)
        throws PermissionDeniedException
    {
        switch (type)
        {
        case DependencyQuery2.OBJ_WORKFLOW:
            return existsWorkflow(id, additionalWorkflowIds);

        case DependencyQuery2.OBJ_USER:
            return existsUser(id);

        case DependencyQuery2.OBJ_CALENDAR:
            return existsCalendar(id);

        case DependencyQuery2.OBJ_ASSET:
            return existsAsset(id);

        case DependencyQuery2.OBJ_SCRIPT:
            return existsScript(id);

        case DependencyQuery2.OBJ_APPLICATION:
            return existsApplication(id, additionalWorkflowIds);

        case DependencyQuery2.OBJ_ENDPOINT:
            return existsEndpoint(id);
        default:
            return true;
        }
    }

    @Override
    public String nameForObject(
        Principal p,
        int type,
        String id)
    {
        // an annotated id is reduced to its plain value before the lookup
        if (id.contains("`"))
        {
            // Annotated ids carry a name hint and a value; only the value is looked up, so a
            // stored reference and a bare id resolve to the same name.
            AnnotatedString as = new AnnotatedString();
            try
            {
                as.setString(id);
            }
            catch (AnnotatedStringException ex)
            {
                log.error("NameForObject failed with a bad input '"+id+"'", ex);
                // A malformed annotated id gives no name rather than an exception.
                return null;
            }
            id = as.getValue();
        }
        // Script and CMDB schema ids have no name here, a CMDB object id is its own name, and
        // workflow, application and workflow-name ids all share the workflow lookup.
        switch (type)
        {
        case DependencyQuery2.OBJ_WORKFLOW:
            return nameForWorkflow(id);
        case DependencyQuery2.OBJ_ASSET:
            return nameForAsset(id);
        case DependencyQuery2.OBJ_SCRIPT:
            return null;
        case DependencyQuery2.OBJ_APPLICATION:
            return nameForWorkflow(id);
        case DependencyQuery2.OBJ_ENDPOINT:
            return nameForEndpoint(id);
        case DependencyQuery2.OBJ_CMDB_SCHEMA:
            return null;
        case DependencyQuery2.OBJ_WORKFLOW_GROUP:
            return nameForWorkflowGroup(id);
        case DependencyQuery2.OBJ_WORKFLOW_NAME:
            return nameForWorkflow(id);
        case DependencyQuery2.OBJ_CMDB_OBJECT:
            return id;
        default:
            return null;
        }
    }

    /**
     * Example: a dependency named db01 whose name matches exactly one asset with id X yields the
     * value "`0:db01`X" replacing the dependency's raw text; zero or several matches throw, and
     * types other than asset and endpoint return null.
     */
    @Override
    public Replacement findReplacement(Dependency2 d, Workflow w)
        throws WorkflowException
    {
        DomMgr dm = DomMgrFactory.get();
        switch (d.getObjType())
        {
        case DependencyQuery2.OBJ_ASSET:
            AssetData a[] = dm.getAssetManager().getAssetByName(d.getObjectName());
            if (a == null || a.length == 0)
                throw new WorkflowException("importNoMatch");
            if (a.length > 1)
                throw new WorkflowException("importMoreThanOneMatch");
            // annotated value: the name as hint, the matching local id as value
            String s = "`0:"+d.getObjectName()+"`"+a[0].getId();
            Replacement r = new Replacement(DependencyQuery2.OBJ_ASSET, d.getRawValue(), s);
            // The metadata records the name, the old id from the dependency and the new local id.
            r.setMetaData(d.getObjectName(), d.getObjectId(), a[0].getId());
            return r;
        case DependencyQuery2.OBJ_ENDPOINT:
            EndpointData e[] = dm.getEndpointManager().getEndpointByName(d.getObjectName());
            if (e == null || e.length == 0)
                throw new WorkflowException("importNoMatch");
            if (e.length > 1)
                throw new WorkflowException("importMoreThanOneMatch");
            // annotated value: the name as hint, the matching local id as value
            String s2 = "`0:"+d.getObjectName()+"`"+e[0].getId();
            Replacement r2 = new Replacement(DependencyQuery2.OBJ_ENDPOINT, d.getRawValue(), s2);
            r2.setMetaData(d.getObjectName(), d.getObjectId(), e[0].getId());
            return r2;
        }
        return null;
    }

    private boolean existsWorkflow(String id, List<String> additionalWorkflowIds)
    {
        // Ids in the caller's list count as existing before the manager is asked at all.
        if (additionalWorkflowIds.contains(id))
        {
            return true;
        }
        if (wm.findApprovedWorkflowById(id) != null)
            return true;
        if (wm.findSubmittedWorkflowById(id) != null)
            return true;
        return false;
    }

    private String nameForWorkflow(String id)
    {
        Workflow w;
        // Approved is tried before submitted, so when both exist the approved workflow's name is
        // returned.
        if ((w=wm.findApprovedWorkflowById(id)) != null)
            return w.getName();
        if ((w=wm.findSubmittedWorkflowById(id)) != null)
            return w.getName();
        return null;
    }


    private boolean existsUser(String id)
    {
        try
        {
            // A directory failure is reported as the user not existing.
            if (wm.getUserDataProvider().getUserInfo(id) != null)
                return true;
            return false;
        }
        catch (DirectoryException ex)
        {
            return false;
        }
    }

    private boolean existsCalendar(String id)
    {
        // Any non-null result from getDates for the current moment counts as existing, even if it
        // holds no dates.
        if (wm.getCalendarProvider().getDates(id, new Date(), 0) != null)
            return true;
        return false;
    }

    private boolean existsAsset(
        String id)
    {
        if (wm.getAssetMapper().getAsset(id) != null)
            return true;
        return false;
    }

    private String nameForAsset(
        String id)
    {
        AssetData d;
        if ((d=wm.getAssetMapper().getAsset(id)) != null)
            return d.getName();
        return null;
    }


    private boolean existsScript(String id)
    {
        // script / class references are not checked
        return true;
    }

    private boolean existsApplication(
        String id,
        List<String> additionalWorkflowIds)
    {
        return existsWorkflow(id, additionalWorkflowIds);
    }
    
    private boolean existsEndpoint(
        String endpointId) 
    {
    	try {
    		// A license violation reads as the endpoint not existing.
    		return wm.getAssetMapper().getEndpoint(endpointId) != null;
	    } catch (LicenseViolationException e) {
    		return false;
	    }
    }
    
    private String nameForEndpoint(
    	String endpointId)
    {
    	try {
    		EndpointData d = wm.getAssetMapper().getEndpoint(endpointId);
    		return d != null ? d.getName() : null;
	    } catch (LicenseViolationException e) {
    		// As with existence, a license violation gives no name.
    		return null;
	    }
    }
    
    private String nameForWorkflowGroup(
        String id)
    {
        // The name shown for a workflow group is its path.
        return wm.getPathForWorkflowGroup(id);
    }


    @Override
    public Principal loginUser(String user)
        throws DirectoryException
    {
        return wm.loginUser(user);
    }
}
