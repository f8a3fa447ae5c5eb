package com.dallara.wf;

import com.dallara.situate.AnyMap;
import com.dallara.situate.AssetData;
import com.dallara.situate.AssetMapper;
import com.dallara.situate.Attribute;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.LoginException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.monitor.Alert;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * A trigger is the binding between a signal and a workflow container.
 * <p>
 * Made it an abstract class so base class functions can be implemented
 * here, rather than in each implementation.
 * 
 */
public abstract class Trigger
{

    /**
     * This trigger runs at scheduled times.
     */
    public final static int MODE_TIMED = 0;
    /**
     * This trigger is asynchronous; it does not know when it will
     * next run.
     */
    public final static int MODE_ASYNC = 1;
    
    public final static int MODE_CANT_RUN = 2;

    /**
     * This directory is used to lookup trigger inputs.
     */
    private Directory dir = null;
    /**
     * active and runAgain are plain fields with no locking here. Callers must synchronize access,
     * as isActive requires.
     */
    private boolean active = false;
    private boolean runAgain = false;
    protected WorkflowMgr wm;
    protected WorkflowContainer w;
    protected Workflow.TriggerRef tr;
    /**
     * Starts from the trigger ref's flag, and only "true", in any case, enables the trigger. A
     * null flag makes the constructor throw NullPointerException.
     */
    private boolean enabled = true;
    private static final Log log = LogFactory.getLog(Trigger.class);
    /**
     * The cached login, cleared by setInvalidUserContext or by a security change of this user.
     */
    private Principal lp = null;
    /**
     * Created on the first login failure, reused for later failures, and closed by disarm.
     */
    private Alert loginAlert = null;

