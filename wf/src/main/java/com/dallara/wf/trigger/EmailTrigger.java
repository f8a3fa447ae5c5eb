/*
 * Keeps a mail tail on a directory endpoint running while the trigger is armed, stops it after
 * disarm, and turns each matching EMAIL event into a workflow start. arm and disarm only set the
 * two volatile flags and schedule the timer. run, called by the timer, expands the configured
 * endpoint and sends startTail or stopTail; the asynchronous result reschedules the timer or
 * records that stopping succeeded. handleEvent accepts EMAIL events carrying this trigger's GUID,
 * decodes their JSON into a map and calls fire. fire matches attachment names against configured
 * patterns, runs each rule's refiner and fires the container.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.AlreadyExistsException;
import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.Timer;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.regex.XonaPattern;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.EmailTriggerConfig;
import com.dallara.wf.refiner.RefinerEngine;
import com.dallara.wf.trigger.status.EmailTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * Implements Runnable so the timer built in the constructor can call run, and SitEventListener so
 * the manager can deliver events while the trigger is armed.
 */
public class EmailTrigger extends Trigger implements SitEventListener, Runnable
{
	private static final Log log = LogFactory.getLog(EmailTrigger.class);

	/**
	 * GUID made once per trigger; it is sent as the tail id to startTail and stopTail and compared
	 * with each event's workflow name, so events from other tails are ignored.
	 */
	private String id;
	private Timer timer;
	/**
	 * Both flags start true, so for a trigger never armed a timer run builds no operation and
	 * makes no directory call.
	 */
	private volatile boolean disarmed = true;
	/**
	 * Set true only by a successful stopTail result; disarm sets it false so the next run sends
	 * stopTail.
	 */
	private volatile boolean disarmSuccessful = true;

