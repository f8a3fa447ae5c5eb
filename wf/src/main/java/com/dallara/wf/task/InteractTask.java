/*
 * Emails a set of recipients a message offering numbered choices, then waits until one choice is
 * picked or a timeout passes. run() expands each choice and registers a GUID per choice as a
 * pending workflow event. It also resolves every recipient's email address and defers sendMail
 * onto the execution model's timer. sendMail expands the subject and body, publishes _email_*
 * variables in a pushed variable frame, renders an HTML template and sends it as a lengthy
 * directory operation whose monitor reports back through lenghyUpdate. On completion, doWait arms
 * the timeout, while a matching event queues handleResponse to store the 1-based choice. The
 * canceled and complete flags, read under the object's lock, let only the first of response,
 * timeout or cancel publish a final status.
 */
package com.dallara.wf.task;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.domain.UserDataProvider;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.GroupMgr;
import com.dallara.wf.LengthyOperationListener;
import com.dallara.wf.LengthyOperationMonitor;
import com.dallara.wf.SituateWorkflowInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.InteractTaskConfig;
import com.dallara.wf.model.Group;
import com.dallara.wf.task.status.InteractTaskStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Acts as a workflow task through set, run, restart and cancel, and as the listener handed to the
 * LengthyOperationMonitor that tracks the mail send.
 */
public class InteractTask implements WorkflowTask, LengthyOperationListener
{
    /**
     * Holds the same text as the description key that doWait's timer sets when no response arrives
     * in time.
     */
    public static final String interactTimeout = "interactTimeout";
    /**
     * Formats the workflow start time and the task expiration time for the _email_start and
     * _email_task_expiration variables.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
    /**
     * Expanded choice texts, null until run() allocates them; notifyEvent ignores every event
     * while this is still null.
     */
    private String[] choices = null;

    /**
     * Any status other than COMPLETE from the mail operation is forwarded as-is and the task is
     * removed from the interact manager. COMPLETE means the mail went out, so the response timeout
     * is started.
     */
    @Override
	public void lenghyUpdate(
			TaskStatus taskStatus, 
			Object userObject, Object detailStatus)
    {
    	if (taskStatus.getStatus() != TaskStatus.COMPLETE)
    	{
	        p.update(taskStatus);
	        em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
    	}
    	else
    	{
    		// mail was sent, now wait for a response or the timeout
    		doWait();
    	}
    }
	/**
	 * Parallel to choices: guids[i] is the pending event id that selects choices[i].
	 */
	private String[] guids;
	/**
	 * Set only by cancel(); notifyEvent, handleResponse, doWait and the timeout body all stop
	 * early once it is true.
	 */
	private boolean canceled = false;

    /**
     * Synchronized on the same lock as handleResponse and the timeout body, so a cancel cannot
     * interleave with a response or timeout being recorded.
     */
    @Override
	public synchronized void cancel()
    {
    	canceled = true;
        p.update(new InteractTaskStatus(TaskStatus.CANCELED, expiresTimeInMilliSecs));
        em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
    }

	/**
	 * Receives every status this task publishes, from RUNNING through WAITING to the final
	 * COMPLETE, FAILED or CANCELED.
	 */
	private TaskStatusPublisher p;
	private InteractTaskConfig config;
    private ExecutionModel em;
    /**
     * Becomes true on a recorded response, on a timeout or when a recipient has no email; after
     * that, later responses and the timeout are ignored.
     */
    private boolean complete = false;
	/**
	 * The task's own id, separate from the per-choice guids; it names the lengthy operation, is
	 * passed to the mail call and is exposed as _email_guid.
	 */
	private String guid;
	/**
	 * Written inside the guarded operation and read by the future-result listener; volatile makes
	 * the assignment visible to whichever thread runs the listener.
	 */
	private volatile LengthyOperationMonitor lom;
	private java.util.Date taskStartTime;
	private InteractTaskStatus taskStatus;
	/**
	 * Absolute deadline in epoch milliseconds, computed once in run() and carried in every
	 * InteractTaskStatus.
	 */
	private long expiresTimeInMilliSecs;
	private static final Log log = LogFactory.getLog(InteractTask.class);

