/*
 * Copies a configured list of files from one source host to a list of destination hosts as one
 * workflow task, and reports progress through a status publisher. run() checks and expands the
 * configuration and builds one TrackingData and one HostStatus per destination at matching
 * indices. When every destination is masq it schedules the copies at once; otherwise it asks the
 * source agent to start a precopy and polls it through waitForPreCopy. startMoreTasks is the
 * scheduler: it starts hosts through startTask up to the configured concurrency. Once nothing is
 * running and each host is finished, or the task is canceled, it calls endCopy, sets the final
 * status and writes audit entries. Listeners and timers move the work along, and the shared state
 * (trackingData, masterStatus, tasksRunning) is mostly changed under this object's monitor and
 * published as clones.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.AssetData;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.FileIo;
import com.dallara.situate.FileTransfer;
import com.dallara.situate.FileTransferStatus;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.SitOutputStream;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.TimeoutException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.FileTransferConfig;
import com.dallara.wf.task.FileTransferTaskStatus.HostStatus;
import com.dallara.wf.task.helper.FileTransferTaskHelper;
import com.dallara.wf.task.helper.FileTransferTaskHelperImpl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * File copy task.
 */
public class FileTransferTask implements WorkflowTask {
    
    /**
     * Task configuration, read from the task reference in the constructor and again in set();
     * run() may overwrite the daysToKeep of its file transfer.
     */
    private FileTransferConfig config;
    /**
     * Task reference that supplies the name used in expansions and the class and task names
     * written to the audit log.
     */
    private final Workflow.TaskRef tr;

    /**
     * Execution model supplied by set(); nearly every method dereferences it, so set() must run
     * before run() or cancel().
     */
    private ExecutionModel em;
    /**
     * Receives status snapshots; callers pass clones of masterStatus so later changes to the live
     * object do not show up in an update already sent.
     */
    private TaskStatusPublisher publisher;

    // Set once cancel() has been called.
    private volatile boolean canceled = false;

    private String pw;

    /**
     * Number of hosts whose copy has been started and not yet released. startMoreTasks increments
     * it, each finishing or failing path decrements it once, and startMoreTasks resets a negative
     * value to zero.
     */
    private volatile int tasksRunning = 0;

    /**
     * One entry per destination host, in the same order as the host status list.
     */
    private ArrayList<TrackingData> trackingData;

    /**
     * Overall task status that owns the per-host HostStatus list; run() creates a fresh one each
     * time it starts.
     */
    private FileTransferTaskStatus masterStatus;
    
    /**
     * Identifier created once per run() and sent with each call to the source agent (startCopy,
     * getPreCopyStatus, copyTo, copyTo2, getCopyStatus, cancel, endCopy), so those calls refer to
     * the same transfer.
     */
    private String guid;

    private static final Log log = LogFactory.getLog(FileTransferTask.class);

	/**
	 * Source host looked up in run(); its id forms the directory name of every agent call made by
	 * this task.
	 */
	private AssetData sourceAsset;

	/**
	 * Transfer description expanded by the helper in run(); its file list drives the precopy
	 * request, the manual copy and template expansion.
	 */
	private FileTransfer fileTransfer = null;
    
    /**
     * Start time of the latest run(), written to the task-level audit row in seconds.
     */
    private Date taskStart;
    
    /**
     * Set in set() from the log_ft level; gates most of the diagnostic logging below.
     */
    private boolean debug = false;

    /**
     * Reports that the task cannot be restarted, whatever behavior is passed.
     */
    @Override
	public boolean restart(ExecutionModel em, int behavior) {
		return false;
	}

    /**
     * Keeps track of one async copy operation.
     */
    public class TrackingData implements FutureResultListener {
        /**
         * Host state flags: running is set when startMoreTasks picks the host, and failed or
         * succeeded marks a finished host; startMoreTasks treats a host that is none of these as
         * still to do.
         */
        public boolean running = false;
        public boolean failed = false;
        public boolean succeeded = false;
        /**
         * Consecutive timeouts on status polls; any non-error result resets it to zero.
         */
        public int waitFailures = 0;
        public int statusFailures = 0;
		/**
		 * Bytes already written to this host by the manual copy in startTask, carried from one
		 * file to the next for the running total.
		 */
		public long totalCopied;
        /**
         * Receives getCopyStatus results for the agent-driven copy (pollStatus passes this object
         * as the listener). A result with no status is polled again. A success hands the host to
         * doTemplates, an error fails it and reschedules, and anything else polls again. The index
         * comes from indexOf, which finds this object because trackingData and the host status
         * list were filled in the same order in run().
         */
        @Override
		public void onComplete(final FutureResult fr) {
            final int index;
            synchronized (FileTransferTask.this) {
                index = trackingData.indexOf(this);
            }
            // Successful call; the reported FileTransferStatus decides what happens next.
            if (!fr.isError()) {
                waitFailures = 0;
                if (debug) {
                	log.info(em.getWorkflowInstance().getUniqueName()+": FT onComplete succeeds, index = " + index);
                }
                // The decision is made under the lock but acted on after it, so doTemplates and
                // startMoreTasks are not called while this monitor is held.
                boolean startMore = false;
                boolean doTemplates = false;
                synchronized (FileTransferTask.this) {
                	HostStatus hs = 
                        masterStatus.getHostStatus(trackingData.indexOf(this));
                    waitFailures = 0;
                    final FileTransferStatus fts = (FileTransferStatus) fr.getResult();
                    // A null result means the agent has no status yet; the host keeps its running
                    // state and is polled again after 5 seconds.
                    if (fts == null) {
                         // No status yet, so poll again later.
                         em.setTimer( new Runnable() {
                             @Override
							public void run() {
                                 pollStatus(index);
                             }
                         }, 5000);
                         return;
                     } else {
                         statusFailures = 0;
                         hs.update(fts);   // <-- this is where it gets sent to the GUI
                         // Publish a copy of the master status.
                         try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
                         // Success keeps the host's concurrency slot; doTemplates releases it
                         // after expanding any templates.
                         if (hs.isSuccess()) {
                             doTemplates = true;
                         } else if (hs.isError()) {
                             failed = true;
                             running = false;
                             tasksRunning--;
                             startMore = true;
                         } else {
                             // Still running; poll again later.
                        	 if (debug) {
                        		log.info(em.getWorkflowInstance().getUniqueName()+": FT queing pollStatus");
                        	 }
                             em.setTimer( new Runnable() {
                                 @Override
								public void run() {
                                     pollStatus(index);
                                 }
                             }, 5000);
                         }
                     }
                }
                // The two checks are independent, though the branches above set at most one of the
                // flags.
                if (doTemplates) {
                    doTemplates(this);
                } if (startMore) {
                	// If this is called inline, the calling method may update values
                    // after this finishes, causing hilarity.
                    ThreadPool.queueWork( new Runnable() {
                        @Override
						public void run() {
                            startMoreTasks();
                        }
                    });
                }
            
            } else {
                // The status call itself failed, as opposed to the copy reporting an error.
                final Exception e = fr.getException();
                if (debug) {
                	log.info(em.getWorkflowInstance().getUniqueName()+": FT onComplete failed, index = " + index, e);
                }
                // Retry a limited number of status timeouts.
                if ((e instanceof TimeoutException) && (waitFailures++ < 7)) {
                	if (debug) {
                		log.info(em.getWorkflowInstance().getUniqueName()+
                			": FT timeout (index = "+index+") with waitFailures = "+
                			waitFailures+" will retry");
                	}
                    em.setTimer( new Runnable() {
                        @Override
						public void run() {
                            pollStatus(index);
                        }
                    }, 7000);
                } else {
                    // Out of retries or not a timeout: the host is failed with a synthesized
                    // status whose message comes from the exception when it has one.
                    synchronized (FileTransferTask.this) {
                        failed = true;
                        running = false;
                        tasksRunning--;
                        HostStatus hs = 
                            masterStatus.getHostStatus(trackingData.indexOf(this));
                        FileTransferStatus fts = new FileTransferStatus();
                        fts.setFailed(true);
                        if (e.getMessage() != null && e.getMessage().length() > 0) {
                            fts.setErrorBuf("Agent did not respond to a status check: "+e.getMessage());
                        } else {
                        	log.info(em.getWorkflowInstance().getUniqueName()+": FT failed with no message and no exception and no message");
                            fts.setErrorBuf("Agent did not respond to a status check");
                        }
                        if (debug) {
                        	log.info(em.getWorkflowInstance().getUniqueName()+": FT (task = "+tr.getName()+") " + "Exception returned while checking file transfer status. (TrackingData.onComplete()), index = " + index, e);
                        }
                        hs.update(fts);  // <-- this is where it gets sent to the GUI
                    }
                    // Published outside the lock, after the host status has been updated.
                    try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
                    // Let the scheduler pick up the failed host
                    em.queueWork( new Runnable() {
                            @Override
							public void run() {
                            	if (debug) {
                            		log.info(em.getWorkflowInstance().getUniqueName()+": FT calling startMore() from onComplete, index = "+index);
                            	}
                                startMoreTasks();
                            }
                        });
                }
            }
        }
    }