	public EmailTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr)
	{
		super(wm, w, tr);

		id = SituateFactory.getInstance().makeGUID();
		// Timer bound to this Runnable; arm, disarm and the tail result callbacks reschedule it
		// with resetIfEarlier.
		timer = ThreadPool.createTimer(this);
	}

	public boolean isAutoTrigger()
	{
		return (true);
	}

	/**
	 * Registers for events and marks the trigger armed, then leaves starting the tail to run about
	 * a second later instead of calling the directory on the caller's thread; synchronized with
	 * disarm so the flag pair is written together.
	 */
	public synchronized int arm()
	{
		if (isDebug())
			log.info(getContainer().getUniqueName() + ": " + tr.getName() + ": ARMED");
		wm.addEventListener(this);
		disarmed = false;
		disarmSuccessful = false;
		timer.resetIfEarlier(1000); // run in a second
		return (1);
	}

	/**
	 * Decides from the two flags whether to start the tail (armed), stop it (disarmed, stop not
	 * yet confirmed) or do nothing, and runs the chosen directory call through a GuardedOperation;
	 * any Throwable is logged and not rethrown.
	 */
	public void run()
	{
		if (isTrace())
			log.info(getContainer().getUniqueName() + ": " + tr.getName() + ": top of run()");
		try
		{
			EmailTriggerConfig tc = (EmailTriggerConfig)tr.getTriggerConfig();

			// expand the endpoint here
			String endpoint = tc.getEndpoint();
			String ep;
			try
			{
				// Expands expressions in the endpoint with the container's variable set; a
				// DirectoryException abandons this run and schedules another after 120 s.
				ep = w.getWorkflowMgr().getVarEngine().expandString(w.getVc(), tr.getTriggerName(), endpoint,
					w.getWorkflow().getOptions(), true, w.getWorkflowContainerVariableSet(), null);
				if (ep.equals(endpoint))
				{
					// no SEL, so make sure we quote it
					AnnotatedString as = new AnnotatedString();
					as.setString(ep);
					ep = as.getValue();
				}
			}
			catch (DirectoryException ex)
			{
				// unable to expand, try again in a while
				log.error("Unable to expand endpoint in EmailTrigger", ex);
				timer.resetIfEarlier(120000);
				return;
			}
			endpoint = ep;

			// The endpoint sits between literal double quotes in the id attribute of the directory
			// name.
			DirName dn = DirName.createFromString("//endpoint:id=\"" + endpoint + "\"");

			FutureResultListener l = new FutureResultListener()
			{
				// One listener serves both calls, and which branch it takes depends on the
				// disarmed flag when the result arrives, not when the call was sent. Outcomes:
				// AlreadyExists rechecks in 120 s; NotFound while disarmed is only logged and
				// leaves disarmSuccessful false; any other error retries in 20 s; success while
				// armed rechecks in 120 s; success while disarmed sets disarmSuccessful, which
				// ends stop attempts.
				public void onComplete(FutureResult result)
				{
					if (result.isError())
					{
						// A start that finds the tail already running is logged and checked
						// again in 2 min.
						if (result.getException() instanceof AlreadyExistsException)
						{
							log.debug(getContainer().getUniqueName() + ": " + tr.getName() + ", tailer already exists");
							timer.resetIfEarlier(120000); // check again in 2 min
						}
						else
						if (disarmed && (result.getException() instanceof NotFoundException))
							log.debug(getContainer().getUniqueName() + ": " + tr.getName() + ", tailer does not exist");
						else
						{
							log.error(getContainer().getUniqueName() + ": " + tr.getName() + ", Unable to "
								+ (disarmed ? "stop" : "start") + " email tail", result.getException());
							timer.resetIfEarlier(20000);
						}
					}
					else
					{
						if (disarmed)
							disarmSuccessful = true;
						else
							timer.resetIfEarlier(120000); // check again in 2 min
					}
				}
			};

			// Stays null when disarmed and the stop already succeeded, so the run ends with no
			// directory call.
			GuardedOperation g = null;

			if (isTrace())
				log.info(getContainer().getUniqueName() + ": " + tr.getName()
					+ ": run(): DISARMED = " + disarmed + ", disarmSuccessful = " + disarmSuccessful);

			if (!disarmed)
			{
				// start listening
				g = new GuardedOperation(getDirectory(), getUserContext())
				{
					// Re-reads the config so current filters are sent; a missing filter set
					// becomes an empty Attributes instead of null.
					public Object run()
					{
						if (isDebug())
							log.info(getContainer().getUniqueName() + ": " + tr.getName()
								+ ", starting email tail, id = " + id);

						EmailTriggerConfig tc = (EmailTriggerConfig)tr.getTriggerConfig();
						Attributes attrs = tc.getFilters();
						if (attrs == null)
							attrs = new Attributes();

						log.debug(getContainer().getUniqueName() + ": " + tr.getName()
							+ ", caling startTail with: " + attrs.toString());

						// startTail gets the GUID, trigger name and filters; its result arrives
						// later in the listener, which schedules the next check.
						getDirectory().execute(dn, l, "startTail", new Object[] { id, tr.getName(), attrs });
						return (null);
					}
				};
			}
			else
			if (!disarmSuccessful)
			{
				// stop listening (and try again in a while)
				g = new GuardedOperation(getDirectory(), getUserContext())
				{
					public Object run()
					{
						if (isDebug())
							log.debug(getContainer().getUniqueName() + ": " + tr.getName()
								+ ", stopping email tail, id = " + id);

						// stopTail needs only the GUID the tail was started with.
						getDirectory().execute(dn, l, "stopTail", new Object[] { id });
						return (null);
					}
				};
			}

			if (g != null)
				g.execute();
		}
		catch (Throwable ex)
		{
			log.error(getContainer().getUniqueName() + ": " + tr.getName() + ": " + "Unexpected error in email trigger", ex);
		}
	}

	/**
	 * Calls the base disarm, stops event delivery and clears disarmSuccessful, so the run about a
	 * second later sends stopTail.
	 */
	public synchronized void disarm()
	{
		super.disarm();
		if (isDebug())
			log.info(getContainer().getUniqueName() + ": " + tr.getName() + ": " + "DISARMED");
		wm.removeEventListener(this);
		disarmed = true;
		disarmSuccessful = false;
		timer.resetIfEarlier(1000);
	}

	public void handleEvent(SitEvent event)
	{
		// The event's task log holds the message as JSON, decoded under the name trigger into a
		// map; a decoding WorkflowException is logged and the event dropped.
		if (event.getCls().equals("EMAIL") && id.equals(event.getWorkflowName()))
		{
			String l = event.getTaskLog();
			try
			{
				CAnyMap m = (CAnyMap)wm.getVarEngine().convertJSONObject(w.getVc(), "trigger", l,
					w.getWorkflowContainerVariableSet());
				fire(m);
			}
			catch (com.dallara.situate.wf.WorkflowException ex)
			{
				log.error(getContainer().getUniqueName() + ": " + tr.getName()
					+ ": enexpected error decoding event", ex);
			}
		}
	}

	/**
	 * Working state for one attachment rule during one fire: the rule, its refiner, its compiled
	 * pattern, and the URIs and display names of matched attachments, kept in parallel lists at
	 * the same index.
	 */
	class Sessn
	{
		EmailTriggerConfig.Attachment att;
		Workflow.RefinerRef rr;
		ArrayList<String> uri = new ArrayList<String>();
		ArrayList<String> displayNames = new ArrayList<String>();
		XonaPattern p;
	}

	/**
	 * Builds one Sessn per attachment rule, optionally collects attachments from the message's
	 * pieces, calls each rule's refiner with its matched URIs into the shared map a, stores the
	 * attachment list in the message map, puts the message map into a under the configured
	 * variable, and fires the container. A refiner failure is logged and the remaining rules still
	 * run.
	 */
	public void fire(CAnyMap at)
	{
		if (isDebug())
			log.info(getContainer().getUniqueName() + ": " + tr.getName() + ": fire()");

		if (isTrace())
			try
			{
				log.info(getContainer().getUniqueName() + ": " + tr.getName()
					+ ": attributes at fire are: " + JSONUtils.convertToJSON(2, null, at));
			}
			catch (NoJSONMappingException ex)
			{
			}

		EmailTriggerConfig tc = (EmailTriggerConfig)tr.getTriggerConfig();

		ArrayList<Sessn> sessns = new ArrayList<Sessn>();

		for (EmailTriggerConfig.Attachment att : tc.getAttachments())
		{
			int flags = 0;
			String x = att.getMatches();
			// A pattern ending in /i is compiled with flag 1; the text, suffix included, is passed
			// to compile unchanged.
			if (x.endsWith("/i"))
			{
				flags = 1;
			}
			XonaPattern p = XonaPattern.compile(x, flags);

			Sessn sn = new Sessn();
			sn.att = att;
			sn.p = p;
			sn.rr = att.getRefinerRef();

			sessns.add(sn);
		}

		CAnyMap a = new CAnyMap();
		VariableSet vs = null;

		CAnyArray attachments = new CAnyArray();

		// When the option is not set, attachments stays empty and every uri list is empty, yet
		// each refiner is still called.
		if ((w.getWorkflow().getOptions() & 2) != 0)
		{
			// Only collect the attachments if the workflow option is set
			findAttachments(attachments, sessns, at);
		}

		if (isDebug())
			log.debug(getContainer().getUniqueName() + ": " + tr.getName() + ": will now refine all attachments");
		for (Sessn sn : sessns)
		{
			RefinerEngine re = wm.getRefinerEngine();

			// No separator is added: a trigger named inbox gives triggerinbox.
			String debuggerObjectName = "trigger" + tr.getName();

			try
			{
				log.debug(getContainer().getUniqueName() + ": " + tr.getName() + ": will refine "
					+ sn.att.getRefinerRef().getRefinerClassname() + ", with inputs: " + sn.uri);
				// Each refiner receives only the URIs and names matched to its own rule, in the
				// order they were found.
				re.refine(wm, a, w.getWorkflowContainerVariableSet(), w.getVc(), sn.rr,
					w.getWorkflow().getOptions(), debuggerObjectName, sn.uri, sn.displayNames);
			}
			catch (com.dallara.situate.wf.WorkflowException ex)
			{
				log.error(getContainer().getUniqueName() + ": " + tr.getName()
					+ ": refiner failed while processing attachment", ex);
			}
		}

		// Set even when collection was skipped, so the message map always carries an attachments
		// array, possibly empty.
		at.setAttribute("attachments", attachments);

		// The message map reaches the workflow only when a non-empty variable name is configured.
		if ((tc.getVariable() != null) && !tc.getVariable().isEmpty() && (at != null))
			a.setAttribute(tc.getVariable(), at);

		InstanceStartupInfo isi = InstanceStartupInfo.makeEmailInfo();

		// Starts the instance with caller name <Email>, the map a as inputs and no variable set.
		w.fireTrigger(this, "<Email>", a, vs, null, isi);
	}

	/**
	 * Walks the MIME tree depth first: each piece is searched for nested pieces before it is
	 * examined, so nested attachments are added before their enclosing part, even when that part
	 * is later skipped. A part's name comes from the first present of
	 * Content-Disposition_filename*, Content-Disposition_filename and Content-Type_name.
	 */
	public void findAttachments(CAnyArray attachments, ArrayList<Sessn> sessns, CAnyMap at)
	{
		log.error(getContainer().getUniqueName() + ": ERROR: finding attachments");

		// A map with no pieces ends the recursion.
		Any ax = at.getAttribute("pieces");
		if ((ax == null) || ax.isUndefined())
			return;
		// A TypeException stops processing of the remaining pieces at this level; entries already
		// recorded are kept.
		try
		{
			AnyArray aa = ax.getArray();
			if (aa != null)
			{
				for (int i = 0; i < aa.size(); i++)
				{
					ax = aa.get(i);
					AnyMap am = ax.getMap();
					findAttachments(attachments, sessns, (CAnyMap)am);

					String name = null;
					ax = am.getAttribute("Content-Disposition_filename*");
					if ((ax != null) && !ax.isUndefined())
						name = ax.getString();
					if (name == null)
					{
						ax = am.getAttribute("Content-Disposition_filename");
						if ((ax != null) && !ax.isUndefined())
							name = ax.getString();
					}
					if (name == null)
					{
						ax = am.getAttribute("Content-Type_name");
						if ((ax != null) && !ax.isUndefined())
							name = ax.getString();
					}
					if (name == null)
						log.error(getContainer().getUniqueName() + ": ERROR: The attachment name could not be found in the MIME header");

					String uri = null;
					ax = am.getAttribute("URI");
					if ((ax != null) && !ax.isUndefined())
						uri = ax.getString();

					String dp = null;
					ax = am.getAttribute("Content-Disposition");
					if ((ax != null) && !ax.isUndefined())
						dp = ax.getString();

					if (dp == null)
					{
						log.error(getContainer().getUniqueName() + ": " + tr.getName()
							+ ": No Content-Disposition in MIME header, skipping section");
						continue;
					}

					// Exact, case-sensitive comparison; parts with any other disposition are
					// neither matched nor listed.
					if (dp.equals("attachment") || dp.equals("inline"))
					{
						if (name == null)
							log.error(getContainer().getUniqueName() + ": ERROR: The attachment name could not be found in the MIME header");
						if (isDebug())
							log.info(getContainer().getUniqueName() + ": " + tr.getName()
								+ ": Processing attachment: name = " + name + ", URI = " + uri);

						// An attachment matching several rules is added to each of them.
						for (Sessn sn : sessns)
						{
							if (sn.p.matches(name))
							{
								if (isDebug())
									log.debug(getContainer().getUniqueName() + ": " + tr.getName()
										+ ": uri added due to matched regex");
								sn.uri.add(uri);
								sn.displayNames.add(name);
							}
						}

						// Every attachment or inline part is listed, matched or not; its URI and
						// name may each be null.
						CAnyMap m = new CAnyMap();
						m.setAttribute("URI", uri);
						m.setAttribute("name", name);
						attachments.add(m);
					}
				}
			}
		}
		catch (TypeException ex)
		{
			log.error(getContainer().getUniqueName() + ": " + tr.getName()
				+ ": illogical SitEvent received in fire()", ex);
		}
	}

	public TriggerType type()
	{
		return (TriggerType.EMAIL);
	}

	/**
	 * Records only the trigger name; caller, time, user, startup info and variables are not used.
	 */
	public TriggerStatus createTriggerStatus(Principal caller, Date lastRun, String user,
		InstanceStartupInfo isi,
		AnyMap paramVars)
	{
		EmailTriggerStatus s = new EmailTriggerStatus(tr.getTriggerName(), TaskStatus.INITIAL);
		return (s);
	}
}