	/**
	 * Compares the event id against each choice GUID. On a match it hands the index to the thread
	 * pool, because handleResponse takes this object's lock and the notifier's thread should not
	 * wait on it.
	 */
	@Override
	public void notifyEvent(String g)
	{
	    log.debug(em.getUniqueName() + ": IteractTask received a notify event, guid =" + g);
        if (canceled)
        	return;
        // run() assigns guids before choices, so a non-null choices array means guids is already
        // sized to match.
        if (choices == null)
        	return;
        for(int i = 0; i < choices.length; i++)
        	if (g.equals(guids[i]))
        	{
        		// Final copy of the loop index so the anonymous Runnable can capture it.
        		final int ii = i;
        		ThreadPool.queueWork(new Runnable()
				{
					@Override
					public void run()
					{
						handleResponse(ii);
					}
				});
        	}
	}

	/**
	 * The first caller after run() wins. For example, an event for guids[1] arrives as i = 1, and
	 * the configured variable is set to 2. Workflow option bit 1 targets the legacy variable set
	 * and bit 2 the workflow-instance set, and both can apply.
	 */
	public synchronized void handleResponse(int i)
	{
		if (canceled || complete)
			return;
		try
		{
	        // Marked complete before the variables are defined, so a failed define still blocks
	        // further responses and the timeout failure.
	        complete = true;
			if ((em.getWorkflowOptions() & 1) != 0)
			    em.getLegacyVariableSet().defineVariable(config.getVar(), i+1);
			if ((em.getWorkflowOptions() & 2) != 0)
				em.getWiVs().defineVariable(config.getVar(), i+1);
			InteractTaskStatus s = new InteractTaskStatus(TaskStatus.COMPLETE, expiresTimeInMilliSecs);
            p.update(s);
            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
		}
		catch (ReadOnlyVariableSetException ex)
		{
	        log.error(em.getUniqueName() + ": Interact task unable to set result", ex);
	        InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
	        p.update(s);
	        em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
		}
	}

	/**
	 * Restart is not supported; the caller is told so by the false result.
	 */
	@Override
	public boolean restart(ExecutionModel em, int behavior)
	{
        return false;
	}

	/**
	 * Publishes RUNNING first, then prepares choices and recipients; any expansion or lookup
	 * failure publishes FAILED, removes the task and returns before any mail is scheduled.
	 */
	@Override
	public void run()
	{
	    // for now, treat timeout as seconds.
		expiresTimeInMilliSecs = new Date().getTime() + config.getTimeout() * 1000;
		guid = SituateFactory.getInstance().makeGUID();
        taskStatus = new InteractTaskStatus(TaskStatus.RUNNING, expiresTimeInMilliSecs);
		taskStartTime = new Date();
		p.update(taskStatus);
        Workflow wx = em.getWorkflowInstance().getWorkflow();
        if ((wx.getOptions() & 1) != 0)
        	needLegacyResult = true;
		StringBuilder toBuilder = new StringBuilder();
		String to = config.getTo();
		guids = new String[config.getChoices().length];
		choices = new String[config.getChoices().length];
		// Each choice gets a fresh GUID registered with the workflow instance before its text is
		// expanded; the label "choice i" identifies the failing choice in the status description.
		for(int i = 0; i < guids.length; i++)
		{
			guids[i] = SituateFactory.getInstance().makeGUID();
			em.getWorkflowInstance().addPendingEvent(guids[i], this);
            try
            {
                choices[i] = em.expandScriptlet(tr.getName(), "choice " + i, config.getChoices()[i], true);
            }
            catch (DirectoryException ex)
            {
                InteractTaskStatus ts = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
                ts.setDescription("configExpand", new Attribute[] {new Attribute("choice " + i)});
                ts.setException(ex);
                p.update(ts);
                em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
                return;
            }
			em.getWorkflowInstance().getManager().getInteractMgr().addTask(this, tr.getTaskName(), em.getWorkflowInstance().getWorkflow(), em.getWorkflowInstance().getId());
		}
        try
        {
            // The to field is expanded, then split on commas; each token is treated as a user name
            // and looked up through the UserDataProvider.
            to = em.expandString(tr.getName(), "to", to, true);
            StringTokenizer t = new StringTokenizer(to, ",");
            while(t.hasMoreElements())
            {
                String u = t.nextToken();
                UserDataProvider up = em.getWorkflowInstance().getManager().getUserDataProvider();
                Attributes a;
                try
                {
                    a = up.getUserInfo(u);
                    // A null user record is turned into an exception so it takes the same
                    // noSuchUser path as a failed lookup.
                    if (a == null)
                        throw new Exception("Unable to get user info");
                }
                catch (Exception ex)
                {
                    InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
                    s.setDescription("noSuchUser", new Attribute[] {new Attribute(u)});
                    p.update(s);
                    em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
                    return;
                }
                // Records the user as name + "/u" for getToList, before checking that the user has
                // an email address.
                toList.add(u + "/u");        	    
                Any at = a.getAttribute("email");
                String x = null;
                if (at != null)
                    x = at.getString();
                // A missing email attribute or a null string fails the task with noEmail and also
                // marks it complete.
                if (x == null)
                {
                    InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
                    s.setDescription("noEmail", new Attribute[] {new Attribute(u)});
                    p.update(s);
                    complete = true;
                    em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
                    return;
                }
                log.debug("email resolved to: " + x);
                // Addresses are joined with ';', each wrapped by buildEmailAddr; users ann and bob
                // with addresses a@x and b@x give "<a@x>;<b@x>".
                if (toBuilder.length() > 0)
                    toBuilder.append(";");
                toBuilder.append(buildEmailAddr(x));
            }
        }
        catch (DirectoryException ex)
        {
            InteractTaskStatus ts = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            ts.setDescription("configExpand", new Attribute[] {new Attribute("to")});
            ts.setException(ex);
            p.update(ts);
            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
            return;
        }
        final String toUser = toBuilder.toString();
        // The send is handed to the execution model's timer with an argument of 1 instead of being
        // called inline, so run() returns before any mail work starts.
        em.setTimer(new Runnable()
		{
			@Override
			public void run()
			{
				sendMail(toUser);
			}
		}, 1);
	}

