/*
 * Runs one configured command, or an embedded script, on every asset of an expanded host list by
 * calling agents through the workflow directory, and reports one combined status for the workflow
 * task. run fetches the embedded script if one is configured, then run2 expands command,
 * environment, user and assets, builds index-aligned TrackingData and HostStatus lists, and calls
 * startMoreTasks, which launches targets up to the configured concurrency. Each start passes
 * through startTask (script copy) and startTask2, which picks the lengthy-operation protocol or
 * the polling protocol; replies arrive in lenghyUpdate or pollStatus, which change the per-target
 * flags and tasksRunning and loop back to startMoreTasks. evaluateState publishes the final status
 * once all targets are finished and nothing runs, while static per-asset queues guarded by
 * GLOBAL_LOCK throttle lengthy starts across all instances.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.AssetData;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.BusyException;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FileIo;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.LoginException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.SitOutputStream;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.TimeoutException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.dommgr.scripts.ScriptEntry;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.task.TaskData;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.LengthyOperationListener;
import com.dallara.wf.LengthyOperationMonitor;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.ArgBuilderConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.task.result.RemoteExecTaskResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class RemoteExec implements WorkflowTask, LengthyOperationListener
{
	/**
	 * Collects the exit status of each finished target by asset id; run2 defines it as a variable
	 * named after the task, and evaluateState defines it again as lastExitCode when the task ends.
	 */
	private final RemoteExecTaskResult taskResults = new
		RemoteExecTaskResult();
	/**
	 * Taken from the task reference in set(), which also forces its retries to 0, so the retry
	 * test in startMoreTasks never lets a failed target start again.
	 */
	private RemoteExecConfig config;
	private Workflow.TaskRef tr;
	private ExecutionModel em;
	private TaskStatusPublisher publisher;

	/**
	 * Set by cancel(); evaluateState then reports CANCELED even when targets failed, and copyMasq
	 * stops reading the script.
	 */
	private boolean canceled = false;
	/**
	 * Number of targets marked running, including starts still waiting in an asset queue;
	 * startMoreTasks raises it before a start is queued and each path that clears a running flag
	 * lowers it, so evaluateState can end the task only once it is back to 0.
	 */
	private volatile int tasksRunning = 0;

	// one entry per target asset, index-aligned with the host status list of masterStatus
	private final ArrayList<TrackingData> trackingData = new
		ArrayList<TrackingData>();

	/**
	 * Created in run2; its host status list has one entry per target in the same order as
	 * trackingData, so an index into one addresses the other.
	 */
	private RemoteExecTaskStatus masterStatus;

	// if set, this script overrides the command
	private ScriptEntry script = null;

	// used to uniquely mark the embedded script so it doesn't collide
	// with any similarly named files.
	private static long nextUniqueIndex = 1;
	/**
	 * -1 means no index has been drawn yet; getUniqueId fills it on first use.
	 */
	private long uniqueIndex = -1;

	/**
	 * Class-wide, so the registration below happens for the first constructed instance only.
	 */
	private static boolean registered = false;
	private static final Log log = LogFactory.getLog(RemoteExec.class);

	public RemoteExec()
	{
		// register FileIo once for the directory transport
		if (!registered)
		{
			registered = true;
			// Registers FileIo with the factory under id 2996; copyMasq casts the readBytes
			// results of the directory to FileIo.
			SituateFactory.getInstance().registerClass(2996, FileIo.class);
		}
	}

	/**
	 *	Remote Exec tasks simply cannot be restarted
	 */
	public boolean restart( ExecutionModel em, int behavior )
	{
		// not supported
		return false;
	}

	/**
	 * Mutable per-target state, changed under the owning RemoteExec's lock. startMoreTasks starts
	 * a target only while running and succeeded are false, and evaluateState counts a target as
	 * finished once succeeded or failed is set.
	 */
	public static class TrackingData
	{
		public boolean running = false;
		public boolean failed = false;
		public boolean succeeded = false;
		// number of failed status polls
		public int waitFailures = 0;
		/**
		 * Time in millis of the first cancel request for this target; 0 means none, and
		 * evaluateState measures both the hard-cancel delay and the give-up timeout from it.
		 */
		public long canceledAt = 0;
		/**
		 * Number of BusyException replies seen by startTaskPolling; it is never reset, so a target
		 * gets at most five busy retries in all.
		 */
		public int busyFailures = 0;
		/**
		 * Monitor of a lengthy start, created in startTaskLengthyOp2; the busy path and the FAILED
		 * update take it and null the field, so those two call executeFailed at most once per
		 * monitor.
		 */
		public LengthyOperationMonitor lom = null;
	}

	// turned on with the first lengthy start; running tasks are then kept in the tasks list
	private static boolean trackTasks = false;
	/**
	 * Monitor for the static throttle state: the asset entries and their queues, tasks, first,
	 * trackTasks and the debug report flag are changed inside blocks on it.
	 */
	private static final Boolean GLOBAL_LOCK = false;

	/**
	 * True until the first startTaskLengthyOp call in the process, which then reads the
	 * disable_rexec_throttle property and turns on trackTasks.
	 */
	static boolean first = true;

	/**
	 * Static registry of throttle entries keyed by asset id, shared by all RemoteExec instances;
	 * the callers in this class use the map while holding GLOBAL_LOCK.
	 */
	public static class AssetTracker
	{
		static final HashMap<String,AssetTrackerEntry> entries = new HashMap<String,AssetTrackerEntry>();
		/**
		 * Directory used by update to read agent attributes; only the first non-null value passed
		 * to setDirectory is kept.
		 */
		static Directory dir; 

		public static void setDirectory(Directory directory)
		{
			if(dir==null)
				dir = directory;
		}

		/**
		 * Returns the entry for an asset, creating it on first use; a new entry has nextUpdate 0,
		 * so its limit is read from the agent before any caller compares opCount with it.
		 */
		public static AssetTrackerEntry getOrCreate(String id)
		{
			AssetTrackerEntry t = entries.get(id);
			if(t==null) 
			{
				t = new AssetTrackerEntry(id);
				entries.put(id,t);
			}
			long now = System.currentTimeMillis();
			if(t.nextUpdate==0 || now > t.nextUpdate)
				update(now,t);

			return t;
		}

		// throws out the queued starts of a canceled job
		public static int clearAll(Object obj)
		{
			// Returns how many queued starts owned by obj were removed across all assets; cancel
			// subtracts this from tasksRunning because those starts were already counted as
			// running.
			int total = 0;
			for(Map.Entry<String,AssetTrackerEntry> n : entries.entrySet())
				total += n.getValue().clearAll(obj);
			return total;
		}

		/**
		 * Logs each asset's in-flight count, limit, total starts and queue size; with throttling
		 * disabled the map is not walked.
		 */
		public static void report()
		{
			log.info("=== OP QUEUES");
			if(!disableThrottle)
				for(String n : entries.keySet())
				{
					AssetTrackerEntry t = entries.get(n);
					log.info("=    " + n
						+ ": opCount = " + t.opCount
						+ ", max = " + t.maxLengthyStart
						+ ", totalExec = " + t.total
						+ ", empty: " + t.ops.isEmpty()
						+ ", queueSize: " + t.queueSize
						);
				}
			else
				log.info("=    Throttle Disabled");
		}

		/**
		 * Refreshes an entry's start limit from the agent's workerThreads attribute. Example: a
		 * value of 8 gives maxLengthyStart 8 and a refresh 10 s later, a missing attribute gives 4
		 * for 10 s, and a directory error gives 1 with a retry after 2 s.
		 */
		public static void update(long time, AssetTrackerEntry e)
		{
			// Directory name of the agent attributes of the host whose id is the entry's id.
			String name = "//host:id=\"" + e.id + "\"/agentattributes:name=x";
			try
			{
				Attributes attributes = dir.getAttributes(DirName.createFromString(name));
				Any workerThreads = attributes.getAttribute("workerThreads");
				if(workerThreads==null)
				{
					e.maxLengthyStart = 4;
					e.nextUpdate = 10000 + time;
				}
				else
				{
					e.maxLengthyStart = workerThreads.getInt32();
					e.nextUpdate = 10 * 1000 + time;
				}
			}
			catch(DirectoryException ex)
			{
				// not logged; the value shows up in the tracker report
				e.maxLengthyStart=1;
				e.nextUpdate = time+(1000*2); // 2 seconds
			}
		}

	}

	/**
	 * Throttle state of one asset: maxLengthyStart is the agent's limit, opCount the lengthy
	 * starts in flight, total the starts made so far, and queueSize follows the size of ops.
	 */
	public static class AssetTrackerEntry
	{
		public AssetTrackerEntry(String id)
		{
			this.id = id;
			nextUpdate = 0;
		}
		public int maxLengthyStart = 0;
		public int opCount = 0;
		public long total = 0;
		public long queueSize = 0;
		/**
		 * 0 forces the next getOrCreate to refresh the limit; otherwise it holds the time in
		 * millis after which the limit is read again.
		 */
		private long nextUpdate = 0;
		private String id;
		/**
		 * Starts waiting for a free slot; new ones go to the back, and a start the agent rejected
		 * as busy goes back to the front.
		 */
		private final LinkedList<Pair> ops = new LinkedList<Pair>();
		/**
		 * Removes every queued start whose owner is the same object as e (identity, not equals),
		 * lowers queueSize once per removal and returns the count.
		 */
		public int clearAll(Object e)
		{
			int n = 0;
			for(Iterator<Pair> iterator = ops.iterator(); iterator.hasNext();) 
			{
				Pair pair = iterator.next();
				if(pair.e==e)
				{
					iterator.remove();
					queueSize--;
					n++;
				}
			}
			return n;
		}
	}

	/**
	 * One queued lengthy start: the target's tracking data and host status, and the instance whose
	 * startTaskLengthyOp2 runs it once a slot frees.
	 */
	static class Pair
	{
		TrackingData t;
		RemoteExecTaskStatus.HostStatus hs;
		RemoteExec e;
	}

	/**
	 * Instances with lengthy starts, kept only once trackTasks is on; startTaskLengthyOp adds an
	 * instance once and evaluateState removes it when the task ends.
	 */
	static ArrayList<RemoteExec> tasks = new ArrayList<RemoteExec>();

	/**
	 * Decides whether the whole task has ended. A target counts as unfinished unless it succeeded,
	 * failed, or is running with a cancel pending; a pending cancel is failed after cancelTimeout,
	 * escalated to a hard cancel after the configured delay, and otherwise re-checked 2.5 s later.
	 * Once every target is finished and tasksRunning is 0, it sets FAILED, CANCELED or COMPLETE,
	 * publishes a snapshot and sets finalStateDelivered so later calls return at once.
	 */
	private synchronized void evaluateState()
	{
		// guard against extra calls once the final state went out
		if (finalStateDelivered)
			return;

		long tm = System.currentTimeMillis();
		boolean oneFailed = false;
		boolean complete = true;
		boolean needrepeat = false;
		for (int i = 0; i < trackingData.size(); i++)
		{
			TrackingData t = trackingData.get(i);
			RemoteExecTaskStatus.HostStatus hs = masterStatus.getHostStatus(i);

			// oneFailed sees the flag as it was before this pass, so a target timed out below is
			// not counted; a timeout needs a recorded cancel, and cancel() sets canceled first, so
			// the result is CANCELED anyway.
			if (t.failed == true)
				oneFailed = true;

			if (t.running && t.canceledAt != 0)
			{
				// Example: with the default cancelTimeout of 90000, a target whose first cancel
				// was 91 s ago is given up, marked failed and no longer counted in tasksRunning.
				if (tm - t.canceledAt > cancelTimeout)
				{
					if (log.isDebugEnabled())
						log.debug(em.getWorkflowInstance().getUniqueName() + ": task on "
							+ hs.getAssetData().getId() + " did not cancel");

					t.failed = true;
					t.running = false;
					tasksRunning--;
					TaskData d = hs.getTaskData();
					d.setCannotStart("Task did not cancel after sufficient time");
				}
				else
				{
					// Initial behavior 0 sends a soft cancel first; for example with a cancel
					// delay of 30, every pass more than 30000 ms after the first cancel calls
					// cancelTask with 1, a hard cancel, until the task stops or the timeout is
					// reached.
					if (config.getInitialCancelBehavior() == 0 && config.getCancelDelay() > 0)
					{
						// config cancel delay is in seconds, convert to millis
						// once it has been exceeded, cancel hard
						if (tm - t.canceledAt > config.getCancelDelay() * 1000)
						{
							if (log.isDebugEnabled())
								log.debug(em.getWorkflowInstance().getUniqueName() + ": task on "
										+ hs.getAssetData().getId() + " will cancel hard");
							cancelTask(t, hs, 1);
						}
					}

					// Keeps the re-check timer going so the pending cancel is looked at again.
					needrepeat = true;
				}
			}
			else if (t.succeeded || t.failed)
			{
				// already finished
			}
			else
			{
				complete = false;
			}
		}

		if (log.isDebugEnabled())
			log.debug(em.getWorkflowInstance().getUniqueName() + ": evaluateState: complete = " + complete
				+ ", tasksRunning = " + tasksRunning + ", canceled = " + canceled);

		// Targets with a pending cancel leave complete true but still count in tasksRunning, so
		// the task cannot end while any of them runs.
		if (complete && tasksRunning == 0)
		{
			if(trackTasks)
				synchronized(GLOBAL_LOCK)
				{
					tasks.remove(this);
				}

			// Example: two targets succeeded and one failed without a cancel gives FAILED; after a
			// cancel the result is CANCELED whatever the exit codes were.
			if (oneFailed && !canceled)
			{
				masterStatus.setStatus(TaskStatus.FAILED);
			}
			else if (canceled)
			{
				masterStatus.setStatus(TaskStatus.CANCELED);
			}
			else
			{
				masterStatus.setStatus(TaskStatus.COMPLETE);
			}

			try
			{
				// The per-asset exit statuses are also published under the fixed name
				// lastExitCode; a read-only variable set only logs the error.
				em.getLegacyVariableSet().defineVariable("lastExitCode", taskResults);
			}
			catch (ReadOnlyVariableSetException ex)
			{
				log.error(ex.getMessage());
			}

			if (log.isDebugEnabled())
				log.debug(em.getWorkflowInstance().getUniqueName() + ": reporting final state: " + masterStatus);

			try
			{
				// A clone is sent so later changes to masterStatus do not alter the published
				// status.
				publisher.update((TaskStatus) masterStatus.clone());
			}
			catch (CloneNotSupportedException e)
			{
				// will never get here
			}

			// From here evaluateState and startMoreTasks return at once, pollStatus stops polling
			// and the lengthy reply listener no longer calls startMoreTasks.
			finalStateDelivered = true;

			if (!needrepeat)
			{
				if (log.isDebugEnabled() && em != null && em.getWorkflowInstance() != null)
				{
					log.debug(em.getWorkflowInstance().getUniqueName() + " reporting final stats and clearing em");
				}
			}
		}

		// finalTimerSet keeps a single re-check pending; the timer clears it under the instance
		// lock before evaluating again.
		if (needrepeat && !finalTimerSet)
		{
			finalTimerSet = true;

			em.setTimer(new Runnable()
			{
				public void run()
				{
					synchronized (RemoteExec.this)
					{
						finalTimerSet = false;
						evaluateState();
					}
				}
			}, 2500);
		}
	}
	/**
	 * Set once the final status is published and never cleared.
	 */
	private boolean finalStateDelivered = false;
	/**
	 * True while a 2.5 s re-check of evaluateState is scheduled.
	 */
	private boolean finalTimerSet = false;

	public void notifyEvent( String guid )
	{
		// Ignore.  Don't have anything to do here.
	}

	/**
	 * Publishes RUNNING and then runs run2, first fetching the embedded script through a getScript
	 * directory call when the command type is embedded.
	 */
	public void run()
	{
		if (log.isDebugEnabled())
			log.debug(em.getWorkflowInstance().getUniqueName() + ": remote exec task " + tr.getTaskName()
				+ " is now running");

		publisher.update(new TaskStatus(TaskStatus.RUNNING));

		if (config.getCommandType() == RemoteExecConfig.CMD_EMBEDDED)
		{
			em.queueWork(new Runnable()
			{
				public void run()
				{
					try
					{
						// The script entry is addressed by the configured script id.
						final DirName dn = DirName.createFromString("/script:id=\""
							+ config.getScriptEntryId() + "\"");

						FutureResultListener scriptListener = new FutureResultListener()
						{
							public void onComplete( FutureResult fr )
							{
								// remember, this is executing off of the directory engine
								// DO NOT DO ANY BLOCKING OPERATIONS HERE.  This will cause DEADLOCKS
								if (fr.isError())
								{
									log.error("Unable to locate embeded script", fr.getException());

									// The lookup failed, so the task fails before any target
									// exists and nothing is started.
									em.queueWork(new Runnable()
									{
										public void run()
										{
											TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
											ts.setDescription("noEmbeddedScript", null);
											ts.setException(fr.getException());
											publisher.update(ts);
										}
									});
								}
								else
								{
									// Stored before run2 is queued, so run2 builds the script path
									// and startTask copies the script to each target.
									script = (ScriptEntry) fr.getResult();
									em.queueWork(new Runnable()
									{
										public void run()
										{
											run2();
										}
									});
								}
							}
						};

						// The result of the call is delivered to scriptListener, not returned
						// here.
						new GuardedOperation(em.getWorkflowInstance().getDirectory(), p)
						{
							public Object run() throws Exception
							{
								return em.getWorkflowInstance().getDirectory()
									.execute(dn, scriptListener, "getScript", new Object[]
								{

								});
							}
						}.execute();
					}
					catch (Throwable ex)
					{
						// A failure to send the request is reported the same way as a failed
						// lookup.
						log.error("Unable to locate embeded script", ex);
						TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
						ts.setDescription("noEmbeddedScript", null);
						ts.setException(ex);
						publisher.update(ts);
					}
				}
			});
		}
		else
		{
			run2();
		}
	}

	/**
	 * Prepares the targets on a work thread or the caller's thread: resolves days to keep, the
	 * run-as user, the command and the environment string, logs the user in, expands the asset
	 * list, and then builds one TaskData, HostStatus and TrackingData per asset before handing off
	 * to startMoreTasks. An expansion or login failure publishes FAILED with a description key and
	 * returns without starting any target.
	 */
	private void run2()
	{
		if (log.isDebugEnabled())
			log.debug(em.getWorkflowInstance().getUniqueName() + ": remote exec task " + tr.getTaskName()
				+ " moving to run2");

		boolean windt = false;
		boolean legacyUser = false;

		// Integer.MAX_VALUE marks the setting as unset, in which case the workflow's days to keep
		// is used.
		if (config.getDaysToKeep() == Integer.MAX_VALUE)
		{
			config.setDaysToKeep(em.getWorkflowInstance().getWorkflow().getDaysToKeep());
		}

		// The user field decodes as follows: "*" runs as the effective user; "+" alone runs as the
		// effective user with windt set; "+name" runs as name with windt set; any other value runs
		// as that name after expansion. config.getUser() keeps its "+" prefix, which startTask2
		// checks again.
		String user = config.getUser();
		if (user.equals("+"))
		{
			windt = true;
		}
		else if (!user.equals("*"))
		{
			if (user.startsWith("+"))
			{
				user = user.substring(1);
				windt = true;
			}
			legacyUser = true;
		}
		// else the effective user of the instance is used

		String varName = tr.getTaskName();
		taskResults.setTaskName(varName);

		try
		{
			// The results object is also reachable under the task's own name; a read-only variable
			// set leaves it undefined.
			em.getLegacyVariableSet().defineVariable(varName, taskResults);
		}
		catch (ReadOnlyVariableSetException e)
		{
			// ignore; a read only variable set is left as it is
		}

		// Example: a cancel delay of 30 gives cancelTimeout 90000 + 30000 = 120000 ms, so a hard
		// cancel still has 90 s before evaluateState gives up.
		if (config.getInitialCancelBehavior() == 0 && config.getCancelDelay() > 0)
		{
			// 90 seconds + cancel delay time
			cancelTimeout = (90 * 1000) + (config.getCancelDelay() * 1000);

			if (log.isDebugEnabled())
				log.debug(em.getWorkflowInstance().getUniqueName() + ": remote exec task " + tr.getTaskName()
					+ " set cancel timeout to: " + cancelTimeout);
		}

		String cmd;
		String embArgs = null;

		try
		{
			// Example for the embedded path built below: script id 7, unique index 3, flavor guid
			// g and name run.sh give "___7-3/g/run.sh"; startTask's setupScript call sends the
			// same "7-3".
			if (script == null)
				cmd = expandCommand(config.getCommand());
			else
			{
				ScriptEntry.ScriptFlavorEntry fe = script.getFlavorEntry(ScriptEntry.DEFAULT_FLAVOR_NAME);
				cmd = "___" + script.getId() + "-" + getUniqueId() + "/" + fe.getScriptGuid() + "/" + script.getName();

				// if running an embedded script, include any embedded args
				embArgs = expandCommand(config.getEmbArgs());
			}
		}
		catch (DirectoryException e)
		{
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("unableToExpandCommand", null);
			ts.setException(e);
			publisher.update(ts);
			return;
		}

		String env;
		try
		{
			// Environment entries are joined with the ESC character; each later addition puts one
			// ESC before itself when env is not empty.
			env = em.expandString(tr.getName(), "environment",
				config.getEnv(), true);

			if (env == null)
				env = "";

			// The resource string is backtick separated: a version token, then pairs of a group
			// name and a ^-separated list of key=value entries. Each value is expanded, and
			// entries are reordered by lookup rank, keeping input order within a rank. Example:
			// "1`cpuset`cpuset.cpus=0-1^cpuset.mems=0" becomes
			// "1`cpuset`cpuset.mems=0^cpuset.cpus=0-1". Each group must be followed by its list,
			// and each entry must contain '='.
			if (config.hasResources() && config.getResources() != null)
			{
				// expand and order the cgroup resource settings
				StringBuilder b = new StringBuilder();
				// Local flag marking the version token; it hides the static field of the same
				// name.
				boolean first = true;
				if (config.getResources() != null)
				{
					StringTokenizer t = new StringTokenizer(config.getResources(), "`");
					while (t.hasMoreTokens())
					{
						if (first)
						{
							String version = t.nextToken();
							first = false;
							b.append(version);
						}
						else
						{
							b.append('`');
							String group = t.nextToken();
							b.append(group);
							b.append('`');
							String vv = t.nextToken();
							StringTokenizer t2 = new StringTokenizer(vv, "^");
							boolean first2 = true;
							// Keyed by rank; a second entry of the same rank is joined to the
							// first with ^.
							TreeMap<Integer, String> map = new TreeMap<Integer, String>();
							while (t2.hasMoreTokens())
							{
								String x = t2.nextToken();
								int i = x.indexOf('=');
								String key = x.substring(0, i);
								String value = x.substring(i + 1);

								int kv = lookup(group, key);
								value = em.expandString(tr.getName(), "resources/" + group + "/" + key,
									value, true);
								String v = map.get(kv);
								if (v == null || v.isEmpty())
									map.put(kv, key + "=" + value);
								else
									map.put(kv, v + "^" + key + "=" + value);
							}
							for (Map.Entry<Integer, String> m : map.entrySet())
							{
								if (!first2)
									b.append("^");
								else
									first2 = false;

								b.append(m.getValue());
							}
						}
					}
				}

				log.info("Expanded resources are: " + b.toString());
				if (env.length() > 0)
					env += "\u001b";
				// The whole expanded resource string reaches the agent as the ___CGROUPS
				// environment entry.
				env += "___CGROUPS=" + b.toString();
			}

			// For a special start task the workflow id and name, and the containing workflow's
			// name when there is one, go into the environment.
			if (config.getSpecialTaskType() == RemoteExecConfig.SPECIAL_TASK_SYSD_START)
			{
				// supply the env var of the local workflow ID
				if (env.length() > 0)
					env += "\u001b";
				env += "_SYSD=" + em.getWorkflowInstance().getWorkflow().getId();

				env += "\u001b";
				env += "_WFNAME=" + em.getWorkflowInstance().getWorkflow().getName();
				env += "\u001b";

				// set the system name
				String id = em.getWorkflowInstance().getWorkflow().getContainedBy();
				if (id != null)
				{
					Workflow wcc = em.getWorkflowInstance().getManager().findApprovedWorkflowById(id);
					env += "_SYSTEMNAME=" + wcc.getName();
				}
			}

			if (legacyUser)
				user = em.expandString(tr.getName(), "username", user, true);
			else
			{
				Principal px = em.getEffectiveUser();
				user = px.getSituateUser().getName();
			}

			// Embedded-script arguments reach the agent as the _EMBARGS entry, not on the command
			// line.
			if (embArgs != null)
			{
				if (env.length() > 0)
					env += "\u001b";

				env += "_EMBARGS=" + embArgs;
			}

			// The two composite interpreter types choose an interpreter per asset further down;
			// any other type is passed as it is.
			if (config.getInterpreterType() != RemoteExecConfig.COMP_CMD_INTERPRETER
				&& config.getInterpreterType() != RemoteExecConfig.COMP_POWERSHELL_INTERPRETER)
			{
				if (env.length() > 0)
					env += "\u001b";

				env += "_INTERPRETER=" + config.getInterpreterType();
			}

			if (log.isDebugEnabled())
				log.debug("cmd: " + cmd + "\tuser: " + user);
		}
		catch (DirectoryException ex)
		{
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("unableToExpandEnvironment", null);
			ts.setException(ex);
			publisher.update(ts);
			return;
		}

		// setup complete.  Now prepare to iterate through target assets
		if (legacyUser)
		{
			try
			{
				// p becomes the principal of every later guarded directory call of this task,
				// including starts, cancels and polls.
				p = em.loginServiceUser(user);
			}
			catch (LoginException ex)
			{
				log.error(em.getWorkflowInstance().getUniqueName() + ": remote exec task " + tr.getTaskName()
					+ " login failure ", ex);

				TaskStatus t = new TaskStatus(TaskStatus.FAILED);
				t.setDescription("login", new Attribute[]
				{
					new Attribute(user)
				});

				t.setException(ex);
				publisher.update(t);
				return;
			}
		}
		else
		{
			p = em.getEffectiveUser();
		}

		// generate list of target assets
		// start with hostlist
		List<String> expandedHosts = new ArrayList<String>();
		List<String> expandedHostsJS = new ArrayList<String>();
		List<RemoteExecTaskStatus.HostStatus> hsList = new ArrayList<RemoteExecTaskStatus.HostStatus>();

		// expand from dynamic vars if needed
		if ((em.getWorkflowOptions() & 2) != 0)
		{
			try
			{
				expandedHosts = em.expandHostList(tr.getName(), "assets",
					config.getHostList());

				// Both names now refer to the same list object, so the contains check in the
				// legacy loop also sees values that loop adds and skips duplicates; without bit 2,
				// expandedHostsJS stays an empty separate list and nothing is skipped.
				expandedHostsJS = expandedHosts;
			}
			catch (DirectoryException ex)
			{
				TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
				ts.setDescription("unableToExpandAssetList", null);
				ts.setException(ex);
				publisher.update(ts);
				return;
			}

			// hsList stays in the same order as expandedHosts; the two are paired by position
			// later.
			for (String asset : expandedHosts)
			{
				// build the corresponding HostStatus objects as well
				RemoteExecTaskStatus.HostStatus hs = new RemoteExecTaskStatus.HostStatus();
				hs.setUnexpandedAsset(asset);
				hsList.add(hs);
			}
		}

		// legacy expansion: only when the list was not expanded above, or when option 1 is set too
		if ((em.getWorkflowOptions() & 2) == 0
			|| (em.getWorkflowOptions() & 1) != 0)
		{
			// each entry goes through the var engine so that lists and variables
			// can be mixed in one entry
			try
			{
				for (String entryx : config.getHostList())
				{
					if (entryx.contains("<?") && entryx.contains("?>"))
					{
						// It would have been expanded at a higher level so no need to do it again
						continue;
					}
					AnnotatedString as = new AnnotatedString();
					as.setString(entryx);
					// The value of the annotated entry, not its raw text, is what gets expanded.
					String entry = as.getValue();
					Object expandedObj = null;
					// One entry can yield several items; a list variable naming three hosts gives
					// three targets.
					List itemList = em.getWorkflowInstance().getManager().getVarEngine()
						.processListVariableLegacy(entry, em.getLegacyVariableSet());

					for (Object item : itemList)
					{
						if (item == null)
						{
							if (log.isDebugEnabled())
							{
								log.debug("An item in the host list entry is null, continuing...");
							}
							continue;
						}
						if (item instanceof String)
						{
							if (log.isDebugEnabled())
							{
								log.debug("Expanded hostlist entry: " + entry + " --> " + expandedObj);
							}
							Object expandedValue = em.getWorkflowInstance().getManager().getVarEngine()
								.expandStringLegacy("newlist", (String) item, true, em.getLegacyVariableSet());

							// An item becomes a target only if it expands to a non-null value not
							// yet in expandedHostsJS.
							if (expandedValue != null && !expandedHostsJS.contains((String) expandedValue))
							{
								expandedHosts.add((String) expandedValue);

								RemoteExecTaskStatus.HostStatus hs;

								hs = new RemoteExecTaskStatus.HostStatus();
								// store the entry as it was before expansion
								hs.setUnexpandedAsset(entry);
								hsList.add(hs);
							}
						}
						else
						{
							if (log.isDebugEnabled())
							{
								log.debug("Expanded hostlist entry: " + entry + " --> " + expandedObj);
							}
							// Non-string items are expanded from their toString text and are
							// otherwise handled as above.
							Object expandedValue = em.getWorkflowInstance().getManager().getVarEngine()
								.expandStringLegacy("newlist", item.toString(), true, em.getLegacyVariableSet());

							if (expandedValue != null && !expandedHostsJS.contains((String) expandedValue))
							{
								expandedHosts.add((String) expandedValue);

								RemoteExecTaskStatus.HostStatus hs;

								hs = new RemoteExecTaskStatus.HostStatus();
								// store the entry as it was before expansion
								hs.setUnexpandedAsset(entry);
								hsList.add(hs);
							}
						}

					}
				}
			}
			catch (DirectoryException ex)
			{
				TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
				ts.setDescription("unableToExpandAssetList", null);
				ts.setException(ex);
				publisher.update(ts);
				return;
			}
		}

		// An expansion that yields no target fails the task before masterStatus exists.
		if (expandedHosts == null || expandedHosts.isEmpty())
		{
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("emptyAssetList", null);
			publisher.update(ts);
			return;
		}

		String name = em.getWorkflowInstance().getName();

		// master status and tracking data are built in the same synchronized block
		synchronized (this)
		{
			// Collects the host statuses in target order for masterStatus.
			ArrayList<RemoteExecTaskStatus.HostStatus> hsa = new ArrayList<RemoteExecTaskStatus.HostStatus>();
			RemoteExecTaskStatus.HostStatus hs;

			masterStatus = new RemoteExecTaskStatus(TaskStatus.RUNNING);

			for (String h : expandedHosts)
			{
				TrackingData t = new TrackingData();
				// Takes the head of hsList, so each host gets the HostStatus built for it in the
				// same position.
				hs = hsList.remove(0);

				// Every target gets its own task id, which cancel and poll requests later use to
				// address the task on the agent.
				String id = SituateFactory.getInstance().makeGUID();
				// The "+" marker is put back in front of the user when windt was set.
				TaskData d = new TaskData(id, name, cmd, env, (windt ? "+" : "") + user,
					"", config.isWaitComplete(), config.isDisableLogfile());

				if (config.getSpecialTaskType() == RemoteExecConfig.SPECIAL_TASK_SYSD_START && config.getPattern() != null)
				{
					d.setPattern(config.getPattern());
					d.setPatternFlags(config.getPatternFlags());
					d.setMinStartTime(config.getMinStartTime());
					d.setTailPath(config.getTailPath());
					d.setWaitTimeout(config.getWaitTimeout());
				}

				hs.setTaskData(d);

				// A failed lookup marks only this target failed; with retries forced to 0 it is
				// never started, and its TaskData carries the reason.
				try
				{
					hs.setAssetData(em.lookupAsset(h));
				}
				catch (DirectoryException ex)
				{
					// unknown asset: record a placeholder and fail this target only
					hs.setAssetData(new AssetData(h, "<no such asset>", 0, 0, "", ""));
					log.error(em.getWorkflowInstance().getUniqueName() + ": Unable to lookup asset: " + h
						+ " in RemoteExec task", ex);
					d.setCannotStart("Unable to lookup asset");
					t.failed = true;
				}

				// now do per asset stuff based on interpreter type
				if (config.getInterpreterType() == RemoteExecConfig.COMP_CMD_INTERPRETER
					|| config.getInterpreterType() == RemoteExecConfig.COMP_POWERSHELL_INTERPRETER)
				{
					// For the composite interpreters the command must hold two ESC-separated
					// commands; an OS semantics value of 2 for the asset selects the second, any
					// other value the first.
					StringTokenizer tokens = new StringTokenizer(config.getCommand(), "\u001b");
					// first token is the non-windows command, second the windows one
					String lcmd = tokens.nextToken();
					String wcmd = tokens.nextToken();
					boolean win = em.getOSSSemantics(hs.getAssetData()) == 2;
					String cm;

					try
					{
						cm = expandCommand(win ? wcmd : lcmd);

						// An empty command for any one asset fails the whole task and stops the
						// setup loop.
						if (cm == null || cm.isEmpty())
						{
							TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
							ts.setDescription("emptyCommand", null);
							publisher.update(ts);
							return;
						}
					}
					catch (DirectoryException e)
					{
						TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
						ts.setDescription("unableToExpandCommand", null);
						ts.setException(e);
						publisher.update(ts);
						return;
					}

					String e = env;
					if (e.length() > 0)
						e += "\u001b";

					// Example: a Windows target with the composite cmd type gets _INTERPRETER set
					// to the cmd interpreter, while a non-Windows target always gets bash.
					if (!win)
						e += "_INTERPRETER=" + RemoteExecConfig.BASH_INTERPRETER;
					else
						if (config.getInterpreterType() == RemoteExecConfig.COMP_CMD_INTERPRETER)
						e += "_INTERPRETER=" + RemoteExecConfig.CMD_INTERPRETER;
					else
						e += "_INTERPRETER=" + RemoteExecConfig.POWERSHELL_INTERPRETER;

					d.setCommand(cm);
					d.setEnv(e);

					log.debug(em.getWorkflowInstance().getUniqueName()
						+ ": starting, command = " + cm + ", env = " + e);
				}

				// Both lists grow together so trackingData and the host status list share indices.
				trackingData.add(t);
				hsa.add(hs);
			}

			masterStatus.setHostStatus(hsa);

			try
			{
				// The first snapshot lists every target before any start is sent.
				publisher.update((TaskStatus) masterStatus.clone());
			}
			catch (CloneNotSupportedException e)
			{
				// never happens
			}
		}

		// Called after the lock is released, since startMoreTasks takes it itself in short blocks.
		startMoreTasks();
	}

	/**
	 * Sort rank of a resource key: cpuset.mems in the cpuset group gets 1 and every other key 2,
	 * so that key is written first.
	 */
	int lookup( String group, String key )
	{
		if ("cpuset".equals(group)
			&& "cpuset.mems".equals(key))
		{
			return 1;
		}
		return 2;
	}

	/**
	 * Marks the task canceled, drops this task's starts still waiting in the asset queues, and
	 * asks each running target to cancel. Dropped starts were already counted in tasksRunning, so
	 * they are marked failed and subtracted.
	 */
	public void cancel()
	{
		if (log.isDebugEnabled())
			log.debug(em.getWorkflowInstance().getUniqueName() + ": remote exec task " + tr.getTaskName()
					+ " has been canceled");

		synchronized (this)
		{
			canceled = true;
		}

		int n = 0;
		// Filled with the same owner test that clearAll uses, so its size equals n.
		List<TrackingData> dropped = new ArrayList<TrackingData>();

		if(!disableThrottle)
			synchronized(GLOBAL_LOCK)
			{
				// remove all our queued tasks.
				for (AssetTrackerEntry at : AssetTracker.entries.values())
					for (Pair px : at.ops)
						if (px.e == this)
							dropped.add(px.t);
				n = AssetTracker.clearAll( this );
			}

		// account for the queued starts that were just dropped
		synchronized (this)
		{
			tasksRunning -= n;
			for (TrackingData d : dropped)
			{
				d.running = false;
				d.failed = true;
			}

			for (int i = 0; i < trackingData.size(); i++)
			{
				TrackingData t = trackingData.get(i);
				RemoteExecTaskStatus.HostStatus hs = masterStatus.getHostStatus(i);

				// cancelTask ignores targets that are not running, including the ones just
				// dropped.
				cancelTask( t, hs, config.getInitialCancelBehavior());
			}
		}

		// no evaluate state.  The updates from the running tasks will return
		// any way so that their states can be managed as well.
	}

	/**
	 * Cancels one running target and does nothing for others. When the task data's exit condition
	 * is 0 the target is failed locally without contacting the agent. Otherwise the first call
	 * records canceledAt and every call sends a cancel with the soft argument from a work thread;
	 * a failed send marks the target failed, and evaluateState is queued after each reply.
	 */
	public synchronized void cancelTask( final TrackingData t,final RemoteExecTaskStatus.HostStatus hs, final int soft)
	{
		// taken once so the timestamps will match
		final long tm = System.currentTimeMillis();
		if (t.running == true)
		{
			// exit condition 0: mark canceled locally without contacting the agent
			if (hs.getTaskData().getExitCondition() == 0)
			{
				if (t.canceledAt == 0)
				{
					t.canceledAt = tm;
					if (soft == 0)
					{
						hs.setSoftCancelTime( tm );
					}
					else
					{
						hs.setHardCancelTime( tm );
					}
				}

				t.running = false;
				t.failed = true;
				tasksRunning--;

				em.queueWork(new Runnable()
				{
					public void run()
					{
						evaluateState();
					}
				});
				return;
			}

			// Keeps the time of the first cancel, from which evaluateState measures the
			// hard-cancel delay and the timeout.
			if (t.canceledAt == 0)
				t.canceledAt = tm;

			em.queueWork(new Runnable()
			{
				public void run()
				{
					try
					{
						// Addresses the task by its id on the target's host.
						DirName dn = DirName.createFromString("//host:id=\"" + hs.getAssetData().getId()
							+ "\"/task:taskId=\"" + hs.getTaskData().getTaskId() + "\"");

						FutureResultListener cancelListener = new FutureResultListener()
						{
							public void onComplete( FutureResult fr )
							{
								if( fr.isError())
								{
									log.error( "Unable to cancel task.  Moving on", fr.getException());
									// if the cancel itself fails, the task will not
									// complete on its own.  Therefore mark it as failed
									synchronized(RemoteExec.this)
									{
										// The running check stops a second decrement when another
										// path already ended the target.
										if (t.running)
										{
											t.running = false;
											t.failed = true;
											tasksRunning--;
										}
									}
								}


								synchronized(RemoteExec.this)
								{
									// Queued whether or not the cancel succeeded; a successful
									// reply does not change the target's flags.
									if(em != null)
										em.queueWork( new Runnable()
										{
											public void run()
											{
												evaluateState();
											}
										});
								}
							}
						};

						if(log.isDebugEnabled())
							log.debug( em.getWorkflowInstance().getUniqueName()
								+ ": will cancel task on "
								+ hs.getAssetData().getId());

						new GuardedOperation( em.getWorkflowInstance().getDirectory(), p )
						{
							public Object run() throws Exception
							{
								synchronized(RemoteExec.this)
								{
									// The soft or hard cancel time is stamped with the same tm as
									// canceledAt.
									if (soft == 0)
									{
										hs.setSoftCancelTime( tm );
									}
									else
									{
										hs.setHardCancelTime( tm );
									}
								}

								em.getWorkflowInstance().getDirectory().execute(
										dn, cancelListener, "cancel", new Object[]
								{
									soft
								});

								return null;
							}
						}.execute();
					}
					catch( Throwable ex )
					{
						synchronized( RemoteExec.this )
						{
							log.error( "Unable to cancel task: " + hs.getTaskData().getTaskId()
								+ ", unexpected error delivering cancel", ex );

							t.running = false;
							t.failed = true;
							tasksRunning--;
						}

						// no cancel result will arrive, so evaluate here
						evaluateState();
					}
				}
			});
		}
	}

	/**
	 * Returns a per-instance number drawn once from a class-wide counter under the class lock: the
	 * first instance to ask gets 1, the next 2, and so on. Repeated calls return the same value,
	 * so the command path built in run2 and the setupScript argument in startTask agree.
	 */
	private long getUniqueId()
	{
		if (uniqueIndex == -1)
		{
			synchronized (getClass())
			{
				uniqueIndex = nextUniqueIndex++;
			}
		}

		return uniqueIndex;
	}

	// note not synchronized as a whole; must not block from here.
	private void startMoreTasks()
	{
		// Starts idle, unfinished targets until tasksRunning reaches the configured concurrency,
		// and calls evaluateState when nothing runs. Example: concurrency 2 with five targets
		// starts targets 0 and 1; each finish calls this again and starts the next idle target.
		// After a cancel it only calls evaluateState.
		synchronized (this)
		{
			// once the final state has been delivered, no further
			// tasks may be started
			if (finalStateDelivered == true)
				return;
		}

		if (log.isDebugEnabled())
		{
			log.debug(em.getWorkflowInstance().getUniqueName() + ": start more called");
		}
		boolean handleCancel = false;

		synchronized (this)
		{
			if (canceled == true)
			{
				handleCancel = true;
			}
		}

		if (handleCancel)
		{
			evaluateState();
			return;
		}

		int totalRunning;

		synchronized (this)
		{
			for (int i = 0; i < trackingData.size(); i++)
			{
				TrackingData t = trackingData.get(i);
				final RemoteExecTaskStatus.HostStatus hs = masterStatus.getHostStatus(i);

				// Targets are walked in order, so earlier ones start first.
				if (t.running == false && tasksRunning < config.getConcurrency())
				{

					// Succeeded targets are skipped; failed ones are skipped too, since set()
					// forces the configured retries to 0 and the retry test below is then false.
					if (!t.succeeded)
					{
						// a failed task is only started again while retries remain
						if (!t.failed || (t.failed && hs.getRetries() < config.getRetries()))
						{
							if (log.isDebugEnabled())
								log.debug(em.getWorkflowInstance().getUniqueName() + ": will start task on "
									+ hs.getAssetData().getId() + " (" + hs.getAssetData().getName() + ") retries = "
									+ hs.getRetries());

							// clear the old failed status before the new attempt
							t.failed = false;

							// The flag and the count are set before the start is queued, so a
							// concurrent call already sees the slot as taken.
							t.running = true;
							// Counts attempts, so it is 1 after the first start.
							hs.setRetries(hs.getRetries() + 1);
							tasksRunning++;

							// The start runs on a work thread so no directory call is made while
							// the instance lock is held.
							em.queueWork(new Runnable()
							{
								public void run()
								{
									startTask(t, hs);
								}
							});
						}
					}
				}
			}

			totalRunning = tasksRunning;
		}

		if (log.isDebugEnabled())
		{
			log.debug(em.getWorkflowInstance().getUniqueName() + ": total running after startMore() "
				+ totalRunning);
		}

		// With nothing running, evaluateState decides whether the task has ended.
		if (totalRunning == 0)
		{
			evaluateState();
		}
	}

	/**
	 * Principal of the run-as user, set in run2 and used for every guarded directory call.
	 */
	private Principal p;
	/**
	 * Millis a pending cancel may take before evaluateState gives up on the target; run2 raises it
	 * when a cancel delay is configured.
	 */
	private long cancelTimeout = 90000;

	private void startTask( final TrackingData t, final RemoteExecTaskStatus.HostStatus hs )
	{
		// Copies the embedded script to the target before starting it; without a script it goes
		// straight to startTask2. A setupScript call returns the script directory on the target,
		// and the server copy is then written there, through copyMasq for assets whose isMasq is
		// true or through directory file streams otherwise. A failed copy marks the target failed
		// and calls startMoreTasks; a good one calls startTask2.
		if (script == null)
		{
			startTask2(t, hs);
			return;
		}

		if (log.isDebugEnabled())
			log.debug(em.getWorkflowInstance().getUniqueName() + ": initiating script copy");

		// copy embedded script to client if needed
		try
		{
			final DirName dn = DirName.createFromString("//host:id=\""
				+ hs.getAssetData().getId() + "\"/task:");

			FutureResultListener scriptListener
				= new FutureResultListener()
				{
					public void onComplete( FutureResult fr )
					{
						if (fr.isError())
						{
							log.error(em.getWorkflowInstance().getUniqueName()
								+ ": Unexpected exception copying script for task",
								fr.getException());

							synchronized (RemoteExec.this)
							{
								t.failed = true;
								t.running = false;
								tasksRunning--;

								TaskData d = new TaskData();
								// A timeout is reported as a failure to reach the agent; any other
								// error carries its own message.
								if(fr.getException() instanceof TimeoutException)
									d.setCannotStart(
									"Unable to connect to agent (Timeout)");
								else
									d.setCannotStart(
										"Error moving embedded script to start task: "
											+ fr.getException().getMessage());
								hs.setTaskData(d);
							}

							em.queueWork(new Runnable()
							{
								public void run()
								{
									startMoreTasks();
								}
							});
						}
						else
						{
							// path to the script directory on the target
							final String pp = (String) fr.getResult();
							// The module's install path locates the server copy of the script,
							// named after the flavor guid; .txt is appended when it is read.
							ModuleClassLoader m = (ModuleClassLoader) (this.getClass().getClassLoader());
							final String path2 = m.getInstallPath() + "/data/scripts/"
								+ script.getFlavorEntry(ScriptEntry.DEFAULT_FLAVOR_NAME).getScriptGuid();

							em.queueWork(new Runnable()
							{
								public void run()
								{
									try
									{
										if (hs.getAssetData().isMasq())
										{
											boolean win = em.getOSSSemantics(hs.getAssetData()) == 2;
											String path = pp;

											// Example: "/C:/scripts" on a Windows target becomes
											// "C:\scripts", whose second character is ':', so the
											// script gets .bat; "/opt/scripts" gets no extension.
											if (win && path.charAt(0) == '/')
											{
												path = path.substring(1);
											}

											if (win)
												path = path.replace("/", "\\");

											// a drive letter means a windows target, so use .bat
											String ext = "";
											if (path.charAt(1) == ':')
												ext = ".bat";

											final String extf = ext;
											final String ppx = path;
											try
											{
												GuardedOperation g =
													new GuardedOperation(em.getWorkflowInstance().getDirectory(), p)
													{
														public Object run() 
														{

															// copyMasq runs before execute returns and records
															// any failure on t itself, which is read right
															// after.
															copyMasq(t, hs, path2 + ".txt",
																hs.getAssetData().getId(),
																ppx + "/" + script.getName() + extf);
														
															return null;
														}
													};
												g.execute();
											}
											catch ( Throwable ex )
											{
												log.error(em.getWorkflowInstance().getUniqueName()
													+ ": Unable to move embedded files into place", ex);

												synchronized (RemoteExec.this)
												{
													if (t.running)
													{
														t.failed = true;
														t.running = false;
														tasksRunning--;

														TaskData d = new TaskData();
														d.setCannotStart(
															"Error moving embedded script to start task: Copy failed");
														hs.setTaskData(d);
													}
												}
											}
											
											// The failed flag decides between moving on and
											// starting the copied script.
											boolean f;
											synchronized(RemoteExec.this)
											{
												f = t.failed;
											}

											if ( f )
											{
												startMoreTasks();
											}
											else
											{
												startTask2(t, hs);
											}
										}
										else
										{
											String path = pp;

											// handle to the script file
											final SitFile fs =
												new SitFile(em.getWorkflowInstance().getDirectory(),
												"asset", "//XonaServer" + path2 + ".txt");

											// Here the path keeps its leading slash, so the drive
											// colon is the third character; "/C:/scripts" gives
											// .bat.
											String ext = "";
											if (path.charAt(2) == ':')
												ext = ".bat";

											// handle to the target file
											final SitFile fd =
												new SitFile(em.getWorkflowInstance().getDirectory(),
												"asset", "//" + hs.getAssetData().getId() + path
												+ "/" + script.getName() + ext);
											try
											{
												GuardedOperation g
													= new GuardedOperation(em.getWorkflowInstance().getDirectory(), p)
													{
														// Reads the whole source in 4096-byte chunks as
														// UTF-8, expands variables only when the script asks
														// for it, and writes the result to the target; parse
														// and IO errors are kept in parserErr and handled
														// after the streams are closed.
														public Object run()
														{
															String parserErr = null;
															SitInputStream sis = null;
															SitOutputStream sos = null;
															try
															{
																sis = new SitInputStream(fs);
																sos = new SitOutputStream(fd, 1);

																StringBuilder b = new StringBuilder();
																byte[] buf = new byte[4096];
																int n;

																while ((n = sis.read(buf)) > 0)
																{
																	b.append(new String(buf, 0, n, StandardCharsets.UTF_8));
																}

																sis.close();
																// Null marks the stream closed so finally does not
																// close it again.
																sis = null;
																String sc = b.toString();
																if (script.isExpand())
																	sc = em.expandString("script", sc, true);

																sos.write(sc.getBytes());
																sos.close();
																sos = null;
															}
															catch (ParseErrorException | MethodInvocationException | ResourceNotFoundException | IOException ex)
															{
																parserErr = ex.getMessage();
															}
															catch (DirectoryException ex)
															{
																log.error(em.getWorkflowInstance().getUniqueName()
																	+ ": Unable to move embedded files into place",
																	ex);
																
																synchronized(RemoteExec.this)
																{
																	t.failed = true;
																	t.running = false;
																	tasksRunning--;

																	TaskData d = new TaskData();

																	d.setCannotStart(
																		"Error moving embedded script to start task: Copy failed");
																	hs.setTaskData(d);
																}
															}
															finally
															{
																try
																{
																	if (sis != null)
																		sis.close();
																}
																catch (Exception cx)
																{
																	// the copy already failed
																}
																try
																{
																	if (sos != null)
																		sos.close();
																}
																catch (Exception cx)
																{
																	// the copy already failed
																}
															}
															if (parserErr != null)
															{
																log.error(em.getWorkflowInstance().getUniqueName()
																	+ ": Error expanding variables: " + parserErr);
																// script variable expansion failed, fail the task
																synchronized(RemoteExec.this)
																{
																	t.failed = true;
																	t.running = false;
																	tasksRunning--;

																	TaskData d = new TaskData();
																	d.setCannotStart("Error expanding variables: " + parserErr);
																	hs.setTaskData(d);
																}
															}
															return null;
														}
													};

												// The guarded operation runs the copy before
												// returning, so t.failed is settled when read below.
												g.execute();

												boolean f;
												synchronized(RemoteExec.this)
												{
													f = t.failed;
												}

												if(f)
													startMoreTasks();
												else
													startTask2(t, hs);
											}
											catch (Throwable tx)
											{
												log.error(em.getWorkflowInstance().getUniqueName()
													+ ": Unable to move embedded files into place", tx);

												synchronized (RemoteExec.this)
												{
													t.failed = true;
													t.running = false;
													tasksRunning--;

													TaskData d = new TaskData();
													d.setCannotStart(
														"Error moving embedded script to start task: Copy failed");
													hs.setTaskData(d);
												}

												startMoreTasks();
											}
										}
									}
									catch (Exception ex)
									{
										log.error(em.getWorkflowInstance().getUniqueName()
											+ ": Unable to move embedded files into place", ex);

										synchronized ( RemoteExec.this )
										{
											t.failed = true;
											t.running = false;
											tasksRunning--;

											TaskData d = new TaskData();
											d.setCannotStart("Error moving embedded script to start task: Copy failed");
											hs.setTaskData(d);
										}

										startMoreTasks();
									}
								}
							});
						}
					}
				};

			GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), p)
			{
				// The argument "<scriptId>-<uniqueId>" matches the directory name built into the
				// command in run2.
				public Object run() 
				{
					em.getWorkflowInstance().getDirectory().execute(dn, scriptListener,
						"setupScript", new Object[]
					{
						script.getId() + "-" + getUniqueId()
					});

					return null;
				}
			};
			g.execute();

			
		}
		catch (Throwable ex)
		{
			// A failure to send setupScript fails only this target and moves on.
			log.error(em.getWorkflowInstance().getUniqueName()
				+ ": Unable to move embedded files into place", ex);

			synchronized (this)
			{
				t.failed = true;
				t.running = false;
				tasksRunning--;
			}

			em.queueWork(new Runnable()
			{
				public void run()
				{
					startMoreTasks();
				}
			}
			);
		}
	}

	/**
	 *	Chooses between the lengthy operation protocol and the older polling protocol.
	 */
	public void startTask2( final TrackingData t, final RemoteExecTaskStatus.HostStatus hs )
	{
		// Example: an agent below version 10702 always uses polling and logs a warning; a newer
		// agent uses the lengthy operation unless the configured user starts with "+", which also
		// falls back to polling, without a warning.
		if (hs.getAssetData().getSituateVersion() < 10702)
			log.warn("Starting task on " + hs.getAssetData().getId() + " (" + hs.getAssetData().getName()
				+ ") using deprecated protocol. Please consider upgrading this agent");

		if (hs.getAssetData().getSituateVersion() >= 10702
			&& !config.getUser().startsWith("+"))
		{
			if (log.isDebugEnabled())
				log.debug(em.getWorkflowInstance().getUniqueName() + ": will start task using lenghyop");

			startTaskLengthyOp(t, hs);
		}
		else
		{
			if (log.isDebugEnabled())
				log.debug(em.getWorkflowInstance().getUniqueName() + ": will use older polling protocol");

			startTaskPolling(t, hs);
		}
	}

	private void startTaskPolling( final TrackingData t, final RemoteExecTaskStatus.HostStatus hs )
	{
		// Starts the task with an "exec" call whose reply is the agent's TaskData. A BusyException
		// is retried after 1500 ms up to five times; other errors fail the target. On success the
		// data is stored and published; an exit condition other than 1 fails the target, and a
		// task not waited for counts as succeeded at once. A target still running goes on to
		// pollStatus, any other back to startMoreTasks.
		try
		{
			DirName dn = DirName.createFromString("//host:id=\"" + hs.getAssetData().getId() + "\"/task:");

			FutureResultListener l = new FutureResultListener()
			{
				public void onComplete( FutureResult fr )
				{
					if (fr.isError())
					{
						Exception e = fr.getException();

						if (e instanceof BusyException)
						{
							if (t.busyFailures < 5)
							{
								t.busyFailures++;
								em.setTimer(new Runnable()
								{
									public void run()
									{
										startTaskPolling(t, hs);
									}
								}, 1500);
								// Returning skips the rest of the listener, so nothing else is
								// queued until the retry runs.
								return;
							}
						}

						log.error(em.getWorkflowInstance().getUniqueName()
							+ ": Unexpected error starting task", fr.getException() );

						synchronized (RemoteExec.this)
						{
							t.failed = true;
							t.running = false;
							tasksRunning--;

							TaskData d = new TaskData();

							if(fr.getException() instanceof TimeoutException)
								d.setCannotStart( "Unable to connect to agent (Timeout 2)");
							else
								d.setCannotStart( "Error starting task: "
									+ fr.getException().getMessage());
							hs.setTaskData(d);

							// already in a listener, so continue asynchronously
							em.queueWork(new Runnable()
							{
								public void run()
								{
									startMoreTasks();
								}
							});
						}
					}
					else
					{
						TaskData d = (TaskData) fr.getResult();

						synchronized (RemoteExec.this)
						{
							hs.setTaskData(d);
							try
							{
								publisher.update((TaskStatus) masterStatus.clone());
							}
							catch (CloneNotSupportedException e)
							{
								// never happens.
							}
						}

						int ec = d.getExitCondition();
						if (ec != 1)
						{
							synchronized (RemoteExec.this)
							{
								t.failed = true;
								t.running = false;
								tasksRunning--;
							}
						}
						else if (!d.isWaitForProcess())
						{
							// they didn't want to wait for complete so
							// consider this process completed

							synchronized (RemoteExec.this)
							{
								t.succeeded = true;
								t.failed = false;
								t.running = false;
								tasksRunning--;
							}
						}
					}

					final boolean x;

					synchronized (RemoteExec.this)
					{
						// Read under the lock so the follow-up work acts on one consistent
						// decision.
						x = !t.failed && t.running;
					}

					em.queueWork(new Runnable()
					{
						public void run()
						{
							if (x)
							{
								pollStatus(t, hs);
							}
							else
							{
								startMoreTasks();
							}
						}
					});
				}
			};

			if (log.isDebugEnabled())
				log.debug(em.getWorkflowInstance().getUniqueName() + ": initiating remote exec");

			GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), p)
			{
				public Object run()
				{
					FutureResult fr = em.getWorkflowInstance().getDirectory().execute(
						dn, l, "exec", new Object[]
							{
								hs.getTaskData()
							});
					fr.setTimeout(120);
					return null;
				}
			};
			g.execute();
		}
		catch (Throwable ex)
		{
			log.error(em.getWorkflowInstance().getUniqueName()
				+ ": Unexpected exception starting task", ex);

			synchronized (this)
			{
				t.failed = true;
				t.running = false;
				tasksRunning--;
			}

			em.queueWork(new Runnable()
			{
				public void run()
				{
					startMoreTasks();
				}
			});
		}
	}

	/**
	 * Logs the op queues and repeats every 15 seconds while customer debug is on.
	 */
	public void reportit()
	{
		synchronized(GLOBAL_LOCK)
		{
			AssetTracker.report();
			
			// When the manager turns customer debug off the flag is cleared and the loop ends; the
			// next lengthy start can begin a new loop.
			if(_curCustomerDebug && !em.getWorkflowInstance().getManager().isCustomerDebug())
				_curCustomerDebug = false;
			else if(_curCustomerDebug)
			{
				// Each run schedules the next, so one loop runs while the flag stays set.
				ThreadPool.setTimer( new Runnable()
						{
							public void run()
							{
								reportit();
							}
						}, 15000 );
			}
		}
	}

	/**
	 * True while a reportit loop is active; set in startTaskLengthyOp and cleared by reportit.
	 */
	private static boolean _curCustomerDebug = false;
	/**
	 * Read from disable_rexec_throttle on the first lengthy start; when true, lengthy starts
	 * bypass the asset queues and busy replies are retried after 5 s.
	 */
	private static boolean disableThrottle = false;

	private void startTaskLengthyOp( final TrackingData t,final RemoteExecTaskStatus.HostStatus hs )
	{
		// Admits a lengthy start through its asset's throttle. Under GLOBAL_LOCK it does the
		// one-time setup on the first call, records this instance in tasks, starts the debug
		// report loop when needed, and then either takes a slot or queues the start. Example: with
		// a limit of 4 and opCount 4 the start is queued; with opCount 3 and an empty queue it
		// takes the slot and opCount becomes 4. The start is sent after the lock is released.
		boolean doStart = false;

		// canceling clears the queue from a different thread, so this must be in the block
		synchronized(GLOBAL_LOCK)
		{
			if(first)
			{
				trackTasks = true;

				disableThrottle = em.getWorkflowInstance().getManager().getSituateProperties()
					.getBooleanProperty( "disable_rexec_throttle", false );
			}

			if(trackTasks && !tasks.contains(this))
				tasks.add(this);

			if(!_curCustomerDebug && em.getWorkflowInstance().getManager().isCustomerDebug())
			{
					_curCustomerDebug = true;
					reportit();
			}
			if(first)
				first=false;

			if(!disableThrottle)
			{
				AssetTrackerEntry at = AssetTracker.getOrCreate(hs.getAssetData().getId());

				// The queue must be empty too, so a new start does not overtake starts already
				// waiting.
				if(at.opCount < at.maxLengthyStart && at.queueSize <= 0 )
				{
					at.opCount++;
					at.total++;
					doStart = true;
				}
				else
				{
					// the asset is at its limit; queue the start
					Pair px = new Pair();
					px.t = t;
					px.hs = hs;
					px.e = this;

					at.ops.addLast( px );
					at.queueSize++;
				}
			}
			else
				doStart = true;
		}

		if(doStart)
			startTaskLengthyOp2( t, hs);
	}

	public void completeTaskLenghyOp(final String name)
	{
		// Frees one lengthy slot of the asset whose id is name, then on a pool thread starts
		// queued starts while the queue is not empty and slots are free. Example: limit 2 with
		// three queued starts: opCount drops from 2 to 1, one queued start takes the slot and
		// opCount is 2 again, so the loop stops. With throttling disabled it does nothing.
		if(!disableThrottle)
		{
			synchronized (GLOBAL_LOCK)
			{
				final AssetTrackerEntry at = AssetTracker.getOrCreate( name );

				// decrement count
				at.opCount--;

				if(at.opCount < 0)
					log.fatal( "logic error at this location.  assetTracker opCount is negative", new Exception());

				// start queued operations from a pool thread
				ThreadPool.queueWork(new Runnable()
					{
						public void run()
						{
							synchronized(GLOBAL_LOCK)
							{
								// startTaskLengthyOp2 runs here with GLOBAL_LOCK held; its failure
								// path hands the task lock and GLOBAL_LOCK to a work thread.
								while(!at.ops.isEmpty() && at.opCount < at.maxLengthyStart)
								{
									// if it has been cleared out by cancel, it will throw exception
									try
									{
										// The counters move before the start is sent, so the slot
										// is held from here; the start's reply listener or its
										// catch path frees it again.
										Pair pxx = at.ops.removeFirst( );
										at.queueSize--;
										at.total++;
										at.opCount++;

										pxx.e.startTaskLengthyOp2( pxx.t, pxx.hs );
									}
									catch( NoSuchElementException e ){}
								}
							}
						}
					});
			}
		}
	}

	private void startTaskLengthyOp2( final TrackingData t,final RemoteExecTaskStatus.HostStatus hs )
	{
		// Sends the start as a lengthy operation: it stamps the task data with
		// "<workflowId>.<taskName>" and the days to keep, creates a monitor that is given this
		// instance as listener and t as its user object, and calls exec2. The listener handles
		// only the reply to the send: a busy agent puts the start back at the front of the queue,
		// other errors fail the target, success hands over to the monitor. Except for busy, the
		// listener frees the asset slot and calls startMoreTasks unless the final state went out.
		final String wfn = em.getWorkflowInstance().getWorkflow().getId() + "." + tr.getName();
		if (hs != null && hs.getTaskData() != null)
		{
			hs.getTaskData().setWorkflowName(wfn);
			hs.getTaskData().setDaysToKeep(config.getDaysToKeep());
		}

		try
		{
			DirName dn = DirName.createFromString("//host:id=\"" + hs.getAssetData().getId() + "\"/task:");

			FutureResultListener l = new FutureResultListener()
			{
				public void onComplete( FutureResult fr )
				{
					try
					{
						if (fr.isError())
						{
							log.info( "returnd error");
							Exception e = fr.getException();

							if (e instanceof BusyException)
							{
								log.info( "busy");
								// the agent is full: put the start back at the front of the op queue
								if(!disableThrottle)
									synchronized(GLOBAL_LOCK)
									{
										// Pushed to the front, so once the timer below frees this
										// start's slot the drain restarts it before any other
										// waiting start.
										AssetTrackerEntry at = AssetTracker.getOrCreate( hs.getAssetData().getId() );

										Pair p = new Pair();
										p.t = t;
										p.hs = hs;
										p.e = RemoteExec.this;

										at.ops.addFirst( p );
										at.queueSize++;
									}

								LengthyOperationMonitor lom;

								synchronized( RemoteExec.this )
								{
									// take the monitor so it is released only once
									lom = t.lom;
									t.lom = null;
								}

								if ( lom != null )
								{
									log.info( "EXEC failed");
									lom.executeFailed();
								}

								// A 10 ms timer frees the slot this start held and drains the
								// queue; the return below skips the shared release.
								if(!disableThrottle)
									ThreadPool.setTimer( new Runnable()
										{
											public void run()
											{
												completeTaskLenghyOp(hs.getAssetData().getId());
											}
										}, 10 );

								// without throttling, retry the start after a delay
								if(disableThrottle)
									ThreadPool.setTimer( new Runnable()
											{
												public void run()
												{
													startTaskLengthyOp2( t, hs );
												}
											}, 5000 );
								return;
							}

							LengthyOperationMonitor lom;
							synchronized(RemoteExec.this)
							{
								lom = t.lom;
							}
							if(lom != null)
								lom.executeFailed();

							log.error("Unexpected exception executing task: " + wfn, e);

							synchronized (RemoteExec.this)
							{
								t.failed = true;
								t.running = false;
								tasksRunning--;

								TaskData d = new TaskData();
								if(fr.getException() instanceof TimeoutException)
									d.setCannotStart(
										"Unable to connect to agent (Timeout 3)");
								else
									d.setCannotStart(
										"Error starting task: " + e.getMessage());

								hs.setTaskData(d);
							}
						}
						else
						{
							LengthyOperationMonitor lom;
							synchronized(RemoteExec.this)
							{
								lom = t.lom;
							}
							lom.executeSucceeded();
						}

						// Frees the asset slot after both an error reply and a successful one.
						completeTaskLenghyOp( hs.getAssetData().getId());
						// only start more tasks if the final state has not been delivered
						boolean fsd ;
						synchronized(RemoteExec.this)
						{
							fsd = RemoteExec.this.finalStateDelivered;
						}

						if(!fsd)
							em.queueWork(new Runnable()
								{
									public void run()
									{
										startMoreTasks();
									}
								});
					}
					catch( Exception ex )
					{
						log.error( "ERROR IN REMOTE EXEC ON COMPLETE", ex );
					}
				}
			};

			GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), p)
			{
				public Object run()
				{
					String guid = SituateFactory.getInstance().makeGUID();
					// Stored on t before the call is sent, so a reply or update can find it.
					t.lom = new LengthyOperationMonitor(em, dn, guid, "task", "exec2", RemoteExec.this, t);

					FutureResult fr = em.getWorkflowInstance().getDirectory().executeWithLengthyOp(
						dn, guid, l, "exec2", new Object[]
					{
						hs.getTaskData(),
						guid
					});
					fr.setTimeout(90);
					return null;
				}
			};

			g.execute();
		}
		catch (Throwable ex)
		{
			log.error("Unexpected exception starting task " + wfn, ex);

			// the queue drain may hold GLOBAL_LOCK here, so the task lock is taken on a work thread
			em.queueWork(new Runnable()
			{
				public void run()
				{
					synchronized (RemoteExec.this)
					{
						t.failed = true;
						t.running = false;
						tasksRunning--;

						// With throttling on this frees the slot taken for this start and drains
						// the queue on a pool thread.
						completeTaskLenghyOp( hs.getAssetData().getId());
					}
					startMoreTasks();
				}
			});
		}
	}

	/** 
	 * Polls the agent for the status of a task started with the polling protocol.
	 */
	private void pollStatus( final TrackingData t, final RemoteExecTaskStatus.HostStatus hs )
	{
		// Polls a task started with the polling protocol. Each call waits 3 s, skips the request
		// once the final state went out or the target stopped, and sends execwait; the listener
		// decides whether to poll again. Exit conditions 0 and 1 poll again, 2 is scored against
		// the configured exit codes, any other value fails the target, and a null reply counts as
		// an unexpected failure.
		final FutureResultListener pollListener = new FutureResultListener()
		{
			public void onComplete( FutureResult fr )
			{
				if (fr.isError())
				{
					log.error(em.getWorkflowInstance().getUniqueName()
							+ ": error in update status", fr.getException());
					Exception e = fr.getException();

					// The agent no longer knows the task, so its outcome is lost; the target is
					// failed and the code below moves on to startMoreTasks.
					if (e instanceof NotFoundException)
					{
						log.error(em.getWorkflowInstance().getUniqueName()
								+ ": task does not exist on remote.");

						synchronized (RemoteExec.this)
						{
							t.failed = true;
							t.running = false;
							tasksRunning--;
							TaskData d = hs.getTaskData();
							d.setCannotStart("Unable to find exit status of task."
									+ "  Task may have succeeded or failed." + e.getMessage());
						}
					}
						
					int wf;
					boolean running;
					synchronized ( RemoteExec.this )
					{
						// Counts every error of this target and is not reset by a successful poll;
						// the value before the increment is compared, so the first ten errors are
						// retried and the eleventh ends the target.
						wf = t.waitFailures++;
						running = t.running;
					}

					if ( !running )
					{
						em.queueWork(new Runnable()
								{
									public void run()
									{
										startMoreTasks();
									}
								});
					}
					else if (wf < 10)
					{
						// keep trying
						pollStatus(t, hs);
					}
					else
					{
						log.error(em.getWorkflowInstance().getUniqueName()
								+ ": too many failures getting remote status");
						synchronized ( RemoteExec.this )
						{
							t.running = false;
							t.failed = true;
							tasksRunning--;

							TaskData d = hs.getTaskData();
							d.setUnexpectedFailure();
							try
							{
								publisher.update((TaskStatus) masterStatus.clone());
							}
							catch ( CloneNotSupportedException exception )
							{
								// will never throw
							}
						}

						em.queueWork(new Runnable()
						{
							public void run()
							{
								startMoreTasks();
							}
						});
					}
				}

				else
				{
					if (log.isDebugEnabled())
					{
						log.debug(em.getWorkflowInstance().getUniqueName()
								+ ": task status retrieved successfully (cp1)");
					}
					TaskData d = (TaskData) fr.getResult();

					if (d == null)
					{
						log.debug(em.getWorkflowInstance().getUniqueName()
								+ ": unexpected failure getting task status d = null");

						d = hs.getTaskData();
						d.setUnexpectedFailure();

						synchronized (RemoteExec.this)
						{
							t.running = false;
							t.failed = true;
							tasksRunning--;
						}
					}
					else
					{
						int ec = d.getExitCondition();

						log.debug(em.getWorkflowInstance().getUniqueName()
								+ ": task status retrieved successfully, ec = " + ec);

						if (ec == 1 || ec == 0)
						{
							log.debug(em.getWorkflowInstance().getUniqueName()
								+ ": still running; poll again");
							em.queueWork(new Runnable()
							{
								public void run()
								{
									// Checked again on the work thread so a target ended in the
									// meantime is not polled.
									if (t.running && masterStatus.isFinalState() == false)
									{
										pollStatus(t, hs);
									}
								}
							});
							return;
						}
						else
						{
							log.debug(em.getWorkflowInstance().getUniqueName()
								+ ": ec is other");

							if (ec == 2)
							{
								log.debug(em.getWorkflowInstance().getUniqueName()
									+ ": ec is exited");

								int es = d.getExitStatus();
								taskResults.addResult(hs.getAssetData().getId(), es);

								// check the exit status against the accepted exit codes
								boolean ok = false;
								// Example: exit codes "0,3" with exit status 3 give ok; a token
								// that is not a number is logged and skipped.
								StringTokenizer tk = new StringTokenizer(config.getExitCodes(), ",");
								while (tk.hasMoreTokens())
								{
									try
									{
										int x = Integer.parseInt(tk.nextToken());
										if (es == x)
										{
											ok = true;
										}
									}
									catch (NumberFormatException ex)
									{
										log.error(em.getWorkflowInstance().getUniqueName()
												+ ": unable to test error codes.  One was invalid", ex);
									}
								}

								synchronized (RemoteExec.this)
								{
									hs.setTaskData(d);
									t.running = false;
									tasksRunning--;

									if (ok)
									{
										t.succeeded = true;
									}
									else
									{
										t.failed = true;
									}
								

									if (log.isDebugEnabled())
									{
										log.debug(em.getWorkflowInstance().getUniqueName()
											+ ": task completed: es = " + es + ", ok = " + ok);
									}
								}

								// canceled wins over the exit code result
								int tz = 0;

								if (canceled)
									tz = 6;

								if (ok)
								{
									t.succeeded = true;
									if (!canceled)
										tz = 5;
								}
								else
								{
									t.failed = true;
									if (!canceled)
										tz = 4;
								}

								em.getWorkflowInstance().getManager().getAuditLogger().log(
										em.getWorkflowInstance().getId(),
										em.getWorkflowInstance().getWorkflow().getId(),
										hs.getAssetData().getId(),
										hs.getUnexpandedAsset(),
										tr.getTaskClassname(),
										tr.getTaskName(),
										d.getTimeStarted().getTime() / 1000,
										new Date().getTime() / 1000,
										tz, 0);

								// The agent's log file, when it reports one, becomes the
								// workflow's input file.
								if (d.getLogfile() != null)
								{
									SitFile sf = new SitFile(em.getWorkflowInstance().getDirectory(),
											"asset", "//" + hs.getAssetData().getId()
											+ d.getLogfile());
									em.setInputFile(sf);
								}
							}
							else
							{
								// Any exit condition other than 0, 1 or 2 fails the target and is
								// audited with 4.
								log.debug(em.getWorkflowInstance().getUniqueName()
									+ ": failed, I guess");
								synchronized (RemoteExec.this)
								{
									hs.setTaskData(d);
									t.running = false;
									t.failed = true;
									tasksRunning--;
								}

								int tz = 4;

								em.getWorkflowInstance().getManager().getAuditLogger().log(
										em.getWorkflowInstance().getId(),
										em.getWorkflowInstance().getWorkflow().getId(),
										hs.getAssetData().getId(),
										hs.getUnexpandedAsset(),
										tr.getTaskClassname(),
										tr.getTaskName(),
										d.getTimeStarted().getTime() / 1000,
										new Date().getTime() / 1000,
										tz, 0);
							}
						}
					}

					log.debug(em.getWorkflowInstance().getUniqueName()
							+ ": RemoteExec: cp7, running = "
							+ t.running + ", failed = " + t.failed + ", succeeded = "
							+ t.succeeded + ", wf = " + t.waitFailures);

					// Publishing runs on a work thread and is skipped while the target still runs
					// or once the status is final; startMoreTasks always follows.
					em.queueWork(new Runnable()
					{
						public void run()
						{
							log.debug(em.getWorkflowInstance().getUniqueName()
								+ ": RemoteExec: cp 8, running is: " + tasksRunning);

							// never send an update over a final state
							synchronized(RemoteExec.this)
							{
								if (t.running == false && masterStatus.isFinalState() == false)
								{
									try
									{
										publisher.update((TaskStatus) masterStatus.clone());
									}
									catch (CloneNotSupportedException e)
									{
										// never happens
									}
								}
							}

							startMoreTasks();
						}
					});
				}
			}
		};

		em.setTimer(new Runnable()
		{
			public void run()
			{
				synchronized(RemoteExec.this)
				{
					if( RemoteExec.this.finalStateDelivered || !t.running )
						return;
				}

				try
				{
					final DirName dn = DirName.createFromString("//host:id=\"" + hs.getAssetData().getId()
						+ "\"/task:taskId=\"" + hs.getTaskData().getTaskId() + "\"");

					GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), p)
					{

						public Object run()
						{
							if (log.isDebugEnabled())
								log.debug(em.getWorkflowInstance().getUniqueName() + ": getting status");

							em.getWorkflowInstance().getDirectory().execute(dn,
								pollListener, "execwait", new Object[] { });

							return null;
						}
					};
					g.execute();
				}
				catch (Throwable ex)
				{
					log.error(em.getWorkflowInstance().getUniqueName() + ": poll status of "
							+ hs.getTaskData().getTaskId() + ": Unable to get status of task", ex);

					synchronized(RemoteExec.this)
					{
						// without a status the poll would never end, so fail the task here
						if(RemoteExec.this.finalStateDelivered || !t.running)
							return;

						t.running = false;
						t.failed = true;
						tasksRunning--;
					}

					startMoreTasks();
				}
			}
		}, 3000);
	}

	public void set( ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher )
	{
		// Must run before run: stores the references, forces the configured retries to 0 so failed
		// targets are not started again, and gives the asset tracker its directory if it has none.
		tr = taskRef;
		config = (RemoteExecConfig) tr.getTaskConfig();
		config.setRetries(0);

		this.publisher = publisher;
		this.em = em;

		AssetTracker.setDirectory( em.getWorkflowInstance().getDirectory());
	}

	/**
	 * Receives the status updates of tasks started through lengthy operations.
	 */
	public void lenghyUpdate( final TaskStatus taskStatus, final Object userObject, final Object detailStatus )
	{
		if (log.isDebugEnabled())
			log.debug(em.getWorkflowInstance().getUniqueName() + ": lengthy update received");

		// state is updated here; publishing and starting more happen outside the lock
		boolean startMore = false;
		TaskStatus toPublish = null;

		synchronized(RemoteExec.this)
		{
			// userObject is the TrackingData handed to the monitor in startTaskLengthyOp2; its
			// index in trackingData finds the matching host status.
			final TrackingData t = (TrackingData) userObject;
			final RemoteExecTaskStatus.HostStatus hs
				= masterStatus.getHostStatus(trackingData.indexOf(t));

			final TaskData d = (TaskData) detailStatus;

			if (d != null)
			{
				hs.setTaskData(d);

				// For a special start task the latest agent data is also kept as the instance's
				// last app status.
				if (config.getSpecialTaskType() == RemoteExecConfig.SPECIAL_TASK_SYSD_START)
				{
					em.getWorkflowInstance().setLastAppStatus(d);
				}
			}

			if (taskStatus.getStatus() == TaskStatus.NOTICE)
			{
				if (log.isDebugEnabled())
					log.debug(em.getWorkflowInstance().getUniqueName() + ": LengthyUpdate is a notice: " + d);

				int ec;
				if (d != null)
				{
					ec = d.getExitCondition();
				}
				else
				{
					// A missing TaskData uses 10, a value other than 1, so the target is treated
					// as failed.
					ec = 10;
				}

				// Exit condition 1 with waiting keeps the target running; any other value ends it
				// as failed.
				if (ec != 1)
				{
					t.failed = true;
					t.running = false;
					tasksRunning--;

					startMore = true;
				}
				else if (d != null && !d.isWaitForProcess())
				{
					t.succeeded = true;
					t.failed = false;
					t.running = false;
					tasksRunning--;

					startMore = true;
				}
				
				// A snapshot is taken under the lock and published after it is released.
				if(!masterStatus.isFinalState())
				{
					try
					{
						toPublish = (TaskStatus) masterStatus.clone();
					}
					catch( CloneNotSupportedException ex){}
				}
			}
			else if (taskStatus.getStatus() == TaskStatus.COMPLETE)
			{
				if (log.isDebugEnabled())
					log.debug(em.getWorkflowInstance().getUniqueName() + ": LengthyUpdate is a completion: " + d);

				int ec;
				if (d != null)
					ec = d.getExitCondition();
				else
					ec = 10; // trigger the message path that states it null

				// Only exit conditions 13, 2, 4 and 3 are taken as finished; any other leaves the
				// target running and only triggers startMoreTasks.
				if (ec != 13 && ec != 2 && ec != 4
					&& ec != 3)
				{
					log.error(em.getWorkflowInstance().getUniqueName()
						+ ": RemoteExec: logic error. event returns complete, but status is incomplete");
					startMore = true;
				}
				else
				{
					if (d == null)
						log.error(em.getWorkflowInstance().getUniqueName()
							+ ": RemoteExec: logic error. Task Data is null but state is complete");

					t.running = false;
					tasksRunning--;

					// Without TaskData the exit status is taken as 0, and the audit record gets a
					// start time of 0.
					int es = 0;
					if (d != null)
						es = d.getExitStatus();
					taskResults.addResult(hs.getAssetData().getId(), es);

					// check the exit status against the accepted exit codes
					boolean ok = false;
					// Same test as in pollStatus: exit codes "0,3" accept status 3, but invalid
					// tokens are ignored here without logging.
					StringTokenizer tk = new StringTokenizer(config.getExitCodes(), ",");
					while (tk.hasMoreTokens())
					{
						try
						{
							int x = Integer.parseInt(tk.nextToken());
							if (es == x)
							{
								ok = true;
							}
						}
						catch (NumberFormatException e)
						{
						}
					}

					// Audit codes as in pollStatus: 6 when canceled, else 5 or 4.
					int tz = 0;

					// canceled wins over the exit code result
					if (canceled)
						tz = 6;

					if (ok)
					{
						t.succeeded = true;

						if (!canceled)
							tz = 5;
					}
					else
					{
						t.failed = true;
						if (!canceled)
							tz = 4;
					}

					em.getWorkflowInstance().getManager().getAuditLogger().log(
							em.getWorkflowInstance().getId(),
							em.getWorkflowInstance().getWorkflow().getId(),
							hs.getAssetData().getId(),
							hs.getUnexpandedAsset(),
							tr.getTaskClassname(),
							tr.getTaskName(),
							d != null ? d.getTimeStarted().getTime() / 1000 : 0,
							new Date().getTime() / 1000,
							tz, 0);

					if (d != null && d.getLogfile() != null)
					{
						SitFile sf = new SitFile(em.getWorkflowInstance().getDirectory(),
								"asset", "//" + hs.getAssetData().getId()
								+ d.getLogfile());
						em.setInputFile(sf);
					}

					startMore = true;
				}
			}
			else if (taskStatus.getStatus() == TaskStatus.FAILED)
			{
				// something went wrong trying to start it.
				log.debug("TaskStatus failed case, d = " + d);

				// Without agent data the existing TaskData records the localized failure
				// description.
				if (d == null)
				{
					hs.getTaskData().setUnexpectedFailure(taskStatus.getLocalizedDescription());
				}

				LengthyOperationMonitor lom;
				synchronized(RemoteExec.this)
				{
					// take the monitor so it is released only once
					lom = t.lom;
					t.lom = null;
				}

				if(lom != null)
					lom.executeFailed();

				t.running = false;
				t.failed = true;
				tasksRunning--;
				if(!masterStatus.isFinalState())
				{
					try
					{
						toPublish = (TaskStatus) masterStatus.clone();
					}
					catch( CloneNotSupportedException ex){}
				}
				startMore = true;
			}
		}
		
		// Publishing and the follow-up start happen outside the instance lock.
		if(toPublish != null)
			publisher.update( toPublish);

		if (startMore)
		{
			em.queueWork(new Runnable()
			{
				public void run()
				{
					startMoreTasks();
				}
			});
		}
	}

	// copies the embedded script to a masquerading asset through a temp file and a rename
	private void copyMasq( TrackingData t,RemoteExecTaskStatus.HostStatus hs,
	 String src, String destAsset, String dest)
	{
		// Reads the server copy block by block with readBytes from offset ofs, advancing by each
		// block's length until an empty block, keeps the last block's ACL, expands variables,
		// writes the result to dest plus '-' and the current millis, and renames it to dest. A
		// null string from writeBytes or quickRename means success; each failure marks the target
		// failed and returns.
		try
		{
			final DirName sdn = DirName.createFromString("//host:id=XonaServer/file:");
			final DirName ddn = DirName.createFromString("//host:id=\"" + destAsset + "\"/file:");

			String tmp = dest + "-" + System.currentTimeMillis();
			log.debug("Src = " + src);
			log.debug("Dest = " + dest);
			log.debug("Temp = " + tmp);

			log.debug("em = " + em);
			long ofs = 0;
			boolean done = false;
			StringBuilder sb = new StringBuilder();

			int acl = 0;
			// The loop also ends when the task is canceled, which leaves done false.
			while (!canceled && !done)
			{
				FileIo fio = (FileIo) em.getWorkflowInstance().getDirectory().executeWait(
					sdn, "readBytes", new Object[]
					{
						src, ofs
					}, 40000);
				// A non-zero error fails the target and stops the copy at once.
				if (fio.getError() != 0)
				{
					log.error(em.getWorkflowInstance().getUniqueName()
						+ ": Unable to copy embedded files into place, read failed, " + fio.getError());

					synchronized (RemoteExec.this)
					{
						t.failed = true;
						t.running = false;
						tasksRunning--;

						TaskData d = new TaskData();
						d.setCannotStart("Error moving embedded script to start task: Copy failed");

						hs.setTaskData(d);
						return;
					}
				}
				else
				{
					int err = fio.getError(); // 0 for success
					if (err == 0)
					{
						// an empty block marks the end of the file
						byte[] b = fio.getBytes();
						done = (b == null || b.length == 0);

						if (!done)
						{
							sb.append(new String(fio.getBytes(), StandardCharsets.UTF_8));
							acl = fio.getAcl();
						}

						// Example: blocks of 4096 and 100 bytes followed by an empty block end
						// with ofs 4196.
						ofs += fio.getLen();
					}
				}
			}

			// Only a cancel reaches this point with done false.
			if (!done)
			{
				// the script was not read to its end, so nothing is written
				synchronized (RemoteExec.this)
				{
					if (t.running)
					{
						t.failed = true;
						t.running = false;
						tasksRunning--;

						TaskData d = new TaskData();
						d.setCannotStart("Error moving embedded script to start task: Copy failed");
						hs.setTaskData(d);
					}
				}
				return;
			}

			// Unlike the stream copy, variables are expanded here whatever the script's expand
			// setting is.
			String expanded = em.expandString("script", sb.toString(), true);

			byte[] out = expanded.getBytes();
			FileIo f2 = new FileIo(out.length, 0, 0, out);
			// The ACL of the last non-empty block read is applied to the written file.
			f2.setAcl(acl);

			// Written under a temporary name first, so dest appears only through the rename.
			String r = (String) em.getWorkflowInstance().getDirectory()
				.executeWait(ddn, "writeBytes", new Object[] { tmp, f2 }, 40000);

			if (r != null)
			{
				log.error(em.getWorkflowInstance().getUniqueName()
					+ ": Unable to write to remote file when copying embedded files into place. "
					+ r);

				synchronized (RemoteExec.this)
				{
					t.failed = true;
					t.running = false;
					tasksRunning--;

					TaskData d = new TaskData();
					d.setCannotStart("Error moving embedded script to start task: Copy failed");

					hs.setTaskData(d);
					return;
				}
			}

			r = (String) em.getWorkflowInstance().getDirectory()
				.executeWait(ddn, "quickRename", new Object[] { tmp, dest }, 40000);

			if (r != null)
			{
				log.error(em.getWorkflowInstance().getUniqueName()
					+ ": Unable to move embedded files into place, write failed, " + r);

				synchronized (RemoteExec.this)
				{
					t.failed = true;
					t.running = false;
					tasksRunning--;

					TaskData d = new TaskData();
					d.setCannotStart("Error moving embedded script into place: " + r);

					hs.setTaskData(d);
					return;
				}
			}
		}
		catch ( Exception ex )
		{
			// Any exception fails the target with its message in the TaskData.
			log.error( "Unexpected error copying script", ex );
			synchronized ( this )
			{
				t.failed = true;
				t.running = false;
				tasksRunning--;

				TaskData d = new TaskData();
				d.setCannotStart("Unexpected error moving embedded script into place: "
								+ ex.getMessage());

				hs.setTaskData(d);
				return;
			}
		}
	}

	private String expandCommand(String input) throws DirectoryException
	{
		// Expands a command template; when the config has an arg builder, workflow option bit 2 is
		// set and em.getWiVs() is not null, the builder's output is appended after one separating
		// space. Example: "run.sh" with builder output "-v" gives "run.sh -v", and "run.sh " gives
		// the same.
		String cmd = em.expandString(tr.getName(), "command", input, true);
		String src = "task/" + tr.getTaskName() + "/command";
		ArgBuilderConfig ab = config.getArgBuilder();

		if (ab != null && (em.getWorkflowOptions() & 2) != 0
				&& em.getWiVs() != null)
		{
			// append the arguments produced by the arg builder
			String x = em.getWorkflowInstance().getManager().getVarEngine()
					.runArgBuilder(em.getVarEvalContext(), src, ab, em.getWiVs());

			if (!cmd.endsWith(" "))
			{
				cmd += " ";
			}
			cmd += x;
		}

		return cmd;
	}
}
