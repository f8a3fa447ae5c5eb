/*
 * Applies or removes a rule set through the directory's "/rule:" node as a workflow task. set must
 * be called first to store the task reference, publisher and execution model. run then publishes
 * RUNNING and queues work on the thread pool, which either expands the configured asset list into
 * RuleAssetEntry objects and calls setRuleSet, or calls removeRuleSet. That directory call reports
 * to onComplete, with this task as listener, and onComplete publishes COMPLETE or FAILED. cancel
 * only publishes CANCELED, and restart always declines.
 */
package com.dallara.wf.task;

import com.dallara.situate.DirName;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.alert.RuleAssetEntry;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.RuleSetTaskConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * 
 *          A task that sets a Rule Set for the specified assets, or removes it.
 **/
public class RuleSetTask implements WorkflowTask, FutureResultListener 
{
	/**
	 * Assigned only by set(); run, cancel and onComplete dereference these, so set must come
	 * before any of them.
	 */
	private TaskStatusPublisher p;
	private Workflow.TaskRef r;
	private ExecutionModel em;	
	public RuleSetTask(){}
	
    public void cancel(){
		p.update( new TaskStatus( TaskStatus.CANCELED ) );
    }

	public void notifyEvent(String guid){}
	
    /**
     * Declines every restart request regardless of the execution model or state.
     */
    public boolean restart( ExecutionModel em, int state )
    {
        return false;
    }
   
    public void run(){
		p.update( new TaskStatus( TaskStatus.RUNNING ) );
		// The config is read on the calling thread and kept final so the queued worker can use it.
		final RuleSetTaskConfig tc = (RuleSetTaskConfig)r.getTaskConfig();
		// Inside the anonymous Runnable, this would mean the Runnable, so the task is captured
		// here to be the directory call's listener.
		final RuleSetTask listener = this;
		ThreadPool.queueWork( new Runnable(){
			public void run() {
				try {
					DirName dn = DirName.createFromString( "/rule:" );
					// action 0 sets the rule set, anything else removes it
					if ( tc.getAction() == 0 ) {
						// The configured asset list is one string, wrapped as a one-element list
						// so expandHostList can turn it into the host names the rule set covers.
						List<String> hosts = new ArrayList<String>();
						hosts.add( tc.getAssetList() );
						hosts = em.expandHostList( "", "", hosts );
						log.info( "expanding host list" );
						ArrayList assets = new ArrayList();
						for ( String name: hosts ) {
							log.info( "Adding: " + name );
							RuleAssetEntry asset = new RuleAssetEntry();
							asset.setName( name );
							assets.add( asset );
						}
						// This replaces the rule set's assets on the config object itself, so the
						// expanded hosts stay on it after the call.
						tc.getRuleSet().setAssets( assets );
						em.getWorkflowInstance().getDirectory().execute( dn, listener, "setRuleSet", new Object[] {tc.getRuleSet().getGroupCls(), tc.getRuleSet().getGroupId(), tc.getRuleSet()} );
					} else {
						em.getWorkflowInstance().getDirectory().execute( dn, listener, "removeRuleSet", new Object[] {tc.getRuleSet().getGroupCls(), tc.getRuleSet().getGroupId()} );
					}
				} catch ( Exception ex ){
					// Only exceptions thrown before or during the execute call land here; errors
					// the directory reports later arrive in onComplete.
					log.error( "Rule set task failed", ex );
					TaskStatus ts = new TaskStatus( TaskStatus.FAILED );
					ts.setDescription( ex.getMessage() );
					p.update( ts );
					
				}
			}
		});
		
    }

    public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) 
    {
		r = taskRef;
		p = publisher;
		this.em = em;
    }

    /**
     * Receives the result of setRuleSet or removeRuleSet; an error result's exception message
     * becomes the FAILED description.
     */
    public void onComplete(FutureResult fr) 
    {
    	if ( fr.isError() ) {
    		TaskStatus ts = new TaskStatus( TaskStatus.FAILED );
    		ts.setDescription( fr.getException().getMessage() );
    		p.update( ts );
    	} else {
    		p.update( new TaskStatus( TaskStatus.COMPLETE ) );
    	}
    }

    private static final Log log = LogFactory.getLog( RuleSetTask.class );

}
