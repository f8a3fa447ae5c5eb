/*
 * Starts a workflow when a CMDB item change event for the configured CI type arrives. arm
 * registers for events and caches the config and type id, and disarm unregisters; both are
 * synchronized on the trigger. handleEvent filters events and passes the event's getWorkflowName
 * value to fire as the CI id. fire loads that CI and, if it is a relationship, wraps it with its
 * loaded endpoints. It then defines the result under the configured variable name and fires the
 * workflow with those variables in the startup info.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.AnyMap;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.Relationship;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.CiTriggerConfig;
import com.dallara.wf.trigger.status.CiTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;
import com.dallara.wf.var.api.Ci;

import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * A CiTrigger automatically fires a workflow
 * when an item managed in the CMDB changes
 */

public class CiTrigger extends Trigger implements SitEventListener
{
	private static final Log	log	= LogFactory.getLog(CiTrigger.class);
	/**
	 * Set in arm from the config and compared with each event's getTriggerName value. While it is
	 * still null no event matches, since equals(null) is false.
	 */
	private String typeId;
	private CiTriggerConfig	conf;

	/**
	 * A CI trigger gets run automatically
	 */
	public boolean isAutoTrigger()
	{
		return true;
	}

	public CiTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr )
	{
		super(wm, w, tr);
	}

	public synchronized int arm()
	{
		if( isDebug() )
			log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": ARMED" );
		// Registered before conf and typeId are set, so an event delivered in between meets a null
		// typeId and is ignored.
		wm.addEventListener(this);
		conf = (CiTriggerConfig) tr.getTriggerConfig();
		typeId = conf.getTypeId();
		
		return 1;
	}

	public synchronized void disarm()
	{
		super.disarm();
		if( isDebug() )
			log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": DISARMED" );
		wm.removeEventListener(this);
	}

	/**
	 * Fires the workflow for CMDB item change events of the configured type,
	 * except for "update" operations.
	 */
	public void handleEvent(SitEvent event)
	{
		if( isDebug() )
			log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": HANDLE EVENT" );
		
		if (event.getCls().equals("CMDBITEMCHANGE"))
		{
			if( isDebug() )
				log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": got event, type in event: " + event.getTriggerName() + ", type waiting for = " + this.typeId );
			if (event.getTriggerName().equals(typeId))
			{				
				event.getAttributes();
				boolean noVersionChange = false;
				// Only the exact, case-sensitive operation "update" is skipped; any other
				// operation string, such as "create", fires.
				if( event.getOperation().equals( "update" ) )
					noVersionChange = true;
				 if( isDebug() )
					 log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": noVersionChange = " + noVersionChange );
				if( ! noVersionChange )
					fire( event.getWorkflowName() );
			}
		}
	}

	public void fire(String id )
	{
		// Nothing to do without a CMDB
		if (wm.getCMDB() == null)
			return;

		
		if( isDebug() )
			log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": fire()" );
		
		CVariableSet variables = new CVariableSet();
		try
		{						
			// Load errors are logged; JSON and variable errors are ignored. The workflow still
			// fires, with the variable left undefined.
			CI c = wm.getCMDB().load( getUserContext(), id );
			// The CI is converted to JSON for this log line before the variable is defined. A
			// conversion failure here therefore leaves the variable undefined even though the load
			// succeeded.
			log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": At fire ci is: " + JSONUtils.convertToJSON(2,null,c) );
			CI from = null;
			CI to = null;
			if( c instanceof Relationship )
			{
				Relationship r = (Relationship)c;
				// Each endpoint is loaded only when its id is non-null, and a missing end is
				// passed as null to the relationship wrapper. A failed endpoint load skips
				// defining the variable.
				if( r.getFrom() != null )
				{
					from = wm.getCMDB().load( getUserContext(), r.getFrom() );
					log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": At fire from is: " + JSONUtils.convertToJSON(2,null,from) );
				}
				if( r.getTo() != null )
				{
					to = wm.getCMDB().load( getUserContext(), r.getTo() );
					log.info( this.getContainer().getUniqueName() + ": " + tr.getName() + ": At fire to is: " + JSONUtils.convertToJSON(2,null,to) );
				}
				variables.defineVariable( conf.getVariable(), 
						new com.dallara.wf.var.api.Relationship(r,from,to ));
			}
			else
				variables.defineVariable( conf.getVariable(), 
						new Ci( c ) );
			
		}
		catch (DirectoryException e)
		{
			log.error( this.getContainer().getUniqueName() + ": " + tr.getName() + ": cannot load CI " + id, e );
		}
		catch (NoJSONMappingException e)
		{	
		}
		catch (ReadOnlyVariableSetException e)
		{	
		}

		// The variables travel in the startup info rather than as the variable-set argument, and
		// they may be empty when loading failed.
		InstanceStartupInfo isi = InstanceStartupInfo.makeCiInfo(variables);
		w.fireTrigger(this, "<CI>", null, null, null, isi);
	}


    public TriggerType type()
    { 
    	return TriggerType.CI; 
    }

	/**
	 * Ignores all its arguments and returns a new status named after the trigger, in its initial
	 * state.
	 */
	@Override
	public TriggerStatus createTriggerStatus(Principal caller, Date lastRun,
		String user, InstanceStartupInfo isi, AnyMap paramVars)
	{
		CiTriggerStatus s = new CiTriggerStatus(
				tr.getTriggerName(), TaskStatus.INITIAL);

		return s;
	}
}