    /**
     * Keeps the task reference and its configuration, and registers FileTransferStatus and FileIo
     * with the factory under fixed numeric ids.
     */
    public FileTransferTask(Workflow.TaskRef tr) {
        this.tr = tr;
        config = (FileTransferConfig)tr.getTaskConfig();
        SituateFactory.getInstance().registerClass(2110, FileTransferStatus.class);
        SituateFactory.getInstance().registerClass(2996, FileIo.class);
    }

    /**
     * Events are ignored; all progress comes from listeners and timers.
     */
    @Override
	public void notifyEvent(String guid) {
    }

    /**
     * Runs the file transfer task.  Completion is reported asynchronously;
     * the task succeeds when every destination host succeeds.
     */
    @Override
	public void run() {
    	
    	// Each configuration step below publishes FAILED with a description key and returns on
    	// error, so no copy starts unless every host can be resolved. The copies themselves run
    	// later, on callbacks.
    	taskStart = new Date();
    	
    	if (debug) {
    		log.info(em.getWorkflowInstance().getUniqueName()+": FT tack run() called");
    	}

        // A fresh status object per run, so nothing from an earlier run's host list is carried
        // over.
        masterStatus = new FileTransferTaskStatus(TaskStatus.RUNNING);

        try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
        
        // A daysToKeep of Integer.MAX_VALUE is replaced by the workflow's own daysToKeep before
        // the transfer is evaluated.
        if (config.getFileTransfer().getDaysToKeep() == Integer.MAX_VALUE) {
        	config.getFileTransfer().setDaysToKeep(em.getWorkflowInstance().getWorkflow().getDaysToKeep());
        }

        // A source host is required
        if (config.getSourceHost() == null || config.getSourceHost().isEmpty()) {
            // The source field is reported under the configExpand key, the same one used when
            // expansion fails.
            masterStatus.setDescription("configExpand", new Attribute[]{new Attribute("source")});
            masterStatus.setStatus(TaskStatus.FAILED);
            try { publisher.update((TaskStatus) masterStatus.clone()); return; } catch (CloneNotSupportedException cloneEx) {}
        }
        String sourceAssetName;
        try {
        	// The configured source text is parsed as an annotated string, and its value is then
        	// expanded by the execution model under the field name "source".
        	AnnotatedString as = new AnnotatedString();
        	as.setString(config.getSourceHost());
            sourceAssetName = em.expandString(tr.getName(),"source", as.getValue(), true);
        } catch (DirectoryException ex) {
            masterStatus.setDescription("configExpand", new Attribute[]{new Attribute("source")});
            masterStatus.setStatus(TaskStatus.FAILED);
            masterStatus.setException(ex);
            try { 
                TaskStatus status = (TaskStatus) masterStatus.clone();
                publisher.update(status); 
            } catch (CloneNotSupportedException cloneEx) {
                log.error("Clone failed, ", cloneEx);
            }
            return;
        }

        // Look up the source asset
        try {
            // The source name and asset data are stored on masterStatus; makeLogEntries later
            // reads the name back for the task-level audit row.
            sourceAsset = em.lookupAsset(sourceAssetName);
            masterStatus.setSourceAsset(sourceAsset.getName());
            masterStatus.setSourceAssetData(sourceAsset);
        } catch (DirectoryException ex) {
            masterStatus.setDescription("asset", new Attribute[]{new Attribute(sourceAssetName)});
            masterStatus.setStatus(TaskStatus.FAILED);
            masterStatus.setException(ex);
            try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) { log.error("Clone failed, ", cloneEx);}
            return;
        }