    public Trigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr)
    {
        // All three are used later without checks, so they are rejected here.
        if (wm == null || w == null || tr == null)
        {
            throw new RuntimeException("cannot be null");
        }
        this.w = w;
        this.tr = tr;
        this.wm = wm;
        this.enabled = tr.getTriggerEnabled().equalsIgnoreCase("true");
    }
    
    /**
     * Returns the trigger info created for this trigger.
     * @return the trigger reference
     */
    public Workflow.TriggerRef getTriggerRef()
    {
        return tr;
    }

    /**
     * Returns the unique name built from the workflow name, id, group and the
     * trigger name. Format is
     * "{workflow name} [{id}/{group}/{trigger name}]"
     *
     * @return a unique name
     */
    public String getUniqueName()
    {
        this.w.getUniqueName();
        Workflow w = this.w.getWorkflow();
        if (w != null)
        {
            return w.getName() + " [" + w.getId() + "/" + ((w.getGroup() == null) ? "<none>" : w.getGroup()) + "/" + tr.getName() + "]";
        }
        return "";
    }
    
    /**
     * @return the workflow manager
     */
    public WorkflowMgr getWorkflowManager()
    {
        return this.wm;
    }

    /**
     * @return owning workflow container
     */
    public WorkflowContainer getContainer()
    {
        return this.w;
    }
    
    /**
     * All arming, setting timers, etc. should be performed here.
     * 
     * @return an arming ticket
     */
    public abstract int arm();
    
    /**
     * A trigger is being disarmed. Could be because the user is disabling
     * the trigger, or because the user is pausing the entire workflow, etc. 
     */
    public void disarm()
    {
        if ( loginAlert != null )
        {
            loginAlert.close();
        }
    }
    
    public abstract TriggerType type();
    
    /**
     * Has the user enabled or disabled this trigger?
     * 
     * @return true if this trigger is enabled in its workflow.
     */
    public boolean isEnabled()
    {
        return enabled;
    }
    
    /**
     * An auto trigger causes a workflow to auto-start.
     * @return false by default
     */
    public boolean isAutoTrigger()
    {
        return false;
    }

    /**
     * Arms or disarms the trigger when the enabled state changes.
     * @param enabled 
     */
    public void setEnabled(boolean enabled)
    {
        // Compared with the previous state so that arm or disarm runs only on a real change.
        // Setting the same value twice does nothing.
        boolean v = isEnabled();
        this.enabled = enabled;
        if (enabled && !v)
        {
            arm();
        }
        else
        if (!enabled && v)
        {
            disarm();
        }
    }

    /**
     * If the trigger is an MODE_TIMED trigger, return the timestamp when
     * it will next run.
     * 
     * @return null by default.
     */
    public Date getNextExecutionTime()
    {
        return null;
    }

    /**
     * Upon startup, ask trigger if it has a next execution pending.
     * 
     * @return true by default.
     */
    public boolean hasNextExecution()
    {
        return true;
    }

    /**
     * Gets the owning container; by default, it is the container that
     * loaded this trigger.
     * @return the owning container
     */
    public WorkflowContainer getOwningWorkflow()
    {
        return w;
    }

    /**
     * Gets the name of the trigger as defined in the workflow.
     * @return the trigger name
     */
    public String getName()
    {
        return tr.getTriggerName();
    }

    /**
     * Opportunity for a trigger to reschedule itself.
     * 
     * @param after - what msec to run at based on container delay.
     */
    public void reschedule(long after)
    {
    }

    /**
     * Return a Principal containing the run-as user of the workflow that
     * should be used to execute this work. The login is cached until
     * invalidated; a login alert is raised on failure.
     * @return the logged in principal
     */
    public Principal getUserContext() throws DirectoryException
    {
        // A cached principal is returned without checking whether the run-as user has since
        // changed.
        if (lp != null)
        {
            return lp;
        }
        // runAsUser at the workflow level better be set!
        PrincipalName suid = this.w.getRunAsUser();
        if (suid != null)
        {
            try
            {
                ModuleClassLoader mcl = wm.getMcl();
                lp = mcl.loginServiceUser(suid.getName());
                // A null principal counts as a failed login: an alert is raised and nothing is
                // cached.
                if (lp == null)
                {
                    setLoginAlert("1.20.2.3.1");
                    throw new LoginException("triggerLogin",
                            new Attribute[]
                            {
                                new Attribute(suid.getName()),
                            }
                    );
                }
            }
            catch (LoginException ex)
            {
                // This also catches the triggerLogin exception thrown just above, so callers
                // always see "loginError", and this alert id replaces the one set above.
                setLoginAlert("1.20.2.3.2");
                log.error("Unexpected error logging in user to execute trigger", ex);
                throw new LoginException("loginError", null);
            }
            return lp;
        }
        // With no run-as user, nothing is cached, so every call raises the alert and throws again.
        setLoginAlert("1.20.2.3.3");
        throw new LoginException("triggerNoUser", null);
    }
    
    /**
     * Creates -- or updates -- the login alert for this trigger.
     * @param id the alert message id
     */
    private void setLoginAlert(String id)
    {
        if ( loginAlert == null )
        {
            // If createForWorkflow returns null, no alert is kept and the next failure tries
            // again.
            this.loginAlert = this.getContainer().createForWorkflow();
        }
        if ( loginAlert != null )
        {
            loginAlert.update(2, 0, 
                    id, new Attribute[0]);
        }
    }

    /**
     * Forgets the logged in user so the next call to getUserContext()
     * logs in again.
     */
    public void setInvalidUserContext()
    {
        lp = null;
    }

    /**
     * Get the directory to use for lookups, etc. for validating input
     * when registering the trigger.
     * @return the initial directory
     */
    public Directory getDirectory()
    {
        if (dir == null)
        {
            // Looked up on first use and kept for the life of the trigger.
            dir = SituateFactory.getInstance().getInitialDirectory();
        }
        return dir;
    }
    
    /**
     * Creates a trigger status object for the trigger.
     */
    public abstract TriggerStatus createTriggerStatus(Principal actor, Date now, String actorName, InstanceStartupInfo startupInfo, AnyMap additionalData);

    /**
     * A synchronous variable; if true, it is running; access MUST
     * be sync'd.
     * @return true if running
     */
    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }
    
    /**
     * Indicates if this transient object should be run again.
     * 
     * @return true if it should run again
     */
    public boolean isRunAgain()
    {
        return runAgain;
    }
    
    public void setRunAgain(boolean runAgain)
    {
        this.runAgain = runAgain;
    }
    
    /**
     * By default, this is false.
     * @return true if multiple simultaneous executions must be prevented
     */
    public boolean preventMultipleExecution()
    {
        return false;
    }
    
    /**
     * 
     * @return true if this trigger has trace enabled
     */
    public boolean isTrace()
    {
        return w.isTraceEnabled();
    }
    
    /**
     * 
     * @return true if this trigger has debug enabled
     */
    public boolean isDebug()
    {
        return w.isDebugEnabled();
    }
    
    /**
     * Invokes the asset mapper to resolve an asset name to an asset.
     */
    public AssetData lookupAsset(String name)
    {
        AssetMapper am = this.wm.getAssetMapper();
        AssetData ad = am.getAsset(name);
        return ad;
    }
    
    /**
     * Called when the security of a user has changed. If the user is the one
     * logged in for this trigger, a relogin is forced.
     * @param userName the name of the user
     */
    void notifyUserSecurityChange(String userName)
    {
        if ( isTrace() )
        {
            log.info(getContainer().getUniqueName() + ": trigger: " + this.tr.getName() + ", notify user change " + userName);
        }
        // Only the cached user is dropped, and the next getUserContext logs in again. A change for
        // any other user leaves the login in place.
        if ( lp != null && lp.getSituateUser().getName().equals(userName) )
        {
            log.info(getContainer().getUniqueName() + ": trigger: " + this.tr.getName() + ", notify user change. Will force relogin " + userName);
            lp= null;
        }
    }
}
