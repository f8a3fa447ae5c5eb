package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.io.WorkflowQueueList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.logging.Log;

public class WorkflowMgrImpl
implements WorkflowMgr, SitEventListener, SituatePropertiesListener
{

    private static class ConfirmOp
    {
	public LinkedList<String> ids;
	public Principal caller;	
    }

	private static final Log log = LogFactory.getLog( WorkflowMgrImpl.class );
	private DirectoryChangeHelper workflowInstanceChangeHelper = null;
	
	private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();
	private final LinkedList<WorkflowInstance> activeList = new LinkedList<WorkflowInstance>();
	private final LinkedList<WorkflowInstance> recentList = new LinkedList<WorkflowInstance>();
	private final LinkedList<WorkflowInstance> unconfirmedList = new LinkedList<WorkflowInstance>();
	private int totalWorkflowsExecuted = 0;
	private int totalWorkflowsCanceled = 0;
	private int totalWorkflowsSucceeded = 0;
	private int totalWorkflowsFailed = 0;
	private AuditLogger al;
	
	private boolean confirmBulkOperationActive = false;
	private final Boolean confirmBulkOperationActiveSync = false;
	
	public boolean testMode = false;
	
    public void forceRemove(WorkflowContainer w)
    {
	final Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());

	q.removeApproved(w.getWorkflow());
	
	w.unready();
	
	synchronized( this) {
	    approvedList.remove( w );
	}
	w.delete();
	w.close();	
	sendNotify( w, false, 2);
    }

	public void cancel(final Principal caller, String id)
		throws DirectoryException
	{
		WorkflowInstance found = null;

		synchronized (this.activeList) {
			for (WorkflowInstance w : this.activeList) {
				if (w.getId().equals(id))
					found = w;
			}
		}
		final WorkflowInstance f2 = found;
		if (found != null) {
			final Workflow wf = found.getWorkflow();
			final Acl acl = wf.getAcl();
			if ((caller != null) &&
				(acl != null))
			{
				try {
					Acl.hasPermission( caller, acl, "Execute", null );
				} catch(PermissionDeniedException ex) {
					if (log.isDebugEnabled()) {
						log.debug( "Permission denied!! Cannot cancel workflow" );
					}
					throw new PermissionDeniedException("workflowCancel", null);
				}
			}
			
			ThreadPool.queueWork(new Runnable() {
					public void run() {
					    if( f2 != null)
					    {
					    f2.cancel();					    
					    sendNotify(f2, 1);					    
					    }
		    }});
		}
		else
			throw new NotFoundException();
	}


    private final LinkedList<ConfirmOp> toConfirm = new LinkedList<ConfirmOp>();    
    
    private void confirmBulk(final String[] ids, Principal caller)
		throws DirectoryException
	{	    
	log.debug( "Confirm bulk: " + ids.length );
	// 1) create an id list with an operation
	final ConfirmOp o = new ConfirmOp();
	o.ids = new LinkedList<String>();
	for(int i=0;i<ids.length;i++) {
	    o.ids.add( ids[i]);
	}
	o.caller = caller;

	// 2) submit it to a "to-confirm" list
	synchronized( toConfirm) {
	    toConfirm.add( o);
	    log.debug( "to confirm list is now: " + toConfirm.size() );
	}	
	// 3) if a background thread is running off the list, return,                                   
	synchronized(confirmBulkOperationActiveSync) {	    
	    if( !confirmBulkOperationActive) {
		// 4) else, kick one off
		confirmBulkOperationActive = true;
		ThreadPool.queueWork( new Runnable() {
			public void run() {
			    try {
				runConfirm();
			    }
			    catch( Throwable t) {
				log.error( "confirm bulk failed", t );
			    }

			    synchronized( confirmBulkOperationActiveSync) {
				confirmBulkOperationActive = false;
			    }
			}
		    });
	    }	
	}
    }

    private void runConfirm()
    {
	boolean done = false;
	while( !done) {
	    ConfirmOp o = null;
	    
	    synchronized( toConfirm) {
		if( toConfirm.isEmpty()) {
		    done = true;
		}
		else {
		    o = toConfirm.removeFirst();
		}
	    }

	    if( o == null) {
		// no jobs left
		done = true;
	    }
	    else {
		// process the id list
		while( !( o.ids.isEmpty())) {
		    // bust off a chunk
		    int n = o.ids.size();

		    if( n > 500) {
			n = 500;
		    }

		    log.debug( "runConfirm: pulled " + n + " ids off the queue" );
		    
		    final ArrayList<WorkflowInstance> wa = new ArrayList<WorkflowInstance>( n);
		    int j=0;
		    while( j < 500 && !( o.ids.isEmpty())) {
			final String id = o.ids.removeFirst();
			
			log.debug( "Will try and confirm: " + id );
			
			// find it in list of items
			synchronized( unconfirmedList) {
			    final Iterator<WorkflowInstance> k = unconfirmedList.iterator();
			    boolean found = false;
			    while( !found && k.hasNext()) {
				final WorkflowInstance w = k.next();
				if( w.getId().equals( id)) {
				    log.debug( "Found id to confirm" );
				    wa.add( w);
				    w.confirm();
				    Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
				    q.removeUnconfirmed(w);
				    k.remove();
				    found = true;				
				}		    
			    }
			    j++;
			}
		    }
		    
		    // inform the sitevents thread that a bunch of workflows are now gone
		    if( !( wa.isEmpty())) {
			final DirNameEntry[] dna = new DirNameEntry[ wa.size() ];
			final Attributes[] aa = new Attributes[ wa.size() ]; 
			int x = 0;
			for( final WorkflowInstance wi : wa) {
			    try {
				dna[x] = DirNameEntry.createFromString( "workflowInstance:id=\"" + wi.getId() + "\"");
			    }
			    catch( DirectoryException ex) {
				log.fatal( "Unable to create DirNameEntry for workflow in confirm operation: " + wi.getId(), ex );
			    }
			    
			    aa[x] = wi.getAttributes();
			    x++;
			}
			workflowInstanceChangeHelper.notifyDirectoryDeleteMulti( dna, aa );

			String u = "<system>";
			if( o.caller != null)
			    u = o.caller.getSituateUser().getName();
			
			// dump audit records
			for( final WorkflowInstance ww : wa) {
			    // create an audit record for the confirmation
			    al.log(1 | 
				   (( ww.getWorkflow().getAlert() == 2) ? 256 : 0),
				   null, null, ww.getId(), ww.getWorkflow().getName(),
				   ww.getWorkflow().getGroup(),
				   "WorkflowInstance", u,
				   AuditLogger.KEYS_WORKFLOWINSTANCE,
				   new String[] { ww.getWorkflow().getName(), ww.getWorkflow().getId(), ww.getId(),
						  "CONFIRMED", ww.getTriggerName(), ww.getRunBy(),
						  "" + ww.getWorkflow().getTimeApproved().getTime(), ww.getWorkflow().getApprovedBy(),
						  "" + ww.getWorkflow().getTimeSubmitted().getTime(), ww.getWorkflow().getSubmittedBy(),
						  "" + ww.getTimeStarted().getTime(), ww.getTriggerTimeZone() },
				   null, "Workflow, " + ww.getName() + ", confirmed", null, null);
			}
		    }
		}
	    }
	}
    }

    public WorkflowInstance confirm(Principal caller, String id)
		throws DirectoryException
	{
		WorkflowInstance ww = null;

		synchronized (this.unconfirmedList) {
			for (Iterator<WorkflowInstance> i = this.unconfirmedList.iterator(); ( ww == null ) &&i.hasNext(); ) {
				WorkflowInstance w = i.next();
				if (w.getId().equals(id)) {
					i.remove();
					ww = w;
					break;
				}
			}
		}
		if (ww != null) {
			ww.confirm();
			Queue q = WorkflowQueueList.getQueue(ww.getWorkflow().getQueueName());
			q.removeUnconfirmed(ww);
		    sendNotify(ww, 2);

		    String u = "<system>";
		    if( caller != null)
			u = caller.getSituateUser().getName();
		    
			// create an audit record for the confirmation
			this.al.log(1 | 
					(( ww.getWorkflow().getAlert() == 2) ? 256 : 0),
						null , null, ww.getId(),
						ww.getWorkflow().getName(),
						ww.getWorkflow().getGroup(),
						"WorkflowInstance",
						u,
						AuditLogger.KEYS_WORKFLOWINSTANCE,
						new String[] { ww.getWorkflow().getName(),
										ww.getWorkflow().getId(),
										ww.getId(),
										"CONFIRMED",
										ww.getTriggerName(),
										ww.getRunBy(),
										"" + ww.getWorkflow().getTimeApproved().getTime(),
										ww.getWorkflow().getApprovedBy(),
										"" + ww.getWorkflow().getTimeSubmitted().getTime(),
										ww.getWorkflow().getSubmittedBy(),
										"" + ww.getTimeStarted().getTime(),
										ww.getTriggerTimeZone()},
					null, "Workflow, " + ww.getName() + ", confirmed", null, null);
		}
		return ww;
	}

    public String restart(Principal caller, String id, String emPath, String taskName, int behavior, TriggerVarMap overrideVars)
	throws DirectoryException
    {
	WorkflowInstance ww = null;

	synchronized (this.unconfirmedList) {
	    for (Iterator<WorkflowInstance> i=this.unconfirmedList.iterator(); ( ww == null ) &&i.hasNext(); ) {
		WorkflowInstance w = i.next();
		if (w.getId().equals(id))
		    {
			ww = w;
			break;
		    }
	    }
	}
	
	if (ww != null) {
	    if (ww.isCanceled() || ww.isFailed()) {
		/* ok */
	    }
	    else {
		throw new WorkflowException("cannotRestart");
	    }

	    if( ww.restart( caller.getSituateUser().getName(), emPath, taskName, behavior, overrideVars) ) {
		return ww.getId();
	    }
	    else {
		throw new WorkflowException( "wontRestart");
	    }
	}	
	
	return null;
    }
    
    public Attributes getRestartVariables(Principal caller, String id, String emPath, String taskName, int behavior)
	throws DirectoryException
    {    
	WorkflowInstance ww = null;

	synchronized (this.unconfirmedList) {
	    for (Iterator<WorkflowInstance> i=this.unconfirmedList.iterator(); ( ww == null ) &&i.hasNext(); ) {
		WorkflowInstance w = i.next();
		if (w.getId().equals(id))
		    {
			ww = w;
			break;
		    }
	    }
	}
	
	if (ww != null) {
	    if (ww.isCanceled() || ww.isFailed()) {
		/* ok */
	    }
	    else {
		throw new WorkflowException( "cannotRestart");
	    }
	    
	    return ww.getRestartVariables(id, emPath, taskName, behavior);
	}
	
	return null;
    }
    
    public void executeAnotherWorkflow(Principal caller, WorkflowInstance callingJob, String callingTask,
														String name, String triggerName,
							AbstractVariableSet legacyVs, AnyMap params,
							WorkflowCompletionListener l) throws DirectoryException
	{
		WorkflowContainer w = getApprovedWorkflowByName(
			callingJob.getWorkflow().getQueueName(),
			name, callingJob.getGroup(), callingJob.getWorkflow().getSearchWorkflowGroups());
		if (w == null) {
			throw new NotFoundException("workflowNoName", new Attribute[] { new Attribute(name) } );
		}
		Trigger trigger = w.getTriggerByName(triggerName);
		if (trigger == null) {
			throw new NotFoundException("trigger", new Attribute[] { new Attribute(triggerName) });
		}
		if (!(trigger.isEnabled()))
		{
			throw new WorkflowException("triggerDisabled", new Attribute[] { new Attribute( triggerName) });
		}
		InstanceStartupInfo isi = InstanceStartupInfo.makeWorkfowStartupInfo(caller, callingJob, callingTask);
		internalExecuteWorkflow(caller, w, null, legacyVs, params, new Date(), callingJob.getName(), l, trigger, false, isi);
	}

	public synchronized int getInstanceCount( String id) {
	    int n = 0;

	    for( WorkflowInstance wi : getActiveList() ) {
		if( wi.getWorkflow().getId().equals( id)) {
		    n++;
		}
	    }

	    return( n);
	}

	public void workflowComplete(WorkflowInstance wi)
	{
		// make note of complettion time
		Date timeStopped = new Date();
		wi.setTimeStopped(timeStopped);
		
		WorkflowContainer cx = getApprovedWorkflow(wi.getWorkflow().getId());
		if (cx != null)
			cx.notifyComplete(wi);
			
		// stats tracking
		synchronized (this) {
			this.totalWorkflowsExecuted++;
		}

		// move from active list to recent/dead list
		synchronized (this.recentList) {
		    wi.setInRecentList(true);
			this.recentList.add(wi);
		}
		synchronized (this.activeList) {
			this.activeList.remove(wi);
		}
		
		// most done
		if (wi.isTransient()) {
		    this.sendNotify(wi, 2);
		    return;
		}
		
		// trackiing
		Queue q = WorkflowQueueList.getQueue(wi.getWorkflow().getQueueName());
		q.removeRunning(wi);
		
		wi.getContainer().workflowCompleted();
		

		// logging
		int lv;
		String tag, capTag;
		String st;
		if (wi.isFailed()) {
			tag = "failed";
			capTag = "FAILED";
			st = "FAILED";
			lv = 4096;
			synchronized (this)
			{
				this.totalWorkflowsFailed++;
			}
		} else if (wi.isCanceled()) {
				tag = "was canceled";
				capTag = "CANCELED";
				st = "CANCELED";
				lv = 16384;
				synchronized (this)
				{
					this.totalWorkflowsCanceled++;
				}
		} else {
			capTag = "SUCCEEDED";
			tag = "completed successfully";
			st = "COMPLETE";
			lv = 8192;
			synchronized (this)
			{
				this.totalWorkflowsSucceeded++;
			}
		}
		log.info( capTag + ": " + wi.getUniqueName() );
		if (this.al != null) {
				String timeAppr = "";
				String timeSubmit = "";
				if (wi.getWorkflow().getTimeApproved() != null)
				{
						timeAppr = timeAppr + wi.getWorkflow().getTimeApproved().getTime();
						timeSubmit = timeSubmit + wi.getWorkflow().getTimeSubmitted().getTime();												
				}
				al.log(1 | lv | (
						( wi.getWorkflow().getAlert() == 2) ? 256 : 0), 
																		timeStopped,
																		wi.getTimeStarted(),
																		wi.getId(),
																		wi.getWorkflow().getName(),
																		wi.getWorkflow().getGroup(),								
																		"WorkflowInstance",
																		wi.getRunBy(),
																		AuditLogger.KEYS_WORKFLOWINSTANCE,
																		new String[] { wi.getWorkflow().getName(),
																				wi.getWorkflow().getId(),
																				wi.getId(),
																				st,
																				wi.getTriggerName(),
																				wi.getRunBy(),
																				"" + timeAppr,
																				wi.getWorkflow().getApprovedBy(),
																				"" + timeSubmit,
																				wi.getWorkflow().getSubmittedBy(),
																				"" + wi.getTimeStarted().getTime(),
																				wi.getTriggerTimeZone()},
																		null,
																		"Workflow, " + wi.getName() + ", " + tag, null, null);
		}
		// mark as unconfirmed
		Workflow ww = wi.getWorkflow();		
		int conf = ww.getConfirm();
		// if it is an application, then force confirm to auto
		if( "x-application".equals( ww.getEditorType())) {
		    conf = 2;
		}

		log.debug( getUniqueName(ww) + ": workflow confirm setting is: " + conf + ", days to keep: " + ww.getDaysToKeep() );

		if ((conf == 2) ||
				(
					(conf == 4) && 
					wi.isFailed()) ||
					(
						(conf == 1) &&
						wi.isSucceeded()))
		{
		    log.debug( getUniqueName(ww) + ": confirming workflow" );
			wi.confirm();
			sendNotify(wi, 2);
		} else {
		    log.debug( getUniqueName(ww) + ": saving unconfirmed" );
			synchronized (this.unconfirmedList) {
				this.unconfirmedList.add(wi);
				wi.setInUnconfirmedList( true);
				q.saveUnconfirmed( wi);				
			}
			sendNotify(wi, 1);
		}
		// check coordinated confirmation
		if( ww.getDaysToKeep() < 0) {
		    ArrayList<WorkflowInstance> ul = new ArrayList<WorkflowInstance>();
		    synchronized( this.unconfirmedList) {
			for (final WorkflowInstance w : this.unconfirmedList) {			    
				// it can be confirmed! It is done and(canceled or succeeded or failed)
				// and it is the same
			    if( w.getTimeStopped() != null) {
				if( (w.isCanceled() || w.isSucceeded() || w.isFailed()) &&
				    w.getWorkflow().getId().equals( ww.getId())) {
				    // this one is eligible
				    ul.add( w);
				}
			    }
			}
		    }
		    
		    // ok, at this point we have a list of possibles
		    final int keep = -( ww.getDaysToKeep());
		    
		    Collections.sort( ul,
				      new Comparator() {
					      public int compare(Object o1, Object o2) {
						  final WorkflowInstance lhs = (WorkflowInstance) o1;
						  final WorkflowInstance rhs = (WorkflowInstance) o2;
						  
						  return( lhs.getTimeStopped().compareTo( rhs.getTimeStopped()));
					      }
				      });

		    // confirm the oldest ones when keep < count of items
		    while( ul.size() > keep) {
			final WorkflowInstance w = ul.remove( 0);
			try {
			    log.debug( "Based on the logs to keep, confirming workflow: " + w.getId()  );
			    confirm( null, w.getId());
			}
			catch( DirectoryException ex)
			    {
				// don't do anything, there is nothing we can do. It will keep
				// trying in the background as other jobs run
			    }
		    }		    
		}
		WorkflowContainer w = this.getApprovedWorkflow(wi.getWorkflow().getId());
		if (w != null) {
			boolean ad = w.canAutoDelete();
			
			if (ad) {
				// delete it, it is unschedulable, and auto-delete is on
				log.info( w.getUniqueName() + ": will be removed, because it is marked for auto-delete and has no next runtime" );
				w.unready();

				synchronized( this) {
					q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
					q.removeApproved(w.getWorkflow());

				    this.approvedList.remove(w);
				}
				w.close();
				
			    al.log(257,
					null , null, w.getWorkflow().getId(),
					w.getWorkflow().getName(),
					w.getWorkflow().getGroup(),
					"Workflow", null,
					AuditLogger.KEYS_WORKFLOW,
					new String[] { w.getWorkflow().getName(), w.getWorkflow().getId() },
					null, "Workflow, " + (w.getWorkflow().getName()) + ", was removed because no next execution time exists." +tag, null, null);

				sendNotify(w, false, 2);
			} else {
				// we can only modify it, icidating that we've run and our next time has changed
				sendNotify(w, false, 1);
			}
		}
		
		if( wi.isActionWorkflow()) {
		    String status = "SUCCEEDED";
		    if( wi.isFailed()) {
			status = "FAILED";
		    }
		    else if( wi.isCanceled()) {
			status = "CANCELED";
		    }
		    
		    SitEvent e = new SitEvent( "", wi.getId(), "WORKFLOWINSTANCE",
					       status,
					       wi.getName(),
					       wi.getTriggerName(),
					       null, null );

		    if( !testMode) {
			SitEventHelper.broadcastEvent( e);
		    }
		}
		
		// if there is a current schedule
		Trigger t = null;
		if (w!=null)
			t = w.getTriggerByName(wi.getTriggerName());

		if (t == null) {
			return;
		}
		
			// we have a schedule, lets see if it needs to be rerun
		boolean doIt = false;
		
		boolean queuePaused = false;
		if (w!=null) {
			queuePaused = w.getQueue().isPaused();
		}
		synchronized (this.activeList) {
			if (t.isRunAgain()){
				// we have a run again
				t.setRunAgain(false);
				doIt = true;
			} else {
				t.setActive(false);
			}
			if (queuePaused) {
				t.setActive(false);
			}
		}
		// cannot run if it is disabled
		if (!t.isEnabled()){
			doIt = false;
		}
		if (w!=null) {
			w.updateNextRuntime();
		}
		if (doIt && (w!=null)) {
			Date lastRun = w.getWorkflow().getLastRun();

			// run if it is not paused (otherwise bypass)
			if (!queuePaused) {
				InstanceStartupInfo isi = InstanceStartupInfo.makeJoinSchedule(lastRun);
				isi.setTriggerTimeZone(wi.getTriggerTimeZone());
				internalExecuteWorkflow(wi.getInitialUser(), w, null, null, null, lastRun, "<Schedule Join>", null, t, false, isi);
			} else {
				// only log the failure to run
				if (this.al != null) {
					al.log(1 | lv | ((wi.getWorkflow().getAlert() == 2) ? 256 : 0), 
							null, null, wi.getId(),
							wi.getWorkflow().getName(),
							wi.getWorkflow().getGroup(),
							"WorkflowInstance", null,
							AuditLogger.KEYS_WORKFLOWINSTANCE,
							new String[] { wi.getWorkflow().getName(),
											wi.getWorkflow().getId(),
											wi.getId(),
											"NOT STARTED",
											wi.getTriggerName(),
											wi.getRunBy(),
											"" + wi.getWorkflow().getTimeApproved().getTime(),
											wi.getWorkflow().getApprovedBy(),
											"" + wi.getWorkflow().getTimeSubmitted().getTime(),
											wi.getWorkflow().getSubmittedBy(),
											"" + wi.getTimeStarted().getTime(),
											wi.getTriggerTimeZone()},
							null, "Skipped " + (w.getWorkflow().getName()) + ". Queue was paused at time of schedule join", null, null);
				}
				log.warn( "Queue is paused. Scheduled workflow skipped. "+
					"[workflow:"+w.getWorkflow().getName()+", trigger:"+t.getTriggerRef().getTriggerName()+", time:"+(new Date())+"]" );
			}
			
		}
		synchronized( this.recentList) {
		    this.recentList.notifyAll();
		}
		
	}
    
}