        List<String> hostList;
        // Expand host list
        try {
            // Expands the configured destination list into host names, one entry per destination
            // to copy to.
            hostList = em.expandHostList(tr.getName(),"destination", config.getHostList());
        } catch (DirectoryException ex) {
            masterStatus.setDescription("configExpand", 
                    new Attribute[]{new Attribute("destination")});
            masterStatus.setStatus(TaskStatus.FAILED);
            masterStatus.setException(ex);
            try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
            makeLogEntries();
            return;
        }
        // trackingData and hsa are appended in the same order below, so index i in either list,
        // and later in masterStatus, refers to the same host.
        trackingData = new ArrayList<TrackingData>(hostList.size());
        ArrayList<HostStatus> hsa = new ArrayList<HostStatus>();
        // An empty destination list fails the task before any transfer is evaluated.
        if (hostList.isEmpty()) {
            masterStatus.setStatus(TaskStatus.FAILED);
            masterStatus.setDescription("emptyDestination",
                    null);
            publisher.update(masterStatus);
            makeLogEntries();
            return;
        }
        // Starts from the source's flag, but the loop below clears it for any non-masq destination
        // and the check after the loop sets it when all destinations are masq. So it ends true
        // exactly when every destination is masq. Trace: source masq, destinations [masq, plain]
        // gives false; source plain, destinations [masq, masq] gives true.
        boolean onlyMasq = sourceAsset.isMasq();
        // Build file transfer info
        try {
        	// The helper expands the configured transfer against the execution model, giving the
        	// concrete file list that later steps use.
        	FileTransferTaskHelper taskHelper = new FileTransferTaskHelperImpl();
        	fileTransfer = taskHelper.evaluate(tr.getName(), em, config.getFileTransfer());
        } catch (DirectoryException ex) {
            masterStatus.setDescription("configExpand", new Attribute[]{new Attribute("transaction")});
            masterStatus.setStatus(TaskStatus.FAILED);
            masterStatus.setException(ex);
            try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
            makeLogEntries();
            return;
        }
        if (debug) {
        	for (FileTransfer.FileListEntry fle : fileTransfer.getFileList()) {
        		log.info(em.getWorkflowInstance().getUniqueName()+": FT expanded FtList: src = "+fle.getSourceFile()+", dest = "+fle.getDestDir());
        	}
        }
        // Counts masq destinations so the check after the loop can tell whether all of them are
        // masq.
        int nmask = 0;
        for (String h : hostList) {
        	
        	// Each host string is parsed and reduced to its value before lookup; a parse failure
        	// fails the whole task.
        	AnnotatedString as = new AnnotatedString();
        	try { as.setString(h); } catch (AnnotatedStringException ex) {
                masterStatus.setDescription("configExpand", new Attribute[]{new Attribute("destination")});
                masterStatus.setStatus(TaskStatus.FAILED);
                masterStatus.setException(ex);
                try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
                makeLogEntries();
                return;
        	}
        	h = as.getValue();
        	
        	if (debug) {
        		log.info(em.getWorkflowInstance().getUniqueName()+": FT adding host status for: "+h);
        	}
            // One tracking object and one host status are made per host, but they are only added
            // after lookup and per-host expansion succeed. A failure here ends run() before
            // masterStatus gets any host list.
            TrackingData t = new TrackingData();
            HostStatus hs = new HostStatus();
            AssetData ad;
            try {
                ad = em.lookupAsset(h);
            } catch (DirectoryException ex) {
                masterStatus.setException(ex);
                masterStatus.setStatus(TaskStatus.FAILED);
                masterStatus.setDescription("noSuchAsset", new Attribute[]{new Attribute(h)});
                try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
                makeLogEntries();
                return;
            }
            // The unexpanded name is kept so the per-host audit row can record both the resolved
            // asset name and the configured text.
            hs.setAssetData(ad);
            hs.setUnexpandedAssetName(h);
            if (ad.isMasq()) {
                nmask++;
            }
            if (!ad.isMasq()) {
                onlyMasq = false;
            }
            // Build the per-host transfer data
            try {
            	if (debug) {
            		log.debug("Building expanded FileTransfer object");
            	}
            	// Builds this host's expanded transfer data from the shared fileTransfer; a
            	// DirectoryException's message becomes the task description.
            	hs.makeTransferData(em, tr.getName(), fileTransfer);
            } catch (DirectoryException ex) {
                masterStatus.setDescription(ex.getMessage());
                masterStatus.setStatus(TaskStatus.FAILED);
                masterStatus.setException(ex);
                try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
                makeLogEntries();
                return;
            }
            trackingData.add(t);
            hsa.add(hs);
        }
        if (nmask == hostList.size()) {
            onlyMasq = true;
        }
        // Host statuses are attached only after every host resolved, so the published list always
        // matches trackingData index for index.
        masterStatus.setHostStatus(hsa);
        guid = SituateFactory.getInstance().makeGUID();
        // With only masq destinations there is no precopy on the source; the scheduler is queued
        // directly and starts hosts through the manual path of startTask.
        if (onlyMasq) {
            // No precopy needed; start the copies asynchronously
            em.queueWork( new Runnable() {
                @Override
				public void run() {
                    startMoreTasks();
                }
            });
        } else {
            try {
            	if (debug) {
            		log.info(em.getWorkflowInstance().getUniqueName()+": FT will call startCopy on "+config.getSourceHost());
            	}
                // Directory name of the file service on the source host, built from the source
                // asset's id; every agent call in this class uses the same pattern.
                DirName dn = DirName.createFromString("//host:id=\""+sourceAsset.getId()+"\"/file:");
                // The host list is published before the precopy is requested; a clone failure here
                // lands in the outer catch and fails the task.
                publisher.update((TaskStatus) masterStatus.clone());
                Workflow w = em.getWorkflowInstance().getWorkflow();
                // Base name passed to the agent with the precopy request, made of the workflow id
                // and the task name, for example "wf7.copyStep".
                final String logBase = w.getId() + "." + tr.getTaskName();
                try {
                     // The precopy request runs as the effective user through a GuardedOperation.
                     // The reply comes back later to the listener, with the guid, the expanded
                     // transfer, the log base and the instance id as arguments.
                     GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(),em.getEffectiveUser()) {
                         @Override
						public Object run() {
                             em.getWorkflowInstance().getDirectory().execute(dn, new FutureResultListener() {
                                 @Override
								 public void onComplete(FutureResult fr) {
                                     // Failure to start the precopy fails the whole task; no host
                                     // is started.
                                     if (fr.isError()) {
                                         if (debug) {
                                        	log.info(em.getWorkflowInstance().getUniqueName()+": FT failed during precopy", fr.getException());
                                         }
                                         // Report the precopy failure to the user.
                                         masterStatus.setDescription("precopyFailed", null);
                                         masterStatus.setException(fr.getException());
                                         masterStatus.setStatus(TaskStatus.FAILED);
                                         makeLogEntries();
                                         try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException e) {}
                                     } else {
                                         if (debug) {
                                        	log.info(em.getWorkflowInstance().getUniqueName()+": FT start of precopy succeeded");
                                         }
                                         // A started precopy is either closed at once, when
                                         // cancel() ran meanwhile, or followed by polling.
                                         // waitForPreCopy is called only after leaving the lock.
                                         boolean callWPC = false;
                                         synchronized (FileTransferTask.this) {
                                             if (canceled) {
                                                 if (debug) {
                                                	log.info(em.getWorkflowInstance().getUniqueName()+": FT cancel called during precopy start.  Will close");
                                                 }
                                                 masterStatus.setStatus(TaskStatus.CANCELED);
                                                 endCopy();
                                             } else {
                                                 callWPC = true;
                                             }
                                             try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException e) {}
                                             makeLogEntries();
                                         }
                                         if (callWPC) {
                                             waitForPreCopy();
                                         }
                                     }
                             }}, "startCopy", new Object[]{ guid, fileTransfer, logBase, em.getWorkflowInstance().getId() });
                             return null;
                         }
                     };
                     g.execute();
                 } catch (Throwable ex) {
                     if (debug) {
                    	log.error(em.getWorkflowInstance().getUniqueName()+": FT guarded operation to start precopy failed", ex);
                     }
                     throw new PermissionDeniedException();
                 }
            } catch (DirectoryException | CloneNotSupportedException ex) {
                masterStatus.setException(ex);
                masterStatus.setStatus(TaskStatus.FAILED);
                makeLogEntries();
                try { publisher.update((TaskStatus) masterStatus.clone());} catch (CloneNotSupportedException cloneEx) {}
            }
       }
    }
    
    /**
     * Updates the audit log with an entry for the task and one for each
     * destination host that was started.
     */
    private void makeLogEntries() {
    	// Writes one task-level audit row of kind 1 and one row of kind 2 for each host that
    	// startTask began. The task code is 6 when canceled, 5 when the status is COMPLETE and 4
    	// otherwise. Times are sent in whole seconds, with masterStatus.getTime() as the end of
    	// each row. Any exception is logged and swallowed, so a failure here never changes the
    	// task's outcome.
    	try {
    		int logStatus;
	    	if (canceled) {
	    		logStatus = 6;
	    	} else if (masterStatus.getStatus() == TaskStatus.COMPLETE) {
	    		logStatus = 5;
	    	} else {
	    		logStatus = 4;
	    	}
	    	em.getWorkflowInstance().getManager().getAuditLogger().log(
    			em.getWorkflowInstance().getId(),
    			em.getWorkflowInstance().getWorkflow().getId(),
	    		masterStatus.getSourceAsset(),
	    		config.getSourceHost(),
	    		tr.getTaskClassname(),
	    		tr.getTaskName(),
	    		(taskStart.getTime() / 1000),
	    		(masterStatus.getTime().getTime() / 1000),
	    		logStatus,
	    		1
	    	);
	    	// Hosts never started have no started date and get no audit row.
	    	for (int i = 0; i < masterStatus.getHostStatusSize(); i++) {
	    		HostStatus hs = masterStatus.getHostStatus(i);
	    		if (hs.getStarted() != null) {
		    		// A host's code folds over its transfer statuses: 6 if canceled, otherwise 4
		    		// sticks once any status is not successful. Trace: [success, fail, success]
		    		// gives 5, 4, 4, ending at 4. A host with no transfer statuses keeps 0.
		    		logStatus = 0;
		        	for (FileTransferStatus f : hs.getTransferStatus()) {
			    		if (canceled) {
			    			logStatus = 6;
			    		} else if (logStatus != 4 && f.isSuccessful()) {
			    			logStatus = 5;
			    		} else {
			    			logStatus = 4;
			    		}
			    	}
		    		em.getWorkflowInstance().getManager().getAuditLogger().log(
		    			em.getWorkflowInstance().getId(),
		    			em.getWorkflowInstance().getWorkflow().getId(),
		    			hs.getAssetName(),
		    			hs.getUnexpandedAssetName(),
		    			tr.getTaskClassname(),
		    			tr.getTaskName(),
		    			(hs.getStarted().getTime() / 1000),
		    			(masterStatus.getTime().getTime() / 1000),
		    			logStatus,
		    			2
			    	);
	    		}
	    	}
    	} catch (Exception ex) {
    		log.error("Logging event failed.", ex);
    	}
    }

    /**
     * Marks the task canceled, publishes CANCELING and sends a fire-and-forget cancel for this
     * guid to the source agent, whose result is only logged. The loops in startTask and the
     * scheduler check the canceled flag, and startMoreTasks sets CANCELED once no host is running.
     * It relies on run() having created masterStatus and looked up sourceAsset.
     */
    @Override
    public synchronized void cancel() {
        // Mark the task canceled and ask the source agent to stop.
        canceled = true;
        
        masterStatus.setStatus(TaskStatus.CANCELING);
        try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
        try {
            DirName dn = DirName.createFromString("//host:id=\""+sourceAsset.getId()+"\"/file:");
            if (debug) {
            	log.info(em.getWorkflowInstance().getUniqueName()+"Canceling file transfer: "+guid);
            }
            try {
                 GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(),em.getEffectiveUser()) {
                    @Override
					public Object run() {
                        // don't really care what happens with this
                        return em.getWorkflowInstance().getDirectory().execute(dn, new FutureResultListener() {
                            @Override
							 public void onComplete(FutureResult fr) {
                                 if (fr.isError()) {
                                     if (debug) {
                                    	log.debug(em.getWorkflowInstance().getUniqueName()+": FT cancel request failed", fr.getException());
                                     }
                                 } else if (fr.isComplete()) {
                                     if (debug) {
                                    	 log.debug(em.getWorkflowInstance().getUniqueName()+": FT cancel request succeeded");
                                     }
                                 }
                         }}, "cancel", new Object[]{ guid });
                    }
                 };
                 g.execute();
            } catch (Throwable ex) {
               log.error(em.getWorkflowInstance().getUniqueName()+": Exception canceling workflow", ex);
            }
        } catch (DirectoryException ex) {
            log.error(em.getWorkflowInstance().getUniqueName()+": Unable to cancel file transfer", ex);
        }
    }

    /**
     * Scheduling for asynchronous methods.  Inspects master status
     * to see if any remaining tasks should be started. This will take an action
     * if anything that's left needs to be done, or that the task is finished
     * (or canceled).
     */
    private void startMoreTasks() {
        // Any over-decrement of tasksRunning is reset to zero before counting slots.
        if (tasksRunning < 0) {
            tasksRunning = 0;
        }
        if (debug) {
            log.info(em.getWorkflowInstance().getUniqueName()+": FT Start more tasks called");
        }
        // complete stays true only if every host that is not running is failed or succeeded.
        // Running hosts do not clear it, but the xtr check below stops the finish while any are
        // counted.
        boolean complete = true;
        boolean oneFailed = false;
        int xtr;
        synchronized (FileTransferTask.this) {
            // xtr is a local copy of the running count that also counts hosts started in this
            // pass, so the concurrency limit holds within one loop.
            xtr = tasksRunning;
            for (int i=0; i< trackingData.size(); i++) {
                final TrackingData t = trackingData.get(i);
                HostStatus hs = masterStatus.getHostStatus(i);
                if (!t.running) {
                    if (!t.failed && !t.succeeded) {
                        complete = false;
                    }
                    if (t.failed) {
                        oneFailed = true;
                    }
                    // Example: concurrency 2, five hosts, none running. Hosts 0 and 1 are started,
                    // xtr reaches 2 and hosts 2 to 4 wait for a later call made when a slot frees.
                    // Nothing new starts once the task is canceled.
                    if (!canceled && (xtr < config.getConcurrency()) 
                    		&& !t.succeeded && !t.failed) {
                        t.running = true;
                        tasksRunning++;
                        xtr++;
                        final int trackIndex = i;  // for nonlocal var in runnable
                        if (debug) {
                        	log.info(em.getWorkflowInstance().getUniqueName()+": FT startMore will start transfer to "+hs.getAssetName()+", tracking "+i);
                        }
                        // Each start is queued on the execution model, not run inline, with the
                        // index captured in trackIndex.
                        em.queueWork( new Runnable() {
                                @Override
								public void run() {
                                    startTask(trackIndex);
                                }
                            });
                    }
                }
            }
        }
        if (debug) {
            log.info(em.getWorkflowInstance().getUniqueName()+": FT startMore completes: complete = "+complete+
            		", canceled = "+canceled+", tasksRunning = "+xtr+", oneFailed = "+oneFailed);
        }
        // If one finally canceled, or things have finished normally, then
        // wrap things up.
        if ((complete || canceled) && xtr == 0) {
            if (debug) {
            	log.info(em.getWorkflowInstance().getUniqueName()+": FT will call endCopy");
            }
            endCopy();
            if (canceled) {
                masterStatus.setStatus(TaskStatus.CANCELED);
            } else if (oneFailed) {
                masterStatus.setStatus(TaskStatus.FAILED);
            } else {
                masterStatus.setStatus(TaskStatus.COMPLETE);
            }
            makeLogEntries();
            try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
        }
    }

    /**
     * Starts the copy for one host. When neither side is masq it asks the source agent to push the
     * files, and the reply goes to handleStartCopy. Otherwise this method copies each file itself,
     * one chunk at a time, through directory calls to the source and destination. Each path frees
     * the host's slot once and schedules startMoreTasks.
     */
    private void startTask(final int index) {
        if (debug) {
            log.info(em.getWorkflowInstance().getUniqueName()+": FT startTask called for index = "+index);
        }
        final TrackingData t;
        final HostStatus hs;

        // Hold off GUI updates while doing all the setup
        synchronized (FileTransferTask.this) {
            t = trackingData.get(index);
            hs = masterStatus.getHostStatus(index);
            // The start time set here marks the host as started for makeLogEntries.
            hs.setStarted(new Date());
        }

        // Agent-driven path, used only when both the source and this destination are not masq.
        if (!sourceAsset.isMasq() && !(hs.getAssetData().isMasq())) {

            if (debug) {
                log.info(em.getWorkflowInstance().getUniqueName()+": FT non masq startTask: "+hs.getAssetName());
            }
            try {
                DirName dn = DirName.createFromString("//host:id=\""+sourceAsset.getId()+"\"/file:");
                // The endpoint passed to copyTo2 carries empty names, a zero port and null fields.
                EndpointData e = new EndpointData("","",0,null,null,null);
                GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(),em.getEffectiveUser()) {
                    @Override
					public Object run() {
                        // remote method invocation here doesn't care what happens with this, other
                        // than to know it's been dispatched.
                        int sv = sourceAsset.getSituateVersion();
                        if (debug) {log.info(em.getWorkflowInstance().getUniqueName()+": FT situate version is: "+sv);}
                        if (sv >= 10701) {
                            return em.getWorkflowInstance().getDirectory().execute(dn, new FutureResultListener() { 
                                @Override
								public void onComplete(FutureResult fr) {
                                    handleStartCopy(fr, t, hs); 
                                }
                            }, "copyTo2", new Object[]{guid, "guid", hs.getAssetData(), e});
                            
                        } else {
                            if (debug) {
                                log.debug(em.getWorkflowInstance().getUniqueName()+": FT startTask using old protocol");
                            }
                            return em.getWorkflowInstance().getDirectory().execute(dn, new FutureResultListener() {                            
                                @Override
								public void onComplete(FutureResult fr) {
                                    handleStartCopy(fr, t, hs);
                                }
                            }, "copyTo", new Object[]{guid, hs.getHostname(), ""+ hs.getFtPort()});
                        }
                    }
                };
                g.execute();
            } catch (Throwable ex) {
                synchronized (FileTransferTask.this) {
                    if (debug) {
                    	log.info(em.getWorkflowInstance().getUniqueName()+": FT guarded operation failed: ", ex);
                    }
                    FileTransferStatus ff = new FileTransferStatus();
                    ff.setFailed(true);
                    ff.setErrorBuf("Unable to start operation: "+ex.getMessage());
                    hs.update(ff);
                    t.failed = true;
                    t.running = false;
                    tasksRunning--;
                }
                em.setTimer( new Runnable() {
                        @Override
						public void run() {
                            startMoreTasks();
                        }
                    }, 100);
            }
        } else {
            // manual start from source
            try {
                // Both source and destination file services are addressed directly; the copy moves
                // bytes through this process.
                final DirName sdn = DirName.createFromString("//host:id=\""+sourceAsset.getId()+"\"/file:");
                final DirName ddn = DirName.createFromString("//host:id=\""+hs.getAssetData().getId()+"\"/file:");
                // First pass: sizes every entry so the host's total bytes are known before copying
                // begins.
                final FileTransferStatus sfts = new FileTransferStatus();
                sfts.setTotalBytesToCopy(0);
                for (final FileTransfer.FileListEntry entry : fileTransfer.getFileList()) {
                    // A sizing failure on an earlier entry stops the pass; the copy loop below
                    // then sees the failed flag and skips straight to rescheduling.
                    if (t.failed) {
                        break;
                    }
                    sfts.setSrc(entry.getSourceFile());
                    sfts.setDestDir(entry.getDestDir());
                    GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(),em.getEffectiveUser()) {
                        @Override
						public Object run() throws Throwable {
                            // Find out recursive size
                            String str = (String)em.getWorkflowInstance().getDirectory().executeWait(
                                sdn, "readStructure", new Object[]{entry.getSourceFile()}, 40000);
                            // A readStructure reply starting with 'x' is a failure whose text
                            // follows that character; the host is failed and its slot freed.
                            if (str.length()>0 && str.charAt(0) == 'x') {
                                synchronized (FileTransferTask.this) {
                                    if (debug) {
                                        log.debug(em.getWorkflowInstance().getUniqueName()+": FT readStructure failed: " + str.substring(1));
                                    }
                                    sfts.setFailed(true);
                                    sfts.setErrorBuf("Unable to read source file/directory: "+str.substring(1));
                                    hs.update(sfts);
                                    publishMasterStatus();
                                    t.failed = true;
                                    t.running = false;
                                    tasksRunning--;
                                }
                            } else {
                                // Only the first '|'-separated token is read here. Example: reply
                                // "s2048|f/a.txt" gives token "s2048", size 2048, and sfts gets
                                // the host's current total plus 2048 before being passed to
                                // hs.update.
                                if (str.charAt(0) == 's') {
                                    // only look at the first one
                                    StringTokenizer tk = new StringTokenizer(str, "|");
                                    if (tk.hasMoreTokens()) {
                                        String tv = tk.nextToken();
                                        long s = Long.parseLong(tv.substring(1));
                                        sfts.setTotalBytesToCopy(hs.getTotalBytesToCopy()+s);
                                        // A copied count of -1 is sent with the size update while
                                        // nothing has been copied.
                                        sfts.setTotalBytesCopied(-1);
                                        hs.update(sfts);
                                    }
                                }
                            }
                            return null;
                        }
                    };
                    g.execute();
                }

                // Second pass: copies the entries in order, carrying the running byte total in
                // t.totalCopied.
                t.totalCopied = 0;
                for (final FileTransfer.FileListEntry entry : fileTransfer.getFileList()) {                
                    // Each entry's copy runs synchronously inside its guarded operation, so
                    // entries are copied one after another.
                    if (!t.failed && !canceled) {
                        final FileTransferStatus fts = new FileTransferStatus();
                        fts.setSrc(entry.getSourceFile());
                        fts.setDestDir(entry.getDestDir());
                        fts.setTotalBytesToCopy(hs.getTotalBytesToCopy());
                        fts.setTotalBytesCopied(t.totalCopied);
                        fts.setFileBytesToCopy(-1);

                        GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(),em.getEffectiveUser()) {
                            @Override
							public Object run() throws Throwable {

                                // Step 1: build directory
                                if (entry.isCreateDestinationPath()) {
                                    // A non-null reply from quickMkdir is an error message; it
                                    // fails the host before any file of this entry is read.
                                    String result = (String)em.getWorkflowInstance().getDirectory().executeWait(
                                        ddn, "quickMkdir", new Object[]{entry.getDestDir()}, 40000);

                                    if (result != null) {
                                        synchronized (FileTransferTask.this) {
                                            if (debug) {
                                                log.debug(em.getWorkflowInstance().getUniqueName()+": FT mkdir failed");
                                            }
                                            fts.setFailed(true);
                                            fts.setErrorBuf("Unable to create directory, " + entry.getDestDir() + ": " + result);
                                            hs.update(fts);
                                            publishMasterStatus();
                                            t.failed = true;
                                            t.running = false;
                                            tasksRunning--;
                                        }
                                        return null;
                                    }
                                }

                                // The entry's structure is read again; the tokens give the files
                                // and directories to create under the destination.
                                String str = (String)em.getWorkflowInstance().getDirectory().executeWait(
                                    sdn, "readStructure", new Object[]{entry.getSourceFile()}, 40000);
                                if (str.length()>0 && str.charAt(0) == 'x') {
                                    synchronized (FileTransferTask.this) {
                                        if (debug) {
                                            log.debug(em.getWorkflowInstance().getUniqueName()+": FT readStructure failed: " + str.substring(1));
                                        }
                                        fts.setFailed(true);
                                        fts.setErrorBuf("Unable to read source file/directory: "+str.substring(1));
                                        hs.update(fts);
                                        publishMasterStatus();
                                        t.failed = true;
                                        t.running = false;
                                        tasksRunning--;
                                    }
                                    return null;
                                } else {
                                    // Token kinds by first character: 'f' is a file below the
                                    // source entry, 'F' is the entry itself, 's' is a size already
                                    // counted, and any other prefix is a directory to create. The
                                    // tokens are processed in the order the agent sent them.
                                    StringTokenizer tk = new StringTokenizer(str,"|");
                                    while (!canceled && tk.hasMoreTokens()) {
                                        boolean done;
                                        String tv = tk.nextToken();
                                        char cltr = tv.charAt(0);
                                        if (cltr == 'f' || cltr == 'F') {
                                            // The kind letter and one leading slash are stripped.
                                            // Example: token "f/sub/a.txt" for source "/data"
                                            // gives src "/data/sub/a.txt" and dest destDir +
                                            // "/sub/a.txt", unless renameTo is set, in which case
                                            // dest is destDir + "/" + renameTo.
                                            tv = tv.substring(1);
                                            if (tv.startsWith("/")) {
                                                tv = tv.substring(1);
                                            }
                                            fts.setFile(tv);
                                            fts.setSuccessful(false);
                                            fts.setFailed(false);

                                            // 'F' means the source entry is itself the file
                                            final String src;
                                            if (cltr == 'f') {
                                                src = entry.getSourceFile()+"/"+tv;
                                            } else {
                                                src = entry.getSourceFile();
                                            }

                                            String dest = entry.getDestDir()+"/";
                                            if (entry.getRenameTo() != null && entry.getRenameTo().length()>0) {
                                                dest += entry.getRenameTo();
                                            } else {
                                                dest += tv;
                                            }

                                            // Write to a temporary file, then rename it into place
                                            String tmp = entry.getDestDir()+"/f"+System.currentTimeMillis();

                                            if (debug) {
                                                log.info("Src = " + src);
                                                log.info("Dest = " + dest);
                                            }

                                            // Reads from offset ofs until a read returns no bytes,
                                            // writing each chunk to the temporary file. Example: a
                                            // 10-byte file read in one chunk is read at 0 and
                                            // written, ofs becomes 10, then the read at 10 returns
                                            // nothing and ends the loop. A canceled task leaves
                                            // the loop before the next read.
                                            long ofs;
                                            done = false;
                                            ofs = 0;
                                            fts.setFileBytesCopied(0);
                                            while (!canceled && !done) {
                                                FileIo fio = (FileIo)em.getWorkflowInstance().getDirectory().executeWait(
                                                    sdn, "readBytes", new Object[]{src,ofs}, 40000);
                                                // A non-zero error from readBytes fails the host
                                                // with the agent's error text.
                                                if (fio.getError() != 0) {
                                                    synchronized (FileTransferTask.this) {
                                                        if (debug) {
                                                            log.debug(em.getWorkflowInstance().getUniqueName()+": FT file, " + src);
                                                        }
                                                        fts.setFailed(true);
                                                        fts.setErrorBuf("Unable to read source file, " + src + ": " + fio.getErrorDesc());
                                                        hs.update(fts);
                                                        publishMasterStatus();
                                                        t.failed = true;
                                                        t.running = false;
                                                        tasksRunning--;
                                                    }
                                                    return null;
                                                }
                                                int err = fio.getError();
                                                if (err == 0) {
                                                    fts.setFileBytesToCopy(fio.getSize());
                                                    // done when 0 bytes read
                                                    byte[] b = fio.getBytes();
                                                    if (b == null || b.length == 0) {
                                                        done = true;
                                                    }
                                                    // An empty file still gets one (empty) write, which creates it.
                                                    if (!done || ofs == 0) {
                                                        // The write carries the chunk's size, offset and
                                                        // bytes with a zero error code, plus the source ACL.
                                                        FileIo f2 = new FileIo(fio.getSize(), fio.getOfs(),0,fio.getBytes());
                                                        f2.setAcl(fio.getAcl());
                                                        String r=(String)em.getWorkflowInstance().getDirectory().executeWait(
                                                            ddn,"writeBytes",new Object[]{tmp, f2}, 40000);

                                                        // A non-null reply from writeBytes is an error
                                                        // message; the host fails and the guarded operation
                                                        // returns at once.
                                                        if (r != null) {
                                                            synchronized (FileTransferTask.this) {
                                                                if (debug) {log.error(em.getWorkflowInstance().getUniqueName()+": Unable to write file, "+tmp);}
                                                                fts.setFailed(true);
                                                                fts.setSuccessful(false);
                                                                fts.setErrorBuf(r);
                                                                hs.update(fts);
                                                                publishMasterStatus();
                                                                t.failed = true;
                                                                t.running = false;
                                                                tasksRunning--;
                                                            }
                                                            return null;   // exit copy asap
                                                        }
                                                        // Per-file progress is ofs plus this chunk's length,
                                                        // and the host total grows by the chunk length. The
                                                        // throttled publish limits how often these chunk
                                                        // updates reach the publisher.
                                                        fts.setFileBytesCopied(ofs+fio.getLen());
                                                        t.totalCopied = fts.getTotalBytesCopied() + fio.getLen();
                                                        fts.setTotalBytesCopied(t.totalCopied);
                                                        fts.setSuccessful(false);
                                                        fts.setFailed(false);
                                                        hs.update(fts);
                                                        publishMasterStatus(true);
                                                   } else {
                                                       // Done; publish the final progress for this file.
                                                       hs.update(fts);
                                                       publishMasterStatus();
                                                   }
                                                    ofs += fio.getLen();
                                                }
                                            }
                                            // A cancel ends the copy, so the partial file is not renamed into place.
                                            if (canceled) {
                                                break;
                                            }
                                            // And rename time
                                            String r = (String)em.getWorkflowInstance().getDirectory().executeWait( ddn, "quickRename", new Object[]{tmp,dest}, 40000);
                                            if (r != null) {
                                                synchronized (FileTransferTask.this) {
                                                    if (debug) {
                                                        log.info(em.getWorkflowInstance().getUniqueName()+": Unable rename file into place, "+dest);
                                                    }
                                                    fts.setFailed(true);
                                                    fts.setSuccessful(false);
                                                    fts.setErrorBuf(r);
                                                    hs.update(fts);
                                                    publishMasterStatus();
                                                    t.failed = true;
                                                    t.running = false;
                                                    tasksRunning--;
                                                }
                                                return null;   // exit copy asap
                                            }
                                        }  else if (tv.charAt(0)=='s') {
                                            // Size entries were already counted before the copy
                                        } else {
                                            // Directory tokens are stripped like file tokens and
                                            // created under the destination directory; creation
                                            // failure ends this host's copy.
                                            tv = tv.substring(1);
                                            if (tv.startsWith("/")) {
                                                tv = tv.substring(1);
                                            }
                                            // Create the directory tree, and continue
                                            String dxx = entry.getDestDir()+"/"+tv;
                                            String result = (String)em.getWorkflowInstance().getDirectory().executeWait(
                                                ddn, "quickMkdir", new Object[]{dxx}, 40000);

                                            if (result != null) {
                                                synchronized (FileTransferTask.this) {
                                                    if (debug) {
                                                        log.info(em.getWorkflowInstance().getUniqueName()+": FT mkdir failed");
                                                    }
                                                    FileTransferStatus ff = new FileTransferStatus();
                                                    ff.setFailed(true);
                                                    ff.setErrorBuf("Unable to create directory, " + dxx + ": " + result);
                                                    hs.update(ff);
                                                    publishMasterStatus();
                                                    t.failed = true;
                                                    t.running = false;
                                                    tasksRunning--;
                                                }
                                                return null;   // exit copy asap
                                            }
                                        }
                                    }
                                    // A cancel during the token loop frees this host's slot here
                                    // and clears running without marking it failed. The block
                                    // after the loops then sees running false and does not
                                    // decrement again.
                                    if (canceled) {
                                        t.running = false;
                                        tasksRunning--;
                                        return null;
                                    }
                                    // All tokens done: a success status with no source is
                                    // published for this entry; succeeded is set on the tracking
                                    // data after the loops.
                                    synchronized (FileTransferTask.this) {
                                        fts.setSuccessful(true);
                                        fts.setSrc(null);
                                        hs.update(fts);
                                        publishMasterStatus();
                                    }
                                }
                                return null;
                            }
                        };
                        g.execute();
                    } else {
                        // Once the host has failed or the task is canceled, the scheduler is
                        // called after 100 ms and this method returns, skipping the final block.
                        // The failure paths above have already freed the slot.
                        em.setTimer( new Runnable() {
                                @Override
								public void run() {
                                    startMoreTasks();
                                }
                            }, 100);
                        return;
                    }
                }
            } catch (Throwable ex) {
                synchronized (FileTransferTask.this) {
                    if (debug) {
                    	log.info(em.getWorkflowInstance().getUniqueName()+": FT guarded operation failed: ", ex);
                    }
                    FileTransferStatus ff = new FileTransferStatus();
                    ff.setFailed(true);
                    ff.setErrorBuf("Unable to start operation: "+ ex.getMessage());
                    hs.update(ff);
                    publishMasterStatus();
                    t.failed = true;
                    t.running = false;
                    tasksRunning--;
                }
            }
            // Final bookkeeping for the manual path: a canceled host gives back its slot only if
            // still marked running, and a host that did not fail is marked succeeded. A failed
            // host already gave its slot back where it failed.
            synchronized (FileTransferTask.this) {
                if (canceled) {
                    if (t.running) {
                        tasksRunning--;
                    }
                    t.running = false;
                } else if (!t.failed) {
                    t.succeeded = true;
                    t.running = false;
                    tasksRunning--;
                }
            }
            em.setTimer( new Runnable() {
                    @Override
					public void run() {
                        startMoreTasks();
                    }
                }, 100);
        }
    }
    
    /**
     * Time of the last publish made through publishMasterStatus, in milliseconds; used only for
     * throttling.
     */
    long lastPms = 0;
    /**
     * Publishes a clone at once and does not change lastPms.
     */
    public void publishMasterStatus() {
        try { publisher.update((TaskStatus) masterStatus.clone());} catch (CloneNotSupportedException e) {}
    }
    /**
     * With update true, publishes only when more than 5000 ms have passed since lastPms. Example:
     * chunk writes at t, t+3000 and t+6000 publish at t and t+6000. With update false it always
     * publishes and restarts the interval.
     */
    public void publishMasterStatus(boolean update) {
        if (!update || (System.currentTimeMillis() - lastPms) > 5000) {
            lastPms = System.currentTimeMillis();
            try { publisher.update((TaskStatus) masterStatus.clone());} catch (CloneNotSupportedException e) {}
        }
    }

    /**
     * Handles the agent's reply to copyTo or copyTo2. An error fails the host, frees its slot and
     * runs the scheduler after 100 ms. Success starts status polling after 2 seconds, and from
     * then on TrackingData.onComplete receives every status.
     */
    public synchronized void handleStartCopy(FutureResult fr, TrackingData tr, 
            HostStatus hs) 
    {
        if (fr.isError()) {
            if (debug) {
            	log.info(em.getWorkflowInstance().getUniqueName()+": FT handle start copy failed", fr.getException());
            }
            tr.failed = true;
            tr.running = false;
            tasksRunning--;
            FileTransferStatus fts = new FileTransferStatus();
            fts.setFailed(true);
            fts.setErrorBuf("Unable to start copy operation: "+fr.getException().getMessage());
            hs.update(fts);
            try { publisher.update((TaskStatus) masterStatus.clone());} catch (CloneNotSupportedException cloneEx) {}
            em.setTimer(new Runnable() {
            	@Override
				public void run() {
                	if (debug) {
                		log.info(em.getWorkflowInstance().getUniqueName()+": FT calling startMore() from handleStartCopy after failure");
                	}
            		startMoreTasks();
            	}
            }, 100);
        } else {
            if (debug) {
            	log.info(em.getWorkflowInstance().getUniqueName()+": FT handle start copy succeeds");
            }
            // Poll for the copy status after two seconds.
            final int xx = trackingData.indexOf(tr);
            em.setTimer( new Runnable() {
                @Override
				public void run() {
                	if (debug) {
                		log.info(em.getWorkflowInstance().getUniqueName()+": FT handleStartCopy calls pollStatus for index = "+xx);
                	}
                    pollStatus(xx);
                }
            }, 2000);
        }
    }

    /**
     * Asks the source agent for the copy status of this guid toward the host's hostname, passing
     * the host's TrackingData as the listener so its onComplete gets the reply. If the call cannot
     * be made, the host fails, its slot is freed and the scheduler runs after 100 ms.
     */
    public synchronized void pollStatus(final int index) {
        final TrackingData t = trackingData.get(index);
        final HostStatus hs = masterStatus.getHostStatus(index);
        if (debug) {
        	// The new Exception only records the caller's stack in the debug log.
        	log.info(em.getWorkflowInstance().getUniqueName()+": FT poll status called for "+ hs.getAssetName()+", index = "+index+", from: ", new Exception());
        }
        try {
            DirName dn = DirName.createFromString("//host:id=\""+sourceAsset.getId()+"\"/file:");
            // The result is delivered to the tracking data
            GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(),em.getEffectiveUser()) {
                @Override
				public Object run() {
                    return em.getWorkflowInstance().getDirectory().execute(dn, t, "getCopyStatus", new Object[]{ guid, hs.getHostname() });
                }
            };
            g.execute();
        }  catch (Throwable ex) {
            if (debug) {
            	log.info(em.getWorkflowInstance().getUniqueName()+": FT exception calling pollstatus, index = "+index, ex);
            }
            t.failed = true;
            t.running = false;
            tasksRunning--;
            FileTransferStatus fts = new FileTransferStatus();
            fts.setFailed(true);
            fts.setErrorBuf("Unable to get copy status");
            hs.update(fts);
            try { publisher.update((TaskStatus) masterStatus.clone());} catch (CloneNotSupportedException cloneEx) {}
            em.setTimer(new Runnable() {
            	@Override
				public void run() {
            		startMoreTasks();
            	}
            }, 100);
        }
    }
    
    /**
     * Timeouts seen while waiting for the precopy during this task's lifetime.
     */
    private int precopyErrors = 0;
    
    /**
     * Polls the source agent for the precopy started in run(). Success hands over to
     * startMoreTasks. A null result (busy) retries after 5 seconds, and any other unsuccessful,
     * non-failed result retries after 3. A reported failure ends the task with the agent's error
     * text, plus " [detail]" when it gives one.
     */
    public void waitForPreCopy() {
        if (debug) {
        	log.info(em.getWorkflowInstance().getUniqueName()+": FT wait for precopy called");
        }
        try {
            DirName dn = DirName.createFromString(
                "//host:id=\""+sourceAsset.getId()+"\"/file:");
            GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(),em.getEffectiveUser()) {
                @Override
				public Object run() {
                    return em.getWorkflowInstance().getDirectory().execute(dn, new FutureResultListener() {
                        @Override
						public void onComplete(FutureResult fr) {
                            if (fr.isError()) {
                                Throwable t = fr.getException();
                                if (debug) {
                                	log.info(em.getWorkflowInstance().getUniqueName()+": FT wait for precopy failed: "+t.getMessage());
                                }
                                // On a timeout a canceled task is closed as CANCELED. Otherwise
                                // the post-increment allows counts 0 to 19, so twenty timeouts are
                                // retried 2 seconds apart and the twenty-first fails the task.
                                if (t instanceof TimeoutException) {
                                    if (canceled) {
                                        masterStatus.setStatus(TaskStatus.CANCELED);
                                        try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException e) {}
                                        endCopy();
                                    } else {
                                        if (precopyErrors++ <20) {
                                            if (debug) {log.info(em.getWorkflowInstance().getUniqueName()+": FT precopy timeout, errors = "+precopyErrors);}
                                            em.setTimer( new Runnable() {
                                                @Override
												public void run() { waitForPreCopy();}
                                            }, 2000);
                                        } else {
                                            if (debug) {log.info(em.getWorkflowInstance().getUniqueName()+": FT precopy timeout with too many errors");}
                                            masterStatus.setDescription("Unable to get copy status");
                                            masterStatus.setStatus(TaskStatus.FAILED);
                                            endCopy();
                                            try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException e) {}
                                            makeLogEntries();
                                        }
                                    }
                                } else {
                                    // Any other error fails the task with its message and closes
                                    // the transfer on the source.
                                    if (debug) {log.info(em.getWorkflowInstance().getUniqueName()+": FT precopy failed with non-timeout");}
                                    masterStatus.setDescription(t.getMessage());
                                    masterStatus.setStatus(TaskStatus.FAILED);
                                    endCopy();
                                    try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException e) {}
                                    makeLogEntries();
                                }
                            } else if (fr.isComplete()) {
                                FileTransferStatus f = (FileTransferStatus) fr.getResult();
                                if ((f != null) && f.isSuccessful()) {
                                    if (debug) {
                                    	log.info(em.getWorkflowInstance().getUniqueName()+": FT precopy completed successfully");
                                    }
                                    // Precopy done: the scheduler is called directly from this
                                    // listener to start hosts.
                                    startMoreTasks();
                                } else if (f == null) {
                                    if (debug) {log.info(em.getWorkflowInstance().getUniqueName()+": FT precopy returned null, this means it's busy");}
                                    em.setTimer( new Runnable() {
                                        @Override
										public void run() { waitForPreCopy(); }
                                    }, 5000);
                                } else if (f.isFailed()) {
                                    if (debug) {
                                    	log.info(em.getWorkflowInstance().getUniqueName()+": FT precopy operation returned failure: "+f.getErrorBuf());
                                    }
                                    masterStatus.setStatus(TaskStatus.FAILED);
                                    String s = f.getErrorBuf();
                                    if (f.getErrorStrerror() != null) {
                                        s+=" ["+f.getErrorStrerror()+"]";
                                    }
                                    masterStatus.setDescription(s);
                                    endCopy();
                                    try { publisher.update((TaskStatus) masterStatus.clone());} catch (CloneNotSupportedException e) {}
                                    makeLogEntries();
                                } else {
                                    if (debug) {log.info(em.getWorkflowInstance().getUniqueName()+": FT should not get here, but will retry anyway");}
                                    em.setTimer( new Runnable() {
                                        @Override
										public void run() { waitForPreCopy(); }
                                    }, 3000);
                                }
                            }
                        }
                    }, "getPreCopyStatus", new Object[]{ guid });
                }
            };
            g.execute();
        }  catch (Throwable ex) {
            // If the poll cannot be sent, the task fails with the exception's message; endCopy is
            // not called on this path.
            if (debug) {log.info(em.getWorkflowInstance().getUniqueName()+": FT unable to call wait for precopy");}
            masterStatus.setDescription(ex.getMessage());
            masterStatus.setStatus(TaskStatus.FAILED);
            try { publisher.update((TaskStatus) masterStatus.clone()); } catch (CloneNotSupportedException cloneEx) {}
            makeLogEntries();
        }
    }

    /**
     * Expand the file list of templates, make a copy of it, then update the status.
     */
    private void doTemplates(final TrackingData t) {
        
        // Runs on the execution model's queue after a host reports success on the agent path. For
        // each entry marked for template expansion it renames the copied file to a ".t" name and
        // writes that content through the Velocity engine back to the target name. When all
        // entries are done it frees the host's slot and runs the scheduler.
        final int index;
        final HostStatus hs;
        
        synchronized (FileTransferTask.this) {
            index = trackingData.indexOf(t);
            hs = masterStatus.getHostStatus(index);
        }
        if (debug) {
        	log.info(em.getWorkflowInstance().getUniqueName()+": FT expand templates called for: "+hs.getAssetName());
        }
        em.queueWork( new Runnable() {
                @Override
				public void run() {
                    String dstAsset = hs.getAssetData().getId();
                    for (FileTransfer.FileListEntry e : fileTransfer.getFileList()) {
                        if (e.isExpandTemplate()) {
                            String src = e.getSourceFile();
                            String dst = e.getDestDir();
                            // win is true when the asset's OS semantics value is 2; it decides
                            // both the separator used below and whether a leading slash is added
                            // to the native path.
                            boolean win = em.getOSSSemantics(hs.getAssetData()) == 2;

                            if (debug) {
                            	log.info(em.getWorkflowInstance().getUniqueName()+": FT expanding template: host = "+hs.getAssetName()+", src = "+src+", dst = "+dst);
                            }
                            // Target file name is the rename, or else the source file name
                            String rename;
                            // Without renameTo, the target keeps the source's last path part,
                            // found after the last '/' or else the last '\'. Example: src
                            // "/tpl/app.conf", dst "/etc", win false gives "/etc/app.conf".
                            if ((rename = e.getRenameTo()) == null) {
                                int x = src.lastIndexOf('/');
                                if (x < 0) {
                                    x = src.lastIndexOf('\\');
                                }
                                dst = dst +(win ? "\\":"/")+ src.substring(x+1);
                            } else {
                                dst = dst +(win ? "\\":"/")+ rename;
                            }
                            
                            // target is the path in '/' form with a leading slash, used in the
                            // file URL and stream names. xxtarget keeps the native form and gets
                            // the leading slash only when win is false. Example: win true, dst
                            // "D:\cfg\app.conf" gives target "/D:/cfg/app.conf" and xxtarget
                            // "D:\cfg\app.conf".
                            String xtarget = "";
                            if (dst.charAt(0) != '/') {
                                xtarget = xtarget + "/";
                            }
                            xtarget = xtarget + dst.replace("\\","/");
                            final String target = xtarget;
                            
                            xtarget = "";
                            if (!win && dst.charAt(0) != '/') {
                                xtarget = xtarget + "/";
                            }
                            xtarget = xtarget + dst;
                            final String xxtarget = xtarget;

                            try {
                                GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser()) {
                                    @Override
									public Object run() throws Throwable {
                                        DirName dn = DirName.fromFileURL("file://"+dstAsset+target);
                                        // The copied file is first renamed to the ".t" name, so
                                        // the expanded output can be written under the original
                                        // name.
                                        em.getWorkflowInstance().getDirectory().executeWait(dn, "rename", new Object[]{xxtarget+".t"}, 10000);
                                        SitFile sf = new SitFile(em.getWorkflowInstance().getDirectory(), "asset", "//"+dstAsset+target+".t");
                                        SitFile df = new SitFile(em.getWorkflowInstance().getDirectory(), "asset", "//"+dstAsset+target);
                                        SitInputStream sis = null;
                                        SitOutputStream sos = null;
                                        try {
                                            sis = new SitInputStream(sf);
                                            sos = new SitOutputStream(df, 0);
                                            OutputStreamWriter wo = new OutputStreamWriter(sos);
                                            InputStreamReader ro = new InputStreamReader(sis);
                                            // Expansion uses the context from the execution
                                            // model's legacy variable set, and the source name
                                            // passed to the engine is "file".
                                            Context context = em.getLegacyVariableSet().getContext();
                                            em.getWorkflowInstance().getManager().getVelocityEngine().evaluate(context, wo, "file", ro);
                                            wo.close();
                                            ro.close();
                                            sos.close();
                                            sis.close();
                                        } catch (DirectoryException | IOException
												| MethodInvocationException | ParseErrorException
												| ResourceNotFoundException ex) {
                                            // A failure closes whichever streams were opened and
                                            // marks the host failed; the loop still goes on to the
                                            // remaining template entries.
                                            if (debug) {
                                            	log.info(em.getWorkflowInstance().getUniqueName()+": FT exception copying template", ex);
                                            }
                                            if (sos != null) {
                                                try { sos.close(); } catch (Exception cx) {}
                                            }
                                            if (sis != null) {
                                                try { sis.close(); } catch (Exception cx) {}
                                            }
                                            synchronized (FileTransferTask.this) {
                                                FileTransferStatus fts = new FileTransferStatus();
                                                fts.setFailed(true);
                                                fts.setErrorBuf("Unable to expand template: " + ex.getMessage());
                                                hs.update(fts);
                                                t.failed = true;
                                                t.running = false;
                                            }
                                        }
                                        return null;
                                    }
                                };
                                g.execute();
                            } catch (Throwable x) {
                                if (debug) {
                                	log.info(em.getWorkflowInstance().getUniqueName()+": FT exception copying template (guarded op)", x);
                                }
                                synchronized (FileTransferTask.this) {
                                    FileTransferStatus fts = new FileTransferStatus();
                                    fts.setFailed(true);
                                    fts.setErrorBuf("Unable to expand template: "+ x.getMessage());
                                    hs.update(fts);
                                    t.failed = true;
                                    t.running = false;
                                }
                            }
                        }
                    }
                    // The slot taken in startMoreTasks is freed whatever the template outcome, and
                    // the scheduler then decides what runs next.
                    synchronized (FileTransferTask.this) {
                        tasksRunning--;
                    }
                    startMoreTasks();
                }
            });
    }

    /**
     * Tells the source agent the transfer for this guid is finished. The request is
     * fire-and-forget, its listener ignores the reply, and any Throwable is only logged.
     */
    private void endCopy() {
        try {
            if (debug) {
            	log.info(em.getWorkflowInstance().getUniqueName()+": FT end copy called, guid = "+guid);
            }
            // use the source asset
            DirName dn = DirName.createFromString("//host:id=\""+sourceAsset.getId()+"\"/file:");
            GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(),em.getEffectiveUser()) {
                @Override
				public Object run() {
                    return em.getWorkflowInstance().getDirectory().execute(dn, new FutureResultListener() {
                        @Override
						 public void onComplete(FutureResult fr) {
                     }}, "endCopy", new Object[]{ guid });
                }
            };
            g.execute();
        } catch (Throwable t) {
            log.info(em.getWorkflowInstance().getUniqueName()+": FT unable to run as user", t);
        }
    }

	/**
	 * Initialize task attributes.
	 * @param em
	 * @param taskRef
	 * @param publisher
	 */
	@Override
	public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
        // Rereads the configuration through the reference stored by the constructor, then keeps
        // the publisher and execution model used by every other method.
        this.config = (FileTransferConfig)tr.getTaskConfig();
	    this.publisher = publisher;
		this.em = em;
		SituateProperties p = em.getWorkflowInstance().getManager().getSituateProperties();
		// The log_ft level defaults to 3; debug logging is on only for levels 1 and 2.
		int ll = p.getLevelProperty("log_ft",3);
		debug = (ll == 2 || ll == 1);
	}

}
