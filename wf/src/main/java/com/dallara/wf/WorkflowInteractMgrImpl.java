/*
 * Publishes outstanding interact tasks as a directory domain named workflowInteract and announces
 * their arrival and removal to directory listeners. The constructor federates the instance into
 * the initial directory, takes that domain's change helper and registers itself with the workflow
 * manager. addTask and removeTask maintain an in-memory list, and search and getAttributes rebuild
 * attribute sets from it on each call. Every method touching the list is synchronized on this
 * instance, so directory reads never see a half-updated list.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SearchHelper;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.model.InteractTaskEntry;
import com.dallara.wf.task.InteractTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

public class WorkflowInteractMgrImpl implements WorkflowInteractMgr
{
    private static final Log log = LogFactory.getLog(WorkflowInteractMgrImpl.class);

    private final String domainId;
    private final DirectoryChangeHelper changeHelper;
    private final List<InteractTaskEntry> tasks = new ArrayList<InteractTaskEntry>();

    public WorkflowInteractMgrImpl(WorkflowMgr workflowMgr)
    {
        // federate returns the domain id that resolve and both notifications place in
        // DirectoryObjects, and the change helper is fetched for that same domain.
        domainId = SituateFactory.getInstance().getInitialDirectory().federate(this, "workflowInteract", true);
        changeHelper = SituateFactory.getInstance().getInitialDirectory().getChangeHelper(domainId);

        workflowMgr.setInteractMgr(this);
    }

    public DirectoryObject resolve(
            Principal caller,
            DirectoryObject dirObject,
            DirNameEntry dirNameEntry)
        throws DirectoryException
    {
        // Builds the object from the id alone without consulting the list, so an unknown id
        // resolves here and only fails later in getAttributes with NotFoundException.
        String id = (String) dirNameEntry.getStringAttribute("id");
        return new DirectoryObject(domainId, id);
    }

    public synchronized void search(
            Principal caller,
            SearchHelper searchHelper,
            DirectoryObject dirObject,
            DirNameEntry dirNameEntry,
            DirectoryEnumeration dirEnum)
        throws DirectoryException
    {
        // Every outstanding task is returned, with no filtering through the search helper. List
        // values are joined with semicolons, so choices Approve and Reject become Approve;Reject,
        // and this listing also carries the message, which getAttributes leaves out.
        for (InteractTaskEntry taskEntry : tasks)
        {
            InteractTask t = taskEntry.getTask();

            DirNameEntry dn = DirNameEntry.createFromString("workflowInteract:id=\"" + t.getId() + "\"");
            Attributes a = new Attributes();

            StringBuilder b1 = new StringBuilder();
            for (String c : t.getChoices()) {
            	if(b1.length() > 0) {
            		b1.append(";");
            	}
            	b1.append(c);
            }
            StringBuilder b2 = new StringBuilder();
            for (String c : t.getGUIDs()) {
            	if(b2.length() > 0) {
            		b2.append(";");
            	}
            	b2.append(c);
            }

            StringBuilder b3 = new StringBuilder();
            for (String c : t.getToList()) {
            	if(b3.length() > 0) {
            		b3.append(";");
            	}
            	b3.append(c);
            }

            a.setAttribute("id", t.getId());
            a.setAttribute("to", b3.toString());
            a.setAttribute("choices", b1.toString());
            a.setAttribute("guids", b2.toString());
            a.setAttribute("taskName", taskEntry.getTaskName());
            a.setAttribute("workflowName", taskEntry.getWorkflow().getName());
            a.setAttribute("workflowInstanceId", taskEntry.getWorkflowInstanceId());
            a.setAttribute("expirationUTCTime", t.getTaskExpirationTime().getTime());
            a.setAttribute("message", t.getMessage());

            dirEnum.append(dn, a, null);
        }
    }

    public synchronized Attributes getAttributes(Principal caller, DirectoryObject dirObject) throws DirectoryException
    {
        String id = (String) dirObject.getObjectId();
        // Linear scan that returns the first entry whose task id matches; here list values are
        // joined with commas, so Approve and Reject become Approve,Reject.
        for (InteractTaskEntry taskEntry : tasks)
        {
            InteractTask t = taskEntry.getTask();
            if (t.getId().equals(id))
            {
                Attributes a = new Attributes();
                StringBuilder b1 = new StringBuilder();
                for (String c : t.getChoices()) {
                	if(b1.length() > 0) {
                		b1.append(",");
                	}
                	b1.append(c);
                }
                StringBuilder b2 = new StringBuilder();
                for (String c : t.getGUIDs()) {
                	if(b2.length() > 0) {
                		b2.append(",");
                	}
                	b2.append(c);
                }
                StringBuilder b3 = new StringBuilder();
                for (String c : t.getToList()) {
                	if(b3.length() > 0) {
                		b3.append(",");
                	}
                	b3.append(c);
                }

                a.setAttribute("id", t.getId());
                a.setAttribute("to", b3.toString());
                a.setAttribute("choices", b1.toString());
                a.setAttribute("guids", b2.toString());
                a.setAttribute("taskName", taskEntry.getTaskName());
                a.setAttribute("workflowName", taskEntry.getWorkflow().getName());
                a.setAttribute("workflowInstanceId", taskEntry.getWorkflowInstanceId());
                a.setAttribute("expirationUTCTime", t.getTaskExpirationTime().getTime());
                return a;
            }
        }

        // Reached when no entry has the id, including after removeTask has dropped it.
        throw new NotFoundException();
    }

    public Acl getAcl(Principal caller, DirectoryObject dirObject) throws DirectoryException
    {
        return null;
    }

    public Object execute(
            Principal caller,
            DirectoryObject dirObject,
            String operation,
            Object[] args)
        throws Exception
    {
        throw new NotImplementedException();
    }

    // type: 0 = add notification, 1 = delete notification
    private void sendNotify(InteractTask t, Attributes attrs, int type)
    {
        // Does nothing without a change helper or a task, and any type other than the two notify
        // codes sends nothing.
        if (changeHelper == null)
            return;

        if (t == null)
            return;

        try {
            DirNameEntry dn = DirNameEntry.createFromString("workflowInteract:id=\"" + t.getId() + "\"");
            if (type == ADD_NOTIFY) {
                changeHelper.notifyDirectoryAdd(dn, attrs, null);
            }
            else if (type == REMOVE_NOTIFY) {
                log.info("Sending interact task remove notify");
                changeHelper.notifyDirectoryDelete(dn, attrs);
            }
        }
        catch (DirectoryException ex)
        {
            // A directory failure while notifying is logged and swallowed, so adding or removing
            // the task still completes.
            log.error("Unable to send ");
        }
    }

    @Override
    synchronized public void addTask(InteractTask t, String taskName, Workflow wf, String wfId)
    {
        InteractTaskEntry ite = new InteractTaskEntry(t, taskName, wf, wfId);
        // The entry is added before the attribute lookup because getAttributes finds tasks only in
        // the list, and the nested call re-enters this object's monitor, which Java allows. If the
        // lookup fails, the task stays listed but no add notification goes out.
        tasks.add(ite);
        log.debug("Total outstanding interact tasks: " + tasks.size());

        Attributes attrs;

        try {
            DirectoryObject o = new DirectoryObject(domainId, t.getId());
            attrs = getAttributes(null, o);
        }
        catch (DirectoryException ex)
        {
            log.error("InteractTask addTask but no attributes to send notify.");
            return;
        }
        sendNotify (t, attrs, ADD_NOTIFY);
    }

    @Override
    synchronized public void removeTask(InteractTask t)
    {
        boolean toNotify = false;
        Attributes attrs = null;

        // Attributes are captured before removal because getAttributes cannot find the task
        // afterwards. If the lookup fails, attrs stays null and that null is what the delete
        // notification carries.
        try
        {
            DirectoryObject o = new DirectoryObject(domainId, t.getId());
            attrs = getAttributes(null, o);
        }
        catch (DirectoryException ex)
        {
            log.error("Unable to get attributes for interact task entry", ex);
        }

        // Removal compares tasks with equals rather than by id and keeps scanning, so every entry
        // holding the task is removed; this extra lock on the list is taken while this object's
        // monitor is already held.
        synchronized (tasks) {
            Iterator i = tasks.iterator();
            while (i.hasNext()) {
                InteractTaskEntry taskEntry = (InteractTaskEntry) i.next();
                InteractTask it = taskEntry.getTask();
                if (it.equals(t)) {
                    i.remove();
                    toNotify = true;
                    log.debug("Interact task entry removed, " + t.getId());
                }
            }
        }
        if (toNotify)
            sendNotify(t, attrs, REMOVE_NOTIFY);
    }
}
