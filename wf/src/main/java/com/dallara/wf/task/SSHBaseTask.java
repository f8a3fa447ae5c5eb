/*
 * Runs an SSH-based operation as a workflow task whose actual work subclasses supply by overriding
 * executeIt. After set stores the config and collaborators, run publishes RUNNING and schedules
 * runssh on the execution model's timer. runssh resolves the configured endpoint, then calls
 * executeIt inside a GuardedOperation built from the directory and effective user. It hands
 * executeIt a listener that reports the outcome to the lengthy operation monitor lom. A failure at
 * any stage (endpoint lookup, executeIt, the guarded execution, or an error result) publishes
 * FAILED, and monitor updates are forwarded through lenghyUpdate.
 */
package com.dallara.wf.task;

import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.LengthyOperationListener;
import com.dallara.wf.LengthyOperationMonitor;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.SSHTaskConfig;

import org.apache.commons.logging.Log;

/**
 * The base task for SSH operations.
 * Derived classes override executeIt to perform the operation.
 */
public class SSHBaseTask implements WorkflowTask, LengthyOperationListener
{
	/**
	 * Not assigned in this class; the catch in runssh checks it for null before calling it.
	 */
	protected LengthyOperationMonitor lom;	
	private String guid;
	/**
	 * Set by cancel for subclasses to consult.
	 */
	protected boolean canceled = false;
	protected TaskStatusPublisher p;
	protected SSHTaskConfig config;
	protected ExecutionModel em;
	protected Workflow.TaskRef tr;
	
    /**
     * Forwards the monitor's status to the publisher unchanged; the user object and detail status
     * are ignored.
     */
    public void lenghyUpdate( TaskStatus taskStatus, Object userObject, Object detailStatus)
    {
    	p.update( taskStatus );
    }

	public void cancel(){
		canceled = true;
		p.update( new TaskStatus( TaskStatus.CANCELED ) );
	}

	public void notifyEvent(String guid){}
	
    public boolean restart( ExecutionModel em, int state )
    {
        return false;
    }
	
    /**
     * Scheduling runssh through the timer lets run return right after publishing RUNNING, instead
     * of doing the SSH work on the caller's thread.
     */
    public void run(){
		p.update( new TaskStatus( TaskStatus.RUNNING ) );
		
		// run the ssh operation from a timer rather than on this thread
		em.setTimer(  new Runnable(){
			public void run(){
				runssh();
			}
		}, 1 );

    }
    
    // overridden by derived classes to start the ssh operation
    void executeIt( FutureResultListener l, EndpointData endpoint ) throws DirectoryException {
    	
    }

    public void runssh() {
    	EndpointData endpoint;
  		try{
  			// An endpoint name that can't be looked up fails the task before anything is executed.
  			endpoint = em.lookupEndpoint( config.getEndpoint() );
  		} catch ( Exception ex ){
  			TaskStatus s = new TaskStatus( TaskStatus.FAILED );
  			s.setDescription( "Unable to expand body, " + ex.getMessage());
  			p.update( s );
  			return;
  		}
  		
  		// On an error result it marks the monitor failed and publishes FAILED; on success it only
  		// notifies the monitor and publishes no status itself.
  		FutureResultListener lomListener = new FutureResultListener () {
  			public void onComplete( FutureResult fr ) {
  				log.debug( "SSH task receives result from LOM: " + fr.toString() );
  				if ( fr.isError() ) {
  					TaskStatus ts = new TaskStatus( TaskStatus.FAILED );
  					ts.setDescription( fr.getException().getMessage() );
  					lom.executeFailed();
  					p.update( ts );
  				}  else {
  					lom.executeSucceeded();
  				}
  			}
  		};
  		try{
        	// executeIt runs inside this operation, which is given the workflow's directory and
        	// its effective user.
        	GuardedOperation operation = new GuardedOperation( em.getWorkflowInstance().getDirectory(), em.getEffectiveUser() ) {
        		public Object run(){
        			try {
        				// Exceptions from executeIt are handled inside the operation. The outer
        				// catch logs and publishes a failure status.
        				executeIt( lomListener, endpoint );
        			} catch ( Exception ex ) {
        				log.error( "Unable to perform ssh operation", ex );
        				TaskStatus ts = new TaskStatus( TaskStatus.FAILED );
        				ts.setDescription( ex.getMessage() );
        				if ( lom != null ) {
        					lom.executeFailed();
        				}
        				p.update( ts );
        			}
        			// runssh doesn't use the returned value.
        			return 0;
        		}
        	};
        	operation.execute();
  		}  catch ( Throwable t ){
  			log.error( "Unable to execute ssh", t );
  			TaskStatus s = new TaskStatus( TaskStatus.FAILED );
  			s.setDescription( t.getMessage() );
  			p.update( s );
  		}  
    }

	/**
	 * Part of WorkflowTask interface.
	 */
	public void set( ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher )
	{
		 this.tr = taskRef;
		 // The cast requires the task reference to carry an SSHTaskConfig; any other config type
		 // throws ClassCastException here.
		 config = (SSHTaskConfig)taskRef.getTaskConfig();
		 p = publisher;
		 this.em = em;
	}

	protected static final Log log = LogFactory.getLog( SSHBaseTask.class );
}
