/*
 * Exposes the service state of a workflow container and the CMDB items linked to its application
 * to callers that pass a Principal. The four state getters check Read on the workflow's ACL, then
 * return the expected or actual state as an int or as a name via SysdTrigger.stateOf. The
 * relationship getters return null when CMDB.wfm.getCMDB() is null. Otherwise they load the
 * application item, query one relationship type whose out end is that item, keep the first row and
 * load its to end. The path getters build a string from that target's application and version
 * fields.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Acl;
import com.dallara.situate.Any;
import com.dallara.situate.AssetData;
import com.dallara.situate.Attributes;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.TypeException;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.CMDBException;
import com.dallara.situate.domain.DomMgrFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.trigger.SysdTrigger;

import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class App {
    private final Log log = LogFactory.getLog(App.class);

    private final WorkflowContainer wc;
    public final static int objectID = 20013;

    public App(WorkflowContainer wc) {
        this.wc = wc;
    }

    /**
     * The Read check against the workflow ACL is done before the state is read, and the three
     * getters below repeat it.
     */
    public int getExpectedState(Principal p) throws PermissionDeniedException {
        Acl.hasPermission(p, wc.getWorkflow().getAcl(), "Read", null, true);

        return wc.getSysdExpectedState();
    }

    public int getActualState(Principal p) throws PermissionDeniedException {
        Acl.hasPermission(p, wc.getWorkflow().getAcl(), "Read", null, true);

        return wc.getSysdActualState();
    }

    public String getExpectedStateName(Principal p) throws PermissionDeniedException {
        Acl.hasPermission(p, wc.getWorkflow().getAcl(), "Read", null, true);

        return SysdTrigger.stateOf(wc.getSysdExpectedState());
    }

    public String getActualStateName(Principal p) throws PermissionDeniedException {
        Acl.hasPermission(p, wc.getWorkflow().getAcl(), "Read", null, true);

        return SysdTrigger.stateOf(wc.getSysdActualState());
    }

    /**
     * Unlike the state getters, this makes no ACL call of its own and does not log a
     * CMDBException; the principal goes straight to load.
     */
    public Ci getRunsOnCi(Principal p) throws CMDBException, PermissionDeniedException {
        String ciid = wc.getRunsOnCiId();
        if (CMDB.wfm.getCMDB() == null)
            return null;

        com.dallara.situate.cmdb2.CI ci = CMDB.wfm.getCMDB().load(p, ciid);
        return new Ci(ci);
    }

    /**
     * Shared by getApplicationCI and the four relationship getters; a CMDBException is logged and
     * then rethrown unchanged, so callers still receive it.
     */
    private com.dallara.situate.cmdb2.CI getAppCi(Principal p) throws CMDBException, PermissionDeniedException {
        String ciid = wc.getApplicationCiId();
        if (CMDB.wfm.getCMDB() == null)
            return null;

        try {
            CI ci = CMDB.wfm.getCMDB().load(p, ciid);
            return ci;

        } catch (CMDBException ex) {
            log.error("Unable to lookup app CI", ex);
            throw ex;
        }
    }

    public Ci getApplicationCI(Principal p) throws CMDBException, PermissionDeniedException {
        return new Ci(getAppCi(p));
    }

    /**
     * Only the first row of the query is used, so if there are several assignedArtifact edges the
     * row order of the query decides the result; an empty or null result gives null.
     */
    public Relationship getAssignedArtifact(Principal p) throws CMDBException, PermissionDeniedException {
        if (CMDB.wfm.getCMDB() == null)
            return null;

        try {
            CI appCi = getAppCi(p);

            Attributes attributes = new Attributes();
            attributes.setAttribute("from", appCi.getId());

            // The :from placeholder is bound through Attributes to the id of the application item.
            ArrayList<CI> qr = CMDB.wfm.getCMDB().query(p, "select * from assignedArtifact where out = :from", attributes);
            if (qr == null || qr.isEmpty())
                return null;

            // The row is cast to a Relationship, and its to end is loaded so the returned wrapper
            // holds the edge and both of its items.
            com.dallara.situate.cmdb2.Relationship rel = (com.dallara.situate.cmdb2.Relationship)qr.get(0);
            CI ar = CMDB.wfm.getCMDB().load(p, rel.getTo());

            return new Relationship(rel, appCi, ar);

        } catch (CMDBException ex) {
            log.error("Unable to lookup assignedArtifact CI", ex);
            throw ex;
        }
    }

    /**
     * The same lookup as getAssignedArtifact, over activeArtifact edges.
     */
    public Relationship getActiveArtifact(Principal p) throws CMDBException, PermissionDeniedException {
        if (CMDB.wfm.getCMDB() == null)
            return null;

        try {
            CI appCi = getAppCi(p);

            Attributes attributes = new Attributes();
            attributes.setAttribute("from", appCi.getId());

            ArrayList<CI> qr = CMDB.wfm.getCMDB().query(p, "select * from activeArtifact where out = :from", attributes);
            if (qr == null || qr.isEmpty())
                return null;

            com.dallara.situate.cmdb2.Relationship rel = (com.dallara.situate.cmdb2.Relationship)qr.get(0);
            CI ar = CMDB.wfm.getCMDB().load(p, rel.getTo());

            return new Relationship(rel, appCi, ar);

        } catch (CMDBException ex) {
            log.error("Unable to lookup activeArtifact CI", ex);
            throw ex;
        }
    }

    /**
     * Example: application "billing" and version "1.4" give "billing/1.4". No relationship gives
     * null, and a missing field or one of another type raises NotFoundException.
     */
    public String getAssignedArtifactPath(Principal p) throws CMDBException, PermissionDeniedException, NotImplementedException, NotFoundException, TypeException {
        Relationship r = getAssignedArtifact(p);
        if (r == null)
            return null;

        Ci ar = r.getTo(p);

        Any ap = ar.getField(p, "application");
        Any av = ar.getField(p, "version");

        if (ap == null || av == null)
            throw new NotFoundException();

        // both fields must be strings
        if (ap.getType() != 7 || av.getType() != 7)
            throw new NotFoundException();

        return ap.getString() + "/" + av.getString();
    }

    public Relationship getAssignedContainer(Principal p) throws CMDBException, PermissionDeniedException {
        if (CMDB.wfm.getCMDB() == null)
            return null;

        try {
            CI appCi = getAppCi(p);

            Attributes attributes = new Attributes();
            attributes.setAttribute("from", appCi.getId());

            ArrayList<CI> qr = CMDB.wfm.getCMDB().query(p, "select * from assignedContainer where out = :from", attributes);
            if (qr == null || qr.isEmpty())
                return null;

            com.dallara.situate.cmdb2.Relationship rel = (com.dallara.situate.cmdb2.Relationship)qr.get(0);
            CI ar = CMDB.wfm.getCMDB().load(p, rel.getTo());

            return new Relationship(rel, appCi, ar);

        } catch (CMDBException ex) {
            log.error("Unable to lookup assignedContainer CI", ex);
            throw ex;
        }
    }

    /**
     * The same checks as getAssignedArtifactPath, but the fields are joined with "~" and ".smig"
     * is appended: "billing" and "1.4" give "billing~1.4.smig".
     */
    public String getAssignedContainerPath(Principal p) throws CMDBException, PermissionDeniedException, NotImplementedException, NotFoundException, TypeException {
        Relationship r = getAssignedContainer(p);
        if (r == null)
            return null;

        Ci ar = r.getTo(p);

        Any ap = ar.getField(p, "application");
        Any av = ar.getField(p, "version");

        if (ap == null || av == null)
            throw new NotFoundException();

        // both fields must be strings
        if (ap.getType() != 7 || av.getType() != 7)
            throw new NotFoundException();

        return ap.getString() + "~" + av.getString() + ".smig";
    }

    /**
     * The same lookup pattern over activeContainer edges, again keeping only the first row.
     */
    public Relationship getActiveContainer(Principal p) throws CMDBException, PermissionDeniedException {
        if (CMDB.wfm.getCMDB() == null)
            return null;

        try {
            CI appCi = getAppCi(p);

            Attributes attributes = new Attributes();
            attributes.setAttribute("from", appCi.getId());

            ArrayList<CI> qr = CMDB.wfm.getCMDB().query(p, "select * from activeContainer where out = :from", attributes);
            if (qr == null || qr.isEmpty())
                return null;

            com.dallara.situate.cmdb2.Relationship rel = (com.dallara.situate.cmdb2.Relationship)qr.get(0);
            CI ar = CMDB.wfm.getCMDB().load(p, rel.getTo());

            return new Relationship(rel, appCi, ar);

        } catch (CMDBException ex) {
            log.error("Unable to lookup activeContainer CI", ex);
            throw ex;
        }
    }
    
    /**
     * There are two separate null exits: the container has no asset id, or the domain asset
     * manager finds no asset for that id.
     */
    public Asset getAsset(Principal p) {
        String assetId = wc.getAssetId();
        if (assetId == null)
            return null;
        
        AssetData data = DomMgrFactory.get().getAssetManager().getAssetById(assetId);
        if (data == null)
            return null;
        
        return new Asset(data);
    }    
}