	/**
	 * Wraps one address in angle brackets, so "a@x" becomes "<a@x>"; being protected, a subclass
	 * can change the format that run() joins.
	 */
	protected String buildEmailAddr(String to) throws DirectoryException
	{
        String toAddr = "<" + to + ">";
        return toAddr;
	}
	
	/**
	 * Filled by run() and returned live by getToList, not as a copy.
	 */
	private ArrayList<String> toList = new ArrayList<String>();
	/**
	 * Set by set(); supplies the task name and the names used as expansion labels.
	 */
	Workflow.TaskRef tr;

	public ArrayList<String> getToList()
	{
		return toList;
	}
	
	/**
	 * Reads the gateway settings, checks recipients, expands from, subject and body, then builds
	 * and sends the message; each failure publishes FAILED and returns without sending.
	 */
	public void sendMail(String toUser)
	{
        String to = config.getTo();
        String from = null;
        String host = null;
        String port = null;
        SituateWorkflowInfo swi = em.getWorkflowInstance().getManager().getWorkflowInfo();
        AbstractVariableSet avs = null;
        try
        {
        	// The "settings" subset of the workflow info supplies the mobile gateway host and
        	// port.
        	avs = swi.getSubSet("settings");
        }
        catch (UndefinedVariableException ex)
        {
        	WorkflowException w = new WorkflowException("missingEmailConfig");
            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            s.setDescription("missingEmailConfig", new Attribute[] {new Attribute(host)});
            s.setException(w);
            p.update(s);
            return;
        }
        try
        {
            host = (String)avs.getVariable("mobileGwHost");
            log.debug("Mobile Gateway host: " + host + ":" + port);
        }
        catch (Exception ex)
        {
            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            s.setDescription("configExpand", new Attribute[] {new Attribute("mobileGwHost")});
            p.update(s);
            return;
        }
        try
        {
            port = (String)avs.getVariable("mobileGwPort");
            log.debug("Mobile Gateway host: " + host + ":" + port);
        }
        catch (UndefinedVariableException ex)
        {
            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            s.setDescription("configExpand", new Attribute[] {new Attribute("mobileGwPort")});
            p.update(s);
            return;
        }

        String subject = config.getSubject();
        // An empty recipient string fails here; this happens when the expanded to field yields no
        // tokens.
        if (toUser.length() == 0)
        {
            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            s.setDescription("configExpand", new Attribute[] {new Attribute(toUser)});
            p.update(s);
            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
            return;
        }
        String body;
        try
        {
            from = em.expandString(tr.getName(), "from", from, true);
        }
        catch (DirectoryException ex)
        {
            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            s.setDescription("configExpand", new Attribute[] {new Attribute(from)});
            log.error("Unable to expand from field, " + ex.getMessage(), ex);
            p.update(s);
            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
            return;
        }
        try
        {
            subject = em.expandScriptlet(tr.getName(), "subject", subject, true);
            body = "";
        }
        catch (Exception ex)
        {
            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            s.setDescription("configExpand", new Attribute[] {new Attribute(from)});
            log.error("Unable to expand subject, " + ex.getMessage(), ex);
            p.update(s);
            return;
        }
        try
        {
            body = em.expandScriptlet(tr.getName(), "body", config.getText(), true);
            // Kept so getMessage can return the expanded body after the send.
            parsedBody = body;
        }
        catch (Exception ex)
        {
            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            s.setDescription("configExpand", new Attribute[] {new Attribute(config.getText())});
            log.error("Unable to expand message body, " + ex.getMessage(), ex);
            p.update(s);
            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
            return;
        }
        
        // set the mail context
        em.pushVariableSet();
        try
        {
        	String grp = null;
        	// The group name is looked up only when the workflow names a group; otherwise grp
        	// stays null.
        	if (em.getWorkflowInstance().getWorkflow().getGroup() != null)
        	{
        		GroupMgr m = em.getWorkflowInstance().getManager().getGroupMgr();
                Group g = m.findGroup(em.getWorkflowInstance().getWorkflow().getQueueName(), em.getWorkflowInstance().getWorkflow().getGroup());
        		grp = g.getName();
        	}
        	
        	// Both variable sets get the same values, except _email_group when there is no group:
        	// null in the legacy set, "" in the instance set.
        	if (em.getLegacyVariableSet() != null)
        	{
	            if(grp != null && grp.length() != 0)
	            	em.getLegacyVariableSet().defineVariable("_email_group", grp);
	        	else
	        		em.getLegacyVariableSet().defineVariable("_email_group", null);
	            em.getLegacyVariableSet().defineVariable("_email_task", tr.getTaskName());
	            em.getLegacyVariableSet().defineVariable("_email_start", sdf.format(em.getWorkflowInstance().getTimeStarted()));
	            em.getLegacyVariableSet().defineVariable("_email_trigger", em.getWorkflowInstance().getTriggerName());
	    
	            em.getLegacyVariableSet().defineVariable("_email_to", to);
	            em.getLegacyVariableSet().defineVariable("_email_from", from);
	            em.getLegacyVariableSet().defineVariable("_email_subject", subject);
	            em.getLegacyVariableSet().defineVariable("_email_message", body);
	            em.getLegacyVariableSet().defineVariable("_email_host", host);
	            em.getLegacyVariableSet().defineVariable("_web_gateway_host", host);
	            em.getLegacyVariableSet().defineVariable("_email_port", port);
	            em.getLegacyVariableSet().defineVariable("_email_guid", guid);
	            em.getLegacyVariableSet().defineVariable("_email_task_expiration", sdf.format(getTaskExpirationTime()));
        	} 
        	// set the variable set for use with the vs adapter
        	if (em.getWiVs()!= null)
        	{
	            if(grp != null && grp.length() != 0)
	            	em.getWiVs().defineVariable("_email_group", grp);
	        	else
	        		em.getWiVs().defineVariable("_email_group", "");
	            em.getWiVs().defineVariable("_email_task", tr.getTaskName());
	            em.getWiVs().defineVariable("_email_start", sdf.format(em.getWorkflowInstance().getTimeStarted()));
	            em.getWiVs().defineVariable("_email_trigger", em.getWorkflowInstance().getTriggerName());
	    
	            em.getWiVs().defineVariable("_email_to", to);
	            em.getWiVs().defineVariable("_email_from", from);
	            em.getWiVs().defineVariable("_email_subject", subject);
	            em.getWiVs().defineVariable("_email_message", body);
	            em.getWiVs().defineVariable("_email_host", host);
	            em.getWiVs().defineVariable("_web_gateway_host", host);
	            em.getWiVs().defineVariable("_email_port", port);
	            em.getWiVs().defineVariable("_email_guid", guid);
	            em.getWiVs().defineVariable("_email_task_expiration", sdf.format(getTaskExpirationTime()));
        	}
        }
        catch (Exception ex)
        {
            log.warn("WARN: Invalid variable context setting, could effect template translation, " + ex.getLocalizedMessage(), ex);
        }
    
        // Declares a multipart/alternative message whose parts are separated by "outer-boundary".
        String addheaders = "MIME-Version: 1.0\nContent-Type: multipart/alternative; boundary=\"outer-boundary\"";
        
        // Part 1 - message for non-html mail readers.
        //
        StringBuilder b1 = new StringBuilder();
        // Plain-text fallback, passed as the text backup argument of the send call.
        b1.append("If you are reading this message, chances are your email reader does not support HTML\n");
        b1.append("Situate's interact system requires an email reader with support for HTML.\n");
                
        // Part 2 - html
        //
        StringBuilder b2 = new StringBuilder();
        
        // Option bit 2 renders interact.txt through expandString; otherwise bit 1 renders
        // interact_legacy.txt through Velocity; with neither bit the HTML part holds only the
        // trailing newline.
        if ((em.getWorkflowOptions() & 2) != 0)
        {
	        try
	        {
	            // The template path is built from the manager's install path.
	            File f = new File(em.getWorkflowInstance().getManager().getInstallPath() + "/data/templates/interact.txt");
	            StringBuilder b = new StringBuilder();
	            FileReader r = new FileReader(f);
	            BufferedReader rx = new BufferedReader(r);
	            String line;
	            while((line = rx.readLine()) != null)
	            {
	                b.append(line);
	                b.append('\n');
	            }
	            rx.close();
	            r.close();
	            
                b2.append(em.expandString(tr.getName(), "body", b.toString(), true));
	        }
	        catch (DirectoryException | IOException ex)
	        {
	            log.error(em.getUniqueName() + ": Unable to expand interact body", ex);
	            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
	            s.setDescription("unableToExapandIteractTemplate", null);
	            log.error("Unable to expand interact mail template, " + ex.getMessage(), ex);
	            p.update(s);
	            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
	            em.popVariableSet();
	            return;
	        }
        }
        else if ((em.getWorkflowOptions() & 1) != 0)
        {
	        // try-with-resources closes the reader even when evaluation throws.
	        try (FileReader r = new FileReader(em.getWorkflowInstance().getManager().getInstallPath() + "/data/templates/interact_legacy.txt"))
	        {
	            StringWriter w = new StringWriter();
	            // Evaluates against the current frame's legacy context, which holds the _email_*
	            // values defined since the push.
	            em.getWorkflowInstance().getManager().getVelocityEngine().evaluate(em.getCurrentFrame().getLegacyVariableSet().getContext(), w, "body", r);
	            r.close();
	            b2.append(w.getBuffer().toString());
	        }
	        catch (IOException | MethodInvocationException | ParseErrorException | ResourceNotFoundException ex)
	        {
	            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
	            s.setDescription("unableToExapandIteractTemplate", null);
	            log.error("Unable to expand interact mail template, " + ex.getMessage(), ex);
	            p.update(s);
	            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
	            em.popVariableSet();
	            return;
	        }
        }
        em.popVariableSet();

        b2.append('\n');

        // Turns the joined list back to commas: "<a@x>;<b@x>" becomes "<a@x>,<b@x>".
        String xto = toUser.replace(";", ",");
        
        // Null from and subject are replaced with "" because they go straight into the argument
        // list of the send call.
        if (from == null)
            from = "";
        final String xfrom = from;
        
        if (subject == null)
            subject = "";
        final String xsubject = subject;
        
        String xbody = "";
        if (addheaders == null)
            addheaders = "";
        final String xaddheaders = addheaders;
        try
        {
            // Runs the send inside a GuardedOperation built from the workflow's directory and the
            // effective user.
            GuardedOperation g = new GuardedOperation(
            		em.getWorkflowInstance().getDirectory(), 
            		em.getEffectiveUser())
            {
				@Override
                public Object run()
                {
					DirName dn = null;
					try
					{
						//TODO: for now email is hard-coded in the directory. This needs to be set in config.
                        dn = DirName.createFromString("//endpoint:id=\"DefaultEmail\"");
					}
					catch (DirectoryException ex)
					{
						log.error("Unable to create DirName to send email", ex);
					}

					// Reports the outcome of the send to the monitor, which was built with this
					// task as its listener; errors also publish a FAILED status carrying the
					// exception message.
					FutureResultListener lomListener = new FutureResultListener()
					{
						@Override
						public void onComplete(FutureResult fr)
						{
							if (fr.isError())
							{
					            InteractTaskStatus ts = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
					            ts.setDescription("emailFailed", new Attribute[] {new Attribute(fr.getException().getMessage())});
						        // Follows the keyed emailFailed description with the plain
						        // exception message.
						        ts.setDescription(fr.getException().getMessage());
						        lom.executeFailed();
							    p.update(ts);
							}
							else
								lom.executeSucceeded();
						}
					};
					
					// send the mail
					lom = new LengthyOperationMonitor(
							em, 
							dn,
							guid,
	                        "file", "remove",
	                        InteractTask.this, null);
					
					// Positional arguments for "send2": recipients, empty cc, from, subject, an
					// empty value, headers, the task guid, an empty value, HTML part, text part
					// and 0.
					ArrayList<Object> args = new ArrayList<>();
					args.add(xto);
					args.add(""); // cc empty
					args.add(xfrom);
					args.add(xsubject);
					args.add("");
					args.add(xaddheaders);
					args.add(guid);
					args.add("");
					args.add(b2.toString());
					args.add(b1.toString()); // text backup
					args.add(0);

					// Starts the lengthy operation under the task guid; completion is reported
					// later through lomListener, not by this call returning.
					em.getWorkflowInstance().getDirectory().executeWithLengthyOp(
							dn, 
							guid, 
							lomListener, 
							"send2", 
							args.toArray());

					return 0;
                }
            };
            g.execute();
        }
        catch (Throwable t)
        {
            log.error("Unable to send mail. ", t);
            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
            s.setDescription("emailFailed", new Attribute[] {new Attribute(t.getMessage())});
            p.update(s);
            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(this);
        }
	}
	

