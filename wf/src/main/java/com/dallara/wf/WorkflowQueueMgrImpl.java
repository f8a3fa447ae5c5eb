/*
 * Publishes the workflow queues held by WorkflowQueueList as a directory domain named
 * "workflowQueue". The constructor federates with the initial directory to obtain the domain id
 * and its change helper, and every directory object built afterwards carries that id with the
 * queue name as its object id. Search lists every queue, attribute reads look the queue up again
 * by that name, and execute supports a single operation, setPause. That operation checks the
 * caller's rights, flips the queue's paused flag, sends a modify notification, writes an audit
 * record and returns the fresh attributes.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.BadArgumentException;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SearchHelper;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.io.WorkflowQueueList;

import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class WorkflowQueueMgrImpl implements WorkflowMgrAdmin
{
    private static final Log log=LogFactory.getLog(WorkflowQueueMgrImpl.class);
    
    /**
     * Returned by federate and reused as the domain of every DirectoryObject this class creates,
     * so resolve, search and notifications all stay in the same domain.
     */
    private final String domainId; 
	/**
	 * Can be null, which sendNotify checks before doing anything.
	 */
	private final DirectoryChangeHelper workflowChangeHelper;    
	private final AuditLogger audit;

    public WorkflowQueueMgrImpl(WorkflowMgr workflowMgr, AuditLogger auditLogger)
    {
        // Federation must come first because the change helper lookup on the next line needs the
        // domain id it returns.
        this.domainId=SituateFactory.getInstance().getInitialDirectory().federate(
		    		this, "workflowQueue", true);
        this.workflowChangeHelper=
        	SituateFactory.getInstance().getInitialDirectory().getChangeHelper(domainId);
        this.audit=auditLogger;
    }


    public DirectoryObject resolve(Principal caller, DirectoryObject directory, DirNameEntry name)
	throws DirectoryException
    {
        // Resolve does not check that the queue exists; an unknown name surfaces later as
        // NotFoundException from getAttributes or execute.
        String name1=name.getStringAttribute("name");
        return new DirectoryObject(domainId, name1);
    }


    public void search(
        Principal caller, SearchHelper searchHelper, DirectoryObject directory, DirNameEntry name, DirectoryEnumeration result)
      throws DirectoryException
    {
        DirNameEntry dn;
        DirectoryObject d;
        // Every queue is appended regardless of the search helper, each with attributes from
        // getAttributes and the null ACL from getAcl.
        ArrayList<Queue>qa=WorkflowQueueList.getQueues();
		 for(Queue q:qa)
		 {
			 // The queue name is quoted into the entry, so a queue "Nightly" becomes
			 // workflowQueue:name="Nightly".
			 dn=DirNameEntry.createFromString("workflowQueue:name=\""+q.getQueueName()+"\"");
			 d=new DirectoryObject(domainId, q.getQueueName());
			  result.append(dn, getAttributes(caller, d), getAcl(caller, directory));
		 }
    }


    public Attributes getAttributes(Principal caller, DirectoryObject directory)
    throws DirectoryException
    {
        // The object id is the queue name string set by resolve or search, hence the cast.
        Queue q=WorkflowQueueList.getQueue((String)directory.getObjectId());
        if(q==null) throw new NotFoundException();
        Attributes attributes=new Attributes();
		  attributes.setAttribute("paused", q.isPaused());
		  attributes.setAttribute("readonly", q.isReadOnly());
		  attributes.setAttribute("name", q.getQueueName());
        return attributes;
    }


    public Acl getAcl(Principal caller, DirectoryObject directory)
	 throws DirectoryException
    {
        // No ACL is attached, so every entry and notification from this domain carries a null ACL.
        return null;
    }
    
    public Object execute(Principal caller, DirectoryObject target, String operation,
    Object[] arguments) throws Exception
    {
        boolean pause;
        // A target without an object id yields null rather than an error.
        if(target.getObjectId()==null)
            return null;
        String qn =(String)target.getObjectId();
        Queue queue =WorkflowQueueList.getQueue(qn);

        // The lookup happens before the operation check, so any operation on an unknown queue
        // reports not found rather than not implemented.
        if(queue==null) throw new NotFoundException();
        if("setPause".equals(operation))
        {
        	// Only members of the Administrators group or callers with the QAC policy set may
        	// pause or resume.
        	if(!caller.containsSituateGroup("Administrators") && !caller.isPolicySet("QAC")) throw new PermissionDeniedException("pauseQueuePrivsMissing", null);        	
            if (arguments[0] == null) throw new BadArgumentException("invalidOrMissingArg", null);
            pause=((Boolean)arguments[0]).booleanValue();							
            // The flag is set before notifying, so listeners see the new paused value in the
            // attributes that sendNotify reads.
            queue.setPaused(pause);                   	
         	sendNotify(queue);
			 String desc="Queue paused";
			 // For example, an argument of false gives the description "Queue resumed".
			 if(!pause)
			 	desc="Queue resumed";			 				      
				 audit.log(258, null, null, null, null, null, 
								"System", caller.getSituateUser().getName(), 
								AuditLogger.KEYS_WORKFLOWMGRADMIN, 
								new String[] {"queue", "pause"}, new Object[] {qn, Boolean.valueOf(pause)}, 
								desc, null, null);
				
				// The attributes are read again after the change, so the caller gets the updated
				// paused value.
				DirectoryObject d=new DirectoryObject(domainId, queue.getQueueName());
				Attributes attrs=getAttributes(caller, d);                	
            return attrs;            
        }
        
		 // Any operation name other than setPause ends here.
		 throw new NotImplementedException();        
    }
    
    private void sendNotify(Queue q)
    {
    	if(workflowChangeHelper==null) return;
    	
    	DirNameEntry dn=null;
    	try
    	{
    		// A queue with a null name is announced under the Master queue name; if the entry
    		// cannot be parsed, a warning is logged and dn stays null.
    		dn=DirNameEntry.createFromString("workflowQueue:name=\""+(q.getQueueName()==null?WorkflowMgr.WORKFLOWS_MASTER_QUEUE_NAME:q.getQueueName())+"\"");
    	}
    	catch(DirectoryException ex)
    	{
    		log.warn("Unable to send notify",ex);	
    	}
        
        DirectoryObject d=new DirectoryObject(domainId, q.getQueueName());
        try
        {
        // Because getAttributes runs inside this try, a queue that can no longer be found also
        // ends silently here.
        workflowChangeHelper.notifyDirectoryModify(dn,
            getAttributes(null, d), getAcl(null, d));
        }
        catch(Exception e){}//notification failures are ignored
    }    
}