	/**
	 * Publishes WAITING and arms the timeout. The delay is measured from this call, so a 300 s
	 * timeout fires 300000 ms after the mail completes, not at expiresTimeInMilliSecs.
	 */
	public synchronized void doWait()
	{
		if (canceled)
			return;
        InteractTaskStatus s = new InteractTaskStatus(TaskStatus.WAITING, expiresTimeInMilliSecs);
        p.update(s);
        ThreadPool.setTimer(new Runnable()
		{
			@Override
			public void run()
			{
				// check to see if the event was responded to earlier
				synchronized (InteractTask.this)
				{
		            if(canceled || complete)
		            	return;
		            InteractTaskStatus s = new InteractTaskStatus(TaskStatus.FAILED, expiresTimeInMilliSecs);
		            s.setDescription("interactTimeout", null);
			        p.update(s);
			        complete = true;
		            em.getWorkflowInstance().getManager().getInteractMgr().removeTask(InteractTask.this);
				}
			}
		}, config.getTimeout() * 1000);
	}

	/**
	 * Must be called before run(), since every other method uses the execution model, config,
	 * publisher and task reference stored here.
	 */
	@Override
	public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher)
	{
		this.tr = taskRef;
		this.config = (InteractTaskConfig)taskRef.getTaskConfig();
		this.p = publisher;
		this.em = em;
	}

	/**
	 * Null before run(); each index matches the same index in getChoices.
	 */
	public String[] getGUIDs()
	{
		return guids;
	}

	public String[] getChoices()
	{
		return choices;
	}
	
	/**
	 * Returns the task-level guid, not a per-choice one.
	 */
	public String getId()
	{
		return guid;
	}
	
	/**
	 * Stays "" until sendMail expands the body.
	 */
	private String parsedBody = "";
	public String getMessage()
	{
		return parsedBody;
	}
	
	/**
	 * Relies on run() having set taskStartTime. A start at 10:00:00 with a timeout of 60 gives
	 * 10:01:00; without a config it returns the start time.
	 */
	public Date getTaskExpirationTime()
	{
		if (config == null)
			return new Date(taskStartTime.getTime());
		return new Date(taskStartTime.getTime() + (config.getTimeout() * 1000));
	}

	/**
	 * Null until run() records the start.
	 */
	public Date getTaskStartTime()
	{
		return taskStartTime;
	}

	private boolean needLegacyResult;


}
